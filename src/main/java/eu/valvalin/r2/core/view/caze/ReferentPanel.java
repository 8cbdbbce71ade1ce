/*
 * Shows the referents of the owner frame's case in a sorted, single-selection table, with buttons
 * to add and remove them. Adding and removing run their database work on a SwingWorker, lock the
 * main frame while it runs, and update the table model back on the event thread once the worker
 * reports DONE. Picking a row publishes a SELECTED_REFERENT property change. The panel listens to
 * that change itself and enables the remove action only while a referent is selected.
 */
package eu.valvalin.r2.core.view.caze;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Referent;
import eu.valvalin.r2.core.view.CaseFrame;
import eu.valvalin.r2.core.view.MnemonicAction;
import eu.valvalin.r2.core.view.ModelTableModel2;
import eu.valvalin.r2.core.view.ReferentDialog;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.SortOrder;

public class ReferentPanel extends JPanel implements PropertyChangeListener
{

	/**
	 * Property name fired by setSelectedReferent and watched by propertyChange to toggle the
	 * remove action.
	 */
	public static final String SELECTED_REFERENT = "SELECTED_REFERENT";

	private class AddAction extends MnemonicAction
	{

		public AddAction(String text, ImageIcon icon, String desc,
				KeyStroke keyStroke)
		{
			super(text, icon, desc, keyStroke);
		}

		@SuppressWarnings("rawtypes")
		public void actionPerformed(ActionEvent e)
		{
			// The lookup runs off the event thread; the listener below receives its result on the
			// event thread.
			SwingWorker worker = new SwingWorker<List<Employee>, Void>()
			{
				@Override
				protected List<Employee> doInBackground() throws Exception
				{
					// employees already assigned to the case are not offered
					Vector<Integer> exclude = new Vector<Integer>();
					// Ids of the plenipotentiary, the leader and every current referent are
					// excluded, so the query only returns employees not yet tied to the case.
					if (owner.getCase().getPlenipotentiary() != null)
						exclude.add(owner.getCase().getPlenipotentiary().getId());
					if (owner.getCase().getLeader() != null)
						exclude.add(owner.getCase().getLeader().getId());
					if (owner.getCase().getReferents() != null)
						for (Referent r : owner.getCase().getReferents())
							exclude.addElement(r.getEmployee().getId());

					List<Employee> employees = Employee
							.selectReferents(exclude);
					return employees;
				}
			};
			worker.addPropertyChangeListener(new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent evt)
				{
					SwingWorker worker = (SwingWorker) evt.getSource();

					// SwingWorker reports its state changes through property events: the frame is
					// locked from STARTED until DONE.
					if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED))
					{
						Main.getInstance().getMainFrame().setLocked(true);
					}
					else if (evt.getNewValue().equals(
							SwingWorker.StateValue.DONE))
					{
						Main.getInstance().getMainFrame().setLocked(false);
						try
						{
							// At DONE the work has finished, so get() returns at once; a failure
							// in doInBackground comes back here as an ExecutionException.
							List<Employee> result = (List<Employee>) worker
									.get();
							// A null or empty list means no employee is free to assign, so an info
							// message is shown and no dialog opens.
							if (result == null || result.isEmpty())
							{
								JOptionPane.showMessageDialog(owner,
										Main.getInstance().translate(
												"NO_UNUSED_EMPLOYEE_MSG"),
										Main.getInstance().translate(
												"INFO_TITLE"),
										JOptionPane.INFORMATION_MESSAGE);
							}
							else
							{
								ReferentDialog rd = new ReferentDialog(Main
										.getInstance().getMainFrame(),
										owner.getCase(), result,
										new ActionListener()
										{
											public void actionPerformed(
													ActionEvent e)
											{
												// Only the dialog's "ADD" command carries a new
												// Referent as its source, and that referent is
												// appended to the table.
												if (e.getActionCommand()
														.equals("ADD"))
												{
													Referent referent = (Referent) e
															.getSource();
													referentTableModel
															.add(referent);
												}
											}
										});
								rd.setVisible(true);
							}
						}
						catch (InterruptedException e1)
						{
						}
						catch (ExecutionException ex)
						{
							Main.getInstance().showException(
									Main.getInstance().getMainFrame(), ex);
						}
						finally
						{
							// The listener detaches itself in every case, so the worker keeps no
							// reference to it.
							worker.removePropertyChangeListener(this);
						}
					}
				}
			});
			worker.execute();
		}
	}

	private class RemoveAction extends MnemonicAction
	{

		public RemoveAction(String text, ImageIcon icon, String desc,
				KeyStroke keyStroke)
		{
			super(text, icon, desc, keyStroke);
		}

		public void actionPerformed(ActionEvent e)
		{
			String yes = Main.getInstance().translate("YES");
			String no = Main.getInstance().translate("NO");
			// The translated "no" answer is the default button, so pressing Enter keeps the
			// referent.
			int result = JOptionPane.showOptionDialog(Main.getInstance()
					.getMainFrame(),
					Main.getInstance().translate("REFERENT_REMOVE_QUESTION"),
					Main.getInstance().translate("QUESTION_TITLE"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
					null, new Object[] { yes, no }, no);
			// Any answer other than yes returns here, including closing the dialog, and in that
			// case no worker is started.
			if (result != JOptionPane.YES_OPTION)
				return;

			final SwingWorker worker = new SwingWorker<Void, Void>()
			{
				@Override
				protected Void doInBackground() throws Exception
				{
					// Uses the referent selected when the worker runs; the locked frame keeps that
					// selection from changing until DONE.
					owner.getCase().removeReferent(getSelectedReferent());
					return null;
				}
			};

			worker.addPropertyChangeListener(new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent evt)
				{
					if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED))
					{
						Main.getInstance().getMainFrame().setLocked(true);
					}
					else if (evt.getNewValue().equals(
							SwingWorker.StateValue.DONE))
					{
						Main.getInstance().getMainFrame().setLocked(false);
						try
						{
							@SuppressWarnings("unused")
							Object result = worker.get();
							// The row leaves the table on the event thread, once the case has
							// dropped the referent. The locked frame keeps the selection.
							referentTableModel.remove(getSelectedReferent());
						}
						catch (InterruptedException e1)
						{
						}
						catch (ExecutionException ex)
						{
							// If removal from the case failed, the exception is shown and the row
							// stays in the table.
							Main.getInstance().showException(
									Main.getInstance().getMainFrame(), ex);
						}
						finally
						{
							worker.removePropertyChangeListener(this);
						}
					}
				}
			});
			worker.execute();
		}
	}

	/**
	 * Both actions are built while the fields are initialized, which happens before the
	 * constructor calls initComponents, so the buttons can be bound to them there.
	 */
	public AddAction addAction = new AddAction(Main.getInstance().translate(
			"ADD"), IconBundle.getSmallIcon(IconType.ADD), Main.getInstance()
			.translate("REFERENT_ADD_DESC"), null);
	public RemoveAction removeAction = new RemoveAction(Main.getInstance()
			.translate("DELETE"),
			IconBundle.getSmallIcon(IconType.DEL), Main.getInstance()
					.translate("REFERENT_DELETE_DESC"), null);

	private ModelTableModel2<Referent> referentTableModel = null;
	private JXTable referentTable = null;
	private JButton addButton = new JButton();
	private JButton removeButton = new JButton();
	private Referent selectedReferent = null;
	private CaseFrame owner = null;
	private boolean editable = false;

	public void initComponents()
	{
		// One column; rows are the table area, a 5-pixel gap and the button bar at its preferred
		// height.
		setLayout(new TableLayout(new double[][] {
				{ TableLayout.FILL },
				{ TableLayout.FILL, 5, TableLayout.PREFERRED } }));
		// Surrounds the scroll pane with a 5-pixel margin inside a line border in the TaskPane
		// border colour.
		JPanel tablePanel = new JPanel(new TableLayout(new double[][] {
				{ 5, TableLayout.FILL, 5 }, { 5, TableLayout.FILL, 5 } }));
		Color color = UIManager.getColor("TaskPane.borderColor");
		tablePanel.setBorder(BorderFactory.createLineBorder(color));

		referentTableModel = new ModelTableModel2<Referent>()
		{

			private String firstNameCaption = Main.getInstance().translate(
					"FIRST_NAME");

			private String lastNameCaption = Main.getInstance().translate(
					"LAST_NAME");

			public int getColumnCount()
			{
				// Two columns: first name at index 0 and last name at index 1, both read from the
				// referent's employee.
				return 2;
			}

			public String getColumnName(int columnIndex)
			{
				switch (columnIndex)
				{
					case 0:
						return firstNameCaption;
					case 1:
						return lastNameCaption;
					default:
						return null;
				}
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex)
			{
				// The row index is a model index; the JXTable converts sorted view rows before it
				// calls here.
				Referent referent = this.data.get(rowIndex);
				switch (columnIndex)
				{
					case 0:
						return referent.getEmployee().getFirstName();
					case 1:
						return referent.getEmployee().getLastName();
					default:
						return false;
				}
			}

			public void propertyChange(PropertyChangeEvent evt)
			{
			}

		};

		referentTable = new JXTable(referentTableModel);
		referentTable.setEditable(false);
		referentTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		referentTable.setColumnControlVisible(true);
		referentTable.setHighlighters(new Highlighter[] { HighlighterFactory
				.createSimpleStriping() });
		referentTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener()
				{
					public void valueChanged(ListSelectionEvent e)
					{
						// Intermediate events during a drag are ignored; only the final selection
						// is published.
						if (!e.getValueIsAdjusting())
						{
							int[] rows = referentTable.getSelectedRows();
							// Sorting makes view and model order differ, so the view row is
							// converted before the model lookup. With no row selected the value is
							// null, which disables the remove action.
							Referent referent = (rows.length == 1) ? referentTableModel
									.getModel(referentTable
											.convertRowIndexToModel(rows[0]))
									: null;
							setSelectedReferent(referent);
						}
					}
				});
		// Rows start sorted by last name, ascending.
		referentTable.setSortOrder(referentTable.convertColumnIndexToView(1),
				SortOrder.ASCENDING);

		tablePanel.add(new JScrollPane(referentTable), "1,1,f,f");
		add(tablePanel, "0,0,f,f");

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		addButton = new JButton(addAction);
		addButton.setBorder(Main.BUTTON_BORDER);
		buttonPanel.add(addButton);
		// Disabled until a row is selected, because RemoveAction removes whichever referent is
		// currently selected.
		removeAction.setEnabled(false);
		removeButton = new JButton(removeAction);
		removeButton.setBorder(Main.BUTTON_BORDER);
		buttonPanel.add(removeButton);
		add(buttonPanel, "0,2,f,f");
	}
	
	public void setReferents(List<Referent> referents)
	{
		// Replaces the table contents instead of appending to them.
		referentTableModel.clear();
		referentTableModel.addMany(referents);
	}

	public void setSelectedReferent(Referent selectedReferent)
	{
		Referent old = this.selectedReferent;
		this.selectedReferent = selectedReferent;
		// Component.firePropertyChange sends nothing when old and new are equal, so choosing the
		// same referent again does not notify listeners.
		firePropertyChange(ReferentPanel.SELECTED_REFERENT, old,
				selectedReferent);
	}

	public Referent getSelectedReferent()
	{
		return selectedReferent;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
		// Only the buttons are hidden; the action objects stay as they are.
		addButton.setVisible(editable);
		removeButton.setVisible(editable);
	}

	public boolean isEditable()
	{
		return editable;
	}

	public ReferentPanel(CaseFrame owner)
	{
		super();
		// owner must be set before initComponents, because the add action reads the case through
		// it.
		this.owner = owner;
		initComponents();
		// Registered after initComponents, so the initial disabled state of removeAction is set
		// there rather than by an event.
		addPropertyChangeListener(this);
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		if (evt.getPropertyName().equals(ReferentPanel.SELECTED_REFERENT))
		{
			Referent referent = (Referent) evt.getNewValue();
			if (referent == null)
				removeAction.setEnabled(false);
			else
				removeAction.setEnabled(true);
		}
	}
}
