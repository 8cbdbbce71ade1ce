/*
 * Table model that lists appointments with a checkbox per row, followed by subject, start and end.
 * The data and selection lists are kept in step: add appends to both, clear empties both, and only
 * column 0 ever writes to selection. getSelected gathers the checked rows in row order. Each
 * change fires the matching event so a JTable repaints.
 */
package eu.valvalin.r2.core.view.table;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.model.Appointment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Appointment table with a checkbox in column 0, then subject, start and end time. selection runs
 * parallel to data.
 */
public class AppointmentTableModel
	   extends AbstractTableModel {
	/**
	 * Translated once at class load; Main's instance must exist by then.
	 */
	public static final String columnNames[] = {"",
		   Main.getInstance().translate("SUBJECT"),
		   Main.getInstance().translate("START_TIME"),
		   Main.getInstance().translate("STOP_TIME")};
	/**
	 * data and selection must keep the same length and order. Changing one without the other moves
	 * checkmarks onto other rows, or makes getValueAt read past the end.
	 */
	protected List<Appointment> data = new ArrayList<Appointment>();
	protected List<Boolean> selection = new ArrayList<Boolean>();

	public int getRowCount() {
		return data.size();
	}

	public int getColumnCount() {
		return 4;
	}

	public Appointment getEvent(int index) {
		return data.get(index);
	}

	public String getColumnName(int columnIndex) {
				   return columnNames[columnIndex];}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
				   return columnIndex == 0;}

	/**
	 * Boolean for column 0 gives a checkbox, and Date for columns 2 and 3 lets the table pick a
	 * date renderer.
	 */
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

	public void add(Appointment a) {
		data.add(a);
		selection.add(false);
		// This is the index of the row just appended, e.g. 2 for the third appointment, and it is
		// announced as a one-row insertion.
		int index = data.size() - 1;
		fireTableRowsInserted(index, index);
	}

	public void clear() {
		// An empty model fires nothing. The last index is read before clearing because the size is
		// 0 afterwards.
		if(!data.isEmpty()) {
			int lastIndex = data.size() - 1;
			data.clear();
			selection.clear();
			fireTableRowsDeleted(0, lastIndex);
		}
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		Appointment a = data.get(rowIndex);
		switch(columnIndex)
		{
			case 0:
				return selection.get(rowIndex);
			case 1:
				return a.getSubject();
			case 2:
				return a.getStartTime();
			case 3:
				return a.getEndTime();
		}
		// Reached only for a column index outside 0 to 3.
		return null;
	}

	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		// Only column 0, the checkbox, is editable.
		selection.set(rowIndex, (Boolean)value);
		// The value is cast to Boolean without a check because isCellEditable allows only column
		// 0.
		fireTableRowsUpdated(rowIndex, rowIndex);
	}

	/**
	 * Returns checked appointments in row order as a new list.
	 */
	public List<Appointment> getSelected() {
		List<Appointment> selected = new ArrayList<Appointment>();
		for(int i=0; i<selection.size(); ++i)
		{
			if(selection.get(i))
			{
				selected.add(data.get(i));
			}
		}
		return selected;
	}

	/**
	 * Builds the whole selected list just to count it.
	 */
	public int getSelectionSize() {
		return getSelected().size();
	}
}
