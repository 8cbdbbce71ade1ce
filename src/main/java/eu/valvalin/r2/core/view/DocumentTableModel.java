/*
 * A three-column table model of title, number and date over a list of documents that keeps the
 * table in step with changes to them. Adding a document registers the model as a property-change
 * listener on it. Any change a document reports then fires a row update for its current row.
 * Removing a document, or clearing the list, unregisters the listener, so dropped documents no
 * longer affect the table.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.core.model.Document;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class DocumentTableModel extends AbstractTableModel implements PropertyChangeListener {

    private String titleCaption = "title";
    private String numberCaption = "number";
    private String dateCaption = "date";

    private List<Document> data = new ArrayList<Document>();

    public DocumentTableModel() {}

    public DocumentTableModel(String titleCaption, String numberCaption, String dateCaption) {
        super();
        this.titleCaption = titleCaption;
        this.numberCaption = numberCaption;
        this.dateCaption = dateCaption;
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
                return titleCaption;
            case 1:
                return numberCaption;
            case 2:
                return dateCaption;
            default:
                return null;
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return String.class;
            case 1:
                // The number column reports Integer, which JTable uses to choose how the values
                // are sorted and rendered.
                return Integer.class;
            case 2:
                return Date.class;
            default:
                return null;
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Rows past the end of the list give null instead of throwing.
        if (rowIndex >= data.size()) {
            return null;
        }
        Document d = data.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return d.getTitle();
            case 1:
                return d.getNumber();
            case 2:
                return d.getDate();
            default:
                return null;
        }
    }

    public void addDocument(Document d) {
        d.addPropertyChangeListener(this);
        data.add(d);

        // The new document was appended, so its row is the last one.
        int index = data.size() - 1;
        fireTableRowsInserted(index, index);
    }

    public Document getDocument(int index) {
        if (index >= data.size()) {
            return null;
        }
        return data.get(index);
    }

    public int indexOf(Document d) {
        return data.indexOf(d);
    }

    /**
     * This is the backing list itself, so changes made through it fire no table events and do not
     * add or remove listeners.
     */
    public List<Document> getData() {
        return data;
    }

    public void removeDocument(Document d) {
        // Only the first equal entry is removed; a document that is not in the list changes
        // nothing and fires no event.
        int index = data.indexOf(d);
        if (index > -1) {
            data.get(index).removePropertyChangeListener(this);
            data.remove(index);
            fireTableRowsDeleted(index, index);
        }
    }

    public void clear() {
        if (data.size() > 0) {
            // The last index is taken before clearing, so a single deletion event covers every old
            // row. For example, four rows give the range 0 to 3.
            int last = data.size() - 1;
            for (Document d : data) {
                d.removePropertyChangeListener(this);
            }
            data.clear();
            fireTableRowsDeleted(0, last);
        }
    }

    public int size() {
        return data.size();
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() instanceof Document) {
            Document d = (Document) evt.getSource();
            // The row is looked up on each change, so the index stays right after earlier rows
            // have been removed.
            int index = data.indexOf(d);
            if (index > -1) {
                fireTableRowsUpdated(index, index);
            }
        }
    }
}
