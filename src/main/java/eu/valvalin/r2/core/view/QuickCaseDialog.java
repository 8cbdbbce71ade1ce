/*
 * Lets the user search the cases of one employee, with an optional filter to opened cases only,
 * and pick one case. FindAction runs Case.selectByEmployee on a SwingWorker, and that worker
 * refills the table model on the event dispatch thread. A model listener keeps the found-count
 * label current. While the search runs, setLocked covers the filter and the table with the busy
 * overlay and disables the Select and Close buttons. SelectAction publishes the chosen case as a
 * "case" property change on the dialog and then closes it, so callers receive the pick by
 * listening for CASE.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Case;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.view.renderer.DateTableRenderer;
import eu.valvalin.r2.core.view.renderer.ListTableRenderer;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.SwingWorker.StateValue;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.SortOrder;

public class QuickCaseDialog extends JDialog implements PropertyChangeListener {
    //~ Static fields/initializers ---------------------------------------------

    public static final String CASE = "case";

    //~ Instance fields --------------------------------------------------------

    private Employee employee = null;

    /**
     * Holds the search results in model order; the rows can be shown sorted, so view indices must
     * be converted before getCase.
     */
    private eu.valvalin.r2.core.view.CaseTableModel tableModel = null;

    private JXTable table = null;

    private BusyPainterUI busyUI = null;

    private JTextField whatField = null;

    /**
     * Ticked in initComponents, so a search includes only opened cases unless the user unticks it.
     */
    private JCheckBox onlyOpenedCheck = new JCheckBox(Main.getInstance()
                                                            .translate(
                                                                "ONLY_OPENED"));

    /**
     * Stays empty until the model fires its first insert or delete event.
     */
    private JLabel foundLabel = new JLabel("");

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new QuickCaseDialog object.
     */
    public QuickCaseDialog(Window owner, Employee employee) {
        super(owner);
        this.employee = employee;
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // Window-close clicks do nothing by themselves; the listener below routes them through
        // closeAction, which refuses while a search is running.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        Dimension dim = new Dimension(512, 384);
        // Centres the 512x384 dialog over the owner, e.g. an owner at 0,0 of size 1024x768 gives
        // 256,192.
        setLocation(getOwner().getBounds().x +
            (getOwner().getSize().width - dim.width) / 2,
            getOwner().getBounds().y +
            (getOwner().getSize().height - dim.height) / 2);
        setSize(dim);

        // Escape runs closeAction, which is disabled and ignored while locked.
        KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        getRootPane().registerKeyboardAction(closeAction, closeKeyStroke,
            JComponent.WHEN_IN_FOCUSED_WINDOW);
        addPropertyChangeListener(this);
        setTitle(Main.getInstance().translate("CASE_SELECT_DESC"));
        setIconImage(IconBundle.getSmallIcon(IconType.SELECT).getImage());
        initComponents();
        addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    closeAction.actionPerformed(new ActionEvent(QuickCaseDialog.this,
                            ActionEvent.ACTION_PERFORMED, null));
                }

                @Override
                public void windowOpened(WindowEvent e) {
                }
            });
    }

    //~ Methods ----------------------------------------------------------------

    public void initComponents() {
        // hlavní formulář
        JPanel contentPanel = new JPanel(new BorderLayout(5, 5));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel mainPanel = new JPanel(new BorderLayout(5, 5));

        JPanel filterPanel = new JPanel(new TableLayout(
                    new double[][] {
                        { 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5 },
                        { 5, TableLayout.PREFERRED, 5 }
                    }));

        filterPanel.setBorder(BorderFactory.createLineBorder(
                UIManager.getColor("TaskPane.borderColor")));

        // co
        whatField = new JTextField();
        // Enter pressed in the search text starts the same search as the Find button.
        whatField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        findAction.actionPerformed(new ActionEvent(QuickCaseDialog.this,
                                ActionEvent.ACTION_PERFORMED, null));
                    }
                }
            });
        filterPanel.add(whatField, "1,1,f,c");
        onlyOpenedCheck.setSelected(true);
        filterPanel.add(onlyOpenedCheck, "3,1,l,c");
        filterPanel.add(new JButton(findAction), "5,1,l,c");

        mainPanel.add(filterPanel, BorderLayout.PAGE_START);

        // The table takes the fill row, and the legend with the found count sits beneath it at
        // preferred height.
        JPanel tablePanel = new JPanel(new TableLayout(
                    new double[][] {
                        { 5, TableLayout.FILL, 5 },
                        { 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5 }
                    }));
        tablePanel.setBorder(BorderFactory.createLineBorder(
                UIManager.getColor("TaskPane.borderColor")));

        tableModel = new CaseTableModel(Main.getInstance()
                                            .translate("CASE_NUMBER"),
                Main.getInstance().translate("CASE_MODIFIED_DATE"),
                Main.getInstance().translate("CASE_CUSTOMERS"),
                Main.getInstance().translate("CASE_OPPONENTS"),
                Main.getInstance().translate("CASE_LEADER"));
        // Only INSERT and DELETE events refresh the count, e.g. "Found: 3" in the normal colour,
        // or "Found: 0" in Main.RED_COLOR; other event types leave the label unchanged.
        tableModel.addTableModelListener(new TableModelListener() {
                /*
                 * (non-Javadoc)
                 * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
                 */
                @Override
                public void tableChanged(TableModelEvent e) {
                    if ((e.getType() == TableModelEvent.INSERT) ||
                            (e.getType() == TableModelEvent.DELETE)) {
                        foundLabel.setText(String.format("%1$s: %2$d",
                                Main.getInstance().translate("FOUND"),
                                tableModel.getRowCount()));
                        foundLabel.setForeground((tableModel.getRowCount() > 0)
                            ? UIManager.getColor("label.foreground")
                            : Main.RED_COLOR);
                    }
                }
            });

        // Renders every cell of a case whose status is "CLOSED" as disabled; the view row is
        // converted to a model row, so this stays correct after sorting.
        table = new JXTable(tableModel) {
                    @Override
                    public Component prepareRenderer(
                        TableCellRenderer renderer, int row, int column
                    ) {
                        Component c = super.prepareRenderer(renderer, row, column);
                        Case caze = tableModel.getCase(table.convertRowIndexToModel(
                                    row));

                        if (caze.getStatus().equals("CLOSED")) {
                            c.setEnabled(false);
                        } else {
                            c.setEnabled(true);
                        }

                        return c;
                    }
                };

        // JXTable.getColumn(int) takes a view index: column 1 shows the modified timestamp, and
        // columns 2 and 3 show the customer and opponent lists.
        table.getColumn(1).setCellRenderer(new DateTableRenderer(
                Main.getInstance().getTimestampFormat()));
        table.getColumn(2).setCellRenderer(new ListTableRenderer());
        table.getColumn(3).setCellRenderer(new ListTableRenderer());
        table.setEditable(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setColumnControlVisible(true);
        table.setHighlighters(new Highlighter[] {
                HighlighterFactory.createSimpleStriping()
            });
        // Select is enabled only when exactly one row is selected, and the check runs only once
        // the selection has stopped adjusting.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    if (!e.getValueIsAdjusting()) {
                        int count = table.getSelectedRowCount();

                        if (count == 1) {
                            selectAction.setEnabled(true);
                        } else {
                            selectAction.setEnabled(false);
                        }
                    }
                }
            });
        // Sorts by the first column, the case number, in ascending order.
        table.setSortOrder(0, SortOrder.ASCENDING);
        tablePanel.add(new JScrollPane(table), "1,1,f,f");

        JPanel legendPanel = new JPanel();
        legendPanel.setLayout(new BoxLayout(legendPanel, BoxLayout.X_AXIS));

        // The legend icon is painted in the same disabled colour that closed rows get from
        // prepareRenderer.
        JLabel closedLabel = new JLabel(Main.getInstance()
                                            .translate("CASE_STATUS_CLOSED"),
                Main.getInstance()
                    .generateIcon(UIManager.getColor(
                            "Label.disabledForeground"), 14, 14),
                JLabel.LEFT);
        legendPanel.add(closedLabel);
        legendPanel.add(Box.createHorizontalGlue());
        legendPanel.add(foundLabel);
        tablePanel.add(legendPanel, "1,3,f,c");
        mainPanel.add(tablePanel, BorderLayout.CENTER);

        // UI
        busyUI = new BusyPainterUI();
        busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Only mainPanel, the filter and the table, sits under the overlay; the buttons stay
        // outside it, which is why setLocked disables them one by one.
        JXLayer<JComponent> layer = new JXLayer<JComponent>(mainPanel);
        layer.setUI(busyUI);
        contentPanel.add(layer, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        // Stays disabled until the selection listener or setLocked sees a selected row.
        selectAction.setEnabled(false);
        buttonPanel.add(new JButton(selectAction));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(new JButton(closeAction));
        contentPanel.add(buttonPanel, BorderLayout.PAGE_END);

        setLayout(new BorderLayout());
        add(contentPanel, BorderLayout.CENTER);
    }

    /**
     * Called with true when a search starts and with false when it ends. Select is enabled only
     * when a row is selected and the dialog is not locked, e.g. a selected row 2 and locked=false
     * enables it. Close is disabled throughout the search.
     */
    public void setLocked(boolean locked) {
        busyUI.setLocked(locked);

        selectAction.setEnabled((table.getSelectedRow() > -1) && !locked);

        // a zavrit je taky blokovany
        closeAction.setEnabled(!locked);
    }

    /**
     * Reports the overlay state, the same state CloseAction checks.
     */
    public boolean isLocked() {
        return busyUI.isLocked();
    }

    /**
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    @Override
	public void propertyChange(PropertyChangeEvent evt) {
    }

    //~ Inner Classes ----------------------------------------------------------

    class FindAction extends AbstractAction {
        /**
         * Creates a new FindAction object.
         */
        public FindAction(String text, ImageIcon icon, String desc,
            Integer mnemonic, KeyStroke keyStroke) {
            super(text, icon);
            putValue(Action.SHORT_DESCRIPTION, desc);
            putValue(Action.MNEMONIC_KEY, mnemonic);
            putValue(Action.ACCELERATOR_KEY, keyStroke);
        }

        /**
         * Each press creates a new worker.
         */
        public void actionPerformed(ActionEvent ae) {
            // vyhledavaci worker
            final SwingWorker<List<Case>, Void> worker = new SwingWorker<List<Case>, Void>() {
                    @Override
                    protected List<Case> doInBackground() throws Exception {
                        // The query runs off the event dispatch thread, using the search text
                        // trimmed at the moment the worker runs.
                        List<Case> result = Case.selectByEmployee(employee,
                                whatField.getText().trim(),
                                onlyOpenedCheck.isSelected());

                        // tabulku plnime na AWT vlakne
                        SwingUtilities.invokeAndWait(new Runnable() {
                                // invokeAndWait blocks the worker until the table has been
                                // rebuilt, so the rows are in place before doInBackground returns
                                // and DONE is fired. A null or empty result leaves the table
                                // empty.
                                public void run() {
                                    tableModel.removeAll();

                                    if ((result != null) && (result.size() > 0)) {
                                        for (Case c : result) {
                                            tableModel.addCase(c);
                                        }
                                    }
                                }
                            });

                        return result;
                    }
                };

            // Listens only to this worker; the listener removes itself once the worker is done.
            worker.addPropertyChangeListener(new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (evt.getPropertyName().equals("state")) {
                            if (evt.getNewValue().equals(StateValue.STARTED)) {
                                setLocked(true);
                            } else if (evt.getNewValue().equals(StateValue.DONE)) {
                                // Unlocks before get, so the dialog is usable again even when the
                                // search failed.
                                setLocked(false);

                                try {
                                    // get rethrows any failure from the search as an
                                    // ExecutionException, which is then shown to the user. An
                                    // InterruptedException is ignored.
                                    worker.get();
                                } catch (InterruptedException ex) {
                                } catch (ExecutionException ex) {
                                    Main.getInstance().showException(QuickCaseDialog.this,
                                        ex);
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

    class SelectAction extends AbstractAction {
        /**
         * Creates a new SelectAction object.
         */
        public SelectAction(String text, ImageIcon icon, String desc,
            Integer mnemonic, KeyStroke keyStroke) {
            super(text, icon);
            putValue(Action.SHORT_DESCRIPTION, desc);
            putValue(Action.MNEMONIC_KEY, mnemonic);
            putValue(Action.ACCELERATOR_KEY, keyStroke);
        }

        /**
         * Precondition: exactly one row is selected, which the enabling logic enforces. The view
         * row is converted to a model row before the case is read.
         */
        public void actionPerformed(ActionEvent e) {
            Case caze = tableModel.getCase(table.convertRowIndexToModel(
                        table.getSelectedRow()));
            // The old value is null and the new value is the case, so the change event fires for a
            // non-null case, and listeners on the CASE property receive it.
            QuickCaseDialog.this.firePropertyChange(CASE, null, caze);
            // Closes right after the case is published; the close succeeds because selection is
            // possible only while the dialog is unlocked.
            closeAction.actionPerformed(new ActionEvent(this,
                    ActionEvent.ACTION_PERFORMED, null));
        }
    }

    class CloseAction extends MnemonicAction {
        /**
         * Creates a new CloseAction object.
         */
        public CloseAction(String text, ImageIcon icon, String desc,
            KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        /**
         * Disposes only while no search is running; this is also the path taken by Escape, the
         * window close button and SelectAction.
         */
        public void actionPerformed(ActionEvent e) {
            if (!busyUI.isLocked()) {
                dispose();
            }
        }
    }

    /**
     * Has no text, only the find icon, with the mnemonic set to KeyEvent.VK_W. Like the other
     * actions, it is created before the constructor body runs, so initComponents can use it.
     */
    private FindAction findAction = new FindAction("",
            IconBundle.getSmallIcon(IconType.FIND),
            Main.getInstance().translate("FIND_DESC"), KeyEvent.VK_W, null);

    private SelectAction selectAction = new SelectAction("",
            IconBundle.getSmallIcon(IconType.SELECT),
            Main.getInstance().translate("SELECT_DESC"), 0, null);

    private CloseAction closeAction = new CloseAction(Main.getInstance()
                                                          .translate("CLOSE"),
            IconBundle.getSmallIcon(IconType.CLOSE),
            Main.getInstance().translate("CLOSE_DESC"), null);
}
