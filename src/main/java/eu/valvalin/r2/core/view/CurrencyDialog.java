/*
 * Modal dialog that creates a new Currency or edits an existing one from a name field and an ISO
 * code field. Save (the button or Enter) locks a BusyPainterUI layer over the content and runs the
 * model insert or update on a SwingWorker. The dialog listens to that worker's state changes: it
 * closes itself when the worker finishes cleanly, and on failure it unlocks and shows a translated
 * error. setCurrency switches the dialog from create mode to edit mode. Close (the button, Escape
 * or the window close) is refused while the layer is locked.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Currency;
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

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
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

public class CurrencyDialog extends JDialog implements PropertyChangeListener  {
	private static Log log = LogFactory.getLog(CurrencyDialog.class);
	
	/**
	 * Returned by the workers' toString(), so a listener receiving a worker's events can tell an
	 * insert from an update by comparing strings.
	 */
	public static final String INSERT_WORKER = "currencyInsertWorker";
	public static final String UPDATE_WORKER = "currencyUpdateWorker";
	
	/**
	 * Assigned in initComponents, which the constructor calls; the actions and propertyChange all
	 * dereference it. Its locked flag alone keeps Save and Close from running during a background
	 * save.
	 */
	private BusyPainterUI busyUI = null;
	
	/**
	 * Null makes SaveAction insert a new currency; a value set through setCurrency makes it update
	 * that instance instead.
	 */
	private Currency currency = null;
	
	private JTextField nameField = new JTextField(new LimitedPlainDocument(50), null, 50);
	private JTextField isoField = new JTextField(new LimitedPlainDocument(3), null, 3);
	
	/**
	 * Action to confirm the input data.
	 */
	class SaveAction extends MnemonicAction {
		public SaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		
		public void actionPerformed(ActionEvent e) {
			// Ignores repeated saves while a worker is in flight, for example Enter pressed twice
			// quickly.
			if (busyUI.isLocked()) {
				return;
			}
			if (currency == null) {
				SwingWorker insertWorker = new SwingWorker<Currency, Void>() {
					@Override
					protected Currency doInBackground() throws Exception {
						return Currency.insert(nameField.getText().trim(), isoField.getText().trim());
					}
					
					@Override
					public String toString() {
						return INSERT_WORKER;
					}
				};
				
				insertWorker.addPropertyChangeListener(CurrencyDialog.this);
				// Only inserts also notify the owner; the cast requires the owner window to
				// implement PropertyChangeListener, otherwise a ClassCastException is raised here
				// before the worker starts.
				insertWorker.addPropertyChangeListener((PropertyChangeListener)getOwner());
				// Locked before execute, so a second Save arriving before the worker reports
				// STARTED is already refused.
				busyUI.setLocked(true);
				insertWorker.execute();
			} else {
				SwingWorker<Void, Void> updateWorker = new SwingWorker<Void, Void>(){
					@Override
					protected Void doInBackground() throws Exception {
						currency.update(nameField.getText().trim(), isoField.getText().trim());
						return null;
					}
					
					@Override
					public String toString() {
						return UPDATE_WORKER;
					}
				};
				updateWorker.addPropertyChangeListener(CurrencyDialog.this);
				busyUI.setLocked(true);
				updateWorker.execute();
			}
		}
	}
	
	/**
	 * Action to cancel and close the dialog.
	 */
	class CloseAction extends MnemonicAction {
		public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		
		public void actionPerformed(ActionEvent e) {
			// Refused while the layer is locked, from the save until worker DONE, for the button,
			// Escape and the window close alike.
			if (!busyUI.isLocked()) {
				dispose();
			}
		}
	}
	
	/**
	 * Field initializers run after super(owner) and before the constructor body, so both actions
	 * exist when initComponents wraps them in buttons and when the key bindings are registered.
	 */
	SaveAction saveAction = new SaveAction(
			Main.getInstance().translate("SAVE"),
			IconBundle.getSmallIcon(IconType.SAVE),
			Main.getInstance().translate("SAVE_DESC"),
			null);
	CloseAction closeAction = new CloseAction(
			Main.getInstance().translate("CLOSE"),
			IconBundle.getSmallIcon(IconType.CLOSE),
			Main.getInstance().translate("CLOSE_DESC"),
			null);
	
	/***
	 * Initializes the dialog's components.
	 */
	public void initComponents() {
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(
				5, 5,
				5, 5));
		
		// Columns alternate gaps and cells: index 1 holds the name label, 3 the stretching name
		// field, 5 the ISO label and 7 the ISO field, on one content row at index 1. Constraints
		// read column, row, horizontal alignment, vertical alignment.
		double[][] size = {
				{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 10, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5},
				{5, TableLayout.PREFERRED, 5}};
		
		JPanel contentPanel = new JPanel(new TableLayout(size));
		contentPanel.setBorder(BorderFactory.createLineBorder(
				UIManager.getColor("TaskPane.borderColor")));
		
		JLabel nameLabel = new JLabel(
				"<html>" + Main.getInstance().translate("NAME") +
				"<em style=\"color: red\">*</em> :</html>");
		contentPanel.add(nameLabel, "1,1,r,c");
		contentPanel.add(nameField, "3,1,f,c");
		
		JLabel isoLabel = new JLabel(
				"<html>" + Main.getInstance().translate("CURRENCY_ISO") +
				"<em style=\"color: red\">*</em> :</html>");
		contentPanel.add(isoLabel, "5,1,r,c");
		contentPanel.add(isoField, "7,1,f,c");
		
		mainPanel.add(contentPanel, BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(
				5, 0, 0, 0));
		BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel,
				BoxLayout.X_AXIS);
		buttonPanel.setLayout(buttonPanelLayout);
		buttonPanel.add(new JButton(saveAction));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(new JButton(closeAction));
		
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		// The layer wraps the whole main panel, buttons included, so locking it blocks input to
		// fields and buttons alike and shows the wait cursor.
		busyUI = new BusyPainterUI();
		busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		JXLayer<JComponent> layer = new JXLayer<JComponent>(mainPanel);
		layer.setUI(busyUI);
		
		setLayout(new BorderLayout());
		add(layer, BorderLayout.CENTER);
	}
	
	/**
	 * Passing null keeps the fields and the create-mode title but still clears any currency set
	 * earlier, so the next Save inserts.
	 */
	public void setCurrency(Currency currency) {
		this.currency = currency;
		if (currency != null) {
			setTitle(Main.getInstance().translate("DIALOG_CURRENCY_EDIT") + " - " + currency.getName());
			nameField.setText(currency.getName());
			isoField.setText(currency.getIso());
		}
	}
	
	public CurrencyDialog(Window owner) {
		super(owner);
		
		this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		
		// Centres the dialog over the owner, which must be non-null. For an owner at x 100 that is
		// 800 wide, x = 100 + (800 - 360) / 2 = 320.
		Dimension dim = new Dimension(360, 220);
		setLocation(
				owner.getBounds().x + (owner.getSize().width - dim.width)/2,
				owner.getBounds().y + (owner.getSize().height - dim.height)/2);
		setSize(dim);
		
		setIconImage(IconBundle.getSmallIcon(IconType.CURRENCY).getImage());
		
		initComponents();
		
		/*
		 * Escape close accelerator
		 */
		KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// WHEN_IN_FOCUSED_WINDOW makes Escape and Enter work whichever child holds focus, the text
		// fields included.
		getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		/*
		 * Enter save accelerator
		 */
		KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		getRootPane().registerKeyboardAction(saveAction, saveKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		setTitle(Main.getInstance().translate("DIALOG_CURRENCY_NEW"));
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Routes the title-bar close through CloseAction so the same lock check applies.
				closeAction.actionPerformed(new ActionEvent(CurrencyDialog.this, ActionEvent.ACTION_PERFORMED, null));
			}
		});
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() instanceof SwingWorker &&
			evt.getPropertyName().equals("state")) {
			SwingWorker worker = (SwingWorker)evt.getSource();
			if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
				busyUI.setLocked(true);
			} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
				try {
					// get() rethrows a failure from doInBackground wrapped in an
					// ExecutionException, whose cause is the model's exception; reaching the next
					// line means the save succeeded.
					worker.get();
					// Must unlock before calling CloseAction, which refuses to dispose while
					// locked.
					busyUI.setLocked(false);
					closeAction.actionPerformed(
							new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
				} catch (Exception ex) {
					String msg = null;
					busyUI.setLocked(false);
					// A ModelException carries a translation key as its message. The key
					// UNKNOWN_MSG expects a nested cause, whose text is appended after a line
					// break. Any other exception gets the generic text plus its own message. The
					// dialog stays open so the user can correct the input and retry.
					if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
						ModelException me = (ModelException) ex.getCause();
						if (me.getMessage().equals("UNKNOWN_MSG")) {
							msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
						} else {
							msg = Main.getInstance().translate(me.getMessage());
						}
					} else {
						msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
					}
					JOptionPane.showMessageDialog(this, msg,
							Main.getInstance().translate("ERROR_TITLE"),
							JOptionPane.ERROR_MESSAGE);
				}
				// Detaches after DONE; each save creates and registers a fresh worker.
				worker.removePropertyChangeListener(this);
			}
		}
	}
}
