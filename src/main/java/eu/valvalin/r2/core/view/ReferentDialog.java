/*
 * Builds a modal dialog that lists employees in a table and adds the selected one as a referent of
 * a case. The constructor lays out the table, binds Escape and Enter, and loads the given
 * employees; selecting a row enables the add action. Adding runs on a SwingWorker while a busy
 * layer locks the dialog. On success it passes the new referent to the caller's listener and
 * closes; on failure it shows the error.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Case;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Referent;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * Dialog for adding referent to the case
 * 
 */
public class ReferentDialog extends OperationDialog {
	

	/**
	 * Action command sent to the caller's listener after a referent has been added; the event's
	 * source is the new referent.
	 */
	public static final String COMMAND_ADD = "ADD";
	
	private Case caze = null;

	private static Log log = LogFactory.getLog(ReferentDialog.class);

	private BusyPainterUI busyUI = null;

	private JXTable employeeTable = null;
	private ModelTableModel<Employee> employeeTableModel = null;
	
	/**
	 * Caller's callback for a successful add. It may be null, in which case the referent is added
	 * without notifying anyone.
	 */
	private ActionListener actionListener = null;
	
	/**
	 * Action that saves the referent
	 */
	class SaveAction extends MnemonicAction {

		public SaveAction(String text, ImageIcon icon, String desc,
				KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		public void actionPerformed(ActionEvent e) {
			// While an add is already in progress, further requests return at once.
			if (busyUI.isLocked())
				return;
			SwingWorker worker = new SwingWorker<Referent, Void>() {
				@Override
				protected Referent doInBackground() throws Exception {
					// The selected view row is converted to a model row, so the right employee is
					// picked even when the table's row order differs from the model's.
					return caze.addReferent(employeeTableModel.getModel(employeeTable.convertRowIndexToModel(employeeTable.getSelectedRow())));
				}
			};
			worker.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if ("state".equals(evt.getPropertyName())) {
						if (evt.getNewValue().equals(
								SwingWorker.StateValue.STARTED)) {
							busyUI.setLocked(true);
						} else if (evt.getNewValue().equals(
								SwingWorker.StateValue.DONE)) {
							// Unlocking comes first, because CloseAction disposes the dialog only
							// when it is unlocked.
							busyUI.setLocked(false);

							try {
								// get returns the referent, or throws an ExecutionException
								// wrapping whatever addReferent threw.
								Referent referent = (Referent) worker.get();
								if (actionListener != null)
									actionListener.actionPerformed(new ActionEvent(referent, ActionEvent.ACTION_PERFORMED, COMMAND_ADD));
								closeAction.actionPerformed(new ActionEvent(this,
										ActionEvent.ACTION_PERFORMED, null));
							} catch (InterruptedException e) {
							} catch (ExecutionException ex) {
								// The error is reported against the owner window, and the dialog
								// stays open so another employee can be chosen.
								Main.getInstance().showException(getOwner(), ex);
							} finally {
								worker.removePropertyChangeListener(this);
							}
						}
					}
				}
			});
			// Locking before execute covers the gap until the worker reports STARTED, so a second
			// Enter cannot start another add.
			busyUI.setLocked(true);
			worker.execute();
		}
	}

	/**
	 * Action that closes the dialog
	 */
	class CloseAction extends MnemonicAction {

		public CloseAction(String text, ImageIcon icon, String desc,
				KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		public void actionPerformed(ActionEvent e) {
			if (!busyUI.isLocked())
				dispose();
		}

	}

	SaveAction saveAction = new SaveAction(Main.getInstance().translate("ADD"), IconBundle
			.getSmallIcon(IconType.ADD), Main.getInstance().translate(
			"ADD_DESC"), null);

	CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"), IconBundle
			.getSmallIcon(IconType.CLOSE), Main.getInstance().translate(
			"CLOSE_DESC"), null);

	public void initComponents() {
        JPanel borderPanel = new JPanel(new TableLayout(new double[][] {
                { TableLayout.FILL },
                { TableLayout.FILL, 5, TableLayout.PREFERRED }}));

        borderPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Panel with the table of employees
        JPanel tablePanel = new JPanel(new TableLayout(
        		new double[][] { 
        				{5, TableLayout.FILL, 5}, 
        				{5, TableLayout.FILL, 5} 
        				}));
        tablePanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));

        // Column setup: the first row names the Employee properties name and login, and the second
        // gives their translated headings in the same order.
        employeeTableModel = new ModelTableModel<Employee>(
        		new Object[][] {
        				{"name", "login"},
        				{Main.getInstance().translate("EMPLOYEE"), Main.getInstance().translate("EMPLOYEE_LOGIN")}
        		}
        		);

        employeeTable = new JXTable(employeeTableModel);
        employeeTable.setEditable(false);
        employeeTable.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
        employeeTable.setColumnControlVisible(true);
        employeeTable.setHighlighters(HighlighterFactory.createSimpleStriping());
        // Adding is possible only with a row selected. Adjusting events are skipped, so the action
        // changes once per completed selection.
        employeeTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()) {
					if (employeeTable.getSelectedRowCount() > 0 ) 
						saveAction.setEnabled(true);
					else
						saveAction.setEnabled(false);
				}
			}
		});
        
        tablePanel.add(new JScrollPane(employeeTable), "1,1,f,f");

        borderPanel.add(tablePanel, "0,0,f,f");

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        
        // Starts disabled because no row is selected yet.
        saveAction.setEnabled(false);
        buttonPanel.add(new JButton(saveAction));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(new JButton(closeAction));

        borderPanel.add(buttonPanel, "0,2,f,f");

        busyUI = new BusyPainterUI();
        busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        JXLayer<JComponent> layer = new JXLayer<JComponent>(borderPanel);
        layer.setUI(busyUI);

        this.setLayout(new BorderLayout());
        this.add(layer, BorderLayout.CENTER);
	}
	
	/**
	 * Appends each employee after any rows already present. Nothing is cleared first, so calling
	 * it again with the same list adds those rows a second time.
	 */
	public void setEmployees(List<Employee> employees) {
		for(Employee employee: employees)
			employeeTableModel.addRow(employee);
	}
	
	/**
	 * Dialog constructor. It automatically creates all the components.
	 * 
	 * @param owner Dialog owner
	 */
	public ReferentDialog(Window owner, Case caze, List<Employee> employees, ActionListener actionListener) {
		super(owner);
		
		this.caze = caze;
		this.actionListener = actionListener;

		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

		// Closing through the window frame goes through the listener below, which uses closeAction
		// and so is ignored while an add runs.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		Dimension dim = new Dimension(512, 384);
		// Centres the 512 by 384 dialog on the owner: an owner at y 50 with height 768 gives y =
		// 50 + (768 - 384) / 2 = 242. The owner must be non-null.
		setLocation(owner.getBounds().x
				+ (owner.getSize().width - dim.width) / 2,
				owner.getBounds().y
						+ (owner.getSize().height - dim.height) / 2);
		setSize(dim);

		setIconImage(IconBundle.getSmallIcon(IconType.PERSON)
				.getImage());

		// Must run before the key bindings and setEmployees, since it creates busyUI and the table
		// model they use.
		initComponents();

		KeyStroke closeKeyStroke = javax.swing.KeyStroke.getKeyStroke(
				java.awt.event.KeyEvent.VK_ESCAPE, 0);
		this.getRootPane().registerKeyboardAction(closeAction, closeKeyStroke,
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		KeyStroke saveKeyStroke = javax.swing.KeyStroke.getKeyStroke(
				java.awt.event.KeyEvent.VK_ENTER, 0);
		this.getRootPane().registerKeyboardAction(saveAction, saveKeyStroke,
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		setTitle(Main.getInstance().translate("DIALOG_REFERENT_NEW"));

		setEmployees(employees);
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closeAction.actionPerformed(new ActionEvent(ReferentDialog.this,
						ActionEvent.ACTION_PERFORMED, null));
			}
		});
		
	}
	
}
