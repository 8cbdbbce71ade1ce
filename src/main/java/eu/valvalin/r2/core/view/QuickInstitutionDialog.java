/*
 * Lets the user search institutions by free text and an optional type, shows the hits in a
 * sortable table, and hands the chosen one back to the caller. A search runs
 * Institution.quickSelect on a SwingWorker and refills InstitutionTableModel on the event thread,
 * while the worker's state events lock and unlock the dialog through setLocked and the
 * BusyPainterUI layer. The table's selection enables the select and view actions. Selecting fires
 * the INSTITUTION property and the optional ActionListener, then closes through CloseAction, which
 * refuses while the dialog is locked. The action fields are built before the constructor body
 * runs, and initComponents must create the widgets before the constructor fills the type combo.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Institution;
import eu.valvalin.r2.core.model.InstitutionType;
import eu.valvalin.r2.core.view.renderer.NullComboBoxRenderer;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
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
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.SortOrder;

/**
 * Each inner action reads tableModel, table or busyUI, which stay null until initComponents runs
 * from the constructor.
 */
public class QuickInstitutionDialog extends JDialog {

    /**
     * Property name that SelectAction fires with the chosen institution as the new value; owners
     * can listen for it with addPropertyChangeListener.
     */
    public static final String INSTITUTION = "institution";
    /**
     * Action command of the ActionEvent sent to the optional listener; that event's source is the
     * selected institution, not the dialog.
     */
    public static final String COMMAND_SELECT = "SELECT";
    /**
     * Модель таблицы результатов поиска
     *
     */
    private InstitutionTableModel tableModel = null;
    /**
     * таблица результатов поиска
     */
    private JXTable table = null;
    /**
     * UI блокировки
     */
    private BusyPainterUI busyUI = null;
    /**
     * Текстовое поле для ввода параметров поиска
     */
    private JTextField whatField = null;
    /**
     * Индикатор количества найденых организаций
     */
    private JLabel foundLabel = new JLabel("");
    /**
     * Выпадающий список типов организаций
     */
    private JComboBox typeCombo = null;

    /**
     * Обработчик дополнительных действий
     */
    private ActionListener actionListener = null;

    /**
     * Модель таблицы. Данные представлены в виде списка организации.
     *
     */
    private class InstitutionTableModel
            extends
                AbstractTableModel implements PropertyChangeListener {

        /**
         * Fallback captions, used only by the no-argument constructor; initComponents passes
         * translated captions instead.
         */
        private String nameCaption = "name";
        private String typeCaption = "type";
        private String phoneCaption = "phone";
        /**
         * список организаций
         */
        private List<Institution> data = new ArrayList<Institution>();

        /**
         * Основной конструктор
         */
        public InstitutionTableModel() {
            super();
        }

        /**
         * Конструктор модели с переопределением названий колонок
         *
         * @param nameCaption
         *            название колонки наименование организации
         * @param typeCaption
         *            название колонки тип организации
         * @param phoneCaption
         *            название колонки телефон
         */
        public InstitutionTableModel(String nameCaption, String typeCaption,
                String phoneCaption) {
            super();
            this.nameCaption = nameCaption;
            this.typeCaption = typeCaption;
            this.phoneCaption = phoneCaption;
        }

        @Override
        public int getRowCount() {
            return data.size();
        }

        @Override
        public int getColumnCount() {
            // Fixed at three, matching the switch cases below; any other column index yields a
            // null name, class and value.
            return 3;
        }

        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case 0 :
                    return nameCaption;
                case 1 :
                    return typeCaption;
                case 2 :
                    return phoneCaption;
                default :
                    return null;
            }
        }

        /**
         * Column 1 reports InstitutionType so the table looks up its renderer by that class; the
         * other two columns render and sort as strings.
         */
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
                case 0 :
                    return String.class;
                case 1 :
                    return InstitutionType.class;
                case 2 :
                    return String.class;
                default :
                    return null;
            }
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // An index at or past the end of the list yields null instead of an
            // IndexOutOfBoundsException.
            if (rowIndex >= data.size()) {
                return null;
            }
            Institution institution = data.get(rowIndex);
            switch (columnIndex) {
                case 0 :
                    return institution.getName();
                case 1 :
                    return institution.getType();
                case 2 :
                    return institution.getPhone();
                default :
                    return null;
            }
        }

        /**
         * Ввод новой организации
         *
         * @param i
         *            организация для ввода
         */
        public void addInstitution(Institution i) {
            // Registers before adding so that later property changes of this object repaint its
            // row. There is no duplicate check, so adding the same object twice gives two rows.
            // The new row is always last: with two rows present, the list grows to three and only
            // row 2 is announced.
            i.addPropertyChangeListener(this);
            data.add(i);
            int index = data.size() - 1;
            fireTableRowsInserted(index, index);
        }

        /**
         * Получение организации из позиции
         *
         * @param index
         *            позиция
         * @return организация
         */
        public Institution getInstitution(int index) {
            // Same upper-bound guard as getValueAt; callers pass model indices, converted from
            // view indices because the table is sorted.
            if (index >= data.size()) {
                return null;
            }
            return data.get(index);
        }

        /**
         * Получение позиции элемента в списке
         *
         * @param i
         *            организация для поиска
         * @return позиция в списке
         */
        public int indexOf(Institution i) {
            // Goes by Institution.equals, so an equal but separate object finds the same row; -1
            // when it is absent.
            return data.indexOf(i);
        }

        /**
         * Получение внутреннего списка организаций
         *
         * @return список организаций
         */
        public List<Institution> getData() {
            // Returns the live internal list, not a copy; changes made through it fire no table
            // events and skip listener registration.
            return data;
        }

        /**
         * Удаление элемента списка по ссылке на элемент вместе со строкой
         * таблицы
         *
         * @param i
         *            удаляемая организация
         */
        public void removeInstitution(Institution i) {
            // Unregisters before removal so the dropped object no longer triggers row updates; an
            // institution that is not in the list is ignored.
            int index = data.indexOf(i);
            if (index > -1) {
                data.get(index).removePropertyChangeListener(this);
                data.remove(index);
                fireTableRowsDeleted(index, index);
            }
        }

        /**
         * Удаление всех организаций
         */
        public void removeAll() {
            // One DELETE event spans every old row, e.g. three rows fire rows 0 to 2. An empty
            // model fires nothing, so the found label, which reacts only to insert and delete
            // events, keeps its previous text.
            int last = data.size() - 1;
            if (last > -1) {
                for (Institution i : data) {
                    i.removePropertyChangeListener(this);
                }
                data.clear();
                fireTableRowsDeleted(0, last);
            }
        }

        public int size() {
            return data.size();
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Only events from an institution still in the list repaint its row; all other events
            // are ignored.
            if (evt.getSource() instanceof Institution) {
                Institution i = (Institution) evt.getSource();
                int index = data.indexOf(i);
                if (index > -1) {
                    fireTableRowsUpdated(index, index);
                }
            }
        }
    }

    /**
     * Runs the search off the event thread; both the find button and the Enter key in the text
     * field trigger it.
     */
    class FindAction extends AbstractAction {

        public FindAction(String text, ImageIcon icon, String desc,
                Integer mnemonic, KeyStroke keyStroke) {
            // Icon and text go to the superclass; tooltip, mnemonic and accelerator are stored as
            // Action keys, and a null keystroke means no accelerator.
            super(text, icon);
            putValue(SHORT_DESCRIPTION, desc);
            putValue(MNEMONIC_KEY, mnemonic);
            putValue(ACCELERATOR_KEY, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // Each invocation builds a new worker, because a SwingWorker can execute only once.
            SwingWorker<List<Institution>, Void> worker = new SwingWorker<List<Institution>, Void>() {

                @Override
                protected List<Institution> doInBackground() throws Exception {
                    // The search text is trimmed; the selected type may be the null first combo
                    // item, which is passed to quickSelect as is.
                    final List<Institution> result = Institution.quickSelect(
                            whatField.getText().trim(),
                            (InstitutionType) typeCombo.getSelectedItem());
                    // Model changes must happen on the event thread, so the refill is posted
                    // there. invokeAndWait makes the worker wait until the table is repopulated,
                    // so the rows are already shown when DONE arrives. If quickSelect throws, this
                    // block never runs and the old rows remain.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            tableModel.removeAll();
                            // A null or empty result just leaves the table empty after removeAll.
                            if (result != null && result.size() > 0) {
                                for (Institution i : result) {
                                    tableModel.addInstitution(i);
                                }
                            }
                        }
                    });
                    return result;
                }
            };
            // State events are delivered on the event thread, so locking and error display can
            // touch Swing directly.
            worker.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        if (evt.getNewValue()
                                .equals(SwingWorker.StateValue.STARTED)) {
                            // STARTED locks the dialog: the busy layer blocks input, and close,
                            // select and view are disabled.
                            setLocked(true);
                        } else if (evt.getNewValue()
                                .equals(SwingWorker.StateValue.DONE)) {
                            setLocked(false);
                            // get rethrows a failure of doInBackground wrapped in
                            // ExecutionException, which is then shown to the user through Main.
                            try {
                                final List<Institution> result = worker.get();
                            } catch (InterruptedException e) {
                            } catch (ExecutionException ex) {
                                Main.getInstance().showException(
                                        QuickInstitutionDialog.this, ex);
                            } finally {
                                // Removing the listener once the final state has been handled
                                // drops the last link from the finished worker.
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
     * Returns the selected row to the caller and closes the dialog; it is enabled only while one
     * row is selected and the dialog is not locked.
     */
    class SelectAction extends AbstractAction {

        public SelectAction(String text, ImageIcon icon, String desc,
                Integer mnemonic, KeyStroke keyStroke) {
            super(text, icon);
            putValue(SHORT_DESCRIPTION, desc);
            putValue(MNEMONIC_KEY, mnemonic);
            putValue(ACCELERATOR_KEY, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The table is sorted, so the view row is converted to a model row before indexing the
            // list; e.g. if view row 0 shows model row 4, model row 4 is taken.
            Institution institution = tableModel
                    .getInstitution(table.convertRowIndexToModel(table
                            .getSelectedRow()));
            // With null as the old value, PropertyChangeSupport always fires, even if the same
            // institution was chosen before.
            QuickInstitutionDialog.this.firePropertyChange(INSTITUTION, null, institution);
            if (actionListener != null) {
                // The optional listener runs after the property listeners and receives the
                // institution as the event source.
                actionListener.actionPerformed(new ActionEvent(institution,
                        ActionEvent.ACTION_PERFORMED, COMMAND_SELECT));
            }
            // Closing goes through CloseAction so the lock check is applied in one place.
            closeAction.actionPerformed(new ActionEvent(this,
                    ActionEvent.ACTION_PERFORMED, null));
        }
    }

    /**
     * Opens InstitutionDialog for a new institution; whatever that dialog reports back is appended
     * to the current results.
     */
    class AddAction extends AbstractAction {

        public AddAction(String text, ImageIcon icon, String desc,
                Integer mnemonic, KeyStroke keyStroke) {
            super(text, icon);
            putValue(SHORT_DESCRIPTION, desc);
            putValue(MNEMONIC_KEY, mnemonic);
            putValue(ACCELERATOR_KEY, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            InstitutionDialog id = new InstitutionDialog(
                    QuickInstitutionDialog.this, null, true);
            id.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // The new institution becomes the last model row whether or not it matches the
                    // current search; sorting still places it correctly in the view.
                    if (evt.getPropertyName().equals("institution")) {
                        Institution institution = (Institution) evt
                                .getNewValue();
                        tableModel.addInstitution(institution);
                    }
                }
            });
            id.setVisible(true);
        }
    }

    /**
     * Reloads the selected institution in the background, then shows it in InstitutionDialog.
     */
    class ViewAction extends AbstractAction {

        public ViewAction(String text, ImageIcon icon, String desc,
                Integer mnemonic, KeyStroke keyStroke) {
            super(text, icon);
            putValue(SHORT_DESCRIPTION, desc);
            putValue(MNEMONIC_KEY, mnemonic);
            putValue(ACCELERATOR_KEY, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SwingWorker<Institution, Void> worker = new SwingWorker<Institution, Void>() {

                @Override
                protected Institution doInBackground() throws Exception {
                    // Reads the selection when the worker runs; the action is only enabled while
                    // one row is selected.
                    Institution institution = tableModel
                            .getInstitution(table
                                    .convertRowIndexToModel(table
                                            .getSelectedRow()));
                    // refresh runs on the worker thread; a failure surfaces as an
                    // ExecutionException in the DONE handler, and then no dialog is opened.
                    institution.refresh();
                    return institution;
                }
            };
            worker.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        if (evt.getNewValue()
                                .equals(SwingWorker.StateValue.STARTED)) {
                            setLocked(true);
                        } else if (evt.getNewValue()
                                .equals(SwingWorker.StateValue.DONE)) {
                            setLocked(false);
                            try {
                                Institution institution = worker.get();
                                // The dialog opens only after the lock has been released, and on
                                // the event thread.
                                InstitutionDialog id = new InstitutionDialog(
                                        QuickInstitutionDialog.this,
                                        institution, false);
                                id.setVisible(true);
                            } catch (InterruptedException e) {
                            } catch (ExecutionException ex) {
                                Main.getInstance().showException(
                                        QuickInstitutionDialog.this, ex);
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
     * Действие при закрытии окна
     *
     */
    class CloseAction extends MnemonicAction {

        public CloseAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Escape, the window close button and SelectAction all end up here; while a worker
            // holds the lock, the request is dropped, not queued.
            if (!busyUI.isLocked()) {
                QuickInstitutionDialog.this.dispose();
            }
        }
    }

    /**
     * Field initializers run before the constructor body, so these actions exist by the time the
     * constructor registers Escape and initComponents builds the buttons. Empty text makes the
     * buttons icon-only, with the description as the tooltip; VK_W, VK_D and VK_P become
     * mnemonics.
     */
    private FindAction findAction = new FindAction("",
            IconBundle.getSmallIcon(IconType.FIND),
            Main.getInstance().translate("FIND_DESC"), KeyEvent.VK_W, null);
    /**
     * Mnemonic 0 equals KeyEvent.VK_UNDEFINED, so select has no mnemonic.
     */
    private SelectAction selectAction = new SelectAction("",
            IconBundle.getSmallIcon(IconType.SELECT), Main.getInstance()
                    .translate("SELECT_DESC"), 0, null);
    /**
     * Close is the only action with visible text; its Escape binding is added in the constructor
     * rather than here.
     */
    private CloseAction closeAction = new CloseAction(Main.getInstance()
            .translate("CLOSE"), IconBundle.getSmallIcon(IconType.CLOSE), Main
            .getInstance().translate("CLOSE_DESC"), null);
    private AddAction addAction = new AddAction("",
            IconBundle.getSmallIcon(IconType.ADD), Main.getInstance()
                    .translate("ADD_DESC"), KeyEvent.VK_D, null);
    private ViewAction viewAction = new ViewAction("",
            IconBundle.getSmallIcon(IconType.VIEW), Main.getInstance()
                    .translate("VIEW_DESC"), KeyEvent.VK_P, null);

    /**
     * Формирование содержимого диалогового окна
     */
    public void initComponents() {
        // Five-pixel gaps and margin around everything; the busy layer later takes the center and
        // the button row the bottom.
        JPanel contentPanel = new JPanel(new BorderLayout(5, 5));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel mainPanel = new JPanel(new BorderLayout(5, 5));

        // Columns are a margin, the text field stretched to fill, the type combo and the find
        // button at preferred width, and a margin, with five-pixel spacers between them, in one
        // preferred-height row. A constraint such as "1,1,f,c" places a cell in column 1, row 1,
        // filled horizontally and centered vertically.
        JPanel filterPanel = new JPanel(new TableLayout(new double[][]{
                {5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5,
                        TableLayout.PREFERRED, 5},
                {5, TableLayout.PREFERRED, 5}}));
        filterPanel.setBorder(BorderFactory.createLineBorder(UIManager
                .getColor("TaskPane.borderColor")));
        whatField = new JTextField();
        // Enter in the text field runs the search directly; calling actionPerformed this way
        // bypasses the action's enabled state.
        whatField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    findAction.actionPerformed(new ActionEvent(
                            QuickInstitutionDialog.this,
                            ActionEvent.ACTION_PERFORMED, null));
                }
            }
        });
        filterPanel.add(whatField, "1,1,f,c");
        typeCombo = new JComboBox();
        // The null first item means no type filter, and the renderer shows the translated ALLF
        // text for it; the real types are appended later by the constructor.
        typeCombo.addItem(null);
        typeCombo.setRenderer(new NullComboBoxRenderer(Main.getInstance()
                .translate("ALLF")));
        filterPanel.add(typeCombo, "3,1,l,c");
        filterPanel.add(new JButton(findAction), "5,1,l,c");
        // "First" is the BorderLayout page-start constraint, which puts the filter bar above the
        // table.
        mainPanel.add(filterPanel, "First");

        // One stretching column; the rows hold the table, which takes all spare height, and below
        // it the legend line.
        JPanel tablePanel = new JPanel(new TableLayout(new double[][]{
                {5, TableLayout.FILL, 5},
                {5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5}}));
        tablePanel.setBorder(BorderFactory.createLineBorder(UIManager
                .getColor("TaskPane.borderColor")));

        tableModel = new InstitutionTableModel(Main.getInstance().translate(
                "NAME"), Main.getInstance().translate("INSTITUTION_TYPE"),
                Main.getInstance().translate("PHONE"));
        tableModel.addTableModelListener(new TableModelListener() {

            @Override
            public void tableChanged(TableModelEvent e) {
                // Only inserts and deletes change the count, so updates from edited institutions
                // leave the label alone. With three rows and a translated caption T, the label
                // reads "T: 3" in the normal color; with none, it reads "T: 0" in Main.RED_COLOR.
                if (e.getType() == TableModelEvent.INSERT
                        || e.getType() == TableModelEvent.DELETE) {
                    foundLabel.setText(String.format("%1$s: %2$d", Main
                            .getInstance().translate("FOUND"), tableModel
                            .getRowCount()));
                    foundLabel.setForeground(tableModel.getRowCount() > 0
                            ? UIManager.getColor("label.foreground")
                            : Main.RED_COLOR);
                }
            }
        });

        // Colors each whole row by its institution; the view row is converted to a model row
        // because sorting reorders the rows.
        table = new JXTable(tableModel) {

            @Override
            public Component prepareRenderer(TableCellRenderer renderer,
                    int row, int column) {
                Component c = super.prepareRenderer(renderer, row, column);
                Institution i = tableModel.getInstitution(table
                        .convertRowIndexToModel(row));
                if (i.isExecutor()) {
                    c.setForeground(Institution.EXECUTOR_COLOR);
                } else {
                    // Renderer components are reused between cells, so non-executor rows must
                    // reset the color or they would keep the executor color from an earlier cell.
                    c.setForeground(UIManager.getColor("label.foreground"));
                }
                return c;
            }

        };
        // The table is read-only and single-row, and the column control button lets the user show
        // or hide columns.
        table.setEditable(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setColumnControlVisible(true);
        table.setHighlighters(HighlighterFactory.createSimpleStriping());
        table.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {

                    @Override
                    public void valueChanged(ListSelectionEvent e) {
                        // Waits for the selection to settle. With SINGLE_SELECTION the count is 0
                        // or 1, so select and view are enabled exactly when one row is chosen.
                        if (!e.getValueIsAdjusting()) {
                            int count = table.getSelectedRowCount();
                            if (count == 1) {
                                selectAction.setEnabled(true);
                                viewAction.setEnabled(true);
                            } else {
                                selectAction.setEnabled(false);
                                viewAction.setEnabled(false);
                            }
                        }
                    }
                });
        // Initial ascending sort on the name column, which is why every row lookup converts view
        // indices.
        table.setSortOrder(0, SortOrder.ASCENDING);
        tablePanel.add(new JScrollPane(table), "1,1,f,f");

        // The legend explains the executor color with a 14 by 14 swatch on the left, and glue
        // pushes the found count to the right.
        JPanel legendPanel = new JPanel();
        legendPanel.setLayout(new BoxLayout(legendPanel, BoxLayout.LINE_AXIS));
        JLabel executorLabel = new JLabel(Main.getInstance().translate(
                "INSTITUTION_EXECUTOR"),
                Main.getInstance().generateIcon(Institution.EXECUTOR_COLOR, 14,
                        14), JLabel.LEFT);
        legendPanel.add(executorLabel);
        legendPanel.add(Box.createHorizontalGlue());
        legendPanel.add(foundLabel);
        tablePanel.add(legendPanel, "1,3,f,c");

        mainPanel.add(tablePanel, "Center");

        // A wait cursor is shown while locked; the UI is applied through a JXLayer wrapping
        // mainPanel.
        busyUI = new BusyPainterUI();
        busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Only the filter and the table sit inside the lock layer; the button row stays outside,
        // which is why setLocked disables the close, select and view actions itself.
        JXLayer<JComponent> layer = new JXLayer<JComponent>(mainPanel);
        layer.setUI(busyUI);

        contentPanel.add(layer, "Center");

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        // Start disabled because nothing is selected yet; the selection listener and setLocked
        // enable them later.
        selectAction.setEnabled(false);
        buttonPanel.add(new JButton(selectAction));
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(new JButton(addAction));
        buttonPanel.add(Box.createHorizontalStrut(5));
        viewAction.setEnabled(false);
        buttonPanel.add(new JButton(viewAction));

        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(new JButton(closeAction));

        contentPanel.add(buttonPanel, "Last");

        setLayout(new BorderLayout());
        add(contentPanel, "Center");
    }

    /**
     * Основной конструктор
     *
     * @param owner
     *            владелец диалогового окна
     * @param actionListener
     *            обработчик дополнительных действий по выбору организации
     */
    public QuickInstitutionDialog(Window owner, ActionListener actionListener) {
        // The centering below reads the owner's bounds, so the owner must not be null.
        super(owner);
        this.actionListener = actionListener;
        // While shown, the dialog blocks input to the application's other windows.
        this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // The close button does nothing on its own; windowClosing forwards to CloseAction, so the
        // dialog cannot be closed during a running search.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        Dimension dim = new Dimension(512, 384);
        // Centers the 512 by 384 dialog on its owner; e.g. an owner at x 100 that is 1024 wide
        // gives x = 100 + (1024 - 512) / 2 = 356. A smaller owner gives a negative offset, so the
        // dialog extends to the left of and above it.
        setLocation(getOwner().getBounds().x
                + (getOwner().getSize().width - dim.width) / 2, getOwner()
                .getBounds().y
                + (getOwner().getSize().height - dim.height) / 2);
        setSize(dim);
        KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Escape anywhere in the dialog runs CloseAction, which honours the same lock.
        getRootPane().registerKeyboardAction(closeAction, closeKeyStroke,
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        setTitle(Main.getInstance().translate("DIALOG_INSTITUTION_SELECT"));
        setIconImage(IconBundle.getSmallIcon(IconType.SELECT).getImage());
        // Must run before the type loading below, which fills the typeCombo created here, and
        // before any setLocked call, which needs busyUI and table.
        initComponents();

        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                closeAction.actionPerformed(new ActionEvent(
                        QuickInstitutionDialog.this,
                        ActionEvent.ACTION_PERFORMED, null));
            }

            @Override
            public void windowOpened(WindowEvent e) {
            }
        });
        // Types are appended after the null "all" item in the order selectAll returns them; if
        // loading fails, the combo keeps only that item and the dialog still opens.
        try {
            List<InstitutionType> types = InstitutionType.selectAll();
            if (types != null && types.size() > 0) {
                for (InstitutionType it : types) {
                    typeCombo.addItem(it);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Конструктор
     *
     * @param owner
     *            владелец диалогового окна
     */
    public QuickInstitutionDialog(Window owner) {
        // Without an action listener, callers get the choice only through the INSTITUTION property
        // change.
        this(owner, null);
    }

    /**
     * Блокировка окна на время длительных вычислений
     *
     * @param locked
     *            если true то окно блокируется
     */
    public void setLocked(boolean locked) {
        // Select and view need a selected row as well as no lock, so unlocking restores them only
        // if a row is still selected.
        busyUI.setLocked(locked);
        selectAction.setEnabled(table.getSelectedRow() > -1 && !locked);
        viewAction.setEnabled(table.getSelectedRow() > -1 && !locked);
        closeAction.setEnabled(!locked);
    }

    /**
     * Определение блокировки окна
     *
     * @return true если блокировка активна
     */
    public boolean isLocked() {
        // Reports the layer's own flag, the same one CloseAction checks before disposing.
        return busyUI.isLocked();
    }

}
