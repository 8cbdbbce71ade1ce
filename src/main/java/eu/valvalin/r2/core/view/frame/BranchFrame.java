/*
 * Shows two tables side by side: branches on the left and the divisions of the selected branch on
 * the right. Selecting exactly one branch enables its actions and reloads the divisions in the
 * background. A reply for a branch that is no longer selected is dropped. Add and edit open
 * dialogs, and new rows come back later through propertyChange. Delete asks for confirmation, runs
 * the model's delete in a SwingWorker while the owner is locked, and removes the row only if the
 * delete succeeds. The constructor starts BranchListWorker with the owner, not this frame, as its
 * listener.
 */
package eu.valvalin.r2.core.view.frame;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Branch;
import eu.valvalin.r2.core.model.Division;
import eu.valvalin.r2.core.model.Model;
import eu.valvalin.r2.core.view.BranchDialog;
import eu.valvalin.r2.core.view.DivisionDialog;
import eu.valvalin.r2.core.view.MainFrame;
import eu.valvalin.r2.core.view.MnemonicAction;
import eu.valvalin.r2.core.view.ModelTableModel;
import eu.valvalin.r2.core.worker.BranchListWorker;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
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

/**
 * Internal frame that lists the case types: branches and, for the selected branch, its
 * divisions. MainFrame fills the branches (setBranches) and passes on the insert workers of
 * BranchDialog and DivisionDialog, whose owner it is.
 */
public class BranchFrame extends JInternalFrame implements PropertyChangeListener {

	// reference to the owner main frame
	private MainFrame owner = null;
	/**
	 * Both models are created in initComponents with the same column spec and hold model objects,
	 * not view rows.
	 */
	private ModelTableModel<Branch> branchModel = null;
	private ModelTableModel<Division> divisionModel = null;
	private JXTable branchTable = null;
	private JXTable divisionTable = null;

	// opens BranchDialog for a new branch, or DivisionDialog for a new division of the selected branch
	private class AddAction extends MnemonicAction {
		/**
		 * One class serves both tables: true targets the division table and the selected branch,
		 * false targets the branch table.
		 */
		private boolean division;

		public AddAction(String text, ImageIcon icon, String desc, boolean division) {
			super(text, icon, desc, null);
			this.division = division;
		}

		public void actionPerformed(ActionEvent e) {
			// The new row arrives through propertyChange, forwarded by MainFrame.
			if(division) {
				// divisionAddAction is enabled only while one branch is selected, so getBranch
				// returns that branch here.
				DivisionDialog dd = new DivisionDialog(owner);
				dd.setBranch(getBranch());
				dd.setVisible(true);
			} else {
				// No row is added here; the new branch arrives in propertyChange once its insert
				// worker finishes.
				new BranchDialog(owner).setVisible(true);
			}
		}
	}

	// edits the selected row; the updated model repaints its row through its property events
	private class EditAction extends MnemonicAction {
		private boolean division;

		public EditAction(String text, ImageIcon icon, String desc, boolean division) {
			super(text, icon, desc, null);
			this.division = division;
		}

		public void actionPerformed(ActionEvent e) {
			if(division) {
				// The selected branch is taken before the dialog opens, so the comparison below
				// uses the branch this list was loaded for.
				Branch branch = getBranch();
				// The JXTable may be sorted, so the view row is mapped to the model row; after
				// sorting by name, view row 0 may be model row 3.
				Division d = divisionModel.getModel(divisionTable.convertRowIndexToModel(divisionTable.getSelectedRow()));
				DivisionDialog dd = new DivisionDialog(owner);
				dd.setDivision(d);
				dd.setVisible(true);
				// a division moved to another branch leaves this list
				if(!branch.equals(d.getBranch())) {
					divisionModel.removeRow(d);
				}
			} else {
				BranchDialog bd = new BranchDialog(owner);
				bd.setBranch(getBranch());
				bd.setVisible(true);
			}
		}
	}

	// asks for confirmation and deletes the selected row in the background
	private class DeleteAction extends MnemonicAction {
		private boolean division;

		public DeleteAction(String text, ImageIcon icon, String desc, boolean division) {
			super(text, icon, desc, null);
			this.division = division;
		}

		public void actionPerformed(ActionEvent e) {
			// The options are custom texts with "no" as the default; only index 0, the yes button,
			// continues, while closing the dialog returns -1 and counts as no.
			String yes = Main.getInstance().translate("YES");
			String no = Main.getInstance().translate("NO");
			if(JOptionPane.showOptionDialog(BranchFrame.this,
					Main.getInstance().translate("DELETE_QUESTION"),
					Main.getInstance().translate("QUESTION_TITLE"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
					new Object[] { yes, no }, no) != 0) {
				return;
			}
			// The target is fixed on the event thread before the worker starts, so a change of
			// selection during the delete does not change which row is removed.
			final Model model = division
					? divisionModel.getModel(divisionTable.convertRowIndexToModel(divisionTable.getSelectedRow()))
					: getBranch();
			SwingWorker<Model, Void> deleteWorker = new SwingWorker<Model, Void>() {
				protected Model doInBackground() throws Exception {
					// delete runs off the event thread; the same object is returned so that done
					// can remove its row.
					model.delete();
					return model;
				}
			};
			deleteWorker.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					// SwingWorker also fires progress events, so only state changes are handled.
					if(evt.getPropertyName().equals("state")) {
						SwingWorker<?, ?> worker = (SwingWorker<?, ?>) evt.getSource();
						if(evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							// The owner stays locked from STARTED until DONE.
							owner.setLocked(true);
						} else if(evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							owner.setLocked(false);
							try {
								// get throws if delete failed, so the row is removed only after a
								// successful delete, and the error is shown instead.
								worker.get();
								if(division) {
									divisionModel.removeRow((Division) model);
								} else {
									branchModel.removeRow((Branch) model);
								}
							} catch (Exception ex) {
								Main.getInstance().showException(BranchFrame.this, ex);
							} finally {
								// After DONE no more states follow, so the listener is removed.
								worker.removePropertyChangeListener(this);
							}
						}
					}
				}
			});
			deleteWorker.execute();
		}
	}

	private class CloseAction extends MnemonicAction {
		public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		public void actionPerformed(ActionEvent e) {
			// Same effect as the frame's close button, which is set to DISPOSE_ON_CLOSE.
			dispose();
		}
	}

	private AddAction branchAddAction = new AddAction(Main.getInstance().translate("ADD"),
			IconBundle.getSmallIcon(IconType.ADD), Main.getInstance().translate("BRANCH_ADD_DESC"), false);
	private EditAction branchEditAction = new EditAction(Main.getInstance().translate("EDIT"),
			IconBundle.getSmallIcon(IconType.EDIT), Main.getInstance().translate("BRANCH_EDIT_DESC"), false);
	private DeleteAction branchDeleteAction = new DeleteAction(Main.getInstance().translate("DELETE"),
			IconBundle.getSmallIcon(IconType.DEL), Main.getInstance().translate("BRANCH_DELETE_DESC"), false);
	private AddAction divisionAddAction = new AddAction(Main.getInstance().translate("ADD"),
			IconBundle.getSmallIcon(IconType.ADD), Main.getInstance().translate("DIVISION_ADD_DESC"), true);
	private EditAction divisionEditAction = new EditAction(Main.getInstance().translate("EDIT"),
			IconBundle.getSmallIcon(IconType.EDIT), Main.getInstance().translate("DIVISION_EDIT_DESC"), true);
	private DeleteAction divisionDeleteAction = new DeleteAction(Main.getInstance().translate("DELETE"),
			IconBundle.getSmallIcon(IconType.DEL), Main.getInstance().translate("DIVISION_DELETE_DESC"), true);
	private CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"),
			IconBundle.getSmallIcon(IconType.CLOSE), Main.getInstance().translate("CLOSE_DESC"), null);

	// the selected branch, or null unless exactly one row is selected
	private Branch getBranch() {
		// SINGLE_SELECTION keeps the count at 0 or 1 through the UI; with no selection the result
		// is null.
		return branchTable.getSelectedRowCount() == 1
				? branchModel.getModel(branchTable.convertRowIndexToModel(branchTable.getSelectedRow())) : null;
	}

	// a table panel with its add, edit and delete buttons below, titled with the given key
	private JPanel createPanel(String title, JXTable table, MnemonicAction add, MnemonicAction edit, MnemonicAction delete) {
		// 5-pixel margins around a table cell that fills the space and a button row of preferred
		// height below it.
		JPanel panel = new JPanel(new TableLayout(new double[][] {
			{ 5, TableLayout.FILL, 5 },
			{ 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5 } }));
		panel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")),
				Main.getInstance().translate(title)));
		// Tables are read-only and single-select, so edit and delete always act on one row.
		table.setEditable(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setColumnControlVisible(true);
		table.setHighlighters(new Highlighter[] { HighlighterFactory.createSimpleStriping() });
		panel.add(new JScrollPane(table), "1,1,f,f");
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(new JButton(add));
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(new JButton(edit));
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(new JButton(delete));
		panel.add(buttonPanel, "1,3,l,c");
		return panel;
	}

	private void initComponents() {
		// Both tables get the same two columns; the first row holds the keys "name" and
		// "description", and the second holds the translated headers.
		Object[][] columnSpec = new Object[][] {
				{ "name", "description" },
				{ Main.getInstance().translate("NAME"), Main.getInstance().translate("DESCRIPTION") } };
		branchModel = new ModelTableModel<Branch>(columnSpec);
		divisionModel = new ModelTableModel<Division>(columnSpec);
		branchTable = new JXTable(branchModel);
		divisionTable = new JXTable(divisionModel);
		branchTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Only the final selection is handled, so dragging across rows does not start a
				// load for every row passed.
				if(!e.getValueIsAdjusting()) {
					Branch branch = getBranch();
					branchEditAction.setEnabled(branch != null);
					branchDeleteAction.setEnabled(branch != null);
					divisionAddAction.setEnabled(branch != null);
					// A null branch just empties the division table, which disables its add action
					// along with the branch actions.
					loadDivisions(branch);
				}
			}
		});
		divisionTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if(!e.getValueIsAdjusting()) {
					// Edit and delete for divisions need exactly one selected division.
					boolean one = divisionTable.getSelectedRowCount() == 1;
					divisionEditAction.setEnabled(one);
					divisionDeleteAction.setEnabled(one);
				}
			}
		});
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Two equal columns that fill the width, split by a 5-pixel gap.
		JPanel tablesPanel = new JPanel(new TableLayout(new double[][] {
			{ TableLayout.FILL, 5, TableLayout.FILL }, { TableLayout.FILL } }));
		tablesPanel.add(createPanel("BRANCH", branchTable, branchAddAction, branchEditAction, branchDeleteAction), "0,0,f,f");
		tablesPanel.add(createPanel("DIVISION", divisionTable, divisionAddAction, divisionEditAction, divisionDeleteAction), "2,0,f,f");
		mainPanel.add(tablesPanel, BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(new JButton(closeAction));
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		setLayout(new BorderLayout());
		add(mainPanel, BorderLayout.CENTER);
	}

	// replaces the divisions shown with those of the given branch, read in the background
	private void loadDivisions(final Branch branch) {
		// The old divisions are cleared at once, so the table never shows another branch's
		// divisions while the new ones load.
		divisionModel.removeAll();
		if(branch == null) {
			return;
		}
		new SwingWorker<List<Division>, Void>() {
			protected List<Division> doInBackground() throws Exception {
				// Runs in the background for the captured branch's id.
				return Division.selectByBranchId(branch.getId());
			}

			protected void done() {
				try {
					List<Division> divisions = get();
					// the answer for a branch no longer selected is dropped
					if(branch.equals(getBranch())) {
						for(Division d : divisions) {
							// Each division gets the exact branch instance from the table;
							// EditAction and propertyChange compare divisions with the selected
							// branch through getBranch.
							d.setBranch(branch);
						}
						divisionModel.addMany(divisions);
					}
				} catch (Exception ex) {
					Main.getInstance().showException(BranchFrame.this, ex);
				}
			}
		}.execute();
	}

	/**
	 * Replaces the branches shown.
	 * @param branches the branches read by BranchListWorker
	 */
	public void setBranches(List<Branch> branches) {
		// Called with the BranchListWorker result; the old rows are dropped first, so calling it
		// again does not duplicate rows.
		branchModel.removeAll();
		branchModel.addMany(branches);
	}

	/**
	 * Receives the finished insert workers of BranchDialog and DivisionDialog from MainFrame and
	 * adds the new branch, or the new division when its branch is selected. A failed insert is
	 * reported by the dialog itself.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		try {
			// The worker has already finished, so get returns at once or throws its failure.
			Object result = ((SwingWorker<?, ?>) evt.getSource()).get();
			if(result instanceof Branch) {
				branchModel.addRow((Branch) result);
			} else if(result instanceof Division && ((Division) result).getBranch().equals(getBranch())) {
				divisionModel.addRow((Division) result);
			}
		} catch (Exception ex) {
			// shown by the dialog
		}
	}

	/**
	 * Creates the frame and starts reading the branches; MainFrame hands them to setBranches.
	 * @param owner the main frame that created the frame
	 */
	public BranchFrame(MainFrame owner) {
		this.owner = owner;
		// Closing disposes the frame, the same as CloseAction does.
		setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
		setClosable(true);
		setIconifiable(true);
		setMaximizable(true);
		setResizable(true);
		setSize(640, 480);
		setTitle(Main.getInstance().translate("TYPE_LIST"));
		setFrameIcon(IconBundle.getSmallIcon(IconType.TYPE));
		initComponents();
		// nothing is selected yet
		branchEditAction.setEnabled(false);
		branchDeleteAction.setEnabled(false);
		divisionAddAction.setEnabled(false);
		divisionEditAction.setEnabled(false);
		divisionDeleteAction.setEnabled(false);
		// Events of this worker go to owner, so this frame keeps no reference to it.
		BranchListWorker blw = new BranchListWorker();
		blw.addPropertyChangeListener(owner);
		blw.execute();
	}
}
