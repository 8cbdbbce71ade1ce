/*
 * Lets the user move entries between the application's actions and Outlook appointments and tasks,
 * shown side by side in three tables. The refresh action copies the filter fields into the
 * dialog's own copy of the caller's filter. It then queries actions, appointments from the chosen
 * calendar folder, and tasks, and refills each table model on the event thread. The export action
 * turns the checked actions into Outlook items, and the import action turns the checked Outlook
 * items into actions; each runs in a SwingWorker whose state changes drive setBusy. Selecting a
 * row on one side fires a property change that repaints the other side, whose renderers bold the
 * rows that the matchers pair with that selection.
 */
package eu.valvalin.r2.core.view;

import com.moyosoft.connector.ms.outlook.appointment.OutlookAppointment;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;
import com.moyosoft.connector.ms.outlook.item.ItemType;
import com.moyosoft.connector.ms.outlook.item.OutlookItem;
import com.moyosoft.connector.ms.outlook.item.OutlookItemType;
import com.moyosoft.connector.ms.outlook.task.OutlookTask;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Action;
import eu.valvalin.r2.core.model.Case;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.OutlookUtils;
import eu.valvalin.r2.core.model.Resultset;
import eu.valvalin.r2.core.model.Stage;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.renderer.DateTableRenderer;
import eu.valvalin.r2.core.view.table.ActionTableModel;
import eu.valvalin.r2.core.view.table.OutlookAppointmentTableModel;
import eu.valvalin.r2.core.view.table.OutlookTaskTableModel;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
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
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXDatePicker;

public class TaskDialog extends JDialog implements PropertyChangeListener {

    private static DateFormat df = Main.getInstance().getOutlookDateFormat();

    /**
     * Private copy of the caller's filter. Refresh writes dateFrom, dateTo and phrase into it, and
     * import reads employeeId, caseId and stageId from it.
     */
    private Map filter = null;

    private JXBusyLabel busyLabel = new JXBusyLabel();

    /**
     * Set only through setBusy. The table model listeners read it so that a selection change
     * cannot re-enable export or import while a worker runs.
     */
    private boolean busy = false;

    private JTable actionTable = null;
    private ActionTableModel actionTableModel = null;

    private JTable taskTable = null;
    private JTable appointmentTable = null;

    private OutlookTaskTableModel taskTableModel = null;
    private OutlookAppointmentTableModel appointmentTableModel = null;

    /**
     * One renderer instance serves the timestamp columns 2 and 3 of all three tables.
     */
    private DateTableRenderer dateTableRenderer = new DateTableRenderer(Main.getInstance().getDateFormat());

    /**
     * The renderers and matchers decide which rows are bold: the task matcher pairs tasks with
     * actions, and the appointment matcher pairs appointments with actions.
     */
    private TaskActionMatcher matcher = null;
    private AppointmentActionMatcher appointmentMatcher = null;

    /**
     * Property names fired by the three selection setters and dispatched in propertyChange.
     */
    public static final String SELECTED_ACTION = "SELECTED_ACTION";
    public static final String SELECTED_TASK = "SELECTED_TASK";
    public static final String SELECTED_APPOINTMENT = "SELECTED_APPOINTMENT";

    /**
     * Current single-row selections of the three tables; null when nothing is selected. The
     * renderers compare rows against them.
     */
    private Action selectedAction = null;
    private OutlookTask selectedTask = null;
    private OutlookAppointment selectedAppointment = null;

    /**
     * While true, export and import first ask a yes/no question and run only on an explicit yes.
     */
    private boolean confirmOperation = true;

    private JXDatePicker dateFromPicker = null;
    private JXDatePicker dateToPicker = null;
    private JTextField phraseField = null;

    private OutlookUtils outlookUtils = null;

    /**
     * Tab index 0 is appointments and index 1 is tasks, from the order in which initComponents
     * adds them. Export, import, setBusy and the action renderer all branch on that index.
     */
    private JTabbedPane tabbedPane = null;

    private JComboBox folderCombo = null;

    /**
     * Filled by the import action on the event thread and then read by its worker, so it holds the
     * rows checked in whichever tab was visible at the click.
     */
    private List selected = null;

    private ActionListener dateActionListener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            refreshAction.actionPerformed(new ActionEvent(TaskDialog.this,
                    ActionEvent.ACTION_PERFORMED, "REFRESH"));
        }

    };

    /**
     * Creates one Outlook item per checked action and adds each created item to the matching
     * Outlook table as it arrives.
     */
    private class OutlookExportAction extends MnemonicAction {

        public OutlookExportAction(final String text, final ImageIcon icon,
                final String desc, final KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // Uses the rows the action model reports as selected. With none selected the click
            // does nothing, so no dialog or worker is started.
            final List<Action> selected = actionTableModel.getSelected();
            if (selected.isEmpty()) {
                return;
            }

            if (confirmOperation) {
                final String yes = Main.getInstance().translate("YES");
                final String no = Main.getInstance().translate("NO");
                final String message = String.format(Main.getInstance().translate("OUTLOOK_EXPORT_QUESTION"), selected.size(), Main.getInstance().translate("ACTION", selected.size()));
                // The "no" button is the initial choice. Closing the question window returns
                // CLOSED_OPTION, which also cancels, because only YES_OPTION goes on.
                final int result = JOptionPane.showOptionDialog(TaskDialog.this, message, Main.getInstance().translate("QUESTION_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[]{yes, no}, no);
                if (result != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            // Read on the event thread before the worker starts, so switching tabs during a long
            // export does not change where the remaining actions go.
            final boolean toAppointments = tabbedPane.getSelectedIndex() == 0;
            // Returns the number of actions processed and publishes each created item. The
            // published items reach process on the event thread in batches, possibly after several
            // have piled up.
            final SwingWorker worker = new SwingWorker<Integer, OutlookItem>() {

                @Override
                protected Integer doInBackground() throws Exception {

                    int counter = 0;

                    OutlookItem oi;

                    for (Action a : selected) {
                        // The tab visible when the export started decides the target: index 0
                        // (appointments) creates appointments in the folder chosen in the combo,
                        // and any other index creates tasks.
                        if (toAppointments) {
                            oi = outlookUtils.createAppointmentFromAction(a, (OutlookFolder) folderCombo.getSelectedItem());
                            publish(oi);
                        } else {
                            oi = outlookUtils.createTaskFromAction(a);
                            publish(oi);
                        }
                        // Counts each processed action. The listener below calls get only to
                        // surface an exception, so the count itself is not used there.
                        counter++;
                    }

                    return counter;
                }

                @Override
                protected void process(final List<OutlookItem> chunks) {
                    for (OutlookItem oi : chunks) {
                        // Routes each created item to the table of its own type. An item that is
                        // neither a task nor an appointment is not added anywhere.
                        if (oi.getType().equals(OutlookItemType.TASK)) {
                            taskTableModel.add((OutlookTask) oi);
                        } else if (oi.getType().equals(OutlookItemType.APPOINTMENT)) {
                            appointmentTableModel.add((OutlookAppointment) oi);
                        }
                    }
                }

            };

            // STARTED turns busy on, which disables close, export and import. DONE turns it off
            // and calls get, so an exception thrown in doInBackground is shown instead of being
            // lost.
            worker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            setBusy(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            setBusy(false);
                            try {
                                ((SwingWorker) evt.getSource()).get();
                            } catch (final Exception ex) {
                                Main.getInstance().showException(TaskDialog.this, ex);
                            }
                        }
                    }
                }
            });

            // Starts the worker on a background thread and returns immediately; the table updates
            // follow through process.
            worker.execute();

        }

    }

    /**
     * Creates one action per checked appointment or task in the visible tab and appends each new
     * action to the action table.
     */
    private class OutlookImportAction extends MnemonicAction {

        public OutlookImportAction(final String text, final ImageIcon icon,
                final String desc, final KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {

            // Only the visible tab's checked rows are imported; checked rows in the hidden tab are
            // ignored.
            if (tabbedPane.getSelectedIndex() == 0) {
                selected = appointmentTableModel.getSelected();
            } else {
                selected = taskTableModel.getSelected();
            }

            if (selected.isEmpty()) {
                return;
            }

            if (confirmOperation) {
                final String yes = Main.getInstance().translate("YES");
                final String no = Main.getInstance().translate("NO");
                final String message = String.format(Main.getInstance().translate("OUTLOOK_IMPORT_QUESTION"), selected.size(), Main.getInstance().translate("TASK", selected.size()));
                final int result = JOptionPane.showOptionDialog(TaskDialog.this, message, Main.getInstance().translate("QUESTION_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[]{yes, no}, no);
                if (result != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            final SwingWorker worker = new SwingWorker<Integer, Action>() {

                @Override
                protected Integer doInBackground() throws Exception {

                    int counter = 0;

                    // The owner defaults to the session's employee when the filter names none.
                    // Case and stage stay null unless their ids are in the filter, and the objects
                    // built here carry only an id.
                    Employee employee = null;
                    Case caze = null;
                    Stage stage = null;

                    Action action;

                    if (filter.containsKey("employeeId")) {
                        employee = new Employee();
                        // The filter value must be an Integer. Any other type throws here, and the
                        // exception is reported when the worker reaches DONE.
                        employee.setId((Integer) filter.get("employeeId"));
                    } else {
                        employee = Main.getInstance().getSession().getEmployee();
                    }

                    if (filter.containsKey("caseId")) {
                        caze = new Case();
                        caze.setId((Integer) filter.get("caseId"));
                    }

                    if (filter.containsKey("stageId")) {
                        stage = new Stage();
                        stage.setId((Integer) filter.get("stageId"));
                    }

                    for (Object o : selected) {
                        // Reset on each pass so that a result from the previous item cannot carry
                        // over to the next one.
                        action = null;

                        if (o instanceof OutlookTask) {
                            action = outlookUtils.createActionFromTask((OutlookTask) o, employee, caze, stage);
                        } else if (o instanceof OutlookAppointment) {
                            action = outlookUtils.createActionFromAppointment((OutlookAppointment) o, employee, caze, stage);
                        }

                        publish(action);

                        counter++;
                    }

                    return counter;
                }

                @Override
                protected void process(final List<Action> chunks) {
                    for (Action a : chunks) {
                        // Adds the new actions to the left table in the order they were published.
                        actionTableModel.add(a);
                    }
                }
            };

            // Same busy and error handling as the export worker: a failed import still clears busy
            // and shows the exception.
            worker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            setBusy(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            setBusy(false);
                            try {
                                ((SwingWorker) evt.getSource()).get();
                            } catch (final Exception ex) {
                                Main.getInstance().showException(TaskDialog.this, ex);
                            }
                        }
                    }
                }
            });

            worker.execute();
        }
    }

    /**
     * Requeries all three tables with the current filter fields. It is also run once when the
     * window first opens.
     */
    private class RefreshAction extends MnemonicAction {

        public RefreshAction(final String text, final ImageIcon icon,
                final String desc, final KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            final SwingWorker worker = new SwingWorker<Void, Void>() {

                @Override
                protected Void doInBackground() throws Exception {

                    final Resultset<Map> r;

                    // The UI values are copied into the shared filter inside the worker, so every
                    // query below sees the same dates and phrase. An empty picker stores null
                    // under its key.
                    filter.put("dateFrom", dateFromPicker.getDate());
                    filter.put("dateTo", dateToPicker.getDate());
                    filter.put("phrase", phraseField.getText());

                    // Each model is cleared and refilled on the event thread right after its own
                    // query, so a failing query leaves the tables before it already refilled.
                    r = Action.select2(filter);
                    // invokeAndWait blocks the worker until the model is refilled on the event
                    // thread, so the next query starts only after this table shows its results.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            actionTableModel.clear();
                            // Each record map from the result set is turned into an Action before
                            // it is added.
                            for (Map map : r.getRecords()) {
                                actionTableModel.add(Action.fromMap(map));
                            }
                        }
                    });

                    // Appointments come from the folder selected in the combo at the moment of the
                    // query; tasks below are queried by the filter alone.
                    final List<OutlookAppointment> appointments = outlookUtils.selectAppointments(filter, (OutlookFolder) folderCombo.getSelectedItem());
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            appointmentTableModel.clear();
                            appointmentTableModel.addMany(appointments);
                        }
                    });

                    final List<OutlookTask> tasks = outlookUtils.selectTasks(filter);
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            taskTableModel.clear();
                            taskTableModel.addMany(tasks);
                        }
                    });

                    return null;
                }

            };

            // STARTED and DONE toggle busy; any failure from the three queries or the model
            // updates is shown through showException.
            worker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            setBusy(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            setBusy(false);
                            try {
                                ((SwingWorker) evt.getSource()).get();
                            } catch (final Exception ex) {
                                Main.getInstance().showException(TaskDialog.this, ex);
                            }
                        }
                    }
                }
            });

            worker.execute();

        }

    }

    /**
     * Releases the Outlook helper and then disposes the dialog. Because of the modality, this also
     * ends the caller's blocking setVisible call.
     */
    private class CloseAction extends MnemonicAction {

        public CloseAction(final String text, final ImageIcon icon,
                final String desc, final KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            outlookUtils.dispose();
            dispose();
        }

    }

    /**
     * The four actions are field initializers. They therefore exist before the constructor body
     * registers the Escape key and before initComponents builds the buttons that wrap them.
     * Export, import and refresh show only an icon with a tooltip.
     */
    OutlookExportAction outlookExportAction = new OutlookExportAction("",
            IconBundle.getSmallIcon(IconType.NEXT),
            Main.getInstance().translate("OUTLOOK_EXPORT_DESC"), null);

    OutlookImportAction outlookImportAction = new OutlookImportAction("",
            IconBundle.getSmallIcon(IconType.PREV),
            Main.getInstance().translate("OUTLOOK_IMPORT_DESC"), null);

    RefreshAction refreshAction = new RefreshAction("",
            IconBundle.getSmallIcon(IconType.REFRESH),
            Main.getInstance().translate("REFRESH_DESC"), null);

    CloseAction closeAction = new CloseAction(
            Main.getInstance().translate("CLOSE"),
            IconBundle.getSmallIcon(IconType.CLOSE),
            Main.getInstance().translate("CLOSE_DESC"), null);

    /**
     * Copies every entry of the caller's filter into a new HashMap, so the puts made by refresh
     * never reach the caller's map.
     */
    public TaskDialog(Window owner, final Map filter) throws ModelException {
        super(owner);
        this.filter = new HashMap();

        Iterator<Map.Entry<String, Object>> iter = filter.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry<String, Object> entry = iter.next();
            this.filter.put(entry.getKey(), entry.getValue());
        }

        outlookUtils = new OutlookUtils();
        setTitle(Main.getInstance().translate("OUTLOOK_TASK_IE"));
        // Application-modal: showing the dialog blocks the rest of the application until it is
        // disposed.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // The window's close button is routed through windowClosing below, which closes only when
        // closeAction is enabled, that is, when no worker is busy.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        final Dimension dim = new Dimension(1200, 600);
        // Centers the 1200 by 600 dialog on its owner: an owner at x 100 and 1600 wide gives x =
        // 100 + (1600 - 1200) / 2 = 300. An owner smaller than the dialog yields an offset to the
        // left of or above the owner.
        setLocation(getOwner().getBounds().x + (getOwner().getSize().width
                - dim.width) / 2, getOwner().getBounds().y
                + (getOwner().getSize().height - dim.height) / 2);
        setSize(dim);

        matcher = new TaskActionMatcher();
        appointmentMatcher = new AppointmentActionMatcher();

        KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Escape runs the close action whenever the dialog window has focus.
        getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Must come before the date and phrase defaults below, because it creates the pickers and
        // the text field they are written into.
        initComponents();

        if (this.filter.containsKey("dateFrom")) {
            dateFromPicker.setDate((Date) this.filter.get("dateFrom"));
        } else {
            // Without dates in the filter, the range spans six months back to six months ahead of
            // now. Calendar clamps the day to the target month's length, so the 31st moved into a
            // 30-day month becomes the 30th.
            final Calendar c = Calendar.getInstance();
            c.add(Calendar.MONTH, -6);
            dateFromPicker.setDate(c.getTime());
        }
        if (this.filter.containsKey("dateTo")) {
            dateToPicker.setDate((Date) this.filter.get("dateTo"));
        } else {
            final Calendar c = Calendar.getInstance();
            c.add(Calendar.MONTH, 6);
            dateToPicker.setDate(c.getTime());
        }
        if (this.filter.containsKey("phrase")) {
            phraseField.setText((String) this.filter.get("phrase"));
        }

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(final WindowEvent e) {
                // Folders are loaded only once the window is shown, so the combo is empty until
                // then. Adding to an empty combo selects the first folder, and the refresh right
                // after queries appointments from it.
                final List<OutlookFolder> folders = outlookUtils.selectFolders(ItemType.APPOINTMENT);
                for (OutlookFolder of : folders) {
                    folderCombo.addItem(of);
                }
                refreshAction.actionPerformed(new ActionEvent(this,
                        ActionEvent.ACTION_PERFORMED, "REFRESH"));
            }

            @Override
            public void windowClosing(final WindowEvent e) {
                // Ignored while busy, so the window cannot be closed in the middle of an export,
                // import or refresh.
                if (closeAction.isEnabled()) {
                    closeAction.actionPerformed(new ActionEvent(this,
                            ActionEvent.ACTION_PERFORMED, null));
                }
            }
        });

        // The dialog listens to its own selection properties to repaint the opposite tables.
        addPropertyChangeListener(this);
    }

    /**
     * Recomputes all three enablements at once. Close needs not busy, export needs a selected
     * action, and import needs a selection in the model of the visible tab only.
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
        final boolean eventSelection = actionTableModel.getSelectionSize() > 0;
        final boolean appointmentSelection = tabbedPane.getSelectedIndex() == 0
                ? appointmentTableModel.getSelectionSize() > 0
                : taskTableModel.getSelectionSize() > 0;
        busyLabel.setVisible(busy);
        busyLabel.setBusy(busy);
        closeAction.setEnabled(!busy);
        outlookExportAction.setEnabled(!busy && eventSelection);
        outlookImportAction.setEnabled(!busy && appointmentSelection);
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * firePropertyChange sends nothing when the old and new values are equal and non-null, so
     * reselecting the same action causes no repaint.
     */
    public void setSelectedAction(Action selectedAction) {
        final Action old = this.selectedAction;
        this.selectedAction = selectedAction;
        firePropertyChange(SELECTED_ACTION, old, selectedAction);
    }

    public Action getSelectedAction() {
        return selectedAction;
    }

    public void setSelectedTask(OutlookTask selectedTask) {
        final OutlookTask old = this.selectedTask;
        this.selectedTask = selectedTask;
        firePropertyChange(SELECTED_TASK, old, selectedTask);
    }

    public OutlookTask getSelectedTask() {
        return selectedTask;
    }

    public void setSelectedAppointment(OutlookAppointment selectedAppointment) {
        final OutlookAppointment old = this.selectedAppointment;
        this.selectedAppointment = selectedAppointment;
        firePropertyChange(SELECTED_APPOINTMENT, old, selectedAppointment);
    }

    public OutlookAppointment getSelectedAppointment() {
        return selectedAppointment;
    }

    /**
     * Builds the filter row at the top, the actions, buttons and Outlook columns in the center,
     * and the busy label with the close button at the bottom. The table models and the tabbed pane
     * are created here, so setBusy and the renderers depend on this having run.
     */
    public void initComponents() {
        final int timestampColumnWidth = 110;
        setLayout(new BorderLayout(5, 5));

        // Components sit in the even columns 0 to 16 and the odd columns are 5 or 10 pixel gaps.
        // Only column 2, the subject phrase field, grows with the dialog width.
        JPanel filterPanel = new JPanel(new TableLayout(new double[][]{{TableLayout.PREFERRED, 5.0, TableLayout.FILL, 10.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 10.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 10.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 10.0, TableLayout.PREFERRED}, {TableLayout.PREFERRED}}));
        filterPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(Main.LINE_BORDER,
                Main.getInstance().translate("FILTER")),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        filterPanel.add(new JLabel(Main.getInstance().translate("SUBJECT") + ":"), "0,0,f,f");
        phraseField = new JTextField();
        filterPanel.add(phraseField, "2,0,f,f");

        filterPanel.add(new JLabel(Main.getInstance().translate("CALENDAR") + ":"), "4,0,f,f");
        folderCombo = new JComboBox<OutlookFolder>();
        // Shows each folder by its name; a null entry renders as an empty label.
        folderCombo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                final JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value != null) {
                    final OutlookFolder folder = (OutlookFolder) value;
                    label.setText(folder.getName());
                } else {
                    label.setText("");
                }
                return label;
            }
        });
        filterPanel.add(folderCombo, "6,0,f,f");

        filterPanel.add(new JLabel(Main.getInstance().translate("FROM") + ":"), "8,0,f,f");
        dateFromPicker = new JXDatePicker();
        filterPanel.add(dateFromPicker, "10,0,f,f");
        filterPanel.add(new JLabel(Main.getInstance().translate("TO") + ":"), "12,0,f,f");
        dateToPicker = new JXDatePicker();
        filterPanel.add(dateToPicker, "14,0,f,f");

        filterPanel.add(new JButton(refreshAction), "16,0,f,f");

        add(filterPanel, BorderLayout.NORTH);

        // Actions on the left and Outlook on the right share the spare width equally as two FILL
        // columns, with the export and import buttons in a preferred-width column between them.
        JPanel contentPanel = new JPanel(new TableLayout(new double[][]{{TableLayout.FILL, 5.0, TableLayout.PREFERRED, 5.0, TableLayout.FILL}, {TableLayout.FILL}}));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));

        JPanel leftPanel = new JPanel(new BorderLayout(5, 5));
        final JLabel r2Label = new JLabel("Repertorium2");
        leftPanel.add(r2Label, BorderLayout.NORTH);

        actionTableModel = new ActionTableModel();
        // Export stays enabled only while no job runs and the action model reports a selection
        // of at least one row.
        actionTableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(final TableModelEvent e) {
                final boolean enabled = !busy && actionTableModel.getSelectionSize() > 0;
                outlookExportAction.setEnabled(enabled);
            }
        });
        // Action rows are bold when the matcher for the visible tab pairs them with the selected
        // appointment (tab 0) or selected task (tab 1); all other rows are grey and plain. The
        // view row is converted to the model row so the right action is tested even if the view
        // order differs.
        actionTable = new JTable(actionTableModel) {
            @Override
            public Component prepareRenderer(TableCellRenderer renderer,
                    int rowIndex, int vColIndex) {
                final JComponent comp = (JComponent) super.prepareRenderer(renderer,
                        rowIndex, vColIndex);
                final Action action = actionTableModel.getAction(actionTable.convertRowIndexToModel(rowIndex));

                Font font = UIManager.getFont("Label.font");

                if (tabbedPane.getSelectedIndex() == 0 && appointmentMatcher.match(selectedAppointment, action)) {
                    comp.setForeground(UIManager.getColor("Label.foreground"));
                    font = font.deriveFont(Font.BOLD);
                } else if (tabbedPane.getSelectedIndex() == 1 && matcher.match(selectedTask, action)) {
                    comp.setForeground(UIManager.getColor("Label.foreground"));
                    font = font.deriveFont(Font.BOLD);
                } else {
                    comp.setForeground(UIManager.getColor("Label.disabledForeground"));
                    font = font.deriveFont(Font.PLAIN);
                }

                comp.setFont(font);

                return comp;
            }
        };
        // Each selection change goes through setSelectedAction, whose property change repaints the
        // task and appointment tables against the new action.
        actionTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(final ListSelectionEvent e) {
                final int selectedRow = actionTable.getSelectedRow();
                setSelectedAction(selectedRow > -1 ? actionTableModel.getAction(actionTable.convertRowIndexToModel(selectedRow)) : null);
            }
        });
        actionTable.setOpaque(false);
        actionTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
            }
        });
        // Single selection keeps getSelectedRow as the one selected row. This row selection is
        // separate from the model's own selection, which export uses.
        actionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Column 0 is fixed at 25 pixels and cannot be resized; columns 2 and 3 are 110 pixel
        // timestamp columns drawn by the shared date renderer. The two Outlook tables below repeat
        // this layout.
        TableColumn tc = actionTable.getColumn(actionTableModel.getColumnName(0));
        tc.setMaxWidth(25);
        tc.setResizable(false);

        tc = actionTable.getColumn(actionTableModel.getColumnName(2));
        tc.setMaxWidth(timestampColumnWidth);
        tc.setPreferredWidth(timestampColumnWidth);
        tc.setCellRenderer(dateTableRenderer);

        tc = actionTable.getColumn(actionTableModel.getColumnName(3));
        tc.setMaxWidth(timestampColumnWidth);
        tc.setPreferredWidth(timestampColumnWidth);
        tc.setCellRenderer(dateTableRenderer);

        leftPanel.add(new JScrollPane(actionTable), BorderLayout.CENTER);
        contentPanel.add(leftPanel, "0,0,f,f");

        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
        centerPanel.add(Box.createVerticalGlue());
        // Export and import start disabled, and the model listeners enable them once a model
        // reports a selection.
        outlookExportAction.setEnabled(false);
        centerPanel.add(new JButton(outlookExportAction));
        centerPanel.add(Box.createVerticalStrut(5));
        outlookImportAction.setEnabled(false);
        centerPanel.add(new JButton(outlookImportAction));
        centerPanel.add(Box.createVerticalGlue());
        contentPanel.add(centerPanel, "2,0,f,f");

        JPanel rightPanel = new JPanel(new BorderLayout(5, 5));
        final JLabel outlookLabel = new JLabel("Outlook");
        rightPanel.add(outlookLabel, BorderLayout.NORTH);

        tabbedPane = new JTabbedPane();
        // The action table's renderer depends on the selected tab, so switching tabs repaints it
        // along with the newly shown Outlook table.
        tabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                if (tabbedPane.getSelectedIndex() == 0) {
                    appointmentTable.repaint();
                } else {
                    taskTable.repaint();
                }
                actionTable.repaint();
            }
        });
        
        appointmentTableModel = new OutlookAppointmentTableModel();
        // This listener and the task model's listener both set the import action, so whichever
        // model changed last decides its state until setBusy recomputes it from the visible tab.
        appointmentTableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(final TableModelEvent e) {
                final boolean enabled = !busy && appointmentTableModel.getSelectionSize() > 0;
                outlookImportAction.setEnabled(enabled);
            }
        });
        appointmentTable = new JTable(appointmentTableModel) {
            @Override
            public Component prepareRenderer(TableCellRenderer renderer,
                    int rowIndex, int vColIndex) {
                final JComponent comp = (JComponent) super.prepareRenderer(renderer,
                        rowIndex, vColIndex);
                final OutlookAppointment oa = appointmentTableModel.getAppointment(appointmentTable.convertRowIndexToModel(rowIndex));

                Font font = UIManager.getFont("Label.font");

                // An appointment is bold only when the appointment matcher pairs it with the
                // currently selected action; with no action selected, the result depends on how
                // the matcher treats null.
                if (!appointmentMatcher.match(oa, selectedAction)) {
                    comp.setForeground(UIManager.getColor("Label.disabledForeground"));
                    font = font.deriveFont(Font.PLAIN);
                } else {
                    comp.setForeground(UIManager.getColor("Label.foreground"));
                    font = font.deriveFont(Font.BOLD);
                }

                comp.setFont(font);

                return comp;
            }
        };
        // Feeds setSelectedAppointment, whose property change repaints the action table so the
        // matching actions turn bold.
        appointmentTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(final ListSelectionEvent e) {
                final int selectedRow = appointmentTable.getSelectedRow();
                setSelectedAppointment(selectedRow > -1 ? appointmentTableModel.getAppointment(appointmentTable.convertRowIndexToModel(selectedRow)) : null);
            }
        });
        appointmentTable.setOpaque(false);
        appointmentTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
            }
        });
        appointmentTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        tc = appointmentTable.getColumn(appointmentTableModel.getColumnName(0));
        tc.setMaxWidth(25);
        tc.setResizable(false);

        tc = appointmentTable.getColumn(appointmentTableModel.getColumnName(2));
        tc.setMaxWidth(timestampColumnWidth);
        tc.setPreferredWidth(timestampColumnWidth);
        tc.setCellRenderer(dateTableRenderer);

        tc = appointmentTable.getColumn(appointmentTableModel.getColumnName(3));
        tc.setMaxWidth(timestampColumnWidth);
        tc.setPreferredWidth(timestampColumnWidth);
        tc.setCellRenderer(dateTableRenderer);

        // Added first, so appointments are tab index 0.
        tabbedPane.addTab(Main.getInstance().translate("OUTLOOK_APPOINTMENTS"), new JScrollPane(appointmentTable));

        taskTableModel = new OutlookTaskTableModel();
        taskTableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(final TableModelEvent e) {
                final boolean enabled = !busy && taskTableModel.getSelectionSize() > 0;
                outlookImportAction.setEnabled(enabled);
            }
        });
        taskTable = new JTable(taskTableModel) {
            @Override
            public Component prepareRenderer(TableCellRenderer renderer,
                    int rowIndex, int vColIndex) {
                final JComponent comp = (JComponent) super.prepareRenderer(renderer,
                        rowIndex, vColIndex);
                final OutlookTask ot = taskTableModel.getTask(taskTable.convertRowIndexToModel(rowIndex));

                Font font = UIManager.getFont("Label.font");

                // Same rule as the appointment table, using the task matcher against the selected
                // action.
                if (!matcher.match(ot, selectedAction)) {
                    comp.setForeground(UIManager.getColor("Label.disabledForeground"));
                    font = font.deriveFont(Font.PLAIN);
                } else {
                    comp.setForeground(UIManager.getColor("Label.foreground"));
                    font = font.deriveFont(Font.BOLD);
                }

                comp.setFont(font);

                return comp;
            }
        };
        // Feeds setSelectedTask, whose property change repaints the action table.
        taskTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(final ListSelectionEvent e) {
                final int selectedRow = taskTable.getSelectedRow();
                setSelectedTask(selectedRow > -1 ? taskTableModel.getTask(taskTable.convertRowIndexToModel(selectedRow)) : null);
            }
        });
        taskTable.setOpaque(false);
        taskTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
            }
        });
        taskTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        tc = taskTable.getColumn(taskTableModel.getColumnName(0));
        tc.setMaxWidth(25);
        tc.setResizable(false);

        tc = taskTable.getColumn(taskTableModel.getColumnName(2));
        tc.setMaxWidth(timestampColumnWidth);
        tc.setPreferredWidth(timestampColumnWidth);
        tc.setCellRenderer(dateTableRenderer);

        tc = taskTable.getColumn(taskTableModel.getColumnName(3));
        tc.setMaxWidth(timestampColumnWidth);
        tc.setPreferredWidth(timestampColumnWidth);
        tc.setCellRenderer(dateTableRenderer);

        // Added second, so tasks are tab index 1.
        tabbedPane.addTab(Main.getInstance().translate("OUTLOOK_TASKS"), new JScrollPane(taskTable));

        rightPanel.add(tabbedPane, BorderLayout.CENTER);
        contentPanel.add(rightPanel, "4,0,f,f");

        add(contentPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

        // Hidden until setBusy shows it while a worker runs.
        busyLabel.setVisible(false);
        busyLabel.setBusy(false);
        buttonPanel.add(busyLabel);
        buttonPanel.add(Box.createHorizontalGlue());

        buttonPanel.add(new JButton(closeAction));

        add(buttonPanel, BorderLayout.SOUTH);

    }

    /**
     * Reacts only to events from this dialog. An action selection repaints both Outlook tables,
     * and a task or appointment selection repaints the action table, so the bold highlighting
     * follows the latest selection.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        if (evt.getSource() == this) {
            if (evt.getPropertyName().equals(SELECTED_ACTION)) {
                taskTable.repaint();
                appointmentTable.repaint();
            } else if (evt.getPropertyName().equals(SELECTED_TASK)) {
                actionTable.repaint();
            } else if (evt.getPropertyName().equals(SELECTED_APPOINTMENT)) {
                actionTable.repaint();
            }
        }
    }

}
