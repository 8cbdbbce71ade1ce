/*
 * Represents a claim within a case, either an amount of money in a currency or another kind of
 * demand, together with the realizations recorded against it, and stores it through the SQL map
 * client inherited from Model. insert and update both run validate first, turn the referenced
 * case, currency and executor into ids (0 when absent) for the statement parameters, and copy the
 * values into the object only after the statement succeeds. Realizations are kept in a list
 * back-linked to the claim. addRealization and removeRealization change the database first and the
 * list second, then fire indexed property changes so bound views can update single rows. balance
 * sums the realized amounts for amount claims.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Claim extends Model {

    /**
     * Each property constant is used both as the property-change name and as a key in the
     * statement parameter maps, so it must match the name the SQL statements expect.
     */
    public static final String CURRENCY_ID = "currencyId";
    /**
     * The numeric ids mirror the object references for currency, case and executor; insert and
     * update take the ids from the objects and set only the references.
     */
    private int currencyId = 0;
    public static final String CURRENCY = "currency";
    private Currency currency = null;
    public static final String CASE_ID = "caseId";
    private int caseId = 0;
    public static final String CAZE = "caze";
    private Case caze = null;
    public static final String DUE_DATE = "dueDate";
    private Date dueDate = null;
    public static final String TYPE = "type";
    /**
     * New claims start as money claims with voluntary execution.
     */
    private String type = TYPE_AMOUNT;
    public static final String NAME = "name";
    private String name = null;
    public static final String COMMENT = "comment";
    private String comment = null;
    public static final String AMOUNT = "amount";
    private int amount = 0;
    public static final String EXECUTION = "execution";
    private String execution = EXECUTION_VOLUNTARY;
    public static final String EXECUTOR_ID = "executorId";
    private int executorId = 0;
    public static final String EXECUTOR = "executor";
    private Institution executor = null;
    public static final String DONE = "done";
    private boolean done = false;
    public static final String REALIZATIONS = "realizations";
    private List<Realization> realizations = null;
    /**
     * The type field holds one of these two values; only TYPE_AMOUNT claims are checked in
     * validate and counted in balance.
     */
    public static final String TYPE_AMOUNT = "AMOUNT";
    public static final String TYPE_OTHER = "OTHER";
    public static final String EXECUTION_VOLUNTARY = "VOLUNTARY";
    public static final String EXECUTION_COMPULSIVE = "COMPULSIVE";

    public int getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(int currencyId) {
        int old = this.currencyId;
        this.currencyId = currencyId;
        firePropertyChange(CURRENCY_ID, old, this.currencyId);
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        Currency old = this.currency;
        this.currency = currency;
        firePropertyChange(CURRENCY, old, this.currency);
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

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        Date old = this.dueDate;
        this.dueDate = dueDate;
        firePropertyChange(DUE_DATE, old, this.dueDate);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        String old = this.type;
        this.type = type;
        firePropertyChange(TYPE, old, this.type);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        firePropertyChange(NAME, old, this.name);
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        String old = this.comment;
        this.comment = comment;
        firePropertyChange(COMMENT, old, this.comment);
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        int old = this.amount;
        this.amount = amount;
        firePropertyChange(AMOUNT, old, this.amount);
    }

    public String getExecution() {
        return execution;
    }

    public void setExecution(String execution) {
        String old = this.execution;
        this.execution = execution;
        firePropertyChange(EXECUTION, old, this.execution);
    }

    public int getExecutorId() {
        return executorId;
    }

    public void setExecutorId(int executorId) {
        int old = this.executorId;
        this.executorId = executorId;
        firePropertyChange(EXECUTOR_ID, old, this.executorId);
    }

    public Institution getExecutor() {
        return executor;
    }

    public void setExecutor(Institution executor) {
        Institution old = this.executor;
        this.executor = executor;
        firePropertyChange(EXECUTOR, old, this.executor);
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        boolean old = this.done;
        this.done = done;
        firePropertyChange(DONE, old, this.done);
    }

    public List<Realization> getRealizations() {
        return realizations;
    }

    public void setRealizations(List<Realization> realizations) {
        List<Realization> old = this.realizations;
        this.realizations = realizations;
        // Every realization is back-linked to this claim before the change fires, so listeners
        // already see linked items; a null list is stored as it is.
        if (realizations != null) {
            for (Realization r : realizations) {
                r.setClaim(this);
            }
        }
        firePropertyChange(REALIZATIONS, old, this.realizations);
    }

    public Claim() {

    }

    /**
     * Select claims
     *
     * @param caseId case identifier
     * @return <code>List<Claim></code>
     * @throws ModelException If errors occur in selecting process
     */
    public static List<Claim> selectByCaseId(int caseId) throws ModelException {
        // Loads all claims of one case; an SQL failure becomes a ModelException, with UNKNOWN_MSG
        // when create has no specific mapping.
        try {
            List<Claim> claims = getSqlMapClient().queryForList("Claim.selectByCaseId", caseId);
            return claims;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    public static void validate(String type, int amount, Currency currency, String execution, Institution executor)
        throws ModelException {
        // Only amount claims are checked: AMOUNT with amount 0 or without a currency is rejected.
        // For example, AMOUNT, 500, no currency fails, while OTHER, 0, no currency passes. The
        // type must not be null because equals is called on it.
        if (type.equals(TYPE_AMOUNT) && (amount == 0 || currency == null)) {
            throw new ModelException("REQUIRED_FIELDS_MSG");
        }
    }

    /**
     * Insert claim
     *
     * @param caze case
     * @param currency currency
     * @param dueDate due date
     * @param type type
     * @param name name
     * @param comment comment
     * @param amount amount
     * @param execution execution type
     * @param executor executor
     * @param done done
     * @return <code>Claim</code>
     */
    public static Claim insert(Case caze, Currency currency, Date dueDate, String type, String name, String comment,
                               int amount, String execution, Institution executor, boolean done) throws ModelException {
        // Validation runs before any database work, so rejected input never reaches the statement.
        validate(type, amount, currency, execution, executor);
        Map params = new HashMap();
        // Missing references are sent as id 0 rather than null.
        params.put(CASE_ID, caze == null ? 0 : caze.getId());
        params.put(CURRENCY_ID, currency == null ? 0 : currency.getId());
        params.put(DUE_DATE, dueDate);
        params.put(TYPE, type);
        params.put(NAME, name);
        params.put(COMMENT, comment);
        params.put(AMOUNT, amount);
        params.put(EXECUTION, execution);
        params.put(EXECUTOR_ID, executor == null ? 0 : executor.getId());
        params.put(DONE, done);

        try {
            // The insert statement is run as a query that returns a map with the generated id and
            // the database's created and modified timestamps. Everything else on the new Claim
            // comes from the arguments, not from a re-read row.
            Map result = (Map) getSqlMapClient().queryForObject("Claim.insert", params);
            Claim claim = new Claim();
            claim.setId((Integer) result.get("id"));
            claim.setCreatedAt((Date) result.get("createdAt"));
            claim.setModifiedAt((Date) result.get("modifiedAt"));
            claim.setCaze(caze);
            claim.setCurrency(currency);
            claim.setDueDate(dueDate);
            claim.setType(type);
            claim.setName(name);
            claim.setComment(comment);
            claim.setAmount(amount);
            claim.setExecution(execution);
            claim.setDone(done);
            claim.setExecutor(executor);

            return claim;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                // Error texts are matched in order: a not-null violation maps to
                // REQUIRED_FIELDS_MSG, the claim_name_un constraint to
                // CLAIM_NAME_IS_NOT_UNIQUE_MSG, and anything else to UNKNOWN_MSG.
                if (ex.getMessage().contains("violates not-null constraint")) {
                    me = new ModelException("REQUIRED_FIELDS_MSG", ex);
                } else if (ex.getMessage().contains("claim_name_un")) {
                    me = new ModelException("CLAIM_NAME_IS_NOT_UNIQUE_MSG", ex);
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        }
    }

    /**
     * Update claim
     *
     * @param currency currency
     * @param dueDate due date
     * @param type type
     * @param name name
     * @param comment comment
     * @param amount amount
     * @param execution execution type
     * @param executor executor
     * @param done done
     */
    public void update(Currency currency, Date dueDate, String type, String name, String comment, int amount,
                       String execution, Institution executor, boolean done) throws ModelException {
        validate(type, amount, currency, execution, executor);
        Map params = new HashMap();
        params.put(CURRENCY_ID, currency == null ? 0 : currency.getId());
        params.put(DUE_DATE, dueDate);
        params.put(TYPE, type);
        params.put(NAME, name);
        params.put(COMMENT, comment);
        params.put(AMOUNT, amount);
        params.put(EXECUTION, execution);
        params.put(EXECUTOR_ID, executor == null ? 0 : executor.getId());
        params.put(DONE, done);
        // The row is addressed by this claim's id; the case the claim belongs to is not part of
        // the update.
        params.put("id", getId());
        try {
            // The update statement returns the new modification time, which is stored before the
            // other fields.
            Date updatedAt = (Date) getSqlMapClient().queryForObject("Claim.update", params);
            setModifiedAt(updatedAt);
            // Fields change only after the statement has succeeded, and each fires its own
            // property change; on an SQL error the object keeps its old values.
            setCurrency(currency);
            setDueDate(dueDate);
            setType(type);
            setName(name);
            setComment(comment);
            setAmount(amount);
            setExecution(execution);
            setDone(done);
            setExecutor(executor);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                if (ex.getMessage().contains("violates not-null constraint")) {
                    me = new ModelException("REQUIRED_FIELDS_MSG", ex);
                } else if (ex.getMessage().contains("claim_name_un")) {
                    me = new ModelException("CLAIM_NAME_IS_NOT_UNIQUE_MSG", ex);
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
            // Removes only this claim's row by id; the realizations held in memory are left as
            // they are.
            getSqlMapClient().delete("Claim.delete", getId());
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }

    }

    /**
     * Add realization to claim
     *
     * @param date date
     * @param amount amount
     * @param currency currency
     * @param comment comment
     * @return <code>Realization</code>
     * @throws ModelException If errors occur in inserting process
     */
    public Realization addRealization(Date date, int amount, Currency currency, String comment) throws ModelException {
        // The realization is stored first, so a failed insert throws before the list is touched.
        Realization r = Realization.insert(this, date, amount, currency, comment);
        // When there is no list yet, a new one goes through setRealizations, which back-links it
        // and fires a change for the whole property instead of an indexed one.
        if (realizations == null) {
            List<Realization> realizationList = new ArrayList<Realization>();
            realizationList.add(r);
            setRealizations(realizationList);
        } else {
            realizations.add(r);
            // The new item is last, so its index is the size minus one: with two realizations
            // already present it gets index 2, reported with an old value of null.
            int index = realizations.size() - 1;
            fireIndexedPropertyChange(REALIZATIONS, index, null, r);
        }
        return r;
    }

    /**
     * Remove realization from claim realizations
     *
     * @param r realization to remove from claim realizations
     * @return removed realization
     * @throws ModelException If errors occur in deleting process
     */
    public Realization removeRealization(Realization r) throws ModelException {
        // The database delete comes first; if it throws, the list and listeners are left
        // unchanged.
        r.delete();
        // indexOf relies on Realization's equals to find the entry. The index is taken before
        // removal so the event can report the slot the item held, with a new value of null.
        int index = realizations.indexOf(r);
        realizations.remove(index);
        fireIndexedPropertyChange(REALIZATIONS, index, r, null);
        return r;
    }

    /**
     * Get realized amount of claim
     *
     * @return sum of realization amounts
     */
    public int balance() {
        int balance = 0;
        // Non-amount claims and claims without realizations give 0. Otherwise the raw amounts are
        // added as they are, so realizations of 100 and 250 give 350.
        if (type.equals(TYPE_AMOUNT) && realizations != null && realizations.size() > 0) {
            for (Realization r : realizations) {
                balance += r.getAmount();
            }
        }
        return balance;
    }

    @Override
    public String toString() {
        // Returns the name, which is null on a claim built without one.
        return getName();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Claim)) {
            return false;
        }
        final Claim other = (Claim) obj;
        // Saved claims with the same positive id are equal; an id of 0 or below falls back to
        // Model's equality.
        if (getId() > 0 && getId() == other.getId()) {
            return true;
        }
        return super.equals(obj);
    }
}
