/*
 * Holds one reminder: its owner, its type (DATE or BEFORE) with a date and a before value, its
 * email, SMS and popup flags, and a NEW or USED state. It reads and writes the row through named
 * iBATIS statements on the shared client from Model. Each setter fires a property-change event.
 * Static methods select, validate, insert and bulk-delete reminders, while instance methods
 * insert, update, reschedule and delete the row with this object's id. Every SQLException becomes
 * a ModelException from ModelException.create, or an UNKNOWN_MSG one when that returns null.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Reminder extends Model {

    /**
     * Property names used in firePropertyChange; several also serve as parameter-map keys for the
     * SQL statements, so the mapped statements must use the same keys.
     */
    public static final String STATE = "state";
    public static final String EMPLOYEE_ID = "employeeId";
    public static final String EMPLOYEE = "employee";
    public static final String TYPE = "type";
    public static final String DATE = "date";
    public static final String DATE_ERROR_IS_EMPTY = "date.error.is_empty";
    public static final String BEFORE = "before";
    public static final String EMAIL = "email";
    public static final String SMS = "sms";
    public static final String POPUP = "popup";
    /**
     * The two state values; insert always writes NEW, and update writes NEW again when a
     * scheduling field changes.
     */
    public static final String STATE_NEW = "NEW";
    public static final String STATE_USED = "USED";
    public static final String TYPE_DATE = "DATE";
    public static final String TYPE_BEFORE = "BEFORE";
    public static final String EVENT_TITLE = "eventTitle";
    public static final String EVENT_DATE = "eventDate";
    public static final String EVENT_TYPE = "eventType";
    public static final String EVENT_ID = "eventId";
    /**
     * Values of eventType; selectByEmployee merges rows from an Action query and an Event query.
     */
    public static final String EVENT_TYPE_ACTION = "ACTION";
    public static final String EVENT_TYPE_EVENT = "EVENT";
    /**
     * A fresh reminder starts in state NEW with type DATE.
     */
    private String state = STATE_NEW,
            type = TYPE_DATE;
    private int employeeId = 0;
    private Employee employee = null;
    private Date date = null;
    private long before = 0L;
    /**
     * Only the popup channel is on by default; email and SMS start off.
     */
    private boolean email = false, sms = false, popup = true;
    private String eventTitle = null;
    private Date eventDate = null;
    private String eventType = null;
    private int eventId = 0;
    private static Log log = LogFactory.getLog(Reminder.class);

    public String getState() {
        return state;
    }

    public void setState(String state) {
        String old = this.state;
        this.state = state;
        firePropertyChange(STATE, old, this.state);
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        String old = this.type;
        this.type = type;
        firePropertyChange(TYPE, old, this.type);
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        Date old = this.date;
        this.date = date;
        firePropertyChange(DATE, old, this.date);
    }

    public long getBefore() {
        return before;
    }

    public void setBefore(long before) {
        long old = this.before;
        this.before = before;
        firePropertyChange(BEFORE, old, this.before);
    }

    public boolean isEmail() {
        return email;
    }

    public void setEmail(boolean email) {
        boolean old = this.email;
        this.email = email;
        firePropertyChange(EMAIL, old, this.email);
    }

    public boolean isSms() {
        return sms;
    }

    public void setSms(boolean sms) {
        boolean old = this.sms;
        this.sms = sms;
        firePropertyChange(SMS, old, this.sms);
    }

    public boolean isPopup() {
        return popup;
    }

    public void setPopup(boolean popup) {
        boolean old = this.popup;
        this.popup = popup;
        firePropertyChange(POPUP, old, this.popup);
    }

    public String getEventTitle() {
        return eventTitle;
    }

    public void setEventTitle(String eventTitle) {
        String old = this.eventTitle;
        this.eventTitle = eventTitle;
        firePropertyChange(EVENT_TITLE, old, this.eventTitle);
    }

    public Date getEventDate() {
        return eventDate;
    }

    public void setEventDate(Date eventDate) {
        Date old = this.eventDate;
        this.eventDate = eventDate;
        firePropertyChange(EVENT_DATE, old, this.eventDate);
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        String old = this.eventType;
        this.eventType = eventType;
        firePropertyChange(EVENT_TYPE, old, this.eventType);
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        int old = this.eventId;
        this.eventId = eventId;
        firePropertyChange(EVENT_ID, old, this.eventId);
    }

    /**
     * Returns the employee's reminders from two queries, Action and Event, run with the same
     * parameters and merged into one list ordered by ReminderComparator. The employee must be
     * non-null, since its id is read directly.
     */
    public static List<Reminder> selectByEmployee(Employee employee, int delay) throws ModelException {
        List<Reminder> result = null;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(EMPLOYEE_ID, employee.getId());
        // A delay below 1 is passed as null, so delay 0 or -5 both reach the statements as null.
        params.put("delay", delay < 1 ? null : delay);
        try {
            // The Action list is the merge target, so it must accept add and already be sorted in
            // ReminderComparator order for the binary search to find correct places.
            result = (List<Reminder>) getSqlMapClient().queryForList("Action.selectRemindersByEmployeeId", params);
            List<Reminder> eventReminders = (List<Reminder>) getSqlMapClient().queryForList("Event.selectRemindersByEmployeeId", params);
            // If the Action query gave nothing, the Event list is returned as is, which may itself
            // be empty.
            if (result == null || result.size() <= 0) {
                result = eventReminders;
            } else
            if (eventReminders != null && eventReminders.size() > 0) {
                for (Reminder r: eventReminders) {
                    // binarySearch returns the match index, or -(insertionPoint) - 1 when there is
                    // no match.
                    int index = Collections.binarySearch(result, r, new ReminderComparator());
                    if (index < 0) {
                        // Turns a miss back into the insertion point: -3 becomes 2. On a match the
                        // event reminder goes in front of the equal element.
                        index = -index - 1;
                    }
                    result.add(index, r);
                }
            }
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
        return result;
    }

    /**
     * Rejects input the statements need. type must be non-null because equals is called on it.
     */
    public static void validate(String type, Date date, Employee employee) throws ModelException {
        log.debug(String.format("Type %1$s", type));
        log.debug(String.format("Date %1$s", date));
        log.debug(String.format("Employee %1$s", employee));
        // && binds tighter than ||, so this fails when the employee is null, or when the type is
        // DATE and there is no date. A BEFORE reminder with a null date passes.
        if (type.equals(TYPE_DATE) && date == null ||
                employee == null) {
            throw new ModelException("REQUIRED_FIELDS_MSG");
        }
    }

    /** Inserts Reminder and sets id, createdAt and modifiedAt. */
    public static Reminder insert(Employee employee, String type, Date date, long before,
            boolean email, boolean sms, boolean popup) throws ModelException {
        // Validation runs before any database work, so a missing employee or date never reaches
        // the statement.
        validate(type, date, employee);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(STATE, STATE_NEW);
        params.put(EMPLOYEE_ID, employee == null ? 0 : employee.getId());
        params.put(TYPE, type);
        params.put(DATE, date);
        params.put(BEFORE, before);
        params.put(EMAIL, email);
        params.put(SMS, sms);
        params.put(POPUP, popup);
        try {
            // The insert statement is run through queryForObject so it can return one row map with
            // the generated id, createdAt and modifiedAt.
            Map result = (Map) getSqlMapClient().queryForObject("Reminder.insert", params);
            // A new object is built from the returned keys plus the arguments. Its state is NEW,
            // matching what was written.
            Reminder reminder = new Reminder();
            reminder.setId((Integer) result.get("id"));
            reminder.setCreatedAt((Date) result.get("createdAt"));
            reminder.setModifiedAt((Date) result.get("modifiedAt"));
            reminder.setState(STATE_NEW);
            reminder.setEmployee(employee);
            reminder.setType(type);
            reminder.setDate(date);
            reminder.setBefore(before);
            reminder.setEmail(email);
            reminder.setSms(sms);
            reminder.setPopup(popup);
            return reminder;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /** Inserts Reminder and sets id, createdAt and modifiedAt. */
    public void insert() throws ModelException {
        // Validates this object's own type, date and employee, so these must be set before
        // calling.
        validate(type, date, employee);
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The row is always stored as NEW, whatever this object's state field holds. That field is
        // left as it is.
        params.put(STATE, STATE_NEW);
        params.put(EMPLOYEE_ID, getEmployee() == null ? 0 : getEmployee().getId());
        params.put(TYPE, getType());
        params.put(DATE, getDate());
        params.put(BEFORE, getBefore());
        params.put(EMAIL, isEmail());
        params.put(SMS, isSms());
        params.put(POPUP, isPopup());
        try {
            Map result = (Map) getSqlMapClient().queryForObject("Reminder.insert", params);
            // Only the generated id and the two timestamps are copied back; the other fields
            // already hold what was written.
            setId((Integer) result.get("id"));
            setCreatedAt((Date) result.get("createdAt"));
            setModifiedAt((Date) result.get("modifiedAt"));
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Writes new values for this reminder's row. It resets the state to NEW when any scheduling
     * field changes, and keeps the current state otherwise.
     */
    public void update(Employee employee, String type, Date date, long before,
            boolean email, boolean sms, boolean popup) throws ModelException {
        HashMap<String, Object> params = new HashMap<String, Object>();
        validate(type, date, employee);
        // Records whether the state was reset, so the in-memory state changes only after the
        // database call succeeds.
        boolean renewState = false;
        params.put(EMPLOYEE_ID, employee == null ? 0 : employee.getId());
        params.put(TYPE, type);
        params.put(DATE, date);
        params.put(BEFORE, before);
        params.put(EMAIL, email);
        params.put(SMS, sms);
        params.put(POPUP, popup);
        params.put("id", getId());
        // If type, date, before or a notification flag has changed, set state to NEW, else keep current state
        if (!this.type.equals(type) ||
                (this.date != null && !this.date.equals(date)) ||
                (date != null && !date.equals(this.date)) ||
                this.before != before ||
                this.email != email ||
                this.sms != sms ||
                this.popup != popup) {
            renewState = true;
            params.put(STATE, STATE_NEW);
        } else {
            params.put(STATE, getState());
        }
        try {
            // The update statement returns the new modification time. The fields are assigned only
            // after it succeeds, so a failed update leaves this object as it was.
            Date updatedAt = (Date) getSqlMapClient().queryForObject("Reminder.update", params);
            setModifiedAt(updatedAt);
            setEmployee(employee);
            setType(type);
            setDate(date);
            setBefore(before);
            setEmail(email);
            setSms(sms);
            setPopup(popup);
            if (renewState) setState(STATE_NEW);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Changes only the scheduling fields and channels of this row. Unlike update, it sends neither
     * employee nor state and does not touch the in-memory state. Its one check is the
     * DATE-needs-a-date rule.
     */
    public void reschedule(String type, Date date, long before,
            boolean email, boolean sms, boolean popup) throws ModelException {
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (type.equals(TYPE_DATE) && date == null) {
            throw new ModelException("REQUIRED_FIELDS_MSG");
        }
        params.put(TYPE, type);
        params.put(DATE, date);
        params.put(BEFORE, before);
        params.put(EMAIL, email);
        params.put(SMS, sms);
        params.put(POPUP, popup);
        params.put("id", getId());
        try {
            // Returns the new modification time, which is stored before the fields so the object
            // matches the row.
            Date updatedAt = (Date) getSqlMapClient().queryForObject("Reminder.reschedule", params);
            setModifiedAt(updatedAt);
            setType(type);
            setDate(date);
            setBefore(before);
            setEmail(email);
            setSms(sms);
            setPopup(popup);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Deletes all given reminders in one transaction on the shared client, one delete statement
     * per reminder.
     */
    public static void delete(List<Reminder> reminders) throws ModelException {
        try {
            getSqlMapClient().startTransaction();
            if (log.isDebugEnabled()) log.debug("Start transaction");
            // A failing delete throws ModelException, which is not caught here. The finally block
            // then ends the transaction without a commit, which in iBATIS rolls back the earlier
            // deletions.
            for (Reminder r: reminders) {
                r.delete();
            }
            getSqlMapClient().commitTransaction();
            if (log.isDebugEnabled()) log.debug("Commit transaction");
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        } finally {
            try {
                // Any error from ending the transaction is ignored, so it never replaces an
                // exception already thrown from the try block.
                getSqlMapClient().endTransaction();
                if (log.isDebugEnabled()) log.debug("End transaction");
            } catch (SQLException ex) {
                // Do nothing
            }
        }
    }

    @Override
    public void delete() throws ModelException {
        try {
            // Deletes the row by this object's id.
            getSqlMapClient().delete("Reminder.delete", getId());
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
        if (!(obj instanceof Reminder)) return false;
        Reminder other = (Reminder) obj;
        // Two saved reminders with the same positive id are equal even if other fields differ.
        // Unsaved ones (id 0) fall back to Model's equality.
        if (getId() > 0 && getId() == other.getId()) return true;
        return super.equals(obj);
    }

    public static Reminder selectById(int id) throws ModelException {
        try {
            // iBATIS queryForObject returns null when no row matches, so callers get null for an
            // unknown id.
            return (Reminder) getSqlMapClient().queryForObject("Reminder.selectById", id);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }
}
