/*
 * Brings a PostgreSQL schema from one numbered version to a later one in a single transaction,
 * then records the target version in the "Setting" table. update opens the connection, turns both
 * version strings into integer steps and runs one switch case for each step in order. Every case
 * checks the catalog through hasColumn or hasTable before it changes anything. All steps share one
 * connection, which is committed once at the end, rolled back on an SQLException and closed in
 * every path. hasTable and hasColumn only read DatabaseMetaData and can be called on their own.
 */
package eu.valvalin.r2.core;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Updater {

    /**
     * @param from current database version
     * @param to   target database version
     */
    public static void update(String from, String to, String login, String passwd, String host, String dbname) throws Exception {

        // Starts as null so the catch and finally blocks can tell whether a connection was ever
        // opened.
        Connection conn = null;

        try {
            // Loads the PostgreSQL JDBC driver by name; if the driver is not on the classpath this
            // throws ClassNotFoundException before any connection exists.
            Class.forName("org.postgresql.Driver");

            Properties props = new java.util.Properties();
            props.setProperty("user", login);
            props.setProperty("password", passwd);

            // get the connection
            String url = String.format("jdbc:postgresql://%1$s/%2$s", host, dbname);
            conn = DriverManager.getConnection(url, props);
            // With auto-commit off, every schema step and the version record below become visible
            // together at commit; PostgreSQL DDL is transactional, so a rollback also undoes ALTER
            // and CREATE statements.
            conn.setAutoCommit(false);

            // versions are counted in tenths; start with the step after the current version
            int int_version_from = (int) (new Float(from) * 10) + 1;
            // The cast truncates, so from "1.0" and to "1.2" give the range 11 to 12, which runs
            // cases 11 and 12. If from equals to, the loop runs zero times, but the version row is
            // still rewritten.
            int int_version_to = (int) (new Float(to) * 10);

            //update db space structure
            for (int i = int_version_from; i <= int_version_to; ++i) {

                // Each case is one version step, and steps run in ascending order. A step with no
                // case (no default) changes nothing.
                switch (i) {
                    // Every change is guarded, so rerunning this step on a partly updated schema
                    // skips what already exists. "Person" is quoted, so PostgreSQL keeps its
                    // capital letter, and the checks must pass the same case.
                    case 11:
                        //add columns

                        //update structure
                        if (!hasColumn(conn.getMetaData(), "Person", "login")) {
                            Statement stmt = conn.createStatement();
                            stmt.executeUpdate("ALTER TABLE \"Person\" ADD COLUMN login VARCHAR(255)");
                            stmt.close();
                        }

                        //update structure
                        if (!hasColumn(conn.getMetaData(), "Person", "passwd")) {
                            Statement stmt = conn.createStatement();
                            stmt.executeUpdate("ALTER TABLE \"Person\" ADD COLUMN passwd VARCHAR(255)");
                            stmt.close();
                        }

                        //update structure
                        if (!hasColumn(conn.getMetaData(), "Person", "online_access")) {
                            Statement stmt = conn.createStatement();
                            // NOT NULL DEFAULT FALSE fills rows that already exist with false, so
                            // adding the constraint does not fail on existing data.
                            stmt.executeUpdate("ALTER TABLE \"Person\" ADD COLUMN online_access BOOLEAN NOT NULL DEFAULT FALSE");
                            stmt.close();
                        }

                        //update structure
                        if (!hasColumn(conn.getMetaData(), "Customer", "online_access")) {
                            Statement stmt = conn.createStatement();
                            stmt.executeUpdate("ALTER TABLE \"Customer\" ADD COLUMN online_access BOOLEAN NOT NULL DEFAULT FALSE");
                            stmt.close();
                        }

                        // The log table is created unquoted, so PostgreSQL stores its name in
                        // lower case, which is what this exact, case-sensitive check compares
                        // against.
                        if (!hasTable(conn.getMetaData(), "log")) {

                            Statement stmt = conn.createStatement();
                            stmt.executeUpdate("CREATE TABLE log (id SERIAL PRIMARY KEY, date TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL, " +
                                    "category CHAR(50), message TEXT NOT NULL, type CHAR(10) DEFAULT 'INFO' NOT NULL, ip CHAR(15), agent VARCHAR(255), data TEXT)");
                            stmt.close();

                            stmt = conn.createStatement();
                            // The role name comes from the database name, for example r2_role for
                            // dbname "r2". SERIAL creates the sequence log_id_seq, and that
                            // sequence needs its own grant because table privileges do not cover
                            // it.
                            stmt.executeUpdate(String.format("GRANT ALL PRIVILEGES ON TABLE log TO %1$s_role", dbname));
                            stmt.executeUpdate(String.format("GRANT ALL PRIVILEGES ON SEQUENCE log_id_seq TO %1$s_role", dbname));
                            stmt.close();
                        }

                        break;
                    case 12:
                        //new fields

                        if (!hasColumn(conn.getMetaData(), "Person", "createdBy")) {
                            // The column and its foreign key are added under the same guard. If
                            // createdBy already exists, the constraint is not added again.
                            Statement stmt = conn.createStatement();
                            stmt.executeUpdate("ALTER TABLE \"Person\" ADD COLUMN \"createdBy\" INTEGER");
                            stmt.close();

                            //foreign key
                            stmt = conn.createStatement();
                            // ON UPDATE CASCADE carries changed Employee ids into Person. NO
                            // ACTION rejects deleting an employee who is still referenced.
                            stmt.executeUpdate("ALTER TABLE \"Person\" ADD CONSTRAINT fk_person_employer_created_by FOREIGN KEY (\"createdBy\") REFERENCES \"Employee\"(id) ON DELETE NO ACTION ON UPDATE CASCADE");
                            stmt.close();
                        }

                        if (!hasColumn(conn.getMetaData(), "Person", "enteredAt")) {
                            Statement stmt = conn.createStatement();
                            stmt.executeUpdate("ALTER TABLE \"Person\" ADD COLUMN \"enteredAt\" DATE NULL");
                            stmt.close();
                        }

                        if (!hasColumn(conn.getMetaData(), "Person", "dataSource")) {
                            Statement stmt = conn.createStatement();
                            stmt.executeUpdate("ALTER TABLE \"Person\" ADD COLUMN \"dataSource\" TEXT");
                            stmt.close();
                        }

                        if (!hasColumn(conn.getMetaData(), "Person", "dataTransfer")) {
                            Statement stmt = conn.createStatement();
                            stmt.executeUpdate("ALTER TABLE \"Person\" ADD COLUMN \"dataTransfer\" TEXT");
                            stmt.close();
                        }

                        if (!hasColumn(conn.getMetaData(), "Person", "dataObjection")) {
                            Statement stmt = conn.createStatement();
                            stmt.executeUpdate("ALTER TABLE \"Person\" ADD COLUMN \"dataObjection\" TEXT");
                            stmt.close();
                        }
                        break;
                }
            }

            // clear old settings
            Statement stmt = conn.createStatement();
            // Removes only the global version rows, those with no employeeId, so the insert below
            // does not stack another one. Rows with the same name that belong to an employee are
            // kept.
            stmt.executeUpdate("DELETE FROM \"Setting\" WHERE \"employeeId\" IS NULL AND name = 'db.version'");
            stmt.close();

            // add inner version number
            PreparedStatement pstmt = conn.prepareStatement("INSERT INTO \"Setting\"(name,value) VALUES('db.version',?)");
            // Stores the target string exactly as given, for example "1.2", not its integer step
            // form.
            pstmt.setString(1, to);
            pstmt.executeUpdate();
            pstmt.close();
            stmt = null;

            // The single commit point. Nothing from the loop or the version record is persisted
            // before this line.
            conn.commit();

        } catch (Exception ex) {

            if (conn != null) {
                // Only SQL failures trigger a rollback. Other exceptions, such as a
                // NumberFormatException from parsing a version, skip it. The exception is then
                // rethrown unchanged to the caller.
                if (ex instanceof SQLException)
                    conn.rollback();
            }
            throw ex;
        } finally {
            // Runs after both success and failure, so the connection is released in every path.
            if (conn != null)
                conn.close();
        }


    }

    /**
     * Finds a table by asking for its columns with a null column pattern, so a table counts as
     * present only if the catalog reports at least one column for it.
     */
    public static boolean hasTable(DatabaseMetaData meta, String table_name) throws SQLException {

        ResultSet rs = meta.getColumns(null, null, table_name, null);

        boolean result = false;

        try {
            while (!result && rs.next()) {
                // getColumns treats the name as a pattern, where _ and % are wildcards, so this
                // trimmed, case-sensitive comparison keeps only an exact match. The loop stops at
                // the first one.
                if (rs.getString("TABLE_NAME").trim().equals(table_name))
                    result = true;
            }
        } finally {
            rs.close();
        }
        return result;
    }

    /**
     * Same lookup as hasTable, but it narrows the metadata query to one column name as well.
     */
    public static boolean hasColumn(DatabaseMetaData meta, String table_name, String column_name) throws SQLException {

        ResultSet rs = meta.getColumns(null, null, table_name, column_name);

        boolean result = false;

        try {
            while (!result && rs.next()) {
                // Both names are compared exactly, because a wildcard in either pattern could
                // return rows that belong to other tables or columns.
                if (rs.getString("TABLE_NAME").trim().equals(table_name)
                        && rs.getString("COLUMN_NAME").trim().equals(column_name))
                    result = true;
            }
        } finally {
            rs.close();
        }
        return result;
    }
}
