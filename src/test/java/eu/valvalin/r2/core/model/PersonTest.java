/*
 * Exercises the Person model: inserting, updating and deleting persons and companies, and paged
 * and unpaged searches by field, side and kind. It also covers settlements, contact persons,
 * refusal keys, and the PESEL and NIP input documents. install runs before each test. Rows outside
 * the Person model (currencies, employees, cases, customers) are inserted by raw SQL through
 * sql(), and effects are checked with count(). Each test marks its rows with its own fragment
 * (zq40, qx41, w42 and so on), so its searches match only its own rows.
 */
package eu.valvalin.r2.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.valvalin.r2.TestDatabase;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.document.NipDocument;
import eu.valvalin.r2.core.view.document.PeselDocument;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import javax.swing.text.PlainDocument;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Jobs 40-42: persons and companies, their settlements and contact persons, as the screens call them. */
class PersonTest {

  @BeforeEach
  void install() throws Exception {
    TestDatabase.install();
  }

  /**
   * Passes only if the call throws ModelException with exactly the given message key.
   */
  private static void refused(String key, Executable call) {
    assertEquals(key, assertThrows(ModelException.class, call).getMessage());
  }

  private static int sql(String insert) throws Exception {
    // " RETURNING id" is appended here, so the argument is a bare INSERT; only the first id is
    // read.
    try (Connection c = TestDatabase.connect(); ResultSet rs = c.createStatement().executeQuery(insert + " RETURNING id")) {
      rs.next();
      return rs.getInt(1);
    }
  }

  private static int count(String where) throws Exception {
    // The argument follows "SELECT count(*) FROM", so it is a quoted table name with an optional
    // WHERE clause.
    try (Connection c = TestDatabase.connect(); ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM " + where)) {
      rs.next();
      return rs.getInt(1);
    }
  }

  /** A person as PersonDialog saves it: t marks every searchable field. */
  private static Person add(String type, String name, String first, String last, boolean customer, String t,
      String settlement, Currency currency, List<Contact> contacts) throws Exception {
    // Prefixing t to nip, pesel, regon, street, city, iban, phone, mobile and email makes each
    // field searchable on its own. With t = "qx41", the address reads "qx41street 5/2, 00-100
    // qx41city". The settlement amount is always 250.
    return Person.insert(name, first, last, t + "nip", t + "pesel", t + "regon", "", t + "street", "5", "2", "00-100", t + "city",
        null, null, false, "", "", "", "", "", null, null, t + "iban", false, t + "phone", t + "mobile", "", t + "email", "",
        type, "", "", customer, settlement, 250, currency, false, 0, 0, contacts, null, null, "", "", "");
  }

  private static void update(Person p, String settlement, int amount, Currency currency) throws Exception {
    // Keeps name, type, customer flag, province, country, creator and entry date from p and blanks
    // every other text field, so only the settlement arguments vary between calls.
    p.update(p.getName(), p.getFirstName(), p.getLastName(), "", "", "", "", "", "", "", "", "", p.getProvince(), p.getCountry(),
        false, "", "", "", "", "", null, null, "", false, "", "", "", "", "", p.getType(), "", "", p.isCustomer(), settlement,
        amount, currency, false, 0, 0, p.getCreator(), p.getEnteredAt(), "", "", "");
  }

  private static Currency currency(String iso) throws Exception {
    Currency c = new Currency();
    // The currency name is the iso plus " money"; only id and iso are set on the returned object.
    c.setId(sql("INSERT INTO \"Currency\"(name, iso) VALUES ('" + iso + " money', '" + iso + "')"));
    c.setIso(iso);
    return c;
  }

  private static List<Integer> ids(String what, String by, String side, boolean personal, boolean company, boolean other,
      boolean contact) throws Exception {
    // The seven-argument select has no sort or page, and the ids keep the order it returns.
    return Person.select(what, by, side, personal, company, other, contact).getRecords().stream().map(Person::getId)
        .collect(Collectors.toList());
  }

  @Test
  void registerListsPagesAndDeletes() throws Exception {
    Person a = add("PERSONAL", "", "Jan", "Zq40a", true, "zq40", "CASE", null, null);
    add("PERSONAL", "", "Jan", "Zq40b", true, "zq40", "CASE", null, null);
    Person c = add("PERSONAL", "", "Jan", "Zq40c", false, "zq40", "CASE", null, null);
    // PersonFrame: sorted and paged by the database
    Resultset<Person> page = Person.select("Zq40", "fullName", "ALL", true, true, true, false, "fullName", "DESC", 1, 2);
    // Sorted by fullName descending with pages of 2: page 1 holds c then b, the total stays 3, and
    // page 2 holds only a.
    assertEquals(3, page.getTotal());
    assertEquals(List.of("Zq40c Jan", "Zq40b Jan"), page.getRecords().stream().map(Person::getFullName).collect(Collectors.toList()));
    assertEquals(a.getId(), Person.select("Zq40", "fullName", "ALL", true, true, true, false, "fullName", "DESC", 2, 2)
        .getRecords().get(0).getId());
    // PersonSelectDialog / PersonListWorker: no page, no limit
    assertEquals(3, ids("Zq40", "name", "ALL", true, true, true, false).size());
    // After deleting c, "Zq40a" finds only a, and the broad search drops from 3 to 2.
    c.delete();
    assertEquals(List.of(a.getId()), ids("Zq40a", "name", "ALL", true, true, true, false));
    assertEquals(2, ids("Zq40", "name", "ALL", true, true, true, false).size());
  }

  @Test
  void searchesByEachFieldWildcardAndContacts() throws Exception {
    Person p = add("COMPANY", "Qx41 Sp", "", "", false, "qx41", "CASE", null, null);
    List<Integer> only = List.of(p.getId());
    for (String by : new String[] {"pesel", "regon", "nip", "iban", "phone", "mobile", "email"}) {
      // The phrase is upper-case "QX41" plus the field name while the stored value is lower-case,
      // so each field search ignores case. The third argument labels a failure with the field.
      assertEquals(only, ids("QX41" + by, by, "ALL", true, true, true, false), by);
    }
    // The address search matches the composed form built from street, number, flat, zip and city.
    assertEquals(only, ids("qx41street 5/2, 00-100 qx41city", "address", "ALL", true, true, true, false));
    // A PESEL value searched in the phone field finds nothing, so each search looks only in its
    // chosen field.
    assertEquals(List.of(), ids("qx41pesel", "phone", "ALL", true, true, true, false));
    // Without a star, a fragment from the middle of "Qx41 Sp" matches.
    assertEquals(only, ids("x41 s", "fullName", "ALL", true, true, true, false));
    assertEquals(only, ids("qx41*", "name", "ALL", true, true, true, false));
    assertEquals(only, ids("*x4*sp", "name", "ALL", true, true, true, false));
    // With a star the pattern is matched at both ends: "*qx41" fails because "Qx41 Sp" does not
    // end in qx41.
    assertEquals(List.of(), ids("*qx41", "name", "ALL", true, true, true, false));
    p.addContact("Ula", "Qz41kontakt", "", "", "qz41tel", "", "");
    // A contact's surname finds the company only when the last flag (contact) is true.
    assertEquals(List.of(), ids("qz41kontakt", "name", "ALL", true, true, true, false));
    assertEquals(only, ids("qz41kontakt", "name", "ALL", true, true, true, true));
    assertEquals(only, ids("qz41tel", "phone", "ALL", true, true, true, true));
  }

  @Test
  void filtersBySideAndKind() throws Exception {
    Person customer = add("PERSONAL", "", "Ewa", "W42", true, "w42", "CASE", null, null);
    Person company = add("COMPANY", "W42 SA", "", "", false, "w42", "CASE", null, null);
    Person other = add("OTHER", "W42 Fundacja", "", "", false, "w42", "CASE", null, null);
    // Side CUSTOMER keeps only the person saved with the customer flag; OPPONENT returns the other
    // two.
    assertEquals(List.of(customer.getId()), ids("w42", "name", "CUSTOMER", true, true, true, false));
    assertEquals(List.of(other.getId(), company.getId()), ids("w42", "name", "OPPONENT", true, true, true, false));
    assertEquals(List.of(other.getId()), ids("w42", "name", "ALL", false, false, true, false));
    assertEquals(List.of(customer.getId(), company.getId()), ids("w42", "name", "ALL", true, true, false, false));
    // With all three kind flags false, nothing is returned.
    assertEquals(List.of(), ids("w42", "name", "ALL", false, false, false, false));
    // QuickPersonDialog: all, customers, opponents
    assertEquals(3, Person.quickSelect("w42", null).size());
    assertEquals(customer.getId(), Person.quickSelect("w42", true).get(0).getId());
    assertEquals(2, Person.quickSelect("w42", false).size());
  }

  @Test
  void addsAndEditsPersonWithAddressesIdentifiersAndSettlement() throws Exception {
    Currency pln = currency("PL3"), eur = currency("EU3");
    Employee creator = new Employee();
    creator.setId(sql("INSERT INTO \"Employee\"(\"firstName\", \"lastName\", login) VALUES ('Ola', 'Nowak', 'p43')"));
    Date entered = new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05");
    // Province and country are passed as names and read back as objects; the correspondence
    // country "Polska43" equals the main one.
    Person p = Person.insert("", "Anna", "Lis43", "123-456-32-18", "90010112345", "123456785", "0000123456", "Polna", "5", "2",
        "00-100", "Warszawa", "Mazowsze43", "Polska43", true, "Leśna", "7", "", "00-200", "Radom", "", "Polska43", "PL611090",
        true, "22 1", "600 1", "22 2", "a@b.pl", "www.b.pl", "PERSONAL", "", "uwagi", true, "LUMP", 123456, pln, true, 10,
        5000, null, creator, entered, "umowa", "brak", "sprzeciw");
    Person r = Person.selectById(p.getId());
    assertEquals("Lis43 Anna", r.getFullName());
    assertEquals("Polna 5/2, 00-100 Warszawa", r.getAddress());
    assertEquals("Mazowsze43", r.getProvince().getName());
    assertEquals(r.getCountry(), r.getCcountry());
    // The correspondence address is laid out on three lines; its empty flat leaves "Leśna 7"
    // without a slash.
    assertEquals("Leśna 7\n00-200 Radom\nPolska43", r.getCaddress());
    assertEquals("90010112345 123-456-32-18 123456785 0000123456", r.getPesel() + " " + r.getNip() + " " + r.getRegon() + " " + r.getKrs());
    assertEquals("LUMP 123456 PL3 10 5000", r.getSettlement().getType() + " " + r.getSettlement().getAmount() + " "
        + r.getSettlement().getCurrency().getIso() + " " + r.getSettlement().getLimit() + " " + r.getSettlement().getOvertime());
    assertEquals(creator, r.getCreator());
    assertEquals(entered, r.getEnteredAt());
    // The creator prints as first and last name, followed here by the three data texts.
    assertEquals("Ola Nowak umowa brak sprzeciw", r.getCreator() + " " + r.getDataSource() + " " + r.getDataTransfer() + " "
        + r.getDataObjection());
    int settlementId = r.getSettlementId();
    // the screen edits the listed object: settlement changed in place, then dropped
    update(r, "HOURLY", 20000, eur);
    // The settlement row keeps its id; type, amount and currency change in place on r.
    assertEquals(settlementId, r.getSettlementId());
    assertEquals(eur, r.getSettlement().getCurrency());
    assertEquals("HOURLY EU3", Person.selectById(p.getId()).getSettlement().getType() + " "
        + Person.selectById(p.getId()).getSettlement().getCurrency().getIso());
    // Type CASE with amount 0 and no currency drops the settlement, and its row is deleted.
    update(r, "CASE", 0, null);
    assertNull(Person.selectById(p.getId()).getSettlement());
    assertEquals(0, count("\"Settlement\" WHERE id = " + settlementId));
    // an empty name, a settlement without currency
    refused("REQUIRED_FIELDS_MSG", () -> add("COMPANY", "", "", "", true, "e43", "CASE", null, null));
    refused("REQUIRED_FIELDS_MSG", () -> add("PERSONAL", "", "Jan", "", true, "e43", "CASE", null, null));
    refused("PERSON_NAME_IS_EMPTY_MSG", () -> add("OTHER", "", "Jan", "", true, "e43", "CASE", null, null));
    // An HOURLY settlement without a currency, or a LUMP one with amount 0, is refused.
    refused("REQUIRED_FIELDS_MSG", () -> add("COMPANY", "E43", "", "", true, "e43", "HOURLY", null, null));
    refused("REQUIRED_FIELDS_MSG", () -> update(r, "LUMP", 0, pln));
    // None of the refused inserts left a row with the e43 prefix.
    assertEquals(0, count("\"Person\" WHERE nip LIKE 'e43%'"));
    // the identifier fields take only what their documents let through
    PlainDocument pesel = new PeselDocument(), nip = new NipDocument();
    // The letter is dropped and the digits are cut at eleven: 900101123456789 becomes 90010112345.
    pesel.insertString(0, "9001a01123456789", null);
    // The x and the trailing " 99" are dropped, leaving the dashed ten-digit form 123-456-32-18.
    nip.insertString(0, "123-45x6-32-18 99", null);
    assertEquals("90010112345 123-456-32-18", pesel.getText(0, pesel.getLength()) + " " + nip.getText(0, nip.getLength()));
  }

  @Test
  void deleteTakesSettlementAndContactsButRefusesACustomer() throws Exception {
    // A contact marked INSERT is saved together with the person and receives its id, which the
    // link count below uses.
    Contact unsaved = new Contact("Piotr", "Kos44", "", "", "", "", "");
    unsaved.setModelAction(ModelAction.INSERT);
    List<Contact> contacts = new ArrayList<>(List.of(unsaved));
    Person p = add("COMPANY", "D44 sp", "", "", true, "d44", "LUMP", currency("DL4"), contacts);
    int settlementId = p.getSettlementId();
    assertEquals(1, count("\"PersonContact\" WHERE \"personId\" = " + p.getId() + " AND \"contactId\" = " + unsaved.getId()));
    int emp = sql("INSERT INTO \"Employee\"(login) VALUES ('d44')");
    int caze = sql("INSERT INTO \"Case\"(number, \"plenipotentiaryId\", \"leaderId\", \"openingDate\") VALUES ('D44/1', "
        + emp + ", " + emp + ", current_date)");
    // A Customer row pointing at the person makes delete refuse; the person, settlement and
    // contact rows all remain, giving 3.
    int customer = sql("INSERT INTO \"Customer\"(\"caseId\", \"personId\") VALUES (" + caze + ", " + p.getId() + ")");
    refused("PERSON_IN_USE_AS_CUSTOMER_MSG", p::delete);
    assertEquals(3, count("\"Person\" WHERE id = " + p.getId()) + count("\"Settlement\" WHERE id = " + settlementId)
        + count("\"Contact\" WHERE id = " + unsaved.getId()));
    sql("DELETE FROM \"Customer\" WHERE id = " + customer);
    // With the customer row gone, delete removes the person, its settlement and its contact, so
    // the three counts sum to 0.
    p.delete();
    assertEquals(0, count("\"Person\" WHERE id = " + p.getId()) + count("\"Settlement\" WHERE id = " + settlementId)
        + count("\"Contact\" WHERE id = " + unsaved.getId()));
  }

  @Test
  void contactPersonsAddEditDelete() throws Exception {
    Person p = add("COMPANY", "K45 sp", "", "", true, "k45", "CASE", null, null);
    Contact c = p.addContact("Iga", "Lew45", "umowy", "prezes", "22", "600", "i@k.pl");
    // Changes the last name and the mobile; the reloaded contact prints as "Lis45 Iga".
    c.update("Iga", "Lis45", "umowy", "prezes", "22", "601", "i@k.pl");
    Contact read = Person.selectById(p.getId()).getContacts().get(0);
    assertEquals("Lis45 Iga umowy prezes 601", read + " " + read.getConcern() + " " + read.getPosition() + " " + read.getMobile());
    // A last name of a single space is refused like an empty one.
    refused("REQUIRED_FIELDS_MSG", () -> Contact.validate("Iga", " "));
    p.removeContact(c);
    assertEquals(List.of(), Person.selectById(p.getId()).getContacts());
    assertEquals(0, count("\"Contact\" WHERE id = " + c.getId()));
  }

  @Test
  void addressWithoutStreetStartsWithZipAndCity() throws Exception {
    // No street is given, so the address starts with zip and city and ends with the house number:
    // "00-300 Dobre 12".
    Person p = Person.insert("", "Ewa", "Wies44", "", "", "", "", "", "12", "", "00-300", "Dobre", null, null, false, "", "", "",
        "", "", null, null, "", false, "", "", "", "", "", "PERSONAL", "", "", false, "CASE", 0, null, false, 0, 0, null, null, null,
        "", "", "");
    assertEquals("00-300 Dobre 12", Person.selectById(p.getId()).getAddress());
  }
}
