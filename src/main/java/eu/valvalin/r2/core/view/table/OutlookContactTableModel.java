/*
 * Backs a Swing JTable of OutlookContact rows with a checkbox column, a full-name column and a
 * company column. The full name is built as last name, space, first name, and setValueAt splits it
 * back the same way. A parallel Boolean list holds the checkbox state and is kept aligned with the
 * contact list by every add, remove and clear. getSelected, clearSelection and getSelectionSize
 * work on those flags.
 */
package eu.valvalin.r2.core.view.table;

import com.moyosoft.connector.ms.outlook.contact.OutlookContact;

import eu.valvalin.r2.Main;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class OutlookContactTableModel
	   extends AbstractTableModel {
	public static final String columnNames[] = {"",
		   Main.getInstance().translate("FULL_NAME"),
		   Main.getInstance().translate("COMPANY")};
	protected List<OutlookContact> data = new ArrayList<>();
	protected List<Boolean> selection = new ArrayList<>();

	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public int getColumnCount() {
		return 3;
	}

	public OutlookContact getContact(int index) {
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
		switch(columnIndex)
		{
			case 0:
				return Boolean.class;
			default:
				return String.class;
		}
	}

	public void add(OutlookContact oc) {
		data.add(oc);
		selection.add(false);
		// The new contact is always the last row.
		int index = data.size() - 1;
		fireTableRowsInserted(index, index);
	}

	/**
	 * Adds all contacts and their unchecked flags, then fires one insertion. With 2 rows and 3 new
	 * contacts, rows 2 to 4 are reported; an empty list fires nothing.
	 */
	public void addMany(List<OutlookContact> data) {
		int firstIndex = this.data.size();
		this.data.addAll(data);
		for(OutlookContact oc:data) {
			selection.add(false);
		}
		int lastIndex  = this.data.size()-1;
		if(lastIndex >= firstIndex) {
			fireTableRowsInserted(firstIndex, lastIndex);
		}
	}

	/**
	 * A contact not in the list gives index -1, and the list remove throws
	 * IndexOutOfBoundsException.
	 */
	public void remove(OutlookContact oc) {
		int index = data.indexOf(oc);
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

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		OutlookContact oc = data.get(rowIndex);
		switch(columnIndex)
		{
			case 0:
				return selection.get(rowIndex);
			case 1:
				// Uses plain string concatenation, so a null part appears as the text "null"; last
				// name "ab" and first name "cd" give "ab cd".
				return oc.getLastName() + " " + oc.getFirstName();
			case 2:
				return oc.getCompanyName();
		}
		return null;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		OutlookContact oc = data.get(rowIndex);
		switch(columnIndex)
		{
			case 0:
				selection.set(rowIndex, (Boolean)value);
				break;
			case 1:
					// value is "last first"; without a space it is taken as the last name
					String lastAndFirst = (String)value;
					// Splits at the first space: "ab cd ef" sets last name "ab" and first name "cd
					// ef". Without a space, the first name is left unchanged.
					int spaceIndex = lastAndFirst.indexOf(' ');
					if(spaceIndex>-1) {
						oc.setLastName(lastAndFirst.substring(0, spaceIndex));
						oc.setFirstName(lastAndFirst.substring(spaceIndex+1));
					} else {
						oc.setLastName(lastAndFirst);
					}
				break;
			case 2:
				oc.setCompanyName((String)value);
				break;
		}
		fireTableRowsUpdated(rowIndex, rowIndex);
	}

	public List<OutlookContact> getSelected() {
		List<OutlookContact> selected = new ArrayList<OutlookContact>();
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
	 * Resets every flag and reports all rows as updated, even when none was checked; an empty
	 * model fires nothing.
	 */
	public void clearSelection() {
		if(!data.isEmpty()) {
			for(int i=0; i<selection.size(); ++i)
			{
				if(selection.get(i))
					selection.set(i, false);
			}
			fireTableRowsUpdated(0, data.size()-1);
		}
	}
	public int getSelectionSize() {
		int count = 0;
		for(int i=0; i<selection.size(); ++i)
		{
			if(selection.get(i)) ++count;
		}
		return count;
	}
}
