/*
 * Covers logging in and out, refused logins, record locks, roles and employees, changing one's own
 * password and saved settings, each against a database reinstalled before every test. Rows are
 * seeded with raw SQL through sql(), logins go through open() with the properties the program uses
 * for database authentication, and refused() checks the message key of what a call throws.
 */
package eu.valvalin.r2.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.valvalin.r2.TestDatabase;
import eu.valvalin.r2.core.ApplicationException;
import eu.valvalin.r2.core.model.exception.ModelException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Properties;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Jobs 2, 4, 7, 8, 58 and 59: login and logout, own password, settings, employees and roles. */
class SessionTest {

  /**
   * Runs before every test, so no test sees another's rows and the s4_ logins can be reused.
   */
  @BeforeEach
  void install() throws Exception {
    TestDatabase.install();
  }

  /**
   * Accepts an exception of any type and compares only its message, which holds the message key.
   */
  private static void refused(String key, Executable call) {
    assertEquals(key, assertThrows(Exception.class, call).getMessage());
  }

  /**
   * Returns the first column of the first row as text, or null when there is no row; a true
   * boolean reads as "t".
   */
  private static String sql(String query) throws Exception {
    try (Connection c = TestDatabase.connect(); ResultSet rs = c.createStatement().executeQuery(query)) {
      return rs.next() ? rs.getString(1) : null;
    }
  }

  /** Logs in as the program does with auth.type=db (Main.openSession). */
  private static Session open(String login, String password) throws Exception {
    Properties p = new Properties();
    p.setProperty("auth.type", "db");
    p.setProperty("auth.user", TestDatabase.USER);
    p.setProperty("auth.password", "");
    return Session.open(login, password, TestDatabase.HOST, TestDatabase.NAME, "Community Edition", 0, p);
  }

  @Test
  void loginGivesRolePrivilegesAndLogoutEndsSession() throws Exception {
    // Privileges are a semicolon-separated list of keys; the returned id is spliced into the
    // employee insert as text.
    String role = sql("INSERT INTO \"Role\"(name, privileges) VALUES ('s4_clerk', 'case.select;employee.select') RETURNING id");
    String id = sql("INSERT INTO \"Employee\"(\"firstName\", \"lastName\", login, password, \"roleId\") VALUES "
        + "('Jan', 'Clerk', 's4_jan', md5('pw'), " + role + ") RETURNING id");
    // The bookmark points at a case id that has no row.
    sql("INSERT INTO \"Bookmark\"(\"employeeId\", \"modelClass\", \"modelId\") VALUES (" + id + ", 'Case', 999999) RETURNING id");
    Session s = open("s4_jan", "pw");
    Employee e = s.getEmployee();
    assertEquals("Jan Clerk", e.getName());
    assertEquals("s4_clerk", e.getRole().getName());
    // Privileges come from the role: employee.select is granted, managing employees is not.
    assertTrue(e.hasPrivilege(Privilege.EMPLOYEE_SELECT));
    assertFalse(e.hasPrivilege(Privilege.EMPLOYEE_MANAGE));
    // A bookmark of a case that no longer exists is dropped at login.
    assertTrue(e.getBookmarks().isEmpty());
    assertNull(sql("SELECT id FROM \"Bookmark\" WHERE \"employeeId\" = " + id));
    assertEquals("1.2", Setting.selectOneByName("db.version").getValue());
    // A record lock is held once, until its session lets it go.
    Lock.insert(s, e);
    // A second lock on the same record is refused while the first is held.
    refused("LOCK_ALREADY_EXISTS_MSG", () -> Lock.insert(s, e));
    Lock.delete(s, e);
    // Deleting the lock frees the record.
    assertFalse(Lock.exists(e));
    s.close();
    // Closing stamps the end time in the session's row.
    assertEquals("t", sql("SELECT \"endedAt\" IS NOT NULL FROM \"Session\" WHERE id = " + s.getId()));
  }

  @Test
  void loginRefusedForWrongPasswordOrBlockedEmployee() throws Exception {
    sql("INSERT INTO \"Employee\"(login, password) VALUES ('s4_ok', md5('pw')) RETURNING id");
    sql("INSERT INTO \"Employee\"(login, password, blocked) VALUES ('s4_blocked', md5('pw'), true) RETURNING id");
    // A wrong password and a blocked employee are refused with the same key, so the message does
    // not tell which case applied.
    refused("ACCESS_DENIED_MSG", () -> open("s4_ok", "wrong"));
    refused("ACCESS_DENIED_MSG", () -> open("s4_blocked", "pw"));
  }

  @Test
  void employeesAndRoles() throws Exception {
    Role role = Role.insert("s4_lawyer", "Lawyer", "case.lead");
    // Update replaces the privilege list, now granting case.manage as well.
    role.update("s4_lawyer", "Lawyer", "case.lead;case.manage");
    // An empty login is refused as a missing required field.
    refused("REQUIRED_FIELDS_MSG", () -> Employee.insert("Anna", "Nowak", null, null, "", role, "pw", "pw",
        null, null, null, null, null, null, null, null, null, null, false, "db"));
    Employee e = Employee.insert("Anna", "Nowak", "mec.", null, "s4_anna", role, "pw", "pw",
        null, null, null, null, "Krakow", null, null, null, null, null, false, "db");
    // Part of the last name is enough; false leaves blocked employees out.
    Employee found = Employee.selectByFilter("nowa", "name", false).get(0);
    assertEquals("s4_anna", found.getLogin());
    assertTrue(found.hasPrivilege(Privilege.CASE_MANAGE));
    assertTrue(Employee.selectLeaders().contains(e));
    // A role still held by an employee cannot be deleted.
    refused("FOREIGN_KEY_VIOLATION", role::delete);
    // Blocking keeps the password (both password fields empty) and hides the employee.
    e.update("Anna", "Nowak", "mec.", null, "s4_anna", role, "", "", null, null, null, null, "Krakow",
        null, null, null, null, null, true, "db");
    // Blocked employees are found only when the last argument is true.
    assertTrue(Employee.selectByFilter("s4_anna", "login", false).isEmpty());
    assertEquals(1, Employee.selectByFilter("s4_anna", "login", true).size());
    // The stored password is still the hash of the original one.
    assertEquals("t", sql("SELECT password = md5('pw') FROM \"Employee\" WHERE login = 's4_anna'"));
    // The employee goes first; the role, no longer in use, can then be deleted.
    e.delete("db");
    role.delete();
    assertNull(sql("SELECT id FROM \"Role\" WHERE name = 's4_lawyer'"));
  }

  @Test
  void ownPasswordNeedsTheCurrentOne() throws Exception {
    sql("INSERT INTO \"Employee\"(login, password) VALUES ('s4_ewa', md5('old')) RETURNING id");
    // selectForLogin returns the employee only when the password matches and null otherwise.
    Employee e = Employee.selectForLogin("s4_ewa", "old", TestDatabase.NAME);
    // Without the correct current password the change is refused and the old password keeps
    // working.
    refused("EMPLOYEE_PASSWD_IS_INCORRECT_MSG", () -> e.updatePassword("bad", "new", "new", "db"));
    e.updatePassword("old", "new", "new", "db");
    assertNull(Employee.selectForLogin("s4_ewa", "old", TestDatabase.NAME));
    assertEquals(e.getId(), Employee.selectForLogin("s4_ewa", "new", TestDatabase.NAME).getId());
  }

  @Test
  void settingsAreSavedPerEmployeeAndGlobally() throws Exception {
    sql("INSERT INTO \"Employee\"(login, password) VALUES ('s4_a', md5('pw')) RETURNING id");
    sql("INSERT INTO \"Employee\"(login, password) VALUES ('s4_b', md5('pw')) RETURNING id");
    Employee a = Employee.selectForLogin("s4_a", "pw", TestDatabase.NAME);
    // With true the setting is global: the other employee reads it too.
    a.storeSettings(Map.of("app.setting.default.city", "Lodz"), true);
    // With false the settings belong to this employee, and the own city overrides the global one
    // for this employee alone.
    a.storeSettings(Map.of("app.setting.user.reminder.sound.play", "true", "app.setting.default.city", "Gdansk"), false);
    assertEquals("Gdansk", a.getSetting("app.setting.default.city").getValue());
    assertEquals("true", a.getProperties().getProperty("app.setting.user.reminder.sound.play"));
    Employee b = Employee.selectForLogin("s4_b", "pw", TestDatabase.NAME);
    assertEquals("Lodz", b.getSetting("app.setting.default.city").getValue());
    assertNull(b.getSetting("app.setting.user.reminder.sound.play"));
    // Office data is global, and the correspondence address is read under the keys it is saved under.
    Setting.saveFromMap(Map.of("app.setting.company.name", "S4 Office", "app.setting.company.street", "Main",
        "app.setting.company.correspondence.has", "true", "app.setting.company.correspondence.street", "Side"), null);
    // With correspondence.has true, the correspondence string uses the correspondence street while
    // the company string keeps the main street.
    assertEquals("S4 Office\nSide", Setting.correspondenceString("\n"));
    assertEquals("S4 Office\nMain", Setting.companyString("\n"));
  }
}
