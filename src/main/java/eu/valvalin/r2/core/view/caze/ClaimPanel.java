/*
 * Shows a case's claims as a two-level tree table, claims as top-level rows and their realizations
 * as children, with a comment pane beneath and add, edit, view and delete buttons. Nodes wrap the
 * domain objects directly, so `setClaims` builds the whole tree from the claims list, and each
 * action keeps the tree in step by changing only the affected node. Add, edit and view actions
 * open dialogs and change nodes when the dialog reports a finished operation. Deletion runs in a
 * `SwingWorker`, then maps its result back to a node. A selection listener keeps the row actions
 * and the comment pane tied to the single selected row.
 */
package eu.valvalin.r2.core.view.caze;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.BasicComparator;
import eu.valvalin.r2.core.model.Claim;
import eu.valvalin.r2.core.model.Realization;
import eu.valvalin.r2.core.operation.OperationEvent;
import eu.valvalin.r2.core.operation.OperationListener;
import eu.valvalin.r2.core.operation.OperationState;
import eu.valvalin.r2.core.operation.OperationType;
import eu.valvalin.r2.core.view.CaseFrame;
import eu.valvalin.r2.core.view.ClaimDialog;
import eu.valvalin.r2.core.view.ClaimTreeTableNode;
import eu.valvalin.r2.core.view.MnemonicAction;
import eu.valvalin.r2.core.view.RealizationDialog;
import eu.valvalin.r2.core.view.RealizationTreeTableNode;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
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
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * Panel that owns the claim tree model and the node lookup helpers. It registers as a property
 * change listener, but its `propertyChange` body is empty.
 */
public class ClaimPanel extends JPanel implements PropertyChangeListener {

	/**
	 * Foreground for claims whose `isDone()` is true, used by both row renderers and the legend
	 * swatch.
	 */
	public static final Color DONE_COLOR = new Color(0x1BB953);

	/**
	 * Foreground for unfinished claims whose due date is earlier than the current time, used by
	 * the renderers and the legend swatch.
	 */
	public static final Color EXCEEDED_COLOR = new Color(0x990000);

	/** Link to the parent frame. */
	private CaseFrame owner = null;

	/** Root node of the claim tree. */
	private DefaultMutableTreeTableNode claimRoot = new DefaultMutableTreeTableNode();

	/** Model of the table cotaining claim data. */
	private DefaultTreeTableModel claimModel = null;

	/** Table containing claim data. */
	private JXTreeTable claimTree = null;

	/** Comment. */
	private JTextArea commentArea = new JTextArea();

	/** Add claim button. */
	private JButton addClaimButton = new JButton();

	/** Add realization button. */
	private JButton addRealizationButton = new JButton();

	/** Edit button. */
	private JButton updateButton = new JButton();

	/** View button. */
	private JButton viewButton = new JButton();

	/** Delete button. */
	private JButton deleteButton = new JButton();

	/** Current lock state of the panel. */
	private boolean editable = false;

	/**
	 * Action for adding a claim.
	 */
	private class ClaimAddAction extends MnemonicAction {

		/**
		 * Creates a new action.
		 * 
		 * @param text
		 */
		public ClaimAddAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			// All five actions only pass their label, icon, description and key stroke to
			// `MnemonicAction`; behaviour lives in `actionPerformed`.
			super(text, icon, desc, keyStroke);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
		 * )
		 */
		@Override
		public void actionPerformed(ActionEvent e) {

			ClaimDialog cd = new ClaimDialog(owner.getOwner(), owner.getCase());
			cd.setVisible(true);
			// The dialog is modal: a claim it added is now the case's last one and gets its row.
			List<Claim> claims = owner.getCase().getClaims();
			// If the dialog added nothing, the list size equals the child count and no row is
			// inserted. A null list is treated the same way.
			if (claims != null && claims.size() > claimRoot.getChildCount()) {
				// The node is appended at the end so row order matches the case's claim list
				// order.
				claimModel.insertNodeInto(new ClaimTreeTableNode(claims.get(claims.size() - 1)), claimRoot, claimRoot.getChildCount());
			}
		}
	}

	/**
	 * Action for adding a realization.
	 */
	private class RealizationAddAction extends MnemonicAction {

		/**
		 * Creates a new action.
		 * 
		 * @param text
		 */
		public RealizationAddAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
		 * )
		 */
		@Override
		public void actionPerformed(ActionEvent e) {

			// The row actions are only enabled when exactly one row is selected, so
			// `getSelectedRow()` is that row.
			AbstractMutableTreeTableNode node = (AbstractMutableTreeTableNode) claimTree
					.getPathForRow(claimTree.getSelectedRow()).getLastPathComponent();
			// A realization row was selected, so its parent claim node becomes the target. The new
			// realization then attaches to the same claim whichever level was clicked.
			if (node instanceof RealizationTreeTableNode) {
				node = (AbstractMutableTreeTableNode) node.getParent();
			}

			final ClaimTreeTableNode claimNode = (ClaimTreeTableNode) node;
			// The dialog is built for the claim only. The node is inserted later, from the
			// operation listener, once the dialog reports the insert as done.
			RealizationDialog rd = new RealizationDialog(owner.getOwner(), claimNode.getClaim());

			rd.addOperationListener(new OperationListener() {
				@Override
				public void operationExecuted(OperationEvent evt) {
					// Only a completed insert changes the tree; other types or states are ignored.
					if (evt.getType().equals(OperationType.INSERT) && evt.getState().equals(
							OperationState.DONE)) {
						Realization realization = (Realization) evt.getResult();
						RealizationTreeTableNode realizationNode = new RealizationTreeTableNode(
								realization);

						// `Collections.binarySearch` needs the children in `BasicComparator` order
						// for the position to be meaningful. A miss returns -(insertion point) -
						// 1, so with two children where the new node falls between them it returns
						// -2.
						int index = Collections.binarySearch(Collections.list(claimNode.children()),
								realizationNode, new BasicComparator());
						if (index < 0) {
							// Converts a miss back into an insertion point, for example -2 becomes
							// 1. A hit keeps the index of the equal node and inserts before it.
							index = -index - 1;
						}

						// Inserting through the model, not the node, fires the event the tree
						// table needs to show the new row.
						claimModel.insertNodeInto(realizationNode, claimNode, index);
					}
				}
			});
			// The listener is attached before the dialog is shown so it cannot miss the operation
			// event.
			rd.setVisible(true);
		}
	}

	/**
	 * Action for editing a claim.
	 */
	private class EditAction extends MnemonicAction {

		/**
		 * Creates a new action.
		 * 
		 * @param text
		 */
		public EditAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
		 * )
		 */
		@Override
		public void actionPerformed(ActionEvent e) {

			AbstractMutableTreeTableNode node = (AbstractMutableTreeTableNode) claimTree
					.getPathForRow(claimTree.getSelectedRow()).getLastPathComponent();

			// Claim rows and realization rows open different dialogs. Any other node type does
			// nothing.
			if (node instanceof ClaimTreeTableNode) {
				final ClaimTreeTableNode claimNode = (ClaimTreeTableNode) node;
				ClaimDialog cd = new ClaimDialog(owner.getOwner(), owner.getCase());

				// The dialog gets the selected claim so it edits that object, not a new one.
				cd.setClaim(claimNode.getClaim());
				cd.setEditable(true);

				cd.addOperationListener(new OperationListener() {
					@Override
					public void operationExecuted(OperationEvent evt) {
						if (evt.getType().equals(OperationType.UPDATE) && evt.getState().equals(
								OperationState.DONE)) {
							Claim claim = (Claim) evt.getResult();

							// Linear search over top-level nodes using `Claim.equals`, because the
							// listener only receives the result object and must find its row. This
							// stops at the first match.
							boolean found = false;
							ClaimTreeTableNode child = null;
							Enumeration children = claimRoot.children();
							while (!found && children.hasMoreElements()) {
								child = (ClaimTreeTableNode) children.nextElement();
								found = child.getClaim().equals(claim);
							}
							if (found) {
								// `valueForPathChanged` needs the full path from the root, so it
								// is built from the model, not from the node.
								TreeTableNode[] path = claimModel.getPathToRoot(child);
								// Fires a change for that node's row so the table repaints the
								// edited values. The comment pane is refreshed because the edited
								// row is the one showing its comment.
								claimModel.valueForPathChanged(new TreePath(path), claim);
								setComment(claim.getComment());
							}
						}
					}
				});
				cd.setVisible(true);
			} else if (node instanceof RealizationTreeTableNode) {
				final RealizationTreeTableNode realizationNode = (RealizationTreeTableNode) node;
				// The parent is taken now, while the node is attached, and is the claim whose
				// children are searched once the update finishes.
				final ClaimTreeTableNode parentClaimNode = (ClaimTreeTableNode) realizationNode.getParent();
				RealizationDialog rd = new RealizationDialog(owner.getOwner(),
						realizationNode.getRealization().getClaim());

				rd.setRealization(realizationNode.getRealization());
				rd.setEditable(true);

				rd.addOperationListener(new OperationListener() {
					@Override
					public void operationExecuted(OperationEvent evt) {
						if (evt.getType().equals(OperationType.UPDATE) && evt.getState().equals(
								OperationState.DONE)) {
							Realization realization = (Realization) evt.getResult();

							boolean found = false;
							RealizationTreeTableNode child = null;
							// Only the parent claim's realizations are searched, because
							// realization rows sit one level below their claim.
							Enumeration children = parentClaimNode.children();
							while (!found && children.hasMoreElements()) {
								child = (RealizationTreeTableNode) children.nextElement();
								found = child.getRealization().equals(realization);
							}
							if (found) {
								TreeTableNode[] path = claimModel.getPathToRoot(child);
								claimModel.valueForPathChanged(new TreePath(path), realization);
								setComment(realization.getComment());
							}
						}
					}
				});
				rd.setVisible(true);
			}
		}
	}

	/**
	 * Action for viewing a claim.
	 */
	private class ViewAction extends MnemonicAction {

		/**
		 * Creates a new action.
		 * 
		 * @param text
		 */
		public ViewAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
		 * )
		 */
		@Override
		public void actionPerformed(ActionEvent e) {

			// Same row lookup as the edit action. The dialogs are opened with editing turned off.
			AbstractMutableTreeTableNode node = (AbstractMutableTreeTableNode) claimTree
					.getPathForRow(claimTree.getSelectedRow()).getLastPathComponent();

			if (node instanceof ClaimTreeTableNode) {
				final ClaimTreeTableNode claimNode = (ClaimTreeTableNode) node;
				ClaimDialog cd = new ClaimDialog(owner.getOwner(), owner.getCase());

				cd.setEditable(false);
				cd.setClaim(claimNode.getClaim());

				// The same update handling as the edit action is registered, so an update reported
				// by the read-only dialog still refreshes the row and comment.
				cd.addOperationListener(new OperationListener() {
					@Override
					public void operationExecuted(OperationEvent evt) {
						if (evt.getType().equals(OperationType.UPDATE) && evt.getState().equals(
								OperationState.DONE)) {
							Claim claim = (Claim) evt.getResult();

							boolean found = false;
							ClaimTreeTableNode child = null;
							Enumeration children = claimRoot.children();
							while (!found && children.hasMoreElements()) {
								child = (ClaimTreeTableNode) children.nextElement();
								found = child.getClaim().equals(claim);
							}
							if (found) {
								TreeTableNode[] path = claimModel.getPathToRoot(child);
								claimModel.valueForPathChanged(new TreePath(path), claim);
								setComment(claim.getComment());
							}
						}
					}
				});
				cd.setVisible(true);
			} else if (node instanceof RealizationTreeTableNode) {
				final RealizationTreeTableNode realizationNode = (RealizationTreeTableNode) node;
				final ClaimTreeTableNode parentClaimNode = (ClaimTreeTableNode) realizationNode.getParent();
				RealizationDialog rd = new RealizationDialog(owner.getOwner(),
						realizationNode.getRealization().getClaim());

				rd.setRealization(realizationNode.getRealization());
				rd.setEditable(false);

				rd.addOperationListener(new OperationListener() {
					@Override
					public void operationExecuted(OperationEvent evt) {
						if (evt.getType().equals(OperationType.UPDATE) && evt.getState().equals(
								OperationState.DONE)) {
							Realization realization = (Realization) evt.getResult();

							boolean found = false;
							RealizationTreeTableNode child = null;
							Enumeration children = parentClaimNode.children();
							while (!found && children.hasMoreElements()) {
								child = (RealizationTreeTableNode) children.nextElement();
								found = child.getRealization().equals(realization);
							}
							if (found) {
								TreeTableNode[] path = claimModel.getPathToRoot(child);
								claimModel.valueForPathChanged(new TreePath(path), realization);
								setComment(realization.getComment());
							}
						}
					}
				});
				rd.setVisible(true);
			}
		}
	}

	/**
	 * Action for deleting a claim.
	 */
	private class DeleteAction extends MnemonicAction {

		/**
		 * Creates a new action.
		 * 
		 * @param text
		 */
		public DeleteAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
		 * )
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// The button labels are translated here and passed as custom options, so the dialog
			// uses localized text instead of the default yes/no.
			String yes = Main.getInstance().translate("YES");
			String no = Main.getInstance().translate("NO");
			String message = null;

			final AbstractMutableTreeTableNode node = (AbstractMutableTreeTableNode) claimTree
					.getPathForRow(claimTree.getSelectedRow()).getLastPathComponent();

			// Any node that is not a claim row gets the realization question. The worker below
			// still checks the type before removing anything.
			if (node instanceof ClaimTreeTableNode) {
				message = Main.getInstance().translate("CLAIM_DELETE_QUESTION");
			} else {
				message = Main.getInstance().translate("REALIZATION_DELETE_QUESTION");
			}

			// "No" is the default option. Any choice other than yes, including closing the dialog,
			// returns before any work is started.
			if (JOptionPane.showOptionDialog(owner.getOwner(), message, Main.getInstance().translate(
					"QUESTION_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
					new Object[] { yes, no }, no) != JOptionPane.YES_OPTION)
				return;

			// Removal from the model runs off the event dispatch thread. The node is final so the
			// worker can read it.
			SwingWorker deleteWorker = new SwingWorker<Object, Void>() {
				@Override
				protected Object doInBackground() throws Exception {
					Object result = null;

					if (node instanceof ClaimTreeTableNode) {
						result = owner.getCase().removeClaim(
								((ClaimTreeTableNode) node).getClaim());
					} else if (node instanceof RealizationTreeTableNode) {
						// A realization is removed through its parent claim node's claim, not
						// through the realization itself.
						Claim claim = ((ClaimTreeTableNode) node.getParent()).getClaim();
						result = claim.removeRealization(((RealizationTreeTableNode) node)
								.getRealization());
					}
					// Returns whatever the model's remove call gave back. The done handler uses
					// that value's type to decide which node to drop.
					return result;
				}
			};

			// `SwingWorker` sends state changes to this listener on the event dispatch thread, so
			// the tree and the frame lock can be touched here.
			deleteWorker.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					SwingWorker worker = (SwingWorker) evt.getSource();

					if (evt.getPropertyName().equals("state")) {
						// The owner frame is locked for the whole time the worker runs, from
						// `STARTED` to `DONE`.
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							owner.getOwner().setLocked(true);
						} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							owner.getOwner().setLocked(false);
							try {
								// `get()` rethrows a failure from `doInBackground` as
								// `ExecutionException`. A result that is neither a realization nor
								// a claim, including null, leaves the tree unchanged.
								Object result = worker.get();
								// The removed realization or claim loses its node.
								if (result instanceof Realization) {
									Realization realization = (Realization) result;
									removeRealization(realization);
								} else if (result instanceof Claim) {
									removeClaim((Claim) result);
								}
							} catch (InterruptedException ignore) {
							} catch (ExecutionException ex) {
								// A failed removal is reported to the user and no node is removed.
								Main.getInstance().showException(owner.getOwner(), ex);
							} finally {
								// The listener detaches itself whatever the outcome, because each
								// worker runs only once.
								worker.removePropertyChangeListener(this);
							}
						}
					}
				}
			});
			// Starts the worker. The listener above handles the rest asynchronously.
			deleteWorker.execute();
		}
	}

	/**
	 * Action fields are public so other components can reuse them. Field initializers run before
	 * the constructor body, so these exist when `initComponents` wraps them in buttons.
	 */
	public ClaimAddAction claimAddAction = new ClaimAddAction(Main.getInstance().translate(
			"CLAIM"), IconBundle.getSmallIcon(IconType.ADD), Main.getInstance().translate(
			"CLAIM_ADD_DESC"), null);

	/**
	 * Starts disabled in `initComponents` and is enabled only while one row is selected.
	 */
	public RealizationAddAction realizationAddAction = new RealizationAddAction(Main.getInstance()
			.translate("REALIZATION"), IconBundle.getSmallIcon(IconType.ADD), Main.getInstance()
			.translate("REALIZATION_ADD_DESC"), null);

	public EditAction editAction = new EditAction(Main.getInstance().translate("EDIT"), IconBundle
			.getSmallIcon(IconType.EDIT), Main.getInstance().translate("CLAIM_EDIT_DESC"), null);

	/**
	 * Reuses the edit description key for its tooltip text.
	 */
	public ViewAction viewAction = new ViewAction(Main.getInstance().translate("VIEW"), IconBundle
			.getSmallIcon(IconType.VIEW), Main.getInstance().translate("CLAIM_EDIT_DESC"), null);

	public DeleteAction deleteAction = new DeleteAction(Main.getInstance().translate("DELETE"),
			IconBundle.getSmallIcon(IconType.DEL), Main.getInstance().translate("CLAIM_DELETE_DESC"),
			null);

	/**
	 * Called once from the constructor. It replaces the button fields created by their
	 * initializers, so `setEditable` must run after it to act on the visible buttons.
	 */
	public void initComponents() {

		setLayout(new BorderLayout());

		/* A splitpane to cintain the comment panel. */
		JSplitPane mainPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		mainPanel.setBorder(null);
		// A resize weight of 1 gives all extra height to the tree half, so the comment pane keeps
		// its size when the window grows.
		mainPanel.setResizeWeight(1);
		mainPanel.setOneTouchExpandable(true);

		/* Tree panel. */
		JPanel treePanel = new JPanel(new TableLayout(new double[][] {
				{ 5, TableLayout.FILL, 5 },
				{ 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5 } }));
		// Tree panel layout has 5-pixel gutters, a fill row for the table and a preferred-height
		// row for the legend.
		treePanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));

		// The column order fixes the model indices the cell renderer switches on: 0 name, 1 due
		// date, 2 type, 3 execution, 4 amount.
		Vector<String> colNames = new Vector<String>();
		colNames.add(Main.getInstance().translate("CLAIM") + "/"
				+ Main.getInstance().translate("REALIZATION"));
		colNames.add(Main.getInstance().translate("CLAIM_DUE_DATE"));
		colNames.add(Main.getInstance().translate("CLAIM_TYPE"));
		colNames.add(Main.getInstance().translate("CLAIM_EXECUTION"));
		colNames.add(Main.getInstance().translate("CLAIM_AMOUNT"));

		// The model shares the `claimRoot` field, so adding or removing through `claimModel` is
		// what keeps `claimRoot` and the view in sync.
		claimModel = new DefaultTreeTableModel(claimRoot, colNames);

		// Colours every cell of a claim row by its state. Done takes priority over overdue, so a
		// done claim with a past due date still uses `DONE_COLOR`.
		claimTree = new JXTreeTable(claimModel) {
			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
				Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);

				// Resolves the view row to its node so the colour follows the claim, not the cell
				// value.
				AbstractMutableTreeTableNode node = (AbstractMutableTreeTableNode) claimTree
						.getPathForRow(rowIndex).getLastPathComponent();
				if (node instanceof ClaimTreeTableNode) {
					Claim claim = ((ClaimTreeTableNode) node).getClaim();

					if (claim.isDone()) {
						c.setForeground(DONE_COLOR);
					} else if (claim.getDueDate() != null
							&& claim.getDueDate().getTime() < new Date().getTime()) {
						c.setForeground(EXCEEDED_COLOR);
					} else {
						// Renderer components are reused between cells, so the default colour is
						// set explicitly. Without it, a previous row's colour would carry over.
						c.setForeground(UIManager.getColor("Label.foreground"));
					}
				} else {
					c.setForeground(UIManager.getColor("Label.foreground"));
				}
				return c;
			}
		};
        // Cells are read-only. All changes go through the dialogs.
        claimTree.setEditable(false);
		claimTree.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// The column control lets users hide or reorder columns, which is why the cell renderer
		// converts view columns to model columns.
		claimTree.setColumnControlVisible(true);
		claimTree.setHighlighters(new Highlighter[] { HighlighterFactory.createSimpleStriping() });
		// Reacts only once a selection change is complete, so intermediate drag states do not
		// reload the comment pane.
		claimTree.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()) {
					int selected = claimTree.getSelectedRowCount();
					// The row actions need exactly one row. With zero or several rows selected
					// they are disabled and the comment pane keeps its last text.
					if (selected == 1) {
						AbstractMutableTreeTableNode node = (AbstractMutableTreeTableNode) claimTree
								.getPathForRow(claimTree.getSelectedRow()).getLastPathComponent();
						if (node instanceof ClaimTreeTableNode) {
							Claim claim = ((ClaimTreeTableNode) node).getClaim();
							commentArea.setText(claim.getComment());
						} else if (node instanceof RealizationTreeTableNode) {
							Realization realization = ((RealizationTreeTableNode) node)
									.getRealization();
							commentArea.setText(realization.getComment());
						}
						// The add claim action is not tied to selection and stays enabled.
						realizationAddAction.setEnabled(true);
						editAction.setEnabled(true);
						deleteAction.setEnabled(true);
						viewAction.setEnabled(true);
					} else {
						realizationAddAction.setEnabled(false);
						editAction.setEnabled(false);
						deleteAction.setEnabled(false);
						viewAction.setEnabled(false);
					}
				}
			}
		});
		
        // The hierarchical column is drawn by this tree renderer, not by `prepareRenderer`'s
        // component, so the same done and overdue colouring is repeated here.
        claimTree.setTreeCellRenderer(new DefaultTreeCellRenderer() {
            /*
             * (non-Javadoc)
             * 
             * @see
             * javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent
             * (javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int,
             * boolean)
             */
            @Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
					boolean expanded, boolean leaf, int row, boolean hasFocus) {
				JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, selected,
						expanded, leaf, row, hasFocus);

				if (value instanceof ClaimTreeTableNode) {
					Claim claim = ((ClaimTreeTableNode) value).getClaim();

					if (claim.isDone()) {
						label.setForeground(DONE_COLOR);
					} else if (claim.getDueDate() != null
							&& claim.getDueDate().getTime() < new Date().getTime()) {
						label.setForeground(EXCEEDED_COLOR);
					} else {
						label.setForeground(UIManager.getColor("Label.foreground"));
					}
				} else {
					// Realization rows, and the root if shown, reset to the default colour because
					// the label is reused.
					label.setForeground(UIManager.getColor("Label.foreground"));
				}
				return label;
			}
		});

		// Formats the non-tree columns. The default renderer for `Object` covers any column whose
		// class the model reports as `Object`.
		claimTree.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent
			 * (javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
			 */
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {
				JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected,
						hasFocus, row, column);

				// Left alignment is reset on every call because the amount column switches the
				// shared label to right alignment.
				label.setHorizontalAlignment(JLabel.LEFT);

				// Converts to the model index so formatting follows the data even after the user
				// reorders or hides columns.
				int modelColumn = claimTree.convertColumnIndexToModel(column);

				AbstractMutableTreeTableNode node = (AbstractMutableTreeTableNode) claimTree
						.getPathForRow(row).getLastPathComponent();
				Realization r = null;
				Claim c = null;
				// At most one of `r` and `c` is set, depending on the row's node type. The amount
				// column uses them to choose its format.
				if (node instanceof RealizationTreeTableNode) {
					r = ((RealizationTreeTableNode) node).getRealization();
				} else if (node instanceof ClaimTreeTableNode) {
					c = ((ClaimTreeTableNode) node).getClaim();
				}

				switch (modelColumn) {
				// A due date formatted with the application's date format. A null value keeps the
				// default text.
				case 1:
					if (value != null) {
						label.setText(Main.getInstance().getDateFormat().format((Date) value));
					}
					break;
				// A type value is shown through a translation key built from its string form.
				case 2:
					if (value != null) {
						label.setText(Main.getInstance().translate("CLAIM_TYPE_" + value.toString()));
					}
					break;
				case 3:
					if (value != null) {
						label.setText(Main.getInstance().translate(
								"CLAIM_EXECUTION_" + value.toString()));
					}
					break;
				// Amounts are integers in hundredths, divided by 100.0 before formatting, so 12345
				// is formatted as 123.45.
				case 4:
					String text = "";
					int amount = ((Integer) value).intValue();
					// Zero or negative amounts show an empty cell.
					if (amount > 0) {
						// Claim rows show balance over amount, both in hundredths. A balance of
						// 5000 and amount of 12345 format as 50.00 and 123.45 around " / ",
						// followed by the claim currency's ISO code.
						if (c != null) {
							text = Main.getInstance().getCurrencyFormat().format(c.balance() / 100.0)
									+ " / "
									+ Main.getInstance().getCurrencyFormat().format(amount / 100.0)
									+ " ";
							text += c.getCurrency().getIso();
						} else if (r != null) {
							text = Main.getInstance().getCurrencyFormat().format(amount / 100.0)
									+ " ";
							text += r.getCurrency().getIso();
						}
					}
					label.setText(text);
					label.setHorizontalAlignment(JLabel.RIGHT);
					break;
				default:
					break;
				}

				return label;
			}
		});

		// TableLayout constraint "1,1,f,f" places the scroll pane in the middle cell, filled in
		// both directions.
		treePanel.add(new JScrollPane(claimTree), "1,1,f,f");

		/* Legend. */
		JPanel legendPanel = new JPanel();
		legendPanel.setLayout(new BoxLayout(legendPanel, BoxLayout.X_AXIS));
		// Builds a 14x14 swatch in the state colour for the legend, so the legend matches the row
		// colours.
		BufferedImage doneImage = new BufferedImage(14, 14, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D doneImageGraphics = doneImage.createGraphics();
		doneImageGraphics.setColor(DONE_COLOR);
		doneImageGraphics.fillRect(0, 0, 14, 14);
		doneImageGraphics.setColor(UIManager.getColor("TaskPane.borderColor"));
		// `drawRect` covers width+1 by height+1 pixels, so a 13x13 rectangle from 0 outlines
		// exactly the 14-pixel image.
		doneImageGraphics.drawRect(0, 0, 13, 13);
		JLabel doneLabel = new JLabel(Main.getInstance().translate("CLAIM_DONE"), new ImageIcon(
				doneImage), JLabel.LEFT);
		legendPanel.add(doneLabel);
		legendPanel.add(Box.createHorizontalStrut(5));
		BufferedImage exceededImage = new BufferedImage(14, 14, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D exceededImageGraphics = exceededImage.createGraphics();
		exceededImageGraphics.setColor(EXCEEDED_COLOR);
		exceededImageGraphics.fillRect(0, 0, 14, 14);
		exceededImageGraphics.setColor(UIManager.getColor("TaskPane.borderColor"));
		exceededImageGraphics.drawRect(0, 0, 13, 13);
		JLabel exceededLabel = new JLabel(Main.getInstance().translate("CLAIM_EXCEEDED"),
				new ImageIcon(exceededImage), JLabel.LEFT);
		legendPanel.add(exceededLabel);
		// Legend goes in the preferred-height row, filled horizontally and centred vertically.
		treePanel.add(legendPanel, "1,3,f,c");

		mainPanel.setLeftComponent(treePanel);

		/* Comment panel. */
		JPanel commentPanel = new JPanel(new TableLayout(new double[][] {
				{ 5, TableLayout.FILL, 5 },
				{ 5, TableLayout.FILL, 5 } }));
		commentPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createLineBorder(UIManager.getColor("TaskPane.borderColor")),
				Main.getInstance().translate("COMMENT")));
		// The minimum size limits how far the split divider can squeeze the comment pane.
		commentPanel.setMinimumSize(new Dimension(100, 150));
		// The comment pane is display-only. It is filled from the selected row or from
		// `setComment`.
		commentArea.setEditable(false);
		commentArea.setLineWrap(true);
		commentArea.setWrapStyleWord(true);
		commentPanel.add(new JScrollPane(commentArea), "1,1,f,f");
		mainPanel.setRightComponent(commentPanel);

		add(mainPanel, BorderLayout.CENTER);

		/* Button panel */
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		addClaimButton = new JButton(claimAddAction);
		addClaimButton.setBorder(Main.BUTTON_BORDER);
		buttonPanel.add(addClaimButton);

		// The row actions start disabled because no row is selected yet. The selection listener
		// enables them.
		realizationAddAction.setEnabled(false);
		addRealizationButton = new JButton(realizationAddAction);
		addRealizationButton.setBorder(Main.BUTTON_BORDER);
		buttonPanel.add(addRealizationButton);

		editAction.setEnabled(false);
		updateButton = new JButton(editAction);
		updateButton.setBorder(Main.BUTTON_BORDER);
		buttonPanel.add(updateButton);

		viewAction.setEnabled(false);
		viewButton = new JButton(viewAction);
		viewButton.setBorder(Main.BUTTON_BORDER);
		buttonPanel.add(viewButton);

		deleteAction.setEnabled(false);
		deleteButton = new JButton(deleteAction);
		deleteButton.setBorder(Main.BUTTON_BORDER);
		buttonPanel.add(deleteButton);

		buttonPanel.add(Box.createHorizontalGlue());
		// The trailing glue keeps the buttons packed to the left.
		add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Rebuilds the whole tree from the given claims, each followed by its realizations in list
	 * order. A null list just empties the tree.
	 */
	public void setClaims(List<Claim> claims) {

		// Clearing selection first makes the listener disable the row actions before their rows
		// disappear.
		claimTree.clearSelection();

		// Removes the last child each time, through the model, so the index stays valid and each
		// removal fires a tree event.
		while (claimRoot.getChildCount() > 0) {
			ClaimTreeTableNode node = (ClaimTreeTableNode) claimRoot.getChildAt(claimRoot
					.getChildCount() - 1);
			claimModel.removeNodeFromParent(node);
		}

		if (claims != null) {
			for (Claim c : claims) {
				ClaimTreeTableNode claimNode = new ClaimTreeTableNode(c);
				claimModel.insertNodeInto(claimNode, claimRoot, claimRoot.getChildCount());
				// Realizations are appended in the claim's list order. Later binary-search
				// insertions assume this order matches `BasicComparator`.
				for (Realization r : c.getRealizations()) {
					RealizationTreeTableNode realizationNode = new RealizationTreeTableNode(r);
					claimModel.insertNodeInto(realizationNode, claimNode, claimNode.getChildCount());
				}
			}
			// The root is expanded and then hidden, so claims appear as top-level rows with expand
			// handles.
			claimTree.expandPath(new TreePath(claimRoot));
			claimTree.setRootVisible(false);
			claimTree.setShowsRootHandles(true);
		}
	}

	public DefaultTreeTableModel getClaimModel() {
		return claimModel;
	}

	public JXTreeTable getClaimTree() {
		return claimTree;
	}

	public DefaultMutableTreeTableNode getClaimRoot() {
		return claimRoot;
	}

	/**
	 * Lets callers and the dialog listeners show a comment without changing the selection.
	 */
	public void setComment(String comment) {
		commentArea.setText(comment);
	}

	/**
	 * Shows or hides the add, edit and delete buttons. The view button stays visible, and the
	 * actions' enabled state is unchanged.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
		addClaimButton.setVisible(editable);
		addRealizationButton.setVisible(editable);
		deleteButton.setVisible(editable);
		updateButton.setVisible(editable);
	}

	/**
	 * Returns the flag last passed to `setEditable`. Nothing else in this class reads it.
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Create the coomponent.
	 * 
	 * @param owner
	 */
	public ClaimPanel(CaseFrame owner) {
		super();
		this.owner = owner;
		// Builds the UI right away, so the tree and buttons exist once the constructor returns.
		this.initComponents();
	}

	/**
	 * Finds the top-level node whose claim equals the given one and removes it through the model.
	 * If no node matches, this does nothing.
	 */
	public void removeClaim(Claim claim) {
		boolean found = false;
		ClaimTreeTableNode child = null;
		Enumeration children = claimRoot.children();
		while (!found && children.hasMoreElements()) {
			child = (ClaimTreeTableNode) children.nextElement();
			found = child.getClaim().equals(claim);
		}
		if (found) {
			// Selection is cleared before removal so the listener does not resolve a row that is
			// about to vanish.
			claimTree.clearSelection();
			claimModel.removeNodeFromParent(child);
		}
	}

	public void removeRealization(Realization realization) {
		// The realization's own claim is used to find the parent node. A realization whose claim
		// has no row is left alone.
		Claim claim = realization.getClaim();

		boolean found = false;
		ClaimTreeTableNode claimNode = null;
		Enumeration children = claimRoot.children();
		while (!found && children.hasMoreElements()) {
			claimNode = (ClaimTreeTableNode) children.nextElement();
			found = claimNode.getClaim().equals(claim);
		}
		if (found) {
			// The flag is reused for the second search, among that claim's realization nodes.
			found = false;
			RealizationTreeTableNode realizationNode = null;
			Enumeration realizationChildren = claimNode.children();
			while (!found && realizationChildren.hasMoreElements()) {
				realizationNode = (RealizationTreeTableNode) realizationChildren.nextElement();
				found = realizationNode.getRealization().equals(realization);
			}
			if (found) {
				claimTree.clearSelection();
				claimModel.removeNodeFromParent(realizationNode);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent
	 * )
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}
}
