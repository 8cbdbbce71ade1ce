/*
 * Models one stage of a case with a date, a name, an institution, a description and two child
 * lists, actions and numbers, and persists it through SQL map statements. Setting a child list
 * links each child back to the stage, and addNumber, removeNumber, addAction and removeAction keep
 * the lists current while firing indexed property changes for single items. Insert and both
 * updates turn database errors into ModelException, recognising missing required fields and a
 * duplicate stage name from the error text. Setters fire property changes with old and new values.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stage of the case.
 */
public class Stage extends Model {

	public static final String CASE_ID 					= "caseId";
	public static final String CASE 					= "caze";
	public static final String DATE 					= "date";
	public static final String NAME 					= "name";
	public static final String INSTITUTION_ID			= "institutionId";
	public static final String INSTITUTION 				= "institution";
	public static final String DESCRIPTION 				= "description";
	public static final String ACTIONS					= "actions";
	public static final String NUMBERS					= "numbers";

	private int caseId 						= 0;
	private Case caze 						= null;
	private Date date 						= null;
	private String name 					= null;
	private int institutionId				= 0;
	private Institution institution 		= null;
	private String description 				= null;
	/**
	 * Both lists stay null until set or until the first add; the add methods create them on
	 * demand, while the remove methods expect them present.
	 */
	private List<Action> actions 			= null;
	private List<Number> numbers			= null;

	public int getCaseId() {
		return caseId;
	}

	public void setCaseId(int caseId) {
		int old = this.caseId;
		this.caseId = caseId;
		this.firePropertyChange(CASE_ID, old, this.caseId);
	}

	public Case getCase() {
		return caze;
	}

	public void setCase(Case caze) {
		Case old = this.caze;
		this.caze = caze;
		this.firePropertyChange(CASE, old, this.caze);
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		Date old = this.date;
		this.date = date;
		this.firePropertyChange(DATE, old, this.date);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		String old = this.name;
		this.name = name;
		this.firePropertyChange(NAME, old, this.name);
	}

	public int getInstitutionId() {
		return institutionId;
	}

	public void setInstitutionId(int institutionId) {
		int old = this.institutionId;
		this.institutionId = institutionId;
		this.firePropertyChange(INSTITUTION_ID, old, this.institutionId);
	}

	public Institution getInstitution() {
		return institution;
	}

	public void setInstitution(Institution institution) {
		Institution old = this.institution;
		this.institution = institution;
		this.firePropertyChange(INSTITUTION, old, this.institution);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		String old = this.description;
		this.description = description;
		this.firePropertyChange(DESCRIPTION, old, this.description);
	}

	public List<Action> getActions() {
		return actions;
	}

	/**
	 * Each action gets this stage as its stage, so the back link matches the list that holds it.
	 */
	public void setActions(List<Action> actions) {
		List<Action> old = this.actions;
		this.actions = actions;
		if (this.actions != null) {
			for (Action action : this.actions) {
				action.setStage(this);
			}
		}
		this.firePropertyChange(ACTIONS, old, this.actions);
	}

	public List<Number> getNumbers() {
		return numbers;
	}

	/**
	 * Each number receives the id this stage has at call time; a later change of this stage's id
	 * is not passed on to it.
	 */
	public void setNumbers(List<Number> numbers) {
		List<Number> old = this.numbers;
		this.numbers = numbers;
		if (this.numbers != null) {
			for (Number number : this.numbers) {
				number.setStageId(this.getId());
			}
		}
		this.firePropertyChange(NUMBERS, old, this.numbers);
	}

	public static Stage selectById(int stageId) throws ModelException {
		try {
			return (Stage) getSqlMapClient().queryForObject("Stage.selectById", stageId);
		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			if (me == null) {
				me = new ModelException("UNKNOWN_MSG", ex);
			}
			throw me;
		}
	}

	public static List<Stage> selectByCaseId(int caseId) throws ModelException {
		try {
			return (List<Stage>) getSqlMapClient().queryForList("Stage.selectByCaseId", caseId);
		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			if (me == null) {
				me = new ModelException("UNKNOWN_MSG", ex);
			}
			throw me;
		}
	}

	/**
	 * Same shape as selectByCase but through the Stage.selectSimpleByCaseId statement; a null case
	 * throws NullPointerException before any query.
	 */
	public static List<Stage> selectSimpleByCaseId(Case caze) throws ModelException {
		try {
			return (List<Stage>) getSqlMapClient().queryForList("Stage.selectSimpleByCaseId", caze.getId());
		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			if (me == null) {
				me = new ModelException("UNKNOWN_MSG", ex);
			}
			throw me;
		}

	}

	/**
	 * Runs the same statement as selectByCaseId, taking the id from the case.
	 */
	public static List<Stage> selectByCase(Case caze) throws ModelException {
		try {
			return (List<Stage>) getSqlMapClient().queryForList("Stage.selectByCaseId", caze.getId());
		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			if (me == null) {
				me = new ModelException("UNKNOWN_MSG", ex);
			}
			throw me;
		}
	}

	/**
	 * Stores 0 for a missing case or institution, and builds the returned object from the id,
	 * createdAt and modifiedAt the statement returns plus the arguments.
	 */
	public static Stage insert(Case caze, Date date, String name, Institution institution, String description) throws ModelException {
		Map params = new HashMap();
		params.put("caseId", caze == null ? 0 : caze.getId());
		params.put("date", date);
		params.put("name", name);
		params.put("institutionId", institution == null ? 0 : institution.getId());
		params.put("description", description);
		try {
			Map result = (Map) getSqlMapClient().queryForObject("Stage.insert", params);

			Stage stage = new Stage();
			stage.setId((Integer) result.get("id"));
			stage.setCreatedAt((Date) result.get("createdAt"));
			stage.setModifiedAt((Date) result.get("modifiedAt"));

			stage.setCase(caze);
			stage.setDate(date);
			stage.setInstitution(institution);
			stage.setName(name);
			stage.setDescription(description);

			return stage;
		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			if (me == null) {
				// When ModelException.create yields nothing, the message text picks the error key:
				// a not-null violation gives REQUIRED_FIELDS_MSG, a message naming stage_name_un
				// gives STAGE_NAME_IS_NOT_UNIQUE_MSG, anything else UNKNOWN_MSG. The not-null test
				// comes first, so a message containing both maps to the required-fields key.
				if (ex.getMessage().contains("violates not-null constraint")) {
					me = new ModelException("REQUIRED_FIELDS_MSG", ex);
				} else if (ex.getMessage().contains("stage_name_un")) {
					me = new ModelException("STAGE_NAME_IS_NOT_UNIQUE_MSG", ex);
				} else {
					me = new ModelException("UNKNOWN_MSG", ex);
				}
			}
			throw me;
		}
	}

	/**
	 * Updates every field except the case, copying the arguments onto this object only after the
	 * write succeeds; errors map as in insert.
	 */
	public void update(Date date, String name, Institution institution, String description) throws ModelException {
		Map params = new HashMap();
		params.put("date", date);
		params.put("name", name);
		params.put("institutionId", institution == null ? 0 : institution.getId());
		params.put("description", description);
		params.put("id", getId());

		try {
			Date updatedAt = (Date) getSqlMapClient().queryForObject("Stage.update", params);
			this.setModifiedAt(updatedAt);

			this.setDate(date);
			this.setInstitution(institution);
			this.setDescription(description);
			this.setName(name);
		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			if (me == null) {
				if (ex.getMessage().contains("violates not-null constraint")) {
					me = new ModelException("REQUIRED_FIELDS_MSG", ex);
				} else if (ex.getMessage().contains("stage_name_un")) {
					me = new ModelException("STAGE_NAME_IS_NOT_UNIQUE_MSG", ex);
				} else {
					me = new ModelException("UNKNOWN_MSG", ex);
				}
			}
			throw me;
		}
	}

	/**
	 * Writes the current in-memory name, date, institution and description, for changes already
	 * made through setters; only modifiedAt is set afterwards.
	 */
	public void update() throws ModelException {
		Map params = new HashMap<>();
		params.put("name", this.name);
		params.put("date", date);
		params.put("institutionId", institution == null ? 0 : institution.getId());
		params.put("description", description);
		params.put("id", getId());

		try {
			Date updatedAt = (Date) getSqlMapClient().queryForObject("Stage.update", params);
			setModifiedAt(updatedAt);
		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			if (me == null) {
				if (ex.getMessage().contains("violates not-null constraint")) {
					me = new ModelException("REQUIRED_FIELDS_MSG", ex);
				} else if (ex.getMessage().contains("stage_name_un")) {
					me = new ModelException("STAGE_NAME_IS_NOT_UNIQUE_MSG", ex);
				} else {
					me = new ModelException("UNKNOWN_MSG", ex);
				}
			}
			throw me;
		}
	}

	@Override
	public void delete() throws ModelException {
		try {
			getSqlMapClient().delete("Stage.delete", getId());
		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			if (me == null) {
				me = new ModelException("UNKNOWN_MSG", ex);
			}
			throw me;
		}
	}

	/**
	 * Inserts the number in the database before touching the list, so a failed insert leaves the
	 * list unchanged. With no list yet, setNumbers creates it and fires one whole-list change;
	 * otherwise the number is appended and an indexed change fires at its position, for example
	 * index 2 when two numbers were already there.
	 */
	public Number addNumber(String value, String comment) throws ModelException {
		Number number = Number.insert(this, value, comment);

		if (this.numbers == null) {
			List<Number> numberList = new ArrayList<Number>();
			numberList.add(number);
			this.setNumbers(numberList);
		} else {
			this.numbers.add(number);
			int index = this.numbers.size() - 1;
			this.fireIndexedPropertyChange(NUMBERS, index, null, number);
		}

		return number;
	}

	public Number removeNumber(Number number) throws ModelException {
		// The row is deleted before the list changes. The number must be in a non-null list, since
		// indexOf relies on equals and the index it returns is removed directly.
		number.delete();

		int index = this.numbers.indexOf(number);
		this.numbers.remove(index);
		this.fireIndexedPropertyChange(NUMBERS, index, number, null);

		return number;
	}

	/**
	 * Unlike addNumber this writes nothing to the database; the action is only added to the list
	 * and announced.
	 */
	public Action addAction(Action action) {
		if (this.actions == null) {
			List<Action> actionList = new ArrayList<Action>();
			actionList.add(action);
			this.setActions(actionList);
		} else {
			this.actions.add(action);
			int index = this.actions.size() - 1;
			this.fireIndexedPropertyChange(ACTIONS, index, null, action);
		}

		return action;
	}

	public Action removeAction(Action action) throws ModelException {
		// Deletes the action's row first, then removes it from the list at its equals-based index
		// and fires an indexed change with the removed action as the old value.
		action.delete();

		int index = this.actions.indexOf(action);
		this.actions.remove(index);
		this.fireIndexedPropertyChange(ACTIONS, index, action, null);

		return action;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Stage)) {
			return false;
		}

		Stage other = (Stage) obj;
		if (this.getId() <= 0 || this.getId() != other.getId()) {
			return super.equals(obj);
		}
		return true;
	}

}
