/*
 * Shows an internal window that lists actions in an ActionPanel and turns the shown or selected
 * rows into a printable report. When the window opens, a background worker fills the panel with
 * employees and runs a search. Users with the ACTION_SELECT privilege get every employee; other
 * users get only the session's employee. The report action gathers parameters and rows on a worker
 * thread, fills a compiled report and opens it in a viewer once the worker is done. Both workers
 * keep the owner's locked flag set while running, and every close request passes through the close
 * action.
 */
package eu.valvalin.r2.core.view.frame;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Privilege;
import eu.valvalin.r2.core.view.ActionPanel;
import eu.valvalin.r2.core.view.LicenseParam;
import eu.valvalin.r2.core.view.MainFrame;
import eu.valvalin.r2.core.view.MnemonicAction;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.view.JasperViewer;

/** Action list frame. */
public class ActionFrame extends JInternalFrame
{
  /** Main window. */
  private MainFrame owner = null;
  /** Action panel. */
  private ActionPanel actionPanel = null;

  /** Close action. */
  private class CloseAction extends MnemonicAction
  {
    /** Constructor. */
    public CloseAction(String name, ImageIcon icon, String desc, KeyStroke accel)
    {
      super(name, icon, desc, accel);
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent evt)
    {
      // Disposal is refused while the owner is locked. Both workers set that flag for their whole
      // run, so the frame cannot close during a load or a report.
      if (!owner.isLocked())
      {
        dispose();
      }
    }
  }

  /** Report action. */
  private class ReportAction extends MnemonicAction
  {
    /** Constructor. */
    public ReportAction(String name, ImageIcon icon, String desc, KeyStroke accel)
    {
      super(name, icon, desc, accel);
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent evt)
    {
      // The report is filled off the event thread. The listener added below picks up the result
      // when the worker's state becomes DONE.
      SwingWorker<JasperPrint, Void> swingWorker = new SwingWorker<JasperPrint, Void>()
      {
        @Override
        protected JasperPrint doInBackground() throws Exception
        {
          Map<String, Object> parameters = new HashMap<String, Object>();
          parameters.put("translator", Main.getInstance().getTranslator());
          parameters.put("dateFormat", Main.getInstance().getDateFormat());
          parameters.put("currencyFormat", Main.getInstance().getCurrencyFormat());
          // The report receives the filter currently applied in the panel, together with the
          // translator and the date and currency formats.
          parameters.put("filter", actionPanel.getFilter());

          try
          {
            // The licensee parameter is set only if verification succeeds. A holder whose CN is
            // Trial prints the translated trial text, and any other holder prints the O value of
            // its principal. If any exception occurs, the parameter is absent.
            LicenseManager lm = new LicenseManager(new LicenseParam());
            LicenseContent lc = lm.verify();
            Properties p = Main.principalToProperties(lc.getHolder());
            parameters.put("licensee", p.containsKey("CN") && p.get("CN").equals("Trial")
              ? Main.getInstance().translate("TRIAL_VERSION") : p.get("O"));
          }
          catch (Exception ex)
          {
            /** NOTE: Ignored. */
          }

          // This is the running sum of the duration values of the collected rows. Each duration
          // must be a Long, or the cast throws and the worker fails.
          long total = 0;
          List<Map> data = new ArrayList<Map>();
          // With no selection, every row the table currently shows goes into the report; otherwise
          // only the selected rows do. View indices are converted to model indices, so rows keep
          // the table's sorted order. For example, view rows 0 and 2 under a descending sort map
          // to whichever model rows sit there.
          if (actionPanel.getActionTable().getSelectedRowCount() == 0)
          {
            for (int index = 0; index < actionPanel.getActionTable().getRowCount(); index++)
            {
              Map item = actionPanel.getActionModel().getAction(actionPanel.getActionTable().convertRowIndexToModel(index));
              total = total + ((Long) item.get("duration"));
              data.add(item);
            }
          }
          else
          {
            int[] index = actionPanel.getActionTable().getSelectedRows();
            for (int i : index)
            {
              Map item = actionPanel.getActionModel().getAction(actionPanel.getActionTable().convertRowIndexToModel(i));
              total = total + ((Long) item.get("duration"));
              data.add(item);
            }
          }
          // The resource is resolved relative to Main's package and read as a compiled report.
          // Try-with-resources closes the stream after filling, and the collected maps become the
          // report rows.
          try (InputStream in = Main.class.getResourceAsStream("core/report/actions_full.jrprint")) {
            return JasperFillManager.fillReport(in, parameters, new JRBeanCollectionDataSource(data));
          }
        }
      };
      swingWorker.addPropertyChangeListener(new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent evt)
        {
          if (evt.getPropertyName().equals("state"))
          {
            SwingWorker worker = (SwingWorker) evt.getSource();

            // STARTED locks the owner and DONE unlocks it, so closing this frame is held off for
            // the worker's whole run.
            if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED))
            {
              owner.setLocked(true);
            }
            else
            if (evt.getNewValue().equals(SwingWorker.StateValue.DONE))
            {
              owner.setLocked(false);

              try
              {
                // get() rethrows a failure from doInBackground wrapped in an exception. A failed
                // fill or resource load therefore reaches the catch and is reported in an error
                // dialog.
                JasperPrint jasperPrint = (JasperPrint) worker.get();
                // The false argument keeps closing the viewer from exiting the application.
                JasperViewer viewer = new JasperViewer(jasperPrint, false);
                viewer.setTitle(Main.getInstance().translate("ACTIONS"));
                viewer.setIconImage(IconBundle.getSmallIcon(IconType.REPORT).getImage());
                viewer.setVisible(true);
              }
              catch (Exception ex)
              {
                ex.printStackTrace();

                String msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
                JOptionPane.showMessageDialog(owner, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
              }
            }
          }
        }
      });
      swingWorker.execute();
    }
  }

  /** Report action. */
  private ReportAction reportAction = new ReportAction(Main.getInstance().translate("REPORT"), IconBundle.getSmallIcon(IconType.REPORT), Main.getInstance().translate("REPORT_DESC"), null);
  /** Close action. */
  private CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"), IconBundle.getSmallIcon(IconType.CLOSE), Main.getInstance().translate("CLOSE_DESC"), null);

  /** Initialize components. */
  public void initComponents()
  {
    // The report and close buttons are appended to the panel's own button panel, with a 5-pixel
    // strut between them.
    actionPanel = new ActionPanel(owner, ActionPanel.Mode.ADVENCED);
    actionPanel.setRefreshButtonVisible(false);
    actionPanel.getButtonPanel().add(new JButton(reportAction));
    actionPanel.getButtonPanel().add(Box.createHorizontalStrut(5));
    actionPanel.getButtonPanel().add(new JButton(closeAction));

    // A 5-pixel empty border and BorderLayout gaps give the panel a margin inside the frame.
    JPanel contentPanel = new JPanel(new BorderLayout(5, 5));
    contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    contentPanel.add(actionPanel, BorderLayout.CENTER);

    setLayout(new BorderLayout());
    add(contentPanel, BorderLayout.CENTER);
  }

  /** Constructor. */
  public ActionFrame(MainFrame owner)
  {
    this.owner = owner;

    // With DO_NOTHING_ON_CLOSE, the title-bar close only fires internalFrameClosing, which
    // forwards to the close action and its lock check.
    setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
    setClosable(true);
    setIconifiable(true);
    setMaximizable(true);
    setResizable(true);
    setSize(720, 480);
    setTitle(Main.getInstance().translate("FRAME_ACTION_TITLE"));
    setFrameIcon(IconBundle.getSmallIcon(IconType.ACTION));
    // initComponents must run before the listener is added, because the opened handler relies on
    // actionPanel already existing.
    initComponents();

    addInternalFrameListener(new InternalFrameAdapter()
    {
      public void internalFrameOpened(InternalFrameEvent evt)
      {
        SwingWorker<Void, Void> swingWorker = new SwingWorker<Void, Void>()
        {
          @Override
          protected Void doInBackground() throws Exception
          {
            List<Employee> employees = null;
            Employee employee = Main.getInstance().getSession().getEmployee();
            // Privileged users see actions for all employees. Everyone else gets a one-element
            // list holding only themselves.
            if (employee.hasPrivilege(Privilege.ACTION_SELECT))
            {
              employees = Employee.selectAll();
            }
            else
            {
              employees = new ArrayList<Employee>();
              employees.add(employee);
            }
            // The employee list is set before find, so the search covers exactly this list.
            actionPanel.setEmployees(employees);
            actionPanel.find();
            return null;
          }
        };
        swingWorker.addPropertyChangeListener(new PropertyChangeListener()
        {
          public void propertyChange(PropertyChangeEvent evt)
          {
            if (evt.getPropertyName().equals("state"))
            {
              SwingWorker worker = (SwingWorker) evt.getSource();

              if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED))
              {
                owner.setLocked(true);
              }
              else
              if (evt.getNewValue().equals(SwingWorker.StateValue.DONE))
              {
                // The owner is unlocked before get() is called, so a failed load still leaves the
                // main window usable.
                owner.setLocked(false);

                try
                {
                  /** NOTE: Check result or forward exception. */
                  worker.get();
                }
                catch (Exception ex)
                {
                  ex.printStackTrace();
                }
                finally
                {
                  // The worker runs only once, so the listener detaches itself after handling
                  // DONE.
                  worker.removePropertyChangeListener(this);
                }
              }
            }
          }
        });
        swingWorker.execute();
      }

      public void internalFrameClosing(InternalFrameEvent evt)
      {
        // A synthetic event sends the title-bar close through the same lock check as the close
        // button. While the owner is locked, the frame therefore stays open.
        closeAction.actionPerformed(new ActionEvent(ActionFrame.this, ActionEvent.ACTION_PERFORMED, null));
      }

      public void internalFrameClosed(InternalFrameEvent evt)
      {
      }
    });
  }
}
