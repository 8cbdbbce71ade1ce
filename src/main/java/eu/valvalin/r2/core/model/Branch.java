package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Branch extends Model {

    /** Name */
    public static final String NAME = "name";
    /** Name */
    private String name = null;
    /** Description */
    public static final String DESCRIPTION = "description";
    /** Description */
    private String description = null;
    /** Branch divisions */
    public static final String DIVISIONS = "divisions";
    /** Branch divisions */
    private List<Division> divisions = null;

    /** log */
    private static Log log = LogFactory.getLog(Branch.class);

    /**
     * Get name method
     *
     * @return Branch name
     */
    public String getName() {
        return name;
    }

    /**
     * Set name method
     *
     * @param name Branch name
     */
    public void setName(String name) {
        String old = this.name;
        this.name = name;
        firePropertyChange(NAME, old, this.name);
    }

    /**
     * Get description method
     *
     * @return Branch description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set description method
     *
     * @param description Branch description
     */
    public void setDescription(String description) {
        String old = this.description;
        this.description = description;
        firePropertyChange(DESCRIPTION, old, this.description);
    }

    /**
     * Get divisions method
     *
     * @return Branch divisions
     */
    public List<Division> getDivisions() {
        return divisions;
    }

    /**
     * Set divisions method
     *
     * @param divisions Branch divisions
     */
    public void setDivisions(List<Division> divisions) {
        // Each division gets its back-reference before the change event fires, so listeners
        // already see the divisions pointing to this branch. A null or empty list is accepted.
        List<Division> old = this.divisions;
        this.divisions = divisions;
        if (divisions != null && !divisions.isEmpty()) {
            for (Division d : divisions) {
                d.setBranch(this);
            }
        }
        firePropertyChange(DIVISIONS, old, this.divisions);
    }

    /**
     * Branch constructor method
     */
    public Branch() {

    }

    /**
     * Branch constructor method
     *
     * @param name name
     * @param description description
     */
    public Branch(String name, String description) {
        setName(name);
        setDescription(description);
    }

    /**
     * Select all branches
     *
     * @return <code>List<Branch></code>
     * @throws ModelException If errors occur in selecting process
     */
    public static List<Branch> selectAll() throws ModelException {
        try {
            List<Branch> result = getSqlMapClient().queryForList("Branch.select");
            return result;
        } catch (SQLException ex) {
            // create returns null for errors it does not recognise, and the generic message key is
            // used in that case.
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Select all lite branches
     *
     * @return <code>List<Branch></code>
     * @throws ModelException If errors occur in selecting process
     */
    public static List<Branch> liteSelect() throws ModelException {
        try {
            List<Branch> result = getSqlMapClient().queryForList("Branch.liteSelect");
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
     * Select branch by identifier
     *
     * @param id Branch identifier
     * @return Branch
     * @throws ModelException If errors occur in selecting process
     */
    public static Branch selectById(int id) throws ModelException {
        try {
            // Returns null when no branch has this id.
            return (Branch) getSqlMapClient().queryForObject("Branch.selectById", id);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Insert branch
     *
     * @param name branch name
     * @param description branch description
     * @return <code>Branch</code>
     * @throws ModelException If errors occur in adding process
     */
    public static Branch insert(String name, String description) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(NAME, name);
        params.put(DESCRIPTION, description);

        try {
            // The mapped insert must yield the generated key. A null key would fail when it is
            // unboxed to int.
            int id = (Integer) getSqlMapClient().insert("Branch.insert", params);
            // The result is built from the arguments rather than re-read from the database, so
            // columns filled by the database are not set on it.
            Branch result = new Branch(name, description);
            result.setId(id);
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
     * Update branch
     *
     * @param newName new branch name
     * @param newDescription new branch description
     */
    public void update(String newName, String newDescription) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(NAME, newName);
        params.put(DESCRIPTION, newDescription);
        params.put("id", getId());

        try {
            getSqlMapClient().update("Branch.update", params);
            // Local fields change only after the update statement succeeds, so a failed update
            // leaves this object as it was.
            setName(newName);
            setDescription(newDescription);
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
            getSqlMapClient().delete("Branch.delete", getId());
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Delete branches
     *
     * @param branches branches to delete
     * @throws ModelException If errors occur in deleting process
     */
    public static void delete(Branch[] branches) throws ModelException {
        // All deletes run in one transaction. If any of them fails, commit is never reached, and
        // endTransaction then rolls back the earlier deletes of the batch.
        try {
            getSqlMapClient().startTransaction();
            if (log.isDebugEnabled()) {
                log.debug("Start transaction");
            }
            for (Branch b : branches) {
                b.delete();
            }
            getSqlMapClient().commitTransaction();
            if (log.isDebugEnabled()) {
                log.debug("Commit transaction");
            }
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        } finally {
            try {
                // Always called, to close the transaction whether or not the commit was reached.
                // Its own failure is ignored, so it cannot replace the exception thrown from the
                // try block.
                getSqlMapClient().endTransaction();
                if (log.isDebugEnabled()) {
                    log.debug("End transaction");
                }
            } catch (SQLException e) {
                // Do nothing
            }
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Branch)) {
            return false;
        }
        final Branch other = (Branch) obj;
        // Two stored branches with the same positive id are equal. Unsaved ones (id 0) fall back
        // to Model.equals.
        if (getId() > 0 && getId() == other.getId()) {
            return true;
        }
        return super.equals(obj);
    }
}
