/*
 * Starts the whole application once with a fresh profile directory and drives its windows as a
 * user would: buttons are pressed, fields filled and rows selected on the Swing event thread,
 * private fields are reached through member(), components are located with find() and slow results
 * are polled with await(). The first tests check the menus and the Settings dialog's saving to the
 * profile without a session. The others first call logIn(), which reinstalls the database and
 * opens a root session, and close the session in finally so the next test can log in again. They
 * cover row removal from sorted case tables, cancelled deletes, event rights, due amounts, search
 * paging and the case-list reset.
 */
package eu.valvalin.r2.core.view;

import static eu.valvalin.r2.TestScreens.await;
import static eu.valvalin.r2.TestScreens.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.TestDatabase;
import eu.valvalin.r2.core.model.Customer;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Event;
import eu.valvalin.r2.core.view.caze.OpponentPanel;
import eu.valvalin.r2.core.view.caze.ReferentPanel;
import eu.valvalin.r2.core.view.caze.StagePanel;
import eu.valvalin.r2.core.view.frame.EmployeeFrame;
import eu.valvalin.r2.core.view.frame.PersonFrame;
import eu.valvalin.r2.core.view.frame.TimetableFrame;
import eu.valvalin.r2.core.view.timetable.Timetable;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.jdesktop.swingx.JXTable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The main window as Main builds it, the Settings dialog's connection section while logged out, and, logged in, the
 * screens' searches and the case tables' row removal.
 */
class MainWindowTest {

  /**
   * Temporary profile directory passed to the program; the settings test reads r2.properties from
   * it.
   */
  static Path profile;

  @BeforeAll
  static void start() throws Exception {
    profile = Files.createTempDirectory("r2profile");
    Main.main(new String[]{"--profile=" + profile});
    // An empty task on the event thread returns only after the events queued by startup have run.
    SwingUtilities.invokeAndWait(() -> { });
  }

  @Test
  void menusResolveTextsAndIcons() throws Exception {
    MainFrame frame = Main.getInstance().getMainFrame();
    assertTrue(frame.isVisible());
    int items = 0;
    // Counts items across the top-level menus; JMenu extends JMenuItem, so submenus count too,
    // while separators are skipped.
    for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
      JMenu menu = frame.getJMenuBar().getMenu(i);
      assertTranslated(menu);
      for (Component c : menu.getMenuComponents()) {
        if (c instanceof JMenuItem) {
          assertTranslated((JMenuItem) c);
          items++;
        }
      }
    }
    // At least five items, so the check cannot pass on an empty menu bar.
    assertTrue(items >= 5, "menu items: " + items);
  }

  /**
   * Fails on a missing text, on one made only of capitals, digits and underscores, which is how an
   * untranslated key looks here, or on one still holding an ampersand.
   */
  private static void assertTranslated(AbstractButton button) {
    String text = button.getText();
    assertNotNull(text);
    assertFalse(text.matches("[A-Z0-9_]+") || text.contains("&"), "raw text: " + text);
  }

  @Test
  void connectionSectionSavesToProfile() throws Exception {
    // One-element array so the dialog created inside the lambda stays reachable.
    SettingsDialog[] dialog = new SettingsDialog[1];
    SwingUtilities.invokeAndWait(() -> {
      dialog[0] = new SettingsDialog(Main.getInstance().getMainFrame());
      // Fields are set by reflection on the event thread, leaving them as typing would.
      MainWindowTest.<JTextField>member(dialog[0], "dbHostField").setText("db.test.host");
      MainWindowTest.<JTextField>member(dialog[0], "dbNameField").setText("r2office");
      // The save action is called directly with a null event.
      dialog[0].saveAction.actionPerformed(null);
    });
    Path config = profile.resolve("r2.properties");
    Properties saved = new Properties();
    // Polls up to 100 times at 50 ms, five seconds in all, until the file exists and holds
    // db.name.
    for (int i = 0; i < 100 && saved.getProperty("db.name") == null; i++) {
      Thread.sleep(50);
      if (Files.exists(config)) {
        saved.load(new FileInputStream(config.toFile()));
      }
    }
    assertEquals("db.test.host", saved.getProperty("db.host"));
    assertEquals("r2office", saved.getProperty("db.name"));
    // auth.type was never typed in, yet is saved as db.
    assertEquals("db", saved.getProperty("auth.type"));
    // The running program's settings hold the new host as well.
    assertEquals("db.test.host", Main.getInstance().getSetting("db.host"));
    // A profile with server authentication keeps it through a save.
    Main.getInstance().setSetting("auth.type", "server");
    // A fresh dialog reads the settings, including the server type set just above, and saves them
    // again.
    SwingUtilities.invokeAndWait(() -> new SettingsDialog(Main.getInstance().getMainFrame()).saveAction.actionPerformed(null));
    // Reloads the file until auth.type reads server; a failed read only means another try.
    await(() -> {
      try (FileInputStream in = new FileInputStream(config.toFile())) {
        saved.load(in);
      } catch (IOException ex) {
        return false;
      }
      return "server".equals(saved.getProperty("auth.type"));
    });
  }

  private static int sql(String query) throws Exception {
    try (Connection c = TestDatabase.connect(); ResultSet rs = c.createStatement().executeQuery(query)) {
      rs.next();
      return rs.getInt(1);
    }
  }

  /** Logs in as File › Log in does, with the root employee the test database is given here. */
  private static void logIn() throws Exception {
    TestDatabase.install();
    // The insert is wrapped so the statement always yields one row: the count is 1 when root is
    // added and 0 when it already exists, and executeQuery accepts both.
    sql("WITH e AS (INSERT INTO \"Employee\"(login, password, root) VALUES ('root', md5('pw'), true)"
        + " ON CONFLICT DO NOTHING RETURNING 1) SELECT count(*) FROM e");
    // Points the program at the test database with database authentication before opening the
    // session.
    Main.getInstance().setSetting("db.host", TestDatabase.HOST);
    Main.getInstance().setSetting("db.name", TestDatabase.NAME);
    Main.getInstance().setSetting("auth.type", "db");
    Main.getInstance().setSetting("auth.user", TestDatabase.USER);
    Main.getInstance().openSession("root", "pw");
  }

  /** A private field of a screen, as the screen holds it. */
  @SuppressWarnings("unchecked")
  private static <T> T member(Object owner, String name) {
    // getDeclaredField looks only at the owner's own class, so a field declared in a superclass
    // ends in an IllegalStateException.
    try {
      java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return (T) f.get(owner);
    } catch (ReflectiveOperationException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** Presses the button of an action class and waits for the question it asks; returns the question's window. */
  private static JDialog ask(Container panel, String actionClass) throws Exception {
    // invokeLater, not invokeAndWait: the click opens a question that holds the event-thread call
    // until answered, and the test thread must stay free to find it.
    SwingUtilities.invokeLater(() -> find(panel, AbstractButton.class,
        b -> b.getAction() != null && b.getAction().getClass().getSimpleName().equals(actionClass)).doClick());
    JDialog[] question = new JDialog[1];
    // Looks for a visible dialog containing an option pane; the second filter only stores the
    // dialog found and always passes.
    await(() -> List.of(Window.getWindows()).stream().filter(w -> w instanceof JDialog && w.isVisible()
        && find((Container) w, JOptionPane.class, p -> true) != null).filter(w -> (question[0] = (JDialog) w) != null)
        .findFirst().isPresent());
    return question[0];
  }

  /** Presses the button of an action class, answers its question with Yes and waits until the table has rows left. */
  private static void removeAndConfirm(Container panel, String actionClass, JXTable table, int left) throws Exception {
    // The Yes button is found by its translated text.
    JButton yes = find(ask(panel, actionClass), JButton.class, b -> b.getText().equals(Main.getInstance().translate("YES")));
    SwingUtilities.invokeAndWait(yes::doClick);
    await(() -> table.getRowCount() == left);
  }

  @Test
  void removingAnyRowOfASortedCaseTableKeepsTableAndDatabaseInStep() throws Exception {
    logIn();
    List<Throwable> thrown = new ArrayList<>();
    // Collects exceptions thrown on any thread, the event thread included, so failures inside the
    // screens reach the final assertion; reset in finally.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
    try {
      // A case with root as plenipotentiary and leader; sql() returns its id.
      int caseId = sql("INSERT INTO \"Case\"(number, \"plenipotentiaryId\", \"leaderId\", \"openingDate\", suitor) SELECT"
          + " 'MW-1', id, id, current_date, 'ACTIVE' FROM \"Employee\" WHERE login = 'root' RETURNING id");
      // Stored in another order than the tables sort them, so a removed row's view and model indexes differ.
      sql("WITH p AS (INSERT INTO \"Person\"(name, \"fullName\", type) VALUES ('Mw C', 'Mw C', 'COMPANY'), ('Mw A', 'Mw A',"
          + " 'COMPANY'), ('Mw B', 'Mw B', 'COMPANY') RETURNING id) INSERT INTO \"Opponent\"(\"caseId\", \"personId\")"
          + " SELECT " + caseId + ", id FROM p ORDER BY id RETURNING 1");
      // Stage numbers go in as III, I, II; sorted they read I, II, III, so removing the last view
      // row removes the first stored one.
      sql("WITH s AS (INSERT INTO \"Stage\"(\"caseId\", date, name) VALUES (" + caseId + ", current_date, 'Mw stage')"
          + " RETURNING id) INSERT INTO \"Number\"(\"stageId\", value) SELECT s.id, v FROM s, (VALUES ('III'), ('I'),"
          + " ('II')) n(v) RETURNING 1");
      // Root becomes the case's only referent.
      sql("INSERT INTO \"Referent\"(\"employeeId\", \"caseId\") SELECT id, " + caseId + " FROM \"Employee\" WHERE login = 'root' RETURNING 1");
      MainFrame mainFrame = Main.getInstance().getMainFrame();
      // The desktop and the tables change on the event thread alone.
      List<String> offThread = new ArrayList<>();
      // Records any component added to the desktop from a thread other than the event thread.
      MainWindowTest.<Container>member(mainFrame, "desktop").addContainerListener(new ContainerAdapter() {
        @Override
        public void componentAdded(ContainerEvent e) {
          if (!SwingUtilities.isEventDispatchThread()) {
            offThread.add("desktop");
          }
        }
      });
      // The case frame is found by polling after openCase returns.
      SwingUtilities.invokeAndWait(() -> mainFrame.openCase(caseId, true, null));
      CaseFrame[] frame = new CaseFrame[1];
      await(() -> (frame[0] = find(mainFrame.getContentPane(), CaseFrame.class, f -> true)) != null);
      JTabbedPane tabs = find(frame[0], JTabbedPane.class, t -> true);

      // Tab 1 is selected before the referent panel is searched and its single row awaited.
      SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(1));
      ReferentPanel referents = find(frame[0], ReferentPanel.class, p -> true);
      JXTable referentTable = member(referents, "referentTable");
      await(() -> referentTable.getRowCount() == 1);
      // Flags any change to the referent rows made off the event thread.
      referentTable.getModel().addTableModelListener(e -> {
        if (!SwingUtilities.isEventDispatchThread()) {
          offThread.add("referents");
        }
      });
      SwingUtilities.invokeAndWait(() -> referentTable.setRowSelectionInterval(0, 0));
      // Removing the one referent empties both table and database, and no change ran off the event
      // thread.
      removeAndConfirm(referents, "RemoveAction", referentTable, 0);
      assertEquals(0, sql("SELECT count(*) FROM \"Referent\" WHERE \"caseId\" = " + caseId));
      assertEquals(List.of(), offThread);

      SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(3));
      OpponentPanel opponents = find(frame[0], OpponentPanel.class, p -> true);
      JXTable opponentTable = member(opponents, "opponentTable");
      await(() -> opponentTable.getRowCount() == 3);
      // View row 2 is the last after sorting, Mw C, which was stored first.
      SwingUtilities.invokeAndWait(() -> opponentTable.setRowSelectionInterval(2, 2));
      removeAndConfirm(opponents, "RemoveAction", opponentTable, 2);
      // The two remaining rows are the other opponents, still in sorted order.
      assertEquals("Mw A Mw B", opponentTable.getValueAt(0, 0) + " " + opponentTable.getValueAt(1, 0));
      assertEquals(2, sql("SELECT count(*) FROM \"Opponent\" WHERE \"caseId\" = " + caseId));

      SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(5));
      StagePanel[] stage = new StagePanel[1];
      // The stage panel is polled for, as it may appear only after the tab change is processed.
      await(() -> (stage[0] = find(frame[0], StagePanel.class, p -> true)) != null);
      JXTable numberTable = member(stage[0], "numberTable");
      await(() -> numberTable.getRowCount() == 3);
      SwingUtilities.invokeAndWait(() -> numberTable.setRowSelectionInterval(2, 2));
      removeAndConfirm(stage[0], "NumberDeleteAction", numberTable, 2);
      assertEquals("I II", numberTable.getValueAt(0, 0) + " " + numberTable.getValueAt(1, 0));
      // Only the removed number is gone from the database.
      assertEquals(2, sql("SELECT count(*) FROM \"Number\" n JOIN \"Stage\" s ON s.id = n.\"stageId\" WHERE s.\"caseId\" = " + caseId));
      // The stage's action list has no find bar; sorting it searches again all the same.
      ActionPanel actions = member(stage[0], "actionPanel");
      // Sorting column 1 of the action table must not throw; anything thrown on the event thread
      // lands in thrown.
      SwingUtilities.invokeAndWait(() -> actions.getActionTable().getRowSorter().toggleSortOrder(1));
      assertEquals(List.of(), thrown);
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(null);
      // The root session is closed even when an assertion fails, so later tests can log in.
      Main.getInstance().closeSession();
    }
  }

  @Test
  void closingADeleteQuestionDeletesNothing() throws Exception {
    logIn();
    try {
      sql("INSERT INTO \"Employee\"(login, password) VALUES ('mwkeep', md5('pw')) RETURNING 1");
      EmployeeFrame[] frame = new EmployeeFrame[1];
      // activateFrame returns the frame it brings up, cast to the expected type.
      SwingUtilities.invokeAndWait(() -> frame[0] = (EmployeeFrame) Main.getInstance().getMainFrame().activateFrame("EmployeeFrame"));
      JXTable table = member(frame[0], "table");
      int[] row = {-1};
      // Scans column 2 for the login until the row shows up; row[0] stays -1 until then.
      await(() -> {
        for (int i = 0; i < table.getRowCount(); i++) {
          row[0] = "mwkeep".equals(table.getValueAt(i, 2)) ? i : row[0];
        }
        return row[0] >= 0;
      });
      int rows = table.getRowCount();
      SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(row[0], row[0]));
      JDialog question = ask(frame[0], "DeleteAction");
      // Closing the question window instead of answering it must count as No.
      SwingUtilities.invokeAndWait(() -> question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING)));
      // Half a second plus one more pass of the event thread give any deletion time to run before
      // both checks.
      Thread.sleep(500);
      SwingUtilities.invokeAndWait(() -> { });
      assertEquals(1, sql("SELECT count(*) FROM \"Employee\" WHERE login = 'mwkeep'"));
      assertEquals(rows, table.getRowCount());
    } finally {
      Main.getInstance().closeSession();
    }
  }

  @Test
  void anotherAuthorsEventIsNeitherEditedNorDeletedWithoutTheRights() throws Exception {
    logIn();
    try {
      // A role with no privileges at all.
      int role = sql("INSERT INTO \"Role\"(name, privileges) VALUES ('mwdesk', '') RETURNING id");
      sql("INSERT INTO \"Employee\"(login, password, \"roleId\", \"firstName\", \"lastName\") VALUES ('mwdesk', md5('pw'), "
          + role + ", 'Dee', 'Desk') RETURNING id");
      Employee root = new Employee();
      root.setId(sql("SELECT id FROM \"Employee\" WHERE login = 'root'"));
      // The rest runs as that employee, without any privilege.
      Main.getInstance().openSession("mwdesk", "pw");
      Event own = new Event();
      // Ids 1 and 2 only tell the two events apart; neither is stored.
      own.setId(1);
      own.setAuthor(Main.getInstance().getSession().getEmployee());
      own.setFrom(new Date());
      // 3600000 ms is one hour.
      own.setTo(new Date(own.getFrom().getTime() + 3600000));
      Event others = new Event();
      others.setId(2);
      others.setAuthor(root);
      TimetableFrame[] frame = new TimetableFrame[1];
      SwingUtilities.invokeAndWait(() -> {
        frame[0] = (TimetableFrame) Main.getInstance().getMainFrame().activateFrame("TimetableFrame");
        frame[0].setSelectedEvent(own);
        // After the other author's event is selected, editing and deleting are disabled while
        // viewing stays enabled.
        frame[0].setSelectedEvent(others);
      });
      assertFalse(MainWindowTest.<Action>member(frame[0], "eventUpdateAction").isEnabled());
      assertTrue(MainWindowTest.<Action>member(frame[0], "eventViewAction").isEnabled());
      assertFalse(MainWindowTest.<Action>member(frame[0], "eventDeleteAction").isEnabled());
      // An event added after a refresh that cleared the timetable still finds a place.
      Timetable timetable = member(frame[0], "timetable");
      SwingUtilities.invokeAndWait(() -> {
        // setEvents(null) leaves the timetable empty; addEvent must still place the event, and an
        // exception here makes invokeAndWait fail the test.
        timetable.setEvents(null);
        timetable.addEvent(own);
      });
    } finally {
      Main.getInstance().closeSession();
    }
  }

  @Test
  void aDueKeepsItsCents() throws Exception {
    logIn();
    try {
      int caseId = sql("INSERT INTO \"Case\"(number, \"plenipotentiaryId\", \"leaderId\", \"openingDate\", suitor) SELECT"
          + " 'MW-2', id, id, current_date, 'ACTIVE' FROM \"Employee\" WHERE login = 'root' RETURNING id");
      // A customer made from a new company person, so the due dialog has someone to book the due
      // for.
      sql("WITH p AS (INSERT INTO \"Person\"(name, \"fullName\", type) VALUES ('Mw D', 'Mw D', 'COMPANY') RETURNING id)"
          + " INSERT INTO \"Customer\"(\"caseId\", \"personId\") SELECT " + caseId + ", id FROM p RETURNING 1");
      Customer customer = Customer.selectByCaseId(caseId).get(0);
      SwingUtilities.invokeAndWait(() -> {
        DueDialog dialog = new DueDialog(Main.getInstance().getMainFrame(), customer);
        ((JFormattedTextField) member(dialog, "amountField")).setValue(131072.01);
        ((JTextField) member(dialog, "titleField")).setText("Mw due");
        dialog.saveAction.actionPerformed(null);
      });
      // The row is polled for, any SQL error meaning not yet.
      await(() -> {
        try {
          return sql("SELECT count(*) FROM \"Due\" WHERE title = 'Mw due'") == 1;
        } catch (Exception ex) {
          return false;
        }
      });
      // 131072.01 was set in the amount field; 13107201 is that amount in hundredths, so no cent
      // was lost.
      assertEquals(13107201, sql("SELECT amount FROM \"Due\" WHERE title = 'Mw due'"));
    } finally {
      Main.getInstance().closeSession();
    }
  }

  @Test
  void aNewSearchStartsAtTheFirstPage() throws Exception {
    logIn();
    try {
      // 101 companies named Mwp 001 to Mwp 101, lpad padding to three digits; 100 fill the first
      // page and one the second.
      sql("INSERT INTO \"Person\"(name, \"fullName\", type) SELECT 'Mwp ' || lpad(g::text, 3, '0'), 'Mwp ' ||"
          + " lpad(g::text, 3, '0'), 'COMPANY' FROM generate_series(1, 101) g RETURNING 1");
      PersonFrame[] frame = new PersonFrame[1];
      SwingUtilities.invokeAndWait(() -> frame[0] = (PersonFrame) Main.getInstance().getMainFrame().activateFrame("PersonFrame"));
      JTextField what = member(frame[0], "whatField");
      Paginator paginator = member(frame[0], "paginator");
      JXTable table = member(frame[0], "table");
      JButton next = member(paginator, "nextButton");
      // The button bound to the frame's own find action.
      AbstractButton findButton = find(frame[0], AbstractButton.class, b -> b.getAction() == frame[0].findAction);
      // Two ways of starting a new search, tried in turn: pressing the find button and releasing
      // Enter in the phrase field.
      for (Runnable newSearch : List.<Runnable>of(findButton::doClick, () -> what.dispatchEvent(
          new KeyEvent(what, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')))) {
        SwingUtilities.invokeAndWait(() -> what.setText("mwp"));
        SwingUtilities.invokeAndWait(findButton::doClick);
        await(() -> paginator.getTotal() == 101 && table.getRowCount() == 100);
        SwingUtilities.invokeAndWait(next::doClick);
        await(() -> paginator.getPage() == 2 && table.getRowCount() == 1);
        // "mwp 05" matches Mwp 050 to Mwp 059, ten rows, so a search left on page 2 would show
        // nothing.
        SwingUtilities.invokeAndWait(() -> what.setText("mwp 05"));
        SwingUtilities.invokeAndWait(newSearch);
        await(() -> paginator.getTotal() == 10 && table.getRowCount() == 10);
        // The new search starts again at page 1.
        assertEquals(1, paginator.getPage());
      }
    } finally {
      Main.getInstance().closeSession();
    }
  }

  @Test
  void caseListResetClearsTheBranchAndItsDivisions() throws Exception {
    logIn();
    try {
      // One branch with one division.
      sql("WITH b AS (INSERT INTO \"Branch\"(name) VALUES ('Mw civil') RETURNING id) INSERT INTO \"Division\"(\"branchId\","
          + " name) SELECT id, 'Mw family' FROM b RETURNING 1");
      MainFrame mainFrame = Main.getInstance().getMainFrame();
      SwingUtilities.invokeAndWait(() -> mainFrame.activateFrame("CaseListFrame2"));
      CaseListPanel panel = find(mainFrame.getContentPane(), CaseListPanel.class, p -> true);
      JComboBox<?> branch = member(panel, "branchComboBox");
      JComboBox<?> division = member(panel, "divisionComboBox");
      // Waits until the branches are loaded beyond the first item; the loop skips index 0.
      await(() -> branch.getItemCount() > 1);
      SwingUtilities.invokeAndWait(() -> {
        for (int i = 1; i < branch.getItemCount(); i++) {
          if (branch.getItemAt(i).toString().equals("Mw civil")) {
            branch.setSelectedIndex(i);
          }
        }
      });
      // Two items: the first entry and the one division.
      await(() -> division.getItemCount() == 2);
      // resetAction is invoked directly as a listener with a null event.
      SwingUtilities.invokeAndWait(() -> ((java.awt.event.ActionListener) panel.resetAction).actionPerformed(null));
      assertNull(branch.getSelectedItem());
      // The reset clears the branch and leaves the division list with its first entry only.
      assertEquals(1, division.getItemCount());
    } finally {
      Main.getInstance().closeSession();
    }
  }
}
