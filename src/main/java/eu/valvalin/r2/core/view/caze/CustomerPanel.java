/*
 * Shows the customers of a case in a sorted table, with tabs below for the selected customer's
 * details as HTML, their plenipotentiaries and, for employees holding a finance privilege, their
 * dues and payments with a running total. Table selection listeners call the setSelected* methods,
 * which fire property changes on the panel; the panel listens to itself and in propertyChange
 * enables actions, rebuilds the details pane and reloads the tab tables. Actions open the
 * project's dialogs or run case and customer changes on SwingWorker threads, locking a frame while
 * they run and updating the table models when they finish. initComponents must run before
 * setEditable, because setEditable uses buttons that initComponents creates.
 */
package eu.valvalin.r2.core.view.caze;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Customer;
import eu.valvalin.r2.core.model.Due;
import eu.valvalin.r2.core.model.Model;
import eu.valvalin.r2.core.model.Payment;
import eu.valvalin.r2.core.model.Person;
import eu.valvalin.r2.core.model.Plenipotentiary;
import eu.valvalin.r2.core.model.Privilege;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.operation.OperationEvent;
import eu.valvalin.r2.core.operation.OperationListener;
import eu.valvalin.r2.core.operation.OperationState;
import eu.valvalin.r2.core.operation.OperationType;
import eu.valvalin.r2.core.view.CaseFrame;
import eu.valvalin.r2.core.view.DueDialog;
import eu.valvalin.r2.core.view.MnemonicAction;
import eu.valvalin.r2.core.view.ModelTableModel2;
import eu.valvalin.r2.core.view.OperationDialog;
import eu.valvalin.r2.core.view.PaymentDialog;
import eu.valvalin.r2.core.view.PersonDialog;
import eu.valvalin.r2.core.view.PersonSelectDialog;
import eu.valvalin.r2.core.view.PlenipotentiaryDialog;
import eu.valvalin.r2.core.view.renderer.CurrencyTableRenderer;
import eu.valvalin.r2.core.view.renderer.DateTableRenderer;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.SortOrder;

/**
 * Registered as a listener on itself in the constructor, and on whichever customer,
 * plenipotentiary and charge are currently selected; propertyChange acts only on events whose
 * source is the panel itself.
 */
public class CustomerPanel extends JPanel implements PropertyChangeListener {

	/**
	 * Property names fired by the setters below and matched in propertyChange; a listener outside
	 * the panel can subscribe to them to follow the selection or the editable flag.
	 */
	public static final String SELECTED_CUSTOMER = "SELECTED_CUSTOMER";
	public static final String SELECTED_PLENIPOTENTIARY = "SELECTED_PLENIPOTENTIARY";
	public static final String SELECTED_CHARGE = "SELECTED_CHARGE";
	public static final String EDITABLE = "EDITABLE";

	/**
	 * Backing rows of the customer table. The table is sorted, so a row number taken from the
	 * table must go through convertRowIndexToModel before it indexes this model.
	 */
	private ModelTableModel2<Customer> customerModel = null;
	private JXTable customerTable = null;
	/**
	 * Changed only through setSelectedCustomer, so the panel's listener registration moves with
	 * the selection; null when zero or several rows are selected.
	 */
	private Customer selectedCustomer = null;
	private Plenipotentiary selectedPlenipotentiary = null;
	/**
	 * Holds a Due or a Payment from the charge table; the charge actions branch on its runtime
	 * type.
	 */
	private Model selectedCharge = null;

	private CaseFrame owner = null;

	private ModelTableModel2<Plenipotentiary> plenipotentiaryModel = null;
	private JXTable plenipotentiaryTable = null;

	/**
	 * Stays null, together with chargeTable, the charge buttons and totalLabel, when the employee
	 * holds neither FINANCE_MANAGE nor FINANCE_SELECT, because initComponents then skips the
	 * charge tab.
	 */
	private ModelTableModel2<Model> chargeModel = null;
	private JXTable chargeTable = null;

	private JTextPane dataPane = null;

	private JTabbedPane tabbedPane = null;

	/**
	 * Formats the charge total in the default locale's currency; the integer amounts are divided
	 * by 100 before formatting.
	 */
	private NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();

	/**
	 * Mirrors the visibility of the modifying buttons, and makes a double click open an edit
	 * dialog instead of a read-only one.
	 */
	private boolean editable = false;

	private String personHtml = null;

	private JButton addButton = null;
	private JButton editButton = null;
	private JButton selectButton = null;
	private JButton removeButton = null;
	private JButton viewButton = null;

	private JButton plenipotentiaryAddButton = null;
	private JButton plenipotentiaryEditButton = null;
	private JButton plenipotentiaryViewButton = null;
	private JButton plenipotentiaryDeleteButton = null;

	private JButton paymentAddButton = null;
	private JButton dueAddButton = null;
	private JButton chargeEditButton = null;
	private JButton chargeViewButton = null;
	private JButton chargeDeleteButton = null;

	private JLabel totalLabel = null;

	private class AddAction extends MnemonicAction {

		public AddAction(String name, ImageIcon icon, String shortDescription, KeyStroke mnemonic) {
			super(name, icon, shortDescription, mnemonic);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// A new customer starts as a new person. The dialog in customer mode reports an INSERT
			// carrying the created Person, which is then attached to the case here on the event
			// thread, unlike SelectAction, which attaches the person in a background worker.
			PersonDialog pd = new PersonDialog(CustomerPanel.this.owner.getOwner(), PersonDialog.MODE_CUSTOMER);
			pd.addOperationListener(new OperationListener() {

				@Override
				public void operationExecuted(OperationEvent evt) {
					// The dialog can report other operation types and states; only a finished
					// INSERT carries a Person result that can be cast.
					if (evt.getType().equals(OperationType.INSERT)
						&& evt.getState().equals(OperationState.DONE)) {
						Person person = (Person) evt.getResult();
						try {
							// addCustomer can throw ModelException, which is shown over the dialog
							// that raised the event. The finally block detaches this listener
							// whether or not the insert succeeded, so a later event from the same
							// dialog is not handled a second time.
							Customer customer = CustomerPanel.this.owner.getCase().addCustomer(person);
							CustomerPanel.this.customerModel.add(customer);
						} catch (ModelException ex) {
							Main.getInstance().showException((OperationDialog) evt.getSource(),
								ex);
						} finally {
							OperationDialog od = (OperationDialog) evt.getSource();
							od.removeOperationListener(this);
						}
					}
				}
			});
			pd.setVisible(true);

		}
	}

	private class EditAction extends MnemonicAction {

		public EditAction(String name, ImageIcon icon, String shortDescription, KeyStroke mnemonic) {
			super(name, icon, shortDescription, mnemonic);
		}



		@Override
		public void actionPerformed(ActionEvent e) {
			// Enabled only while exactly one customer row is selected, so selectedCustomer is not
			// null here. No row update is made here: property changes the person fires reach
			// customerModel.propertyChange, which repaints the row and, through the UPDATE
			// listener, rebuilds the details pane.
			PersonDialog pd = new PersonDialog(CustomerPanel.this.owner.getOwner(), PersonDialog.MODE_CUSTOMER);
			pd.setPerson(CustomerPanel.this.selectedCustomer.getPerson());
			pd.setVisible(true);
		}
	}

	private class ViewAction extends MnemonicAction {

		public ViewAction(String name, ImageIcon icon, String shortDescription, KeyStroke mnemonic) {
			super(name, icon, shortDescription, mnemonic);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Same person as in EditAction, but in a read-only dialog built without the customer
			// mode argument.
			PersonDialog pd = new PersonDialog(CustomerPanel.this.owner.getOwner());
			pd.setPerson(CustomerPanel.this.selectedCustomer.getPerson());
			pd.setEditable(false);
			pd.setVisible(true);
		}
	}

	private class RemoveAction extends MnemonicAction {

		public RemoveAction(String name, ImageIcon icon, String shortDescription, KeyStroke mnemonic) {
			super(name, icon, shortDescription, mnemonic);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The Yes and No labels are translated on each click and passed as the dialog's
			// options, with No as the default button.
			String yes = Main.getInstance().translate("YES");
			String no = Main.getInstance().translate("NO");
			// Only the explicit Yes choice proceeds. Closing the dialog returns CLOSED_OPTION,
			// which cancels like No.
			if (JOptionPane.showOptionDialog(CustomerPanel.this.owner,
				Main.getInstance().translate("CUSTOMER_DELETE_QUESTION"),
				Main.getInstance().translate("QUESTION_TITLE"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, new Object[] { yes, no }, no) != JOptionPane.YES_OPTION) {
				return;
			}
			// The customer is read when Yes was clicked, on the event thread, not when the
			// background thread runs.
			final Customer customer = CustomerPanel.this.selectedCustomer;
			// The background step removes the customer from the case and returns it; the returned
			// object, not the captured one, is what leaves the table model in the DONE branch.
			SwingWorker<Customer, Void> removeWorker = new SwingWorker<Customer, Void>() {

				@Override
				protected Customer doInBackground() throws Exception {
					return CustomerPanel.this.owner.getCase().removeCustomer(customer);
				}
			};
			removeWorker.addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					@SuppressWarnings("unchecked")
					SwingWorker<Customer, Void> worker = (SwingWorker<Customer, Void>) evt.getSource();
					if (evt.getPropertyName().equals("state")) {
						// SwingWorker fires its state changes on the event thread, so the frame
						// lock and the table update run there. The lock is released before get()
						// is called, so the frame is unlocked even when the removal failed.
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							// starting background task
							Main.getInstance().getMainFrame().setLocked(true);
						} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							// finishing background task
							Main.getInstance().getMainFrame().setLocked(false);
							try {
								// get() rethrows a failure from doInBackground wrapped in
								// ExecutionException, which is shown to the user; in that case the
								// row stays in the table.
								Customer c = worker.get();
								// Cleared first: the sorted table would map the old selection through rows that are gone.
								CustomerPanel.this.customerTable.clearSelection();
								CustomerPanel.this.customerModel.remove(c);
							} catch (InterruptedException e) {
								// ignore
							} catch (ExecutionException ex) {
								Main.getInstance().showException(Main.getInstance().getMainFrame(),
									ex);
							} finally {
								// Detaching in finally keeps this listener from handling any
								// further state change of the same worker.
								worker.removePropertyChangeListener(this);
							}
						}
					}
				}
			});
			removeWorker.execute();
		}
	}

	private class SelectAction extends MnemonicAction {

		public SelectAction(String name, ImageIcon icon, String shortDescription, KeyStroke mnemonic) {
			super(name, icon, shortDescription, mnemonic);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Picks an existing person instead of creating one; the CUSTOMER argument is passed to
			// the selection dialog as given.
			PersonSelectDialog psd = new PersonSelectDialog(CustomerPanel.this.owner.getOwner(),
				"CUSTOMER");
			psd.addOperationListener(new OperationListener() {

				@Override
				public void operationExecuted(final OperationEvent evt) {
					if (evt.getState().equals(OperationState.DONE)
						&& evt.getType().equals(OperationType.SELECT)) {
						// Only a finished SELECT starts the worker. The chosen person is read from
						// the event inside doInBackground, so the worker captures evt, which is
						// why it is declared final.
						SwingWorker<Customer, Void> worker = new SwingWorker<Customer, Void>() {

							@Override
							protected Customer doInBackground() throws Exception {
								return CustomerPanel.this.owner.getCase().addCustomer(
									(Person) evt.getResult());
							}
						};

						worker.addPropertyChangeListener(new PropertyChangeListener() {

							@Override
							public void propertyChange(PropertyChangeEvent evt) {
								if (evt.getPropertyName().equals("state")) {
									@SuppressWarnings("unchecked")
									SwingWorker<Customer, Void> worker = (SwingWorker<Customer, Void>) evt.getSource();
									// This action locks owner.getOwner(), where RemoveAction locks
									// the main frame.
									if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
										// starting background task
										CustomerPanel.this.owner.getOwner().setLocked(true);
									} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
										CustomerPanel.this.owner.getOwner().setLocked(false);
										try {
											// finishing background task
											Customer c = worker.get();
											// add appends at the end of the model; the model
											// position returned by getIndex is then mapped by
											// convertRowIndexToView to where the sorter placed the
											// row. For example, a new customer at model index 5
											// may show at view row 2, and that is the row
											// selected. Selecting it fires the selection listener,
											// so the new customer becomes selectedCustomer and its
											// tabs load.
											CustomerPanel.this.customerModel.add(c);
											int index = CustomerPanel.this.customerTable.convertRowIndexToView(CustomerPanel.this.customerModel.getIndex(c));
											CustomerPanel.this.customerTable.setRowSelectionInterval(
												index, index);
										} catch (InterruptedException e) {
										} catch (ExecutionException ex) {
											Main.getInstance().showException(
												Main.getInstance().getMainFrame(), ex);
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
			});
			psd.setVisible(true);
		}
	}

	private class PlenipotentiaryAddAction extends MnemonicAction {

		public PlenipotentiaryAddAction(String name, ImageIcon icon, String shortDescription, KeyStroke mnemonic) {
			super(name, icon, shortDescription, mnemonic);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// The dialog constructor can throw ModelException, caught below, before any
				// listener is attached. The new plenipotentiary is bound to the selected customer,
				// which is not null because this action is enabled only while a customer is
				// selected.
				final PlenipotentiaryDialog pd = new PlenipotentiaryDialog(
					CustomerPanel.this.owner.getOwner(), CustomerPanel.this.selectedCustomer);
				pd.addOperationListener(new OperationListener() {

					@Override
					public void operationExecuted(OperationEvent evt) {
						if (evt.getState().equals(OperationState.DONE)
							&& evt.getType().equals(OperationType.INSERT)) {
							// The listener removes itself after the first finished insert, so each
							// dialog adds at most one row through it.
							CustomerPanel.this.plenipotentiaryModel.add((Plenipotentiary) evt.getResult());
							pd.removeOperationListener(this);
						}
					}
				});
				pd.setVisible(true);
			} catch (ModelException ex) {
				Main.getInstance().showException(CustomerPanel.this.owner, ex);
			}
		}
	}

	private class PlenipotentiaryEditAction extends MnemonicAction {

		public PlenipotentiaryEditAction(String name, ImageIcon icon, String shortDescription, KeyStroke mnemonic) {
			super(name, icon, shortDescription, mnemonic);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// Edit and view pass null for the customer and load the selected plenipotentiary
				// instead. The listener only detaches itself after a finished UPDATE and changes
				// no table row.
				final PlenipotentiaryDialog pd = new PlenipotentiaryDialog(
					CustomerPanel.this.owner.getOwner(), null);
				pd.setPlenipotentiary(CustomerPanel.this.getSelectedPlenipotentiary());
				pd.addOperationListener(new OperationListener() {

					@Override
					public void operationExecuted(OperationEvent evt) {
						if (evt.getState().equals(OperationState.DONE)
							&& evt.getType().equals(OperationType.UPDATE)) {
							pd.removeOperationListener(this);
						}
					}
				});
				pd.setVisible(true);
			} catch (ModelException ex) {
				Main.getInstance().showException(CustomerPanel.this.owner, ex);
			}
		}
	}

	private class PlenipotentiaryViewAction extends MnemonicAction {

		public PlenipotentiaryViewAction(String name, ImageIcon icon, String shortDescription, KeyStroke mnemonic) {
			super(name, icon, shortDescription, mnemonic);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				PlenipotentiaryDialog pd = new PlenipotentiaryDialog(
					CustomerPanel.this.owner.getOwner(), null);
				pd.setPlenipotentiary(CustomerPanel.this.getSelectedPlenipotentiary());
				pd.setEditable(false);
				pd.setVisible(true);
			} catch (ModelException ex) {
				Main.getInstance().showException(CustomerPanel.this.owner, ex);
			}
		}
	}

	private class PlenipotentiaryDeleteAction extends MnemonicAction {

		public PlenipotentiaryDeleteAction(String name, ImageIcon icon, String shortDescription, KeyStroke mnemonic) {
			super(name, icon, shortDescription, mnemonic);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			String yes = Main.getInstance().translate("YES");
			String no = Main.getInstance().translate("NO");
			// Same confirmation as in RemoveAction with the DELETE_QUESTION text; any answer but
			// Yes returns before a worker is created.
			if (JOptionPane.showOptionDialog(CustomerPanel.this.owner,
				Main.getInstance().translate("DELETE_QUESTION"),
				Main.getInstance().translate("QUESTION_TITLE"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, new Object[] { yes, no }, no) != JOptionPane.YES_OPTION) {
				return;
			}
			// Both selections are captured on the event thread when Yes is clicked, so changing
			// the selection while the worker runs does not change what is deleted.
			final Customer customer = CustomerPanel.this.selectedCustomer;
			final Plenipotentiary plenipotentiary = CustomerPanel.this.getSelectedPlenipotentiary();
			SwingWorker<Plenipotentiary, Void> deleteWorker = new SwingWorker<Plenipotentiary, Void>() {

				@Override
				protected Plenipotentiary doInBackground() throws Exception {
					// The customer, not the case, removes the plenipotentiary, and the returned
					// object is what leaves the table model in the DONE branch.
					return customer.removePlenipotentiary(plenipotentiary);
				}
			};
			deleteWorker.addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					@SuppressWarnings("unchecked")
					SwingWorker<Plenipotentiary, Void> worker = (SwingWorker<Plenipotentiary, Void>) evt.getSource();
					if (evt.getPropertyName().equals("state")) {
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							// starting background task
							Main.getInstance().getMainFrame().setLocked(true);
						} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							// finishing background task
							Main.getInstance().getMainFrame().setLocked(false);
							try {
								Plenipotentiary p = worker.get();
								CustomerPanel.this.plenipotentiaryModel.remove(p);
							} catch (InterruptedException e) {
							} catch (ExecutionException ex) {
								// Errors are shown over the case frame here, where RemoveAction
								// shows them over the main frame.
								Main.getInstance().showException(CustomerPanel.this.owner, ex);
							} finally {
								worker.removePropertyChangeListener(this);
							}
						}
					}
				}
			});
			deleteWorker.execute();
		}
	}

	private class DueAddAction extends MnemonicAction {

		public DueAddAction(String name, ImageIcon icon, String shortDescription, KeyStroke mnemonic) {
			super(name, icon, shortDescription, mnemonic);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The dialog is bound to the selected customer. After a finished INSERT the new Due is
			// appended and selected through its view row, which fires the charge selection
			// listener and enables edit, view and delete.
			final DueDialog dueDialog = new DueDialog(CustomerPanel.this.owner.getOwner(),
				CustomerPanel.this.selectedCustomer);
			dueDialog.addOperationListener(new OperationListener() {

				@Override
				public void operationExecuted(OperationEvent evt) {
					if (evt.getState().equals(OperationState.DONE)
						&& evt.getType().equals(OperationType.INSERT)) {
						Due d = (Due) evt.getResult();
						// Each add also fires a table event that recomputes the total label.
						CustomerPanel.this.chargeModel.add(d);
						int index = CustomerPanel.this.chargeTable.convertRowIndexToView(CustomerPanel.this.chargeModel.getIndex(d));
						CustomerPanel.this.chargeTable.setRowSelectionInterval(index, index);
					}
				}
			});
			dueDialog.setVisible(true);
		}
	}

	private class PaymentAddAction extends MnemonicAction {

		public PaymentAddAction(String name, ImageIcon icon, String shortDescription, KeyStroke mnemonic) {
			super(name, icon, shortDescription, mnemonic);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			final PaymentDialog paymentDialog = new PaymentDialog(
				CustomerPanel.this.owner.getOwner(), CustomerPanel.this.selectedCustomer);
			paymentDialog.addOperationListener(new OperationListener() {

				@Override
				public void operationExecuted(OperationEvent evt) {
					if (evt.getState().equals(OperationState.DONE)
						&& evt.getType().equals(OperationType.INSERT)) {
						// Same flow as DueAddAction for a Payment; prepareRenderer of the charge
						// table then colors the row with Payment.COLOR.
						Payment p = (Payment) evt.getResult();
						CustomerPanel.this.chargeModel.add(p);
						int index = CustomerPanel.this.chargeTable.convertRowIndexToView(CustomerPanel.this.chargeModel.getIndex(p));
						CustomerPanel.this.chargeTable.setRowSelectionInterval(index, index);
					}
				}
			});
			paymentDialog.setVisible(true);
		}
	}

	private class ChargeEditAction extends MnemonicAction {

		public ChargeEditAction(String name, ImageIcon icon, String shortDescription, KeyStroke mnemonic) {
			super(name, icon, shortDescription, mnemonic);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The dialog follows the runtime type of the selected charge; a charge of any other
			// type opens no dialog.
			Model model = CustomerPanel.this.getSelectedCharge();
			if (model instanceof Due) {
				Due due = (Due) model;
				DueDialog dueDialog = new DueDialog(CustomerPanel.this.owner.getOwner(),
					CustomerPanel.this.selectedCustomer);
				dueDialog.setDue(due);
				dueDialog.setVisible(true);
			} else if (model instanceof Payment) {
				Payment payment = (Payment) model;
				PaymentDialog paymentDialog = new PaymentDialog(
					CustomerPanel.this.owner.getOwner(), CustomerPanel.this.selectedCustomer);
				paymentDialog.setPayment(payment);
				paymentDialog.setVisible(true);
			}
		}
	}

	private class ChargeViewAction extends MnemonicAction {

		public ChargeViewAction(String name, ImageIcon icon, String shortDescription, KeyStroke mnemonic) {
			super(name, icon, shortDescription, mnemonic);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Same dispatch as ChargeEditAction, with the dialog switched to read-only.
			Model model = CustomerPanel.this.getSelectedCharge();
			if (model instanceof Due) {
				Due due = (Due) model;
				DueDialog dueDialog = new DueDialog(CustomerPanel.this.owner.getOwner(),
					CustomerPanel.this.selectedCustomer);
				dueDialog.setDue(due);
				dueDialog.setEditable(false);
				dueDialog.setVisible(true);
			} else if (model instanceof Payment) {
				Payment payment = (Payment) model;
				PaymentDialog paymentDialog = new PaymentDialog(
					CustomerPanel.this.owner.getOwner(), CustomerPanel.this.selectedCustomer);
				paymentDialog.setPayment(payment);
				paymentDialog.setEditable(false);
				paymentDialog.setVisible(true);
			}
		}
	}

	private class ChargeDeleteAction extends MnemonicAction {

		public ChargeDeleteAction(String name, ImageIcon icon, String shortDescription, KeyStroke mnemonic) {
			super(name, icon, shortDescription, mnemonic);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			String yes = Main.getInstance().translate("YES");
			String no = Main.getInstance().translate("NO");
			// Same confirmation as in RemoveAction with the DUE_PAYMENT_DELETE_QUESTION text.
			if (JOptionPane.showOptionDialog(CustomerPanel.this.owner,
				Main.getInstance().translate("DUE_PAYMENT_DELETE_QUESTION"),
				Main.getInstance().translate("QUESTION_TITLE"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, new Object[] { yes, no }, no) != JOptionPane.YES_OPTION) {
				return;
			}
			final Customer customer = CustomerPanel.this.selectedCustomer;
			final Model charge = CustomerPanel.this.getSelectedCharge();
			SwingWorker<Model, Void> deleteWorker = new SwingWorker<Model, Void>() {

				@Override
				protected Model doInBackground() throws Exception {
					// The selected charge is read on the event thread when Yes was clicked.
					// Any other type returns null, and that null is passed to remove.
					if (charge instanceof Due) {
						return customer.removeDue((Due) charge);
					} else if (charge instanceof Payment) {
						return customer.removePayment((Payment) charge);
					}
					return null;
				}
			};
			deleteWorker.addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					@SuppressWarnings("unchecked")
					SwingWorker<Model, Void> worker = (SwingWorker<Model, Void>) evt.getSource();
					if (evt.getPropertyName().equals("state")) {
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							// starting background task
							CustomerPanel.this.owner.getOwner().setLocked(true);
						} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							// finishing background task
							CustomerPanel.this.owner.getOwner().setLocked(false);
							try {
								// The object returned by removeDue or removePayment is what
								// chargeModel.remove receives.
								Model model = worker.get();
								CustomerPanel.this.chargeModel.remove(model);
							} catch (InterruptedException e) {
							} catch (ExecutionException ex) {
								Main.getInstance().showException(CustomerPanel.this.owner, ex);
							} finally {
								worker.removePropertyChangeListener(this);
							}
						}
					}
				}
			});

			deleteWorker.execute();
		}
	}

	/**
	 * Field initializers run before the constructor body, so every action exists by the time
	 * initComponents wraps the actions in buttons. Labels and descriptions are translated once,
	 * when the panel is created, and no mnemonic is passed.
	 */
	public AddAction addAction = new AddAction(Main.getInstance().translate("ADD"),
		IconBundle.getSmallIcon(IconType.ADD), Main.getInstance().translate("PERSON_ADD_DESC"), null);
	public EditAction editAction = new EditAction(Main.getInstance().translate("EDIT"),
		IconBundle.getSmallIcon(IconType.EDIT), Main.getInstance().translate("PERSON_EDIT_DESC"), null);
	public ViewAction viewAction = new ViewAction(Main.getInstance().translate("VIEW"),
		IconBundle.getSmallIcon(IconType.VIEW), Main.getInstance().translate("PERSON_VIEW_DESC"), null);
	public RemoveAction removeAction = new RemoveAction(Main.getInstance().translate("REMOVE"),
		IconBundle.getSmallIcon(IconType.REMOVE), Main.getInstance().translate("PERSON_REMOVE_DESC"), null);
	public SelectAction selectAction = new SelectAction(Main.getInstance().translate("SELECT"),
		IconBundle.getSmallIcon(IconType.SELECT), Main.getInstance().translate("PERSON_SELECT_DESC"), null);

	/**
	 * The plenipotentiary and charge actions reuse the label keys of the customer actions and
	 * differ in their description keys.
	 */
	public PlenipotentiaryAddAction plenipotentiaryAddAction = new PlenipotentiaryAddAction(
		Main.getInstance().translate("ADD"), IconBundle.getSmallIcon(IconType.ADD),
		Main.getInstance().translate("PLENIPOTENTIARY_ADD_DESC"), null);
	public PlenipotentiaryEditAction plenipotentiaryEditAction = new PlenipotentiaryEditAction(
		Main.getInstance().translate("EDIT"), IconBundle.getSmallIcon(IconType.EDIT),
		Main.getInstance().translate("PLENIPOTENTIARY_EDIT_DESC"), null);
	public PlenipotentiaryViewAction plenipotentiaryViewAction = new PlenipotentiaryViewAction(
		Main.getInstance().translate("VIEW"), IconBundle.getSmallIcon(IconType.VIEW),
		Main.getInstance().translate("PLENIPOTENTIARY_VIEW_DESC"), null);
	public PlenipotentiaryDeleteAction plenipotentiaryDeleteAction = new PlenipotentiaryDeleteAction(
		Main.getInstance().translate("DELETE"), IconBundle.getSmallIcon(IconType.DEL),
		Main.getInstance().translate("PLENIPOTENTIARY_DELETE_DESC"), null);

	public DueAddAction dueAddAction = new DueAddAction(Main.getInstance().translate("DUE"),
		IconBundle.getSmallIcon(IconType.ADD), Main.getInstance().translate("DUE_ADD_DESC"), null);
	public PaymentAddAction paymentAddAction = new PaymentAddAction(
		Main.getInstance().translate("PAYMENT"), IconBundle.getSmallIcon(IconType.ADD),
		Main.getInstance().translate("PAYMENT_ADD_DESC"), null);
	public ChargeEditAction chargeEditAction = new ChargeEditAction(
		Main.getInstance().translate("EDIT"), IconBundle.getSmallIcon(IconType.EDIT),
		Main.getInstance().translate("CHARGE_EDIT_DESC"), null);
	public ChargeViewAction chargeViewAction = new ChargeViewAction(
		Main.getInstance().translate("VIEW"), IconBundle.getSmallIcon(IconType.VIEW),
		Main.getInstance().translate("CHARGE_VIEW_DESC"), null);
	public ChargeDeleteAction chargeDeleteAction = new ChargeDeleteAction(
		Main.getInstance().translate("DELETE"), IconBundle.getSmallIcon(IconType.DEL),
		Main.getInstance().translate("CHARGE_DELETE_DESC"), null);

	/**
	 * @param customer the selectedCustomer to set
	 */
	public void setSelectedCustomer(Customer customer) {
		// The panel moves its listener from the previous customer to the new one before firing, so
		// it listens only to the selected customer. The inherited firePropertyChange sends nothing
		// when old and new are equal and non-null, so reselecting the same customer does not
		// reload the tabs; a change from null to null still fires.
		Customer old = this.selectedCustomer;
		if (old != null) {
			old.removePropertyChangeListener(this);
		}
		this.selectedCustomer = customer;
		if (this.selectedCustomer != null) {
			this.selectedCustomer.addPropertyChangeListener(this);
		}
		firePropertyChange(CustomerPanel.SELECTED_CUSTOMER, old, customer);
	}

	/**
	 * @return the selectedCustomer
	 */
	public Customer getSelectedCustomer() {
		return selectedCustomer;
	}

	/**
	 * @param plenipotentiary the selectedPlenipotentiary to set
	 */
	public void setSelectedPlenipotentiary(Plenipotentiary plenipotentiary) {
		// Same pattern for the plenipotentiary selection; its event only toggles the
		// plenipotentiary edit, view and delete actions.
		Plenipotentiary old = this.selectedPlenipotentiary;
		if (old != null) {
			old.removePropertyChangeListener(this);
		}
		this.selectedPlenipotentiary = plenipotentiary;
		if (this.selectedPlenipotentiary != null) {
			this.selectedPlenipotentiary.addPropertyChangeListener(this);
		}
		firePropertyChange(CustomerPanel.SELECTED_PLENIPOTENTIARY, old, plenipotentiary);
	}

	/**
	 * @return the selectedPlenipotentiary
	 */
	public Plenipotentiary getSelectedPlenipotentiary() {
		return selectedPlenipotentiary;
	}

	/**
	 * @param charge the selectedCharge to set
	 */
	public void setSelectedCharge(Model charge) {
		// Same pattern for charges; a null charge disables the charge edit, view and delete
		// actions.
		Model old = this.selectedCharge;
		if (old != null) {
			old.removePropertyChangeListener(this);
		}
		this.selectedCharge = charge;
		if (this.selectedCharge != null) {
			this.selectedCharge.addPropertyChangeListener(this);
		}
		firePropertyChange(CustomerPanel.SELECTED_CHARGE, old, charge);
	}

	/**
	 * @return the selectedCharge
	 */
	public Model getSelectedCharge() {
		return selectedCharge;
	}

	/**
	 * @param editable the editable to set
	 */
	public void setEditable(boolean editable) {
		// This changes visibility, not the enabled state: a hidden button keeps its action's
		// enabled flag, which still follows the selection. The view buttons are not touched here,
		// so a read-only panel can still open items for viewing.
		boolean old = this.editable;
		this.editable = editable;
		this.addButton.setVisible(editable);
		this.selectButton.setVisible(editable);
		this.editButton.setVisible(editable);
		this.removeButton.setVisible(editable);

		/* plenipotentiary buttons */
		this.plenipotentiaryAddButton.setVisible(editable);
		this.plenipotentiaryEditButton.setVisible(editable);
		this.plenipotentiaryDeleteButton.setVisible(editable);

		/* finance buttons */
		if (Main.getInstance().getSession().getEmployee().hasPrivilege(
			Privilege.FINANCE_MANAGE)) {
			// The charge buttons exist only when the charge tab was built. FINANCE_MANAGE is one
			// of the two privileges that build it, so these references are not null here.
			this.dueAddButton.setVisible(editable);
			this.paymentAddButton.setVisible(editable);
			this.chargeEditButton.setVisible(editable);
			this.chargeDeleteButton.setVisible(editable);
		}
		// The boolean form of firePropertyChange fires only when the value actually changes.
		firePropertyChange(CustomerPanel.EDITABLE, old, editable);
	}

	/**
	 * @return the editable
	 */
	public boolean isEditable() {
		return editable;
	}



	/**
	 * clear() detaches the table model from each old person and deletes the rows one by one;
	 * addMany then registers on the new persons and inserts them in a single event.
	 */
	public void setCustomers(List<Customer> customers) {
		this.customerModel.clear();
		this.customerModel.addMany(customers);
	}

	/**
	 * initialize GUI components
	 */
	private void initComponents() {
		// set table and button panel layout
		TableLayout tableLayout = new TableLayout(new double[][] { { -1 },
			{ -1, 5, TableLayout.PREFERRED } });
		setLayout(tableLayout);

		// add split pane to divide view and tabbed pane panels
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setBorder(BorderFactory.createCompoundBorder(Main.LINE_BORDER,
			BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		splitPane.setOneTouchExpandable(true);
		// A resize weight of 0.5 shares extra height equally between the customer table and the
		// tabs.
		splitPane.setResizeWeight(0.5D);
		this.customerModel = new ModelTableModel2<Customer>() {

			/**
			 * 
			 * @see javax.swing.table.TableModel#getColumnCount()
			 */
			@Override
			public int getColumnCount() {
				return 4;
			}

			/**
			 * 
			 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
			 */
			@Override
			public String getColumnName(int index) {
				switch (index) {
					case 0:
						return Main.getInstance().translate("NAME");
					case 1:
						return Main.getInstance().translate("PHONE");
					case 2:
						return Main.getInstance().translate("MOBILE");
					case 3:
						return Main.getInstance().translate("EMAIL");
				}
				return null;
			}

			/**
			 * 
			 * @see javax.swing.table.TableModel#getValueAt(int, int)
			 */
			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				// A person of type PERSONAL shows as last name, a space, then first name; any
				// other type shows getName.
				Person person = data.get(rowIndex).getPerson();
				switch (columnIndex) {
					case 0:
						return person.getType().equals("PERSONAL") ? person.getLastName() + " "
							+ person.getFirstName() : person.getName();
					case 1:
						return person.getPhone();
					case 2:
						return person.getMobile();
					case 3:
						return person.getEmail();
				}
				return null;
			}

			@Override
			public void add(Customer model) {
				// Registers this table model on the person, so person changes repaint the row
				// through propertyChange below; remove and clear undo the registration, keeping
				// one registration per row.
				model.getPerson().addPropertyChangeListener(this);
				this.data.add(model);
				// The new row is the last model index: with 4 existing rows it gets index 4, and
				// the sorter then places it in view order.
				int index = this.data.size() - 1;
				fireTableRowsInserted(index, index);
			}

			@Override
			public void addMany(List<Customer> models) {
				if (models.size() > 0) {
					// With 3 existing rows and 2 added, first is 3 and last is 4. With no existing
					// rows, first is 0.
					int first = this.data.size();
					for (Customer model : models) {
						model.getPerson().addPropertyChangeListener(this);
						this.data.add(model);
					}
					int last = this.data.size() - 1;
					fireTableRowsInserted(first, last);
				}
			}

			@Override
			public void remove(Customer model) {
				// indexOf compares with equals; a customer not in the list is ignored and no event
				// is fired.
				int index = this.data.indexOf(model);
				if (index > -1) {
					this.data.get(index).getPerson().removePropertyChangeListener(this);
					this.data.remove(index);
					fireTableRowsDeleted(index, index);
				}
			}

			@Override
			public void clear() {
				// Rows are removed from the end, so each delete event names the current last row
				// and earlier indices never shift; with 3 rows the events are for 2, then 1, then
				// 0.
				while (this.data.size() > 0) {
					int index = this.data.size() - 1;
					Customer model = this.data.get(index);
					model.getPerson().removePropertyChangeListener(this);
					this.data.remove(index);
					fireTableRowsDeleted(index, index);
				}
			}

			/**
			 * 
			 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
			 */
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// A linear scan finds the first row whose person equals the source: with 3 rows
				// and a match at index 1, the loop stops with i = 1 and fires an update for row 1
				// only. Sources that are not a Person, or persons not in the table, fire nothing.
				if (evt.getSource() instanceof Person) {
					Person person = (Person) evt.getSource();
					int i = 0;
					boolean found = false;
					while (!found && i < this.data.size()) {
						found = this.data.get(i).getPerson().equals(person);
						if (!found) {
							i++;
						}
					}
					if (found) {
						fireTableRowsUpdated(i, i);
					}
				}
			}
		};
		this.customerTable = new JXTable(this.customerModel);
		this.customerTable.getSelectionModel().addListSelectionListener(
			new ListSelectionListener() {

				@Override
				public void valueChanged(ListSelectionEvent e) {
					if (!e.getValueIsAdjusting()) {
						int[] rows = CustomerPanel.this.customerTable.getSelectedRows();
						// Exactly one selected view row is mapped through convertRowIndexToModel
						// to its customer; zero or several rows give null. Waiting until
						// getValueIsAdjusting is false avoids a selection change for every
						// intermediate step of a mouse drag.
						CustomerPanel.this.setSelectedCustomer(rows.length == 1 ? CustomerPanel.this.customerModel.getModel(CustomerPanel.this.customerTable.convertRowIndexToModel(rows[0]))
							: null);
					}
				}
			});
		// Sorts ascending by the first model column, converted to its current view position.
		this.customerTable.setSortOrder(
			this.customerTable.convertColumnIndexToView(0), SortOrder.ASCENDING);
		// Only UPDATE events rebuild the details pane, which is the kind
		// customerModel.propertyChange fires when a person changes; inserts and deletes leave the
		// pane alone. refreshData always renders the selected customer, whichever row changed.
		this.customerModel.addTableModelListener(new TableModelListener() {

			@Override
			public void tableChanged(TableModelEvent e) {
				if (e.getType() == TableModelEvent.UPDATE) {
					refreshData();
				}
			}
		});

		// add mouse listener to support double clicking
		this.customerTable.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click on a single selected row opens the edit dialog in editable mode
				// and the read-only view otherwise. The action is called directly rather than
				// through a button, and the one-row check is what keeps selectedCustomer non-null
				// for it.
				if (e.getClickCount() == 2 && !e.isConsumed()
					&& CustomerPanel.this.customerTable.getSelectedRowCount() == 1) {
					if (isEditable()) {
						CustomerPanel.this.editAction.actionPerformed(new ActionEvent(this,
							ActionEvent.ACTION_PERFORMED, null));
					} else {
						CustomerPanel.this.viewAction.actionPerformed(new ActionEvent(this,
							ActionEvent.ACTION_PERFORMED, null));
					}
				}
			}
		});
		JScrollPane viewScrollPane = new JScrollPane(this.customerTable);
		splitPane.setLeftComponent(viewScrollPane);

		// add tabbed pane - customer details, plenipotentiaries, charges
		this.tabbedPane = new JTabbedPane();

		// details
		this.dataPane = new JTextPane();
		// The HTML content type lets refreshData's markup render as a table with clickable links;
		// the pane must be non-editable for link activation events to be delivered.
		this.dataPane.setContentType("text/html");
		this.dataPane.setEditable(false);
		this.dataPane.addHyperlinkListener(new HyperlinkListener() {

			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// Only ACTIVATED events, that is clicks, open the link in the system browser
				// through Desktop; hover enter and exit events pass through. Any exception from
				// browse is caught and nothing is shown.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					try {
						Desktop.getDesktop().browse(e.getURL().toURI());
					} catch (Exception e1) {
					}
				}
			}
		});
		this.tabbedPane.addTab(Main.getInstance().translate("DETAILS"), new JScrollPane(
			this.dataPane));

		// plenipotentiaries
		JPanel plenipotentiaryPanel = new JPanel(
			new TableLayout(new double[][] { { 5, TableLayout.FILL, 5 },
				{ 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5 } }));
		this.plenipotentiaryModel = new ModelTableModel2<Plenipotentiary>() {

			/**
			 * 
			 * @see javax.swing.table.TableModel#getColumnCount()
			 */
			@Override
			public int getColumnCount() {
				return 3;
			}

			/**
			 * 
			 * @see javax.swing.table.TableModel#getColumnClass(int)
			 */
			@Override
			public Class<?> getColumnClass(int columnIndex) {
				return String.class;
			}

			/**
			 * 
			 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
			 */
			@Override
			public String getColumnName(int index) {
				switch (index) {
					case 0:
						return Main.getInstance().translate("NAME");
					case 1:
						return Main.getInstance().translate("PHONE");
					case 2:
						return Main.getInstance().translate("EMAIL");

				}
				return null;
			}

			/**
			 * 
			 * @see javax.swing.table.TableModel#getValueAt(int, int)
			 */
			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				Plenipotentiary p = this.data.get(rowIndex);
				switch (columnIndex) {
					case 0:
						return p.getName();
					case 1:
						return p.getPhone();
					case 2:
						return p.getEmail();
				}
				return null;
			}

			/**
			 * 
			 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
			 */
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Only changes to the three displayed properties repaint a row.
				if (evt.getSource() instanceof Plenipotentiary
					&& (evt.getPropertyName().equals("name")
						|| evt.getPropertyName().equals("email") || evt.getPropertyName().equals(
						"phone"))) {
					int index = this.data.indexOf(evt.getSource());
					fireTableRowsUpdated(index, index);
				}
			}
		};
		this.plenipotentiaryTable = new JXTable(this.plenipotentiaryModel);
		this.plenipotentiaryTable.getSelectionModel().addListSelectionListener(
			new ListSelectionListener() {

				@Override
				public void valueChanged(ListSelectionEvent e) {
					if (!e.getValueIsAdjusting()) {
						int[] rows = CustomerPanel.this.plenipotentiaryTable.getSelectedRows();
						CustomerPanel.this.setSelectedPlenipotentiary(rows.length == 1 ? CustomerPanel.this.plenipotentiaryModel.getModel(CustomerPanel.this.plenipotentiaryTable.convertRowIndexToModel(rows[0]))
							: null);
					}
				}
			});
		// Plenipotentiaries are sorted by name descending, unlike the ascending customer and
		// charge tables.
		this.plenipotentiaryTable.setSortOrder(
			this.plenipotentiaryTable.convertColumnIndexToView(0), SortOrder.DESCENDING);

		// add mouse listener to support double clicking
		this.plenipotentiaryTable.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && !e.isConsumed()
					&& CustomerPanel.this.plenipotentiaryTable.getSelectedRowCount() == 1) {
					if (isEditable()) {
						CustomerPanel.this.plenipotentiaryEditAction.actionPerformed(new ActionEvent(
							this, ActionEvent.ACTION_PERFORMED, null));
					} else {
						CustomerPanel.this.plenipotentiaryViewAction.actionPerformed(new ActionEvent(
							this, ActionEvent.ACTION_PERFORMED, null));
					}
				}
			}
		});
		// TableLayout constraint for column 1, row 1, filled both ways; the 5-pixel columns and
		// rows around it form a margin.
		plenipotentiaryPanel.add(new JScrollPane(this.plenipotentiaryTable), "1,1,f,f"); //$NON-NLS-1$

		// plenipotentiary button panel
		JPanel pButtonPanel = new JPanel();
		pButtonPanel.setLayout(new BoxLayout(pButtonPanel, BoxLayout.X_AXIS));
		// All four plenipotentiary actions start disabled; propertyChange enables add once a
		// customer is selected and the other three once a plenipotentiary is selected.
		this.plenipotentiaryAddAction.setEnabled(false);
		this.plenipotentiaryAddButton = new JButton(this.plenipotentiaryAddAction);
		// A 5-pixel matte border on the right, in the panel color, spaces the buttons apart; every
		// button row in this panel uses the same border.
		this.plenipotentiaryAddButton.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR),
			this.plenipotentiaryAddButton.getBorder()));
		pButtonPanel.add(this.plenipotentiaryAddButton);

		this.plenipotentiaryEditAction.setEnabled(false);
		this.plenipotentiaryEditButton = new JButton(this.plenipotentiaryEditAction);
		this.plenipotentiaryEditButton.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR),
			this.plenipotentiaryEditButton.getBorder()));
		pButtonPanel.add(this.plenipotentiaryEditButton);

		this.plenipotentiaryViewAction.setEnabled(false);
		this.plenipotentiaryViewButton = new JButton(this.plenipotentiaryViewAction);
		this.plenipotentiaryViewButton.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR),
			this.plenipotentiaryViewButton.getBorder()));
		pButtonPanel.add(this.plenipotentiaryViewButton);

		this.plenipotentiaryDeleteAction.setEnabled(false);
		this.plenipotentiaryDeleteButton = new JButton(this.plenipotentiaryDeleteAction);
		this.plenipotentiaryDeleteButton.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR),
			this.plenipotentiaryDeleteButton.getBorder()));
		pButtonPanel.add(this.plenipotentiaryDeleteButton);
		plenipotentiaryPanel.add(pButtonPanel, "1,3,f,c"); //$NON-NLS-1$

		this.tabbedPane.addTab(Main.getInstance().translate("CASE_PLENIPOTENTIARIES"),
			plenipotentiaryPanel);

		// dues and payments
		if (Main.getInstance().getSession().getEmployee().hasPrivilege(
			Privilege.FINANCE_MANAGE)
			|| Main.getInstance().getSession().getEmployee().hasPrivilege(
				Privilege.FINANCE_SELECT)) {
			// Same layout as the plenipotentiary tab: the table in the middle cell and the button
			// row below it.
			JPanel chargePanel = new JPanel(
				new TableLayout(new double[][] { { 5, TableLayout.FILL, 5 },
					{ 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5 } }));
			this.chargeModel = new ModelTableModel2<Model>() {

				/**
				 * 
				 * @see javax.swing.table.TableModel#getColumnCount()
				 */
				@Override
				public int getColumnCount() {
					return 3;
				}

				/**
				 * 
				 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
				 */
				@Override
				public String getColumnName(int index) {
					switch (index) {
						case 0:
							return Main.getInstance().translate("DATE");
						case 1:
							return Main.getInstance().translate("TITLE");
						case 2:
							return Main.getInstance().translate("AMOUNT");

					}
					return null;

				}

				/**
				 * 
				 * @see javax.swing.table.TableModel#getColumnClass(int)
				 */
				@Override
				public Class<?> getColumnClass(int columnIndex) {
					switch (columnIndex) {
						case 0:
							return Date.class;
						case 1:
							return String.class;
						case 2:
							return Integer.class;
					}
					return null;
				}

				/**
				 * 
				 * @see javax.swing.table.TableModel#getValueAt(int, int)
				 */
				@Override
				public Object getValueAt(int rowIndex, int columnIndex) {
					Model charge = this.data.get(rowIndex);
					switch (columnIndex) {
						case 0:
							// A row that is not a Due is read as a Payment.
							return charge instanceof Due ? ((Due) charge).getDate()
								: ((Payment) charge).getDate();
						case 1:
							return charge instanceof Due ? ((Due) charge).getTitle()
								: ((Payment) charge).getTitle();
						// A due of 5000 shows as -5000 in the amount column, and a payment of 5000
						// shows as 5000.
						case 2:
							// dues are shown as negative amounts
							return charge instanceof Due ? -1 * ((Due) charge).getAmount()
								: ((Payment) charge).getAmount();
					}
					return null;
				}

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Any property change whose source is a charge in the list repaints its row;
					// the resulting update event also reaches the total listener, which recomputes
					// the sum.
					if (this.data.contains(evt.getSource())) {
						int index = this.data.indexOf(evt.getSource());
						fireTableRowsUpdated(index, index);
					}
				}
			};
			this.chargeTable = new JXTable(this.chargeModel) {

				@Override
				public Component prepareRenderer(TableCellRenderer renderer, int rowIndex,
					int vColIndex) {
					// rowIndex is a view row, so it is converted before the charge is looked up;
					// every cell of the row then takes Due.COLOR or Payment.COLOR as its text
					// color, set after the default renderer so it also applies to selected rows.
					JLabel label = (JLabel) super.prepareRenderer(renderer, rowIndex, vColIndex);
					Model model = CustomerPanel.this.chargeModel.getModel(CustomerPanel.this.chargeTable.convertRowIndexToModel(rowIndex));
					if (model instanceof Due) {
						label.setForeground(Due.COLOR);
					} else if (model instanceof Payment) {
						label.setForeground(Payment.COLOR);
					}
					return label;
				}
			};
			this.chargeTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {

					@Override
					public void valueChanged(ListSelectionEvent e) {
						if (!e.getValueIsAdjusting()) {
							int[] rows = CustomerPanel.this.chargeTable.getSelectedRows();
							// Same single-row rule as the other tables: one selected row gives its
							// charge, and none or several give null.
							CustomerPanel.this.setSelectedCharge(rows.length == 1 ? CustomerPanel.this.chargeModel.getModel(CustomerPanel.this.chargeTable.convertRowIndexToModel(rows[0]))
								: null);
						}
					}
				});
			this.chargeModel.addTableModelListener(new TableModelListener() {

				@Override
				public void tableChanged(TableModelEvent e) {
					// The total is recomputed from every row on each model event. Example:
					// payments of 15000 and a due of 5000 give 10000, formatted as 100.00 in the
					// local currency and colored with Payment.COLOR because it is not negative; a
					// total below zero takes Due.COLOR. An empty table clears the label.
					if (CustomerPanel.this.chargeModel.getRowCount() == 0) {
						CustomerPanel.this.totalLabel.setText(""); //$NON-NLS-1$
					} else {
						int total = 0;
						for (Model m : CustomerPanel.this.chargeModel.getData()) {
							total = m instanceof Due ? total - ((Due) m).getAmount()
								: total + ((Payment) m).getAmount();
						}
						Color color = total >= 0 ? Payment.COLOR : Due.COLOR;
						// Each color component is written as two hex digits, so red 255, green 0
						// and blue 0 give ff0000 in the span style.
						CustomerPanel.this.totalLabel.setText(String.format(
							"<html>%1$s:&nbsp;<span style=\"color: #%2$02x%3$02x%4$02x;\">%5$s</span></html>", //$NON-NLS-1$
							Main.getInstance().translate("TOTAL"), color.getRed(),
							color.getGreen(), color.getBlue(),
							CustomerPanel.this.currencyFormat.format((double) total / 100.0D)));
					}
				}
			});
			// Column 0 shows dates through DateTableRenderer and column 2 shows amounts through
			// CurrencyTableRenderer, built with true.
			this.chargeTable.getColumn(0).setCellRenderer(new DateTableRenderer());
			this.chargeTable.getColumn(2).setCellRenderer(new CurrencyTableRenderer(true));
			this.chargeTable.setSortOrder(
				this.chargeTable.convertColumnIndexToView(0), SortOrder.ASCENDING);

			// add mouse listener to support double clicking
			this.chargeTable.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2 && !e.isConsumed()
						&& CustomerPanel.this.chargeTable.getSelectedRowCount() == 1) {
						if (isEditable()) {
							CustomerPanel.this.chargeEditAction.actionPerformed(new ActionEvent(
								this, ActionEvent.ACTION_PERFORMED, null));
						} else {
							CustomerPanel.this.chargeViewAction.actionPerformed(new ActionEvent(
								this, ActionEvent.ACTION_PERFORMED, null));
						}
					}
				}
			});
			chargePanel.add(new JScrollPane(this.chargeTable), "1,1,f,f"); //$NON-NLS-1$

			// charges button panel
			JPanel cButtonPanel = new JPanel();
			cButtonPanel.setLayout(new BoxLayout(cButtonPanel, BoxLayout.X_AXIS));

			// The charge actions start disabled; the two add actions follow the customer
			// selection, and edit, view and delete follow the charge selection.
			this.dueAddAction.setEnabled(false);
			this.dueAddButton = new JButton(this.dueAddAction);
			this.dueAddButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR),
				this.dueAddButton.getBorder()));
			cButtonPanel.add(this.dueAddButton);

			this.paymentAddAction.setEnabled(false);
			this.paymentAddButton = new JButton(this.paymentAddAction);
			this.paymentAddButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR),
				this.paymentAddButton.getBorder()));
			cButtonPanel.add(this.paymentAddButton);

			this.chargeEditAction.setEnabled(false);
			this.chargeEditButton = new JButton(this.chargeEditAction);
			this.chargeEditButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR),
				this.chargeEditButton.getBorder()));
			cButtonPanel.add(this.chargeEditButton);

			this.chargeViewAction.setEnabled(false);
			this.chargeViewButton = new JButton(this.chargeViewAction);
			this.chargeViewButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR),
				this.chargeViewButton.getBorder()));
			cButtonPanel.add(this.chargeViewButton);

			this.chargeDeleteAction.setEnabled(false);
			this.chargeDeleteButton = new JButton(this.chargeDeleteAction);
			this.chargeDeleteButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR),
				this.chargeDeleteButton.getBorder()));
			cButtonPanel.add(this.chargeDeleteButton);
			// Without FINANCE_MANAGE only the view button stays visible. setEditable skips these
			// buttons for such employees, so they remain hidden.
			if (!Main.getInstance().getSession().getEmployee().hasPrivilege(
				Privilege.FINANCE_MANAGE)) { // do not show add / edit / delete buttons
				this.chargeEditButton.setVisible(false);
				this.chargeDeleteButton.setVisible(false);
				this.paymentAddButton.setVisible(false);
				this.dueAddButton.setVisible(false);
			}
			// The glue pushes totalLabel to the right end of the button row.
			cButtonPanel.add(Box.createHorizontalGlue());
			this.totalLabel = new JLabel(""); //$NON-NLS-1$
			this.totalLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			cButtonPanel.add(this.totalLabel);
			chargePanel.add(cButtonPanel, "1,3,f,c");
			this.tabbedPane.addTab(Main.getInstance().translate("CUSTOMER_DUES") + "/"
				+ Main.getInstance().translate("CUSTOMER_PAYMENTS"), chargePanel);
		}
		// set tabbed pane dimension
		this.tabbedPane.setPreferredSize(new Dimension(100, 200));
		// The split pane's top holds the customer table and its bottom holds the tabs, whose
		// preferred height of 200 sets their initial share.
		splitPane.setRightComponent(this.tabbedPane);
		add(splitPane, "0,0,f,f"); //$NON-NLS-1$

		// create buttons
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		// The add and select actions are not disabled, because they do not need a selection.
		this.addButton = new JButton(this.addAction);
		this.addButton.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR),
			this.addButton.getBorder()));
		buttonPanel.add(this.addButton);

		// select existing person button
		this.selectButton = new JButton(this.selectAction);
		this.selectButton.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR),
			this.selectButton.getBorder()));
		buttonPanel.add(this.selectButton);

		// edit selected only for editable mode
		this.editAction.setEnabled(false);
		this.editButton = new JButton(this.editAction);
		this.editButton.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR),
			this.editButton.getBorder()));
		buttonPanel.add(this.editButton);

		// view selected
		this.viewAction.setEnabled(false);
		this.viewButton = new JButton(this.viewAction);
		this.viewButton.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR),
			this.viewButton.getBorder()));
		buttonPanel.add(this.viewButton);

		// remove selected
		this.removeAction.setEnabled(false);
		this.removeButton = new JButton(this.removeAction);
		this.removeButton.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR),
			this.removeButton.getBorder()));
		buttonPanel.add(this.removeButton);

		add(buttonPanel, "0,2,f,c"); //$NON-NLS-1$
	}

	/**
	 * execute privileges
	 */
	public void executePrivileges() {
		Main.getInstance().getSession().getEmployee();
	}

	private void refreshData() {
		// Rebuilds the details HTML from the selected customer's person on every call. Each field
		// gets a row only when it is not null, except the address, which is always written; the
		// correspondence address must also be non-empty.
		StringBuilder markup = new StringBuilder();
		if (getSelectedCustomer() != null) {
			Person person = this.selectedCustomer.getPerson();
			markup.append("<html>"); //$NON-NLS-1$
			markup.append("<head>"); //$NON-NLS-1$
			// The title uses the same rule as the customer table's name column: last and first
			// name for PERSONAL, getName otherwise.
			markup.append(String.format("<title>%1$s</title>", person.getType().equals(
				"PERSONAL") ? person.getLastName() + " " + person.getFirstName()
				: person.getName()));
			markup.append("<style type=\"text/css\">"); //$NON-NLS-1$
			markup.append("body {font-family: arial; font-size: 10px; }"); //$NON-NLS-1$;
			markup.append("td {padding: 3px; border: 2px solid white;}"); //$NON-NLS-1$;
			markup.append("td.label { font-weight: bold; }");
			markup.append("</style>"); //$NON-NLS-1$
			markup.append("</head>"); //$NON-NLS-1$
			markup.append("<body>"); //$NON-NLS-1$
			markup.append("<table>"); //$NON-NLS-1$
			if (person.getLastName() != null) {
				markup.append(String.format(
					"<tr><td class=\"label\">%1$s / %2$s:</td><td>%3$s %4$s</td></tr>", //$NON-NLS-1$
					Main.getInstance().translate("FIRST_NAME"),
					Main.getInstance().translate("LAST_NAME"), person.getFirstName(),
					person.getLastName()));
			}
			if (person.getName() != null) {
				markup.append(String.format("<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>", //$NON-NLS-1$
					Main.getInstance().translate("NAME"), person.getName()));
			}
			markup.append(String.format("<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>", //$NON-NLS-1$
				Main.getInstance().translate("ADDRESS"), person.getAddress()));
			if (person.getPhone() != null) {
				markup.append(String.format(
					"<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>", //$NON-NLS-1$
					Main.getInstance().translate("PHONE"), person.getPhone()));
			}
			if (person.getMobile() != null) {
				markup.append(String.format(
					"<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>", //$NON-NLS-1$
					Main.getInstance().translate("MOBILE"), person.getMobile()));
			}
			if (person.getFax() != null) {
				markup.append(String.format(
					"<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>", //$NON-NLS-1$
					Main.getInstance().translate("FAX"), person.getFax()));
			}
			if (person.getEmail() != null) {
				// The email is used both as the mailto target and as the link text.
				markup.append(String.format(
					"<tr><td class=\"label\">%1$s:</td><td><a href=\"mailto:%2$s\">%2$s</a></td></tr>", //$NON-NLS-1$
					Main.getInstance().translate("EMAIL"), person.getEmail()));
			}
			if (person.getWww() != null) {
				String url = !person.getWww().startsWith("http://")
					&& !person.getWww().startsWith("https://") ? "http://" + person.getWww()
					: person.getWww();
				markup.append(String.format(
					"<tr><td class=\"label\">%1$s:</td><td><a href=\"%2$s\">%3$s</a></td></tr>", //$NON-NLS-1$
					Main.getInstance().translate("WWW"), url, person.getWww()));
			}
			if (person.getPesel() != null) {
				markup.append(String.format(
					"<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>", //$NON-NLS-1$
					Main.getInstance().translate("PESEL"), person.getPesel()));
			}
			if (person.getNip() != null) {
				markup.append(String.format(
					"<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>", //$NON-NLS-1$
					Main.getInstance().translate("NIP"), person.getNip()));
			}
			if (person.getRegon() != null) {
				markup.append(String.format(
					"<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>", //$NON-NLS-1$
					Main.getInstance().translate("REGON"), person.getRegon()));
			}
			if (person.getKrs() != null) {
				markup.append(String.format(
					"<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>", //$NON-NLS-1$
					Main.getInstance().translate("KRS"), person.getKrs()));
			}
			String cAddress = person.getCaddress();
			if (cAddress != null && !cAddress.isEmpty()) {
				markup.append(String.format(
					"<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>", //$NON-NLS-1$
					Main.getInstance().translate("CORRESPONDENCE_ADDRESS"), cAddress));
			}
			markup.append("</table>"); //$NON-NLS-1$
			markup.append("</body></html>"); //$NON-NLS-1$
			this.dataPane.setText(markup.toString());
			// Moving the caret to the start scrolls the pane to the top of the new text.
			this.dataPane.setCaretPosition(0);
		} else {
			// With no customer selected the pane is emptied.
			this.dataPane.setText(null);
			this.dataPane.setCaretPosition(0);
		}
	}

	/**
	 * initComponents builds every table, model and button before the panel registers on itself, so
	 * later selection events find the components they update.
	 */
	public CustomerPanel(CaseFrame owner) {
		this.owner = owner;
		initComponents();

		addPropertyChangeListener(this);
	}

	/**
	 * 
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Events from the selected customer, plenipotentiary or charge also arrive here, because
		// the setters register the panel on them; the source check keeps only the events the panel
		// fired itself.
		if (evt.getSource() != this.selectedCustomer && evt.getSource() == this) {
			if (evt.getPropertyName().equals(CustomerPanel.SELECTED_CUSTOMER)) {
				// The details pane is rebuilt at once, while both tab tables are reloaded through
				// invokeLater, after the current event has been handled.
				refreshData();
				final Customer customer = (Customer) evt.getNewValue();
				if (customer != null) {
					this.plenipotentiaryAddAction.setEnabled(true);
					this.dueAddAction.setEnabled(true);
					this.paymentAddAction.setEnabled(true);
					this.viewAction.setEnabled(true);
					this.editAction.setEnabled(true);
					this.removeAction.setEnabled(true);
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							CustomerPanel.this.plenipotentiaryModel.clear();
							// The plenipotentiary table is cleared and refilled from the
							// customer's current list in one insert event.
							CustomerPanel.this.plenipotentiaryModel.addMany(customer.getPlenipotentiaries());
						}
					});
					// Charges are loaded only with FINANCE_SELECT; chargeModel exists whenever
					// that privilege is held, because it is one of the two that build the charge
					// tab. Dues are added before payments, and the table's date sort orders them;
					// each add fires an insert, so the total is recomputed after every charge.
					if (Main.getInstance().getSession().getEmployee().hasPrivilege(
						Privilege.FINANCE_SELECT)) {
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								CustomerPanel.this.chargeModel.clear();
								for (Due d : customer.getDues()) {
									CustomerPanel.this.chargeModel.add(d);
								}
								for (Payment p : customer.getPayments()) {
									CustomerPanel.this.chargeModel.add(p);
								}
							}
						});
					}
				} else {
					// With no customer the customer-dependent actions are disabled, and both
					// tables are emptied later on the event queue.
					this.viewAction.setEnabled(false);
					this.editAction.setEnabled(false);
					this.removeAction.setEnabled(false);
					this.plenipotentiaryAddAction.setEnabled(false);
					this.dueAddAction.setEnabled(false);
					this.paymentAddAction.setEnabled(false);
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							CustomerPanel.this.plenipotentiaryModel.clear();
							// the charge table exists only with finance privileges
							if (CustomerPanel.this.chargeModel != null) {
								CustomerPanel.this.chargeModel.clear();
							}
						}
					});
				}
			} else if (evt.getPropertyName().equals(CustomerPanel.SELECTED_PLENIPOTENTIARY)) {
				Plenipotentiary p = (Plenipotentiary) evt.getNewValue();
				// A non-null plenipotentiary enables its edit, view and delete actions; null
				// disables all three.
				if (p != null) {
					this.plenipotentiaryEditAction.setEnabled(true);
					this.plenipotentiaryViewAction.setEnabled(true);
					this.plenipotentiaryDeleteAction.setEnabled(true);
				} else {
					this.plenipotentiaryEditAction.setEnabled(false);
					this.plenipotentiaryViewAction.setEnabled(false);
					this.plenipotentiaryDeleteAction.setEnabled(false);
				}
			} else if (evt.getPropertyName().equals(CustomerPanel.SELECTED_CHARGE)) {
				Model charge = (Model) evt.getNewValue();
				if (charge != null) {
					this.chargeEditAction.setEnabled(true);
					this.chargeViewAction.setEnabled(true);
					this.chargeDeleteAction.setEnabled(true);
				} else {
					this.chargeEditAction.setEnabled(false);
					this.chargeViewAction.setEnabled(false);
					this.chargeDeleteAction.setEnabled(false);
				}
			}
		}

	}
}
