/*
 * Shows a modeless dialog that lists the documents of one case so the user can pick one, add a new
 * one or reload the list. Opening the window starts a background load through RefreshAction, which
 * locks the busy layer while it runs and fills the table when it finishes. Select reads the one
 * selected row, fires the inherited select-started and select-done events with that document, and
 * then closes through CloseAction. Add opens a DocumentDialog and inserts the document it reports,
 * and CloseAction refuses to dispose while a load is running. initComponents must run before any
 * action fires, because the actions use busyUI, tableModel and table.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Case;
import eu.valvalin.r2.core.model.Document;
import eu.valvalin.r2.core.model.Phase;
import eu.valvalin.r2.core.model.exception.ModelException;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.SortOrder;

public class DocumentSelectDialog extends OperationDialog {

    /**
     * The case whose documents are loaded and which is handed to new document dialogs.
     */
    private Case caze = null;
    private Phase phase = null;

    private static Log log = LogFactory.getLog(DocumentSelectDialog.class);

    /**
     * Locked for the whole time a reload runs; CloseAction checks it, so the window cannot be
     * disposed in the middle of a load.
     */
    private BusyPainterUI busyUI = null;

    private JPanel buttonPanel = null;
    private ModelTableModel<Document> tableModel = null;
    private JXTable table = null;

    private class AddAction extends MnemonicAction {

        public AddAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            // The listener below reacts only to the "document" property, which carries the
            // document that was created.
            DocumentDialog dd = new DocumentDialog(getOwner(), caze, null, false);
            dd.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("document")) {
                        Document doc = (Document) evt.getNewValue();
                        tableModel.addRow(doc);
                        // The table is sorted, so a row appended at the end of the model can be
                        // shown anywhere; the model index is converted to a view index before
                        // selecting. For example, model row 5 may be shown at view row 0.
                        int index = table.convertRowIndexToView(tableModel.getIndex(doc));
                        // Selecting the new row also enables Select, through the selection
                        // listener set up in initComponents.
                        table.setRowSelectionInterval(index, index);
                    }
                }
            });
            dd.setVisible(true);
        }
    }

    private class SelectAction extends MnemonicAction {

        public SelectAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            // getSelectedRow gives a view index, which must be mapped back to the model. Select is
            // only enabled when exactly one row is selected, so the index is valid here.
            Document doc = tableModel.getModel(table.convertRowIndexToModel(table.getSelectedRow()));
            fireSelectStartedEvent();
            fireSelectDoneEvent(doc);
            // Closing goes through closeAction rather than dispose, so the busy check also applies
            // here.
            closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        }
    }

    private class RefreshAction extends MnemonicAction {

        public RefreshAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(final ActionEvent e) {

            SwingWorker<List<Document>, Void> worker = new SwingWorker<List<Document>, Void>() {
                @Override
                protected List<Document> doInBackground() throws Exception {
                    // Runs off the event thread; the state listener below handles the result back
                    // on the event thread.
                    return Document.selectByCase(caze);
                }
            };
            worker.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        SwingWorker worker = (SwingWorker) evt.getSource();
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            // While locked, the layer shows the wait cursor over the whole dialog.
                            busyUI.setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            // Unlocking comes before get(), so the dialog becomes usable again
                            // even when the load failed.
                            busyUI.setLocked(false);
                            try {
                                // get() rethrows any failure of the background load wrapped in
                                // another exception, which is why the handler below looks at the
                                // cause.
                                List<Document> result = (List) worker.get();
                                // The old rows are replaced completely; a null result leaves the
                                // table empty.
                                tableModel.removeAll();
                                if (result != null) {
                                    for (Document doc : result) {
                                        tableModel.addRow(doc);
                                    }
                                }

                                // a document passed as the action's source is selected after the reload
                                if (e.getSource() instanceof Document) {
                                    Document doc = (Document) e.getSource();
                                    int modelIndex = tableModel.getIndex(doc);
                                    // The document may no longer belong to the case, in which case
                                    // it is not found and no row is selected.
                                    if (modelIndex > -1) {
                                        int index = table.convertRowIndexToView(modelIndex);
                                        table.setRowSelectionInterval(index, index);
                                    }
                                }
                            } catch (Exception ex) {
                                String msg = null;
                                // A ModelException message is treated as a translation key. The
                                // key "UNKNOWN_MSG" additionally shows the message of the
                                // underlying cause.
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
                                JOptionPane.showMessageDialog(getOwner(), msg,
                                        Main.getInstance().translate("ERROR_TITLE"),
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }
                }
            });
            worker.execute();
        }
    }

    private class CloseAction extends MnemonicAction {

        public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            // Both the Close button and the window's close box end up here, so neither can close
            // the dialog while a load runs.
            if (!busyUI.isLocked()) {
                dispose();
            }
        }
    }

    /**
     * These fields are set before the constructor body runs, so they already exist when
     * initComponents builds the buttons.
     */
    SelectAction selectAction = new SelectAction(Main.getInstance().translate("SELECT"),
            IconBundle.getSmallIcon(IconType.SELECT),
            Main.getInstance().translate("SELECT_DESC"),
            null);
    AddAction addAction = new AddAction(Main.getInstance().translate("ADD"),
            IconBundle.getSmallIcon(IconType.ADD),
            Main.getInstance().translate("DOCUMENT_ADD_DESC"),
            null);
    /**
     * Empty text, so the Refresh button shows only its icon.
     */
    RefreshAction refreshAction = new RefreshAction("",
            IconBundle.getSmallIcon(IconType.REFRESH),
            Main.getInstance().translate("DOCUMENT_REFRESH_DESC"),
            null);
    CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"),
            IconBundle.getSmallIcon(IconType.CLOSE),
            Main.getInstance().translate("CLOSE_DESC"),
            null);

    public void initComponents() {
        // In TableLayout, -1 fills the remaining space and -2 takes the preferred size: the table
        // area stretches, then a 5-pixel gap, then a button row of preferred height.
        JPanel borderPanel = new JPanel(new TableLayout(new double[][]{{-1}, {-1, 5, -2}}));
        borderPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel tablePanel = new JPanel(new TableLayout(new double[][]{{5, -1, 5}, {5, -1, 5, -2, 5}}));
        tablePanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));

        // Pairs the document properties title, number and date with their translated column
        // captions.
        tableModel = new ModelTableModel<Document>(new Object[][]{
                    {"title", "number", "date"},
                    {
                        Main.getInstance().translate("DOCUMENT_TITLE"),
                        Main.getInstance().translate("DOCUMENT_NUMBER"),
                        Main.getInstance().translate("DOCUMENT_DATE")
                    }
                });
        table = new JXTable(tableModel);
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                // One label instance is reused for every cell. Columns that should not have an
                // icon must clear it, or the icon from the title column would stay on them.
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value,
                        isSelected, hasFocus, row, column);

                // row and column are view positions; they are converted because the table is
                // sorted and its columns can be rearranged through the column control.
                Document document = tableModel.getModel(table.convertRowIndexToModel(row));
                int modelColumn = table.convertColumnIndexToModel(column);
                switch (modelColumn) {
                    case 0:
                        // The type "IN" gets the incoming icon and every other type gets the
                        // outgoing one; the legend below the table explains the two icons.
                        if (document.getType().equals("IN")) {
                            label.setIcon(IconBundle.getSmallIcon(IconType.IN));
                        } else {
                            label.setIcon(IconBundle.getSmallIcon(IconType.OUT));
                        }
                        break;
                    case 2:
                        if (value != null) {
                            // Dates are shown in the application's date format; a null date keeps
                            // the text set by the default renderer.
                            label.setText(Main.getInstance().getDateFormat().format((Date) value));
                        }
                    default:
                        label.setIcon(null);
                        break;
                }
                return label;
            }
        });
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    // Several rows can be selected, but Select only makes sense for exactly one
                    // row.
                    if (table.getSelectedRowCount() == 1) {
                        selectAction.setEnabled(true);
                    } else {
                        selectAction.setEnabled(false);
                    }
                }
            }
        });
        table.setEditable(false);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setColumnControlVisible(true);
        table.setHighlighters(new Highlighter[]{HighlighterFactory.createSimpleStriping()});
        // The initial order is by the title column, descending.
        table.setSortOrder(0, SortOrder.DESCENDING);
        tablePanel.add(new JScrollPane(table), "1,1,f,f");

        JPanel legendPanel = new JPanel();
        legendPanel.setLayout(new BoxLayout(legendPanel, BoxLayout.X_AXIS));
        JLabel inLabel = new JLabel(Main.getInstance().translate("DOCUMENT_TYPE_IN"),
                IconBundle.getSmallIcon(IconType.IN),
                SwingConstants.LEFT);
        legendPanel.add(inLabel);
        legendPanel.add(Box.createHorizontalStrut(5));
        JLabel outLabel = new JLabel(Main.getInstance().translate("DOCUMENT_TYPE_OUT"),
                IconBundle.getSmallIcon(IconType.OUT),
                SwingConstants.LEFT);
        legendPanel.add(outLabel);
        legendPanel.add(Box.createHorizontalGlue());
        tablePanel.add(legendPanel, "1,3,f,c");

        borderPanel.add(tablePanel, "0,0,f,f");

        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        // Disabled until the selection listener sees exactly one selected row.
        selectAction.setEnabled(false);
        buttonPanel.add(new JButton(selectAction));
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(new JButton(addAction));
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(new JButton(refreshAction));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(new JButton(closeAction));
        borderPanel.add(buttonPanel, "0,2,f,f");

        busyUI = new BusyPainterUI();
        busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // The layer wraps the whole content, so locking it blocks both the table and the buttons.
        JXLayer<JComponent> layer = new JXLayer<JComponent>(borderPanel);
        layer.setUI(busyUI);

        setLayout(new java.awt.BorderLayout());
        add(layer, java.awt.BorderLayout.CENTER);
    }

    public DocumentSelectDialog(Window owner, Case caze, final Document doc) {
        super(owner);
        this.caze = caze;
        setModalityType(Dialog.ModalityType.MODELESS);
        // Closing is handled only by the windowClosing handler below, which goes through
        // closeAction and its busy check.
        setDefaultCloseOperation(javax.swing.JFrame.DO_NOTHING_ON_CLOSE);
        // The dialog is centred on its owner. For example, an owner of 1024x768 at (0,0) places
        // the 512x384 dialog at (256,192).
        Dimension dim = new Dimension(512, 384);
        setLocation(owner.getBounds().x + (owner.getSize().width - dim.width) / 2,
                owner.getBounds().y + (owner.getSize().height - dim.height) / 2);
        setSize(dim);
        setIconImage(IconBundle.getSmallIcon(IconType.TEMPLATE).getImage());
        initComponents();
        setTitle(Main.getInstance().translate("DIALOG_DOCUMENT_SELECT"));
        addWindowListener(new java.awt.event.WindowAdapter() {

            public void windowClosing(java.awt.event.WindowEvent e) {
                closeAction.actionPerformed(new ActionEvent(DocumentSelectDialog.this, ActionEvent.ACTION_PERFORMED, null));
            }

            public void windowOpened(java.awt.event.WindowEvent e) {
                // The first load starts when the window opens. The given document becomes the
                // event source so the refresh selects it; without one, the source is the adapter,
                // which is not a Document, so nothing gets selected.
                Object source = doc == null ? this : doc;
                refreshAction.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, null));
            }
        });
    }
}
