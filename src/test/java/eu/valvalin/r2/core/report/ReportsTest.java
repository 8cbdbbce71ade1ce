/*
 * Fills six compiled reports with sample rows and checks the text they produce. reports() builds
 * one case per report: the report name, its rows, a text to look for and how many printed text
 * elements must contain it. fills() loads the report from the classpath, fills it with the rows
 * and a fixed set of parameters, gathers the text of every element on every page, frames included,
 * and counts the matches.
 */
package eu.valvalin.r2.core.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.model.Case;
import eu.valvalin.r2.core.model.Claim;
import eu.valvalin.r2.core.model.Event;
import eu.valvalin.r2.core.model.EventComparator;
import eu.valvalin.r2.core.model.Post;
import eu.valvalin.r2.core.model.Stage;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Stream;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** Each compiled report loads as the frames load it and fills with the rows and parameters they hand it. */
class ReportsTest {

  /**
   * Used both as the reports' translator and to build expected texts, so the checks follow the
   * messages of the default locale.
   */
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("eu.valvalin.r2.messages");

  static Stream<Arguments> reports() throws Exception {
    Case caze = new Case();
    caze.setNumber("1/2024");
    caze.setStatus("OPENED");
    // The party lists are empty; only the stage and the claim supply rows to the case report.
    caze.setReferents(new ArrayList<>());
    caze.setCustomers(new ArrayList<>());
    caze.setOpponents(new ArrayList<>());
    caze.setParticipants(new ArrayList<>());
    Stage stage = new Stage();
    stage.setName("Rozprawa");
    stage.setActions(new ArrayList<>());
    caze.setStages(List.of(stage));
    Claim claim = new Claim();
    claim.setName("Czynsz");
    claim.setType("AMOUNT");
    claim.setAmount(12345);
    caze.setClaims(List.of(claim));
    Post post = new Post();
    post.setType("IN");
    post.setNumber(7);
    post.setYear(2024);
    // An event over midnight is split into two day slices, as TimetableReportDialog does.
    SimpleDateFormat at = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    Event event = new Event();
    event.setType("TRIAL");
    event.setTitle("Termin");
    event.setFrom(at.parse("2024-03-04 22:00"));
    event.setTo(at.parse("2024-03-05 02:00"));
    // explode() splits the 22:00 to 02:00 event at midnight into two slices, which are copied into
    // a new list and sorted, so "Termin" is expected once per slice.
    List<Event> slices = new ArrayList<>(event.explode());
    slices.sort(new EventComparator());
    // Durations 90 and 30 add up to 120, which the total prints as 2:00; the timetable expects its
    // title twice, once for each slice.
    return Stream.of(
        Arguments.of("case", List.of(caze), "Rozprawa", 1),
        Arguments.of("cases", List.of(Map.of("number", "2/2024", "customers", "Kowalski Jan")), "Kowalski Jan", 1),
        Arguments.of("actions_full", List.of(Map.of("name", "Telefon", "duration", 90L, "done", true),
            Map.of("name", "Pismo", "duration", 30L, "done", false)), BUNDLE.getString("TOTAL") + ": 2:00", 1),
        Arguments.of("person", List.of(Map.of("name", "Nowak Anna", "pesel", "80010112345")), "Nowak Anna", 1),
        Arguments.of("post", List.of(post), BUNDLE.getString("POST_TYPE_IN"), 1),
        Arguments.of("timetable", slices, "Termin", 2));
  }

  /**
   * Named after the report, so a failure shows which one broke.
   */
  @ParameterizedTest(name = "{0}")
  @MethodSource("reports")
  void fills(String report, List<?> rows, String text, int count) throws Exception {
    Map<String, Object> parameters = new HashMap<>();
    parameters.put("translator", BUNDLE);
    parameters.put("dateFormat", new SimpleDateFormat("yyyy-MM-dd"));
    parameters.put("currencyFormat", NumberFormat.getInstance());
    parameters.put("filter", new HashMap<>());
    parameters.put("licensee", "Kancelaria");
    // Turns on these section flags of the case report; the keys are spelled as the report reads
    // them.
    for (String flag : new String[] {"printBasic", "printParticipients", "printStages", "printClaims", "printDues"})
      parameters.put(flag, true);
    // Each label parameter gets its own name as value, so the checks do not depend on label
    // translations.
    for (String label : new String[] {"title", "pageLabel", "generator", "generated", "basic", "participients", "stages",
        "claims", "none", "numberLabel", "statusLabel", "statusOpened", "customersLabel", "financesLabel", "totalLabel",
        "typeTrialLabel", "typeMeetingLabel", "typeOtherLabel"})
      parameters.put(label, label);
    // Reports are read as core/report/<name>.jrprint relative to Main's package.
    JasperPrint print = JasperFillManager.fillReport(Main.class.getResourceAsStream("core/report/" + report + ".jrprint"),
        parameters, new JRBeanCollectionDataSource(rows));
    List<String> texts = new ArrayList<>();
    for (JRPrintPage page : print.getPages())
      collect(page.getElements(), texts);
    // On failure the message lists every collected text, joined by " | ".
    assertEquals(count, texts.stream().filter(t -> t.contains(text)).count(), String.join(" | ", texts));
  }

  /**
   * Frames hold nested elements, so they are walked recursively; text elements contribute their
   * full text and other elements are ignored.
   */
  private static void collect(List<JRPrintElement> elements, List<String> texts) {
    for (JRPrintElement element : elements) {
      if (element instanceof JRPrintFrame)
        collect(((JRPrintFrame) element).getElements(), texts);
      else if (element instanceof JRPrintText)
        texts.add(((JRPrintText) element).getFullText());
    }
  }
}
