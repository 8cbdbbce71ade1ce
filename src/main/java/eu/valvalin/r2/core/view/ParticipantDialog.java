/*
 * Modal Swing dialog for creating or editing one participant of a case. The constructor builds the
 * form, fills the type, province and country choices and applies the user's default city, province
 * and country settings. setParticipant then switches between new mode (null) and edit mode, and
 * setEditable toggles read-only viewing. Saving runs on a SwingWorker that either adds a
 * participant to the case or updates the current one. While it runs, a shared busy layer stays
 * locked so neither save nor close can run again until the worker finishes. On success the dialog
 * closes itself; on failure a translated error message is shown and the form stays open.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Case;
import eu.valvalin.r2.core.model.Country;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Participant;
import eu.valvalin.r2.core.model.ParticipantType;
import eu.valvalin.r2.core.model.Province;
import eu.valvalin.r2.core.model.Setting;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.document.LimitedPlainDocument;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;

public class ParticipantDialog extends OperationDialog {
	/**
	 * Case that receives new participants; set once by the constructor.
	 */
	private Case caze = null;
	/**
	 * Null means the next save inserts; after a successful insert it holds the new participant, so
	 * a later save on the same dialog would update it instead.
	 */
	private Participant participant = null;
	private static Log log = LogFactory.getLog(ParticipantDialog.class);
	/**
	 * Created in initComponents; its lock flag is the busy state checked by both actions, so
	 * neither action may run before initComponents.
	 */
	private BusyPainterUI busyUI = null;
	
	private JTextArea nameArea = new JTextArea(new LimitedPlainDocument(255), null, 2, 10);
	private DefaultComboBoxModel typeModel = new DefaultComboBoxModel();
	private JComboBox typeCombo = new JComboBox(typeModel);
	private JTextField phoneField = new JTextField(new LimitedPlainDocument(50), null, 10);
	private JTextField emailField = new JTextField(new LimitedPlainDocument(255), null, 10);
	private JTextField streetField = new JTextField(new LimitedPlainDocument(50), null, 20);
	private JTextField numberField = new JTextField(new LimitedPlainDocument(10), null, 5);
	private JTextField aptField = new JTextField(new LimitedPlainDocument(10), null, 5);
	private JTextField zipField = new JTextField(new LimitedPlainDocument(20), null, 5);
	private JTextField cityField = new JTextField(new LimitedPlainDocument(50), null, 20);
	private DefaultComboBoxModel provinceModel = new DefaultComboBoxModel();
	private JComboBox provinceCombo = new JComboBox(provinceModel);
	private DefaultComboBoxModel countryModel = new DefaultComboBoxModel();
	private JComboBox countryCombo = new JComboBox(countryModel);
	private JTextArea commentArea = new JTextArea(5, 10);
	private JButton saveButton = null;
	
	
	/**
	 * Saves the form in the background; ignored when the dialog is read-only or a save is already
	 * running, so repeated Enter presses cannot start a second worker.
	 */
	class SaveAction extends MnemonicAction {
		public SaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!isEditable() || busyUI.isLocked())
				return;
			
			// Runs off the event thread; every text value is trimmed before being passed on, so a
			// name of only spaces arrives as an empty string.
			SwingWorker<Participant, Void> saveWorker = new SwingWorker<Participant, Void>() {
				@Override
				protected Participant doInBackground() throws Exception {
					// Insert or update is chosen by whether a participant is set; assigning the
					// result switches this dialog to update mode for the same form.
					if (participant == null) {
						fireInsertStartedEvent();
						participant = caze.addParticipant(
								nameArea.getText().trim(),
								phoneField.getText().trim(),
								emailField.getText().trim(),
								typeCombo.getSelectedItem(),
								streetField.getText().trim(),
								numberField.getText().trim(),
								aptField.getText().trim(),
								zipField.getText().trim(),
								cityField.getText().trim(),
								provinceCombo.getSelectedItem(),
								countryCombo.getSelectedItem(),
								commentArea.getText().trim());
						fireInsertDoneEvent(participant);
					} else {
						fireUpdateStartedEvent();
						participant.update(
								nameArea.getText().trim(),
								phoneField.getText().trim(),
								emailField.getText().trim(),
								typeCombo.getSelectedItem(),
								streetField.getText().trim(),
								numberField.getText().trim(),
								aptField.getText().trim(),
								zipField.getText().trim(),
								cityField.getText().trim(),
								provinceCombo.getSelectedItem(),
								countryCombo.getSelectedItem(),
								commentArea.getText().trim());
						fireUpdateDoneEvent(participant);
					}
					
					return participant;
				}
			};
			
			saveWorker.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Only the state property matters: STARTED relocks the layer (already locked
					// before execute) and DONE unlocks it and either closes or reports.
					if (evt.getPropertyName().equals("state")) {
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							busyUI.setLocked(true);
						} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							try {
								@SuppressWarnings("unchecked")
								SwingWorker<Participant, Void> worker = (SwingWorker<Participant, Void>)evt.getSource();
								// get rethrows any exception from doInBackground wrapped in an
								// ExecutionException, which is why the handler below inspects
								// getCause.
								worker.get();
								// Unlocking must come first, because closeAction disposes only
								// when the layer is not locked.
								busyUI.setLocked(false);
								closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
								return;
							} catch (Exception ex) {
								busyUI.setLocked(false);
								
								String msg = null;
								
								// A ModelException whose message is UNKNOWN_MSG carries the real
								// error as its own cause, and that cause's message is appended to
								// the translated text; any other ModelException message is used as
								// a translation key. Other failures show the generic text plus the
								// cause's message.
								if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
									ModelException me = (ModelException)ex.getCause();
									if (me.getMessage().equals("UNKNOWN_MSG"))
										msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
									else
										msg = Main.getInstance().translate(me.getMessage());
								} else
									msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getCause().getMessage();
								
								JOptionPane.showMessageDialog(ParticipantDialog.this, msg,
										Main.getInstance().translate("ERROR_TITLE"),
										JOptionPane.ERROR_MESSAGE);
							} finally {
								// Runs after both the early return and the error path, so the
								// listener is detached once the worker is done.
								@SuppressWarnings("unchecked")
								SwingWorker<Participant, Void> worker = (SwingWorker<Participant, Void>)evt.getSource();
								worker.removePropertyChangeListener(this);
							}
						}
					}
				}
			});
			
			// Locking here, not only on STARTED, closes the gap between execute and the state
			// change during which a second save could pass the isLocked check.
			busyUI.setLocked(true);
			saveWorker.execute();
		}
		
	}
	
	/**
	 * Disposes only when no save is running; Escape, the window close box and a successful save
	 * all route here.
	 */
	class CloseAction extends MnemonicAction {
		public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!busyUI.isLocked())
				dispose();
		}
		
	}
	
	/**
	 * Both actions are initialized with the fields, before the constructor body, so the window
	 * listener and key bindings there can refer to them.
	 */
	SaveAction saveAction = new SaveAction(Main.getInstance().translate("SAVE"),
			IconBundle.getSmallIcon(IconType.SAVE),
			Main.getInstance().translate("SAVE_DESC"), null);
	
	CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"),
			IconBundle.getSmallIcon(IconType.CLOSE),
			Main.getInstance().translate("CLOSE_DESC"), null);
	
	/**
	 * Null puts the form into new mode and clears every field, so calling it with null after
	 * construction also drops the city, province and country defaults the constructor applied.
	 */
	public void setParticipant(Participant participant) {
		this.participant = participant;
			
		if (this.participant != null) {
			String t = Main.getInstance().translate("DIALOG_PARTICIPANT_EDIT") + ": " + this.participant.getName();
			setTitle(t);
			nameArea.setText(this.participant.getName());
			phoneField.setText(this.participant.getPhone());
			emailField.setText(this.participant.getEmail());
			// Because the type combo is editable, a value that is not in the model is still
			// selected and shown.
			typeCombo.setSelectedItem(this.participant.getType());
			streetField.setText(this.participant.getStreet());
			numberField.setText(this.participant.getNumber());
			aptField.setText(this.participant.getApt());
			zipField.setText(this.participant.getZip());
			cityField.setText(this.participant.getCity());
			provinceCombo.setSelectedItem(this.participant.getProvince());
			countryCombo.setSelectedItem(this.participant.getCountry());
			commentArea.setText(this.participant.getComment());
		} else {
			setTitle(Main.getInstance().translate("DIALOG_PARTICIPANT_NEW"));
			nameArea.setText(null);
			phoneField.setText(null);
			emailField.setText(null);
			typeCombo.setSelectedItem(null);
			streetField.setText(null);
			numberField.setText(null);
			aptField.setText(null);
			zipField.setText(null);
			cityField.setText(null);
			provinceCombo.setSelectedItem(null);
			countryCombo.setSelectedItem(null);
			commentArea.setText(null);
		}
	}
	
	/**
	 * Combos are disabled rather than made read-only, the save button is hidden and the title is
	 * rebuilt from the mode: an existing participant shown read-only gets the view title followed
	 * by its name. saveButton is created in initComponents, so this must not be called before it.
	 */
	@Override
	public void setEditable(boolean editable) {
		super.setEditable(editable);
		
		nameArea.setEditable(editable);
		phoneField.setEditable(editable);
		emailField.setEditable(editable);
		typeCombo.setEnabled(editable);
		streetField.setEditable(editable);
		numberField.setEditable(editable);
		aptField.setEditable(editable);
		zipField.setEditable(editable);
		cityField.setEditable(editable);
		provinceCombo.setEnabled(editable);
		countryCombo.setEnabled(editable);
		commentArea.setEditable(editable);
		
		saveButton.setVisible(editable);
		
		setTitle(participant != null ?
			Main.getInstance().translate(editable ? "DIALOG_PARTICIPANT_EDIT" : "DIALOG_PARTICIPANT_VIEW") + ": " + participant.getName() :
			Main.getInstance().translate("DIALOG_PARTICIPANT_NEW"));
	}
	
	public void initComponents() {
		// In TableLayout, -1 fills the remaining space and -2 uses the preferred size; the
		// identity, address, comment and button rows are separated by 5-pixel gaps, and only the
		// comment row stretches.
		JPanel borderPanel = new JPanel(new TableLayout(new double[][] {{-1},{-2,5,-2,5,-1,5,-2}}));
		borderPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		/**
		 * Identity part
		 */
		JPanel firstPanel = new JPanel(new TableLayout(new double[][] {
				{5, -2, 5, -1, 10, -2, 5, -1, 5},
				{5, -2, 5, -2, 5, -2, 5}
		}));
		firstPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
		//Name
		JLabel nameLabel = new JLabel("<html>" + Main.getInstance().translate("NAME") + "<em style=\"color: red;\">*</em> :</html>");
		nameArea.setWrapStyleWord(true);
		nameArea.setLineWrap(true);
		// Constraints read column, row, then horizontal and vertical alignment. The columns are
		// margin, label, gap, field, wider gap, label, gap, field, margin, so each row holds two
		// label and field pairs and the name area spans columns 3 to 7.
		firstPanel.add(nameLabel, "1,1,r,t");
		firstPanel.add(new JScrollPane(nameArea), "3,1,7,1");
		//Phone
		JLabel phoneLabel = new JLabel(Main.getInstance().translate("PHONE") + ":");
		firstPanel.add(phoneLabel, "1,3,r,c");
		firstPanel.add(phoneField, "3,3,f,c");
		//Email
		JLabel emailLabel = new JLabel(Main.getInstance().translate("EMAIL") + ":");
		firstPanel.add(emailLabel, "5,3,r,c");
		firstPanel.add(emailField, "7,3,f,c");
		//Type
		JLabel typeLabel = new JLabel(Main.getInstance().translate("PARTICIPANT_TYPE") + ":");
		firstPanel.add(typeLabel, "1,5,r,c");
		// Editable, so the user can type a value that is not in the loaded list.
		typeCombo.setEditable(true);
		firstPanel.add(typeCombo, "3,5,f,c");
		borderPanel.add(firstPanel, "0,0,f,f");
		
		/**
		 * Address part
		 */
		JPanel secondPanel = new JPanel(new TableLayout(new double[][] {
				{5, -2, 5, -1, 10, -2, 5, -1, 5},
				{5, -2, 5, -2, 5, -2, 5}
		}));
		secondPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
		//Street
		JLabel streetLabel = new JLabel(Main.getInstance().translate("ADDRESS_STREET") + ":");
		secondPanel.add(streetLabel, "1,1,r,c");
		secondPanel.add(streetField, "3,1,f,c");
		
		//Number / apt
		JLabel numberLabel = new JLabel(Main.getInstance().translate("ADDRESS_NUMBER") + ":");
		secondPanel.add(numberLabel, "5,1,r,c");
		// Number and apartment share the right-hand field cell, split into two filling columns
		// around the apartment label.
		JPanel numberPanel = new JPanel(new TableLayout(new double[][]{
				{-1, 2, -2, 2,-1},
				{-2}
		}));
		numberPanel.add(numberField, "0,0,f,c");
		JLabel aptLabel = new JLabel(Main.getInstance().translate("ADDRESS_APT"));
		numberPanel.add(aptLabel, "2,0,c,c");
		numberPanel.add(aptField, "4,0,f,c");
		secondPanel.add(numberPanel, "7,1,f,c");
		
		//Zip
		JLabel zipLabel = new JLabel(Main.getInstance().translate("ADDRESS_ZIP") + ":");
		secondPanel.add(zipLabel, "1,3,r,c");
		secondPanel.add(zipField, "3,3,f,c");

		//City
		JLabel cityLabel = new JLabel(Main.getInstance().translate("ADDRESS_CITY") + ":");
		secondPanel.add(cityLabel, "5,3,r,c");
		secondPanel.add(cityField, "7,3,f,c");
		
		//Province
		JLabel provinceLabel = new JLabel(Main.getInstance().translate("ADDRESS_PROVINCE") + ":");
		secondPanel.add(provinceLabel, "1,5,r,c");
		provinceCombo.setEditable(true);
		// This null entry is added before the constructor loads the provinces, so the model's
		// first element is null and DefaultComboBoxModel does not auto-select the first real
		// province; the combo starts empty unless a default is set.
		provinceCombo.addItem(null);
		secondPanel.add(provinceCombo, "3,5,f,c");

		//Country
		JLabel countryLabel = new JLabel(Main.getInstance().translate("ADDRESS_COUNTRY") + ":");
		secondPanel.add(countryLabel, "5,5,r,c");
		countryCombo.setEditable(true);
		// Same null entry as for provinces, so no country is preselected by the model.
		countryCombo.addItem(null);
		secondPanel.add(countryCombo, "7,5,f,c");
		borderPanel.add(secondPanel, "0,2,f,f");
		
		/**
		 * Comment part
		 */
		JPanel thirdPanel = new JPanel(new TableLayout(new double[][] {
				{5, -2, 5, -1, 5},
				{5, -1, 5}
		}));
		thirdPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
		JLabel commentLabel = new JLabel(Main.getInstance().translate("COMMENT") + ":");
		thirdPanel.add(commentLabel, "1,1,r,t");
		commentArea.setWrapStyleWord(true);
		commentArea.setLineWrap(true);
		thirdPanel.add(new JScrollPane(commentArea), "3,1,f,f");
		borderPanel.add(thirdPanel, "0,4,f,f");
		
		/**
		 * Buttons part
		 */
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		saveButton =  new JButton(saveAction);
		buttonPanel.add(saveButton);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(new JButton(closeAction));
		borderPanel.add(buttonPanel, "0,6,f,f");
		
		// The layer wraps the whole form, so the busy UI covers fields and buttons alike; the wait
		// cursor is set as its locked cursor.
		busyUI = new BusyPainterUI();
		busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		JXLayer<JComponent> layer = new JXLayer<JComponent>(borderPanel);
		layer.setUI(busyUI);
		setLayout(new BorderLayout());
		add(layer, BorderLayout.CENTER);
	}
	
	/**
	 * Declares ModelException because the loading calls below are not caught and their failures
	 * reach the caller.
	 */
	public ParticipantDialog(Window owner, Case caze) throws ModelException {
		super(owner);
		this.caze = caze;
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		// The frame's close box is routed by the window listener below through closeAction, so the
		// dialog cannot close while a save runs.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		Dimension dim = new Dimension(512,480);
		// Centers on the owner: an owner of 1024 by 768 at 0,0 places the 512 by 480 dialog at
		// 256,144.
		setLocation(owner.getBounds().x + (owner.getSize().width - dim.width)/2, owner.getBounds().y + (owner.getSize().height - dim.height)/2);
		setSize(dim);
		setIconImage(IconBundle.getSmallIcon(IconType.PERSON).getImage());
		
		// Must run before the models are filled below, because the null entries for province and
		// country have to be added first.
		initComponents();
		
		KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// Escape closes and Enter saves from anywhere in the window, through the same action
		// objects as the buttons.
		getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		getRootPane().registerKeyboardAction(saveAction, saveKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		setTitle(Main.getInstance().translate("DIALOG_PARTICIPANT_NEW"));
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closeAction.actionPerformed(new ActionEvent(ParticipantDialog.this, ActionEvent.ACTION_PERFORMED, null));
			}
		});
		
		// The session's employee supplies per-user defaults; a missing setting leaves the matching
		// field empty.
		Employee user = Main.getInstance().getSession().getEmployee();
		
		List<Province> provinces = Province.selectAll();
		for (Province p : provinces)
			provinceModel.addElement(p);
		Setting defaultProvince = user.getSetting("app.setting.default.province");
		// The stored setting value is selected directly; since the combo is editable it is shown
		// even when it is not one of the loaded provinces.
		if (defaultProvince != null)
			provinceCombo.setSelectedItem(defaultProvince.getValue());
		
		List<Country> countries = Country.selectAll();
		for (Country c : countries)
			countryModel.addElement(c);
		Setting defaultCountry = user.getSetting("app.setting.default.country");
		if (defaultCountry != null)
			countryCombo.setSelectedItem(defaultCountry.getValue());
		
		List<ParticipantType> tpes = ParticipantType.selectAll();
		for (ParticipantType t : tpes)
			typeModel.addElement(t);
		// The type model has no null entry, so adding the first type auto-selected it; this clears
		// that selection.
		typeCombo.setSelectedItem(null);
		
		// The default city is plain text; setParticipant overwrites it for an existing participant
		// and clears it for a new one.
		Setting defaultCity = user.getSetting("app.setting.default.city");
		if (defaultCity != null)
			cityField.setText(defaultCity.getValue());
	}
}
