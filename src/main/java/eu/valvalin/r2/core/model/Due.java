/*
 * Represents an amount owed by a customer in a given currency, as a bound bean that fires a
 * property-change event from every setter and implements IFinance for the amount, currency, title,
 * comment and date accessors. The static insert and the instance update both call validate before
 * touching storage, then run a single "Due.*" mapped statement without a transaction and copy the
 * values into the object only after it returns. SQL errors are turned into ModelException through
 * ModelException.create, falling back to the UNKNOWN_MSG key.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.awt.Color;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Due extends Model implements IFinance {
    
	/**
	 * Public colour constant; nothing in this class reads it.
	 */
	public static final Color COLOR = new Color(0x990000);
	public static final String CUSTOMER_ID = "customerId";
	public static final String CUSTOMER = "customer";
	public static final String AMOUNT = "amount";
	public static final String CURRENCY_ID = "currencyId";
	public static final String CURRENCY = "currency";
	public static final String TITLE = "title";
	public static final String COMMENT = "comment";
	public static final String DATE = "date";
    /**
     * customerId and currencyId sit beside the customer and currency references; insert and update
     * set only the references, leaving the id fields as they were.
     */
    private int customerId = 0;
    private Customer customer = null;
    private int amount = 0;
    private int currencyId = 0;
    private Date date = null;
    private Currency currency = null;
    private String title = null;
    private String comment = null;

    public Due() {
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        int old = this.customerId;
        this.customerId = customerId;
        firePropertyChange(CUSTOMER_ID, old, this.customerId);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        Customer old = this.customer;
        this.customer = customer;
        firePropertyChange(CUSTOMER, old, this.customer);
    }

    @Override
    public int getAmount() {
        return amount;
    }

    @Override
    public void setAmount(int amount) {
        int old = this.amount;
        this.amount = amount;
        firePropertyChange(AMOUNT, old, this.amount);
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(int currencyId) {
        int old = this.currencyId;
        this.currencyId = currencyId;
        firePropertyChange(CURRENCY_ID, old, this.currencyId);
    }

    @Override
    public Currency getCurrency() {
        return currency;
    }

    @Override
    public void setCurrency(Currency currency) {
        Currency old = this.currency;
        this.currency = currency;
        firePropertyChange(CURRENCY, old, this.currency);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        String old = this.title;
        this.title = title;
        firePropertyChange(TITLE, old, this.title);
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public void setComment(String comment) {
        String old = this.comment;
        this.comment = comment;
        firePropertyChange(COMMENT, old, this.comment);
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public void setDate(Date date) {
        Date old = this.date;
        this.date = date;
        firePropertyChange(DATE, old, this.date);
    }
    
    /**
     * Rejects a missing currency or date and a zero amount with REQUIRED_FIELDS_MSG, then a
     * negative amount with DUE_AMOUNT_NEGATIVE_MSG. Because zero is tested first, 0 reports
     * required fields, while -5 passes the first test and fails the second, and 5 passes both.
     */
    public static void validate(int amount, Currency currency, Date date) throws ModelException {
        if (amount == 0 || currency == null || date == null) {
            throw new ModelException("REQUIRED_FIELDS_MSG");
        }
        if (amount < 0) {
            throw new ModelException("DUE_AMOUNT_NEGATIVE_MSG");
        }
    }
    
    /**
     * Validation runs before the parameter map is built, so currency is known to be non-null when
     * its id is read; customer is not checked and must be non-null. The returned Due takes its id
     * and createdAt from the map the insert returns, but gets no modifiedAt.
     */
    public static Due insert(Customer customer, int amount, Currency currency, Date date, String title, String comment) throws ModelException {
        validate(amount, currency, date);
    	Map params = new HashMap();
        params.put("customerId", customer.getId());
    	params.put("amount", amount);
    	params.put("currencyId", currency.getId());
    	params.put("date", date);
        params.put("title", title);
        params.put("comment", comment);
        Due due = null;
    	try {
            Map result =  (Map) getSqlMapClient().queryForObject("Due.insert", params);
            due = new Due();
            due.setCustomer(customer);
            due.setAmount(amount);
            due.setCurrency(currency);
            due.setDate(date);
            due.setTitle(title);
            due.setComment(comment);
            due.setId((Integer) result.get("id"));
            due.setCreatedAt((Date) result.get("createdAt"));
    	} catch (SQLException ex) {
    		ModelException me = ModelException.create(ex);
    		if (me == null) {
    			me = new ModelException("UNKNOWN_MSG", ex);
    		}
    		throw me;
    	}
    	return due;
    }
    
    /**
     * Validates first, then writes the new values and takes the statement's returned date as
     * modifiedAt; this object changes only after the statement succeeds, and the customer cannot
     * be changed here.
     */
    public void update(int amount, Currency currency, Date date, String title, String comment) throws ModelException {
        validate(amount, currency, date);
    	Map params = new HashMap();
        params.put("id", getId());
        params.put("amount", amount);
    	params.put("currencyId", currency.getId());
    	params.put("date", date);
        params.put("title", title);
        params.put("comment", comment);
    	try {
            Date updatedAt =  (Date) getSqlMapClient().queryForObject("Due.update", params);
            setAmount(amount);
            setCurrency(currency);
            setDate(date);
            setTitle(title);
            setComment(comment);
            setModifiedAt(updatedAt);
    	} catch (SQLException ex) {
    		ModelException me = ModelException.create(ex);
    		if (me == null) {
    			me = new ModelException("UNKNOWN_MSG", ex);
    		}
    		throw me;
    	}
    }

    /**
     * Deletes the row by id in a single statement; the in-memory object is left as it was,
     * including its id.
     */
    @Override
    public void delete() throws ModelException {
        try {
            getSqlMapClient().delete("Due.delete", getId());
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }
        
    @Override
    public String toString() {
        // Returns the title, which may be null.
        return getTitle();
    }
    
    @Override
    public boolean equals(Object obj) {
    	if (!(obj instanceof Due))
    		return false;
    	Due other = (Due) obj;
    	// Two dues with the same positive id are equal; otherwise, including for unsaved dues, the
    	// decision falls to Model.equals.
    	if (this.getId() > 0 && this.getId() == other.getId()) {
    		return true;
    	}
        return super.equals(obj);
    }
}
