/*
 * Contact model with seven text fields, stored and changed through named SQL map statements
 * prefixed "Contact." (insert, update, delete). Each setter stores the value and then passes the
 * old and new value to firePropertyChange. The constructor and the persistence methods also go
 * through these setters. Persistence methods send a map keyed by the same constants used as
 * property names, and copy values onto an object only after the statement succeeds. SQL failures
 * become ModelException, first through ModelException.create and otherwise by matching the
 * driver's message text.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Contact extends Model {

    /**
     * These names serve twice: as property names in change events and as keys of the parameter map
     * the SQL statements read, so renaming one affects both.
     */
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
    public static final String CONCERN = "concern";
    public static final String POSITION = "position";
    public static final String PHONE = "phone";
    public static final String MOBILE = "mobile";
    public static final String EMAIL = "email";
    private static final Log log = LogFactory.getLog(Contact.class);
    private String firstName = null;
    private String lastName = null;
    private String concern = null;
    private String position = null;
    private String phone = null;
    private String mobile = null;
    private String email = null;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        // The old value is captured before assignment so the change event can carry both sides.
        String old = this.firstName;
        this.firstName = firstName;
        firePropertyChange(FIRST_NAME, old, this.firstName);
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        String old = this.lastName;
        this.lastName = lastName;
        firePropertyChange(LAST_NAME, old, this.lastName);
    }

    public String getConcern() {
        return concern;
    }

    public void setConcern(String concern) {
        String old = this.concern;
        this.concern = concern;
        firePropertyChange(CONCERN, old, this.concern);
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        String old = this.position;
        this.position = position;
        firePropertyChange(POSITION, old, this.position);
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        String old = this.phone;
        this.phone = phone;
        firePropertyChange(PHONE, old, this.phone);
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        String old = this.mobile;
        this.mobile = mobile;
        firePropertyChange(MOBILE, old, this.mobile);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        String old = this.email;
        this.email = email;
        firePropertyChange(EMAIL, old, this.email);
    }

    public Contact() {
    }

    /**
     * Goes through the setters rather than the fields, so firePropertyChange is called once per
     * argument, in this order.
     */
    public Contact(String firstName, String lastName, String concern, String position, String phone, String mobile, String email) {
        setFirstName(firstName);
        setLastName(lastName);
        setConcern(concern);
        setPosition(position);
        setPhone(phone);
        setMobile(mobile);
        setEmail(email);
    }

    /**
     * Passes only when both names are non-null and non-blank after trimming, so "  " as firstName
     * fails whatever lastName is. The other fields are not checked. The exception carries the key
     * REQUIRED_FIELDS_MSG rather than display text.
     */
    public static void validate(String firstName, String lastName) throws ModelException {
        if (!(firstName == null || firstName.trim().isEmpty())
                && !(lastName == null || lastName.trim().isEmpty())) {
            return;
        }
        throw new ModelException("REQUIRED_FIELDS_MSG");
    }

    /**
     * Inserts a row built from the arguments and returns a new Contact. The statement must return
     * a map with id, createdAt and modifiedAt, which fill the generated fields.
     */
    public static Contact insert(String firstName, String lastName, String concern, String position, String phone, String mobile, String email) throws ModelException {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(FIRST_NAME, firstName);
        params.put(LAST_NAME, lastName);
        params.put(CONCERN, concern);
        params.put(POSITION, position);
        params.put(PHONE, phone);
        params.put(MOBILE, mobile);
        params.put(EMAIL, email);
        try {
            Map result = (Map) Model.getSqlMapClient().queryForObject(Contact.class.getSimpleName() + ".insert", params);
            Contact contact = new Contact();
            contact.setId((Integer) result.get("id"));
            contact.setCreatedAt((Date) result.get("createdAt"));
            contact.setModifiedAt((Date) result.get("modifiedAt"));
            contact.setFirstName(firstName);
            contact.setLastName(lastName);
            contact.setConcern(concern);
            contact.setPosition(position);
            contact.setPhone(phone);
            contact.setMobile(mobile);
            contact.setEmail(email);
            return contact;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                if (ex.getMessage().contains("violates not-null constraint")) {
                    me = new ModelException("REQUIRED_FIELDS_MSG", ex);
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        }
    }

    /**
     * Saves the current field values as a new row and writes the returned id and timestamps onto
     * this object. Names are not validated here.
     */
    public void insert() throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(FIRST_NAME, getFirstName());
        params.put(LAST_NAME, getLastName());
        params.put(CONCERN, getConcern());
        params.put(POSITION, getPosition());
        params.put(PHONE, getPhone());
        params.put(MOBILE, getMobile());
        params.put(EMAIL, getEmail());
        try {
            Map result = (Map) Model.getSqlMapClient().queryForObject(Contact.class.getSimpleName() + ".insert", params);
            this.setId((Integer) result.get("id"));
            this.setCreatedAt((Date) result.get("createdAt"));
            this.setModifiedAt((Date) result.get("modifiedAt"));
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                if (ex.getMessage().contains("violates not-null constraint")) {
                    me = new ModelException("REQUIRED_FIELDS_MSG", ex);
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        }
    }

    /**
     * Updates the row with this object's id. The statement returns the new modification time,
     * which is stored before the fields change. If the statement fails, nothing on the object
     * changes.
     */
    public void update(String firstName, String lastName, String concern, String position, String phone, String mobile, String email) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(FIRST_NAME, firstName);
        params.put(LAST_NAME, lastName);
        params.put(CONCERN, concern);
        params.put(POSITION, position);
        params.put(PHONE, phone);
        params.put(MOBILE, mobile);
        params.put(EMAIL, email);
        // "id" is not one of the field constants; the update statement needs it to choose the row.
        params.put("id", getId());

        try {
            Date updatedAt = (Date) Model.getSqlMapClient().queryForObject(Contact.class.getSimpleName() + ".update", params);
            this.setModifiedAt(updatedAt);
            this.setFirstName(firstName);
            this.setLastName(lastName);
            this.setConcern(concern);
            this.setPosition(position);
            this.setPhone(phone);
            this.setMobile(mobile);
            this.setEmail(email);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                if (ex.getMessage().contains("violates not-null constraint")) {
                    me = new ModelException("REQUIRED_FIELDS_MSG", ex);
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        }
    }

    @Override
    public void delete() throws ModelException {
        try {
            Model.getSqlMapClient().delete(Contact.class.getSimpleName() + ".delete", getId());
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
        // Shows the last name first, and a null part shows as "null": lastName "B" with firstName
        // null gives "B null".
        return lastName + " " + firstName;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Contact)) {
            return false;
        }
        Contact other = (Contact) obj;
        // Two contacts with the same non-zero id are equal whatever their field values. Otherwise,
        // including for id 0, Model's equals decides.
        if (this.getId() != 0 && this.getId() == other.getId()) {
            return true;
        }
        return super.equals(obj);
    }
}
