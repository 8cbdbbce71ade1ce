/*
 * Shows a modal case picker: a case list above Select and Close buttons, wrapped in a layer that
 * can lock the dialog and show a wait cursor. When the window opens, a background worker loads
 * either all employees or only the session employee, plus all branches, and passes them to the
 * case list on the event thread. The layer stays locked while that worker runs. Select reports the
 * chosen case to the command listener given to the constructor and then closes. The Close button,
 * the window's close button and Select all close through the close action, which refuses to
 * dispose while the layer is locked.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Branch;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Privilege;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.jdesktop.jxlayer.JXLayer;

public class CaseSelectDialog extends JDialog implements ILocable
{

	/**
	 * Action command carried by the event sent to the command listener when a case is chosen.
	 */
	public static final String	COMMAND_SELECT	= "COMMAND_SELECT";

	private BusyPainterUI		busyUI			= null;

	private CaseListPanel		caseListPanel	= null;

	private ActionListener		commandListener	= null;

	/**
	 * Sends the selected case to the command listener as the event's source, then closes through
	 * the close action, so the dialog stays open if the layer is locked. The case list's selection
	 * listener keeps this action enabled only while a case is selected.
	 */
	private class SelectAction extends MnemonicAction
	{
		public SelectAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke)
		{
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (commandListener != null)
			{
				commandListener.actionPerformed(new ActionEvent(caseListPanel.getSelectedCase(), ActionEvent.ACTION_PERFORMED,
						COMMAND_SELECT));
			}
			closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
		}
	}

	private class CloseAction extends MnemonicAction
	{
		public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke)
		{
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Closing is ignored while the loading worker holds the lock, which is why the default
			// close operation is disabled and window closing is routed here.
			if (!busyUI.isLocked())
				dispose();
		}
	}

	/**
	 * Both actions are built by field initializers, which run before the constructor body, so
	 * initComponents can already use them.
	 */
	SelectAction	selectAction	= new SelectAction(Main.getInstance().translate("SELECT"), IconBundle.getSmallIcon(IconType.SELECT), Main
											.getInstance().translate("SELECT_DESC"), null);

	CloseAction		closeAction		= new CloseAction(Main.getInstance().translate("CLOSE"), IconBundle.getSmallIcon(IconType.CLOSE),
											Main.getInstance().translate("CLOSE_DESC"), null);

	public void initComponents()
	{
		// Columns are a 5px margin, a filling area and a 5px margin. Rows are a margin, the
		// filling list, a margin, the preferred-height button row and a margin. The constraint
		// strings below place components at column 1, row 1 and column 1, row 3, filled in both
		// directions.
		JPanel mainPanel = new JPanel(new TableLayout(new double[][]{{5, TableLayout.FILL, 5},
				{5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5}}));

		caseListPanel = new CaseListPanel(this);
		caseListPanel.addPropertyChangeListener(new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				if (evt.getPropertyName().equals("SELECTED_CASE"))
				{
					Map caze = (Map) evt.getNewValue();
					selectAction.setEnabled(caze != null);
				}
			}
		});
		mainPanel.add(caseListPanel, "1,1,f,f");

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		// Stays disabled until the list reports a non-null selected case.
		selectAction.setEnabled(false);
		buttonPanel.add(new JButton(selectAction));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(new JButton(closeAction));
		mainPanel.add(buttonPanel, "1,3,f,f");

		// busyUI is created only here, so setLocked, isLocked and the close action need
		// initComponents to have run first.
		busyUI = new BusyPainterUI();
		busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		JXLayer<JComponent> layer = new JXLayer<>(mainPanel);
		layer.setUI(busyUI);

		setLayout(new BorderLayout());
		add(layer, BorderLayout.CENTER);
	}

	public void setLocked(boolean locked)
	{
		busyUI.setLocked(locked);
	}

	public boolean isLocked()
	{
		return busyUI.isLocked();
	}

	public CaseSelectDialog(Window owner, ActionListener commandListener)
	{
		super(owner);
		this.commandListener = commandListener;

		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		// Centres the 800x600 dialog on the owner: an owner at x 100 that is 1200 wide gives x =
		// 100 + (1200 - 800) / 2 = 300. A narrower owner gives a negative offset, so the dialog
		// starts left of the owner.
		Dimension dim = new Dimension(800, 600);
		setLocation(owner.getBounds().x + (owner.getSize().width - dim.width) / 2,
				owner.getBounds().y + (owner.getSize().height - dim.height) / 2);
		setSize(dim);
		setIconImage((IconBundle.getSmallIcon(IconType.TEMPLATE)).getImage());

		initComponents();

		setTitle(Main.getInstance().translate("CASE_SELECT_DESC"));

		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				// The window's close button goes through the same lock check as the Close button.
				closeAction.actionPerformed(new ActionEvent(CaseSelectDialog.this, ActionEvent.ACTION_PERFORMED, null));
			}

			@Override
			public void windowOpened(WindowEvent e)
			{
				// Loading starts when the window opens, and the selectAll calls run in
				// doInBackground, off the event thread.
				SwingWorker worker = new SwingWorker<Void, Void>()
				{
					@Override
					protected Void doInBackground() throws Exception
					{
						List<Employee> employees = null;
						Employee employee = Main.getInstance().getSession().getEmployee();
						if (employee.hasPrivilege(Privilege.CASE_SELECT))
						{ // User privileged to see all ?
							employees = Employee.selectAll(); // ...get all
						}
						else
						{
							employees = new ArrayList<>(); // Create Dummy List and add Session-employee
							employees.add(employee); // ...only session employees cases are shown
						}
						final List<Employee> shown = employees;
						final List<Branch> branches = Branch.selectAll();
						// The lists fill Swing components, so they are handed to the event thread.
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								caseListPanel.setEmployees(shown);
								caseListPanel.setBranches(branches);
							}
						});
						return null;
					}

					@Override
					protected void done()
					{
						// get() rethrows any exception from doInBackground wrapped in an
						// ExecutionException, which is how load failures reach showException.
						try
						{
							get();
						}
						catch (InterruptedException | ExecutionException ex)
						{
							Main.getInstance().showException(CaseSelectDialog.this, ex);
						}
					}
				};
				// Locks the layer when the worker starts and unlocks it when the worker is done,
				// so Close and window closing are ignored during loading. The listener removes
				// itself after DONE because a SwingWorker runs only once.
				worker.addPropertyChangeListener(new PropertyChangeListener()
				{
					@Override
					public void propertyChange(PropertyChangeEvent evt)
					{
						if (evt.getPropertyName().equals("state"))
						{
							SwingWorker worker = (SwingWorker) evt.getSource();
							if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED))
								busyUI.setLocked(true);
							else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE))
							{
								busyUI.setLocked(false);
								worker.removePropertyChangeListener(this);
							}
						}
					}
				});
				worker.execute();
			}

		});

	}
}
