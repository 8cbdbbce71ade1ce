/*
 * Currency model with an ISO code and a name, read and written through named SQL map statements
 * prefixed "Currency.". Setters fire property changes, and insert and update copy values onto
 * objects only after the database accepts them. SQL failures become ModelException keys, from
 * ModelException.create when it maps the exception and otherwise from unique or foreign key
 * constraint names in the message. The array delete groups single-row deletes into one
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

public class Currency extends Model {

    public static final String ISO = "iso";
    public static final String NAME = "name";
    private static Log log = LogFactory.getLog(Currency.class);
    private String iso = null;
    private String name = null;

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        String old = this.iso;
        this.iso = iso;
        firePropertyChange(ISO, old, this.iso);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        firePropertyChange(NAME, old, this.name);
    }

    @SuppressWarnings("unchecked")
    public static List<Currency> selectAll(String order) throws ModelException {
        try {
            return Model.getSqlMapClient().queryForList(Currency.class.getSimpleName() + ".selectAll", order);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("SELECT_MSG", ex);
            }
            throw me;
        }
    }

    public static Currency insert(String name, String iso) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(NAME, name);
        params.put(ISO, iso);
        try {
            // The generated key is unboxed to int, and the returned Currency is built from the
            // arguments and that key.
            int id = (Integer) Model.getSqlMapClient().insert(Currency.class.getSimpleName() + ".insert", params);
            Currency currency = new Currency();
            currency.setName(name);
            currency.setIso(iso);
            currency.setId(id);
            return currency;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                // The first matching text wins: name uniqueness, then ISO uniqueness, then a null
                // column. These three keys carry no cause, while UNKNOWN_MSG keeps the SQL
                // exception.
                if (ex.getMessage().contains("currency_name_un")) {
                    me = new ModelException("CURRENCY_NAME_IS_NOT_UNIQUE_MSG");
                } else if (ex.getMessage().contains("currency_iso_un")) {
                    me = new ModelException("CURRENCY_ISO_IS_NOT_UNIQUE_MSG");
                } else if (ex.getMessage().contains("null value in column")) {
                    me = new ModelException("REQUIRED_FIELDS_MSG");
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        }
    }

    /**
     * Updates the row with this object's id. Both fields change locally only after the statement
     * succeeds, so a failure leaves the object as it was.
     */
    public void update(String name, String iso) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(NAME, name);
        params.put(ISO, iso);
        params.put("id", getId());
        try {
            Model.getSqlMapClient().update(Currency.class.getSimpleName() + ".update", params);
            setName(name);
            setIso(iso);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                if (ex.getMessage().contains("currency_name_un")) {
                    me = new ModelException("CURRENCY_NAME_IS_NOT_UNIQUE_MSG");
                } else if (ex.getMessage().contains("currency_iso_un")) {
                    me = new ModelException("CURRENCY_ISO_IS_NOT_UNIQUE_MSG");
                } else if (ex.getMessage().contains("null value in column")) {
                    me = new ModelException("REQUIRED_FIELDS_MSG");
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
            Model.getSqlMapClient().delete(Currency.class.getSimpleName() + ".delete", getId());
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                // A currency still referenced through any of these foreign keys gives
                // CURRENCY_IN_USE_MSG, which, unlike the unique-key cases, keeps the SQL exception
                // as cause.
                if (ex.getMessage().contains("settlement_currency_fk")
                        || ex.getMessage().contains("due_currency_fk")
                        || ex.getMessage().contains("payment_currency_fk")
                        || ex.getMessage().contains("claim_currency_fk")
                        || ex.getMessage().contains("realization_currency_fk")) {
                    me = new ModelException("CURRENCY_IN_USE_MSG", ex);
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        }
    }

    /**
     * All deletions share one transaction, which commits only if every delete succeeds. A failing
     * delete throws ModelException, which skips the commit and passes through unchanged. This
     * catch handles only errors from starting or committing.
     */
    public static void delete(Currency[] currencies) throws ModelException {
        try {

            Model.getSqlMapClient().startTransaction();
            if (log.isDebugEnabled()) {
                log.debug("Start transaction");
            }
            for (Currency c : currencies) {
                c.delete();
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
            // Always ends the transaction. Any SQLException here is dropped so it cannot hide an
            // earlier exception.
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
        // Shows only the ISO code, or null if it was never set.
        return this.iso;
    }
}
