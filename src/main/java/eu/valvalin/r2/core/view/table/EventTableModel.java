/*
 * Backs a Swing JTable of Event rows with a checkbox column followed by title, start time and stop
 * time. A Boolean list parallel to the event list stores the checkbox state, and add, remove and
 * clear keep both lists the same length and order. Only the checkbox column is editable;
 * getSelected and getSelectionSize read the flags.
 */
package eu.valvalin.r2.core.view.table;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.model.Event;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class EventTableModel
	   extends AbstractTableModel {
	/**
	 * Header texts are translated once at class initialisation; the checkbox column header is
	 * empty.
	 */
	public static final String columnNames[] = {"",
		   Main.getInstance().translate("TITLE"),
		   Main.getInstance().translate("START_TIME"),
		   Main.getInstance().translate("STOP_TIME")};
	protected List<Event> data = new ArrayList<Event>();
	protected List<Boolean> selection = new ArrayList<Boolean>();

	public int getRowCount() {
		return data.size();
	}

	public int getColumnCount() {
		return 4;
	}

	public Event getEvent(int index) {
		return data.get(index);
	}

	public String getColumnName(int columnIndex) {
				   return columnNames[columnIndex];}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
				   return columnIndex == 0;}

	/**
	 * The Date columns let JTable use its date renderer, and column 0 shows as a checkbox.
	 */
	public Class<?> getColumnClass(int columnIndex) {
		switch(columnIndex)
		{
			case 0:
				return Boolean.class;
			case 2:
				return Date.class;
			case 3:
				return Date.class;
			default:
				return String.class;
		}
	}

	public void add(Event e) {
		data.add(e);
		selection.add(false);
		// The new event is always appended as the last row.
		int index = data.size() - 1;
		fireTableRowsInserted(index, index);
	}

	/**
	 * Delegates to add, so each event produces its own one-row insertion notification; an empty
	 * list fires nothing.
	 */
	public void addMany(List<Event> data) {
		for(Event e:data) {
			add(e);
		}
	}
	
	/**
	 * indexOf finds the first equal event. An absent event gives -1, and the list remove throws
	 * IndexOutOfBoundsException.
	 */
	public void remove(Event e) {
		int index = data.indexOf(e);
		data.remove(index);
		selection.remove(index);
		fireTableRowsDeleted(index, index);
	}

	public void clear() {
		if(!data.isEmpty()) {
			int lastIndex = data.size() - 1;
			data.clear();
			selection.clear();
			fireTableRowsDeleted(0, lastIndex);
		}
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		Event e = data.get(rowIndex);
		switch(columnIndex)
		{
			case 0:
				return selection.get(rowIndex);
			case 1:
				return e.getTitle();
			case 2:
				return e.getFrom();
			case 3:
				return e.getTo();
		}
		return null;
	}

	/**
	 * Each value is cast to the column's type, so a value of another type throws
	 * ClassCastException.
	 */
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		Event e = data.get(rowIndex);
		switch(columnIndex)
		{
			case 0:
				selection.set(rowIndex, (Boolean)value);
				break;
			case 1:
				e.setTitle((String)value);
				break;
			case 2:
				e.setFrom((Date)value);
				break;
			case 3:
				e.setTo((Date)value);
				break;
		}
		fireTableRowsUpdated(rowIndex, rowIndex);
	}

	public List<Event> getSelected() {
		List<Event> selected = new ArrayList<Event>();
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
		int count = 0;
		for(int i = 0; i < selection.size(); ++i)
		{
			if(selection.get(i)) ++count;
		}
		return count;
	}
}
