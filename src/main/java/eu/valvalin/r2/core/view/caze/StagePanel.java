/*
 * Swing panel that edits one Stage: its name, date and institution at the top, and below them a
 * tabbed pane with the stage's actions, a sortable table of its numbers, and a free-text
 * description. Each user edit is written straight into the stage, which is then marked
 * ModelAction.UPDATE, and setDirty(true) fires DIRTY to outside listeners. The panel listens to
 * its own property changes, to the stage and to the date picker's "date" property, and routes them
 * all through propertyChange, which updates the stage and enables or disables buttons. The
 * constructor must fill the widgets before it attaches the document and date listeners, so that
 * loading a stage does not mark it dirty. Number deletion runs stage.removeNumber on a SwingWorker
 * while the owner window is locked, and the table row is removed only after that call succeeds.
 */
package eu.valvalin.r2.core.view.caze;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Action;
import eu.valvalin.r2.core.model.Institution;
import eu.valvalin.r2.core.model.ModelAction;
import eu.valvalin.r2.core.model.Stage;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.ActionPanel;
import eu.valvalin.r2.core.view.CaseFrame;
import eu.valvalin.r2.core.view.MnemonicAction;
import eu.valvalin.r2.core.view.ModelTableModel2;
import eu.valvalin.r2.core.view.NumberDialog;
import eu.valvalin.r2.core.view.QuickInstitutionDialog;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.SortOrder;

/**
 * Registered as a listener on itself, on the edited stage and on the date picker; propertyChange
 * tells these events apart by source and property name.
 */
public class StagePanel extends JPanel implements PropertyChangeListener {

	/**
	 * Changed listener "selectedNumber".
	 */
	public static final String SELECTED_NUMBER = "SELECTED_NUMBER";

	/**
	 * Changed listener "dirty".
	 */
	public static final String DIRTY = "DIRTY";

	/**
	 * Changed listener "institution".
	 */
	public static final String INSTITUTION = "INSTITUTION";

	/**
	 * Changed listener "name".
	 */
	public static final String NAME = "NAME";

	/**
	 * Parent frame of the current panel.
	 */
	private CaseFrame owner = null;

	/**
	 * Currently edited stage.
	 */
	private Stage stage = null;

	/**
	 * Name field.
	 */
	private JTextField nameField = null;

	/**
	 * Institution of the stage.
	 */
	private JTextField institutionField = null;

	/**
	 * Date picker for choosing the stage date.
	 */
	private JXDatePicker datePicker = null;

	/**
	 * Tabbed pane for the actions, numbers and description of the stage.
	 */
	private JTabbedPane tabbedPane = null;

	/**
	 * Model for the numbers.
	 */
	private ModelTableModel2<eu.valvalin.r2.core.model.Number> numberModel = null;

	/**
	 * Table of the numbers.
	 */
	private JXTable numberTable = null;

	/**
	 * Description text area.
	 */
	private JTextArea descriptionArea = null;

	/**
	 * The selected institution of the stage.
	 */
	private Institution institution = null;

	/**
	 * Selected number.
	 */
	private eu.valvalin.r2.core.model.Number selectedNumber = null;

	/**
	 * True if the panel is editable, otherwise false.
	 */
	private boolean editable = true;

	/**
	 * Panel for the actions.
	 */
	private ActionPanel actionPanel = null;

	/**
	 * Dirty flag of the panel.
	 */
	private boolean dirty = false;

	/**
	 * Document listener for the name field.
	 */
	private DocumentListener nameDocumentListener = null;

	/**
	 * Document listener for the description of the stage.
	 */
	private DocumentListener descriptionDocumentListener = null;

	/**
	 * Add button.
	 */
	private JButton numberAddButton = null;

	/**
	 * Edit button.
	 */
	private JButton numberEditButton = null;

	/**
	 * View button.
	 */
	private JButton numberViewButton = null;

	/**
	 * Delete button.
	 */
	private JButton numberDeleteButton = null;

	/**
	 * Select button.
	 */
	private JButton institutionSelectButton = null;

	/**
	 * Remove button.
	 */
	private JButton institutionRemoveButton = null;

	/**
	 * Opens the quick institution dialog; a choice there goes through setInstitution, so the
	 * INSTITUTION event, not this class, updates the stage and the text field.
	 */
	private class InstitutionSelectAction extends MnemonicAction {

		public InstitutionSelectAction(String text, ImageIcon icon,
				String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			QuickInstitutionDialog qid = new QuickInstitutionDialog(owner.getOwner(),
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Only the "SELECT" command applies a choice, with the chosen
							// Institution as event source; any other command leaves the current
							// institution as it is.
							if (e.getActionCommand().equals("SELECT")) {
								setInstitution((Institution) e.getSource());
							}
						}
					});
			qid.setVisible(true);
		}
	}

	/**
	 * Clears the institution. setInstitution(null) fires INSTITUTION with a null new value, and
	 * propertyChange then empties the field and disables this action again.
	 */
	private class InstitutionRemoveAction extends MnemonicAction {

		public InstitutionRemoveAction(String text, ImageIcon icon,
				String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			setInstitution(null);
		}
	}

	/**
	 * Opens the number dialog for the current stage; on "SAVE" the Number carried as the event
	 * source is appended to the table model.
	 */
	private class NumberAddAction extends MnemonicAction {

		public NumberAddAction(String name, ImageIcon icon, String desc,
				KeyStroke mnemonic) {
			super(name, icon, desc, mnemonic);
		}

		public void actionPerformed(ActionEvent e) {
			NumberDialog nd = new NumberDialog(owner.getOwner(), stage,
					new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent e) {
							if (e.getActionCommand().equals("SAVE")) {
								numberModel.add((eu.valvalin.r2.core.model.Number) e
										.getSource());
							}
						}
					});
			nd.setVisible(true);
		}
	}

	/**
	 * Edits the number held in selectedNumber, which is non-null only while exactly one table row
	 * is selected; a saved number is refreshed in the model with update rather than added.
	 */
	private class NumberEditAction extends MnemonicAction {

		public NumberEditAction(String name, ImageIcon icon, String desc,
				KeyStroke mnemonic) {
			super(name, icon, desc, mnemonic);
		}

		public void actionPerformed(ActionEvent e) {
			NumberDialog nd = new NumberDialog(owner.getOwner(), stage,
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							if (e.getActionCommand().equals("SAVE")) {
								numberModel
										.update((eu.valvalin.r2.core.model.Number) e
												.getSource());
							}
						}
					});
			nd.setNumber(getSelectedNumber());
			nd.setVisible(true);
		}
	}

	/**
	 * Shows the selected number in a read-only dialog; the "SAVE" handler is wired the same way as
	 * for editing.
	 */
	private class NumberViewAction extends MnemonicAction {

		public NumberViewAction(String name, ImageIcon icon, String desc,
				KeyStroke mnemonic) {
			super(name, icon, desc, mnemonic);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			NumberDialog nd = new NumberDialog(owner.getOwner(), stage,
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							if (e.getActionCommand().equals("SAVE")) {
								numberModel
										.update((eu.valvalin.r2.core.model.Number) e
												.getSource());
							}
						}
					});
			nd.setNumber(getSelectedNumber());
			nd.setEditable(false);
			nd.setVisible(true);
		}
	}

	/**
	 * Asks for confirmation, then removes the selected number from the stage on a background
	 * thread and from the table once that succeeds.
	 */
	private class NumberDeleteAction extends MnemonicAction {
		
		public NumberDeleteAction(String name, ImageIcon icon, String desc,
				KeyStroke mnemonic) {
			super(name, icon, desc, mnemonic);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			String yes = Main.getInstance().translate("YES");
			String no = Main.getInstance().translate("NO");
			// Option index 0 is the "yes" button; any other result cancels the delete.
			if (JOptionPane
					.showOptionDialog(
							owner.getOwner(),
							Main.getInstance().translate(
									"NUMBER_DELETE_QUESTION"),
							Main.getInstance().translate("QUESTION_TITLE"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, new Object[] {
									yes, no }, no) != 0) {
				return;
			}
			// Captured before the worker starts, so a selection change while the removal runs does
			// not change which number is removed.
			final eu.valvalin.r2.core.model.Number selected = getSelectedNumber();

			SwingWorker<eu.valvalin.r2.core.model.Number, Void> deleteWorker = 
					new SwingWorker<eu.valvalin.r2.core.model.Number, Void>() {
				@Override
				protected eu.valvalin.r2.core.model.Number doInBackground()
						throws Exception {
					// This runs off the event thread and removes the number that was selected
					// when the button was pressed.
					return stage.removeNumber(selected);
				}
			};
			// SwingWorker delivers its "state" events on the event dispatch thread, so locking the
			// owner window and touching the table here is done on the Swing thread.
			deleteWorker.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					SwingWorker worker = (SwingWorker) evt.getSource();
					if (evt.getPropertyName().equals("state")) {
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							// The owner window stays locked from STARTED until DONE, so the user
							// cannot start other edits while the removal is running.
							owner.getOwner().setLocked(true);
						} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							owner.getOwner().setLocked(false);
							try {
								// get() rethrows any exception from doInBackground wrapped in an
								// ExecutionException, which is why the catch below inspects
								// getCause().
								eu.valvalin.r2.core.model.Number number = (eu.valvalin.r2.core.model.Number) worker
										.get();
								// The row is removed from the table only after the stage removal
								// has succeeded.
								// Cleared first: the sorted table would map the old selection through rows that are gone.
								numberTable.clearSelection();
								numberModel.remove(number);
							} catch (Exception ex) {
								String msg = null;
								if (ex.getCause() != null
										&& ex.getCause() instanceof ModelException) {
									ModelException me = (ModelException) ex
											.getCause();
									// A ModelException whose message is "UNKNOWN_MSG" gets the
									// translated generic text followed by its own cause's message;
									// any other message is treated as a translation key. For
									// example, a ModelException with message K is shown as
									// translate(K).
									if (me.getMessage().equals(
											"UNKNOWN_MSG")) {
										msg = Main.getInstance().translate(
												"UNKNOWN_MSG")
												+ ":\n"
												+ me.getCause().getMessage();
									} else {
										msg = Main.getInstance().translate(
												me.getMessage());
									}
								} else {
									// Any exception that does not wrap a ModelException is shown
									// as the generic unknown-error text followed by the
									// exception's own message.
									msg = Main.getInstance().translate(
											"UNKNOWN_MSG")
											+ ":\n" + ex.getMessage();
								}
								JOptionPane.showMessageDialog(owner,
										msg,
										Main.getInstance().translate(
												"ERROR_TITLE"),
										JOptionPane.ERROR_MESSAGE);
								return;
							} finally {
								// Runs on both the success and the error path, so the listener is
								// detached once the worker reaches DONE.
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
	 * Select action within the GUI.
	 */
	public InstitutionSelectAction institutionSelectAction = new InstitutionSelectAction(
			"", IconBundle.getSmallIcon(IconType.SELECT), Main.getInstance()
					.translate("STAGE_SELECT_DESC"), null);

	/**
	 * Remove action within the GUI.
	 */
	public InstitutionRemoveAction institutionRemoveAction = new InstitutionRemoveAction(
			"", IconBundle.getSmallIcon(IconType.REMOVE), Main.getInstance()
					.translate("STAGE_INSTITUTION_REMOVE_DESC"), null);

	/**
	 * Add action within the GUI.
	 */
	public NumberAddAction numberAddAction = new NumberAddAction("",
			IconBundle.getSmallIcon(IconType.ADD), Main.getInstance()
					.translate("NUMBER_ADD_DESC"), null);

	/**
	 * Delete action within the GUI.
	 */
	public NumberDeleteAction numberDeleteAction = new NumberDeleteAction("",
			IconBundle.getSmallIcon(IconType.DEL), Main.getInstance()
					.translate("NUMBER_DELETE_DESC"), null);

	/**
	 * Edit action within the GUI.
	 */
	public NumberEditAction numberEditAction = new NumberEditAction("",
			IconBundle.getSmallIcon(IconType.EDIT), Main.getInstance()
					.translate("NUMBER_EDIT_DESC"), null);

	/**
	 * View action within the GUI.
	 */
	public NumberViewAction numberViewAction = new NumberViewAction("",
			IconBundle.getSmallIcon(IconType.VIEW), Main.getInstance()
					.translate("NUMBER_VIEW_DESC"), null);

	/**
	 * @param selectedNumber the number to set
	 */
	public void setSelectedNumber(
			eu.valvalin.r2.core.model.Number selectedNumber) {
		// Fires SELECTED_NUMBER, which this panel receives itself to enable or disable edit, view
		// and delete. Setting a number equal to the current one fires nothing.
		eu.valvalin.r2.core.model.Number old = this.selectedNumber;
		this.selectedNumber = selectedNumber;
		this.firePropertyChange(SELECTED_NUMBER, old, selectedNumber);
	}

	/**
	 * @return the selectedNumber
	 */
	public eu.valvalin.r2.core.model.Number getSelectedNumber() {
		return selectedNumber;
	}

	/**
	 * @param editable
	 *            the editable to set
	 */
	public void setEditable(boolean editable) {
		// Needs initComponent to have run, because every widget it touches is created there.
		// Buttons are hidden rather than disabled, and the institution field stays read-only in
		// both modes.
		this.editable = editable;
		this.nameField.setEditable(editable);
		this.datePicker.setEditable(editable);
		this.descriptionArea.setEditable(editable);
		this.numberAddButton.setVisible(editable);
		this.numberEditButton.setVisible(editable);
		this.numberViewButton.setVisible(editable);
		this.numberDeleteButton.setVisible(editable);
		this.institutionSelectButton.setVisible(editable);
		this.institutionRemoveButton.setVisible(editable);
		this.actionPanel.setEditable(editable);
	}

	/**
	 * @return the editable
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * @param dirty
	 *            the dirty to set
	 */
	public void setDirty(boolean dirty) {
		// The boolean firePropertyChange skips equal values, so DIRTY is fired only on a real
		// change; repeated edits after the first fire no further events.
		boolean old = this.dirty;
		this.dirty = dirty;
		this.firePropertyChange(DIRTY, old, this.dirty);
	}

	/**
	 * @return the dirty
	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * @return the stage
	 */
	public Stage getStage() {
		return stage;
	}

	/**
	 * @param institution
	 *            the institution to set
	 */
	public void setInstitution(Institution institution) {
		// If the new institution equals the old non-null one, no INSTITUTION event is fired, so
		// picking the same institution again leaves the stage and the dirty flag untouched. A
		// change from null to null still fires.
		Institution old = this.institution;
		this.institution = institution;
		firePropertyChange(INSTITUTION, old, institution);
	}

	/**
	 * @return the institution
	 */
	public Institution getInstitution() {
		return institution;
	}

	/**
	 * Builds the components of the panel.
	 */
	public void initComponent() {
		// Columns alternate gaps and cells: label at 1, name field filling 3, date label at 5,
		// picker at 7. Rows hold name and date at 1, institution at 3, and the tab pane filling
		// row 5.
		this.setLayout(new TableLayout(new double[][] { { 5, TableLayout.PREFERRED,
				5, TableLayout.FILL, 10, TableLayout.PREFERRED, 5,
				TableLayout.PREFERRED, 5 }, { 5, TableLayout.PREFERRED, 5,
				TableLayout.PREFERRED, 5, TableLayout.FILL, 5 } }));

		// The HTML label puts a red asterisk after the translated text to mark the name as
		// required; the date label uses the same pattern.
		JLabel nameLabel = new JLabel(String.format("<html>%1$s"
				+ "<em style=\"color: red\">*</em> :</html>", Main
				.getInstance().translate("STAGE_NAME")));
		this.add(nameLabel, "1, 1, l, c");
		nameField = new JTextField();
		// Insert and remove events are forwarded to changedUpdate, so every kind of text change
		// writes the whole field text into the stage.
		nameDocumentListener = new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				String newValue = nameField.getText();
				// The stage's name is read as the old value before setName overwrites it, so NAME
				// listeners see both values. propertyChange in this class ignores NAME, so the
				// event is only useful to outside listeners.
				firePropertyChange(NAME, stage.getName(), newValue);
				stage.setName(newValue);
				stage.setModelAction(ModelAction.UPDATE);
				setDirty(true);
			}
		};

		this.add(nameField, "3, 1, f, c");

		JLabel dateLabel = new JLabel(String.format("<html>%1$s"
				+ "<em style=\"color: red\">*</em> :</html>", Main
				.getInstance().translate("STAGE_DATE")));
		this.add(dateLabel, "5, 1, l, c");

		datePicker = new JXDatePicker();
		this.add(datePicker, "7, 1, l, c");

		JLabel institutionLabel = new JLabel(String.format("<html>%1$s:</html>",
				Main.getInstance().translate("STAGE_INSTITUTION")));
		this.add(institutionLabel, "1, 3, l, c");
		JPanel institutionPanel = new JPanel(new TableLayout(new double[][] {
				{ TableLayout.FILL, 5, TableLayout.PREFERRED, 5,
						TableLayout.PREFERRED }, { TableLayout.PREFERRED } }));
		institutionField = new JTextField();
		institutionField.setEditable(false);
		institutionSelectButton = new JButton(institutionSelectAction);
		institutionRemoveAction.setEnabled(false);
		institutionRemoveButton = new JButton(institutionRemoveAction);
		institutionPanel.add(institutionField, "0, 0, f, c");
		institutionPanel.add(institutionSelectButton, "2, 0, l, c");
		institutionPanel.add(institutionRemoveButton, "4, 0, l, c");
		// The institution row spans columns 3 to 7, so its field lines up under the name field and
		// its buttons end under the date picker.
		this.add(institutionPanel, "3, 3, 7, 3");

		tabbedPane = new JTabbedPane();

		actionPanel = new ActionPanel(Main.getInstance().getMainFrame());
		actionPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// The action panel gets the stage and the case before its filter. The filter keys
		// "stageId" and "caseId" need the stage and its case to be non-null here.
		actionPanel.setStage(stage);
		actionPanel.setCase(owner.getCase());
		Map<String, Object> filter = new HashMap<String, Object>();
		filter.put("stageId", stage.getId());
		filter.put("caseId", stage.getCase().getId());
		actionPanel.setFilter(filter);
		tabbedPane.addTab(Main.getInstance().translate("STAGE_ACTIONS"),
				actionPanel);

		JPanel numberPanel = new JPanel(new TableLayout(new double[][] {
				{ 5, TableLayout.FILL, 5 }, { 5, TableLayout.FILL, 5,
						TableLayout.PREFERRED, 5 } }));
		// Table model with two columns, the number's value and its comment. Its propertyChange
		// does nothing, so the rows change only through the add, update, remove, clear and addMany
		// calls made by this panel.
		numberModel = new ModelTableModel2<eu.valvalin.r2.core.model.Number>() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Nothing to do here.
			}

			@Override
			public int getColumnCount() {
				return 2;
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				// rowIndex is a model index; the table converts view rows because it sorts.
				eu.valvalin.r2.core.model.Number number = data.get(rowIndex);
				switch (columnIndex) {
				case 0:
					return number.getValue();
				case 1:
					return number.getComment();
				default:
					return null;
				}
			}

			public String getColumnName(int index) {
				switch (index) {
				case 0:
					return Main.getInstance().translate("NUMBER");
				case 1:
					return Main.getInstance().translate("COMMENT");
				default:
					return null;
				}
			}
		};
		numberTable = new JXTable(numberModel);
		numberTable.setEditable(false);
		// Several rows may be selected, but only a single selected row counts as a selection. For
		// example, selecting rows 0 and 2 gives length 2, so selectedNumber becomes null and edit,
		// view and delete are disabled.
		numberTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		numberTable.setColumnControlVisible(true);
		numberTable.setHighlighters(new Highlighter[] { HighlighterFactory.createSimpleStriping() });
		numberTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						// Skips the intermediate events fired while a selection is still being
						// dragged out; only the final state updates selectedNumber.
						if (!e.getValueIsAdjusting()) {
							int selectedRows[] = numberTable.getSelectedRows();
							if (selectedRows.length == 1) {
								// The table is sorted by column 0, so the view row has to be
								// mapped back. For example, if the lowest value sits in model row
								// 3, view row 0 maps to model row 3.
								setSelectedNumber(numberModel
										.getModel(numberTable
												.convertRowIndexToModel(selectedRows[0])));
							} else {
								setSelectedNumber(null);
							}
						}
					}
				});
		numberTable.setSortOrder(0, SortOrder.ASCENDING);
		numberPanel.add(new JScrollPane(numberTable), "1, 1, f, f");

		JPanel numberButtonPanel = new JPanel();
		numberButtonPanel.setLayout(new BoxLayout(numberButtonPanel,
				BoxLayout.X_AXIS));
		numberAddButton = new JButton(numberAddAction);
		numberAddButton.setBorder(Main.BUTTON_BORDER);
		numberButtonPanel.add(numberAddButton);
		// Edit, view and delete start disabled; propertyChange enables them only when
		// SELECTED_NUMBER brings a non-null number.
		numberEditAction.setEnabled(false);
		numberEditButton = new JButton(numberEditAction);
		numberEditButton.setBorder(Main.BUTTON_BORDER);
		numberButtonPanel.add(numberEditButton);
		numberViewAction.setEnabled(false);
		numberViewButton = new JButton(numberViewAction);
		numberViewButton.setBorder(Main.BUTTON_BORDER);
		numberButtonPanel.add(numberViewButton);
		numberDeleteAction.setEnabled(false);
		numberDeleteButton = new JButton(numberDeleteAction);
		numberDeleteButton.setBorder(Main.BUTTON_BORDER);
		numberButtonPanel.add(numberDeleteButton);
		numberPanel.add(numberButtonPanel, "1, 3, f, c");

		tabbedPane.addTab(Main.getInstance().translate("STAGE_NUMBERS"),
				numberPanel);

		JPanel descriptionPanel = new JPanel(new BorderLayout());
		descriptionArea = new JTextArea();
		descriptionArea.setWrapStyleWord(true);
		descriptionArea.setLineWrap(true);
		// Mirrors the name listener: each text change copies the whole description into the stage
		// and marks it updated and dirty. No property event is fired for the description.
		descriptionDocumentListener = new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				stage.setDescription(descriptionArea.getText());
				stage.setModelAction(ModelAction.UPDATE);
				setDirty(true);
			}
		};
		descriptionPanel.add(new JScrollPane(descriptionArea),
				BorderLayout.CENTER);
		tabbedPane.addTab(Main.getInstance().translate("STAGE_DESCRIPTION"),
				descriptionPanel);

		// The tab pane spans columns 1 to 7 in the filling row, so it takes all the space left
		// below the header fields.
		this.add(tabbedPane, "1, 5, 7, 5");
	}

	/**
	 * Passes the list straight to the action panel; the stage itself is not changed here.
	 */
	public void setActions(List<Action> actions) {
		actionPanel.setActions(actions);
	}

	/**
	 * Replaces all table rows: clear first, then addMany, so calling it twice does not duplicate
	 * numbers.
	 */
	public void setNumbers(List<eu.valvalin.r2.core.model.Number> numbers) {
		numberModel.clear();
		numberModel.addMany(numbers);
	}

	/**
	 * @param owner the parent frame
	 * @param stage the stage to edit
	 */
	public StagePanel(CaseFrame owner, Stage stage) {
		super();
		this.owner = owner;
		// owner and stage must be set before initComponent, which reads the owner's case and the
		// stage's id and case.
		this.stage = stage;
		stage.addPropertyChangeListener(this);
		// Without this self-registration, SELECTED_NUMBER and INSTITUTION would never reach
		// propertyChange, and the buttons and the stage would not follow those setters.
		this.addPropertyChangeListener(this);
		initComponent();
		// The widgets are filled while no document or date listener is attached yet, so loading an
		// existing stage neither marks it updated nor sets the dirty flag.
		nameField.setText(stage.getName());
		datePicker.setDate(stage.getDate());
		descriptionArea.setText(stage.getDescription());
		if (stage.getInstitution() != null) {
			// The field is assigned directly instead of through setInstitution, so no INSTITUTION
			// event marks the freshly loaded stage as updated and dirty.
			institution = stage.getInstitution();
			institutionRemoveAction.setEnabled(true);
			institutionField.setText(stage.getInstitution().getName());
		}
		if (stage.getNumbers() != null) {
			numberModel.addMany(stage.getNumbers());
		}
		if (stage.getActions() != null) {
			actionPanel.setActions(stage.getActions());
		}
		
		// Attached last, after all initial values are in place; only later user edits reach the
		// listeners.
		nameField.getDocument().addDocumentListener(nameDocumentListener);
		descriptionArea.getDocument().addDocumentListener(descriptionDocumentListener);
		datePicker.addPropertyChangeListener("date", this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// The source is checked first because the picker's "date" event would otherwise reach the
		// name checks below. The new date is written to the stage, which is then marked updated
		// and dirty.
		if (evt.getSource() == this.datePicker) {
			stage.setDate((Date) evt.getNewValue());
			stage.setModelAction(ModelAction.UPDATE);
			setDirty(true);
		} else if (evt.getPropertyName().equals(SELECTED_NUMBER)) {
			// Edit, view and delete are enabled together exactly when a single number is selected.
			// Deselecting, or selecting several rows, passes null and disables all three.
			eu.valvalin.r2.core.model.Number number = (eu.valvalin.r2.core.model.Number) evt
					.getNewValue();
			if (number == null) {
				numberViewAction.setEnabled(false);
				numberEditAction.setEnabled(false);
				numberDeleteAction.setEnabled(false);
			} else {
				numberViewAction.setEnabled(true);
				numberEditAction.setEnabled(true);
				numberDeleteAction.setEnabled(true);
			}
		} else if (evt.getPropertyName().equals(INSTITUTION)) {
			// Applies the change to the stage and marks it dirty, then syncs the read-only field
			// and the remove action: a name and the action enabled for a value, an empty field and
			// the action disabled for null.
			Institution institution = (Institution) evt.getNewValue();
			stage.setInstitution(institution);
			stage.setModelAction(ModelAction.UPDATE);
			setDirty(true);
			if (institution != null) {
				institutionField.setText(institution.getName());
				institutionRemoveAction.setEnabled(true);
			} else {
				institutionRemoveAction.setEnabled(false);
				institutionField.setText(null);
			}
		}
	}
}
