/*
 * Tests the dictionary models (formats, currencies, provinces, countries, institution and template
 * types, institutions, branches and divisions) through their static insert, select and delete
 * methods and their instance update methods. TestDatabase.install runs before each test, and rows
 * that need no model call are inserted by raw SQL. Refusals are checked by the ModelException
 * message key, and validation errors by the vector that ValidationException returns. Deletion of a
 * row still referenced by another table is expected to surface as FOREIGN_KEY_VIOLATION.
 */
package eu.valvalin.r2.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.valvalin.r2.TestDatabase;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.model.exception.ValidationException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Jobs 9-14, 39, 44 and 45: dictionaries, institutions, branches and divisions, as the screens call them. */
class DictionaryTest {

  @BeforeEach
  void install() throws Exception {
    TestDatabase.install();
  }

  private static void refused(String key, Executable call) {
    assertEquals(key, assertThrows(ModelException.class, call).getMessage());
  }

  private static int sql(String insert) throws Exception {
    // RETURNING id is added to any statement that does not start with SELECT, so the counting
    // query passes unchanged, and for the WITH form it lands on the outer INSERT.
    try (Connection c = TestDatabase.connect(); ResultSet rs = c.createStatement().executeQuery(insert.startsWith("SELECT") ? insert : insert + " RETURNING id")) {
      rs.next();
      return rs.getInt(1);
    }
  }

  @Test
  void formats() throws Exception {
    Format f = Format.insert("dt-fmt", "DT/$Y$/$N$", null);
    refused("FORMAT_NAME_IS_NOT_UNIQUE_MSG", () -> Format.insert("dt-fmt", "DT2/$N$", null));
    // A pattern without $N$ is refused, and one with $N$ twice is refused with a different key.
    refused("FORMAT_NUMBER_IS_MISSING_MSG", () -> Format.insert("dt-bad", "DT/$Y$", null));
    refused("FORMAT_OCCURENCES_MSG", () -> f.update("dt-fmt", "$N$-$N$", null));
    f.update("dt-fmt2", "DT/$Y$/$N$", null);
    assertTrue(Format.selectAll().stream().anyMatch(x -> x.getId() == f.getId() && x.getName().equals("dt-fmt2")));
    int emp = sql("INSERT INTO \"Employee\"(login) VALUES ('dt-emp')");
    // The case points at the format with an empty number, which makes the format count as in use.
    sql("INSERT INTO \"Case\"(\"formatId\", number, \"plenipotentiaryId\", \"leaderId\", \"openingDate\") VALUES ("
        + f.getId() + ", '', " + emp + ", " + emp + ", current_date)");
    // Once a case uses the format, its pattern can no longer change, and the next call shows it
    // cannot be deleted either.
    refused("FORMAT_IN_USE_MSG", () -> f.update("dt-fmt2", "DT/$M$/$N$", null));
    refused("FOREIGN_KEY_VIOLATION", () -> Format.delete(new Format[] {f}));
    Format unused = Format.insert("dt-unused", "U/$N$", null);
    Format.delete(new Format[] {unused});
    // Of the formats made here, only the used one, now named dt-fmt2, remains.
    assertEquals(1, Format.selectAll().stream().filter(x -> x.getName().startsWith("dt-")).count());
  }

  @Test
  void currencies() throws Exception {
    Currency c = Currency.insert("Dt dollar", "DTD");
    // ISO code and name are each checked for uniqueness on their own.
    refused("CURRENCY_ISO_IS_NOT_UNIQUE_MSG", () -> Currency.insert("Dt other", "DTD"));
    refused("CURRENCY_NAME_IS_NOT_UNIQUE_MSG", () -> Currency.insert("Dt dollar", "DTO"));
    c.update("Dt crown", "DTC");
    // selectAll is called here with "iso" and below with "name"; the test only checks membership,
    // not order.
    assertTrue(Currency.selectAll("iso").stream().anyMatch(x -> x.getId() == c.getId() && x.getIso().equals("DTC")));
    Currency.delete(new Currency[] {c});
    assertTrue(Currency.selectAll("name").stream().noneMatch(x -> x.getId() == c.getId()));
  }

  @Test
  void emptyRequiredNamesAreRefusedAndNothingIsStored() throws Exception {
    // The sum over six tables lets one comparison show that none of the refused calls stored a
    // row.
    String count = "SELECT (SELECT count(*) FROM \"Currency\") + (SELECT count(*) FROM \"Province\") + (SELECT count(*) FROM"
        + " \"Stage\") + (SELECT count(*) FROM \"Number\") + (SELECT count(*) FROM \"Document\") + (SELECT count(*) FROM"
        + " \"Plenipotentiary\")";
    Case caze = new Case();
    caze.setId(sql("WITH e AS (INSERT INTO \"Employee\"(login) VALUES ('dt-empty') RETURNING id) INSERT INTO \"Case\""
        + "(number, \"plenipotentiaryId\", \"leaderId\", \"openingDate\") SELECT 'DT-EMPTY', id, id, current_date FROM e"));
    // The stage and customer give addNumber and addPlenipotentiary an existing parent, so only the
    // empty name can cause a refusal.
    Stage stage = caze.addStage(new Date(), "Dt stage", null, null);
    Person person = new Person();
    person.setId(sql("INSERT INTO \"Person\"(name, type) VALUES ('Dt client', 'COMPANY')"));
    Customer customer = caze.addCustomer(person);
    int before = sql(count);
    refused("REQUIRED_FIELDS_MSG", () -> Currency.insert("", "DTE"));
    refused("REQUIRED_FIELDS_MSG", () -> Currency.insert("Dt empty iso", ""));
    refused("REQUIRED_FIELDS_MSG", () -> Province.insert(""));
    refused("REQUIRED_FIELDS_MSG", () -> caze.addStage(new Date(), "", null, null));
    refused("REQUIRED_FIELDS_MSG", () -> stage.addNumber("", null));
    Document document = new Document();
    // The document has every field set except a title, which is an empty string.
    document.setCaze(caze);
    document.setNumber(1);
    document.setTitle("");
    document.setDate(new Date());
    document.setType(Document.TYPE_IN);
    refused("REQUIRED_FIELDS_MSG", document::insert);
    // Plenipotentiary.insert maps every database error to UNKNOWN_MSG before Customer sees it.
    refused("UNKNOWN_MSG", () -> customer.addPlenipotentiary("", null, null, null, null, null, null, null, null, null, null));
    assertEquals(before, sql(count));
  }

  @Test
  void provincesAndCountries() throws Exception {
    Province p = Province.insert("Dt province");
    refused("PROVINCE_NAME_IS_NOT_UNIQUE_MSG", () -> Province.insert("Dt province"));
    // obtain trims the name and returns the existing row, a blank name yields null, and an unknown
    // name creates a new row.
    assertEquals(p.getId(), Province.obtain("  Dt province ").getId());
    assertNull(Province.obtain("  "));
    Province typed = Province.obtain("Dt typed");
    assertEquals(typed.getId(), Province.selectByName("Dt typed").getId());
    // Renaming onto a name already taken is refused, just as inserting it is.
    refused("PROVINCE_NAME_IS_NOT_UNIQUE_MSG", () -> typed.update("Dt province"));
    Province.delete(new Province[] {typed});
    assertNull(Province.selectByName("Dt typed"));

    Country c = Country.insert("Dt country");
    refused("COUNTRY_NAME_IS_NOT_UNIQUE_MSG", () -> Country.insert("Dt country"));
    assertEquals(c.getId(), Country.obtain(" Dt country").getId());
    c.update("Dt land");
    assertTrue(Country.selectAll().stream().anyMatch(x -> x.getId() == c.getId() && x.getName().equals("Dt land")));
    InstitutionType t = InstitutionType.insert("Dt pc type", null);
    Institution.insert("Dt pc inst", t, null, null, null, null, null, p, c, null, null, null, null, null, false);
    // The institution refers to both the country and the province, so neither can be deleted.
    refused("FOREIGN_KEY_VIOLATION", () -> Country.delete(new Country[] {c}));
    refused("FOREIGN_KEY_VIOLATION", () -> Province.delete(new Province[] {p}));
  }

  @Test
  void institutionTypes() throws Exception {
    InstitutionType t = InstitutionType.insert("Dt court", "courts");
    assertTrue(t.getId() > 0);
    // A duplicate type name is refused with a key that differs in form from the other
    // dictionaries.
    refused("INSTITUTION_TYPE_NAME_MSG", () -> InstitutionType.insert("Dt court", null));
    t.update("Dt tribunal", "tribunals");
    assertTrue(InstitutionType.selectAll().stream().anyMatch(x -> x.getId() == t.getId() && x.getName().equals("Dt tribunal")));
    Institution.insert("Dt it inst", t, null, null, null, null, null, null, null, null, null, null, null, null, false);
    // The instance delete is refused while an institution still uses the type.
    refused("FOREIGN_KEY_VIOLATION", t::delete);
    InstitutionType unused = InstitutionType.insert("Dt unused", null);
    InstitutionType.delete(new InstitutionType[] {unused});
    assertTrue(InstitutionType.selectAll().stream().noneMatch(x -> x.getId() == unused.getId()));
  }

  @Test
  void templateTypes() throws Exception {
    int before = TemplateType.count();
    TemplateType t = TemplateType.insert("Dt letters", "letters");
    // count rises by one for each inserted type; after the unused type is added and deleted, it is
    // back to before + 1.
    assertEquals(before + 1, TemplateType.count());
    refused("TEMPLATE_TYPE_NAME_IS_NOT_UNIQUE_MSG", () -> TemplateType.insert("Dt letters", null));
    t.update("Dt writs", "writs");
    assertTrue(TemplateType.selectAll().stream().anyMatch(x -> x.getId() == t.getId() && x.getComment().equals("writs")));
    sql("INSERT INTO \"Template\"(\"typeId\", title) VALUES (" + t.getId() + ", 'dt-template')");
    refused("FOREIGN_KEY_VIOLATION", t::delete);
    TemplateType unused = TemplateType.insert("Dt unused type", null);
    unused.delete();
    assertEquals(before + 1, TemplateType.count());
  }

  @Test
  void institutionList() throws Exception {
    InstitutionType t = InstitutionType.insert("Dt list type", null);
    for (String n : new String[] {"Dtl Alpha", "Dtl Beta", "Dtl Gamma"}) {
      // The city is built from the name, so "Dtl Beta" gets "Betaville"; only Beta gets true in
      // the last argument.
      Institution.insert(n, t, "Main", "5", null, "00-1", n.substring(4) + "ville", null, null, "555", null, null, null,
          null, n.endsWith("Beta"));
    }
    // Sorted by name in descending order the three are Gamma, Beta and Alpha, so page 2 of size 2
    // holds only Alpha, while the total still counts 3.
    Resultset<Institution> page2 = Institution.select("Dtl*", "name", t, false, "name", "DESC", 2, 2);
    assertEquals(3, page2.getTotal());
    assertEquals(List.of("Dtl Alpha"), page2.getRecords().stream().map(Institution::getName).toList());
    Institution beta = Institution.select("betaville", "address", null, true, "address", "ASC", 1, 10).getRecords().get(0);
    // The address joins street and number, then postal code and city, as "Main 5, 00-1 Betaville".
    assertEquals("Main 5, 00-1 Betaville", beta.getAddress());
    assertEquals("Dt list type", beta.getType().getName());
    Institution.delete(new Institution[] {beta});
    // After Beta is deleted, the phrase "Dtl" without the star still finds the remaining two.
    assertEquals(2, Institution.select("Dtl", "name", t, false, "type", "ASC", 1, 10).getTotal());
  }

  @Test
  void institutionEdit() throws Exception {
    Vector<?> errors = assertThrows(ValidationException.class, () -> Institution.validate(" ", null)).getErrors();
    // A blank name counts as empty, and both errors come back in name-then-type order.
    assertEquals(List.of(Institution.NAME_ERROR_IS_EMPTY, Institution.TYPE_ERROR_IS_EMPTY), errors);
    InstitutionType t = InstitutionType.insert("Dt edit type", null);
    Country country = Country.insert("Dt edit country");
    // The province is given as text with spaces and is created trimmed; the country is given as an
    // object.
    Institution i = Institution.insert("Dte Court", t, null, "1", null, null, null, " Dt new province ", country, null,
        null, null, "c@example.org", null, true);
    Institution read = Institution.selectById(i.getId());
    assertEquals("Dt new province", read.getProvince().getName());
    assertEquals(country.getId(), read.getCountry().getId());
    // Here province and country are given by name, and the ids read back match the ones made on
    // insert, so existing rows are reused.
    read.update("Dte Court 2", t, null, "1", null, null, null, "Dt new province", "Dt edit country", null, null, null,
        null, null, false);
    read.refresh();
    assertEquals(i.getProvince().getId(), read.getProvince().getId());
    assertEquals(country.getId(), read.getCountry().getId());
    assertEquals(List.of("Dte Court 2"), Institution.quickSelect("dte", t).stream().map(Institution::getName).toList());
    read.update("Dte Court 2", t, null, null, null, null, null, null, null, null, null, null, null, null, false);
    // An update with a null province clears the stored province.
    assertNull(Institution.selectById(i.getId()).getProvince());
  }

  @Test
  void branchesAndDivisions() throws Exception {
    Branch civil = Branch.insert("Dt civil", "civil law");
    Branch penal = Branch.insert("Dt penal", null);
    Division d = Division.insert(civil, "Dt family", null);
    assertTrue(Branch.liteSelect().contains(civil));
    assertEquals(List.of(d), Division.selectByBranchId(civil.getId()));
    // The division is moved from civil to penal, and is then found under penal with its new name.
    d.update(penal, "Dt juvenile", "moved");
    civil.update("Dt civil 2", "civil");
    assertEquals("Dt juvenile", Division.selectByBranchId(penal.getId()).get(0).getName());
    assertTrue(Branch.selectAll().stream().anyMatch(b -> b.getId() == civil.getId() && b.getName().equals("Dt civil 2")));
    Division.delete(new Division[] {d});
    Division.insert(penal, "Dt kept", null);
    // The branches are deleted while penal still holds "Dt kept", and afterwards no Dt branch
    // remains.
    Branch.delete(new Branch[] {civil, penal});
    assertTrue(Branch.selectAll().stream().noneMatch(b -> b.getName().startsWith("Dt ")));
  }
}
