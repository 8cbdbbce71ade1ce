/*
 * Represents a time span linked to an action, with a description and a length in minutes derived
 * from its two ends. Every setter fires a property change with the old and new value, and setting
 * either end recomputes the length, which fires its own event. Persistence runs through the named
 * statements Phase.insert, Phase.update and Phase.delete. Update and delete touch the database
 * only when the id is positive, so an unsaved phase can still be edited in memory. Any
 * SQLException leaves as a ModelException, falling back to UNKNOWN_MSG when ModelException.create
 * gives null.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Phase extends Model {

    public static final String ACTION_ID      = "actionId";
    public static final String ACTION         = "action";
    public static final String FROM           = "from";
    public static final String TO             = "to";
    public static final String DESCRIPTION    = "description";
    public static final String LENGTH         = "length";

    /**
     * Used only while no Action object is attached; once action is set, getActionId ignores this
     * field.
     */
    private int                actionId       = 0;
    private Action             action         = null;
    private Date               from           = null;
    private Date               to             = null;
    private String             description    = null;
    private long               length         = 0;

    /**
     * Prefers the attached action's id, so after setAction a later setActionId changes the field
     * and fires an event but not the returned value.
     */
    public int getActionId() {
        if (action != null) {
            return action.getId();
        }
        else {
            return actionId;
        }
    }

    public void setActionId(int actionId) {
        int old = this.actionId;
        this.actionId = actionId;
        this.firePropertyChange(ACTION_ID, old, this.actionId);
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        Action old = this.action;
        this.action = action;
        this.firePropertyChange(ACTION, old, this.action);
    }

    public Date getFrom() {
        return from;
    }

    public void setFrom(Date from) {
        Date old = this.from;
        this.from = from;
        this.firePropertyChange(FROM, old, this.from);
        // Runs after the FROM event, so listeners receive FROM before LENGTH.
        updateLength();
    }

    public Date getTo() {
        return to;
    }

    public void setTo(Date to) {
        Date old = this.to;
        this.to = to;
        this.firePropertyChange(TO, old, this.to);
        updateLength();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        String old = this.description;
        this.description = description;
        this.firePropertyChange(DESCRIPTION, old, this.description);
    }

    public long getLength() {
        return length;
    }

    /**
     * Private because length is only derived from from and to inside updateLength.
     */
    private void setLength(long length) {
        long old = this.length;
        this.length = length;
        this.firePropertyChange(LENGTH, old, this.length);
    }

    // Length of the phase in minutes, 0 while either end is missing
    private void updateLength() {
        if (to != null && from != null) {
            // Integer division by 60000 ms drops partial minutes: a 90-minute span gives 5,400,000
            // / 60000 = 90, while 119,999 ms gives 1. If to lies before from the result is
            // negative.
            long minutes = (to.getTime() - from.getTime()) / 60000;
            setLength(minutes);
        }
        else {
            setLength(0);
        }
    }

    /**
     * Both ends are required and the span must be strictly positive, so equal instants fail with
     * PHASE_ZERO_PERIOD_MSG; insert and update in this class do not call it.
     */
    public static void validate(Date from, Date to) throws ModelException {
        if (from == null || to == null) {
            throw new ModelException("REQUIRED_FIELDS_MSG");
        }
        if (to.getTime() <= from.getTime()) {
            throw new ModelException("PHASE_ZERO_PERIOD_MSG");
        }
    }

    public static Phase insert(Action action, Date from, Date to, String description) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        // A missing action is sent as id 0 rather than null.
        params.put(ACTION_ID, action == null ? 0 : action.getId());
        params.put(FROM, from);
        params.put(TO, to);
        params.put(DESCRIPTION, description);
        try {
            // The statement returns a map whose id, createdAt and modifiedAt entries become the
            // new object's identity.
            Map<?, ?> result = (Map<?, ?>)getSqlMapClient().queryForObject("Phase.insert", params);
            Phase phase = new Phase();
            phase.setId((Integer)result.get("id"));
            phase.setCreatedAt((Date)result.get("createdAt"));
            phase.setModifiedAt((Date)result.get("modifiedAt"));
            phase.setDescription(description);
            phase.setAction(action);
            // from is set before to, so on the fresh object the first updateLength sees a null to
            // and stores 0; the real length appears only after setTo.
            phase.setFrom(from);
            phase.setTo(to);
            return phase;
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
     * Writes the current field values and copies back only the generated id and timestamps,
     * leaving the other fields as they are.
     */
    public void insert() throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(ACTION_ID, getAction() == null ? 0 : getAction().getId());
        params.put(FROM, getFrom());
        params.put(TO, getTo());
        params.put(DESCRIPTION, getDescription());
        try {
            Map<?, ?> result = (Map<?, ?>)getSqlMapClient().queryForObject("Phase.insert", params);
            setId((Integer)result.get("id"));
            setCreatedAt((Date)result.get("createdAt"));
            setModifiedAt((Date)result.get("modifiedAt"));
        }
        catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    public void update(Date from, Date to, String description) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(FROM, from);
        params.put(TO, to);
        params.put(DESCRIPTION, description);
        params.put("id", getId());
        try {
            // A phase without a positive id skips the statement and keeps its old modifiedAt; the
            // fields below are still updated.
            if (getId() > 0) {
                Date modifiedAt = (Date)getSqlMapClient().queryForObject("Phase.update", params);
                setModifiedAt(modifiedAt);
            }
            setDescription(description);
            setFrom(from);
            setTo(to);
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
    public void delete() throws ModelException {
        try {
            // Nothing is sent for an unsaved phase, so deleting one is a no-op.
            if (getId() > 0) {
                getSqlMapClient().delete("Phase.delete", getId());
            }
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
        return getDescription();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Phase)) {
            return false;
        }
        Phase p = (Phase)obj;
        // Saved phases compare by id; when this id is 0 or less the result comes from
        // Model.equals.
        if (getId() > 0 && getId() == p.getId()) {
            return true;
        }
        return super.equals(obj);
    }

}
