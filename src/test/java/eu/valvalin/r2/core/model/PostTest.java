/*
 * Exercises the post book, templates, e-mail sending and the exchange of contacts, tasks,
 * appointments and events with Outlook, calling the model classes as the screens call them. rows()
 * installs the database once for the whole class, inserts the shared employees, case, stage,
 * document and event, and opens a session as the clerk that replaces Main's session until
 * restore() puts the earlier one back. Rows and Outlook items outlive each test, so the tests keep
 * apart by year, title or name, and their searches and counts rely on that. The helpers id(),
 * day() and refused() turn raw SQL, calendar fields and expected refusals into one-line steps.
 */
package eu.valvalin.r2.core.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.moyosoft.connector.ms.outlook.Outlook;
import com.moyosoft.connector.ms.outlook.appointment.OutlookAppointment;
import com.moyosoft.connector.ms.outlook.contact.OutlookContact;
import com.moyosoft.connector.ms.outlook.folder.FolderType;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;
import com.moyosoft.connector.ms.outlook.item.ItemType;
import com.moyosoft.connector.ms.outlook.item.ItemsIterator;
import com.moyosoft.connector.ms.outlook.task.OutlookTask;
import eu.valvalin.r2.Main;
import eu.valvalin.r2.TestDatabase;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.validator.EmailValidator;
import eu.valvalin.r2.core.view.AppointmentActionMatcher;
import eu.valvalin.r2.core.view.AppointmentEventMatcher;
import eu.valvalin.r2.core.view.ContactPersonMatcher;
import eu.valvalin.r2.core.view.TaskActionMatcher;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** Post book, templates, e-mail and the Outlook exchanges (through the folder stand-in) as the screens call them. */
class PostTest {

  /**
   * Shared by all tests: Outlook's items are kept under its outlook subfolder, and the template
   * and mail tests save and attach their files here.
   */
  @TempDir static Path dir;
  static Employee clerk, boss;
  static Case caze;
  static Stage stage;
  static Document document;
  static Event event;
  /**
   * The session Main held before rows() ran, kept so restore() can reinstate it, and the clerk's
   * session that replaces it during the tests.
   */
  static Session previous, session;

  @BeforeAll
  static void rows() throws Exception {
    // Runs once per class, so every insert made later, including those of the tests, stays in the
    // database for the rest of the class.
    TestDatabase.install();
    // Set before any test creates an Outlook object; the mail test reads the sent message back
    // from the Outbox folder under this directory.
    System.setProperty("outlook.dir", dir.resolve("outlook").toString());
    clerk = employee("post_clerk", "Paula", "Clerk");
    boss = employee("post_boss", "Bert", "Boss");
    caze = new Case();
    // Only the id is copied into the Case object; the case number asserted later comes back from
    // the post search, which reads it from the row.
    caze.setId(id("INSERT INTO \"Case\"(number, \"plenipotentiaryId\", \"leaderId\", \"openingDate\") VALUES ('POST/1', "
        + boss.getId() + ", " + boss.getId() + ", '2030-01-01') RETURNING id"));
    stage = new Stage();
    stage.setId(id("INSERT INTO \"Stage\"(\"caseId\", date, name) VALUES (" + caze.getId() + ", '2030-01-02', 'Post stage') RETURNING id"));
    document = new Document();
    document.setId(id("INSERT INTO \"Document\"(\"caseId\", number, title, date, type) VALUES (" + caze.getId()
        + ", 1, 'Post writ', '2030-01-03', 'IN') RETURNING id"));
    event = new Event();
    event.setId(id("INSERT INTO \"Event\"(\"authorId\", title, type, \"from\", \"to\") VALUES (" + clerk.getId()
        + ", 'Post hearing', 'TRIAL', '2030-02-01 10:00', '2030-02-01 11:00') RETURNING id"));
    // OutlookUtils authors imported actions and persons as the logged-in employee.
    id("UPDATE \"Employee\" SET password = md5('pw') WHERE id = " + clerk.getId() + " RETURNING id");
    // The same connection properties the program uses for database authentication, passed to
    // Session.open together with host and database name.
    Properties p = new Properties();
    p.setProperty("auth.type", "db");
    p.setProperty("auth.user", TestDatabase.USER);
    p.setProperty("auth.password", "");
    previous = Main.getInstance().getSession();
    session = Session.open("post_clerk", "pw", TestDatabase.HOST, TestDatabase.NAME, "Community Edition", 0, p);
    // From here on, code that asks Main for the session acts as the clerk, which makes the clerk
    // the author of imported actions and persons.
    Main.getInstance().setSession(session);
  }

  @AfterAll
  static void restore() throws Exception {
    session.close();
    Main.getInstance().setSession(previous);
  }

  /**
   * Inserts the employee row and fills a matching object with the new id and the three given
   * fields; the values are placed into the SQL text as given, so they must not contain a single
   * quote.
   */
  static Employee employee(String login, String first, String last) throws Exception {
    Employee e = new Employee();
    e.setId(id("INSERT INTO \"Employee\"(login, \"firstName\", \"lastName\") VALUES ('" + login + "', '" + first + "', '" + last
        + "') RETURNING id"));
    e.setLogin(login);
    e.setFirstName(first);
    e.setLastName(last);
    return e;
  }

  /**
   * Runs one statement that must return a row and gives the integer in its first column: the id of
   * an INSERT or UPDATE with RETURNING, or a count(*). With no row, rs.next() is false and getInt
   * throws an SQLException, which fails the test.
   */
  static int id(String sql) throws Exception {
    try (Connection c = TestDatabase.connect(); ResultSet rs = c.createStatement().executeQuery(sql)) {
      rs.next();
      return rs.getInt(1);
    }
  }

  /**
   * Builds a local date with zeroed seconds and milliseconds, so dates built from the same fields
   * compare equal; Calendar months start at 0, hence month - 1, so month 3 becomes Calendar's 2,
   * which is March.
   */
  static Date day(int year, int month, int day, int hour, int minute) {
    Calendar c = Calendar.getInstance();
    c.clear();
    c.set(year, month - 1, day, hour, minute);
    return c.getTime();
  }

  /**
   * Passes only when the call throws a ModelException, or a subclass, whose message is exactly the
   * given key; any other exception, or none at all, fails the test.
   */
  static void refused(String key, Executable call) {
    assertEquals(key, assertThrows(ModelException.class, call).getMessage());
  }

  /**
   * Searches one whole calendar year, from its first to its last day at midnight, sorted by
   * ascending number, and returns the first page of at most 50 posts.
   */
  static List<Post> posts(String what, int year, String type) throws ModelException {
    return Post.select(what, day(year, 1, 1, 0, 0), day(year, 12, 31, 0, 0), type, "\"Post\".\"number\"", "ASC", 1, 50).getRecords();
  }

  @Test
  void postBookAddsFindsEditsAndDeletes() throws Exception {
    Date date = day(2031, 3, 5, 0, 0);
    // No post of that year exists yet in this class, so the maximum is 0 and this incoming post
    // gets number 1, as checked below.
    int number = Post.selectMaxNumber(2031) + 1;
    Post in = Post.insert("IN", date, "Court Office", "Our Office", caze, document, event, "writ", number, clerk);
    // Outgoing posts here carry number 0, which the insert accepts; for an incoming post 0 is
    // refused, as postNumbersRunPerYear shows.
    Post.insert("OUT", date, "Our Office", "Court Office", caze, null, null, "reply", 0, clerk);
    Post bank = Post.insert("OUT", date, "Our Office", "Bank", null, null, null, "", 0, clerk);
    // "cou*" matches the two posts naming the court office but not the bank one; with one row per
    // page the total still reports both while only one record is loaded.
    Resultset<Post> page = Post.select("cou*", day(2031, 1, 1, 0, 0), null, null, "\"Post\".\"number\"", "DESC", 1, 1);
    assertEquals(2, page.getTotal());
    assertEquals(1, page.getRecords().size());
    // The search joins the linked rows, so case number, document title, event title and employee
    // name come back filled, although the case, document and event objects given to insert held
    // only ids.
    Post found = posts("Court", 2031, "IN").get(0);
    assertEquals(List.of(1, 2031, "POST/1", "Post writ", "Post hearing", "Paula Clerk"), List.of(found.getNumber(),
        found.getYear(), found.getCaze().getNumber(), found.getDocument().getTitle(), found.getEvent().getTitle(),
        found.getEmployee().getName()));
    assertEquals(0, posts("Bank", 2031, "OUT").get(0).getNumber());
    // The edit changes the sender, drops the document and event links and hands the post to the
    // boss, keeping number and year.
    in.update("IN", date, "Court of Appeal", "Our Office", caze, null, null, "writ", number, boss);
    found = posts("Court of", 2031, null).get(0);
    // The found row keeps the inserted id, so update changed the existing row rather than adding
    // one.
    assertEquals(List.of(in.getId(), "Bert Boss"), List.of(found.getId(), found.getEmployee().getName()));
    assertNull(found.getDocument());
    // After the delete, the year's search for the bank finds nothing.
    bank.delete();
    assertTrue(posts("Bank", 2031, null).isEmpty());
  }

  @Test
  void postNumbersRunPerYear() throws Exception {
    // Any positive number that is free in its year is accepted, not only the one after the current
    // maximum.
    Post.insert("IN", day(2032, 6, 1, 0, 0), "Sender", "Us", null, null, null, null, 7, clerk);
    assertEquals(7, Post.selectMaxNumber(2032));
    // The maximum is kept per year: a year without posts gives 0.
    assertEquals(0, Post.selectMaxNumber(2033));
    // Number 7 is accepted again because it falls into another year's sequence.
    Post next = Post.insert("IN", day(2033, 1, 2, 0, 0), "Sender", "Us", null, null, null, null, 7, clerk);
    // The same number in the same year is refused with the uniqueness key, whatever the sender.
    refused("POST_UN_NUMBER_YEAR", () -> Post.insert("IN", day(2032, 12, 31, 0, 0), "S", "Us", null, null, null, null, 7, clerk));
    // Moving a post into another year takes that year's numbering.
    refused("POST_UN_NUMBER_YEAR", () -> next.update("IN", day(2032, 2, 2, 0, 0), "S", "Us", null, null, null, null, 7, clerk));
    // Incoming post numbers must be positive: both 0 and -3 are refused with the number-check key.
    refused("POST_CH_NUMBER", () -> Post.insert("IN", day(2032, 6, 1, 0, 0), "S", "Us", null, null, null, null, 0, clerk));
    refused("POST_CH_NUMBER", () -> Post.insert("IN", day(2032, 6, 1, 0, 0), "S", "Us", null, null, null, null, -3, clerk));
  }

  @Test
  void templatesAreAddedFoundEditedAndDeleted() throws Exception {
    TemplateType type = new TemplateType();
    // The template type is inserted directly, so the count below covers at least this row.
    type.setId(id("INSERT INTO \"TemplateType\"(name) VALUES ('post_letters') RETURNING id"));
    assertTrue(TemplateType.count() > 0);
    // "Dear Sir" is 8 ASCII characters, hence 8 bytes in UTF-8 and the size 8 passed to the
    // inserts below.
    byte[] text = "Dear Sir".getBytes(StandardCharsets.UTF_8);
    // Without a type nothing is stored and REQUIRED_FIELDS_MSG is thrown.
    refused("REQUIRED_FIELDS_MSG", () -> Template.insert(null, "No type", "", clerk, text, "text/plain", "txt", "a.txt", "x", 8, false));
    // With the last argument true, this template is hidden from other employees, as the boss's
    // search below shows; the power-of-attorney one, with false, stays visible.
    Template mine = Template.insert(type, "Post lease letter", "lease rent", clerk, text, "text/plain", "txt", "lease.txt", "c", 8, true);
    Template.insert(type, "Post power of attorney", "court", boss, text, "text/plain", "txt", "poa.txt", "c", 8, false);
    // Titles are unique across owners: the boss cannot reuse the clerk's title.
    refused("TEMPLATE_TITLE_IS_NOT_UNIQUE_MSG",
        () -> Template.insert(type, "Post lease letter", "", boss, text, "text/plain", "txt", "b.txt", "c", 8, false));
    // The keyword search finds "lease rent" from "rent lease", so the words need not come in the
    // stored order.
    assertEquals(List.of("Post lease letter"), titles("rent lease", "keywords", type, clerk));
    assertEquals(List.of("Post power of attorney"), titles("attorney", "title", null, clerk));
    // An empty phrase with no field lists each template of the type that the employee may see,
    // here in title order.
    assertEquals(List.of("Post lease letter", "Post power of attorney"), titles("", null, type, clerk));
    // A personal template is hidden from other employees but not from root.
    assertEquals(List.of("Post power of attorney"), titles("", null, type, boss));
    // Root is recognised by its login alone: this object has no id and still sees both templates,
    // the personal one included.
    Employee root = new Employee();
    root.setLogin("root");
    assertEquals(2, titles("post", null, type, root).size());
    // A selected template carries its owner name, file name, size, type and content, not only the
    // title.
    Template found = Template.select("lease", "title", type, clerk).get(0);
    assertEquals(List.of("Paula Clerk", "lease.txt", 8, type), List.of(found.getOwnerName(), found.getName(), found.getSize(), found.getType()));
    assertArrayEquals(text, found.getContent());
    // Nulls and size 0 in the file arguments leave the stored file as it was, as the name, size
    // and content checked below show; afterwards the boss finds the template, so it is no longer
    // hidden.
    found.update(type, "Post lease", "lease", clerk, null, null, null, null, null, 0, false, false);
    Template edited = Template.select("Post lease", "title", type, boss).get(0);
    assertEquals(List.of("lease.txt", 8), List.of(edited.getName(), edited.getSize()));
    assertArrayEquals(text, edited.getContent());
    // Once deleted the template is gone for root as well.
    edited.delete();
    assertTrue(titles("Post lease", "title", type, root).isEmpty());
  }

  /**
   * Titles in the order Template.select returns them.
   */
  static List<String> titles(String what, String by, TemplateType type, Employee e) throws ModelException {
    List<String> titles = new ArrayList<String>();
    for (Template t : Template.select(what, by, type, e)) {
      titles.add(t.getTitle());
    }
    return titles;
  }

  @Test
  void templateFileGoesOutAndComesBack() throws Exception {
    TemplateType type = new TemplateType();
    type.setId(id("INSERT INTO \"TemplateType\"(name) VALUES ('post_forms') RETURNING id"));
    byte[] first = "first draft".getBytes(StandardCharsets.UTF_8);
    // The size is given as the content's byte count.
    Template t = Template.insert(type, "Post form", "", clerk, first, "text/plain", "txt", "form.txt", "c", first.length, false);
    // save writes the content to the given file and returns it.
    File file = t.save(dir.resolve("form.txt").toFile());
    assertArrayEquals(first, Files.readAllBytes(file.toPath()));
    byte[] second = "second, edited outside".getBytes(StandardCharsets.UTF_8);
    // The file is changed outside the program and read back with updateFile, which replaces the
    // stored content, size and checksum.
    Files.write(file.toPath(), second);
    t.updateFile(file);
    Template stored = Template.select("Post form", "title", type, clerk).get(0);
    assertArrayEquals(second, stored.getContent());
    assertEquals(second.length, stored.getSize());
    // The checksum is the MD5 of the content as 32 lowercase hex digits: BigInteger(1, ...) reads
    // the digest as a positive number and %032x restores the leading zeros it would drop.
    assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(second))), stored.getChecksum());
  }

  @Test
  void mailIsValidatedAndHandedToOutlook() throws Exception {
    // An address without an @ sign is rejected.
    assertFalse(new EmailValidator().validate("paula at office"));
    File attachment = Files.writeString(dir.resolve("note.txt"), "note").toFile();
    OutlookUtils ou = new OutlookUtils();
    // One recipient, subject, body and a single attachment.
    ou.sendEmail("paula@office.example.com", "Hearing", "See the note.", List.of(attachment));
    ou.dispose();
    // The Outbox under outlook.dir holds one file per sent message; no other test here sends mail,
    // so exactly one is there.
    File[] sent = dir.resolve("outlook/Outbox").toFile().listFiles();
    assertEquals(1, sent.length);
    Properties mail = new Properties();
    // The message file is read as Java properties: To, Subject and numbered attachment keys, the
    // attachment kept by its absolute path.
    mail.load(Files.newBufferedReader(sent[0].toPath()));
    assertEquals(List.of("paula@office.example.com", "Hearing", attachment.getAbsolutePath()),
        List.of(mail.getProperty("To"), mail.getProperty("Subject"), mail.getProperty("Attachment.1")));
  }

  @Test
  void contactsAreExportedAndImported() throws Exception {
    // The object gets the same fields as the row so that it can be exported and later compared
    // with the contact by the matcher.
    Person person = new Person();
    person.setId(id("INSERT INTO \"Person\"(type, \"lastName\", \"firstName\", \"fullName\", email) VALUES "
        + "('PERSONAL', 'Nowakowski', 'Olaf', 'Nowakowski Olaf', 'olaf@example.com') RETURNING id"));
    person.setLastName("Nowakowski");
    person.setFirstName("Olaf");
    person.setEmail("olaf@example.com");
    OutlookUtils ou = new OutlookUtils();
    // Exports the person as a new contact; the following search matches the text anywhere in given
    // name, surname or company, so part of the surname finds it.
    ou.createContactFromPerson(person);
    // The search ContactPersonDialog sends for "owak".
    List<OutlookContact> found = ou.selectContacts("@SQL=(\"urn:schemas:contacts:givenName\" LIKE '%owak%' OR "
        + "\"urn:schemas:contacts:sn\" LIKE '%owak%' OR \"urn:schemas:contacts:o\" LIKE '%owak%')");
    // Exactly one contact matches, so the export created a single item.
    assertEquals(1, found.size());
    assertTrue(new ContactPersonMatcher().match(found.get(0), person));
    // The imported person is stored; the count below confirms one row with the surname, e-mail,
    // customer flag and PERSONAL type.
    Person imported = ou.createPersonFromContact(found.get(0), true);
    assertEquals(1, id("SELECT count(*) FROM \"Person\" WHERE id = " + imported.getId()
        + " AND \"lastName\" = 'Nowakowski' AND email = 'olaf@example.com' AND customer AND type = 'PERSONAL'"));
    ou.dispose();
  }

  @Test
  void contactPersonMatcherPairsByNamesOrCompany() {
    // Items are created but never saved; only the matcher's comparison is tested here.
    OutlookFolder contacts = new Outlook().getDefaultFolder(FolderType.CONTACTS);
    OutlookContact contact = (OutlookContact) contacts.createItem(ItemType.CONTACT);
    contact.setFirstName("Ann");
    contact.setLastName("SMITH");
    Person person = new Person();
    person.setFirstName("ann");
    person.setLastName("Smith");
    ContactPersonMatcher matcher = new ContactPersonMatcher();
    // First and last names are compared ignoring case.
    assertTrue(matcher.match(contact, person));
    person.setFirstName("Anna");
    // A first name that only starts with the contact's first name does not pair.
    assertFalse(matcher.match(contact, person));
    OutlookContact company = (OutlookContact) contacts.createItem(ItemType.CONTACT);
    company.setCompanyName("Acme Ltd");
    Person acme = new Person();
    acme.setName("ACME LTD");
    // A company contact pairs with a person whose name equals the company name, again ignoring
    // case.
    assertTrue(matcher.match(company, acme));
    // Blank names (a person just imported from a contact without them) pair with nothing.
    Person blank = new Person();
    blank.setName("");
    blank.setFirstName("");
    blank.setLastName("");
    assertFalse(matcher.match(company, blank));
    assertFalse(matcher.match(contact, blank));
    // A null contact gives false instead of an exception.
    assertFalse(matcher.match(null, person));
  }

  @Test
  void stageActionsGoToOutlookAndComeBack() throws Exception {
    OutlookUtils ou = new OutlookUtils();
    OutlookTask task = (OutlookTask) ou.getOutlook().getDefaultFolder(FolderType.TASKS).createItem(ItemType.TASK);
    task.setSubject("File the appeal");
    task.setDueDate(day(2030, 4, 10, 9, 0));
    // Saved so that selectTasks below can find it in the tasks folder.
    task.save();
    // The action takes its name from the task's subject and is stored under the given stage with
    // the clerk as author, as the count checks.
    Action action = ou.createActionFromTask(task, clerk, caze, stage);
    assertEquals(1, id("SELECT count(*) FROM \"Action\" WHERE id = " + action.getId() + " AND name = 'File the appeal' AND \"stageId\" = "
        + stage.getId() + " AND \"authorId\" = " + clerk.getId()));
    // Filter keys as the screens pass them, a date range and a phrase; the task's due date and
    // subject fall within both.
    Map<String, Object> filter = new HashMap<String, Object>();
    filter.put("dateFrom", day(2030, 4, 1, 0, 0));
    filter.put("dateTo", day(2030, 4, 30, 0, 0));
    filter.put("phrase", "appeal");
    assertEquals(1, ou.selectTasks(filter).size());
    // The first folder that holds appointments serves as the calendar.
    OutlookFolder calendar = ou.selectFolders(ItemType.APPOINTMENT).get(0);
    ou.createAppointmentFromAction(action, calendar);
    List<OutlookAppointment> appointments = ou.selectAppointments(filter, calendar);
    assertEquals(1, appointments.size());
    // Ending the range the day before the task's due day leaves the appointment out, so the
    // appointment made from the action does not start before that day.
    filter.put("dateTo", day(2030, 4, 9, 0, 0));
    assertTrue(ou.selectAppointments(filter, calendar).isEmpty());
    // The appointment and the task each pair back with the action they came from or produced.
    assertTrue(new AppointmentActionMatcher().match(appointments.get(0), action));
    assertTrue(new TaskActionMatcher().match(task, action));
    ou.dispose();
  }

  @Test
  void actionMatchersPairByDayAndSubject() {
    OutlookFolder tasks = new Outlook().getDefaultFolder(FolderType.TASKS);
    OutlookTask task = (OutlookTask) tasks.createItem(ItemType.TASK);
    // Surrounding spaces and letter case differ among the three subjects and the times differ
    // within one day, yet both matchers pair.
    task.setSubject(" Call the court ");
    task.setDueDate(day(2030, 5, 6, 8, 0));
    OutlookAppointment appointment = (OutlookAppointment) new Outlook().getDefaultFolder(FolderType.CALENDAR).createItem(ItemType.APPOINTMENT);
    appointment.setSubject("call the COURT");
    appointment.setStart(day(2030, 5, 6, 23, 30));
    Action action = new Action();
    action.setName("Call the court");
    action.setDate(day(2030, 5, 6, 17, 0));
    assertTrue(new TaskActionMatcher().match(task, action));
    assertTrue(new AppointmentActionMatcher().match(appointment, action));
    action.setName("Call the bank");
    // Another name stops the task matcher.
    assertFalse(new TaskActionMatcher().match(task, action));
    // Built with false, the appointment matcher pairs despite the different name.
    assertTrue(new AppointmentActionMatcher(false).match(appointment, action));
    // With both name and day now changed, neither matcher pairs when the third argument is false.
    action.setDate(day(2030, 5, 7, 0, 30));
    assertFalse(new TaskActionMatcher().match(task, action, false));
    assertFalse(new AppointmentActionMatcher().match(appointment, action, false));
    // A null task gives false.
    assertFalse(new TaskActionMatcher().match(null, action));
  }

  @Test
  void timetableEventsGoToTheCalendarAndComeBack() throws Exception {
    Event meeting = new Event();
    meeting.setTitle("Post meeting");
    // The meeting runs from one midnight to the next.
    meeting.setType("MEETING");
    meeting.setFrom(day(2030, 6, 3, 0, 0));
    meeting.setTo(day(2030, 6, 4, 0, 0));
    // EventDialog's "add to Outlook" box.
    Appointment.createInstance(meeting).insert();
    // AppointmentDialog reads the shown period with this restriction.
    java.text.DateFormat df = Main.getInstance().getOutlookTimestampFormat();
    // Both bounds are exclusive; the meeting is the only calendar item in that month, so exactly
    // one item comes back.
    ItemsIterator it = new Outlook().getDefaultFolder(FolderType.CALENDAR).getItems().findItems(
        "[Start] > '" + df.format(day(2030, 6, 1, 0, 0)) + "' AND [Start] < '" + df.format(day(2030, 6, 30, 0, 0)) + "'", true);
    OutlookAppointment oa = (OutlookAppointment) it.nextItem();
    assertFalse(it.hasNext());
    // The appointment is rebuilt from the stored item's fields with 15 as its reminder value,
    // which ends up as the reminder's before column.
    Appointment a = new Appointment(oa.getSubject(), oa.getLocation(), oa.getStart(), oa.getEnd(), oa.getBody(), 15);
    assertTrue(new AppointmentEventMatcher().match(a, meeting));
    // A one-minute change of the end already breaks the pairing.
    meeting.setTo(day(2030, 6, 4, 0, 1));
    assertFalse(new AppointmentEventMatcher().match(a, meeting));
    // Import as AppointmentDialog does it: a reminder for the lead time, then the event.
    Reminder reminder = Reminder.insert(clerk, "BEFORE", null, a.getReminder(), false, false, true);
    Event imported = Event.insert(clerk, clerk, reminder, a.getSubject(), a.getBody(), "OTHER", null, null, null, a.getStartTime(),
        a.getEndTime(), false);
    // The join proves the stored event points at the new reminder with the lead time 15.
    assertEquals(1, id("SELECT count(*) FROM \"Event\" e JOIN \"Reminder\" r ON r.id = e.\"reminderId\" WHERE e.id = "
        + imported.getId() + " AND e.title = 'Post meeting' AND r.before = 15"));
  }
}
