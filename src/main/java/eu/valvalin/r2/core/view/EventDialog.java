/*
 * Swing dialog that creates, shows and edits an event with a title, description, assigned
 * employee, start and end, an optional reminder, a type of TRIAL, MEETING or OTHER, and optional
 * links to a case, person and institution. The constructor first builds the form through
 * initComponents. It then registers the dialog as a listener of its own property changes and fills
 * the employee combo. Finally it either loads an existing Event and calls setEditable, or prepares
 * a blank form for a new one. The selection setters fire property changes that propertyChange
 * turns into field text and enabled remove and view actions. Saving and the lookups behind the
 * view buttons run in SwingWorkers while the BusyPainterUI layer is locked, and CloseAction
 * refuses to dispose while that lock is held.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Appointment;
import eu.valvalin.r2.core.model.Case;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Event;
import eu.valvalin.r2.core.model.Institution;
import eu.valvalin.r2.core.model.Model;
import eu.valvalin.r2.core.model.Person;
import eu.valvalin.r2.core.model.Privilege;
import eu.valvalin.r2.core.model.Reminder;
import eu.valvalin.r2.core.operation.OperationEvent;
import eu.valvalin.r2.core.operation.OperationListener;
import eu.valvalin.r2.core.operation.OperationState;
import eu.valvalin.r2.core.operation.OperationType;
import eu.valvalin.r2.core.view.action.DateTimePicker;
import eu.valvalin.r2.core.view.action.ReminderPicker;
import eu.valvalin.r2.core.view.document.LimitedPlainDocument;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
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
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;

public class EventDialog extends OperationDialog implements PropertyChangeListener {

    /**
     * Label.disabledForeground colour as a six-digit RGB hex string. getRGB packs alpha into the
     * top byte, so an opaque mid grey 0xFF808080 becomes "ff808080", and substring(2) drops the
     * alpha pair to leave "808080".
     */
    private static final String disabledForegroundHex = Integer.toHexString(UIManager.getColor("Label.disabledForeground").getRGB()).substring(2);

    /**
     * Property names fired by the selection and author setters and matched in propertyChange to
     * refresh the read-only display fields.
     */
    public static final String SELECTED_CASE = "selectedCase";
    public static final String SELECTED_PERSON = "selectedPerson";
    public static final String SELECTED_INSTITUTION = "selectedInstitution";
    public static final String AUTHOR = "author";
    /**
     * Action commands put on the ActionEvent sent to commandListener after a committed insert or
     * update; that event's source is the saved Event.
     */
    public static final String COMMAND_INSERT = "INSERT";
    public static final String COMMAND_UPDATE = "UPDATE";
    /**
     * The event being viewed or edited. Null means the dialog is creating a new one; the insert
     * path assigns the inserted Event here.
     */
    private Event event = null;
    private static Log log = LogFactory.getLog(EventDialog.class);
    /**
     * Lock shared by the save and view workers. SaveAction and CloseAction check isLocked so that
     * a second save and a close are refused while background work runs.
     */
    private BusyPainterUI busyUI = null;
    private JButton saveButton = null;
    private JPanel buttonPanel = null;
    private Case selectedCase = null;
    private Person selectedPerson = null;
    private Institution selectedInstitution = null;
    /**
     * Optional callback for a finished insert or update; it is invoked from inside the save
     * worker's doInBackground, after the commit.
     */
    private ActionListener commandListener = null;
    // Základní panel
    private JTextField titleField = new JTextField(new LimitedPlainDocument(255), null, 50);
    private JTextArea descriptionArea = new JTextArea();
    private JTextField authorField = new JTextField();
    /**
     * Makes the reminder picker read-only while the combo's null "choose" entry is selected, and
     * editable for any employee.
     */
    private ActionListener employeeListener = null;
    /**
     * Holds Employee items, plus a leading null entry for users with TIMETABLE_MANAGE. The
     * selected item becomes both the event's employee and the reminder's employee on save.
     */
    private JComboBox employeeCombo = new JComboBox();
    private DateTimePicker fromPanel = new DateTimePicker();
    private DateTimePicker toPanel = new DateTimePicker();
    /**
     * Created in initComponents rather than here, so setEditable, employeeListener and the save
     * code all rely on initComponents having run first.
     */
    private ReminderPicker reminderPicker = null;
    private ReminderPanel reminderPanel = new ReminderPanel();
    // Typový panel
    private JPanel thirdPanel = null;
    /**
     * Row structure of thirdPanel, changed by the type radio listeners that insert and delete the
     * case and person rows. Row indices of everything below shift whenever a row is added or
     * removed above.
     */
    private TableLayout thirdPanelLayout = null;
    /**
     * Each type radio gets its stored type string as action command in initComponents; SaveAction
     * reads the selected radio's command from typeGroup.
     */
    private JRadioButton typeTrialRadio = new JRadioButton(Main.getInstance().translate("EVENT_TYPE_TRIAL"));
    private JRadioButton typeMeetingRadio = new JRadioButton(Main.getInstance().translate("EVENT_TYPE_MEETING"));
    private JRadioButton typeOtherRadio = new JRadioButton(Main.getInstance().translate("EVENT_TYPE_OTHER"));
    /**
     * Keeps exactly one type radio selected. OTHER is selected during initComponents, so
     * typeGroup.getSelection() has a value when saving.
     */
    private ButtonGroup typeGroup = new ButtonGroup();
    // Typové rozšíření
    private JLabel caseLabel = new JLabel(Main.getInstance().translate("EVENT_CASE") + ":");
    /**
     * Read-only display of the selected case's toString, written by propertyChange.
     */
    private JTextField caseField = new JTextField();
    /**
     * Created in initComponents. The radio listeners move these buttons in and out of thirdPanel
     * together with the case field and label.
     */
    private JButton caseSelectButton = null;
    private JButton caseRemoveButton = null;
    private JButton caseViewButton = null;
    /**
     * The institution row stays in thirdPanel for every type; only its row index moves as the case
     * and person rows above it come and go.
     */
    private JLabel institutionLabel = new JLabel(Main.getInstance().translate("EVENT_INSTITUTION") + ":");
    private JTextField institutionField = new JTextField();
    private JButton institutionSelectButton = null;
    private JButton institutionRemoveButton = null;
    private JButton institutionViewButton = null;
    /**
     * The person row is shown for OTHER and MEETING and removed for TRIAL.
     */
    private JLabel personLabel = new JLabel(Main.getInstance().translate("EVENT_PERSON") + ":");
    private JTextField personField = new JTextField();
    private JButton personSelectButton = null;
    private JButton personRemoveButton = null;
    private JButton personViewButton = null;
    // Tlačítka
    private JButton actionButton = null;
    /**
     * Visible only when creating an event on Windows. When ticked, the insert path also stores an
     * Appointment built from the new event inside the same transaction.
     */
    private JCheckBox addToOutlook = null;
    /**
     * Logged-in employee from the session, read when the dialog is constructed. It is passed as
     * the acting user on insert and update, and checked for privileges.
     */
    private Employee user = Main.getInstance().getSession().getEmployee();
    /**
     * Displayed author: the current user for a new event, or the stored event's author.
     * authorField follows it through AUTHOR property changes.
     */
    private Employee author = null;

    /**
     * Switches the form between viewing and editing. It sets the title to the translated label
     * plus the event's toString, and swaps the main button between editAction and saveAction. It
     * also flips the input fields, the type radios and the select and remove actions. The view
     * actions are left as propertyChange set them, so a linked case, person or institution can
     * still be opened in view mode. Needs initComponents to have run, because actionButton and
     * reminderPicker are created there.
     */
    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        if (editable == false) {
            setTitle(String.format("%1$s: %2$s", Main.getInstance().translate("DIALOG_EVENT_VIEW"), event));
            setIconImage(IconBundle.getSmallIcon(IconType.VIEW).getImage());
            // Povolit a zakázat komponenty formuláře
            actionButton.setAction(editAction);
            titleField.setEditable(false);
            descriptionArea.setEditable(false);
            fromPanel.setEditable(false);
            toPanel.setEditable(false);
            employeeCombo.setEnabled(false);
            reminderPicker.setEditable(false);
            typeMeetingRadio.setEnabled(false);
            typeTrialRadio.setEnabled(false);
            typeOtherRadio.setEnabled(false);
            caseSelectAction.setEnabled(false);
            caseRemoveAction.setEnabled(false);
            institutionSelectAction.setEnabled(false);
            institutionRemoveAction.setEnabled(false);
            personSelectAction.setEnabled(false);
            personRemoveAction.setEnabled(false);
        } else {
            setTitle(String.format("%1$s: %2$s", Main.getInstance().translate("DIALOG_EVENT_EDIT"), event));
            setIconImage(IconBundle.getSmallIcon(IconType.EDIT).getImage());
            // Povolit a zakázat komponenty formuláře
            actionButton.setAction(saveAction);
            titleField.setEditable(true);
            descriptionArea.setEditable(true);
            fromPanel.setEditable(true);
            toPanel.setEditable(true);
            employeeCombo.setEnabled(true);
            reminderPicker.setEditable(true);
            typeMeetingRadio.setEnabled(true);
            typeTrialRadio.setEnabled(true);
            typeOtherRadio.setEnabled(true);
            caseSelectAction.setEnabled(true);
            caseRemoveAction.setEnabled(true);
            institutionSelectAction.setEnabled(true);
            institutionRemoveAction.setEnabled(true);
            personSelectAction.setEnabled(true);
            personRemoveAction.setEnabled(true);
        }
    }

    public Event getEvent() {
        return event;
    }

    public Case getSelectedCase() {
        return selectedCase;
    }

    /**
     * Stores the case and fires SELECTED_CASE, and propertyChange then shows it in caseField and
     * enables or disables the remove and view actions. As with any Component property change,
     * nothing fires when old and new are equal and non-null, so setting an equal case again does
     * not refresh the field.
     */
    public void setSelectedCase(Case selectedCase) {
        // Získání původní hodnoty
        Case old = this.selectedCase;
        // Změna hodnoty
        this.selectedCase = selectedCase;
        // Oznámení změny
        firePropertyChange(SELECTED_CASE, old, this.selectedCase);
    }

    public Person getSelectedPerson() {
        return selectedPerson;
    }

    /**
     * Same pattern for the person: SELECTED_PERSON is fired, and null clears personField and
     * disables its remove and view actions.
     */
    public void setSelectedPerson(Person selectedPerson) {
        // Získání původní hodnoty
        Person old = this.selectedPerson;
        // Změna hodnoty
        this.selectedPerson = selectedPerson;
        // Oznámení změny
        firePropertyChange(SELECTED_PERSON, old, this.selectedPerson);
    }

    public Institution getSelectedInstitution() {
        return selectedInstitution;
    }

    /**
     * Same pattern for the institution via SELECTED_INSTITUTION. Results from
     * QuickInstitutionDialog arrive here.
     */
    public void setSelectedInstitution(Institution selectedInstitution) {
        // Získání původní hodnoty
        Institution old = this.selectedInstitution;
        // Změna hodnoty
        this.selectedInstitution = selectedInstitution;
        // Oznámení změny
        firePropertyChange(SELECTED_INSTITUTION, old, this.selectedInstitution);
    }

    /**
     * Fires AUTHOR so authorField shows the employee's toString. The save code passes user, not
     * this value, to insert and update.
     */
    public void setAuthor(Employee author) {
        // Získání původní hodnoty
        Employee old = this.author;
        // Změna hodnoty
        this.author = author;
        // Oznámení změny
        firePropertyChange(AUTHOR, old, this.author);
    }

    public Employee getAuthor() {
        return author;
    }

    /**
     * Selects the radio whose action command matches. Any other string leaves the selection
     * unchanged, and null throws NullPointerException at type.equals. A radio that becomes
     * selected fires its item listener, which rebuilds the case and person rows.
     */
    public void setType(String type) {
        if (type.equals("TRIAL")) {
            typeTrialRadio.setSelected(true);
        } else if (type.equals("MEETING")) {
            typeMeetingRadio.setSelected(true);
        } else if (type.equals("OTHER")) {
            typeOtherRadio.setSelected(true);
        }
    }

    /**
     * Passes the start straight to the picker; SaveAction reads it back with fromPanel.getDate().
     */
    public void setFrom(Date from) {
        fromPanel.setDate(from);
    }

    public void setTo(Date to) {
        toPanel.setDate(to);
    }

    // ----------------------------------------------------------------------------------------------------
    // Akce
    // ----------------------------------------------------------------------------------------------------
    private class SaveAction extends MnemonicAction {

        /**
         * Text, icon, description and keystroke go to MnemonicAction; the dialog creates a single
         * instance, saveAction, further below.
         */
        public SaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        /**
         * First validates the reminder, then runs the insert or update in a SwingWorker with the
         * form locked. A read-only dialog, or one already locked by a running save, returns
         * silently. That check is what stops a second click from starting a parallel save.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Example: reminder type "DATE" with no date picked shows the error and returns before
            // any other check. A null type (no reminder) or any other type passes.
            if (reminderPicker.getType() != null && reminderPicker.getType().equals("DATE") && reminderPicker.getDate() == null) {
                JOptionPane.showMessageDialog(EventDialog.this,
                        Main.getInstance().translate("PLEASE_SELECT_REMINDER_DATE"),
                        Main.getInstance().translate("ERROR_TITLE"),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Kontrola editovatelnosti dialogu
            if (isEditable() == false || busyUI.isLocked()) {
                return;
            }
            // Provádění uložení
            SwingWorker saveWorker = new SwingWorker<Event, Void>() {

                @Override
                protected Event doInBackground() throws Exception {
                    // Both branches run inside one SqlMapClient transaction. The reminder is
                    // written first, because the event is given a reference to it, then the event,
                    // then the optional Appointment, then the commit. An exception skips the
                    // commit, the done events and commandListener, propagates out of the worker,
                    // and the finally block still ends the transaction.
                    try {
                        // No stored event means insert; otherwise the event the dialog was opened
                        // with is updated.
                        if (event == null) {
                            // Tells OperationDialog's listeners that an insert started. Like
                            // everything in doInBackground, this runs on the worker thread, not on
                            // the event dispatch thread.
                            fireInsertStartedEvent();
                            log.debug(Thread.currentThread().getName());
                            Model.getSqlMapClient().startTransaction();
                            if (log.isDebugEnabled()) {
                                log.debug("Start transaction");
                            }
                            Reminder reminder = null;
                            // A reminder row is created only when the picker has a type. It is
                            // tied to the selected employee, and the three boolean flags are
                            // passed as fixed values.
                            if (reminderPicker.getType() != null) {
                                reminder = Reminder.insert(
                                        (Employee) employeeCombo.getSelectedItem(),
                                        reminderPicker.getType(),
                                        reminderPicker.getDate(),
                                        reminderPicker.getBefore(),
                                        false,
                                        false,
                                        true);
                            }
                            // Title and description are trimmed. The type is the selected radio's
                            // action command, and the case, person and institution are whatever
                            // the setters last stored, each possibly null.
                            event = Event.insert(
                                    user,
                                    (Employee) employeeCombo.getSelectedItem(),
                                    reminder,
                                    titleField.getText().trim(),
                                    descriptionArea.getText().trim(),
                                    typeGroup.getSelection().getActionCommand(),
                                    selectedCase,
                                    selectedPerson,
                                    selectedInstitution,
                                    fromPanel.getDate(),
                                    toPanel.getDate(),
                                    false);
                            // The Appointment is written before commitTransaction, so a failure
                            // here also skips the commit of the reminder and event.
                            if (addToOutlook.isSelected()) {
                                Appointment.createInstance(event).insert();
                            }
                            Model.getSqlMapClient().commitTransaction();
                            // Done event and command listener run only after the commit, with
                            // COMMAND_INSERT and the new Event as the source.
                            fireInsertDoneEvent(event);
                            if (commandListener != null) {
                                commandListener.actionPerformed(new ActionEvent(event, ActionEvent.ACTION_PERFORMED, COMMAND_INSERT));
                            }
                        } else {
                            fireUpdateStartedEvent();
                            Model.getSqlMapClient().startTransaction();
                            if (log.isDebugEnabled()) {
                                log.debug("Start transaction");
                            }
                            // Starts from the stored reminder; the branch below decides whether to
                            // update it, create one, or delete it.
                            Reminder reminder = event.getReminder();
                            // reminder je povolen a je vybrán jeho typ
                            if (reminderPicker.isEnabled() && reminderPicker.getType() != null) {
                                if (event.getReminder() != null) {
                                    reminder.update(
                                            (Employee) employeeCombo.getSelectedItem(),
                                            reminderPicker.getType(),
                                            reminderPicker.getDate(),
                                            reminderPicker.getBefore(),
                                            false,
                                            false,
                                            true);
                                } else {
                                    reminder = Reminder.insert(
                                            (Employee) employeeCombo.getSelectedItem(),
                                            reminderPicker.getType(),
                                            reminderPicker.getDate(),
                                            reminderPicker.getBefore(),
                                            false,
                                            false,
                                            true);
                                }
                            } else
                            // reminder je zakázán nebo nevybrán a událost má uložený reminder
                            if (event.getReminder() != null) {
                                event.getReminder().delete();
                                reminder = null;
                            }
                            // Same arguments as insert, with the reminder resolved above.
                            event.update(
                                    user,
                                    (Employee) employeeCombo.getSelectedItem(),
                                    reminder,
                                    titleField.getText().trim(),
                                    descriptionArea.getText().trim(),
                                    typeGroup.getSelection().getActionCommand(),
                                    selectedCase,
                                    selectedPerson,
                                    selectedInstitution,
                                    fromPanel.getDate(),
                                    toPanel.getDate(),
                                    false);
                            Model.getSqlMapClient().commitTransaction();
                            if (log.isDebugEnabled()) {
                                log.debug("Commit transaction");
                            }
                            // Fired after the commit; COMMAND_UPDATE tells commandListener that an
                            // existing event was edited rather than created.
                            fireUpdateDoneEvent(event);
                            if (commandListener != null) {
                                commandListener.actionPerformed(new ActionEvent(event, ActionEvent.ACTION_PERFORMED, COMMAND_UPDATE));
                            }
                        }
                        return event;
                    } catch (Exception ex) {
                        throw ex;
                    } finally {
                        // endTransaction runs whether or not the commit was reached. A failure
                        // here is only logged at debug level, so it does not replace the save's
                        // own result or exception.
                        try {
                            log.debug(Thread.currentThread().getName());
                            Model.getSqlMapClient().endTransaction();
                            if (log.isDebugEnabled()) {
                                log.debug("End transaction");
                            }
                        } catch (SQLException ex) {
                            log.debug("End transaction exception", ex);
                        }
                    }
                }
            };
            // Watches the worker's state on the dispatch thread: STARTED keeps the lock on, and
            // DONE releases it and then reads the outcome.
            saveWorker.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        final SwingWorker worker = (SwingWorker) evt.getSource();
                        // Zahájení
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            busyUI.setLocked(true);
                        } // Ukončeno
                        else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            // The lock must be released before closeAction runs, because
                            // CloseAction disposes only when busyUI is unlocked; in the other
                            // order a successful save would leave the dialog open.
                            busyUI.setLocked(false);
                            try {
                                // Získání výsledku s výjimkou
                                worker.get();
                                // Reached only when doInBackground returned normally. An error
                                // thrown there surfaces as ExecutionException instead, is shown by
                                // showException, and the dialog stays open.
                                closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                            } catch (InterruptedException ex) {
                                // Proces byl v tomto vlákně přerušen
                            } catch (ExecutionException ex) {
                                // Chyba při transakci
                                Main.getInstance().showException(EventDialog.this, ex);
                            } finally {
                                // Vyjmutí stavového listeneru
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });
            // Provedení
            busyUI.setLocked(true);
            // The lock is set here as well as on STARTED, so it already holds between execute and
            // the worker actually starting; a second click in that gap hits the isLocked check.
            saveWorker.execute();
        }
    }

    /**
     * Opens CaseSelectDialog with a callback. A COMMAND_SELECT answer carries a Map as its source,
     * and the Map's id and number entries become a new Case holding just those two values, which
     * goes to setSelectedCase.
     */
    private class CaseSelectAction extends MnemonicAction {

        public CaseSelectAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            CaseSelectDialog csd = new CaseSelectDialog(EventDialog.this, new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Any other command, including a null one, leaves the selection unchanged.
                    if (e.getActionCommand() != null && e.getActionCommand().equals("COMMAND_SELECT")) {
                        Map map = (Map) e.getSource();
                        // The casts expect id to be an Integer and number a String; other types
                        // throw ClassCastException.
                        Case caze = new Case();
                        caze.setId((Integer) map.get("id"));
                        caze.setNumber((String) map.get("number"));
                        setSelectedCase(caze);
                    }
                }
            });
            csd.setVisible(true);
        }
    }

    /**
     * Clears the case link; propertyChange then empties caseField and disables the remove and view
     * actions.
     */
    private class CaseRemoveAction extends MnemonicAction {

        public CaseRemoveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            setSelectedCase(null);
        }
    }

    /**
     * Opens the selected case in the main frame, then closes this dialog. The action is enabled
     * only by propertyChange for a non-null case, which keeps getSelectedCase().getId() from
     * running on null.
     */
    private class CaseViewAction extends MnemonicAction {

        public CaseViewAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Main.getInstance().getMainFrame().openCase(getSelectedCase().getId(), false);
            // Routed through closeAction, so the dialog stays open while a save is holding the
            // lock.
            closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        }
    }

    /**
     * Opens QuickInstitutionDialog and passes each value it fires under the "institution" property
     * to setSelectedInstitution; a null value clears the link.
     */
    private class InstitutionSelectAction extends MnemonicAction {

        public InstitutionSelectAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            QuickInstitutionDialog qid = new QuickInstitutionDialog(EventDialog.this);
            qid.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("institution")) {
                        Institution institution = (Institution) evt.getNewValue();
                        setSelectedInstitution(institution);
                    }
                }
            });
            qid.setVisible(true);
        }
    }

    /**
     * Clears the institution link, and through propertyChange disables its remove and view
     * actions.
     */
    private class InstitutionRemoveAction extends MnemonicAction {

        public InstitutionRemoveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            setSelectedInstitution(null);
        }
    }

    /**
     * Reloads the full institution by id on a worker thread under the busy lock, then opens
     * InstitutionDialog on the dispatch thread. Errors from the load go to showException and no
     * dialog opens.
     */
    private class InstitutionViewAction extends MnemonicAction {

        public InstitutionViewAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            final SwingWorker<Institution, Void> worker = new SwingWorker<Institution, Void>() {

                @Override
                protected Institution doInBackground() throws Exception {
                    // Only the id is taken from the current selection, which may be the partial
                    // object a select dialog produced; everything else is read again.
                    Institution i = Institution.selectById(getSelectedInstitution().getId());
                    return i;
                }
            };
            worker.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            // Uzamčení UI
                            busyUI.setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            // Odemčení UI
                            busyUI.setLocked(false);
                            try {
                                // Získání výsledku s výjimkou
                                Institution i = worker.get();
                                InstitutionDialog id = new InstitutionDialog(EventDialog.this, i, false);
                                id.setVisible(true);
                            } catch (InterruptedException ex) {
                                // Proces byl v tomto vlákně přerušen
                            } catch (ExecutionException ex) {
                                // ExecutionException zapouzdřuje výjimku, která nastala v pracovním vlákně
                                Main.getInstance().showException(EventDialog.this, ex);
                            } finally {
                                // Vyjmutí stavového listeneru
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });
            worker.execute();
        }
    }

    /**
     * Opens PersonSelectDialog owned by this dialog's owner window, not by this dialog. The result
     * of a finished SELECT operation becomes the selected person, and other operation types or
     * states are ignored.
     */
    private class PersonSelectAction extends MnemonicAction {

        public PersonSelectAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PersonSelectDialog psd = new PersonSelectDialog(EventDialog.this.getOwner());
            psd.addOperationListener(new OperationListener() {

                @Override
                public void operationExecuted(OperationEvent evt) {
                    if (evt.getType().equals(OperationType.SELECT) && evt.getState().equals(OperationState.DONE)) {
                        Person person = (Person) evt.getResult();
                        setSelectedPerson(person);
                    }
                }
            });
            psd.setVisible(true);
        }
    }

    /**
     * Clears the person link, and through propertyChange disables its remove and view actions.
     */
    private class PersonRemoveAction extends MnemonicAction {

        public PersonRemoveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            setSelectedPerson(null);
        }
    }

    /**
     * Same flow as the institution view: the person is reloaded by id in the background under the
     * busy lock, then shown in PersonDialog through setPerson.
     */
    private class PersonViewAction extends MnemonicAction {

        public PersonViewAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            final SwingWorker<Person, Void> worker = new SwingWorker<Person, Void>() {

                @Override
                protected Person doInBackground() throws Exception {
                    Person p = Person.selectById(getSelectedPerson().getId());
                    return p;
                }
            };
            worker.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            // Uzamčení UI
                            busyUI.setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            // Odemčení UI
                            busyUI.setLocked(false);
                            try {
                                // Získání výsledku s výjimkou
                                Person p = worker.get();
                                PersonDialog pd = new PersonDialog(EventDialog.this);
                                pd.setPerson(p);
                                pd.setVisible(true);
                            } catch (InterruptedException ex) {
                                // Proces byl v tomto vlákně přerušen
                            } catch (ExecutionException ex) {
                                // ExecutionException zapouzdřuje výjimku, která nastala v pracovním vlákně
                                Main.getInstance().showException(EventDialog.this, ex);
                            } finally {
                                // Vyjmutí stavového listeneru
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });
            worker.execute();
        }
    }

    /**
     * Disposes only when no background work holds the lock. The window close button, the Close
     * button, the case view and a successful save all come through here.
     */
    private class CloseAction extends MnemonicAction {

        public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (busyUI.isLocked() == false) {
                dispose();
            }
        }
    }

    /**
     * Turns a read-only dialog into an editable one.
     */
    private class EditAction extends MnemonicAction {

        public EditAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Deferred with invokeLater so that setEditable, which replaces actionButton's action
            // with saveAction, runs after the click that triggered this edit has been handled.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    setEditable(true);
                }
            });
        }
    }

    /**
     * Created by field initializers, which run before the constructor body, so they exist when
     * initComponents builds buttons from them. A JButton built from an Action follows that
     * action's enabled state, which is how setEditable and propertyChange enable and disable the
     * buttons.
     */
    SaveAction saveAction = new SaveAction(
            Main.getInstance().translate("SAVE"),
            IconBundle.getSmallIcon(IconType.SAVE),
            Main.getInstance().translate("SAVE_DESC"),
            null);
    EditAction editAction = new EditAction(
            Main.getInstance().translate("EDIT"),
            IconBundle.getSmallIcon(IconType.EDIT),
            Main.getInstance().translate("EDIT_DESC"),
            null);
    CloseAction closeAction = new CloseAction(
            Main.getInstance().translate("CLOSE"),
            IconBundle.getSmallIcon(IconType.CLOSE),
            Main.getInstance().translate("CLOSE_DESC"),
            null);
    /**
     * The select, remove and view actions get empty text, so their buttons show only the icon.
     */
    CaseSelectAction caseSelectAction = new CaseSelectAction(
            "",
            IconBundle.getSmallIcon(IconType.SELECT),
            Main.getInstance().translate("CASE_SELECT_ACTION_DESC"),
            null);
    CaseRemoveAction caseRemoveAction = new CaseRemoveAction(
            "",
            IconBundle.getSmallIcon(IconType.REMOVE),
            Main.getInstance().translate("CASE_REMOVE_ACTION_DESC"),
            null);
    InstitutionSelectAction institutionSelectAction = new InstitutionSelectAction(
            "",
            IconBundle.getSmallIcon(IconType.SELECT),
            Main.getInstance().translate("INSTITUTION_SELECT_ACTION_DESC"),
            null);
    InstitutionRemoveAction institutionRemoveAction = new InstitutionRemoveAction(
            "",
            IconBundle.getSmallIcon(IconType.REMOVE),
            Main.getInstance().translate("INSTITUTION_REMOVE_ACTION_DESC"),
            null);
    PersonSelectAction personSelectAction = new PersonSelectAction(
            "",
            IconBundle.getSmallIcon(IconType.SELECT),
            Main.getInstance().translate("PERSON_SELECT_ACTION_DESC"),
            null);
    PersonRemoveAction personRemoveAction = new PersonRemoveAction(
            "",
            IconBundle.getSmallIcon(IconType.REMOVE),
            Main.getInstance().translate("PERSON_REMOVE_ACTION_DESC"),
            null);
    /**
     * View actions are created enabled here, but initComponents disables them until a selection
     * exists.
     */
    CaseViewAction caseViewAction = new CaseViewAction(
            "",
            IconBundle.getSmallIcon(IconType.VIEW),
            Main.getInstance().translate("GO_TO_CASE"),
            null);
    PersonViewAction personViewAction = new PersonViewAction(
            "",
            IconBundle.getSmallIcon(IconType.VIEW),
            Main.getInstance().translate("GO_TO_PERSON"),
            null);
    InstitutionViewAction institutionViewAction = new InstitutionViewAction(
            "",
            IconBundle.getSmallIcon(IconType.VIEW),
            Main.getInstance().translate("GO_TO_INSTITUTION"),
            null);

    /**
     * Builds the form as three stacked blocks: general fields, type-dependent links and buttons.
     * They sit inside a JXLayer whose BusyPainterUI supplies the busy lock. Must run before
     * setEditable, the employee combo fill and the event loading in the constructor.
     */
    public void initComponents() {
        // ----------------------------------------------------------------------------------------------------
        // Hlavní panel
        // ----------------------------------------------------------------------------------------------------
        JPanel borderPanel = new JPanel(new TableLayout(new double[][]{
            {TableLayout.FILL},
            {TableLayout.FILL, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED}
        }));
        // Outer grid: one filling column, and rows for the general block (filling height), a
        // 5-pixel gap, the type block, a gap and the button row.
        borderPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // ----------------------------------------------------------------------------------------------------
        // Panel s obecnými položkami
        // ----------------------------------------------------------------------------------------------------
        JPanel firstPanel = new JPanel(new TableLayout(new double[][]{
            {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
            {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}
        }));
        // firstPanel grid: label column 1 and field column 3 between 5-pixel gutters. Odd rows 1
        // to 13 hold title, description (the only filling row), author, employee, from, to and
        // reminder. Constraints read "column,row,horizontal,vertical", with r, c, f and t meaning
        // right, centre, fill and top.
        firstPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
        // Název procesu
        JLabel titleLabel = new JLabel("<html>" + Main.getInstance().translate("EVENT_TITLE") + "<em style=\"color: red\">*</em> :</html>");
        // Title is labelled with a red asterisk, as are from and to.
        firstPanel.add(titleLabel, "1,1,r,c");
        firstPanel.add(titleField, "3,1,f,c");
        // Popis procesu
        JLabel descriptionLabel = new JLabel(Main.getInstance().translate("EVENT_DESCRIPTION") + ":");
        firstPanel.add(descriptionLabel, "1,3,r,t");
        // Wraps at word boundaries so long descriptions stay within the scroll pane's width.
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);
        firstPanel.add(new JScrollPane(descriptionArea), "3,3,f,f");
        // Autor procesu
        JLabel authorLabel = new JLabel(Main.getInstance().translate("EVENT_AUTHOR") + ":");
        firstPanel.add(authorLabel, "1,5,r,c");
        // Display-only; propertyChange fills it from AUTHOR events.
        authorField.setEditable(false);
        firstPanel.add(authorField, "3,5,f,c");
        // Zaměstnanec procesu
        JLabel employeeLabel = new JLabel(Main.getInstance().translate("EVENT_EMPLOYEE") + ":");
        firstPanel.add(employeeLabel, "1,7,r,c");
        // Fires on every selection change, including those made while filling the combo and
        // loading an event, so the picker follows the last selected employee until something else
        // sets it.
        employeeListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Možnost nastavení reminderu
                if (employeeCombo.getSelectedItem() == null) {
                    reminderPicker.setEditable(false);
                } else {
                    reminderPicker.setEditable(true);
                }
            }
        };
        // Renders the null entry as the translated CHOOSE prompt instead of an empty cell.
        employeeCombo.setRenderer(new BasicComboBoxRenderer() {

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value == null) {
                    label.setText(Main.getInstance().translate("CHOOSE"));
                }
                return label;
            }
        });
        employeeCombo.addActionListener(employeeListener);
        firstPanel.add(employeeCombo, "3,7,f,c");
        // Začátek procesu
        JLabel fromLabel = new JLabel("<html>" + Main.getInstance().translate("EVENT_FROM") + "<em style=\"color: red\">*</em> :</html>");
        firstPanel.add(fromLabel, "1,9,r,c");
        firstPanel.add(fromPanel, "3,9,f,c");
        // Konec procesu
        JLabel toLabel = new JLabel("<html>" + Main.getInstance().translate("EVENT_TO") + "<em style=\"color: red\">*</em> :</html>");
        firstPanel.add(toLabel, "1,11,r,c");
        firstPanel.add(toPanel, "3,11,f,c");
        // Reminder pro daného zaměstnance
        JLabel reminderLabel = new JLabel(Main.getInstance().translate("REMINDER") + ":");
        firstPanel.add(reminderLabel, "1,13,r,c");
        // Created after employeeListener is registered, but before the combo holds any item, so
        // the listener cannot fire while the picker is still null.
        reminderPicker = new ReminderPicker();
        firstPanel.add(reminderPicker, "3,13,f,c");
        borderPanel.add(firstPanel, "0,0,f,f");
        // ----------------------------------------------------------------------------------------------------
        // Panel s rozšířené položky (určení typu procesu)
        // ----------------------------------------------------------------------------------------------------
        thirdPanelLayout = new TableLayout(new double[][]{
            {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 3, TableLayout.PREFERRED, 3, TableLayout.PREFERRED, 3, TableLayout.PREFERRED, 5},
            {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}
        });
        // thirdPanel grid: columns for label (1), field (3) and three buttons (5, 7, 9) with
        // 3-pixel spacing. Rows 1, 3, 5 and 7 hold type, case, person and institution between
        // 5-pixel gap rows.
        thirdPanel = new JPanel(thirdPanelLayout);
        thirdPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
        // Typ události
        JLabel typeLabel = new JLabel(Main.getInstance().translate("EVENT_TYPE") + ":");
        thirdPanel.add(typeLabel, "1,1,r,c");
        JPanel typePanel = new JPanel();
        typePanel.setLayout(new BoxLayout(typePanel, BoxLayout.X_AXIS));
        // The action command is the type string stored with the event. OTHER is selected before
        // any item listener exists, so the three-row layout built below, which matches OTHER, is
        // the starting state.
        typeOtherRadio.setActionCommand("OTHER");
        typeOtherRadio.setSelected(true);
        typeGroup.add(typeOtherRadio);
        typeTrialRadio.setActionCommand("TRIAL");
        typeGroup.add(typeTrialRadio);
        typeMeetingRadio.setActionCommand("MEETING");
        typeGroup.add(typeMeetingRadio);
        // OTHER shows both the case and person rows, re-adding each only if it is missing. A gap
        // row and a content row are inserted at 2 and 3 for the case, or at 4 and 5 for the
        // person, and TableLayout shifts the components below down. Example: coming from TRIAL the
        // case is present and the person is missing, so rows 4 and 5 are inserted, the institution
        // moves from row 5 to 7, and the person goes into row 5.
        typeOtherRadio.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    caseLabel.setText(Main.getInstance().translate("EVENT_CASE") + ":");
                    personLabel.setText(Main.getInstance().translate("EVENT_PERSON") + ":");
                    institutionLabel.setText(Main.getInstance().translate("EVENT_INSTITUTION") + ":");
                    if (thirdPanel.isAncestorOf(caseField) == false) {
                        thirdPanelLayout.insertRow(2, 5);
                        thirdPanelLayout.insertRow(3, TableLayout.PREFERRED);
                        thirdPanel.add(caseLabel, "1,3,r,c");
                        thirdPanel.add(caseField, "3,3,f,c");
                        thirdPanel.add(caseSelectButton, "5,3,f,c");
                        thirdPanel.add(caseRemoveButton, "7,3,f,c");
                        thirdPanel.add(caseViewButton, "9,3,f,c");
                    }
                    if (thirdPanel.isAncestorOf(personField) == false) {
                        thirdPanelLayout.insertRow(4, 5);
                        thirdPanelLayout.insertRow(5, TableLayout.PREFERRED);
                        thirdPanel.add(personLabel, "1,5,r,c");
                        thirdPanel.add(personField, "3,5,f,c");
                        thirdPanel.add(personSelectButton, "5,5,f,c");
                        thirdPanel.add(personRemoveButton, "7,5,f,c");
                        thirdPanel.add(personViewButton, "9,5,f,c");
                    }
                    // validate lays out the panel again so the inserted or removed rows appear at
                    // once.
                    thirdPanel.validate();
                }
            }
        });
        // TRIAL keeps the case row and drops the person row. deleteRow(4) twice removes the
        // person's gap row and then its content row, which has moved up to index 4. Example: from
        // OTHER the institution moves from row 7 to 5. From MEETING the case rows are first
        // inserted at 2 and 3, pushing the person to 5 and the institution to 7, and then the
        // person rows are removed.
        typeTrialRadio.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // Trial variants of the labels in html form; the OTHER listener restores the
                    // plain text.
                    caseLabel.setText("<html>" + Main.getInstance().translate("EVENT_CASE") + " :</html>");
                    institutionLabel.setText("<html>" + Main.getInstance().translate("EVENT_INSTITUTION") + " :</html>");
                    if (thirdPanel.isAncestorOf(caseField) == false) {
                        thirdPanelLayout.insertRow(2, 5);
                        thirdPanelLayout.insertRow(3, TableLayout.PREFERRED);
                        thirdPanel.add(caseLabel, "1,3,r,c");
                        thirdPanel.add(caseField, "3,3,f,c");
                        thirdPanel.add(caseSelectButton, "5,3,f,c");
                        thirdPanel.add(caseRemoveButton, "7,3,f,c");
                        thirdPanel.add(caseViewButton, "9,3,f,c");
                    }
                    if (thirdPanel.isAncestorOf(personField)) {
                        thirdPanel.remove(personLabel);
                        thirdPanel.remove(personField);
                        thirdPanel.remove(personSelectButton);
                        thirdPanel.remove(personRemoveButton);
                        thirdPanel.remove(personViewButton);
                        thirdPanelLayout.deleteRow(4);
                        thirdPanelLayout.deleteRow(4);
                    }
                    thirdPanel.validate();
                }
            }
        });
        // MEETING drops the case row and shows the person row at index 3. Example from OTHER: the
        // case's rows 2 and 3 are deleted, the person moves up from 5 to 3 and is found present,
        // so nothing is inserted. From TRIAL the case rows are deleted, the person is missing, and
        // it is inserted at rows 2 and 3, which pushes the institution back to 5.
        typeMeetingRadio.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    personLabel.setText("<html>" + Main.getInstance().translate("EVENT_PERSON") + " :</html>");
                    institutionLabel.setText(Main.getInstance().translate("EVENT_INSTITUTION") + ":");
                    if (thirdPanel.isAncestorOf(caseField)) {
                        thirdPanel.remove(caseLabel);
                        thirdPanel.remove(caseField);
                        thirdPanel.remove(caseSelectButton);
                        thirdPanel.remove(caseRemoveButton);
                        thirdPanel.remove(caseViewButton);
                        thirdPanelLayout.deleteRow(2);
                        thirdPanelLayout.deleteRow(2);
                    }
                    if (thirdPanel.isAncestorOf(personField) == false) {
                        thirdPanelLayout.insertRow(2, 5);
                        thirdPanelLayout.insertRow(3, TableLayout.PREFERRED);
                        thirdPanel.add(personLabel, "1,3,r,c");
                        thirdPanel.add(personField, "3,3,f,c");
                        thirdPanel.add(personSelectButton, "5,3,f,c");
                        thirdPanel.add(personRemoveButton, "7,3,f,c");
                        thirdPanel.add(personViewButton, "9,3,f,c");
                    }
                    thirdPanel.validate();
                }
            }
        });
        typePanel.add(typeTrialRadio);
        typePanel.add(Box.createHorizontalStrut(10));
        typePanel.add(typeMeetingRadio);
        typePanel.add(Box.createHorizontalStrut(10));
        typePanel.add(typeOtherRadio);
        typePanel.add(Box.createHorizontalGlue());
        // The type radios span from the field column through the last button column.
        thirdPanel.add(typePanel, "3,1,9,1");
        // Spisová značka
        thirdPanel.add(caseLabel, "1,3,r,c");
        // The link fields are read-only; they change only through the select and remove buttons.
        caseField.setEditable(false);
        thirdPanel.add(caseField, "3,3,f,c");
        // The buttons are created here, after the radio listeners that refer to them were
        // registered. No radio changes state before this point, so those listeners never see null
        // buttons.
        caseSelectButton = new JButton(caseSelectAction);
        // Remove and view start disabled because nothing is selected yet; propertyChange enables
        // them once a selection arrives.
        caseRemoveAction.setEnabled(false);
        caseRemoveButton = new JButton(caseRemoveAction);
        caseViewAction.setEnabled(false);
        caseViewButton = new JButton(caseViewAction);
        thirdPanel.add(caseSelectButton, "5,3,f,c");
        thirdPanel.add(caseRemoveButton, "7,3,f,c");
        thirdPanel.add(caseViewButton, "9,3,f,c");
        // Klient
        thirdPanel.add(personLabel, "1,5,r,c");
        personField.setEditable(false);
        thirdPanel.add(personField, "3,5,f,c");
        personSelectButton = new JButton(personSelectAction);
        personRemoveAction.setEnabled(false);
        personRemoveButton = new JButton(personRemoveAction);
        personViewAction.setEnabled(false);
        personViewButton = new JButton(personViewAction);
        thirdPanel.add(personSelectButton, "5,5,f,c");
        thirdPanel.add(personRemoveButton, "7,5,f,c");
        thirdPanel.add(personViewButton, "9,5,f,c");
        // Instituce
        thirdPanel.add(institutionLabel, "1,7,r,c");
        institutionField.setEditable(false);
        thirdPanel.add(institutionField, "3,7,f,c");
        institutionSelectButton = new JButton(institutionSelectAction);
        institutionRemoveAction.setEnabled(false);
        institutionRemoveButton = new JButton(institutionRemoveAction);
        institutionViewAction.setEnabled(false);
        institutionViewButton = new JButton(institutionViewAction);
        thirdPanel.add(institutionSelectButton, "5,7,f,c");
        thirdPanel.add(institutionRemoveButton, "7,7,f,c");
        thirdPanel.add(institutionViewButton, "9,7,f,c");
        borderPanel.add(thirdPanel, "0,2,f,f");
        // ----------------------------------------------------------------------------------------------------
        // Panel s tlačítky
        // ----------------------------------------------------------------------------------------------------
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        // Starts as the save button; setEditable swaps its action to editAction for a read-only
        // view.
        actionButton = new JButton(saveAction);
        buttonPanel.add(actionButton);
        addToOutlook = new JCheckBox(Main.getInstance().translate("ADD_TO_OUTLOOK"));
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(addToOutlook);
        buttonPanel.add(Box.createHorizontalGlue());
        // Goes through closeAction, so it does nothing while the form is locked.
        buttonPanel.add(new JButton(closeAction));
        borderPanel.add(buttonPanel, "0,4,f,f");
        // The one lock used by the save and view workers and checked by SaveAction and
        // CloseAction; a wait cursor is set for its locked state.
        busyUI = new BusyPainterUI();
        busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Layer
        JXLayer<JComponent> layer = new JXLayer<>(borderPanel);
        layer.setUI(busyUI);
        // Obsah dialogu
        setLayout(new BorderLayout());
        add(layer, BorderLayout.CENTER);
    }

    /**
     * Convenience constructor without a command listener, so only operation events report the
     * outcome of a save.
     */
    public EventDialog(final Window owner, Event event, boolean editable) {
        this(owner, event, editable, null);
    }

    /**
     * Order matters here. initComponents must create the components before the combo is filled and
     * the event is loaded. The dialog also starts listening to its own property changes before any
     * setter is called, so loading an event fills the display fields.
     */
    public EventDialog(final Window owner, Event event, boolean editable, ActionListener commandListener) {
        super(owner);
        this.event = event;
        this.commandListener = commandListener;
        // Application-modal. The window close button does not dispose directly; it is routed to
        // closeAction by the listener below.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // Nastavení umístění dialogu
        Dimension dim = new Dimension(640, 500);
        // Centres a 640x500 dialog on the owner. Example: an owner at x 100 with width 1240 gives
        // x = 100 + (1240 - 640) / 2 = 400. A smaller owner puts the dialog left of or above it,
        // and a null owner throws here.
        setLocation(owner.getBounds().x + ((owner.getSize().width - dim.width) / 2),
                owner.getBounds().y + ((owner.getSize().height - dim.height) / 2));
        setSize(dim);
        // Komponenty
        initComponents();
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowOpened(WindowEvent e) {
            }

            @Override
            public void windowClosing(WindowEvent e) {
                closeAction.actionPerformed(new ActionEvent(EventDialog.this, ActionEvent.ACTION_PERFORMED, null));
            }
        });
        addPropertyChangeListener(this);
        // Vyplnění comba se zaměstnanci
        try {
            // Managers get a null choose entry and every unblocked employee from selectAll(true);
            // everyone else can assign only themselves.
            if (user.hasPrivilege(Privilege.TIMETABLE_MANAGE)) {
                List<Employee> employees = Employee.selectAll(true);
                employeeCombo.addItem(null);
                for (Employee employee : employees) {
                    if (employee.isBlocked() == false) {
                        employeeCombo.addItem(employee);
                    }
                }
            } else {
                employeeCombo.addItem(user);
            }
            // Preselects the current user. JComboBox keeps the current selection if no item equals
            // user, for example a blocked manager who is not listed.
            employeeCombo.setSelectedItem(user);
        } catch (Exception ex) {
            // If the list cannot be loaded the dialog still opens, but saving is disabled and the
            // error text is shown over the owner window.
            log.error("Employee combo could not be filled", ex);
            saveAction.setEnabled(false);
            JOptionPane.showMessageDialog(owner,
                    ex.toString(),
                    Main.getInstance().translate("ERROR_TITLE"),
                    JOptionPane.ERROR_MESSAGE);
        }
        // Prohlížení, editace
        if (event != null) {
            // Appointments are written only on insert, so the checkbox is hidden for existing
            // events.
            addToOutlook.setVisible(false);
            setIconImage(IconBundle.getSmallIcon((editable) ? IconType.EDIT : IconType.VIEW).getImage());
            setTitle(Main.getInstance().translate((editable) ? "DIALOG_EVENT_EDIT" : "DIALOG_EVENT_VIEW"));
            // Author and the three links are loaded through the setters, so propertyChange fills
            // their display fields and enables the matching remove and view actions.
            titleField.setText(event.getTitle());
            descriptionArea.setText(event.getDescription());
            setAuthor(event.getAuthor());
            // Selecting the stored employee fires employeeListener, which sets the picker's
            // editability; setEditable at the end sets it again.
            employeeCombo.setSelectedItem(event.getEmployee());
            fromPanel.setDate(event.getFrom());
            toPanel.setDate(event.getTo());
            // Without a stored reminder the picker keeps its initial values.
            if (event.getReminder() != null) {
                reminderPicker.setType(event.getReminder().getType());
                reminderPicker.setDate(event.getReminder().getDate());
                reminderPicker.setBefore(event.getReminder().getBefore());
            }
            // Selecting the matching radio fires its item listener, which rebuilds the case and
            // person rows. An unrecognised type leaves OTHER selected, and a null type throws
            // NullPointerException.
            if (event.getType().equals("MEETING")) {
                typeMeetingRadio.setSelected(true);
            }
            if (event.getType().equals("TRIAL")) {
                typeTrialRadio.setSelected(true);
            }
            if (event.getType().equals("OTHER")) {
                typeOtherRadio.setSelected(true);
            }
            setSelectedCase(event.getCaze());
            setSelectedPerson(event.getPerson());
            setSelectedInstitution(event.getInstitution());
            // The main button is shown only to managers and to the event's author; other users see
            // neither save nor edit.
            actionButton.setVisible(user.hasPrivilege(Privilege.TIMETABLE_MANAGE) || event.getAuthor().equals(user));
            // Called last, after all values are loaded. It also replaces the title set above with
            // one that includes the event's toString.
            setEditable(editable);
        } // Vytváření
        else {
            // New events: the Outlook checkbox appears only on Windows.
            addToOutlook.setVisible(Main.getInstance().isWindows());
            // Runs after the combo fill, so it overrides what employeeListener set for the
            // preselected user; the root login gets a read-only picker.
            reminderPicker.setEditable((user.getLogin().equals("root")) ? false : true);
            setIconImage(IconBundle.getSmallIcon(IconType.ADD).getImage());
            setTitle(Main.getInstance().translate("DIALOG_EVENT_NEW"));
            // The current user is shown as the author of a new event.
            setAuthor(user);
        }
    }

    /**
     * Handles only property changes whose source is this dialog, and ignores property names other
     * than the four constants. For each link property, a non-null value shows its toString and
     * enables the remove and view actions, while null empties the field and disables both. AUTHOR
     * only updates authorField.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == this) {
            if (evt.getPropertyName().equals(SELECTED_CASE)) {
                if (evt.getNewValue() != null) {
                    caseField.setText(evt.getNewValue().toString());
                    caseRemoveAction.setEnabled(true);
                    caseViewAction.setEnabled(true);
                } else {
                    // setText(null) leaves the field empty.
                    caseField.setText(null);
                    caseRemoveAction.setEnabled(false);
                    caseViewAction.setEnabled(false);
                }
            } else if (evt.getPropertyName().equals(SELECTED_INSTITUTION)) {
                if (evt.getNewValue() != null) {
                    institutionField.setText(evt.getNewValue().toString());
                    institutionRemoveAction.setEnabled(true);
                    institutionViewAction.setEnabled(true);
                } else {
                    institutionField.setText(null);
                    institutionRemoveAction.setEnabled(false);
                    institutionViewAction.setEnabled(false);
                }
            } else if (evt.getPropertyName().equals(SELECTED_PERSON)) {
                if (evt.getNewValue() != null) {
                    personField.setText(evt.getNewValue().toString());
                    personRemoveAction.setEnabled(true);
                    personViewAction.setEnabled(true);
                } else {
                    personField.setText(null);
                    personRemoveAction.setEnabled(false);
                    personViewAction.setEnabled(false);
                }
            } else if (evt.getPropertyName().equals(AUTHOR)) {
                if (evt.getNewValue() != null) {
                    authorField.setText(evt.getNewValue().toString());
                } else {
                    authorField.setText(null);
                }
            }
        }
    }
}
