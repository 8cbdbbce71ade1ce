package eu.valvalin.r2;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;
import eu.valvalin.r2.core.model.Model;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * A fresh database on 127.0.0.1:5432 (user $PGUSER or postgres, trust auth) loaded with schema.sql, made on first
 * use and dropped at JVM exit. {@link #install()} puts its SqlMapClient into Model, as Session.open does.
 */
public final class TestDatabase {

  public static final String HOST = "127.0.0.1:5432";
  public static final String USER = System.getenv().getOrDefault("PGUSER", "postgres");
  public static final String NAME = "r2test_" + ProcessHandle.current().pid() + "_" + System.nanoTime() % 100000;
  private static SqlMapClient client;

  private TestDatabase() {
  }

  /** Creates the database once, then (re)installs its SqlMapClient as Model's client and returns it. */
  public static synchronized SqlMapClient install() throws Exception {
    if (client == null) {
      try (Connection c = connect("postgres"); Statement s = c.createStatement()) {
        s.execute("CREATE DATABASE " + NAME);
      }
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        try (Connection c = connect("postgres"); Statement s = c.createStatement()) {
          s.execute("DROP DATABASE IF EXISTS " + NAME + " WITH (FORCE)");
        } catch (SQLException ex) {
          System.err.println(ex.getMessage());
        }
      }));
      try (InputStream in = TestDatabase.class.getResourceAsStream("/eu/valvalin/r2/schema.sql");
          Connection c = connect(); Statement s = c.createStatement()) {
        s.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
      Properties p = new Properties();
      p.setProperty("db.host", HOST);
      p.setProperty("db.name", NAME);
      p.setProperty("db.user", USER);
      p.setProperty("db.password", "");
      client = SqlMapClientBuilder.buildSqlMapClient(Resources.getResourceAsReader("eu/valvalin/r2/SqlMapConfig.xml"), p);
    }
    Model.setSqlMapClient(client);
    return client;
  }

  /** A plain JDBC connection to the test database, for setting up rows or checking them. */
  public static Connection connect() throws SQLException {
    return connect(NAME);
  }

  private static Connection connect(String db) throws SQLException {
    return DriverManager.getConnection("jdbc:postgresql://" + HOST + "/" + db, USER, "");
  }
}
