/*
 * Holds named string settings, each optionally tied to an employee, and moves them between the
 * database and plain maps through SQL map statements. Reads go through selectByPrefixAsMap, whose
 * map feeds companyString and correspondenceString, which turn the company keys into one address
 * text. saveFromMap writes a map back, updating rows whose name is already stored and inserting
 * the rest, while insert, update and delete work on single rows. Each setter fires a property
 * change with the old and new value, so listeners also learn of field changes applied after a
 * successful update.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Setting extends Model {

	/**
	 * Property names passed to firePropertyChange by the matching setters; each equals its field
	 * name.
	 */
	public static final String EMPLOYEE_ID 			= "employeeId";
	public static final String EMPLOYEE 			= "employee";
	public static final String NAME 				= "name";
	public static final String VALUE 				= "value";

	private int employeeId 			= 0;
	private Employee employee 		= null;
	private String name 			= null;
	private String value 			= null;

	public int getEmployeeId() {
		return employeeId;
	}

	public void setEmployeeId(int employeeId) {
		int old = this.employeeId;
		this.employeeId = employeeId;
		this.firePropertyChange(EMPLOYEE_ID, old, this.employeeId);
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		Employee old = this.employee;
		this.employee = employee;
		this.firePropertyChange(EMPLOYEE, old, this.employee);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		String old = this.name;
		this.name = name;
		this.firePropertyChange(NAME, old, this.name);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		String old = this.value;
		this.value = value;
		this.firePropertyChange(VALUE, old, value);
	}

	/**
	 * Returns each matching setting as name to value, layered over a copy of defaults so stored
	 * values win: defaults {a=1, b=2} plus a row a=3 give {a=3, b=2}. The prefix goes in as the
	 * name parameter with strict set to false, where selectOneByName sets it to true; employeeId
	 * is added only for a non-null employee. The defaults map itself is not modified.
	 */
	public static Map<String, String> selectByPrefixAsMap (String prefix, Employee employee, Map<String, String> defaults) throws ModelException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", prefix);
		params.put("strict", false);
		if (employee != null) {
			params.put("employeeId", employee.getId());
		}

		Map<String, String> result = new HashMap<String, String>();
		if (defaults != null) {
			result.putAll(defaults);
		}

		try {
			List<Setting> settings = (List<Setting>) getSqlMapClient().queryForList("Setting.selectByName", params);
			// Rows with the same name overwrite each other in order, so the last one returned
			// wins.
			for (Setting setting : settings) {
				result.put(setting.getName(), setting.getValue());
			}
		} catch (SQLException ex) {
			ex.printStackTrace(); /* DEBUG */
			// The SQLException becomes a ModelException; when ModelException.create gives null, a
			// generic UNKNOWN_MSG exception wraps the cause instead.
			ModelException me = ModelException.create(ex);
			if (me == null) {
				me = new ModelException("UNKNOWN_MSG", ex);
			}
			throw me;
		}
		return result;
	}

	/**
	 * Keys read by companyString and correspondenceString; all of them share the prefix those
	 * methods load.
	 */
	public static final String KEY_COMPANY_NAME 				= "app.setting.company.name";
	public static final String KEY_COMPANY_NIP 					= "app.setting.company.nip";
	public static final String KEY_COMPANY_STREET 				= "app.setting.company.street";
	public static final String KEY_COMPANY_NUMBER 				= "app.setting.company.number";
	public static final String KEY_COMPANY_ZIP 					= "app.setting.company.zip";
	public static final String KEY_COMPANY_CITY 				= "app.setting.company.city";
	/**
	 * Correspondence fields are used only when this value parses as true, case ignored, per
	 * Boolean.parseBoolean.
	 */
	public static final String KEY_CORRESPONDENCE 				= "app.setting.company.correspondence.has";
	public static final String KEY_CORRESPONDENCE_STREET 		= "app.setting.company.correspondence.street";
	public static final String KEY_CORRESPONDENCE_NUMBER 		= "app.setting.company.correspondence.number";
	public static final String KEY_CORRESPONDENCE_ZIP 			= "app.setting.company.correspondence.zip";
	public static final String KEY_CORRESPONDENCE_CITY			= "app.setting.company.correspondence.city";

	/**
	 * Builds up to three lines, name, then street and number, then zip and city, joined by
	 * separator; a line whose keys are all absent is dropped. With name N, street Main, number 5,
	 * zip 10, city Town and separator ", " the result is "N, Main 5, 10 Town". A failed load is
	 * printed and yields an empty string, the same result as having no company keys.
	 */
	public static String companyString(String separator) {
		try {
			Map<String, String> map = selectByPrefixAsMap("app.setting.company.", null, null);
			List<String> lines = new ArrayList<>();

			if(map.containsKey(KEY_COMPANY_NAME)) lines.add(map.get(KEY_COMPANY_NAME));
			List<String> line = new ArrayList<>();
			if(map.containsKey(KEY_COMPANY_STREET)) line.add(map.get(KEY_COMPANY_STREET));
			if(map.containsKey(KEY_COMPANY_NUMBER)) line.add(map.get(KEY_COMPANY_NUMBER));
			if(!line.isEmpty()) {
				lines.add(String.join(" ", line));
				// The same list is reused for the zip and city line, so it has to be emptied here.
				line.clear();
			}
			if(map.containsKey(KEY_COMPANY_ZIP)) line.add(map.get(KEY_COMPANY_ZIP));
			if(map.containsKey(KEY_COMPANY_CITY)) line.add(map.get(KEY_COMPANY_CITY));
			if(!line.isEmpty()) {
				lines.add(String.join(" ", line));
				line.clear();
			}

			return lines.isEmpty() ? "" : String.join(separator, lines);
		} catch (ModelException ex) {
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * Like companyString, but each of street, number, zip and city takes its correspondence value
	 * when the flag is true and that value is present and non-empty, otherwise the company value.
	 * The name line always comes from the company name. Example: flag "TRUE", correspondence
	 * street Side, empty correspondence number and company number 5 give the line "Side 5".
	 */
	public static String correspondenceString(String separator) {
		try {
			Map<String, String> map = selectByPrefixAsMap("app.setting.company.", null, null);
			List<String> lines = new ArrayList<>();

			if(map.containsKey(KEY_COMPANY_NAME)) lines.add(map.get(KEY_COMPANY_NAME));
			List<String> line = new ArrayList<>();
			boolean hasCorrespondence = false;
			// A missing key or any text other than true, in any case, keeps every part on the
			// company fields.
			if(map.containsKey(KEY_CORRESPONDENCE) && Boolean.parseBoolean(map.get(KEY_CORRESPONDENCE))) hasCorrespondence = true;
			// Empty correspondence values fall back, so a half-filled correspondence address mixes
			// with company parts field by field.
			if(hasCorrespondence && map.containsKey(KEY_CORRESPONDENCE_STREET) && !map.get(KEY_CORRESPONDENCE_STREET).isEmpty()) {
				line.add(map.get(KEY_CORRESPONDENCE_STREET));
			} else if(map.containsKey(KEY_COMPANY_STREET)) {
				line.add(map.get(KEY_COMPANY_STREET));
			}
			if(hasCorrespondence && map.containsKey(KEY_CORRESPONDENCE_NUMBER) && !map.get(KEY_CORRESPONDENCE_NUMBER).isEmpty()) {
				line.add(map.get(KEY_CORRESPONDENCE_NUMBER));
			} else if(map.containsKey(KEY_COMPANY_NUMBER)) {
				line.add(map.get(KEY_COMPANY_NUMBER));
			}
			if(!line.isEmpty()) {
				lines.add(String.join(" ", line));
				line.clear();
			}
			if(hasCorrespondence && map.containsKey(KEY_CORRESPONDENCE_ZIP) && !map.get(KEY_CORRESPONDENCE_ZIP).isEmpty()) {
				line.add(map.get(KEY_CORRESPONDENCE_ZIP));
			} else if(map.containsKey(KEY_COMPANY_ZIP)) {
				line.add(map.get(KEY_COMPANY_ZIP));
			}
			if(hasCorrespondence && map.containsKey(KEY_CORRESPONDENCE_CITY) && !map.get(KEY_CORRESPONDENCE_CITY).isEmpty()) {
				line.add(map.get(KEY_CORRESPONDENCE_CITY));
			} else if(map.containsKey(KEY_COMPANY_CITY)) {
				line.add(map.get(KEY_COMPANY_CITY));
			}
			if(!line.isEmpty()) {
				lines.add(String.join(" ", line));
				line.clear();
			}

			return lines.isEmpty() ? "" : String.join(separator, lines);
		} catch (ModelException ex) {
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * Loads the existing settings and indexes them by name. Each map entry then updates the
	 * matching row or inserts a new one, as the employee's own rows (global ones for a null
	 * employee).
	 */
	public static void saveFromMap (Map<String, String> map, Employee employee) throws ModelException {
		// Loads with an empty name and strict false, adding employeeId only when an employee is
		// given; the index m then matches entries by name alone, and when two rows share a name
		// the later one is the one updated.
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("strict", false);
			params.put("name", "");
			if (employee != null) {
				params.put("employeeId", employee.getId());
			}

			List<Setting> settings = (List<Setting>) getSqlMapClient().queryForList("Setting.selectByName", params);
			Map<String, Setting> m = new HashMap<String, Setting>();
			for (Setting setting : settings) {
				m.put(setting.getName(), setting);
			}

			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (m.containsKey(entry.getKey())) {
					// update receives the given employee, so the matched row is rewritten with it
					// as owner along with the new value.
					m.get(entry.getKey()).update(employee, entry.getKey(), entry.getValue());
				} else {
					// Each new key becomes its own insert; entries are written in the map's
					// iteration order.
					Setting.insert(employee, entry.getKey(), entry.getValue());
				}
			}

		} catch (SQLException ex) {
			ex.printStackTrace(); /* DEBUG */
			ModelException me = ModelException.create(ex);
			if (me == null) {
				me = new ModelException("UNKNOWN_MSG", ex);
			}
			throw me;
		}
	}

	/**
	 * Fetches one setting by name with strict set to true and no employee filter.
	 */
	public static Setting selectOneByName (String name) throws ModelException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", name);
		params.put("strict", true);

		try {
			Setting setting = (Setting) getSqlMapClient().queryForObject("Setting.selectByName", params);

			return setting;
		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			if (me == null) {
				me = new ModelException("UNKNOWN_MSG", ex);
			}
			throw me;
		}
	}

	/**
	 * Stores employeeId null for a global setting, then builds the returned object from the id,
	 * createdAt and modifiedAt the statement returns, plus the given employee, name and value.
	 */
	public static Setting insert (Employee employee, String name, String value) throws ModelException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("employeeId",	employee == null ? null : employee.getId());
		params.put("name",	 		name);
		params.put("value", 		value);

		try {
			Map<String, Object> result = (Map<String, Object>) getSqlMapClient().queryForObject("Setting.insert", params);
			Setting setting = new Setting();
			setting.setId((Integer) result.get("id"));
			setting.setCreatedAt((Date) result.get("createdAt"));
			setting.setModifiedAt((Date) result.get("modifiedAt"));
			setting.setEmployee(employee);
			setting.setName(name);
			setting.setValue(value);

			return setting;
		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			if (me == null) {
				me = new ModelException("UNKNOWN_MSG", ex);
			}
			throw me;
		}
	}

	/**
	 * Writes all fields of this row by id; the statement returns the new modification time. The
	 * in-memory fields change only after the write succeeds, so on failure this object keeps its
	 * old values.
	 */
	public void update (Employee employee, String name, String value) throws ModelException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("employeeId",	employee == null ? null : employee.getId());
		params.put("name",	 		name);
		params.put("value", 		value);
		params.put("id", 			getId());

		try {
			Date updatedAt = (Date) getSqlMapClient().queryForObject("Setting.update", params);
			this.setModifiedAt(updatedAt);
			this.setEmployee(employee);
			this.setName(name);
			this.setValue(value);
		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			if (me == null) {
				me = new ModelException("UNKNOWN_MSG", ex);
			}
			throw me;
		}
	}

	@Override
	public void delete () throws ModelException {
		try {
			getSqlMapClient().delete("Setting.delete", getId());
		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			if (me == null) {
				me = new ModelException("UNKNOWN_MSG", ex);
			}
			throw me;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Setting)) {
			return false;
		} else {
			Setting other = (Setting) obj;
			if (this.getId() > 0 && this.getId() == other.getId()) {
				return true;
			} else {
				return super.equals(obj);
			}
		}
	}

	@Override
	public String toString () {
		return name;
	}
}
