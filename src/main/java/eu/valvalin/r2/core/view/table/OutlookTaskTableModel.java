/*
 * Backs a Swing table of Outlook tasks, one row per task, with an editable checkbox column
 * followed by subject, start date and due date columns. Two parallel lists, data and selection,
 * stay the same length and order: add, remove and clear change both together and then fire the
 * matching table event. getSelected and getSelectionSize read the checkbox flags back out.
 */
package eu.valvalin.r2.core.view.table;

import com.moyosoft.connector.ms.outlook.task.OutlookTask;

import eu.valvalin.r2.Main;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * This class represents the table model which contains a task according to OutlookTask object.
 *
 */
public class OutlookTaskTableModel extends AbstractTableModel {

    // constant
    public static final String[] columnNames = { "", Main.getInstance().translate("SUBJECT"),
            Main.getInstance().translate("START_DATE"), Main.getInstance().translate("DUE_DATE") };
    // data
    protected List<OutlookTask> data = new ArrayList<OutlookTask>();
    /**
     * Holds one checkbox flag per row, at the same index as its task in data; new rows start
     * unchecked.
     */
    protected List<Boolean> selection = new ArrayList<Boolean>();

    @Override
    public int getRowCount() {
        return this.data.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    public OutlookTask getTask(int index) {
        return this.data.get(index);
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only the checkbox column is editable, so a table edit reaches only case 0 of setValueAt.
        return (columnIndex == 0);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
        case 0:
            // Returning Boolean and Date lets JTable pick its default checkbox and date renderers
            // for those columns.
            return Boolean.class;
        case 2:
            return Date.class;
        case 3:
            return Date.class;
        default:
            return String.class;
        }
    }

    public void add(OutlookTask ot) {
        this.data.add(ot);
        this.selection.add(false);
        // indexOf returns the first equal task, so when a task is already present the event
        // reports that earlier index, not the appended last row.
        int index = this.data.indexOf(ot);
        this.fireTableRowsInserted(index, index);
    }

    public void addMany(List<OutlookTask> tasks) {
        for (OutlookTask ot : tasks) {
            this.add(ot);
        }
    }

    public void remove(OutlookTask ot) {
        // A task not in the list gives -1, and remove(-1) throws IndexOutOfBoundsException.
        int index = this.data.indexOf(ot);
        this.data.remove(index);
        this.selection.remove(index);
        this.fireTableRowsDeleted(index, index);
    }

    public void clear() {
        if (!this.data.isEmpty()) {
            // The last index is taken before clearing, so five rows fire a deletion of rows 0 to
            // 4; an empty model fires nothing.
            int lastIndex = this.data.size() - 1;
            this.data.clear();
            this.selection.clear();
            this.fireTableRowsDeleted(0, lastIndex);
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        OutlookTask ot = this.data.get(rowIndex);

        switch (columnIndex) {
        case 0:
            return this.selection.get(rowIndex);
        case 1:
            return ot.getSubject();
        case 2:
            return ot.getStartDate();
        case 3:
            return ot.getDueDate();
        default:
            return null;
        }

    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        OutlookTask ot = this.data.get(rowIndex);

        switch (columnIndex) {
        case 0:
            this.selection.set(rowIndex, (Boolean) value);
            break;
        case 1:
            ot.setSubject((String) value);
            break;
        case 2:
            ot.setStartDate((Date) value);
            break;
        case 3:
            ot.setDueDate((Date) value);
            break;
        }

        // Fires a whole-row update even when only one cell changed.
        this.fireTableRowsUpdated(rowIndex, rowIndex);
    }

    public List<OutlookTask> getSelected() {
        List<OutlookTask> selected = new ArrayList<OutlookTask>();
        for (int i = 0; i < this.selection.size(); i++) {
            if (this.selection.get(i)) {
                selected.add(this.data.get(i));
            }
        }
        return selected;
    }

    public int getSelectionSize() {
        int count = 0;
        for (int i = 0; i < this.selection.size(); i++) {
            if (this.selection.get(i)) {
                count++;
            }
        }
        return count;
    }

}
