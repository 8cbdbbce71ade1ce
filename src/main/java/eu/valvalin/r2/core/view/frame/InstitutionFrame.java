/*
 * An internal window that lists institutions in a paged, sortable table and lets the user search,
 * add, view, edit and delete them. Each search goes through FindAction, which reads the filter
 * fields, the table's sort column and direction and the paginator's page and limit, then runs
 * Institution.select on a SwingWorker and refills the table model. Sorting a column, changing the
 * page or limit, pressing Enter in the search field and opening the frame all run find(), so they
 * share that one query path. Every background action locks the owner window from STARTED until
 * DONE, then unlocks it before it handles the result or the error. The selection listener turns
 * the edit, view and delete actions on or off so that they act on exactly one row.
 */
package eu.valvalin.r2.core.view.frame;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Institution;
import eu.valvalin.r2.core.model.InstitutionType;
import eu.valvalin.r2.core.model.Privilege;
import eu.valvalin.r2.core.model.Resultset;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.InstitutionDialog;
import eu.valvalin.r2.core.view.MainFrame;
import eu.valvalin.r2.core.view.MnemonicAction;
import eu.valvalin.r2.core.view.ModelTableModel;
import eu.valvalin.r2.core.view.Paginator;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.SortOrder;

public class InstitutionFrame extends JInternalFrame {

    /**
     * Main window that gets locked during background work and owns the dialogs this frame opens.
     */
    private MainFrame owner = null;
    /**
     * Holds the rows shown in the table; code must convert view row indexes to model indexes
     * before reading from it, because sorting changes the view order.
     */
    private ModelTableModel<Institution> tableModel = null;
    private JXTable table = null;
    private static Log log = LogFactory.getLog(InstitutionFrame.class);
    private JTextField whatField = new JTextField();
    private JComboBox byCombo = null;
    /**
     * Maps each translated label shown in byCombo to the field name passed to Institution.select.
     * If two labels translate to the same text, the later put replaces the earlier one, so the
     * combo loses an entry.
     */
    private Map<String, String> fieldMap = new HashMap<String, String>();
    /**
     * The first element is null, which the renderer shows as the "ALLF" label. The institution
     * types loaded in the constructor are added after it.
     */
    private DefaultComboBoxModel typeComboModel = new DefaultComboBoxModel();
    private JComboBox typeCombo = new JComboBox(typeComboModel);
    private JCheckBox onlyExecutorsCheck = new JCheckBox(Main.getInstance().translate("ONLY_EXECUTORS"));
    private JPanel buttonPanel = null;
    /**
     * Logged-in employee, read in the constructor; the selection listener uses it to decide
     * whether delete may be enabled.
     */
    private Employee uzer = null;
    /**
     * Created inside initComponents after the sorter listener is registered. Until then it is
     * null, and the sorter listener tests for that.
     */
    private Paginator paginator = null;

    /**
     * Opens an empty institution dialog (null institution) for creating a new record; the table is
     * not refreshed here.
     */
    private class AddAction extends MnemonicAction {

        public AddAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            final InstitutionDialog id = new InstitutionDialog(owner, null, true);
            id.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                }
            });
            id.setVisible(true);
        }
    }

    /**
     * Opens the selected institution in the dialog after reloading it from storage on a background
     * thread.
     */
    private class EditAction extends MnemonicAction {

        public EditAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            SwingWorker<Institution, Void> worker = new SwingWorker<Institution, Void>() {

                @Override
                protected Institution doInBackground() throws Exception {
                    // Maps the selected view row to its model row, since the table can be sorted.
                    // This runs before refresh() so that the dialog gets the record's current
                    // data.
                    Institution institution = tableModel.getModel(table.convertRowIndexToModel(table.getSelectedRow()));
                    institution.refresh();
                    return institution;
                }
            };
            worker.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Only "state" events matter; the worker also fires "progress" events through
                    // the same listener support.
                    if (evt.getPropertyName().equals("state")) {
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            owner.setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            owner.setLocked(false);
                            try {
                                // get() does not block here because the state is already DONE; a
                                // failure in refresh() comes back wrapped in an
                                // ExecutionException.
                                Institution institution = worker.get();
                                InstitutionDialog id = new InstitutionDialog(owner, institution, true);
                                id.setVisible(true);
                            } catch (InterruptedException ex) {
                                /* noop */
                            } catch (ExecutionException ex) {
                                Main.getInstance().showException(InstitutionFrame.this, ex);
                            } finally {
                                // Detaches the listener once the worker is done, so the finished
                                // worker keeps no reference to it.
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });
            worker.execute();
        }
    }

    /**
     * Same flow as EditAction, except that the dialog's third constructor argument is false
     * instead of true.
     */
    private class ViewAction extends MnemonicAction {

        public ViewAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            SwingWorker<Institution, Void> worker = new SwingWorker<Institution, Void>() {

                @Override
                protected Institution doInBackground() throws Exception {
                    Institution institution = tableModel.getModel(table.convertRowIndexToModel(table.getSelectedRow()));
                    institution.refresh();
                    return institution;
                }
            };
            worker.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            owner.setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            owner.setLocked(false);
                            try {
                                Institution institution = worker.get();
                                InstitutionDialog id = new InstitutionDialog(owner, institution, false);
                                id.setVisible(true);
                            } catch (InterruptedException ex) {
                                /* noop */
                            } catch (ExecutionException ex) {
                                Main.getInstance().showException(InstitutionFrame.this, ex);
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

    /**
     * Asks for confirmation, deletes the selected institution in the background, then removes its
     * row from the table.
     */
    private class DeleteAction extends MnemonicAction {

        public DeleteAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String yes = Main.getInstance().translate("YES");
            String no = Main.getInstance().translate("NO");
            // "No" is the default button, so pressing Enter in the prompt does not delete.
            int answer = JOptionPane.showOptionDialog(InstitutionFrame.this,
                    Main.getInstance().translate("DELETE_QUESTION"),
                    Main.getInstance().translate("QUESTION_TITLE"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    new Object[]{yes, no},
                    no);
            // Any answer other than Yes cancels, including closing the prompt, which returns
            // CLOSED_OPTION (-1).
            if (answer != JOptionPane.YES_OPTION) {
                return;
            }
            // Read on the event thread before the worker starts, so a selection change during the
            // delete cannot change which record is removed.
            final Institution selected = tableModel.getModel(table.convertRowIndexToModel(table.getSelectedRow()));
            SwingWorker deleteWorker = new SwingWorker<Institution, Void>() {

                @Override
                protected Institution doInBackground() throws Exception {
                    selected.delete();
                    return selected;
                }
            };
            deleteWorker.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        SwingWorker worker = (SwingWorker) evt.getSource();
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            owner.setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            owner.setLocked(false);
                            try {
                                // On success the worker returns the same instance it deleted, and
                                // removeRow uses that instance to find the row. If delete() threw,
                                // get() throws, the error is shown and the row stays in the table.
                                Institution institution = (Institution) worker.get();
                                tableModel.removeRow(institution);
                            } catch (Exception ex) {
                                Main.getInstance().showException(InstitutionFrame.this, ex);
                            } finally {
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });
            deleteWorker.execute();
        }
    }

    private class CloseAction extends MnemonicAction {

        public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            dispose();
        }
    }

    /**
     * Runs the search with the current filters, sort and paging, and replaces the table contents
     * with one page of results.
     */
    private class FindAction extends MnemonicAction {

        public FindAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The Find button starts a new search on the first page; find() keeps the paginator's page.
            if (e.getSource() instanceof JButton) paginator.setPage(1);
            SwingWorker selectWorker = new SwingWorker<Resultset<Institution>, Void>() {

                @Override
                protected Resultset<Institution> doInBackground() throws Exception {
                    // Relies on the table having a sorted column; the constructor's initComponents
                    // sets ascending order on column 0 before any search can run.
                    TableColumn sortedColumn = table.getSortedColumn();
                    // Arguments, in order: the trimmed search text, the field name mapped from the
                    // chosen label, the chosen type (null for the "all" entry), the executors-only
                    // flag, the sort column's model identifier, "ASC" or "DESC", then the page and
                    // page size.
                    return Institution.select(
                            whatField.getText().trim(),
                            fieldMap.get(byCombo.getSelectedItem().toString()),
                            (InstitutionType) typeCombo.getSelectedItem(),
                            onlyExecutorsCheck.isSelected(),
                            tableModel.getColumnIdentifier(sortedColumn.getModelIndex()),
                            table.getSortOrder(table.convertColumnIndexToView(sortedColumn.getModelIndex())).isAscending() ? "ASC" : "DESC",
                            paginator.getPage(),
                            paginator.getLimit());
                }
            };
            selectWorker.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        SwingWorker worker = (SwingWorker) evt.getSource();
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            owner.setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            owner.setLocked(false);
                            try {
                                Resultset<Institution> result = (Resultset<Institution>) worker.get();
                                // Updates the paginator from the server's answer, not from the
                                // request. Count is the number of rows on this page and total is
                                // the number of matching records; for example, 20 rows on page 3
                                // of 47 matches.
                                paginator.setCount(result.getRecords().size()).setPage(result.getPage()).setLimit(result.getLimit()).setTotal(result.getTotal());
                                // The table is cleared only after the result arrived, so a failed
                                // search leaves the previous page visible.
                                tableModel.removeAll();
                                for (Institution institution : result.getRecords()) {
                                    tableModel.addRow(institution);
                                }
                            } catch (Exception ex) {
                                String msg = null;
                                // get() wraps the background failure in an ExecutionException, so
                                // the real exception is its cause. A ModelException's message is
                                // used as a translation key.
                                if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
                                    ModelException me = (ModelException) ex.getCause();
                                    // For the generic "UNKNOWN_MSG" error, the translated text is
                                    // followed by the message of the ModelException's own cause.
                                    if (me.toString().equals("UNKNOWN_MSG")) {
                                        msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
                                    } else {
                                        msg = Main.getInstance().translate(me.getMessage());
                                    }
                                } else {
                                    // Any other failure shows the generic translated text followed
                                    // by the raw exception message.
                                    msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
                                }
                                JOptionPane.showMessageDialog(owner, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
                            } finally {
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });
            selectWorker.execute();
        }
    }
    /**
     * These field initializers run before the constructor body, so the actions already exist when
     * initComponents wires them to buttons and listeners.
     */
    private AddAction addAction = new AddAction(Main.getInstance().translate("ADD"),
            IconBundle.getSmallIcon(IconType.ADD),
            Main.getInstance().translate("INSTITUTION_ADD_DESC"),
            null);
    private EditAction editAction = new EditAction(Main.getInstance().translate("EDIT"),
            IconBundle.getSmallIcon(IconType.EDIT),
            Main.getInstance().translate("INSTITUTION_EDIT_DESC"),
            null);
    private ViewAction viewAction = new ViewAction(Main.getInstance().translate("VIEW"),
            IconBundle.getSmallIcon(IconType.VIEW),
            Main.getInstance().translate("INSTITUTION_VIEW_DESC"),
            null);
    private DeleteAction deleteAction = new DeleteAction(Main.getInstance().translate("DELETE"),
            IconBundle.getSmallIcon(IconType.DEL),
            Main.getInstance().translate("INSTITUTION_DELETE_DESC"),
            null);
    private CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"),
            IconBundle.getSmallIcon(IconType.CLOSE),
            Main.getInstance().translate("CLOSE_DESC"),
            null);
    /**
     * Empty text, so the Find button shows only its icon.
     */
    private FindAction findAction = new FindAction("",
            IconBundle.getSmallIcon(IconType.FIND),
            Main.getInstance().translate("FIND_DESC"),
            null);

    @SuppressWarnings("unchecked")
    private void initComponents() {

        JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Column widths for the filter row: numbers are fixed pixel gaps, and the PREFERRED and
        // FILL columns hold the controls. Only column 3, the search field, stretches. Constraints
        // like "3,1,f,c" name the column, the row, then horizontal and vertical alignment.
        double[][] filterPanelSize = {
            {
                /* 0 */ 5.0,
                /* 1 */ TableLayout.PREFERRED,
                /* 2 */ 5.0,
                /* 3 */ TableLayout.FILL,
                /* 4 */ 10.0,
                /* 5 */ TableLayout.PREFERRED,
                /* 6 */ 5.0,
                /* 7 */ TableLayout.PREFERRED,
                /* 8 */ 10.0,
                /* 9 */ TableLayout.PREFERRED,
                /* 10 */ 5.0,
                /* 11 */ TableLayout.PREFERRED,
                /* 12 */ 10.0,
                /* 13 */ TableLayout.PREFERRED,
                /* 14 */ 10.0,
                /* 15 */ TableLayout.PREFERRED,
                /* 16 */ 5.0
            },
            {
                5.0,
                TableLayout.PREFERRED,
                5.0
            }
        };
        JPanel filterPanel = new JPanel(new TableLayout(filterPanelSize));
        filterPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));

        JLabel whatLabel = new JLabel(Main.getInstance().translate("FIND") + ":");
        whatField.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent e) {
                // Enter in the search field starts over on page 1, because this event's source is
                // the frame, not a button, so FindAction does not reset the page itself.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    paginator.setPage(1);
                    findAction.actionPerformed(new ActionEvent(InstitutionFrame.this, ActionEvent.ACTION_PERFORMED, null));
                }
            }
        });
        filterPanel.add(whatLabel, "1,1,r,c");
        filterPanel.add(whatField, "3,1,f,c");


        JLabel byLabel = new JLabel(Main.getInstance().translate("BY") + ":");
        fieldMap.put(Main.getInstance().translate("NAME"), "name");
        fieldMap.put(Main.getInstance().translate("ADDRESS"), "address");
        fieldMap.put(Main.getInstance().translate("PHONE"), "phone");
        fieldMap.put(Main.getInstance().translate("FAX"), "fax");
        fieldMap.put(Main.getInstance().translate("IBAN"), "iban");
        fieldMap.put(Main.getInstance().translate("EMAIL"), "email");
        fieldMap.put(Main.getInstance().translate("WWW"), "www");
        // The labels are sorted by their translated text, so the order of the "by" options depends
        // on the active language.
        Object[] fields = fieldMap.keySet().toArray();
        Arrays.sort(fields);
        DefaultComboBoxModel byComboModel = new DefaultComboBoxModel(fields);
        byCombo = new JComboBox(byComboModel);
        // Selects the label that maps to "name", so the default search field is the name.
        byCombo.setSelectedItem(Main.getInstance().translate("NAME"));
        filterPanel.add(byLabel, "5,1,r,c");
        filterPanel.add(byCombo, "7,1,f,c");

        JLabel typeLabel = new JLabel(Main.getInstance().translate("WITHIN_TYPES") + ":");

        typeComboModel.addElement(null);
        typeCombo.setRenderer(new BasicComboBoxRenderer() {

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Only the null entry needs special text; real types keep the default toString
                // rendering.
                if (value == null) {
                    label.setText(Main.getInstance().translate("ALLF"));
                }
                return label;
            }
        });
        filterPanel.add(typeLabel, "9,1,r,c");
        filterPanel.add(typeCombo, "11,1,f,c");
        filterPanel.add(onlyExecutorsCheck, "13,1,f,c");
        filterPanel.add(new JButton(findAction), "15,1,l,c");

        JPanel filterPanelWrapper = new JPanel(new BorderLayout());
        filterPanelWrapper.add(filterPanel, BorderLayout.CENTER);

        mainPanel.add(filterPanelWrapper, BorderLayout.NORTH);

        // Layout of the table panel: the table fills row 1, and the paginator sits in row 3 at its
        // preferred height.
        double[][] size = {
            {
                /* 0 */ 5.0,
                /* 1 */ TableLayout.FILL,
                /* 2 */ 5.0
            },
            {
                /* 0 */ 5.0,
                /* 1 */ TableLayout.FILL,
                /* 2 */ 5.0,
                /* 3 */ TableLayout.PREFERRED,
                /* 4 */ 5.0
            }
        };
        JPanel tablePanel = new JPanel(new TableLayout(size));
        tablePanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
        // The first row holds the model identifiers, which FindAction passes to Institution.select
        // as the sort field. The second row holds the translated column headers shown to the user.
        Object[][] columSpec = {
            {"name", "type", "address", "phone", "fax"},
            {
                Main.getInstance().translate("NAME"),
                Main.getInstance().translate("INSTITUTION_TYPE"),
                Main.getInstance().translate("ADDRESS"),
                Main.getInstance().translate("PHONE"),
                Main.getInstance().translate("FAX")
            }};
        tableModel = new ModelTableModel(columSpec);
        table = new JXTable(tableModel);
        table.setAutoCreateRowSorter(true);
        table.getRowSorter().addRowSorterListener(new RowSorterListener() {

            @Override
            public void sorterChanged(RowSorterEvent e) {
                // Sorting triggers a new server-side query rather than reordering only the rows
                // already loaded. The null test skips the event fired by setSortOrder during
                // setup, before the paginator exists.
                if (e.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED && paginator != null) {
                    find();
                }
            }
        });
        table.setDefaultRenderer(Object.class,
                new DefaultTableCellRenderer() {

                    @Override
                    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

                        JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                        return label;
                    }
                });
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Waits until the selection stops changing, so a drag selection updates the
                // buttons once.
                if (!e.getValueIsAdjusting()) {
                    int selected = table.getSelectedRowCount();
                    // Exactly one selected row enables view and edit, and enables delete only when
                    // the user has the delete privilege. Zero or several rows disable all three,
                    // even though multiple selection is allowed.
                    switch (selected) {
                        case 1: {
                            deleteAction.setEnabled(uzer.hasPrivilege(Privilege.INSTITUTION_DELETE));
                            editAction.setEnabled(true);
                            viewAction.setEnabled(true);
                            break;
                        }
                        default: {
                            deleteAction.setEnabled(false);
                            editAction.setEnabled(false);
                            viewAction.setEnabled(false);
                        }
                    }
                }
            }
        });
        table.setEditable(false);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setColumnControlVisible(true);
        table.setHighlighters(new Highlighter[]{HighlighterFactory.createSimpleStriping()});
        // Swing binds Enter in a table to "selectNextRowCell", so Enter runs the edit action
        // instead of moving to the next row.
        table.getActionMap().put("selectNextRowCell", editAction);
        table.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click opens the editor only when exactly one row is selected, which
                // matches the condition for enabling the edit action.
                if (e.getClickCount() == 2 && e.isConsumed() == false && table.getSelectedRowCount() == 1) {
                    editAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                }
            }
        });
        // Fires SORT_ORDER_CHANGED while the paginator is still null, so no query runs yet, but
        // FindAction now has a sorted column to read.
        table.setSortOrder(0, SortOrder.ASCENDING);

        tablePanel.add(new JScrollPane(table), "1,1,f,f");

        JPanel legendPanel = new JPanel(new MigLayout("insets 0", "push[]", ""));
        // The page size is read from the "limit" config entry, with Paginator.DEFAULT_LIMIT as the
        // fallback. A value that is not numeric makes Integer.valueOf throw and stops the frame
        // from being built.
        int limit = Integer.valueOf(Main.getInstance().getConfig().getProperty("limit", String.valueOf(Paginator.DEFAULT_LIMIT)));
        paginator = new Paginator(limit);
        paginator.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // A new page size is saved to the config so that later frames start with it, then
                // the search is rerun; a page change only reruns the search.
                if (evt.getPropertyName().equals("limit")) {
                    Main.getInstance().getConfig().setProperty("limit", String.valueOf(evt.getNewValue()));
                    find();
                } else if (evt.getPropertyName().equals("page")) {
                    find();
                }
            }
        });
        legendPanel.add(paginator);
        tablePanel.add(legendPanel, "1,3,f,f");

        mainPanel.add(tablePanel, BorderLayout.CENTER);

        // The order of children matters. With Add at 0, the struts and Edit, View and Delete at 1
        // to 6, then glue and Close, the constructor removes the Delete button by its position.
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(new JButton(addAction));
        buttonPanel.add(Box.createHorizontalStrut(5));
        editAction.setEnabled(false);
        buttonPanel.add(new JButton(editAction));
        buttonPanel.add(Box.createHorizontalStrut(5));
        viewAction.setEnabled(false);
        buttonPanel.add(new JButton(viewAction));
        buttonPanel.add(Box.createHorizontalStrut(5));
        deleteAction.setEnabled(false);
        buttonPanel.add(new JButton(deleteAction));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(new JButton(closeAction));
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        this.setLayout(new BorderLayout());
        this.add(mainPanel, BorderLayout.CENTER);
    }

    /**
     * Replaces the table rows with the given list; it does not update the paginator's page, count
     * or total.
     */
    public void setInstitutions(List<Institution> institutions) {
        tableModel.removeAll();
        tableModel.addMany(institutions);
    }

    public InstitutionFrame(MainFrame owner) {
        this.owner = owner;
        // Must be set before any row can be selected, because the selection listener reads it.
        uzer = Main.getInstance().getSession().getEmployee();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);

        setResizable(true);
        setSize(640, 480);
        setTitle(Main.getInstance().translate("FRAME_INSTITUTION_TITLE"));
        setFrameIcon(IconBundle.getSmallIcon(IconType.INSTITUTION));
        // Builds every component, including the paginator, before the type list and the privilege
        // check below need them.
        initComponents();

        try {
            // Types are appended after the null "all" entry. If loading fails, the error is only
            // logged at debug level and the combo offers just "all".
            List<InstitutionType> types = InstitutionType.selectAll();
            for (InstitutionType type : types) {
                typeComboModel.addElement(type);
            }
        } catch (Exception ex) {
            log.debug(ex);
        }
        editAction.setEnabled(false);
        deleteAction.setEnabled(false);
        // drop the strut and the delete button for users without delete rights
        if (!Main.getInstance().getSession().getEmployee().hasPrivilege(Privilege.INSTITUTION_DELETE)) {
            // With the order Add, strut, Edit, strut, View, strut, Delete, glue, Close, the first
            // remove(5) drops the strut after View. Delete then moves to index 5, so the second
            // remove(5) drops Delete.
            buttonPanel.remove(5);
            buttonPanel.remove(5);
        }
        addInternalFrameListener(new InternalFrameAdapter() {

            @Override
            public void internalFrameOpened(InternalFrameEvent e) {
                // The first search runs when the frame is opened, not when it is built, so nothing
                // is queried for a frame that is never shown.
                find();
            }
        });
    }

    /**
     * Reruns the search on the paginator's current page; because the event source is not a
     * JButton, the page is not reset to 1.
     */
    public void find() {
        findAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }
}
