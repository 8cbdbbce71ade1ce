/*
 * Shows a modal dialog where the user ticks which sections of one case's report to include, then
 * builds that report with JasperReports off the event thread and opens it in a JasperViewer. The
 * constructor calls initComponents, which creates the checkboxes, the busy layer and the two
 * buttons bound to viewAction and closeAction. ViewAction copies the tick states, and a
 * SwingWorker fills a parameter map with flags and translated labels, loads any case collections
 * that are still null and fills the report. The worker's state changes lock the dialog while it
 * runs and unlock it when it finishes. On success the dialog closes and the viewer opens.
 * CloseAction, the Escape key and the window close box all refuse to close the dialog while it is
 * locked.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Action;
import eu.valvalin.r2.core.model.Case;
import eu.valvalin.r2.core.model.Claim;
import eu.valvalin.r2.core.model.Customer;
import eu.valvalin.r2.core.model.Opponent;
import eu.valvalin.r2.core.model.Participant;
import eu.valvalin.r2.core.model.Privilege;
import eu.valvalin.r2.core.model.Referent;
import eu.valvalin.r2.core.model.Setting;
import eu.valvalin.r2.core.model.Stage;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.view.JasperViewer;

import org.jdesktop.jxlayer.JXLayer;

/**
 * Holds the case being reported and the five section checkboxes; every component field is null
 * until initComponents runs.
 */
@SuppressWarnings("serial")
public class CaseReportDialog extends JDialog
{
    /**
     * Lock state for the whole dialog; setLocked, isLocked and CloseAction dereference it, so they
     * must not run before initComponents has created it.
     */
    private BusyPainterUI busyUI = null;

    /**
     * Created in initComponents; ViewAction reads all five when the view button is pressed.
     */
    private JCheckBox basicCheck = null;
    private JCheckBox participientsCheck = null;
    private JCheckBox duesCheck = null;
    private JCheckBox stagesCheck = null;
    private JCheckBox claimsCheck = null;

    /**
     * The caller's own Case object; the worker stores the collections it loads back onto it, so
     * the caller sees them afterwards.
     */
    private Case caze = null;

    /**
     * Builds and shows the report; it is bound to the view button with mnemonic P and no
     * accelerator.
     */
    class ViewAction extends AbstractAction
    {
        /**
         * The mnemonic and keystroke are stored as given, and viewAction passes null for the
         * keystroke.
         */
        public ViewAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke)
        {
            super(text, icon);
            putValue(SHORT_DESCRIPTION, desc);
            putValue(MNEMONIC_KEY, mnemonic);
            putValue(ACCELERATOR_KEY, keyStroke);
        }

        public void actionPerformed(ActionEvent e)
        {
            // With nothing ticked, no worker is started; the user gets an information box and the
            // dialog stays open.
            if (!basicCheck.isSelected() && !participientsCheck.isSelected() && !duesCheck.isSelected() && !stagesCheck.isSelected() && !claimsCheck.isSelected())
            {
                JOptionPane.showMessageDialog(CaseReportDialog.this, Main.getInstance().translate("REPORT_EMPTY_MSG"), Main.getInstance().translate("ERROR_TITLE"), JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // Runs off the event thread. The checkbox states are read on the event thread when
            // the button is pressed.
            final boolean printBasic = basicCheck.isSelected();
            final boolean printParticipients = participientsCheck.isSelected();
            final boolean printStages = stagesCheck.isSelected();
            final boolean printClaims = claimsCheck.isSelected();
            final boolean printDues = duesCheck.isSelected();
            // Yields the filled JasperPrint; it touches no Swing components, only the copied
            // flags, Main's translations and the case.
            final SwingWorker<JasperPrint, Void> worker = new SwingWorker<JasperPrint, Void>()
            {
                protected JasperPrint doInBackground() throws Exception
                {
                    // create parameter to pass
                    Map<String, Object> parameters = new HashMap<String, Object>();
                    // internal options
                    parameters.put("printBasic", printBasic);
                    parameters.put("printParticipients", printParticipients);
                    parameters.put("printStages", printStages);
                    parameters.put("printClaims", printClaims);
                    parameters.put("printDues", printDues);
                    // labels

                    parameters.put("title", String.format(Main.getInstance().translate("CASE_REPORT_TITLE"), caze.getNumber()));
                    parameters.put("pageLabel", Main.getInstance().translate("PAGE"));
                    parameters.put("generator", Main.getInstance().translate("GENERATOR"));
                    parameters.put("generated", Main.getInstance().translate("GENERATED"));

                    parameters.put("basic", Main.getInstance().translate("FRAME_CASE_BASIC"));
                    parameters.put("participients", Main.getInstance().translate("FRAME_CASE_PARTICIPIENTS"));
                    parameters.put("stages", Main.getInstance().translate("FRAME_CASE_STAGES"));
                    parameters.put("claims", Main.getInstance().translate("FRAME_CASE_CLAIMS"));
                    parameters.put("documents", Main.getInstance().translate("FRAME_CASE_DOCUMENTS"));
                    parameters.put("none", Main.getInstance().translate("NONE"));

                    // The format objects are passed as they are, not as strings, so the report
                    // formats dates and amounts the same way as the rest of the application.
                    parameters.put("dateFormat", Main.getInstance().getDateFormat());
                    parameters.put("currencyFormat", Main.getInstance().getCurrencyFormat());

                    parameters.put("numberLabel", Main.getInstance().translate("CASE_NUMBER"));

                    parameters.put("atNoCharge", Main.getInstance().translate("DIALOG_CASE_AT_NO_CHARGE"));
                    parameters.put("leaderLabel", Main.getInstance().translate("CASE_LEADER")); 
                    parameters.put("plenipotentiaryLabel", Main.getInstance().translate("CASE_PLENIPOTENTIARY")); 

                    parameters.put("statusLabel", Main.getInstance().translate("CASE_STATUS"));
                    parameters.put("statusOpened", Main.getInstance().translate("CASE_STATUS_OPENED"));
                    parameters.put("statusClosed", Main.getInstance().translate("CASE_STATUS_CLOSED"));
                    parameters.put("openingDateLabel", Main.getInstance().translate("CASE_OPENING_DATE"));
                    parameters.put("closingDateLabel", Main.getInstance().translate("CASE_CLOSING_DATE"));
                    parameters.put("referentsLabel", Main.getInstance().translate("FRAME_CASE_REFERENTS"));

                    parameters.put("branchLabel", Main.getInstance().translate("CASE_BRANCH"));
                    parameters.put("divisionLabel", Main.getInstance().translate("CASE_DIVISION"));
                    parameters.put("baseLabel", Main.getInstance().translate("CASE_BASE"));
                    parameters.put("customersLabel", Main.getInstance().translate("CASE_CUSTOMERS"));
                    parameters.put("phoneLabel", Main.getInstance().translate("PHONE"));
                    parameters.put("mobileLabel", Main.getInstance().translate("MOBILE"));
                    parameters.put("addressLabel", Main.getInstance().translate("ADDRESS"));
                    parameters.put("emailLabel", Main.getInstance().translate("EMAIL"));
                    // Joins two translated labels with " / ", so if the dues label is "Dues" and
                    // the payments label is "Payments", the result is "Dues / Payments".
                    parameters.put("financesLabel", String.format("%1$s / %2$s", Main.getInstance().translate("CUSTOMER_DUES"), Main.getInstance().translate("CUSTOMER_PAYMENTS")));
                    parameters.put("dateLabel", Main.getInstance().translate("DATE"));
                    parameters.put("titleLabel", Main.getInstance().translate("TITLE"));
                    parameters.put("amountLabel", Main.getInstance().translate("AMOUNT"));
                    parameters.put("totalLabel", Main.getInstance().translate("TOTAL"));

                    parameters.put("nameLabel", Main.getInstance().translate("NAME"));
                    parameters.put("plenipotentiariesLabel", Main.getInstance().translate("CASE_PLENIPOTENTIARIES"));
                    parameters.put("opponentsLabel", Main.getInstance().translate("CASE_OPPONENTS"));
                    parameters.put("participantsLabel", Main.getInstance().translate("CASE_PARTICIPANTS"));
                    parameters.put("participantTypeLabel", Main.getInstance().translate("PARTICIPANT_TYPE"));
                    parameters.put("institutionLabel", Main.getInstance().translate("STAGE_INSTITUTION"));
                    parameters.put("numbersLabel", Main.getInstance().translate("STAGE_NUMBERS"));
                    parameters.put("createdAtLabel", Main.getInstance().translate("STAGE_DATE"));

                    // The translator object itself goes to the report; the licensee is the company
                    // string from Setting, joined with "; ".
                    parameters.put("translator", Main.getInstance().getTranslator());
                    parameters.put("licensee", Setting.companyString("; "));

                    // Each collection is fetched only when it is still null, so a case whose
                    // collections were already loaded is reused as is and not refreshed from the
                    // store.
                    if (printBasic)
                    {
                        if (caze.getReferents() == null)
                            caze.setReferents(Referent.selectByCaseId(caze.getId()));
                    }

                    if (printParticipients)
                    {
                        if (caze.getCustomers() == null)
                            caze.setCustomers(Customer.selectByCaseId(caze.getId()));
                        if (caze.getOpponents() == null)
                            caze.setOpponents(Opponent.selectByCaseId(caze.getId()));
                        if (caze.getParticipants() == null)
                            caze.setParticipants(Participant.selectByCaseId(caze.getId()));
                    }

                    if (printStages)
                    {
                        if (caze.getStages() == null)
                            caze.setStages(Stage.selectByCaseId(caze.getId()));
                        // Unlike the stage list itself, each stage's actions are fetched and set
                        // again on every run, even when the stages were already loaded.
                        for (Stage s : caze.getStages())
                        {
                            Action.selectByStage(s);
                            s.setActions(Action.selectByStage(s));
                        }
                    }

                    if (printClaims)
                    {
                        if (caze.getClaims() == null)
                            caze.setClaims(Claim.selectByCaseId(caze.getId()));
                    }

                    // The data source holds exactly one bean, so the report iterates over a single
                    // case.
                    List<Case> data = new ArrayList<Case>();
                    data.add(caze);
                    // create report in background
                    try (InputStream in = Main.class.getResourceAsStream("core/report/case.jrprint"))
                    {
                        return JasperFillManager.fillReport(in, parameters, new JRBeanCollectionDataSource(data));
                    }
                }
            };

            // SwingWorker delivers property change events on the event thread, so this listener
            // may touch the dialog and open windows directly.
            worker.addPropertyChangeListener(new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    if (evt.getPropertyName().equals("state"))
                    {
                        // STARTED locks the dialog, which greys out both buttons and blocks
                        // closing until DONE arrives.
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED))
                            setLocked(true);
                        else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE))
                        {
                            // Unlocking must come before the close call below; otherwise
                            // CloseAction would see the lock and leave the dialog open.
                            setLocked(false);
                            try
                            {
                                // get returns the JasperPrint, or throws ExecutionException
                                // wrapping whatever doInBackground threw, such as a failed query
                                // or report fill.
                                JasperPrint jasperPrint = worker.get();
                                // The false argument keeps the application running when the viewer
                                // window is closed.
                                JasperViewer viewer = new JasperViewer(jasperPrint, false);
                                viewer.setTitle(Main.getInstance().translate("REPORT_CASES_TITLE"));
                                viewer.setIconImage(IconBundle.getSmallIcon(IconType.REPORT).getImage());
                                // The configuration dialog is disposed before the viewer appears,
                                // so the viewer is the only window left from this flow.
                                closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                                viewer.setVisible(true);
                            }
                            catch (InterruptedException e1)
                            {
                            }
                            catch (ExecutionException ex)
                            {
                                // On failure the dialog is already unlocked and stays open, so the
                                // user can change the selection and try again.
                                System.out.println(ex.getMessage());
                                Main.getInstance().showException(CaseReportDialog.this, ex);
                            }
                        }
                    }
                }
            });

            // Returns at once; the report is built on a worker thread while the listener above
            // handles the result.
            worker.execute();
        }
    }

    /**
     * Closes the dialog unless a report is being built.
     */
    class CloseAction extends MnemonicAction
    {
        public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke)
        {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e)
        {
            // This check holds even when the action is called directly, as windowClosing and the
            // DONE handler do, and not only through a disabled button.
            if (!busyUI.isLocked())
                CaseReportDialog.this.dispose();
        }
    }

    /**
     * Field initializers run before the constructor body, so both actions exist when the
     * constructor registers Escape and initComponents creates the buttons. The view label uses the
     * translated text with its first character removed.
     */
    private ViewAction viewAction = new ViewAction(Main.getInstance().translate("VIEW").substring(1), IconBundle.getSmallIcon(IconType.VIEW), Main.getInstance().translate("REPORT_VIEW_DESC"), KeyEvent.VK_P, null);
    private CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"), IconBundle.getSmallIcon(IconType.CLOSE), Main.getInstance().translate("CLOSE_DESC"), null);

    /**
     * Builds the panel contents and the busy layer and assigns busyUI and the checkboxes. It is
     * meant to run once, from the constructor.
     */
    public void initComponents()
    {
        JPanel contentPanel = new JPanel(new BorderLayout(5, 5));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // TableLayout column and row sizes: two columns (icon, checkbox) and six content rows,
        // each separated by 5-pixel gaps. The odd indices 1 to 11 are the content rows used in the
        // constraints below.
        JPanel mainPanel = new JPanel(new TableLayout(new double[][]
        {
            { 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5 },
            { 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
                    TableLayout.PREFERRED, 5 } }));
        mainPanel.setBorder(Main.LINE_BORDER);
        // The html wrapper lets the description label wrap inside its cell, and "1,1,3,1" spans it
        // from column 1 to column 3 on row 1.
        mainPanel.add(new JLabel(String.format("<html>%1$s</html>", Main.getInstance().translate("REPORT_CONFIG_DESC"))), "1,1,3,1");
        // Constraints read column, row, horizontal alignment and vertical alignment; here the icon
        // is left-aligned and vertically centred.
        mainPanel.add(new JLabel(IconBundle.getSmallIcon(IconType.CASE)), "1,3,l,c");
        basicCheck = new JCheckBox(Main.getInstance().translate("FRAME_CASE_BASIC"));
        // Basic, participants, stages and claims start ticked, and dues starts unticked.
        basicCheck.setSelected(true);
        mainPanel.add(basicCheck, "3,3,l,c");
        mainPanel.add(new JLabel(IconBundle.getSmallIcon(IconType.PERSON)), "1,5,l,c");
        participientsCheck = new JCheckBox(Main.getInstance().translate("FRAME_CASE_PARTICIPIENTS"));
        participientsCheck.setSelected(true);
        // Dues depend on participants. Unticking participants also unticks dues, and ticking dues
        // (duesCheck's listener) ticks participants back.
        participientsCheck.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                // The two listeners cannot loop: setting a checkbox to the state it already has
                // fires no ItemEvent, and each listener reacts to only one direction of change.
                if (e.getStateChange() == ItemEvent.DESELECTED)
                    duesCheck.setSelected(false);
            }
        });
        mainPanel.add(participientsCheck, "3,5,l,c");
        mainPanel.add(new JLabel(IconBundle.getSmallIcon(IconType.CURRENCY)), "1,7,l,c");
        duesCheck = new JCheckBox(Main.getInstance().translate("CUSTOMER_DUES"));
        // Only employees with FINANCE_SELECT can tick dues; for everyone else it stays disabled
        // and unticked, so printDues is false.
        duesCheck.setEnabled(Main.getInstance().getSession().getEmployee().hasPrivilege(Privilege.FINANCE_SELECT));
        duesCheck.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                if (e.getStateChange() == ItemEvent.SELECTED)
                    participientsCheck.setSelected(true);
            }
        });
        mainPanel.add(duesCheck, "3,7,l,c");
        mainPanel.add(new JLabel(IconBundle.getSmallIcon(IconType.ACTION)), "1,9,l,c");
        stagesCheck = new JCheckBox(Main.getInstance().translate("FRAME_CASE_STAGES"));
        stagesCheck.setSelected(true);
        mainPanel.add(stagesCheck, "3,9,l,c");
        mainPanel.add(new JLabel(IconBundle.getSmallIcon(IconType.CLAIM)), "1,11,l,c");
        claimsCheck = new JCheckBox(Main.getInstance().translate("FRAME_CASE_CLAIMS"));
        claimsCheck.setSelected(true);
        mainPanel.add(claimsCheck, "3,11,l,c");

        // The layer wraps only the checkbox panel, so while locked it shows the wait cursor over
        // the options while the buttons are disabled through their actions.
        busyUI = new BusyPainterUI();
        busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        JXLayer<JComponent> layer = new JXLayer<JComponent>(mainPanel);
        layer.setUI(busyUI);
        contentPanel.add(layer, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
        buttonPanel.add(new JButton(viewAction));
        // The glue pushes the close button to the right edge, away from the view button.
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(new JButton(closeAction));
        contentPanel.add(buttonPanel, BorderLayout.PAGE_END);

        setLayout(new BorderLayout());
        this.add(contentPanel, BorderLayout.CENTER);
    }

    /**
     * Requires a non-null owner, because its bounds are read to position the dialog; a null owner
     * would throw a NullPointerException.
     */
    public CaseReportDialog(Window owner, Case caze)
    {
        super(owner);
        this.caze = caze;
        // Application-modal, so other windows of the application take no input until this dialog
        // closes.
        setModalityType(ModalityType.APPLICATION_MODAL);
        // The close box is routed through closeAction (windowClosing below) so it is ignored while a report
        // is being built.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        Dimension dim = new Dimension(400, 300);
        // Centres a 400x300 dialog over its owner; an owner at x=100 with width 1000 gives x = 100
        // + (1000 - 400) / 2 = 400, and likewise for y.
        setLocation(getOwner().getBounds().x + (getOwner().getSize().width - dim.width) / 2, getOwner().getBounds().y + (getOwner().getSize().height - dim.height) / 2);
        setSize(dim);
        KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Escape triggers closeAction, so it obeys the same lock check as the close button.
        getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        setTitle(Main.getInstance().translate("REPORT_CONFIG"));
        setIconImage(IconBundle.getSmallIcon(IconType.REPORT).getImage());
        // Must run before the dialog is shown, since busyUI and the checkboxes are created here.
        initComponents();
        addWindowListener(new WindowAdapter()
        {
            public void windowOpened(WindowEvent evt)
            {
            }

            // With DO_NOTHING_ON_CLOSE set, this is the only path from the close box to dispose,
            // and it goes through the lock check.
            public void windowClosing(WindowEvent evt)
            {
                closeAction.actionPerformed(new ActionEvent(CaseReportDialog.this, ActionEvent.ACTION_PERFORMED, null));
            }
        });
    }

    /**
     * Locks or unlocks the busy layer and enables or disables both actions together, so the
     * buttons and Escape follow the lock state.
     */
    public void setLocked(boolean locked)
    {
        busyUI.setLocked(locked);
        closeAction.setEnabled(!locked);
        viewAction.setEnabled(!locked);
    }

    /**
     * Reports the busy layer's state, which is true only between the worker's STARTED and DONE
     * events.
     */
    public boolean isLocked()
    {
        return busyUI.isLocked();
    }
}
