/*
 * Shows all roles in a sortable, single-selection table inside an internal frame, with add, edit
 * or view, delete, refresh and close buttons backed by shared actions. Opening the frame runs a
 * refresh, which loads every role on a SwingWorker background thread while the owning MainFrame is
 * locked, then refills the table on the event thread. Add opens a RoleDialog and appends the role
 * once the dialog reports a finished insert. Delete asks for confirmation, deletes in the
 * background and drops the row only on success. The constructor must call initComponents before
 * trimming buttons by the employee's privileges, because that trimming removes children of
 * buttonPanel by index.
 */
package eu.valvalin.r2.core.view.frame;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Privilege;
import eu.valvalin.r2.core.model.Role;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.operation.OperationEvent;
import eu.valvalin.r2.core.operation.OperationListener;
import eu.valvalin.r2.core.operation.OperationState;
import eu.valvalin.r2.core.operation.OperationType;
import eu.valvalin.r2.core.view.MainFrame;
import eu.valvalin.r2.core.view.MnemonicAction;
import eu.valvalin.r2.core.view.ModelTableModel;
import eu.valvalin.r2.core.view.RoleDialog;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.SortOrder;

public class RoleFrame extends JInternalFrame {

    private Log log = LogFactory.getLog(RoleFrame.class);

    private JXTable table = null;
    /**
     * Built in initComponents, so it is null until then. All actions read and change rows through
     * it, and its row order is model order, not the sorted view order.
     */
    private ModelTableModel<Role> tableModel = null;

    /**
     * Parent for every RoleDialog, and the window that is locked while a background load or delete
     * runs.
     */
    private MainFrame owner = null;

    private JButton addButton = null;
    private JButton editButton = null;
    private JButton deleteButton = null;

    /**
     * Children in order: add (0), strut (1), edit (2), strut (3), delete (4), strut (5), refresh
     * (6), strut (7), glue (8), close (9). The constructor removes entries by these positions, so
     * adding or reordering children here breaks the privilege trimming.
     */
    private JPanel buttonPanel = null;

    class AddAction extends MnemonicAction {

        public AddAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            RoleDialog roleDialog = new RoleDialog(owner);
            // Only a finished INSERT adds a row. Any other operation type or state the dialog
            // reports is ignored, so a cancelled dialog leaves the table unchanged.
            roleDialog.addOperationListener(new OperationListener() {

                public void operationExecuted(OperationEvent evt) {
                    if (evt.getType().equals(OperationType.INSERT) &&
                            evt.getState().equals(OperationState.DONE)) {
                        Role role = (Role)evt.getResult();
                        tableModel.addRow(role);
                    }
                }

            });
            roleDialog.setVisible(true);
        }

    }
    class EditAction extends MnemonicAction {

        public EditAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            // Expects exactly one selected row; the selection listener and the key and mouse
            // handlers enforce this before calling. The view index is converted because the table
            // is sorted, so view row 0 may be model row 3.
            final Role selected = tableModel.getModel(table.convertRowIndexToModel(table.getSelectedRow()));
            RoleDialog roleDialog = new RoleDialog(owner);
            roleDialog.setRole(selected);
            // Without EMPLOYEE_MANAGE the dialog opens read-only. No operation listener is
            // attached here, so the table's rows are not added to or replaced by this action.
            if (!Main.getInstance().getSession().getEmployee().hasPrivilege(Privilege.EMPLOYEE_MANAGE)) {
                roleDialog.setEditable(false);
            }
            roleDialog.setVisible(true);

        }
    }
    class DeleteAction extends MnemonicAction {

        public DeleteAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            String yes = Main.getInstance().translate("YES");
            String no = Main.getInstance().translate("NO");
            int result = JOptionPane.showOptionDialog(RoleFrame.this,
                                                      Main.getInstance().translate("DELETE_QUESTION"),
                                                      Main.getInstance().translate("QUESTION_TITLE"),
                                                      JOptionPane.YES_NO_OPTION,
                                                      JOptionPane.QUESTION_MESSAGE,
                                                      null,
                                                      new Object[] {yes, no},
                                                      no);
            // 0 is the position of "yes" in the options array passed above, so that array's order
            // must stay yes, no.
            if (result != 0) { // no, or dismissed
                return;
            }

            // Resolved on the event thread before the worker starts and held as final, so the
            // background delete and the DONE handler act on the same role even if the selection
            // changes meanwhile.
            final Role selected = tableModel.getModel(table.convertRowIndexToModel(table.getSelectedRow()));
            SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

                @Override
                protected Void doInBackground() throws Exception {
                    selected.delete();
                    return null;
                }

            };
            // SwingWorker fires "state" changes on the event thread: STARTED locks the owner, and
            // DONE unlocks it before get() is called, so the owner is unlocked even when the
            // delete failed.
            worker.addPropertyChangeListener(new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        SwingWorker worker = (SwingWorker)evt.getSource();
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            owner.setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            owner.setLocked(false);
                            try {
                                // Rethrows any failure from doInBackground wrapped in an
                                // ExecutionException, which is why the handler below inspects
                                // getCause().
                                worker.get();
                                // Reached only when the delete succeeded, so a failed delete keeps
                                // its row.
                                tableModel.removeRow(selected);
                            } catch (Exception ex) {
                                String message = null;
                                if ((ex.getCause() != null) && (ex.getCause() instanceof ModelException)) {
                                    ModelException me = (ModelException)ex.getCause();
                                    // A ModelException carrying the key UNKNOWN_MSG has its own
                                    // cause's message appended to the translated prefix. Any other
                                    // message is used as a translation key.
                                    if (me.getMessage().equals("UNKNOWN_MSG")) {
                                        message = Main.getInstance().translate("UNKNOWN_MSG") + me.getCause().getMessage();
                                    } else {
                                        message = Main.getInstance().translate(me.getMessage());
                                    }
                                } else {
                                    message = Main.getInstance().translate("UNKNOWN_MSG") + ex.getMessage();
                                }
                                JOptionPane.showMessageDialog(RoleFrame.this, message, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
                                return;
                            } finally {
                                // Runs on success and on failure, including after the return in
                                // the catch block, so the listener is detached once the worker is
                                // done.
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }

            });
            worker.execute();
        }

    }
    class RefreshAction extends MnemonicAction {

        public RefreshAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            // Raw SwingWorker type, hence the unchecked cast of get() below.
            SwingWorker worker = new SwingWorker<List<Role>, Void>() {

                @Override
                protected List<Role> doInBackground() throws Exception {
                    return Role.selectAll();
                }

            };
            worker.addPropertyChangeListener(new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        SwingWorker worker = (SwingWorker)evt.getSource();
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            owner.setLocked(true);

                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            // Unlocks before reading the result so an exception from get() cannot
                            // leave the owner locked.
                            owner.setLocked(false);
                            try {
                                List<Role> result = (List<Role>)worker.get();
                                // Cleared only after get() returned, so a failed load leaves the
                                // rows that were already shown. A successful load replaces the
                                // whole table with the fetched list; an empty list leaves it
                                // empty.
                                tableModel.removeAll();
                                for (Role r : result) {
                                    tableModel.addRow(r);
                                }
                            } catch (Exception ex) {
                                String message = null;
                                if ((ex.getCause() != null) && (ex.getCause() instanceof ModelException)) {
                                    ModelException me = (ModelException)ex.getCause();
                                    if (me.getMessage().equals("UNKNOWN_MSG")) {
                                        message = Main.getInstance().translate("UNKNOWN_MSG") + me.getCause().getMessage();
                                    } else {
                                        message = Main.getInstance().translate(me.getMessage());
                                    }
                                } else {
                                    message = Main.getInstance().translate("UNKNOWN_MSG") + ex.getMessage();
                                }
                                JOptionPane.showMessageDialog(RoleFrame.this, message, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
                                return;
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
    class CloseAction extends MnemonicAction {

        public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            // Disposes the frame directly, with no confirmation. The window close button also ends
            // up here through the frame listener.
            RoleFrame.this.dispose();
        }
    }

    /**
     * Field initializers run before the constructor body, so these actions exist before
     * initComponents wires them to buttons and listeners. None gets a keystroke.
     */
    private AddAction addAction = new AddAction(Main.getInstance().translate("ADD"), IconBundle.getSmallIcon(IconType.ADD), Main.getInstance().translate("ROLE_ADD_DESC"), null);
    private EditAction editAction = new EditAction(Main.getInstance().translate("EDIT"), IconBundle.getSmallIcon(IconType.EDIT), Main.getInstance().translate("ROLE_EDIT_DESC"), null);
    private DeleteAction deleteAction = new DeleteAction(Main.getInstance().translate("DELETE"), IconBundle.getSmallIcon(IconType.DEL), Main.getInstance().translate("ROLE_DELETE_DESC"), null);
    private RefreshAction refreshAction = new RefreshAction(Main.getInstance().translate("REFRESH"), IconBundle.getSmallIcon(IconType.REFRESH), Main.getInstance().translate("ROLE_REFRESH_DESC"), null);
    private CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"), IconBundle.getSmallIcon(IconType.CLOSE), Main.getInstance().translate("CLOSE_DESC"), null);

    public void initComponents() {
        // Columns: 5 px margin, filling area, 5 px margin. Rows: margin, table (fill), gap, button
        // row (preferred height), margin. A constraint "1,1,f,f" puts a component in column 1, row
        // 1, filling the cell both ways.
        setLayout(new TableLayout(new double[][] {{5, TableLayout.FILL, 5},
                                                  {5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5}}));
        JPanel tablePanel = new JPanel(new TableLayout(new double[][] {{5, TableLayout.FILL, 5},
                                                                       {5, TableLayout.FILL, 5}}));
        tablePanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));

        // Two parallel arrays define the two columns: one holds the keys name and description, the
        // other the translated headers.
        tableModel = new ModelTableModel<Role>(new Object[][] {{"name", "description"}, {Main.getInstance().translate("ROLE_NAME"), Main.getInstance().translate("ROLE_DESC")}});
        table = new JXTable(tableModel);
        table.setEditable(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setColumnControlVisible(true);
        table.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        table.setHighlighters(new Highlighter[] {HighlighterFactory.createSimpleStriping()});
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Skips intermediate events while a selection is still changing, so the actions
                // are toggled only on the settled selection. Exactly one row enables edit and
                // delete; zero rows disables them.
                if (!e.getValueIsAdjusting()) {
                    int[] selectedRows = table.getSelectedRows();
                    if (table.getSelectedRowCount() == 1) {
                        editAction.setEnabled(true);
                        deleteAction.setEnabled(true);
                    } else {        // 0 or more (multiple) selected
                        editAction.setEnabled(false);
                        deleteAction.setEnabled(false);
                    }
                }
            }
        });
        // Sorting by column 0 makes view indices differ from model indices, which is why each
        // action converts the selected row index.
        table.setSortOrder(0, SortOrder.ASCENDING);

        table.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent e) {
                // Calls actionPerformed directly, which bypasses the action's enabled flag, so the
                // single-selection check is repeated here.
                if ((e.getKeyCode() == KeyEvent.VK_ENTER) && (table.getSelectedRowCount() == 1)) {
                    editAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                }
            }

        });
        table.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Same direct call as the Enter key, guarded by a double click and a single
                // selected row.
                if (e.getClickCount() == 2 && !e.isConsumed() && (table.getSelectedRowCount() == 1)) {
                    editAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                }
            }

        });

        tablePanel.add(new JScrollPane(table), "1,1,f,f");

        add(tablePanel, "1,1,f,f");

        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        addButton = new JButton(addAction);
        buttonPanel.add(addButton);

        buttonPanel.add(Box.createHorizontalStrut(5));

        // Starts disabled because the table starts with no selection. The selection listener
        // enables it later.
        editAction.setEnabled(false);
        editButton = new JButton(editAction);
        buttonPanel.add(editButton);

        buttonPanel.add(Box.createHorizontalStrut(5));

        deleteAction.setEnabled(false);
        deleteButton = new JButton(deleteAction);
        buttonPanel.add(deleteButton);

        buttonPanel.add(Box.createHorizontalStrut(5));

        buttonPanel.add(new JButton(refreshAction));

        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(Box.createHorizontalGlue());

        buttonPanel.add(new JButton(closeAction));

        add(buttonPanel, "1,3,f,f");
    }

    public RoleFrame(MainFrame owner) throws PropertyVetoException {
        this.owner = owner;

        // Closing is routed through the internalFrameClosing handler, which calls closeAction, so
        // every close goes through the same dispose path.
        setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);

        setSize(640, 480);
        setTitle(Main.getInstance().translate("FRAME_ROLE_TITLE"));
        setFrameIcon(IconBundle.getSmallIcon(IconType.ROLE));

        initComponents();

        addInternalFrameListener(new InternalFrameAdapter() {

            @Override
            public void internalFrameOpened(InternalFrameEvent e) {
                // Fires once, when the frame is first shown, to fill the empty table.
                refreshAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
            }

            @Override
            public void internalFrameClosing(InternalFrameEvent e) {
                closeAction.actionPerformed(new ActionEvent(RoleFrame.this, ActionEvent.ACTION_PERFORMED, null));
            }

        });

        // The first remove(4) takes the delete button; the strut that then shifts into index 4 is
        // taken by the second. This block must run before the manage block: if two children had
        // already been removed from the front, index 4 would be the refresh button.
        if (!Main.getInstance().getSession().getEmployee().hasPrivilege(Privilege.EMPLOYEE_DELETE)) {
            buttonPanel.remove(4);
            buttonPanel.remove(4);
        }
        if (!Main.getInstance().getSession().getEmployee().hasPrivilege(Privilege.EMPLOYEE_MANAGE)) {
            // Removes the add button, then the strut that shifts into index 0.
            buttonPanel.remove(0);
            buttonPanel.remove(0);

            // The edit button is turned into a view button: translated VIEW text without its first
            // character, the view icon, a view tooltip and the V mnemonic. The EditAction behind
            // it still opens the dialog, and that dialog is read-only for these users.
            editButton.setText(Main.getInstance().translate("VIEW").substring(1));
            editButton.setIcon(IconBundle.getSmallIcon(IconType.VIEW));
            editButton.setToolTipText(Main.getInstance().translate("ROLE_VIEW_DESC"));
            editButton.setMnemonic(KeyEvent.VK_V);
        }
    }

    /**
     * Non-null once the constructor has finished, since the constructor calls initComponents.
     * Callers share the same model that this frame's actions change.
     */
    public ModelTableModel<Role> getTableModel() {
        return tableModel;
    }

}
