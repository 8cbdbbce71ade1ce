/*
 * Holds an application login, database credentials, host and database name for a background login
 * task. The worker publishes String progress values and has a Session result.
 */
package eu.valvalin.r2.core.worker;

import eu.valvalin.r2.core.model.Session;

import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SwingWorker holding the login and database credentials of a user;
 * currently yields no session
 */
public class LoginWorker
        extends
            SwingWorker<Session, String>
{
    private String login = null;
    private String password = null;
    private String dbUser = null;
    private String dbPassword = null;
    private String host = null;
    private String db = null;
    private static final Log log = LogFactory.getLog(LoginWorker.class);
    
    /**
     * All six values are stored exactly as given, with no null or empty checks.
     */
    public LoginWorker(
            String login, 
            String password, 
            String dbUser,
            String dbPassword,
            String host,
            String db
            )
    {
        this.login = login;
        this.password = password;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
        this.host = host;
        this.db = db;
    }

    
    @Override
    protected Session doInBackground() throws Exception 
    {
        // Code that reads the result through get or done receives null and must handle the missing
        // Session.
        return null;
    }



}
