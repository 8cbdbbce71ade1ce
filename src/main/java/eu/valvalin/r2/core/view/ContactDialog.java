/*
 * Shows a modal form for creating, editing or viewing one contact, with seven text fields laid out
 * in a table above a save button, an optional send button and a close button. Saving runs on a
 * SwingWorker. It validates the two names, then builds a standalone contact, asks the host to add
 * one, or updates the edited contact, firing start and done events around the change. A busy layer
 * is locked from the moment save is pressed until the worker finishes. Because the close action
 * refuses to dispose while locked, a successful save unlocks first and then closes. setContact
 * chooses between insert and update mode, and setEditable switches view mode on or off.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Contact;
import eu.valvalin.r2.core.model.IHasContact;
import eu.valvalin.r2.core.model.ModelAction;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.document.LimitedPlainDocument;
import eu.valvalin.r2.core.view.document.MobileDocument;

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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;

/**
 * A dialog for contact creation/edition thanks to a contact form.
 */
public class ContactDialog extends OperationDialog {

	/**
	 * Owner of a new contact. When it is null, a new contact is built on its own; otherwise the
	 * host's addContact creates it. It is not used when updating.
	 */
	private IHasContact host = null;
	
	private Log log = LogFactory.getLog(ContactDialog.class);

	/**
	 * Created in initComponents, which the constructor calls. The save and close actions read its
	 * lock state, so neither may run before that.
	 */
	private BusyPainterUI busyUI = null;
	
	/** 
	 * Contact edited. 
	 */
	private Contact contact = null;

	/**
	 * The third JTextField argument is the column count and only sets the preferred width. Each
	 * document is given its own number, and the mobile field uses a MobileDocument instead.
	 */
	private JTextField firstNameField = new JTextField(new LimitedPlainDocument(30), null, 20);
	private JTextField lastNameField = new JTextField(new LimitedPlainDocument(30), null, 20);

	private JTextField concernField = new JTextField(new LimitedPlainDocument(50), null, 30);
	private JTextField positionField = new JTextField(new LimitedPlainDocument(50), null, 30);
	private JTextField phoneField = new JTextField(new LimitedPlainDocument(50), null, 30);
	private JTextField mobileField = new JTextField(new MobileDocument(20), null, 20);
	private JTextField emailField = new JTextField(new LimitedPlainDocument(255), null, 30);

	/** Action for contact validation. */
	class SaveAction extends MnemonicAction {

		public SaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/**
		 * Runs on the event thread. It builds a worker, attaches a state listener that unlocks and
		 * then closes or reports the error, locks the layer and starts the worker.
		 */
		public void actionPerformed(ActionEvent evt) {
			
			// No action on view mode!
			if (!isEditable()) {
				return;
			}

			// No action while a save is already running.
			if (busyUI.isLocked()) {
				return;
			}

			// The worker returns the saved contact. Any exception thrown in doInBackground,
			// including one from Contact.validate, is not seen here but resurfaces through get()
			// in the listener below.
			SwingWorker<Contact, Void> worker = new SwingWorker<Contact, Void>() {

				@Override
				protected Contact doInBackground() throws Exception {

					// Validation.
					Contact.validate(firstNameField.getText(), lastNameField.getText());

					// A null contact means insert mode, reached by setContact(null) or by never
					// calling setContact. The new contact is stored in the field, so the dialog
					// holds a non-null contact once the creating call returns.
					if (contact == null) {
						fireInsertStartedEvent();
						
						// Insert a standalone Contact.
						if (host == null) {
							// Every value is trimmed before it is stored, while the validation
							// above is given the untrimmed names.
							contact = new Contact(firstNameField.getText().trim(), 
												  lastNameField.getText().trim(), 
												  concernField.getText().trim(), 
												  positionField.getText().trim(), 
												  phoneField.getText().trim(),
												  mobileField.getText().trim(), 
												  emailField.getText().trim());
							
							// Only this standalone branch sets a model action; the host branch
							// below sets none on the contact it gets back.
							contact.setModelAction(ModelAction.INSERT);
						}
						// Insert a Contact linked to an IHasContact object.
						else {
							contact = host.addContact(firstNameField.getText().trim(), 
								  				 	  lastNameField.getText().trim(), 
								  				 	  concernField.getText().trim(), 
								  				 	  positionField.getText().trim(), 
								  				 	  phoneField.getText().trim(),
								  				 	  mobileField.getText().trim(), 
								  				 	  emailField.getText().trim());
						}

						fireInsertDoneEvent(contact);
					} else {
						// Update mode changes the existing contact in place with the trimmed
						// values, between the update started and done events.
						fireUpdateStartedEvent();

						// Update Contact.
						contact.update(firstNameField.getText().trim(), 
									   lastNameField.getText().trim(), 
									   concernField.getText().trim(), 
									   positionField.getText().trim(), 
									   phoneField.getText().trim(),
									   mobileField.getText().trim(), 
									   emailField.getText().trim());

						fireUpdateDoneEvent(contact);
					}

					return contact;
				}
			};

			worker.addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Only the worker's state changes are handled; other bound properties such as
					// progress are ignored.
					if (evt.getPropertyName().equals("state")) {
						SwingWorker worker = (SwingWorker) evt.getSource();

						if (evt.getNewValue().equals(javax.swing.SwingWorker.StateValue.STARTED)) {
							busyUI.setLocked(true);
						} else if (evt.getNewValue().equals(javax.swing.SwingWorker.StateValue.DONE)) {
							// Unlocking must come before the close call below, because CloseAction
							// disposes only when the layer is not locked. With the order swapped,
							// a successful save would leave the dialog open.
							busyUI.setLocked(false);

							try {
								// Retrieve return value to trigger any exception that may have occurred
								worker.get();
								closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
							} catch (Exception ex) {
								// SwingWorker.get wraps a failure of doInBackground in an
								// ExecutionException, so the model's exception is its cause. A
								// ModelException's message is used as a translation key: a message
								// K shows the translation of K. Any other exception shows the
								// translated UNKNOWN_MSG followed by its raw message.
								String msg = null;
								if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
									ModelException me = (ModelException) ex.getCause();
									if (me.getMessage().equals("UNKNOWN_MSG")) {
										msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getMessage();
									} else {
										msg = Main.getInstance().translate(me.getMessage());
									}
								} else {
									msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
								}
								
								// On failure the dialog stays open with the entered values, so the
								// user can correct them and save again.
								JOptionPane.showMessageDialog(ContactDialog.this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);	
							} finally {
								// Runs on success and failure alike, so the listener handles DONE
								// for this worker once and is then detached.
								worker.removePropertyChangeListener(this);
							}
						}
					}
				}

			});

			// Locking here, and not only on STARTED, blocks a second Enter or click between this
			// call and the worker actually starting, since the lock check above returns early.
			busyUI.setLocked(true);
			worker.execute();
		}
	}

	/** Action used to send an email. */
	private class SendAction extends MnemonicAction {

		public SendAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Opens a mail dialog owned by the main frame with the raw, untrimmed email text. It
			// makes no editable check, so it also works in view mode.
			MailDialog mailDialog = new MailDialog(Main.getInstance().getMainFrame(), emailField.getText(), null, 0);
			mailDialog.setVisible(true);
		}
	}

	/** Action for dialog close. */
	class CloseAction extends MnemonicAction {

		public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		public void actionPerformed(ActionEvent evt) {
			// While a save runs, the close button, Escape and the window's close event all arrive
			// here, and none of them dispose the dialog.
			if (!busyUI.isLocked()) {
				dispose();
			}
		}
	}

	/**
	 * Instance fields are initialised before the constructor body, so these actions exist when
	 * initComponents builds the buttons and when the keys are bound.
	 */
	SaveAction saveAction = new SaveAction(Main.getInstance().translate("SAVE"), IconBundle.getSmallIcon(IconType.SAVE), Main.getInstance().translate("SAVE_DESC"), null);
	CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"), IconBundle.getSmallIcon(IconType.CLOSE), Main.getInstance().translate("CLOSE_DESC"), null);

	SendAction sendAction = new SendAction(Main.getInstance().translate("SEND"), IconBundle.getSmallIcon(IconType.MAIL), Main.getInstance().translate("SEND_DESC"), null);

	/** Button used for contact validation. */
	JButton saveButton = null;

	/**
	 * Must run before setEditable or any action, because it creates saveButton and busyUI.
	 */
	public void initComponents() {

		/* Content panel */
		JPanel mainPanel = new JPanel(new BorderLayout());

		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// Columns are margin, label, gap, field and margin. Rows alternate 5-pixel gaps with seven
		// preferred-height rows, so widgets sit in the odd rows 1 to 13. The constraint "1,1,r,c"
		// means column 1, row 1, right-aligned and vertically centred.
		double[][] sizes = {
				{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5}, // Columns
				{5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5} }; // Rows
		JPanel contentPanel = new JPanel(new TableLayout(sizes));
		contentPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));

		// The red asterisk marks the two names that are passed to Contact.validate.
		JLabel firstNameLabel = new JLabel("<html>" + Main.getInstance().translate("FIRST_NAME") + "<em style=\"color: red\">*</em> :</html>");
		contentPanel.add(firstNameLabel, "1,1,r,c");
		contentPanel.add(firstNameField, "3,1,f,c");
		
		JLabel lastNameLabel = new JLabel("<html>" + Main.getInstance().translate("LAST_NAME") + "<em style=\"color: red\">*</em> :</html>");
		contentPanel.add(lastNameLabel, "1,3,r,c");
		contentPanel.add(lastNameField, "3,3,f,c");

		JLabel phoneLabel = new JLabel("<html>" + Main.getInstance().translate("PHONE") + ":</html>");
		contentPanel.add(phoneLabel, "1,5,r,c");
		contentPanel.add(phoneField, "3,5,f,c");

		JLabel mobileLabel = new JLabel("<html>" + Main.getInstance().translate("MOBILE") + ":</html>");
		contentPanel.add(mobileLabel, "1,7,r,c");
		contentPanel.add(mobileField, "3,7,f,c");
		
		JLabel positionLabel = new JLabel("<html>" + Main.getInstance().translate("POSITION") + ":</html>");
		contentPanel.add(positionLabel, "1,9,r,c");
		contentPanel.add(positionField, "3,9,f,c");
		
		JLabel emailLabel = new JLabel("<html>" + Main.getInstance().translate("EMAIL") + ":</html>");
		contentPanel.add(emailLabel, "1,11,r,c");
		contentPanel.add(emailField, "3,11,f,c");
		
		JLabel concernLabel = new JLabel("<html>" + Main.getInstance().translate("CONTACT_CONCERN") + ":</html>");
		contentPanel.add(concernLabel, "1,13,r,c");
		contentPanel.add(concernField, "3,13,f,c");

		mainPanel.add(contentPanel, BorderLayout.CENTER);

		/* Buttons panel */
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

		BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
		buttonPanel.setLayout(buttonPanelLayout);

		// Contact create/edit button
		saveButton = new JButton(saveAction);
		buttonPanel.add(saveButton);
		
		// Email sending only on Windows
		if (Main.getInstance().isWindows()) {
			buttonPanel.add(Box.createHorizontalStrut(5));
			// Email send
			buttonPanel.add(new JButton(sendAction));
		}

		// Glue pushes the close button to the right edge, away from save.
		buttonPanel.add(Box.createHorizontalGlue());

		// Dialog close button
		buttonPanel.add(new JButton(closeAction));

		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		// Layer for locking while treating
		busyUI = new BusyPainterUI();
		busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		// The layer wraps the whole main panel, so while locked it covers fields and buttons alike
		// and shows the wait cursor.
		JXLayer<JComponent> layer = new JXLayer<JComponent>(mainPanel);
		layer.setUI(busyUI);

		setLayout(new BorderLayout());
		add(layer, BorderLayout.CENTER);
	}

	/**
	 * Set the contact to edit.
	 * @param contact
	 */
	public void setContact(Contact contact) {
		// A non-null contact has its values copied into the fields with an edit title. Null
		// switches to insert mode, clearing every field and restoring the new-contact title.
		this.contact = contact;
		
		if (this.contact != null) {
			setTitle(Main.getInstance().translate("DIALOG_CONTACT_EDIT") + " - " + contact.getFirstName() + " " + contact.getLastName());

			firstNameField.setText(contact.getFirstName());
			lastNameField.setText(contact.getLastName());

			concernField.setText(contact.getConcern());
			positionField.setText(contact.getPosition());
			phoneField.setText(contact.getPhone());
			mobileField.setText(contact.getMobile());
			emailField.setText(contact.getEmail());
		} else {
			setTitle(Main.getInstance().translate("DIALOG_CONTACT_NEW"));

			firstNameField.setText(null);
			lastNameField.setText(null);

			concernField.setText(null);
			positionField.setText(null);
			phoneField.setText(null);
			mobileField.setText(null);
			emailField.setText(null);
		}
	}

	/** Set the edit or view dialog mode. */
	@Override
	public void setEditable(boolean editable) {
		// saveButton is created in initComponents, so this may only be called after construction.
		super.setEditable(editable);

		firstNameField.setEditable(editable);
		lastNameField.setEditable(editable);
		concernField.setEditable(editable);
		positionField.setEditable(editable);
		phoneField.setEditable(editable);
		mobileField.setEditable(editable);
		emailField.setEditable(editable);

		// In view mode the save button is hidden, and the Enter binding still reaches SaveAction,
		// which returns early on isEditable().
		saveButton.setVisible(editable);

		if (editable) {
			setTitle(contact != null ? Main.getInstance().translate("DIALOG_CONTACT_EDIT")+ " - " + contact.getFirstName() + " " + contact.getLastName() : Main.getInstance().translate("DIALOG_CONTACT_NEW"));
		} else {
			// With no contact the title stays the new-contact text in both modes.
			setTitle(contact != null ? Main.getInstance().translate("DIALOG_CONTACT_VIEW")+ " - " + contact.getFirstName() + " " + contact.getLastName() : Main.getInstance().translate("DIALOG_CONTACT_NEW"));
		}
	}

	/**
	 * Constructor.
	 * @param owner
	 * @param host
	 */
	public ContactDialog(Window owner, IHasContact host) {
		super(owner);
		
		this.host = host;
		
		// Application modality blocks input to the application's other windows while the dialog is
		// open.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		
		// Location and size
		Dimension dim = new Dimension(400, 400);
		// Centres a 400 by 400 dialog over owner, which must not be null. For an owner at x 100
		// with width 1000, x = 100 + (1000 - 400) / 2 = 400.
		setLocation(owner.getBounds().x + (owner.getSize().width - dim.width) / 2, owner.getBounds().y + (owner.getSize().height - dim.height) / 2);
		setSize(dim);

		setIconImage(IconBundle.getSmallIcon(IconType.PERSONAL).getImage());

		// UI
		initComponents();
		
		// Bind escape key
		KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0);
		// WHEN_IN_FOCUSED_WINDOW lets Escape and Enter act while any field in the dialog has
		// focus.
		getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		// Bind enter key
		KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER, 0);
		getRootPane().registerKeyboardAction(saveAction, saveKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Default title for insert mode; setContact or setEditable replace it.
		setTitle(Main.getInstance().translate("DIALOG_CONTACT_NEW"));

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e){
				// Routes the window's close event through the same lock check as the close button.
				closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
			}
		});
	}

}
