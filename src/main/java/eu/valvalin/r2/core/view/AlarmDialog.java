/*
 * Shows a modeless list of reminders with buttons to reschedule, open details, delete and close.
 * Reminders enter through addReminders, and every action works on the current list selection,
 * whose size decides which buttons are enabled. Lookups and deletions run in SwingWorkers. Each
 * worker's state listener locks the busy layer on STARTED and unlocks it on DONE, updates the list
 * model on the event thread, and then removes itself. A finished reschedule takes the reminder off
 * the list when its new alarm minute lies after the current minute.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Action;
import eu.valvalin.r2.core.model.Event;
import eu.valvalin.r2.core.model.Reminder;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.operation.OperationEvent;
import eu.valvalin.r2.core.operation.OperationListener;
import eu.valvalin.r2.core.operation.OperationState;
import eu.valvalin.r2.core.operation.OperationType;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;

public class AlarmDialog extends OperationDialog {
	
	private static Log log = LogFactory.getLog(AlarmDialog.class);

	/**
	 * Opens a reschedule dialog for the selected reminder; the selection listener enables this
	 * action only when exactly one row is selected.
	 */
	private class RescheduleAction extends MnemonicAction {
		
		public RescheduleAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Reminder reminder = (Reminder)reminderList.getSelectedValue();
			RescheduleDialog rescheduleDialog = new RescheduleDialog(getOwner(), reminder);
			rescheduleDialog.addOperationListener(new OperationListener() {

				public void operationExecuted(OperationEvent evt) {
					// Only a completed UPDATE changes the list; any other type or state is
					// ignored.
					if(evt.getType().equals(OperationType.UPDATE) && evt.getState().equals(OperationState.DONE)) {
						Reminder reminder = (Reminder)evt.getResult();
						Calendar cal = Calendar.getInstance();
						cal.setTime(new Date());
						// Clearing seconds and milliseconds makes the comparison minute-precise; a
						// time of 10:15:42 becomes 10:15:00.
						cal.set(Calendar.MILLISECOND, 0);
						cal.set(Calendar.SECOND, 0);
						Date currentDate = cal.getTime();
						// A "DATE" reminder fires at its own date. It leaves the list only when
						// that minute is strictly after the current one, so a reminder rescheduled
						// to the current minute stays listed.
						if(reminder.getType().equals("DATE")) {
							cal.setTime(reminder.getDate());
							cal.set(Calendar.MILLISECOND, 0);
							cal.set(Calendar.SECOND, 0);
							if(cal.getTime().getTime()>currentDate.getTime()) {
								reminderModel.removeElement(reminder);
							}
						}
						if(reminder.getType().equals("BEFORE")) {
							cal.setTime(reminder.getEventDate());
							cal.set(Calendar.MILLISECOND, 0);
							cal.set(Calendar.SECOND, 0);
							// A "BEFORE" reminder fires a number of minutes before its event. For
							// an event at 14:00 with 30 minutes before, the alarm is 13:30, and
							// the reminder is removed only if 13:30 is later than now.
							cal.add(Calendar.MINUTE, -(int)reminder.getBefore());
							if(cal.getTime().getTime()>currentDate.getTime()) {
								reminderModel.removeElement(reminder);
							}
						}
					}
				}
				
			});
			rescheduleDialog.setVisible(true);
		}
		
	}

	/**
	 * Loads the action or event behind the selected reminder off the event thread, then opens the
	 * matching details dialog once the load finishes.
	 */
	private class EditAction extends MnemonicAction {
		
		public EditAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			final Reminder reminder = (Reminder)reminderList.getSelectedValue();
			SwingWorker<Object, Void> worker = new SwingWorker<Object, Void>() {

				@Override
				protected Object doInBackground() throws Exception {
					// Event type "ACTION" looks up an action; any other type is treated as an
					// event.
					if(reminder.getEventType().equals("ACTION")) {
						return Action.selectById(reminder.getEventId());
					} else {
						return Event.selectById(reminder.getEventId());
					}
				}
				
			};
			worker.addPropertyChangeListener(new PropertyChangeListener() {

				public void propertyChange(PropertyChangeEvent evt) {
					if(evt.getPropertyName().equals("state")) {
						SwingWorker worker = (SwingWorker)evt.getSource();
						// While the layer is locked it shows the wait cursor, and CloseAction
						// refuses to hide the dialog.
						if(evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							busyUI.setLocked(true);
						} else if(evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							busyUI.setLocked(false);
							try {
								JDialog dialog = null;
								if(reminder.getEventType().equals("ACTION")) {
									// worker.get() rethrows a failure from doInBackground wrapped
									// in an ExecutionException, which is reported through Main.
									dialog = new ActionDialog3(getOwner(), (Action)worker.get(), null, null, null, true);
								} else {
									dialog = new EventDialog(getOwner(), (Event)worker.get(), true);
								}
								dialog.setVisible(true);
							} catch(InterruptedException ex) {
								
							} catch(ExecutionException | ModelException ex) {
								Main.getInstance().showException(AlarmDialog.this, ex);
							} finally {
								// Removing the listener in finally runs whether or not opening the
								// dialog failed.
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
	 * After a yes/no confirmation, deletes every selected reminder in the background and removes
	 * the deleted ones from the list.
	 */
	private class DeleteAction extends MnemonicAction {
		
		public DeleteAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			String yes = Main.getInstance().translate("YES");
			String no = Main.getInstance().translate("NO");
			// Only an explicit "yes" confirms the deletion; closing the dialog cancels it
			if((JOptionPane.showOptionDialog(AlarmDialog.this,
					Main.getInstance().translate("REMINDER_DELETE_QUESTION"),
					Main.getInstance().translate("QUESTION_TITLE"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					new Object[]{yes, no},
					no))!=JOptionPane.YES_OPTION) {
				return;
			}
			// The selected reminders are read from the model on the event thread before the worker
			// starts; the background task sees only this copy.
			final List<Reminder> reminders = new ArrayList<Reminder>();
			int[] selected = reminderList.getSelectedIndices();
			for(int index : selected) {
				reminders.add((Reminder)reminderModel.getElementAt(index));
			}
			SwingWorker worker = new SwingWorker<List<Reminder>, Void>() {

				@Override
				protected List<Reminder> doInBackground() throws Exception {
					Reminder.delete(reminders);
					return reminders;
				}
				
			};
			worker.addPropertyChangeListener(new PropertyChangeListener() {

				public void propertyChange(PropertyChangeEvent evt) {
					if(evt.getPropertyName().equals("state")) {
						SwingWorker worker = (SwingWorker)evt.getSource();
						if(evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							busyUI.setLocked(true);
						} else if(evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							busyUI.setLocked(false);
							try {
								// On success the worker returns the same list it deleted, so each
								// of those reminders is taken out of the model.
								List<Reminder> reminders = (List<Reminder>)worker.get();
								for(Reminder r : reminders) {
									reminderModel.removeElement(r);
								}
							} catch(Exception ex) {
								// The message is chosen by the cause. A ModelException whose
								// message is "UNKNOWN_MSG" gets its own cause's message appended.
								// Any other ModelException message is used as a translation key.
								// Every other failure shows the translated unknown text followed
								// by the cause's message.
								String msg = null;
								if(ex.getCause()!=null && ex.getCause() instanceof ModelException) {
									ModelException me = (ModelException)ex.getCause();
									if(me.getMessage().equals("UNKNOWN_MSG")) {
										msg = Main.getInstance().translate("UNKNOWN_MSG")+":\n"+me.getCause().getMessage();
									} else {
										msg = Main.getInstance().translate(me.getMessage());
									}
								} else {
									msg = Main.getInstance().translate("UNKNOWN_MSG")+":\n"+ex.getCause().getMessage();
								}
								JOptionPane.showMessageDialog(
										AlarmDialog.this,
										msg,
										Main.getInstance().translate("ERROR_TITLE"),
										JOptionPane.ERROR_MESSAGE);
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
	 * Hides the dialog unless the busy layer is locked, so closing is ignored while any worker
	 * runs. Escape and Enter are both bound to it.
	 */
	private class CloseAction extends MnemonicAction {

		public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if(!busyUI.isLocked()) {
				setVisible(false);
			}
		}
		
	}

	/**
	 * These actions are built by field initializers, which run before the constructor body calls
	 * initComponents. Their labels are translated and they are given no keystroke.
	 */
	RescheduleAction rescheduleAction = new RescheduleAction(Main.getInstance().translate("REMINDER_RESCHEDULE"), IconBundle.getSmallIcon(IconType.ALARM), Main.getInstance().translate("REMINDER_RESCHEDULE_DESC"), null);
	EditAction editAction = new EditAction(Main.getInstance().translate("DETAILS"), IconBundle.getSmallIcon(IconType.EDIT), Main.getInstance().translate("REMINDER_DETAILS_DESC"), null);
	DeleteAction deleteAction = new DeleteAction(Main.getInstance().translate("DELETE"), IconBundle.getSmallIcon(IconType.DEL), Main.getInstance().translate("REMINDER_DELETE_DESC"), null);
	CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"), IconBundle.getSmallIcon(IconType.CLOSE), Main.getInstance().translate("CLOSE_DESC"), null);

	/**
	 * Stays null until initComponents runs; every worker listener and CloseAction use it
	 * afterwards.
	 */
	private BusyPainterUI busyUI = null;

	private JList reminderList = null;
	private DefaultListModel reminderModel = null;

	/**
	 * Builds a table layout with the list in a bordered panel filling the top row, a 5 px gap, and
	 * the button row at preferred height. Everything is wrapped in a JXLayer whose busyUI can lock
	 * the whole content.
	 */
	public void initComponents() {
		JPanel borderPanel = new JPanel(new TableLayout(
				new double[][]{
						{TableLayout.FILL},
						{TableLayout.FILL, 5, TableLayout.PREFERRED}}));
		borderPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JPanel listPanel = new JPanel(new TableLayout(
				new double[][]{
						{5, TableLayout.FILL, 5},
						{5, TableLayout.FILL, 5}}));
		listPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
		reminderModel = new DefaultListModel();
		reminderList = new JList(reminderModel);
		reminderList.setCellRenderer(new ReminderListCellRenderer());
		reminderList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// With no rows selected all three actions are disabled. With one row all three are
		// enabled. With several rows only delete is enabled, because reschedule and details work
		// on a single reminder.
		reminderList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events during a drag are skipped; the buttons update once the
				// selection settles.
				if(!e.getValueIsAdjusting()) {
					int count = reminderList.getSelectedIndices().length;
					if(count==0) {
						rescheduleAction.setEnabled(false);
						editAction.setEnabled(false);
						deleteAction.setEnabled(false);
					} else if (count==1) {
						rescheduleAction.setEnabled(true);
						editAction.setEnabled(true);
						deleteAction.setEnabled(true);
					} else {
						rescheduleAction.setEnabled(false);
						editAction.setEnabled(false);
						deleteAction.setEnabled(true);
					}
				}
			}
			
		});
		reminderList.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// A double-click calls the details action directly when a row is selected, as if
				// its button were pressed.
				if(e.getClickCount()==2 && !e.isConsumed() && reminderList.getSelectedValue()!=null) {
					editAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
				}
			}
			
		});
		listPanel.add(new JScrollPane(reminderList),"1,1,f,f");
		borderPanel.add(listPanel,"0,0,f,f");
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.X_AXIS));
		// The actions start disabled because the list starts empty with nothing selected.
		rescheduleAction.setEnabled(false);
		buttonPanel.add(new JButton(rescheduleAction));
		buttonPanel.add(Box.createHorizontalStrut(5));
		editAction.setEnabled(false);
		buttonPanel.add(new JButton(editAction));
		buttonPanel.add(Box.createHorizontalStrut(5));
		deleteAction.setEnabled(false);
		buttonPanel.add(new JButton(deleteAction));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(new JButton(closeAction));
		borderPanel.add(buttonPanel,"0,2,f,f");
		busyUI = new BusyPainterUI();
		busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		JXLayer<JComponent> layer = new JXLayer<JComponent>(borderPanel);
		layer.setUI(busyUI);
		setLayout(new BorderLayout());
		add(layer, BorderLayout.CENTER);
	}

	public AlarmDialog(Window owner) {
	    super(owner);
		setModalityType(Dialog.ModalityType.MODELESS);
		// Hiding rather than disposing keeps the dialog and its list so it can be shown again.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		Dimension dim = new Dimension(512,384);
		// Centres the 512×384 dialog on its owner. For an owner at x=100 with width 1024, x = 100
		// + (1024-512)/2 = 356.
		setLocation(owner.getBounds().x + (owner.getSize().width - dim.width)/2, owner.getBounds().y + (owner.getSize().height - dim.height)/2);
		setSize(dim);
		setIconImage(IconBundle.getSmallIcon(IconType.ALARM).getImage());
		// Must run before anything touches busyUI, reminderList or reminderModel, which it
		// creates.
		initComponents();
		KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		// Enter is bound to the close action as well, so it also hides the dialog.
		getRootPane().registerKeyboardAction(closeAction, saveKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		setTitle(Main.getInstance().translate("REMINDERS"));
	}
	
	/**
	 * The worker does no background work. Its only role is to pass through STARTED and DONE, so
	 * the model is updated on the event thread after the lock/unlock cycle.
	 */
	public void addReminders(List<Reminder> reminders) {
		SwingWorker worker = new SwingWorker() {

			@Override
			protected Object doInBackground() throws Exception {
				return null;
			}
			
		};
		worker.addPropertyChangeListener(new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {
				if(evt.getPropertyName().equals("state")) {
					SwingWorker worker = (SwingWorker)evt.getSource();
					if(evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
						busyUI.setLocked(true);
					} else if(evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
						busyUI.setLocked(false);
						for(Reminder r : reminders) {
							// Reminders already in the model, by equals, are skipped. New ones are
							// inserted at index 0, so adding [A, B] to an empty list shows B above
							// A.
							if(!reminderModel.contains(r)) {
								reminderModel.add(0, r);
							}
						}
						try {
							// get() on this empty task returns null; any exception is ignored, and
							// the finally block detaches the listener.
							worker.get();
						} catch(Exception e) {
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
