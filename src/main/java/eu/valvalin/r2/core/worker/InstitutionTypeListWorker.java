/*
 * Loads all InstitutionType records through InstitutionType.selectAll on a SwingWorker background
 * thread, away from the Swing event thread.
 */
package eu.valvalin.r2.core.worker;

import eu.valvalin.r2.core.model.InstitutionType;

import java.util.List;

import javax.swing.SwingWorker;

public class InstitutionTypeListWorker
        extends
            SwingWorker<List<InstitutionType>, Void>
{

    @Override
    protected List<InstitutionType> doInBackground() throws Exception 
    {
        return InstitutionType.selectAll();
    }

}
