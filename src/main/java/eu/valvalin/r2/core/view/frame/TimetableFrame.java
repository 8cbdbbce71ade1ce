/*
 * Internal window that shows the events of a chosen day, week or month two ways, as a calendar
 * view and as a sortable list, with actions to add, view, edit, delete and report on them and to
 * open an appointment dialog for the shown range. The View menu, the employee menu and the date
 * picker hold the filter state, and nearly every change to them runs the refresh action. That
 * action queries Event.select on a SwingWorker and refills both the list model and the timetable.
 * The selection is kept in step between the timetable and the list and is stored in selectedEvent,
 * whose property change enables or disables the edit, view and delete actions. The employee menu
 * and the first load are built only when the frame is opened, after the constructor has run
 * initComponents.
 */
package eu.valvalin.r2.core.view.frame;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Event;
import eu.valvalin.r2.core.model.Privilege;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.operation.OperationEvent;
import eu.valvalin.r2.core.operation.OperationListener;
import eu.valvalin.r2.core.operation.OperationState;
import eu.valvalin.r2.core.operation.OperationType;
import eu.valvalin.r2.core.view.AppointmentDialog;
import eu.valvalin.r2.core.view.EventDialog;
import eu.valvalin.r2.core.view.MainFrame;
import eu.valvalin.r2.core.view.MnemonicAction;
import eu.valvalin.r2.core.view.ModelTableModel;
import eu.valvalin.r2.core.view.TimetableReportDialog;
import eu.valvalin.r2.core.view.timetable.IntervalEvent;
import eu.valvalin.r2.core.view.timetable.IntervalListener;
import eu.valvalin.r2.core.view.timetable.Timetable;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.SortOrder;

/**
 * Registers itself as its own property change listener, so setting the selected event or firing a
 * date on this frame updates the action buttons or the date picker.
 */
public class TimetableFrame extends JInternalFrame implements PropertyChangeListener {

	/**
	 * Selected event
	 */
	public static final String SELECTED_EVENT = "selectedEvent";

	/**
	 * Date
	 */
	public static final String DATE = "date";

	/**
	 * Day final value
	 */
	public static String DAY = "DAY";

	/**
	 * Week final value
	 */
	public static String WEEK = "WEEK";

	/**
	 * Month final value
	 */
	public static String MONTH = "MONTH";

	/**
	 * Custom final value
	 */
	public static String CUSTOM = "CUSTOM";

	/**
	 * Selected event
	 */
	private Event selectedEvent = null;

	/**
	 * Logged in user
	 */
	Employee user = Main.getInstance().getSession().getEmployee();

	/**
	 * Main window
	 */
	private MainFrame owner = null;

	/**
	 * Panel containing all the content panels
	 */
	private JPanel borderPanel = null;

	/**
	 * Layout for border pane
	 */
	private TableLayout layout = new TableLayout(new double[][] { { -1 },
			{ -2, 5, -1, 5, -2, 5, -2 } });

	/**
	 * Panel containing the action buttons
	 */
	private JPanel buttonPanel = null;

	/**
	 * Combo in timetable for filtering events type
	 */
	private JComboBox typeCombo = new JComboBox();

	/**
	 * Combo in timetable for filtering employee
	 */
	private JComboBox employeeCombo = new JComboBox();

	/**
	 * Checkbox in timetable for filtering unattached events
	 */
	private JCheckBox unattachedCheck = new JCheckBox(Main.getInstance().translate(
			"EVENT_UNATTACHED"), true);

	/**
	 * Timetable
	 */
	private Timetable timetable = null;

	/**
	 * List content
	 */
	private ModelTableModel<Event> eventModel = null;

	/**
	 * Table with events
	 */
	private JXTable eventTable = null;

	/**
	 * Listener for table selection event
	 */
	private ListSelectionListener eventTableSelectionListener = null;

	/**
	 * Total number of found events
	 */
	JLabel totalLabel = new JLabel("");

	/**
	 * Date picker
	 */
	private JXDatePicker datePicker = null;

	/**
	 * Date picker listener
	 */
	private PropertyChangeListener datePickerListener = new PropertyChangeListener() {
		// Reacts only to the picker's property named "date", which is the same name as the DATE
		// constant.
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals(TimetableFrame.DATE)) {
				Date date = (Date) evt.getNewValue();
				// A cleared picker is set back to the current moment. That setDate fires this
				// listener again with a non-null date, and that second call does the refresh.
				if (date == null) {
					datePicker.setDate(new Date());
				} else {
					// The timetable date is set before the refresh because the refresh computes
					// its from and to range from timetable.getDate().
					timetable.setDate(date);
					eventRefreshAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST,
							null));
				}

			}
		}
	};

	/**
	 * Logging
	 */
	private static Log log = LogFactory.getLog(TimetableFrame.class);

	/**
	 * Menu
	 */
	private JMenuBar menuBar = null;

	/**
	 * View menu
	 */
	private JMenu viewMenu = null;

	/**
	 * Employee menu
	 */
	private JMenu employeeMenu = null;

	/**
	 * Unattched events
	 */
	private JCheckBoxMenuItem unattachedItem = null;

	/**
	 * Meetings
	 */
	private JCheckBoxMenuItem meetingItem = null;

	/**
	 * Trials
	 */
	private JCheckBoxMenuItem trialItem = null;

	/**
	 * Others
	 */
	private JCheckBoxMenuItem otherItem = null;

	/**
	 * Group of radio buttons which represents days, weeks, months range
	 */
	private ButtonGroup periodGroup = null;

	/**
	 * Group of radio buttons which represents employees
	 */
	private ButtonGroup employeeGroup = null;

	/**
	 * Listener for event filter menu items
	 */
	private ItemListener itemListener = null;

	/**
	 * Listener for employee menu items
	 */
	private ItemListener employeeItemListener = null;

	/**
	 * Listener for view menu items
	 */
	private ItemListener viewItemListener = null;

	/**
	 * Tabbed pane
	 */
	private JTabbedPane tabbedPane = null;

	/**
	 * Initialize everything
	 */
	public void initComponents() {
		// Shared by the three period radio items. A ButtonGroup reports both the deselection of
		// the old item and the selection of the new one, and only SELECTED is acted on, so one
		// switch causes one refresh.
		viewItemListener = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					JRadioButtonMenuItem item = (JRadioButtonMenuItem) e.getItem();
					// valueOf needs the action commands DAY, WEEK and MONTH to match ViewType
					// constant names exactly. Any other command makes valueOf throw
					// IllegalArgumentException.
					timetable.setViewType(Timetable.ViewType.valueOf(item.getActionCommand()));
					eventRefreshAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST,
							null));
				}
			}
		};

		// Used by the type items and the unattached item. It refreshes on both selection and
		// deselection because each toggle changes the query filter.
		itemListener = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				eventRefreshAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST,
						null));
			}
		};

		// As with the period items, only SELECTED is acted on, so moving from one employee radio
		// item to another refreshes once rather than twice.
		employeeItemListener = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					eventRefreshAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST,
							null));
				}
			}
		};

		menuBar = new JMenuBar();

		viewMenu = new JMenu(Main.getInstance().translate("VIEW2"));
		viewMenu.setMnemonic(KeyEvent.VK_W);
		// Each filter item is selected before its listener is attached, so building the menu runs
		// no refresh while other fields are still unset.
		meetingItem = new JCheckBoxMenuItem(Main.getInstance().translate("MEETING"));
		meetingItem.setSelected(true);
		meetingItem.addItemListener(itemListener);
		viewMenu.add(meetingItem);

		trialItem = new JCheckBoxMenuItem(Main.getInstance().translate("TRIAL"));
		trialItem.setSelected(true);
		trialItem.addItemListener(itemListener);
		viewMenu.add(trialItem);

		otherItem = new JCheckBoxMenuItem(Main.getInstance().translate("OTHER"));
		otherItem.setSelected(true);
		otherItem.addItemListener(itemListener);
		viewMenu.add(otherItem);

		viewMenu.add(new JSeparator());

		// The selected item's action command in this group decides the date range used by refresh,
		// insert, edit, report and the prev and next buttons.
		periodGroup = new ButtonGroup();

		JRadioButtonMenuItem dayRadioItem = new JRadioButtonMenuItem(Main.getInstance().translate(
				"DAY"));
		dayRadioItem.setActionCommand(TimetableFrame.DAY);
		// Day is the default period. The constructor sets the timetable to ViewType.DAY to match
		// this item.
		dayRadioItem.setSelected(true);
		dayRadioItem.addItemListener(viewItemListener);
		periodGroup.add(dayRadioItem);
		JRadioButtonMenuItem weekRadioItem = new JRadioButtonMenuItem(Main.getInstance().translate(
				"WEEK"));
		weekRadioItem.setActionCommand(TimetableFrame.WEEK);
		weekRadioItem.addItemListener(viewItemListener);
		periodGroup.add(weekRadioItem);

		JRadioButtonMenuItem monthRadioItem = new JRadioButtonMenuItem(Main.getInstance().translate(
				"MONTH"));
		monthRadioItem.setActionCommand(TimetableFrame.MONTH);
		monthRadioItem.addItemListener(viewItemListener);
		periodGroup.add(monthRadioItem);

		viewMenu.add(dayRadioItem);
		viewMenu.add(weekRadioItem);
		viewMenu.add(monthRadioItem);
		viewMenu.add(new JSeparator());

		unattachedItem = new JCheckBoxMenuItem(Main.getInstance().translate("EVENT_UNATTACHED"));
		unattachedItem.setSelected(true);
		unattachedItem.addItemListener(itemListener);
		viewMenu.add(unattachedItem);

		menuBar.add(viewMenu);

		// Left empty here. Its employee items are added when the frame is opened, because they
		// need a database query.
		employeeMenu = new JMenu(Main.getInstance().translate("EMPLOYEES"));
		employeeMenu.setMnemonic(KeyEvent.VK_P);

		menuBar.add(employeeMenu);

		setJMenuBar(menuBar);

		tabbedPane = new JTabbedPane();

		/*
		 * Timetable
		 */
		timetable = new Timetable();
		// Handles the interval events coming from the calendar view: select and unselect sync the
		// selection, insert opens the add dialog at the clicked time, and update opens the view
		// dialog.
		timetable.addIntervalListener(new IntervalListener() {
			public void actionPerformed(IntervalEvent evt) {
				// A null interval gives a null event, which clears the selection in the branch
				// below.
				Event event = evt.getInterval() != null ? evt.getInterval().getEvent() : null;
				if (evt.getType().equals(IntervalEvent.Type.SELECT)
						|| evt.getType().equals(IntervalEvent.Type.UNSELECT)) {
					setSelectedEvent(event);
					timetable.setSelectedEvent(event);

					// The table's selection listener is detached while the table selection is
					// changed here. Otherwise it would react to this programmatic change and push
					// the same selection back into setSelectedEvent and the timetable. It is
					// attached again afterwards.
					eventTable.getSelectionModel().removeListSelectionListener(eventTableSelectionListener);
					if (event != null) {
						// The model index is converted to a view index because the list may be
						// sorted differently from the model order.
						int index = eventTable.convertRowIndexToView(eventModel.getIndex(event));
						eventTable.setRowSelectionInterval(index, index);

					} else {
						eventTable.clearSelection();
					}

					eventTable.getSelectionModel().addListSelectionListener(eventTableSelectionListener);
				} else if (evt.getType().equals(IntervalEvent.Type.INSERT)) {
					// A new event starts at the clicked time and lasts 30 minutes. For example, a
					// click at 09:00 proposes 09:00 to 09:30.
					Date from = evt.getDate();
					Calendar cal = Calendar.getInstance();
					cal.setTime(from);
					cal.add(Calendar.MINUTE, 30);
					Date to = cal.getTime();
					// The times travel as the ActionEvent source map. EventInsertAction checks the
					// source with instanceof and uses these times instead of its own suggestion.
					Map params = new HashMap();
					params.put("from", from);
					params.put("to", to);
					eventInsertAction.actionPerformed(new ActionEvent(params, ActionEvent.ACTION_FIRST,
							null));
				} else if (evt.getType().equals(IntervalEvent.Type.UPDATE)) {
					// Update opens the view dialog for the event that the last select stored in
					// selectedEvent.
					eventViewAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST,
							null));
				}
			}
		});
		// The calendar tab is added first, so it is the tab shown when the frame opens.
		tabbedPane.add(Main.getInstance().translate("CALENDAR"), new JScrollPane(timetable));

		// The frame grid in TableLayout terms: -1 fills, -2 takes the preferred size and 5 is a
		// pixel gap. The tabs go in row 1, the legend in row 3 and the buttons in row 5, all in
		// the filling middle column.
		setLayout(new TableLayout(new double[][] { { 5, -1, 5 }, { 5, -1, 5, -2, 5, -2, 5 } }));

		/*
		 * Event table
		 */
		eventModel = new ModelTableModel<Event>(new Object[][] {
				{ "from", "to", "title", "employee", "caze", "person" },
				{
						Main.getInstance().translate("EVENT_FROM"),
						Main.getInstance().translate("EVENT_TO"),
						Main.getInstance().translate("EVENT_TITLE"),
						Main.getInstance().translate("EVENT_EMPLOYEE"),
						Main.getInstance().translate("EVENT_CASE"),
						Main.getInstance().translate("EVENT_PERSON") } });
		eventModel.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				if (e.getType() == TableModelEvent.INSERT) {

				} else if (e.getType() == TableModelEvent.UPDATE) {

				} else if (e.getType() == TableModelEvent.DELETE) {

				}
			}
		});

		eventTable = new JXTable(eventModel) {
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
				Component c = super.prepareRenderer(renderer, row, column);
				// The renderer receives a view row. It is converted to a model row so the colour
				// follows the right event while the table is sorted.
				Event event = eventModel.getModel(eventTable.convertRowIndexToModel(row));

				if (event != null) {
					// An event without an employee takes the unattached colour, ahead of any type
					// colour.
					if (event.getEmployee() == null) {
						c.setForeground(Event.UNATTACHED_COLOR);
					} else {
						// Types other than MEETING, TRIAL and OTHER keep the foreground the
						// renderer already set.
						if (event.getType().equals("MEETING"))
							c.setForeground(Event.MEETING_COLOR);
						else if (event.getType().equals("TRIAL"))
							c.setForeground(Event.TRIAL_COLOR);
						else if (event.getType().equals("OTHER"))
							c.setForeground(Event.OTHER_COLOR);
					}
				}
				return c;
			}
		};
		eventTable.setEditable(false);
		// Multiple rows may be selected so the report can take several events. The selection
		// listener treats anything other than exactly one row as no selection.
		eventTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		eventTable.setColumnControlVisible(true);
		eventTable.setHighlighters(new Highlighter[] { HighlighterFactory.createSimpleStriping() });

		// Mirrors a single selected row into selectedEvent and the timetable, and clears both for
		// zero or several rows.
		eventTableSelectionListener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skips the intermediate events sent while the user is still dragging the
				// selection.
				if (!e.getValueIsAdjusting()) {
					if (eventTable.getSelectedRowCount() == 1) {
						// The selected view row is converted to a model row before the event is
						// looked up.
						Event selected = eventModel.getModel(eventTable.convertRowIndexToModel(eventTable
								.getSelectedRow()));
						setSelectedEvent(selected);
						timetable.setSelectedEvent(selected);
					} else {
						setSelectedEvent(null);
						timetable.setSelectedEvent(null);
					}
				}
			}
		};
		eventTable.getSelectionModel().addListSelectionListener(eventTableSelectionListener);

		eventTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {
				JLabel label = (JLabel) super.getTableCellRendererComponent(table, value,
						isSelected, hasFocus, row, column);
				label.setHorizontalAlignment(SwingConstants.LEFT);

				// Model column numbers are used, so the switch still finds the from and to columns
				// after the user reorders or hides columns with the column control.
				int modelColumn = table.convertColumnIndexToModel(column);
				Event event = eventModel.getModel(table.convertRowIndexToModel(row));
				switch (modelColumn) {
				// Model columns 0 and 1 hold the from and to dates and are printed with the
				// application's timestamp format. A null date keeps the default empty text.
				case 0:
				case 1:
					if (value != null) {
						Date d = (Date) value;
						label.setText(Main.getInstance().getTimestampFormat().format(d));
					}
					break;
				}

				return label;
			}
		});

		// Pressing Enter, which the table binds to this action name, opens the view dialog instead
		// of moving to the next row.
		eventTable.getActionMap().put("selectNextRowCell", eventViewAction);

		eventTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Only a double click with exactly one selected row opens the view dialog, because
				// the dialog works on the single selected event.
				if (e.getClickCount() == 2 && !e.isConsumed()
						&& eventTable.getSelectedRowCount() == 1) {
					eventViewAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST,
							null));
				}
			}
		});
		// The list is sorted by the from column, newest first.
		eventTable.setSortOrder(0, SortOrder.DESCENDING);
		tabbedPane.addTab(Main.getInstance().translate("LIST"), new JScrollPane(eventTable));

		add(tabbedPane, "1,1,f,f");

		/*
		 * Legend panel
		 */
		JPanel legendPanel = new JPanel(new TableLayout(new double[][] {
				{ -2, 5, -2, 5, -2, 5, -2, -1, -2, 5, -2, 5, -2, 5, -2, 5, -2 }, { -2 } }));

		// Each legend label carries a 14 by 14 square in the same colour the list renderer uses.
		// In the legend grid, the single -1 column after the unattached label pushes the picker
		// and buttons to the right edge.
		JLabel meetingLabel = new JLabel(Main.getInstance().translate("EVENT_TYPE_MEETING"),
				Main.getInstance().generateIcon(Event.MEETING_COLOR, 14, 14), SwingConstants.LEFT);
		legendPanel.add(meetingLabel, "0,0,l,c");

		JLabel trialLabel = new JLabel(Main.getInstance().translate("EVENT_TYPE_TRIAL"), Main
				.getInstance().generateIcon(Event.TRIAL_COLOR, 14, 14), SwingConstants.LEFT);
		legendPanel.add(trialLabel, "2,0,l,c");

		JLabel otherLabel = new JLabel(Main.getInstance().translate("EVENT_TYPE_OTHER"), Main
				.getInstance().generateIcon(Event.OTHER_COLOR, 14, 14), SwingConstants.LEFT);
		legendPanel.add(otherLabel, "4,0,l,c");

		JLabel unattachedLabel = new JLabel(Main.getInstance().translate("EVENT_UNATTACHED"), Main
				.getInstance().generateIcon(Event.UNATTACHED_COLOR, 14, 14), SwingConstants.LEFT);
		legendPanel.add(unattachedLabel, "6,0,l,c");

		// The picker drives navigation. Each setDate on it reaches datePickerListener, which moves
		// the timetable and reloads.
		datePicker = new JXDatePicker();
		datePicker.addPropertyChangeListener(datePickerListener);
		legendPanel.add(datePicker, "8,0,f,c");

		// All four navigation buttons get the same fixed size, which fits their icon-only faces.
		Dimension buttonDim = new Dimension(30, 26);

		JButton prevButton = new JButton(prevAction);
		prevButton.setPreferredSize(buttonDim);
		legendPanel.add(prevButton, "10,0,l,c");

		JButton todayButton = new JButton(todayAction);
		todayButton.setPreferredSize(buttonDim);
		legendPanel.add(todayButton, "12,0,l,c");

		JButton nextButton = new JButton(nextAction);
		nextButton.setPreferredSize(buttonDim);
		legendPanel.add(nextButton, "14,0,l,c");

		JButton eventRefreshButton = new JButton(eventRefreshAction);
		eventRefreshButton.setPreferredSize(buttonDim);
		legendPanel.add(eventRefreshButton, "16,0,l,c");

		add(legendPanel, "1,3,f,c");

		/*
		 * Buttons
		 */
		buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

		buttonPanel.add(new JButton(eventInsertAction));
		buttonPanel.add(Box.createHorizontalStrut(5));

		// View, edit and delete start disabled. propertyChange enables them once an event is
		// selected, depending on the user's privileges.
		eventViewAction.setEnabled(false);
		buttonPanel.add(new JButton(eventViewAction));
		buttonPanel.add(Box.createHorizontalStrut(5));

		eventUpdateAction.setEnabled(false);
		buttonPanel.add(new JButton(eventUpdateAction));
		buttonPanel.add(Box.createHorizontalStrut(5));

		eventDeleteAction.setEnabled(false);
		buttonPanel.add(new JButton(eventDeleteAction));

		// The Outlook button is added only on Windows, and only for users with TIMETABLE_MANAGE.
		if (Main.getInstance().isWindows()) {
			/*
			 * Outlook integration
			 */
			if (Main.getInstance().getSession().getEmployee().hasPrivilege(Privilege.TIMETABLE_MANAGE)) {
				buttonPanel.add(Box.createHorizontalStrut(5));
				buttonPanel.add(new JButton(outlookAction));
			}
		}

		// The glue pushes the report and close buttons to the right end of the row.
		buttonPanel.add(Box.createHorizontalGlue());

		buttonPanel.add(new JButton(reportAction));
		buttonPanel.add(Box.createHorizontalStrut(5));

		buttonPanel.add(new JButton(closeAction));

		add(buttonPanel, "1,5,f,c");
	}

	/**
	 * Set selected row
	 * 
	 * @param selectedEvent
	 */
	public void setSelectedEvent(Event selectedEvent) {
		// Fires SELECTED_EVENT so this frame's own propertyChange updates the action states.
		// PropertyChangeSupport fires nothing when old and new are equal and non-null, so
		// reselecting the same event leaves the actions as they are.
		Event old = this.selectedEvent;
		this.selectedEvent = selectedEvent;
		firePropertyChange(SELECTED_EVENT, old, this.selectedEvent);
	}

	/**
	 * Get selected row
	 * 
	 * @return
	 */
	public Event getSelectedEvent() {
		return this.selectedEvent;
	}

	/**
	 * Add event action
	 * 
	 */
	private class EventInsertAction extends MnemonicAction {

		/**
		 * Constructor
		 * 
		 * @param text
		 * @param icon
		 * @param desc
		 * @param keyStroke
		 */
		public EventInsertAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/**
		 * Invoked when add button is pressed
		 * 
		 */
		@SuppressWarnings("unchecked")
		public void actionPerformed(ActionEvent e) {
			/* Create and show an ocurrence dialog without initial paramters */
			final EventDialog ed = new EventDialog(owner, null, true);
			// A map source comes from a click in the calendar view and carries the from and to
			// times. Any other source is a button press and gets a suggested one-hour slot.
			if (e.getSource() instanceof Map) {
				Map params = (Map) e.getSource();
				ed.setFrom((Date) params.get("from"));
				ed.setTo((Date) params.get("to"));
			} else {
				/* Suggest 1 hour, one hour from current hour */
				Calendar cal = Calendar.getInstance();
				// The hour comes from the current clock but is applied to the timetable's shown
				// date. For example, at 14:20 the suggestion is 15:00 to 16:00 on the shown day.
				// At 23:xx the hour becomes 24, which the lenient default Calendar rolls over to
				// midnight of the following day.
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				cal.setTime(timetable.getDate());
				cal.set(Calendar.HOUR_OF_DAY, hour + 1);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				Date start = cal.getTime();
				cal.add(Calendar.HOUR_OF_DAY, 1);
				Date stop = cal.getTime();
				ed.setFrom(start);
				ed.setTo(stop);
			}

			// Only a completed INSERT adds the new event, and only if it passes the same filters
			// and range as the current view. This keeps the list and the timetable to what a
			// refresh would load.
			ed.addOperationListener(new OperationListener() {
				public void operationExecuted(OperationEvent evt) {
					if (evt.getState().equals(OperationState.DONE)
							&& evt.getType().equals(OperationType.INSERT)) {

						Event event = (Event) evt.getResult();

						// Each filter passes when it is unset, meaning a null combo selection
						// gives no type or no employee filter. An event with no employee passes
						// only while unattachedCheck is selected.
						if ((typeCombo.getSelectedItem() == null || event.getType().equals(
								typeCombo.getSelectedItem().toString()))
								&& ((event.getEmployee() != null || (event.getEmployee() == null && unattachedCheck.isSelected())))
								&& (employeeCombo.getSelectedItem() == null || employeeCombo
										.getSelectedItem().equals(event.getEmployee()))) {
							/* Check if given event is in current range */
							Date from = timetable.getDate();
							Date to = timetable.getDate();

							Calendar cal = Calendar.getInstance();
							cal.setTime(timetable.getDate());
							// The month range runs from day 1 to the month's last day and keeps
							// the time of day of the shown date. A 30-day month gives day 1 to day
							// 30.
							if (periodGroup.getSelection().getActionCommand().equals(MONTH)) {
								cal.set(Calendar.DAY_OF_MONTH, cal
										.getActualMinimum(Calendar.DAY_OF_MONTH));
								from = cal.getTime();
								cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
								to = cal.getTime();
							} else if (periodGroup.getSelection().getActionCommand().equals(WEEK)) {
								// From and to are moved to the Monday and the Sunday of the
								// calendar's current week.
								cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
								from = cal.getTime();
								cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
								to = cal.getTime();
							}
							if (event.isInBetween(from, to)) {

								// The event is added to both views so the list and the calendar
								// stay alike.
								eventModel.addRow(event);
								timetable.addEvent(event);
							}
						}
					}
				}
			});
			ed.setVisible(true);
		}
	}

	/**
	 * Edit event action
	 * 
	 */
	private class EventUpdateAction extends MnemonicAction {

		/**
		 * Constructor
		 * 
		 * @param text
		 * @param icon
		 * @param desc
		 * @param keyStroke
		 */
		public EventUpdateAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/**
		 * Invoked when edit button is pressed
		 * 
		 */
		public void actionPerformed(ActionEvent e) {
			// The dialog gets the selected event and reports a save with action command UPDATE and
			// the edited event as its source.
			EventDialog ed = new EventDialog(owner, getSelectedEvent(), true, new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					if (ae.getActionCommand().equals("UPDATE")) {
						Event event = (Event) ae.getSource();

						/* Check if given event is in current range */
						Date from = timetable.getDate();
						Date to = timetable.getDate();

						Calendar cal = Calendar.getInstance();
						cal.setTime(timetable.getDate());
						if (periodGroup.getSelection().getActionCommand().equals(MONTH)) {
							cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
							from = cal.getTime();
							cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
							to = cal.getTime();
						} else if (periodGroup.getSelection().getActionCommand().equals(WEEK)) {
							cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
							from = cal.getTime();
							cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
							to = cal.getTime();
						}
						// && binds tighter than ||, so the event is dropped when a type filter is
						// set and differs, when it is unattached and unattached events are hidden,
						// when an employee filter is set and differs, or when it falls outside the
						// range.
						if (typeCombo.getSelectedItem() != null
								&& !event.getType().equals(typeCombo.getSelectedItem().toString())
								|| (event.getEmployee() == null && !unattachedCheck.isSelected())
								|| employeeCombo.getSelectedItem() != null
								&& !employeeCombo.getSelectedItem().equals(event.getEmployee())
								|| !event.isInBetween(from, to)) {
							// The edited event no longer fits the view, so it leaves both the list
							// and the calendar.
							eventModel.removeRow(event);
							timetable.removeEvent(event);
						} else if (eventModel.getIndex(event) == -1) {
							eventModel.addRow(event);
							timetable.addEvent(event);
						} else {
							// The event is already listed and still fits, so the timetable is
							// handed its own event list again to show the edited values.
							timetable.setEvents(timetable.getEvents());
						}
					}
				}
			});
			ed.setVisible(true);
		}
	}

	/**
	 * View event action
	 * 
	 */
	private class EventViewAction extends MnemonicAction {

		/**
		 * Constructor
		 * 
		 * @param text
		 * @param icon
		 * @param desc
		 * @param keyStroke
		 */
		public EventViewAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/**
		 * Invoked when view button is pressed
		 * 
		 */
		public void actionPerformed(ActionEvent e) {
			// Built like the edit dialog except for the false flag. Its UPDATE callback is handled
			// the same way, so a save reported from this dialog also updates both views.
			EventDialog ed = new EventDialog(owner, getSelectedEvent(), false, new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					if (ae.getActionCommand().equals("UPDATE")) {
						Event event = (Event) ae.getSource();

						/* Check if given event is in current range */
						Date from = timetable.getDate();
						Date to = timetable.getDate();

						Calendar cal = Calendar.getInstance();
						cal.setTime(timetable.getDate());
						if (periodGroup.getSelection().getActionCommand().equals(MONTH)) {
							cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
							from = cal.getTime();
							cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
							to = cal.getTime();
						} else if (periodGroup.getSelection().getActionCommand().equals(WEEK)) {
							cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
							from = cal.getTime();
							cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
							to = cal.getTime();
						}
						if (typeCombo.getSelectedItem() != null
								&& !event.getType().equals(typeCombo.getSelectedItem().toString())
								|| (event.getEmployee() == null && !unattachedCheck.isSelected())
								|| employeeCombo.getSelectedItem() != null
								&& !employeeCombo.getSelectedItem().equals(event.getEmployee())
								|| !event.isInBetween(from, to)) {
							eventModel.removeRow(event);
							timetable.removeEvent(event);
						} else if (eventModel.getIndex(event) == -1) {
							eventModel.addRow(event);
							timetable.addEvent(event);
						} else {
							timetable.setEvents(timetable.getEvents());
						}
					}
				}
			});
			ed.setVisible(true);
		}
	}

	/**
	 * Delete event action
	 * 
	 */
	private class EventDeleteAction extends MnemonicAction {

		/**
		 * Constructor
		 * 
		 * @param text
		 * @param icon
		 * @param desc
		 * @param keyStroke
		 */
		public EventDeleteAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/**
		 * Invoked when delete button is pressed
		 * 
		 */
		public void actionPerformed(ActionEvent e) {
			// The translated labels become the two option buttons, and "no" is passed as the
			// initial value, making it the default choice.
			String yes = Main.getInstance().translate("YES");
			String no = Main.getInstance().translate("NO");
			int index = JOptionPane.showOptionDialog(owner, Main.getInstance().translate(
					"EVENT_DELETE_QUESTION"), Main.getInstance().translate("QUESTION_TITLE"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[] {
							yes, no }, no);

			// Only option index 0, the "yes" button, deletes; "no" and closing the question return.
			if (index != 0) {
				return;
			}

			// The delete call runs on a worker thread and returns the selected event, so the DONE
			// handler knows which row to remove.
			final SwingWorker<Event, Void> worker = new SwingWorker<Event, Void>() {
				protected Event doInBackground() throws Exception {
					getSelectedEvent().delete();
					return getSelectedEvent();
				}
			};
			worker.addPropertyChangeListener(new PropertyChangeListener() {
				@SuppressWarnings("unchecked")
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("state")) {
						SwingWorker worker = (SwingWorker) evt.getSource();
						// The owner window stays locked while the worker runs. Unlocking comes
						// before get(), so the owner is unlocked even when the delete failed.
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							owner.setLocked(true);
						} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							owner.setLocked(false);
							try {
								// get() rethrows a failure from doInBackground wrapped in an
								// ExecutionException, so the original exception is its cause. On
								// failure nothing is removed.
								Event event = (Event) worker.get();
								eventModel.removeRow(event);
								timetable.removeEvent(event);
							} catch (Exception ex) {
								String msg = null;
								// A ModelException message is used as a translation key. For the
								// UNKNOWN_MSG key, the message of the exception it wraps is
								// appended after a line break.
								if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
									ModelException me = (ModelException) ex.getCause();
									if (me.getMessage().equals("UNKNOWN_MSG")) {
										msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n"
												+ me.getCause().getMessage();
									} else {
										msg = Main.getInstance().translate(me.getMessage());
									}
								} else {
									msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n"
											+ ex.getCause().getMessage();
								}
								JOptionPane.showMessageDialog(owner, msg, Main.getInstance().translate(
										"ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
							} finally {
								// The listener removes itself once DONE has been handled, so the
								// worker keeps no reference to it.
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
	 * Refresh event data action
	 * 
	 */
	private class EventRefreshAction extends MnemonicAction {

		/**
		 * Constructor
		 * 
		 * @param text
		 * @param icon
		 * @param desc
		 * @param keyStroke
		 */
		public EventRefreshAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/**
		 * Invoked when refresh button is pressed
		 * 
		 */
		public void actionPerformed(ActionEvent e) {
			// The query runs off the event thread. Its range is computed the same way as in the
			// insert and edit callbacks.
			final SwingWorker<List<Event>, Void> worker = new SwingWorker<List<Event>, Void>() {
				protected List<Event> doInBackground() throws Exception {

					Date from = timetable.getDate();
					Date to = timetable.getDate();

					Calendar cal = Calendar.getInstance();
					cal.setTime(timetable.getDate());
					if (periodGroup.getSelection().getActionCommand().equals(MONTH)) {
						cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
						from = cal.getTime();
						cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
						to = cal.getTime();
					} else if (periodGroup.getSelection().getActionCommand().equals(WEEK)) {
						cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
						from = cal.getTime();
						cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
						to = cal.getTime();
					}

					// The filter map is the contract with Event.select, using the keys employeeId,
					// unattached, from, to and types.
					Map<String, Object> filter = new HashMap<String, Object>();

					// The ALL item has a null action command, so no employeeId is put and all
					// employees are queried. Other items carry the employee id as text, so "42"
					// becomes Integer 42.
					if (employeeGroup.getSelection().getActionCommand() != null)
						filter.put("employeeId", Integer.valueOf(employeeGroup.getSelection()
								.getActionCommand()));
					// The unattached flag is always sent, true or false, from the menu item rather
					// than the unused-by-menu check box.
					filter.put("unattached", unattachedItem.isSelected());
					filter.put("from", from);
					filter.put("to", to);
					List<String> types = new ArrayList<String>();
					if (meetingItem.isSelected()) {
						types.add("MEETING");
					}
					if (trialItem.isSelected()) {
						types.add("TRIAL");
					}
					if (otherItem.isSelected()) {
						types.add("OTHER");
					}

					// When all three type items are cleared, the types key is left out entirely
					// rather than sent as an empty list.
					if (!types.isEmpty()) {
						filter.put("types", types);
					}

					return Event.select(filter);
				}
			};
			worker.addPropertyChangeListener(new PropertyChangeListener() {
				@SuppressWarnings("unchecked")
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("state")) {
						SwingWorker worker = (SwingWorker) evt.getSource();
						// On STARTED the old rows and calendar events are cleared before the new
						// ones arrive, and the owner is locked so no second action starts
						// meanwhile.
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							eventModel.removeAll();
							timetable.setEvents(null);
							owner.setLocked(true);
						} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							owner.setLocked(false);
							try {
								List<Event> events = (List<Event>) worker.get();

								// A null result leaves both views empty and clears the total.
								if (events != null) {
									for (Event event : events) {
										eventModel.addRow(event);
									}

									// The calendar receives the same list object whose events were
									// just added to the table model.
									timetable.setEvents(events);

									// For three events the label reads the translated FOUND text
									// followed by ": 3". Zero events clear the label.
									if (events.size() > 0) {
										totalLabel.setText(Main.getInstance().translate("FOUND") + ": "
												+ String.valueOf(events.size()));
									} else {
										totalLabel.setText(null);
									}
								} else {
									totalLabel.setText(null);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
								String msg = null;
								// Errors are reported like in the delete action, using a
								// translated ModelException key or UNKNOWN_MSG with the cause's
								// message.
								if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
									ModelException me = (ModelException) ex.getCause();
									if (me.getMessage().equals("UNKNOWN_MSG")) {
										msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n"
												+ me.getCause().getMessage();
									} else {
										msg = Main.getInstance().translate(me.getMessage());
									}
								} else {
									msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n"
											+ ex.getCause().getMessage();
								}
								JOptionPane.showMessageDialog(owner, msg, Main.getInstance().translate(
										"ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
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

	/**
	 * 
	 * Previous period
	 */
	private class PrevAction extends MnemonicAction {

		/**
		 * Constructor
		 * 
		 * @param text
		 * @param icon
		 * @param desc
		 * @param keyStroke
		 */
		public PrevAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/**
		 * 
		 * Invoked when previous button is pressed
		 */
		public void actionPerformed(ActionEvent e) {
			// Moves the shown date back one period, that is one month, one week or one day. The
			// picker's date listener then updates the timetable and reloads.
			Calendar cal = Calendar.getInstance();
			cal.setTime(timetable.getDate());
			if (periodGroup.getSelection().getActionCommand().equals(MONTH)) {
				cal.add(Calendar.MONTH, -1);
			} else if (periodGroup.getSelection().getActionCommand().equals(WEEK)) {
				cal.add(Calendar.WEEK_OF_YEAR, -1);
			} else {
				// The day step is also the fallback for any command that is neither MONTH nor
				// WEEK.
				cal.add(Calendar.DAY_OF_YEAR, -1);
			}
			datePicker.setDate(cal.getTime());
		}
	}

	/**
	 * 
	 * Next period
	 */
	private class NextAction extends MnemonicAction {

		/**
		 * Constructor
		 * 
		 * @param text
		 * @param icon
		 * @param desc
		 * @param keyStroke
		 */
		public NextAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/**
		 * 
		 * Invoked when next button is pressed
		 */
		public void actionPerformed(ActionEvent e) {
			// Mirrors the previous action with a step of plus one period. Calendar.add carries
			// over month and year ends, so stepping a day from a month's last day lands on the
			// next month's first.
			Calendar cal = Calendar.getInstance();
			cal.setTime(timetable.getDate());
			if (periodGroup.getSelection().getActionCommand().equals(MONTH)) {
				cal.add(Calendar.MONTH, 1);
			} else if (periodGroup.getSelection().getActionCommand().equals(WEEK)) {
				cal.add(Calendar.WEEK_OF_YEAR, 1);
			} else {
				cal.add(Calendar.DAY_OF_YEAR, 1);
			}
			datePicker.setDate(cal.getTime());
		}
	}

	/**
	 * 
	 * Goto to today
	 */
	private class TodayAction extends MnemonicAction {

		/**
		 * Constructor
		 * 
		 * @param text
		 * @param icon
		 * @param desc
		 * @param keyStroke
		 */
		public TodayAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/**
		 * 
		 * Invoked when today button is pressed
		 */
		public void actionPerformed(ActionEvent e) {
			// Today at midnight. The timetable is set directly and then the picker, whose listener
			// sets the timetable again and reloads when the picker's date changes.
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			timetable.setDate(cal.getTime());
			datePicker.setDate(cal.getTime());
		}
	}

	/**
	 * Make report action
	 * 
	 */
	private class ReportAction extends MnemonicAction {

		/**
		 * Constructor
		 * 
		 * @param text
		 * @param icon
		 * @param desc
		 * @param keyStroke
		 */
		public ReportAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/**
		 * Invoked when report button is pressed
		 * 
		 */
		public void actionPerformed(ActionEvent e) {

			// For DAY both ends of the report range are the shown date.
			Date from = timetable.getDate();
			Date to = null;
			if (periodGroup.getSelection().getActionCommand().equals(DAY)) {
				to = from;
			} else {
				Calendar cal = Calendar.getInstance();
				cal.setTime(timetable.getDate());
				// Monday is set as the first day of the week, so setting DAY_OF_WEEK to MONDAY and
				// then SUNDAY lands on both ends of the same Monday-to-Sunday week.
				cal.setFirstDayOfWeek(Calendar.MONDAY);
				if (periodGroup.getSelection().getActionCommand().equals(MONTH)) {
					cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
					from = cal.getTime();
					cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
					to = cal.getTime();
				} else if (periodGroup.getSelection().getActionCommand().equals(WEEK)) {
					cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
					from = cal.getTime();
					cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
					to = cal.getTime();
				}
			}

			List<Event> data = new ArrayList<Event>();

			// With no selected rows, every loaded event goes into the report. Otherwise only the
			// selected rows go in, mapped from view to model order.
			if (eventTable.getSelectedRowCount() == 0) {
				data.addAll(eventModel.getData());
			} else {
				int rows[] = eventTable.getSelectedRows();
				for (int index : rows) {
					Event event = eventModel.getModel(eventTable.convertRowIndexToModel(index));
					data.add(event);
				}
			}

			// The combo and check box values are passed along with the range as the report's
			// filter settings.
			TimetableReportDialog trd = new TimetableReportDialog(owner, data,
					(String) typeCombo.getSelectedItem(), (Employee) employeeCombo.getSelectedItem(),
					unattachedCheck.isSelected(), from, to);
			trd.setVisible(true);
		}
	}

	/**
	 * Close action
	 * 
	 */
	private class CloseAction extends MnemonicAction {

		/**
		 * Constructor
		 * 
		 * @param text
		 * @param icon
		 * @param desc
		 * @param keyStroke
		 */
		public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/**
		 * Invoked when close button is pressed
		 * 
		 */
		public void actionPerformed(ActionEvent e) {
			// Also reached from internalFrameClosing, since the frame itself does nothing on
			// close.
			dispose();
		}
	}

	/**
	 * Outlook integration: collect all appointments
	 * 
	 */
	private class OutlookAction extends MnemonicAction {

		/**
		 * Constructor
		 * 
		 * @param text
		 * @param icon
		 * @param desc
		 * @param keyStroke
		 */
		public OutlookAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/**
		 * Invoked when action button is pressed
		 * 
		 */
		public void actionPerformed(ActionEvent e) {
			// Only from and to are sent to the appointment dialog. The type and employee filters
			// do not apply here.
			Map<String, Object> filter = new HashMap<String, Object>();
			Date from = timetable.getDate();
			Date to = timetable.getDate();

			Calendar cal = Calendar.getInstance();
			cal.setTime(timetable.getDate());
			if (periodGroup.getSelection().getActionCommand().equals(MONTH)) {
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
				from = cal.getTime();
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				to = cal.getTime();
			} else if (periodGroup.getSelection().getActionCommand().equals(WEEK)) {
				cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				from = cal.getTime();
				cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				to = cal.getTime();
			}

			filter.put("from", from);
			filter.put("to", to);

			try {
				// The dialog's parent is the application's main frame from Main rather than owner.
				// Any exception from building or showing it goes to showException.
				AppointmentDialog ad = new AppointmentDialog(Main.getInstance().getMainFrame(), filter);
				ad.setVisible(true);
			} catch (Exception ex) {
				Main.getInstance().showException(Main.getInstance().getMainFrame(), ex);
			}
		}
	}

	/**
	 * These action fields are initialized with all other instance fields before the constructor
	 * body runs. So initComponents, called from the constructor, finds them ready even though they
	 * are declared last.
	 */
	private EventInsertAction eventInsertAction = new EventInsertAction(Main.getInstance()
			.translate("ADD"), IconBundle.getSmallIcon(IconType.ADD), Main.getInstance().translate(
			"EVENT_INSERT_ACTION_DESC"), null);

	private EventUpdateAction eventUpdateAction = new EventUpdateAction(Main.getInstance().translate(
			"EDIT"), IconBundle.getSmallIcon(IconType.EDIT), Main.getInstance().translate(
			"EVENT_UPDATE_ACTION_DESC"), null);

	private EventViewAction eventViewAction = new EventViewAction(Main.getInstance().translate("VIEW"),
			IconBundle.getSmallIcon(IconType.VIEW), Main.getInstance().translate(
					"EVENT_VIEW_ACTION_DESC"), null);

	private EventDeleteAction eventDeleteAction = new EventDeleteAction(Main.getInstance().translate(
			"DELETE"), IconBundle.getSmallIcon(IconType.DEL), Main.getInstance().translate(
			"EVENT_DELETE_ACTION_DESC"), null);

	/**
	 * Refresh, previous, next and today have empty names, so their buttons show only icons.
	 */
	private EventRefreshAction eventRefreshAction = new EventRefreshAction("",
			IconBundle.getSmallIcon(IconType.REFRESH), Main.getInstance().translate("REFRESH_DESC"),
			null);

	private PrevAction prevAction = new PrevAction("", IconBundle.getSmallIcon(IconType.PREV), "",
			null);

	private NextAction nextAction = new NextAction("", IconBundle.getSmallIcon(IconType.NEXT), "",
			null);

	private TodayAction todayAction = new TodayAction("", IconBundle.getSmallIcon(IconType.TIMETABLE),
			Main.getInstance().translate("TIMETABLE_TODAY_DESC"), null);

	private ReportAction reportAction = new ReportAction(Main.getInstance().translate("REPORT"),
			IconBundle.getSmallIcon(IconType.REPORT), Main.getInstance().translate("REPORT_DESC"),
			null);

	private CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"),
			IconBundle.getSmallIcon(IconType.CLOSE), Main.getInstance().translate("CLOSE_DESC"), null);

	private OutlookAction outlookAction = new OutlookAction("Outlook", IconBundle
			.getSmallIcon(IconType.OUTLOOK), Main.getInstance().translate("OUTLOOK_DESC"), null);

	/**
	 * Constructor
	 */
	public TimetableFrame(MainFrame owner) {
		super();
		this.owner = owner;

		// Closing is left to the internalFrameClosing handler below, which routes it through
		// closeAction.
		setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		setClosable(true);
		setIconifiable(true);
		setMaximizable(true);
		setResizable(true);

		setSize(640, 480);
		setTitle(Main.getInstance().translate("TIMETABLE"));
		setFrameIcon(IconBundle.getSmallIcon(IconType.TIMETABLE));

		// Builds every component. setViewType and propertyChange below use the timetable, actions
		// and picker created here.
		initComponents();

		addPropertyChangeListener(this);
		// DAY matches the preselected day radio item in the View menu.
		timetable.setViewType(Timetable.ViewType.DAY);
		addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameClosed(InternalFrameEvent e) {
			}

			public void internalFrameClosing(InternalFrameEvent e) {
				closeAction.actionPerformed(new ActionEvent(TimetableFrame.this,
						ActionEvent.ACTION_FIRST, null));
			}

			public void internalFrameOpened(InternalFrameEvent e) {
				// Builds the employee menu when the frame is opened, then triggers the first load.
				// The owner stays locked meanwhile.
				final SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
					protected Void doInBackground() throws Exception {
						// Only the employee query runs here; the menu, group and picker are built
						// on the event thread.
						final List<Employee> result = user.hasPrivilege(Privilege.TIMETABLE_SELECT)
								|| user.hasPrivilege(Privilege.TIMETABLE_MANAGE) ? Employee.selectAll(true) : null;
						// invokeAndWait builds the menu on the event thread and makes the worker
						// wait until that is done, so DONE and the unlock come only after the menu
						// exists.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								// employeeGroup is created here, not in initComponents. The
								// refresh action reads its selection, so loads depend on this step
								// having run.
								employeeGroup = new ButtonGroup();
								/* Employees */
								if (!user.hasPrivilege(Privilege.TIMETABLE_SELECT)
										&& !user.hasPrivilege(Privilege.TIMETABLE_MANAGE)) {
									/*
									 * Only own employee
									 */
									Employee employee = Main.getInstance().getSession().getEmployee();
									// Users without select or manage rights get one preselected
									// item with no listener, so every refresh filters by their own
									// id.
									JRadioButtonMenuItem radioItem = new JRadioButtonMenuItem(employee
											.getLastName()
											+ " " + employee.getFirstName());
									radioItem.setSelected(true);
									radioItem.setActionCommand(String.valueOf(employee.getId()));
									employeeGroup.add(radioItem);
									employeeMenu.add(radioItem);
								} else {
									/*
									 * All employees
									 */
									for (Employee e : result) {
										// Each item shows last name then first name, and carries
										// the id as its action command for the refresh filter.
										JRadioButtonMenuItem radioItem = new JRadioButtonMenuItem(e.getLastName()
												+ " " + e.getFirstName());
										radioItem.setActionCommand(String.valueOf(e.getId()));

										// Blocked employees are listed but hidden and greyed, and
										// named BLOCKED so the show-blocked toggle can find them.
										if (e.isBlocked()) {
											radioItem.setName("BLOCKED");
											radioItem.setVisible(false);
											radioItem.setForeground(UIManager.getColor("Label.disabledForeground"));
										}
										radioItem.addItemListener(employeeItemListener);
										employeeGroup.add(radioItem);
										employeeMenu.add(radioItem);
									}

									JRadioButtonMenuItem allEmployees = new JRadioButtonMenuItem(Main.getInstance()
											.translate("ALL"));
									// A null action command marks ALL, which refresh reads as no
									// employee filter. It is selected before its listener is
									// attached, so this causes no refresh.
									allEmployees.setActionCommand(null);
									allEmployees.setSelected(true);
									allEmployees.addItemListener(employeeItemListener);
									employeeGroup.add(allEmployees);
									employeeMenu.add(allEmployees);

									employeeMenu.add(new JSeparator());
									JCheckBoxMenuItem showBlockedItem = new JCheckBoxMenuItem(Main.getInstance()
											.translate("SHOW_BLOCKED"));
									employeeMenu.add(showBlockedItem);

									showBlockedItem.addItemListener(new ItemListener() {
										public void itemStateChanged(ItemEvent e) {
											// Showing makes every item in the group visible.
											// Hiding affects only the items named BLOCKED, so ALL
											// and the active employees stay visible.
											if (e.getStateChange() == ItemEvent.SELECTED) {
												Enumeration<AbstractButton> en = employeeGroup.getElements();
												while (en.hasMoreElements()) {
													AbstractButton button = en.nextElement();
													button.setVisible(true);
												}
											} else if (e.getStateChange() == ItemEvent.DESELECTED) {
												Enumeration<AbstractButton> en = employeeGroup.getElements();
												while (en.hasMoreElements()) {
													AbstractButton button = en.nextElement();
													if (button.getName() != null && button.getName().equals("BLOCKED")) {
														button.setVisible(false);
													}
												}

											}
										}
									});
								}

								// The picker is set to now as the last step, after employeeGroup
								// is filled. Through its date listener this sets the timetable
								// date and runs the first refresh.
								datePicker.setDate(new Date());
							}
						});
						return null;
					}
				};

				worker.addPropertyChangeListener(new PropertyChangeListener() {
					@SuppressWarnings("unchecked")
					public void propertyChange(PropertyChangeEvent evt) {
						if (evt.getPropertyName().equals("state")) {
							SwingWorker worker = (SwingWorker) evt.getSource();
							if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
								owner.setLocked(true);
							} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
								owner.setLocked(false);
								try {
									// get() is called only so that a failure from the query or
									// from building the menu is surfaced. Such a failure is
									// printed to the console.
									@SuppressWarnings("unused")
									Object result = worker.get();
								} catch (Exception ex) {
									ex.printStackTrace();
								} finally {
									worker.removePropertyChangeListener(this);
								}
							}
						}
					}
				});
				worker.execute();
			}
		});
	}

	/**
	 * Invoked if managed component property changed
	 * 
	 * @param evt
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// The frame is registered on itself, so only its own events are handled. SELECTED_EVENT
		// updates the actions, and DATE moves the picker.
		if (evt.getSource() == this) {

			if (evt.getPropertyName().equals(SELECTED_EVENT)) {
				if (evt.getNewValue() != null) {
					Event event = (Event) evt.getNewValue();

					// Edit and view are enabled for the author or a TIMETABLE_MANAGE holder. View
					// only is enabled when the event is unattached, belongs to the user, or the
					// user has TIMETABLE_SELECT; otherwise both are disabled. Delete is enabled
					// only for the author or a TIMETABLE_DELETE holder.
					if (event.getAuthor().equals(user)
							|| user.hasPrivilege(Privilege.TIMETABLE_MANAGE)) {
						eventUpdateAction.setEnabled(true);
						eventViewAction.setEnabled(true);
					} else if (event.getEmployee() == null || event.getEmployee().equals(user)
							|| user.hasPrivilege(Privilege.TIMETABLE_SELECT)) {
						eventUpdateAction.setEnabled(false);
						eventViewAction.setEnabled(true);
					} else {
						eventUpdateAction.setEnabled(false);
						eventViewAction.setEnabled(false);
					}

					eventDeleteAction.setEnabled(event.getAuthor().equals(user)
							|| user.hasPrivilege(Privilege.TIMETABLE_DELETE));

				} else {
					// With no selected event all three event actions are disabled.
					eventUpdateAction.setEnabled(false);
					eventViewAction.setEnabled(false);
					eventDeleteAction.setEnabled(false);
				}
			} else if (evt.getPropertyName().equals(DATE)) {
				// Setting the picker triggers its listener, which moves the timetable and reloads
				// the events.
				datePicker.setDate((Date) evt.getNewValue());
			}

		}
	}

}
