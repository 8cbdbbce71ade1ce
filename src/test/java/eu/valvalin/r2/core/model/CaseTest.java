/*
 * Exercises the Case model and its parties, dues, payments, locks and bookmarks against a database
 * that the BeforeAll method installs once, so every test shares the same database rows. The static
 * employees, format, currency and persons are inserted once through raw SQL and then reused by
 * every test. Each test numbers its cases with its own prefix, such as CSL-, CSA- or CSO-, and the
 * list assertions filter on that prefix. Failures are checked through the message key of the
 * ModelException thrown.
 */
package eu.valvalin.r2.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.valvalin.r2.TestDatabase;
import eu.valvalin.r2.core.model.exception.ModelException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Cases, their parties, dues and payments, locks and bookmarks as the case screens call them. */
class CaseTest {

  /**
   * Boss becomes plenipotentiary and lead becomes leader of every case made by open; stranger
   * never gets a role, so any filter on stranger alone should find nothing.
   */
  static Employee boss, lead, helper, stranger;
  static Format format;
  static Currency pln;
  static Person jan, acme;

  @BeforeAll
  static void rows() throws Exception {
    TestDatabase.install();
    boss = employee("cs_boss", "Barbara", "Boss");
    lead = employee("cs_lead", "Leon", "Lead");
    helper = employee("cs_help", "Hanna", "Help");
    stranger = employee("cs_none", "Stan", "None");
    format = new Format();
    // With this pattern, the first numbered case opened in 2031 gets CS/2031/1 and the next one
    // gets CS/2031/2, as the numbering test asserts.
    format.setId(id("INSERT INTO \"Format\"(name, format) VALUES ('cs_fmt', 'CS/$Y$/$N$') RETURNING id"));
    pln = new Currency();
    pln.setId(id("INSERT INTO \"Currency\"(name, iso) VALUES ('cs_zloty', 'CSZ') RETURNING id"));
    // The full name 'Kowalski Jan' is what the case list and Customer.toString show for jan.
    jan = person("'Jan', 'Kowalski', 'Kowalski Jan', NULL, 'PERSONAL'");
    acme = person("NULL, NULL, 'Acme Works', 'Acme Works', 'COMPANY'");
  }

  static Employee employee(String login, String first, String last) throws Exception {
    Employee e = new Employee();
    // The password is stored as md5('pw'), which is the password the session helper logs in with.
    e.setId(id("INSERT INTO \"Employee\"(login, \"firstName\", \"lastName\", password) VALUES ('" + login + "', '" + first
        + "', '" + last + "', md5('pw')) RETURNING id"));
    return e;
  }

  static Person person(String values) throws Exception {
    Person p = new Person();
    p.setId(id("INSERT INTO \"Person\"(\"firstName\", \"lastName\", \"fullName\", name, type) VALUES (" + values + ") RETURNING id"));
    return p;
  }

  /**
   * Only the first column of the first row is read, so UPDATE statements elsewhere add RETURNING
   * id to give executeQuery a row to return.
   */
  static int id(String sql) throws Exception {
    try (Connection c = TestDatabase.connect(); ResultSet rs = c.createStatement().executeQuery(sql)) {
      rs.next();
      return rs.getInt(1);
    }
  }

  static String value(String sql) throws Exception {
    try (Connection c = TestDatabase.connect(); ResultSet rs = c.createStatement().executeQuery(sql)) {
      // Yields null when the query returns no row, which the delete test relies on to show that a
      // row is gone.
      return rs.next() ? rs.getString(1) : null;
    }
  }

  static Date day(int year, int month, int day) {
    Calendar cal = Calendar.getInstance();
    // clear() zeroes the time fields, so the result is local midnight; Calendar months count from
    // zero, so day(2024, 3, 1) sets month 2, which is March.
    cal.clear();
    cal.set(year, month - 1, day);
    return cal.getTime();
  }

  static Case open(String number, String status, String suitor, boolean atNoCharge, String base) throws ModelException {
    // Only a CLOSED case gets a close date, 2024-06-01, which is what the close-date range in the
    // advanced filter test matches.
    return Case.insert(boss, lead, null, number, status, day(2024, 3, 1), status.equals("CLOSED") ? day(2024, 6, 1) : null,
        suitor, null, null, atNoCharge, null, null, base);
  }

  static void refused(String key, Executable call) {
    assertEquals(key, assertThrows(ModelException.class, call).getMessage());
  }

  static List<String> numbers(Map<String, Object> filter) throws ModelException {
    // The numbers are sorted so that assertions do not depend on the order select returns.
    return Case.select(filter).getRecords().stream().map(m -> (String) m.get("number")).sorted().collect(Collectors.toList());
  }

  @Test
  void addCaseNumbersFromFormatAndRefusesDuplicate() throws Exception {
    // An empty number plus a format makes insert build the number from the pattern and the opening
    // date.
    Case first = Case.insert(boss, lead, format, "", "OPENED", day(2031, 2, 3), null, "ACTIVE", "we", "they", false, null,
        null, "loan");
    Case second = Case.insert(boss, lead, format, "", "OPENED", day(2031, 2, 4), null, "PASSIVE", null, null, true, null,
        null, null);
    assertEquals("CS/2031/1", first.getNumber());
    assertEquals("CS/2031/2", second.getNumber());
    assertEquals(lead.getId(), first.getLeader().getId());
    assertEquals("cs_fmt", first.getFormat().getName());
    // Uniqueness is checked on the final number, so a manual number equal to a generated one is
    // refused even without a format.
    refused("CASE_NUMBER_IS_NOT_UNIQUE_MSG", () -> open("CS/2031/1", "OPENED", "ACTIVE", false, null));
  }

  @Test
  void listQuickFindOnlyOpenPagingAndOwnCases() throws Exception {
    Case a = open("CSL-1", "CLOSED", "ACTIVE", false, null);
    Case b = open("CSL-2", "OPENED", "PASSIVE", true, null);
    a.addCustomer(jan);
    b.addOpponent(acme);
    b.addReferent(helper);
    // The stage and its court number are inserted directly so that quick find can be shown
    // matching a number held on a stage rather than on the case.
    int stage = id("INSERT INTO \"Stage\"(\"caseId\", date, name) VALUES (" + b.getId() + ", '2024-03-02', 'First') RETURNING id");
    id("INSERT INTO \"Number\"(\"stageId\", value) VALUES (" + stage + ", 'II C 77/24') RETURNING id");
    Map<String, Object> filter = new HashMap<>();
    filter.put("phrase", "kowalski");
    // The phrase is lower case, but it still finds 'Kowalski Jan', so quick find ignores case;
    // assistants comes back as an empty string because CSL-1 has no referents.
    Map<?, ?> row = Case.select(filter).getRecords().get(0);
    assertEquals(Arrays.asList("CSL-1", "Kowalski Jan", "Lead Leon", false, ""),
        Arrays.asList(row.get("number"), row.get("customers"), row.get("leader"), row.get("atNoCharge"), row.get("assistants")));
    filter.put("phrase", "ii c 77");
    assertEquals(Arrays.asList("CSL-2"), numbers(filter));
    filter.put("phrase", "CSL-");
    assertEquals(Arrays.asList("CSL-1", "CSL-2"), numbers(filter));
    // With paging arguments 2 and 1, the total still counts both matching cases while only one
    // record is returned.
    Resultset<Map> page = Case.select(filter, 2, 1);
    assertEquals(2, page.getTotal());
    assertEquals(1, page.getRecords().size());
    filter.put("status", "OPENED");
    assertEquals(Arrays.asList("CSL-2"), numbers(filter));
    filter.remove("status");
    // Each employee is put in all three role lists at once; helper is only a referent of CSL-2,
    // and the result must equal what selectByEmployee finds for the same phrase.
    for (Employee e : new Employee[] {helper, stranger}) {
      filter.put("plenipotentiaries", Arrays.asList(e));
      filter.put("leaders", Arrays.asList(e));
      filter.put("assistants", Arrays.asList(e));
      assertEquals(e == helper ? Arrays.asList("CSL-2") : Arrays.asList(), numbers(filter));
      assertEquals(numbers(filter), Case.selectByEmployee(e, "CSL-", false).stream().map(Case::getNumber)
          .collect(Collectors.toList()));
    }
  }

  /** The where fragment as CaseListPanel builds it for a phrase and the given fields. */
  static String where(String phrase, String... fields) {
    // For example, where("kowal", "a", "b") gives "a ILIKE E'%kowal%' OR b ILIKE E'%kowal%'"; the
    // phrase is placed into the literal as given.
    return Arrays.stream(fields).map(f -> f + " ILIKE E'%" + phrase + "%'").collect(Collectors.joining(" OR "));
  }

  static List<String> advenced(Object... pairs) throws ModelException {
    Map<String, Object> filter = new HashMap<>();
    // The key is spelled "advenced", and the filter is set to that spelling.
    filter.put("advenced", true);
    // By default all three staff members fill every role list, so only the field pairs decide
    // which CSA- cases match.
    List<Employee> all = Arrays.asList(boss, lead, helper);
    filter.put("plenipotentiaries", all);
    filter.put("leaders", all);
    filter.put("assistants", all);
    // The arguments alternate key and value, and a later pair replaces a default, as the last
    // assertion does with the role lists.
    for (int i = 0; i < pairs.length; i += 2) {
      filter.put((String) pairs[i], pairs[i + 1]);
    }
    // Only CSA- numbers are kept, so cases made by other tests in the shared database do not
    // affect the result.
    return numbers(filter).stream().filter(n -> n.startsWith("CSA-")).collect(Collectors.toList());
  }

  @Test
  void advancedFilterFields() throws Exception {
    Case a = open("CSA-1", "OPENED", "ACTIVE", false, "contract of sale");
    Case b = open("CSA-2", "CLOSED", "PASSIVE", true, null);
    Customer c = a.addCustomer(jan);
    c.addPlenipotentiary("Mec. Zofia Prawnik", null, null, null, null, null, null, null, null, null, null);
    c.addDue(5000, pln, day(2024, 3, 5), "fee", null);
    b.addOpponent(acme).addPlenipotentiary("Radca Ryszard", null, null, null, null, null, null, null, null, null, null);
    b.addParticipant("Wanda Witness", null, null, null, null, null, null, null, null, null, null, null);
    Branch branch = new Branch();
    branch.setId(id("INSERT INTO \"Branch\"(name) VALUES ('cs_branch') RETURNING id"));
    // The UPDATE returns the id only so that the id helper's executeQuery has a row to read.
    id("UPDATE \"Case\" SET \"branchId\" = " + branch.getId() + " WHERE id = " + b.getId() + " RETURNING id");
    String[] customer = {"\"CustomerPerson\".name", "\"CustomerPerson\".firstName", "\"CustomerPerson\".lastName"};
    assertEquals(Arrays.asList("CSA-1"), advenced("where", where("kowal", customer)));
    assertEquals(Arrays.asList("CSA-1"), advenced("where", where("zofia", "\"CustomerPlenipotentiary\".name")));
    assertEquals(Arrays.asList("CSA-2"), advenced("where", where("ryszard", "\"OpponentPlenipotentiary\".name")));
    assertEquals(Arrays.asList("CSA-2"), advenced("where", where("acme", "\"OpponentPerson\".name")));
    assertEquals(Arrays.asList("CSA-2"), advenced("where", where("wanda", "\"Participant\".name", "\"Case\".base")));
    assertEquals(Arrays.asList("CSA-1"), advenced("where", where("sale", "\"Number\".value", "\"Case\".base")));
    assertEquals(Arrays.asList("CSA-2"), advenced("status", "CLOSED", "suitor", "PASSIVE", "atNoCharge", true));
    // The range from 2024-05-31 to 2024-06-01 takes in CSA-2's close date, set by open, and the
    // branch is the one just attached to CSA-2.
    assertEquals(Arrays.asList("CSA-2"), advenced("closeDateFrom", day(2024, 5, 31), "closeDateTo", day(2024, 6, 1),
        "branch", branch));
    // CSA-1's only due is 5000, so a debt range ending at 5000 still matches it.
    assertEquals(Arrays.asList("CSA-1"), advenced("debtFrom", 4000.0, "debtTo", 5000.0));
    // A range whose two ends are both 2024-03-01 matches both cases opened on that day.
    assertEquals(Arrays.asList("CSA-1", "CSA-2"), advenced("openDateFrom", day(2024, 3, 1), "openDateTo", day(2024, 3, 1),
        "modifiedAtFrom", new Date(), "modifiedAtTo", new Date()));
    assertEquals(Arrays.asList(), advenced("modifiedAtTo", day(2024, 1, 1)));
    // A role list holding only stranger, with the other two lists empty, finds no case.
    assertEquals(Arrays.asList(), advenced("plenipotentiaries", Arrays.asList(stranger), "leaders", new ArrayList<>(),
        "assistants", new ArrayList<>()));
  }

  @Test
  void openLockedForSecondSessionSaveInOneTransactionAndClose() throws Throwable {
    // selectById leaves the parties unloaded, which is why customers and branch are null here.
    Case caze = Case.selectById(open("CSO-1", "OPENED", "ACTIVE", false, "old").getId());
    assertEquals(boss.getId(), caze.getPlenipotentiary().getId());
    assertNull(caze.getCustomers());
    assertNull(caze.getBranch());
    int branch = id("INSERT INTO \"Branch\"(name) VALUES ('CSO branch') RETURNING id");
    int division = id("INSERT INTO \"Division\"(\"branchId\", name) VALUES (" + branch + ", 'CSO division') RETURNING id");
    value("UPDATE \"Case\" SET \"branchId\" = " + branch + ", \"divisionId\" = " + division + " WHERE id = " + caze.getId()
        + " RETURNING id");
    Case withBranch = Case.selectById(caze.getId());
    // After the branch and division are set by SQL, the reloaded branch lists exactly the case's
    // division.
    assertEquals(Arrays.asList(withBranch.getDivision()), withBranch.getBranch().getDivisions());
    Session mine = session("cs_boss"), other = session("cs_lead");
    Lock.insert(mine, caze);
    assertTrue(Lock.exists(caze));
    // The lock belongs to the case, so a second session is refused while the first one holds it.
    refused("LOCK_ALREADY_EXISTS_MSG", () -> Lock.insert(other, caze));
    List<Stage> stages = new ArrayList<>();
    for (String name : new String[] {"First", "Second"}) {
      stages.add(Stage.selectById(id("INSERT INTO \"Stage\"(\"caseId\", date, name) VALUES (" + caze.getId()
          + ", '2024-03-02', '" + name + "') RETURNING id")));
    }
    caze.setStages(stages);
    // Renaming the second stage to the first one's name makes the update fail on stage uniqueness
    // after the case fields have been passed in.
    stages.get(1).setName("First");
    stages.get(1).setModelAction(ModelAction.UPDATE);
    Executable save = () -> caze.update(boss, helper, null, "CSO-1", "OPENED", day(2024, 3, 1), null, "ACTIVE", null, null,
        false, null, null, "new");
    refused("STAGE_NAME_IS_NOT_UNIQUE_MSG", save);
    // The base is still 'old' after the refused save, so the case row and its stages are written
    // in one transaction that is rolled back as a whole.
    assertEquals("old", value("SELECT base FROM \"Case\" WHERE id = " + caze.getId()));
    stages.get(1).setName("Appeal");
    save.execute();
    // A single query checks the new base, the new leader id and the renamed stage together.
    assertEquals("new " + helper.getId() + " Appeal", value("SELECT base || ' ' || \"leaderId\" || ' ' || s.name FROM \"Case\" c"
        + " JOIN \"Stage\" s ON s.\"caseId\" = c.id AND s.id = " + stages.get(1).getId()));
    Lock.delete(mine, caze);
    assertFalse(Lock.exists(caze));
    // Once the first lock is deleted, the other session can lock the case.
    Lock.insert(other, caze);
    // Each session installs its own client, so TestDatabase.install runs after each close to
    // restore the test installation for the tests that follow.
    for (Session s : new Session[] {mine, other}) {
      s.close();
      TestDatabase.install();
    }
  }

  /** A login as the program makes it (auth.type=db); it installs its own client, which serves the same database. */
  static Session session(String login) throws Exception {
    Properties p = new Properties();
    p.setProperty("auth.type", "db");
    p.setProperty("auth.user", TestDatabase.USER);
    // The database user logs in with an empty password, while the employee password "pw" is
    // checked under auth.type db.
    p.setProperty("auth.password", "");
    return Session.open(login, "pw", TestDatabase.HOST, TestDatabase.NAME, "test", 0, p);
  }

  @Test
  void deleteCaseWithItsParties() throws Exception {
    Case caze = open("CSD-1", "OPENED", "ACTIVE", false, null);
    caze.addCustomer(jan).addDue(100, pln, day(2024, 3, 1), "fee", null);
    // The case has a customer with a due, so deleteById must remove the dependent rows along with
    // the case.
    Case.deleteById(caze.getId());
    assertNull(value("SELECT id FROM \"Customer\" WHERE \"caseId\" = " + caze.getId()));
    assertNull(value("SELECT id FROM \"Case\" WHERE id = " + caze.getId()));
  }

  @Test
  void referentsAddAndRemove() throws Exception {
    Case caze = open("CSR-1", "OPENED", "ACTIVE", false, null);
    // The case gets its loaded referents list before addReferent and removeReferent are called on
    // it.
    caze.setReferents(Referent.selectByCaseId(caze.getId()));
    caze.addReferent(helper);
    Referent loaded = Referent.selectByCaseId(caze.getId()).get(0);
    // Employee.toString puts the first name first, while the case list shows the leader as last
    // name then first name.
    assertEquals("Hanna Help", loaded.getEmployee().toString());
    caze.removeReferent(loaded);
    assertTrue(Referent.selectByCaseId(caze.getId()).isEmpty());
  }

  @Test
  void customersAndOpponentsOncePerCase() throws Exception {
    Case caze = open("CSC-1", "OPENED", "ACTIVE", false, null);
    caze.setCustomers(Customer.selectByCaseId(caze.getId()));
    caze.setOpponents(Opponent.selectByCaseId(caze.getId()));
    assertEquals("Kowalski Jan", caze.addCustomer(jan).toString());
    assertEquals("Acme Works", caze.addOpponent(acme).toString());
    refused("CUSTOMER_ALREADY_EXISTS_MSG", () -> caze.addCustomer(jan));
    refused("OPPONENT_ALREADY_EXISTS_MSG", () -> caze.addOpponent(acme));
    Customer customer = Customer.selectByCaseId(caze.getId()).get(0);
    assertEquals("Kowalski", customer.getPerson().getLastName());
    // A customer with no dues or payments has a balance of 0.
    assertEquals(0, customer.getBalance());
    caze.removeCustomer(customer);
    caze.removeOpponent(Opponent.selectByCaseId(caze.getId()).get(0));
    assertTrue(Customer.selectByCaseId(caze.getId()).isEmpty() && Opponent.selectByCaseId(caze.getId()).isEmpty());
  }

  @Test
  void plenipotentiariesOfCustomersAndOpponents() throws Exception {
    Case caze = open("CSP-1", "OPENED", "ACTIVE", false, null);
    Customer customer = caze.addCustomer(jan);
    Opponent opponent = caze.addOpponent(acme);
    Plenipotentiary p = customer.addPlenipotentiary("Adam Adwokat", "Long", "1", null, "00-001", "Warsaw", "cs_prov",
        "cs_land", "123", "a@b.pl", null);
    // The update gives a new name and number, keeps the province object, and clears the country,
    // which the reload confirms.
    p.update("Adam Adwokat jr", "Long", "2", null, "00-001", "Warsaw", p.getProvince(), null, "123", null, "note");
    opponent.addPlenipotentiary("Olga Obronca", null, null, null, null, null, null, null, null, null, null);
    Plenipotentiary loaded = Customer.selectByCaseId(caze.getId()).get(0).getPlenipotentiaries().get(0);
    assertEquals(Arrays.asList("Adam Adwokat jr", "2", "cs_prov", null, "note"), Arrays.asList(loaded.getName(),
        loaded.getNumber(), loaded.getProvince().getName(), loaded.getCountry(), loaded.getComment()));
    Opponent reloaded = Opponent.selectByCaseId(caze.getId()).get(0);
    reloaded.removePlenipotentiary(reloaded.getPlenipotentiaries().get(0));
    assertTrue(Opponent.selectByCaseId(caze.getId()).get(0).getPlenipotentiaries().isEmpty());
  }

  @Test
  void duesAndPaymentsMakeTheBalance() throws Exception {
    Case caze = open("CSF-1", "OPENED", "ACTIVE", false, null);
    Customer customer = caze.addCustomer(jan);
    Due due = customer.addDue(10000, pln, day(2024, 3, 1), "fee", null);
    Payment payment = customer.addPayment(2500, pln, day(2024, 3, 2), "advance", null, boss, "VAT");
    due.update(12000, pln, day(2024, 3, 1), "fee", "raised");
    refused("DUE_AMOUNT_NEGATIVE_MSG", () -> customer.addDue(-1, pln, day(2024, 3, 1), "x", null));
    refused("PAYMENT_AMOUNT_NEGATIVE_MSG", () -> payment.update(-1, pln, day(2024, 3, 2), "x", null, boss, "NONE"));
    Customer loaded = Customer.selectByCaseId(caze.getId()).get(0);
    // The due was raised to 12000 and 2500 was paid, so the balance is 2500 - 12000 = -9500.
    assertEquals(-9500, loaded.getBalance());
    assertEquals(Arrays.asList("raised", "CSZ", "Barbara Boss", "VAT"), Arrays.asList(loaded.getDues().get(0).getComment(),
        loaded.getPayments().get(0).getCurrency().getIso(), loaded.getPayments().get(0).getEmployee().getName(),
        loaded.getPayments().get(0).getVoucher()));
    loaded.removeDue(loaded.getDues().get(0));
    loaded.removePayment(loaded.getPayments().get(0));
    // With the due and payment removed, the balance returns to 0.
    assertEquals(0, Customer.selectByCaseId(caze.getId()).get(0).getBalance());
  }

  @Test
  void participantsWithTypes() throws Exception {
    Case caze = open("CST-1", "OPENED", "ACTIVE", false, null);
    // The type name is given with spaces around it, yet the later check finds cs_witness, so the
    // type is stored trimmed.
    Participant p = caze.addParticipant("Ewa Expert", "555", null, " cs_witness ", null, null, null, null, null, null, null,
        null);
    p.update("Ewa Expert", "556", null, "cs_expert", null, null, null, null, null, null, null, "court expert");
    List<Participant> loaded = Participant.selectByCaseId(caze.getId());
    assertEquals(Arrays.asList("556", "cs_expert", "court expert"), Arrays.asList(loaded.get(0).getPhone(),
        loaded.get(0).getType().getName(), loaded.get(0).getComment()));
    assertTrue(ParticipantType.selectAll().stream().map(ParticipantType::getName).collect(Collectors.toList())
        .containsAll(Arrays.asList("cs_witness", "cs_expert")));
    caze.setParticipants(loaded);
    caze.removeParticipant(loaded.get(0));
    assertTrue(Participant.selectByCaseId(caze.getId()).isEmpty());
  }

  @Test
  void bookmarksOfCases() throws Exception {
    Case caze = open("CSB-1", "OPENED", "ACTIVE", false, null);
    Bookmark bookmark = stranger.addBookmark(caze);
    List<Bookmark> loaded = Bookmark.selectByEmployee(stranger);
    assertEquals("CSB-1", loaded.get(0).getModel().toString());
    stranger.removeBookmark(bookmark);
    assertTrue(Bookmark.selectByEmployee(stranger).isEmpty());
    stranger.addBookmark(caze);
    // Deleting the case also removes stranger's bookmark on it.
    caze.delete();
    assertTrue(Bookmark.selectByEmployee(stranger).isEmpty());
  }

  @Test
  void noFormatAndNoNumberIsRefusedAsRequired() {
    // With no format and a null number, insert has no number to store and refuses with the
    // required-fields key.
    refused("REQUIRED_FIELDS_MSG", () -> Case.insert(boss, lead, null, null, "OPENED", day(2024, 3, 1), null, "ACTIVE", null,
        null, false, null, null, null));
  }
}
