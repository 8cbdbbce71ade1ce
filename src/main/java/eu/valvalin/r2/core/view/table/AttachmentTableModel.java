/*
 * Backs a Swing JTable of Attachment rows with a checkbox column followed by title, case number,
 * file count and total size. A parallel Boolean list holds each row's checkbox state. add,
 * addMany, remove and clear change both lists together, so index i means the same row in each.
 * Only the checkbox column is editable from the table, and getSelected, clearSelection and
 * getSelectionSize read or reset those flags.
 */
package eu.valvalin.r2.core.view.table;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.model.Attachment;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class AttachmentTableModel
	   extends AbstractTableModel {
	/**
	 * Translated once, when the class is initialised, so Main.getInstance() must be ready before
	 * the model is first used. The checkbox column gets an empty header.
	 */
	public static final String columnNames[] = {"",
		   Main.getInstance()
		   .translate(
			  "TITLE"),
		   Main.getInstance().
		   translate(
			  "CASE_NUMBER"),
		   Main.getInstance().
		   translate(
			  "NUMBER_OF_FILES"),
		   Main.getInstance().
		   translate(
			  "TOTAL_SIZE")};
	protected List<Attachment> data = new ArrayList<>();
	protected List<Boolean>    selection = new ArrayList<>();

	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public int getColumnCount() {
		return 5;
	}

	public Attachment getAttachment(int index) {
		return data.get(index);
	}

	@Override
	public String getColumnName(int columnIndex) {
				   return columnNames[columnIndex];}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
				   return columnIndex == 0;}

	/**
	 * JTable picks its default renderer from these classes, so column 0 shows as a checkbox.
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch(columnIndex)
		{
			case 0:
				return Boolean.class;
			case 3:
				return Integer.class;
			case 4:
				return Long.class;
			default:
				return String.class;
		}
	}

	public void add(Attachment a) {
		data.add(a);
		selection.add(false);
		// The new attachment is always the last row.
		int index = data.size() - 1;
		fireTableRowsInserted(index, index);
	}

	/**
	 * Fires one insertion for the whole block. With 3 rows and 2 new attachments, firstIndex is 3,
	 * lastIndex is 4, and rows 3 to 4 are reported. An empty list gives lastIndex 2, below
	 * firstIndex, so nothing fires.
	 */
	public void addMany(List<Attachment> data) {
		int firstIndex = this.data.size();
		this.data.addAll(data);
		for(Attachment a:data) {
			selection.add(false);
		}
		int lastIndex  = this.data.size()-1;
		if(lastIndex >= firstIndex)
			fireTableRowsInserted(firstIndex, lastIndex);
	}

	/**
	 * Removes the first equal attachment. If it is absent, indexOf returns -1 and the list remove
	 * throws IndexOutOfBoundsException.
	 */
	public void remove(Attachment oc) {
		int index = data.indexOf(oc);
		data.remove(index);
		selection.remove(index);
		fireTableRowsDeleted(index, index);
	}
	
	public void clear() {
		if(!data.isEmpty()) {
			// Taken before clearing, since the size is 0 afterwards.
			int lastIndex = data.size() - 1;
			data.clear();
			selection.clear();
			fireTableRowsDeleted(0, lastIndex);
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Attachment a = data.get(rowIndex);
		switch(columnIndex)
		{
			case 0:
				return selection.get(rowIndex);
			case 1:
				return a.getTitle();
			case 2:
				return a.getCaseNumber();
			case 3:
				return a.getNumberOfFiles();
			case 4:
				return a.getTotalSize();
		}
		return null;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		Attachment a = data.get(rowIndex);
		switch(columnIndex)
		{
			case 0:
				selection.set(rowIndex, (Boolean)value);
				break;
			case 1:
				a.setTitle((String)value);
				break;
			case 2:
				a.setCaseNumber((String)value);
				break;
			case 3:
				a.setNumberOfFiles((Integer)value);
				break;
			case 4:
				a.setTotalSize((Long)value);
				break;
		}
		fireTableRowsUpdated(rowIndex, rowIndex);
	}

	public List<Attachment> getSelected() {
		List<Attachment> selected = new ArrayList<Attachment>();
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
	 * Reports every row as updated, even when no flag was set.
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
