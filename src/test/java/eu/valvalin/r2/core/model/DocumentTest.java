/*
 * Exercises the case model against the database that TestDatabase connects to: stages, stage
 * numbers, claims with realizations, documents, and their stored files. It also drives two Swing
 * flows: a watched temporary copy saved back after an outside edit, and scanned pages attached as
 * one PDF. Rows the model does not create itself (employee, case, institution, currency) are
 * inserted with raw SQL through row(). Each such row is marked with a tag() string so that its
 * unique texts differ between calls. The screen tests first load texts into Main with loadTexts(),
 * then poll with await until background work shows up.
 */
package eu.valvalin.r2.core.model;

import static eu.valvalin.r2.TestScreens.await;
import static eu.valvalin.r2.TestScreens.find;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import eu.valvalin.r2.Main;
import eu.valvalin.r2.TestDatabase;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.ScannerDialog;
import eu.valvalin.r2.core.watcher.ConfirmationDialog;
import eu.valvalin.r2.core.watcher.FileWatcher;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Case stages, numbers, claims, documents and their files as the case tabs and their dialogs call them. */
class DocumentTest {

  /**
   * Shared by every test in the class and raised only in tag(); it gives calls within one run
   * distinct prefixes even when nanoTime repeats.
   */
  private static int seq;

  /** Runs one query (an insert with RETURNING id, or a count) with plain JDBC and returns its first value. */
  private static int row(String sql) throws Exception {
    // The SQL goes through executeQuery, so an insert must carry RETURNING to yield a row. The
    // result of next() is not checked, so a query with no row makes getInt throw SQLException.
    try (Connection c = TestDatabase.connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
      rs.next();
      return rs.getInt(1);
    }
  }

  private static String tag() {
    // For example, the third call returns "doc3_" followed by the current nanoTime digits.
    return "doc" + (++seq) + "_" + System.nanoTime();
  }

  /** A case row (with its employee) as the case frame holds it. */
  private static Case newCase() throws Exception {
    // Every test that starts from a case calls install before its first insert; the scanner test
    // builds no case and never calls it.
    TestDatabase.install();
    String tag = tag();
    Case caze = new Case();
    // One statement with a CTE inserts the employee and then the case, using that employee's id as
    // both plenipotentiary and leader. The tag serves as both the login and the case number; only
    // the id is set on the returned Case.
    caze.setId(row("WITH e AS (INSERT INTO \"Employee\"(login) VALUES ('" + tag + "') RETURNING id) INSERT INTO \"Case\""
        + "(number, \"plenipotentiaryId\", \"leaderId\", \"openingDate\") SELECT '" + tag + "', id, id, current_date FROM e RETURNING id"));
    return caze;
  }

  private static Institution newInstitution(String name) throws Exception {
    Institution i = new Institution();
    // Each institution gets a fresh institution type named by its own tag. The name is spliced
    // into the SQL literal, so it must not contain a single quote.
    i.setId(row("WITH t AS (INSERT INTO \"InstitutionType\"(name) VALUES ('" + tag() + "') RETURNING id) "
        + "INSERT INTO \"Institution\"(name, \"typeId\") SELECT '" + name + "', id FROM t RETURNING id"));
    i.setName(name);
    return i;
  }

  private static String md5(byte[] bytes) throws Exception {
    // BigInteger with signum 1 reads the digest as positive, and %032x pads with leading zeros, so
    // a digest starting with zero bytes still gives 32 lowercase hex digits.
    return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
  }

  @Test
  void stagesAreAddedEditedAndDeletedWithNamesUniqueInACase() throws Exception {
    Case caze = newCase();
    Institution court = newInstitution("District Court");
    // A second stage with the same name is refused even though its date differs (epoch here, now
    // below).
    Stage first = caze.addStage(new Date(0), "First instance", null, null);
    ModelException dup = assertThrows(ModelException.class, () -> caze.addStage(new Date(), "First instance", null, null));
    assertEquals("STAGE_NAME_IS_NOT_UNIQUE_MSG", dup.getMessage());
    // StagePanel marks its edits, Case.update then saves the stages marked UPDATE.
    first.setName("Appeal");
    first.setInstitution(court);
    first.setDescription("lodged");
    first.update();
    Stage second = caze.addStage(new Date(), "Enforcement", null, null);
    List<Stage> stages = Stage.selectByCaseId(caze.getId());
    assertEquals(List.of("Appeal", "Enforcement"), stages.stream().map(Stage::getName).collect(Collectors.toList()));
    assertEquals("District Court", stages.get(0).getInstitution().getName());
    assertEquals("lodged", stages.get(0).getDescription());
    assertNull(stages.get(1).getInstitution());
    caze.removeStage(second);
    // Unlike selectByCaseId, this lookup takes the Case object; only "Appeal" is left after
    // removing "Enforcement".
    assertEquals(1, Stage.selectSimpleByCaseId(caze).size());
  }

  @Test
  void stageNumbersAreAddedEditedAndDeleted() throws Exception {
    Case caze = newCase();
    Stage stage = caze.addStage(new Date(), "First instance", null, null);
    // The duplicate below is refused on the value alone, although its second argument is null
    // rather than "court".
    Number number = stage.addNumber("I C 1/24", "court");
    assertEquals("NUMBER_VALUE_IS_NOT_UNIQUE_MSG",
        assertThrows(ModelException.class, () -> stage.addNumber("I C 1/24", null)).getMessage());
    number.update(stage, "I C 2/24", "");
    List<Number> numbers = Number.selectByStageId(stage.getId());
    assertEquals("I C 2/24", numbers.get(0).getValue());
    stage.removeNumber(number);
    assertTrue(Number.selectByStageId(stage.getId()).isEmpty());
  }

  @Test
  void claimsAndRealizationsAreAddedEditedAndDeleted() throws Exception {
    Case caze = newCase();
    String iso = tag();
    Currency currency = new Currency();
    // The tag is used both as the currency name and as its iso, which is read back through the
    // loaded claim.
    currency.setId(row("INSERT INTO \"Currency\"(name, iso) VALUES ('" + iso + "', '" + iso + "') RETURNING id"));
    Institution bailiff = newInstitution("Bailiff");
    // Claim of 10000 in the new currency, with the bailiff as executor; the first realization
    // below is 2500.
    Claim claim = caze.addClaim(currency, new Date(), Claim.TYPE_AMOUNT, "Rent", null, 10000, Claim.EXECUTION_COMPULSIVE, bailiff, false);
    Realization paid = claim.addRealization(new Date(), 2500, currency, null);
    // A realization needs a currency: the id 0 the model sends for none is refused.
    assertEquals("REQUIRED_FIELDS_MSG",
        assertThrows(ModelException.class, () -> claim.addRealization(new Date(), 100, null, null)).getMessage());
    // Raises the only realization to 3000, so the reloaded claim's balance reads 3000.
    paid.update(new Date(), 3000, currency, "first");
    // The final true passed here is what isDone reports after reload.
    claim.update(currency, null, Claim.TYPE_AMOUNT, "Rent 2024", "", 10000, Claim.EXECUTION_COMPULSIVE, bailiff, true);
    Claim loaded = Claim.selectByCaseId(caze.getId()).get(0);
    assertEquals("Rent 2024", loaded.getName());
    assertEquals(iso, loaded.getCurrency().getIso());
    assertEquals("Bailiff", loaded.getExecutor().getName());
    assertEquals(3000, loaded.balance());
    assertTrue(loaded.isDone());
    claim.removeRealization(paid);
    assertEquals(0, Claim.selectByCaseId(caze.getId()).get(0).getRealizations().size());
    caze.removeClaim(claim);
    assertTrue(Claim.selectByCaseId(caze.getId()).isEmpty());
  }

  /** As DocumentDialog saves a new document: the number suggested is the case's highest plus one. */
  private static Document newDocument(Case caze, String title, String summary, String type) throws Exception {
    Document d = new Document();
    d.setCaze(caze);
    // selectMaxDocumentNumber is 0 for a case without documents. So the first document gets 1, and
    // one built after that insert gets 2.
    d.setNumber(caze.selectMaxDocumentNumber() + 1);
    d.setTitle(title);
    d.setSummary(summary);
    d.setDate(new Date());
    d.setType(type);
    return d;
  }

  @Test
  void documentsAreNumberedFoundEditedAndDeleted(@TempDir Path dir) throws Exception {
    Case caze = newCase();
    assertEquals(0, caze.selectMaxDocumentNumber());
    Document claimForm = newDocument(caze, "Claim form", "rent arrears", Document.TYPE_IN);
    // This addFile takes a plain File on a document not yet inserted; insert then stores it along
    // with the document, as the later getFiles lookup shows.
    claimForm.addFile(Files.writeString(dir.resolve("claim.txt"), "claim").toFile());
    claimForm.insert();
    caze.addDocument(claimForm);
    Document reply = newDocument(caze, "Reply", null, Document.TYPE_OUT);
    reply.insert();
    assertEquals(2, reply.getNumber());
    // Built after reply was stored, so it would be numbered 3; forcing 2 hits reply's number.
    Document clash = newDocument(caze, "Other", null, Document.TYPE_IN);
    clash.setNumber(2);
    assertEquals("DOCUMENT_NUMBER_IS_NOT_UNIQUE_MSG", assertThrows(ModelException.class, clash::insert).getMessage());
    // Upper-case "ARREARS" matches the summary "rent arrears", so the phrase search ignores case;
    // reply has no summary.
    List<Document> found = caze.selectDocuments("ARREARS", null, null, null);
    assertEquals(List.of(claimForm), found);
    assertEquals("claim.txt", found.get(0).getFiles().get(0).getName());
    // An empty phrase with type OUT and dates from epoch to now yields only reply.
    assertEquals(List.of(reply), caze.selectDocuments("", Document.TYPE_OUT, new Date(0), new Date()));
    // A from-date one day (86400000 ms) ahead excludes both documents, which are dated now.
    assertTrue(caze.selectDocuments("", null, new Date(System.currentTimeMillis() + 86400000L), null).isEmpty());
    // Renumbers reply to 3 and retitles it; the listing below then shows the new title.
    reply.update(3, "Reply to claim", "", new Date(), Document.TYPE_OUT);
    assertEquals(List.of("Claim form", "Reply to claim"),
        Document.selectByCase(caze).stream().map(Document::getTitle).collect(Collectors.toList()));
    // DocumentPanel deletes a document of its last find.
    caze.selectDocuments("", null, null, null);
    // Removing the document also drops its stored files. The in-memory claimForm still holds the
    // file's id, which the count below looks up.
    caze.removeDocument(claimForm);
    assertEquals(List.of(reply), caze.selectDocuments("", null, null, null));
    assertEquals(0, row("SELECT count(*) FROM \"File\" WHERE id = " + claimForm.getFiles().get(0).getId()));
  }

  @Test
  void fileBytesSizeMimeAndChecksumRoundTrip(@TempDir Path dir) throws Exception {
    Case caze = newCase();
    Document document = newDocument(caze, "Contract", null, Document.TYPE_IN);
    document.insert();
    byte[] bytes = "Contract of lease\n".getBytes(StandardCharsets.UTF_8);
    // DocumentDialog's insert: a stored document stores and links the file at once.
    FileM added = document.addFile(new FileM(Files.write(dir.resolve("lease.txt"), bytes).toFile()));
    FileM stored = FileM.selectByDocumentId(document.getId()).get(0);
    assertEquals(bytes.length, stored.getSize());
    // The MIME type comes from the .txt name.
    assertEquals("text/plain", stored.getMime());
    assertEquals(md5(bytes), stored.getChecksum());
    assertArrayEquals(bytes, stored.getData());
    Path copy = dir.resolve("saved-as.txt");
    stored.save(copy.toFile());
    assertArrayEquals(bytes, Files.readAllBytes(copy));
    // Opening a file goes through a temporary copy, whatever the length of its name.
    FileM shortName = new FileM(Files.write(dir.resolve("ab.txt"), bytes).toFile());
    assertArrayEquals(bytes, Files.readAllBytes(shortName.saveTmp().toPath()));
    // The e-mail attachment picker sees the document with its file count and size.
    Map<String, Object> filter = new HashMap<>(Map.of("phrase", "contr", "caseId", caze.getId()));
    Attachment attachment = Attachment.select(filter).get(0);
    assertEquals(1, attachment.getNumberOfFiles());
    assertEquals(bytes.length, attachment.getTotalSize());
    document.removeFile(added);
    assertTrue(FileM.selectByDocumentId(document.getId()).isEmpty());
  }

  /** The screens read their texts and icon settings through Main, which loads them at start. */
  private static void loadTexts() throws Exception {
    // Loads application.properties from the classpath next to Main into Main's shared properties.
    Main.getInstance().getProperties().load(Main.class.getResourceAsStream("application.properties"));
    // Main's private translator field is set by reflection to the messages bundle for the default
    // locale.
    Field translator = Main.class.getDeclaredField("translator");
    translator.setAccessible(true);
    translator.set(Main.getInstance(), ResourceBundle.getBundle("eu.valvalin.r2.messages"));
  }

  private static void click(Container root, String actionClass) throws Exception {
    // Finds the first button whose action's simple class name equals actionClass. It clicks that
    // button on the event thread and waits, so the listeners have run when click returns.
    SwingUtilities.invokeAndWait(() -> find(root, AbstractButton.class,
        b -> b.getAction() != null && b.getAction().getClass().getSimpleName().equals(actionClass)).doClick());
  }

  @Test
  void aWatchedFileChangedOutsideIsOfferedAndSavedBack(@TempDir Path dir) throws Exception {
    Case caze = newCase();
    loadTexts();
    Document document = newDocument(caze, "Watched", null, Document.TYPE_IN);
    document.insert();
    FileM file = document.addFile(new FileM(Files.writeString(dir.resolve("draft.txt"), "draft").toFile()));
    // DocumentDialog's edit: a temporary copy is opened and watched; Save on the confirmation stores it back.
    File copy = file.saveTmp();
    // The event source is the watcher's Record, and its param is the FileM given to addFile.
    // update(File) stores the edited copy. ActionListener cannot throw ModelException, so it is
    // rethrown unchecked.
    ActionListener saveBack = e -> {
      FileWatcher.Record r = (FileWatcher.Record) e.getSource();
      try {
        ((FileM) r.getParam()).update(r.getFile());
      } catch (ModelException ex) {
        throw new IllegalStateException(ex);
      }
    };
    JPanel statusPanel = new JPanel();
    FileWatcher watcher = new FileWatcher(statusPanel);
    // Registering the copy adds one component to the status panel, as asserted next.
    watcher.addFile(copy, saveBack, file, new JFrame());
    assertEquals(1, statusPanel.getComponentCount());
    byte[] edited = "draft, edited".getBytes(StandardCharsets.UTF_8);
    // Changing the copy on disk is what makes the watcher show a ConfirmationDialog.
    Files.write(copy.toPath(), edited);
    ConfirmationDialog[] shown = new ConfirmationDialog[1];
    // The one-element array lets the lambda hand the found dialog out; polling continues until a
    // visible ConfirmationDialog exists among all windows.
    await(() -> (shown[0] = (ConfirmationDialog) List.of(Window.getWindows()).stream()
        .filter(w -> w instanceof ConfirmationDialog && w.isVisible()).findFirst().orElse(null)) != null);
    click(shown[0], "YesAction");
    FileM stored = FileM.selectByDocumentId(document.getId()).get(0);
    assertArrayEquals(edited, stored.getData());
    // The checksum is recomputed from the new bytes, not kept from "draft".
    assertEquals(md5(edited), stored.getChecksum());
  }

  @Test
  void scannedPagesAreAttachedAsOnePdf(@TempDir Path dir) throws Exception {
    loadTexts();
    for (String page : List.of("p1.png", "p2.png")) {
      // Two blank 200x300 RGB images are written as PNG pages into the temporary directory.
      ImageIO.write(new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), "png", dir.resolve(page).toFile());
    }
    // ScanAction reads pages from the twain.dir directory, giving the two table rows awaited
    // below.
    System.setProperty("twain.dir", dir.toString());
    List<ActionEvent> attached = new ArrayList<>();
    ScannerDialog[] dialog = new ScannerDialog[1];
    // The dialog is built on the event thread; its callback collects each ActionEvent into
    // attached.
    SwingUtilities.invokeAndWait(() -> dialog[0] = new ScannerDialog(new JFrame(), attached::add));
    click(dialog[0], "ScanAction");
    JTable table = find(dialog[0], JTable.class, t -> true);
    // Waits for both pages to be listed and for the dialog to leave its busy state before changing
    // the table.
    await(() -> table.getRowCount() == 2 && !dialog[0].isBusy());
    SwingUtilities.invokeAndWait(() -> {
      // Ticking column 0 in both rows selects the two pages, so the attached PDF is expected to
      // have two pages.
      table.setValueAt(true, 0, 0);
      table.setValueAt(true, 1, 0);
    });
    click(dialog[0], "AttachAsPdfAction");
    await(() -> attached.size() == 1);
    assertEquals(ScannerDialog.COMMAND_ATTACH_PDF, attached.get(0).getActionCommand());
    // The event's source is the produced PDF File, opened by path to count its pages.
    PdfReader pdf = new PdfReader(((File) attached.get(0).getSource()).getPath());
    assertEquals(2, pdf.getNumberOfPages());
    pdf.close();
    // After attaching, the dialog has emptied its page table.
    assertEquals(0, table.getRowCount());
    SwingUtilities.invokeAndWait(dialog[0]::dispose);
  }
}
