package eu.valvalin.r2.core.view.frame;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Branch;
import eu.valvalin.r2.core.model.Case;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Privilege;
import eu.valvalin.r2.core.model.Setting;
import eu.valvalin.r2.core.view.AddCaseDialog;
import eu.valvalin.r2.core.view.CaseListPanel;
import eu.valvalin.r2.core.view.MainFrame;
import eu.valvalin.r2.core.view.MnemonicAction;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.io.InputStream;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.view.JasperViewer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Internal frame listing cases. It enables edit, view and delete from the selected row and the
 * connected employee's privileges, and runs database work and report filling in SwingWorkers that
 * lock the owner while they run.
 */
public class CaseListFrame2 extends JInternalFrame implements PropertyChangeListener {

	/**
	 * Property name fired by the case list panel. The new value is the selected row map, or null
	 * when nothing is selected.
	 */
	public static final String SELECTED_CASE = "SELECTED_CASE";
	/**
	 * Gap in pixels, used both for the layout spacer tracks and for the gap between buttons.
	 */
	public static final int SPACER_HEIGHT = 5;

	private MainFrame owner = null;
	private static Log log = LogFactory.getLog(CaseListFrame2.class);
	
	// Components.
	private JPopupMenu popupMenu = new JPopupMenu();

	private Case bookmarkCase = null;
	private JButton addButton = null;
	private JButton editButton = null;
	private JButton viewButton = null;
	private JButton deleteButton = null;
	private JPanel buttonPanel = null;
	private CaseListPanel caseListPanel = null;
	private Employee employee = null;

	/*
	 * Actions.
	 */
	private class AddAction extends MnemonicAction {
		public AddAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			AddCaseDialog addCaseDialog = new AddCaseDialog(owner);
			addCaseDialog.setVisible(true);
		}
	}

	private class EditAction extends MnemonicAction {
		public EditAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Opens the selected case for editing (true). The listener refreshes the list row only
			// when the dialog reports a Case with the "UPDATE" command.
			CaseListFrame2.this.owner.openCase(
					(Integer) (caseListPanel.getSelectedCase().get("id")),
					true,
					// We must define an action listener to get notified when
					// the edit action dialog is closed.
					// This is the way to let CaseListFrame know a case was
					// updated
					// and the caze list must be refreshed.
					new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent e) {
							// A case was edited.
							// We know we should have received a Case object as
							// event source
							// and an action command set to "UPDATE".
							if (e.getSource() instanceof Case
									&& e.getActionCommand().equals("UPDATE")) {
								Case caze = (Case) e.getSource();
								caseListPanel.getCaseModel().update(caze);
							}
						}
					});
		}
	}

	private class ViewAction extends MnemonicAction {
		public ViewAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Opens the selected case read-only (false). It uses the same refresh listener, so an
			// "UPDATE" reported from the viewer still updates the row.
			CaseListFrame2.this.owner.openCase(
					(Integer) (caseListPanel.getSelectedCase().get("id")),
					false,
					// We must define an action listener to get notified when
					// the view action dialog is closed.
					// This is the way to let CaseListFrame know a case was
					// updated
					// and the caze list must be refreshed.
					new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent e) {
							// A case was edited.
							// We know we should have received a Case object as
							// source
							// and an action command set to "UPDATE".
							if (e.getSource() instanceof Case
									&& e.getActionCommand().equals("UPDATE")) {
								Case caze = (Case) e.getSource();
								caseListPanel.getCaseModel().update(caze);
							}
						}
					});
		}
	}

	private class DeleteAction extends MnemonicAction {
		public DeleteAction(String text, ImageIcon icon, String desc,
				KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			String yes = Main.getInstance().translate("YES");	
			String no = Main.getInstance().translate("NO");	
			// "No" is the default button. Any answer other than "Yes", including closing the
			// dialog, cancels the delete.
			if (JOptionPane.showOptionDialog(
			        CaseListFrame2.this,
					Main.getInstance().translate("DELETE_QUESTION"),	
					Main.getInstance().translate("QUESTION_TITLE"),	
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					new Object[] { yes, no },
					no) != JOptionPane.YES_OPTION) {
				return;
			}

			final Map selectedCase = caseListPanel.getSelectedCase();
			// Construct the SwingWorker that will delete the selected case.
			SwingWorker<Void, Void> deleteWorker = new SwingWorker<Void, Void>() {

				// Runs off the event thread. The row is removed from the model only after
				// deleteById returns, so a failed delete leaves the row in the list.
				@Override
				protected Void doInBackground() throws Exception {
					// Delete case.
					Case.deleteById((Integer) (selectedCase.get("id")));

					return null;
				}
			};

			// Register a property change listener
			// to determine when worker is done.
			deleteWorker.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// STARTED locks the owner and DONE unlocks it before the result is read, so
					// the owner is unlocked whether or not the worker failed.
					if (evt.getPropertyName().equals("state")) {
						SwingWorker worker = (SwingWorker) evt.getSource();
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							// Update state.
							CaseListFrame2.this.owner.setLocked(true);
						} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							// Update state.
							CaseListFrame2.this.owner.setLocked(false);

							// get() rethrows a failure from doInBackground wrapped in an
							// ExecutionException, which is shown to the user.
							try {
								// Get worker result.
								// This will throw an exception in case an error
								// was raised.
								// We're not expecting a result from worker anyway.
								worker.get();
								// Remove from case list.
								caseListPanel.getCaseModel().remove(selectedCase);
							} catch (Exception ex) {
								Main.getInstance().showException(
										CaseListFrame2.this.owner, ex);
							} finally {
								// Unregister this property change listener.
								worker.removePropertyChangeListener(this);
							}
						}
					}
				}
			});

			// Execute worker.
			deleteWorker.execute();
		}
	}

	private class ReportAction extends MnemonicAction {

		public ReportAction(String text, ImageIcon icon, String desc,
				KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Construct the SwingWorker that will generate the report.
			// Once generated, creates the viewer.
			SwingWorker<JasperPrint, Void> worker = new SwingWorker<JasperPrint, Void>() {

				@Override
				protected JasperPrint doInBackground() throws Exception {
					// Create map args.
					Map parameters = new HashMap();
					parameters.put("translator", Main.getInstance().getTranslator());
					parameters.put("dateFormat", Main.getInstance().getDateFormat());
					parameters.put("currencyFormat", Main.getInstance().getCurrencyFormat());
					parameters.put("filter", caseListPanel.getFilter());	
					parameters.put("licensee", Setting.companyString("; "));
					// Collect the case rows for the report.
					List<Map> data = new ArrayList<Map>();
					// Check if any row is selected.
					// If not, it means all rows should be in the report, otherwise only selected rows.
					if (caseListPanel.getCaseTable().getSelectedRowCount() == 0) {
						for (int i = 0; i < caseListPanel.getCaseTable().getRowCount(); i++) {
							Map map = caseListPanel.getCaseModel().getCaze(
									caseListPanel.getCaseTable().convertRowIndexToModel(i));
							data.add(map);
						}
					} else {
						// With a selection only the selected rows are reported, in view order.
						int[] rows = caseListPanel.getCaseTable().getSelectedRows();
						for (int index : rows) {
							Map map = caseListPanel.getCaseModel().getCaze(
									caseListPanel.getCaseTable().convertRowIndexToModel(index));
							data.add(map);
						}
					}
					// Generate report from the report template resource.
					JasperPrint jasperPrint;
					try (InputStream reportStream = Main.class.getResourceAsStream("core/report/cases.jrprint")) { //$NON-NLS-1$
						jasperPrint = JasperFillManager.fillReport(reportStream,
								parameters, new JRBeanCollectionDataSource(data));
					}

					return jasperPrint;
				}
			};

			// Register a property change listener
			// to determine when worker is done.
			worker.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("state")) {
						SwingWorker worker = (SwingWorker) evt.getSource();
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							// Update state.
							CaseListFrame2.this.owner.setLocked(true);
						} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							// Update state.
							CaseListFrame2.this.owner.setLocked(false);

							// The viewer is created with false so that closing it does not exit
							// the application.
							try {
								// Get worker result.
								JasperPrint jasperPrint = (JasperPrint) worker.get();

								// Create the report viewer.
								JasperViewer viewer = new JasperViewer(jasperPrint, false);
								viewer.setTitle(Main.getInstance().translate("REPORT_CASES_TITLE"));	
								viewer.setIconImage(IconBundle.getSmallIcon(IconType.REPORT)
										.getImage());
								viewer.setVisible(true);
							} catch (Exception ex) {
								// Report failures are printed and shown as a generic error dialog
								// with the exception message appended.
								ex.printStackTrace();
								String msg = Main.getInstance().translate("UNKNOWN_MSG")
										+ ":\n" + ex.getMessage();	
								JOptionPane.showMessageDialog(CaseListFrame2.this.owner,
										msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);	
							}
						}
					}
				}
			});

			// Execute worker.
			worker.execute();
		}
	}

	private class CloseAction extends MnemonicAction {
		public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Close the frame.
			CaseListFrame2.this.dispose();
		}
	}

	private class AddBookmarkAction extends MnemonicAction {
		public AddBookmarkAction(String text, ImageIcon icon, String desc,
				KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			CaseListFrame2.this.owner.addBookmark(bookmarkCase);
		}
	}

	public AddAction addAction = new AddAction(Main.getInstance().translate("ADD"),	
			IconBundle.getSmallIcon(IconType.ADD),
			Main.getInstance().translate("CASE_ADD_DESC"),	
			null);

	public EditAction editAction = new EditAction(Main.getInstance().translate("EDIT"),	
			IconBundle.getSmallIcon(IconType.EDIT),
			Main.getInstance().translate("CASE_EDIT_DESC"),	
			null);

	public ViewAction viewAction = new ViewAction(Main.getInstance().translate("VIEW"),	
			IconBundle.getSmallIcon(IconType.VIEW),
			Main.getInstance().translate("CASE_VIEW_DESC"),	
			null);

	public DeleteAction deleteAction = new DeleteAction(Main.getInstance().translate("DELETE"),	
			IconBundle.getSmallIcon(IconType.DEL),
			Main.getInstance().translate("CASE_DELETE_DESC"),	
			null);

	public AddBookmarkAction addBookmarkAction = new AddBookmarkAction(
			Main.getInstance().translate("BOOKMARK_ADD"),	
			IconBundle.getSmallIcon(IconType.BOOKMARK_ADD),
			Main.getInstance().translate("BOOKMARK_ADD_DESC"),	
			null);

	private ReportAction reportAction = new ReportAction(Main.getInstance().translate("REPORT"),	
			IconBundle.getSmallIcon(IconType.REPORT),
			Main.getInstance().translate("REPORT_DESC"),	
			null);

	public CloseAction closeAction = new CloseAction(
			Main.getInstance().translate("CLOSE"),	
			IconBundle.getSmallIcon(IconType.CLOSE),
			Main.getInstance().translate("CLOSE_DESC"),	
			null);

	/**
	 * Returns the panel's selected row map, keyed by column names such as "id".
	 */
	public Map getSelectedCase() {
		return caseListPanel.getSelectedCase();
	}

	/**
	 * Builds a 3 by 5 TableLayout with spacer tracks around it: the case list fills cell 1,1 and
	 * the button row sits in cell 1,3 at its preferred height.
	 */
	public void initComponents() {
		// Frame layout.
		setLayout(new TableLayout(new double[][] {
				{ SPACER_HEIGHT, TableLayout.FILL, SPACER_HEIGHT },
				{ SPACER_HEIGHT, TableLayout.FILL, SPACER_HEIGHT,
						TableLayout.PREFERRED, SPACER_HEIGHT } }));
		// Add case panel.
		caseListPanel = new CaseListPanel(owner);
		caseListPanel.addPropertyChangeListener(this);
		final JTable caseTable = caseListPanel.getCaseTable();
		TableModelListener tml = new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				if (e.getType() == TableModelEvent.INSERT) {
				} else if (e.getType() == TableModelEvent.DELETE) {
				}
			}
		};

		// Double click handler.
		caseTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click opens the case read-only, but only for exactly one selected row
				// and only while viewing is allowed for it.
				if (e.getClickCount() == 2) {
					if (e.isConsumed()) {
						return;
					}

					if (caseTable.getSelectedRowCount() != 1) {
						return;
					}

					if (CaseListFrame2.this.viewAction.isEnabled()) {
						// View case.
						CaseListFrame2.this.viewAction
								.actionPerformed(new ActionEvent(this,
										ActionEvent.ACTION_FIRST, null));
					}
				}
			}
		});

		// Enter key handler.
		caseTable.getActionMap().put("selectNextRowCell",
				new AbstractAction() {
					// Replaces the table's Enter binding ("selectNextRowCell"), so Enter opens the
					// case in view mode instead of moving to the next row.
					@Override
					public void actionPerformed(ActionEvent e) {
						if (CaseListFrame2.this.viewAction.isEnabled()) {
							CaseListFrame2.this.viewAction
									.actionPerformed(new ActionEvent(this,
											ActionEvent.ACTION_FIRST, null));
						}
					}
				});

		// Add case panel.
		add(this.caseListPanel, "1,1,f,f");

		this.buttonPanel = new JPanel();
		this.buttonPanel.setLayout(new BoxLayout(this.buttonPanel,
				BoxLayout.X_AXIS));

		this.addButton = new JButton(addAction);
		// The matte border adds a SPACER_HEIGHT gap to the right of each button inside the
		// horizontal box.
		this.addButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 0, SPACER_HEIGHT,
						Main.PANEL_COLOR),
				this.addButton.getBorder()));
		this.buttonPanel.add(this.addButton);
		// Disable by default.
		this.editAction.setEnabled(false);
		this.editButton = new JButton(editAction);
		this.editButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 0, SPACER_HEIGHT,
						Main.PANEL_COLOR),
				this.editButton.getBorder()));
		this.buttonPanel.add(this.editButton);
		// Disable by default.
		this.viewAction.setEnabled(false);
		this.viewButton = new JButton(viewAction);
		this.viewButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 0, SPACER_HEIGHT,
						Main.PANEL_COLOR),
				this.viewButton.getBorder()));
		this.buttonPanel.add(this.viewButton);
		// Disable by default.
		this.deleteAction.setEnabled(false);
		this.deleteButton = new JButton(deleteAction);
		this.deleteButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 0, SPACER_HEIGHT,
						Main.PANEL_COLOR),
				this.deleteButton.getBorder()));
		this.buttonPanel.add(this.deleteButton);
		// The glue pushes the report and close buttons to the right edge.
		this.buttonPanel.add(Box.createHorizontalGlue());

		// Enable by default.
		this.reportAction.setEnabled(true);
		this.buttonPanel.add(new JButton(this.reportAction));
		this.buttonPanel.add(Box.createHorizontalStrut(SPACER_HEIGHT));

		this.buttonPanel.add(new JButton(this.closeAction));

		add(this.buttonPanel, "1,3,f,c");

		this.popupMenu.add(this.addBookmarkAction);
	}

	// Constructor.
	public CaseListFrame2(MainFrame owner) {
		this.owner = owner;

		// Closing is routed through internalFrameClosing, which calls closeAction and disposes the
		// frame, so every close goes through the same action.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setClosable(true);
		setIconifiable(true);
		setMaximizable(true);

		setResizable(true);
		setSize(640, 480);
		setTitle(Main.getInstance().translate("FRAME_CASE_LIST_TITLE"));	
		setFrameIcon(IconBundle.getSmallIcon(IconType.CASE));

		// Must run before the privilege checks below, which use the buttons it creates, and before
		// anything uses caseListPanel.
		initComponents();

		// Register internal frame listener.
		addInternalFrameListener(new InternalFrameAdapter() {
			@Override
			public void internalFrameClosing(InternalFrameEvent e) {
				CaseListFrame2.this.closeAction
						.actionPerformed(new ActionEvent(CaseListFrame2.this,
								ActionEvent.ACTION_FIRST, null));
			}

			// Loads the employees and branches used by the case list filters, keeping the database
			// calls off the event thread.
			@Override
			public void internalFrameOpened(InternalFrameEvent e) {
				// Construct the SwingWorker that will retrieve list of values
				// for combos.
				SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

					@Override
					protected Void doInBackground() throws Exception {
						// Retrieve list of employees.
						List<Employee> employees = null;
						// The session employee decides how wide the filter lists are.
						Employee employee = Main.getInstance().getSession()
								.getEmployee();
						// Without CASE_SELECT the filters offer only the connected employee.
						if (employee.hasPrivilege(Privilege.CASE_SELECT)) {
							employees = Employee.selectAll();
						} else {
							// If the connected employee has no access right to
							// select all cases,
							// then only display this employee in leader or
							// plenipotentiary filter.
							employees = new ArrayList<Employee>();
							employees.add(employee);
						}
						CaseListFrame2.this.caseListPanel
								.setEmployees(employees);

						// Retrieve list of branches.
						List<Branch> branches = Branch.selectAll();
						CaseListFrame2.this.caseListPanel.setBranches(branches);

						return null;
					}
				};

				// Register a property change listener
				// to determine when worker is done.
				worker.addPropertyChangeListener(new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						if (evt.getPropertyName().equals("state")) {
							SwingWorker worker = (SwingWorker) evt.getSource();
							if (evt.getNewValue().equals(
									SwingWorker.StateValue.STARTED)) {
								// Update state.
								owner.setLocked(true);
							} else if (evt.getNewValue().equals(
									SwingWorker.StateValue.DONE)) {
								// Update state.
								owner.setLocked(false);

								try {
									// Get result. This will throw an exception
									// in case an error was caught.
									worker.get();
								} catch (InterruptedException | ExecutionException e1) {
									// A failed load is shown to the user, and the
									// filters are left as they were.
									Main.getInstance().showException(owner, e1);
								} finally {
									// Unregister listener.
									worker.removePropertyChangeListener(this);
								}
							}
						}
					}
				});

				// Execute worker.
				worker.execute();
			}
		});

		// Employee getting connected to the application.
		this.employee = Main.getInstance().getSession().getEmployee();

		// Determine add button visibility.
		this.addButton
				.setVisible(this.employee.hasPrivilege(Privilege.CASE_LEAD)
						|| this.employee.hasPrivilege(Privilege.CASE_MANAGE)
						|| this.employee
								.hasPrivilege(Privilege.CASE_PLENIPOTENTIARY));

		// Determine delete button visibility.
		if (!this.employee.hasPrivilege(Privilege.CASE_DELETE)) {
			this.deleteButton.setVisible(false);
		}

		// This second check runs after the first one and hides the add button again unless
		// CASE_LEAD or CASE_MANAGE is held, so CASE_PLENIPOTENTIARY alone leaves it hidden.
		if (!this.employee.hasPrivilege(Privilege.CASE_LEAD)
				&& !this.employee.hasPrivilege(Privilege.CASE_MANAGE)) {
			this.addButton.setVisible(false);
		}

		// Listen to property changed.
		addPropertyChangeListener(this);

		// Add internal frame listener.
		// Listen to frame being opened, in order to execute a request
		// to find cases with current settings.
		this.addInternalFrameListener(new InternalFrameAdapter() {
			@Override
			public void internalFrameOpened(InternalFrameEvent e) {
				// Starts the search on open independently of the filter worker above; it does not
				// wait for that worker to finish.
				caseListPanel.find();
			}
		});

	}

	/**
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// This frame is registered on itself and on the case list panel, so only the panel's
		// SELECTED_CASE events are handled.
		if (evt.getSource() == this.caseListPanel
				&& evt.getPropertyName().equals(SELECTED_CASE)) {
			Map c = (Map) evt.getNewValue();
			if (c != null) {
				// Determine which action is allowed for the selected case.
				int plenipotentiaryId = (Integer) c.get("plenipotentiaryId");	
				int leaderId = (Integer) c.get("leaderId");	
				List<String> assistants = Arrays.asList(((String) c.get("assistants")).split(","));	

				// Edit case is allowed to root, plenipotentiary, leader, helpers and
				// employees having "manage cases" access right.
				this.editAction.setEnabled(this.employee.isRoot()
						|| this.employee.hasPrivilege(Privilege.CASE_MANAGE)
						|| this.employee.getId() == plenipotentiaryId
						|| this.employee.getId() == leaderId
						|| assistants.contains(String.valueOf(this.employee
								.getId())));

				// View case is additionally allowed to employees having
				// "select cases" access right.
				this.viewAction.setEnabled(this.employee.isRoot()
						|| this.employee.hasPrivilege(Privilege.CASE_MANAGE)
						|| this.employee.hasPrivilege(Privilege.CASE_SELECT)
						|| this.employee.getId() == plenipotentiaryId
						|| this.employee.getId() == leaderId
						|| assistants.contains(String.valueOf(this.employee
								.getId())));

				// Delete action is allowed to everybody.
				this.deleteAction.setEnabled(true);
			} else {
				// There is also the case when no more row is selected.
				// Disable all actions.
				this.editAction.setEnabled(false);
				this.viewAction.setEnabled(false);
				this.deleteAction.setEnabled(false);
			}
		}
	}

}
