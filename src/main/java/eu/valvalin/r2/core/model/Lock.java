package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Class represent particular record in table <code>lock</code>.
 *
 */
public class Lock extends Model {

    /** Property name SESSION_ID.*/
    public static final String SESSION_ID = "sessionId";
    
    /** Property name SESSION.*/
    public static final String SESSION = "session";
    
    /** Property name MODEL.*/
    public static final String MODEL = "model";
    
    /** Property name IDENTIFIER.*/
    public static final String IDENTIFIER = "identifier";

    /** Session id. */
    private int sessionId = 0;
    
    /** The reference to session. */
    private Session session = null;
    
    /** Model. */
    private String model = null;
    
    /** Object identifier. */
    private int identifier = 0;

    /**
     * Return the id of the referenced session, or the stored sessionId if no session is set.
     * @return the sessionId
     */
    public int getSessionId() {
        // The session reference takes precedence over the stored id, and setSession does not
        // update sessionId, so the two can differ.
        if (session != null) {
            return session.id;
        } else {
            return sessionId;
        }
    }

    /**
     * Set sessionId.
     * @param sessionId the sessionId to set
     */
    public void setSessionId(int sessionId) {
        int old = this.sessionId;
        this.sessionId = sessionId;
        this.firePropertyChange(SESSION_ID, old, this.sessionId);
    }

    /**
     * @return the session
     */
    public Session getSession() {
        return session;
    }

    /**
     * @param session the session to set
     */
    public void setSession(Session session) {
        Session old = this.session;
        this.session = session;
        this.firePropertyChange(SESSION, old, this.session);
    }

    /**
     * @return the model
     */
    public String getModel() {
        return model;
    }

    /**
     * @param model the model to set
     */
    public void setModel(String model) {
        String old = this.model;
        this.model = model;
        this.firePropertyChange(MODEL, old, this.model);
    }

    /**
     * @return the identifier
     */
    public int getIdentifier() {
        return identifier;
    }

    /**
     * @param identifier the identifier to set
     */
    public void setIdentifier(int identifier) {
        int old = this.identifier;
        this.identifier = identifier;
        this.firePropertyChange(IDENTIFIER, old, this.identifier);
    }

    /**
     * Check if lock exists.
     * @param model object
     * @return boolean
     * @throws ModelException
     */
    public static boolean exists(Model model) throws ModelException {
        Map<String, Object> params = new HashMap<>();
        // Locks are keyed by simple class name plus record id, so classes with the same simple
        // name in different packages share lock rows.
        params.put("model", model.getClass().getSimpleName());
        params.put("identifier", model.getId());
        try {
            Lock lock = (Lock) getSqlMapClient().queryForObject("Lock.selectByModel", params);
            if (lock == null) {
                return false;
            } else {
                return true;
            }
        } catch (SQLException ex) {
            // create returns null for SQL errors it does not map, so the generic message is used
            // and the original exception is kept as the cause.
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }
    
    /**
     * Insert to database lock.
     * @param session
     * @param model 
     */
    public static Lock insert(Session session, Model model) throws ModelException {
        Map<String, Object> params = new HashMap<>();
        params.put("model", model.getClass().getSimpleName());
        params.put("identifier", model.getId());
        params.put("sessionId", session.getId());
        try {
            // Any existing lock on this class name and id rejects the insert, whichever session
            // holds it; the session id is not part of the check.
            if (Lock.exists(model)) {
                throw new ModelException("LOCK_ALREADY_EXISTS_MSG");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) getSqlMapClient().queryForObject("Lock.insert", params);
            Lock lock = new Lock();
            lock.setId((Integer) result.get(ID));
            lock.setCreatedAt((Date) result.get(CREATED_AT));
            lock.setModifiedAt((Date) result.get(MODIFIED_AT));
            lock.setModel(model.getClass().getSimpleName());
            lock.setIdentifier(model.getId());
            // Only the session reference is set, not sessionId; getSessionId still reports the
            // session's id through the reference.
            lock.setSession(session);
            return lock;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }
    
    /**
     * Delete lock from database.
     * @param session Session
     * @param model Model
     * @throws ModelException
     */
    public static void delete(Session session, Model model) throws ModelException {
        Map<String, Object> params = new HashMap<>();
        // These keys must match the ones used by insert, so the model passed here must be of the
        // same class as when the lock was taken.
        params.put("model", model.getClass().getSimpleName());
        params.put("identifier", model.getId());
        params.put("sessionId", session.getId());
        try {
            getSqlMapClient().delete("Lock.delete", params);
        } catch (SQLException ex) {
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
            // Deletes by this lock's own record id, so the id must already be set, for example by
            // insert.
            getSqlMapClient().delete("Lock.deleteById", this.getId());
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }
}
