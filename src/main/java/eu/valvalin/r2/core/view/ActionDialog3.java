/*
 * Swing dialog that creates, views and edits one Action: a named task with a date, an author, an
 * assigned employee, optional reminders, either a case (with stage and customer) or a person, and,
 * once stored, a result document and timed phases. The constructor builds the widgets through
 * initComponents, then either prepares a blank form or loads the given action, and only at its end
 * registers the dialog as listener of its own bound properties. From then on, setters such as
 * setCaze, setPerson and setType fire events whose handlers refill dependent combos and reload the
 * employee list in the background through selectEmployees. Saving, deleting phases and starting or
 * stopping tracking run in SwingWorkers that lock a busy overlay while they run and pass failures
 * to Main.showException. setEditable and several listeners recompute which controls are usable
 * from the editable flag, the current user, the author, the selected employee and the
 * ACTION_MANAGE privilege.
 */
package eu.valvalin.r2.core.view;

import com.moyosoft.connector.ms.outlook.folder.FolderType;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;
import com.moyosoft.connector.ms.outlook.item.ItemType;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Action;
import eu.valvalin.r2.core.model.Case;
import eu.valvalin.r2.core.model.Customer;
import eu.valvalin.r2.core.model.Document;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Model;
import eu.valvalin.r2.core.model.OutlookUtils;
import eu.valvalin.r2.core.model.Person;
import eu.valvalin.r2.core.model.Phase;
import eu.valvalin.r2.core.model.Privilege;
import eu.valvalin.r2.core.model.Reminder;
import eu.valvalin.r2.core.model.Stage;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.model.exception.ValidationException;
import eu.valvalin.r2.core.operation.OperationEvent;
import eu.valvalin.r2.core.operation.OperationListener;
import eu.valvalin.r2.core.operation.OperationState;
import eu.valvalin.r2.core.operation.OperationType;
import eu.valvalin.r2.core.view.action.DateTimePicker;
import eu.valvalin.r2.core.view.action.ReminderPicker;
import eu.valvalin.r2.core.view.document.LimitedPlainDocument;
import eu.valvalin.r2.core.view.renderer.DateTableRenderer;
import eu.valvalin.r2.core.view.renderer.DurationTableRenderer;
import eu.valvalin.r2.core.view.renderer.NullComboBoxRenderer;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.IndexedPropertyChangeEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.SortOrder;

/**
 * Acts as its own PropertyChangeListener for two sources: its own bound properties (author, case,
 * person, type, document) and, while an action is attached, that action's inProgress and phases
 * changes.
 */
public class ActionDialog3
        extends JDialog implements PropertyChangeListener {
    
    // --- CONSTANTS --- //
    // -- Property names
    public static final String RESULT = "result";
    /**
     * Property names fired by the setters below; propertyChange dispatches on these same strings,
     * so a setter and its handler branch must keep using the same constant.
     */
    public static final String ACTION = "action";
    public static final String DOCUMENT = "document";
    public static final String CAZE = "caze";
    public static final String PERSON = "person";
    public static final String AUTHOR = "author";
    public static final String EMPLOYEE = "employee";
    public static final String TYPE = "type";
    // -- Commands
    public static final String COMMAND_INSERT = "INSERT";
    /**
     * Commands carried by the ActionEvent sent to commandListener after a save, INSERT for a newly
     * created action and UPDATE for an existing one; the event source is the saved Action.
     */
    public static final String COMMAND_UPDATE = "UPDATE";

    // --- DATA --- //
    private boolean editable;
    /**
     * The edited action, or null while the dialog creates a new one; SaveAction stores the
     * inserted object here, so a second save from the same dialog takes the update branch.
     */
    private Action action = null;
    /**
     * Overlay laid over the main panel by initComponents; locked while a worker runs, and
     * CloseAction refuses to close while it is locked. Null until initComponents has run.
     */
    private BusyPainterUI busyUI = null;
    // -- Relations
    private Case caze = null;
    private Document document = null;
    private Employee author = null;
    private Employee employee = null;
    private Person person = null;
    /**
     * Action type, either CASE or PERSON, following the type radio group; selectEmployees branches
     * on it and the TYPE event switches the visible card.
     */
    private String type = "CASE";
    // -- Components
    // General tab
    private JTextField nameField = new JTextField(new LimitedPlainDocument(255), null, 10);
    private JTextArea descriptionArea = new JTextArea(1, 5);
    private JCheckBox doneCheck = new JCheckBox(Main.getInstance().translate("ACTION_DONE"));
    private JRadioButton dateDateRadio = new JRadioButton(Main.getInstance().translate("ACTION_DATE_DATE"));
    private JRadioButton dateDeadlineRadio = new JRadioButton(Main.getInstance().translate("ACTION_DATE_DEADLINE"));
    private ButtonGroup dateGroup = new ButtonGroup();
    private DateTimePicker datePicker = new DateTimePicker();
    // Order tab
    private JTabbedPane tabbedPane = null;
    // -- Author panel
    private JTextField authorField = null;
    private ReminderPicker authorReminderPicker = null;
    // -- Type panel
    private ItemListener typeCaseListener = null;
    private JRadioButton typeCaseRadio = new JRadioButton(String.format("<html>%1$s</html>",
            Main.getInstance().translate("ACTION_TYPE_CASE")));
    private JRadioButton typePersonRadio = new JRadioButton(String.format("<html>%1$s</html>",
            Main.getInstance().translate("ACTION_TYPE_PERSON")));
    private ButtonGroup typeGroup = new ButtonGroup();
    /**
     * CardLayout holder with one card named CASE and one named PERSON; the names equal the type
     * radio action commands, which lets the TYPE handler show a card directly by the new type
     * value.
     */
    private JPanel typeCardPanel = null;
    private JTextField caseField = null;
    /**
     * Filled with a leading null entry followed by the case's stages; the null row is shown
     * through the NONE renderer and fails the stage check when a case action is saved.
     */
    private JComboBox stageCombo = null;
    /**
     * Holds Person objects when filled by the constructor and Customer objects when refilled after
     * a case change, which is why the save code accepts either class.
     */
    private JComboBox customerCombo = null;
    private JTextField personField = null;
    // -- Employee panel
    private JComboBox employeeCombo = null;
    /**
     * Recomputes document, phase and tracking action states whenever the employee selection
     * changes; it is attached only at the end of the constructor, so the initial fill does not
     * call it.
     */
    private ActionListener employeeComboListener = null;
    private JTextField employeeField = null;
    private ReminderPicker employeeReminderPicker = null;
    // Realization tab
    private JPanel realizationPanel = null;
    // -- Document panel
    private JTextField documentField = null;
    // -- Table panel
    private PhaseTableModel tableModel = null;
    private JXTable table = null;
    /**
     * Shows the sum of all phase durations as hours and minutes; hidden while that sum is zero or
     * negative.
     */
    private JLabel durationLabel = new JLabel("");
    // -- Check boxes
    private JCheckBox startCheck = new JCheckBox(Main.getInstance().translate("ACTION_START_TRACKING"));
    /**
     * When checked at save time the dialog stays open in edit mode instead of closing; it is
     * hidden and cleared whenever the dialog shows an existing action.
     */
    private JCheckBox stayOpenAfterSaveCheck =
            new JCheckBox(Main.getInstance().translate("EDIT_AFTER_SAVE"));
    // Action's button
    private JButton actionButton = null;
    // LOG
    private Log log = LogFactory.getLog(ActionDialog3.class);
    // -- Current user
    private Employee uzer = Main.getInstance().getSession().getEmployee();
    // -- Total time label
    private JLabel totalLabel = null;
    // -- Command listener
    private ActionListener commandListener = null;
    // -- Add to Outlook check box and folder combo
    private JCheckBox addToOutlook = null;
    /**
     * Created only on Windows and left null elsewhere, which windowOpened checks before filling it
     * with Outlook folders.
     */
    private JComboBox folderCombo = null;
    /**
     * Outlook helper created in windowOpened, only for a new action on Windows; the save path uses
     * it only when the Outlook box is checked.
     */
    private OutlookUtils ou = null;

    // --- CLASSES --- //
    private class PhaseTableModel extends AbstractTableModel
            implements PropertyChangeListener {

        // --- CAPTIONS --- //
        private String fromCaption = "from";
        private String toCaption = "to";
        private String descriptionCaption = "description";
        private String timeCaption = "time";
        // --- DATA --- //
        private List<Phase> data = new ArrayList<Phase>();

        /**
         * Keeps the built-in English captions; initComponents uses the four-argument form with
         * translated captions instead.
         */
        public PhaseTableModel() {
        }

        public PhaseTableModel(String fromCaption, String toCaption,
                String descriptionCaption, String timeCaption) {
            this.fromCaption = fromCaption;
            this.toCaption = toCaption;
            this.descriptionCaption = descriptionCaption;
            this.timeCaption = timeCaption;
        }

        @Override
        public int getRowCount() {
            return data.size();
        }

        @Override
        public int getColumnCount() {
            // The column set is fixed at from, to, description and duration; getColumnName,
            // getColumnClass and getValueAt must stay in step with this count.
            return 4;
        }

        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return fromCaption;
                case 1:
                    return toCaption;
                case 2:
                    return descriptionCaption;
                case 3:
                    return timeCaption;
                default:
                    return null;
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Date for the two time columns so the date renderers and JXTable sorting treat them
            // as dates; Long for the duration because getValueAt returns a long minute count
            // there.
            switch (columnIndex) {
                case 0:
                    return Date.class;
                case 1:
                    return Date.class;
                case 2:
                    return Object.class;
                case 3:
                    return Long.class;
                default:
                    return null;
            }
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Row indexes past the end of the list read as null instead of throwing.
            if (rowIndex >= data.size()) {
                return null;
            }
            Phase p = data.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return p.getFrom();
                case 1:
                    return p.getTo();
                case 2:
                    return p.getDescription();
                // Whole minutes between from and to, truncated by integer division: 10:00 to 11:30
                // is 5,400,000 ms / 60000 = 90, while a phase of 59 seconds shows 0. Both dates
                // must be non-null.
                case 3:
                    // Duration in minutes
                    return (p.getTo().getTime() - p.getFrom().getTime()) / 60000;
                default:
                    return null;
            }
        }

        public void addPhase(Phase p) {
            // The model listens to each phase it holds so a change to a phase repaints its row;
            // removePhase detaches the listener again, so phases should leave the model only
            // through removePhase.
            p.addPropertyChangeListener(this);
            data.add(p);
            int index = data.size() - 1;
            // Announces the single new last row; the model listener set up in initComponents
            // reacts to this INSERT by recomputing the total duration.
            fireTableRowsInserted(index, index);
        }

        public Phase getPhase(int index) {
            if (index >= data.size()) {
                return null;
            } else {
                return data.get(index);
            }
        }

        public int indexOf(Phase p) {
            // Looks up by the list's equals comparison and returns -1 for a phase not held.
            return data.indexOf(p);
        }

        public List<Phase> getData() {
            // Returns the live list itself; the duration listener iterates it, and changes made
            // directly to it would not notify the table.
            return data;
        }

        public void removePhase(Phase p) {
            // A phase not in the list is ignored; a found one is detached, removed and announced
            // as a one-row DELETE, which also refreshes the duration total.
            int index = data.indexOf(p);
            if (index > -1) {
                data.get(index).removePropertyChangeListener(this);
                data.remove(index);
                fireTableRowsDeleted(index, index);
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Any property change on a held phase repaints its row, and the resulting UPDATE event
            // makes the duration total be recomputed; events from phases no longer in the list are
            // dropped.
            if (evt.getSource() instanceof Phase) {
                Phase p = (Phase) evt.getSource();
                int index = data.indexOf(p);
                if (index > -1) {
                    fireTableRowsUpdated(index, index);
                }
            }
        }
    }

    // --- PROPERTIES --- //
    /**
     * Set value of caze property.
     * @param caze case object
     */
    public void setCaze(Case caze) {
        // Component.firePropertyChange sends nothing when old and new are equal non-null objects,
        // so setting the same case again does not refill the combos; clearing to null from a case
        // does fire.
        Case old = this.caze;
        this.caze = caze;
        firePropertyChange(ActionDialog3.CAZE, old, caze);
    }

    /**
     * Get value of caze property.
     * @return caze
     */
    public Case getCaze() {
        return this.caze;
    }

    /**
     * Set value of document property.
     * @param document object
     */
    public void setDocument(Document document) {
        // The DOCUMENT event refreshes the document field and recomputes the document and case
        // buttons in propertyChange.
        Document old = this.document;
        this.document = document;
        firePropertyChange(ActionDialog3.DOCUMENT, old, document);
    }

    /**
     * Get value of document property.
     * @return document
     */
    public Document getDocument() {
        return this.document;
    }

    /**
     * Set value of author property.
     * @param author object
     */
    public void setAuthor(Employee author) {
        // The AUTHOR event writes the author's text into authorField; the constructor also writes
        // that field itself because the dialog is not yet listening when it sets the author.
        Employee old = this.author;
        this.author = author;
        firePropertyChange(ActionDialog3.AUTHOR, old, author);
    }

    /**
     * Get value of author property.
     * @return author
     */
    public Employee getAuthor() {
        return this.author;
    }

    /**
     * Set value of employee property.
     * @param employee object
     */
    public void setEmployee(Employee employee) {
        // Only stores and fires; propertyChange has no branch for EMPLOYEE, and saving reads the
        // employee from the combo rather than from this property.
        Employee old = this.employee;
        this.employee = employee;
        firePropertyChange(ActionDialog3.EMPLOYEE, old, employee);
    }

    /**
     * Get value of employee property.
     * @return employee
     */
    public Employee getEmployee() {
        return this.employee;
    }

    /**
     * Set value of person property.
     * @param person object
     */
    public void setPerson(Person person) {
        // The PERSON event updates the person field and its remove button and reloads the employee
        // list.
        Person old = this.person;
        this.person = person;
        firePropertyChange(ActionDialog3.PERSON, old, person);
    }

    /**
     * Get value of person property.
     * @return person
     */
    public Person getPerson() {
        return this.person;
    }

    /**
     * Set value of type property.
     * @param type action type
     */
    public void setType(String type) {
        // Called by typeCaseListener with the selected radio's command; the TYPE event flips the
        // card panel and reloads the employee list.
        String old = this.type;
        this.type = type;
        firePropertyChange(ActionDialog3.TYPE, old, type);
    }

    /**
     * Get value of type property.
     * @return type
     */
    public String getActionType() {
        // Read by selectEmployees to choose which employee query to run.
        return this.type;
    }

    /**
     * Set all edit components' editable state.
     * @param editable editable state
     */
    public void setEditable(boolean editable) {
        // Requires a non-null action, since the title and the in-progress rules read it; the
        // constructor calls it only for an existing action, and EditAction runs only after an
        // action is loaded or saved.
        this.editable = editable;
        setTitle(String.format("%1$s: %2$s",
                Main.getInstance().translate(editable ? "DIALOG_ACTION_EDIT" : "DIALOG_ACTION_VIEW"),
                action.getName()));
        setIconImage(IconBundle.getSmallIcon(editable ? IconType.EDIT : IconType.VIEW).getImage());
        // -- Disable actions and other controls
        // General tab
        nameField.setEditable(editable &&
                (uzer.equals(getAuthor())
                || uzer.hasPrivilege(Privilege.ACTION_MANAGE)));
        // Order fields follow one rule, editable plus being the author or holding ACTION_MANAGE;
        // the done box also admits the assigned employee. Example: the assigned employee without
        // the privilege can tick done but cannot rename the action or change its date.
        doneCheck.setEnabled(editable &&
                (uzer.equals(getAuthor())
                || uzer.equals(getEmployee())
                || uzer.hasPrivilege(Privilege.ACTION_MANAGE)));
        descriptionArea.setEditable(editable &&
                (uzer.equals(getAuthor())
                || uzer.hasPrivilege(Privilege.ACTION_MANAGE)));
        dateDateRadio.setEnabled(editable &&
                (uzer.equals(getAuthor())
                || uzer.hasPrivilege(Privilege.ACTION_MANAGE)));
        dateDeadlineRadio.setEnabled(editable &&
                (uzer.equals(getAuthor())
                || uzer.hasPrivilege(Privilege.ACTION_MANAGE)));
        datePicker.setEditable(editable &&
                (uzer.equals(getAuthor())
                || uzer.hasPrivilege(Privilege.ACTION_MANAGE)));
        authorReminderPicker.setEditable(editable &&
                (uzer.equals(getAuthor())
                || uzer.hasPrivilege(Privilege.ACTION_MANAGE)));
        // The type radios and the case and person pick and remove actions are additionally
        // disabled while action.inProgress() is true.
        typeCaseRadio.setEnabled(editable &&
                (uzer.equals(getAuthor())
                || uzer.hasPrivilege(Privilege.ACTION_MANAGE)) &&
                !action.inProgress());
        typePersonRadio.setEnabled(editable &&
                (uzer.equals(getAuthor())
                || uzer.hasPrivilege(Privilege.ACTION_MANAGE)) &&
                !action.inProgress());
        stageCombo.setEnabled(editable &&
                (uzer.equals(getAuthor())
                || uzer.hasPrivilege(Privilege.ACTION_MANAGE)));
        customerCombo.setEnabled(editable &&
                (uzer.equals(getAuthor())
                || uzer.hasPrivilege(Privilege.ACTION_MANAGE)));
        // -- Case actions
        caseSelectAction.setEnabled(editable &&
                (uzer.equals(getAuthor())
                || uzer.hasPrivilege(Privilege.ACTION_MANAGE))
                && !action.inProgress());
        caseRemoveAction.setEnabled(editable &&
                (uzer.equals(getAuthor())
                || uzer.hasPrivilege(Privilege.ACTION_MANAGE))
                && !action.inProgress() &&
                getCaze() != null);
        // Viewing the case needs only a case, regardless of edit mode or user.
        caseViewAction.setEnabled(getCaze() != null);
        // -- Person actions
        personSelectAction.setEnabled(editable &&
                (uzer.equals(getAuthor())
                || uzer.hasPrivilege(Privilege.ACTION_MANAGE)) &&
                !action.inProgress());
        personRemoveAction.setEnabled(editable &&
                (uzer.equals(getAuthor())
                || uzer.hasPrivilege(Privilege.ACTION_MANAGE)) &&
                !action.inProgress() &&
                getPerson() != null);
        employeeCombo.setEnabled(editable &&
                (uzer.equals(getAuthor())
                || uzer.hasPrivilege(Privilege.ACTION_MANAGE)));
        // The employee's reminder is editable whenever the dialog is, for any user.
        employeeReminderPicker.setEditable(editable);
        // Realization controls follow the employee currently selected in the combo, not the stored
        // employee property: that employee or an ACTION_MANAGE holder may choose the document and
        // manage phases, and choosing a document also needs a case.
        documentSelectAction.setEnabled(editable
                && getCaze() != null
                && (uzer.equals(employeeCombo.getSelectedItem())
                || uzer.hasPrivilege(Privilege.ACTION_MANAGE)));
        documentRemoveAction.setEnabled(editable &&
                (uzer.equals(employeeCombo.getSelectedItem())
                || uzer.hasPrivilege(Privilege.ACTION_MANAGE)) &&
                getDocument() != null);
        documentViewAction.setEnabled(getDocument() != null);
        phaseAddAction.setEnabled(editable &&
                (uzer.equals(employeeCombo.getSelectedItem())
                || uzer.hasPrivilege(Privilege.ACTION_MANAGE)));
        phaseEditAction.setEnabled(editable &&
                (uzer.equals(employeeCombo.getSelectedItem())
                || uzer.hasPrivilege(Privilege.ACTION_MANAGE))
                && table.getSelectedRowCount() == 1);
        phaseDeleteAction.setEnabled(editable &&
                (uzer.equals(employeeCombo.getSelectedItem())
                || uzer.hasPrivilege(Privilege.ACTION_MANAGE))
                && table.getSelectedRowCount() > 0);
        // Tracking can be started or stopped only by the selected employee, with no privilege
        // override; when the other conditions hold, isInProgress decides which one of track and
        // stop is enabled.
        trackAction.setEnabled(editable &&
                uzer.equals(employeeCombo.getSelectedItem()) &&
                action != null &&
                !action.isInProgress());
        stopAction.setEnabled(editable &&
                uzer.equals(employeeCombo.getSelectedItem()) &&
                action != null &&
                action.isInProgress());
    }

    /**
     * Get value of 'editable' of wrapped components and Actions.
     * @return value of editable
     */
    public boolean isEditable() {
        return this.editable;
    }

    // --- PRIVATE CLASSES --- //
    private class SaveAction
            extends MnemonicAction {

        // --- CONSTRUCTORS --- //
        public SaveAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        // --- INTERFACE ActionListener --- //
        @Override
        public void actionPerformed(ActionEvent e) {
            // -- Create new SwingWorker
            SwingWorker<Action, Void> saveWorker =
                    new SwingWorker<Action, Void>() {

                // --- Worker's methods --- //
                @Override
                protected Action doInBackground() throws Exception {
                    // -- Validation
                    // Errors array
                    Vector<Object> errors = new Vector<Object>();
                    // Name
                    if (nameField.getText().trim().isEmpty()) {
                        // Validation runs before any database call and every failing check adds
                        // its message key, so one ValidationException reports all problems
                        // together; it surfaces in the DONE handler as the cause of the
                        // ExecutionException from get.
                        errors.addElement("name.error.is_empty");
                    }
                    // Date
                    if (datePicker.getDate() == null) {
                        errors.addElement("date.error.is_empty");
                    }
                    // Action type
                    if (typeGroup.getSelection().getActionCommand().equals("CASE")) {
                        // Case
                        if (getCaze() == null) {
                            // Case actions need a case and a non-null stage row, person actions
                            // only a person; the branch reads the type radio group directly rather
                            // than the type property.
                            errors.addElement("caze.error.is_empty");
                        }
                        // Stage
                        if (stageCombo.getSelectedItem() == null) {
                            errors.addElement("stage.error.is_empty");
                        }
                    } else {
                        // Person
                        if (getPerson() == null) {
                            errors.addElement("person.error.is_empty");
                        }
                    }
                    // Employee
                    if (employeeCombo.getSelectedItem() == null) {
                        errors.addElement("employee.error.is_empty");
                    }
                    // Reminders
                    String authorReminderType = authorReminderPicker.getType();
                    // A reminder typed DATE must carry a date; other reminder types are not
                    // checked here, and a null type means no reminder at all.
                    if (authorReminderType != null &&
                            authorReminderType.equals("DATE") &&
                            authorReminderPicker.getDate() == null) {
                        errors.addElement("AUTHOR_REMINDER_DATE_IS_EMPTY");
                    }
                    String employeeReminderType = employeeReminderPicker.getType();
                    if (employeeReminderType != null &&
                            employeeReminderType.equals("DATE") &&
                            employeeReminderPicker.getDate() == null) {
                        errors.addElement("EMPLOYEE_REMINDER_DATE_IS_EMPTY");
                    }
                    // Throw it
                    if (errors.size() > 0) {
                        // Thrown on the worker thread before the transaction starts, so nothing
                        // has been written yet.
                        throw new ValidationException(errors);
                    }
                    // Save object
                    try {
                        // -- Start transaction
                        Model.getSqlMapClient().startTransaction();
                        // All reminder and action writes below share this transaction; the commit
                        // is the last statement of the try, so a failure anywhere before it skips
                        // the commit.
                        if (log.isDebugEnabled()) {
                            log.debug("Start transaction");
                        }
                        // Reminders are written before the action because Action.insert and update
                        // take the reminder objects as arguments.
                        Reminder authorReminder = null;
                        Reminder employeeReminder = null;
                        // Create object
                        if (action == null) {
                            // Create author reminder
                            if (authorReminderPicker.getType() != null) {
                                // The author's reminder belongs to the author property, while the
                                // employee's reminder below belongs to the employee selected in
                                // the combo.
                                authorReminder = Reminder.insert(
                                        getAuthor(),
                                        authorReminderPicker.getType(),
                                        authorReminderPicker.getDate(),
                                        authorReminderPicker.getBefore(),
                                        false, false, true);
                            }
                            // Create employee reminder
                            if (employeeReminderPicker.getType() != null) {
                                // Only created when the employee picker has a type; otherwise the
                                // action is inserted with a null employee reminder.
                                employeeReminder = Reminder.insert(
                                        (Employee) employeeCombo.getSelectedItem(),
                                        employeeReminderPicker.getType(),
                                        employeeReminderPicker.getDate(),
                                        employeeReminderPicker.getBefore(),
                                        false, false, true);
                            }
                            // Create new action
                            action = Action.insert(
                                    datePicker.getDate(),
                                    dateGroup.getSelection().getActionCommand(),
                                    nameField.getText().trim(),
                                    descriptionArea.getText().trim(),
                                    doneCheck.isSelected(),
                                    false,
                                    null, // start
                                    null, // end
                                    null, // duration
                                    getAuthor(),
                                    authorReminder,
                                    (Employee) employeeCombo.getSelectedItem(),
                                    employeeReminder,
                                    getCaze(),
                                    (Stage) stageCombo.getSelectedItem(),
                                    typeGroup.getSelection().getActionCommand().equals("CASE")
                                        && customerCombo.getSelectedItem() != null
                                        ? customerCombo.getSelectedItem() instanceof Person
                                            ? (Person) customerCombo.getSelectedItem()
                                            : ((Customer) customerCombo.getSelectedItem()).getPerson()
                                        : getPerson(),
                                    getDocument(),
                                    typeGroup.getSelection().getActionCommand(),
                                    new ArrayList<Phase>());
                            // The person stored with a new action is the selected customer's
                            // person for a CASE action with a customer chosen (a Person as filled
                            // by the constructor, or a Customer's person after a case change), and
                            // the person property otherwise. The inserted action is already held
                            // in the field before the Outlook copy and the notification use it.
                            if (addToOutlook.isSelected()) {
                                // The Outlook copy is made inside the open transaction: a task
                                // when the chosen folder's default item type is task, otherwise an
                                // appointment in that folder.
                                OutlookFolder of = (OutlookFolder) folderCombo.getSelectedItem();
                                if (of.getDefaultItemType().isTask()) {
                                    ou.createTaskFromAction(action);
                                } else {
                                    ou.createAppointmentFromAction(action, of);
                                }
                            }
                            // The listener runs on the worker thread and before the commit below;
                            // the event source is the saved action.
                            if (commandListener != null) {
                                commandListener.actionPerformed(new ActionEvent(
                                        action, ActionEvent.ACTION_PERFORMED,
                                        ActionDialog3.COMMAND_INSERT));
                            }
                        // Update object
                        } else {
                            // Edit author reminder
                            authorReminder = action.getAuthorReminder();
                            // Reminder rules for an update: with a type and an existing reminder,
                            // update it in place; with a type and none, insert one; without a
                            // type, delete the existing one; with neither, it stays null. The
                            // employee reminder below follows the same rules.
                            if (authorReminderPicker.getType() != null) {
                                if (action.getAuthorReminder() != null) {
                                    authorReminder.update(getAuthor(),
                                            authorReminderPicker.getType(),
                                            authorReminderPicker.getDate(),
                                            authorReminderPicker.getBefore(),
                                            false, false, true);
                                } else {
                                    authorReminder = Reminder.insert(
                                        getAuthor(),
                                        authorReminderPicker.getType(),
                                        authorReminderPicker.getDate(),
                                        authorReminderPicker.getBefore(),
                                        false, false, true);
                                }
                            } else {
                                if (action.getAuthorReminder() != null) {
                                    action.getAuthorReminder().delete();
                                    authorReminder = null;
                                }
                            }
                            // Edit employee reminder
                            employeeReminder = action.getEmployeeReminder();
                            if (employeeReminderPicker.getType() != null) {
                                if (action.getEmployeeReminder() != null) {
                                    // employeeReminder already holds the action's existing
                                    // reminder at this point, so the update acts on that same
                                    // object.
                                    employeeReminder.update((Employee) employeeCombo.getSelectedItem(),
                                            employeeReminderPicker.getType(),
                                            employeeReminderPicker.getDate(),
                                            employeeReminderPicker.getBefore(), false, false, true);
                                } else {
                                    employeeReminder = Reminder.insert((Employee) employeeCombo.getSelectedItem(),
                                            employeeReminderPicker.getType(),
                                            employeeReminderPicker.getDate(),
                                            employeeReminderPicker.getBefore(), false, false, true);
                                }

                            } else {
                                if (action.getEmployeeReminder() != null) {
                                    action.getEmployeeReminder().delete();
                                    employeeReminder = null;
                                }
                            }
                            // Update Action
                            action.update(datePicker.getDate(),
                                    dateGroup.getSelection().getActionCommand(),
                                    nameField.getText().trim(),
                                    descriptionArea.getText().trim(),
                                    doneCheck.isSelected(),
                                    false, null, null, null,
                                    getAuthor(),
                                    authorReminder,
                                    (Employee) employeeCombo.getSelectedItem(),
                                    employeeReminder,
                                    getCaze(),
                                    (Stage) stageCombo.getSelectedItem(),
                                    typeGroup.getSelection().getActionCommand().equals("CASE")
                                        && customerCombo.getSelectedItem() != null
                                        ? customerCombo.getSelectedItem() instanceof Person
                                            ? (Person) customerCombo.getSelectedItem()
                                            : ((Customer) customerCombo.getSelectedItem()).getPerson()
                                        : getPerson(),
                                    getDocument(),
                                    typeGroup.getSelection().getActionCommand());
                            // Same notification as after an insert, but with UPDATE; unlike
                            // insert, which starts with an empty phase list, update is given no
                            // phases.
                            if (commandListener != null) {
                                commandListener.actionPerformed(new ActionEvent(
                                        action, ActionEvent.ACTION_PERFORMED,
                                        ActionDialog3.COMMAND_UPDATE));
                            }
                        }
                        // Reached only when every write above succeeded.
                        Model.getSqlMapClient().commitTransaction();
                    } catch (SQLException ex) {
                        // SQL errors become a ModelException, falling back to the generic
                        // UNKNOWN_MSG key when create returns null; other exceptions pass through
                        // unchanged.
                        ModelException me = ModelException.create(ex);
                        if (me == null) {
                            me = new ModelException("UNKNOWN_MSG", ex);
                        }
                        throw me;
                    } finally {
                        try {
                            // Runs on every path, after the commit or after a failure; an
                            // SQLException while ending the transaction is swallowed, so the
                            // original exception still propagates.
                            Model.getSqlMapClient().endTransaction();
                            if (log.isDebugEnabled()) {
                                log.debug("End transaction");
                            }
                        } catch (SQLException ex) {
                        }
                    }
                    // Returns the new or updated action as the worker's result, read by the DONE
                    // handler.
                    return action;
                }
            };
            // -- Add property change listener
            saveWorker.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // -- Started or finished
                    if (evt.getPropertyName().equals("state")) {
                        // The worker is taken from the event source so the finally block can
                        // detach this listener from it.
                        SwingWorker worker = (SwingWorker) evt.getSource();
                        // -- Started
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            // -- Lock busy UI
                            busyUI.setLocked(true);
                        // -- Finished
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            // -- Unlock busy UI
                            busyUI.setLocked(false);
                            try {
                                // get rethrows any failure from doInBackground, validation errors
                                // included, as an ExecutionException.
                                Action a = (Action) worker.get();
                                // -- Close or reload
                                if (!stayOpenAfterSaveCheck.isSelected()) {
                                    // Closing goes through closeAction, which also detaches the
                                    // dialog from the action; the lock was released just above, so
                                    // its busy check lets the close through.
                                    closeAction.actionPerformed(new ActionEvent(
                                            this, ActionEvent.ACTION_PERFORMED, null));
                                } else {
                                    // -- Stay open in edit mode
                                    a.addPropertyChangeListener(ActionDialog3.this);
                                    // The stay-open box is visible only for a new action, so here
                                    // the dialog starts listening to the freshly inserted action
                                    // before editAction turns the form into edit mode.
                                    editAction.actionPerformed(new ActionEvent(
                                            this, ActionEvent.ACTION_PERFORMED, null));
                                }
                            } catch (InterruptedException ex) {
                            } catch (ExecutionException ex) {
                                Main.getInstance().showException(ActionDialog3.this, ex);
                            } finally {
                                // Detached after the DONE state so the listener is not kept by the
                                // finished worker.
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });
            // -- Run SwingWorker
            saveWorker.execute();
        }
    }

    private class EditAction
            extends MnemonicAction {

        // --- CONSTRUCTORS --- //
        public EditAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        // --- INTERFACE ActionListener --- //
        @Override
        public void actionPerformed(ActionEvent e) {
            // Runs setEditable first, which needs the action to be set; that holds because this
            // action is reached only for a loaded action or after a save.
            setEditable(true);
            // The realization tab is added only once; for a dialog opened on an existing action it
            // is already present.
            if (!tabbedPane.isAncestorOf(realizationPanel)) {
                tabbedPane.addTab(Main.getInstance().translate("ACTION_REALIZATION"), realizationPanel);
            }
            stayOpenAfterSaveCheck.setVisible(false);
            stayOpenAfterSaveCheck.setSelected(false);
            addToOutlook.setVisible(false);
            addToOutlook.setSelected(false);
            // The main button now saves, while the save-time options above are hidden and cleared.
            actionButton.setAction(saveAction);
        }
    }

    private class CloseAction
            extends MnemonicAction {

        // --- CONSTRUCTORS --- //
        public CloseAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        // --- INTERFACE ActionListener --- //
        @Override
        public void actionPerformed(ActionEvent e) {
            // While a worker holds the busy lock the request is ignored, so ESC, the close button
            // and the window's close box cannot dispose the dialog during a save or tracking call.
            if (!busyUI.isLocked()) {
                if (action != null) {
                    action.removePropertyChangeListener(ActionDialog3.this);
                }
                dispose();
            }
        }
    }

    private class CaseSelectAction
            extends MnemonicAction {

        // --- CONSTRUCTORS --- //
        public CaseSelectAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        /**
         * The case picker receives null when the author holds ACTION_MANAGE and the author itself
         * otherwise.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // -- Create dialog
            QuickCaseDialog qcd =
                    new QuickCaseDialog(ActionDialog3.this,
                    getAuthor().hasPrivilege(Privilege.ACTION_MANAGE) ? null : getAuthor());
            // -- Add property change listener
            qcd.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Only the picker's 'case' property is used; its new value goes through
                    // setCaze, whose event refills the stage and customer combos and reloads the
                    // employees.
                    if (evt.getPropertyName().equals("case")) {
                        Case caze = (Case) evt.getNewValue();
                        setCaze(caze);
                    }
                }
            });
            // -- Run dialog
            qcd.setVisible(true);
        }
    }

    private class CaseRemoveAction
            extends MnemonicAction {

        // --- CONSTRUCTORS --- //
        public CaseRemoveAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Clearing fires CAZE with null, which empties the case field and both combos,
            // disables document selection and reloads the employees.
            setCaze(null);
        }
    }

    private class PersonSelectAction
            extends MnemonicAction {

        // --- CONSTRUCTORS --- //
        public PersonSelectAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // -- Create dialog
            QuickPersonDialog qpd =
                    new QuickPersonDialog(ActionDialog3.this);
            // -- Add property change listener
            qpd.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Only the picker's 'person' property is used; setPerson then refreshes the
                    // person field and reloads the employees.
                    if (evt.getPropertyName().equals("person")) {
                        Person person = (Person) evt.getNewValue();
                        setPerson(person);
                    }
                }
            });
            // -- Run dialog
            qpd.setVisible(true);
        }
    }

    private class PersonRemoveAction
            extends MnemonicAction {

        // --- CONSTRUCTORS --- //
        public PersonRemoveAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Clearing fires PERSON with null, which empties the field, disables this remove
            // action and reloads the employees.
            setPerson(null);
        }
    }

    private class AuthorSelectAction
            extends MnemonicAction {

        // --- CONSTRUCTORS --- //
        public AuthorSelectAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        }
    }

    private class DocumentSelectAction
            extends MnemonicAction {

        // --- CONSTRUCTORS --- //
        public DocumentSelectAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // -- Create dialog
            DocumentSelectDialog dsd =
                    new DocumentSelectDialog(ActionDialog3.this, getCaze(), getDocument());
            // -- Add operation listener
            dsd.addOperationListener(new OperationListener() {

                @Override
                public void operationExecuted(OperationEvent evt) {
                    // Only a completed SELECT operation changes the document; other operation
                    // events from the select dialog are ignored.
                    if (evt.getType().equals(OperationType.SELECT) &&
                            evt.getState().equals(OperationState.DONE)) {
                        setDocument((Document) evt.getResult());
                    }
                }
            });
            // -- Run dialog
            dsd.setVisible(true);
        }
    }

    private class DocumentRemoveAction
            extends MnemonicAction {

        // --- CONSTRUCTORS --- //
        public DocumentRemoveAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Fires DOCUMENT with null, which clears the field and disables view and remove.
            setDocument(null);
        }
    }

    private class DocumentViewAction
            extends MnemonicAction {

        // --- CONSTRUCTORS --- //
        public DocumentViewAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Uses the stored action's case rather than the case property and passes false as the
            // dialog's last argument.
            DocumentDialog dd =
                    new DocumentDialog(ActionDialog3.this, action.getCaze(),
                    getDocument(), false);
            dd.setVisible(true);
        }
    }

    private class PhaseAddAction extends MnemonicAction {

        // --- CONSTRUCTORS --- //
        public PhaseAddAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // -- Create new PhaseDialog
            PhaseDialog pd = new PhaseDialog(ActionDialog3.this.getOwner(), action);
            // -- Add operation listener
            pd.addOperationListener(new OperationListener() {

                @Override
                public void operationExecuted(OperationEvent evt) {
                    // Of the phase dialog's operation events only a finished INSERT is picked out.
                    if (evt.getType().equals(OperationType.INSERT) &&
                            evt.getState().equals(OperationState.DONE)) {
                        Phase result = (Phase) evt.getResult();
                    }
                }
            });
            // -- Show dialog
            pd.setVisible(true);
        }
    }

    private class PhaseEditAction extends MnemonicAction {

        // --- CONSTRUCTORS --- //
        public PhaseEditAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        /**
         * The selected view row is converted to a model row because the table is sorted by its
         * from column; without the conversion a sorted table would open a different phase than the
         * one selected.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // -- Create new PhaseDialog
            PhaseDialog pd = new PhaseDialog(ActionDialog3.this.getOwner(), action);
            // -- Set phase
            pd.setPhase(tableModel.getPhase(table.convertRowIndexToModel(table.getSelectedRow())));
            // -- Show dialog
            pd.setVisible(true);
        }
    }

    private class PhaseViewAction extends MnemonicAction {

        // --- CONSTRUCTORS --- //
        public PhaseViewAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        /**
         * Same lookup as editing, but the phase dialog is made non-editable before the phase is
         * handed over.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // -- Create new PhaseDialog
            PhaseDialog pd = new PhaseDialog(ActionDialog3.this.getOwner(), action);
            // -- Set non-editable
            pd.setEditable(false);
            // -- Set phase
            pd.setPhase(tableModel.getPhase(table.convertRowIndexToModel(table.getSelectedRow())));
            // -- Show dialog
            pd.setVisible(true);
        }
    }

    private class PhaseDeleteAction extends MnemonicAction {

        // --- CONSTRUCTORS --- //
        public PhaseDeleteAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int result;

            String yes = Main.getInstance().translate("YES");
            String no = Main.getInstance().translate("NO");

            // The initial value 'no' makes NO the pre-selected button of the question.
            result = JOptionPane.showOptionDialog(ActionDialog3.this,
                    Main.getInstance().translate("PHASE_DELETE_QUESTION"),
                    Main.getInstance().translate("QUESTION_TITLE"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    new Object[]{yes, no},
                    no);

            // Option index 0 is the first button, YES. Any other answer, or closing the question,
            // cancels.
            if (result != 0) {
                return;
            }

            // The phase is read from the table when the worker runs and removed through
            // action.removePhase; the table is not touched here, as propertyChange removes a row
            // when the action reports a 'phases' change with an old value.
            SwingWorker worker = new SwingWorker<Phase, Void>() {

                @Override
                protected Phase doInBackground() throws Exception {
                    // -- Remove phase
                    Phase phase = tableModel.getPhase(table.convertRowIndexToModel(table.getSelectedRow()));
                    action.removePhase(phase);
                    return phase;
                }
            };

            // -- Add property change listener
            worker.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        // -- Started
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            busyUI.setLocked(true);
                            // -- Finished
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            busyUI.setLocked(false);
                            try {
                                worker.get();
                            } catch (InterruptedException ex) {
                            } catch (ExecutionException ex) {
                                Main.getInstance().showException(ActionDialog3.this, ex);
                            } finally {
                                // Takes the worker from the event source, which is the same object
                                // as the worker variable.
                                SwingWorker sourceWorker = (SwingWorker) evt.getSource();
                                sourceWorker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });
            worker.execute();
        }
    }

    private class TrackAction extends MnemonicAction {

        // --- CONSTRUCTORS --- //
        public TrackAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SwingWorker worker = new SwingWorker() {

                @Override
                protected Object doInBackground() throws Exception {
                    // Starts tracking through the main frame on the worker thread; the track and
                    // stop buttons change in propertyChange when the action reports an
                    // 'inProgress' change.
                    Main.getInstance().getMainFrame().startTracking(action, null);
                    return null;
                }
            };
            // -- Add property change listener
            worker.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        // -- Started
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            busyUI.setLocked(true);
                            // -- Finished
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            busyUI.setLocked(false);
                            try {
                                worker.get();
                            } catch (InterruptedException ex) {
                            } catch (ExecutionException ex) {
                                Main.getInstance().showException(ActionDialog3.this, ex);
                            } finally {
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });
            worker.execute();
        }
    }

    private class StopAction extends MnemonicAction {

        // --- CONSTRUCTORS --- //
        public StopAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SwingWorker worker = new SwingWorker() {

                @Override
                protected Object doInBackground() throws Exception {
                    // Stops tracking through the main frame; as with starting, the buttons follow
                    // the action's 'inProgress' event.
                    Main.getInstance().getMainFrame().stopTracking();
                    return null;
                }
            };
            // -- Add property change listener
            worker.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        SwingWorker worker = (SwingWorker) evt.getSource();
                        // -- Started
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            busyUI.setLocked(true);
                            // -- Finished
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            busyUI.setLocked(false);
                            try {
                                worker.get();
                            } catch (InterruptedException ex) {
                            } catch (ExecutionException ex) {
                                Main.getInstance().showException(ActionDialog3.this, ex);
                            } finally {
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });
            worker.execute();
        }
    }

    private class CaseViewAction
            extends MnemonicAction {

        // --- CONSTRUCTORS --- //
        public CaseViewAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Opens the case in the main frame and then closes this dialog; getCaze is non-null
            // here because every place that enables this action requires a case.
            Main.getInstance().getMainFrame().openCase(getCaze().getId(), false);
            closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        }
    }

    // --- ACTIONS --- //
    SaveAction saveAction = new SaveAction(
            Main.getInstance().translate("SAVE"),
            IconBundle.getSmallIcon(IconType.SAVE),
            Main.getInstance().translate("SAVE_DESC"), null
    );
    /**
     * The actions are instance fields, so they exist before the constructor body runs
     * initComponents and puts them on buttons; a Swing Action shared by several buttons keeps them
     * all enabled or disabled together.
     */
    CloseAction closeAction = new CloseAction(
            Main.getInstance().translate("CLOSE"),
            IconBundle.getSmallIcon(IconType.CLOSE),
            Main.getInstance().translate("CLOSE_DESC"), null
    );
    EditAction editAction = new EditAction(
            Main.getInstance().translate("EDIT"),
            IconBundle.getSmallIcon(IconType.EDIT),
            Main.getInstance().translate("EDIT_DESC"), null
    );
    /**
     * Icon-only actions get empty text and carry the translated description passed to
     * MnemonicAction.
     */
    DocumentSelectAction documentSelectAction = new DocumentSelectAction(
            "",
            IconBundle.getSmallIcon(IconType.SELECT),
            Main.getInstance().translate("DOCUMENT_SELECT_DESC"), null
    );
    DocumentViewAction documentViewAction = new DocumentViewAction(
            "",
            IconBundle.getSmallIcon(IconType.VIEW),
            Main.getInstance().translate("DOCUMENT_VIEW_DESC"), null
    );
    DocumentRemoveAction documentRemoveAction = new DocumentRemoveAction(
            "",
            IconBundle.getSmallIcon(IconType.REMOVE),
            Main.getInstance().translate("DOCUMENT_REMOVE_DESC"), null
    );
    AuthorSelectAction authorSelectAction = new AuthorSelectAction(
            "",
            IconBundle.getSmallIcon(IconType.SELECT),
            Main.getInstance().translate("AUTHOR_SELECT_DESC"), null
    );
    CaseSelectAction caseSelectAction = new CaseSelectAction(
            "",
            IconBundle.getSmallIcon(IconType.SELECT),
            Main.getInstance().translate("CASE_SELECT_DESC"), null
    );
    CaseRemoveAction caseRemoveAction = new CaseRemoveAction(
            "",
            IconBundle.getSmallIcon(IconType.REMOVE),
            Main.getInstance().translate("CASE_REMOVE_DESC"), null
    );
    PersonSelectAction personSelectAction = new PersonSelectAction(
            "",
            IconBundle.getSmallIcon(IconType.SELECT),
            Main.getInstance().translate("CASE_SELECT_DESC"), null
    );
    PersonRemoveAction personRemoveAction = new PersonRemoveAction(
            "",
            IconBundle.getSmallIcon(IconType.REMOVE),
            Main.getInstance().translate("CASE_REMOVE_DESC"), null
    );
    PhaseAddAction phaseAddAction = new PhaseAddAction(
            "",
            IconBundle.getSmallIcon(IconType.ADD),
            Main.getInstance().translate("PHASE_ADD_DESC"), null
    );
    PhaseEditAction phaseEditAction = new PhaseEditAction(
            "",
            IconBundle.getSmallIcon(IconType.EDIT),
            Main.getInstance().translate("PHASE_EDIT_DESC"), null
    );
    PhaseViewAction phaseViewAction = new PhaseViewAction(
            "",
            IconBundle.getSmallIcon(IconType.VIEW),
            Main.getInstance().translate("PHASE_VIEW_DESC"), null
    );
    PhaseDeleteAction phaseDeleteAction = new PhaseDeleteAction(
            "",
            IconBundle.getSmallIcon(IconType.DEL),
            Main.getInstance().translate("PHASE_DELETE_DESC"), null
    );
    TrackAction trackAction = new TrackAction(
            "",
            IconBundle.getSmallIcon(IconType.TRACK),
            Main.getInstance().translate("ACTION_TRACK_DESC"), null
    );
    StopAction stopAction = new StopAction(
            "",
            IconBundle.getSmallIcon(IconType.STOP),
            Main.getInstance().translate("ACTION_STOP_DESC"), null
    );
    CaseViewAction caseViewAction = new CaseViewAction(
            "",
            IconBundle.getSmallIcon(IconType.VIEW),
            Main.getInstance().translate("GO_TO_CASE"), null
    );

    // --- METHODS --- //
    public void initComponents() {
        // -- Configure panels
        // Content panel
        JPanel contentPanel = new JPanel(new BorderLayout(5, 5));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // Main panel
        JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
        // -- Basic panel
        JPanel basicPanel = new JPanel(new TableLayout(new double[][]{
                    {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5},
                    {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5
                }}));
        basicPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
        // Name label and field
        JLabel nameLabel = new JLabel("<html>"
                + Main.getInstance().translate("ACTION_NAME")
                + "<em style=\"color: red\">*</em> :</html>");
        // TableLayout constraints read column, row, horizontal and vertical alignment; odd indexes
        // are the content cells between the 5-pixel gaps of the size arrays, so '1,1,r,c' is the
        // first label cell, right-aligned and vertically centred.
        basicPanel.add(nameLabel, "1,1,r,c");
        basicPanel.add(nameField, "3,1,f,c");
        // Done check
        basicPanel.add(doneCheck, "5,1,r,c");
        // Description label and text area
        JLabel descriptionLabel = new JLabel(Main.getInstance().translate("ACTION_DESCRIPTION") + ":");
        basicPanel.add(descriptionLabel, "1,3,r,t");
        descriptionArea.setWrapStyleWord(true);
        descriptionArea.setLineWrap(true);
        // '3,3,5,3' spans columns 3 to 5 of row 3, so the description area also covers the column
        // under the done check box.
        basicPanel.add(new JScrollPane(descriptionArea), "3,3,5,3");
        // Realization label
        JLabel realizationLabel = new JLabel("<html>"
                + Main.getInstance().translate("ACTION_REALIZATION")
                + "<em style=\"color: red\">*</em> :</html>");
        basicPanel.add(realizationLabel, "1,5,r,c");
        // Realization date panel
        JPanel datePanel = new JPanel(new TableLayout(new double[][]{
                    {TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED},
                    {TableLayout.PREFERRED
                }}));
        // - Radio buttons group
        dateDateRadio.setSelected(true);
        // DATE and DEADLINE are the commands the save path stores as the date type and the values
        // the constructor compares against when loading an action.
        dateDateRadio.setActionCommand("DATE");
        dateGroup.add(dateDateRadio);
        dateDeadlineRadio.setActionCommand("DEADLINE");
        dateGroup.add(dateDeadlineRadio);
        dateDateRadio.setSelected(false);
        datePanel.add(dateDateRadio, "0,0,f,c");
        datePanel.add(dateDeadlineRadio, "2,0,f,c");
        // - Default value
        Calendar cal = Calendar.getInstance();
        // The default date is the next full hour: at 14:37 the hour becomes 15 and the minutes 0.
        // At 23:xx the hour is set to 24, which the lenient default Calendar rolls into 00:00 of
        // the next day; seconds and milliseconds are left unchanged.
        cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) + 1);
        cal.set(Calendar.MINUTE, 0);
        datePicker.setDate(cal.getTime());
        datePanel.add(datePicker, "4,0,f,c");
        basicPanel.add(datePanel, "3,5,5,5");
        mainPanel.add(basicPanel, BorderLayout.CENTER);
        // - Tabbed pane
        tabbedPane = new JTabbedPane();
        // -- Order tab
        JPanel orderPanel = new JPanel(new TableLayout(new double[][]{
                    {5, TableLayout.FILL, 5},
                    {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}
                }));
        // - Author panel
        JPanel authorPanel = new JPanel(new TableLayout(new double[][]{
                {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
                {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}}));
        authorPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
        JLabel authorLabel = new JLabel(String.format("<html>%1$s<em style=\"color: red\">*</em> :</html>",
                Main.getInstance().translate("ACTION_AUTHOR")));
        authorPanel.add(authorLabel, "1,1,r,c");
        authorField = new JTextField();
        authorField.setEditable(false);
        authorPanel.add(authorField, "3,1,f,c");
        JLabel authorReminderLabel =
                new JLabel(Main.getInstance().translate("REMINDER") + ":");
        authorPanel.add(authorReminderLabel, "1,3,r,c");
        authorReminderPicker = new ReminderPicker();
        authorPanel.add(authorReminderPicker, "3,3,f,c");
        orderPanel.add(authorPanel, "1,1,f,f");
        // - Type panel
        JPanel typePanel = new JPanel(new TableLayout(new double[][]{
                {5, TableLayout.FILL, 10, TableLayout.FILL, 5},
                {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5}}));
        typePanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
        // Radio buttons
        typeCaseRadio.setActionCommand("CASE");
        // CASE starts selected, matching the type field's initial value.
        typeCaseRadio.setSelected(true);
        // Listens only on the case radio: in a two-button group every switch selects or deselects
        // it, and by the time the event arrives the group already holds the new selection, so
        // reading it gives the new type in both directions.
        typeCaseListener = new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                setType(typeGroup.getSelection().getActionCommand());
            }
        };
        typeGroup.add(typeCaseRadio);
        typePanel.add(typeCaseRadio, "1,1,l,c");
        typePersonRadio.setActionCommand("PERSON");
        typeGroup.add(typePersonRadio);
        typePanel.add(typePersonRadio, "3,1,l,c");
        // Card layout
        typeCardPanel = new JPanel(new CardLayout());
        // - Case panel        
        JPanel typeCasePanel = new JPanel(new TableLayout(new double[][]{
                    {TableLayout.PREFERRED, 5, TableLayout.FILL, 10, TableLayout.PREFERRED, 5, TableLayout.FILL},
                    {TableLayout.PREFERRED, 5, TableLayout.PREFERRED}
                }));
        JLabel caseLabel = new JLabel(String.format("<html>%1$s<em style=\"color: red\">*</em> :</html>",
                Main.getInstance().translate("CASE")));
        typeCasePanel.add(caseLabel, "0,0,r,c");
        JPanel casePanel = new JPanel(new TableLayout(new double[][]{
                    {TableLayout.FILL, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED},
                    {TableLayout.PREFERRED
                }}));
        caseField = new JTextField();
        caseField.setEditable(false);
        casePanel.add(caseField, "0,0,f,c");
        // These case buttons share their actions with setEditable and the CAZE handler, which
        // enable remove and view only once a case is set.
        casePanel.add(new JButton(caseSelectAction), "2,0,l,c");
        caseRemoveAction.setEnabled(false);
        casePanel.add(new JButton(caseRemoveAction), "4,0,l,c");
        caseViewAction.setEnabled(false);
        casePanel.add(new JButton(caseViewAction), "6,0,l,c");
        typeCasePanel.add(casePanel, "2,0,6,0");
        JLabel stageLabel = new JLabel(String.format("<html>%1$s<em style=\"color: red\">*</em> :</html>",
                Main.getInstance().translate("STAGE")));
        typeCasePanel.add(stageLabel, "0,2,r,c");
        stageCombo = new JComboBox();
        // The null entry of the stage and customer combos is drawn with the translated NONE text.
        stageCombo.setRenderer(new NullComboBoxRenderer(Main.getInstance().translate("NONE")));
        typeCasePanel.add(stageCombo, "2,2,f,c");
        JLabel customerLabel = new JLabel(String.format("<html>%1$s:</html>",
                Main.getInstance().translate("CUSTOMER")));
        typeCasePanel.add(customerLabel, "4,2,r,c");
        customerCombo = new JComboBox();
        customerCombo.setRenderer(new NullComboBoxRenderer(Main.getInstance().translate("NONE")));
        typeCasePanel.add(customerCombo, "6,2,f,c");
        // Card names must match the type radio commands CASE and PERSON, since the TYPE handler
        // shows the card named by the new type.
        typeCardPanel.add("CASE", typeCasePanel);
        // - Person panel        
        JPanel typePersonPanel = new JPanel(new TableLayout(new double[][]{
                    {TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED},
                    {TableLayout.PREFERRED
                }}));
        JLabel personLabel = new JLabel(String.format("<html>%1$s<em style=\"color: red\">*</em> :</html>",
                Main.getInstance().translate("PERSON")));
        typePersonPanel.add(personLabel, "0,0,r,c");
        personField = new JTextField();
        personField.setEditable(false);
        typePersonPanel.add(personField, "2,0,f,c");
        typePersonPanel.add(new JButton(personSelectAction), "4,0,f,c");
        personRemoveAction.setEnabled(false);
        typePersonPanel.add(new JButton(personRemoveAction), "6,0,f,c");
        typeCardPanel.add("PERSON", typePersonPanel);
        // - Set type card panel
        typePanel.add(typeCardPanel, "1,3,3,3");
        orderPanel.add(typePanel, "1,3,f,f");
        // - Employee panel
        JPanel employeePanel = new JPanel(new TableLayout(new double[][]{
                {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
                {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}}));
        employeePanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
        // Employee label, combo and reminder picker
        JLabel employeeLabel = new JLabel(String.format("<html>%1$s<em style=\"color: red\">*</em> :</html>",
                Main.getInstance().translate("ACTION_EMPLOYEE")));
        employeePanel.add(employeeLabel, "1,1,r,c");
        employeeCombo = new JComboBox();
        // Repeats setEditable's realization rules for the newly selected employee; the order
        // fields are unaffected because their rules depend on the author.
        employeeComboListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                Employee selected = (Employee) employeeCombo.getSelectedItem();
                documentSelectAction.setEnabled(isEditable() && getCaze() != null &&
                        (uzer.equals(selected)
                        || uzer.hasPrivilege(Privilege.ACTION_MANAGE)));
                documentRemoveAction.setEnabled(isEditable() &&
                        (uzer.equals(selected)
                        || uzer.hasPrivilege(Privilege.ACTION_MANAGE)) &&
                        getDocument() != null);
                documentViewAction.setEnabled(getDocument() != null);
                phaseAddAction.setEnabled(isEditable()
                        && (uzer.equals(selected)
                        || uzer.hasPrivilege(Privilege.ACTION_MANAGE)));
                phaseEditAction.setEnabled(isEditable() &&
                        (uzer.equals(selected)
                        || uzer.hasPrivilege(Privilege.ACTION_MANAGE)) &&
                        table.getSelectedRowCount() == 1);
                phaseDeleteAction.setEnabled(isEditable() &&
                        (uzer.equals(selected)
                        || uzer.hasPrivilege(Privilege.ACTION_MANAGE)) &&
                        table.getSelectedRowCount() > 0);
                trackAction.setEnabled(isEditable() &&
                        uzer.equals(selected) &&
                        action != null &&
                        !action.isInProgress());
                stopAction.setEnabled(isEditable() &&
                        uzer.equals(selected) &&
                        action != null &&
                        action.isInProgress());
            }
        };
        // The employee combo's null entry is drawn with the translated CHOOSE text and fails the
        // employee check on save.
        employeeCombo.setRenderer(new NullComboBoxRenderer(Main.getInstance().translate("CHOOSE")));
        employeePanel.add(employeeCombo, "3,1,f,c");
        JLabel employeeReminderLabel =
                new JLabel(Main.getInstance().translate("REMINDER") + ":");
        employeePanel.add(employeeReminderLabel, "1,3,r,c");
        employeeReminderPicker = new ReminderPicker();
        employeePanel.add(employeeReminderPicker, "3,3,f,c");
        orderPanel.add(employeePanel, "1,5,f,f");
        tabbedPane.addTab(Main.getInstance().translate("ACTION_ORDER"), orderPanel);
        // ---- Realization tab
        realizationPanel = new JPanel(new TableLayout(new double[][]{
                    {5, TableLayout.FILL, 5},
                    {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5}
                }));
        // - Document panel
        JPanel documentPanel = new JPanel(new TableLayout(new double[][]{
                    {5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5},
                    {5, TableLayout.PREFERRED, 5}
                }));
        // The realization panel built here is added as a tab only by the constructor's edit branch
        // and by EditAction.
        documentPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")),
                Main.getInstance().translate("RESULT_DOCUMENT")));
        documentField = new JTextField();
        documentField.setEditable(false);
        documentPanel.add(documentField, "1,1,f,c");
        documentPanel.add(new JButton(documentSelectAction), "3,1,f,c");
        // Remove and view stay disabled until a document is set through setDocument or setEditable
        // enables them.
        documentRemoveAction.setEnabled(false);
        documentPanel.add(new JButton(documentRemoveAction), "5,1,f,c");
        documentViewAction.setEnabled(false);
        documentPanel.add(new JButton(documentViewAction), "7,1,f,c");
        realizationPanel.add(documentPanel, "1,1,f,c");
        // - Table panel
        JPanel tablePanel = new JPanel(new TableLayout(new double[][]{
                    {5, TableLayout.FILL, 5},
                    {5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5}
                }));
        tablePanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")),
                Main.getInstance().translate("ACTION_PHASES")));
        tableModel = new PhaseTableModel(
                Main.getInstance().translate("FROM"),
                Main.getInstance().translate("TO"),
                Main.getInstance().translate("DESCRIPTION"),
                Main.getInstance().translate("TIME"));
        tableModel.addTableModelListener(new TableModelListener() {

            @Override
            public void tableChanged(TableModelEvent e) {
                if (e.getType() == TableModelEvent.INSERT ||
                        e.getType() == TableModelEvent.DELETE ||
                        e.getType() == TableModelEvent.UPDATE) {
                    // Sums every phase's length in milliseconds. Example: phases of 90 and 45
                    // minutes give 8,100,000 ms, 8100 s, 135 min and 2 h, shown as 02:15; hours
                    // are not capped at two digits, so 100 hours prints as 100.
                    long total = 0;
                    for (Phase p : tableModel.getData()) {
                        total += (p.getTo().getTime() - p.getFrom().getTime());
                    }
                    // A total of zero, as with no phases, hides the label instead of showing
                    // 00:00.
                    if (total > 0) {
                        Long seconds = total / 1000;
                        Long minutes = seconds / 60;
                        Long hours = minutes / 60;
                        durationLabel.setText(String.format("%1$s: %2$02d:%3$02d",
                                Main.getInstance().translate("DURATION"),
                                hours, minutes % 60));
                        durationLabel.setVisible(true);
                    } else {
                        durationLabel.setVisible(false);
                    }
                }
            }
        });
        table = new JXTable(tableModel);
        table.getColumn(0).setCellRenderer(new DateTableRenderer(
                Main.getInstance().getTimestampFormat()));
        table.getColumn(1).setCellRenderer(new DateTableRenderer(
                Main.getInstance().getTimestampFormat()));
        table.getColumn(3).setCellRenderer(new DurationTableRenderer());
        // With single selection the selected row count is 0 or 1, so the greater-than-zero rule
        // for deleting means exactly one row.
        table.setEditable(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setColumnControlVisible(true);
        table.setHighlighters(HighlighterFactory.createSimpleStriping());
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Reacts once per finished selection gesture: one selected row enables view always
                // and edit and delete under the selected-employee rule; no row disables all three.
                if (!e.getValueIsAdjusting()) {
                    int count = table.getSelectedRowCount();
                    if (count == 1) {
                        phaseEditAction.setEnabled(isEditable() &&
                                (uzer.equals(employeeCombo.getSelectedItem()) ||
                                uzer.hasPrivilege(Privilege.ACTION_MANAGE)));
                        phaseViewAction.setEnabled(true);
                        phaseDeleteAction.setEnabled(isEditable() &&
                                (uzer.equals(employeeCombo.getSelectedItem()) ||
                                uzer.hasPrivilege(Privilege.ACTION_MANAGE)));
                    } else {
                        phaseEditAction.setEnabled(false);
                        phaseViewAction.setEnabled(false);
                        phaseDeleteAction.setEnabled(false);
                    }
                }
            }
        });
        // Initial sort by the from column, ascending, which is why the phase actions convert view
        // rows to model rows.
        table.setSortOrder(0, SortOrder.ASCENDING);
        JScrollPane tableScroll = new JScrollPane(table);
        // Preferred height of 100 pixels; width 0 leaves the width to the layout.
        tableScroll.setPreferredSize(new Dimension(0, 100));
        tablePanel.add(tableScroll, "1,1,f,f");
        JPanel phaseButtonPanel = new JPanel();
        phaseButtonPanel.setLayout(new BoxLayout(phaseButtonPanel, BoxLayout.X_AXIS));
        phaseButtonPanel.add(new JButton(phaseAddAction));
        phaseButtonPanel.add(Box.createHorizontalStrut(5));
        phaseEditAction.setEnabled(false);
        phaseButtonPanel.add(new JButton(phaseEditAction));
        phaseButtonPanel.add(Box.createHorizontalStrut(5));
        phaseViewAction.setEnabled(false);
        phaseButtonPanel.add(new JButton(phaseViewAction));
        phaseButtonPanel.add(Box.createHorizontalStrut(5));
        phaseDeleteAction.setEnabled(false);
        phaseButtonPanel.add(new JButton(phaseDeleteAction));
        phaseButtonPanel.add(Box.createHorizontalStrut(5));
        phaseButtonPanel.add(new JButton(trackAction));
        phaseButtonPanel.add(Box.createHorizontalStrut(5));
        phaseButtonPanel.add(new JButton(stopAction));
        stopAction.setEnabled(false);
        phaseButtonPanel.add(Box.createHorizontalGlue());
        phaseButtonPanel.add(durationLabel);
        tablePanel.add(phaseButtonPanel, "1,3,f,c");
        realizationPanel.add(tablePanel, "1,3,f,f");
        mainPanel.add(tabbedPane, BorderLayout.PAGE_END);
        // The busy overlay covers only the main panel, so the bottom button row stays outside it;
        // closing and saving while busy are handled by CloseAction's lock check and by setLocked.
        busyUI = new BusyPainterUI();
        busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        JXLayer<JComponent> layer = new JXLayer<JComponent>(mainPanel);
        layer.setUI(busyUI);
        contentPanel.add(layer, BorderLayout.CENTER);
        // -- Action buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        // Action's button
        actionButton = new JButton(saveAction);
        // Starts with the save action; EditAction and the constructor's view-only branch swap the
        // Action it carries.
        buttonPanel.add(actionButton);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(stayOpenAfterSaveCheck);
        // Add to Outlook
        addToOutlook = new JCheckBox(Main.getInstance().translate("ADD_TO_OUTLOOK"));
        // The folder combo is usable only while the Outlook box is checked.
        addToOutlook.addChangeListener(new ChangeListener() {
            
            @Override
            public void stateChanged(ChangeEvent e) {
                folderCombo.setEnabled(addToOutlook.isSelected());
            }
        });
        // The Outlook controls are added only on Windows; elsewhere folderCombo stays null and the
        // check box is never placed in the dialog.
        if (Main.getInstance().isWindows()) {
            buttonPanel.add(Box.createHorizontalStrut(5));
            buttonPanel.add(addToOutlook);
            buttonPanel.add(Box.createHorizontalStrut(5));
            folderCombo = new JComboBox();
            folderCombo.setEnabled(false);
            folderCombo.setRenderer(new DefaultListCellRenderer() {

                @Override
                public Component getListCellRendererComponent(JList list,
                        Object value, int index, boolean isSelected,
                        boolean cellHasFocus) {
                    // Shows each Outlook folder by its name and an empty text for a null value.
                    JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value != null) {
                        OutlookFolder folder = (OutlookFolder) value;
                        label.setText(folder.getName());
                    } else {
                        label.setText("");
                    }
                    return label;
                }
            });
            buttonPanel.add(folderCombo);
        }
        buttonPanel.add(Box.createHorizontalGlue());
        // Close button
        buttonPanel.add(new JButton(closeAction));
        contentPanel.add(buttonPanel, BorderLayout.PAGE_END);
        // --
        setLayout(new BorderLayout());
        add(contentPanel, BorderLayout.CENTER);
    }

    // --- CONSTRUCTORS --- //
    /**
     * Creates new instance of ActionDialog3.
     * @param owner owner window
     * @param action action to edit or view, null for a new one
     * @param caze case of a new action
     * @param stage preselected stage of a new action
     * @param person person
     * @param editable if false - view only mode
     * @throws ModelException if any error occured
     */
    public ActionDialog3(Window owner, Action action, Case caze,
            Stage stage, Person person,
            boolean editable)
            throws ModelException {
        // Same as the full constructor without a listener for saved actions.
        this(owner, action, caze, stage, person, editable, null);
    }

    /**
     * Creates new instance of ActionDialog3.
     * @param owner owner window
     * @param action action to edit or view, null for a new one
     * @param caze case of a new action
     * @param stage preselected stage of a new action
     * @param person person
     * @param editable if false - view only mode
     * @param commandListener listener notified after insert or update
     * @throws ModelException if any error occured
     */
    public ActionDialog3(Window owner, Action action, Case caze,
            Stage stage, Person person,
            boolean editable, ActionListener commandListener)
            throws ModelException {
        super(owner);
        // Field initializers, including the actions and widgets, have already run; action must be
        // stored before initComponents and the branches below read it.
        this.action = action;
        this.commandListener = commandListener;
        // -- Dialog configuration
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // The window's close box does nothing by itself; windowClosing routes it through
        // closeAction so the busy lock is respected.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // -- Set size and position
        Dimension dim = new Dimension(825, 560);
        // Centres the 825 by 560 dialog on its owner: an owner at x 100 with width 1225 gives 100
        // + (1225 - 825) / 2 = 300. Needs a non-null owner.
        this.setLocation(this.getOwner().getBounds().x + (this.getOwner().getSize().width - dim.width) / 2,
                this.getOwner().getBounds().y + (this.getOwner().getSize().height - dim.height) / 2);
        this.setSize(dim);
        // -- Initialize Actions
        // Register shortcuts
        KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // ESC anywhere in the focused window triggers closeAction.
        this.getRootPane().registerKeyboardAction(closeAction, closeKeyStroke,
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        // -- Initialize components
        initComponents();
        // -- Add window listener
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                // Closes through closeAction, which does nothing while the busy lock is held, and
                // then detaches the dialog from the action.
                closeAction.actionPerformed(new ActionEvent(ActionDialog3.this,
                        ActionEvent.ACTION_PERFORMED, null));
                if (ActionDialog3.this.action != null) {
                    ActionDialog3.this.action.removePropertyChangeListener(ActionDialog3.this);
                }
            }
            
            @Override
            public void windowOpened(WindowEvent e) {
                // Outlook folders are loaded when the window opens, only for a new action and only
                // where the folder combo exists; a failure is logged and leaves the combo empty.
                if ((action == null) && (folderCombo != null)) {
                    try {
                        ou = new OutlookUtils();
                        List<OutlookFolder> folders = ou.selectFolders(ItemType.APPOINTMENT);
                        for(OutlookFolder of : folders) {
                            folderCombo.addItem(of);
                        }
                        // The default tasks folder is appended after the appointment folders; the
                        // save path checks the chosen folder's default item type to decide between
                        // a task and an appointment.
                        folderCombo.addItem(ou.getOutlook().getDefaultFolder(FolderType.TASKS));
                    } catch (ModelException ex) {
                        Logger.getLogger(ActionDialog3.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            } 
        });            
        // -- Configure frame
        // Create new Action
        if (action == null) {
            this.setTitle(Main.getInstance().translate("DIALOG_ACTION_NEW"));
            this.setIconImage(IconBundle.getSmallIcon(IconType.ADD).getImage());
            setAuthor(Main.getInstance().getSession().getEmployee());
            // Writes the field directly because the dialog is not yet listening to its own AUTHOR
            // events.
            authorField.setText(getAuthor().toString());
            if (caze != null) {
                setCaze(caze);
                caseField.setText(getCaze().getNumber());
                // Stage and customer combos are filled only from what the given case already
                // carries; an empty stage list leaves the combo empty, which fails the stage check
                // on save.
                if (getCaze().getStages() != null && getCaze().getStages().size() > 0) {
                    stageCombo.addItem(null);
                    for (Stage s : getCaze().getStages()) {
                        stageCombo.addItem(s);
                    }
                    // A stage that is null or not among the case's stages leaves the null row
                    // selected.
                    stageCombo.setSelectedItem(stage);
                }
                if (getCaze().getCustomers() != null && getCaze().getCustomers().size() > 0) {
                    customerCombo.addItem(null);
                    for (Customer c : getCaze().getCustomers()) {
                        // Customers enter this combo as their Person objects.
                        customerCombo.addItem(c.getPerson());
                    }
                }
                // An author holding ACTION_MANAGE gets the query with a null supervisor, other
                // authors their own list; the author is put first when missing, so the author can
                // always be selected.
                List<Employee> employees = Employee.selectBySupervisor(
                        getAuthor().hasPrivilege(Privilege.ACTION_MANAGE)
                        ? null
                        : getAuthor(), getCaze());
                if (!employees.contains(getAuthor())) {
                    employees.add(0, getAuthor());
                }
                employeeCombo.addItem(null);
                for (Employee e : employees) {
                    employeeCombo.addItem(e);
                }
                employeeCombo.setSelectedItem(getAuthor());
                // With a preset case the type stays CASE, and the case can be neither changed nor
                // removed nor viewed from this dialog.
                typePersonRadio.setEnabled(false);
                caseSelectAction.setEnabled(false);
                caseRemoveAction.setEnabled(false);
                caseViewAction.setEnabled(false);
            }
            // Edit Action
        } else {
            // The dialog follows the edited action's inProgress and phases changes. It is detached
            // again when closeAction closes the dialog.
            action.addPropertyChangeListener(this);
            this.setTitle(String.format("%1$s: %2$s",
                    Main.getInstance().translate(editable ? "DIALOG_ACTION_EDIT" : "DIALOG_ACTION_VIEW"),
                    action.getName()));
            setIconImage(IconBundle.getSmallIcon(editable ? IconType.EDIT : IconType.VIEW).getImage());
            nameField.setText(action.getName());
            doneCheck.setSelected(action.isDone());
            descriptionArea.setText(action.getDescription());
            // Any date type other than DATE is shown as a deadline.
            if (action.getDateType().equals("DATE")) {
                dateDateRadio.setSelected(true);
            } else {
                dateDeadlineRadio.setSelected(true);
            }
            datePicker.setDate(action.getDate());
            setAuthor(action.getAuthor());
            authorField.setText(author.toString());
            if (action.getAuthorReminder() != null) {
                authorReminderPicker.setType(action.getAuthorReminder().getType());
                authorReminderPicker.setDate(action.getAuthorReminder().getDate());
                authorReminderPicker.setBefore(action.getAuthorReminder().getBefore());
            }
            if (action.getEmployeeReminder() != null) {
                employeeReminderPicker.setType(action.getEmployeeReminder().getType());
                employeeReminderPicker.setDate(action.getEmployeeReminder().getDate());
                employeeReminderPicker.setBefore(action.getEmployeeReminder().getBefore());
            }
            if (action.getDocument() != null) {
                // Assigns the field directly, so no DOCUMENT event fires; the document buttons get
                // their state from setEditable at the end of this branch.
                document = action.getDocument();
                documentField.setText(action.getDocument().toString());
            }
            // Set table values
            if (action.getPhases() != null && action.getPhases().size() > 0) {
                // Each added phase fires an INSERT, so the duration label is correct once loading
                // ends.
                for (Phase p : action.getPhases()) {
                    tableModel.addPhase(p);
                }
            }
            List<Employee> employees = null;
            if (action.getType().equals("CASE")) {
                // -- Set caze
                setCaze(action.getCaze());
                caseField.setText(getCaze().getNumber());
                // -- Set stage
                if (getCaze().getStages() == null || getCaze().getStages().size() == 0) {
                    // Stages and customers are loaded from the database only when the case object
                    // does not already carry them, and stored on the case for later use.
                    getCaze().setStages(Stage.selectSimpleByCaseId(getCaze()));
                }
                stageCombo.addItem(null);
                for (Stage s : getCaze().getStages()) {
                    stageCombo.addItem(s);
                }
                stageCombo.setSelectedItem(action.getStage());
                // -- Set customer
                if (getCaze().getCustomers() == null || getCaze().getCustomers().size() == 0) {
                    // Customers are loaded by case id and kept on the case, like the stages above.
                    getCaze().setCustomers(Customer.selectSimpleByCaseId(getCaze().getId()));
                }
                customerCombo.addItem(null);
                for (Customer c : getCaze().getCustomers()) {
                    customerCombo.addItem(c.getPerson());
                }
                // The action's person can be selected here because this fill adds each customer's
                // Person object.
                customerCombo.setSelectedItem(action.getPerson());
                typeCaseRadio.setSelected(true);
                // -- Load employees
                employees = Employee.selectBySupervisor(
                        action.getAuthor().hasPrivilege(Privilege.ACTION_MANAGE)
                        ? null
                        : action.getAuthor(), getCaze());
                if (!employees.contains(action.getAuthor())) {
                    employees.add(0, action.getAuthor());
                }
            } else {
                Person p = action.getPerson();
                setPerson(p);
                if (p != null) {
                    personField.setText(p.toString());
                    personRemoveAction.setEnabled(true);
                } else {
                    personField.setText(null);
                    personRemoveAction.setEnabled(false);
                }
                typePersonRadio.setSelected(true);
                // type is assigned directly and the PERSON card is shown by hand because the TYPE
                // listener is not attached yet and setType would not switch the card.
                type = "PERSON";
                // -- Show card
                CardLayout layout = (CardLayout) typeCardPanel.getLayout();
                layout.show(typeCardPanel, "PERSON");
                // -- Load employees
                employees = Employee.selectBySupervisor(
                        getAuthor().hasPrivilege(Privilege.ACTION_MANAGE)
                        ? null
                        : getAuthor(), null);
                // Person actions query employees without a case; the author is again put first
                // when missing.
                if (!employees.contains(getAuthor())) {
                    employees.add(0, getAuthor());
                }
            }
            // -- Load employees
            if (employees != null && employees.size() > 0) {
                employeeCombo.addItem(null);
                for (Employee e : employees) {
                    employeeCombo.addItem(e);
                }
            }
            // -- Select Employee
            employeeCombo.setSelectedItem(action.getEmployee());
            employee = action.getEmployee();
            stayOpenAfterSaveCheck.setVisible(false);
            stayOpenAfterSaveCheck.setSelected(false);
            addToOutlook.setVisible(false);
            addToOutlook.setSelected(false);
            // -- Add realization panel
            this.tabbedPane.addTab(Main.getInstance().translate("ACTION_REALIZATION"), realizationPanel);
            // In view-only mode the main button offers editing instead of saving.
            if (!editable) {
                actionButton.setAction(editAction);
            }
            // The main button is shown only to the author, the assigned employee or an
            // ACTION_MANAGE holder.
            actionButton.setVisible(uzer.equals(action.getAuthor())
                    || uzer.equals(action.getEmployee())
                    || uzer.hasPrivilege(Privilege.ACTION_MANAGE));
            // Runs last in this branch so the permission rules see the loaded author, case,
            // document and selected employee.
            setEditable(editable);
        }
        // -- Add type item listener
        typeCaseRadio.addItemListener(typeCaseListener);
        // Listeners are attached last so the setup above, which selects radios, fills combos and
        // calls setters, triggers none of the handlers; from here on user changes do.
        employeeCombo.addActionListener(employeeComboListener);
        addPropertyChangeListener(this);
    }

    /**
     * Reloads the employee combo in the background for the current type, case and author; the
     * CASE, PERSON and TYPE handlers call it after each change.
     */
    public void selectEmployees() {
        SwingWorker<List<Employee>, Void> worker = new SwingWorker<List<Employee>, Void>() {

            @Override
            protected List<Employee> doInBackground()
                    throws Exception {                
                List<Employee> employees = null;
                if (  getActionType().equals("PERSON")) {
                    employees = Employee.selectBySupervisor(
                            getAuthor().hasPrivilege(Privilege.ACTION_MANAGE)
                            ? null
                            : getAuthor(), null);
                    if (employees.indexOf(getAuthor()) == -1) {
                        employees.add(0, getAuthor());
                    }
                } else if ( getActionType().equals("CASE")) {
                    if (getCaze() != null) {
                        employees = Employee.selectBySupervisor(
                                getAuthor().hasPrivilege(Privilege.ACTION_MANAGE)
                                ? null
                                : getAuthor(), getCaze());
                        if (employees.indexOf(getAuthor()) == -1) {
                            employees.add(0, getAuthor());
                        }
                    } else {
                        // A CASE action without a case yields null, which leaves the combo empty
                        // after the refill below.
                        employees = null;
                    }
                }
                return employees;
            }
        };
        // -- Add property change listener
        worker.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // -- Started or finished
                if (evt.getPropertyName().equals("state")) {
                    if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                        // setLocked also disables close and save while the list loads.
                        ActionDialog3.this.setLocked(true);
                        // -- Finished
                    } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                        ActionDialog3.this.setLocked(false);
                        try {
                            List<Employee> employees = worker.get();
                            // Load employees
                            Employee selected = (Employee) employeeCombo.getSelectedItem();
                            employeeCombo.removeAllItems();
                            if (employees != null && employees.size() > 0) {
                                employeeCombo.addItem(null);
                                for (Employee e : employees) {
                                    employeeCombo.addItem(e);
                                }
                            }
                            // Restore previous selection
                            DefaultComboBoxModel model = (DefaultComboBoxModel) employeeCombo.getModel();
                            if (model.getIndexOf(selected) > -1) {
                                employeeCombo.setSelectedItem(selected);
                            }
                        } catch (InterruptedException ex) {
                        } catch (ExecutionException ex) {
                            Main.getInstance().showException(ActionDialog3.this, ex);
                        } finally {
                            worker.removePropertyChangeListener(this);
                        }
                    }
                }
            }
        });
        worker.execute();

    }

    // --- INTERFACE PropertyChangeListener --- //
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // -- Own properties
        if (evt.getSource() == this) {
            // Author
            if (evt.getPropertyName().equals(ActionDialog3.AUTHOR)) {
                // Shows the author's text, or clears the field when the author is null.
                authorField.setText(evt.getNewValue() != null
                        ? evt.getNewValue().toString()
                        : null);
                // Case
            } else if (evt.getPropertyName().equals(ActionDialog3.CAZE)) {
                // Both combos are emptied and refilled from the new case, keeping the previous
                // stage and customer if they are still in the new lists; unlike the constructor,
                // customers are added here as Customer objects.
                Case newCaze = (Case) evt.getNewValue();
                // Select stage and customer
                Stage selectedStage = (Stage) stageCombo.getSelectedItem();
                stageCombo.removeAllItems();
                Object selectedPerson = customerCombo.getSelectedItem();
                customerCombo.removeAllItems();
                if (newCaze != null) {
                    caseField.setText(newCaze.getNumber());
                    caseRemoveAction.setEnabled(true);
                    caseViewAction.setEnabled(true);
                    // Stage combo
                    if (newCaze.getStages() != null && newCaze.getStages().size() > 0) {
                        stageCombo.addItem(null);
                        for (Stage s : newCaze.getStages()) {
                            stageCombo.addItem(s);
                        }
                        DefaultComboBoxModel model = (DefaultComboBoxModel) stageCombo.getModel();
                        if (model.getIndexOf(selectedStage) > -1) {
                            stageCombo.setSelectedItem(selectedStage);
                        }
                    }
                    // Customer combo
                    if (newCaze.getCustomers() != null && newCaze.getCustomers().size() > 0) {
                        customerCombo.addItem(null);
                        for (Customer c : newCaze.getCustomers()) {
                            customerCombo.addItem(c);
                        }
                        DefaultComboBoxModel model = (DefaultComboBoxModel) customerCombo.getModel();
                        if (model.getIndexOf(selectedPerson) > -1) {
                            customerCombo.setSelectedItem(selectedPerson);
                        }
                    }
                    // With a case set, document selection follows the selected-employee rule.
                    documentSelectAction.setEnabled(isEditable() && 
                            (uzer.equals(employeeCombo.getSelectedItem()) ||
                            uzer.hasPrivilege(Privilege.ACTION_MANAGE)));
                } else {
                    caseField.setText(null);
                    caseRemoveAction.setEnabled(false);
                    caseViewAction.setEnabled(false);
                    documentSelectAction.setEnabled(false);                    
                }
                // A case change can change the supervisor query, so the employee list is reloaded.
                selectEmployees();
                // Person
            } else if (evt.getPropertyName().equals(ActionDialog3.PERSON)) {
                Person p = (Person) evt.getNewValue();
                if (p != null) {
                    personField.setText(p.toString());
                    personRemoveAction.setEnabled(true);
                } else {
                    personField.setText(null);
                    personRemoveAction.setEnabled(false);
                }
                selectEmployees();
                // Type
            } else if (evt.getPropertyName().equals(ActionDialog3.TYPE)) {
                // The new type value names the card to show, then the employees are reloaded for
                // that type.
                CardLayout layout = (CardLayout) typeCardPanel.getLayout();
                String newValue = (String) evt.getNewValue();
                layout.show(typeCardPanel, newValue);
                selectEmployees();
            } else if (evt.getPropertyName().equals(ActionDialog3.DOCUMENT)) {
                Document doc = (Document) evt.getNewValue();
                documentField.setText(doc != null
                        ? doc.toString()
                        : null);
                documentSelectAction.setEnabled(isEditable()
                        && getCaze() != null
                        && (uzer.equals(employeeCombo.getSelectedItem())
                        || uzer.hasPrivilege(Privilege.ACTION_MANAGE)));
                documentViewAction.setEnabled(doc != null);
                documentRemoveAction.setEnabled(doc != null);
                // Changing or removing the case is allowed only while the action has no phases and
                // no document; this branch reads action.getPhases(), so it expects a stored
                // action.
                caseSelectAction.setEnabled(action.getPhases().isEmpty() && doc == null);
                caseRemoveAction.setEnabled(action.getPhases().isEmpty() && doc == null && getCaze() != null);
                caseViewAction.setEnabled(getCaze() != null);            
            }
        } else if (evt.getSource() == action) {
            // Keeps track and stop in step with the action's tracking state, under the same
            // selected-employee rule as setEditable.
            if (evt.getPropertyName().equals("inProgress")) {
                boolean b = (Boolean) evt.getNewValue();
                trackAction.setEnabled(isEditable() &&
                        uzer.equals(employeeCombo.getSelectedItem())
                        && !b);
                stopAction.setEnabled(isEditable() &&
                        uzer.equals(employeeCombo.getSelectedItem())
                        && b);
            } else if (evt.getPropertyName().equals("phases") &&
                    evt instanceof IndexedPropertyChangeEvent) {
                final IndexedPropertyChangeEvent ievt =
                        (IndexedPropertyChangeEvent) evt;
                // A new value means a phase was added and an old value without a new one means one
                // was removed; both table changes are posted to the event dispatch thread because
                // the event may arrive from a worker thread.
                if (ievt.getNewValue() != null) {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            tableModel.addPhase((Phase) ievt.getNewValue());
                        }
                    });
                } else if (ievt.getOldValue() != null) {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            tableModel.removePhase((Phase) ievt.getOldValue());
                        }
                    });
                }
            }
        }
    }

    // Way to lock this component
    public void setLocked(boolean locked) {
        // Unlike locking busyUI alone, this also disables the close and save actions until
        // unlocked.
        busyUI.setLocked(locked);
        closeAction.setEnabled(!locked);
        saveAction.setEnabled(!locked);
    }

    public boolean isLocked() {
        return busyUI.isLocked();
    }
}
