/*
 * Provides a modal dialog that creates a new role, or edits or displays an existing one, with a
 * name, a description and privilege checkboxes spread over four tabs. The constructor builds the
 * widgets through initComponents. After that, setRole loads an existing role into them and
 * setEditable switches between editing and read-only mode. Item listeners on the checkboxes keep
 * dependent privileges consistent, and the boxes map ties each privilege to its checkbox so that
 * saving can collect the ticked ones. Saving runs on a SwingWorker that inserts or updates the
 * role, while the lock on a shared busy layer stops Save and Close from acting until the worker
 * finishes.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Privilege;
import eu.valvalin.r2.core.model.Role;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.document.LimitedPlainDocument;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;

/**
 * Dialog for inserting/editing role
 */
@SuppressWarnings("serial")
public class RoleDialog extends OperationDialog {
    /**
     * Hex RGB of the look and feel's tab focus colour, for use in HTML labels. getRGB returns
     * ARGB, so an opaque colour gives eight hex digits and dropping the first two removes the
     * alpha byte, e.g. 0xFF6382BF becomes 6382bf.
     */
    private static final String boxColor = Integer.toHexString(UIManager.getColor("TabbedPane.focus").getRGB()).substring(2);
    /**
     * Same conversion for red, where 0xFFFF0000 gives ff0000. Labels of the delete privileges use
     * this colour and all other privilege labels use boxColor.
     */
    private static final String impColor = Integer.toHexString(Color.RED.getRGB()).substring(2);
    /**
     * Save action
     */
    class SaveAction extends MnemonicAction {

        public SaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        /**
         * Collects the ticked privileges and inserts or updates the role off the event thread. It
         * then closes the dialog on success, or shows a translated error and stays open on
         * failure.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Does nothing in read-only mode or while a save is running, so a repeated Enter or
            // click cannot start a second worker.
            if (!isEditable() || busyUI.isLocked()) {
                return;
            }
            SwingWorker<Role, Void> saveWorker = new SwingWorker<Role, Void>() {
                @Override
                protected Role doInBackground() throws Exception {
                    // Builds the privilege ids as a semicolon-terminated list from the boxes map.
                    // Because the map is a HashMap, the order of the ids is not fixed.
                    StringBuffer sb = new StringBuffer();
                    for (Iterator<Privilege> iter = boxes.keySet().iterator(); iter.hasNext();) {
                        Privilege privilege = iter.next();
                        JCheckBox box = boxes.get(privilege);
                        if (box.isSelected()) {
                            sb.append(privilege.getId());
                            sb.append(';');
                        }
                    }
                    // The trailing separator is cut off below. With ids 3 and 7 ticked the buffer
                    // is "3;7;" of length 4, and substring(0, 3) gives "3;7". With nothing ticked
                    // the length is 0 and null is passed instead.
                    int sblen = sb.length();
                    // A null role means the dialog was opened for a new role, so it is inserted
                    // and the result is stored in the role field, which getRole then returns.
                    if (role == null) {
                        // The started and done events are fired from this background thread, not
                        // from the event dispatch thread. If insert throws, the done event is
                        // skipped and the exception surfaces through get() in the listener.
                        fireInsertStartedEvent();
                        role = Role.insert(nameField.getText().trim(),
                                descriptionArea.getText().trim(),
                                sblen > 0 ? sb.substring(0, sblen - 1) : null);
                        fireInsertDoneEvent(role);
                    } else {
                        // Existing role: it is updated in place with the same trimmed name,
                        // trimmed description and id list.
                        fireUpdateStartedEvent();
                        role.update(nameField.getText().trim(),
                                descriptionArea.getText().trim(),
                                sblen > 0 ? sb.substring(0, sblen - 1) : null);
                        fireUpdateDoneEvent(role);
                    }
                    return role;
                }
            };
            // Watches the worker's state property, which SwingWorker reports on the event dispatch
            // thread, to unlock the UI and react to the outcome.
            saveWorker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        SwingWorker<Role, Void> worker = (SwingWorker<Role, Void>) evt.getSource();
                        // Locking again on STARTED is harmless because the action already locked
                        // before calling execute.
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            busyUI.setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            // Unlocking must come before the close call, since CloseAction ignores
                            // requests while the layer is locked.
                            busyUI.setLocked(false);
                            try {
                                // get() rethrows any failure from doInBackground wrapped in an
                                // ExecutionException, so the model error is found as its cause
                                // below. The returned role is not used here because the worker
                                // already stored it in the role field.
                                Role r = worker.get();
                                // Passing this makes the listener, not the dialog, the event
                                // source; CloseAction does not read the event.
                                closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                            } catch (Exception ex) {
                                String message = null;
                                // A ModelException carries a translation key as its message. The
                                // key UNKNOWN_MSG marks a wrapped lower-level error, whose own
                                // message is appended to the translated prefix.
                                if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
                                    ModelException me = (ModelException) ex.getCause();
                                    if (me.getMessage().equals("UNKNOWN_MSG")) {
                                        message = Main.getInstance().translate("UNKNOWN_MSG") + me.getCause().getMessage();
                                    } else {
                                        message = Main.getInstance().translate(me.getMessage());
                                    }
                                } else {
                                    // Any exception without a ModelException cause gets the
                                    // generic translated prefix plus the exception's own message.
                                    message = Main.getInstance().translate("UNKNOWN_MSG") + ex.getMessage();
                                }
                                // The error is shown over this dialog and the dialog stays open,
                                // so the user can correct the input and save again.
                                JOptionPane.showMessageDialog(RoleDialog.this, message, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
                            } finally {
                                // Detaches the listener once DONE has been handled, since a worker
                                // reaches DONE only once.
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });
            // Locks before execute because the STARTED notification arrives later through the
            // event queue. Without this, a second Save in between would pass the isLocked check.
            busyUI.setLocked(true);
            saveWorker.execute();
        }
    }
    /**
     * Close action
     */
    class CloseAction extends MnemonicAction {

        public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        /**
         * Disposes the dialog only when no save is in progress. Escape, the Close button and the
         * window close box all come through here, so all of them are ignored while locked.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            if (!busyUI.isLocked()) {
                dispose();
            }
        }
    }
    /**
     * Both actions are created during field initialisation with translated texts and no
     * accelerator. The constructor binds the Enter and Escape keys to them instead.
     */
    SaveAction saveAction = new SaveAction(Main.getInstance().translate("SAVE"),
            IconBundle.getSmallIcon(IconType.SAVE),
            Main.getInstance().translate("SAVE_DESC"), null);
    CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"),
            IconBundle.getSmallIcon(IconType.CLOSE),
            Main.getInstance().translate("CLOSE_DESC"), null);
    private Log log = LogFactory.getLog(RoleDialog.class);
    private JPanel mainPanel = null;
    private JPanel buttonPanel = null;
    /**
     * Busy layer wrapped around the main panel. Its locked flag is the shared guard read by both
     * actions and set by the save worker's listener.
     */
    private BusyPainterUI busyUI = null;
    private JTextField nameField = null;
    private JTextArea descriptionArea = null;
    /**
     * Each privilege has a checkbox and an HTML label that shows the translated privilege name in
     * a coloured span, followed by its translated description.
     */
    private JCheckBox personDeleteBox = new JCheckBox();
    private JLabel personDeleteLabel = new JLabel("<html><span style=\"color: #" + impColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_PERSON_DELETE") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_PERSON_DELETE_DESC") + "</html>");
    private JCheckBox institutionDeleteBox = new JCheckBox();
    private JLabel institutionDeleteLabel = new JLabel("<html><span style=\"color: #" + impColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_INSTITUTION_DELETE") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_INSTITUTION_DELETE_DESC") + "</html>");
    private JCheckBox bookManageBox = new JCheckBox();
    private JLabel bookManageLabel = new JLabel("<html><span style=\"color: #" + boxColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_BOOK_MANAGE") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_BOOK_MANAGE_DESC") + "</html>");
    private JCheckBox bookDeleteBox = new JCheckBox();
    private JLabel bookDeleteLabel = new JLabel("<html><span style=\"color: #" + impColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_BOOK_DELETE") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_BOOK_DELETE_DESC") + "</html>");
    private JCheckBox caseSelectBox = new JCheckBox();
    private JLabel caseSelectLabel = new JLabel("<html><span style=\"color: #" + boxColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_CASE_SELECT") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_CASE_SELECT_DESC") + "</html>");
    private JCheckBox caseManageBox = new JCheckBox();
    private JLabel caseManageLabel = new JLabel("<html><span style=\"color: #" + boxColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_CASE_MANAGE") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_CASE_MANAGE_DESC") + "</html>");
    private JCheckBox casePlenipotentiaryBox = new JCheckBox();
    private JLabel casePlenipotentiaryLabel = new JLabel("<html><span style=\"color: #" + boxColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_CASE_PLENIPOTENTIARY") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_CASE_PLENIPOTENTIARY_DESC") + "</html>");
    private JCheckBox caseLeadBox = new JCheckBox();
    private JLabel caseLeadLabel = new JLabel("<html><span style=\"color: #" + boxColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_CASE_LEAD") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_CASE_LEAD_DESC") + "</html>");
    private JCheckBox caseReferentBox = new JCheckBox();
    private JLabel caseReferentLabel = new JLabel("<html><span style=\"color: #" + boxColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_CASE_REFERENT") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_CASE_REFERENT_DESC") + "</html>");
    private JCheckBox caseDeleteBox = new JCheckBox();
    private JLabel caseDeleteLabel = new JLabel("<html><span style=\"color: #" + impColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_CASE_DELETE") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_CASE_DELETE_DESC") + "</html>");
    private JCheckBox branchManageBox = new JCheckBox();
    private JLabel branchManageLabel = new JLabel("<html><span style=\"color: #" + boxColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_BRANCH_MANAGE") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_BRANCH_MANAGE_DESC") + "</html>");
    private JCheckBox erepLoginBox = new JCheckBox();
    private JLabel erepLoginLabel = new JLabel("<html><span style=\"color: #" + boxColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_EREP_LOGIN") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_EREP_LOGIN_DESC") + "</html>");
    private JCheckBox timetableSelectBox = new JCheckBox();
    private JLabel timetableSelectLabel = new JLabel("<html><span style=\"color: #" + boxColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_TIMETABLE_SELECT") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_TIMETABLE_SELECT_DESC") + "</html>");
    private JCheckBox timetableManageBox = new JCheckBox();
    private JLabel timetableManageLabel = new JLabel("<html><span style=\"color: #" + boxColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_TIMETABLE_MANAGE") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_TIMETABLE_MANAGE_DESC") + "</html>");
    private JCheckBox timetableDeleteBox = new JCheckBox();
    private JLabel timetableDeleteLabel = new JLabel("<html><span style=\"color: #" + impColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_TIMETABLE_DELETE") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_TIMETABLE_DELETE_DESC") + "</html>");
    private JCheckBox actionSelectBox = new JCheckBox();
    private JLabel actionSelectLabel = new JLabel("<html><span style=\"color: #" + boxColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_ACTION_SELECT") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_ACTION_SELECT_DESC") + "</html>");
    private JCheckBox actionManageBox = new JCheckBox();
    private JLabel actionManageLabel = new JLabel("<html><span style=\"color: #" + boxColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_ACTION_MANAGE") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_ACTION_MANAGE_DESC") + "</html>");
    private JCheckBox actionDeleteBox = new JCheckBox();
    private JLabel actionDeleteLabel = new JLabel("<html><span style=\"color: #" + impColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_ACTION_DELETE") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_ACTION_DELETE_DESC") + "</html>");
    private JCheckBox employeeSelectBox = new JCheckBox();
    private JLabel employeeSelectLabel = new JLabel("<html><span style=\"color: #" + boxColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_EMPLOYEE_SELECT") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_EMPLOYEE_SELECT_DESC") + "</html>");
    private JCheckBox employeeManageBox = new JCheckBox();
    private JLabel employeeManageLabel = new JLabel("<html><span style=\"color: #" + boxColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_EMPLOYEE_MANAGE") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_EMPLOYEE_MANAGE_DESC") + "</html>");
    private JCheckBox employeeDeleteBox = new JCheckBox();
    private JLabel employeeDeleteLabel = new JLabel("<html><span style=\"color: #" + impColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_EMPLOYEE_DELETE") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_EMPLOYEE_DELETE_DESC") + "</html>");
    private JCheckBox logSelectBox = new JCheckBox();
    private JLabel logSelectLabel = new JLabel("<html><span style=\"color: #" + boxColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_LOG_SELECT") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_LOG_SELECT_DESC") + "</html>");
    private JCheckBox logManageBox = new JCheckBox();
    private JLabel logManageLabel = new JLabel("<html><span style=\"color: #" + boxColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_LOG_MANAGE") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_LOG_MANAGE_DESC") + "</html>");
    private JCheckBox financeSelectBox = new JCheckBox();
    private JLabel financeSelectLabel = new JLabel("<html><span style=\"color: #" + boxColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_FINANCE_SELECT") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_FINANCE_SELECT_DESC") + "</html>");
    private JCheckBox financeManageBox = new JCheckBox();
    private JLabel financeManageLabel = new JLabel("<html><span style=\"color: #" + boxColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_FINANCE_MANAGE") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_FINANCE_MANAGE_DESC") + "</html>");
    private JCheckBox adminManageBox = new JCheckBox();
    private JLabel adminManageLabel = new JLabel("<html><span style=\"color: #" + boxColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_ADMIN_MANAGE") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_ADMIN_MANAGE_DESC") + "</html>");
    private JCheckBox adminDictionaryBox = new JCheckBox();
    private JLabel adminDictionaryLabel = new JLabel("<html><span style=\"color: #" + boxColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_ADMIN_DICTIONARY") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_ADMIN_DICTIONARY_DESC") + "</html>");
    private JCheckBox erepAdminBox = new JCheckBox();
    private JLabel erepAdminLabel = new JLabel("<html><span style=\"color: #" + boxColor + "\">" +
            Main.getInstance().translate("PRIVILEGE_EREP_ADMIN") + "</span>" +
            Main.getInstance().translate("PRIVILEGE_EREP_ADMIN_DESC") + "</html>");
    /**
     * Maps each privilege to its checkbox. It is filled in initComponents and read by the save
     * worker, so a checkbox that is not in this map is never saved.
     */
    private Map<Privilege, JCheckBox> boxes = new HashMap<>();
    /**
     * Null while creating a new role; set by setRole or by a successful insert.
     */
    private Role role = null;
    /**
     * Created in initComponents; setEditable hides it for read-only viewing.
     */
    private JButton saveButton = null;

    /**
     * Gets current role
     *
     * @return updated role
     */
    public Role getRole() {
        // After a successful save this is the inserted or updated role, because the save worker
        // writes the field.
        return role;
    }

    /**
     * Sets role for this dialog
     *
     * @param role
     */
    public void setRole(Role role) {
        // Requires initComponents to have run, since it writes into the fields and checkboxes
        // created there; the constructor ensures this.
        this.role = role;
        if (this.role != null) {
            // The title uses the current editable state, and setEditable uses the current role, so
            // the two can be called in either order and the title still matches.
            setTitle(Main.getInstance().translate(isEditable() ? "DIALOG_ROLE_EDIT" : "DIALOG_ROLE_VIEW") + ": " + role.getName());
            nameField.setText(role.getName());
            descriptionArea.setText(role.getDescription());
            // Select boxes are set before the boxes that depend on them because setSelected fires
            // the item listeners. If manage were set first, setting select to false afterwards
            // would clear manage again. In this order, a role holding CASE_MANAGE without
            // CASE_SELECT shows both ticked, because ticking manage also ticks select.
            caseSelectBox.setSelected(role.hasPrivilege(Privilege.CASE_SELECT));
            caseManageBox.setSelected(role.hasPrivilege(Privilege.CASE_MANAGE));
            casePlenipotentiaryBox.setSelected(role.hasPrivilege(Privilege.CASE_PLENIPOTENTIARY));
            caseLeadBox.setSelected(role.hasPrivilege(Privilege.CASE_LEAD));
            caseReferentBox.setSelected(role.hasPrivilege(Privilege.CASE_REFERENT));
            caseDeleteBox.setSelected(role.hasPrivilege(Privilege.CASE_DELETE));
            branchManageBox.setSelected(role.hasPrivilege(Privilege.BRANCH_MANAGE));
            // Finance, timetable and action follow the same order, with each select box set before
            // its dependent boxes.
            financeSelectBox.setSelected(role.hasPrivilege(Privilege.FINANCE_SELECT));
            financeManageBox.setSelected(role.hasPrivilege(Privilege.FINANCE_MANAGE));
            timetableSelectBox.setSelected(role.hasPrivilege(Privilege.TIMETABLE_SELECT));
            timetableManageBox.setSelected(role.hasPrivilege(Privilege.TIMETABLE_MANAGE));
            timetableDeleteBox.setSelected(role.hasPrivilege(Privilege.TIMETABLE_DELETE));
            actionSelectBox.setSelected(role.hasPrivilege(Privilege.ACTION_SELECT));
            actionManageBox.setSelected(role.hasPrivilege(Privilege.ACTION_MANAGE));
            actionDeleteBox.setSelected(role.hasPrivilege(Privilege.ACTION_DELETE));
            bookManageBox.setSelected(role.hasPrivilege(Privilege.BOOK_MANAGE));
            bookDeleteBox.setSelected(role.hasPrivilege(Privilege.BOOK_DELETE));
            personDeleteBox.setSelected(role.hasPrivilege(Privilege.PERSON_DELETE));
            institutionDeleteBox.setSelected(role.hasPrivilege(Privilege.INSTITUTION_DELETE));
            employeeSelectBox.setSelected(role.hasPrivilege(Privilege.EMPLOYEE_SELECT));
            employeeManageBox.setSelected(role.hasPrivilege(Privilege.EMPLOYEE_MANAGE));
            employeeDeleteBox.setSelected(role.hasPrivilege(Privilege.EMPLOYEE_DELETE));
            adminManageBox.setSelected(role.hasPrivilege(Privilege.ADMIN_MANAGE));
            adminDictionaryBox.setSelected(role.hasPrivilege(Privilege.ADMIN_DICTIONARY));
            // EREP_LOGIN is set before EREP_ADMIN for the same reason. Their boxes are linked by
            // listeners even though they sit on different tabs.
            erepLoginBox.setSelected(role.hasPrivilege(Privilege.EREP_LOGIN));
            erepAdminBox.setSelected(role.hasPrivilege(Privilege.EREP_ADMIN));
        } else {
            // For a new role the fields and boxes keep whatever they hold; only the title changes.
            setTitle(Main.getInstance().translate("DIALOG_ROLE_NEW"));
        }
    }

    @Override
    public void setEditable(boolean editable) {
        // Read-only mode disables the checkboxes rather than removing them. Programmatic
        // setSelected calls, as in setRole, still change them and still fire the listeners.
        super.setEditable(editable);
        // The title is recomputed from the role and the new flag, matching what setRole would
        // produce.
        setTitle(role == null ? Main.getInstance().translate("DIALOG_ROLE_NEW") :
                Main.getInstance().translate(editable ? "DIALOG_ROLE_EDIT" : "DIALOG_ROLE_VIEW") + ": " + role.getName());
        // Hiding Save leaves only Close visible. The Enter binding still reaches SaveAction, which
        // checks isEditable first.
        saveButton.setVisible(editable);
        // Text components become read-only rather than disabled, while the checkboxes below are
        // disabled.
        nameField.setEditable(editable);
        descriptionArea.setEditable(editable);
        caseSelectBox.setEnabled(editable);
        caseManageBox.setEnabled(editable);
        casePlenipotentiaryBox.setEnabled(editable);
        caseLeadBox.setEnabled(editable);
        caseReferentBox.setEnabled(editable);
        caseDeleteBox.setEnabled(editable);
        branchManageBox.setEnabled(editable);
        financeSelectBox.setEnabled(editable);
        financeManageBox.setEnabled(editable);
        timetableSelectBox.setEnabled(editable);
        timetableManageBox.setEnabled(editable);
        timetableDeleteBox.setEnabled(editable);
        actionSelectBox.setEnabled(editable);
        actionManageBox.setEnabled(editable);
        actionDeleteBox.setEnabled(editable);
        bookManageBox.setEnabled(editable);
        bookDeleteBox.setEnabled(editable);
        personDeleteBox.setEnabled(editable);
        institutionDeleteBox.setEnabled(editable);
        employeeSelectBox.setEnabled(editable);
        employeeManageBox.setEnabled(editable);
        employeeDeleteBox.setEnabled(editable);
        adminManageBox.setEnabled(editable);
        adminDictionaryBox.setEnabled(editable);
        erepLoginBox.setEnabled(editable);
        erepAdminBox.setEnabled(editable);
    }

    /**
     * Initializes components
     */
    public void initComponents() {
        // Builds the whole widget tree: a data panel for name and description, a tabbed pane of
        // privilege panels and a button row, all wrapped in the busy layer. It also fills the
        // boxes map and wires the dependency listeners, so it must run once before setRole or
        // setEditable.
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        // TableLayout sizes are given as {columns},{rows}. The columns are zero-width edges, a 50
        // px label column, a 10 px gap and a filling field column. The rows hold the name at
        // preferred height and the description at 60 px, separated by 10 px. A constraint such as
        // "1,1,r,c" gives column, row, horizontal and vertical alignment.
        double[][] sizes = {{0, 50, 10, TableLayout.FILL, 0},
                            {0, TableLayout.PREFERRED, 10, 60, 0}};
        JPanel dataPanel = new JPanel(new TableLayout(sizes));
        dataPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        // The red asterisk in the label flags the name as a required field.
        JLabel nameLabel = new JLabel(String.format("<html>%1$s:<em style=\"color: red\">* </em></html>", Main.getInstance().translate("ROLE_NAME")));
        dataPanel.add(nameLabel, "1,1,r,c");
        nameField = new JTextField(new LimitedPlainDocument(100), null, 20);
        dataPanel.add(nameField, "3,1,f,c");
        JLabel descriptionLabel = new JLabel(Main.getInstance().translate("ROLE_DESC") + ":");
        dataPanel.add(descriptionLabel, "1,3,r,t");
        // Word wrapping inside a scroll pane keeps long descriptions within the fixed 60 px row.
        descriptionArea = new JTextArea(new LimitedPlainDocument(255));
        descriptionArea.setWrapStyleWord(true);
        descriptionArea.setLineWrap(true);
        dataPanel.add(new JScrollPane(descriptionArea), "3,3,f,f");
        contentPanel.add(dataPanel, BorderLayout.NORTH);
        JTabbedPane tabbedPane = new JTabbedPane();
        // The privilege panels share one pattern. Columns hold the checkbox and a filling label
        // between 5 px margins. Rows alternate 5 px gaps with preferred-height rows, so entries go
        // into the odd rows 1, 3, 5 and so on while the even rows are spacing.
        JPanel casePanel = new JPanel(new TableLayout(new double[][]{{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
                                                     {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
                                                      TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
                                                      TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
                                                      TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
                                                      TableLayout.PREFERRED, 5}}));
        // Dependency rule used below: unticking a select box unticks the boxes that need it, and
        // ticking a dependent box ticks its select box. No loop arises, because setSelected fires
        // an event only when the state actually changes and each listener reacts to only one
        // direction.
        boxes.put(Privilege.CASE_SELECT, caseSelectBox);
        caseSelectBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    // E.g. unticking case select while case manage is ticked unticks manage;
                    // manage's own listener then sees DESELECTED and does nothing.
                    caseManageBox.setSelected(false);
                }
            }
        });
        casePanel.add(caseSelectBox, "1,1,l,t");
        casePanel.add(caseSelectLabel, "3,1,l,t");
        boxes.put(Privilege.CASE_MANAGE, caseManageBox);
        caseManageBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // Ticking manage forces select on. If select was already on, no further event
                    // is fired.
                    caseSelectBox.setSelected(true);
                }
            }
        });
        casePanel.add(caseManageBox, "1,3,l,t");
        casePanel.add(caseManageLabel, "3,3,l,t");
        // Plenipotentiary, lead, referent, delete and branch boxes have no listeners and do not
        // depend on the select box.
        boxes.put(Privilege.CASE_PLENIPOTENTIARY, casePlenipotentiaryBox);
        casePanel.add(casePlenipotentiaryBox, "1,5,l,t");
        casePanel.add(casePlenipotentiaryLabel, "3,5,l,t");
        boxes.put(Privilege.CASE_LEAD, caseLeadBox);
        casePanel.add(caseLeadBox, "1,7,l,t");
        casePanel.add(caseLeadLabel, "3,7,l,t");
        boxes.put(Privilege.CASE_REFERENT, caseReferentBox);
        casePanel.add(caseReferentBox, "1,9,l,t");
        casePanel.add(caseReferentLabel, "3,9,l,t");
        boxes.put(Privilege.CASE_DELETE, caseDeleteBox);
        casePanel.add(caseDeleteBox, "1,11,l,t");
        casePanel.add(caseDeleteLabel, "3,11,l,t");
        boxes.put(Privilege.BRANCH_MANAGE, branchManageBox);
        casePanel.add(branchManageBox, "1,13,l,t");
        casePanel.add(branchManageLabel, "3,13,l,t");
        // Finance select and manage are linked by the same pair of listeners as the case boxes.
        boxes.put(Privilege.FINANCE_SELECT, financeSelectBox);
        financeSelectBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    financeManageBox.setSelected(false);
                }
            }
        });
        casePanel.add(financeSelectBox, "1,15,l,t");
        casePanel.add(financeSelectLabel, "3,15,l,t");
        boxes.put(Privilege.FINANCE_MANAGE, financeManageBox);
        financeManageBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    financeSelectBox.setSelected(true);
                }
            }
        });
        casePanel.add(financeManageBox, "1,17,l,t");
        casePanel.add(financeManageLabel, "3,17,l,t");
        // Unticking erepLoginBox unticks erepAdminBox on the admin tab. The reverse link is set up
        // where erepAdminBox is added.
        boxes.put(Privilege.EREP_LOGIN, erepLoginBox);
        erepLoginBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    erepAdminBox.setSelected(false);
                }
            }
        });
        casePanel.add(erepLoginBox, "1,19,l,t");
        casePanel.add(erepLoginLabel, "3,19,l,t");
        // Tab titles come from translated keys, and the tabs appear in the order case, other,
        // index, admin.
        tabbedPane.add(Main.getInstance().translate("PRIVILEGE_GROUP_CASE"), casePanel);
        JPanel otherPanel = new JPanel(new TableLayout(new double[][]{{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
                                                     {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
                                                      TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
                                                      TableLayout.PREFERRED, 5}}));
        // Timetable select gates two dependents, so unticking it clears both manage and delete,
        // and ticking either dependent turns select back on.
        boxes.put(Privilege.TIMETABLE_SELECT, timetableSelectBox);
        timetableSelectBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    timetableManageBox.setSelected(false);
                    timetableDeleteBox.setSelected(false);
                }
            }
        });
        otherPanel.add(timetableSelectBox, "1,1,l,t");
        otherPanel.add(timetableSelectLabel, "3,1,l,t");
        boxes.put(Privilege.TIMETABLE_MANAGE, timetableManageBox);
        timetableManageBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    timetableSelectBox.setSelected(true);
                }
            }
        });
        otherPanel.add(timetableManageBox, "1,3,l,t");
        otherPanel.add(timetableManageLabel, "3,3,l,t");
        boxes.put(Privilege.TIMETABLE_DELETE, timetableDeleteBox);
        timetableDeleteBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    timetableSelectBox.setSelected(true);
                }
            }
        });
        otherPanel.add(timetableDeleteBox, "1,5,l,t");
        otherPanel.add(timetableDeleteLabel, "3,5,l,t");
        // Action privileges repeat the timetable pattern of one select box gating manage and
        // delete.
        boxes.put(Privilege.ACTION_SELECT, actionSelectBox);
        actionSelectBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    actionManageBox.setSelected(false);
                    actionDeleteBox.setSelected(false);
                }
            }
        });
        otherPanel.add(actionSelectBox, "1,7,l,t");
        otherPanel.add(actionSelectLabel, "3,7,l,t");
        boxes.put(Privilege.ACTION_MANAGE, actionManageBox);
        actionManageBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    actionSelectBox.setSelected(true);
                }
            }
        });
        otherPanel.add(actionManageBox, "1,9,l,t");
        otherPanel.add(actionManageLabel, "3,9,l,t");
        boxes.put(Privilege.ACTION_DELETE, actionDeleteBox);
        actionDeleteBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    actionSelectBox.setSelected(true);
                }
            }
        });
        otherPanel.add(actionDeleteBox, "1,11,l,t");
        otherPanel.add(actionDeleteLabel, "3,11,l,t");
        // Book privileges have no listeners and are independent of each other.
        boxes.put(Privilege.BOOK_MANAGE, bookManageBox);
        otherPanel.add(bookManageBox, "1,13,l,t");
        otherPanel.add(bookManageLabel, "3,13,l,t");
        boxes.put(Privilege.BOOK_DELETE, bookDeleteBox);
        otherPanel.add(bookDeleteBox, "1,15,l,t");
        otherPanel.add(bookDeleteLabel, "3,15,l,t");
        tabbedPane.add(Main.getInstance().translate("PRIVILEGE_GROUP_OTHER"), otherPanel);
        // Two-entry panel for person delete and institution delete, neither of which has a
        // dependency.
        JPanel indexPanel = new JPanel(new TableLayout(new double[][]{{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
                                                      {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}}));
        boxes.put(Privilege.PERSON_DELETE, personDeleteBox);
        indexPanel.add(personDeleteBox, "1,1,l,t");
        indexPanel.add(personDeleteLabel, "3,1,l,t");
        boxes.put(Privilege.INSTITUTION_DELETE, institutionDeleteBox);
        indexPanel.add(institutionDeleteBox, "1,3,l,t");
        indexPanel.add(institutionDeleteLabel, "3,3,l,t");
        tabbedPane.add(Main.getInstance().translate("PRIVILEGE_GROUP_INDEX"), indexPanel);
        JPanel adminPanel = new JPanel(new TableLayout(new double[][]{{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
                                                      {5, TableLayout.PREFERRED, 5,
                                                       TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
                                                       TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}}));
        // Employee privileges follow the timetable pattern on the admin tab.
        boxes.put(Privilege.EMPLOYEE_SELECT, employeeSelectBox);
        employeeSelectBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    employeeManageBox.setSelected(false);
                    employeeDeleteBox.setSelected(false);
                }
            }
        });
        adminPanel.add(employeeSelectBox, "1,1,l,t");
        adminPanel.add(employeeSelectLabel, "3,1,l,t");
        boxes.put(Privilege.EMPLOYEE_MANAGE, employeeManageBox);
        employeeManageBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    employeeSelectBox.setSelected(true);
                }
            }
        });
        adminPanel.add(employeeManageBox, "1,3,l,t");
        adminPanel.add(employeeManageLabel, "3,3,l,t");
        boxes.put(Privilege.EMPLOYEE_DELETE, employeeDeleteBox);
        employeeDeleteBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    employeeSelectBox.setSelected(true);
                }
            }
        });
        adminPanel.add(employeeDeleteBox, "1,5,l,t");
        adminPanel.add(employeeDeleteLabel, "3,5,l,t");
        // Admin manage and dictionary boxes have no listeners.
        boxes.put(Privilege.ADMIN_MANAGE, adminManageBox);
        adminPanel.add(adminManageBox, "1,7,l,t");
        adminPanel.add(adminManageLabel, "3,7,l,t");
        boxes.put(Privilege.ADMIN_DICTIONARY, adminDictionaryBox);
        adminPanel.add(adminDictionaryBox, "1,9,l,t");
        adminPanel.add(adminDictionaryLabel, "3,9,l,t");
        boxes.put(Privilege.EREP_ADMIN, erepAdminBox);
        // Ticking erepAdminBox ticks erepLoginBox, the counterpart of the listener on the case
        // tab.
        erepAdminBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    erepLoginBox.setSelected(true);
                }
            }
        });
        adminPanel.add(erepAdminBox, "1,11,l,t");
        adminPanel.add(erepAdminLabel, "3,11,l,t");
        tabbedPane.add(Main.getInstance().translate("PRIVILEGE_GROUP_ADMIN"), adminPanel);
        contentPanel.add(tabbedPane, BorderLayout.CENTER);
        mainPanel.add(contentPanel, BorderLayout.CENTER);
        // Buttons run horizontally: Save, a 5 px strut, then glue that pushes Close to the right
        // edge.
        buttonPanel = new JPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
        buttonPanel.setLayout(buttonPanelLayout);
        // Kept in a field so that setEditable can hide it.
        saveButton = new JButton(saveAction);
        buttonPanel.add(saveButton);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(new JButton(closeAction));
        mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
        // The busy layer is given a wait cursor for its locked state. Wrapping mainPanel in the
        // JXLayer lets it apply to all the content while a save runs.
        busyUI = new BusyPainterUI();
        busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        JXLayer<JComponent> layer = new JXLayer<JComponent>(mainPanel);
        layer.setUI(busyUI);
        // The layer, not mainPanel, is the dialog's only child.
        setLayout(new BorderLayout());
        add(layer, BorderLayout.CENTER);
    }

    /**
     * Creates new dialog
     *
     * @param owner
     */
    public RoleDialog(MainFrame owner) {
        // Application-modal, so other windows of the application stay blocked until the dialog is
        // disposed.
        super(owner);
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        Dimension dim = new Dimension(920, 720);
        // Centres the fixed 920x720 size on the owner, with x = owner x + (owner width - 920) / 2.
        // An owner at x 0 with width 1280 puts the dialog at x 180. A smaller owner gives a
        // negative offset, placing the dialog left of and above it.
        setLocation(owner.getBounds().x + ((owner.getSize().width - dim.width) / 2), owner.getBounds().y + ((owner.getSize().height - dim.height) / 2));
        setSize(dim);
        setIconImage(IconBundle.getSmallIcon(IconType.ROLE).getImage());
        // Default title for a new role; setRole or setEditable replace it later.
        setTitle(Main.getInstance().translate("DIALOG_ROLE_NEW"));
        // Must come before the key bindings and any setRole or setEditable call, since those use
        // components created here.
        initComponents();
        KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Escape anywhere in the window triggers CloseAction, which does nothing while a save
        // runs.
        getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        // Enter anywhere in the window triggers SaveAction, subject to its editable and lock
        // checks.
        getRootPane().registerKeyboardAction(saveAction, saveKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Routes the window close box through CloseAction so it obeys the same lock. The
                // anonymous adapter is passed as the event source.
                closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
            }
        });
    }
}
