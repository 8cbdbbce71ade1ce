/*
 * Represents a role with a name, a description and a privileges string, and stores it through
 * named iBATIS statements on the shared client in Model. Setters fire property-change events.
 * insert and update check the name first. When ModelException.create returns null, an error
 * message mentioning role_name_un becomes ROLE_NAME_IS_NOT_UNIQUE_MSG. In delete, a message
 * mentioning employee_role_fk becomes ROLE_IN_USE_MSG. Any other SQL error becomes UNKNOWN_MSG.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Role extends Model {

    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String PRIVILEGES = "privileges";
    private String name = null,
            description = null,
            privileges = null;
    private static Log log = LogFactory.getLog(Role.class);

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        firePropertyChange(NAME, old, this.name);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        String old = this.description;
        this.description = description;
        firePropertyChange(DESCRIPTION, old, this.description);
    }

    public String getPrivileges() {
        return privileges;
    }

    public void setPrivileges(String privileges) {
        String old = this.privileges;
        this.privileges = privileges;
        firePropertyChange(PRIVILEGES, old, this.privileges);
    }

    public Role() {

    }

    /**
     * Goes through the setters, so property-change events fire during construction.
     */
    public Role(String name, String description) {
        setName(name);
        setDescription(description);
    }

    /**
     * Checks whether the privilege's id occurs anywhere in the privileges string. A role whose
     * privileges are null has no privileges.
     */
    public boolean hasPrivilege(Privilege privilege) {
        if (privileges == null) {
            return false;
        }
        return privileges.contains(privilege.getId());
    }

    public static List<Role> selectAll() throws ModelException {
        List<Role> result = null;
        try {
            // Returns the list from the statement directly; SQL errors are mapped as elsewhere in
            // the file.
            result = getSqlMapClient().queryForList("Role.selectAll");
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
        return result;
    }

    /**
     * A name must be non-empty and contain only ASCII letters, digits and underscores: "sales_2"
     * passes, "sales-2" gets the invalid message, and null or "" gets the null message.
     */
    public static void validate(String name) throws ModelException {
        if (name == null || name.isEmpty()) {
            throw new ModelException("ROLE_NAME_IS_NULL_MSG");
        } else if (!name.matches("^([a-zA-Z0-9]|_)+$")) {
            throw new ModelException("ROLE_NAME_IS_INVALID_MSG");
        }
    }

    /** Inserts Role and sets id, createdAt and modifiedAt. */
    public static Role insert(String name, String description, String privileges) throws ModelException {
        validate(name);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(NAME, name);
        params.put(DESCRIPTION, description);
        params.put(PRIVILEGES, privileges);
        try {
            // The insert statement returns one row map with the generated id and both timestamps.
            // These are copied into a new Role together with the arguments.
            Map result = (Map) getSqlMapClient().queryForObject("Role.insert", params);
            Role role = new Role();
            role.setId((Integer) result.get("id"));
            role.setCreatedAt((Date) result.get("createdAt"));
            role.setModifiedAt((Date) result.get("modifiedAt"));
            role.setName(name);
            role.setDescription(description);
            role.setPrivileges(privileges);
            return role;
        } catch (SQLException ex) {
            log.debug(ex);
            ModelException me = ModelException.create(ex);
            if (me == null) {
                // The name check only runs when create returns null, so a mapped exception takes
                // precedence.
                if (ex.getMessage().contains("role_name_un")) {
                    throw new ModelException("ROLE_NAME_IS_NOT_UNIQUE_MSG");
                }
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    public void update(String name, String description, String privileges) throws ModelException {
        validate(name);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", getId());
        params.put(NAME, name);
        params.put(DESCRIPTION, description);
        params.put(PRIVILEGES, privileges);
        try {
            // Returns the new modification time. Fields change only after the statement succeeds,
            // so a failed update leaves the object unchanged.
            Date updatedAt = (Date) getSqlMapClient().queryForObject("Role.update", params);
            setModifiedAt(updatedAt);
            setName(name);
            setDescription(description);
            setPrivileges(privileges);
        } catch (SQLException ex) {
            log.debug(ex);
            ModelException me = ModelException.create(ex);
            if (me == null) {
                if (ex.getMessage().contains("role_name_un")) {
                    throw new ModelException("ROLE_NAME_IS_NOT_UNIQUE_MSG");
                }
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    @Override
    public void delete() throws ModelException {
        try {
            getSqlMapClient().delete("Role.delete", getId());
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                if (ex.getMessage().contains("employee_role_fk")) {
                    me = new ModelException("ROLE_IN_USE_MSG", ex);
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        }
    }

    @Override
    public String toString() {
        // Returns the name, which is null for a Role built with the no-argument constructor.
        return getName();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Role)) return false;
        Role other = (Role) obj;
        // Saved roles with the same positive id are equal; unsaved ones fall back to Model's
        // equality.
        if (getId() > 0 && getId() == other.getId()) return true;
        return super.equals(obj);
    }
}
