/*
 * Integration tests that drive the Action, Phase, Event and Reminder model calls the desk screens
 * make, against the shared test database. rows() first inserts fixed rows through plain JDBC: a
 * role, two employees, a case with a stage, a person and a document. Each test then creates its
 * own actions, events or reminders through the model and checks what select, update, delete and
 * the due-reminder queries return. Helper methods build filters, insert actions of either type and
 * read names back from select2.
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
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Actions, phases, events and reminders (the user's desk) as the screens call them. */
class ActionTest {

  /**
   * Filled once by rows() and read by every test. boss's role carries action.manage, while clerk
   * has no role.
   */
  static Employee boss, clerk;
  static Case caze;
  static Stage stage;
  static Person person;
  static Document document;
  /**
   * MIN is one minute in milliseconds. DAY is 24 * 60 of them, i.e. 86,400,000 ms, used for
   * offsets from the current time.
   */
  static final long MIN = 60000L, DAY = 24 * 60 * MIN;

  @BeforeAll
  static void rows() throws Exception {
    // install must run before any JDBC insert or model call, since it creates the database and
    // sets Model's client.
    TestDatabase.install();
    int role = id("INSERT INTO \"Role\"(name, privileges) VALUES ('act_role', 'action.manage') RETURNING id");
    boss = employee("act_boss", "Anna", "Boss", role);
    clerk = employee("act_clerk", "Carl", "Clerk", null);
    caze = new Case();
    // The case row must exist before the stage and document rows, which refer to it by caseId.
    // boss is both its plenipotentiary and its leader.
    caze.setId(id("INSERT INTO \"Case\"(number, \"plenipotentiaryId\", \"leaderId\", \"openingDate\") VALUES ('ACT/1', "
        + boss.getId() + ", " + boss.getId() + ", '2024-01-01') RETURNING id"));
    // Only the fields the tests use are set on these objects: the generated ids, the case number
    // and the stage's caseId.
    caze.setNumber("ACT/1");
    stage = new Stage();
    stage.setId(id("INSERT INTO \"Stage\"(\"caseId\", date, name) VALUES (" + caze.getId() + ", '2024-01-02', 'First') RETURNING id"));
    stage.setCaseId(caze.getId());
    person = new Person();
    person.setId(id("INSERT INTO \"Person\"(\"lastName\", \"firstName\", \"fullName\") VALUES ('Payne', 'Pat', 'Payne Pat') RETURNING id"));
    document = new Document();
    document.setId(id("INSERT INTO \"Document\"(\"caseId\", number, title, date, type) VALUES (" + caze.getId()
        + ", 1, 'Writ', '2024-01-03', 'IN') RETURNING id"));
  }

  /**
   * role may be null. String concatenation then writes the SQL literal null, giving an employee
   * with no role.
   */
  static Employee employee(String login, String first, String last, Integer role) throws Exception {
    Employee e = new Employee();
    e.setId(id("INSERT INTO \"Employee\"(login, \"firstName\", \"lastName\", \"roleId\") VALUES ('" + login + "', '" + first
        + "', '" + last + "', " + role + ") RETURNING id"));
    e.setLogin(login);
    return e;
  }

  /**
   * Runs an INSERT ... RETURNING id as a query and reads the first column of its single row. Each
   * call opens and closes its own connection.
   */
  static int id(String sql) throws Exception {
    try (Connection c = TestDatabase.connect(); ResultSet rs = c.createStatement().executeQuery(sql)) {
      rs.next();
      return rs.getInt(1);
    }
  }

  /**
   * clear() zeroes the seconds and milliseconds, so equal arguments give equal Dates. For example,
   * at(11, 0) is local midnight at the start of 11 March 2030.
   */
  static Date at(int day, int hour) {
    Calendar cal = Calendar.getInstance();
    cal.clear();
    cal.set(2030, Calendar.MARCH, day, hour, 0);
    return cal.getTime();
  }

  static Action action(Date date, String name, Employee author, Employee employee, Reminder ar, Reminder er, boolean done,
      String type) throws ModelException {
    // Only a CASE action gets the case and stage. Any other type gets the person, and the text is
    // "about " plus the name.
    boolean isCase = type.equals(Action.TYPE_CASE);
    return Action.insert(date, Action.DATE_DATE, name, "about " + name, done, false, null, null, null, author, ar, employee, er,
        isCase ? caze : null, isCase ? stage : null, isCase ? null : person, null, type, new ArrayList<Phase>());
  }

  /**
   * Reads page 1 with up to 100 rows and keeps each record's "name" in the order select2 returns.
   */
  static List<String> names(Map filter, String column, String dir) throws ModelException {
    return Action.select2(filter, column, dir, 1, 100).getRecords().stream().map(m -> (String) m.get("name"))
        .collect(Collectors.toList());
  }

  /**
   * Starts with both employees as authors and as employees, then adds or overrides key/value
   * pairs. For example, filter("done", "TRUE") keeps both lists and adds done.
   */
  static Map<String, Object> filter(Object... kv) {
    Map<String, Object> f = new HashMap<String, Object>();
    f.put("authors", Arrays.asList(boss, clerk));
    f.put("employees", Arrays.asList(boss, clerk));
    for (int i = 0; i < kv.length; i += 2) {
      f.put((String) kv[i], kv[i + 1]);
    }
    return f;
  }

  // Job 48: the action list with quick find, the advanced filter's branches, paging and every sort column.
  @Test
  void actionListFiltersPagesAndSorts() throws Exception {
    // Actions on 1, 2 and 3 March. The first is by boss for clerk, a CASE action. The second is by
    // clerk for clerk, done, a PERSON action. The third is by boss for boss, a PERSON action.
    action(at(1, 9), "L call court", boss, clerk, null, null, false, Action.TYPE_CASE);
    action(at(2, 15), "L visit client", clerk, clerk, null, null, true, Action.TYPE_PERSON);
    action(at(3, 9), "L draft letter", boss, boss, null, null, false, Action.TYPE_PERSON);
    String date = "\"Action\".\"date\"";
    // Quick find and a user without ACTION_SELECT: own actions, written or to do.
    assertEquals(List.of("L call court", "L visit client"), names(filter("authors", List.of(clerk), "employees", List.of(clerk)), date, "ASC"));
    assertEquals(List.of("L call court", "L draft letter"), names(filter("authors", List.of(boss), "employees", List.of()), date, "ASC"));
    // With both lists empty, the result is empty, not every action.
    assertEquals(List.of(), names(filter("authors", List.of(), "employees", List.of()), date, "ASC"));
    // "LETTER" finds "L draft letter", so the phrase match ignores case.
    assertEquals(List.of("L draft letter"), names(filter("phrase", "LETTER"), date, "ASC"));
    assertEquals(List.of("L visit client"), names(filter("done", "TRUE"), date, "ASC"));
    assertEquals(List.of("L call court", "L draft letter"), names(filter("done", "FALSE"), date, "ASC"));
    // From and to both at midnight on 2 March still match the 15:00 action that day, so the range
    // covers whole days.
    assertEquals(List.of("L visit client"), names(filter("dateFrom", at(2, 0), "dateTo", at(2, 0)), date, "ASC"));
    assertEquals(List.of("L call court"), names(filter("type", "CASE", "caseId", caze.getId(), "case", "ACT/1", "stageId", stage.getId()), date, "ASC"));
    assertEquals(List.of("L visit client", "L draft letter"), names(filter("personId", person.getId(), "person", "Payne Pat"), date, "ASC"));
    // Paging: page 2 of 1 row, newest first, with the total of all pages.
    Resultset<Map> page = Action.select2(filter(), date, "DESC", 2, 1);
    assertEquals(3, page.getTotal());
    assertEquals("L visit client", page.getRecords().get(0).get("name"));
    // Every column the panel sorts by (ActionPanel.ActionTableModel.getColumnIdentifier).
    for (String column : List.of(date, "\"Action\".\"name\"", "\"Author\".\"lastName\"", "\"Employee\".\"lastName\"",
        "\"Case\".\"number\"", "\"Person\".\"fullName\"", "\"duration\"")) {
      assertEquals(3, names(filter(), column, "DESC").size(), column);
    }
    assertEquals(List.of("L call court", "L draft letter", "L visit client"), names(filter(), "\"Action\".\"name\"", "ASC"));
    // The row as the table and TaskDialog (Action.fromMap) read it.
    Map row = Action.select2(filter("type", "CASE")).getRecords().get(0);
    assertEquals("Boss Anna", row.get("author"));
    assertEquals("Clerk Carl", row.get("employee"));
    assertEquals("ACT/1", row.get("case"));
    assertEquals(0L, row.get("duration"));
    assertEquals(Boolean.FALSE, row.get("done"));
    assertEquals(clerk.getId(), Action.fromMap(row).getEmployeeId());
    assertEquals("Payne Pat", Action.select2(filter("type", "PERSON")).getRecords().get(0).get("person"));
  }

  // Job 49: add with both reminders and all pickers, view, edit, mark done/undone, delete.
  @Test
  void addViewEditMarkDoneAndDeleteAction() throws Exception {
    // The insert runs in one explicit transaction, committed before the reads. endTransaction sits
    // in finally so the transaction is ended even if insert or commit throws.
    Model.getSqlMapClient().startTransaction();
    Action a;
    try {
      // The author is reminded 30 minutes before. The employee is reminded at 08:00 on 4 March,
      // two hours ahead of the deadline.
      Reminder ar = Reminder.insert(boss, Reminder.TYPE_BEFORE, null, 30, false, false, true);
      Reminder er = Reminder.insert(clerk, Reminder.TYPE_DATE, at(4, 8), 0, false, false, true);
      a = Action.insert(at(4, 10), Action.DATE_DEADLINE, "E appeal", "text", false, false, null, null, null, boss, ar, clerk, er,
          caze, stage, person, document, Action.TYPE_CASE, new ArrayList<Phase>());
      Model.getSqlMapClient().commitTransaction();
    } finally {
      Model.getSqlMapClient().endTransaction();
    }
    // selectById loads the linked author, employee, case, stage, person, document and both
    // reminders as objects, which are checked one by one below.
    Action v = Action.selectById(a.getId());
    assertEquals("E appeal", v.getName());
    assertEquals(Action.DATE_DEADLINE, v.getDateType());
    assertEquals(boss, v.getAuthor());
    assertTrue(v.getAuthor().hasPrivilege(Privilege.ACTION_MANAGE));
    assertEquals("Carl Clerk", v.getEmployee().toString());
    assertEquals("ACT/1", v.getCaze().getNumber());
    assertEquals("First", v.getStage().getName());
    assertEquals("Payne Pat", v.getPerson().toString());
    assertEquals("Writ", v.getDocument().toString());
    assertEquals(30L, v.getAuthorReminder().getBefore());
    assertEquals(at(4, 8), v.getEmployeeReminder().getDate());
    assertTrue(v.getPhases().isEmpty());
    assertTrue(Action.selectByStageId(stage.getId()).contains(v));
    // Edit as ActionDialog3 does: the cleared author reminder is deleted, the rest updated.
    int authorReminder = v.getAuthorReminderId();
    // Order of the edit: update the employee reminder, delete the author reminder, then update the
    // action with a null author reminder, person and document.
    v.getEmployeeReminder().update(clerk, Reminder.TYPE_BEFORE, null, 60, false, false, true);
    v.getAuthorReminder().delete();
    v.update(at(5, 10), Action.DATE_DATE, "E appeal filed", "text", false, false, null, null, null, boss, null, clerk,
        v.getEmployeeReminder(), caze, stage, null, null, Action.TYPE_CASE);
    Action w = Action.selectById(a.getId());
    assertEquals("E appeal filed", w.getName());
    assertNull(w.getAuthorReminder());
    assertNull(Reminder.selectById(authorReminder));
    assertEquals(60L, w.getEmployeeReminder().getBefore());
    assertNull(w.getPerson());
    assertNull(w.getDocument());
    // Done is set through the instance method, then cleared through the static one by id, with
    // each checked by reloading.
    w.markDone(true);
    assertTrue(Action.selectById(a.getId()).isDone());
    Action.markDone(a.getId(), false);
    assertFalse(Action.selectById(a.getId()).isDone());
    Action.delete(a.getId());
    assertNull(Action.selectById(a.getId()));
    // Deleting the action also removed its employee reminder row.
    assertNull(Reminder.selectById(w.getEmployeeReminderId()));
  }

  // Job 49 rules: required fields, repeat dates kept, and a case given without a stage (a PERSON action).
  @Test
  void actionRulesRepeatAndCaseWithoutStage() throws Exception {
    // validate rejects a null date, and a CASE action with no case, with the REQUIRED_FIELDS_MSG
    // key. A PERSON action with neither case nor stage passes.
    ModelException me = assertThrows(ModelException.class, () -> Action.validate(null, "x", Action.TYPE_CASE, caze, stage));
    assertEquals("REQUIRED_FIELDS_MSG", me.getMessage());
    me = assertThrows(ModelException.class, () -> Action.validate(at(1, 1), "x", Action.TYPE_CASE, null, stage));
    assertEquals("REQUIRED_FIELDS_MSG", me.getMessage());
    Action.validate(at(1, 1), "x", Action.TYPE_PERSON, null, null);
    // insert applies the same check, so a null date never reaches the database.
    me = assertThrows(ModelException.class, () -> action(null, "R no date", boss, boss, null, null, false, Action.TYPE_PERSON));
    assertEquals("REQUIRED_FIELDS_MSG", me.getMessage());

    // Weekly repeat from 6 to 27 March. A case is given, but with no stage and the PERSON type.
    Action r = Action.insert(at(6, 9), Action.DATE_DATE, "R weekly", null, false, true, at(6, 0), at(27, 0), "WEEKLY", boss,
        null, boss, null, caze, null, person, null, Action.TYPE_PERSON, new ArrayList<Phase>());
    Action v = Action.selectById(r.getId());
    assertTrue(v.isRepeat());
    assertEquals(at(6, 0), v.getRepeatFrom());
    assertEquals(at(27, 0), v.getRepeatTo());
    assertEquals("WEEKLY", v.getRepeatPattern());
    assertNull(v.getStage());
    // In the list row, the missing stage comes back as stageId 0 rather than null.
    Action fromRow = Action.fromMap(Action.select2(filter("phrase", "R weekly")).getRecords().get(0));
    assertEquals(at(27, 0), fromRow.getRepeatTo());
    assertEquals(0, fromRow.getStageId());
  }

  // Job 50: tracking stores one phase; phases added, edited and removed give the duration in whole minutes.
  @Test
  void trackingAndPhasesGiveDuration() throws Exception {
    Action a = Action.selectById(action(at(7, 9), "T research", clerk, clerk, null, null, false, Action.TYPE_PERSON).getId());
    // The current phase's start is pushed back 90 minutes 30 seconds. Stopping then stores one
    // phase, and the duration counts whole minutes only, so it is 90.
    Action.startTracking(a, "reading");
    assertTrue(a.isInProgress());
    Action.getPhase().setFrom(new Date(System.currentTimeMillis() - 90 * MIN - 30000));
    Phase tracked = Action.stopTracking();
    assertNull(Action.getCurrent());
    assertFalse(a.isInProgress());
    assertTrue(tracked.getId() > 0);
    assertEquals(90L, a.getDuration());
    // 10:00 to 10:30:59 adds 30 whole minutes: 90 + 30 = 120.
    Phase p = a.addPhase(at(7, 10), new Date(at(7, 10).getTime() + 30 * MIN + 59000), "writing");
    assertEquals(120L, a.getDuration());
    // Widening to 10:00 to 11:00 makes this phase 60 minutes: 90 + 60 = 150, both on reload and in
    // the list row.
    p.update(at(7, 10), at(7, 11), "writing more");
    Action v = Action.selectById(a.getId());
    assertEquals(150L, v.getDuration());
    assertEquals(2, v.getPhases().size());
    assertEquals(150L, Action.select2(filter("phrase", "T research")).getRecords().get(0).get("duration"));
    // Removing the first phase (the tracked 90 minutes) leaves 60, both in memory and stored.
    v.removePhase(v.getPhases().get(0));
    assertEquals(60L, v.getDuration());
    assertEquals(60L, Action.selectById(a.getId()).getDuration());
  }

  // Jobs 52, 53: events with a reminder, the timetable's filters, view, edit, delete, and a multi-day event cut into days.
  @Test
  void timetableEventsFiltersAndExplode() throws Exception {
    // A trial on 11 March from 9 to 11 for clerk with a 15-minute reminder. A meeting from 10
    // March 10:00 to 12 March 11:00 with no employee. boss's dentist visit on 11 March from 14 to
    // 15.
    Reminder reminder = Reminder.insert(clerk, Reminder.TYPE_BEFORE, null, 15, false, false, true);
    Event trial = Event.insert(boss, clerk, reminder, "V hearing", "room 2", Event.TYPE_TRIAL, caze, person, null, at(11, 9),
        at(11, 11), false);
    Event meeting = Event.insert(boss, null, null, "V conference", null, Event.TYPE_MEETING, null, null, null, at(10, 10),
        at(12, 11), false);
    Event other = Event.insert(boss, boss, null, "V dentist", null, Event.TYPE_OTHER, null, null, null, at(11, 14), at(11, 15), false);
    Map<String, Object> day = new HashMap<String, Object>();
    // From and to are both 12:00 on 11 March, yet the 9 to 11 trial matches, so the range covers
    // the whole day. With unattached set, the employee-less meeting also comes back, ahead of the
    // trial because it starts earlier.
    day.put("from", at(11, 12));
    day.put("to", at(11, 12));
    day.put("employeeId", clerk.getId());
    day.put("unattached", true);
    assertEquals(List.of(meeting, trial), Event.select(day));
    day.put("unattached", false);
    assertEquals(List.of(trial), Event.select(day));
    day.remove("employeeId");
    day.put("types", List.of("OTHER", "MEETING"));
    assertEquals(List.of(other), Event.select(day));
    // This overload takes a type and a day range: the trial is found on 11 March but not on 12 or
    // 13 March.
    assertEquals(List.of(trial), Event.select(Event.TYPE_TRIAL, null, true, at(11, 0), at(11, 0)));
    assertEquals(List.of(), Event.select(Event.TYPE_TRIAL, null, true, at(12, 0), at(13, 0)));

    Event v = Event.selectById(trial.getId());
    assertEquals(boss, v.getAuthor());
    assertEquals(clerk, v.getEmployee());
    assertEquals(15L, v.getReminder().getBefore());
    assertEquals("ACT/1", v.getCaze().getNumber());
    assertEquals("Payne Pat", v.getPerson().toString());
    assertNull(v.getInstitution());
    // Marking the reminder DELETE before update removes its row and unlinks it from the event.
    v.getReminder().setModelAction(ModelAction.DELETE);
    v.update(boss, clerk, v.getReminder(), "V hearing moved", null, Event.TYPE_TRIAL, caze, null, null, at(11, 10), at(11, 12), false);
    Event w = Event.selectById(trial.getId());
    assertEquals("V hearing moved", w.getTitle());
    assertNull(w.getReminder());
    assertNull(Reminder.selectById(reminder.getId()));
    Reminder r2 = Reminder.insert(clerk, Reminder.TYPE_DATE, at(9, 8), 0, false, false, true);
    // A new reminder linked through update is deleted together with the event.
    w.update(boss, clerk, r2, w.getTitle(), null, Event.TYPE_TRIAL, null, null, null, w.getFrom(), w.getTo(), false);
    w.delete();
    assertNull(Event.selectById(trial.getId()));
    assertNull(Reminder.selectById(r2.getId()));

    // The three-day meeting is cut into one event per day. The first day runs from 10:00, the
    // middle day from midnight to 1 ms before the next midnight, and the last day ends at 11:00. A
    // single-day event stays whole.
    List<Event> days = Event.selectById(meeting.getId()).explode();
    assertEquals(3, days.size());
    assertEquals(Arrays.asList(Event.META_START, Event.META_CONTINUE, Event.META_STOP),
        days.stream().map(Event::getMeta).collect(Collectors.toList()));
    assertEquals(at(10, 10), days.get(0).getFrom());
    assertEquals(at(11, 0), days.get(1).getFrom());
    assertEquals(at(12, 0).getTime() - 1, days.get(1).getTo().getTime());
    assertEquals(at(12, 11), days.get(2).getTo());
    assertEquals(1, Event.selectById(other.getId()).explode().size());
  }

  // Job 56: which reminders are due at login/refresh, in event-date order; reschedule and delete.
  @Test
  void dueRemindersRescheduleAndDelete() throws Exception {
    // A fresh employee, so the due lists hold only the reminders made here.
    Employee me = employee("act_alarm", "Al", "Arm", null);
    long now = System.currentTimeMillis();
    // soon fires 30 minutes before an action 10 minutes away, so it is due now. later fires at now
    // + 90 minutes.
    Reminder soon = Reminder.insert(me, Reminder.TYPE_BEFORE, null, 30, false, false, true);
    action(new Date(now + 10 * MIN), "D soon", me, me, soon, null, false, Action.TYPE_PERSON);
    Reminder later = Reminder.insert(me, Reminder.TYPE_BEFORE, null, 30, false, false, true);
    action(new Date(now + 120 * MIN), "D later", me, me, later, null, false, Action.TYPE_PERSON);
    // dated is the employee reminder on an action boss wrote. ofDone sits on a done action, and
    // silent has its last flag false. The assertions below show neither is ever listed.
    Reminder dated = Reminder.insert(me, Reminder.TYPE_DATE, new Date(now - 5 * MIN), 0, false, false, true);
    action(new Date(now + DAY), "D tomorrow", boss, me, null, dated, false, Action.TYPE_PERSON);
    Reminder ofDone = Reminder.insert(me, Reminder.TYPE_DATE, new Date(now - 5 * MIN), 0, false, false, true);
    action(new Date(now + DAY), "D done", me, me, ofDone, null, true, Action.TYPE_PERSON);
    Reminder silent = Reminder.insert(me, Reminder.TYPE_DATE, new Date(now - 5 * MIN), 0, false, false, false);
    action(new Date(now + DAY), "D silent", me, me, silent, null, false, Action.TYPE_PERSON);
    Reminder ofEvent = Reminder.insert(me, Reminder.TYPE_BEFORE, null, 15, false, false, true);
    Event.insert(me, me, ofEvent, "D meeting", null, Event.TYPE_MEETING, null, null, null, new Date(now + 5 * MIN),
        new Date(now + 65 * MIN), false);

    // Due now are the meeting (reminder at now - 10 minutes), soon and dated, ordered by the
    // event's date: now + 5 minutes, now + 10 minutes, now + 1 day.
    List<Reminder> due = Reminder.selectByEmployee(me, 0);
    assertEquals(List.of("D meeting", "D soon", "D tomorrow"), due.stream().map(Reminder::getEventTitle).collect(Collectors.toList()));
    assertEquals(List.of("EVENT", "ACTION", "ACTION"), due.stream().map(Reminder::getEventType).collect(Collectors.toList()));
    // With 120 the list also includes later, whose reminder falls at now + 90 minutes, giving
    // four.
    assertEquals(4, Reminder.selectByEmployee(me, 120).size());
    // boss wrote the tomorrow action, but its reminder belongs to the employee, so boss has none.
    assertEquals(List.of(), Reminder.selectByEmployee(boss, 0));

    // due.get(1) is soon's reminder. Moving it to an hour ahead drops it from what is due now,
    // leaving two.
    Reminder r = due.get(1);
    r.reschedule(Reminder.TYPE_DATE, new Date(now + 60 * MIN), 0, false, false, true);
    assertEquals(2, Reminder.selectByEmployee(me, 0).size());
    Reminder.delete(List.of(due.get(0), due.get(2)));
    assertEquals(List.of(), Reminder.selectByEmployee(me, 0));
    assertNull(Reminder.selectById(dated.getId()));
  }
}
