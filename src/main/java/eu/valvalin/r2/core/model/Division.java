/*
 * Represents a division belonging to a branch and stores it through the SqlMapClient inherited
 * from Model. Static methods load divisions or insert a new one and return a populated instance;
 * update and delete change an existing row. Setters fire property-change events for bound views,
 * and update applies them only after the database call succeeds. delete(Division[]) removes
 * several divisions inside one transaction, and any SQL failure becomes a ModelException with a
 * message key.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Division extends Model {

    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String BRANCH_ID = "branchId";
    public static final String BRANCH = "branch";

    private String name = null;
    private String description = null;
    /**
     * The branch id and the Branch object are kept separately; setBranch does not fill in
     * branchId.
     */
    private int branchId = 0;
    private Branch branch = null;
    private static Log log = LogFactory.getLog(Division.class);

    public String getName() {
        return name;
    }

    public void setName(String name) {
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

    public int getBranchId() {
        return branchId;
    }

    public void setBranchId(int branchId) {
        int old = this.branchId;
        this.branchId = branchId;
        firePropertyChange(BRANCH_ID, old, this.branchId);
    }

    public Branch getBranch() {
        return branch;
    }

    public void setBranch(Branch branch) {
        Branch old = this.branch;
        this.branch = branch;
        firePropertyChange(BRANCH, old, this.branch);
    }

    public Division() {
    }

    /**
     * The setters fire change events even during construction, though no listener can be attached
     * yet.
     */
    public Division(Branch branch, String name, String description) {
        setBranch(branch);
        setName(name);
        setDescription(description);
    }

    public static List<Division> selectByBranchId(int branchId) throws ModelException {
        try {
            return getSqlMapClient().queryForList("Division.selectByBranchId", branchId);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    public static List<Division> selectAll() throws ModelException {
        try {
            return getSqlMapClient().queryForList("Division.select");
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    public static Division selectById(int id) throws ModelException {
        try {
            return (Division) getSqlMapClient().queryForObject("Division.selectById", id);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    public static Division insert(Branch branch, String name, String description) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(BRANCH_ID, branch.getId());
        params.put(NAME, name);
        params.put(DESCRIPTION, description);

        try {
            // The mapped insert must return the generated key as an Integer, or this cast fails.
            int id = (Integer) getSqlMapClient().insert("Division.insert", params);
            Division result = new Division(branch, name, description);
            result.setId(id);
            // Set explicitly because the constructor stores only the Branch object, which would
            // leave branchId at 0.
            result.setBranchId(branch.getId());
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
     * The database row is updated first, and the fields change only if that succeeds, so the
     * object never shows values that were not stored.
     */
    public void update(Branch branch, String newName, String newDescription) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(BRANCH_ID, branch.getId());
        params.put(NAME, newName);
        params.put(DESCRIPTION, newDescription);
        params.put("id", getId());

        try {
            getSqlMapClient().update("Division.update", params);
            setBranch(branch);
            setBranchId(branch.getId());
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
            getSqlMapClient().delete("Division.delete", getId());
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Each d.delete() uses the same SqlMapClient, so all of the deletes belong to this
     * transaction. A ModelException from any delete skips the commit, and the finally block ends
     * the transaction, rolling back earlier deletes. An empty array commits nothing.
     */
    public static void delete(Division[] divisions) throws ModelException {
        try {
            getSqlMapClient().startTransaction();
            if (log.isDebugEnabled()) {
                log.debug("Start transaction");
            }
            for (Division d : divisions) {
                d.delete();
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
                // A failure while ending the transaction is ignored, so it never hides the
                // original exception.
                getSqlMapClient().endTransaction();
                if (log.isDebugEnabled()) {
                    log.debug("End transaction");
                }
            } catch (SQLException ex) {
                // Ignore
            }
        }
    }

    @Override
    public String toString() {
        // Returns null when the name has not been set.
        return getName();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Division)) {
            return false;
        }
        final Division other = (Division) obj;
        // Stored divisions are equal by positive id. An unsaved one with id 0 falls back to
        // Model's equality.
        if (getId() > 0 && getId() == other.getId()) {
            return true;
        }
        return super.equals(obj);
    }
}
