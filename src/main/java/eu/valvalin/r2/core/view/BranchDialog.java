/*
 * Modal dialog that creates a new Branch, or edits one passed to setBranch, with a name field and
 * a description area. SaveAction checks the trimmed name, locks the BusyPainterUI layer and runs a
 * SwingWorker that calls Branch.insert or branch.update. The dialog listens to its own workers: on
 * DONE it unlocks, then closes on success or shows a translated error. An insert worker also
 * reports to the owner window.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Branch;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.document.LimitedPlainDocument;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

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
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;

public class BranchDialog extends JDialog implements PropertyChangeListener {

	/**
	 * Returned by the workers' toString, so listeners such as the owner can tell an insert worker
	 * from an update worker.
	 */
	public static final String INSERT_WORKER = "branchInsertWorker";	
	public static final String UPDATE_WORKER = "branchUpdateWorker";

	private static Log log = LogFactory.getLog(BranchDialog.class);
	
	private BusyPainterUI busyUI = null;
	
	private JTextField nameField = new JTextField(new LimitedPlainDocument(255), null, 50);
	private JTextArea descriptionArea = new JTextArea();
	
	private Branch branch = null;

	class SaveAction extends MnemonicAction {

		public SaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Ignores saves while a worker runs, such as a second Enter press.
			if ( busyUI.isLocked() ) {
				return;
			}

			if ( nameField.getText().trim().isEmpty()) {
				
				JOptionPane.showMessageDialog(BranchDialog.this,
						Main.getInstance().translate("REQUIRED_FIELDS_MSG"), Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
				
				return;
			}
			
			// No branch set means create mode; setBranch switches the dialog to update.
			if ( branch == null ) {
				
				SwingWorker insertWorker = new SwingWorker<Branch, Void>() {

					@Override
					protected Branch doInBackground() throws Exception {
					
						return Branch.insert(nameField.getText().trim(), descriptionArea.getText().trim());
					}
					
					@Override
					public String toString() {
						return BranchDialog.INSERT_WORKER;
					}
				};

				insertWorker.addPropertyChangeListener(BranchDialog.this);
				// Throws ClassCastException unless the owner implements PropertyChangeListener.
				// The owner then receives this worker's state changes, including DONE.
				insertWorker.addPropertyChangeListener((PropertyChangeListener) getOwner());
				// Locked before execute, so a second Enter cannot start another save before the
				// worker's STARTED event arrives.
				busyUI.setLocked(true);
				insertWorker.execute();
			}
			else {
				
				SwingWorker updateWorker = new SwingWorker<Void, Void>() {

					@Override
					protected Void doInBackground() throws Exception {
						
						branch.update(nameField.getText().trim(), descriptionArea.getText().trim());
						return null;
					}
					
					@Override
					public String toString() {
						return BranchDialog.UPDATE_WORKER;
					}
				};
				
				updateWorker.addPropertyChangeListener(BranchDialog.this);
				busyUI.setLocked(true);
				updateWorker.execute();				
			}
		}
	}

	class CloseAction extends MnemonicAction {

		public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if ( !busyUI.isLocked() )
				dispose();
		}
	}

	SaveAction saveAction = new SaveAction(Main.getInstance().translate("SAVE"), IconBundle.getSmallIcon(IconType.SAVE), Main.getInstance().translate("SAVE_DESC"), null);	
	CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"), IconBundle.getSmallIcon(IconType.CLOSE), Main.getInstance().translate("CLOSE_DESC"), null);
	
	public void initComponents() {

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		// TableLayout grid with 5px margins and gaps: labels go in column 1 and inputs in the fill
		// column 3. The description pane spans rows 3 to 4, so it takes the leftover height of the
		// fill row.
		double [][] size = {
				{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
				{5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, TableLayout.FILL, 5} 
		};

		JPanel contentPanel = new JPanel(new TableLayout(size));
		contentPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));

		// The red asterisk marks the name as the field SaveAction requires.
		JLabel nameLabel = new JLabel("<html>" + Main.getInstance().translate("NAME") + "<em style=\"color: red\">*</em> :</html>");
		contentPanel.add(nameLabel, "1,1,r,c");
		
		contentPanel.add(nameField, "3,1,f,c");
		
		JLabel descriptionLabel = new JLabel("<html>" + Main.getInstance().translate("DESCRIPTION") + "</html>");
			
		descriptionArea.setLineWrap(true);
		descriptionArea.setWrapStyleWord(true);
	
		contentPanel.add(descriptionLabel, "1,3,r,c");
		contentPanel.add(new JScrollPane(descriptionArea), "3,3,3,4");
		
		mainPanel.add(contentPanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
		buttonPanel.setLayout(buttonPanelLayout);

		buttonPanel.add(new JButton(saveAction));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(new JButton(closeAction));

		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		// Must exist before any save, because SaveAction, CloseAction and propertyChange all read
		// busyUI. That is why the constructor calls initComponents before binding Enter.
		busyUI = new BusyPainterUI();
		busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// create a JXLayer to decorate the main panel
		final JXLayer<JComponent> layer = new JXLayer<JComponent>(mainPanel);
		layer.setUI(busyUI);

		setLayout(new BorderLayout());
		add(layer, BorderLayout.CENTER);
	}
	
	/**
	 * Call before showing the modal dialog. A null branch changes nothing; otherwise the title,
	 * the fields and the update target come from the branch.
	 */
	public void setBranch(Branch branch) {
		
		if ( branch != null ) {
			
			setTitle(Main.getInstance().translate("DIALOG_BRANCH_EDIT") + " - " + branch.getName());
			this.branch = branch;
			this.nameField.setText(branch.getName());
			this.descriptionArea.setText(branch.getDescription());
		}
	}

	public BranchDialog(Window owner) {

		super(owner);

		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

		Dimension dim = new Dimension(512, 400);

		// Centres on the owner. For example, an owner at x=0 that is 1280 wide gives x = (1280 -
		// 512) / 2 = 384.
		setLocation(owner.getBounds().x + (owner.getSize().width - dim.width) / 2,
				owner.getBounds().y + (owner.getSize().height - dim.height) / 2);
		setSize(dim);

		setIconImage(IconBundle.getSmallIcon(IconType.TYPE).getImage());
						
		initComponents();
		
		// Enter is bound at window level to save. The action ignores presses while locked.
		KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		getRootPane().registerKeyboardAction(saveAction, saveKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);		
		
		setTitle(Main.getInstance().translate("DIALOG_BRANCH_NEW"));
		
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {

				// Closing the window goes through CloseAction, which disposes only when the layer
				// is unlocked.
				closeAction.actionPerformed(new ActionEvent(BranchDialog.this, ActionEvent.ACTION_PERFORMED, null));
			}
		});
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		
		// Only worker state changes matter; other properties such as progress are ignored.
		if ( evt.getSource() instanceof SwingWorker && evt.getPropertyName().equals("state")) {
			
			SwingWorker worker = (SwingWorker)evt.getSource();
			
			if ( evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
			
				busyUI.setLocked(true);
			}
			else if ( evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
				
				try {
				
					// Rethrows a doInBackground failure wrapped in ExecutionException, so
					// ex.getCause() below is the original exception.
					worker.get();
					
					// Unlocks first, because CloseAction refuses to dispose while locked. Success
					// closes the dialog for inserts and updates alike.
					busyUI.setLocked(false);
					
					closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
				}
				catch(Exception ex) {
					
					busyUI.setLocked(false);
					
					String msg = null;
					
					// ModelException messages are treated as translation keys. The UNKNOWN_MSG key
					// instead appends the wrapped cause's message, so such an exception must carry
					// a cause. Anything else shows UNKNOWN_MSG plus the raw message.
					if ( ex.getCause() != null && ex.getCause() instanceof ModelException) {
						
						ModelException me = (ModelException) ex.getCause();;
						
						if ( me.getMessage().equals("UNKNOWN_MSG")) {
							
							msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
						}
						else {
							
							msg = Main.getInstance().translate(me.getMessage());
						}
					}
					else {
						
						msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
					}
					
					JOptionPane.showMessageDialog(this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
				}
				finally {
					
					// Detaches the dialog from the finished worker after both success and failure.
					worker.removePropertyChangeListener(this);
				}
			}
		}
	}
}
