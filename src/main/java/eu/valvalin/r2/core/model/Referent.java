/*
 * Links one employee to one case as a referent, stored through the SqlMapClient that Model
 * provides. Rows are read per case with selectByCaseId and created with the static insert, which
 * fills the new object from the id and timestamps the statement returns. They are removed with the
 * instance delete. toString, and equals when given an Employee, defer to the linked employee, so a
 * referent shows as that employee and list.contains(referent) can match an employee in a list of
 * employees.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Referent extends Model {
    
    public static final String EMPLOYEE_ID = "employeeId";
    public static final String EMPLOYEE = "employee";
    public static final String CASE_ID = "caseId";    
    public static final String CAZE = "caze";
    
    
    private int employeeId = 0;
    private Employee employee = null;
    private int caseId = 0;    
    private Case caze = null;
    
    
    public int getEmployeeId() {
        return employeeId;
    }

    
    public void setEmployeeId(int employeeId) {
        int old = this.employeeId;
        this.employeeId = employeeId;
        firePropertyChange(EMPLOYEE_ID, old, this.employeeId);
    }
    
    public Employee getEmployee() {
        return employee;
    }

    
    public void setEmployee(Employee employee) {
        Employee old = this.employee;
        this.employee = employee;
        firePropertyChange(EMPLOYEE, old, this.employee);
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
    
    
    
    /**
     * Returns the list mapped by Referent.selectByCaseId for the given case id; SQL failures
     * become ModelException with UNKNOWN_MSG when create gives none.
     */
    public static List<Referent> selectByCaseId(int caseId) throws ModelException {
        
        try { 
            List<Referent> result=getSqlMapClient().queryForList("Referent.selectByCaseId", caseId);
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
     * A null case or employee is sent as id 0. The result keeps the passed Case and Employee
     * objects, while its caseId and employeeId stay at 0.
     */
    public static Referent insert(Case caze, Employee employee) throws ModelException {        
        
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(EMPLOYEE_ID, employee == null ? 0 : employee.getId());             
        params.put(CASE_ID, caze == null ? 0 : caze.getId());             
        
        try {             
            Map result=(Map)getSqlMapClient().queryForObject("Referent.insert", params);
            
            Referent r=new Referent();
            r.setId((Integer)result.get("id"));
            r.setCreatedAt((Date)result.get("createdAt"));
            r.setModifiedAt((Date)result.get("modifiedAt"));          
            r.setCaze(caze);
            r.setEmployee(employee);
            
            return r;
        } catch (SQLException ex) {
            ModelException me  = ModelException.create(ex);
            if (me  == null) {
                me = new ModelException("UNKNOWN_MSG", ex);           
            }
            throw me;
        }
        
    }
    
    
    @Override
    public void delete() throws ModelException {                   
        
        try {            
            getSqlMapClient().delete("Referent.delete", getId());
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
        // Needs an employee to be set, since the text is the employee's own toString.
        return getEmployee().toString();
    }
    
    @Override
    public boolean equals(Object obj) {
        
        // Comparing with an Employee checks only the linked employee, so a referent equals that
        // employee; the reverse call depends on Employee.equals.
        if (obj instanceof Employee && getEmployee() != null) {
            return getEmployee().equals(obj);
        } 
        
        if (!(obj instanceof Referent)) {
            return false;
        }
        
        Referent other=(Referent)obj;
                
        // Otherwise two referents match on a shared positive id, falling back to Model's equals.
        if (getId() > 0 && getId() ==  other.getId()) {
            return true;
        }
        
        return super.equals(obj);
    }
    
    
    
}
