/*
 * Represents a calendar event as a bean whose setters fire property-change events. It also has
 * static persistence methods that run named statements through the inherited SQL map client.
 * insert and update validate their arguments first, then put related objects' ids into a parameter
 * map and run the statement. Only after that succeeds do they copy the values onto the object
 * through the setters, so listeners are notified. delete removes the event's reminders and then
 * the event inside a single transaction. The date helpers test overlap with today, this week, this
 * month or a given range, and explode splits a multi-day event into per-day clones tagged with the
 * META values.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.awt.Color;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The id, creation and modification timestamps, firePropertyChange and getSqlMapClient are
 * inherited from Model, since none is declared here.
 */
public class Event extends Model {

    /**
     * Colours for the three type values and for unattached events, decoded once from hex strings
     * when the class loads.
     */
    public static final Color MEETING_COLOR = Color.decode("#1BB953");
    public static final Color TRIAL_COLOR = Color.decode("#0179B8");
    public static final Color OTHER_COLOR = Color.decode("#B04123");
    public static final Color UNATTACHED_COLOR = Color.decode("#6A7276");
    
    // Fields
    public static final String AUTHOR_ID = "authorId";
    /**
     * These names serve both as property-change names and as keys of the parameter maps passed to
     * the mapped statements, so renaming one changes both.
     */
    public static final String AUTHOR = "author";
    public static final String EMPLOYEE_ID = "employeeId";
    public static final String EMPLOYEE = "employee";
    public static final String REMINDER_ID = "reminderId";
    public static final String REMINDER = "reminder";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String TYPE = "type";
    public static final String CASE_ID = "caseId";
    /**
     * The value matches the field and accessor name caze rather than case, which is a Java
     * keyword.
     */
    public static final String CASE = "caze";
    public static final String PERSON_ID = "personId";
    public static final String PERSON = "person";
    public static final String INSTITUTION_ID = "institutionId";
    public static final String INSTITUTION = "institution";
    public static final String FROM = "from";
    public static final String TO = "to";
    public static final String PERSONAL = "personal";

    // Types
    public static final String TYPE_TRIAL = "TRIAL";
    /**
     * type is a plain string; validate does not restrict it to these three values.
     */
    public static final String TYPE_MEETING = "MEETING";
    public static final String TYPE_OTHER = "OTHER";

    // Meta
    public static final int META_NONE = 0;
    /**
     * Only explode sets these: START on the first slice, CONTINUE on middle slices, STOP on the
     * last. An event returned unsplit keeps META_NONE.
     */
    public static final int META_START = 1;
    public static final int META_CONTINUE = 2;
    public static final int META_STOP = 3;

    // ---------------------- Properties --------------------------------------

    private int authorId = 0;
    public int getAuthorId() {
        return this.authorId;
    }
    /**
     * Every property setter except setMeta stores the value and then fires a change carrying the
     * old and new values. The id setters and object setters do not update each other;
     * setInstitution is the one exception.
     */
    public void setAuthorId (int value) {
        final int old = this.authorId;
        this.authorId = value;
        firePropertyChange(AUTHOR_ID, old, this.authorId);
    }

    private Employee author = null;
    public Employee getAuthor() {
        return this.author;
    }
    public void setAuthor (Employee value) {
        final Employee old = this.author;
        this.author = value;
        firePropertyChange(AUTHOR, old, this.author);
    }

    private int reminderId = 0;
    public int getReminderId() {
        return this.reminderId;
    }
    public void setReminderId (int value) {
        final int old = this.reminderId;
        this.reminderId = value;
        firePropertyChange(REMINDER_ID, old, this.reminderId);
    }

    private Reminder reminder = null;
    public Reminder getReminder() {
        return this.reminder;
    }
    public void setReminder (Reminder value) {
        final Reminder old = this.reminder;
        this.reminder = value;
        firePropertyChange(REMINDER, old, this.reminder);
    }

    private String title = null;
    public String getTitle() {
        return this.title;
    }
    public void setTitle (String value) {
        final String old = this.title;
        this.title = value;
        firePropertyChange(TITLE, old, this.title);
    }

    private String description = null;
    public String getDescription() {
        return this.description;
    }
    public void setDescription (String value) {
        final String old = this.description;
        this.description = value;
        firePropertyChange(DESCRIPTION, old, this.description);
    }

    private String type = null;
    public String getType() {
        return this.type;
    }
    public void setType (String value) {
        final String old = this.type;
        this.type = value;
        firePropertyChange(TYPE, old, this.type);
    }

    private int caseId = 0;
    public int getCaseId() {
        return this.caseId;
    }
    public void setCaseId (int value) {
        final int old = this.caseId;
        this.caseId = value;
        firePropertyChange(CASE_ID, old, this.caseId);
    }

    private Case caze = null;
    public Case getCaze() {
        return this.caze;
    }
    public void setCaze (Case value) {
        final Case old = this.caze;
        this.caze = value;
        firePropertyChange(CASE, old, this.caze);
    }

    private int personId = 0;
    public int getPersonId() {
        return this.personId;
    }
    public void setPersonId (int value) {
        final int old = this.personId;
        this.personId = value;
        firePropertyChange(PERSON_ID, old, this.personId);
    }

    private Person person = null;
    public Person getPerson() {
        return this.person;
    }
    public void setPerson (Person value) {
        final Person old = this.person;
        this.person = value;
        firePropertyChange(PERSON, old, this.person);
    }

    private int institutionId = 0;
    public int getInstitutionId() {
        return this.institutionId;
    }
    public void setInstitutionId (int value) {
        final int old = this.institutionId;
        this.institutionId = value;
        firePropertyChange(INSTITUTION_ID, old, this.institutionId);
    }

    private Institution institution = null;
    public Institution getInstitution() {
        return this.institution;
    }
    public void setInstitution (Institution value) {
        final Institution old = this.institution;
        this.institution = value;
        firePropertyChange(INSTITUTION, old, this.institution);
        // Runs after the INSTITUTION event, so listeners see institutionId change second. A null
        // institution leaves the previous id in place.
        if (value != null) setInstitutionId(institution.getId());
    }
    
    private Date from = null;
    public Date getFrom() {
        return this.from;
    }
    public void setFrom (Date value) {
        final Date old = this.from;
        this.from = value;
        firePropertyChange(FROM, old, this.from);
    }

    private Date to = null;
    public Date getTo() {
        return this.to;
    }
    public void setTo (Date value) {
        final Date old = this.to;
        this.to = value;
        firePropertyChange(TO, old, this.to);
    }

    private boolean personal = false;
    public boolean isPersonal() {
        return this.personal;
    }
    public void setPersonal (boolean value) {
        final boolean old = this.personal;
        this.personal = value;
        firePropertyChange(PERSONAL, old, this.personal);
    }

    private int employeeId = 0;
    public int getEmployeeId() {
        return this.employeeId;
    }
    public void setEmployeeId (int value) {
        final int old = this.employeeId;
        this.employeeId = value;
        firePropertyChange(EMPLOYEE_ID, old, this.employeeId);
    }

    private Employee employee = null;
    public Employee getEmployee() {
        return this.employee;
    }
    public void setEmployee (Employee value) {
        final Employee old = this.employee;
        this.employee = value;
        firePropertyChange(EMPLOYEE, old, this.employee);
    }
    
    // Helpers
    private int meta = META_NONE;
    public int getMeta() {
        return meta;
    }
    /**
     * Fires no change event, so slice markers never reach listeners.
     */
    public void setMeta(int meta) {
        this.meta = meta;
    }

    // Logging
    private static Log log = LogFactory.getLog(Event.class);

    // Constructors
    public Event() {
    }
    
    /**
     * Assigns through the setters, so each value fires an event and setInstitution also fills
     * institutionId. authorId, reminderId, caseId and personId stay 0. Employee is not a
     * parameter; clone sets it separately.
     */
    public Event(Employee author,   Reminder reminder,
                 String title,      String description, String type,
                 Case caze,         Person person,
                 Institution inst,  Date from,          Date to, boolean personal) {
        
        setAuthor(author);
        setReminder(reminder);
        setTitle(title);
        setDescription(description);
        setType(type);
        setCaze(caze);
        setPerson(person);
        setInstitution(inst);
        setFrom(from);
        setTo(to);
        setPersonal(personal);
    }

  
    // -------------------------------------------------------------------------
    // Validation
    // -------------------------------------------------------------------------
    public static void validate
        (String type, Date from, Date to, String title, Employee author, Employee employee, 
         Case caze, Institution institution, Person person) throws ModelException {

        // Only from, to, a non-empty title and author are required. type, employee, case,
        // institution and person are accepted but not checked. The second test rejects equal
        // times, so an event from 10:00 to 10:00 fails with the time-frame key.
        if (from == null || to == null || title == null || title.isEmpty() || author == null)
            throw new ModelException("REQUIRED_FIELDS_MSG");
        else if (from.getTime() >= to.getTime())
            throw new ModelException("EVENT_TIME_FRAME_MSG");

        return;
    }

    // -------------------------------------------------------------------------
    // CRUD SQL methods
    // -------------------------------------------------------------------------

    // Select list of objects
    public static List<Event> select(Map param) throws ModelException {

        // The map goes to Event.select unchanged. A SQLException is translated by
        // ModelException.create, with a generic UNKNOWN_MSG wrapper used when create returns null;
        // every database method here repeats this pattern.
        try {
            return (List<Event>)
                    getSqlMapClient().queryForList("Event.select", param);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) me = new ModelException("UNKNOWN_MSG", ex);
            throw me;
        }
    }

    public static List<Event> select(String type, Employee employee, boolean unattached, Date from, Date to) throws ModelException {

        // The keys match what the Map overload expects. A null employee sends a null employeeId.
        // The unattached flag has no named constant.
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put(TYPE, type);
        param.put(EMPLOYEE_ID, (employee == null)? null: employee.getId());
        param.put("unattached", unattached);
        param.put(FROM, from);
        param.put(TO, to);

        try {
            return (List<Event>)
                    getSqlMapClient().queryForList("Event.select", param);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) me = new ModelException("UNKNOWN_MSG", ex);
            throw me;
        }
    }

    // Select single object by ID (primary key)
    public static Event selectById(int id) throws ModelException {
        // The key passed to Event.selectById is the primitive id, boxed.
        try {
            return (Event)
                    getSqlMapClient().queryForObject("Event.selectById", id);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) me = new ModelException("UNKNOWN_MSG", ex);
            throw me;
        }
    }

    // Insert
    public static Event insert
        (Employee author,   Employee employee,  Reminder reminder,
         String title,      String description, String type,
         Case caze,         Person person,      Institution inst,
         Date from,         Date to,            boolean personal)
    throws ModelException {

        // Runs before any map is built or statement executed, so invalid input throws without
        // touching the database.
        validate(type, from, to, title, author, employee, caze, inst, person);

        HashMap<String, Object> param = new HashMap<String, Object>();
        // Each null related object becomes a null id in the map rather than 0.
        param.put(AUTHOR_ID, (author == null)? null : author.getId());
        param.put(EMPLOYEE_ID, (employee == null)? null : employee.getId());
        param.put(REMINDER_ID, (reminder == null)? null : reminder.getId());
        param.put(TITLE, title);
        param.put(DESCRIPTION, description);
        param.put(TYPE, type);
        param.put(CASE_ID, (caze == null)? null : caze.getId());
        param.put(PERSON_ID, (person == null)? null : person.getId());
        param.put(INSTITUTION_ID, (inst == null)? null : inst.getId());
        param.put(FROM, from);
        param.put(TO, to);
        param.put(PERSONAL, personal);

        try {

            // The insert statement returns a row map holding the generated id and both timestamps.
            // The returned Event is assembled from that map and the arguments; it is not re-read
            // from the database.
            Map result = (Map) getSqlMapClient().queryForObject("Event.insert", param);

            Event e = new Event();
            e.setId((Integer)result.get("id"));
            e.setCreatedAt((Date)result.get("createdAt"));
            e.setModifiedAt((Date)result.get("modifiedAt"));
            // Because these go through the object setters, the returned event has institutionId
            // filled in, but authorId, employeeId, reminderId, caseId and personId remain 0.
            e.setAuthor(author);
            e.setEmployee(employee);
            e.setReminder(reminder);
            e.setTitle(title);
            e.setDescription(description);
            e.setType(type);
            e.setCaze(caze);
            e.setPerson(person);
            e.setInstitution(inst);
            e.setFrom(from);
            e.setTo(to);
            e.setPersonal(personal);

            return e;

        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) me = new ModelException("UNKNOWN_MSG", ex);
            throw me;
        }
    }

    // Update
    public void update
        (Employee author,   Employee employee,  Reminder reminder,
         String title,      String description, String type,
         Case caze,         Person person,      Institution inst,
         Date from,         Date to,            boolean personal)
    throws ModelException {

        // Validation runs before anything is written, so a failure leaves both the row and this
        // object unchanged.
        validate(type, from, to, title, author, employee, caze, inst, person);

        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put(AUTHOR_ID, (author == null)? null : author.getId());
        param.put(EMPLOYEE_ID, (employee == null)? null : employee.getId());
        param.put(TITLE, title);
        param.put(DESCRIPTION, description);
        param.put(TYPE, type);
        param.put(CASE_ID, (caze == null)? null : caze.getId());
        param.put(PERSON_ID, (person == null)? null : person.getId());
        param.put(INSTITUTION_ID, (inst == null)? null : inst.getId());
        param.put(FROM, from);
        param.put(TO, to);
        param.put(PERSONAL, personal);

        // The row to update is identified by this instance's inherited id.
        param.put("id", getId());
        // A reminder whose model action is DELETE is written as a null link. The reminder row
        // itself is deleted only after the event row no longer references it.
        param.put(REMINDER_ID, (reminder == null || reminder.getModelAction().equals(ModelAction.DELETE))? null : reminder.getId());

        try {

            // The update statement returns the new modification timestamp, which replaces
            // modifiedAt below.
            Date updatedAt = (Date) getSqlMapClient().queryForObject("Event.update", param);

            // The local reminder is nulled after deletion, so setReminder below clears this
            // event's reminder instead of keeping the deleted one.
            if (reminder != null && reminder.getModelAction().equals(ModelAction.DELETE)) {
                reminder.delete();
                reminder = null;
            }

            this.setModifiedAt(updatedAt);

            // The fields are copied only after the statement succeeds, so a SQLException leaves
            // this object as it was.
            this.setAuthor(author);
            this.setEmployee(employee);
            this.setReminder(reminder);
            this.setTitle(title);
            this.setDescription(description);
            this.setType(type);
            this.setCaze(caze);
            this.setPerson(person);
            this.setInstitution(inst);
            this.setFrom(from);
            this.setTo(to);
            this.setPersonal(personal);

        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) me = new ModelException("UNKNOWN_MSG", ex);
            throw me;
        }
    }

    // Delete
    @Override
    public void delete() throws ModelException {

        // The reminders are deleted before the event row within one transaction. If either delete
        // fails, commitTransaction is skipped and endTransaction in finally ends the transaction
        // uncommitted, which iBATIS rolls back.
        try {
            // Begin a transaction
            getSqlMapClient().startTransaction();
            // Debug guards avoid building log calls when debug output is off.
            if (log.isDebugEnabled()) log.debug("Start transaction");

            // Delete the event's reminders, then the event itself
            getSqlMapClient().delete("Reminder.deleteByEventId", this.getId());
            getSqlMapClient().delete("Event.delete", this.getId());

            getSqlMapClient().commitTransaction();
            if (log.isDebugEnabled()) log.debug("Commit transaction");

        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) me = new ModelException("UNKNOWN_MSG", ex);
            throw me;

        } finally {
            try {
                // Errors from ending the transaction are swallowed, so an exception already thrown
                // in the try keeps propagating.
                getSqlMapClient().endTransaction();
                if (log.isDebugEnabled()) log.debug("End transaction");
            } catch (SQLException ex) {}
        }
    }

    // ... additional queries or local methods
    public static boolean inCurrentMonth(Event e) {
        // Uses the current time in the default time zone. Bounds run from the first day at
        // 00:00:00.000 to the last day at 23:59:59.999. Overlap is strict, so an event ending
        // exactly at the month's start is excluded. A null from or to throws NullPointerException.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, 00);
        cal.set(Calendar.MINUTE, 00);
        cal.set(Calendar.SECOND, 00);
        cal.set(Calendar.MILLISECOND, 000);
        Date startOfMonth = cal.getTime();

        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        Date endOfMonth = cal.getTime();

        return (e.getFrom().getTime() < endOfMonth.getTime() && e.getTo().getTime() > startOfMonth.getTime());
    }

    public static boolean inCurrentWeek(Event e) {
        // Picks the Monday of the current calendar week as the default locale counts weeks, then
        // clears the time of day.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        cal.set(Calendar.HOUR_OF_DAY, 00);
        cal.set(Calendar.MINUTE, 00);
        cal.set(Calendar.SECOND, 00);
        cal.set(Calendar.MILLISECOND, 000);
        Date startOfWeek = cal.getTime();

        // Adding six days reaches Sunday, and add carries across month and year ends. For example,
        // Monday 30 December 00:00 becomes Sunday 5 January.
        cal.add(Calendar.DAY_OF_YEAR, 6);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        Date endOfWeek = cal.getTime();

        return (e.getFrom().getTime() < endOfWeek.getTime() && e.getTo().getTime() > startOfWeek.getTime());
    }

    public static boolean inCurrentDay(Event e) {
        // startOfWeek and endOfWeek here hold the bounds of today, 00:00:00.000 to 23:59:59.999,
        // and use the same strict overlap test.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 00);
        cal.set(Calendar.MINUTE, 00);
        cal.set(Calendar.SECOND, 00);
        cal.set(Calendar.MILLISECOND, 000);
        Date startOfWeek = cal.getTime();

        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        Date endOfWeek = cal.getTime();

        return (e.getFrom().getTime() < endOfWeek.getTime() && e.getTo().getTime() > startOfWeek.getTime());
    }

    public boolean isInBetween(Date from, Date to) {

        // Widens from to the start of its day and to to the end of its day before testing overlap.
        // A range of 3 March to 3 March therefore covers that whole day. The reassigned parameters
        // are new Date objects, so the caller's dates are not modified.
        Calendar cal = Calendar.getInstance();

        cal.setTime(from);
        cal.set(Calendar.HOUR_OF_DAY, 00);
        cal.set(Calendar.MINUTE, 00);
        cal.set(Calendar.SECOND, 00);
        cal.set(Calendar.MILLISECOND, 000);
        from = cal.getTime();

        cal.setTime(to);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        to = cal.getTime();

        if (this.getFrom().getTime() < to.getTime() && this.getTo().getTime() > from.getTime())
            return true;
        else
            return false;
    }

    public List<Event> explode() throws CloneNotSupportedException {

        List<Event> sliced= new ArrayList<Event>();
        // Calendar days from the start day to the day of the last millisecond: Mon 22:00 to Tue
        // 02:00 gives 1 and two slices, Mon 22:00 to Tue 00:00 gives 0.
        long length = Math.max(0, java.time.temporal.ChronoUnit.DAYS.between(
                new Date(from.getTime()).toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate(),
                new Date(to.getTime() - 1).toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate()));

        // A single-day event is returned as this object itself, not a copy, and its meta is left
        // unchanged.
        if (length == 0) {
            sliced.add(this);
        } else {
            Calendar cal = Calendar.getInstance();
            // The loop produces length + 1 slices. For Mon 22:00 to Wed 02:00, length is 2: slice
            // 0 runs Mon 22:00 to Mon 23:59:59.999 (START), slice 1 covers all of Tue (CONTINUE),
            // and slice 2 runs Wed 00:00 to 02:00 (STOP).
            for (int i=0; i<=length; ++i) {

                // The calendar is reset from the start and shifted by i days on each pass, so day
                // lengths never accumulate drift across iterations.
                cal.setTime(from);
                cal.add(Calendar.DAY_OF_YEAR, i);

                // Each slice is a fresh clone, so the original event's times and meta stay
                // untouched; only the clone's listeners see the setter events.
                Event cloned = (Event) this.clone();

                if (i == 0) {
                    cloned.setFrom(from);

                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                    cal.set(Calendar.MILLISECOND, 999);

                    cloned.setTo(cal.getTime());
                    cloned.setMeta(Event.META_START);

                } else if (i == length) {
                    // The last slice keeps the original end time and starts at midnight of its
                    // day.
                    cloned.setTo(to);

                    cal.set(Calendar.HOUR_OF_DAY, 00);
                    cal.set(Calendar.MINUTE, 00);
                    cal.set(Calendar.SECOND, 00);
                    cal.set(Calendar.MILLISECOND, 000);

                    cloned.setFrom(cal.getTime());
                    cloned.setMeta(Event.META_STOP);

                } else {
                    cal.set(Calendar.HOUR_OF_DAY, 00);
                    cal.set(Calendar.MINUTE, 00);
                    cal.set(Calendar.SECOND, 00);
                    cal.set(Calendar.MILLISECOND, 000);
                    cloned.setFrom(cal.getTime());

                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                    cal.set(Calendar.MILLISECOND, 999);
                    cloned.setTo(cal.getTime());

                    cloned.setMeta(Event.META_CONTINUE);
                }

                sliced.add(cloned);
            }
        }

        return sliced;
    }

    @Override
    public Object clone() {
        // Built through the full constructor, so id, timestamps, meta and every int id except
        // institutionId are not carried over. Related objects and the from and to Date objects are
        // shared by reference rather than copied.
        Event clone = new Event(this.getAuthor(), this.getReminder(),
                                this.getTitle(), this.getDescription(),
                                this.getType(), this.getCaze(),
                                this.getPerson(), this.getInstitution(),
                                this.getFrom(), this.getTo(), this.personal);
        // Employee is not a constructor parameter, so it is set afterwards.
        clone.setEmployee(this.employee);
        return clone;
    }

    @Override
    public String toString() {
    	// Returns the title, which may be null.
    	return this.getTitle();
    }

    @Override
    public boolean equals(Object obj) {        
        // Two events with the same positive id are equal regardless of other fields. Otherwise,
        // including unsaved events with id 0, the decision falls to Model.equals.
        if (!(obj instanceof Event)) return false;
        Event other = (Event)obj;
        if (getId() > 0 && getId() == other.getId()) return true;
        return super.equals(obj);
    }
}
