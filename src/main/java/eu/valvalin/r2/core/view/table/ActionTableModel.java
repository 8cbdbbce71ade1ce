/*
 * Holds actions for a checkbox table: add appends one unchecked row, clear removes all rows, and a
 * checkbox edit sets one flag. Each change updates data and selection together, so their indexes
 * stay aligned, then fires the matching AbstractTableModel event so an attached JTable refreshes
 * just those rows. getSelected and getSelectionSize read the flags back.
 */
package eu.valvalin.r2.core.view.table;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.model.Action;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Action table with a checkbox in column 0, then name, start (the action date) and end (the
 * date plus the tracked duration). selection runs parallel to data.
 */
public class ActionTableModel
	   extends AbstractTableModel {
	/**
	 * Titles are translated once when the class loads; their order matches the column cases of
	 * getValueAt.
	 */
	public static final String columnNames[] = {"",
		   Main.getInstance().translate("ACTION_NAME"),
		   Main.getInstance().translate("START_TIME"),
		   Main.getInstance().translate("STOP_TIME")};
	protected List<Action> data = new ArrayList<Action>();
	protected List<Boolean> selection = new ArrayList<Boolean>();

	public int getRowCount() {
		return data.size();
	}

	public int getColumnCount() {
		return 4;
	}

	public Action getAction(int index) {
		return data.get(index);
	}

	public String getColumnName(int columnIndex) {
				   return columnNames[columnIndex];}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
				   return columnIndex == 0;}

	public Class<?> getColumnClass(int columnIndex) {
		switch(columnIndex)
		{
			case 0:
				return Boolean.class;
			case 2:
			case 3:
				return Date.class;
			default:
				return String.class;
		}
	}

	public void add(Action a) {
		data.add(a);
		selection.add(false);
		int index = data.size() - 1;
		fireTableRowsInserted(index, index);
	}

	public void clear() {
		if(!data.isEmpty()) {
			// The last index is taken before the lists empty, since the deletion event needs the
			// old range; an empty model fires nothing.
			int lastIndex = data.size() - 1;
			data.clear();
			selection.clear();
			fireTableRowsDeleted(0, lastIndex);
		}
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		Action a = data.get(rowIndex);
		switch(columnIndex)
		{
			case 0:
				return selection.get(rowIndex);
			case 1:
				return a.getName();
			case 2:
				return a.getDate();
			case 3:
				// Duration counts minutes: a date at 10:00 with duration 90 adds 90 × 60000 ms and
				// shows 11:30; a null date leaves the end empty.
				return a.getDate() == null ? null : new Date(a.getDate().getTime() + a.getDuration() * 60000L);
		}
		return null;
	}

	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		// Only column 0, the checkbox, is editable.
		selection.set(rowIndex, (Boolean)value);
		fireTableRowsUpdated(rowIndex, rowIndex);
	}

	/**
	 * Returns checked actions in row order as a new list.
	 */
	public List<Action> getSelected() {
		List<Action> selected = new ArrayList<Action>();
		for(int i=0; i<selection.size(); ++i)
		{
			if(selection.get(i))
			{
				selected.add(data.get(i));
			}
		}
		return selected;
	}

	public int getSelectionSize() {
		// Builds the whole checked list on each call, so it costs one pass over every row.
		return getSelected().size();
	}
}
