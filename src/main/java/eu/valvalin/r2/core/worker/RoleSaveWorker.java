package eu.valvalin.r2.core.worker;

import eu.valvalin.r2.core.model.Role;

import javax.swing.SwingWorker;

/**
 * SwingWorker for a role; currently returns the given role unchanged
 * 
 */
public class RoleSaveWorker extends SwingWorker<Role, Void> 
{
    private Role role = null;
    public RoleSaveWorker(Role role)
    {
        this.role = role;
    }

    @Override
    protected Role doInBackground() throws Exception 
    {
        // Throws NullPointerException here if the worker was built with a null role.
        if(role.getId() > 0)
        {
        }
        
        return role;
    }

}
