/*
 * Holds one institution's name, type, postal address, contact data and executor flag, and persists
 * it through iBATIS mapped statements in the "Institution." namespace. Each setter stores its
 * value and fires a property change keyed by one of the string constants below, and insert,
 * update, refresh and the full constructor all assign through these setters. Static methods read
 * and create rows; instance methods update, refresh and delete the row matching getId().
 * Multi-step writes open a SqlMapClient transaction and end it in finally. SQLExceptions from
 * queries are turned into ModelExceptions, falling back to a message key when
 * ModelException.create returns null.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.model.exception.ValidationException;

import java.awt.Color;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * List of row's colors.
 * - EXECUTOR_COLOR
 * <p/>
 * List of validation error codes
 * - NAME_ERROR_IS_EMPTY
 * - TYPE_ERROR_IS_EMPTY
 * <p/>
 * List of property changes
 * - NAME
 * - TYPE_ID
 * - TYPE
 * - STREET
 * - NUMBER
 * - APT
 * - ZIP
 * - CITY
 * - PROVINCE_ID
 * - PROVINCE
 * - COUNTRY_ID
 * - COUNTRY
 * - PHONE
 * - FAX
 * - IBAN
 * - EMAIL
 * - WWW
 * - EXECUTOR
 */
public class Institution extends Model {

    /**
     * List of row's colors
     */
    public static final Color EXECUTOR_COLOR = new Color(0xb04123);

    /**
     * Property changes and validation error codes
     */
    public static final String NAME = "name";
    /**
     * Error codes that validate collects into a ValidationException; TYPE_ERROR_IS_EMPTY is
     * reported when no type object is given, whatever typeId holds.
     */
    public static final String NAME_ERROR_IS_EMPTY = "name.error.is_empty";
    public static final String TYPE_ID = "typeId";
    public static final String TYPE = "type";
    public static final String TYPE_ERROR_IS_EMPTY = "type.error.is_empty";

    /**
     * List of property changes
     */
    public static final String STREET = "street";
    public static final String NUMBER = "number";
    public static final String APT = "apt";
    public static final String ZIP = "zip";
    public static final String CITY = "city";
    public static final String PROVINCE_ID = "provinceId";
    public static final String PROVINCE = "province";
    public static final String COUNTRY_ID = "countryId";
    public static final String COUNTRY = "country";
    public static final String PHONE = "phone";
    public static final String FAX = "fax";
    public static final String IBAN = "iban";
    public static final String EMAIL = "email";
    public static final String WWW = "www";
    public static final String EXECUTOR = "executor";
    public static final String ADDRESS = "address";

    private String name = null;
    private InstitutionType type = null;
    /**
     * Plain id kept beside the type object; getTypeId returns it only while type is null, and
     * refresh, insert and update never set it.
     */
    private int typeId = 0;
    private String street = null;
    private String number = null;
    private String apt = null;
    private String zip = null;
    private String city = null;
    /**
     * Fallback id read by getProvinceId only while province is null.
     */
    private int provinceId = 0;
    private Province province = null;
    /**
     * Fallback id read by getCountryId only while country is null.
     */
    private int countryId = 0;
    private Country country = null;
    private String phone = null;
    private String fax = null;
    private String iban = null;
    private String email = null;
    private String www = null;
    private boolean executor = false;
    private String address = null;

    /* Logger */
    private static Log log = LogFactory.getLog(Institution.class);

    /**
     * Returns name.
     *
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * Sets name.
     *
     * @param name
     */
    public void setName(String name) {
        String old = this.name;
        this.name = name;
        firePropertyChange(NAME, old, this.name);
    }

    /**
     * Returns type id.
     *
     * @return
     */
    public int getTypeId() {
        // A set type object takes precedence, so setTypeId has no visible effect while a type is
        // assigned: a type with id 4 and a stored typeId of 9 gives 4.
        if (type != null) {
            return type.getId();
        }
        return typeId;
    }

    /**
     * Sets type id.
     *
     * @param typeId
     */
    public void setTypeId(int typeId) {
        int old = this.typeId;
        this.typeId = typeId;
        firePropertyChange(TYPE_ID, old, this.typeId);
    }

    /**
     * Returns type.
     *
     * @return
     */
    public InstitutionType getType() {
        return type;
    }

    /**
     * Sets type.
     *
     * @param type
     */
    public void setType(InstitutionType type) {
        InstitutionType old = this.type;
        this.type = type;
        firePropertyChange(TYPE, old, this.type);
    }

    /**
     * Returns street.
     *
     * @return
     */
    public String getStreet() {
        return street;
    }

    /**
     * Sets street.
     *
     * @param street
     */
    public void setStreet(String street) {
        String old = this.street;
        this.street = street;
        firePropertyChange(STREET, old, this.street);
    }

    /**
     * Returns building number.
     *
     * @return
     */
    public String getNumber() {
        return number;
    }

    /**
     * Sets building number.
     *
     * @param number
     */
    public void setNumber(String number) {
        String old = this.number;
        this.number = number;
        firePropertyChange(NUMBER, old, this.number);
    }

    /**
     * Returns apartment.
     *
     * @return
     */
    public String getApt() {
        return apt;
    }

    /**
     * Sets apartment.
     *
     * @param apt
     */
    public void setApt(String apt) {
        String old = this.apt;
        this.apt = apt;
        firePropertyChange(APT, old, this.apt);
    }

    /**
     * Returns zip code.
     *
     * @return
     */
    public String getZip() {
        return zip;
    }

    /**
     * Sets zip code.
     *
     * @param zip
     */
    public void setZip(String zip) {
        String old = this.zip;
        this.zip = zip;
        firePropertyChange(ZIP, old, this.zip);
    }

    /**
     * Returns city.
     *
     * @return
     */
    public String getCity() {
        return city;
    }

    /**
     * Sets city.
     *
     * @param city
     */
    public void setCity(String city) {
        String old = this.city;
        this.city = city;
        firePropertyChange(CITY, old, this.city);
    }

    /**
     * Returns id of province.
     *
     * @return
     */
    public int getProvinceId() {
        // Same precedence as getTypeId: the province object's id wins over the stored provinceId,
        // and with neither set the result is 0.
        if (province != null) {
            return province.getId();
        }
        return provinceId;
    }

    /**
     * Sets id of province.
     *
     * @param provinceId
     */
    public void setProvinceId(int provinceId) {
        int old = this.provinceId;
        this.provinceId = provinceId;
        firePropertyChange(PROVINCE_ID, old, this.provinceId);
    }

    /**
     * Returns province.
     *
     * @return
     */
    public Province getProvince() {
        return province;
    }

    /**
     * Sets province.
     *
     * @param province
     */
    public void setProvince(Province province) {
        Province old = this.province;
        this.province = province;
        firePropertyChange(PROVINCE, old, this.province);
    }

    /**
     * Returns id of country.
     *
     * @return
     */
    public int getCountryId() {
        // Same precedence as getTypeId: the country object's id wins over the stored countryId,
        // and with neither set the result is 0.
        if (country != null) {
            return country.getId();
        }
        return countryId;
    }

    /**
     * Sets id of country.
     *
     * @param countryId
     */
    public void setCountryId(int countryId) {
        int old = this.countryId;
        this.countryId = countryId;
        firePropertyChange(COUNTRY_ID, old, this.countryId);
    }

    /**
     * Returns country.
     *
     * @return
     */
    public Country getCountry() {
        return country;
    }

    /**
     * Sets country.
     *
     * @param country
     */
    public void setCountry(Country country) {
        Country old = this.country;
        this.country = country;
        firePropertyChange(COUNTRY, old, this.country);
    }

    /**
     * Returns phone.
     *
     * @return
     */
    public String getPhone() {
        return phone;
    }

    /**
     * Sets phone.
     *
     * @param phone
     */
    public void setPhone(String phone) {
        String old = this.phone;
        this.phone = phone;
        firePropertyChange(PHONE, old, this.phone);
    }

    /**
     * Returns fax.
     *
     * @return
     */
    public String getFax() {
        return fax;
    }

    /**
     * Sets fax.
     *
     * @param fax
     */
    public void setFax(String fax) {
        String old = this.fax;
        this.fax = fax;
        firePropertyChange(FAX, old, this.fax);
    }

    /**
     * Returns iban.
     *
     * @return
     */
    public String getIban() {
        return iban;
    }

    /**
     * Sets iban.
     *
     * @param iban
     */
    public void setIban(String iban) {
        String old = this.iban;
        this.iban = iban;
        firePropertyChange(IBAN, old, this.iban);
    }

    /**
     * Returns email.
     *
     * @return
     */
    public String getEmail() {
        return email;
    }

    /**
     * Sets email.
     *
     * @param email
     */
    public void setEmail(String email) {
        String old = this.email;
        this.email = email;
        firePropertyChange(EMAIL, old, this.email);
    }

    /**
     * Returns www.
     *
     * @return
     */
    public String getWww() {
        return www;
    }

    /**
     * Sets www.
     *
     * @param www
     */
    public void setWww(String www) {
        String old = this.www;
        this.www = www;
        firePropertyChange(WWW, old, this.www);
    }

    /**
     * Returns executor.
     *
     * @return
     */
    public boolean isExecutor() {
        return executor;
    }

    /**
     * Sets executor.
     *
     * @param executor
     */
    public void setExecutor(boolean executor) {
        boolean old = this.executor;
        this.executor = executor;
        firePropertyChange(EXECUTOR, old, this.executor);
    }

    /**
     * Builds the address text from the separate parts on every call; nothing is stored and no
     * property change fires.
     */
    public String getAddress() {
        StringBuffer sb = new StringBuffer();
        // With a street the layout is "street number/apt, zip city": street Main, number 5, apt 2,
        // zip 10000, city Town gives "Main 5/2, 10000 Town". The ", zip city" tail is added only
        // when both zip and city are non-empty. A null number adds nothing, so the space after the
        // street is kept.
        if (getStreet() != null && !getStreet().isEmpty()) {
            sb.append(street != null ? street : "");
            sb.append(' ');
            sb.append(number != null ? number : "");
            if (getApt() != null && !getApt().isEmpty()) {
                sb.append('/');
                sb.append(getApt());
            }
            if (getZip() != null && !getZip().isEmpty() && getCity() != null && !getCity().isEmpty()) {
                sb.append(", ");
                sb.append(getZip());
                sb.append(' ');
                sb.append(getCity());
            }
        } else {
            // Without a street, zip and city come first, then number and apt: zip 10000, city
            // Town, number 5 gives "10000 Town 5". With zip or city missing only "5" remains, and
            // with every part empty the result is an empty string.
            if (getZip() != null && !getZip().isEmpty() && getCity() != null && !getCity().isEmpty()) {
                sb.append(getZip());
                sb.append(' ');
                sb.append(getCity());
                sb.append(' ');
            }
            sb.append(number != null ? number : "");
            if (getApt() != null && !getApt().isEmpty()) {
                sb.append('/');
                sb.append(getApt());
            }
        }
        return sb.toString();
    }

    /**
     * Default constructor.
     */
    public Institution() {
        super();
    }

    /**
     * Assigns each field through its setter, so each value fires the same property change as a
     * later edit. No ids are stored here, so the id getters depend on the passed objects and
     * return 0 for a null province or country.
     */
    public Institution(String name, InstitutionType type, String street, String number, String apt,
                       String zip, String city, Province province, Country country,
                       String phone, String fax, String iban, String email, String www, boolean executor) {
        super();
        setName(name);
        setType(type);
        setStreet(street);
        setNumber(number);
        setApt(apt);
        setZip(zip);
        setCity(city);
        setProvince(province);
        setCountry(country);
        setPhone(phone);
        setFax(fax);
        setIban(iban);
        setEmail(email);
        setWww(www);
        setExecutor(executor);
    }

    /**
     * @param what
     * @param type
     * @return
     * @throws eu.valvalin.r2.core.model.exception.ModelException
     */
    public static List<Institution> quickSelect(String what, InstitutionType type) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("what", what);
        // A null type is sent as a null typeId; select sends 0 instead for a missing type.
        params.put("typeId", type != null ? type.getId() : null);
        try {
            List<Institution> result = getSqlMapClient().queryForList("Institution.quickSelect", params);
            return result;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * @param id
     * @return
     * @throws eu.valvalin.r2.core.model.exception.ModelException
     */
    public static Institution selectById(int id) throws ModelException {
        try {
            // iBATIS queryForObject returns null when no row matches, so an unknown id yields null
            // rather than an exception.
            return (Institution) getSqlMapClient().queryForObject("Institution.selectById", id);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void refresh() throws ModelException {
        // Re-reads this row by its id and copies modifiedAt and every business field back through
        // the setters, so listeners are told of each change. The id and createdAt of this object
        // are left as they were.
        Institution fresh = selectById(getId());
        this.setModifiedAt(fresh.getModifiedAt());
        this.setName(fresh.getName());
        this.setType(fresh.getType());
        this.setStreet(fresh.getStreet());
        this.setNumber(fresh.getNumber());
        this.setApt(fresh.getApt());
        this.setZip(fresh.getZip());
        this.setCity(fresh.getCity());
        this.setProvince(fresh.getProvince());
        this.setCountry(fresh.getCountry());
        this.setPhone(fresh.getPhone());
        this.setFax(fresh.getFax());
        this.setIban(fresh.getIban());
        this.setEmail(fresh.getEmail());
        this.setWww(fresh.getWww());
        this.setExecutor(fresh.isExecutor());
    }

    /**
     * @param what
     * @param by
     * @param type
     * @param onlyExecutors
     * @return
     * @throws eu.valvalin.r2.core.model.exception.ModelException
     */
    public static Resultset<Institution> select(String what, String by, InstitutionType type, boolean onlyExecutors)
            throws ModelException {
        // Defaults: sorted by name ascending, first page, 100 rows per page.
        return select(what, by, type, onlyExecutors, "name", "ASC", 1, 100);
    }

    /**
     * Static method...
     *
     * @param what
     * @param by
     * @param type
     * @param onlyExecutors
     * @param orderColumn
     * @param orderDir
     * @param page
     * @param limit
     * @return
     * @throws ModelException
     */
    public static Resultset<Institution> select(String what, String by, InstitutionType type, boolean onlyExecutors,
                                                String orderColumn, String orderDir, Integer page, Integer limit)
            throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        // A leading or trailing '*' turns on wildcard matching, and then every '*' becomes '%':
        // "*abc" gives "%abc" and "a*b*" gives "a%b%", while "a*b" is sent unchanged. what must
        // not be null, since startsWith is called on it.
        if (what.startsWith("*") || what.endsWith("*")) {
            what = what.replace('*', '%');
        }
        params.put("what", what);
        params.put("by", by);
        params.put("onlyExecutor", onlyExecutors);
        params.put("orderColumn", orderColumn);
        params.put("orderDir", orderDir);
        // Row offset for pages counted from 1: page 3 with limit 100 gives (3 - 1) * 100 = 200,
        // and page 1 gives 0.
        params.put("offset", limit != null && page != null ? (page - 1) * limit : null);
        params.put("limit", limit);
        // Type id 0 is passed when no type filter is given.
        if (type == null) {
            params.put("type", 0);
        } else {
            params.put("type", type.getId());
        }
        try {
            // The total for the same filter is read first so the Resultset can report paging over
            // all matches; the same params map then fetches only the rows of the requested page.
            int total = (Integer) getSqlMapClient().queryForObject("Institution.selectTotal", params);
            List<Institution> records = getSqlMapClient().queryForList("Institution.select", params);
            return new eu.valvalin.r2.core.model.Resultset<Institution>(
                    records,
                    page.intValue(),
                    limit.intValue(),
                    total
            );
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Static method...
     *
     * @param name
     * @param type
     * @throws ValidationException
     */
    public static void validate(String name, InstitutionType type) throws ValidationException {
        // Collects every error before throwing, so a blank name and a missing type are reported
        // together. A name of only spaces counts as empty.
        Vector<Object> errors = new Vector<Object>();
        if (name == null || name.trim().isEmpty()) {
            errors.add(Institution.NAME_ERROR_IS_EMPTY);
        }
        if (type == null) {
            errors.add(Institution.TYPE_ERROR_IS_EMPTY);
        }
        if (errors.size() > 0) {
            throw new ValidationException(errors);
        }
    }

    /**
     * Static method...
     *
     * @param name
     * @param type
     * @param street
     * @param number
     * @param apt
     * @param zip
     * @param city
     * @param province
     * @param country
     * @param phone
     * @param fax
     * @param iban
     * @param email
     * @param www
     * @param executor
     * @return
     * @throws ModelException
     */
    public static Institution insert(String name, InstitutionType type, String street,
                                     String number, String apt, String zip, String city,
                                     Object province, Object country, String phone, String fax,
                                     String iban, String email, String www, boolean executor)
            throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("name", name);
        // type must not be null, since its id is read directly; validate reports that case with
        // TYPE_ERROR_IS_EMPTY.
        params.put("typeId", type.getId());
        params.put("street", street);
        params.put("number", number);
        params.put("apt", apt);
        params.put("zip", zip);
        params.put("city", city);
        params.put("phone", phone);
        params.put("fax", fax);
        params.put("iban", iban);
        params.put("email", email);
        params.put("www", www);
        params.put("executor", executor);
        Institution inserted = null;
        try {
            getSqlMapClient().startTransaction();
            if (log.isDebugEnabled()) {
                log.debug("Start transaction");
            }
            // Province and country are resolved with obtain after the transaction has started; a
            // null result is stored as a null id.
            Province provinceObj = Province.obtain(province);
            Country countryObj = Country.obtain(country);
            params.put("provinceId", provinceObj == null ? null : provinceObj.getId());
            params.put("countryId", countryObj == null ? null : countryObj.getId());
            // The insert statement returns a map with the generated id, createdAt and modifiedAt.
            // These are copied onto a new Institution built from the same arguments and the
            // resolved province and country, so the caller gets the saved state without a further
            // select.
            Map result = (Map) getSqlMapClient().queryForObject("Institution.insert", params);
            inserted = new Institution(name, type, street, number, apt, zip, city,
                    provinceObj, countryObj, phone, fax, iban, email, www, executor);
            inserted.setId((Integer) result.get("id"));
            inserted.setCreatedAt((Date) result.get("createdAt"));
            inserted.setModifiedAt((Date) result.get("modifiedAt"));
            getSqlMapClient().commitTransaction();
            if (log.isDebugEnabled()) {
                log.debug("Commit transaction");
            }
        } catch (SQLException ex) {
            // When ModelException.create returns null, a database message containing "violates
            // not-null constraint" maps to REQUIRED_FIELDS_MSG, and any other error maps to
            // UNKNOWN_MSG.
            ModelException me = ModelException.create(ex);
            if (me == null) {
                if (ex.getMessage().contains("violates not-null constraint")) {
                    me = new ModelException("REQUIRED_FIELDS_MSG", ex);
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        } finally {
            // endTransaction runs on success and on failure. If commitTransaction was not reached,
            // iBATIS rolls the work back. A failure while ending is ignored, so it cannot replace
            // the exception already being thrown.
            try {
                getSqlMapClient().endTransaction();
                if (log.isDebugEnabled()) {
                    log.debug("End transaction");
                }
            } catch (SQLException ex) {
                // Do nothing
            }
        }
        return inserted;
    }

    /**
     * Instance method...
     *
     * @param name
     * @param type
     * @param street
     * @param number
     * @param apt
     * @param zip
     * @param city
     * @param province
     * @param country
     * @param phone
     * @param fax
     * @param iban
     * @param email
     * @param www
     * @param executor
     * @throws ModelException
     */
    public void update(String name, InstitutionType type, String street, String number,
                       String apt, String zip, String city, Object province, Object country,
                       String phone, String fax, String iban, String email, String www,
                       boolean executor) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        // The id of this object selects the row to change; type must not be null, since its id is
        // read directly.
        params.put("id", getId());
        params.put("name", name);
        params.put("typeId", type.getId());
        params.put("street", street);
        params.put("number", number);
        params.put("apt", apt);
        params.put("zip", zip);
        params.put("city", city);
        params.put("phone", phone);
        params.put("fax", fax);
        params.put("iban", iban);
        params.put("email", email);
        params.put("www", www);
        params.put("executor", executor);
        try {
            getSqlMapClient().startTransaction();
            if (log.isDebugEnabled()) {
                log.debug("Start transaction");
            }
            // Province and country are resolved the same way as in insert, with a null result
            // stored as a null id.
            Province provinceObj = Province.obtain(province);
            Country countryObj = Country.obtain(country);
            params.put("provinceId", provinceObj == null ? null : provinceObj.getId());
            params.put("countryId", countryObj == null ? null : countryObj.getId());
            getSqlMapClient().update("Institution.update", params);
            getSqlMapClient().commitTransaction();
            if (log.isDebugEnabled()) {
                log.debug("Commit transaction");
            }
            // Local fields change only after the commit succeeds, so a failed update leaves this
            // object with its previous values. Assigning through the setters fires one property
            // change per field.
            setName(name);
            setType(type);
            setStreet(street);
            setNumber(number);
            setApt(apt);
            setZip(zip);
            setCity(city);
            setCountry(countryObj);
            setProvince(provinceObj);
            setPhone(phone);
            setFax(fax);
            setIban(iban);
            setEmail(email);
            setWww(www);
            setExecutor(executor);
        } catch (SQLException ex) {
            ex.printStackTrace();
            ModelException me = ModelException.create(ex);
            if (me == null) {
                if (ex.getMessage().contains("violates not-null constraint")) {
                    me = new ModelException("REQUIRED_FIELDS_MSG", ex);
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        } finally {
            try {
                getSqlMapClient().endTransaction();
                if (log.isDebugEnabled()) {
                    log.debug("End transaction");
                }
            } catch (SQLException ex) {
                // Do nothing
            }
        }

    }

    /**
     * Instance method.
     */
    @Override
    public void delete() throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            // Deletes by id alone; the fields of this object stay unchanged after the row is gone.
            getSqlMapClient().delete("Institution.delete", getId());
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Static method...
     *
     * @param institutions
     * @throws ModelException
     */
    public static void delete(Institution[] institutions) throws ModelException {
        try {
            getSqlMapClient().startTransaction();
            if (log.isDebugEnabled()) {
                log.debug("Start transaction");
            }
            // Each instance delete runs inside this shared transaction. An instance delete
            // converts its own SQLException into a ModelException, which this catch does not
            // handle, so commit is skipped and endTransaction in finally rolls back every delete
            // in the batch.
            for (Institution i : institutions) {
                i.delete();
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
            try {
                getSqlMapClient().endTransaction();
                if (log.isDebugEnabled()) {
                    log.debug("End transaction");
                }
            } catch (SQLException ex) {
                // Do nothing
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Returns the name as it is, which is null until a name is set.
        return getName();
    }

}
