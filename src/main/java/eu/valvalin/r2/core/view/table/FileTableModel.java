/*
 * Backs a read-only Swing JTable listing files by name, extension and length. Rows are appended
 * singly or in one block, removed by file or by index, or cleared, and each step fires the
 * matching table event; there is no selection state. getData returns the backing list itself, so
 * edits made through it send no table events.
 */
package eu.valvalin.r2.core.view.table;

import eu.valvalin.r2.Main;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class FileTableModel
	   extends AbstractTableModel {
	public static final String[] columnNames = {
		   Main.getInstance().translate("FILE"), 
		   Main.getInstance().translate("TYPE"), 
		   Main.getInstance().translate("SIZE")};
	protected List<File> data = new ArrayList<>();

	@Override
	public int getRowCount() {
		return data.size();
	}
	
	public List<File> getData() {
		return data;
	}

	@Override
	public int getColumnCount() {
		return 3;
	}

	public File getFile(int index) {
		return data.get(index);
	}

	@Override
	public String getColumnName(int columnIndex) {
				   return columnNames[columnIndex];}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
				   return false;}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch(columnIndex)
		{
			case 2:
				return Integer.class;
			default:
				return String.class;
		}
	}

	public void add(File f) {
		data.add(f);
		int index = data.size() - 1;
		fireTableRowsInserted(index, index);
	}

	public void addMany(List<File> data) {
		int firstIndex = this.data.size();
		this.data.addAll(data);
		int lastIndex  = this.data.size()-1;
		// With 4 rows and 3 new files, rows 4 to 6 are reported in one event; an empty list fires
		// nothing.
		if(lastIndex >= firstIndex) fireTableRowsInserted(firstIndex, lastIndex);
	}

	public void remove(File file) {
		int index = data.indexOf(file);
		data.remove(index);
		fireTableRowsDeleted(index, index);
	}

	public void remove(int index) {
		data.remove(index);
		fireTableRowsDeleted(index, index);
	}

	public void clear() {
		if(!data.isEmpty()) {
			int lastIndex = data.size() - 1;
			data.clear();
			fireTableRowsDeleted(0, lastIndex);
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		File f = data.get(rowIndex);
		switch(columnIndex)
		{
			case 0:
				return f.getName();
			case 1:
				{  int i = f.getName().lastIndexOf('.');
				   if(i>-1) return f.getName().substring(i+1); else return ""; }
			case 2:
				// File.length returns the size in bytes, or 0 when the file does not exist.
				return f.length();
		}
		return null;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
	}
}
