package eu.valvalin.r2.core.view;

import eu.valvalin.r2.core.model.Model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Table model class for user interface.
 */
public class ModelTableModel<T extends Model> extends AbstractTableModel implements
		PropertyChangeListener {
	/**
	 * Row indexes into columnSpec: row 0 holds property names, row 1 holds labels.
	 */
	private static final int COLUMN_NAME = 0;

	private static final int COLUMN_LABEL = 1;

	private static final int COLUMN_CLASS = 2;

	private static Log log = LogFactory.getLog(ModelTableModel.class);

	private Object[][] columnSpec = null;

	private Vector<T> data = null;

	/**
	 * Construct a table model and initialize with column specifications for the
	 * table. The first row holds the property names of the model (or "this"
	 * for the model itself), the second row holds the column labels.
	 * 
	 * @param columnSpec
	 *            encapsulate table columns: column names (Strings identifiers)
	 *            and column labels
	 */
	public ModelTableModel(Object[][] columnSpec) {
		this.columnSpec = columnSpec;
		data = new Vector<T>();
	}

	/**
	 * Get column name, i.e. the label of the column
	 * 
	 * @param index
	 *            column index
	 * @return label of the column
	 */
	public String getColumnName(int index) {
		// Returns the label, not the property name, so JTable headers and getColumn lookups use
		// labels.
		return columnSpec[COLUMN_LABEL][index].toString();
	}

	/**
	 * Get legend of column (i.e. label to be used in user interface
	 * header)
	 * 
	 * @param index
	 *            column index
	 * @return legend for the corresponding column
	 */
	public String getColumnLabel(int index) {
		return columnSpec[COLUMN_LABEL][index].toString();
	}

	/**
	 * Get column name specifier i.e. data field name to be used for accessing
	 * corresponding entity attribute (provides unique identifiers)
	 * 
	 * @param index
	 *            column index
	 * @return column i.e. data field name of corresponding entity
	 */
	public String getColumnIdentifier(int index) {
		return columnSpec[COLUMN_NAME][index].toString();
	}

	/**
	 * Get amount of data rows
	 * 
	 * @return amount of rows
	 */
	public int getRowCount() {
		return data.size();
	}

	/**
	 * Get amount of columns
	 * 
	 * @return column count based on column specifiers
	 */
	public int getColumnCount() {
		return columnSpec[COLUMN_NAME].length;
	}

	/**
	 * Get data model
	 * 
	 * @return internal data list
	 */
	public List<T> getData() {
		// This is the live vector; changes made through it fire no table events and register no
		// listeners.
		return data;
	}

	/**
	 * Get object value for given column and row
	 * 
	 * @param rowIndex
	 *            selected row index
	 * @param columnIndex
	 *            selected column index
	 * @return object belonging to corresponding row and column index
	 */
	@SuppressWarnings("unchecked")
	public Object getValueAt(int rowIndex, int columnIndex) {
		try {
			T model = data.elementAt(rowIndex);
			String propertyName = columnSpec[COLUMN_NAME][columnIndex].toString();
			if (propertyName.equals("this")) {
				return model;
			}

			Object result = null;

			// traverse hierarchy upwards if field not found
			Field field = null;
			@SuppressWarnings("rawtypes")
			Class c = model.getClass();
			boolean found = false;
			// Walks up from the runtime class until some class declares the field, then calls its
			// public getter: "caseId" gives getCaseId(), while a primitive boolean field uses the
			// "is" prefix instead.
			while (!found && c != null) {
				try {
					field = c.getDeclaredField(propertyName);
					found = true;
				} catch (Exception ex) {
					c = c.getSuperclass();
				}

				if (found) {
					String prefix = null;
					if (field.getType() == boolean.class) {
						prefix = "is";
					} else {
						prefix = "get";
					}
					Method getter = c.getMethod(prefix
							+ propertyName.substring(0, 1).toUpperCase()
							+ propertyName.substring(1));
					result = getter.invoke(model);
				}
			}
			return result;
		} catch (Exception ex) {
			// Any missing field or getter, or a failing getter, yields an empty cell rather than
			// an error.
			return null;
		}
	}

	/**
	 * Get Model for given row
	 * 
	 * @param index
	 *            row index
	 * @return model according to row index; 'null' if row index did not match
	 */
	public T getModel(int index) {
		// Only indexes past the end return null; a negative index still throws.
		if (index >= data.size()) {
			return null;
		}
		return data.elementAt(index);
	}

	/**
	 * Add one row (model) to table; add appropriate change listener; fire
	 * event (to update UI)
	 * 
	 * @param model
	 *            model to be added
	 */
	public void addRow(T model) {
		// The model listens to each row so a property change repaints that row.
		model.addPropertyChangeListener(this);
		data.add(model);
		int index = data.size() - 1;
		fireTableRowsInserted(index, index);
	}

	/**
	 * Add one row (model) to table if and only if not already in table;
	 * add appropriate change listener; fire event (to update UI)
	 * 
	 * @param model
	 *            model to be added
	 */
	public void addNewRow(T model) {
		// contains compares with equals, so an equal but distinct model is not added.
		if (!data.contains(model)) {
			model.addPropertyChangeListener(this);
			data.add(model);
			int index = data.size() - 1;
			fireTableRowsInserted(index, index);
		}
	}

	/**
	 * Add many models
	 * 
	 * @param modelList
	 *            list of models to add
	 */
	public void addMany(List<T> modelList) {
		int first = data.size();
		for (T model : modelList) {
			model.addPropertyChangeListener(this);
			data.add(model);
		}
		int last = data.size() - 1;
		// An empty list fires no event.
		if (last >= first) {
			fireTableRowsInserted(first, last);
		}
	}

	/**
	 * Remove one model from table; remove appropriate change listener;
	 * fire event (to update UI)
	 * 
	 * @param model
	 *            model to be removed
	 */
	public void removeRow(T model) {
		int index = data.indexOf(model);
		if (index > -1) {
			data.elementAt(index).removePropertyChangeListener(this);
			data.removeElementAt(index);
			fireTableRowsDeleted(index, index);
		}
	}

	/**
	 * Remove one model from table; remove appropriate change listener;
	 * fire event (to update UI)
	 * 
	 * @param index
	 *            row index of model to be deleted from table
	 */
	public void removeRow(int index) {
		// An index out of range throws rather than being ignored.
		T model = data.elementAt(index);
		if (model != null) {
			model.removePropertyChangeListener(this);
			data.removeElementAt(index);
			fireTableRowsDeleted(index, index);
		}
	}

	/**
	 * Remove one or more objects from table
	 * 
	 * @param rows
	 *            objects to remove
	 */
	public void removeMany(T[] rows) {
		for (T m : rows) {
			this.removeRow(m);
		}
	}

	/**
	 * Clear all data; fire appropriate events
	 */
	public void removeAll() {
		int index;
		// Removes from the end so each deleted-row event names an index that was valid at that
		// moment.
		while (data.size() > 0) {
			index = data.size() - 1;
			T model = data.get(index);
			model.removePropertyChangeListener(this);
			data.removeElementAt(index);
			fireTableRowsDeleted(index, index);
		}
	}

	/**
	 * Get row index for model
	 * 
	 * @param model
	 *            model
	 * @return row index for model
	 */
	public int getIndex(T model) {
		return data.indexOf(model);
	}

	/**
	 * Get size of data
	 * 
	 * @return amount of elements
	 */
	public int size() {
		return data.size();
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() instanceof Model) {
			// indexOf uses equals, so only the first equal row is refreshed.
			int index = data.indexOf(evt.getSource());
			if (index > -1) {
				fireTableRowsUpdated(index, index);
			}
		}
	}
}
