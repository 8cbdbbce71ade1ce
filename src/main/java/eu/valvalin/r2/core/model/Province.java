/*
 * Represents a named province row kept through the iBATIS SqlMapClient that Model provides, with
 * static lookup and creation next to instance update and delete. Each database call catches
 * SQLException and first asks ModelException.create for a translation. When that returns null, the
 * code picks a message key by searching the driver message for constraint names. obtain joins
 * selectByName and insert so free text becomes a stored province, and the array delete runs each
 * element's delete inside one transaction.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Province extends Model {
    
    public static final String NAME = "name";
    
    private static Log log = LogFactory.getLog(Province.class);
    
    private String name = null;

    public String getName() {
        return name;
    }

    /**
     * Keeps the previous value so firePropertyChange receives both old and new name under the NAME
     * key.
     */
    public void setName(String value) {
        String old = this.name;
        this.name = value;
        firePropertyChange(NAME, old, this.name);
    }
    
    
    /**
     * Returns the row mapped by Province.selectByName, or null when queryForObject finds none; SQL
     * failures become a ModelException, defaulting to UNKNOWN_MSG.
     */
    public static Province selectByName(String name) throws ModelException {
        
        Province result=null;
        
        try { 
            result=(Province)getSqlMapClient().queryForObject("Province.selectByName", name);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }                
            throw me;
        }
        
        return result;
        
    }
    
    /**
     * A Province is returned unchanged. Otherwise toString is trimmed, looked up by name and
     * inserted when absent, so " North " resolves to the row named North or creates it. Null, or
     * text that is empty after trimming, gives null without touching the database.
     */
    public static Province obtain(Object obj)throws ModelException {
        
        if (obj instanceof Province) {
            return (Province)obj;
        }
        
        String str=null;
        
        // The null check comes first so toString is never called on null, and the assignment keeps
        // the trimmed text for the lookup.
        if (obj != null && !(str = obj.toString().trim()).isEmpty()) {                        
            Province result=selectByName(str);
            if (result == null) {
                result=insert(str);                
            }            
            return result;
        }
        
        return null;
        
    }
    
    public static List<Province> selectAll() throws ModelException {
        
        try {             
            return getSqlMapClient().queryForList("Province.selectAll");        
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("SELECT_MSG", ex);
            }  
            throw me;
        }
    }
    
    /**
     * The result is built locally from the name and the id returned by SqlMapClient.insert, cast
     * to Integer, so no timestamps are filled in.
     */
    public static Province insert(String name) throws ModelException {        
        
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(NAME, name);             
        
        try {             
            int id = (Integer)getSqlMapClient().insert("Province.insert", params);        
            
            Province result = new Province();
            result.setName(name);
            result.setId(id);
            
            return result;
            
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {                
                // A not-null violation maps to REQUIRED_FIELDS_MSG and a message naming
                // province_name_un maps to PROVINCE_NAME_IS_NOT_UNIQUE_MSG; anything else keeps
                // the cause under UNKNOWN_MSG.
                if (ex.getMessage().contains("null value in column")) {
                    me = new ModelException("REQUIRED_FIELDS_MSG");
                } else if (ex.getMessage().contains("province_name_un")) {
                    me = new ModelException("PROVINCE_NAME_IS_NOT_UNIQUE_MSG");                
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }                
            }                
            throw me;
        }
        
    }
    
    /**
     * The in-memory name changes only after the update statement returns, so a failed update
     * leaves the object as it was.
     */
    public void update(String name) throws ModelException {        
        
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(NAME, name);             
        params.put("id", getId());                   
        
        try {             
            getSqlMapClient().update("Province.update", params);                    
            setName(name);
            
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                if (ex.getMessage().contains("null value in column")) {
                    me = new ModelException("REQUIRED_FIELDS_MSG");
                } else if (ex.getMessage().contains("province_name_un")) {
                    me = new ModelException("PROVINCE_NAME_IS_NOT_UNIQUE_MSG");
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
            getSqlMapClient().delete("Province.delete", getId());
        } catch (SQLException ex) {
            
            ModelException me = ModelException.create(ex);
            
            if (me == null) {
                // A message naming one of these foreign keys means another table still points at
                // this province, reported as PROVINCE_IN_USE_MSG.
                if (ex.getMessage().contains("person_province_fk") ||
                        ex.getMessage().contains("person_cprovince_fk") ||
                        ex.getMessage().contains("person_province_fk") ||
                        ex.getMessage().contains("plenipotentiary_province_fk") ||
                        ex.getMessage().contains("participant_province_fk") ||
                        ex.getMessage().contains("institution_province_fk") ||
                        ex.getMessage().contains("employee_province_fk")
                   ) {                    
                    me = new ModelException("PROVINCE_IN_USE_MSG");
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }                
            }                 
            
            throw me;
        }
        
    }
    
    /**
     * When any element's delete throws ModelException, commitTransaction is skipped, and
     * endTransaction in the finally block closes the transaction without a commit, which iBATIS
     * treats as a rollback.
     */
    public static void delete(Province[] provinces) throws ModelException {        
       
        try {
            
            getSqlMapClient().startTransaction();
            if (log.isDebugEnabled()) log.debug("Start transaction");
            
            for(Province p : provinces) {
                p.delete();
            }
            
            getSqlMapClient().commitTransaction();
            if (log.isDebugEnabled()) log.debug("Commit transaction");
            
        } catch (SQLException ex) {
            
            // Only startTransaction and commitTransaction throw SQLException here, because each
            // element's delete converts its own failures.
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            
            throw me;
            
        } finally {
            
            // Errors from ending the transaction are ignored, so they cannot replace an exception
            // already leaving the try block.
            try {
                getSqlMapClient().endTransaction();
                if (log.isDebugEnabled()) log.debug("End transaction");
            } catch (SQLException e) {}
            
        }
        
    }
    
    @Override
    public String toString() {
        return name;        
    }
    
    @Override
    public boolean equals(Object obj) {
        
        if (!(obj instanceof Province)) {
            return false;
        }
        
        Province other=(Province)obj;
        
        // Two objects with the same positive id are equal even if their names differ; objects
        // whose id is not positive fall through to Model's comparison.
        if (getId() > 0 && getId() == other.getId()) {
            return true;
        }
        
        return super.equals(obj);
    }
    
    
   
}
