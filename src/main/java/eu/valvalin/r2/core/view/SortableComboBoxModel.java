/*
 * Keeps combo box entries in a sorted Vector along with a selected item, and fires list events for
 * each insert, removal and selection change. Additions go through a binary search with
 * BasicComparator, so an entry that search finds is not added again. update(List) brings the model
 * in line with a new list: it removes stale entries first, then inserts missing ones at their
 * sorted places.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.core.model.BasicComparator;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.MutableComboBoxModel;

public class SortableComboBoxModel extends AbstractListModel
        implements MutableComboBoxModel, Serializable {
    private Vector data = null;
    private Object selected = null;

    public SortableComboBoxModel() {
        data = new Vector();
    }

    /**
     * Keeps the given Vector itself and sorts it in natural order, so its elements must be
     * Comparable. The first element, if there is one, becomes the selection without any event.
     */
    public SortableComboBoxModel(Vector data) {
        this.data = data;
        Collections.sort(this.data);
        if (this.data.size() > 0) {
            this.selected = this.data.get(0);
        }
    }

    public void update(List data) {
        // Walks backwards so that each removal only shifts entries already checked. Null entries
        // are never removed here.
        for (int i = this.data.size() - 1; i >= 0; i--) {
            Object current = this.data.get(i);

            if (current != null && !data.contains(current)) {
                removeElement(current);
            }
        }

        int index = 0;
        Iterator iter = data.iterator();
        while (iter.hasNext()) {
            Object current = iter.next();
            index = Collections.binarySearch(this.data, current, new BasicComparator());

            // binarySearch returns -(insertion point) - 1 for a missing entry, so an index of -3
            // inserts at position 2.
            if (index < 0) {
                insertElementAt(current, -index - 1);
            }
        }
    }

    @Override
    public int getSize() {
        return data.size();
    }

    @Override
    public Object getElementAt(int index) {
        return data.get(index);
    }

    @Override
    public void addElement(Object obj) {
        int index = Collections.binarySearch(data, obj, new BasicComparator());
        if (index < 0) {
            insertElementAt(obj, -index - 1);
        }
    }

    @Override
    public void removeElement(Object obj) {
        int index = data.indexOf(obj);
        if (index != -1) {
            removeElementAt(index);
        }
    }

    public void removeAllElements() {
        selected = null;

        int size = getSize();

        if (size > 0) {
            data.clear();
            fireIntervalRemoved(this, 0, size - 1);
        }
    }

    @Override
    public void insertElementAt(Object obj, int index) {
        data.insertElementAt(obj, index);
        fireIntervalAdded(this, index, index);
    }

    @Override
    public void removeElementAt(int index) {
        // If the removed entry is selected, the selection moves to the previous entry, to the next
        // one when it is first, or to null when it is the only entry. This runs before the removal
        // so both indices are still valid.
        int selectedIndex = data.indexOf(selected);
        if (selectedIndex == index) {
            if (selectedIndex > 0) {
                this.setSelectedItem(this.getElementAt(selectedIndex - 1));
            } else {
                this.setSelectedItem(getSize() == 1 ? null : this.getElementAt(selectedIndex + 1));
            }
        }

        data.removeElementAt(index);

        fireIntervalRemoved(this, index, index);
    }

    @Override
    public void setSelectedItem(Object anItem) {
        // Fires a change only when the selection really changes, comparing with equals.
        if (selected == null) {
            if (anItem == null) {
                return;
            }
        } else {
            if (selected.equals(anItem)) {
                return;
            }
        }

        selected = anItem;

        fireContentsChanged(this, -1, -1);
    }

    @Override
    public Object getSelectedItem() {
        return selected;
    }
}
