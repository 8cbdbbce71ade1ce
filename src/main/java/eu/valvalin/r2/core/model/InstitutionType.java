/*
 * Holds a named, described category of institutions and an optional list of its institutions, and
 * fires a property change from each setter. Static methods count, list, insert and batch-delete
 * types; instance methods update and delete the row matching getId(). All of them use iBATIS
 * mapped statements in the "Institution." namespace. SQLExceptions become ModelExceptions, and
 * constraint names found in the database message are mapped to specific message keys. Equality is
 * decided by a positive id, so two separately loaded copies of the same row compare equal.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * List of property changes
 * - NAME
 * - DESCRIPTION
 * - INSTITUTIONS
 */
public class InstitutionType extends Model {

    /**
     * List of property changes
     */
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String INSTITUTIONS = "institutions";
    private String name = null;
    private String description = null;
    private List<Institution> institutions = null;

    /* Logger */
    private static Log log = LogFactory.getLog(InstitutionType.class);

    /**
     * Returns name.
     *
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * Sets name.
     *
     * @param name
     */
    public void setName(String name) {
        String old = this.name;
        this.name = name;
        firePropertyChange(NAME, old, this.name);
    }

    /**
     * Returns description.
     *
     * @return
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets description.
     *
     * @param description
     */
    public void setDescription(String description) {
        String old = this.description;
        this.description = description;
        firePropertyChange(DESCRIPTION, old, this.description);
    }

    /**
     * Returns list of institutions.
     *
     * @return
     */
    public List<Institution> getInstitutions() {
        return institutions;
    }

    /**
     * Sets list of institutions.
     *
     * @param institutions
     */
    public void setInstitutions(List<Institution> institutions) {
        List<Institution> old = this.institutions;
        this.institutions = institutions;
        firePropertyChange(INSTITUTIONS, old, this.institutions);
    }

    /**
     * Static method...
     *
     * @return
     * @throws ModelException
     */
    public static int count() throws ModelException {
        try {
            // The mapped statement returns the number of types as an Integer, which is unboxed for
            // the int result.
            return (Integer) getSqlMapClient().queryForObject("Institution.countInstitutionTypes");
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Static method...
     *
     * @param name
     * @param description
     * @return
     * @throws ModelException
     */
    public static InstitutionType insert(String name, String description)
            throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("name", name);
        params.put("description", description);
        try {
            // The insert statement itself returns the created type, so no separate reload is
            // needed.
            return (InstitutionType) getSqlMapClient().queryForObject("Institution.insertType", params);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                // Message keys are chosen from the database error text: a not-null violation
                // first, then the institution_type_name_un constraint, and otherwise UNKNOWN_MSG.
                if (ex.getMessage().contains("violates not-null constraint")) {
                    me = new ModelException("REQUIRED_FIELDS_MSG", ex);
                } else if (ex.getMessage().contains("institution_type_name_un")) {
                    me = new ModelException("INSTITUTION_TYPE_NAME_MSG", ex);
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        }
    }

    /**
     * Instance method...
     *
     * @param name
     * @param description
     * @throws ModelException
     */
    public void update(String name, String description) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("name", name);
        params.put("description", description);
        params.put("id", getId());
        try {
            // The setters run only after the update statement returns without error, so a failure
            // leaves this object unchanged.
            getSqlMapClient().update("Institution.updateType", params);
            setName(name);
            setDescription(description);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                if (ex.getMessage().contains("violates not-null constraint")) {
                    me = new ModelException("REQUIRED_FIELDS_MSG", ex);
                } else if (ex.getMessage().contains("institution_type_name_un")) {
                    me = new ModelException("INSTITUTION_TYPE_NAME_MSG", ex);
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        }
    }

    /**
     * Instance method...
     *
     * @throws ModelException
     */
    @Override
    public void delete() throws ModelException {
        try {
            getSqlMapClient().delete("Institution.deleteType", getId());
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                // A message naming the institution_type_fk constraint maps to
                // INSTITUTION_TYPE_IN_USE_MSG; any other database error maps to UNKNOWN_MSG.
                if (ex.getMessage().contains("institution_type_fk")) {
                    me = new ModelException("INSTITUTION_TYPE_IN_USE_MSG", ex);
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        }
    }

    /**
     * Static method..
     *
     * @return
     * @throws ModelException
     */
    public static List<InstitutionType> selectAll() throws ModelException {
        try {
            return getSqlMapClient().queryForList("Institution.selectAllTypes");
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Static method...
     *
     * @param type
     * @param keyword
     * @param executorOnly
     * @return
     * @throws ModelException
     */
    @Deprecated
    public static List<InstitutionType> selectWithChildren(InstitutionType type, String keyword, boolean executorOnly)
            throws ModelException {
        Map params = new HashMap<String, Object>();
        // A null type is sent as id 0.
        params.put("id", type == null ? 0 : type.getId());
        try {
            return getSqlMapClient().queryForList("Institution.selectTypesWithChildren", params);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Static method...
     *
     * @param types
     * @throws ModelException
     */
    public static void delete(InstitutionType[] types) throws ModelException {
        try {
            getSqlMapClient().startTransaction();
            if (log.isDebugEnabled()) {
                log.debug("Start transaction");
            }
            // All deletes share one transaction. A failing type delete throws a ModelException
            // that skips the commit, so endTransaction in finally rolls back the deletes that
            // already ran.
            for (InstitutionType type : types) {
                type.delete();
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
                getSqlMapClient().endTransaction();
                if (log.isDebugEnabled()) {
                    log.debug("End transaction");
                }
            } catch (SQLException ex) {
                // Do nothing
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Returns the name as it is, which is null until a name is set.
        return getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof InstitutionType)) {
            return false;
        } else {
            InstitutionType other = (InstitutionType) obj;
            // Two types with the same positive id are equal: both with id 7 gives true. When this
            // id is 0 or lower, the result comes from Model.equals.
            if (this.getId() > 0 && this.getId() == other.getId()) {
                return true;
            }
        }
        return super.equals(obj);
    }
}
