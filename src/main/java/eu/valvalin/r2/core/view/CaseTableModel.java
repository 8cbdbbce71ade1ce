/*
 * Presents a list of cases as a five-column table model: number, modification date, customers,
 * opponents and leader. Each case added registers this model as a property listener, so any change
 * the case reports refreshes only its row. Removing cases deregisters them first, and each add or
 * remove made through these methods fires the matching table event.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.core.model.Case;
import eu.valvalin.r2.core.model.Employee;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class CaseTableModel extends AbstractTableModel implements PropertyChangeListener
{

	/**
	 * Default column captions, kept unless the five-caption constructor replaces them.
	 */
	private String		numberCaption		= "number";

	private String		modifiedAtCaption	= "modifiedAt";

	private String		customersCaption	= "customers";

	private String		opponentsCaption	= "opponents";

	private String		leaderCaption		= "leader";

	private List<Case>	data				= new ArrayList<>();

	public CaseTableModel()
	{
	}

	public CaseTableModel(String numberCaption, String modifiedAtCaption, String customersCaption, String opponentsCaption,
			String leaderCaption)
	{
		this.numberCaption = numberCaption;
		this.modifiedAtCaption = modifiedAtCaption;
		this.customersCaption = customersCaption;
		this.opponentsCaption = opponentsCaption;
		this.leaderCaption = leaderCaption;
	}
	
	@Override
	public int getRowCount()
	{
		return data.size();
	}

	@Override
	public int getColumnCount()
	{
		return 5;
	}

	@Override
	public String getColumnName(int columnIndex)
	{
		switch (columnIndex)
		{
		case 0:
			return numberCaption;
		case 1:
			return modifiedAtCaption;
		case 2:
			return customersCaption;
		case 3:
			return opponentsCaption;
		case 4:
			return leaderCaption;
		}
		return null;
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		switch (columnIndex)
		{
		case 0:
			return Object.class;
		case 1:
			return Date.class;
		case 2:
			return List.class;
		case 3:
			return List.class;
		case 4:
			return Employee.class;
		}

		return null;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		// Rows at or past the end yield null instead of throwing.
		if (rowIndex >= data.size())
			return null;

		Case c = data.get(rowIndex);
		switch (columnIndex)
		{
		case 0:
			return c.getNumber();
		case 1:
			return c.getModifiedAt();
		case 2:
			return c.getCustomers();
		case 3:
			return c.getOpponents();
		case 4:
			return c.getLeader();
		}
		return null;
	}

	public void addCase(Case c)
	{
		c.addPropertyChangeListener(this);
		data.add(c);
		// The new case is appended, so the inserted row is the last one: with two cases already
		// present it becomes row 2.
		int index = data.size() - 1;
		fireTableRowsInserted(index, index);
	}

	/**
	 * get Row by Index
	 * 
	 * @param index row index
	 * @return the case in that row, or null if the index is past the last row
	 */
	public Case getCase(int index)
	{
		if (index >= data.size())
		{
			return null;
		}

		return data.get(index);
	}

	public int indexOf(Case c) {
		return data.indexOf(c);
	}
	
	/**
	 * Returns the backing list itself, so adding or removing through it fires no table events and
	 * skips the listener registration.
	 */
	public List<Case> getData() {
		return data;
	}

	public void removeCase(Case c)
	{
		// indexOf relies on the case's equals, and only the first match is removed; a case that is
		// not in the model changes nothing.
		int index = data.indexOf(c);
		if (index > -1)
		{
			data.get(index).removePropertyChangeListener(this);
			data.remove(index);
			fireTableRowsDeleted(index, index);
		}
	}

	public void removeAll()
	{
		// One deletion event covers every row: with three cases, last is 2 and rows 0 to 2 are
		// reported. An empty model fires nothing.
		int last = data.size() - 1;
		if (last > -1)
		{
			for (Case c: data) { c.removePropertyChangeListener(this); }
			data.clear();
			fireTableRowsDeleted(0, last);
		}
	}

	public int size()
	{
		return data.size();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Events from anything other than a case, or from a case the model no longer holds, are
		// ignored.
		if (evt.getSource() instanceof Case)
		{
			Case c = (Case) evt.getSource();
			int index = data.indexOf(c);
			if (index > -1)
				fireTableRowsUpdated(index, index);
		}
	}

}
