/*
 * Models a task record that belongs to a case stage or a person, keeps its fields as observable
 * bean properties, and stores them through named SQL map statements. Every setter records the old
 * value and fires a property change under the matching constant, so bound listeners follow each
 * change, including those made by refresh, insert and update. Static finders and the map-based
 * fromMap build instances, while insert, update, delete and markDone write to the database and
 * then copy the new values into memory. Time tracking is shared by the whole process:
 * startTracking and stopTracking use the static current action, timer and phase, and each stopped
 * session becomes a phase whose minutes are added to the action's duration.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.model.exception.ModelException;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Action extends Model {

	public static final Color EXCEEDED_COLOR = new Color(0x990000);

	/**
	 * These property names are both the event names fired by the setters and the keys of the SQL
	 * parameter maps; the matching ERROR_IS_EMPTY strings are separate keys for empty-field
	 * errors.
	 */
	public static final String DATE = "date";
	public static final String DATE_ERROR_IS_EMPTY = "date.error.is_empty";

	public static final String DATE_TYPE = "dateType";

	public static final String NAME = "name";
	public static final String NAME_ERROR_IS_EMPTY = "name.error.is_empty";

	public static final String DESCRIPTION = "description";

	public static final String DONE = "done";

	public static final String REPEAT = "repeat";
	public static final String REPEAT_FROM = "repeatFrom";
	public static final String REPEAT_TO = "repeatTo";
	public static final String REPEAT_PATTERN = "repeatPattern";

	public static final String AUTHOR_ID = "authorId";
	public static final String AUTHOR = "author";

	public static final String AUTHOR_REMINDER_ID = "authorReminderId";
	public static final String AUTHOR_REMINDER = "authorReminder";


	public static final String EMPLOYEE_ID = "employeeId";
	public static final String EMPLOYEE = "employee";
	public static final String EMPLOYEE_ERROR_IS_EMPTY = "employee.error.is_empty";

	public static final String EMPLOYEE_REMINDER_ID = "employeeReminderId";
	public static final String EMPLOYEE_REMINDER = "employeeReminder";

	public static final String CASE_ID = "caseId";
	public static final String CAZE = "caze";
	public static final String CAZE_ERROR_IS_EMPTY = "caze.error.is_empty";

	public static final String STAGE_ID = "stageId";
	public static final String STAGE = "stage";
	public static final String STAGE_ERROR_IS_EMPTY = "stage.error.is_empty";

	public static final String PERSON_ID = "personId";
	public static final String PERSON = "person";
	public static final String PERSON_ERROR_IS_EMPTY = "person.error.is_empty";

	public static final String DOCUMENT_ID = "documentId";
	public static final String DOCUMENT = "document";

	public static final String PHASES = "phases";

	public static final String TIME_SPENT = "timeSpent";

	public static final String TYPE = "type";

	/**
	 * The constant IN_PROGRESS. Transient - means it can have value only if current execution is tracking that Action
	 */
	public static final String IN_PROGRESS = "inProgress";


	/**
	 * Allowed values for dateType; a new Action starts with DATE_DATE.
	 */
	public final static String DATE_DATE = "DATE";
	public final static String DATE_DEADLINE = "DEADLINE";

	/**
	 * Allowed values for type; validate needs a case and a stage only for TYPE_CASE, and refresh
	 * loads case details only for it.
	 */
	public final static String TYPE_CASE = "CASE";
	public final static String TYPE_PERSON = "PERSON";


	/**
	 * Event name for duration changes; unlike the other property names it is upper case, so
	 * listeners must match it exactly.
	 */
	public static final String DURATION = "DURATION";

	private Date date = null;
	private String dateType = DATE_DATE;
	private String name = null;
	private String description = null;
	private boolean done = false;
	private boolean repeat = false;
	private Date repeatFrom = null;
	private Date repeatTo = null;
	private String repeatPattern = null;

	/**
	 * Each relation is held twice: the numeric id, filled by fromMap and the id setters, and the
	 * resolved object, filled by insert, update, refresh or a caller; the setters do not keep the
	 * two in step with each other.
	 */
	private int authorId = 0;
	private Employee author = null;
	private int authorReminderId = 0;
	private Reminder authorReminder = null;

	private int employeeId = 0;
	private Employee employee = null;
	private int employeeReminderId = 0;
	private Reminder employeeReminder = null;

	private int caseId = 0;
	private Case caze = null;

	private int stageId = 0;
	private Stage stage = null;

	private int personId = 0;
	private Person person = null;

	private int documentId = 0;
	private Document document = null;

	/**
	 * Starts as an empty list, but setPhases can store null, which both addPhase methods handle by
	 * creating a new list.
	 */
	private List<Phase> phases = new ArrayList<Phase>();

	private int timeSpent = 0;


	private String type = TYPE_CASE;


	private boolean inProgress = false;

	/**
	 * Sum of all phases in whole minutes, recomputed by addPhase and removePhase; fromMap takes it
	 * as given and refresh does not touch it.
	 */
	private long duration = 0;

	/**
	 * Tracking state shared by the whole JVM and guarded by the class lock of the synchronized
	 * static methods; current is non-null only between startTracking and stopTracking.
	 */
	private static Action current = null;
	private static Timer timer = null;
	/**
	 * stopTracking does not clear phase, so getPhase still returns the last finished phase after
	 * tracking ends.
	 */
	private static Phase phase = null;

	private static Log log = LogFactory.getLog(Action.class);


	public Date getDate() {
		return date;
	}

	/**
	 * Like every setter here, it stores the reference as given and fires its property name with
	 * the old and new values; whether equal values still produce an event depends on Model's
	 * firePropertyChange.
	 */
	public void setDate(Date date) {
		Date old = this.date;
		this.date = date;
		firePropertyChange(DATE, old, this.date);
	}

	public String getDateType() {
		return dateType;
	}

	public void setDateType(String dateType) {
		String old = this.dateType;
		this.dateType = dateType;
		firePropertyChange(DATE_TYPE, old, this.dateType);
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		String old = this.name;
		this.name = name;
		firePropertyChange(NAME, old, this.name);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		String old = this.description;
		this.description = description;
		firePropertyChange(DESCRIPTION, old, this.description);
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(final boolean done) {
		boolean old = this.done;
		this.done = done;
		firePropertyChange(DONE, old, this.done);
	}


	public boolean isRepeat() {
		return repeat;
	}

	public void setRepeat(final boolean repeat) {
		boolean old = this.repeat;
		this.repeat = repeat;
		firePropertyChange(REPEAT, old, this.repeat);
	}

	public Date getRepeatFrom() {
		return repeatFrom;
	}

	public void setRepeatFrom(Date repeatFrom) {
		Date old = this.repeatFrom;
		this.repeatFrom = repeatFrom;
		firePropertyChange(REPEAT_FROM, old, this.repeatFrom);
	}

	public Date getRepeatTo() {
		return repeatTo;
	}

	public void setRepeatTo(Date repeatTo) {
		Date old = this.repeatTo;
		this.repeatTo = repeatTo;
		firePropertyChange(REPEAT_TO, old, this.repeatTo);
	}

	public String getRepeatPattern() {
		return repeatPattern;
	}

	public void setRepeatPattern(String repeatPattern) {
		String old = this.repeatPattern;
		this.repeatPattern = repeatPattern;
		firePropertyChange(REPEAT_PATTERN, old, this.repeatPattern);
	}

	public int getAuthorId() {
		return authorId;
	}

	public void setAuthorId(int authorId) {
		int old = this.authorId;
		this.authorId = authorId;
		firePropertyChange(AUTHOR_ID, old, this.authorId);
	}

	public Employee getAuthor() {
		return author;
	}

	public void setAuthor(Employee author) {
		Employee old = this.author;
		this.author = author;
		firePropertyChange(AUTHOR, old, this.author);
	}

	public int getEmployeeId() {
		return employeeId;
	}

	public void setEmployeeId(int employeeId) {
		int old = this.employeeId;
		this.employeeId = employeeId;
		firePropertyChange(EMPLOYEE_ID, old, this.employeeId);
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		Employee old = this.employee;
		this.employee = employee;
		firePropertyChange(EMPLOYEE, old, this.employee);
	}

	public int getCaseId() {
		return caseId;
	}

	public void setCaseId(int caseId) {
		int old = this.caseId;
		this.caseId = caseId;
		firePropertyChange(CASE_ID, old, this.caseId);
	}

	public Case getCaze() {
		return caze;
	}

	public void setCaze(Case caze) {
		Case old = this.caze;
		this.caze = caze;
		firePropertyChange(CAZE, old, this.caze);
	}

	public int getStageId() {
		return stageId;
	}

	public void setStageId(int stageId) {
		int old = this.stageId;
		this.stageId = stageId;
		firePropertyChange(STAGE_ID, old, this.stageId);
	}

	public Stage getStage() {
		return stage;
	}

	public void setStage(Stage stage) {
		Stage old = this.stage;
		this.stage = stage;
		firePropertyChange(STAGE, old, this.stage);
	}

	/**
	 * Alias over personId, so the customer and person views share one field.
	 */
	public int getCustomerId() { return getPersonId(); }

	/**
	 * Sets customer id - same as personId
	 * 
	 * @param personId
	 */
	public void setCustomerId(int personId) {
		int old = this.personId;
		setPersonId(personId);
		firePropertyChange(PERSON_ID, old, this.personId);
	}

	public Person getPerson() {
		return person;
	}

	public void setPerson(Person person) {
		Person old = this.person;
		this.person = person;
		firePropertyChange(PERSON, old, this.person);
	}

	public int getDocumentId() {
		return documentId;
	}

	public void setDocumentId(int documentId) {
		int old = this.documentId;
		this.documentId = documentId;
		firePropertyChange(DOCUMENT_ID, old, this.documentId);
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		Document old = this.document;
		this.document = document;
		firePropertyChange(DOCUMENT, old, this.document);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		String old = this.type;
		this.type = type;
		firePropertyChange(TYPE, old, this.type);
	}

	public List<Phase> getPhases() {
		return phases;
	}

	public void setPhases(List<Phase> phases) {
		List<Phase> old = this.phases;
		this.phases = phases;
		firePropertyChange(PHASES, old, this.phases);
	}

	public int getAuthorReminderId() {
		return authorReminderId;
	}

	public void setAuthorReminderId(int authorReminderId) {
		int old = this.authorReminderId;
		this.authorReminderId = authorReminderId;
		firePropertyChange(AUTHOR_REMINDER_ID, old, this.authorReminderId);
	}

	public Reminder getAuthorReminder() {
		return authorReminder;
	}

	public void setAuthorReminder(Reminder authorReminder) {
		Reminder old = this.authorReminder;
		this.authorReminder = authorReminder;
		firePropertyChange(AUTHOR_REMINDER, old, this.authorReminder);
	}

	public int getEmployeeReminderId() {
		return employeeReminderId;
	}

	public void setEmployeeReminderId(int employeeReminderId) {
		int old = this.employeeReminderId;
		this.employeeReminderId = employeeReminderId;
		firePropertyChange(EMPLOYEE_REMINDER_ID, old, this.employeeReminderId);
	}

	public Reminder getEmployeeReminder() {
		return employeeReminder;
	}

	public void setEmployeeReminder(Reminder employeeReminder) {
		Reminder old = this.employeeReminder;
		this.employeeReminder = employeeReminder;
		firePropertyChange(EMPLOYEE_REMINDER, old, this.employeeReminder);
	}

	public int getPersonId() {
		return personId;
	}

	public void setPersonId(int personId) {
		int old = this.personId;
		this.personId = personId;
		firePropertyChange(PERSON_ID, old, this.personId);
	}

	public int getTimeSpent() {
		return timeSpent;
	}

	public void setTimeSpent(int timeSpent) {
		int old = this.timeSpent;
		this.timeSpent = timeSpent;
		firePropertyChange(TIME_SPENT, old, this.timeSpent);
	}


	/**
	 * Set an action being tracked in current JVM instance
	 *
	 * @param current
	 */
	public synchronized static void setCurrent(Action current) {
		// Only swaps the reference; starting the timer and setting inProgress are done by
		// startTracking.
		Action.current = current;
	}

	public synchronized static Action getCurrent() {
		return Action.current;
	}

	/**
	 * Null whenever no action is being tracked, since stopTracking clears it.
	 */
	public synchronized static Timer getTimer() {
		return Action.timer;
	}

	public synchronized static Phase getPhase() {
		return Action.phase;
	}

	/**
	 * Transient flag set by startTracking and cleared by stopTracking; no method here reads it
	 * from or writes it to the database.
	 */
	public void setInProgress(boolean inProgress) {
		boolean old = this.inProgress;
		this.inProgress = inProgress;
		firePropertyChange(IN_PROGRESS, old, this.inProgress);
	}

	public boolean isInProgress() {
		return inProgress;
	}


	public void setDuration(long duration) {
		long old = this.duration;
		this.duration = duration;
		firePropertyChange(DURATION, old, this.duration);
	}

	public long getDuration() {
		return duration;
	}

	/**
	 * Builds an action from a row map keyed by field names, setting only ids for related records
	 * and never the objects. The three optional ids are guarded, so missing keys leave them at 0;
	 * the other Integer, Boolean and Long values are unboxed by the setters, so those keys must be
	 * present.
	 */
	public static Action fromMap(Map map) {
		Action action = new Action();
		action.setId((Integer) map.get("id"));
		action.setCreatedAt((Date) map.get("createdAt"));
		action.setModifiedAt((Date) map.get("modifiedAt"));
		action.setDate((Date) map.get("date"));
		action.setDateType((String) map.get("dateType"));
		action.setName((String) map.get("name"));
		action.setDescription((String) map.get("description"));
		action.setDone((Boolean) map.get("done"));
		action.setRepeat((Boolean) map.get("repeat"));
		action.setRepeatFrom((Date) map.get("repeatFrom"));
		action.setRepeatTo((Date) map.get("repeatTo"));
		action.setRepeatPattern((String) map.get("repeatPattern"));
		action.setAuthorId((Integer) map.get("authorId"));

		action.setEmployeeId((Integer) map.get("employeeId"));

		if (map.get("caseId") != null) {
			action.setCaseId((Integer) map.get("caseId"));
		}

		if (map.get("stageId") != null) {
			action.setStageId((Integer) map.get("stageId"));
		}

		if (map.get("personId") != null) {
			action.setPersonId((Integer) map.get("personId"));
		}

		action.setAuthorReminderId((Integer) map.get("authorReminderId"));
		action.setEmployeeReminderId((Integer) map.get("employeeReminderId"));

		action.setType((String) map.get("type"));
		action.setDuration((Long) map.get("duration"));
		return action;
	}


	/**
	 * Select all actions for the given stage-id
	 *
	 * @return
	 * @throws ModelException
	 */
	public static List<Action> selectByStageId(int stageId) throws ModelException {
		try {
			// Returns the objects the mapped statement builds; related objects such as the stage
			// are not attached here, unlike selectByStage.
			List<Action> result = (List<Action>) getSqlMapClient().queryForList("Action.selectByStageId", stageId);
			return result;
		} catch (SQLException ex) {
			// ModelException.create maps known SQL errors; when it returns null, a generic
			// UNKNOWN_MSG exception wrapping the cause is thrown instead, the same pattern used by
			// the other database methods.
			ModelException me = ModelException.create(ex);
			if (me == null) {
				me = new ModelException("UNKNOWN_MSG", ex);
			}
			throw me;
		}
	}


	/**
	 * Select action by its stage
	 *
	 * @return
	 * @throws ModelException
	 */
	public static List<Action> selectByStage(Stage stage) throws ModelException {
		try {
			List<Action> result = (List<Action>) getSqlMapClient().queryForList("Action.selectByStageId", stage.getId());
			// The one given Stage instance is shared by every returned action instead of loading a
			// copy per row.
			for (Action a : result) {
				a.setStage(stage);
			}

			return result;
		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			if (me == null) {
				me = new ModelException("UNKNOWN_MSG", ex);
			}
			throw me;
		}
	}


	/**
	 * Select one action by its id
	 *
	 * @return
	 * @throws ModelException
	 */
	public static Action selectById(int id) throws ModelException {
		try {
			// iBATIS queryForObject returns null when no row matches, so callers can receive null
			// here.
			return (Action) getSqlMapClient().queryForObject("Action.selectById", id);
		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			if (me == null) {
				me = new ModelException("UNKNOWN_MSG", ex);
			}
			throw me;
		}
	}


	/**
	 * Reload data from db for this action
	 *
	 * @throws ModelException
	 */
	public void refresh() throws ModelException {
		// Loads a fresh copy and copies its values through the setters, so listeners see every
		// field that differs; id, createdAt, modifiedAt, duration and the numeric relation ids are
		// not copied.
		Action fresh = selectById(getId());
		setName(fresh.getName());
		setDescription(fresh.getDescription());
		setDate(fresh.getDate());
		setDateType(fresh.getDateType());
		setDescription(fresh.getDescription());
		setDone(fresh.isDone());
		setRepeat(fresh.isRepeat());
		setRepeatFrom(fresh.getRepeatFrom());
		setRepeatTo(fresh.getRepeatTo());
		setRepeatPattern(fresh.getRepeatPattern());

		setAuthor(fresh.getAuthor());
		setAuthorReminder(fresh.getAuthorReminder());

		setEmployee(fresh.getEmployee());
		setEmployeeReminder(fresh.getEmployeeReminder());

		setCaze(fresh.getCaze());
		setStage(fresh.getStage());
		setPerson(fresh.getPerson());
		setDocument(fresh.getDocument());

		setPhases(fresh.getPhases());
		setTimeSpent(fresh.getTimeSpent());
		setType(fresh.getType());
		// For case actions, the case's stages and customers are loaded only when missing or empty,
		// so an already populated case is not queried again.
		if (getType().equals(TYPE_CASE) && getCaze() != null) {
			if (getCaze().getStages() == null || getCaze().getStages().size() == 0) {
				List<Stage> stages = Stage.selectByCase(getCaze());
				getCaze().setStages(stages);
			}

			if (getCaze().getCustomers() == null || getCaze().getCustomers().size() == 0) {
				List<Customer> customers = Customer.selectByCaseId(getCaze().getId());
				getCaze().setCustomers(customers);
			}
		}
	}

	/**
	 * Select actions based on filter, ordered by date ascending,
	 * first page of 100 records.
	 *
	 * @param filter
	 * @return Resultset of records
	 * @throws ModelException
	 */
	public static Resultset<Map> select2(Map filter) throws ModelException {
		// Defaults: order by the date column ascending, page 1, 100 rows.
		return select2(filter, DATE, "ASC", 1, 100);
	}

	/**
	 * Select actions based on filter and sort order, page by page.
	 * Ordering and paging values are put into the filter map.
	 *
	 * @param filter Filter map
	 * @param orderColumn Column (field) to order by
	 * @param orderDir ASC or DESC
	 * @param page
	 * @param limit
	 * @return Resultset of records with the total count
	 * @throws ModelException
	 */
	public static Resultset<Map> select2(Map filter, String orderColumn, String orderDir,
		Integer page, Integer limit) throws ModelException {

		try {
			// The caller's filter map is modified in place, so reusing it carries these ordering
			// and paging keys into later calls.
			filter.put("orderColumn", orderColumn);
			filter.put("orderDir", orderDir);

			// Pages are 1-based: page 3 with limit 100 gives offset (3 - 1) * 100 = 200. If either
			// value is null, offset is null and paging is left to the statement.
			filter.put("offset", (limit != null && page != null) ? ((page - 1) * limit) : null);
			filter.put("limit", limit);

			// The total is counted with the same filter before the page is fetched, so the
			// Resultset can report the full match count alongside one page; the two queries run
			// separately.
			int total = (Integer) getSqlMapClient().queryForObject("Action2.selectTotal", filter);
			List<Map> records = (List<Map>) getSqlMapClient().queryForList("Action2.select", filter);
			return new Resultset<Map>(records, page, limit, total);

		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			if (me == null) {
				me = new ModelException("UNKNOWN_MSG", ex);
			}

			throw me;
		}
	}


	/**
	 * Retrieve list of actions, based on params
	 *
	 * @return List of Actions
	 */
	public static List<Action> select(String what, String by, Boolean done, Date from, Date to,
		Employee author, Employee employee, Case caze, Stage stage) throws ModelException {
		List<Action> result = null;
		HashMap<String, Object> params = new HashMap<String, Object>();

		// Null entity arguments become null ids in the map, unlike insert and update, which send
		// 0.
		params.put("what", what);
		params.put("by", by);
		params.put("done", done);
		params.put("from", from);
		params.put("to", to);
		params.put("authorId", (author == null ? null : author.getId()));
		params.put("employeeId", (employee == null ? null : employee.getId()));
		params.put("caseId", (caze == null ? null : caze.getId()));
		params.put("stageId", (stage == null ? null : stage.getId()));

		try {
			result = (List<Action>) getSqlMapClient().queryForList("Action.select", params);
			return result;
		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			if (me == null) {
				me = new ModelException("UNKNOWN_MSG", ex);
			}

			throw me;
		}

	}


	/**
	 * Validate rules by which new action can be inserted/updated
	 *
	 * @param date
	 * @param name
	 * @param type
	 * @param caze
	 * @param stage
	 * @throws ModelException
	 */
	public static void validate(Date date, String name,
		String type, Case caze, Stage stage) throws ModelException {
		// Names made only of whitespace count as empty. type must not be null, since equals is
		// called on it below.
		if (date == null || name == null || name.trim().isEmpty()) {
			throw new ModelException("REQUIRED_FIELDS_MSG");
		}
		// Case actions need both a case and a stage; other types such as TYPE_PERSON pass with
		// neither.
		if (type.equals(TYPE_CASE) && (caze == null || stage == null)) {
			throw new ModelException("REQUIRED_FIELDS_MSG");
		}
	}

	/**
	 * Create new action by inserting data in the database
	 *
	 * @param name
	 * @param description
	 * @param author
	 * @return
	 * @throws ModelException
	 */
	public static Action insert(Date date, String dateType, String name, String description, boolean done, boolean repeat,
		Date repeatFrom, Date repeatTo, String repeatPattern, Employee author, Reminder authorReminder,
		Employee employee, Reminder employeeReminder, Case caze, Stage stage, Person person, Document document,
		String type, List<Phase> phases) throws ModelException {
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(DATE, date);
			params.put(DATE_TYPE, dateType);
			params.put(NAME, name);
			params.put(DESCRIPTION, description);
			params.put(DONE, done);
			params.put(REPEAT, repeat);
			params.put(REPEAT_FROM, repeatFrom);
			params.put(REPEAT_TO, repeatTo);
			params.put(REPEAT_PATTERN, repeatPattern);
			// Missing relations are sent as 0 while missing reminders are sent as null, so the
			// statement sees different markers for the two.
			params.put(AUTHOR_ID, (author == null ? 0 : author.getId()));
			params.put(AUTHOR_REMINDER_ID, (authorReminder == null ? null : authorReminder.getId()));
			params.put(EMPLOYEE_ID, (employee == null ? 0 : employee.getId()));
			params.put(EMPLOYEE_REMINDER_ID, (employeeReminder == null ? null : employeeReminder.getId()));
			params.put(CASE_ID, (caze == null ? 0 : caze.getId()));
			params.put(STAGE_ID, (stage == null ? 0 : stage.getId()));
			params.put(PERSON_ID, (person == null ? 0 : person.getId()));
			params.put(DOCUMENT_ID, (document == null ? 0 : document.getId()));
			params.put(TYPE, type);

			// The insert statement returns a row map with the generated id and both timestamps;
			// every other field is copied from the arguments instead of being read back.
			Map result = (Map) getSqlMapClient().queryForObject("Action.insert", params);
			Action action = new Action();
			action.setId((Integer) result.get("id"));
			action.setCreatedAt((Date) result.get("createdAt"));
			action.setModifiedAt((Date) result.get("modifiedAt"));
			action.setDate(date);
			action.setDateType(dateType);
			action.setName(name);
			action.setDescription(description);
			action.setDone(done);
			action.setRepeat(repeat);
			action.setRepeatFrom(repeatFrom);
			action.setRepeatTo(repeatTo);
			action.setRepeatPattern(repeatPattern);

			action.setAuthor(author);
			action.setAuthorReminder(authorReminder);
			// Reminder ids are set only when a reminder exists, leaving 0 otherwise; the author,
			// employee, case, stage, person and document ids are not set on the returned object.
			if (authorReminder != null) {
				action.setAuthorReminderId(authorReminder.getId());
			}

			action.setEmployee(employee);
			action.setEmployeeReminder(employeeReminder);
			if (employeeReminder != null) {
				action.setEmployeeReminderId(employeeReminder.getId());
			}

			action.setCaze(caze);
			action.setStage(stage);
			action.setPerson(person);
			action.setType(type);
			action.setDocument(document);

			// Phases are inserted only after the action row exists and setAction has linked them,
			// so each one is stored against the new action; phases whose model action is not
			// INSERT are attached without being written. Duration is not recalculated here, so it
			// stays 0 until addPhase or removePhase runs.
			if (phases != null) {
				for (Phase p : phases) {
					if (p.getModelAction().equals(ModelAction.INSERT)) {
						p.setAction(action);
						p.insert();
					}
				}
			}

			action.setPhases(phases);

			// If case is given -> touch the case
			if (caze != null) {
				Case.touch(caze.getId());
			}

			return action;
		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			// The stack trace is printed before mapping, so every insert failure also appears on
			// standard error.
			ex.printStackTrace();
			if (me == null) {
				// Errors that create does not map are told apart by message text: a not-null
				// violation gives REQUIRED_FIELDS_MSG, anything else UNKNOWN_MSG.
				if (ex.getMessage().contains("violates not-null constraint")) {
					me = new ModelException("REQUIRED_FIELDS_MSG", ex);
				} else {
					me = new ModelException("UNKNOWN_MSG", ex);
				}
			}

			throw me;
		}

	}


	/**
	 * Modify existing action in the database. ID cannot be modified
	 *
	 * @param name
	 * @param description
	 * @param author
	 * @param employee
	 * @param caze
	 * @param stage
	 * @throws ModelException
	 */
	public void update(Date date, String dateType, String name, String description, boolean done, boolean repeat,
		Date repeatFrom, Date repeatTo, String repeatPattern, Employee author, Reminder authorReminder,
		Employee employee, Reminder employeeReminder, Case caze, Stage stage, Person person, Document document,
		String type) throws ModelException {
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(DATE, date);
			params.put(DATE_TYPE, dateType);
			params.put(NAME, name);
			params.put(DESCRIPTION, description);
			params.put(DONE, done);
			params.put(REPEAT, repeat);
			params.put(REPEAT_FROM, repeatFrom);
			params.put(REPEAT_TO, repeatTo);
			params.put(REPEAT_PATTERN, repeatPattern);
			params.put(AUTHOR_ID, (author == null ? 0 : author.getId()));
			params.put(AUTHOR_REMINDER_ID, (authorReminder == null ? null : authorReminder.getId()));
			params.put(EMPLOYEE_ID, (employee == null ? 0 : employee.getId()));
			params.put(EMPLOYEE_REMINDER_ID, (employeeReminder == null ? null : employeeReminder.getId()));
			params.put(CASE_ID, (caze == null ? 0 : caze.getId()));
			params.put(STAGE_ID, (stage == null ? 0 : stage.getId()));
			params.put(PERSON_ID, (person == null ? 0 : person.getId()));
			params.put(DOCUMENT_ID, (document == null ? 0 : document.getId()));
			params.put(TYPE, type);
			params.put("id", this.getId());

			// The update statement returns the new modification time. Fields are copied into this
			// object only after it succeeds, so a failed update leaves the object as it was; the
			// numeric relation ids such as authorId and authorReminderId are not changed here.
			Date updatedAt = (Date) getSqlMapClient().queryForObject("Action.update", params);
			setModifiedAt(updatedAt);
			setDate(date);
			setDateType(dateType);
			setName(name);
			setDescription(description);
			setDone(done);
			setRepeat(repeat);
			setRepeatFrom(repeatFrom);
			setRepeatTo(repeatTo);
			setRepeatPattern(repeatPattern);

			setAuthor(author);
			setAuthorReminder(authorReminder);

			setEmployee(employee);
			setEmployeeReminder(employeeReminder);

			setCaze(caze);
			setStage(stage);
			setPerson(person);
			setDocument(document);

			setType(type);
		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			if (me == null) {
				me = new ModelException("UNKNOWN_MSG");
			}

			throw me;
		}
	}


	/**
	 * Delete action from database
	 *
	 * @throws ModelException
	 */
	@Override
	public void delete() throws ModelException {
		// Reminders of the action are deleted before the action itself, and both run inside one
		// transaction so they commit together.
		try {
			// Transactional delete
			// 1) Delete reminders of this action
			getSqlMapClient().startTransaction();
			if (log.isDebugEnabled()) {
				log.debug("Start transaction");
			}

			getSqlMapClient().delete("Reminder.deleteByActionId", this.getId());
			// 2) Delete action
			getSqlMapClient().delete("Action.delete", this.getId());

			getSqlMapClient().commitTransaction();
			if (log.isDebugEnabled()) {
				log.debug("Commit transaction");
			}
		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			if (me == null) {
				me = new ModelException("UNKNOWN_MSG");
			}

			throw me;
		} finally {
			try {
				// Runs on success and on failure; in iBATIS, ending a transaction that was not
				// committed rolls it back. An error here is ignored so it cannot replace the
				// exception already being thrown.
				getSqlMapClient().endTransaction();
				if (log.isDebugEnabled()) {
					log.debug("End transaction");
				}
			} catch (SQLException ex) {
			}
		}
	}


	/**
	 * Delete action - delete action with given ID from database
	 *
	 * @param actionId
	 * @throws ModelException
	 */
	public static void delete(int actionId) throws ModelException {
		// Same two-step transactional delete as the instance method, for callers holding only an
		// id; no object is updated and nothing is logged.
		try {
			// Transactional delete
			// 1) Delete reminders of this action
			getSqlMapClient().startTransaction();
			getSqlMapClient().delete("Reminder.deleteByActionId", actionId);
			// 2) Delete action
			getSqlMapClient().delete("Action.delete", actionId);
			getSqlMapClient().commitTransaction();
		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			if (me == null) {
				me = new ModelException("UNKNOWN_MSG");
			}

			throw me;
		} finally {
			try {
				getSqlMapClient().endTransaction();
			} catch (SQLException ex) {
			}
		}
	}


	/**
	 * Insert a new phase for this action and add it to the phases.
	 * The duration is recalculated in minutes from all phases.
	 *
	 * @param from
	 * @param to
	 * @param description
	 * @return
	 * @throws ModelException
	 */
	public Phase addPhase(Date from, Date to, String description) throws ModelException {
		// Phase.insert stores the phase for this action first, so a database failure leaves the
		// list and the duration unchanged.
		Phase p = Phase.insert(this, from, to, description);
		if (phases == null) {
			// With a null list, setPhases fires a whole-list change; otherwise an indexed change
			// at the new last position tells listeners one element was appended.
			List<Phase> phaseList = new ArrayList();
			phaseList.add(p);
			setPhases(phaseList);
		} else {
			phases.add(p);
			int last = phases.size() - 1;
			fireIndexedPropertyChange(PHASES, last, null, p);
		}

		// Each phase is cut to whole minutes before summing, so seconds are dropped per phase:
		// 09:00:00 to 09:45:59 is 2,759,000 ms, giving 45, and two such phases give 90, not 91.
		// Every phase needs non-null from and to dates.
		long d = 0;
		for (Phase ph : phases) {
			d += (ph.getTo().getTime() - ph.getFrom().getTime()) / (1000 * 60);
		}

		this.setDuration(d);
		return p;
	}


	/**
	 * Add phase to this action. If id of given phase is less than 1
	 * it needs to be inserted into database
	 *
	 * @param phase
	 * @return
	 * @throws ModelException
	 */
	public Phase addPhase(Phase phase) throws ModelException {
		// A phase with an id of 0 or less is treated as unsaved and inserted; one with a positive
		// id is only attached.
		if (phase.getId() < 1) {
			phase.insert();
		}

		if (phases == null) {
			List<Phase> phaseList = new ArrayList();
			phaseList.add(phase);
			setPhases(phaseList);
		} else {
			phases.add(phase);
			int last = phases.size() - 1;
			fireIndexedPropertyChange(PHASES, last, null, phase);
		}

		// Same per-phase minute total as the other addPhase.
		long d = 0;
		for (Phase ph : phases) {
			d += (ph.getTo().getTime() - ph.getFrom().getTime()) / (1000 * 60);
		}

		this.setDuration(d);
		return phase;

	}


	/**
	 * Remove phase from this action. A phase already stored
	 * in the database is deleted from it.
	 *
	 * @param phase
	 * @return
	 * @throws ModelException
	 */
	public Phase removePhase(Phase phase) throws ModelException {
		// Only phases with a positive id exist in the database; unsaved ones are just dropped from
		// the list. The database delete runs before the list changes, so a failed delete leaves
		// the list intact.
		if (phase.getId() > 0) {
			phase.delete();
		}

		// The phase must be in the list, since remove is called with whatever index indexOf
		// returns; that index is also reported in the indexed change event.
		int index = phases.indexOf(phase);
		phases.remove(index);
		fireIndexedPropertyChange(PHASES, index, phase, null);


		// Recomputed from the remaining phases; an empty list gives a duration of 0.
		long d = 0;
		for (Phase ph : phases) {
			d += (ph.getTo().getTime() - ph.getFrom().getTime()) / (1000 * 60);
		}

		this.setDuration(d);
		return phase;
	}


	/**
	 * Mark task as completed or not completed
	 */
	public void markDone(boolean done) throws ModelException {
		// Updates only the done column and takes the returned modification time; the in-memory
		// flag changes only after the statement succeeds.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("done", done);
		params.put("id", getId());
		try {
			Date updatedAt = (Date) getSqlMapClient().queryForObject("Action.setDone", params);
			this.setModifiedAt(updatedAt);
			this.setDone(done);
		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			if (me == null) {
				me = new ModelException("UNKNOWN_MSG", ex);
			}

			throw me;
		}
	}


	/**
	 * Mark task with given id as completed or not completed
	 */
	public static void markDone(int actionId, boolean done) throws ModelException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("done", done);
		params.put("id", actionId);
		try {
			// The returned time is discarded because there is no object to update, so an Action
			// already loaded for that id keeps its old done value.
			Date date = (Date) getSqlMapClient().queryForObject("Action.setDone", params);
		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			if (me == null) {
				me = new ModelException("UNKNOWN_MSG", ex);
			}

			throw me;
		}
	}

	/**
	 * Start tracking time for this action
	 *
	 */
	public synchronized static Timer startTracking(final Action action, String description) throws ModelException {
		// Only one action per JVM can be tracked: a second start fails with a translated message
		// naming the action already running, and nothing is changed.
		if (Action.getCurrent() != null) {
			throw new ModelException(String.format(
				Main.getInstance().translate("ACTION_ALREADY_TRACKED_MSG"), Action.getCurrent().getName()));
		}

		Action.setCurrent(action);
		// The new phase lives only in memory until stopTracking passes it to addPhase, which
		// stores it.
		Action.phase = new Phase();
		Action.phase.setAction(action);
		Action.phase.setFrom(new Date());
		Action.phase.setDescription(description);

		// Create timer with 60sec ticks and no action listeners
		// By default it repeats itself
		Action.timer = new Timer(60000, null);
		Action.timer.start();
		action.setInProgress(true);

		// Callers attach their own listeners to the returned timer to react to the minute ticks;
		// stopTracking removes them again.
		return Action.timer;
	}


	/**
	 * Stop tracking time for the current action on the calling JVM
	 */
	public synchronized static Phase stopTracking() throws ModelException {
		// Stopping with nothing tracked does nothing and returns null.
		if (Action.getCurrent() == null) {
			return null;
		}

		// The end time is taken when stop is called, so the phase spans from the start call to
		// this one.
		Action.phase.setTo(new Date());
		Action.timer.stop();

		// Remove all listeners from the timer
		ActionListener[] listeners = Action.timer.getActionListeners();
		for (ActionListener listener : listeners) {
			Action.timer.removeActionListener(listener);
		}

		Action.timer = null;
		// addPhase stores the phase if its id is below 1 and recalculates the action's duration.
		// Current is cleared last, after the in-progress flag is reset, even when attaching the
		// phase fails.
		try {
			Action.getCurrent().addPhase(Action.phase);
		} finally {
			Action.getCurrent().setInProgress(false);
			Action.setCurrent(null);
		}
		// Returns the finished phase, which also stays available through getPhase.
		return Action.phase;
	}


	/**
	 * Display only name of the action
	 *
	 * @return
	 */
	@Override
	public String toString() {
		// Returns null for an action without a name.
		return getName();
	}


	/**
	 * Two actions are equal if their IDs are equal
	 *
	 * @param obj
	 * @return
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Action)) {
			return false;
		}

		Action other = (Action) obj;
		// An id of 0 or less means unsaved, so two new actions never match by id here and the
		// comparison falls back to Model.equals.
		if (getId() > 0 && getId() == other.getId()) {
			return true;
		}

		return super.equals(obj);
	}


	/**
	 * Tells whether action line should be marked as in progress in order to be
	 * more readable.
	 *
	 * @return
	 */
	public boolean inProgress() {
		// Derived from stored data, unlike isInProgress: true once the action has at least one
		// phase or an attached document.
		return ((getPhases() != null && getPhases().size() > 0) || getDocument() != null);
	}


	/**
	 * authorReminderId exists, but we need the reminder, so we do lazy fetch
	 * @return
	 */
	public Reminder selectAuthorReminder() throws ModelException {
		// Refetches on every call while the id is positive; with no id it returns whatever
		// reminder was set before, possibly null. The field is assigned directly, so no property
		// change is fired.
		if ( authorReminderId > 0 ){
			authorReminder = Reminder.selectById(authorReminderId);
		}
		return authorReminder;
	}


	/**
	 * Same lazy fetch as selectAuthorReminder, for the employee's reminder id.
	 */
	public Reminder selectEmployeeReminder() throws ModelException {
		if ( employeeReminderId > 0 ){
			employeeReminder = Reminder.selectById(employeeReminderId);
		}
		return employeeReminder;
	}

}
