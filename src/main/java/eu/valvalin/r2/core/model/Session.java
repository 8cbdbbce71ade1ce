/*
 * Opens a login session. It builds an iBATIS client from a bundled config, installs it as the
 * shared client in Model, checks the login and an optional limit on live sessions, then inserts
 * the session row and starts a timer that refreshes it each minute. close cancels the timer,
 * records the end time and clears the shared client. start, refresh and close are synchronized on
 * the session, so a timer refresh cannot overlap a close.
 */
package eu.valvalin.r2.core.model;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;

import eu.valvalin.r2.core.ApplicationException;
import eu.valvalin.r2.core.model.exception.ModelException;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class Session extends Model {

    /**
     * Refresh interval in milliseconds: 60 * 1000 is one minute.
     */
    public static final long PERIOD = 60*1000L;
    public static final String EMPLOYEE_ID = "employeeId";
    public static final String EMPLOYEE = "employee";
    public static final String ENDED_AT = "endedAt";
    public static final String STATE = "state";
    public static final String LICENSE = "license";
    public static enum SessionState {
        OPENED, CLOSED, INTERRUPTED
    };
    private int employeeId = 0;
    private Employee employee = null;
    private Date endedAt = null;
    private Timer timer = null;
    private String license = null;
    private SessionState state = SessionState.OPENED;

    public int getEmployeeId() {
        // The attached Employee's id wins over the stored employeeId field.
        if (employee != null) return employee.getId();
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

    public Date getEndedAt() {
        return endedAt;
    }

    public void setEndedAt(Date endedAt) {
        Date old = this.endedAt;
        this.endedAt = endedAt;
        firePropertyChange(ENDED_AT, old, this.endedAt);
    }

    public SessionState getState() {
        return state;
    }

    public void setState(SessionState state) {
        SessionState old = this.state;
        this.state = state;
        firePropertyChange(STATE, old, this.state);
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        String old = this.license;
        this.license = license;
        firePropertyChange(LICENSE, old, license);
    }

    /**
     * Private, so sessions are created only through open, which also starts the timer.
     */
    private Session() {

    }

    public static Session open(String login, String password, String host, String db, String license, int limit, Properties parameters) throws ApplicationException, SQLException {
        Properties properties = new Properties();
        // With auth.type "db", fixed credentials from auth.user and auth.password are used.
        // Otherwise, and by default, each login maps to a database user named db + "_" + login: db
        // "sales" and login "u1" give "sales_u1" with the user's own password.
        if (parameters.getProperty("auth.type", "server").equals("db")) {
            properties.setProperty("db.user", parameters.getProperty("auth.user"));
            properties.setProperty("db.password", parameters.getProperty("auth.password"));
        } else {
            properties.setProperty("db.user", db + "_" + login);
            properties.setProperty("db.password", password);
        }
        properties.setProperty("db.host", host);
        properties.setProperty("db.name", db);
        // Only db.ssl set to exactly "true" selects the SSL config; anything else uses the plain
        // one.
        String sqlMapConfigFileName = parameters.getProperty("db.ssl", "false").equals("true") ? "eu/valvalin/r2/SqlMapConfigSsl.xml" : "eu/valvalin/r2/SqlMapConfig.xml";
        try {
            Reader reader = Resources.getResourceAsReader(sqlMapConfigFileName);
            SqlMapClient sqlMap;
            try {
                // The reader is closed in finally, even when building the client fails.
                sqlMap = SqlMapClientBuilder.buildSqlMapClient(reader, properties);
            } finally {
                reader.close();
            }
            // The client is installed before the queries below, which all run through the shared
            // client.
            Model.setSqlMapClient(sqlMap);
            Employee employee = Employee.selectForLogin(login, password, db);
            if (employee == null) {
                throw new ApplicationException("ACCESS_DENIED_MSG");
            }
            // A limit of 0 or less disables the check. With limit 5 and 5 live sessions, the count
            // meets the limit and the login is refused.
            if (limit > 0) { // Limit detected
                int count = (Integer) getSqlMapClient().queryForObject("Session.countLive");
                if (count >= limit) {
                    throw new ApplicationException("SESSION_LIMIT_MSG");
                }
            }
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put(EMPLOYEE_ID, employee.getId());
            params.put(LICENSE, license);
            // The insert statement returns one row map with the generated id and both timestamps.
            Map result = (Map) getSqlMapClient().queryForObject("Session.insert", params);
            Session session = new Session();
            session.setId((Integer) result.get("id"));
            session.setCreatedAt((Date) result.get("createdAt"));
            session.setModifiedAt((Date) result.get("modifiedAt"));
            session.setEmployee(employee);
            session.setLicense(license);
            session.start();
            return session;
        } catch (IOException ex) {
            throw new ApplicationException("UNKNOWN_MSG", ex);
        }
    }

    private synchronized void start() {
        setState(SessionState.OPENED);
        // The timer thread is named after the session id.
        timer = new Timer(String.valueOf(getId()));
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                try {
                    refresh();
                } catch (Exception ex) {
                    System.err.println(ex.getMessage());
                }
            }
        };
        // The first refresh runs at once, then every PERIOD. The task catches all exceptions and
        // prints them, because an exception escaping a TimerTask cancels the whole
        // java.util.Timer.
        timer.schedule(task, new Date(), PERIOD);
    }

    private synchronized void refresh() throws ApplicationException {
        try {
            // The refresh statement returns the new modification time for this session's row.
            Date refreshedAt = (Date) getSqlMapClient().queryForObject("Session.refresh", getId());
            setModifiedAt(refreshedAt);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    public synchronized void close() throws ApplicationException {
        try {
            // The timer is cancelled first so no refresh follows the close. Because open always
            // calls start, timer is set by the time a session can be closed.
            timer.cancel();
            Date closedAt = (Date) getSqlMapClient().queryForObject("Session.close", getId());
            setModifiedAt(closedAt);
            setEndedAt(closedAt);
            // The shared client is cleared only after the close statement succeeds. On an SQL
            // error it stays installed.
            Model.setSqlMapClient(null);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }
}
