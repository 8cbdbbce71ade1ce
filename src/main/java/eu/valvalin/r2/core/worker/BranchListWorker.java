/*
 * Loads every Branch through Branch.selectAll on a SwingWorker background thread, keeping the
 * Swing event thread responsive.
 */
package eu.valvalin.r2.core.worker;

import eu.valvalin.r2.core.model.Branch;

import java.util.List;

import javax.swing.SwingWorker;

public class BranchListWorker
        extends
            SwingWorker<List<Branch>, Void>
{

    @Override
    protected List<Branch> doInBackground() throws Exception 
    {
        return Branch.selectAll();
    }

}
