/*
 * Represents a named pattern whose text may contain the placeholders $P$, $Y$, $M$ and $N$.
 * validate checks the name and the pattern and runs before every insert and update. insert and
 * update write through the SQL map and turn unique-constraint violations on the name or the
 * pattern into specific messages. update refuses to change the pattern while Case rows refer to
 * this format, delete reports a foreign-key hit as FORMAT_IN_USE_MSG, and the static
 * delete(Format[]) wraps several deletes in one transaction.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Format extends Model {

    public static final String FORMAT = "format";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    /**
     * Used only for the transaction debug messages in delete(Format[]).
     */
    private static Log log = LogFactory.getLog(Format.class);
    private String name = null;
    private String format = null;
    private String description = null;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        firePropertyChange(NAME, old, this.name);
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        String old = this.format;
        this.format = format;
        firePropertyChange(FORMAT, old, this.format);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        String old = this.description;
        this.description = description;
        firePropertyChange(DESCRIPTION, old, this.description);
    }

    public Format() {
    }

    /**
     * The setters are used so that each field fires its property change even during construction.
     */
    public Format(String name, String format, String description) {
        setName(name);
        setFormat(format);
        setDescription(description);
    }

    /**
     * Requires a non-empty name and pattern, then scans the pattern for $X$ placeholders where X
     * is P, Y, M or N. Each letter may appear at most once and N is mandatory: "$Y$/$N$" passes,
     * "$N$-$N$" fails with FORMAT_OCCURENCES_MSG, and "$Y$-$M$" fails with
     * FORMAT_NUMBER_IS_MISSING_MSG.
     */
    public static void validate(String name, String format)
            throws ModelException {
        
        if (name == null || name.isEmpty() || format == null || format.isEmpty()) {
            throw new ModelException("REQUIRED_FIELDS_MSG");
        }

        Pattern pattern = Pattern.compile("\\$([PYMN])\\$");
        Matcher matcher = pattern.matcher(format);
        int start = 0;
        int end = 0;
        Vector<Character> chars = new Vector<Character>();
        // find resumes after the previous match, so a dollar shared by two placeholders is
        // consumed once: in "$Y$N$" only Y is found.
        while (matcher.find()) {
            // Group 1 always holds exactly one character, the placeholder letter.
            char c = format.substring(matcher.start(1), matcher.end(1)).charAt(0);
            if (chars.contains(c)) {
                throw new ModelException("FORMAT_OCCURENCES_MSG");
            } else {
                chars.add(c);
            }
        }

        if (!chars.contains('N')) {
            throw new ModelException("FORMAT_NUMBER_IS_MISSING_MSG");
        }
    }

    /**
     * Loads every format through Format.selectAll and maps SQL errors to a ModelException.
     */
    public static List<Format> selectAll()
            throws ModelException, SQLException {
        try {
            return getSqlMapClient().queryForList("Format.selectAll");
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Validates first, then returns a new instance carrying the id produced by the insert
     * statement.
     */
    public static Format insert(String name, String format, String description)
            throws ModelException {

        validate(name, format);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put(NAME, name);
        params.put(FORMAT, format);
        params.put(DESCRIPTION, description);

        try {
            int id = (Integer) getSqlMapClient().insert("Format.insert", params);
            Format result = new Format(name, format, description);
            result.setId(id);
            return result;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                // When create returns null, the database message is searched for the
                // unique-constraint names to choose a specific message.
                if (ex.getMessage().contains("format_name_un")) {
                    me = new ModelException("FORMAT_NAME_IS_NOT_UNIQUE_MSG");
                } else if (ex.getMessage().contains("format_format_un")) {
                    me = new ModelException("FORMAT_FORMAT_IS_NOT_UNIQUE_MSG");
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        }
    }

    /**
     * Validates the new values, then writes them; this object takes the new values only after the
     * database call succeeds.
     */
    public void update(String name, String format, String description)
            throws ModelException {

        validate(name, format);

        try {
            // A changed pattern is refused while any Case row uses this format. Changing only the
            // name or the description skips the count.
            if (!getFormat().equals(format)) {
                int cases = (Integer) getSqlMapClient().queryForObject("Case.countByFormat", getId());

                if (cases > 0) {
                    // This exception is thrown inside the try but is not an SQLException, so it
                    // reaches the caller unchanged.
                    throw new ModelException("FORMAT_IN_USE_MSG");
                }
            }

            Map<String, Object> params = new HashMap<String, Object>();
            params.put(NAME, name);
            params.put(FORMAT, format);
            params.put(DESCRIPTION, description);
            params.put("id", getId());

            getSqlMapClient().update("Format.update", params);
            setName(name);
            setFormat(format);
            setDescription(description);

        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                if (ex.getMessage().contains("format_name_un")) {
                    me = new ModelException("FORMAT_NAME_IS_NOT_UNIQUE_MSG");
                } else if (ex.getMessage().contains("format_format_un")) {
                    me = new ModelException("FORMAT_FORMAT_IS_NOT_UNIQUE_MSG");
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        }
    }

    /**
     * When create returns null, case_format_fk in the database message means a Case row still
     * references this format.
     */
    @Override
    public void delete() throws ModelException {

        try {
            getSqlMapClient().delete("Format.delete", getId());
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                if (ex.getMessage().contains("case_format_fk")) {
                    me = new ModelException("FORMAT_IN_USE_MSG", ex);
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        }
    }

    /**
     * Deletes all given formats in one transaction. A ModelException from any single delete skips
     * commitTransaction. The finally block always calls endTransaction, which in iBATIS rolls back
     * a transaction that was not committed.
     */
    public static void delete(Format[] formats)
            throws ModelException {

        try {
            getSqlMapClient().startTransaction();

            if (log.isDebugEnabled()) {
                log.debug("Start transaction");
            }

            for (Format f : formats) {
                f.delete();
            }
            getSqlMapClient().commitTransaction();
            if (log.isDebugEnabled()) {
                log.debug("Commit transaction");
            }

        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        } finally {
            // Errors from endTransaction are swallowed so they cannot replace an exception already
            // in flight.
            try {
                getSqlMapClient().endTransaction();
                if (log.isDebugEnabled()) {
                    log.debug("End transaction");
                }
            } catch (SQLException ex) {
            }
        }
    }

    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof Format)) {
            return false;
        }

        Format other = (Format) obj;

        // Saved formats, meaning those with a positive id, are equal when their ids match;
        // otherwise the comparison falls back to super.equals.
        if (getId() > 0 && getId() == other.getId()) {
            return true;
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public String toString() {
        // Produces display text in the form name followed by the pattern in parentheses, such as
        // "Invoices ($Y$/$N$)".
        return getName() + " (" + getFormat() + ")";
    }
}
