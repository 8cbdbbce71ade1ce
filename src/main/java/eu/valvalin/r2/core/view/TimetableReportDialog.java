/*
 * Shows a modal dialog where the user prints a timetable report, either for the events passed in
 * or for events loaded for a chosen date range, and then opens the filled report in a viewer. The
 * constructor stores the event list, filter values and range, sizes and centres the window, and
 * calls initComponents, which builds the radio choice, the date pickers and a busy overlay around
 * them. The view action checks the range. A SwingWorker then gathers events, builds translated
 * report parameters and fills the report while the overlay locks the dialog. When the worker
 * finishes, the lock is released, and either the dialog closes and the viewer is shown or the
 * error is reported.
 */
package eu.valvalin.r2.core.view;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Event;
import eu.valvalin.r2.core.model.EventComparator;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.view.JasperViewer;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.swingx.JXDatePicker;

public class TimetableReportDialog extends JDialog {

	/**
	 * Action commands of the two radio buttons; the view action reads the group's selected command
	 * to decide whether to reload events for the picked range.
	 */
	private static final String LISTED = "LISTED";
	private static final String PERIOD = "PERIOD";

	private BusyPainterUI busyUI = null;
	/**
	 * Events to report; starts as the list given to the constructor and is replaced on the worker
	 * thread by a fresh selection when the period option is chosen.
	 */
	private List<Event> events = null;
	/**
	 * Filter values kept only to pass to Event.select when events are reloaded for a picked
	 * period.
	 */
	private String type = null;
	private Employee employee = null;
	private boolean unattached = false;
	
	private JRadioButton listedButton = null;
	private JRadioButton periodButton = null;
	private ButtonGroup buttonGroup = null;

	private JXDatePicker fromPicker = null;
	private JXDatePicker toPicker = null;

	/**
	 * Range shown for the listed events and used in the report title; for a period report the
	 * worker overwrites both with the picker dates, so an empty picker leaves that bound out of
	 * the title.
	 */
	private Date from = null;
	private Date to = null;

	/**
	 * It formats from and to for the range label, so it must run after the constructor has stored
	 * them. It also creates busyUI, which CloseAction and setLocked read.
	 */
	public void initComponents() {
		
		JPanel contentPanel = new JPanel(new BorderLayout(5, 5));
		contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Columns alternate 5-pixel gaps with a radio column and a filling label column; the rows
		// hold, in order, the listed option, its date range, the period option and the pickers.
		double[][] mainSize = { 
				{ 5.0, TableLayout.PREFERRED, 5.0, TableLayout.FILL, 5.0 }, 
				{ 5.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 5.0 } 
		};
		JPanel mainPanel = new JPanel(new TableLayout(mainSize));
		mainPanel.setBorder(Main.LINE_BORDER);
		
		listedButton = new JRadioButton();
		listedButton.setActionCommand(LISTED);
		// The listed option starts selected, which is why both pickers below start disabled.
		listedButton.setSelected(true);
		buttonGroup = new ButtonGroup();
		buttonGroup.add(listedButton);
		mainPanel.add(listedButton, "1, 1, l, c");
		mainPanel.add(new JLabel(Main.getInstance().translate("LISTED_EVENTS")), "3, 1, l, c");
		
		mainPanel.add(new JLabel(String.format("%1$s - %2$s", Main.getInstance().getDateFormat().format(from), Main.getInstance().getDateFormat().format(to))), "3, 3, l, c");
		
		periodButton = new JRadioButton();
		periodButton.setActionCommand(PERIOD);
		periodButton.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Selecting the period option enables the pickers; because both buttons share one
				// group, picking the listed option deselects this one and disables them again.
				boolean enabled = (e.getStateChange() == ItemEvent.SELECTED);
				fromPicker.setEnabled(enabled);
				toPicker.setEnabled(enabled);
			}
		});
		buttonGroup.add(periodButton);
		mainPanel.add(periodButton, "1, 5, l, c");
		mainPanel.add(new JLabel(Main.getInstance().translate("PERIOD_EVENTS")), "3, 5, l, c");
		
		double[][] dateSize = { 
				{ TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED }, 
				{ TableLayout.PREFERRED } 
		};
		JPanel datePanel = new JPanel(new TableLayout(dateSize));
		fromPicker = new JXDatePicker();
		fromPicker.setEnabled(false);
		datePanel.add(fromPicker, "0, 0, l, c");
		datePanel.add(new JLabel("-"), "2, 0, l, c");
		toPicker = new JXDatePicker();
		toPicker.setEnabled(false);
		datePanel.add(toPicker, "4, 0, l, c");
		mainPanel.add(datePanel, "3, 7, l, c");
		
		// The overlay covers the whole form; setLocked toggles it so that input is blocked and the
		// wait cursor shows while a report is being filled.
		this.busyUI = new BusyPainterUI();
		busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		JXLayer<JComponent> layer = new JXLayer<JComponent>(mainPanel);
		layer.setUI(busyUI);

		contentPanel.add(layer, BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

		// add view button
		buttonPanel.add(new JButton(this.viewAction));

		// layout buttons to right side
		buttonPanel.add(Box.createHorizontalGlue());

		// add close button
		buttonPanel.add(new JButton(this.closeAction));

		contentPanel.add(buttonPanel, BorderLayout.PAGE_END);

		// add content panel to dialog
		this.setLayout(new BorderLayout());
		this.add(contentPanel, BorderLayout.CENTER);
	}
	
	class ViewAction extends AbstractAction {
		
		public ViewAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(SHORT_DESCRIPTION, desc);
			putValue(MNEMONIC_KEY, mnemonic);
			putValue(ACCELERATOR_KEY, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			
			// Only the period choice needs checks, since the listed choice reuses the events and
			// range given to the constructor.
			if (buttonGroup.getSelection().getActionCommand().equals(PERIOD)) {
				
				// A report is refused only when both dates are empty or the end comes before the
				// start; one empty bound is let through and just leaves that bound out of the
				// title.
				if (fromPicker.getDate() == null && toPicker.getDate() == null) {
					JOptionPane.showMessageDialog(TimetableReportDialog.this, Main.getInstance().translate("PERIOD_DATE_IS_EMPTY"), Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
					return;
				} else if (fromPicker.getDate() != null && toPicker.getDate() != null && toPicker.getDate().getTime() < fromPicker.getDate().getTime()) {
					JOptionPane.showMessageDialog(TimetableReportDialog.this, Main.getInstance().translate("PERIOD_DATE_INVALID"), Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				
			}
			
			final SwingWorker<JasperPrint, Void> worker = new SwingWorker<JasperPrint, Void>() {

				@Override
				protected JasperPrint doInBackground() throws Exception {
					
					// The selection test is repeated on the worker thread, and events, from and to
					// are reassigned before the title and the data are built from them.
					if (buttonGroup.getSelection().getActionCommand().equals(PERIOD)) {
						from = fromPicker.getDate();
						to = toPicker.getDate();
						events = Event.select(type, employee, unattached, from, to);
					}
					
					StringBuffer titleBuffer = new StringBuffer();
					titleBuffer.append(Main.getInstance().translate("REPORT_TIMETABLE_TITLE"));
					
					// Five or more M letters give the full month name, so with both bounds the
					// title reads: the translated title, FROM, the start as day, month name and
					// four-digit year, then TO and the end, each separated by single spaces.
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMMM yyyy");
					if (from != null) {
						titleBuffer.append(' ');
						titleBuffer.append(Main.getInstance().translate("FROM"));
						titleBuffer.append(' ');
						titleBuffer.append(dateFormat.format(from));
					}
					if (to != null) {
						titleBuffer.append(' ');
						titleBuffer.append(Main.getInstance().translate("TO"));
						titleBuffer.append(' ');
						titleBuffer.append(dateFormat.format(to));
					}

					// prepare report parameters
					final Map parameters = new HashMap();
					parameters.put("title", titleBuffer.toString());
					parameters.put("pageLabel", Main.getInstance().translate("PAGE"));
					parameters.put("generator", Main.getInstance().translate("GENERATOR"));
					parameters.put("generated", Main.getInstance().translate("GENERATED"));
					parameters.put("authorLabel", Main.getInstance().translate("EVENT_AUTHOR"));
					parameters.put("employeeLabel", Main.getInstance().translate("EVENT_EMPLOYEE"));
					parameters.put("titleLabel", Main.getInstance().translate("EVENT_TITLE"));
					parameters.put("descriptionLabel", Main.getInstance().translate("EVENT_DESCRIPTION"));
					parameters.put("descriptionLabel", Main.getInstance().translate("EVENT_DESCRIPTION"));
					parameters.put("typeLabel", Main.getInstance().translate("EVENT_TYPE"));
					parameters.put("typeMeetingLabel", Main.getInstance().translate("EVENT_TYPE_MEETING"));
					parameters.put("typeTrialLabel", Main.getInstance().translate("EVENT_TYPE_TRIAL"));
					parameters.put("typeOtherLabel", Main.getInstance().translate("EVENT_TYPE_OTHER"));
					parameters.put("caseLabel", Main.getInstance().translate("EVENT_CASE"));
					parameters.put("personLabel", Main.getInstance().translate("EVENT_PERSON"));
					parameters.put("institutionLabel", Main.getInstance().translate("EVENT_INSTITUTION"));
					parameters.put("fromLabel", Main.getInstance().translate("EVENT_FROM"));
					parameters.put("toLabel", Main.getInstance().translate("EVENT_TO"));
					
					try {
						// When the licence holder has no CN, or its CN is not Trial, its O value
						// becomes the licensee; otherwise the translated trial text is used. Any
						// exception leaves the licensee parameter unset, and the report still
						// fills.
						LicenseManager lm = new LicenseManager(new LicenseParam());
						LicenseContent lc = lm.verify();
						Properties p = Main.principalToProperties(lc.getHolder());
						parameters.put("licensee", (!p.containsKey("CN") || !p.get("CN").equals("Trial")) ? p.get("O") : Main.getInstance().translate("TRIAL_VERSION"));
					} catch (Exception e) {
						
					}

					// split events into report rows and sort them
					final List<Event> data = new ArrayList<Event>();
					// Each event contributes every row returned by its explode method, and the
					// combined rows are sorted with EventComparator before filling.
					for (Event event : events) {
						data.addAll(event.explode());
					}
					Collections.sort(data, new EventComparator());
					// The report file is looked up relative to the package of Main, and the stream
					// is closed once filling returns or throws. A fill error ends the worker with
					// an exception that get later rethrows.
					try (InputStream in = Main.class.getResourceAsStream("core/report/timetable.jrprint")) {
						return JasperFillManager.fillReport(in, parameters,
								new JRBeanCollectionDataSource(data));
					}
				}

			};
			worker.addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Only state changes matter: STARTED arrives when the worker begins, and DONE
					// arrives after doInBackground returns or throws.
					if (evt.getPropertyName().equals("state")) {
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							// let user know that the task started
							setLocked(true);
						} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							// let user know that the task ended
							setLocked(false);
							
							// get thrown exceptions
							try {
                                // Unlocking comes first because CloseAction refuses to dispose
                                // while the overlay is locked. get returns the filled report or
                                // wraps the worker's exception in an ExecutionException.
                                JasperPrint jasperPrint = worker.get();
								
								// execute report
								JasperViewer viewer = new JasperViewer(jasperPrint, false);
								// The viewer is built with exit-on-close false, so closing it
								// leaves the application running; this dialog is closed before the
								// viewer is made visible.
								viewer.setTitle(Main.getInstance().translate("REPORT_CASES_TITLE"));
								viewer.setIconImage(IconBundle.getSmallIcon(IconType.REPORT).getImage());

								// close main dialog
								closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));

								// show viewer
								viewer.setVisible(true);
							} catch (InterruptedException e) {
								// do nothing
							} catch (ExecutionException ex) {
								// Failures from event selection or report filling arrive wrapped
								// in an ExecutionException and are shown against this dialog,
								// which then stays open for another try.
								Main.getInstance().showException(TimetableReportDialog.this, ex);
							}
							
						}
					}
				}
			});

			worker.execute();			
		}
	}
	
	class CloseAction extends MnemonicAction {

		public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Ignored while a report is being filled; this also covers ESC and the window close
			// button, since both route here.
			if (!busyUI.isLocked())
				dispose();
		}
		
	}

	/**
	 * Field initialisers run before the constructor body, so both actions exist by the time the
	 * constructor registers ESC and initComponents builds the buttons. The view action uses P as
	 * its mnemonic and has no accelerator.
	 */
	@SuppressWarnings("serial")
	private ViewAction viewAction = new ViewAction(Main.getInstance().translate("VIEW").substring(1), 
			IconBundle.getSmallIcon(IconType.VIEW), 
			Main.getInstance().translate("REPORT_VIEW_DESC"), 
			KeyEvent.VK_P, null);
	
	@SuppressWarnings("serial")
	private CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"), 
			IconBundle.getSmallIcon(IconType.CLOSE), 
			Main.getInstance().translate("CLOSE_DESC"), 
			null);

	/**
	 * Set locked state
	 */
	public void setLocked(boolean locked) {
		// The overlay is locked and both actions are disabled together, so neither another report
		// nor a close can start while a worker runs.
		busyUI.setLocked(locked);
		this.closeAction.setEnabled(!locked);
		this.viewAction.setEnabled(!locked);
	}

	public boolean isLocked() {
		return busyUI.isLocked();
	}

	public TimetableReportDialog(Window owner, List<Event> events, String type, Employee employee, boolean unattached, Date from, Date to) {
		super(owner);
		this.events = events;
		this.type = type;
		this.employee = employee;
		this.unattached = unattached;
		this.from = from;
		this.to = to;
		
		setModalityType(ModalityType.APPLICATION_MODAL);
		// The window's close button does nothing by itself; windowClosing below forwards it to
		// closeAction, which refuses while a fill is running.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		Dimension dim = new Dimension(320, 200);
		// Centres the fixed 320 by 200 size on the owner: an owner at x 0 that is 1000 wide gives
		// x = (1000 - 320) / 2 = 340, and an owner narrower than 320 gives a position left of it.
		this.setLocation(this.getOwner().getBounds().x + (this.getOwner().getSize().width - dim.width) / 2, this.getOwner().getBounds().y
				+ (this.getOwner().getSize().height - dim.height) / 2);
		this.setSize(dim);

		// press ESC to close
		KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		this.getRootPane().registerKeyboardAction(this.closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

		this.setTitle(Main.getInstance().translate("REPORT_CONFIG"));
		this.setIconImage(IconBundle.getSmallIcon(IconType.REPORT).getImage());

		initComponents();

		this.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				closeAction.actionPerformed(new ActionEvent(TimetableReportDialog.this, ActionEvent.ACTION_PERFORMED, null));
			}

			@Override
			public void windowOpened(WindowEvent e) {
			}

		});
	}

}
