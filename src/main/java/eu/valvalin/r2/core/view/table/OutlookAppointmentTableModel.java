/*
 * Backs a Swing JTable of OutlookAppointment rows with a checkbox column followed by subject,
 * start date and end date. A Boolean selection list runs parallel to the appointment list. add,
 * remove and clear keep both lists the same length and order, so getSelected and getSelectionSize
 * can pair flag i with row i. Only the checkbox column is editable, though setValueAt also writes
 * the subject and dates back to the appointment for the other columns.
 */
package eu.valvalin.r2.core.view.table;

import com.moyosoft.connector.ms.outlook.appointment.OutlookAppointment;

import eu.valvalin.r2.Main;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class OutlookAppointmentTableModel
	   extends AbstractTableModel {
	/**
	 * Translated once at class initialisation, so Main.getInstance() must be available first;
	 * column 0 has an empty header.
	 */
	public static final String columnNames[] = {"",
		   Main.getInstance().translate("SUBJECT"),
		   Main.getInstance().translate("START_DATE"),
		   Main.getInstance().translate("DUE_DATE")};
	protected List<OutlookAppointment> data = new ArrayList<>();
	protected List<Boolean> selection = new ArrayList<>();

	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public int getColumnCount() {
		return 4;
	}

	public OutlookAppointment getAppointment(int index) {
		return data.get(index);
	}

	@Override
	public String getColumnName(int columnIndex) {
				   return columnNames[columnIndex];}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
				   return columnIndex == 0;}

	/**
	 * Columns 2 and 3 both fall through to Date, so JTable renders them as dates.
	 */
	@Override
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

	public void add(OutlookAppointment oa) {
		data.add(oa);
		selection.add(false);
		int index = data.indexOf(oa);
		fireTableRowsInserted(index, index);
	}

	/**
	 * Delegates to add, so each appointment triggers a separate insertion event.
	 */
	public void addMany(List<OutlookAppointment> data) {
		for(OutlookAppointment oa:data) {
			add(oa);
		}
	}
	
	/**
	 * An appointment not in the list gives index -1, and the list remove throws
	 * IndexOutOfBoundsException.
	 */
	public void remove(OutlookAppointment oa) {
		int index = data.indexOf(oa);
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
		OutlookAppointment oa = data.get(rowIndex);
		switch(columnIndex)
		{
			case 0:
				return selection.get(rowIndex);
			case 1:
				return oa.getSubject();
			case 2:
				return oa.getStart();
			case 3:
				return oa.getEnd();
		}
		return null;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		OutlookAppointment oa = data.get(rowIndex);
		switch(columnIndex)
		{
			case 0:
				selection.set(rowIndex, (Boolean)value);
				break;
			case 1:
				oa.setSubject((String)value);
				break;
			case 2:
				oa.setStart((Date)value);
				break;
			case 3:
				oa.setEnd((Date)value);
				break;
		}
		fireTableRowsUpdated(rowIndex, rowIndex);
	}

	/**
	 * Returns a new list in row order; changing it does not affect the model.
	 */
	public List<OutlookAppointment> getSelected() {
		List<OutlookAppointment> selected = new ArrayList<OutlookAppointment>();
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
