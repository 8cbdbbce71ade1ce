/*
 * Shows a searchable table of templates inside an internal window of the main frame, with actions
 * to add, edit, view, save to disk, open and delete them. Each button is bound to an inner
 * MnemonicAction. The table's selection listener enables the row actions only when exactly one row
 * is selected, and enables delete only for the template's owner or the root login. Searching,
 * deleting, saving, opening and loading the template types run in SwingWorkers whose state
 * listeners lock the owner frame at STARTED and unlock it at DONE, then turn a failure's cause
 * into a translated error dialog. Opening the frame loads the type filter and starts a first
 * search.
 */
package eu.valvalin.r2.core.view.frame;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Template;
import eu.valvalin.r2.core.model.TemplateType;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.operation.OperationEvent;
import eu.valvalin.r2.core.operation.OperationListener;
import eu.valvalin.r2.core.operation.OperationState;
import eu.valvalin.r2.core.operation.OperationType;
import eu.valvalin.r2.core.view.MainFrame;
import eu.valvalin.r2.core.view.MnemonicAction;
import eu.valvalin.r2.core.view.ModelTableModel;
import eu.valvalin.r2.core.view.TemplateDialog;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FileDialog;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.SortOrder;

public class TemplateFrame
	extends JInternalFrame {

	/**
	 * Green used both as the text color of personal rows in the table and as the swatch in the
	 * legend, so the two match as long as both read this constant.
	 */
	public static final Color PERSONAL_COLOR = new Color(0x1bb953);
	/**
	 * Main frame that parents the dialogs this frame opens and whose setLocked calls bracket each
	 * background task.
	 */
	private MainFrame owner = null;
	private JTextField whatField = new JTextField();
	private DefaultComboBoxModel byComboModel = null;
	/**
	 * Its entries are null, for a search across all fields, or a field name string passed
	 * unchanged to Template.select.
	 */
	private JComboBox byCombo = null;	
	private DefaultComboBoxModel typeComboModel = null;
	/**
	 * The first entry is null, meaning any type; the real types are added when the frame opens.
	 */
	private JComboBox typeCombo = null;
	/**
	 * Backing rows for the table; because the table is sortable, view rows must go through
	 * convertRowIndexToModel before they are looked up here.
	 */
	private ModelTableModel<Template> tableModel = null;
	private JXTable table = null;
	/**
	 * Shows the hit count of the last search, or nothing when the search found no rows.
	 */
	private JLabel resultLabel = new JLabel();
	private JButton insertButton = null;
	private JButton saveButton = null;
	/**
	 * Button bound to editAction; setEditable switches its action command, icon, text and mnemonic
	 * between edit and view.
	 */
	private JButton updateButton = null;
	private JButton deleteButton = null;
	private JButton openButton = null;
	private JButton viewButton = null;
	/**
	 * Recorded by setEditable and returned by isEditable; nothing else in the shown code reads it.
	 */
	private boolean editable = true;
		
	private class AddAction
		extends MnemonicAction {
		
		public AddAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// When TemplateType.count() is 0, the dialog is not shown; the user only gets an
				// info message.
				if (TemplateType.count() < 1) {
					JOptionPane.showMessageDialog(owner,
						Main.getInstance().translate("TEMPLATE_TYPE_COUNT_ZERO_MSG"),
						Main.getInstance().translate("INFO_TITLE"),
						JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				// The dialog is created for the current session's employee; a ModelException from
				// count() or from building the dialog is shown, translated, as an error.
				final TemplateDialog td = new TemplateDialog(owner, Main.getInstance().getSession().getEmployee());
				td.addOperationListener(new OperationListener() {
					
					@Override
					public void operationExecuted(OperationEvent evt) {
						if ((evt.getType().equals(OperationType.INSERT)) && (evt.getState().equals(OperationState.DONE))) {
						}
					}
					
				});
				td.setVisible(true);			
			} catch (ModelException ex) {
				JOptionPane.showMessageDialog(
					owner,
					Main.getInstance().translate(ex.getMessage()),
					Main.getInstance().translate("ERROR_TITLE"),
					JOptionPane.ERROR_MESSAGE);
			}
		}
		
	}

	private class EditAction
		extends MnemonicAction {

		public EditAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The selected view row is mapped to a model row because sorting can reorder the view;
			// this action is only enabled by the selection listener when exactly one row is
			// selected.
			Template template = tableModel.getModel(table.convertRowIndexToModel(table.getSelectedRow()));
			TemplateDialog td = new TemplateDialog(owner, Main.getInstance().getSession().getEmployee());
			td.setTemplate(template);
			// updateButton carries this action, and setEditable gives it the command VIEW when the
			// frame is read-only, so the same action then opens the dialog without editing.
			if (e.getActionCommand().equals("VIEW")) {
				td.setEditable(false);
			}
			td.setVisible(true);			
		}
		
	}
	
	private class ViewAction
		extends MnemonicAction {

		public ViewAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Same lookup as EditAction, but the dialog is always opened read-only; the
			// double-click handler and the table's Enter binding also call this action.
			Template template = tableModel.getModel(table.convertRowIndexToModel(table.getSelectedRow()));
			TemplateDialog td = new TemplateDialog(owner, Main.getInstance().getSession().getEmployee());
			td.setTemplate(template);
			td.setEditable(false);
			td.setVisible(true);			
		}
		
	}
	
	private class DeleteAction
		extends MnemonicAction {
		
		public DeleteAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			String yes = Main.getInstance().translate("YES");
			String no = Main.getInstance().translate("NO");
			// The dialog's default button is no, and any answer other than yes, including closing
			// the dialog, leaves the template untouched.
			if (JOptionPane.showOptionDialog(
				owner,
				Main.getInstance().translate("TEMPLATE_DELETE_QUESTION"),
				Main.getInstance().translate("QUESTION_TITLE"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				new Object[] {yes, no},
				no) != JOptionPane.YES_OPTION) {
				return;
			}
			// The delete runs off the event thread and returns the deleted template through get(),
			// so the DONE handler can drop that exact row from the model.
			SwingWorker<Template, Void> worker = new SwingWorker<Template, Void>() {
				
				@Override
				protected Template doInBackground() throws Exception {
					Template template = tableModel.getModel(
							table.convertRowIndexToModel(
							table.getSelectedRow()));
					template.delete();
					return template;
				}
				
			};
			worker.addPropertyChangeListener(new PropertyChangeListener() {
				
				@SuppressWarnings("unchecked")
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// SwingWorker reports state changes on the event thread; STARTED locks the
					// owner frame, and DONE unlocks it before the result is examined.
					if (evt.getPropertyName().equals("state")) {
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							owner.setLocked(true);
						} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							owner.setLocked(false);
							try {
								// get() rethrows a failure of doInBackground wrapped in an
								// ExecutionException, so the actual error is its cause, handled
								// below.
								Template t = ((SwingWorker<Template, Void>)evt.getSource()).get();
								tableModel.removeRow(t);
							} catch (Exception ex) {
								String msg = null;
								// A ModelException's message is a translation key; the key
								// UNKNOWN_MSG also appends the message of the exception it wraps,
								// giving the unknown-error text, a colon, a line break and that
								// message. Any other cause gets the unknown-error text followed by
								// its own message.
								if (ex.getCause() != null) {
									if (ex.getCause() instanceof ModelException) {
										ModelException me = (ModelException)ex.getCause();
										if (me.getMessage().equals("UNKNOWN_MSG")) {
											msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
										} else {
											msg = Main.getInstance().translate(me.getMessage());
										}
									} else {
										msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getCause().getMessage();
									}
								} else {
									msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getCause().getMessage();								
								}
								JOptionPane.showMessageDialog(
										owner,
										msg,
										Main.getInstance().translate("ERROR_TITLE"),
										JOptionPane.ERROR_MESSAGE);								
							} finally {
								// The listener removes itself once the worker is DONE, since this
								// worker runs only once.
								SwingWorker<Template, Void> worker = (SwingWorker<Template, Void>)evt.getSource();
								worker.removePropertyChangeListener(this);
							}
						}
					}
				}
				
			});
			worker.execute();
		}
	
	}	

	private class FindAction
		extends MnemonicAction {
			
		public FindAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// The search runs on a worker thread while the owner frame is locked.
			SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
				
				@Override
				protected Void doInBackground() throws Exception {
					// The search parameters are the trimmed query text, the chosen field (null for
					// all fields), the chosen type (null for any type) and the session employee.
					final List<Template> templates = Template.select(
						whatField.getText().trim(),
						(String)byCombo.getSelectedItem(),
						(TemplateType)typeCombo.getSelectedItem(),
						Main.getInstance().getSession().getEmployee());
					// The table and label change on the event thread. Earlier results are cleared
					// first, so an empty or null result leaves the table empty and the count
					// label blank.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							tableModel.removeAll();
							if ((templates != null) && (templates.size() > 0)) {
								for (Template t : templates) {
									tableModel.addRow(t);
								}
								// For three matches, the label reads the translated FOUND text
								// followed by ": 3".
								resultLabel.setText(Main.getInstance().translate("FOUND") + ": " + templates.size());
							} else {
								resultLabel.setText(null);
							}
						}
					});
					return null;
				}
				
			};
			worker.addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("state")) {
						SwingWorker<?, ?> worker = (SwingWorker<?, ?>)evt.getSource();
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							owner.setLocked(true);
						} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							owner.setLocked(false);
							try {
								// Called only to surface an exception thrown by the search; the
								// result itself is always null.
								worker.get();
							} catch (Exception ex) {
								String msg = null;
								if (ex.getCause() != null) {
									if (ex.getCause() instanceof ModelException) {
										ModelException me = (ModelException)ex.getCause();
										if (me.getMessage().equals("UNKNOWN_MSG")) {
											msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();										
										} else {
											msg = Main.getInstance().translate(me.getMessage());
										}
									} else {
										msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getCause().getMessage();
									}
								} else {
									msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getCause().getMessage();
								}
								JOptionPane.showMessageDialog(
									owner,
									msg,
									Main.getInstance().translate("ERROR_TITLE"),
									JOptionPane.ERROR_MESSAGE);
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

	private class OpenAction
		extends MnemonicAction {
			
		public OpenAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Opening writes the template through save(null), and the returned File is handed to
			// the platform's default application by Desktop.open.
			SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
				
				@Override
				protected Void doInBackground() throws Exception {
					Template template = tableModel.getModel(
						table.convertRowIndexToModel(
						table.getSelectedRow()));
					Desktop.getDesktop().open(template.save(null));
					return null;
				}
				
			};
			worker.addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("state")) {
						SwingWorker<?, ?> worker = (SwingWorker<?, ?>)evt.getSource();
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							owner.setLocked(true);
						} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							owner.setLocked(false);
							try {
								worker.get();
							} catch (Exception ex) {
								ex.printStackTrace();
								String msg = null;
								if (ex.getCause() != null) {
									if (ex.getCause() instanceof ModelException) {
										ModelException me = (ModelException)ex.getCause();
										if (me.getMessage().equals("UNKNOWN_MSG")) {
											msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
										} else {
											msg = Main.getInstance().translate(me.getMessage());
										}
									} else if (ex.getCause() instanceof IOException) {
										// An IOException cause gets the dedicated DESKTOP_OPEN_MSG
										// text instead of the generic unknown-error text.
										msg = Main.getInstance().translate("DESKTOP_OPEN_MSG");
									} else {
										msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getCause().getMessage();
									}
								} else {
									msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getCause().getMessage();
								}
								JOptionPane.showMessageDialog(
									owner,
									msg,
									Main.getInstance().translate("ERROR_TITLE"),
									JOptionPane.ERROR_MESSAGE);
							} finally {
								// The owner is unlocked again here, whether or not get() threw.
								owner.setLocked(false);
							}
						}
					}
				}
				
			});
			worker.execute();
		}
		
	}

	private class SaveAction
		extends MnemonicAction {
			
		public SaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// The template is read on the event thread before the modal file dialog opens, so the
			// row selected when the button was clicked is the one that gets saved.
			final Template template = tableModel.getModel(
					table.convertRowIndexToModel(
					table.getSelectedRow()));
			FileDialog fd = new FileDialog(
				Main.getInstance().getMainFrame(),
				Main.getInstance().translate("FILE_INSERT_TITLE"),
				FileDialog.SAVE);			
			// The dialog proposes the template's name as the file name and allows only one file;
			// setVisible blocks until the user closes the dialog.
			fd.setFile(template.getName());
			fd.setMultipleMode(false);
			fd.setVisible(true);
			// getFiles returns an empty array when the user cancels, which ends the action before
			// any worker is created.
			final File selectedFile = (fd.getFiles().length > 0) ? fd.getFiles()[0] : null;
			if (selectedFile == null) {
				return;
			}				
			SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
				
				@Override
				protected Void doInBackground() throws Exception {
					// Writing to the chosen file runs on the worker thread; the DONE handler below
					// reports failures with the same cause rules as the other actions.
					template.save(selectedFile);
					return null;
				}
				
			};
			worker.addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("state")) {
						SwingWorker<?, ?> worker = (SwingWorker<?, ?>)evt.getSource();
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							owner.setLocked(true);
						} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							owner.setLocked(false);
							try {
								worker.get();
							} catch (Exception ex) {
								String msg = null;
								if (ex.getCause() != null) {
									if (ex.getCause() instanceof ModelException) {
										ModelException me = (ModelException)ex.getCause();
										if (me.getMessage().equals("UNKNOWN_MSG")) {
											msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
										} else {
											msg = Main.getInstance().translate(me.getMessage());
										}
									} else {
										msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getCause().getMessage();
									}
								} else {
									msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getCause().getMessage();
								}
								JOptionPane.showMessageDialog(
										owner,
										msg,
										Main.getInstance().translate("ERROR_TITLE"),
										JOptionPane.ERROR_MESSAGE);
							} finally {
								owner.setLocked(false);
							}
						}
					}
				}
				
			});
			worker.execute();
		}
		
	}

	private class CloseAction
		extends MnemonicAction {
			
		public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Disposing is the only close path: the constructor sets DO_NOTHING_ON_CLOSE and
			// routes the window's close request here.
			TemplateFrame.this.dispose();
		}
		
	}
	
	/**
	 * These action fields are initialized before the constructor body runs, so initComponents,
	 * called from the constructor, can bind them to buttons and listeners. The trailing null means
	 * no key stroke is given.
	 */
	public AddAction addAction = new AddAction(
		Main.getInstance().translate("ADD"),
		IconBundle.getSmallIcon(IconType.ADD), 
		Main.getInstance().translate("TEMPLATE_ADD_DESC"),
		null);
	public EditAction editAction = new EditAction(
		Main.getInstance().translate("EDIT"),
		IconBundle.getSmallIcon(IconType.EDIT),
		Main.getInstance().translate("TEMPLATE_EDIT_DESC"),
		null);
	public ViewAction viewAction = new ViewAction(
		Main.getInstance().translate("VIEW"),
		IconBundle.getSmallIcon(IconType.VIEW),
		Main.getInstance().translate("VIEW_DESC"),
		null);	
	public DeleteAction deleteAction = new DeleteAction(
		Main.getInstance().translate("DELETE"),
		IconBundle.getSmallIcon(IconType.DEL),
		Main.getInstance().translate("TEMPLATE_DELETE_DESC"),
		null);	
	/**
	 * Its text is empty, so the find button shows just its icon.
	 */
	public FindAction findAction = new FindAction(
		"",
		IconBundle.getSmallIcon(IconType.FIND),
		Main.getInstance().translate("FIND_DESC"),
		null);
	public SaveAction saveAction = new SaveAction(
		Main.getInstance().translate("TEMPLATE_FILE_SAVE"),
		IconBundle.getSmallIcon(IconType.SAVE),
		Main.getInstance().translate("TEMPLATE_FILE_SAVE_DESC"),
		null);
	/**
	 * Reuses the VIEW icon for opening a file.
	 */
	public OpenAction openAction = new OpenAction(
		Main.getInstance().translate("TEMPLATE_FILE_OPEN"),
		IconBundle.getSmallIcon(IconType.VIEW),
		Main.getInstance().translate("TEMPLATE_FILE_OPEN_DESC"),
		null);
	public CloseAction closeAction = new CloseAction(
		Main.getInstance().translate("CLOSE"),
		IconBundle.getSmallIcon(IconType.CLOSE),
		Main.getInstance().translate("CLOSE_DESC"),
		null);
	
	public void initComponents() {
		// TableLayout takes column sizes and then row sizes, with constraints written as
		// "col,row,halign,valign". The 5-pixel entries are gaps, so the components sit in the odd
		// cells: the filter in row 1, the table in row 3 filling the rest, and the buttons in row
		// 5.
		setLayout(new TableLayout(new double[][] {
			{5, TableLayout.FILL, 5},
			{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5}}));
		// Columns 1 to 13 in odd positions hold the find label and field, the field label and
		// combo, the type label and combo, and the find button; only the text field's column
		// stretches.
		JPanel filterPanel = new JPanel(new TableLayout(new double[][] {
			{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 10, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 5},
			{5, TableLayout.PREFERRED, 5}}));
		filterPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
		JLabel whatLabel = new JLabel(Main.getInstance().translate("FIND") + ":");
		// Releasing Enter in the query field runs the same search as the find button.
		whatField.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					findAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
				}
			}
			
		});
		filterPanel.add(whatLabel, "1,1,r,c");
		filterPanel.add(whatField, "3,1,f,c");
		JLabel byLabel = new JLabel(Main.getInstance().translate("BY") + ":");
		byComboModel = new DefaultComboBoxModel<String>();
		byComboModel.addElement(null);						// EVERYWHERE
		byComboModel.addElement("title");					// TEMPLATE_TITLE
		byComboModel.addElement("keywords");				// TEMPLATE_KEYWORDS
		byCombo = new JComboBox<String>(byComboModel);
		byCombo.setRenderer(new DefaultListCellRenderer() {
			
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value == null) {
					label.setText(Main.getInstance().translate("EVERYWHERE"));
				} else {
					// Field values map to translation keys by prefix and upper case; for example,
					// "keywords" displays the text for TEMPLATE_KEYWORDS.
					label.setText(Main.getInstance().translate("TEMPLATE_" + value.toString().toUpperCase()));
				}
				return label;
			}
			
		});
		filterPanel.add(byLabel, "5,1,r,c");
		filterPanel.add(byCombo, "7,1,f,c");
		JLabel typeLabel = new JLabel(Main.getInstance().translate("TEMPLATE_TYPE") + ":");
		typeComboModel = new DefaultComboBoxModel<TemplateType>();
		typeCombo = new JComboBox<TemplateType>(typeComboModel);
		typeCombo.setRenderer(new DefaultListCellRenderer() {
			
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// The null entry added when the frame opens is shown as the ALLF text; every other
				// entry uses TemplateType.toString.
				if (value == null) {
					label.setText(Main.getInstance().translate("ALLF"));
				} else {
					label.setText(value.toString());
				}
				return label;
			}
			
		});
		filterPanel.add(typeLabel, "9,1,r,c");
		filterPanel.add(typeCombo, "11,1,f,c");
		filterPanel.add(new JButton(findAction), "13,1,r,c");
		add(filterPanel, "1,1,f,c");
		JPanel tablePanel = new JPanel(new TableLayout(new double[][] {
			{5, TableLayout.FILL, 5},
			{5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5}}));
		tablePanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));		
		Vector<Vector<String>> columnNames = new Vector<Vector<String>>();		
		// The first row lists Template property names and the second the translated headers. The
		// positions 0 to 4 matter, because the cell renderer treats model column 4 as the size.
		tableModel = new ModelTableModel<Template>(new Object[][] {
			{"title",														// 0
			 "type",														// 1
			 "ownerName",													// 2
			 "ext",															// 3
			 "size"},														// 4
			{Main.getInstance().translate("TEMPLATE_TITLE"),
			 Main.getInstance().translate("TEMPLATE_TYPE"),
			 Main.getInstance().translate("TEMPLATE_OWNER"),
			 Main.getInstance().translate("TEMPLATE_EXT"),
			 Main.getInstance().translate("TEMPLATE_SIZE")}});
		table = new JXTable(tableModel) {
			
			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
				Component c = super.prepareRenderer(renderer, row, column);
				// Every cell of a personal template's row is painted in PERSONAL_COLOR; other rows
				// are reset to the look-and-feel label color, so a reused renderer component does
				// not keep the green.
				Template t = tableModel.getModel(table.convertRowIndexToModel(row));
				if ((t != null) && t.isPersonal()) {
					c.setForeground(PERSONAL_COLOR);
				} else {
					c.setForeground(UIManager.getColor("Label.foreground"));
				}
				return c;
			}			
			
		};
		table.setEditable(false);
		// Several rows can be selected, but the row actions are enabled only for a single
		// selection.
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setColumnControlVisible(true);
		table.setHighlighters(new Highlighter[] {HighlighterFactory.createSimpleStriping()});
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events while the selection is still changing are skipped; only the
				// final selection updates the actions.
				if (!e.getValueIsAdjusting()) {
					int selected = table.getSelectedRowCount();
					if (selected == 1) {
						Template template = tableModel.getModel(
								table.convertRowIndexToModel(
								table.getSelectedRow()));
						saveAction.setEnabled(true);
						openAction.setEnabled(true);
						editAction.setEnabled(true);
						// Delete and the update button are allowed for the template's owner,
						// compared by employee id, or for the login root. For example, employee 7
						// may delete a template with owner id 7, while employee 3 may do so only
						// when logged in as root.
						boolean hasPrivilege = 
								(Main.getInstance().getSession().getEmployee().getId() ==
								 template.getOwnerId()) ||
								Main.getInstance().getSession().getEmployee().getLogin().equals("root");
						deleteAction.setEnabled(hasPrivilege);
						updateButton.setEnabled(hasPrivilege);
						viewAction.setEnabled(true);
					} else {
						// With zero or several rows selected, delete, save, open, edit and view
						// are all disabled.
						deleteAction.setEnabled(false);
						saveAction.setEnabled(false);
						openAction.setEnabled(false);
						editAction.setEnabled(false);
						viewAction.setEnabled(false);
					}
				}
			}
			
		});
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// The switch uses the model column, so moving or hiding columns through the column
				// control doesn't change which column is formatted as a size.
				int modelColumn = table.convertColumnIndexToModel(column);
				Template t = tableModel.getModel(table.convertRowIndexToModel(row));
				switch (modelColumn) {
					case 4:
						if (value != null) {
							// The size number is formatted with the application's size format; a
							// null size keeps the text set by the superclass.
							label.setText(Main.getInstance().getSizeFormat().format(((Number)value).intValue()));
						}
						label.setHorizontalAlignment(SwingConstants.RIGHT);
						break;
					default:
						label.setHorizontalAlignment(SwingConstants.LEFT);
						break;
				}
				return label;
			}
			
		});
		// Rows start sorted ascending by column 0, the title.
		table.setSortOrder(0, SortOrder.ASCENDING);
		table.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double-click opens the read-only dialog, but only when exactly one row is
				// selected.
				if ((e.getClickCount() == 2) && !e.isConsumed()) {
					if (table.getSelectedRowCount() != 1) {
						return;
					}
					viewAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
				}
			}
		
		});
		// Replaces the table's selectNextRowCell binding, which Swing's default table key map
		// assigns to Enter. Enter then opens the selected template read-only instead of moving the
		// selection.
		table.getActionMap().put("selectNextRowCell", new AbstractAction() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (viewAction.isEnabled()) {
					viewAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
				}
			}
			
		});
		tablePanel.add(new JScrollPane(table), "1,1,f,f");
		JPanel legendPanel = new JPanel();
		legendPanel.setLayout(new BoxLayout(legendPanel, BoxLayout.X_AXIS));
		// The swatch is a 14-pixel square filled with the personal color, then outlined by
		// drawRect(0,0,13,13), which covers pixels 0 to 13 and so frames the whole image.
		BufferedImage legendImage = new BufferedImage(14, 14, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D legendImageGraphics = legendImage.createGraphics();
		legendImageGraphics.setColor(PERSONAL_COLOR);
		legendImageGraphics.fillRect(0, 0, 14, 14);
		legendImageGraphics.setColor(UIManager.getColor("TaskPane.borderColor"));
		legendImageGraphics.drawRect(0, 0, 13, 13);
		JLabel legendLabel = new JLabel(Main.getInstance().translate("TEMPLATE_PERSONAL"),
				new ImageIcon(legendImage),
				SwingConstants.LEFT);
		legendPanel.add(legendLabel);
		// The glue pushes the result count label to the right end of the legend row.
		legendPanel.add(Box.createHorizontalGlue());
		legendPanel.add(resultLabel);
		tablePanel.add(legendPanel, "1,3,f,c");
		add(tablePanel, "1,3,f,f");
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		insertButton = new JButton(addAction);
		insertButton.setBorder(Main.BUTTON_BORDER);
		buttonPanel.add(insertButton);
		// Each row action starts disabled because no row is selected yet; the selection listener
		// turns them on.
		editAction.setEnabled(false);
		updateButton = new JButton(editAction);
		updateButton.setBorder(Main.BUTTON_BORDER);
		buttonPanel.add(updateButton);
		viewAction.setEnabled(false);
		viewButton = new JButton(viewAction);
		viewButton.setBorder(Main.BUTTON_BORDER);
		buttonPanel.add(viewButton);		
		saveAction.setEnabled(false);
		saveButton = new JButton(saveAction);
		saveButton.setBorder(Main.BUTTON_BORDER);
		buttonPanel.add(saveButton);
		openAction.setEnabled(false);
		openButton = new JButton(openAction);
		openButton.setBorder(Main.BUTTON_BORDER);
		buttonPanel.add(openButton);
		deleteAction.setEnabled(false);
		deleteButton = new JButton(deleteAction);
		deleteButton.setBorder(Main.BUTTON_BORDER);
		buttonPanel.add(deleteButton);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(new JButton(closeAction));
		add(buttonPanel, "1,5,f,c");
	}
	
	public TemplateFrame(MainFrame owner) {
		this.owner = owner;
		// Closing is handled by the internalFrameClosing listener below, which calls closeAction.
		setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		setClosable(true);
		setIconifiable(true);
		setMaximizable(true);
		setResizable(true);
		setSize(640, 480);
		setTitle(Main.getInstance().translate("FRAME_TEMPLATE_TITLE"));
		setFrameIcon(IconBundle.getSmallIcon(IconType.TEMPLATE));
		
		// Must run before setEditable is used, because setEditable works on the buttons created
		// here.
		initComponents();
		
		addInternalFrameListener(new InternalFrameAdapter() {
			
			@Override
			public void internalFrameClosed(InternalFrameEvent e) {						
			}

			@Override
			public void internalFrameClosing(InternalFrameEvent e) {
				closeAction.actionPerformed(new ActionEvent(TemplateFrame.this, ActionEvent.ACTION_PERFORMED, null));
			}

			@Override
			public void internalFrameOpened(InternalFrameEvent e) {
				SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
					
					@Override
					protected Void doInBackground() throws Exception {
						// The type list is rebuilt on each opening with null first, which the
						// combo shows as all types; if TemplateType.selectAll returns null, only
						// that entry remains.
						typeComboModel.removeAllElements();
						typeComboModel.addElement(null);
						List<TemplateType> types = TemplateType.selectAll();
						if (types != null) {
							for (TemplateType type : types) {
								typeComboModel.addElement(type);
							}
						}						
						return null;
					}
					
				};				
				worker.addPropertyChangeListener(new PropertyChangeListener() {

					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						if (evt.getPropertyName().equals("state")) {
							SwingWorker<?, ?> worker = (SwingWorker<?, ?>)evt.getSource();
							if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
								owner.setLocked(true);
							} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
								owner.setLocked(false);
								worker.removePropertyChangeListener(this);
							}
						}
					}
					
				});
				worker.execute();
				// The first search starts right away, independently of the type-loading worker.
				find();
			}
								
		});
	}
	
	/**
	 * In read-only mode, the insert and delete buttons are hidden and updateButton becomes a view
	 * button with the command VIEW, which EditAction checks. The translated label drops its first
	 * character through substring(1).
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
		insertButton.setVisible(editable);
		deleteButton.setVisible(editable);
		if (editable) {
			updateButton.setActionCommand("EDIT");
			updateButton.setIcon(IconBundle.getSmallIcon(IconType.EDIT));
			updateButton.setText(Main.getInstance().translate("EDIT").substring(1));
			updateButton.setToolTipText(Main.getInstance().translate("TEMPLATE_EDIT_DESC"));
			updateButton.setMnemonic(KeyEvent.VK_E);
		} else {
			updateButton.setActionCommand("VIEW");
			updateButton.setIcon(IconBundle.getSmallIcon(IconType.VIEW));
			updateButton.setText(Main.getInstance().translate("VIEW").substring(1));
			updateButton.setToolTipText(Main.getInstance().translate("TEMPLATE_VIEW_DESC"));
			updateButton.setMnemonic(KeyEvent.VK_V);
		}
	}
	
	public boolean isEditable() {
		return editable;
	}
	
	/**
	 * Runs the search with the current filter values, the same as pressing the find button.
	 */
	public void find() {
		findAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
	}

}
