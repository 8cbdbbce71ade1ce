/*
 * Collects the fields of a new case in an application-modal dialog and inserts the case on a
 * background thread. The constructor builds the layout through initComponents, binds Enter to the
 * save action, and fills defaults from the logged-in employee's properties and privileges. Saving
 * runs Case.insert in a SwingWorker with every value read from the shared BasicPanel. The worker's
 * state events lock the busy layer while the insert runs. When it finishes, the dialog either
 * opens the new case in the owning frame and closes, or shows a translated error. Closing goes
 * through one action that refuses to dispose while the busy layer is locked.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Case;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Privilege;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.caze.BasicPanel;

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
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;

public class AddCaseDialog extends OperationDialog
{
    private static Log log = LogFactory.getLog(AddCaseDialog.class);

    /**
     * Stays null until initComponents creates it, so both actions depend on the constructor having
     * built the components first.
     */
    private BusyPainterUI busyUI = null;

    /**
     * Read when the insert finishes; initComponents selects it, so a saved case is opened unless
     * the user clears the box.
     */
    private JCheckBox openAfterSaveCheck = new JCheckBox(Main.getInstance().translate("OPEN_AFTER_SAVE"));

    /**
     * Supplies every value passed to Case.insert and receives the defaults set in the constructor.
     */
    private BasicPanel basicPanel = new BasicPanel();

    class SaveAction extends MnemonicAction
    {
        public SaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke)
        {
            super(text, icon, desc, keyStroke);
        }

        /**
         * Starts the insert and returns at once; the result is handled by the state listener
         * below, which SwingWorker notifies on the event dispatch thread.
         */
        public void actionPerformed(final ActionEvent e)
        {
            SwingWorker<Case, Void> insertWorker = new SwingWorker<Case, Void>()
            {
                @Override
                protected Case doInBackground() throws Exception
                {
                    // Runs off the event dispatch thread; anything thrown here reaches the
                    // listener wrapped in the ExecutionException that get() raises.
                    Case caze = Case.insert(basicPanel.getPlenipotentiary(), basicPanel.getLeader(), basicPanel.getFormat(), basicPanel.getNumber(),
                            basicPanel.getStatus(), basicPanel.getOpeningDate(), basicPanel.getClosingDate(), basicPanel.getSuitor(),
                            basicPanel.getActiveDesc(), basicPanel.getPasiveDesc(), basicPanel.isAtNoCharge(), basicPanel.getBranch(),
                            basicPanel.getDivision(), basicPanel.getBase());

                    return caze;
                }
            };

            // property change listener
            insertWorker.addPropertyChangeListener(new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    // Only the state property is handled; SwingWorker's progress changes fall
                    // through untouched.
                    if (evt.getPropertyName().equals("state"))
                    {
                        SwingWorker worker = (SwingWorker) evt.getSource();
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED))
                        {
                            busyUI.setLocked(true);
                        }
                        else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE))
                        {
                            try
                            {
                                // A failure inside Case.insert is rethrown here as an
                                // ExecutionException, sending control to the catch block below.
                                Object result = worker.get();
                                Case caze = (Case) result;
                                // Unlocking must come before the close below, because closeAction
                                // disposes only while the busy layer is unlocked.
                                busyUI.setLocked(false);

                                // The owner is cast to MainFrame here, so this path expects the
                                // dialog to have been opened from that frame.
                                if (openAfterSaveCheck.isSelected())
                                {
                                    ((MainFrame) getOwner()).openCase(caze.getId(), true);
                                }

                                closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                                String msg = null;
                                busyUI.setLocked(false);
                                // Example: a ModelException with message KEY shows translate(KEY);
                                // one whose message is UNKNOWN_MSG shows the translated unknown
                                // text, a colon and line break, then its own cause's message; any
                                // other failure shows the translated unknown text followed by the
                                // wrapper exception's message.
                                if (ex.getCause() != null && ex.getCause() instanceof ModelException)
                                {
                                    ModelException me = (ModelException) ex.getCause();
                                    if (me.getMessage().equals("UNKNOWN_MSG"))
                                    {
                                        msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
                                    }
                                    else
                                    {
                                        msg = Main.getInstance().translate(me.getMessage());
                                    }
                                }
                                else
                                {
                                    msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
                                }
                                JOptionPane.showMessageDialog(AddCaseDialog.this, msg, Main.getInstance().translate("ERROR_TITLE"),
                                        JOptionPane.ERROR_MESSAGE);
                            }
                            finally
                            {
                                // Runs on success and failure alike, detaching the listener once
                                // the worker has reached DONE.
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });
            insertWorker.execute();
        }
    }

    class CloseAction extends MnemonicAction
    {
        public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke)
        {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e)
        {
            // Ignores close requests while a save is running; both the Close button and the window
            // close box end up here.
            if (!busyUI.isLocked())
            {
                dispose();
            }
        }
    }

    /**
     * Instance fields initialise after super(owner) returns and before the constructor body, so
     * both actions exist when initComponents wires the buttons.
     */
    SaveAction saveAction = new SaveAction(Main.getInstance().translate("SAVE"), IconBundle.getSmallIcon(IconType.SAVE),
            Main.getInstance().translate("SAVE_DESC"), null);

    CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"), IconBundle.getSmallIcon(IconType.CLOSE),
            Main.getInstance().translate("CLOSE_DESC"), null);

    public void initComponents()
    {
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // TableLayout sizes where -1 fills leftover space and -2 takes preferred size: two equal
        // fill columns around a 10-pixel gap, and rows of fill, 5-pixel gap, preferred, 5-pixel
        // gap.
        double[][] size = {{-1.0, 10.0, -1.0},
                {-1.0, 5.0, -2.0, 5.0}};
        JPanel contentPanel = new JPanel(new TableLayout(size));

        // basic panel
        contentPanel.add(basicPanel, "0,0,2,0");

        // open after save checkbox
        openAfterSaveCheck.setSelected(true);
        // Cell strings read column, row, then horizontal and vertical alignment; the basic panel
        // above instead spans columns 0 to 2 of row 0.
        contentPanel.add(openAfterSaveCheck, "0,2,l,c");

        // label
        JLabel requiredLabel = new JLabel("<html><em style=\"color: red\">*</em> " + Main.getInstance().translate("REQUIRED_FIELDS") + "</html>");
        contentPanel.add(requiredLabel, "2,2,r,c");

        mainPanel.add(contentPanel, BorderLayout.CENTER);

        // buttons panel
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
        buttonPanel.setLayout(buttonPanelLayout);
        buttonPanel.add(new JButton(saveAction));
        // The glue pushes Close to the right edge and keeps Save on the left.
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(new JButton(closeAction));
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        // busy effect
        busyUI = new BusyPainterUI();
        busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Wrapping mainPanel lets busyUI's lock and wait cursor apply over the whole dialog
        // content, buttons included.
        JXLayer<JComponent> layer = new JXLayer<JComponent>(mainPanel);
        layer.setUI(busyUI);

        setLayout(new BorderLayout());
        add(layer, BorderLayout.CENTER);
    }


    public AddCaseDialog(Window owner)
    {
        super(owner);

        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

        Dimension dim = new Dimension(820, 512);
        // Centres on the owner: an owner at x 100 and 1220 wide gives x = 100 + (1220 - 820) / 2 =
        // 300; an owner narrower than 820 gives a position left of its own edge.
        setLocation(owner.getBounds().x + (owner.getSize().width - dim.width) / 2,
                owner.getBounds().y + (owner.getSize().height - dim.height) / 2);
        setSize(dim);
        setIconImage(IconBundle.getSmallIcon(IconType.CASE).getImage());

        initComponents();

        // register enter key on root pane
        KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        // Enter anywhere in the focused dialog triggers saving, the same as pressing Save.
        getRootPane().registerKeyboardAction(saveAction, saveKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        setTitle(Main.getInstance().translate("DIALOG_CASE_NEW"));

        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                // Routing the close box through closeAction applies the busy check there too.
                closeAction.actionPerformed(new ActionEvent(AddCaseDialog.this, ActionEvent.ACTION_PERFORMED, null));
            }
        });

        //
        // load default options
        //
        Employee user = Main.getInstance().getSession().getEmployee();
        Properties properties = user.getProperties( );
        if (properties != null)
        {
            // default format
            String format = properties.getProperty("app.setting.default.format", null);
            // A missing or empty default format leaves the panel's own format untouched.
            if (format != null && !format.isEmpty())
            {
                basicPanel.setFormat(format);
            }
        }

        // default case lead
        if (user.hasPrivilege(Privilege.CASE_LEAD) || user.hasPrivilege(Privilege.CASE_PLENIPOTENTIARY))
        {
            // Either the lead or the plenipotentiary privilege preselects the current user as case
            // leader.
            basicPanel.setLeader(user);
        }
        // cannot change case lead
        if (!user.hasPrivilege(Privilege.CASE_MANAGE))
        {
            // Without CASE_MANAGE the leader stays fixed at whatever the panel holds after the
            // step above.
            basicPanel.getLeaderCombo().setEnabled(false);
        }
    }


}
