/*
 * Builds a modal Swing dialog that adds a new due to a customer or edits an existing one, covering
 * amount, currency, date, title and comment. The constructor lays out the form through
 * initComponents, loads every currency into the combo and preselects the employee's default
 * currency; callers then use setDue and setEditable to choose new, edit or view mode. Saving runs
 * on a SwingWorker that stores the amount as integer cents through the customer or due model and
 * then closes the dialog, or shows a translated error. The lock on busyUI is the shared "save in
 * progress" flag: closing is refused while it is set. initComponents must run before setEditable,
 * which dereferences saveButton.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Currency;
import eu.valvalin.r2.core.model.Customer;
import eu.valvalin.r2.core.model.Due;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.document.LimitedPlainDocument;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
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
import org.jdesktop.swingx.JXDatePicker;

public class DueDialog extends OperationDialog {

	/**
	 * New dues are created on this customer when no due has been set; assigned once in the
	 * constructor.
	 */
	private Customer customer = null;

	/**
	 * Null means insert mode; after a successful insert it holds the created due, so any later
	 * save updates it instead of inserting again.
	 */
	private Due due = null;

	private static Log log = LogFactory.getLog(DueDialog.class);

	/**
	 * Created in initComponents; its locked state blocks both the save and the close actions.
	 */
	private BusyPainterUI busyUI = null;

	/**
	 * Locale-dependent format shared with amountField; initComponents fixes it to exactly two
	 * fraction digits.
	 */
	private NumberFormat amountFormat = NumberFormat.getInstance();

	private JFormattedTextField amountField = new JFormattedTextField(amountFormat);

	private DefaultComboBoxModel currencyModel = new DefaultComboBoxModel();

	private JComboBox currencyCombo = new JComboBox(currencyModel);

	private JXDatePicker datePicker = new JXDatePicker(new java.util.Date());

	/**
	 * The document limits the title to 255 characters.
	 */
	private JTextField titleField = new JTextField(new LimitedPlainDocument(255), null, 50);

	private JTextArea commentArea = new JTextArea(5, 10);

	private JButton saveButton = null;

	/**
	 * Action to save the form
	 */
	class SaveAction extends MnemonicAction {
		/**
		 * Constructor
		 * 
		 * @param String
		 *            text
		 * @param ImageIcon
		 *            icon
		 * @param String
		 *            desc
		 * @param KeyStroke
		 *            keyStroke
		 */
		public SaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/**
		 * Saves the form
		 */
		public void actionPerformed(ActionEvent e) {
			// Enter is bound to this action as well, so this guard also stops keyboard saves in
			// view mode and repeated saves while one is running.
			if (!DueDialog.this.isEditable() || busyUI.isLocked()) {
				return;
			}

			SwingWorker saveWorker = new SwingWorker<Due, Void>() {
				protected Due doInBackground() throws Exception {
					// Converts the decimal amount to integer cents, for example 12.345 → 1234.5 →
					// Math.round → 1235; the value may be an Integer (the initial 0) or another
					// Number, hence the Number cast.
					int amount = (int) Math.round(((Number) amountField.getValue()).doubleValue() * 100);
					if (due == null) {
						fireInsertStartedEvent();
						// Stored in the field, so the dialog switches to update mode for any later
						// save.
						due = customer.addDue(amount, (Currency) currencyCombo.getSelectedItem(), datePicker.getDate(), titleField.getText(),
								commentArea.getText());
						fireInsertDoneEvent(due);
					} else {
						fireUpdateStartedEvent();
						due.update(amount, (Currency) currencyCombo.getSelectedItem(), datePicker.getDate(), titleField.getText(),
								commentArea.getText());
						fireUpdateDoneEvent(due);
					}

					return due;
				}
			};
			saveWorker.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					// Only worker state changes matter; progress events are ignored.
					if (evt.getPropertyName().equals("state")) {
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							// Re-locking is harmless, since execute is preceded by setLocked(true)
							// below.
							busyUI.setLocked(true);
						} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							try {
								SwingWorker worker = (SwingWorker) evt.getSource();
								// get rethrows any exception from doInBackground wrapped in an
								// ExecutionException, so getCause below is the model's original
								// exception.
								worker.get();
								busyUI.setLocked(false);
								// The unlock must come first, because CloseAction refuses to
								// dispose while the layer is locked.
								closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, null));
							} catch (Exception ex) {
								busyUI.setLocked(false);
								String msg = null;
								// ModelException messages are translation keys; the generic
								// "UNKNOWN_MSG" key gets the underlying cause's message appended
								// so the user sees the real reason.
								if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
									ModelException me = (ModelException) ex.getCause();
									if (me.getMessage().equals("UNKNOWN_MSG")) {
										msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
									} else {
										msg = Main.getInstance().translate(me.getMessage());
									}
								} else {
									// Any other failure is reported as unknown, with the wrapped
									// exception's message appended.
									msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getCause().getMessage();
								}
								JOptionPane.showMessageDialog(DueDialog.this, msg, Main.getInstance().translate("ERROR_TITLE"),
										JOptionPane.ERROR_MESSAGE);
							} finally {
								SwingWorker worker = (SwingWorker) evt.getSource();
								// Removed in finally so the listener is detached whether the save
								// succeeded or failed.
								worker.removePropertyChangeListener(this);
							}
						}
					}
				}
			});
			// Locked before execute rather than waiting for the STARTED event, so a second Enter
			// press in between is already ignored by the guard above.
			busyUI.setLocked(true);
			saveWorker.execute();
		}
	}

	/**
	 * Action to close the window
	 */
	class CloseAction extends MnemonicAction {
		/**
		 * Constructor
		 * 
		 * @param String
		 *            text
		 * @param ImageIcon
		 *            icon
		 * @param String
		 *            desc
		 * @param KeyStroke
		 *            keyStroke
		 */
		public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/**
		 * Closes the window
		 */
		public void actionPerformed(ActionEvent e) {
			// While a save is running, Escape, the window close button and the Close button all do
			// nothing.
			if (!busyUI.isLocked()) {
				dispose();
			}
		}
	}

	/**
	 * Both actions are built in field initializers, which run before the constructor body, so they
	 * exist when initComponents creates the buttons.
	 */
	SaveAction saveAction = new SaveAction(Main.getInstance().translate("SAVE"), IconBundle.getSmallIcon(IconType.SAVE), Main.getInstance()
			.translate("SAVE_DESC"), null);

	CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"), IconBundle.getSmallIcon(IconType.CLOSE), Main.getInstance()
			.translate("CLOSE_DESC"), null);

	/**
	 * Sets the due to be displayed (null means the dialog is used to add a new due)
	 * 
	 * @param Due
	 *            due
	 * @return void
	 */
	public void setDue(Due due) {
		this.due = due;

		if (this.due != null) {
			// The window title uses the due's title, or its formatted date when the title is null
			// or empty.
			String t = Main.getInstance().translate("DIALOG_DUE_EDIT") + ": ";
			if (this.due.getTitle() != null && !this.due.getTitle().isEmpty()) {
				t += this.due.getTitle();
			} else {
				t += Main.getInstance().getTimestampFormat().format(this.due.getDate());
			}
			setTitle(t);

			// The stored amount is in cents; dividing by 100.0 keeps the fraction, for example
			// 1235 → 12.35.
			amountField.setValue(due.getAmount() / 100.0);
			currencyCombo.setSelectedItem(due.getCurrency());
			datePicker.setDate(due.getDate());
			titleField.setText(due.getTitle());
			commentArea.setText(due.getComment());
		} else {
			setTitle(Main.getInstance().translate("DIALOG_DUE_NEW"));
		}
	}

	/**
	 * Sets whether this component is editable
	 * 
	 * @param boolean editable
	 * @return void
	 */
	public void setEditable(boolean editable) {
		// Requires initComponents to have run, since saveButton is dereferenced below.
		super.setEditable(editable);

		amountField.setEditable(editable);
		currencyCombo.setEnabled(editable);
		datePicker.setEditable(editable);
		titleField.setEditable(editable);
		commentArea.setEditable(editable);
		// The save button is hidden rather than disabled; SaveAction's isEditable check separately
		// blocks the Enter key binding.
		saveButton.setVisible(editable);

		if (due != null) {
			// The title is rebuilt because edit and view modes use different translation keys.
			String t = Main.getInstance().translate(isEditable() ? "DIALOG_DUE_EDIT" : "DIALOG_DUE_VIEW") + ": ";
			if (due.getTitle() != null && !due.getTitle().isEmpty()) {
				t += due.getTitle();
			} else {
				t += Main.getInstance().getTimestampFormat().format(due.getDate());
			}
			setTitle(t);
		} else {
			this.setTitle(Main.getInstance().translate("DIALOG_DUE_NEW"));
		}
	}

	/**
	 * Initializes the components
	 * 
	 * @return void
	 */
	public void initComponents() {
		// The outer grid has one column; its rows hold the form (filling the space), a 5-pixel gap
		// and the button bar at its preferred height.
		JPanel borderPanel = new JPanel(new TableLayout(new double[][] { { TableLayout.FILL }, { TableLayout.FILL, 5, TableLayout.PREFERRED } }));
		borderPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// Main panel
		JPanel mainPanel = new JPanel(new TableLayout(new double[][] {
				{ 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5 },
				{ 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5 } }));
		// The main panel alternates label and field columns with 5-pixel gaps; its rows hold
		// amount/date, title, and a comment area that fills the remaining height.
		mainPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));

		// Amount
		JLabel amountLabel = new JLabel("<html>" + Main.getInstance().translate("DUE_AMOUNT") + "<em style=\"color: red\">*</em> :</html>");

		// Constraint strings read "column,row,horizontal,vertical"; four numbers, as in "3,3,7,3",
		// span a range of cells.
		mainPanel.add(amountLabel, "1,1,r,c");
		JPanel amountPanel = new JPanel(new TableLayout(new double[][] { { TableLayout.FILL, 3, TableLayout.PREFERRED }, { TableLayout.PREFERRED } }));
		// Setting both fraction limits shows 5 as "5.00" and rounds longer input to two places in
		// the display.
		amountFormat.setMaximumFractionDigits(2);
		amountFormat.setMinimumFractionDigits(2);
		// A starting value of 0 means the Number cast in the save never sees null when the user
		// enters no amount.
		amountField.setValue(0);
		amountField.setHorizontalAlignment(JTextField.RIGHT);
		amountPanel.add(amountField, "0,0,f,c");
		// The combo shows each currency's ISO code instead of its toString text.
		currencyCombo.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value != null) {
					label.setText(((Currency) value).getIso());
				}
				return label;
			}
		});
		amountPanel.add(currencyCombo, "2,0,f,c");
		mainPanel.add(amountPanel, "3,1,f,c");

		// Date
		JLabel dateLabel = new JLabel("<html>" + Main.getInstance().translate("DUE_DATE") + "<em style=\"color: red\">*</em> :</html>");

		mainPanel.add(dateLabel, "5,1,r,c");
		mainPanel.add(datePicker, "7,1,f,c");

		// Title
		JLabel titleLabel = new JLabel(Main.getInstance().translate("TITLE") + ":");

		mainPanel.add(titleLabel, "1,3,r,c");
		mainPanel.add(titleField, "3,3,7,3");

		// Comment
		JLabel commentLabel = new JLabel(Main.getInstance().translate("COMMENT") + ":");
		mainPanel.add(commentLabel, "1,5,r,t");
		commentArea.setWrapStyleWord(true);
		commentArea.setLineWrap(true);
		mainPanel.add(new JScrollPane(commentArea), "3,5,7,5");

		borderPanel.add(mainPanel, "0,0,f,f");

		// Button panel
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		saveButton = new JButton(saveAction);
		buttonPanel.add(saveButton);
		// The glue pushes Save to the left edge and Close to the right edge.
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(new JButton(closeAction));

		borderPanel.add(buttonPanel, "0,2,f,f");

		// The layer wraps the whole content, so locking it shows a wait cursor over the form and
		// buttons during a save.
		busyUI = new BusyPainterUI();
		busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		JXLayer<JComponent> layer = new JXLayer<JComponent>(borderPanel);
		layer.setUI(busyUI);

		setLayout(new BorderLayout());
		add(layer, BorderLayout.CENTER);
	}

	/**
	 * Constructor
	 * 
	 * @param Window
	 *            owner
	 * @param Customer
	 *            customer
	 */
	public DueDialog(Window owner, Customer customer) {
		super(owner);

		this.customer = customer;

		// DO_NOTHING_ON_CLOSE routes the window close button through the WindowAdapter below, so
		// the busy lock is respected.
		setModalityType(ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		Dimension dim = new Dimension(640, 384);
		// Centres the dialog over its owner; for example, an owner at x=100 with width 1040 gives
		// 100 + (1040 − 640) / 2 = 300.
		setLocation(owner.getBounds().x + (owner.getSize().width - dim.width) / 2, owner.getBounds().y + (owner.getSize().height - dim.height) / 2);
		setSize(dim);
		setIconImage(IconBundle.getSmallIcon(IconType.CURRENCY).getImage());

		initComponents();

		KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

		KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		// Both keystrokes are registered on the root pane for the whole window, so they work
		// whichever field has focus.
		getRootPane().registerKeyboardAction(saveAction, saveKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

		setTitle(Main.getInstance().translate("DIALOG_DUE_NEW"));

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeAction.actionPerformed(new ActionEvent(DueDialog.this, ActionEvent.ACTION_FIRST, null));
			}
		});

		// Fills the combo box models
		try {
			List<Currency> currencies = Currency.selectAll("iso");
			for (Currency c : currencies) {
				// DefaultComboBoxModel selects the first element added, so the first currency is
				// preselected unless a default is found below.
				currencyModel.addElement(c);
			}

			// Selects the default currency by default
			Properties p = Main.getInstance().getSession().getEmployee().getProperties();
			if (p != null) {
				// The stored default is compared with Currency.toString, not with the ISO code the
				// renderer shows; an empty setting skips the search.
				String currencyString = p.getProperty("app.setting.default.currency", "");
				if (!currencyString.isEmpty()) {
					Currency currency = null;
					boolean found = false;
					int i = 0;
					// A linear scan that stops at the first match; if nothing matches, the earlier
					// selection stays.
					while (!found && i < currencyCombo.getItemCount()) {
						currency = (Currency) currencyCombo.getItemAt(i);
						found = currencyString.equals(currency.toString());
						if (!found) {
							i++;
						}
					}
					if (found) {
						currencyCombo.setSelectedIndex(i);
					}
				}
			}
		} catch (ModelException e1) {
			// Load failures are logged and shown with the exception message used as a translation
			// key; the dialog is still built, possibly with no currencies.
			log.error(e1.getMessage(), e1);
			JOptionPane.showMessageDialog(owner, Main.getInstance().translate(e1.getMessage()), Main.getInstance().translate("ERROR_TITLE"),
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
