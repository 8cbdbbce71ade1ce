/*
 * Queries employees matching a filter on a SwingWorker background thread, passing the stored
 * filter values to Employee.selectByFilter.
 */
package eu.valvalin.r2.core.worker;

import eu.valvalin.r2.core.model.Employee;

import java.util.List;

import javax.swing.SwingWorker;

/**
 * SwingWorker Implementation to query Employees by filter
 * 
 */
public class EmployeeListWorker extends SwingWorker<List<Employee>, Void>
{
    private String what = null;
    private String by = null;
    private boolean blocked = false;
    
    /**
     * With this constructor, what and by stay null and blocked stays false when selectByFilter is
     * called.
     */
    public EmployeeListWorker()
    {
    }
    
    public EmployeeListWorker(String what, String by, boolean blocked)
    {
        this.what = what;
        this.by = by;
        this.blocked = blocked;
    }
    
    @Override
    protected List<Employee> doInBackground() throws Exception 
    {
        // Any exception from selectByFilter is rethrown by SwingWorker.get.
        return Employee.selectByFilter(what, by, blocked);
    }
}
