/*
 * Holds a name, postal address parts, province and country, and contact details, with every setter
 * firing a property change. The static insert and the instance update take province and country as
 * plain Objects and resolve them through Province.obtain and Country.obtain. They send the
 * resolved ids to the named statements, then copy the arguments and resolved objects onto the
 * instance. Unlike Phase, update and delete always run their statement whatever the id.
 * SQLExceptions leave as ModelException, with UNKNOWN_MSG when ModelException.create gives null.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Plenipotentiary extends Model {

    /**
     * Property names double as keys in the statement parameter maps, so renaming one changes both
     * the event name and the parameter the mapped SQL reads.
     */
    public static final String NAME       = "name";
    public static final String STREET     = "street";
    public static final String NUMBER     = "number";
    public static final String APT        = "apt";
    public static final String ZIP        = "zip";
    public static final String CITY       = "city";
    public static final String PROVINCE_ID = "provinceId";
    public static final String PROVINCE   = "province";
    public static final String COUNTRY_ID = "countryId";
    public static final String COUNTRY    = "country";
    public static final String PHONE      = "phone";
    public static final String EMAIL      = "email";
    public static final String COMMENT    = "comment";
    public static final String ADDRESS    = "address";

    private String             name       = null;
    private String             street     = null;
    private String             number     = null;
    private String             apt        = null;
    private String             zip        = null;
    private String             city       = null;
    /**
     * Kept separately from province: setProvince does not change it, and insert and update set
     * only the object, so provinceId can differ from province.getId().
     */
    private int                provinceId = 0;
    private Province           province   = null;
    /**
     * Same split as provinceId: countryId is not touched when insert or update sets the country
     * object.
     */
    private int                countryId  = 0;
    private Country            country    = null;
    private String             phone      = null;
    private String             email      = null;
    private String             comment    = null;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        firePropertyChange(NAME, old, this.name);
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

    /**
     * Returns the stored field, not the attached province's id, unlike Phase.getActionId which
     * prefers the linked object.
     */
    public int getProvinceId() {
        return provinceId;
    }

    public void setProvinceId(int provinceId) {
        int old = this.provinceId;
        this.provinceId = provinceId;
        firePropertyChange(PROVINCE_ID, old, this.provinceId);
    }

    public Province getProvince() {
        return province;
    }

    public void setProvince(Province province) {
        Province old = this.province;
        this.province = province;
        firePropertyChange(PROVINCE, old, this.province);
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        int old = this.countryId;
        this.countryId = countryId;
        firePropertyChange(COUNTRY_ID, old, this.countryId);
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        Country old = this.country;
        this.country = country;
        firePropertyChange(COUNTRY, old, this.country);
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

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        String old = this.comment;
        this.comment = comment;
        firePropertyChange(COMMENT, old, this.comment);
    }

    /**
     * Creates the row and returns a new instance filled from the arguments and the returned id and
     * timestamps; the province and country arguments are not kept, only what obtain resolves them
     * to.
     */
    public static Plenipotentiary insert(String name, String street, String number, String apt, String zip,
            String city, Object province, Object country, String phone, String email, String comment)
            throws ModelException {
        // Text fields go into the map as given, including nulls; the two id keys are added inside
        // the try once resolved.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(NAME, name);
        params.put(STREET, street);
        params.put(NUMBER, number);
        params.put(APT, apt);
        params.put(ZIP, zip);
        params.put(CITY, city);
        params.put(PHONE, phone);
        params.put(EMAIL, email);
        params.put(COMMENT, comment);
        try {
            // Resolution happens before the statement runs; a null result is sent as a null id,
            // whereas Phase sends 0 for a missing action.
            Province provinceObj = Province.obtain(province);
            params.put(PROVINCE_ID, provinceObj == null ? null : provinceObj.getId());
            Country countryObj = Country.obtain(country);
            params.put(COUNTRY_ID, countryObj == null ? null : countryObj.getId());
            // The returned map supplies id, createdAt and modifiedAt for the new object.
            Map<?, ?> result = (Map<?, ?>)getSqlMapClient().queryForObject("Plenipotentiary.insert", params);
            Plenipotentiary p = new Plenipotentiary();
            p.setId((Integer)result.get("id"));
            p.setCreatedAt((Date)result.get("createdAt"));
            p.setModifiedAt((Date)result.get("modifiedAt"));
            p.setName(name);
            p.setStreet(street);
            p.setNumber(number);
            p.setApt(apt);
            p.setZip(zip);
            p.setCity(city);
            p.setPhone(phone);
            p.setEmail(email);
            p.setComment(comment);
            // Country is set before province here, the reverse of update, so listeners see the two
            // events in a different order.
            p.setCountry(countryObj);
            p.setProvince(provinceObj);
            return p;
        }
        catch (SQLException ex) {
            // A specific ModelException from create wins; otherwise the generic UNKNOWN_MSG wraps
            // the SQLException as its cause.
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Writes all fields of the row identified by this object's id and returns this, so calls can
     * be chained.
     */
    public Plenipotentiary update(String name, String street, String number, String apt, String zip, String city,
            Object province, Object country, String phone, String email, String comment) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", getId());
        params.put(NAME, name);
        params.put(STREET, street);
        params.put(NUMBER, number);
        params.put(APT, apt);
        params.put(ZIP, zip);
        params.put(CITY, city);
        params.put(PHONE, phone);
        params.put(EMAIL, email);
        params.put(COMMENT, comment);
        try {
            Province provinceObj = Province.obtain(province);
            params.put(PROVINCE_ID, provinceObj == null ? null : provinceObj.getId());
            Country countryObj = Country.obtain(country);
            params.put(COUNTRY_ID, countryObj == null ? null : countryObj.getId());
            // The statement returns the new modification time, which is stored before the other
            // fields change, so listeners see modifiedAt first.
            Date modifiedAt = (Date)getSqlMapClient().queryForObject("Plenipotentiary.update", params);
            setModifiedAt(modifiedAt);
            setName(name);
            setStreet(street);
            setNumber(number);
            setApt(apt);
            setZip(zip);
            setCity(city);
            setPhone(phone);
            setEmail(email);
            setComment(comment);
            setProvince(provinceObj);
            setCountry(countryObj);
            return this;
        }
        catch (SQLException ex) {
            // Only this method prints the stack trace before translating the exception; the
            // exception is still thrown afterwards.
            ex.printStackTrace();
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    @Override
    public void delete() throws ModelException {
        try {
            // Sent even when the id is 0, unlike Phase.delete, which skips unsaved rows.
            getSqlMapClient().delete("Plenipotentiary.delete", getId());
        }
        catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }

    }

    @Override
    public String toString() {
        // Shows the name, which can be null.
        return getName();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Plenipotentiary)) {
            return false;
         }
        Plenipotentiary p = (Plenipotentiary)obj;
        // Saved records compare by id; with an id of 0 or less the decision falls to Model.equals.
        if (getId() > 0 && getId() == p.getId()) {
            return true;
        }
        return super.equals(obj);
    }
}
