/*
 * A modal dialog that lets the user change a reminder's type, date and lead time, and saves the
 * change off the event thread. The constructor sizes the dialog, centres it over its owner, builds
 * the layout through initComponents, then copies the reminder's values into the panel through
 * setReminder. Save runs the reschedule in a SwingWorker while a busy layer locks the content.
 * When the worker finishes, the dialog closes on success or shows a translated error. Close
 * requests, including the window's close box, are ignored while the layer is locked, and busyUI
 * must exist before either action runs.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Reminder;
import eu.valvalin.r2.core.model.exception.ModelException;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;

/**
 * The Class RescheduleDialog.
 */
public class RescheduleDialog extends OperationDialog {

	/** The log. */
	private static Log log = LogFactory.getLog(RescheduleDialog.class);

	/** The busy ui. */
	private BusyPainterUI busyUI = null;

	/** The reminder. */
	private Reminder reminder = null;

	/** The reminder panel. */

	private ReminderPanel reminderPanel = new ReminderPanel();


	/**
	 * The Class SaveAction.
	 */
	class SaveAction extends MnemonicAction {

		/**
		 * Instantiates a new save action.
		 *
		 * @param text
		 *            the text
		 * @param icon
		 *            the icon
		 * @param desc
		 *            the desc
		 * @param keyStroke
		 *            the key stroke
		 */
		public SaveAction(String text, ImageIcon icon, String desc,
				KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
		 * )
		 */
		public void actionPerformed(ActionEvent e) {
			 // Swing Worker
			final SwingWorker<Reminder, Void> saveWorker = new SwingWorker<Reminder, Void>() {

				@Override
				protected Reminder doInBackground() throws Exception {
					fireUpdateStartedEvent();
					// Runs on the worker thread with the panel's current values, so the update
					// events fired around it are also sent off the event dispatch thread.
					reminder.reschedule(reminderPanel.getType(), reminderPanel.getDate(), reminderPanel.getBefore(), false, false, true);
					fireUpdateDoneEvent(reminder);
					return reminder;
				}

			};

			saveWorker.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					// Only state transitions matter here; progress and other bound property
					// changes are ignored.
					if (evt.getPropertyName().equals("state")) {
						SwingWorker<?, ?> worker = (SwingWorker<?, ?>) evt.getSource();
						 if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							 // Locking blocks input to the whole content and shows the wait cursor
							 // set in initComponents.
							 busyUI.setLocked(true);
							 // Send insert started event
							 fireInsertStartedEvent();
						 }
						 else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
						        // The lock must be released before closeAction runs, because
						        // closeAction disposes nothing while busyUI is locked.
						        busyUI.setLocked(false);
						        try {
						        	// get() rethrows any failure from doInBackground wrapped in an
						        	// ExecutionException, so the catch below inspects its cause,
						        	// and closing happens only on success.
						        	worker.get();
						        	closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
								} catch (Exception ex) {
									String msg = null;
									// A ModelException message is used as a translation key. The
									// special key UNKNOWN_MSG also appends the message of the
									// exception it wraps.
									if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
										ModelException me = (ModelException) ex.getCause();
										if (me.getMessage().equals("UNKNOWN_MSG")) {
											msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
										} else {
											msg = Main.getInstance().translate(me.getMessage());
										}
									} else {
										// Any other failure shows the generic text followed by the
										// raw exception message.
										msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
									}
									JOptionPane.showMessageDialog(RescheduleDialog.this,
											msg,
											Main.getInstance().translate("ERROR_TITLE"),
											JOptionPane.ERROR_MESSAGE);
								} finally {
									// A SwingWorker runs only once, so the listener detaches
									// itself once DONE has been handled.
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
	 * The Class CloseAction.
	 */
	class CloseAction extends MnemonicAction {

		/**
		 * Instantiates a new close action.
		 *
		 * @param text
		 *            the text
		 * @param icon
		 *            the icon
		 * @param desc
		 *            the desc
		 * @param keyStroke
		 *            the key stroke
		 */
		public CloseAction(String text, ImageIcon icon, String desc,
				KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
		 * )
		 */
		public void actionPerformed(ActionEvent e) {
			// Keeps the dialog open while a save is in progress.
			if (!busyUI.isLocked()) {
				dispose();
			}
		}

	}

	/** The save action. */
	SaveAction saveAction = new SaveAction(
			Main.getInstance().translate("SAVE"), 
			IconBundle.getSmallIcon(IconType.SAVE),
			Main.getInstance().translate("SAVE_DESC"), null);

	/** The close action. */
	CloseAction closeAction = new CloseAction(
			Main.getInstance().translate("CLOSE"), 
			IconBundle.getSmallIcon(IconType.CLOSE),
			Main.getInstance().translate("CLOSE_DESC"), null);

	/**
	 * Inits the components.
	 */
	public void initComponents() {

		// In TableLayout, -1 means fill and -2 means preferred size. This gives one stretching
		// column and three rows: content that takes the spare height, a 5-pixel gap, and the
		// button row at its preferred height.
		JPanel borderPanel = new JPanel(new TableLayout(new double[][] {
				{ -1 },
				{ -1, 5, -2 } }));
		borderPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// A 5-pixel margin surrounds the single stretching cell.
		JPanel mainPanel = new JPanel(new TableLayout(new double[][] { { 5, -1, 5 },
				{ 5, -1, 5 } }));
		mainPanel.setBorder(BorderFactory.createLineBorder(UIManager
				.getColor("TaskPane.borderColor")));

		reminderPanel.setSelected(true);
		// Places the reminder panel in the centre cell, filled in both directions.
		mainPanel.add(reminderPanel, "1,1,f,f");

		borderPanel.add(mainPanel, "0,0,f,f");

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

		// Add save button
		buttonPanel.add(new JButton(saveAction));

		// The glue pushes Save to the left edge and Close to the right.
		buttonPanel.add(Box.createHorizontalGlue());

		// Add close button
		buttonPanel.add(new JButton(closeAction));

		borderPanel.add(buttonPanel, "0,2,f,f");

		// Busy UI
		busyUI = new BusyPainterUI();
		busyUI.setLockedCursor(Cursor
				.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Wrapping the whole border panel lets busyUI paint over both the reminder panel and the
		// buttons and block their input together.
		JXLayer<JComponent> layer = new JXLayer<JComponent>(borderPanel);
		layer.setUI(busyUI);

		setLayout(new BorderLayout());
		add(layer, BorderLayout.CENTER);

	}

	/**
	 * Sets the reminder.
	 *
	 * @param reminder
	 *            the new reminder
	 */
	public void setReminder(Reminder reminder) {
		// The save worker reads this field, so it must be set before Save can run. A null reminder
		// fails at the getType call below.
		this.reminder = reminder;

		// Fill reminder panel
		reminderPanel.setSelectedVisible(false);
		reminderPanel.setType(reminder.getType());
		reminderPanel.setDate(reminder.getDate());
		reminderPanel.setBefore(reminder.getBefore());
	}

	/**
	 * Instantiates a new reschedule dialog.
	 *
	 * @param owner
	 *            the owner
	 * @param reminder
	 *            the reminder
	 */
	public RescheduleDialog(Window owner, Reminder reminder) {
		super(owner);

		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		// Closing from the window frame is routed through windowClosing to closeAction, so the
		// busy-lock check also applies there.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// Set dialog size & location
		Dimension dim = new Dimension(350, 145);
		// Centered to parent frame
		setLocation(owner.getBounds().x
				+ (owner.getSize().width - dim.width) / 2, owner.getBounds().y
				+ (owner.getSize().height - dim.height) / 2);
		// Set size
		setSize(dim);

		// Set dialog icon
		setIconImage(IconBundle.getSmallIcon(IconType.ALARM).getImage());

		// Creates busyUI and the buttons bound to saveAction and closeAction.
		initComponents();

		setTitle(Main.getInstance().translate("RESCHEDULE_EDIT"));

		// Fill panel
		setReminder(reminder);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Delegates to closeAction rather than disposing directly, so a locked dialog
				// stays open.
				closeAction.actionPerformed(new ActionEvent(
						RescheduleDialog.this, ActionEvent.ACTION_PERFORMED, null));
			}
		});

	}


}
