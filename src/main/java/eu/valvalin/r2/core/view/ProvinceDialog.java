/*
 * Shows a modal form with one name field that either creates a new province or renames an existing
 * one. Which of the two it does depends on whether setProvince was given a province before Save
 * runs. Save runs the database call on a SwingWorker. propertyChange follows that worker's state:
 * it locks the busy overlay while the worker runs, closes the dialog on success, or shows the
 * translated error. The save and close actions share the busy lock, so a second save or a disposal
 * is refused while a worker is still running.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Province;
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.SwingWorker.StateValue;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;

public class ProvinceDialog extends JDialog implements
        PropertyChangeListener {
    //~ Static fields/initializers ---------------------------------------------

    public static final String INSERT_WORKER = "provinceInsertWorker";
    public static final String UPDATE_WORKER = "provinceUpdateWorker";
    private static Log log = LogFactory.getLog(ProvinceDialog.class);

    //~ Instance fields --------------------------------------------------------

    private BusyPainterUI busyUI = null;
    /**
     * Null means insert mode; a non-null value, set through setProvince, means the next save
     * updates this object.
     */
    private Province province = null;
    /**
     * Built on a LimitedPlainDocument constructed with 50 and shown 50 columns wide; its text is
     * trimmed before saving.
     */
    private JTextField nameField = null;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new ProvinceDialog object.
     */
    public ProvinceDialog(Window owner) {
        // The saveAction and closeAction fields are initialised after super returns and before
        // this body runs, so the key bindings and window listener below can already use them.
        super(owner);
        // komponenty
        nameField = new JTextField(new LimitedPlainDocument(50), null, 50);

        // Blocks input to every other window of the application until this dialog is disposed.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        Dimension dim = new Dimension(360, 220);
        // Centres the 360x220 dialog over the owner, e.g. an owner at x=100 and 800 px wide gives
        // x = 100 + (800 - 360) / 2 = 320.
        setLocation(owner.getBounds().x + (owner.getSize().width - dim.width) /
                2, owner.getBounds().y
                + (owner.getSize().height - dim.height) / 2);
        setSize(dim);
        setIconImage(IconBundle.getSmallIcon(IconType.PROVINCE).getImage());
        // Must run before the key bindings are registered, but it does not depend on them; it
        // builds the panels and creates busyUI.
        initComponents();

        // Escape anywhere in the window runs closeAction, which does nothing while a save is in
        // progress.
        KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        getRootPane().registerKeyboardAction(closeAction, closeKeyStroke,
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Enter anywhere in the window runs saveAction, so typing a name and pressing Enter saves
        // it.
        KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        getRootPane().registerKeyboardAction(saveAction, saveKeyStroke,
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        setTitle(Main.getInstance().translate("DIALOG_PROVINCE_NEW"));
        // Sends the window's close button through closeAction, so disposal is subject to the same
        // busy check as the Close button.
        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    closeAction.actionPerformed(new ActionEvent(ProvinceDialog.this,
                            ActionEvent.ACTION_PERFORMED, null));
                }
            });
    }

    //~ Methods ----------------------------------------------------------------


    public void initComponents() {
        // Both the form and the buttons sit in mainPanel, which is wrapped in a JXLayer below, so
        // the busy overlay covers all of them.
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // hlavní formulář
        double[][] size = new double[][] {
                {
                    5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5
                },
                { 5, TableLayout.PREFERRED, 5 }
            };
        // Columns are a 5 px gap, the label at preferred width, a 5 px gap, the field taking the
        // remaining width, and a 5 px gap; the rows are a 5 px gap, one row at preferred height
        // and a 5 px gap.
        JPanel contentPanel = new JPanel(new TableLayout(size));
        contentPanel.setBorder(BorderFactory.createLineBorder(
                UIManager.getColor("TaskPane.borderColor")));

        // jméno
        JLabel nameLabel = new JLabel("<html>"
                + Main.getInstance().translate("NAME")
                + "<em style=\"color: red\">*</em> :</html>");
        // Cell "1,1,r,c" is column 1, row 1, aligned right and centred vertically; the field in
        // column 3 uses "f" to fill its cell horizontally.
        contentPanel.add(nameLabel, "1,1,r,c");
        contentPanel.add(nameField, "3,1,f,c");
        mainPanel.add(contentPanel, BorderLayout.CENTER);

        // tlačítka
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
        buttonPanel.setLayout(buttonPanelLayout);
        JButton button = new JButton(saveAction);
        buttonPanel.add(button);
        buttonPanel.add(Box.createHorizontalGlue());
        button = new JButton(closeAction);
        buttonPanel.add(button);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        // UI
        busyUI = new BusyPainterUI();
        busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // The layer paints busyUI over mainPanel; setting the UI locked shows the wait cursor
        // given above.
        JXLayer<JComponent> layer = new JXLayer<JComponent>(mainPanel);
        layer.setUI(busyUI);

        setLayout(new BorderLayout());
        add(layer, BorderLayout.CENTER);
    }

    /**
     * For a non-null province, switches the title to edit mode and prefills the name. Passing null
     * only clears the field, so the title and the text stay as they were, yet the next save
     * inserts.
     */
    public void setProvince(Province province) {
        this.province = province;

        if (this.province != null) {
            // name
            setTitle(Main.getInstance().translate("DIALOG_PROVINCE_EDIT")
                    + " - " + this.province.getName());
            nameField.setText(this.province.getName());
        }
    }

    @Override
	public void propertyChange(PropertyChangeEvent evt) {
        // Only "state" events from SwingWorkers matter here; the dialog is registered as a
        // listener on both the insert worker and the update worker.
        if ((evt.getSource() instanceof SwingWorker) &&
                evt.getPropertyName().equals("state")) {
            final SwingWorker worker = (SwingWorker) evt.getSource();

            // The state-change events are delivered on the event dispatch thread, so the overlay
            // is updated there.
            if (evt.getNewValue().equals(StateValue.STARTED)) {
                busyUI.setLocked(true);
            } else if (evt.getNewValue().equals(StateValue.DONE)) {
                String msg = null;
                try {
                    // get rethrows any exception from doInBackground wrapped in an
                    // ExecutionException, so a failed save ends in the catch block.
                    worker.get();
                    // ok, hotovo jsme
                    busyUI.setLocked(false);
                    // The unlock has to come first, because CloseAction ignores requests while
                    // busyUI is locked.
                    closeAction.actionPerformed(new ActionEvent(ProvinceDialog.this,
                            ActionEvent.ACTION_PERFORMED, null));
                } catch (Exception ex) {
                    busyUI.setLocked(false);
                    // A ModelException carries a translation key as its message; the special key
                    // "UNKNOWN_MSG" also carries a nested cause, whose message is appended after a
                    // colon and a line break.
                    if ((ex.getCause() != null) &&
                            (ex.getCause() instanceof ModelException)) {
                        ModelException me = (ModelException) ex.getCause();

                        if (me.getMessage().equals("UNKNOWN_MSG")) {
                            //nastala neovladatelna chyba, nejaka strasna vyjimka
                            msg = Main.getInstance().translate("UNKNOWN_MSG") +
                                ":\n" + me.getCause().getMessage();
                        } else {
                            msg = Main.getInstance().translate(me.getMessage());
                        }
                    } else {
                        // Any other failure shows the generic translated text followed by the
                        // exception's own message.
                        msg = Main.getInstance().translate("UNKNOWN_MSG") +
                            ":\n" + ex.getMessage();
                    }
                    // On failure the dialog stays open and unlocked, so the user can correct the
                    // name and save again.
                    JOptionPane.showMessageDialog(ProvinceDialog.this, msg,
                        Main.getInstance().translate("ERROR_TITLE"),
                        JOptionPane.ERROR_MESSAGE);
                }

                // uklidime
                worker.removePropertyChangeListener(this);
            }
        }
    }

    //~ Inner Classes ----------------------------------------------------------

    class SaveAction extends MnemonicAction {
        /**
         * Creates a new SaveAction object.
         */
        public SaveAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        /**
         * Runs the insert or the update in the background, based on whether a province is set, and
         * returns at once when a save is already running.
         */
        public void actionPerformed(ActionEvent e) {
            if (busyUI.isLocked()) {
                return;
            }
            // insert
            if (province == null) {
                // The name is read and trimmed when doInBackground runs, not when the button is
                // pressed.
                SwingWorker insertWorker = new SwingWorker<Province, Void>() {
                        @Override
                		protected Province doInBackground()
                            throws Exception {
                            Province ins = Province.insert(nameField.getText().trim());

                            return ins;
                        }

                        // The name returned here lets listeners that inspect the event source
                        // recognise this worker.
                        @Override
                		public String toString() {
                            return ProvinceDialog.INSERT_WORKER;
                        }
                    };

                insertWorker.addPropertyChangeListener(ProvinceDialog.this);
                // The owner window is also told about insert progress, and is cast to
                // PropertyChangeListener, so an owner that does not implement that interface makes
                // this line throw ClassCastException.
                insertWorker.addPropertyChangeListener((PropertyChangeListener) getOwner());
                // Locks at once, before the worker's STARTED event arrives, so a second Enter
                // pressed in the meantime finds busyUI locked and is ignored.
                busyUI.setLocked(true);
                insertWorker.execute();
            } else {
                // The update branch reports only to this dialog; the owner is not registered here.
                SwingWorker updateWorker = new SwingWorker<Void, Void>() {
                        @Override
                		protected Void doInBackground()
                            throws Exception {
                            province.update(nameField.getText().trim());

                            return (Void) null;
                        }

                        @Override
                		public String toString() {
                            return ProvinceDialog.UPDATE_WORKER;
                        }
                    };

                updateWorker.addPropertyChangeListener(ProvinceDialog.this);
                busyUI.setLocked(true);
                updateWorker.execute();
            }
        }
    }

    class CloseAction extends MnemonicAction {
        /**
         * Creates a new CloseAction object.
         */
        public CloseAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        /**
         * Disposes only when no save is running; this is also the success path called from
         * propertyChange after the unlock.
         */
        public void actionPerformed(ActionEvent e) {
            if (!busyUI.isLocked()) {
                dispose();
            }
        }
    }

    /**
     * Field initialisers run before the constructor body, so both actions exist when the
     * constructor binds keys to them and initComponents builds buttons from them.
     */
    SaveAction saveAction = new SaveAction(Main.getInstance()
                                                 .translate("SAVE"),
            IconBundle.getSmallIcon(IconType.SAVE),
            Main.getInstance().translate("SAVE_DESC"), null);
    CloseAction closeAction = new CloseAction(Main.getInstance()
                                                  .translate("CLOSE"),
            IconBundle.getSmallIcon(IconType.CLOSE),
            Main.getInstance().translate("CLOSE_DESC"), null);
}
