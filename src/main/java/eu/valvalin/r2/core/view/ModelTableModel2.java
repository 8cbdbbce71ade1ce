/*
 * Keeps an ordered list of Model objects as the rows of a Swing table. It subscribes this table to
 * each row's property changes while the row is held and unsubscribes when the row leaves. Every
 * list change fires the matching row insert, delete or update event so attached views stay in
 * step. Subclasses supply the columns and the property-change handling.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.core.model.Model;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public abstract class ModelTableModel2<T extends Model> extends AbstractTableModel 
        implements PropertyChangeListener {

    protected List<T> data = null;

    public ModelTableModel2() {
        this.data = new ArrayList<>();
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    public List<T> getData() {
        return this.data;
    }
    
    /**
     * Appends at the end, so the new row's index is the new size minus one and exactly one row is
     * reported.
     */
    public void add(T model) {
        model.addPropertyChangeListener(this);
        data.add(model);
        int index = data.size() - 1;
        fireTableRowsInserted(index, index);
    }

    /**
     * Reports the whole batch as one inserted range, e.g. 3 rows plus 2 models reports rows 3 to
     * 4; an empty list is skipped, since first would exceed last.
     */
    public void addMany(List<T> models) {
        if (models.size() > 0) {
            int first = data.size();
            for (T model : models) {
                model.addPropertyChangeListener(this);
                data.add(model);
            }
            int last = data.size() - 1;
            fireTableRowsInserted(first, last);
        }
    }

    public void remove(T model) {
        // Uses equals through indexOf, so the first equal row is removed and a model not held is
        // ignored.
        int index = data.indexOf(model);
        if (index > -1) {
            data.get(index).removePropertyChangeListener(this);
            data.remove(index);
            fireTableRowsDeleted(index, index);
        }
    }

    /**
     * Removes from the last row backwards, firing one deletion per row, so every reported index is
     * still that row's current position.
     */
    public void clear() {
        while (data.size() > 0) {
            int index = data.size() - 1;
            T model = data.get(index);
            model.removePropertyChangeListener(this);
            data.remove(index);
            fireTableRowsDeleted(index, index);                
        }
    }

    public int getIndex(T model) {
        return data.indexOf(model);
    }

    public T getModel(int index) {
        return data.get(index);
    }

    public boolean contains(T model) {
        return data.contains(model);
    }

    public void update(T model) {
        int index = data.indexOf(model);
        if (index > -1) {
            fireTableRowsUpdated(index, index);
        }
    }

    public String getJdbcColumnName(int index) {
        return null;
    }

}
