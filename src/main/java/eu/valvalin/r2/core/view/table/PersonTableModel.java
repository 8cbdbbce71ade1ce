/*
 * Holds persons for a checkbox table: add appends one unchecked row, clear drops all rows, and
 * clearSelection unchecks them all. Each change keeps data and selection at the same length and
 * index, then fires the matching AbstractTableModel event so an attached JTable refreshes.
 * getSelected and getSelectionSize read the flags back.
 */
package eu.valvalin.r2.core.view.table;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.model.Person;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Person table with a checkbox in column 0, the full name and the company name. selection runs
 * parallel to data.
 */
public class PersonTableModel
	   extends AbstractTableModel {
	/**
	 * Translated once at class load; the order matches getValueAt, with column 2 filled from
	 * getName.
	 */
	public static final String columnNames[] = {"",
		   Main.getInstance().translate("FULL_NAME"),
		   Main.getInstance().translate("COMPANY")};
	protected List<Person> data = new ArrayList<>();
	protected List<Boolean> selection = new ArrayList<>();

	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public int getColumnCount() {
		return 3;
	}

	public Person getPerson(int index) {
		return data.get(index);
	}

	@Override
	public String getColumnName(int columnIndex) {
				   return columnNames[columnIndex];}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
				   return columnIndex == 0;}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return columnIndex == 0 ? Boolean.class : String.class;
	}

	public void add(Person p) {
		data.add(p);
		selection.add(false);
		int index = data.size() - 1;
		fireTableRowsInserted(index, index);
	}

	public void clear() {
		if(!data.isEmpty()) {
			// Read before clearing, as the deletion event needs the old last row; an empty model
			// fires nothing.
			int lastIndex = data.size() - 1;
			data.clear();
			selection.clear();
			fireTableRowsDeleted(0, lastIndex);
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Person p = data.get(rowIndex);
		switch(columnIndex)
		{
			case 0:
				return selection.get(rowIndex);
			case 1:
				return p.getFullName();
			case 2:
				return p.getName();
		}
		return null;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		// Only column 0, the checkbox, is editable.
		selection.set(rowIndex, (Boolean)value);
		fireTableRowsUpdated(rowIndex, rowIndex);
	}

	/**
	 * Returns checked persons in row order as a new list.
	 */
	public List<Person> getSelected() {
		List<Person> selected = new ArrayList<Person>();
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
	 * Unchecks every row and fires one update spanning all of them; with no rows it does nothing.
	 */
	public void clearSelection() {
		if(!data.isEmpty()) {
			for(int i=0; i<selection.size(); ++i)
			{
				selection.set(i, false);
			}
			fireTableRowsUpdated(0, data.size()-1);
		}
	}

	public int getSelectionSize() {
		// Builds the full checked list on each call, one pass over all rows.
		return getSelected().size();
	}
}
