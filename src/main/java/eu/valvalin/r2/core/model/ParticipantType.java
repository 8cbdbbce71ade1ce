package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The role a participant plays in a case (witness, expert, ...), identified by its name.
 */
public class ParticipantType extends Model {

    public static final String NAME = "name";

    private String name = null;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        firePropertyChange(NAME, old, this.name);
    }

    public static List<ParticipantType> selectAll() throws ModelException {
        try {
            return getSqlMapClient().queryForList("ParticipantType.selectAll");
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Resolves any value to a type, as Province.obtain does: a ParticipantType is returned as is,
     * any other value is looked up by its trimmed text and inserted when absent. Null or blank
     * text gives null.
     */
    public static ParticipantType obtain(Object obj) throws ModelException {
        if (obj instanceof ParticipantType) {
            return (ParticipantType) obj;
        }
        String str = null;
        if (obj == null || (str = obj.toString().trim()).isEmpty()) {
            return null;
        }
        try {
            ParticipantType result = (ParticipantType) getSqlMapClient().queryForObject("ParticipantType.selectByName", str);
            if (result == null) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put(NAME, str);
                Map ids = (Map) getSqlMapClient().queryForObject("ParticipantType.insert", params);
                result = new ParticipantType();
                result.setId((Integer) ids.get("id"));
                result.setCreatedAt((Date) ids.get("createdAt"));
                result.setModifiedAt((Date) ids.get("modifiedAt"));
                result.setName(str);
            }
            return result;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    @Override
    public String toString() {
        return getName();
    }
}
