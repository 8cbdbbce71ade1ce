/*
 * Keeps an employee's fields as bound properties and maps them to SQL map statements for login,
 * listing, insert, update, password change and delete. Every write starts a transaction, commits
 * after its last statement and ends the transaction in finally; with the server auth type the
 * statement that creates, alters or drops the matching database login runs inside that same
 * transaction before the commit. The object's own fields change only after the commit, through
 * set, so listeners see only stored values. SQL errors become ModelException keys through error,
 * which first asks ModelException.create and then matches known message text. Settings and
 * bookmarks are filled only by selectForLogin and later kept in step by storeSettings and the
 * bookmark methods.
 */
package eu.valvalin.r2.core.model;

import com.twmacinta.util.MD5;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;

/**
 * A user of the application. Privileges come from the role; the employee with login "root" holds
 * them all. Passwords are kept as MD5 hex. With authentication type "server" every employee also
 * has a PostgreSQL login named &lt;database&gt;_&lt;login&gt;, which is created, changed and
 * dropped together with the row.
 */
public class Employee extends Model {

    /**
     * A login compared by isRoot and validate; that employee gets every privilege and may have no
     * role.
     */
    public static final String ROOT = "root";
    /**
     * Value of the authType argument that makes the write methods also manage the database login.
     */
    public static final String AUTH_SERVER = "server";
    /**
     * Property names, also used as keys in the parameter maps built by params and selectForLogin,
     * so a rename changes what the mapped statements receive.
     */
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
    public static final String NAME = "name";
    public static final String TITLE = "title";
    public static final String POSITION = "position";
    public static final String LOGIN = "login";
    public static final String ROLE = "role";
    public static final String STREET = "street";
    public static final String NUMBER = "number";
    public static final String APT = "apt";
    public static final String ZIP = "zip";
    public static final String CITY = "city";
    public static final String PROVINCE = "province";
    public static final String COUNTRY = "country";
    public static final String PHONE = "phone";
    public static final String MOBILE = "mobile";
    public static final String EMAIL = "email";
    public static final String BLOCKED = "blocked";

    private String firstName = null;
    private String lastName = null;
    /** "firstName lastName", kept up to date by both setters. */
    private String name = "";
    private String title = null;
    private String position = null;
    private String login = null;
    private Role role = null;
    private String street = null;
    private String number = null;
    private String apt = null;
    private String zip = null;
    private String city = null;
    private Province province = null;
    private Country country = null;
    private String phone = null;
    private String mobile = null;
    private String email = null;
    private boolean blocked = false;
    /** Global settings followed by the employee's own; loaded at login. */
    private List<Setting> settings = null;
    /** Loaded at login. */
    private List<Bookmark> bookmarks = null;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        String old = this.firstName;
        this.firstName = firstName;
        firePropertyChange(FIRST_NAME, old, this.firstName);
        // Runs after the first-name event, so listeners see FIRST_NAME before the derived NAME
        // change.
        updateName();
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        String old = this.lastName;
        this.lastName = lastName;
        firePropertyChange(LAST_NAME, old, this.lastName);
        // Same order as in setFirstName: LAST_NAME fires, then NAME.
        updateName();
    }

    public String getName() {
        return name;
    }

    private void updateName() {
        String old = this.name;
        // Null parts count as empty and the result is trimmed: "Ann" and null give "Ann", two
        // nulls give "", never null.
        this.name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        firePropertyChange(NAME, old, this.name);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        String old = this.title;
        this.title = title;
        firePropertyChange(TITLE, old, this.title);
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        String old = this.position;
        this.position = position;
        firePropertyChange(POSITION, old, this.position);
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        String old = this.login;
        this.login = login;
        firePropertyChange(LOGIN, old, this.login);
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        Role old = this.role;
        this.role = role;
        firePropertyChange(ROLE, old, this.role);
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        String old = this.street;
        this.street = street;
        firePropertyChange(STREET, old, this.street);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        String old = this.number;
        this.number = number;
        firePropertyChange(NUMBER, old, this.number);
    }

    public String getApt() {
        return apt;
    }

    public void setApt(String apt) {
        String old = this.apt;
        this.apt = apt;
        firePropertyChange(APT, old, this.apt);
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        String old = this.zip;
        this.zip = zip;
        firePropertyChange(ZIP, old, this.zip);
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        String old = this.city;
        this.city = city;
        firePropertyChange(CITY, old, this.city);
    }

    public Province getProvince() {
        return province;
    }

    public void setProvince(Province province) {
        Province old = this.province;
        this.province = province;
        firePropertyChange(PROVINCE, old, this.province);
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        Country old = this.country;
        this.country = country;
        firePropertyChange(COUNTRY, old, this.country);
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        String old = this.phone;
        this.phone = phone;
        firePropertyChange(PHONE, old, this.phone);
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        String old = this.mobile;
        this.mobile = mobile;
        firePropertyChange(MOBILE, old, this.mobile);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        String old = this.email;
        this.email = email;
        firePropertyChange(EMAIL, old, this.email);
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        boolean old = this.blocked;
        this.blocked = blocked;
        firePropertyChange(BLOCKED, old, this.blocked);
    }

    public boolean isRoot() {
        // A null login is never root.
        return ROOT.equals(login);
    }

    public boolean hasPrivilege(Privilege privilege) {
        // Root passes without a role; anyone else needs a role that grants the privilege.
        return isRoot() || (role != null && role.hasPrivilege(privilege));
    }

    /**
     * The settings loaded at login as name/value pairs, an own setting replacing a global one of
     * the same name. Null when none were loaded.
     */
    public Properties getProperties() {
        // Null means no settings were loaded, which differs from an empty Properties for an
        // employee without settings.
        if (settings == null) {
            return null;
        }
        Properties properties = new Properties();
        for (Setting s : settings) {
            // Properties rejects null values, so settings without a value are left out.
            if (s.getValue() != null) {
                // Entries later in the list overwrite earlier ones of the same name, which is how
                // an own setting replaces a global one.
                properties.setProperty(s.getName(), s.getValue());
            }
        }
        return properties;
    }

    /** The setting of that name loaded at login, the employee's own before the global one. */
    public Setting getSetting(String name) {
        Setting result = null;
        if (settings != null) {
            for (Setting s : settings) {
                // No break: the last match wins, so with a global "x" followed by an own "x" the
                // own one is returned.
                if (s.getName().equals(name)) {
                    result = s;
                }
            }
        }
        return result;
    }

    /**
     * Stores the settings as the employee's own, or as global defaults, then reloads them.
     */
    public void storeSettings(Map<String, String> settings, boolean defaults) throws ModelException {
        // A null owner makes saveFromMap store the values as global defaults.
        Setting.saveFromMap(settings, defaults ? null : this);
        try {
            // The whole list is reloaded, global entries included, so getSetting and getProperties
            // at once reflect what was stored.
            this.settings = selectSettings();
        } catch (SQLException ex) {
            throw error(ex);
        }
    }

    private List<Setting> selectSettings() throws SQLException {
        // Parameters for the by-name setting statement: an empty name with non-strict matching,
        // this employee's id, and global settings included alongside the own ones.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("name", "");
        params.put("strict", false);
        params.put("employeeId", getId());
        params.put("global", true);
        return getSqlMapClient().queryForList("Setting.selectByName", params);
    }

    public List<Bookmark> getBookmarks() {
        return bookmarks;
    }

    public Bookmark addBookmark(Model model) throws ModelException {
        // The row is inserted first; if that throws, the in-memory list stays unchanged.
        Bookmark bookmark = Bookmark.insert(this, model);
        if (bookmarks == null) {
            // Created on demand for an employee not loaded through selectForLogin.
            bookmarks = new ArrayList<Bookmark>();
        }
        bookmarks.add(bookmark);
        return bookmark;
    }

    public Bookmark removeBookmark(Bookmark bookmark) throws ModelException {
        // Deleted in the database first, so a failed delete leaves the bookmark in the list.
        bookmark.delete();
        if (bookmarks != null) {
            bookmarks.remove(bookmark);
        }
        return bookmark;
    }

    public List<Integer> getAccessibleCaseIds() throws ModelException {
        try {
            // The employee id is the statement's only parameter.
            return getSqlMapClient().queryForList("Employee.selectAccessibleCaseIds", getId());
        } catch (SQLException ex) {
            throw error(ex);
        }
    }

    /**
     * The employee with this login and password, with settings and bookmarks, or null when the
     * login is refused. db is the database name: a connection made as the employee's own server
     * login (db_login) has already proved the password.
     */
    public static Employee selectForLogin(String login, String password, String db) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(LOGIN, login);
        // Only the hash is sent, compared by the statement with the stored hash.
        params.put("password", hash(password));
        params.put("db", db);
        try {
            Employee employee = (Employee) getSqlMapClient().queryForObject("Employee.selectForLogin", params);
            if (employee != null) {
                // Settings and bookmarks are loaded only for a found employee; a refused login
                // returns null without further queries.
                employee.settings = employee.selectSettings();
                employee.bookmarks = Bookmark.selectByEmployee(employee);
            }
            return employee;
        } catch (SQLException ex) {
            throw error(ex);
        }
    }

    /** Employees who are not blocked. */
    public static List<Employee> selectAll() throws ModelException {
        // Convenience form that leaves blocked employees out.
        return selectAll(false);
    }

    /** All employees, the blocked ones only when asked for. */
    public static List<Employee> selectAll(boolean blocked) throws ModelException {
        try {
            // The boolean itself is the statement's single parameter.
            return getSqlMapClient().queryForList("Employee.selectAll", blocked);
        } catch (SQLException ex) {
            throw error(ex);
        }
    }

    /**
     * Employees whose field "by" (name, login, title or position) contains "what", the blocked
     * ones only when asked for.
     */
    public static List<Employee> selectByFilter(String what, String by, boolean blocked) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("what", what);
        params.put("by", by);
        params.put(BLOCKED, blocked);
        try {
            return getSqlMapClient().queryForList("Employee.selectByFilter", params);
        } catch (SQLException ex) {
            throw error(ex);
        }
    }

    /**
     * Employees the supervisor may give work to, limited to those working on the case when one
     * is given. A null supervisor means no limit.
     */
    public static List<Employee> selectBySupervisor(Employee supervisor, Case caze) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        // A null supervisor or case becomes a null id, which the statement reads as no limit.
        params.put("supervisorId", supervisor == null ? null : supervisor.getId());
        params.put("caseId", caze == null ? null : caze.getId());
        try {
            return getSqlMapClient().queryForList("Employee.selectBySupervisor", params);
        } catch (SQLException ex) {
            throw error(ex);
        }
    }

    public static List<Employee> selectPlenipotentiaries() throws ModelException {
        // No exclusions for this privilege.
        return selectByPrivilege(Privilege.CASE_PLENIPOTENTIARY, null);
    }

    public static List<Employee> selectLeaders() throws ModelException {
        return selectByPrivilege(Privilege.CASE_LEAD, null);
    }

    public static List<Employee> selectReferents(Vector<Integer> exclude) throws ModelException {
        return selectByPrivilege(Privilege.CASE_REFERENT, exclude);
    }

    /** Employees not blocked whose role has the privilege, except the excluded ids. */
    private static List<Employee> selectByPrivilege(Privilege privilege, List<Integer> exclude) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("privilege", privilege.getId());
        // An empty exclusion list is sent as null, so the statement has only one "exclude nothing"
        // case to handle.
        params.put("exclude", exclude == null || exclude.isEmpty() ? null : exclude);
        try {
            return getSqlMapClient().queryForList("Employee.selectByPrivilege", params);
        } catch (SQLException ex) {
            throw error(ex);
        }
    }

    public static Employee insert(String firstName, String lastName, String title, String position, String login,
            Role role, String password, String password2, String street, String number, String apt, String zip,
            String city, Object province, Object country, String phone, String mobile, String email, boolean blocked,
            String authType) throws ModelException {
        // Fields are checked before any database work, so invalid input never opens a transaction.
        validate(firstName, lastName, login, role);
        // A new employee must get a password; unlike update, empty is not allowed here.
        if (password == null || password.isEmpty()) {
            throw new ModelException(ModelException.EMPLOYEE_PASSWD_CANNOT_BE_EMPTY_MSG);
        }
        if (!password.equals(password2)) {
            throw new ModelException(ModelException.EMPLOYEE_PASSWD_ERROR_NOT_MATCH_MSG);
        }
        try {
            getSqlMapClient().startTransaction();
            // Province and country may be given as objects or other values; obtain resolves them
            // before their ids go into the parameters.
            Province provinceObj = Province.obtain(province);
            Country countryObj = Country.obtain(country);
            Map<String, Object> params = params(firstName, lastName, title, position, login, role, street, number, apt,
                    zip, city, provinceObj, countryObj, phone, mobile, email, blocked);
            // The row keeps only the hash; the plain password is used only for the server login
            // below.
            params.put("password", hash(password));
            // The insert statement returns a map with the generated id and both timestamps.
            Map result = (Map) getSqlMapClient().queryForObject("Employee.insert", params);
            if (AUTH_SERVER.equals(authType)) {
                // The same login is passed as old and new name, since the server login is being
                // created.
                getSqlMapClient().queryForObject("Employee.createLogin", loginParams(login, login, password));
            }
            getSqlMapClient().commitTransaction();
            // The object is built only after the commit, from the arguments and the values
            // returned by the insert.
            Employee employee = new Employee();
            employee.setId((Integer) result.get("id"));
            employee.setCreatedAt((Date) result.get("createdAt"));
            employee.setModifiedAt((Date) result.get("modifiedAt"));
            employee.set(firstName, lastName, title, position, login, role, street, number, apt, zip, city,
                    provinceObj, countryObj, phone, mobile, email, blocked);
            return employee;
        } catch (SQLException ex) {
            throw error(ex);
        } finally {
            // Runs on success and failure alike, so the transaction is always ended.
            endTransaction();
        }
    }

    /**
     * Both passwords empty keep the current password.
     */
    public void update(String firstName, String lastName, String title, String position, String login, Role role,
            String password, String password2, String street, String number, String apt, String zip, String city,
            Object province, Object country, String phone, String mobile, String email, boolean blocked,
            String authType) throws ModelException {
        validate(firstName, lastName, login, role);
        // A password counts as given when either field is filled: "a" with "" is a mismatch error,
        // while both null or empty keep the current password.
        boolean newPassword = (password != null && !password.isEmpty()) || (password2 != null && !password2.isEmpty());
        if (newPassword && !Objects.equals(password, password2)) {
            throw new ModelException(ModelException.EMPLOYEE_PASSWD_ERROR_NOT_MATCH_MSG);
        }
        try {
            getSqlMapClient().startTransaction();
            Province provinceObj = Province.obtain(province);
            Country countryObj = Country.obtain(country);
            Map<String, Object> params = params(firstName, lastName, title, position, login, role, street, number, apt,
                    zip, city, provinceObj, countryObj, phone, mobile, email, blocked);
            // Null tells the statement to keep the stored password.
            params.put("password", newPassword ? hash(password) : null);
            params.put(ID, getId());
            Date modifiedAt = (Date) getSqlMapClient().queryForObject("Employee.update", params);
            // getLogin still returns the old login here because set runs only after the commit;
            // the login is altered when the password or the name changes.
            if (AUTH_SERVER.equals(authType) && (newPassword || !login.equals(getLogin()))) {
                getSqlMapClient().queryForObject("Employee.alterLogin",
                        loginParams(getLogin(), login, newPassword ? password : null));
            }
            getSqlMapClient().commitTransaction();
            set(firstName, lastName, title, position, login, role, street, number, apt, zip, city, provinceObj,
                    countryObj, phone, mobile, email, blocked);
            setModifiedAt(modifiedAt);
        } catch (SQLException ex) {
            throw error(ex);
        } finally {
            endTransaction();
        }
    }

    /**
     * The employee's own password change; the current password must be given right.
     */
    public void updatePassword(String current, String password, String password2, String authType) throws ModelException {
        if (password == null || password.isEmpty()) {
            throw new ModelException(ModelException.EMPLOYEE_PASSWD_CANNOT_BE_EMPTY_MSG);
        }
        if (!password.equals(password2)) {
            // Uses a different message key than update for the same mismatch.
            throw new ModelException(ModelException.PASSWORD_REPETITION_MSG);
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(ID, getId());
        // The current password is hashed so the statement can match it against the stored hash in
        // the same update.
        params.put("current", hash(current));
        params.put("password", hash(password));
        try {
            getSqlMapClient().startTransaction();
            Date modifiedAt = (Date) getSqlMapClient().queryForObject("Employee.updatePassword", params);
            // No row is changed, and no date returned, when the current password does not match.
            if (modifiedAt == null) {
                // Thrown inside the try but not an SQLException, so it skips the catch; finally
                // still ends the transaction without a commit.
                throw new ModelException(ModelException.EMPLOYEE_PASSWD_IS_INCORRECT_MSG);
            }
            if (AUTH_SERVER.equals(authType)) {
                // The server login keeps its name and receives the new plain password.
                getSqlMapClient().queryForObject("Employee.alterLogin", loginParams(getLogin(), getLogin(), password));
            }
            getSqlMapClient().commitTransaction();
            setModifiedAt(modifiedAt);
        } catch (SQLException ex) {
            throw error(ex);
        } finally {
            endTransaction();
        }
    }

    public void delete(String authType) throws ModelException {
        try {
            getSqlMapClient().startTransaction();
            // The row is deleted before the server login is dropped, so a row still referenced
            // elsewhere fails first and the login stays.
            getSqlMapClient().delete("Employee.delete", getId());
            if (AUTH_SERVER.equals(authType)) {
                getSqlMapClient().queryForObject("Employee.dropLogin", loginParams(getLogin(), getLogin(), null));
            }
            getSqlMapClient().commitTransaction();
        } catch (SQLException ex) {
            // Rows of other tables still pointing at the employee keep it.
            if (String.valueOf(ex.getMessage()).contains("foreign key")) {
                throw new ModelException(ModelException.EMPLOYEE_IN_USE_MSG, ex);
            }
            // Other failures go through the usual translation.
            throw error(ex);
        } finally {
            endTransaction();
        }
    }

    private static void validate(String firstName, String lastName, String login, Role role) throws ModelException {
        // Root alone may be saved without a role.
        if (firstName == null || firstName.isEmpty() || lastName == null || lastName.isEmpty()
                || login == null || login.isEmpty() || (role == null && !ROOT.equals(login))) {
            throw new ModelException("REQUIRED_FIELDS_MSG");
        }
        // The login is also part of the server login name, so it must be a plain identifier.
        if (!login.matches("^[a-z0-9_]+$")) {
            // For example "j_doe" passes, while "J.Doe" fails on both the capital letters and the
            // dot.
            throw new ModelException(ModelException.EMPLOYEE_LOGIN_IS_INVALID_MSG);
        }
    }

    private static String hash(String password) {
        // The stored form is the hex text of the MD5 digest of the UTF-8 bytes.
        MD5 md5 = new MD5();
        md5.Update(password.getBytes(StandardCharsets.UTF_8));
        return md5.asHex();
    }

    private static Map<String, Object> params(String firstName, String lastName, String title, String position,
            String login, Role role, String street, String number, String apt, String zip, String city,
            Province province, Country country, String phone, String mobile, String email, boolean blocked) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(FIRST_NAME, firstName);
        params.put(LAST_NAME, lastName);
        params.put(TITLE, title);
        params.put(POSITION, position);
        params.put(LOGIN, login);
        // A missing role, allowed only for root, is sent as a null id.
        params.put("roleId", role == null ? null : role.getId());
        params.put(STREET, street);
        params.put(NUMBER, number);
        params.put(APT, apt);
        params.put(ZIP, zip);
        params.put(CITY, city);
        params.put("provinceId", province == null ? null : province.getId());
        params.put("countryId", country == null ? null : country.getId());
        params.put(PHONE, phone);
        params.put(MOBILE, mobile);
        params.put(EMAIL, email);
        params.put(BLOCKED, blocked);
        return params;
    }

    private void set(String firstName, String lastName, String title, String position, String login, Role role,
            String street, String number, String apt, String zip, String city, Province province, Country country,
            String phone, String mobile, String email, boolean blocked) {
        // Each of these two setters calls updateName, so NAME may fire twice during one set.
        setFirstName(firstName);
        setLastName(lastName);
        setTitle(title);
        setPosition(position);
        setLogin(login);
        setRole(role);
        setStreet(street);
        setNumber(number);
        setApt(apt);
        setZip(zip);
        setCity(city);
        setProvince(province);
        setCountry(country);
        setPhone(phone);
        setMobile(mobile);
        setEmail(email);
        setBlocked(blocked);
    }

    /** Parameters of the server login statements; a null password leaves it unchanged. */
    private static Map<String, Object> loginParams(String login, String newLogin, String password) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(LOGIN, login);
        params.put("newLogin", newLogin);
        params.put("password", password);
        return params;
    }

    private static ModelException error(SQLException ex) {
        ModelException me = ModelException.create(ex);
        if (me == null) {
            // A message naming this unique constraint means the login is already taken.
            if (String.valueOf(ex.getMessage()).contains("employee_login_un")) {
                me = new ModelException(ModelException.EMPLOYEE_LOGIN_IS_NOT_UNIQUE_MSG, ex);
            } else if (String.valueOf(ex.getMessage()).contains("null value in column")) {
                me = new ModelException("REQUIRED_FIELDS_MSG", ex);
            } else {
                // Generic key for any error left unmatched.
                me = new ModelException("UNKNOWN_MSG", ex);
            }
        }
        return me;
    }

    private static void endTransaction() {
        try {
            // Errors are swallowed so a failure while ending cannot replace an exception already
            // thrown from the caller's try block.
            getSqlMapClient().endTransaction();
        } catch (SQLException ex) {
            // Nothing to undo any more.
        }
    }

    @Override
    public String toString() {
        // Never null, since name starts as "" and updateName always yields a string.
        return getName();
    }
}
