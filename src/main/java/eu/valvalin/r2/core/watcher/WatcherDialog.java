/*
 * Shows the watched files in a table with a tick box, the file and its last-modified time, and
 * lets the user stop watching the ticked files. The table model is filled from the watcher's
 * records when the dialog is built. After that it follows the watcher's indexed RECORDS events: a
 * new value adds or refreshes a row, and a null new value with an old value removes one. Stop
 * removes each ticked file through the FileWatcher, whose events then delete the rows. A model
 * listener keeps Stop enabled only while some row is ticked, and closing the modeless dialog only
 * hides it.
 */
package eu.valvalin.r2.core.watcher;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.view.MnemonicAction;
import eu.valvalin.r2.core.view.renderer.DateTableRenderer;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.IndexedPropertyChangeEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class WatcherDialog extends JDialog implements PropertyChangeListener {

    private FileWatcher watcher = null;
    private FileTableModel fileTableModel = null;
    private JTable fileTable = null;

    /**
     * Each row is a Map with the keys "selected" (Boolean), "file" (File) and "modified_at"
     * (Date). Rows are matched to records by file equality, not by record.
     */
    private class FileTableModel extends AbstractTableModel {

        /**
         * Empty caption for the tick box column. JTable.getColumn looks columns up by this header
         * value, which is how initComponents finds column 0.
         */
        private String selectedCaption = "";
        private String fileCaption = Main.getInstance().translate("FILE");
        private String modifiedAtCaption = Main.getInstance().translate("MODIFIED_AT");

        protected List<Map> data = new ArrayList<>();

        public FileTableModel() {
        }

        @Override
        public int getRowCount() {
            return data.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return selectedCaption;
                case 1:
                    return fileCaption;
                case 2:
                    return modifiedAtCaption;
            }
            return null;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the tick box can be edited.
            if (columnIndex == 0) {
                return true;
            }
            return false;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Boolean makes JTable render and edit column 0 as a check box, and Date lets the
            // custom renderer format column 2.
            switch (columnIndex) {
                case 0:
                    return Boolean.class;
                case 2:
                    return Date.class;
                default:
                    return String.class;
            }
        }

        /**
         * Adding a file already shown refreshes that row instead of duplicating it; otherwise a
         * new unticked row is appended.
         */
        public void add(FileWatcher.Record record) {
            int index = indexOfFile(record.getFile());
            if (index > -1) {
                Map map = data.get(index);
                // The time is read from the file system when the event arrives, not taken from the
                // record.
                map.put("modified_at", new Date(record.getFile().lastModified()));
                fireTableRowsUpdated(index, index);
            } else {
                int first = data.size();
                Map map = new HashMap();
                map.put("selected", false);
                map.put("file", record.getFile());
                map.put("modified_at", new Date(record.getFile().lastModified()));
                data.add(map);
                int last = data.size() - 1;
                fireTableRowsInserted(first, last);
            }
        }

        public void remove(FileWatcher.Record record) {
            boolean found = false;
            int i = 0;
            while (!found && i < data.size()) {
                Map map = data.get(i);
                File f = (File) map.get("file");
                found = f.equals(record.getFile());
                i++;
            }
            if (found) {
                // The loop increments i past the match, so --i steps back: a match in row 2 leaves
                // i at 3 and removes row 2. A file with no row is ignored.
                data.remove(--i);
                fireTableRowsDeleted(i, i);
            }
        }

        public void fill(List<FileWatcher.Record> records) {
            // Appends one row per record after any existing rows. With an empty model and an empty
            // list, first is 0 and last is -1, so no event is fired.
            int first = data.size();
            Iterator<FileWatcher.Record> it = records.iterator();
            while (it.hasNext()) {
                FileWatcher.Record record = it.next();
                Map map = new HashMap();
                map.put("selected", false);
                map.put("file", record.getFile());
                map.put("modified_at", new Date(record.getFile().lastModified()));
                data.add(map);
            }
            int last = data.size() - 1;
            if (last >= first) {
                fireTableRowsInserted(first, last);
            }
        }

        public int indexOfFile(File f) {
            boolean found = false;
            int i = 0;
            while (!found && i < data.size()) {
                Map map = data.get(i);
                // Same scan as remove: returns the first row whose file equals f, or -1.
                found = ((File) map.get("file")).equals(f);
                i++;
            }
            if (found) {
                i--;
                return i;
            } else {
                return -1;
            }
        }

        public Map getRow(int rowIndex) {
            return data.get(rowIndex);
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            Map map = data.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return map.get("selected");
                case 1:
                    return map.get("file");
                case 2:
                    return map.get("modified_at");
            }
            return null;
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            Map map = data.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    map.put("selected", value);
                    break;
                case 1:
                    map.put("file", value);
                    break;
                case 2:
                    map.put("modified_at", value);
                    break;
            }
            // Fires even for the tick box, so the model listener recounts the selection and
            // enables or disables Stop after each click.
            fireTableRowsUpdated(rowIndex, rowIndex);
        }

        public List<File> getSelectedFiles() {
            List<File> files = new ArrayList<>();
            Iterator<Map> it = data.iterator();
            while (it.hasNext()) {
                Map map = it.next();
                // Rows are created with "selected" set to false, so there is always a value to
                // compare against Boolean true.
                if (map.get("selected").equals(true)) {
                    files.add((File) map.get("file"));
                }
            }
            return files;
        }

        public int getSelectionSize() {
            int count = 0;
            Iterator<Map> it = data.iterator();
            while (it.hasNext()) {
                Map map = it.next();
                if (map.get("selected").equals(true)) {
                    count++;
                }
            }
            return count;
        }

    }

    private class CloseAction extends MnemonicAction {

        public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);

        }

        @Override
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
        }

    }

    private class StopAction extends MnemonicAction {

        public StopAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);

        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Works on the list returned by getSelectedFiles, not on data, since each removeFile
            // fires an event that deletes a row from data during this loop.
            List<File> selectedFiles = fileTableModel.getSelectedFiles();
            if (!selectedFiles.isEmpty()) {
                Iterator<File> it = selectedFiles.iterator();
                while (it.hasNext()) {
                    File f = it.next();
                    // Removing the last watched file makes the watcher uninstall, which disposes
                    // this dialog.
                    watcher.removeFile(f);
                }
            }
        }

    }

    StopAction stopAction = new StopAction(Main.getInstance().translate("CANCEL_WATCH"), IconBundle.getSmallIcon(IconType.STOP), Main.getInstance().translate("STOP_WATCH"), null);
    CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"), IconBundle.getSmallIcon(IconType.CLOSE), Main.getInstance().translate("CLOSE_DESC"), null);

    public void initComponents() {
        setLayout(new BorderLayout(5, 5));

        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));

        fileTableModel = new FileTableModel();
        fileTableModel.addTableModelListener(new TableModelListener() {

            @Override
            public void tableChanged(TableModelEvent e) {
                // Recomputed on every model change, including inserts and deletes, so Stop is off
                // whenever no row is ticked.
                stopAction.setEnabled(fileTableModel.getSelectionSize() > 0);
            }

        });
        fileTable = new JTable(fileTableModel);
        // The Date column gets a renderer that uses the application's timestamp format.
        fileTable.getColumn(fileTableModel.getColumnName(2)).setCellRenderer(new DateTableRenderer(Main.getInstance().getTimestampFormat()));
        TableColumn tc = fileTable.getColumn(fileTableModel.getColumnName(0));
        // Keeps the tick box column narrow and fixed in width.
        tc.setMaxWidth(30);
        tc.setResizable(false);

        // make transparent
        fileTable.setOpaque(false);

        // add scrollbar
        contentPanel.add(new JScrollPane(fileTable), BorderLayout.CENTER);

        add(contentPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

        buttonPanel.add(Box.createHorizontalGlue());
        // Starts disabled because new rows are unticked.
        stopAction.setEnabled(false);
        buttonPanel.add(new JButton(stopAction));
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(new JButton(closeAction));

        add(buttonPanel, BorderLayout.SOUTH);
    }

    public WatcherDialog(Window owner, FileWatcher watcher) {
        super(owner);

        this.watcher = watcher;

        setTitle(Main.getInstance().translate("FILES_WATCHED"));

        setModalityType(Dialog.ModalityType.MODELESS);
        // Closing only hides the dialog, so FileWatcher can keep reusing the same instance;
        // FileWatcher.uninstall disposes it.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        // get center of owner
        Dimension dim = new Dimension(480, 280);
        // Same centering as the confirmation dialog; the owner must be non-null.
        setLocation((getOwner().getBounds().x + (getOwner().getSize().width - dim.width) / 2), getOwner().getBounds().y + (getOwner().getSize().height - dim.height) / 2);
        // set sizes
        setSize(dim);

        KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Escape runs closeAction, which hides the dialog.
        getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        initComponents();

        // Rows for the existing records are loaded before the listener is added, so later RECORDS
        // events update a table that already holds the current files.
        if (watcher != null) {
            fileTableModel.fill(watcher.getRecords());
            watcher.addPropertyChangeListener(this);

        }

    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == watcher) {
            if (evt.getPropertyName().equals(FileWatcher.RECORDS)) {
                // Only indexed events are handled, and FileWatcher fires RECORDS changes only in
                // indexed form.
                if (evt instanceof IndexedPropertyChangeEvent) {
                    IndexedPropertyChangeEvent ipce = (IndexedPropertyChangeEvent) evt;
                    // An event with both values null changes nothing.
                    if (evt.getNewValue() == null) {
                        if (evt.getOldValue() != null) {
                            fileTableModel.remove((FileWatcher.Record) evt.getOldValue());
                        }
                    } else {
                        fileTableModel.add((FileWatcher.Record) evt.getNewValue());
                    }
                }
            }
        }
    }

}
