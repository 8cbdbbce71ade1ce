/*
 * Loads all Role records through Role.selectAll on a SwingWorker background thread, keeping the
 * event thread free.
 */
package eu.valvalin.r2.core.worker;

import eu.valvalin.r2.core.model.Role;

import java.util.List;

import javax.swing.SwingWorker;

/**
 * SwingWorker Implementation to query all Roles
 * 
 */
public class RoleListWorker extends SwingWorker<List<Role>, Void>
{

    @Override
    protected List<Role> doInBackground() throws Exception 
    {
        return Role.selectAll();
    }
}
