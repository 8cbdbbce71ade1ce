/*
 * Shows a searchable, paged and server-sorted list of posts in an internal frame, with a comments
 * pane for the selected post and buttons to add, edit, view, delete and report. The filter bar,
 * the table's sort column and the paginator's page and limit all feed FindAction, which calls
 * Post.select on a SwingWorker and replaces the table model's rows with the returned page.
 * Selecting exactly one row sets selectedPost, which fires a property change that the frame itself
 * listens to in order to fill the comments area; the edit, view and delete actions read the same
 * value. Each background worker locks the owner frame while it runs and unlocks it when done. The
 * constructor builds the components, removes buttons the session user lacks privileges for, and
 * the first search runs when the frame opens.
 */
package eu.valvalin.r2.core.view.frame;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Post;
import eu.valvalin.r2.core.model.Privilege;
import eu.valvalin.r2.core.model.Resultset;
import eu.valvalin.r2.core.model.Setting;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.operation.OperationEvent;
import eu.valvalin.r2.core.operation.OperationListener;
import eu.valvalin.r2.core.operation.OperationState;
import eu.valvalin.r2.core.operation.OperationType;
import eu.valvalin.r2.core.view.MainFrame;
import eu.valvalin.r2.core.view.MnemonicAction;
import eu.valvalin.r2.core.view.ModelTableModel2;
import eu.valvalin.r2.core.view.Paginator;
import eu.valvalin.r2.core.view.PostDialog;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.view.JasperViewer;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.SortOrder;

/**
 * Registers itself as a listener on its own properties so that SELECTED_POST changes update the
 * comments area.
 */
public class PostFrame extends JInternalFrame implements PropertyChangeListener {

    /**
     * Parent for dialogs and the frame locked with setLocked while any worker runs.
     */
    private MainFrame owner = null;

    /**
     * Property name fired by setSelectedPost and matched in propertyChange.
     */
    public static final String SELECTED_POST = "selectedPost";

    /**
     * Holds a post only while exactly one row is selected; it is null for zero or several selected
     * rows.
     */
    private Post selectedPost = null;

    private JTextField whatField = new JTextField();

    private JComboBox byCombo = new JComboBox();

    private JXDatePicker fromPicker = new JXDatePicker();
    private JXDatePicker toPicker = new JXDatePicker();

    /**
     * Filled with null, "IN" and "OUT"; the selected item is passed to Post.select as the type
     * filter, with null meaning all types.
     */
    private JComboBox typeCombo = new JComboBox();

    private JXTable postTable = null;

    private JLabel totalLabel = new JLabel();

    private JTextArea commentsArea = new JTextArea();

    /**
     * Built in initComponents; it only holds the rows of the page last returned by FindAction.
     */
    private ModelTableModel2<Post> postModel = null;

    /**
     * Child order here matters: the constructor removes buttons from it by index.
     */
    private JPanel buttonPanel = null;

    private JButton insertButton = null;
    private JButton updateButton = null;
    private JButton deleteButton = null;

    /**
     * Holds page, limit and totals; its page and limit changes trigger find().
     */
    private Paginator paginator = null;

    /**
     * Opens PostDialog with a null post to create a new one; errors while building or showing the
     * dialog are reported through Main.showException with the main frame as parent.
     */
    private class InsertAction extends MnemonicAction {

        public InsertAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }//InsertAction()

        public void actionPerformed(ActionEvent e) {
            try {
                PostDialog pd = new PostDialog(owner, null);
                pd.addOperationListener(new OperationListener() {

                    public void operationExecuted(OperationEvent evt) {
                        if (evt.getState().equals(OperationState.DONE) && evt.getType().equals(OperationType.INSERT)) {
                            Post result = (Post) evt.getResult();
                        }
                    }//operationExecuted()
                });
                pd.setVisible(true);
            } catch (Exception ex) {
                Main.getInstance().showException(Main.getInstance().getMainFrame(), ex);
            }
        }//actionPerformed()
    }//class InsertAction

    private class UpdateAction extends MnemonicAction {

        public UpdateAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }//UpdateAction()

        /**
         * Edits the selected post; the action is enabled only while exactly one row is selected,
         * which is also when getSelectedPost is non-null.
         */
        public void actionPerformed(ActionEvent e) {
            try {
                PostDialog pd = new PostDialog(owner, getSelectedPost());
                pd.addOperationListener(new OperationListener() {

                    public void operationExecuted(OperationEvent evt) {
                        if (evt.getState().equals(OperationState.DONE) && evt.getType().equals(OperationType.UPDATE)) {
                            Post result = (Post) evt.getResult();
                        }
                    }//operationExecuted()
                });
                pd.setVisible(true);
            } catch (Exception ex) {
                Main.getInstance().showException(Main.getInstance().getMainFrame(), ex);
            }
        }//actionPerformed()
    }//class UpdateAction

    private class ViewAction extends MnemonicAction {

        public ViewAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }//ViewAction()

        /**
         * Same dialog as UpdateAction but made read-only before it is shown; also started by
         * double-click, by Enter in the table, and by the update button for users without
         * BOOK_MANAGE.
         */
        public void actionPerformed(ActionEvent e) {
            try {
                PostDialog pd = new PostDialog(owner, getSelectedPost());
                pd.addOperationListener(new OperationListener() {

                    public void operationExecuted(OperationEvent evt) {
                        if (evt.getState().equals(OperationState.DONE) && evt.getType().equals(OperationType.UPDATE)) {
                            Post result = (Post) evt.getResult();
                        }
                    }//operationExecuted()
                });
                pd.setEditable(false);
                pd.setVisible(true);
            } catch (Exception ex) {
                Main.getInstance().showException(Main.getInstance().getMainFrame(), ex);
            }
        }//actionPerformed()
    }//class ViewAction

    private class DeleteAction extends MnemonicAction {

        public DeleteAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }//DeleteAction()

        /**
         * Asks for confirmation, then deletes the selected post on a worker thread and removes it
         * from the table when done.
         */
        public void actionPerformed(ActionEvent e) {
            String yes = Main.getInstance().translate("YES");
            String no = Main.getInstance().translate("NO");
            // The dialog returns the index of the chosen option: Yes at index 0 equals YES_OPTION,
            // while No (1) or closing the dialog (-1) leaves the post alone.
            int answer = JOptionPane.showOptionDialog(
                owner, Main.getInstance().translate("POST_DELETE_QUESTION"),
                Main.getInstance().translate("QUESTION_TITLE"),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, new Object[]{yes, no}, no
            );

            if (answer == JOptionPane.YES_OPTION) {
                // Captured before the worker starts, so the post deleted is the one selected at
                // confirmation even if the selection changes during deletion.
                final Post selected = getSelectedPost();
                SwingWorker worker = new SwingWorker<Post, Void>() {

                    // Runs off the event thread; anything delete() throws is rethrown by
                    // worker.get() at DONE, wrapped in an ExecutionException.
                    protected Post doInBackground() throws Exception {
                        selected.delete();
                        return selected;
                    }
                };//class SwingWorker
                worker.addPropertyChangeListener(new PropertyChangeListener() {

                    public void propertyChange(PropertyChangeEvent evt) {
                        // SwingWorker fires "state" changes on the event thread, so the owner lock
                        // and the model can be touched here.
                        if (evt.getPropertyName().equals("state")) {
                            SwingWorker worker = (SwingWorker) evt.getSource();
                            if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                                owner.setLocked(true);
                            } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                                owner.setLocked(false);
                                try {
                                    // get() returns the same Post object doInBackground returned,
                                    // so remove drops that row; the comments are cleared because
                                    // they belonged to the deleted post.
                                    Post post = (Post) worker.get();

                                    postModel.remove(post);
                                    commentsArea.setText(null);

                                } catch (Exception ex) {
                                    // The exception caught is the ExecutionException from get(),
                                    // so its cause is what delete() threw; a ModelException's
                                    // message is a translation key, and the key "UNKNOWN_MSG" also
                                    // appends the message of the exception it wraps.
                                    String msg = null;
                                    if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
                                        ModelException me = (ModelException) ex.getCause();
                                        if (me.getMessage().equals("UNKNOWN_MSG")) {
                                            msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
                                        } else {
                                            msg = Main.getInstance().translate(me.getMessage());
                                        }
                                    } else {
                                        msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getCause().getMessage();
                                    }
                                    JOptionPane.showMessageDialog(
                                            owner, msg,
                                            Main.getInstance().translate("ERROR_TITLE"),
                                            JOptionPane.ERROR_MESSAGE
                                    );
                                } finally {
                                    // Each worker has its own listener, removed once DONE has been
                                    // handled.
                                    worker.removePropertyChangeListener(this);
                                }
                            }
                        }
                    }//propertyChange()
                });
                worker.execute();
            }
        }//actionPerformed()

    }//class DeleteAction

    private class FindAction extends MnemonicAction {

        public FindAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            // The Find button starts a new search on the first page; find() keeps the paginator's page.
            if (e.getSource() instanceof JButton) paginator.setPage(1);
            // The query runs on a worker; the result is applied to the model and paginator when
            // the state reaches DONE.
            SwingWorker<Resultset<Post>, Void> worker =
                new SwingWorker<Resultset<Post>, Void>() {

                    protected Resultset<Post> doInBackground() throws Exception {

                        // This needs a sorted column. The constructor sets column 0 ascending. Its model
                        // index selects the JDBC column name, and its view index the ASC/DESC
                        // direction.
                        TableColumn sortedColumn = postTable.getSortedColumn();

                        // Arguments are the trimmed search text, the two picker dates, the type
                        // (null for all), the JDBC column of the sorted model column, its
                        // direction, the paginator's page and its limit; sorting the sender column
                        // descending, for example, passes "\"Post\".\"sender\"" and "DESC".
                        return Post.select(
                                whatField.getText().trim(),
                                fromPicker.getDate(),
                                toPicker.getDate(),
                                (String) typeCombo.getSelectedItem(),
                                postModel.getJdbcColumnName(sortedColumn.getModelIndex()),
                                postTable.getSortOrder(postTable.convertColumnIndexToView(sortedColumn.getModelIndex())).isAscending() ? "ASC" : "DESC",
                                paginator.getPage(),
                                paginator.getLimit()
                                );

                    }//doInBackground()
                };//class SwingWorker
            worker.addPropertyChangeListener(new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        SwingWorker worker = (SwingWorker) evt.getSource();
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            owner.setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            owner.setLocked(false);
                            try {
                                // The whole model is replaced, not merged; if a page holds 5
                                // records on page 3 with limit 20 and total 45, the paginator is
                                // set to count 5, page 3, limit 20 and total 45.
                                Resultset<Post> result = (Resultset<Post>) worker.get();

                                postModel.clear();
                                postModel.addMany(result.getRecords());
                                paginator
                                    .setCount(result.getRecords().size())
                                    .setPage(result.getPage())
                                    .setLimit(result.getLimit())
                                    .setTotal(result.getTotal());

                            } catch (Exception ex) {
                                // Same message mapping as DeleteAction: a ModelException message
                                // is a translation key, with the wrapped cause's message appended
                                // for "UNKNOWN_MSG".
                                String msg = null;
                                if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
                                    ModelException me = (ModelException) ex.getCause();
                                    if (me.getMessage().equals("UNKNOWN_MSG")) {
                                        msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
                                    } else {
                                        msg = Main.getInstance().translate(me.getMessage());
                                    }
                                } else {
                                    msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getCause().getMessage();
                                }
                                JOptionPane.showMessageDialog(
                                        owner, msg,
                                        Main.getInstance().translate("ERROR_TITLE"),
                                        JOptionPane.ERROR_MESSAGE
                                );
                            } finally {
                                // Removes this one-shot listener after the result or error has
                                // been shown.
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }//propertyChange()
            });
            worker.execute();
        }//actionPerformed()
    }//class FindAction

    private class ReportAction extends MnemonicAction {

        public ReportAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }//ReportAction()

        public void actionPerformed(ActionEvent e) {
            // Fills a Jasper report on a worker and opens it in a viewer when done.
            SwingWorker worker = new SwingWorker<JasperPrint, Void>() {

                protected JasperPrint doInBackground() throws Exception {

                    // Report parameters: the application's translator and the company string from
                    // Setting joined with "; ".
                    Map parameters = new HashMap();
                    parameters.put("translator", Main.getInstance().getTranslator());
                    parameters.put("licensee", Setting.companyString("; "));

                    List<Post> data = new ArrayList<Post>();
                    // With no selection the report covers every row currently in the model, that
                    // is the loaded page; otherwise only the selected rows, each view index
                    // converted to its model index so sorting doesn't pick the wrong post.
                    if (postTable.getSelectedRowCount() == 0) {
                        data = postModel.getData();
                    } else {
                        int[] rows = postTable.getSelectedRows();
                        for (int index : rows) {
                            data.add(postModel.getModel(postTable.convertRowIndexToModel(index)));
                        }
                    }

                    // The compiled report is loaded relative to Main's package; try-with-resources
                    // closes the stream once the fill returns or throws.
                    try (InputStream in = Main.class.getResourceAsStream("core/report/post.jrprint")) {
                        return JasperFillManager.fillReport(
                            in,
                            parameters, new JRBeanCollectionDataSource(data)
                        );
                    }
                }//doInBackground()
            };//class SwingWorker

            worker.addPropertyChangeListener(new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent evt) {

                    if (evt.getPropertyName().equals("state")) {

                        SwingWorker worker = (SwingWorker) evt.getSource();
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            owner.setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            owner.setLocked(false);
                            try {
                                JasperPrint jasperPrint = (JasperPrint) worker.get();
                                // The false argument keeps the viewer from exiting the application
                                // when it is closed.
                                JasperViewer viewer = new JasperViewer(jasperPrint, false);
                                viewer.setTitle(Main.getInstance().translate("REPORT_POST_TITLE"));

                                viewer.setVisible(true);
                            } catch (Exception ex) {
                                // Here the whole ExecutionException message is shown, which
                                // carries its cause's text.
                                ex.printStackTrace();
                                String msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
                                JOptionPane.showMessageDialog(
                                        owner, msg,
                                        Main.getInstance().translate("ERROR_TITLE"),
                                        JOptionPane.ERROR_MESSAGE
                                );
                            }
                        }
                    }
                }//propertyChange()
            });

            worker.execute();
        }//actionPerformed()
    }//class ReportAction

    private class CloseAction extends MnemonicAction {

        public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }//CloseAction()

        public void actionPerformed(ActionEvent e) {
            // Also reached through the frame's own close button, since internalFrameClosing
            // forwards to this action.
            dispose();
        }//actionPerformed()
    }//class CloseAction

    /**
     * Field initializers run before the constructor body, so all actions exist when initComponents
     * builds buttons and listeners around them; none sets a keystroke.
     */
    private InsertAction insertAction =
        new InsertAction(
            Main.getInstance().translate("ADD"),
            IconBundle.getSmallIcon(IconType.ADD),
            Main.getInstance().translate("POST_INSERT_ACTION_DESC"),
            null
        );

    private UpdateAction updateAction =
        new UpdateAction(
            Main.getInstance().translate("EDIT"),
            IconBundle.getSmallIcon(IconType.EDIT),
            Main.getInstance().translate("POST_UPDATE_ACTION_DESC"),
            null
        );

    private ViewAction viewAction =
        new ViewAction(
            Main.getInstance().translate("VIEW"),
            IconBundle.getSmallIcon(IconType.VIEW),
            Main.getInstance().translate("POST_VIEW_ACTION_DESC"),
            null
        );

    private DeleteAction deleteAction =
        new DeleteAction(
            Main.getInstance().translate("DELETE"),
            IconBundle.getSmallIcon(IconType.DEL),
            Main.getInstance().translate("POST_DELETE_ACTION_DESC"),
            null
        );

    /**
     * Empty text makes the find button show only its icon.
     */
    private FindAction findAction =
        new FindAction(
            "", IconBundle.getSmallIcon(IconType.FIND),
            Main.getInstance().translate("POST_FIND_ACTION_DESC"),
            null
        );

    private CloseAction closeAction =
        new CloseAction(
            Main.getInstance().translate("CLOSE"),
            IconBundle.getSmallIcon(IconType.CLOSE),
            Main.getInstance().translate("CLOSE_DESC"),
            null
        );

    private ReportAction reportAction =
        new ReportAction(
            Main.getInstance().translate("REPORT"),
            IconBundle.getSmallIcon(IconType.REPORT),
            Main.getInstance().translate("REPORT_DESC"),
            null
        );

    /**
     * Non-null only while exactly one row is selected.
     */
    public Post getSelectedPost() {
        return selectedPost;
    }//getSelectedPost()

    /**
     * Fires SELECTED_POST so propertyChange can refresh the comments; Component.firePropertyChange
     * sends nothing when old and new are equal and non-null.
     */
    public void setSelectedPost(Post post) {
        Post old = selectedPost;
        selectedPost = post;
        this.firePropertyChange(SELECTED_POST, old, selectedPost);
    }//setSelectedPost()

    /**
     * Builds the filter bar, the table with its legend and paginator, the comments pane and the
     * button bar, and wires their listeners; called once from the constructor.
     */
    public void initComponents() {
        double border = 5;

        // TableLayout takes column sizes then row sizes: one filling column, and rows for the
        // filter bar, a 5 px gap, the split pane, a 5 px gap and the button bar.
        double[][] size = {
            {TableLayout.FILL},
            {TableLayout.PREFERRED, border, TableLayout.FILL, border, TableLayout.PREFERRED}
        };
        JPanel borderPanel = new JPanel(new TableLayout(size));
        borderPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Odd columns hold the components (search label, field, date label, from, dash, to, type
        // label, combo, find button) and even columns are fixed gaps; only the search field's
        // column fills.
        size = new double[][] {
            {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 10, TableLayout.PREFERRED, 5,
                TableLayout.PREFERRED, 2, TableLayout.PREFERRED, 2, TableLayout.PREFERRED, 10,
                TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 5},
            {5, TableLayout.PREFERRED, 5}
        };

        JPanel filterPanel = new JPanel(new TableLayout(size));
        filterPanel.setBorder(BorderFactory.createLineBorder(
            UIManager.getColor("TaskPane.borderColor"))
        );

        JLabel whatLabel = new JLabel(Main.getInstance().translate("FIND") + ":");
        // Constraints read column, row, horizontal alignment, vertical alignment: here column 1,
        // row 1, right, centred.
        filterPanel.add(whatLabel, "1,1,r,c");
        // Enter in the search field restarts at page 1 itself, because the event source is the
        // frame, not a JButton, so FindAction does not reset the page.
        whatField.addKeyListener(new KeyAdapter() {

            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    paginator.setPage(1);
                    findAction.actionPerformed(new ActionEvent(PostFrame.this, ActionEvent.ACTION_PERFORMED, null));
                }
            }//keyReleased()
        });
        filterPanel.add(whatField, "3,1,f,c");

        JLabel dateLabel = new JLabel(Main.getInstance().translate("DATE") + ":");
        filterPanel.add(dateLabel, "5,1,r,c");
        filterPanel.add(fromPicker, "7,1,f,c");
        filterPanel.add(new JLabel("-"), "9,1,f,c");
        filterPanel.add(toPicker, "11,1,f,c");

        JLabel typeLabel = new JLabel(Main.getInstance().translate("POST_TYPE") + ":");
        filterPanel.add(typeLabel, "13,1,r,c");
        // The null first item is the default "all types" choice; the renderer below shows it with
        // the ALLF text.
        typeCombo.addItem(null);
        typeCombo.addItem("IN");
        typeCombo.addItem("OUT");
        typeCombo.setRenderer(new BasicComboBoxRenderer() {

            public Component getListCellRendererComponent(
                JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                if (value == null) {
                    label.setText(Main.getInstance().translate("ALLF"));
                } else {
                    // Other items are shown by translation key, e.g. "IN" becomes POST_TYPE_IN.
                    label.setText(Main.getInstance().translate("POST_TYPE_" + value.toString().toUpperCase()));
                }
                return label;
            }//getListCellRendererComponent()
        });
        filterPanel.add(typeCombo, "15,1,f,c");

        // The button passes itself as the event source, which makes FindAction reset the page to
        // 1.
        filterPanel.add(new JButton(findAction), "17,1,r,c");

        borderPanel.add(filterPanel, "0,0,f,c");

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setOneTouchExpandable(true);
        // Resize weight 1 gives extra height to the table while the comments pane keeps its size.
        splitPane.setResizeWeight(1);
        splitPane.setBorder(null);

        size = new double[][] {
            {5, TableLayout.FILL, 5},
            {5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5}
        };

        JPanel tablePanel = new JPanel(new TableLayout(size));
        tablePanel.setBorder(BorderFactory.createLineBorder(
            UIManager.getColor("TaskPane.borderColor"))
        );

        // Model columns 0 to 4 are date, number, sender, recipient and case; the same indices
        // select the JDBC column names used for sorting.
        postModel = new ModelTableModel2<Post>() {

            private final String dateLabel = Main.getInstance().translate("DATE");
            private final String numberLabel = Main.getInstance().translate("NUMBER");
            private final String senderLabel = Main.getInstance().translate("POST_SENDER");
            private final String recipientLabel = Main.getInstance().translate("POST_RECIPIENT");
            private final String cazeLabel = Main.getInstance().translate("POST_CAZE");

            public int getColumnCount() {
                return 5;
            }//getColumnCount()

            public String getColumnName(int column) {
                switch (column) {
                    case 0:
                        return dateLabel;
                    case 1:
                        return numberLabel;
                    case 2:
                        return senderLabel;
                    case 3:
                        return recipientLabel;
                    case 4:
                        return cazeLabel;
                    default:
                        return null;
                }
            }//getColumnName()

            public Class getColumnClass(int columnIndex) {
                switch (columnIndex) {
                    case 0:
                        return Date.class;
                    case 1:
                        return Integer.class;
                    default:
                        return String.class;
                }
            }//getColumnClass()

            public Object getValueAt(int rowIndex, int columnIndex) {
                Post post = data.get(rowIndex);

                switch (columnIndex) {
                    case 0:
                        return post.getDate();
                    case 1:
                        // Numbers of 0 or below are shown as an empty cell.
                        return post.getNumber() > 0 ? (Integer) post.getNumber() : null;
                    case 2:
                        return post.getSender();
                    case 3:
                        return post.getRecipient();
                    case 4:
                        return post.getCaze();
                    default:
                        return null;
                }
            }//getValueAt()

            // Repaints a post's row when one of the five displayed properties of that post
            // changes; other property names are ignored.
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getSource() instanceof Post) {
                    if (evt.getPropertyName().equals("date") ||
                        evt.getPropertyName().equals("number") ||
                        evt.getPropertyName().equals("sender") ||
                        evt.getPropertyName().equals("recipient") ||
                        evt.getPropertyName().equals("caze")) {
                        int index = data.indexOf(evt.getSource());
                        fireTableRowsUpdated(index, index);
                    }
                }
            }//propertyChange()

            // Maps a model column to the column name passed to Post.select for sorting; column 4
            // sorts by the number column of the "Case" table.
            @Override
            public String getJdbcColumnName(int index) {
                switch (index) {
                    case 0:
                        return "\"Post\".\"date\"";

                    case 1:
                        return "\"Post\".\"number\"";

                    case 2:
                        return "\"Post\".\"sender\"";

                    case 3:
                        return "\"Post\".\"recipient\"";

                    case 4:
                        return "\"Case\".\"number\"";
                    default:
                        return null;
                }
            }//getJdbcColumnName()
        };
        // The report button is enabled only while the model has at least one row.
        postModel.addTableModelListener(new TableModelListener() {

            public void tableChanged(TableModelEvent e) {
                if (e.getType() == TableModelEvent.INSERT
                    || e.getType() == TableModelEvent.UPDATE
                    || e.getType() == TableModelEvent.DELETE) {
                    reportAction.setEnabled(postModel.getRowCount() > 0);
                }
            }//tableChanged()
        });
        postTable = new JXTable(postModel);
        postTable.setEditable(false);
        postTable.setAutoCreateRowSorter(true);
        // A sort change runs a new query, since FindAction passes the sort column and direction to
        // Post.select instead of only reordering the loaded rows.
        postTable.getRowSorter().addRowSorterListener(new RowSorterListener() {

            public void sorterChanged(RowSorterEvent e) {
                if (e.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED) {
                    find();
                }
            }//sorterChanged()
        });
        postTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        postTable.setColumnControlVisible(true);
        postTable.setHighlighters(HighlighterFactory.createSimpleStriping());
        // Keeps selectedPost and the edit, view and delete actions in step: only a single selected
        // row enables them.
        postTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    int count = postTable.getSelectedRowCount();
                    if (count == 0) {
                        setSelectedPost(null);
                        updateAction.setEnabled(false);
                        viewAction.setEnabled(false);
                        deleteAction.setEnabled(false);
                    } else if (count == 1) {
                        setSelectedPost(postModel.getModel(postTable.convertRowIndexToModel(postTable.getSelectedRow())));
                        updateAction.setEnabled(true);
                        viewAction.setEnabled(true);
                        deleteAction.setEnabled(true);
                    } else {
                        setSelectedPost(null);
                        updateAction.setEnabled(false);
                        viewAction.setEnabled(false);
                        deleteAction.setEnabled(false);
                    }
                }
            }//valueChanged()
        });

        // The renderer component is reused for every cell, so the alignment and icon are reset
        // before each use; otherwise column 0's type icon would appear in other columns.
        postTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {

            public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                label.setHorizontalAlignment(SwingConstants.LEFT);
                label.setIcon(null);

                int modelColumn = table.convertColumnIndexToModel(column);
                // The row is converted to model order to find the post whose type sets the icon.
                Post post = postModel.getModel(table.convertRowIndexToModel(row));

                switch (modelColumn) {
                    case 0:
                        if (value != null) {
                            Date d = (Date) value;
                            label.setText(Main.getInstance().getDateFormat().format(d));
                        }
                        // "IN" gets the incoming icon; any other type gets the outgoing one.
                        if (post.getType().equals("IN")) {
                            label.setIcon(IconBundle.getSmallIcon(IconType.IN));
                        } else {
                            label.setIcon(IconBundle.getSmallIcon(IconType.OUT));
                        }
                        break;
                }

                return label;
            }//getTableCellRendererComponent()
        });
        // The date column's class is Date, so it is given the same renderer to get the formatted
        // date and the type icon.
        postTable.setDefaultRenderer(Date.class, postTable.getDefaultRenderer(Object.class));
        // Shows how many rows the model holds after inserts or deletes, or nothing when it is
        // empty.
        postModel.addTableModelListener(new TableModelListener() {

            public void tableChanged(TableModelEvent e) {
                if (e.getType() == TableModelEvent.INSERT
                    || e.getType() == TableModelEvent.DELETE) {
                    if (postModel.getRowCount() > 0) {
                        totalLabel.setText(Main.getInstance().translate("FOUND") + ": " + String.valueOf(postModel.getRowCount()));
                    } else {
                        totalLabel.setText(null);
                    }
                }
            }//tableChanged()
        });
        // Starts with column 0 sorted ascending, which FindAction needs because it reads the
        // sorted column.
        postTable.setSortOrder(0, SortOrder.ASCENDING);
        postTable.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                // A double-click opens the read-only view only when exactly one row is selected.
                if (e.getClickCount() == 2 && e.isConsumed() == false) {
                    if (postTable.getSelectedRowCount() == 1) {
                        viewAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                    }
                }
            }//mouseClicked()
        });
        // Enter opens the selected post instead of moving to the next row
        postTable.getActionMap().put("selectNextRowCell", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                // viewAction is enabled only with exactly one row selected, so Enter does nothing
                // otherwise.
                if (viewAction.isEnabled()) {
                    viewAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                }
            }//actionPerformed()
        });
        tablePanel.add(new JScrollPane(postTable), "1,1,f,f");

        // Two legend labels 5 px apart, then push moves the paginator to the right edge.
        JPanel legendPanel = new JPanel(new MigLayout("insets 0", "[]5[]push[]", ""));

        JLabel typeInLabel = new JLabel(
            Main.getInstance().translate("POST_TYPE_IN"),
            IconBundle.getSmallIcon(IconType.IN),
            SwingConstants.LEFT
        );
        legendPanel.add(typeInLabel);

        JLabel typeOutLabel = new JLabel(
            Main.getInstance().translate("POST_TYPE_OUT"),
            IconBundle.getSmallIcon(IconType.OUT),
            SwingConstants.LEFT
        );
        legendPanel.add(typeOutLabel);

        // The page size comes from the "limit" config entry, defaulting to
        // Paginator.DEFAULT_LIMIT; a non-numeric entry makes Integer.valueOf throw
        // NumberFormatException.
        int limit = Integer.valueOf(Main.getInstance().getConfig().getProperty("limit", String.valueOf(Paginator.DEFAULT_LIMIT)));
        paginator = new Paginator(limit);
        // A new limit is saved back to the config before querying again; a page change just
        // queries again.
        paginator.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("limit")) {
                    Main.getInstance().getConfig().setProperty(
                        "limit",
                        String.valueOf(evt.getNewValue())
                    );
                    find();
                } else if (evt.getPropertyName().equals("page")) {
                    find();
                }
            }
        });
        legendPanel.add(paginator);

        tablePanel.add(legendPanel, "1,3,f,f");
        splitPane.setLeftComponent(tablePanel);

        size = new double[][] {
            {5, TableLayout.FILL, 5},
            {5, TableLayout.FILL, 5}
        };
        JPanel commentPanel = new JPanel(new TableLayout(size));
        commentPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")),
            Main.getInstance().translate("POST_COMMENTS")
        ));
        // Minimum height keeps the comments pane at least 100 px tall when the divider is dragged.
        commentPanel.setMinimumSize(new Dimension(0, 100));
        commentPanel.setPreferredSize(new Dimension(0, 150));

        // Comments are shown read-only with word wrapping; they change only through SELECTED_POST.
        commentsArea.setEditable(false);
        commentsArea.setWrapStyleWord(true);
        commentsArea.setLineWrap(true);
        commentPanel.add(new JScrollPane(commentsArea), "1,1,f,f");

        splitPane.setRightComponent(commentPanel);
        borderPanel.add(splitPane, "0,2,f,f");

        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        // Initial action states: insert always on, update, view and delete off until one row is
        // selected, report off until the model has rows.
        insertAction.setEnabled(true);
        this.insertButton = new JButton(insertAction);
        buttonPanel.add(insertButton);
        buttonPanel.add(Box.createHorizontalStrut(5));

        updateAction.setEnabled(false);
        viewAction.setEnabled(false);
        this.updateButton = new JButton(updateAction);
        buttonPanel.add(updateButton);
        buttonPanel.add(Box.createHorizontalStrut(5));

        this.deleteAction.setEnabled(false);
        this.deleteButton = new JButton(deleteAction);
        buttonPanel.add(deleteButton);

        buttonPanel.add(Box.createHorizontalGlue());

        this.reportAction.setEnabled(false);
        JButton reportButton = new JButton(reportAction);
        buttonPanel.add(reportButton);
        buttonPanel.add(Box.createHorizontalStrut(5));

        buttonPanel.add(new JButton(closeAction));

        borderPanel.add(buttonPanel, "0,4,f,f");

        setLayout(new BorderLayout());
        add(borderPanel, BorderLayout.CENTER);
    }//initComponents()

    /**
     * Sets up the frame, builds components, wires close and open handling, then trims buttons to
     * the user's privileges.
     */
    public PostFrame(MainFrame owner) {
        this.owner = owner;

        // The frame does not close by itself; internalFrameClosing routes the close button to
        // closeAction, which disposes it.
        setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        setSize(640, 480);
        setTitle(Main.getInstance().translate("BOOK"));
        setFrameIcon(IconBundle.getSmallIcon(IconType.BOOK));

        // Must run before the privilege checks below, which remove buttons from the panel built
        // here.
        initComponents();

        addInternalFrameListener(new InternalFrameAdapter() {

            @Override
            public void internalFrameClosed(InternalFrameEvent e) {
            }//internalFrameClosed()

            @Override
            public void internalFrameClosing(InternalFrameEvent e) {
                closeAction.actionPerformed(new ActionEvent(PostFrame.this, ActionEvent.ACTION_PERFORMED, null));
            }//internalFrameClosing()

            @Override
            public void internalFrameOpened(InternalFrameEvent e) {
                // The first search runs when the frame is opened.
                find();
            }//internalFrameOpened()
        });

        // Needed for propertyChange to see SELECTED_POST changes from setSelectedPost.
        addPropertyChangeListener(this);

        // Buttons: 0 insert, 1 strut, 2 update, 3 strut, 4 delete
        Employee user = Main.getInstance().getSession().getEmployee();
        // The delete button is removed before anything else so that index 4 still points to it;
        // doing the BOOK_MANAGE removals first would shift the report button to index 4 and remove
        // that instead.
        if (!user.hasPrivilege(Privilege.BOOK_DELETE)) {
            buttonPanel.remove(4);
        }
        // Removing index 0 twice takes out the insert button and then its strut, which moves to
        // index 0 after the first removal.
        if (!user.hasPrivilege(Privilege.BOOK_MANAGE)) {
            buttonPanel.remove(0);
            buttonPanel.remove(0);
            // Without manage rights the former update button runs the read-only view action.
            updateButton.setAction(viewAction);
        }

        // Both pickers start on the current date, so the first search filters on it.
        fromPicker.setDate(new Date());
        toPicker.setDate(fromPicker.getDate());
    }//PostFrame()

    /**
     * Called for every property of this frame, not only SELECTED_POST, so the source and name are
     * checked; the same object as old and new value, both null included, returns early.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getNewValue() == evt.getOldValue()) {
            return;
        }

        if (evt.getSource() == this) {
            if (evt.getPropertyName().equals(SELECTED_POST)) {
                if (evt.getNewValue() != null) {
                    Post post = (Post) evt.getNewValue();
                    commentsArea.setText(post.getComments());
                } else {
                    commentsArea.setText(null);
                }

            }
        }

    }//propertyChange()

    /**
     * Runs a search keeping the paginator's current page, because the frame, not a JButton, is the
     * event source.
     */
    public void find() {
        findAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }//find()
}//class PostFrame
