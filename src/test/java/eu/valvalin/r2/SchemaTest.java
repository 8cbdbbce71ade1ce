package eu.valvalin.r2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.valvalin.r2.core.Updater;
import eu.valvalin.r2.core.model.Currency;
import eu.valvalin.r2.core.model.Setting;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;
import org.junit.jupiter.api.Test;

/** A database made from schema.sql is at reqdbversion with its one currency, and Updater's steps find everything they would add. */
class SchemaTest {

  @Test
  void freshSchemaIsAtRequiredVersionAndUpdaterStepsAreNoOps() throws Exception {
    TestDatabase.install();
    Properties app = new Properties();
    app.load(SchemaTest.class.getResourceAsStream("application.properties"));
    String required = app.getProperty("reqdbversion");
    assertEquals(required, Setting.selectOneByName("db.version").getValue());
    // A new office can give its first person a settlement in złoty.
    assertTrue(Currency.selectAll("iso").stream().anyMatch(c -> c.getIso().equals("PLN")));
    // Steps 1.1 and 1.2 must find every column and table they add already there.
    int columns = columnCount();
    Updater.update("1.0", required, TestDatabase.USER, "", TestDatabase.HOST, TestDatabase.NAME);
    assertEquals(columns, columnCount());
    assertEquals(required, Setting.selectOneByName("db.version").getValue());
  }

  private static int columnCount() throws Exception {
    try (Connection c = TestDatabase.connect(); ResultSet rs = c.createStatement()
        .executeQuery("SELECT count(*) FROM information_schema.columns WHERE table_schema = 'public'")) {
      rs.next();
      return rs.getInt(1);
    }
  }
}
