/*
 * Shows two lists side by side: events loaded through Event.select with the caller's filter, and
 * appointments read from an Outlook calendar folder picked in a combo box. The arrow buttons copy
 * the events marked in the left table into that folder, or turn marked appointments into new
 * events. The constructor turns the filter's date range into an Outlook restriction string and
 * builds the layout. Opening the window fills the folder combo and runs the first refresh.
 * Refresh, export and import each run in a SwingWorker: the background thread reads or writes,
 * publishes rows that process adds on the event thread, and a state listener toggles the busy
 * display and reports failures. Selecting a row in one table fires a property change that the
 * dialog itself handles by repainting the other table, whose rows are drawn bold or greyed by
 * AppointmentEventMatcher.
 */
package eu.valvalin.r2.core.view;

import com.moyosoft.connector.ms.outlook.Outlook;
import com.moyosoft.connector.ms.outlook.appointment.OutlookAppointment;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;
import com.moyosoft.connector.ms.outlook.item.ItemType;
import com.moyosoft.connector.ms.outlook.item.ItemsIterator;
import com.moyosoft.connector.ms.outlook.item.OutlookItem;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Appointment;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Event;
import eu.valvalin.r2.core.model.OutlookUtils;
import eu.valvalin.r2.core.model.Reminder;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.renderer.DateTableRenderer;
import eu.valvalin.r2.core.view.table.AppointmentTableModel;
import eu.valvalin.r2.core.view.table.EventTableModel;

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
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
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
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXBusyLabel;

/**
 * Listens to its own SELECTED_EVENT and SELECTED_APPOINTMENT changes, so the selection in one
 * table controls how the other one is drawn.
 */
public class AppointmentDialog extends JDialog implements PropertyChangeListener {
	/**
	 * Class attributes
	 */
	private static DateFormat df = Main.getInstance().getOutlookTimestampFormat(); 
	
	/**
	 * Kept as given by the caller: the constructor reads its "from" and "to" dates, and every
	 * refresh passes it unchanged to Event.select.
	 */
	private Map filter = null;
	private JXBusyLabel busyLabel = new JXBusyLabel();
	private boolean busy = false;
	private JTable eventTable = null;
	private EventTableModel eventTableModel = null;
	private JTable appointmentTable = null;
	private AppointmentTableModel appointmentTableModel = null;
	/**
	 * One renderer instance serves both timestamp columns of both tables.
	 */
	private DateTableRenderer timeTableRenderer = new DateTableRenderer(Main.getInstance().getTimestampFormat());
	private OutlookUtils ou = null;
	/**
	 * Normalized copies of the filter dates, midnight of the first day and 23:59:59 of the last
	 * day, used only to build outlookFilter.
	 */
	private Date from = null;
	private Date to = null;
	private String outlookFilter = null;
	/**
	 * Both table renderers ask it whether a row matches the item selected in the opposite table.
	 */
	private AppointmentEventMatcher matcher = null;
	
	/**
	 * Property names fired by the two selection setters and handled in propertyChange.
	 */
	public static final String SELECTED_EVENT = "SELECTED_EVENT";
	public static final String SELECTED_APPOINTMENT = "SELECTED_APPOINTMENT";
	
	/**
	 * The row picked in each table, or null when none; the renderer of the opposite table compares
	 * each of its rows against it.
	 */
	private Event selectedEvent = null;
	private Appointment selectedAppointment = null;
	
	/**
	 * Set to true here and never reassigned in this class, so export and import always ask before
	 * running.
	 */
	private boolean confirmOperation = true;
	
	/**
	 * Empty until windowOpened fills it with calendar folders; the selected folder is read on
	 * worker threads by refresh and export.
	 */
	private DefaultComboBoxModel calendarComboModel = null;
	private JComboBox calendarCombo = null;
	
	/**
	 * Each change of calendar reloads both tables through the refresh action.
	 */
	private ActionListener calendarComboListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			refreshAction.actionPerformed(new ActionEvent(AppointmentDialog.this, ActionEvent.ACTION_PERFORMED, "REFRESH"));
		}
	};
	
	/**
	 * Action used when exporting appointments to the Outlook calendar
	 *
	 */
	private class OutlookExportAction extends MnemonicAction {
		/**
		 * Default constructor.
		 * 
		 * @param text Action text
		 * @param icon Action icon
		 * @param desc Tool tip text
		 * @param keyStroke
		 */
		public OutlookExportAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		
		public void actionPerformed(ActionEvent e) {
			// Works on the events the table model reports as marked, not on the JTable row
			// selection that drives the highlighting.
			final List<Event> selected = eventTableModel.getSelected();
			if (selected.isEmpty()) return;
			
			if (confirmOperation) {
				String yes = Main.getInstance().translate("YES");
				String no = Main.getInstance().translate("NO");
				
				// The count is passed both as the number in the message and to translate, so the
				// noun can follow it.
				String message = String.format(Main.getInstance().translate("OUTLOOK_EXPORT_QUESTION"), 
						selected.size(), 
						Main.getInstance().translate("EVENT", selected.size()));
				
				// "No" is the default button; any other result, including closing the box, which
				// returns CLOSED_OPTION, cancels the export.
				int result = JOptionPane.showOptionDialog(AppointmentDialog.this, message, Main.getInstance().translate("QUESTION_TITLE"), 
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[] { yes, no }, no);				
				if (result != JOptionPane.YES_OPTION) {
					return;
				}
			}			
			
			// Each event becomes an Appointment inserted into whatever folder the combo shows at
			// that moment, and is published at once so rows appear while the loop continues.
			SwingWorker<Integer, Appointment> worker = new SwingWorker<Integer, Appointment>() {
				protected Integer doInBackground() throws Exception {
					int counter = 0;
					try	{					
						for (Event event: selected)	{
							Appointment a = Appointment.createInstance(event);
							a.insert((OutlookFolder)calendarCombo.getSelectedItem());
							
							publish(a);
							counter++;
						}
					} catch (Exception ex) {
						// Any failure, even one after some inserts succeeded, is replaced by a
						// translated ModelException; earlier inserts are not undone here, and
						// their rows were already published.
						throw new ModelException(Main.getInstance().translate("ERROR_OUTLOOK_CONNECTOR"));
					}
					return counter;
				}
	
				/** @see javax.swing.SwingWorker#process(java.util.List) */
				protected void process(List<Appointment> chunks) {
					for (Appointment a: chunks) {
						appointmentTableModel.add(a);
					}
				}
			};
			
			// STARTED shows the busy state; on DONE, get() rethrows a doInBackground failure
			// wrapped in an ExecutionException, which is then shown to the user.
			worker.addPropertyChangeListener(new PropertyChangeListener() {			
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("state"))  {   
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							setBusy(true);
						} else if (evt.getNewValue().equals( SwingWorker.StateValue.DONE )) {
							setBusy(false);
							try {
								((SwingWorker<?, ?>)evt.getSource()).get();
							}
							catch (Exception ex)
							{
								Main.getInstance().showException(AppointmentDialog.this, ex);
							}
						}
					} 
				}				
			});
			
			worker.execute();
		}
	}	
	
	/**
	 * Action used when importing appointments from Outlook
	 *
	 */
	private class OutlookImportAction extends MnemonicAction {
		/**
		 * Default constructor.
		 * 
		 * @param text Action text
		 * @param icon Action icon
		 * @param desc Tool tip text
		 * @param keyStroke Keyboard shortcut
		 */
		public OutlookImportAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		
		public void actionPerformed(ActionEvent e) {			
			// Same flow as export in the other direction: the appointments marked in the model,
			// returning at once when there are none.
			final List<Appointment> selected = appointmentTableModel.getSelected();
			if (selected.isEmpty()) return;
			
			if (confirmOperation) {
				String yes = Main.getInstance().translate("YES");
				String no = Main.getInstance().translate("NO");
				
				String message = String.format(Main.getInstance().translate("OUTLOOK_IMPORT_QUESTION"), 
						selected.size(), 
						Main.getInstance().translate("APPOINTMENT", selected.size()));
				
				int result = JOptionPane.showOptionDialog(AppointmentDialog.this, message, Main.getInstance().translate("QUESTION_TITLE"), 
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[] { yes, no }, no);				
				if (result != JOptionPane.YES_OPTION) {
					return;
				}
			}			
			
			SwingWorker<Integer, Event> worker = new SwingWorker<Integer, Event>() {
				protected Integer doInBackground() throws Exception {
					int counter = 0;
					Outlook outlook = null;
					
					try	{
						// Opened for this run only and released in the finally block whether the
						// loop finishes or fails.
						outlook = new Outlook();
						
						for (Appointment appointment: selected)	{
							Reminder reminder = null;
							// The employee from the current session is passed as both employee
							// arguments of Event.insert and owns the reminder.
							Employee employee = Main.getInstance().getSession().getEmployee();
							
							// A reminder is created only for a positive minute count: an
							// appointment with 15 minutes yields a "BEFORE" reminder of 15, while
							// 0 leaves the event's reminder null.
							if (appointment.getReminder() > 0) {							
								reminder = Reminder.insert(employee, "BEFORE", null, appointment.getReminder(), false, false, true);
							}
							
							Event event = Event.insert(employee, employee, reminder, appointment.getSubject(), appointment.getBody(), 
									"OTHER", null, null, null, appointment.getStartTime(), appointment.getEndTime(), false);
									
							publish(event);
							counter++;
						}
					} 
					catch (ModelException ex)
					{
						// A ModelException keeps its own message on its way to the user; any other
						// exception is replaced by the generic connector message below.
						throw ex;
					}
					catch (Exception ex) {
						throw new ModelException(Main.getInstance().translate("ERROR_OUTLOOK_CONNECTOR"));
					} finally {
						if (outlook != null) outlook.dispose();
					}					
					return counter;
				}
	
				/** @see javax.swing.SwingWorker#process(java.util.List) */
				protected void process(List<Event> chunks) {
					for (Event e: chunks) {
						eventTableModel.add(e);
					}
				}
			};
			
			worker.addPropertyChangeListener(new PropertyChangeListener() {			
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("state"))  {   
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							setBusy(true);
						} else if (evt.getNewValue().equals( SwingWorker.StateValue.DONE )) {
							setBusy(false);
							try {
								((SwingWorker<?, ?>)evt.getSource()).get();
							}
							catch (Exception ex)
							{
								Main.getInstance().showException(AppointmentDialog.this, ex);
							}
						}
					} 
				}				
			});
			
			worker.execute();
		}
	}	
	
	/**
	 * Action used when refreshing the dialog data
	 * 
	 *
	 */
	private class RefreshAction extends MnemonicAction {
		/**
		 * Default constructor.
		 * 
		 * @param text Action text
		 * @param icon Action icon
		 * @param desc Tool tip text
		 * @param keyStroke Keyboard shortcut
		 */
		public RefreshAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		
		public void actionPerformed(ActionEvent e) {
			// Both tables are emptied on the event thread before the worker starts, so old rows
			// never mix with the new load.
			appointmentTableModel.clear();
			eventTableModel.clear();
			
			SwingWorker<List<Event>, Appointment> worker = new SwingWorker<List<Event>, Appointment>() {
				protected List<Event> doInBackground() throws Exception {
					// Recreated here if a close path has already disposed it and set it to null.
					if (ou == null) ou = new OutlookUtils();
					OutlookFolder folder = (OutlookFolder)calendarCombo.getSelectedItem();
					
					// The restriction string limits the items to those starting in the dialog's
					// date range.
					ItemsIterator iterator = folder.getItems().findItems(outlookFilter, true);

					while (iterator.hasNext())
					{
						OutlookItem item = iterator.nextItem();
						// Null items and items that are not appointments are skipped.
						if (item != null && item.getType().isAppointment())
						{
							OutlookAppointment oa = (OutlookAppointment)item;
							
							// Each Outlook appointment is copied into a model Appointment,
							// reminder minutes included, and published so Outlook rows appear
							// before the event query runs.
							Appointment a = new Appointment(oa.getSubject(), oa.getLocation(), oa.getStart(), oa.getEnd(), oa.getBody(), oa.getReminderMinutesBeforeStart());
							publish(a);
						}
					}
					
					// Events are queried only after the Outlook loop ends and are handed over as
					// one list, which done adds on the event thread.
					List<Event> events = Event.select(filter);
					
					return events;
				}
				
				/** @see javax.swing.SwingWorker#process(java.util.List) */
				protected void process(List<Appointment> chunks) {
					for (Appointment a: chunks) {
						appointmentTableModel.add(a);
					}
				}
				
				/** @see javax.swing.SwingWorker#done() */
				protected void done() {
					try {
						eventTableModel.addMany(get());
					} catch (Exception ex) {
						// Failures are reported by the state listener below.
					}
				}
			};
			
			worker.addPropertyChangeListener(new PropertyChangeListener() {			
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("state"))  {   
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							setBusy(true);
						} else if (evt.getNewValue().equals( SwingWorker.StateValue.DONE )) {
							setBusy(false);
							try {
								((SwingWorker<?, ?>)evt.getSource()).get();
							}
							catch (Exception ex)
							{
								Main.getInstance().showException(AppointmentDialog.this, ex);
							}
						}
					} 
				}				
			});
			
			worker.execute();		
		}
	}	
	

	
	/**
	 * Action used when closing dialog
	 * 
	 *
	 */
	private class CloseAction extends MnemonicAction {
		/**
		 * Default constructor.
		 * 
		 * @param text Action text
		 * @param icon Action icon
		 * @param desc Tool tip text
		 * @param keyStroke Keyboard shortcut
		 */
		public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		
		public void actionPerformed(ActionEvent e) {
			// Disposed once and set to null, so the windowClosing path and this action never
			// dispose it twice.
			if (ou != null) {
				ou.dispose();
				ou = null;
			}
			dispose();
		}
	}
	
	/*
	 * Class instances - actions
	 */
	OutlookExportAction outlookExportAction = new OutlookExportAction("", 
		IconBundle.getSmallIcon(IconType.NEXT),
		Main.getInstance().translate("OUTLOOK_EXPORT_DESC"), null);
	/**
	 * Like the export action above, built with empty text so its button shows only the icon. All
	 * four actions are field initializers, which run after super(owner) and before the constructor
	 * body, so they exist when initComponents wraps them in buttons.
	 */
	OutlookImportAction outlookImportAction = new OutlookImportAction("", 
		IconBundle.getSmallIcon(IconType.PREV),
		Main.getInstance().translate("OUTLOOK_IMPORT_DESC"), null);
	RefreshAction refreshAction = new RefreshAction("",
			IconBundle.getSmallIcon(IconType.REFRESH),
			Main.getInstance().translate("REFRESH_DESC"), null);
	CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"), 
		IconBundle.getSmallIcon(IconType.CLOSE),
		Main.getInstance().translate("CLOSE_DESC"), null);	
	
	/**
	 * Default constructor.
	 * 
	 * @param owner Parent window for the dialog
	 * @param filter Data filter to use when retrieving data
	 * 
	 * @throws ModelException In case of errors
	 */
	public AppointmentDialog(Window owner, Map filter) throws ModelException {
		super(owner);
		
		this.filter = filter;
		
		ou = new OutlookUtils();
		// The filter must hold Date values under "from" and "to": a missing one reaches
		// Calendar.setTime as null and throws NullPointerException, and any other type fails the
		// cast.
		from = (Date)filter.get("from");
		// The same Calendar is reused for both bounds, with every time field set explicitly each
		// time.
		Calendar c = Calendar.getInstance();
		c.setTime(from);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		from = c.getTime();
		
		to = (Date)filter.get("to");
		c.setTime(to);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 0);
		to = c.getTime();
		// Outlook only lists items whose start lies at or after the lower bound and before the upper bound. The bounds
		// come from the Outlook timestamp format, not the display format. For example, a "from" of
		// 14:30 becomes 00:00:00 of that day, and a "to" of 09:15 becomes 23:59:59 of its day.
		outlookFilter = "[Start] >= '" + df.format(from) + "' AND [Start] < '" + df.format(to) + "'";
		
		// This local shadows the static Outlook format, so the title uses the application's date
		// format and the dates as given, before normalizing.
		DateFormat df = Main.getInstance().getDateFormat();
		setTitle(df.format((Date)this.filter.get("from")) + " - " + df.format((Date)this.filter.get("to")));
		
		// Blocks input to every other window of the application until the dialog is disposed.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		Dimension dim = new Dimension(1000, 600);
		// Centers the 1000 by 600 dialog on its owner: an owner at x 100 and 1400 wide gives x =
		// 100 + (1400 - 1000) / 2 = 300, and an owner narrower than 1000 puts the dialog left of
		// the owner's edge.
		setLocation(this.getOwner().getBounds().x + (this.getOwner().getSize().width - dim.width) / 2, this.getOwner().getBounds().y + (this.getOwner().getSize().height - dim.height) / 2);

		setSize(dim);
		
		// Created before initComponents because the table renderers call it.
		matcher = new AppointmentEventMatcher(false);
		KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);		
		// Escape runs closeAction from anywhere in the focused window.
		getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

		initComponents();
		
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// Folders are loaded only once the window is open; adding the first one to the
				// empty model selects it, so the refresh below has a folder to read.
				List<OutlookFolder> folders = ou.selectFolders(ItemType.APPOINTMENT);
				for (OutlookFolder of: folders) {
					calendarComboModel.addElement(of);				
				}
				refreshAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "REFRESH"));
				// Attached only now, after the folders are in place and the first refresh has
				// started, so filling the combo does not set off an extra reload.
				calendarCombo.addActionListener(calendarComboListener);
			}
					
			// Disposes and clears ou first, so the close action below finds it null and only
			// disposes the dialog.
			public void windowClosing(WindowEvent e) {
				if (ou != null) {
					ou.dispose();
					ou = null;
				}
				closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
			}
		});		
		
		// The dialog handles its own selection property changes in propertyChange.
		addPropertyChangeListener(this);
	}	
	
	/**
	 * Indicates that the dialog is busy or free.
	 * 
	 * @param busy Is the dialog busy
	 */
	public void setBusy(boolean busy) {
		this.busy = busy;
		// Selection sizes come from the table models. For example, with busy false and two events
		// marked, export is enabled; while busy, close, export and import are all disabled, but
		// refresh is left unchanged.
		boolean eventSelection = eventTableModel.getSelectionSize() > 0;
		boolean appointmentSelection = appointmentTableModel.getSelectionSize() > 0;
		
		busyLabel.setVisible(busy);
		busyLabel.setBusy(busy);
		closeAction.setEnabled(!busy);
		outlookExportAction.setEnabled(!busy && eventSelection);
		outlookImportAction.setEnabled(!busy && appointmentSelection);
	}
	
	/**
	 * Returns busy status of the dialog.
	 * 
	 * @return Is the dialog busy
	 */
	public boolean isBusy() {
		return busy;
	}
	
	/**
	 * Indicates the selected event. This event is used to cross reference appointments in the Outlook calendar.
	 * 
	 * @param selectedEvent Currently selected event 
	 */
	public void setSelectedEvent(Event selectedEvent) {
		Event old = this.selectedEvent;
		this.selectedEvent = selectedEvent;
		
		// firePropertyChange sends nothing when the old and new values are equal and non-null, so
		// selecting the same event again causes no repaint.
		firePropertyChange(SELECTED_EVENT, old, selectedEvent);
	}
	
	/**
	 * Retrieves the currently selected event.
	 * 
	 * @return Currently selected event
	 */
	public Event getSelectedEvent() {
		return selectedEvent;
	}
	
	/**
	 * Indicates the selected appointment. This appointmet is used to cross reference events.
	 * 
	 * @param selectedAppointment Currently selected appointment
	 */	
	public void setSelectedAppointment(Appointment selectedAppointment) {
		Appointment old = this.selectedAppointment;
		this.selectedAppointment = selectedAppointment;
		
		firePropertyChange(SELECTED_APPOINTMENT, old, selectedAppointment);
	}
	
	/**
	 * Returns the currently selected appointment.
	 * 
	 * @return Currently selected appointment
	 */
	public Appointment getSelectedAppointment() {
		return selectedAppointment;
	}		
	
	/**
	 * Initializes GUI components of the dialog.
	 */
	public void initComponents() {
		// Maximum and preferred width of both timestamp columns in each table.
		int timestampColumnWidth = 110;
		setLayout(new BorderLayout(5, 5));
		
		// Three columns with 5 pixel gaps: events on the left, the transfer buttons in the middle,
		// Outlook on the right.
		JPanel contentPanel = new JPanel(new TableLayout(new double[][] {
			{ TableLayout.FILL, 5, 2 * TableLayout.FILL, 5, TableLayout.FILL },
			{ TableLayout.FILL }
		}));
		
		contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
		
		JPanel leftPanel = new JPanel(new BorderLayout(5, 5));
		
		JLabel r2Label = new JLabel("Repertorium2");
		leftPanel.add(r2Label, BorderLayout.NORTH);
		
		eventTableModel = new EventTableModel();
		
		eventTableModel.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				// Recomputed on every model change from the model's own selection count, without
				// looking at the busy flag.
				boolean enabled = eventTableModel.getSelectionSize() > 0;
				outlookExportAction.setEnabled(enabled);
			}			
		});
		
		eventTable = new JTable(eventTableModel) {
			/** @see javax.swing.JTable#prepareRenderer(javax.swing.table.TableCellRenderer, int, int) */
			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
		         // The view row is converted to a model row so the lookup stays right if rows are
		         // sorted or filtered. The font is read from Label.font on each call: bold with
		         // the normal foreground when the event matches the selected appointment, plain
		         // and greyed otherwise.
		         JComponent comp = (JComponent) super.prepareRenderer(renderer, rowIndex, vColIndex);
		         Event event = eventTableModel.getEvent(eventTable.convertRowIndexToModel(rowIndex));
		         Font font = UIManager.getFont("Label.font");
		         if (!matcher.match(selectedAppointment, event)) {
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
		
		eventTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int selectedRow = eventTable.getSelectedRow();				
				// getSelectedRow gives -1 when the selection is cleared, which stores null.
				setSelectedEvent(selectedRow > -1 ? eventTableModel.getEvent(eventTable.convertRowIndexToModel(selectedRow)) : null);				
			}			
		});
		eventTable.setOpaque(false);
		
	    eventTable.addMouseListener(new MouseAdapter() 
	    {
	    	/** @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent) */
	    	public void mouseClicked(MouseEvent e) 
	    	{
	        }	    
		});	    
		
		eventTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		// Columns are looked up by header name, so the names at indices 0, 2 and 3 must be unique
		// in the model. Column 0 is capped at 25 pixels and cannot be resized; columns 2 and 3 get
		// the timestamp renderer and 110 pixels.
		TableColumn tc = eventTable.getColumn(eventTableModel.getColumnName(0));
		tc.setMaxWidth(25);
		tc.setResizable(false);
		
		tc = eventTable.getColumn(eventTableModel.getColumnName(2));
		tc.setMaxWidth(timestampColumnWidth);
		tc.setPreferredWidth(timestampColumnWidth);
		tc.setCellRenderer(timeTableRenderer);
		
		tc = eventTable.getColumn(eventTableModel.getColumnName(3));
		tc.setMaxWidth(timestampColumnWidth);
		tc.setPreferredWidth(timestampColumnWidth);
		tc.setCellRenderer(timeTableRenderer);
		
		leftPanel.add(new JScrollPane(eventTable), BorderLayout.CENTER);
		
		contentPanel.add(leftPanel, "0,0,f,f");
		
		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
		centerPanel.add(Box.createVerticalGlue());
		// Both transfer actions start disabled; the model listeners and setBusy enable them later.
		outlookExportAction.setEnabled(false);
		centerPanel.add(new JButton(outlookExportAction));
		centerPanel.add(Box.createVerticalStrut(5));
		outlookImportAction.setEnabled(false);
		centerPanel.add(new JButton(outlookImportAction));
		centerPanel.add(Box.createVerticalStrut(5));
		centerPanel.add(new JButton(refreshAction));
		centerPanel.add(Box.createVerticalGlue());
		
		contentPanel.add(centerPanel, "2,0,f,f");
		
		// Row 0 holds the title, row 2 the calendar label and combo, and row 4 the appointment
		// table spanning all three columns.
		JPanel rightPanel = new JPanel(new TableLayout(new double[][] {
			{ 2 * TableLayout.FILL, 5, TableLayout.FILL },
			{ 2 * TableLayout.FILL, 5, 2 * TableLayout.FILL, 5, TableLayout.FILL }
		}));

		JLabel outlookLabel = new JLabel("Outlook");
		rightPanel.add(outlookLabel, "0,0,f,c");

		JLabel calendarLabel = new JLabel(Main.getInstance().translate("CALENDAR") + ":");
		rightPanel.add(calendarLabel, "0,2,f,c");

		calendarComboModel = new DefaultComboBoxModel();
		calendarCombo = new JComboBox(calendarComboModel);
		// Shows each folder by its name; a null value, as in the empty combo before the folders
		// are loaded, shows no text.
		calendarCombo.setRenderer(new DefaultListCellRenderer() {
			/** @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean) */
			public Component getListCellRendererComponent(@SuppressWarnings("rawtypes") JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value != null) {
					OutlookFolder folder = (OutlookFolder)value;
					label.setText(folder.getName());
				} else {
					label.setText("");
				}				
				return label;
			}			
		});
		rightPanel.add(calendarCombo, "2,2,f,c");
		
		appointmentTableModel = new AppointmentTableModel();
		appointmentTableModel.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				// Mirrors the event table listener: import is enabled from the appointment model's
				// selection count alone.
				boolean enabled = appointmentTableModel.getSelectionSize() > 0;
				outlookImportAction.setEnabled(enabled);
			}			
		});
		
		appointmentTable = new JTable(appointmentTableModel) {
			/** @see javax.swing.JTable#prepareRenderer(javax.swing.table.TableCellRenderer, int, int) */
			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
		         JComponent comp = (JComponent) super.prepareRenderer(renderer, rowIndex, vColIndex);
		         // getEvent on this model returns the Appointment at the converted model row.
		         Appointment appointment = appointmentTableModel.getEvent(appointmentTable.convertRowIndexToModel(rowIndex));
		         Font font = UIManager.getFont("Label.font");
		         // Same argument order as in the event table: appointment first, event second.
		         if (!matcher.match(appointment, selectedEvent)) {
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
		
		appointmentTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int selectedRow = appointmentTable.getSelectedRow();				
				// A cleared selection (-1) stores a null appointment.
				setSelectedAppointment(selectedRow > -1 ? appointmentTableModel.getEvent(appointmentTable.convertRowIndexToModel(selectedRow)) : null);				
			}			
		});
		
		appointmentTable.setOpaque(false);
		
	    appointmentTable.addMouseListener(new MouseAdapter() 
	    {
	    	/** @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent) */
	    	public void mouseClicked(MouseEvent e) 
	    	{
	        }	    
		});	    
		
	    appointmentTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		tc = appointmentTable.getColumn(appointmentTableModel.getColumnName(0));
		tc.setMaxWidth(25);
		tc.setResizable(false);
		
		tc = appointmentTable.getColumn(appointmentTableModel.getColumnName(2));
		tc.setMaxWidth(timestampColumnWidth);
		tc.setPreferredWidth(timestampColumnWidth);
		tc.setCellRenderer(timeTableRenderer);
		
		tc = appointmentTable.getColumn(appointmentTableModel.getColumnName(3));
		tc.setMaxWidth(timestampColumnWidth);
		tc.setPreferredWidth(timestampColumnWidth);
		tc.setCellRenderer(timeTableRenderer);
		
		rightPanel.add(new JScrollPane(appointmentTable), "0,4,2,4");
		
		contentPanel.add(rightPanel, "4,0,f,f");
		
		add(contentPanel, BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		
		// Hidden until a worker reports STARTED through setBusy.
		busyLabel.setVisible(false);
		busyLabel.setBusy(false);
		buttonPanel.add(busyLabel);
		
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(new JButton(closeAction));
		
		add(buttonPanel, BorderLayout.SOUTH);
	}
	
	/** @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent) */
	public void propertyChange(PropertyChangeEvent evt) {
		// Only the dialog's own changes count: a new event selection repaints the appointment
		// table and a new appointment selection repaints the event table, because each table's
		// bold or grey rows depend on the other table's selection.
		if (evt.getSource() == this) {
			
			if (evt.getPropertyName().equals(SELECTED_EVENT)) {
				appointmentTable.repaint();
			} else if (evt.getPropertyName().equals(SELECTED_APPOINTMENT)) {
				eventTable.repaint();
			}
		}
	}
}
