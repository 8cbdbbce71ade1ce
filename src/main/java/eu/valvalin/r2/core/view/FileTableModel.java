/*
 * Keeps an ordered list of FileM objects as the rows of a table. The model adds itself as a
 * listener to each file that is added and removes itself on removeFile and clear. propertyChange
 * turns a file's change into an update event for that file's row. The row index is the list index.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.core.model.FileM;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Three-column model of a document's files (name, extension, size). It listens to each added
 * file and repaints that row when the file changes.
 */
public class FileTableModel extends AbstractTableModel implements PropertyChangeListener {

    private String nameCaption = "name";
    private String extCaption = "ext";
    private String sizeCaption = "size";

    /**
     * Rows keep insertion order, so row n is the n-th file added that is still present.
     */
    private List<FileM> data = new ArrayList<FileM>();

    public FileTableModel(String nameCaption, String extCaption, String sizeCaption) {
        this.nameCaption = nameCaption;
        this.extCaption = extCaption;
        this.sizeCaption = sizeCaption;
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public int getColumnCount() {
        // Fixed at three, matching cases 0 to 2 of getColumnName and getValueAt.
        return 3;
    }

    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return nameCaption;
            case 1:
                return extCaption;
            case 2:
                return sizeCaption;
            default:
                return null;
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Reporting Long for the size lets a JTable pick its number renderer and compare sizes as
        // numbers rather than as text.
        return columnIndex == 2 ? Long.class : String.class;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        FileM f = data.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return f.getName();
            case 1:
                return f.getExt();
            case 2:
                return f.getSize();
            default:
                return null;
        }
    }

    public void addFile(FileM f) {
        f.addPropertyChangeListener(this);
        data.add(f);
        // A new file always becomes the last row; for example, the third file added gets row 2.
        int index = data.size() - 1;
        fireTableRowsInserted(index, index);
    }

    public FileM getFile(int index) {
        return data.get(index);
    }

    public void removeFile(FileM f) {
        // indexOf uses equals and finds the first match; a file not in the list is ignored and no
        // event fires.
        int index = data.indexOf(f);
        if (index > -1) {
            // The listener is detached so that a removed file can no longer fire row updates.
            data.get(index).removePropertyChangeListener(this);
            data.remove(index);
            fireTableRowsDeleted(index, index);
        }
    }

    public void clear() {
        // An empty list fires nothing, since a range of (0,-1) would be meaningless.
        if (data.size() > 0) {
            for (FileM f : data) {
                f.removePropertyChangeListener(this);
            }
            // The last index must be taken before the list is cleared, since the size is 0
            // afterwards; four files give one delete event for rows 0 to 3.
            int last = data.size() - 1;
            data.clear();
            fireTableRowsDeleted(0, last);
        }
    }

    public int size() {
        return data.size();
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // The event source must be the FileM itself; events from files no longer in the list find
        // no row and are ignored.
        int index = data.indexOf(evt.getSource());
        if (index > -1) {
            fireTableRowsUpdated(index, index);
        }
    }
}
