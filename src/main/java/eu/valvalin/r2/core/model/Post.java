/*
 * Stores a dated record with a direction type of IN or OUT, a sender and recipient, optional links
 * to a case, document and event, comments, an employee, and a number paired with the year of its
 * date. Setters fire property changes as in the other model classes. select builds a prefix
 * pattern and runs a count query and a page query with the same parameters. insert and update
 * derive the year from the date and map constraint messages in the SQLException to specific
 * ModelException keys. selectMaxNumber reads the highest number for a year, and delete always runs
 * its statement.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Post extends Model {

    /**
     * Property names that also serve as parameter map keys for the Post statements; year and
     * number are sent alongside the linked ids.
     */
    public static final String TYPE        = "type";
    public static final String DATE        = "date";
    public static final String SENDER      = "sender";
    public static final String RECIPIENT   = "recipient";
    public static final String CASE_ID     = "caseId";
    public static final String CAZE        = "caze";
    public static final String DOCUMENT_ID = "documentId";
    public static final String DOCUMENT    = "document";
    public static final String EVENT_ID    = "eventId";
    public static final String EVENT       = "event";
    public static final String COMMENTS    = "comments";
    public static final String YEAR        = "year";
    public static final String NUMBER      = "number";
    public static final String EMPLOYEE_ID = "employeeId";

    /**
     * The two type values defined here; type starts as TYPE_IN, and setType accepts any string.
     */
    public static final String TYPE_IN     = "IN";
    public static final String TYPE_OUT    = "OUT";

    private String             type        = TYPE_IN;
    private Date               date        = null;
    private String             sender      = null;
    private String             recipient   = null;
    private int                caseId      = 0;
    private Case               caze        = null;
    private int                documentId  = 0;
    private Document           document    = null;
    private int                eventId     = 0;
    private Event              event       = null;
    private String             comments    = null;
    /**
     * Written by insert and update from the date's calendar year rather than taken as an argument.
     */
    private int                year        = 0;
    private int                number      = 0;
    private int                employeeId  = 0;
    private Employee           employee    = null;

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

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        String old = this.sender;
        this.sender = sender;
        firePropertyChange(SENDER, old, this.sender);
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        String old = this.recipient;
        this.recipient = recipient;
        firePropertyChange(RECIPIENT, old, this.recipient);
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

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        int old = this.eventId;
        this.eventId = eventId;
        firePropertyChange(EVENT_ID, old, this.eventId);
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        Event old = this.event;
        this.event = event;
        firePropertyChange(EVENT, old, this.event);
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        String old = this.comments;
        this.comments = comments;
        firePropertyChange(COMMENTS, old, this.comments);
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        int old = this.year;
        this.year = year;
        firePropertyChange(YEAR, old, year);
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        int old = this.number;
        this.number = number;
        firePropertyChange(NUMBER, old, number);
    }

    public int getEmployeeId() {
        // Prefers the attached employee's id over the stored field, so the field only matters
        // while no Employee is set.
        return employee != null ? employee.getId() : employeeId;
    }

    public void setEmployeeId(int employeeId) {
        int old = this.employeeId;
        this.employeeId = employeeId;
        firePropertyChange(EMPLOYEE_ID, old, employeeId);
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        Employee old = this.employee;
        this.employee = employee;
        // Fired under the literal name employee, which has no constant in this class.
        firePropertyChange("employee", old, employee);
    }

    /**
     * Shortcut that orders by name ascending and returns the first page of at most 100 rows.
     */
    public static Resultset<Post> select(String what, Date from, Date to, String type) throws ModelException {
        return select(what, from, to, type, "name", "ASC", 1, 100);
    }

    @SuppressWarnings("unchecked")
    public static Resultset<Post> select(String what, Date from, Date to, String type, String orderColumn,
            String orderDir, Integer page, Integer limit) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        // '*' wildcards become SQL '%', and the pattern always matches as a prefix
        if (what.startsWith("*") || what.endsWith("*")) {
            what = what.replace('*', '%');
        }
        // A pattern already ending in %, such as a lone * turned into %, is left alone so no
        // second % is added.
        if (!what.endsWith("%")) {
            what = what + "%";
        }
        params.put("what", what);
        params.put("from", from);
        params.put("to", to);
        params.put(TYPE, type);
        // limit and page are nullable Integers, and the mapped statement receives them as given.
        params.put("limit", limit);
        // Offset counts the rows skipped: page 3 with limit 100 gives (3 - 1) * 100 = 200; if
        // either page or limit is null the offset is null.
        params.put("offset", limit != null && page != null ? (page - 1) * limit : null);
        params.put("orderColumn", orderColumn);
        params.put("orderDir", orderDir);
        try {
            // The count and the page query share one parameter map, so total covers every matching
            // row while records holds only the requested page.
            int total = (Integer)getSqlMapClient().queryForObject("Post.selectTotal", params);
            // The unchecked cast relies on the mapped statement returning Post rows.
            List<Post> records = (List<Post>)getSqlMapClient().queryForList("Post.select", params);
            return new Resultset<Post>(records, page, limit, total);
        }
        catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Creates the row from the arguments and returns a new instance. number comes from the caller
     * and is sent unchecked; selectMaxNumber reads the current highest value for a year.
     */
    public static Post insert(String type, Date date, String sender, String recipient, Case caze, Document document,
            Event event, String comments, int number, Employee employee) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(TYPE, type);
        params.put(DATE, date);
        params.put(SENDER, sender);
        params.put(RECIPIENT, recipient);
        // Missing links are sent as null ids, not 0.
        params.put(CASE_ID, caze == null ? null : caze.getId());
        params.put(DOCUMENT_ID, document == null ? null : document.getId());
        params.put(EVENT_ID, event == null ? null : event.getId());
        params.put(COMMENTS, comments);
        params.put(NUMBER, number);
        // The year comes from the date in the default time zone and calendar, so date must be
        // non-null: Calendar.setTime dereferences it before any statement runs.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        params.put(YEAR, c.get(Calendar.YEAR));
        params.put(EMPLOYEE_ID, employee != null ? employee.getId() : null);
        try {
            // The returned map supplies the generated id and both timestamps for the new instance.
            Map<?, ?> result = (Map<?, ?>)getSqlMapClient().queryForObject("Post.insert", params);
            Post post = new Post();
            post.setId((Integer)result.get("id"));
            post.setCreatedAt((Date)result.get("createdAt"));
            post.setModifiedAt((Date)result.get("modifiedAt"));
            post.setType(type);
            post.setDate(date);
            post.setSender(sender);
            post.setRecipient(recipient);
            post.setCaze(caze);
            post.setDocument(document);
            post.setEvent(event);
            post.setComments(comments);
            // Reuses the same Calendar, so the stored year equals the one written to the database.
            post.setYear(c.get(Calendar.YEAR));
            post.setNumber(number);
            post.setEmployee(employee);
            return post;
        }
        catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                // When create gives nothing, the driver message is searched in order: ch_number,
                // then un_number_year, then the not-null phrase. The first match picks the key,
                // and anything else becomes UNKNOWN_MSG.
                if (ex.getMessage().contains("ch_number"))
                    me = new ModelException("POST_CH_NUMBER", ex);
                else if (ex.getMessage().contains("un_number_year"))
                    me = new ModelException("POST_UN_NUMBER_YEAR", ex);
                else if (ex.getMessage().contains("violates not-null constraint"))
                    me = new ModelException("REQUIRED_FIELDS_MSG", ex);
                else
                    me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Same parameters as insert plus the id; the database runs first, and the fields change only
     * if it succeeds, with the new modifiedAt set before them.
     */
    public void update(String type, Date date, String sender, String recipient, Case caze, Document document,
            Event event, String comments, int number, Employee employee) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(TYPE, type);
        params.put(DATE, date);
        params.put(SENDER, sender);
        params.put(RECIPIENT, recipient);
        params.put(CASE_ID, caze == null ? null : caze.getId());
        params.put(DOCUMENT_ID, document == null ? null : document.getId());
        params.put(EVENT_ID, event == null ? null : event.getId());
        params.put(COMMENTS, comments);
        params.put("id", getId());
        params.put(NUMBER, number);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        params.put(YEAR, c.get(Calendar.YEAR));
        // Uses the employee argument only; an id stored through setEmployeeId on this object is
        // not sent.
        params.put(EMPLOYEE_ID, employee != null ? employee.getId() : null);
        try {
            // The update statement returns only the new modification time.
            Date modifiedAt = (Date)getSqlMapClient().queryForObject("Post.update", params);
            setModifiedAt(modifiedAt);
            setType(type);
            setDate(date);
            setSender(sender);
            setRecipient(recipient);
            setCaze(caze);
            setDocument(document);
            setEvent(event);
            setComments(comments);
            setYear(c.get(Calendar.YEAR));
            setNumber(number);
            setEmployee(employee);
        }
        catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                // Same message mapping as insert, so a change to the constraint names must be made
                // in both places.
                if (ex.getMessage().contains("ch_number"))
                    me = new ModelException("POST_CH_NUMBER", ex);
                else if (ex.getMessage().contains("un_number_year"))
                    me = new ModelException("POST_UN_NUMBER_YEAR", ex);
                else if (ex.getMessage().contains("violates not-null constraint"))
                    me = new ModelException("REQUIRED_FIELDS_MSG", ex);
                else
                    me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    @Override
    public void delete() throws ModelException {
        try {
            // Runs for any id, including 0 on an unsaved record.
            getSqlMapClient().delete("Post.delete", getId());
        }
        catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    @Override
    public String toString() {
        // A new formatter is made on each call; the text is year-month-day, and null comes back
        // when no date is set.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        if (getDate() != null) {
            return sdf.format(getDate());
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Post)) {
            return false;
        }
        Post post = (Post)obj;
        // Saved posts compare by id; otherwise Model.equals decides.
        if (getId() > 0 && getId() == post.getId()) {
            return true;
        }
        return super.equals(obj);
    }

    /**
     * Passes the year itself as the statement parameter and unboxes the Integer result into an
     * int.
     */
    public static int selectMaxNumber(int year) throws ModelException {
        try {
            return (Integer)getSqlMapClient().queryForObject("Post.selectMaxNumber", year);
        }
        catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

}
