/*
 * Shows a modal dialog that either creates a new institution type or edits the one passed to
 * setInstitutionType, depending on whether the type field is still null. Save runs
 * InstitutionType.insert or update on a SwingWorker thread, with the insert/update start and done
 * events fired around the call. While it runs, a BusyPainterUI layer over the whole content locks
 * input and shows a wait cursor. CloseAction refuses to dispose while that lock is held. A
 * successful save closes the dialog through the same close action, and a failure shows a
 * translated error message and leaves the dialog open.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.InstitutionType;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.document.LimitedPlainDocument;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;

public class InstitutionTypeDialog extends OperationDialog {

    /**
     * Shared by all instances.
     */
    private static Log log = LogFactory.getLog(InstitutionTypeDialog.class);
    /**
     * Stays null until initComponents runs; both actions dereference it, so neither may fire
     * before the constructor has called initComponents.
     */
    private BusyPainterUI busyUI = null;
    /**
     * The name field is backed by a LimitedPlainDocument built with 100, and the description area
     * below by one built with 500; both are 50 columns wide.
     */
    private JTextField nameField = new JTextField(new LimitedPlainDocument(100), null, 50);
    private JTextArea descriptionArea = new JTextArea(new LimitedPlainDocument(500), null, 5, 50);
    /**
     * Null means the dialog is in insert mode; once set, Save updates this object instead of
     * inserting a new one.
     */
    private InstitutionType type = null;

    class SaveAction extends MnemonicAction {

        public SaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Drops the request while a save is in progress, so a repeated Enter or click cannot
            // start a second insert.
            if (busyUI.isLocked()) {
                return;
            }
            SwingWorker worker = new SwingWorker<InstitutionType, Void>() {

                @Override
                protected InstitutionType doInBackground() throws Exception {
                    if (type == null) {
                        fireInsertStartedEvent();
                        // Both texts are trimmed before saving; the inserted result is stored in
                        // the field, so a later save on the same dialog would update it rather
                        // than insert again.
                        type = InstitutionType.insert(nameField.getText().trim(), descriptionArea.getText().trim());
                        fireInsertDoneEvent(type);
                    } else {
                        fireUpdateStartedEvent();
                        type.update(nameField.getText().trim(), descriptionArea.getText().trim());
                        fireUpdateDoneEvent(type);
                    }
                    return type;
                }
            };

            worker.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    // Reacts only to the worker's "state" changes; its other property changes,
                    // such as "progress", are ignored.
                    if (evt.getPropertyName().equals("state")) {
                        final SwingWorker worker = (SwingWorker) evt.getSource();
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            busyUI.setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            // Unlocking must come before closeAction below, because CloseAction
                            // only disposes when the layer is unlocked.
                            busyUI.setLocked(false);
                            try {
                                // get rethrows any exception from doInBackground wrapped in an
                                // ExecutionException, which is why the code below inspects
                                // getCause().
                                worker.get();
                                closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                            } catch (Exception ex) {
                                String msg = null;
                                // A ModelException message is used as a translation key; the
                                // special key UNKNOWN_MSG gets the message of the exception it
                                // wraps appended after a line break.
                                if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
                                    ModelException me = (ModelException) ex.getCause();
                                    if (me.getMessage().equals("UNKNOWN_MSG")) {
                                        msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
                                    } else {
                                        msg = Main.getInstance().translate(me.getMessage());
                                    }
                                } else {
                                    // Any other failure gets the generic translated text followed
                                    // by the exception's own message.
                                    msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
                                }
                                JOptionPane.showMessageDialog(InstitutionTypeDialog.this, msg,
                                        Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
                            } finally {
                                // Runs on both success and failure, so the listener is detached
                                // once DONE has been handled.
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });

            // Locking here, before execute, closes the gap until the worker reports STARTED, so a
            // second Save in that window is already rejected.
            busyUI.setLocked(true);
            worker.execute();
        }
    }

    class CloseAction extends MnemonicAction {

        public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Escape, the Close button and the window's close button all go through this check, so
            // none of them can dispose the dialog mid-save.
            if (!busyUI.isLocked()) {
                dispose();
            }
        }
    }
    /**
     * No accelerator is given here; Enter and Escape are bound on the root pane in the constructor
     * instead.
     */
    SaveAction saveAction = new SaveAction(Main.getInstance().translate("SAVE"),
            IconBundle.getSmallIcon(IconType.SAVE),
            Main.getInstance().translate("SAVE_DESC"),
            null);
    CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"),
            IconBundle.getSmallIcon(IconType.CLOSE),
            Main.getInstance().translate("CLOSE_DESC"),
            null);

    public void initComponents() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Columns are margin, label (preferred width), gap, fields (take remaining width), margin;
        // rows are margin, name row, gap, description row, a filling row and margin.
        double[][] size = {
            {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
            {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, TableLayout.FILL, 5}
        };
        JPanel contentPanel = new JPanel(new TableLayout(size));
        contentPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
        JLabel nameLabel = new JLabel("<html>" + Main.getInstance().translate("NAME")
                + "<em style=\"color: red\">*</em> :</html>");
        // Constraint "1,1,r,c" puts the label in column 1, row 1, right-aligned and vertically
        // centred.
        contentPanel.add(nameLabel, "1,1,r,c");
        contentPanel.add(nameField, "3,1,f,c");

        JLabel descriptionLabel = new JLabel("<html>" + Main.getInstance().translate("DESCRIPTION") + "</html>");
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);
        contentPanel.add(descriptionLabel, "1,3,r,c");
        // "3,3,3,4" spans column 3 over rows 3 to 4, so the description area grows into the
        // filling row when the dialog is resized.
        contentPanel.add(new JScrollPane(descriptionArea), "3,3,3,4");

        mainPanel.add(contentPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
        buttonPanel.setLayout(buttonPanelLayout);
        buttonPanel.add(new JButton(saveAction));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(new JButton(closeAction));
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        // Wrapping mainPanel in a JXLayer lets this UI paint its busy state and block input over
        // every child at once.
        busyUI = new BusyPainterUI();
        busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        JXLayer<JComponent> layer = new JXLayer<JComponent>(mainPanel);
        layer.setUI(busyUI);

        setLayout(new BorderLayout());
        add(layer, BorderLayout.CENTER);
    }

    /**
     * A null argument is ignored and leaves the dialog in insert mode with its "new" title; a
     * non-null type replaces that title, switches Save to update and pre-fills both fields.
     */
    public void setInstitutionType(InstitutionType type) {
        if (type != null) {
            setTitle(Main.getInstance().translate("DIALOG_INSTITUTION_TYPE_EDIT") + " - " + type.getName());
            this.type = type;
            nameField.setText(type.getName());
            descriptionArea.setText(type.getDescription());
        }
    }

    public InstitutionTypeDialog(Window owner) {
        super(owner);
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        Dimension dim = new Dimension(300, 260);
        // Centres the 300x260 dialog over the owner; e.g. owner at x=100 with width 900 gives 100
        // + (900 - 300) / 2 = 400, and the owner must not be null.
        setLocation(owner.getBounds().x + (owner.getSize().width - dim.width) / 2, owner.getBounds().y + (owner.getSize().height - dim.height) / 2);
        setSize(dim);
        setIconImage(IconBundle.getSmallIcon(IconType.INSTITUTION_TYPE).getImage());
        initComponents();

        // assign actions
        KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // WHEN_IN_FOCUSED_WINDOW makes the keys work from any field, but a focused component's own
        // binding wins first, so Enter inside the description area is handled by the text area
        // itself.
        getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        getRootPane().registerKeyboardAction(saveAction, saveKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        setTitle(Main.getInstance().translate("DIALOG_INSTITUTION_TYPE_NEW"));

        // Routes the window's close button through closeAction, so it obeys the same busy check.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                closeAction.actionPerformed(new ActionEvent(InstitutionTypeDialog.this, ActionEvent.ACTION_PERFORMED, null));
            }
        });
    }
}
