package eu.valvalin.r2.core.view.frame;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.InstitutionType;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.operation.OperationEvent;
import eu.valvalin.r2.core.operation.OperationListener;
import eu.valvalin.r2.core.operation.OperationState;
import eu.valvalin.r2.core.operation.OperationType;
import eu.valvalin.r2.core.view.InstitutionTypeDialog;
import eu.valvalin.r2.core.view.MainFrame;
import eu.valvalin.r2.core.view.MnemonicAction;
import eu.valvalin.r2.core.view.ModelTableModel;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * Internal frame that lists institution types and offers add, edit, delete and close; edit and
 * delete work on exactly one selected row.
 */
public class InstitutionTypeFrame extends JInternalFrame {

	//	 the name of the delete institution types worker thread
	public static final String DELETE_WORKER = "institutionTypeDeleteWorker";
	//	 reference to the owner main frame
	private MainFrame owner = null;
	// the data set for the table
	private ModelTableModel<InstitutionType> tableModel = null;
	// the table that displays the institution types
	private JXTable table = null;
	// the logger
	private static Log log = LogFactory.getLog(InstitutionTypeFrame.class);
	//	 action that adds an institution type to the dataset
	private class AddAction extends MnemonicAction {
		// constructor sets the members
		public AddAction(String text, ImageIcon icon, String desc, 
				KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}	
		// when the action is performed a dialog is opened for adding an institution type
		public void actionPerformed(ActionEvent e) {
			// create dialog
			InstitutionTypeDialog itd = new InstitutionTypeDialog(owner);
			// add listener
			itd.addOperationListener(new OperationListener() {
				// if operation is successful add to the table
				public void operationExecuted(OperationEvent evt) {
					// Only a finished insert adds a row; other states and operation types from the
					// dialog are ignored here.
					if(evt.getState().equals(OperationState.DONE) &&
							evt.getType().equals(OperationType.INSERT)) {
						InstitutionType type = (InstitutionType) evt.getResult();
						tableModel.addRow(type);
					}	
				}	
			});
			itd.setVisible(true);
		}	
	}	
	// action that starts the edit dialog for the selected institution type
	private class EditAction extends MnemonicAction {
		// constructor sets the members
		public EditAction(String text, ImageIcon icon, String desc, 
				KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}	
		// opens the dialog
		public void actionPerformed(ActionEvent e) {
			// create the dialog
			InstitutionTypeDialog itd = new InstitutionTypeDialog(owner);
			// The table can be sorted, so the view row must be converted to a model row before
			// looking up the object. This assumes one selected row, which the selection listener
			// enforces by enabling edit only then.
			itd.setInstitutionType(tableModel.getModel(table.convertRowIndexToModel(table.getSelectedRow())));
			itd.setVisible(true);
		}	
	}	
	// action that deletes the selected institution type
	private class DeleteAction extends MnemonicAction {
		// constructor
		public DeleteAction(String text, ImageIcon icon, String desc, 
				KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}	
		// when performed asks for confirmation and starts delete thread
		public void actionPerformed(ActionEvent e) {
			// assembly options
			String yes = Main.getInstance().translate("YES");
			// The options array is { yes, no }, so a return value of 1 means "no"; "no" is also
			// the default button.
			String no = Main.getInstance().translate("NO");
			// ask for confirmation
			if(JOptionPane.showOptionDialog(InstitutionTypeFrame.this, 
					Main.getInstance().translate("DELETE_QUESTION"),
					Main.getInstance().translate("QUESTION_TITLE"),
					JOptionPane.YES_NO_OPTION, 
					JOptionPane.QUESTION_MESSAGE, null, 
					new Object[] { yes, no }, no) != 0) {
				// does not want to delete
				return;
			}	
			// get selected institution type
			final InstitutionType selectedType = tableModel.getModel(table.convertRowIndexToModel(table.getSelectedRow()));
			// worker that deletes the selected object
			SwingWorker<InstitutionType, Void> deleteWorker = new SwingWorker<InstitutionType, Void>() {
				// perform in background
				protected InstitutionType doInBackground() throws Exception {
					// use institution type selected when delete was confirmed
					selectedType.delete();
					return selectedType;
				}	
			};
			// add property listener
			deleteWorker.addPropertyChangeListener(new PropertyChangeListener() {
				// handle state changes
				public void propertyChange(PropertyChangeEvent evt) {
					// Only "state" changes matter; progress events from the worker are ignored.
					if(evt.getPropertyName().equals("state")) {
						// get worker
						SwingWorker<?, ?> worker = (SwingWorker<?, ?>) evt.getSource();
						// check starting
						if(evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							// lock main window
							owner.setLocked(true);
						} else if(evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							// delete task is done
							owner.setLocked(false);
							// The owner is unlocked before the result is read, so it is released
							// whether the delete succeeded or failed.
							try {
								// retrieve deleted
								InstitutionType it = (InstitutionType) worker.get();
								// remove from model
								tableModel.removeRow(it);
							} catch (Exception ex) {
								// check what was cause
								String msg = null;
								// A failure in doInBackground reaches get() wrapped in another
								// exception, so the cause holds the ModelException.
								if(ex.getCause() != null && ex.getCause() instanceof ModelException) {
									// get message
									ModelException me = (ModelException) ex.getCause();
									// translate
									if(me.getMessage().equals("UNKNOWN_MSG")) {
										// UNKNOWN_MSG carries the real error as its cause, whose
										// text is appended; other ModelException messages are used
										// as translation keys.
										msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
									} else {
										msg = Main.getInstance().translate(me.getMessage());
									}
								} else {
									// Any other failure shows the generic message followed by the
									// exception's own text.
									msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
								}
								// show error
								JOptionPane.showMessageDialog(InstitutionTypeFrame.this, 
										msg, 
										Main.getInstance().translate("ERROR_TITLE"), 
										JOptionPane.ERROR_MESSAGE);
							} finally {
								// remove listener
								worker.removePropertyChangeListener(this);
							}	
						}	
					}	
				}	
			});
			// start worker
			deleteWorker.execute();
		}	
	}	
	// action that closes the frame
	private class CloseAction extends MnemonicAction {
		// constructor
		public CloseAction(String text, ImageIcon icon, String desc, 
				KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}	
		// when performed disposes internal frame
		public void actionPerformed(ActionEvent e) {
			// With DISPOSE_ON_CLOSE set in the constructor, this has the same effect as the
			// frame's own close button.
			dispose();
		}	
	}	
	// create all actions
	public AddAction addAction = new AddAction(Main.getInstance().translate("ADD"), 
			IconBundle.getSmallIcon(IconType.ADD), 
			Main.getInstance().translate("INSTITUTION_TYPE_ADD_DESC"), 
			null);	
	/**
	 * Action fields are initialized before the constructor body runs, so they already exist when
	 * initComponents builds the buttons and the selection listener.
	 */
	public EditAction editAction = new EditAction(Main.getInstance().translate("EDIT"), 
			IconBundle.getSmallIcon(IconType.EDIT), 
			Main.getInstance().translate("INSTITUTION_TYPE_EDIT_DESC"), 
			null);	
	public DeleteAction deleteAction = new DeleteAction(Main.getInstance().translate("DELETE"), 
			IconBundle.getSmallIcon(IconType.DEL), 
			Main.getInstance().translate("INSTITUTION_TYPE_DELETE_DESC"), 
			null);	
	public CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"), 
			IconBundle.getSmallIcon(IconType.CLOSE), 
			Main.getInstance().translate("CLOSE_DESC"), 
			null);	
	// initializes visual components
	private void initComponents() {
		//	 the main panel
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// define layout
		double[][] size = new double[][] {
			{ 5, TableLayout.FILL, 5 }, // columns
			{ 5, TableLayout.FILL, 5 } // rows
		};	
		// create panel
		JPanel tablePanel = new JPanel(new TableLayout(size));
		tablePanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
		// create table model
		Object[][] columSpec = new Object[][] { 
				{ "name", "description" }, 
				{ Main.getInstance().translate("NAME"), 
				Main.getInstance().translate("DESCRIPTION") } 
		};	
		// create table model
		tableModel = new ModelTableModel<InstitutionType>(columSpec);
		// create table
		table = new JXTable(tableModel);
		// set renderer
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {

			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				JLabel label = (JLabel) super.getTableCellRendererComponent(table, value,
						isSelected, hasFocus, row, column);
				// return
				return label;
			}	
			
		});
		// add selection listener
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			// handle selection
			public void valueChanged(ListSelectionEvent e) {
				// Waiting until the selection stops adjusting updates the actions once per
				// selection gesture, not on every drag step.
				if(!e.getValueIsAdjusting()) {
					// get number of selected
					int selected = table.getSelectedRowCount();
					// update actions depending on selected count
					switch(selected) {
						// Edit and delete read a single selected row, so both are enabled only
						// when exactly one row is selected.
						case 0:
							deleteAction.setEnabled(false);
							editAction.setEnabled(false);
							break;
						case 1:
							deleteAction.setEnabled(true);
							editAction.setEnabled(true);
							break;
						// Two or more selected rows disable edit and delete, even though multiple
						// selection is allowed.
						default:
							deleteAction.setEnabled(false);
							editAction.setEnabled(false);
					}
				}
			}
		});
		// set table properties
		table.setEditable(false);
		// Several rows can be selected, but only a single selection enables edit and delete.
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setColumnControlVisible(true);
		table.setHighlighters(new Highlighter[] { HighlighterFactory.createSimpleStriping() });
		// add table to table panel
		tablePanel.add(new JScrollPane(table), "1,1,f,f");
		// add to main panel
		mainPanel.add(tablePanel, BorderLayout.CENTER);
		// panel that contains buttons
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		// define layout
		BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
		buttonPanel.setLayout(buttonPanelLayout);
		// add add button
		JButton addButton = new JButton(addAction);
		buttonPanel.add(addButton);
		// add spacing
		buttonPanel.add(Box.createHorizontalStrut(5));
		// add edit button
		JButton editButton = new JButton(editAction);
		buttonPanel.add(editButton);
		// add spacing
		buttonPanel.add(Box.createHorizontalStrut(5));
		// add delete button
		JButton deleteButton = new JButton(deleteAction);
		buttonPanel.add(deleteButton);
		// add spacing and glue
		buttonPanel.add(Box.createHorizontalStrut(5));
		// The glue pushes the close button to the far right, away from add, edit and delete.
		buttonPanel.add(Box.createHorizontalGlue());
		
		// add close button
		JButton closeButton = new JButton(closeAction);
		buttonPanel.add(closeButton);
		// add to main panel
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		// set layout
		setLayout(new BorderLayout());
		add(mainPanel, BorderLayout.CENTER);
	}
	/**
	 * Replaces the current set of data.
	 * @param institutionTypes a <code>List</code> with new data
	 */
	public void setInstitutionTypes(List<InstitutionType> institutionTypes) {
		// remove current data
		tableModel.removeAll();
		// add new data
		tableModel.addMany(institutionTypes);
	}	
	/**
	 * Creates a new institution type frame.
	 * @param owner the main frame that created the frame
	 */
	public InstitutionTypeFrame(MainFrame owner) {
		// set owner
		this.owner = owner;
		// properties
		setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
		setClosable(true);
		setIconifiable(true);
		setMaximizable(true);
		setResizable(true);
		setSize(640, 480);
		setTitle(Main.getInstance().translate("FRAME_INSTITUTION_TYPE_TITLE"));
		setFrameIcon(IconBundle.getSmallIcon(IconType.INSTITUTION_TYPE));
    	// initialize components
    	initComponents();
    	// set actions initial states
    	editAction.setEnabled(false);
    	// Nothing is selected when the frame opens, and the listener fires only on a change, so
    	// both actions must start disabled here.
    	deleteAction.setEnabled(false);
    	
	}

}
