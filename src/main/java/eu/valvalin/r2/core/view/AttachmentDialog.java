/*
 * Shows a modal picker that searches attachments by a text phrase and hands the chosen ones back
 * to the caller. RefreshAction clears the table model, captures the phrase, and runs a
 * SwingWorker. The worker stores the phrase in the caller's filter map, calls Attachment.select
 * and streams the rows into AttachmentTableModel through publish and process. The worker's state
 * changes drive setBusy, which locks the field and the actions while a search runs. SelectAction
 * sends the model's selection to the caller's ActionListener and hides the dialog, while
 * CloseAction disposes it only when idle.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Attachment;
import eu.valvalin.r2.core.view.renderer.SizeTableRenderer;
import eu.valvalin.r2.core.view.table.AttachmentTableModel;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXBusyLabel;

public class AttachmentDialog extends JDialog {

	/**
	 * Action command of the event SelectAction sends. Its source is the List<Attachment> of
	 * selected rows, not the dialog, so listeners cast getSource to get the result.
	 */
	public static final String COMMAND_SELECT = "COMMAND_SELECT";
	
	private ActionListener actionListener = null;
	
	/**
	 * The caller's map, kept by reference. Each refresh writes the current phrase into it under
	 * "phrase", so whoever holds the map also sees the last searched phrase.
	 */
	private  Map filter = null;
	
	private JXBusyLabel busyLabel = new JXBusyLabel();
	private boolean busy = false;
	private JTable attachmentTable = null;
	private AttachmentTableModel attachmentTableModel = null;
	private JTextField filterField = null;
	
	private SwingWorker refreshWorker = null;
	
	/**
	 * Starts a search on every edit of the filter field, since insertUpdate and removeUpdate both
	 * forward to changedUpdate. The only place it is attached is the constructor, and only when
	 * the filter already holds a phrase.
	 */
	private DocumentListener documentListener = new DocumentListener() {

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
			// Calling the action directly bypasses its enabled flag. Typing cannot overlap a
			// running search only because setBusy makes the field read-only while busy.
			refreshAction.actionPerformed(new ActionEvent(AttachmentDialog.this, ActionEvent.ACTION_PERFORMED, "REFRESH"));
		}
	};
	
	private class SelectAction extends MnemonicAction {

		public SelectAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The selection comes from the model, not the JTable. actionListener must be non-null
			// by now.
			List<Attachment> selected = attachmentTableModel.getSelected();
			actionListener.actionPerformed(new ActionEvent(selected, ActionEvent.ACTION_PERFORMED, COMMAND_SELECT));
			setVisible(false);
		}
	}
	
	private class RefreshAction extends MnemonicAction {

		public RefreshAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			
			attachmentTableModel.clear();
			// Read on the event dispatch thread before the worker starts, so the background thread
			// never touches the text field.
			final String phrase = filterField.getText();
			refreshWorker = new SwingWorker<Void, Attachment> () {

				@Override
				protected Void doInBackground() throws Exception {
					
					filter.put("phrase", phrase);
					
					List<Attachment> attachments = Attachment.select(filter);
					
					// Results are published one at a time, but Swing may batch several into one
					// process call. Each batch is added in order on the event thread.
					for(Attachment a : attachments)
						publish(a);
					
					return null;
				}

				@Override
				protected void process(List<Attachment> chunks) {
					
					for(Attachment attachment : chunks)
						attachmentTableModel.add(attachment);
				}
			};
			
			// SwingWorker fires its state changes on the event dispatch thread, so setBusy can
			// update components directly.
			refreshWorker.addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					
					if ( evt.getPropertyName().equals("state")) {
						
						if ( evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							
							setBusy(true);
						}
						else if ( evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							
							setBusy(false);
							
							// get() rethrows a doInBackground failure wrapped in an
							// ExecutionException, which is how a failed select reaches the user.
							try {
								((SwingWorker)evt.getSource()).get();
							}
							catch(Exception ex) {
								
								Main.getInstance().showException(AttachmentDialog.this, ex);
							}
							
						}
					}
				}
			});
			
			refreshWorker.execute();
		}
	}
	
	private class CloseAction extends MnemonicAction {

		public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Ignored during a search, so Escape and the window close button cannot dispose the
			// dialog under a live worker.
			if ( !busy )
				dispose();
		}
	}
	
	SelectAction selectAction = new SelectAction(Main.getInstance().translate("SELECT"), IconBundle.getSmallIcon(IconType.SELECT),
			Main.getInstance().translate("SELECT_DESC"), null);
	RefreshAction refreshAction = new RefreshAction("", IconBundle.getSmallIcon(IconType.REFRESH),
			Main.getInstance().translate("REFRESH_DESC"), null);
	CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"), IconBundle.getSmallIcon(IconType.CLOSE),
			Main.getInstance().translate("CLOSE_DESC"), null);
	
	public AttachmentDialog(Window owner, Map filter, ActionListener actionListener) {
		super(owner);

		this.actionListener = actionListener;
		
		setTitle(Main.getInstance().translate("DOCUMET_ATTACH"));
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		// The close button does nothing on its own; windowClosing forwards to CloseAction, so
		// closing obeys the busy check.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		Dimension dim = new Dimension(640, 480);

		// Centres on the owner. For example, an owner at x=100 that is 1024 wide gives x = 100 +
		// (1024 - 640) / 2 = 292. An owner smaller than 640x480 gives a negative offset.
		setLocation(getOwner().getBounds().x + (getOwner().getSize().width - dim.width) / 2,
				getOwner().getBounds().y + (getOwner().getSize().height - dim.height) / 2);
		setSize(dim);

		KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

		initComponents();
		
		this.filter = filter;
		
		if ( filter.containsKey("phrase")) {
			
			// Detached while the preset phrase is written, so setText does not start a search
			// before the window opens. windowOpened starts that first search instead.
			filterField.getDocument().removeDocumentListener(documentListener);
			
			String phrase = (String)filter.get("phrase");
			filterField.setText(phrase);
		
			filterField.getDocument().addDocumentListener(documentListener);
		}
		
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowOpened(WindowEvent e) {
				
				if ( !filterField.getText().isEmpty()) {
					
					// Searches at once only when a phrase was preset, so an empty dialog shows no
					// rows until the user searches.
					refreshAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "REFRESH"));
				}
			}

			@Override
			public void windowClosing(WindowEvent e) {

				closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
			}
		});
	}

	public void setBusy(boolean busy) {
		
		this.busy = busy;
		
		// Read from the model, so Select re-enables after a search only if rows are still
		// selected.
		boolean attachmentSelection = attachmentTableModel.getSelectionSize() > 0;
		
		filterField.setEditable(!busy);
		
		busyLabel.setVisible(busy);
		busyLabel.setBusy(busy);
		closeAction.setEnabled(!busy);
		refreshAction.setEnabled(!busy);
		selectAction.setEnabled(!busy && attachmentSelection);
	}
	
	public boolean isBusy() {
		return busy;
	}
	
	public void initComponents() {

		setLayout(new BorderLayout(5, 5));

		// Columns are fill, a 5px gap and preferred; rows are preferred, a 10px gap and fill. The
		// field and refresh button share row 0, and the table spans all of row 2.
		JPanel contentPanel = new JPanel(
				new TableLayout(new double[][] { { TableLayout.FILL, 5, TableLayout.PREFERRED }, { TableLayout.PREFERRED, 10, TableLayout.FILL } }));
		contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
		
		filterField = new JTextField();
		filterField.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				
				if ( e.getKeyCode() == KeyEvent.VK_ENTER && !busy)
					refreshAction.actionPerformed(new ActionEvent(AttachmentDialog.this, ActionEvent.ACTION_PERFORMED, null));
			}
		});
		
		contentPanel.add(filterField, "0,0,f,c");
		
		contentPanel.add(new JButton(refreshAction), "2,0,f,c");
				
		attachmentTableModel = new AttachmentTableModel();
		
		// Recomputes Select on every model change, including the clear and each add, without
		// checking busy. setBusy(false) sets the final state when the search ends.
		attachmentTableModel.addTableModelListener(new TableModelListener() {
			
			@Override
			public void tableChanged(TableModelEvent e) {
				
				boolean enabled = attachmentTableModel.getSelectionSize() > 0;
				selectAction.setEnabled(enabled);
				
			}
		});
		
		attachmentTable = new JTable(attachmentTableModel) {

			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
				JComponent comp = (JComponent) super.prepareRenderer(renderer, rowIndex, vColIndex);

				return comp;
			}
		};

		attachmentTable.setOpaque(false);
		attachmentTable.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
			}
		});

		TableColumn tc = attachmentTable.getColumn(attachmentTableModel.getColumnName(0));
		tc.setMaxWidth(25);
		tc.setResizable(false);

		tc = attachmentTable.getColumn(attachmentTableModel.getColumnName(4));
		tc.setPreferredWidth(100);
		tc.setCellRenderer(new SizeTableRenderer());

		contentPanel.add(new JScrollPane(attachmentTable), "0,2,2,2");

		add(contentPanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

		busyLabel.setVisible(false);
		busyLabel.setBusy(false);
		buttonPanel.add(busyLabel);
		buttonPanel.add(Box.createHorizontalGlue());

		selectAction.setEnabled(false);
		buttonPanel.add(new JButton(selectAction));
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(new JButton(closeAction));

		add(buttonPanel, BorderLayout.SOUTH);

	}
}
