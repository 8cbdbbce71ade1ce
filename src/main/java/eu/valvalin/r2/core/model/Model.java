package eu.valvalin.r2.core.model;

import com.ibatis.sqlmap.client.SqlMapClient;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Date;

/**
 * Abstract application model class, it can be the reference to table in database or abstract model.
 *
 */
public abstract class Model implements IModel {
    
    /** Property id name. */
    public static final String ID = "id";
    
    /** Property createdAt name. */
    public static final String CREATED_AT = "createdAt";
    
    /** Property modifiedAt name. */
    public static final String MODIFIED_AT = "modifiedAt";
    
    /** Property selectedAt name. */
    public static final String SELECTED_AT = "selectedAt";

    /** Iibatis configuration for all models. */
    protected static SqlMapClient sqlMapClient = null;
    
    /** Record identifier.*/
    protected int id = 0;
    
    /** The date when record has added to the database. */
    protected Date createdAt = new Date();
    
    /** The date of last update. */
    protected Date modifiedAt = new Date();
    
    /** The date when record has selected from the database. */
    protected Date selectedAt = new Date();
    
    /** Object state. */
    protected ModelAction modelAction = ModelAction.NONE;
    
    /**
     * Getter for iBatis SQLMap client.
     * @return sqlMapClient
     */
    public static synchronized SqlMapClient getSqlMapClient() {
        // One client is shared by every model class and starts as null, so setSqlMapClient must
        // run before any query method, or those calls fail with NullPointerException.
        return sqlMapClient;
    }

    /**
     * Setter for iBatis SQLMap client.
     * @param sqlMapClient 
     */
    public static synchronized void setSqlMapClient(SqlMapClient sqlMapClient) {
        Model.sqlMapClient = sqlMapClient;
    }

    /**
     * Return record id.
     * @return id
     */
    public int getId() {
        return id;
    }

    /**
     * Set record id.
     * @param id the id to set
     */
    public void setId(int id) {
        int old = this.id;
        this.id = id;
        // The ints are boxed, and PropertyChangeSupport sends no event when the old and new values
        // are equal and non-null, so setting the same id again notifies no one.
        this.firePropertyChange(ID, old, this.id);
    }

    /**
     * @return the createdAt
     */
    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * @param createdAt the createdAt to set
     */
    public void setCreatedAt(Date createdAt) {
        Date old = this.createdAt;
        this.createdAt = createdAt;
        this.firePropertyChange(CREATED_AT, old, this.createdAt);
    }

    /**
     * @return the modifiedAt
     */
    public Date getModifiedAt() {
        return modifiedAt;
    }

    /**
     * @param modifiedAt the modifiedAt to set
     */
    public void setModifiedAt(Date modifiedAt) {
        Date old = this.modifiedAt;
        this.modifiedAt = modifiedAt;
        this.firePropertyChange(MODIFIED_AT, old, this.modifiedAt);
    }

    /**
     * Get selectedAt property.
     * @return the selectedAt
     */
    public Date getSelectedAt() {
        return selectedAt;
    }

    /**
     * Set selectedAt property.
     * @param selectedAt the selectedAt to set
     */
    public void setSelectedAt(Date selectedAt) {
        Date old = this.selectedAt;
        this.selectedAt = selectedAt;
        this.firePropertyChange(SELECTED_AT, old, this.selectedAt);
    }

    /**
     * Get model action.
     * @return the modelAction
     */    
    public ModelAction getModelAction() {
        return modelAction;
    }

    /**
     * Set modal action.
     * @param modelAction the modelAction to set
     */
    public void setModelAction(ModelAction modelAction) {
        // Unlike the other setters, this one sends no property change event, so listeners never
        // see action changes.
        this.modelAction = modelAction;
    }
        
    /** The property change support. */
    protected PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Method adds listener to property change support.
     * @param l the listener
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(l);
    }
    
    /**
     * Method adds listeners to property change support.
     * @param ls the listeners
     */
    public void addPropertyChangeListeners(PropertyChangeListener[] ls) {
        // A null array throws NullPointerException; each element is added as it comes, so
        // duplicates become duplicate registrations.
        for (PropertyChangeListener pcl: ls) {
            propertyChangeSupport.addPropertyChangeListener(pcl);
        }
    }
    
    /**
     * Method removes listener to property change support.
     * @param l the listener
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }
    
    /**
     * Method removes all listeners from property change support.
     */
    public void removeAllPropertyChangeListeners() {
        // Iterates over an array copy of the listeners, so removing them inside the loop is
        // allowed.
        PropertyChangeListener[]listeners = propertyChangeSupport.getPropertyChangeListeners();
        for (PropertyChangeListener l : listeners) {
            propertyChangeSupport.removePropertyChangeListener(l);
        }
    }
    
    /**
     * Method fires property change event.
     * @param propertyName property name
     * @param oldValue the old value of property
     * @param newValue the new value of property
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // No event is sent when oldValue and newValue are equal and non-null; two nulls still
        // fire.
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
    
    /**
     * Method fires indexed property change event.
     * @param propertyName property name
     * @param index the index of property
     * @param oldValue the old value of property
     * @param newValue the new value of property
     */
    protected void fireIndexedPropertyChange(String propertyName, int index, Object oldValue, Object newValue) {
        // Listeners receive an IndexedPropertyChangeEvent carrying the index; equal non-null
        // values are not fired here either.
        propertyChangeSupport.fireIndexedPropertyChange(propertyName, index, oldValue, newValue);
    }
    
    /**
     * Delete record from database.
     * @throws ModelException 
     */
    public void delete() throws ModelException {}
    
    /**
     * Two models are equal only when they have the same runtime class and the same positive id. An
     * id of 0 marks an unsaved record, so it falls back to identity comparison.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Model)) {
            return false;
        }
        Model m = (Model) obj;
        if (this.getClass().getName().equals(m.getClass().getName())
                && this.getId() > 0 && this.getId() == m.getId()) {
            return true;
        } else {
            return super.equals(obj);
        }
    }
    
    /**
     * Hash code consistent with equals: saved records hash by class and id, unsaved ones by identity.
     */
    @Override
    public int hashCode() {
        if (this.getId() > 0) {
            return 31 * this.getClass().getName().hashCode() + this.getId();
        }
        return super.hashCode();
    }
    
    /**
     * Method returns true if the given string is null or empty.
     * @param value String value.
     * @return true or false
     */
    public boolean isEmpty(String value) {
        // Treats null and "" alike; whitespace-only strings are not empty.
        return value == null || value.isEmpty();
    }
}
