/*
 * Shows a modal dialog that collects a login name and password and opens a session on a background
 * SwingWorker, covering the fields with a busy layer while it runs. Login (button or Enter) checks
 * the input and starts the worker. A listener on the worker's "state" property locks the dialog on
 * STARTED. On DONE it unlocks, then closes the dialog on success or shows the error. Close
 * (button, Escape or the window's close box) disposes only while unlocked. A separate
 * propertyChange handler reacts to state events whose source is the loginWorker field.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Session;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.worker.LoginWorker;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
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
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;

public class LoginDialog extends JDialog implements PropertyChangeListener {

    /**
     * Disposes the dialog, but only when no login is running.
     */
    class CloseAction extends MnemonicAction {

        public CloseAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // windowClosing calls actionPerformed directly, which skips the enabled flag set by
            // setLocked, so this check is what keeps the dialog open while it is locked.
            if (!isLocked()) {
                dispose();
            }
        }
    }

    class LoginAction extends MnemonicAction {

        public LoginAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The login is trimmed and lower-cased, so "Admin " and "admin" are the same user. The
            // password is kept as typed.
            final String login = loginField.getText().trim().toLowerCase();
            // The typed characters become a String here because openSession takes a String.
            final String passwd = String.valueOf(passwordField.getPassword());

            // Trimming is used only for the check, so "   " is rejected while " a " is passed on
            // unchanged.
            if ((!passwd.trim().isEmpty()) && (!login.isEmpty())) {
                // Execute login and cursor/status update in separate thread
                SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

                    @Override
                    protected Void doInBackground() throws Exception {
                        // Runs off the event dispatch thread; any exception thrown here is kept by
                        // the worker and rethrown from get() wrapped in an ExecutionException.
                        Main.getInstance().openSession(login, passwd);
                        return null;
                    }
                };

                // Change status according to the state of the Worker
                worker.addPropertyChangeListener(new PropertyChangeListener() {

                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        // SwingWorker delivers state changes on the event dispatch thread, so the
                        // Swing calls in this listener run on that thread.
                        if (evt.getPropertyName().equals("state")) {
                            SwingWorker worker = (SwingWorker) evt.getSource();
                            if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                                // Login has started
                                setLocked(true);

                            } else if (evt.getNewValue().equals(
                                    SwingWorker.StateValue.DONE)) {
                                // Login has finished
                                // Remove the listener since the worker is
                                // not used any more
                                worker.removePropertyChangeListener(this);

                                // Unlocking must come before closeAction, whose actionPerformed
                                // does nothing while the dialog is locked; reversing the order
                                // would leave the dialog open after a successful login.
                                setLocked(false);

                                try {
                                    // At DONE the result is ready, so get() returns at once, or
                                    // throws if openSession failed, which skips the close below.
                                    worker.get();

                                    // On successful operation, close the dialog
                                    closeAction.actionPerformed(new ActionEvent(
                                            this,
                                            ActionEvent.ACTION_PERFORMED, null));
                                } catch (Exception ex) {
                                    // The exception passed on is the one thrown by get(), so a
                                    // failure inside openSession arrives wrapped in an
                                    // ExecutionException.
                                    Main.getInstance().showException(
                                            LoginDialog.this, ex);
                                }
                            }
                        }
                    }
                });
                // Execute method doInBackground of SwingWorker
                worker.execute();
            } else {
                // Reached when either field is empty or the password is only whitespace; no worker
                // is started.
                JOptionPane.showMessageDialog(
                        LoginDialog.this,
                        Main.getInstance().translate(
                                "login_passwd.error.is_empty"),
                        Main.getInstance().translate("ERROR_TITLE"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * The keystroke is null here; Enter is bound to this action in the constructor instead.
     */
    LoginAction loginAction = new LoginAction(Main.getInstance().translate(
            "LOGIN1"), IconBundle.getSmallIcon(IconType.LOGIN),
            Main.getInstance().translate("LOGIN1_DESC"), null);

    CloseAction closeAction = new CloseAction(Main.getInstance()
            .translate("CLOSE"), IconBundle.getSmallIcon(IconType.CLOSE), Main
            .getInstance().translate("CLOSE_DESC"), null);

    private Log log = LogFactory.getLog(LoginDialog.class);

    private JPanel mainPanel = null;

    private JPanel buttonPanel = null;

    /**
     * Only compared against the event source in propertyChange and read there for its result.
     */
    private LoginWorker loginWorker = null;

    /**
     * Holds the lock state that isLocked reports; it is created in initComponents, so setLocked
     * and isLocked need initComponents to have run first.
     */
    private BusyPainterUI busyUI = null;

    private JTextField loginField = null;

    private JPasswordField passwordField = null;

    private boolean autologin = false;
    
    /**
     * Public, but the constructor already calls it; a second call would build new fields and a new
     * busy layer and add a second content panel.
     */
    public void initComponents() {
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Main panel
        double[][] size = { { 50, TableLayout.PREFERRED, 5, TableLayout.FILL, 50 },
                { TableLayout.FILL, TableLayout.PREFERRED, 10, TableLayout.PREFERRED,
                        TableLayout.FILL } };
        // Columns are a 50 px margin, the label, a 5 px gap, the stretching field and a 50 px
        // margin. Rows are filler, login, a 10 px gap, password and filler, so the two rows stay
        // centred vertically.
        mainPanel = new JPanel(new TableLayout(size));
        mainPanel.setBorder(Main.LINE_BORDER);

        // Login Name
        JLabel loginLabel = new JLabel(Main.getInstance().translate(
                "LABEL_LOGIN") + ":");
        // The constraint reads column 1, row 1, right-aligned horizontally, centred vertically.
        mainPanel.add(loginLabel, "1, 1, r, c");

        loginField = new JTextField(20);
        mainPanel.add(loginField, "3, 1, f, c");

        // Password
        JLabel passwordLabel = new JLabel(Main.getInstance().translate(
                "LABEL_PASSWORD") + ":");
        mainPanel.add(passwordLabel, "1, 3, r, c");

        passwordField = new JPasswordField(20);
        mainPanel.add(passwordField, "3, 3, f, c");

        // Layer the main panel
        busyUI = new BusyPainterUI();
        // The wait cursor is shown over the fields while busyUI is locked.
        busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Only mainPanel is wrapped, so the busy layer covers the fields; the buttons are disabled
        // through setLocked instead.
        JXLayer<JComponent> layer = new JXLayer<JComponent>(mainPanel);
        layer.setUI(busyUI);
        contentPanel.add(layer, BorderLayout.CENTER);

        // Buttons
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

        buttonPanel.add(new JButton(loginAction));
        // The glue pushes Login to the left edge and Close to the right edge.
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(new JButton(closeAction));

        contentPanel.add(buttonPanel, BorderLayout.SOUTH);

        setLayout(new BorderLayout());

        add(contentPanel, BorderLayout.CENTER);
    }

    /**
     * owner must not be null, because its bounds are read to place the dialog.
     */
    public LoginDialog(Frame owner, boolean autologin) {
        super(owner);
        
        this.autologin = autologin;
        
        // The close box does nothing by itself; windowClosing sends it through closeAction so the
        // lock check applies.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        setModalityType(ModalityType.APPLICATION_MODAL);
        Dimension dim = new Dimension(300, 200);
        // Centres the 300 by 200 dialog over the owner; for an owner at x=100 with width 800, x =
        // 100 + (800 - 300) / 2 = 350.
        setLocation(owner.getBounds().x
                + ((owner.getSize().width - dim.width) / 2),
                owner.getBounds().y
                        + ((owner.getSize().height - dim.height) / 2));
        setSize(dim);

        setIconImage(IconBundle.getSmallIcon(IconType.LOGIN).getImage());

        setTitle(Main.getInstance().translate("DIALOG_LOGIN_TITLE"));

        // Register esc key as Close button
        KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(
                KeyEvent.VK_ESCAPE, 0);
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever field has focus.
        getRootPane().registerKeyboardAction(closeAction, closeKeyStroke,
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Register enter key as login button
        KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(
                KeyEvent.VK_ENTER, 0);
        getRootPane().registerKeyboardAction(loginAction, saveKeyStroke,
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Init visual components
        initComponents();

        // A window adapter to check event on dialog window
        addWindowListener(new WindowAdapter() {
            
            @Override
            public void windowOpened(WindowEvent e) {
                // Login starts automatically only when both stored settings are non-empty; a
                // stored user alone just fills the login field.
                if (LoginDialog.this.autologin) {
                    String login = Main.getInstance().getSetting("db.user", "");
                    if (!login.isEmpty()) {
                        loginField.setText(login);
                        String password = Main.getInstance().getSetting("db.password", "");
                        if (!password.isEmpty()) {
                            passwordField.setText(password);
                            // Goes through the same path as pressing Login, including the
                            // empty-field check and the worker.
                            loginAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                        }
                    }
                }
            }
            
            @Override
            public void windowClosing(WindowEvent e) {
                // Routes the close box to closeAction, which ignores it while a login is running.
                closeAction.actionPerformed(new ActionEvent(this,
                        ActionEvent.ACTION_PERFORMED, null));
            }
        });
    }

    /**
     * Locks the busy layer and disables both actions together, so buttons and key bindings are
     * inactive during a login.
     */
    public void setLocked(boolean locked) {
        busyUI.setLocked(locked);
        loginAction.setEnabled(!locked);
        closeAction.setEnabled(!locked);
    }

    public boolean isLocked() {
        return busyUI.isLocked();
    }

    /**
     * Acts only on "state" events whose source is the loginWorker field; events from other sources
     * are ignored.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // If job source is loginWorker...
        if ((evt.getSource() == loginWorker)
                && (evt.getPropertyName().equals("state"))) {
            // Only the busy layer is locked here; unlike setLocked, the actions stay enabled.
            if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                busyUI.setLocked(true);
                
                
            } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                Session result = null;
                try {
                    result = loginWorker.get();

                    // Store the session into the application
                    Main.getInstance().setSession(result);

                    // Unlocked before closing for the same reason as in LoginAction: closeAction
                    // does nothing while locked.
                    busyUI.setLocked(false);
                    
                    // On successful login, close the dialog
                    closeAction.actionPerformed(new ActionEvent(this,
                            ActionEvent.ACTION_PERFORMED, null));
                    
                } catch (Exception ex) {
                    busyUI.setLocked(false);
                    String msg = null;
                    /*
                     * Retrive the ModelException thrown by the worker
                     */
                    if (ex.getCause() != null
                            && ex.getCause() instanceof ModelException) {
                        ModelException me = (ModelException) ex.getCause();
                        // Retrieve the message from properties
                        if (me.getMessage().equals("UNKNOWN_MSG")) {
                            // For the key "UNKNOWN_MSG", the translated text is followed by the
                            // message of the ModelException's own cause.
                            msg = Main.getInstance().translate(
                                    "UNKNOWN_MSG")
                                    + me.getCause().getMessage();
                        } else {
                            msg = Main.getInstance().translate(me.getMessage());
                        }
                    } else {
                        // Any other failure shows the translated "UNKNOWN_MSG" text followed by
                        // the exception's message.
                        msg = Main.getInstance().translate(
                                "UNKNOWN_MSG")
                                + ex.getMessage();
                    }
                    JOptionPane.showMessageDialog(this, msg, Main.getInstance()
                            .translate("ERROR_TITLE"),
                            JOptionPane.ERROR_MESSAGE);
               }
            }
        }
    }

}
