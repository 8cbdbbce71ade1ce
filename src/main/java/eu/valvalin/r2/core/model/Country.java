/*
 * Country model holding a single name, with lookup by name and get-or-create over named SQL map
 * statements prefixed "Country.". obtain ties these together: it passes an existing Country
 * through, or looks one up by trimmed name and inserts it when absent. Insert, update and delete
 * translate SQL failures into ModelException keys, using ModelException.create first and then
 * constraint names found in the message. The array delete runs the single-row deletes inside one
 * transaction.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Country extends Model {

    public static final String NAME = "name";
    private static Log log = LogFactory.getLog(Country.class);
    private String name = null;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        String old = this.name;
        this.name = value;
        firePropertyChange(NAME, old, this.name);
    }

    public static Country selectByName(String name) throws ModelException {
        Country result = null;
        try {
            // The statement's result is returned as is; obtain treats null as meaning no country
            // has that name.
            result = (Country) Model.getSqlMapClient().queryForObject(Country.class.getSimpleName() + ".selectByName", name);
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
     * Accepts a Country, returned unchanged, or any object whose toString gives the name. For "
     * Spain " the lookup and any insert use "Spain". Null or a blank string returns null without a
     * database call.
     */
    public static Country obtain(Object obj) throws ModelException {
        if (obj instanceof Country) {
            return (Country) obj;
        }
        String str = null;
        if (obj == null || (str = obj.toString().trim()).isEmpty()) {
            return null;
        }
        Country result = selectByName(str);
        if (result == null) {
            // No row matched, so a new one is created; the lookup and the insert are two separate
            // statements.
            result = insert(str);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static List<Country> selectAll() throws ModelException {
        try {
            return Model.getSqlMapClient().queryForList(Country.class.getSimpleName() + ".selectAll");
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("SELECT_MSG", ex);
            }
            throw me;
        }
    }

    public static Country insert(String name) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(NAME, name);
        try {
            // The insert statement's result is the generated key, unboxed to int, so a null key
            // throws here.
            int id = (Integer) Model.getSqlMapClient().insert(Country.class.getSimpleName() + ".insert", params);
            Country result = new Country();
            result.setName(name);
            result.setId(id);
            return result;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                // A null column gives REQUIRED_FIELDS_MSG and a clash on country_name_un gives
                // COUNTRY_NAME_IS_NOT_UNIQUE_MSG; these two are built without the SQL exception as
                // cause.
                if (ex.getMessage().contains("null value in column")) {
                    me = new ModelException("REQUIRED_FIELDS_MSG");
                } else if (ex.getMessage().contains("country_name_un")) {
                    me = new ModelException("COUNTRY_NAME_IS_NOT_UNIQUE_MSG");
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        }
    }

    public void update(String name) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(NAME, name);
        params.put("id", getId());
        try {
            Model.getSqlMapClient().update(Country.class.getSimpleName() + ".update", params);
            // The name changes locally only after the update succeeds.
            setName(name);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                if (ex.getMessage().contains("null value in column")) {
                    me = new ModelException("REQUIRED_FIELDS_MSG");
                } else if (ex.getMessage().contains("country_name_un")) {
                    me = new ModelException("COUNTRY_NAME_IS_NOT_UNIQUE_MSG");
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
            Model.getSqlMapClient().delete(Country.class.getSimpleName() + ".delete", getId());
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                // A foreign key failure from any listed referencing table means the country is
                // still used, reported as COUNTRY_IN_USE_MSG.
                if (ex.getMessage().contains("person_country_fk")
                        || ex.getMessage().contains("person_ccountry_fk")
                        || ex.getMessage().contains("person_country_fk")
                        || ex.getMessage().contains("plenipotentiary_country_fk")
                        || ex.getMessage().contains("participant_country_fk")
                        || ex.getMessage().contains("institution_country_fk")
                        || ex.getMessage().contains("employee_country_fk")) {
                    me = new ModelException("COUNTRY_IN_USE_MSG");
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        }
    }

    /**
     * Deletes the given countries inside one transaction and commits only after every delete
     * succeeds. Each delete throws ModelException rather than SQLException, so a failing row skips
     * the commit and propagates unchanged. This catch sees only failures from starting or
     * committing. An empty array starts and commits an empty transaction.
     */
    public static void delete(Country[] countries) throws ModelException {
        try {
            Model.getSqlMapClient().startTransaction();
            if (log.isDebugEnabled()) {
                log.debug("Start transaction");
            }
            for (Country p : countries) {
                p.delete();
            }
            Model.getSqlMapClient().commitTransaction();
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
            // Runs on every path, so the transaction is always ended. An SQLException here is
            // ignored, so it cannot replace an exception already being thrown.
            try {
                Model.getSqlMapClient().endTransaction();
                if (log.isDebugEnabled()) {
                    log.debug("End transaction");
                }
            } catch (SQLException ex) {
            }
        }
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Country)) {
            return false;
        }
        Country other = (Country) obj;
        // Equality by id applies only to positive ids; other cases fall back to Model's equals.
        if (this.getId() > 0 && this.getId() == other.getId()) {
            return true;
        }
        return super.equals(obj);
    }
}
