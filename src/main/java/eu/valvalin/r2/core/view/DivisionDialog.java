/*
 * Modal dialog that creates or edits a Division from a branch chosen in a combo, a required name
 * and an optional free-text description. The constructor loads the branch list once from the
 * model; setDivision switches the dialog to edit mode, and setBranch preselects a branch. Save
 * checks the required fields, locks a BusyPainterUI layer and runs Division.insert or update on a
 * SwingWorker. propertyChange reacts to that worker's completion: it closes the dialog on success,
 * or unlocks and shows a translated error. Close is refused while the layer is locked.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Branch;
import eu.valvalin.r2.core.model.Division;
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
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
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

/**
 * A dialog to create/edit a division.
 */
public class DivisionDialog extends JDialog implements PropertyChangeListener {
	private static Log log = LogFactory.getLog(DivisionDialog.class);
	
	/**
	 * Returned by the workers' toString(), letting listeners of a worker's events compare strings
	 * to tell an insert from an update.
	 */
	public static final String INSERT_WORKER = "divisionInsertWorker";
	public static final String UPDATE_WORKER = "divisionUpdateWorker";
	
	/**
	 * Assigned in initComponents, which the constructor calls before any action can fire; its
	 * locked flag gates both Save and Close.
	 */
	private BusyPainterUI busyUI = null;
	
	/**
	 * The combo reads from this model, so branches added to it in the constructor appear directly
	 * in the combo.
	 */
	private DefaultComboBoxModel branchComboModel = new DefaultComboBoxModel();
	private JComboBox branchCombo = new JComboBox(branchComboModel);
	private JTextField nameField = new JTextField(new LimitedPlainDocument(255), null, 50);
	private JTextArea descriptionArea = new JTextArea();
	
	/**
	 * Null means Save inserts; set it through setDivision to make Save update that instance.
	 */
	private Division division = null;
	
	/**
	 * Action to confirm the input data.
	 */
	class SaveAction extends MnemonicAction {
		public SaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		
		public void actionPerformed(ActionEvent e) {
			if (busyUI.isLocked()) {
				return;
			}
			// Checked before locking, so after the error box the dialog stays usable. A name of
			// only spaces counts as empty after trim.
			if (nameField.getText().trim().isEmpty() ||
			    branchCombo.getSelectedItem() == null) {
				JOptionPane.showMessageDialog(DivisionDialog.this,
						Main.getInstance().translate("REQUIRED_FIELDS_MSG"),
                        Main.getInstance().translate("ERROR_TITLE"),
                        JOptionPane.ERROR_MESSAGE);
				
				return;
			}
			// Locked before either worker starts, so a second Enter arriving before STARTED is
			// already refused.
			busyUI.setLocked(true);
			
			if (division == null) {
				SwingWorker insertWorker = new SwingWorker<Division, Void>() {
					@Override
					protected Division doInBackground() throws Exception {
						// The field values are read on the worker thread when doInBackground runs,
						// not at the moment Save was pressed.
						return Division.insert((Branch)branchCombo.getSelectedItem(), nameField.getText().trim(),
								              descriptionArea.getText().trim());
					}
					
					@Override
					public String toString() {
						return INSERT_WORKER;
					}
				};
				
				insertWorker.addPropertyChangeListener(DivisionDialog.this);
				// Only inserts also notify the owner; the owner window must implement
				// PropertyChangeListener, or this cast fails before the worker starts.
				insertWorker.addPropertyChangeListener((PropertyChangeListener)getOwner());
				insertWorker.execute();
			} else {
				SwingWorker updateWorker = new SwingWorker<Void, Void>(){
					@Override
					protected Void doInBackground() throws Exception {
						division.update((Branch)branchCombo.getSelectedItem(), nameField.getText().trim(),
								        descriptionArea.getText().trim());
						return null;
					}
					
					@Override
					public String toString() {
						return UPDATE_WORKER;
					}
				};
				updateWorker.addPropertyChangeListener(DivisionDialog.this);
				updateWorker.execute();
			}
		}
	}
	
	/**
	 * Action to cancel and close the dialog.
	 */
	class CloseAction extends MnemonicAction {
		public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		
		public void actionPerformed(ActionEvent e) {
			if (!busyUI.isLocked()) {
				dispose();
			}
		}
	}
	
	SaveAction saveAction = new SaveAction(
			Main.getInstance().translate("SAVE"),
			IconBundle.getSmallIcon(IconType.SAVE),
			Main.getInstance().translate("SAVE_DESC"),
			null);
	CloseAction closeAction = new CloseAction(
			Main.getInstance().translate("CLOSE"),
			IconBundle.getSmallIcon(IconType.CLOSE),
			Main.getInstance().translate("CLOSE_DESC"),
			null);
	
	/**
	 * Initializes the dialog's components.
	 */
	public void initComponents() {
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(
				5, 5,
				5, 5));
		
		// Two cell columns (the label at index 1, the stretching input at 3) and three content
		// rows at indices 1, 3 and 5. Row 5 is FILL, so the description area takes the spare
		// height as the dialog grows.
		double[][] size = {
				{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
				{5, TableLayout.PREFERRED, 5,
				 TableLayout.PREFERRED, 5, TableLayout.FILL, 5}};
		
		JPanel contentPanel = new JPanel(new TableLayout(size));
		contentPanel.setBorder(BorderFactory.createLineBorder(
				UIManager.getColor("TaskPane.borderColor")));
		
		JLabel branchLabel = new JLabel(
				"<html>" + Main.getInstance().translate("BRANCH") +
				"<em style=\"color: red\">*</em> :</html>");
		contentPanel.add(branchLabel, "1,1,r,c");
		contentPanel.add(branchCombo, "3,1,f,c");
		
		JLabel nameLabel = new JLabel(
				"<html>" + Main.getInstance().translate("NAME") +
				"<em style=\"color: red\">*</em> :</html>");
		contentPanel.add(nameLabel, "1,3,r,c");
		contentPanel.add(nameField, "3,3,f,c");
		
		JLabel descriptionLabel = new JLabel(
				"<html>" + Main.getInstance().translate("DESCRIPTION") + "</html>");
		descriptionArea.setLineWrap(true);
		descriptionArea.setWrapStyleWord(true);
		// Top-aligned so the label sits beside the first line of the multi-line area rather than
		// at its middle.
		contentPanel.add(descriptionLabel, "1,5,r,t");
		// The four-part constraint names a start and an end cell, here the same cell at column 3,
		// row 5, which the scroll pane fills.
		contentPanel.add(new JScrollPane(descriptionArea), "3,5,3,5");
		
		mainPanel.add(contentPanel, BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(
				5, 0, 0, 0));
		BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel,
				BoxLayout.X_AXIS);
		buttonPanel.setLayout(buttonPanelLayout);
		buttonPanel.add(new JButton(saveAction));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(new JButton(closeAction));
		
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		busyUI = new BusyPainterUI();
		busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		JXLayer<JComponent> layer = new JXLayer<JComponent>(mainPanel);
		layer.setUI(busyUI);
		
		setLayout(new BorderLayout());
		add(layer, BorderLayout.CENTER);
	}
	
	/**
	 * Sets a division object.
	 * 
	 * @param division
	 *            the division object.
	 */
	public void setDivision(Division division) {
		// Null is ignored entirely, which keeps create mode and any branch chosen through
		// setBranch.
		if (division != null) {
			setTitle(Main.getInstance().translate("DIALOG_BRANCH_EDIT") + " - " +
					division.getName());
			this.division = division;
			// A non-editable JComboBox changes its selection only when the item equals one of its
			// entries. The Branch returned here must therefore compare equal to one loaded by
			// liteSelect, or the previous selection stays.
			branchCombo.setSelectedItem(division.getBranch());
			nameField.setText(division.getName());
			descriptionArea.setText(division.getDescription());
		}
	}
	
	/**
	 * Call after construction, since the combo is filled at the end of the constructor; a branch
	 * not among the loaded entries leaves the selection unchanged.
	 */
	public void setBranch(Branch branch) {
		if (branch != null) {
			branchCombo.setSelectedItem(branch);
		}
	}
	
	public DivisionDialog(Window owner) {
		super(owner);
		
		this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		
		// Centred over the owner: an owner at y 50 that is 700 high gives y = 50 + (700 - 400) / 2
		// = 200.
		Dimension dim = new Dimension(512, 400);
		setLocation(
				owner.getBounds().x + (owner.getSize().width - dim.width)/2,
				owner.getBounds().y + (owner.getSize().height - dim.height)/2);
		setSize(dim);
		
		setIconImage(IconBundle.getSmallIcon(IconType.TYPE).getImage());
		
		initComponents();
		
		/*
		 * Escape close accelerator
		 */
		KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		/*
		 * Enter save accelerator
		 */
		KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		getRootPane().registerKeyboardAction(saveAction, saveKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		setTitle(Main.getInstance().translate("DIALOG_DIVISION_NEW"));
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Sends the title-bar close through CloseAction so the lock check applies there
				// too.
				closeAction.actionPerformed(new ActionEvent(DivisionDialog.this, ActionEvent.ACTION_PERFORMED, null));
			}
		});
		
		
		// Branches are loaded once, during construction; on a ModelException it is logged and
		// reported to the user, and the combo stays empty.
		try {
			List<Branch> result = Branch.liteSelect();
			for (Branch b:result) {
				branchComboModel.addElement(b);
			}
		} catch (ModelException me) {
			log.error(me, me);
			// Shown over the owner, since this dialog is still being built and is not yet visible.
			JOptionPane.showMessageDialog(owner,
					Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getMessage(),
					Main.getInstance().translate("ERROR_TITLE"),
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() instanceof SwingWorker &&
			evt.getPropertyName().equals("state")) {
			SwingWorker worker = (SwingWorker)evt.getSource();
			if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
				busyUI.setLocked(true);
			} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
				try {
					// get() throws an ExecutionException wrapping whatever doInBackground threw;
					// reaching the next line means the save succeeded.
					worker.get();
					// Unlock first: CloseAction disposes only when the layer is unlocked.
					busyUI.setLocked(false);
					closeAction.actionPerformed(
							new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
				} catch (Exception ex) {
					ex.printStackTrace();
					busyUI.setLocked(false);
					String msg = null;
					// ModelException messages are translation keys. For UNKNOWN_MSG the nested
					// cause's text is appended, so that exception must carry a cause. Other
					// failures show the generic text plus their own message, and the dialog stays
					// open for correction.
					if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
						ModelException me = (ModelException) ex.getCause();
						if (me.getMessage().equals("UNKNOWN_MSG")) {
							msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
						} else {
							msg = Main.getInstance().translate(me.getMessage());
						}
					} else {
						msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
					}
					JOptionPane.showMessageDialog(this, msg,
							Main.getInstance().translate("ERROR_TITLE"),
							JOptionPane.ERROR_MESSAGE);
				} finally {
					// Runs on success and failure alike, detaching this dialog from a worker that
					// will fire no further state changes.
					worker.removePropertyChangeListener(this);
				}
			}
		}
	}
}
