/*
 * Shows a modal dialog in which an employee's password is changed through three password fields.
 * Save runs the model update in a SwingWorker so the event thread stays free, while a busy layer
 * over the whole form locks input for the duration. Both actions share busyUI, which
 * initComponents creates: Save's worker locks it when it starts and unlocks it when it finishes,
 * and CloseAction refuses to dispose while it is locked. Escape, the window close button and a
 * successful save all end in CloseAction, so the dialog cannot be closed while a save is running.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.view.document.LimitedPlainDocument;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;

public
class PasswordDialog extends OperationDialog {

    private Log log = LogFactory.getLog(PasswordDialog.class);

    /**
     * Stays null until initComponents runs, so neither action may fire before that.
     */
    private BusyPainterUI busyUI = null;

    /**
     * The HTML label adds a red asterisk after the translated text to mark the field as required.
     */
    private JLabel currentLabel = new JLabel("<html>" +
            Main.getInstance().translate("PASSWORD_CURRENT") +
            "<em style=\"color: red\">*</em> :" + "</html>");

    private JPasswordField currentField = new JPasswordField(
            new LimitedPlainDocument(20), null, 20);

    private JPasswordField newField = new JPasswordField(
            new LimitedPlainDocument(20), null, 20);

    private JPasswordField new2Field = new JPasswordField(
            new LimitedPlainDocument(20), null, 20);

    /**
     * Inner TableLayout
     */
    private TableLayout contentLayout = new TableLayout(new double[][]{
            {5, -2, 5, -1, 5},  // Columns
            {5, -2, 5, -2, 5, -2, 5} // Rows
    });

    /**
     * Employee whose password gets edited
     */
    private Employee employee = null;

    /**
     * Save Action
     */
    class SaveAction extends MnemonicAction {
        public SaveAction(String text,
                          ImageIcon icon,
                          String desc,
                          KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // A dialog that is not editable ignores Save, including the Enter hotkey.
            if (!isEditable())
                return;

            // The update runs off the event thread so that thread can keep painting the busy layer
            // and wait cursor meanwhile.
            SwingWorker saveWorker = new SwingWorker<Employee, Void>() {

                @Override
                protected Employee doInBackground() throws Exception {
                    // The dialog itself does no check on the entries: all three values go to the
                    // model along with the auth.type setting, which falls back to "db" when unset,
                    // and anything thrown here resurfaces from get() below.
                    employee.updatePassword(
                            String.valueOf(currentField.getPassword()),
                            String.valueOf(newField.getPassword()),
                            String.valueOf(new2Field.getPassword()),
                            Main.getInstance().
                                    getSetting("auth.type", "db"));
                    return employee;
                }
            };

            saveWorker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {

                    // SwingWorker delivers state events on the event thread, so touching busyUI
                    // here is allowed; progress events are ignored.
                    if (evt.getPropertyName().equals("state")){

                       SwingWorker worker = (SwingWorker)evt.getSource();

                        if (evt.getNewValue().
                                equals(SwingWorker.StateValue.STARTED)){

                            // While locked, the layer blocks input, shows the wait cursor, and
                            // makes CloseAction refuse to dispose.
                            busyUI.setLocked(true);
                        }
                        else if (evt.getNewValue().
                                equals(SwingWorker.StateValue.DONE)){

                            // Unlocking must come before closeAction below, otherwise CloseAction
                            // would still see the lock and leave the dialog open.
                            busyUI.setLocked(false);

                            try {
                                // get() returns at once because the worker is done; an exception
                                // from doInBackground comes back wrapped in ExecutionException.
                                worker.get();

                                closeAction.actionPerformed(new ActionEvent(
                                        this, ActionEvent.ACTION_PERFORMED, null));

                            }
                            catch (InterruptedException e) {}
                            catch (ExecutionException ex) {

                                // On failure the dialog stays open with the fields filled, so the
                                // user can correct them and save again.
                                Main.getInstance().showException(PasswordDialog.this, ex);
                                return;
                            } finally {
                                // Running in finally detaches the listener on every DONE path,
                                // including the early return above.
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });

            saveWorker.execute();
        }
    }

    /**
     * Close Action
     */
    class CloseAction extends MnemonicAction {
        public CloseAction(String text,
                           ImageIcon icon,
                           String desc,
                           KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Every close path ends here, so a request made while a save holds the lock is dropped
            // rather than queued.
            if (!busyUI.isLocked()) {
                dispose();
            }
        }
    }


    /**
     * Save and Close actions
     */
    SaveAction saveAction = new SaveAction(
            Main.getInstance().translate("SAVE"),
            IconBundle.getSmallIcon(IconType.SAVE),
            Main.getInstance().translate("SAVE_DESC"), null);

    CloseAction closeAction = new CloseAction(
            Main.getInstance().translate("CLOSE"),
            IconBundle.getSmallIcon(IconType.CLOSE),
            Main.getInstance().translate("CLOSE_DESC"), null);


    /**
     * Construct UI of this dialog
     */
    public void initComponents() {

        // main panel (row 1: contentPanel, row 3: buttonPanel)
        JPanel mainPanel = new JPanel(new TableLayout(new double[][]{
                {5, -1, 5},  // Columns
                {5, -1, 5, -2, 5} // Rows
        }));

        // password fields
        JPanel contentPanel = new JPanel(contentLayout);
        contentPanel.setBorder(BorderFactory.createLineBorder(
                UIManager.getColor("TaskPane.borderColor")));

        // current password
        contentPanel.add(currentLabel, "1,1, r,c");
        contentPanel.add(currentField, "3,1, f,c");

        // new password
        JLabel newLabel = new JLabel("<html>" +
                Main.getInstance().translate("EMPLOYEE_PASSWORD") +
                "<em style=\"color: red\">*</em> :" + "</html>");

        contentPanel.add(newLabel, "1,3, r,c");
        contentPanel.add(newField, "3,3, f,c");

        // repeated new password
        JLabel new2Label = new JLabel("<html>" +
                Main.getInstance().translate("EMPLOYEE_PASSWORD2") +
                "<em style=\"color: red\">*</em> :" + "</html>");

        contentPanel.add(new2Label, "1,5, r,c");
        contentPanel.add(new2Field, "3,5, f,c");

        mainPanel.add(contentPanel, "1,1,f,f");

        // bottom panel
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(new JButton(saveAction));
        // A strut followed by glue pushes Close to the right edge while keeping at least 5 pixels
        // between the two buttons.
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(new JButton(closeAction));

        mainPanel.add(buttonPanel, "1,3,f,f");

        // glasspane opaque ui
        busyUI = new BusyPainterUI();
        busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // layerUI
        JXLayer<JComponent> layer = new JXLayer<>(mainPanel);
        // The layer wraps the whole main panel, so locking covers the fields and both buttons
        // alike.
        layer.setUI(busyUI);

        setLayout(new BorderLayout());
        add(layer, BorderLayout.CENTER);
    }


    /**
     * Display employee
     *
     * @param employee
     */
    public void setEmployee(Employee employee) {

        this.employee = employee;

        if (this.employee != null) {
            // The title is the translated heading followed by the employee's toString().
            setTitle(Main.getInstance().translate("DIALOG_PASSWORD_EDIT") +
                    ": " + this.employee.toString());

            if (!Main.getInstance().getSession().getEmployee().equals(this.employee)){
            }
        }
    }

    @Override
    public void setEditable(boolean editable) {
        // The password fields are not changed here; the flag only affects Save through
        // isEditable().
        super.setEditable(editable);
    }

    /**
     * Constructor
     *
     * @param owner
     * @param employee
     */
    public PasswordDialog(MainFrame owner, Employee employee) {
        // Field initializers, including both actions, run after super returns and before
        // initComponents below.
        super(owner);

        // This must run before any close request can arrive, because CloseAction reads the busyUI
        // that it creates.
        initComponents();

        // closing is handled by the window listener
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // MODAL: apply to all Components/Instances of this VM
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

        // size and location
        Dimension dim = new Dimension(300, 220);
        // Centres the dialog on the owner: an owner at x=100 that is 800 wide gives 100 + (800 -
        // 300) / 2 = 350.
        setLocation(
                owner.getBounds().x + (owner.getSize().width - dim.width) / 2,
                owner.getBounds().y + (owner.getSize().height - dim.height) / 2
        );
        setSize(dim);

        // icon
        setIconImage(
                IconBundle.getSmallIcon(IconType.PASSWD).getImage());

        // EVENT HANDLER: window
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
            }

            @Override
            public void windowClosing(WindowEvent e) {

                // fire event!
                closeAction.actionPerformed(
                        new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
            }
        });

        // EVENT HANDLER: hotkeys
        // | CLOSE
        KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(
                KeyEvent.VK_ESCAPE, 0);
        // Escape anywhere in the window goes through closeAction and is bound by the same lock
        // rule.
        getRootPane().registerKeyboardAction(closeAction,
                closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW  );
        // | SAVE
        KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(
                KeyEvent.VK_ENTER, 0);
        // Enter anywhere in the window triggers Save, subject to the isEditable check.
        getRootPane().registerKeyboardAction(saveAction,
                saveKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW  );

        /** initial employee for this dialog */
        setEmployee(employee);
    }
}
