/*
 * Models a dated amount recorded against a claim, in a currency and with an optional comment,
 * stored through the SqlMapClient that Model provides. The static insert and the instance update
 * both use queryForObject. insert reads back a row map with id and timestamps, and update reads
 * back the new modification time. Each setter reports its old and new value through
 * firePropertyChange. Each SQL failure becomes a ModelException, translated first by
 * ModelException.create and then by matching the message text.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Realization extends Model {
    
    public static final String CLAIM_ID = "claimId";
    public static final String CLAIM = "claim";
    public static final String DATE = "date";
    public static final String AMOUNT = "amount";
    public static final String CURRENCY_ID = "currencyId";
    public static final String CURRENCY = "currency";    
    public static final String COMMENT = "comment";
    
    /**
     * Ids and object references are kept side by side; insert and update fill only the claim and
     * currency references, leaving claimId and currencyId untouched.
     */
    private int claimId = 0;    
    private Claim claim = null;
    /**
     * Defaults to the moment the object is built, so toString has a date to format before any
     * setter runs.
     */
    private Date date = new Date();
    private int amount = 0;
    private int currencyId = 0;    
    private Currency currency = null;    
    private String comment = null;
    
    
    public int getClaimId() {
        return claimId;
    }

    public void setClaimId(int claimId) {
        int old = this.claimId;
        this.claimId = claimId;
        firePropertyChange(CLAIM_ID, old, this.claimId);
    }
    
    public Claim getClaim() {
        return claim;
    }

    public void setClaim(Claim claim) {
        Claim old = this.claim;
        this.claim = claim;
        firePropertyChange(CLAIM, old, this.claim);
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        Date old = this.date;
        this.date = date;
        firePropertyChange(DATE, old, this.date);
    }

    
    public int getAmount() {
        return amount;
    }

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
    
    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        Currency old = this.currency;
        this.currency = currency;
        firePropertyChange(CURRENCY, old, this.currency);
    }
    
    
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        String old = this.comment;
        this.comment = comment;
        firePropertyChange(COMMENT, old, this.comment);
    }
    
    
     
    /**
     * A null claim or currency is sent as id 0 rather than null. The returned object is assembled
     * from the caller's arguments plus the id, createdAt and modifiedAt keys of the map that the
     * statement returns.
     */
    public static Realization insert(Claim claim, Date date, int amount, Currency currency, String comment) throws ModelException {        
        
        Map params = new HashMap();
        params.put(CLAIM_ID, claim == null ? 0 : claim.getId());             
        params.put(DATE, date);             
        params.put(AMOUNT, amount);
        params.put(CURRENCY_ID, currency == null ? 0 : currency.getId());        
        params.put(COMMENT, comment);
        
        try {             
            Map result = (Map)getSqlMapClient().queryForObject("Realization.insert", params);
            
            Realization realization = new Realization();
            realization.setId((Integer)result.get("id"));
            realization.setCreatedAt((Date)result.get("createdAt"));
            realization.setModifiedAt((Date)result.get("modifiedAt"));
            realization.setClaim(claim);
            realization.setDate(date);
            realization.setAmount(amount);
            realization.setCurrency(currency);
            realization.setComment(comment);
            
            return realization;
            
        } catch (SQLException ex) {
            ex.printStackTrace();
            ModelException me = ModelException.create(ex);
            if (me == null) {
                // A not-null violation reported by the driver becomes REQUIRED_FIELDS_MSG, keeping
                // the cause; other failures fall back to UNKNOWN_MSG.
                if (ex.getMessage().contains("violates not-null constraint")) {
                    me = new ModelException("REQUIRED_FIELDS_MSG", ex);
                } else {                
                    me = new ModelException("UNKNOWN_MSG", ex);
                }                
            }                
            throw me;
        }
        
    }
    
   
    /**
     * The claim cannot be changed here; only date, amount, currency and comment are sent with this
     * object's id. Local fields change only after the statement returns.
     */
    public void update(Date date, int amount, Currency currency, String comment) throws ModelException {        
        
        Map params = new HashMap();
        params.put(DATE, date);             
        params.put(AMOUNT, amount);
        params.put(CURRENCY_ID, currency == null ? 0 : currency.getId());
        params.put(COMMENT, comment);
        params.put("id", getId());                   
        
        try {             
            Date updatedAt=(Date) getSqlMapClient().queryForObject("Realization.update", params);
            
            // modifiedAt comes from the database result rather than the local clock, so it matches
            // the stored row.
            setModifiedAt(updatedAt);
            setDate(date);
            setAmount(amount);
            setCurrency(currency);
            setComment(comment);
            
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                if (ex.getMessage().contains("violates not-null constraint")) {
                    me = new ModelException("REQUIRED_FIELDS_MSG", ex);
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
            getSqlMapClient().delete("Realization.delete", getId());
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
        // Formats as four-digit year, two-digit month and two-digit day joined by hyphens. A new
        // formatter per call means no SimpleDateFormat state is shared between callers.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(getDate());
    }
    
    @Override
    public boolean equals(Object obj) {
        
        if (!(obj instanceof Realization)) {
            return false;
        }
        
        Realization other=(Realization)obj;
                
        // A positive id shared with the other object decides equality; otherwise Model's equals
        // decides.
        if (getId() > 0 && getId() == other.getId()) {
            return true;
        }
        
        return super.equals(obj);
    }
    
    
    
}
