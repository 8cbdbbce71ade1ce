/*
 * Closes the Session held by the Main singleton on a SwingWorker background thread, away from the
 * event thread.
 */
package eu.valvalin.r2.core.worker;

import eu.valvalin.r2.Main;

import javax.swing.SwingWorker;

public class LogoutWorker
        extends
            SwingWorker<Void, Void>
{

    @Override
    protected Void doInBackground() throws Exception 
    {
        Main.getInstance().getSession().close();
        return null;
    }

}
