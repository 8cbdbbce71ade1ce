/*
 * Modal dialog that creates a new TemplateType or renames an existing one from a single name
 * field. setTemplateType switches it to edit mode; otherwise saving inserts. Save runs the model
 * call on a SwingWorker while a JXLayer with BusyPainterUI locks the content. That lock is the
 * shared flag both actions check, so saving twice or closing mid-save is ignored. On success the
 * dialog closes itself; on failure it shows a translated error and stays open.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.TemplateType;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.document.LimitedPlainDocument;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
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
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;

public class TemplateTypeDialog extends OperationDialog {
    private static Log log = LogFactory.getLog(TemplateTypeDialog.class);

    private BusyPainterUI busyUI = null;

    private JTextField nameField = new JTextField(new LimitedPlainDocument(255), null, 10);

    /**
     * Null means a new type is to be inserted. After the first successful insert it holds the
     * created type, so a later save updates it.
     */
    private TemplateType templateType = null;

    class SaveAction extends MnemonicAction {
        public SaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            // Ignores Enter or button presses while a save is still running.
            if (busyUI.isLocked()) {
                return;
            }
            SwingWorker saveWorker = new SwingWorker<TemplateType, Void>() {
                @Override
                protected TemplateType doInBackground() throws Exception {
                    // Runs off the event thread, with the insert and update calls each wrapped in
                    // their started and done events.
                    if (templateType == null) {
                        fireInsertStartedEvent();
                        templateType = TemplateType.insert(nameField.getText().trim(), null);
                        fireInsertDoneEvent(templateType);
                    } else {
                        fireUpdateStartedEvent();
                        templateType.update(nameField.getText().trim(), null);
                        fireUpdateDoneEvent(templateType);
                    }

                    return templateType;
                }
            };

            saveWorker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        SwingWorker worker = (SwingWorker) evt.getSource();
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            busyUI.setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            // Unlocking must come before closeAction, which disposes only when not
                            // locked.
                            busyUI.setLocked(false);
                            try {
                                // get() rethrows any failure from doInBackground wrapped in an
                                // ExecutionException, which is why the ModelException is looked
                                // for as the cause.
                                worker.get();
                                closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, null));
                            } catch (Exception ex) {
                                String msg = null;
                                if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
                                    ModelException me = (ModelException) ex.getCause();
                                    // A ModelException whose message is UNKNOWN_MSG carries the
                                    // real problem in its own cause, and that cause's message is
                                    // appended to the translated text. Any other message is itself
                                    // used as a translation key.
                                    if (me.getMessage().equals("UNKNOWN_MSG")) {
                                        msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
                                    } else {
                                        msg = Main.getInstance().translate(me.getMessage());
                                    }
                                } else {
                                    msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
                                }
                                JOptionPane.showMessageDialog(TemplateTypeDialog.this, msg,
                                        Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
                            } finally {
                                // The listener is detached once the worker is done, whatever the
                                // outcome.
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });

            // Locks right away instead of waiting for the STARTED event, which arrives later on
            // the event thread, so a second save in between is refused.
            busyUI.setLocked(true);
            saveWorker.execute();
        }
    }

    class CloseAction extends MnemonicAction {
        public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            // Closing is blocked while the busy layer is locked, which also covers Escape and the
            // window close button.
            if (!busyUI.isLocked()) {
                dispose();
            }
        }
    }

    // Actions
    SaveAction saveAction = new SaveAction(Main.getInstance().translate("SAVE"),
            IconBundle.getSmallIcon(IconType.SAVE), Main.getInstance().translate("SAVE_DESC"), null);

    /**
     * Field initializers run before the constructor body, so both actions exist when
     * initComponents builds the buttons and the key bindings.
     */
    CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"),
            IconBundle.getSmallIcon(IconType.CLOSE), Main.getInstance().translate("CLOSE_DESC"), null);

    public void initComponents() {
        // In TableLayout, -1 means fill and -2 means preferred size. This gives one filling column
        // with the form row filling the height, a 5-pixel gap, and a button row of preferred
        // height.
        JPanel borderPanel = new JPanel(new TableLayout(new double[][]{
                { -1},
                { -1, 5, -2}}));
        borderPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Form grid with 5-pixel margins, a preferred-width label column and a filling column for
        // the text field.
        JPanel mainPanel = new JPanel(new TableLayout(new double[][]{
                {5, -2, 5, -1, 5},
                {5, -1, 5}}));
        mainPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));

        JLabel nameLabel = new JLabel("<html>" + Main.getInstance().translate("TEMPLATE_TYPE_NAME")
                + "<em style=\"color: red\">*</em> :</html>");
        // Constraints give column, row, horizontal and vertical alignment: here column 1, row 1,
        // right-aligned, centred.
        mainPanel.add(nameLabel, "1,1,r,c");

        mainPanel.add(nameField, "3,1,f,c");

        borderPanel.add(mainPanel, "0,0,f,f");

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(new JButton(saveAction));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(new JButton(closeAction));

        borderPanel.add(buttonPanel, "0,2,f,f");
        // busyUI is created only here, so both actions rely on initComponents having run.
        busyUI = new BusyPainterUI();
        busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        JXLayer<JComponent> layer = new JXLayer<>(borderPanel);
        layer.setUI(busyUI);

        this.setLayout(new BorderLayout());
        this.add(layer, BorderLayout.CENTER);
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
        // A null type leaves the empty field and the new-item title in place, so the dialog keeps
        // inserting.
        if (this.templateType != null) {
            this.nameField.setText(templateType.getName());
            this.setTitle(Main.getInstance().translate("DIALOG_TEMPLATE_TYPE_EDIT") + ": " + templateType.getName());
        }
    }

    public TemplateTypeDialog(Window owner) {
        super(owner);

        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // The close button does nothing by itself; the window listener below routes it through
        // closeAction, so it is blocked during a save.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        Dimension dim = new Dimension(320, 130);
        // Centres the dialog on its owner: an owner at x = 100 with width 800 gives x = 100 + (800
        // - 320) / 2 = 340.
        setLocation(owner.getBounds().x + (owner.getSize().width - dim.width) / 2,
                owner.getBounds().y + (owner.getSize().height - dim.height) / 2);
        setSize(dim);
        setIconImage(IconBundle.getSmallIcon(IconType.PERSON).getImage());

        initComponents();

        // Key bindings
        KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0);
        getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER, 0);
        getRootPane().registerKeyboardAction(saveAction, saveKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        setTitle(Main.getInstance().translate("DIALOG_TEMPLATE_TYPE_NEW"));

        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeAction.actionPerformed(new ActionEvent(TemplateTypeDialog.this, ActionEvent.ACTION_FIRST, null));
            }
        });
    }
}
