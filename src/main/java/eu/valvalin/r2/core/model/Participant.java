/*
 * Holds one participant row of a case as a bean whose setters fire property changes, and writes it
 * to the database through named SqlMap statements. insert and update first require a name, resolve
 * the type, province and country values through their obtain methods, build the statement
 * parameters in params and only then copy the values onto the object through set, so listeners see
 * new values only after the database accepted them. Every SQL failure is turned into a
 * ModelException by ModelException.create, or into one with UNKNOWN_MSG when that yields none.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Another party taking part in a case (a witness, an expert, a court officer, ...) with type,
 * contact data and postal address. Type, province and country arrive as Object from editable
 * combos and are resolved through obtain.
 */
public class Participant extends Model {

    /**
     * These names serve both as property-change names and as keys in the statement parameter map;
     * the related objects go in under separate id keys instead.
     */
    public static final String CAZE = "caze";
    public static final String NAME = "name";
    public static final String PHONE = "phone";
    public static final String EMAIL = "email";
    public static final String TYPE = "type";
    public static final String STREET = "street";
    public static final String NUMBER = "number";
    public static final String APT = "apt";
    public static final String ZIP = "zip";
    public static final String CITY = "city";
    public static final String PROVINCE = "province";
    public static final String COUNTRY = "country";
    public static final String COMMENT = "comment";

    /**
     * The owning case; insert needs it non-null because it reads its id for the new row.
     */
    private Case caze = null;
    private String name = null;
    private String phone = null;
    private String email = null;
    /**
     * Held as a resolved object; insert and update take raw values and turn them into one through
     * ParticipantType.obtain.
     */
    private ParticipantType type = null;
    private String street = null;
    private String number = null;
    private String apt = null;
    private String zip = null;
    private String city = null;
    /**
     * Province and country are resolved like type, through their own obtain methods.
     */
    private Province province = null;
    private Country country = null;
    private String comment = null;

    public Case getCaze() {
        return caze;
    }

    public void setCaze(Case caze) {
        Case old = this.caze;
        this.caze = caze;
        firePropertyChange(CAZE, old, this.caze);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        firePropertyChange(NAME, old, this.name);
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        String old = this.phone;
        this.phone = phone;
        firePropertyChange(PHONE, old, this.phone);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        String old = this.email;
        this.email = email;
        firePropertyChange(EMAIL, old, this.email);
    }

    public ParticipantType getType() {
        return type;
    }

    public void setType(ParticipantType type) {
        ParticipantType old = this.type;
        this.type = type;
        firePropertyChange(TYPE, old, this.type);
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        String old = this.street;
        this.street = street;
        firePropertyChange(STREET, old, this.street);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        String old = this.number;
        this.number = number;
        firePropertyChange(NUMBER, old, this.number);
    }

    public String getApt() {
        return apt;
    }

    public void setApt(String apt) {
        String old = this.apt;
        this.apt = apt;
        firePropertyChange(APT, old, this.apt);
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        String old = this.zip;
        this.zip = zip;
        firePropertyChange(ZIP, old, this.zip);
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        String old = this.city;
        this.city = city;
        firePropertyChange(CITY, old, this.city);
    }

    public Province getProvince() {
        return province;
    }

    public void setProvince(Province province) {
        Province old = this.province;
        this.province = province;
        firePropertyChange(PROVINCE, old, this.province);
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        Country old = this.country;
        this.country = country;
        firePropertyChange(COUNTRY, old, this.country);
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        String old = this.comment;
        this.comment = comment;
        firePropertyChange(COMMENT, old, this.comment);
    }

    /**
     * One-line address, empty parts left out: street "Main", number "5", apt "2", zip "00-100"
     * and city "Town" give "Main 5/2, 00-100 Town".
     */
    public String getAddress() {
        // Street and number are joined by a space only when both are present; number "5" alone
        // gives "5".
        StringBuilder sb = new StringBuilder();
        if (!isEmpty(street)) {
            sb.append(street);
        }
        if (!isEmpty(number)) {
            sb.append(sb.length() > 0 ? " " : "").append(number);
            // The apartment is shown only together with a number, so apt "2" with no number is
            // left out.
            if (!isEmpty(apt)) {
                sb.append('/').append(apt);
            }
        }
        // Zip "00-100" with no city gives "00-100"; with neither the place part is empty and no
        // comma is added.
        String place = ((isEmpty(zip) ? "" : zip + " ") + (isEmpty(city) ? "" : city)).trim();
        if (!place.isEmpty()) {
            // The comma separator is added only when a street part came before, so a place alone
            // has no leading comma.
            sb.append(sb.length() > 0 ? ", " : "").append(place);
        }
        return sb.toString();
    }

    public static List<Participant> selectByCaseId(int caseId) throws ModelException {
        try {
            // Returns whatever list the statement yields for the case id; the rows are built by
            // the SqlMap mapping, not by insert.
            return getSqlMapClient().queryForList("Participant.selectByCaseId", caseId);
        } catch (SQLException ex) {
            // ModelException.create may give null for an SQL error it does not map, hence the
            // fallback to the generic UNKNOWN_MSG key.
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Related objects are stored by id under typeId, provinceId and countryId, with null when the
     * object is null, so these columns may be left empty.
     */
    private static Map<String, Object> params(String name, String phone, String email, ParticipantType type,
            String street, String number, String apt, String zip, String city, Province province, Country country,
            String comment) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(NAME, name);
        params.put(PHONE, phone);
        params.put(EMAIL, email);
        params.put("typeId", type == null ? null : type.getId());
        params.put(STREET, street);
        params.put(NUMBER, number);
        params.put(APT, apt);
        params.put(ZIP, zip);
        params.put(CITY, city);
        params.put("provinceId", province == null ? null : province.getId());
        params.put("countryId", country == null ? null : country.getId());
        params.put(COMMENT, comment);
        return params;
    }

    public static Participant insert(Case caze, String name, String phone, String email, Object type, String street,
            String number, String apt, String zip, String city, Object province, Object country, String comment)
            throws ModelException {
        // The name is the only required field; the check does not trim, so a name of spaces
        // passes.
        if (name == null || name.isEmpty()) {
            throw new ModelException("REQUIRED_FIELDS_MSG");
        }
        // ParticipantType.obtain may insert a new type row when the text is unknown, so a type can
        // be created even if the participant insert below then fails.
        ParticipantType typeObj = ParticipantType.obtain(type);
        Province provinceObj = Province.obtain(province);
        Country countryObj = Country.obtain(country);
        Map<String, Object> params = params(name, phone, email, typeObj, street, number, apt, zip, city, provinceObj, countryObj, comment);
        // The case id is added here and not in params, since update must not change the owning
        // case.
        params.put("caseId", caze.getId());
        try {
            // The insert statement returns a map with the generated id and both timestamps, which
            // become the new object's identity.
            Map result = (Map) getSqlMapClient().queryForObject("Participant.insert", params);
            Participant p = new Participant();
            p.setId((Integer) result.get("id"));
            p.setCreatedAt((Date) result.get("createdAt"));
            p.setModifiedAt((Date) result.get("modifiedAt"));
            p.setCaze(caze);
            // Values are set after the id and case, each firing its own property change.
            p.set(name, phone, email, typeObj, street, number, apt, zip, city, provinceObj, countryObj, comment);
            return p;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    public void update(String name, String phone, String email, Object type, String street, String number,
            String apt, String zip, String city, Object province, Object country, String comment) throws ModelException {
        if (name == null || name.isEmpty()) {
            throw new ModelException("REQUIRED_FIELDS_MSG");
        }
        ParticipantType typeObj = ParticipantType.obtain(type);
        Province provinceObj = Province.obtain(province);
        Country countryObj = Country.obtain(country);
        Map<String, Object> params = params(name, phone, email, typeObj, street, number, apt, zip, city, provinceObj, countryObj, comment);
        // The row to update is picked by this object's id, put under Model's ID key.
        params.put(ID, getId());
        try {
            // The update statement returns the new modification time; fields are copied only after
            // it succeeds, so a failure leaves the object unchanged.
            Date modifiedAt = (Date) getSqlMapClient().queryForObject("Participant.update", params);
            set(name, phone, email, typeObj, street, number, apt, zip, city, provinceObj, countryObj, comment);
            setModifiedAt(modifiedAt);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Fires one property change per field, in the order of the parameters.
     */
    private void set(String name, String phone, String email, ParticipantType type, String street, String number,
            String apt, String zip, String city, Province province, Country country, String comment) {
        setName(name);
        setPhone(phone);
        setEmail(email);
        setType(type);
        setStreet(street);
        setNumber(number);
        setApt(apt);
        setZip(zip);
        setCity(city);
        setProvince(province);
        setCountry(country);
        setComment(comment);
    }

    @Override
    public void delete() throws ModelException {
        try {
            // Only the row is deleted; the object keeps its values and id.
            getSqlMapClient().delete("Participant.delete", getId());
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
        // Gives the name, so lists and combos that call toString show the participant by name.
        return getName();
    }
}
