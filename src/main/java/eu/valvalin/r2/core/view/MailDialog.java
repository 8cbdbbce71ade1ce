/*
 * Composes one outgoing mail in a modal window with a recipient field, a subject field, a wrapped
 * body area and an attachment table, plus actions along the bottom to attach, view, remove, send
 * and close. Local files go straight into the table, while stored documents are first written to
 * temporary files by a background worker. Sending validates the recipient on a background worker
 * and then passes the fields and the attached files to OutlookUtils. The busy flag and the worker
 * field tie the actions together: setBusy locks editing while a worker runs, and the close action
 * asks before discarding edits or a running worker, cancelling it if it has not finished.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Attachment;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.FileM;
import eu.valvalin.r2.core.model.OutlookUtils;
import eu.valvalin.r2.core.model.Privilege;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.validator.EmailValidator;
import eu.valvalin.r2.core.view.renderer.SizeTableRenderer;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXBusyLabel;

public class MailDialog extends JDialog {

	/**
	 * Action command that AttachmentDialog's callback must carry for the selection to be attached;
	 * the event source is then read as the list of chosen attachments.
	 */
	public static final String COMMAND_SELECT = "COMMAND_SELECT";

	private JXBusyLabel busyLabel = new JXBusyLabel();
	/**
	 * Reflects whether a worker is running; only setBusy changes it, and the close action reads it
	 * through isBusy to decide whether to ask for confirmation.
	 */
	private boolean busy = false;

	private JTable fileTable = null;
	private eu.valvalin.r2.core.view.table.FileTableModel fileTableModel = null;
	private JTextField subjectField = null;
	private JTextField toField = null;
	private JTextArea bodyArea = null;

	/**
	 * Holds the latest attach or send worker and is replaced each time one starts, so the close
	 * action can cancel whichever one is still running.
	 */
	private SwingWorker<Void, Void> worker = null;

	// if the mail is from a case, give the case-id
	private int caseId = 0;

	/**
	 * Set by any edit to the three text components or any change to the attachment table; cleared
	 * only after a successful send, so the automatic close that follows does not ask for
	 * confirmation.
	 */
	private boolean dirty = false;

	/**
	 * All three kinds of document change fold into changedUpdate, so typing, deleting or attribute
	 * changes each mark the mail as modified.
	 */
	private DocumentListener documentListener = new DocumentListener() {
		public void insertUpdate(DocumentEvent e) {
			changedUpdate(e);
		}

		public void removeUpdate(DocumentEvent e) {
			changedUpdate(e);
		}

		public void changedUpdate(DocumentEvent e) {
			dirty = true;
		}
	};

	private class AttachFileAction extends MnemonicAction {

		public AttachFileAction(String text, ImageIcon icon, String desc,
				KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/**
		 * Lets the user pick exactly one local file; closing the chooser without a choice leaves
		 * getFiles empty, and nothing is added.
		 */
		public void actionPerformed(ActionEvent e) {
			FileDialog fd = new FileDialog(MailDialog.this, Main.getInstance()
					.translate("ATTACH_FILE"), FileDialog.LOAD);
			fd.setMultipleMode(false);
			fd.setType(Window.Type.UTILITY);
			fd.setVisible(true);
			if (fd.getFiles().length < 1) {
				return;
			}
			fileTableModel.add(fd.getFiles()[0]);
		}
	}

	private class AttachDocumentAction extends MnemonicAction {

		public AttachDocumentAction(String text, ImageIcon icon, String desc,
				KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/**
		 * Builds the filter for AttachmentDialog. A mail tied to a case (caseId above zero)
		 * restricts it to that case. Otherwise, employees without CASE_SELECT first have their
		 * accessible case ids loaded, and a ModelException there is shown and stops before the
		 * dialog opens.
		 */
		public void actionPerformed(ActionEvent e) {
			Map<String, Object> filter = new HashMap<String, Object>();
			if (caseId > 0) {
				filter.put("caseId", caseId);
			} else {
				Employee emp = Main.getInstance().getSession().getEmployee();
				if (!emp.hasPrivilege(Privilege.CASE_SELECT)) {

					// fetch the accessible cases
					try {
						emp.getAccessibleCaseIds();
					} catch (ModelException ex) {
						Main.getInstance().showException(MailDialog.this, ex);
						return;
					}
				}
			}

			AttachmentDialog ad = new AttachmentDialog(MailDialog.this, filter,
					new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// Only the select command attaches anything; any other command from
							// the dialog is ignored.
							if (e.getActionCommand().equals(COMMAND_SELECT)) {
								final List<Attachment> selected = (List<Attachment>) e
										.getSource();

								// Each attachment may hold several files, and every file is
								// written to a temporary file that is then added to the table.
								// Selecting two attachments with three files each therefore adds
								// six rows.
								worker = new SwingWorker<Void, Void>() {
									protected Void doInBackground()
											throws Exception {
										for (Attachment a : selected) {
											List<FileM> files = a.getFiles();
											if (files != null
													&& files.size() > 0) {
												for (FileM f : files) {
													File file = f.saveTmp();
													
													fileTableModel.add(file);
												}
											}
										}
										return null;
									}
								};
								// STARTED locks the dialog and DONE unlocks it; calling get on the
								// finished worker rethrows any failure from doInBackground in
								// wrapped form, which is then shown to the user.
								worker.addPropertyChangeListener(new PropertyChangeListener() {
									public void propertyChange(
											PropertyChangeEvent evt) {
										if (evt.getPropertyName().equals(
												"state")) {
											if (evt.getNewValue()
													.equals(SwingWorker.StateValue.STARTED)) {
												setBusy(true);
											} else if (evt.getNewValue()
													.equals(SwingWorker.StateValue.DONE)) {
												setBusy(false);
												try {
													// get exception
													((SwingWorker<?, ?>) evt
															.getSource()).get();
												} catch (Exception ex) {
													Main.getInstance()
															.showException(
																	MailDialog.this,
																	ex);
												}
											}
										}
									}
								});
								worker.execute();
							}
						}
					});
			ad.setVisible(true);
		}
	}

	private class RemoveAction extends MnemonicAction {

		public RemoveAction(String text, ImageIcon icon, String desc,
				KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/**
		 * Each removal changes the selection, so the loop keeps taking the lowest remaining
		 * selected row until none is left. Each view index is converted because the table's view
		 * order may differ from the model order.
		 */
		public void actionPerformed(ActionEvent e) {
			while (fileTable.getSelectedRow() > -1) {
				fileTableModel.remove(fileTable.convertRowIndexToModel(fileTable
						.getSelectedRow()));
			}
		}
	}

	private class ViewAction extends MnemonicAction {

		public ViewAction(String text, ImageIcon icon, String desc,
				KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/**
		 * The action is enabled only when exactly one row is selected. That row is converted to
		 * its model index and the file is opened with the platform's default application; a
		 * failure to open is shown rather than thrown.
		 */
		public void actionPerformed(ActionEvent e) {
			File file = fileTableModel.getFile(fileTable
					.convertRowIndexToModel(fileTable.getSelectedRow()));
			try {
				Desktop.getDesktop().open(file);
			} catch (Exception ex) {
				Main.getInstance().showException(MailDialog.this, ex);
			}
		}
	}

	private class SendAction extends MnemonicAction {

		public SendAction(String text, ImageIcon icon, String desc,
				KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		public void actionPerformed(ActionEvent e) {
			// Runs off the event thread. An invalid recipient throws a ModelException with a
			// translated message, which surfaces through get in the DONE handler below, and
			// nothing is sent.
			worker = new SwingWorker<Void, Void>() {
				protected Void doInBackground() throws Exception {
					// validate the email address
					EmailValidator validator = new EmailValidator();
					String email = toField.getText();
					if (!validator.validate(email)) {
						throw new ModelException(Main.getInstance().translate(
								"EMAIL_IS_INVALID"));
					}

					OutlookUtils ou = new OutlookUtils();
					ou.sendEmail(toField.getText(), subjectField.getText(),
							bodyArea.getText(), fileTableModel.getData());
					return null;
				}
			};
			worker.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("state")) {
						if (evt.getNewValue().equals(
								SwingWorker.StateValue.STARTED)) {
							setBusy(true);
						} else if (evt.getNewValue().equals(
								SwingWorker.StateValue.DONE)) {
							// Busy is cleared before the close call, so on success only the dirty
							// flag could still trigger the confirmation, and it is reset first. On
							// failure the dialog stays open and the exception is shown.
							setBusy(false);
							try {
								// get exception
								((SwingWorker<?, ?>) evt.getSource()).get();

								// set clean, so window can close again
								dirty = false;

								// close window (same as push the close
								// button)
								closeAction
										.actionPerformed(new ActionEvent(
												MailDialog.this,
												ActionEvent.ACTION_PERFORMED,
												"CLOSE"));
							} catch (Exception ex) {
								Main.getInstance()
										.showException(MailDialog.this, ex);
							}
						}
					}
				}
			});
			worker.execute();
		}
	}

	private class CloseAction extends MnemonicAction {

		public CloseAction(String text, ImageIcon icon, String desc,
				KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/**
		 * Also reached from the Escape key and from the window's close button, since the default
		 * close operation does nothing.
		 */
		public void actionPerformed(ActionEvent e) {
			// if busy or modified, ask for confirmation
			if (isBusy() || dirty) {
				String yes = Main.getInstance().translate("YES");
				String no = Main.getInstance().translate("NO");
				int result = JOptionPane.showOptionDialog(MailDialog.this,
						Main.getInstance().translate("CLOSE_CONFIRMATION"),
						Main.getInstance().translate("QUESTION_TITLE"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
						null, new Object[] { yes, no }, no);
				// Only index 0, the "yes" option, closes; "no" and dismissing the prompt (-1) keep
				// the dialog open.
				if (result != 0) {
					return;
				}
			}
			// Cancelling with interruption stops a still-running attach or send worker instead of
			// leaving it behind after the dialog is gone.
			if (worker != null && !worker.isDone()) {
				worker.cancel(true);
			}
			dispose();
		}
	}

	/**
	 * These action fields are initialised before the constructor body runs, so initComponents and
	 * the key binding can use them; each one passes a null accelerator.
	 */
	AttachFileAction attachFileAction = new AttachFileAction(Main.getInstance()
			.translate("ATTACH_FILE"), IconBundle.getSmallIcon(IconType.ATTACHMENT),
			Main.getInstance().translate("ATTACH_FILE_DESC"), null);

	AttachDocumentAction attachDocumentAction = new AttachDocumentAction(
			Main.getInstance().translate("ATTACH_DOCUMENT"), IconBundle
					.getSmallIcon(IconType.ATTACHMENT),
			Main.getInstance().translate("ATTACH_DOCUMENT_DESC"), null);

	SendAction sendAction = new SendAction(Main.getInstance().translate(
			"SEND"), IconBundle.getSmallIcon(IconType.MAIL), Main
			.getInstance().translate("SEND_DESC"), null);

	CloseAction closeAction = new CloseAction(Main.getInstance().translate(
			"CLOSE"), IconBundle.getSmallIcon(IconType.CLOSE), Main
			.getInstance().translate("CLOSE_DESC"), null);

	RemoveAction removeAction = new RemoveAction(Main.getInstance().translate(
			"REMOVE_ATTACHMENTS"), IconBundle.getSmallIcon(IconType.REMOVE), Main
			.getInstance().translate("REMOVE_ATTACHMENTS_DESC"), null);

	ViewAction viewAction = new ViewAction(Main.getInstance().translate(
			"ATTACHMENT_VIEW"), IconBundle.getSmallIcon(IconType.VIEW), Main
			.getInstance().translate("ATTACHMENT_VIEW_DESC"), null);

	/**
	 * A caseId above zero ties the mail to that case for document attachment; to and subject may
	 * be null to leave the fields empty.
	 */
	public MailDialog(Window owner, String to, String subject, int caseId) {
		super(owner);
		setTitle(Main.getInstance().translate("NEW_MAIL"));
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

		// Window closing is routed through the close action by the listener below, so confirmation
		// and worker cancellation apply there too.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		Dimension dim = new Dimension(800, 600);
		// Centres the 800 by 600 dialog over its owner. An owner at x 100 with width 1200 gives x
		// = 100 + (1200 − 800) / 2 = 300, and y is computed the same way from the heights.
		setLocation(getOwner().getBounds().x + (getOwner().getSize().width - dim.width) / 2, getOwner().getBounds().y + (getOwner().getSize().height - dim.height) / 2);
		setSize(dim);

		// register key-binding only for this window
		KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// Escape triggers the close action while any component in this window has focus.
		getRootPane().registerKeyboardAction(closeAction, closeKeyStroke,
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		initComponents();

		if (to != null) {
			toField.setText(to);
		}
		if (subject != null) {
			subjectField.setText(subject);
		}

		this.caseId = caseId;

		// The change listeners are attached after the prefilled recipient and subject are set, so
		// prefilled text alone does not mark the mail as modified.
		toField.getDocument().addDocumentListener(documentListener);
		subjectField.getDocument().addDocumentListener(documentListener);

		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
			}

			public void windowClosing(WindowEvent e) {
				// bring a 'closeAction' call. Important if this dialog is in
				// busy mode, otherwise worker leaves behind
				closeAction
						.actionPerformed(new ActionEvent(this,
								ActionEvent.ACTION_PERFORMED, null));
			}

		});
	}

	/**
	 * Called on the event thread from the worker listeners. The remove and view actions follow the
	 * same selection rules as the table's selection listener, but are also kept off while busy.
	 */
	public void setBusy(boolean busy) {
		this.busy = busy;
		subjectField.setEditable(!busy);
		toField.setEditable(!busy);
		bodyArea.setEditable(!busy);
		attachFileAction.setEnabled(!busy);
		attachDocumentAction.setEnabled(!busy);
		sendAction.setEnabled(!busy);
		closeAction.setEnabled(!busy);

		// enable remove only if busy=false and row selected
		int count = fileTable.getSelectedRowCount();
		removeAction.setEnabled(!busy && count > 0);
		viewAction.setEnabled(!busy && count == 1);
		busyLabel.setVisible(busy);
		busyLabel.setBusy(busy);
	}

	public boolean isBusy() {
		return busy;
	}

	public void initComponents() {
		setLayout(new BorderLayout(5, 5));

		// Three columns (label, 5 pixel gap, stretching field) by five rows: recipient, gap,
		// subject, gap, and a stretching row that the split pane spans across all columns.
		JPanel contentPanel = new JPanel(new TableLayout(new double[][] {
				{ TableLayout.PREFERRED, 5d, TableLayout.FILL },
				{ TableLayout.PREFERRED, 5d, TableLayout.PREFERRED, 5d,
						TableLayout.FILL } }));
		contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));

		// add email label and field
		contentPanel.add(new JLabel(Main.getInstance().translate("RECIPIENT")
				+ ":"), "0,0,l,c");
		toField = new JTextField();
		contentPanel.add(toField, "2,0,f,c");

		// add subject label and field
		contentPanel.add(new JLabel(Main.getInstance().translate("SUBJECT")
				+ ":"), "0,2,l,c");
		subjectField = new JTextField();
		contentPanel.add(subjectField, "2,2,f,c");

		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

		// add message body area
		JPanel bodyPanel = new JPanel();
		bodyPanel.setLayout(new BorderLayout());
		bodyPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(Main.LINE_BORDER, Main
						.getInstance().translate("BODY")), BorderFactory
						.createEmptyBorder(3, 3, 3, 3)));
		bodyArea = new JTextArea();
		bodyArea.setWrapStyleWord(true);
		bodyArea.setLineWrap(true);
		// The body gets the modification listener here, before it holds any text, unlike the
		// recipient and subject fields.
		bodyArea.getDocument().addDocumentListener(documentListener);
		bodyPanel.add(new JScrollPane(bodyArea));
		splitPane.setLeftComponent(bodyPanel);

		// add attachment table
		JPanel attachmentPanel = new JPanel(new BorderLayout());
		attachmentPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(Main.LINE_BORDER, Main
						.getInstance().translate("ATTACHMENTS")),
				BorderFactory.createEmptyBorder(3, 3, 3, 3)));
		fileTableModel = new eu.valvalin.r2.core.view.table.FileTableModel();
		// Any table change, including rows added by the attach worker and removals, marks the mail
		// as modified.
		fileTableModel.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				dirty = true;
			}
		});
		fileTable = new JTable(fileTableModel) {
			public Component prepareRenderer(TableCellRenderer renderer,
					int rowIndex, int vColIndex) {
				JComponent comp = (JComponent) super.prepareRenderer(renderer,
						rowIndex, vColIndex);
				return comp;
			}
		};
		fileTable.setOpaque(false);
		fileTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						// Reacts only once a selection gesture has settled: remove needs at least
						// one row, view exactly one.
						if (!e.getValueIsAdjusting()) {
							int count = fileTable.getSelectedRowCount();
							removeAction.setEnabled(count > 0);
							viewAction.setEnabled(count == 1);
						}
					}
				});
		fileTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double click with exactly one selected row opens that file, the same as the
				// view action.
				if (e.getClickCount() == 2 && !e.isConsumed()
						&& fileTable.getSelectedRowCount() == 1) {
					viewAction
							.actionPerformed(new ActionEvent(this,
									ActionEvent.ACTION_PERFORMED, null));
				}
			}
		});
		// adjust width and renderer of the size column
		TableColumn tc = fileTable.getColumn(fileTableModel.getColumnName(2));
		// Column 2 of the file model is the size column; it gets a fixed preferred width and the
		// size renderer.
		tc.setPreferredWidth(100);
		tc.setCellRenderer(new SizeTableRenderer());

		attachmentPanel.add(new JScrollPane(fileTable));
		attachmentPanel.setMinimumSize(new Dimension(0, 100));
		attachmentPanel.setPreferredSize(new Dimension(0, 150));
		splitPane.setRightComponent(attachmentPanel);

		// A resize weight of 1.0 gives all extra height to the body, leaving the attachment panel
		// at its preferred 150 pixels.
		splitPane.setResizeWeight(1.0);
		splitPane.setOneTouchExpandable(true);

		contentPanel.add(splitPane, "0,4,2,4");

		add(contentPanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		buttonPanel.add(new JButton(sendAction));
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(new JButton(attachFileAction));
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(new JButton(attachDocumentAction));
		buttonPanel.add(Box.createHorizontalStrut(5));

		// View and remove start disabled because no row is selected yet; the selection listener
		// enables them later.
		viewAction.setEnabled(false);
		buttonPanel.add(new JButton(viewAction));
		buttonPanel.add(Box.createHorizontalStrut(5));
		removeAction.setEnabled(false);

		buttonPanel.add(new JButton(removeAction));
		buttonPanel.add(Box.createHorizontalStrut(5));
		busyLabel.setVisible(false);
		busyLabel.setBusy(false);
		buttonPanel.add(busyLabel);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(new JButton(closeAction));

		add(buttonPanel, BorderLayout.SOUTH);

	}
}
