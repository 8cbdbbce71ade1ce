package eu.valvalin.r2.core.model;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.model.exception.ModelException;

import java.awt.Color;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Klasa modelu przechowująca dane podmiotów gospodarczych i osób fizycznych.
 * 
 */
public class Person extends Model implements IHasContact {
    
    /** Kolor dla kategorii klientów. */
    public static final Color CUSTOMER_COLOR = new Color(0x1BB953);
    
    /** Kolor dla kategorii przeciwników. */
    public static final Color OPPONENT_COLOR = new Color(0xB04123);
    
    /** Stała modelu Person - nazwa*/
    public static final String NAME = "name";
    /** Stała modelu Person - imię */
    public static final String FIRST_NAME = "firstName";
    /** Stała modelu Person - nazwisko */
    public static final String LAST_NAME = "lastName";
    /** Stała modelu Person - nazwa pełna */
    public static final String FULL_NAME = "fullName";
    /** Stała modelu Person - NIP */
    public static final String NIP = "nip";
    /** Stała modelu Person - PESEL */
    public static final String PESEL = "pesel";
    /** Stała modelu Person - REGON */
    public static final String REGON = "regon";
    /** Stała modelu Person - KRS */
    public static final String KRS = "krs";
    /** Stała modelu Person - ulica */
    public static final String STREET = "street";
    /** Stała modelu Person - numer */
    public static final String NUMBER = "number";
    /** Stała modelu Person - numer lokalu */
    public static final String APT = "apt";
    /** Stała modelu Person - kod pocztowy */
    public static final String ZIP = "zip";
    /** Stała modelu Person - miasto */
    public static final String CITY = "city";
    /** Stała modelu Person - ID prowincji/stanu */
    public static final String PROVINCE_ID = "provinceId";
    /** Stała modelu Person - prowincja/stan */
    public static final String PROVINCE = "province";
    /** Stała modelu Person - ID kraju */
    public static final String COUNTRY_ID = "countryId";
    /** Stała modelu Person - kraj */
    public static final String COUNTRY = "country";
    /** Stała modelu Person - flaga adresu korespondencyjnego */
    public static final String CORRESPONDENCE = "correspondence";
    /** Stała modelu Person - adres korespondencyjny - ulica */
    public static final String CSTREET = "cstreet";
    /** Stała modelu Person - adres korespondencyjny - nr domu */
    public static final String CNUMBER = "cnumber";
    /** Stała modelu Person - adres korespondencyjny - numer lokalu */
    public static final String CAPT = "capt";
    /** Stała modelu Person - adres korespondencyjny - kod pocztowy */
    public static final String CZIP = "czip";
    /** Stała modelu Person - adres korespondencyjny - miejscowość */
    public static final String CCITY = "ccity";
    /** Stała modelu Person - adres korespondencyjny - ID prowincji/stanu */
    public static final String CPROVINCE_ID = "cprovinceId";
    /** Stała modelu Person - adres korespondencyjny - prowincja/stan */
    public static final String CPROVINCE = "cprovince";
    /** Stała modelu Person - adres korespondencyjny - ID kraju */
    public static final String CCOUNTRY_ID = "ccountryId";
    /** Stała modelu Person - adres korespondencyjny - kraj */
    public static final String CCOUNTRY = "ccountry";
    /** Stała modelu Person - IBAN */
    public static final String IBAN = "iban";
    /** Stała modelu Person - flaga VAT */
    public static final String VAT = "vat";
    /** Stała modelu Person - telefon */
    public static final String PHONE = "phone";
    /** Stała modelu Person - telefon komórkowy */
    public static final String MOBILE = "mobile";
    /** Stała modelu Person - fax */
    public static final String FAX = "fax";
    /** Stała modelu Person - email */
    public static final String EMAIL = "email";
    /** Stała modelu Person - www */
    public static final String WWW = "www";
    /** Stała modelu Person - typ */
    public static final String TYPE = "type";
    /** Stała modelu Person - opis typu */
    public static final String TYPE_DESCRIPTION = "typeDescription";
    /** Stała modelu Person - komentarz */
    public static final String COMMENT = "comment";
    /** Stała modelu Person - ID modelu rozliczenia */
    public static final String SETTLEMENT_ID = "settlementId";
    /** Stała modelu Person - model rozliczenia */
    public static final String SETTLEMENT = "settlement";
    /** Stała modelu Person - kontakty */
    public static final String CONTACTS = "contacts";
    /** Stała modelu Person - flaga klienta */
    public static final String CUSTOMER = "customer";
    /** Stała modelu Person - Typ dłużnika - osoba fizyczna */
    public static final String TYPE_PERSONAL = "PERSONAL";
    /** Stała modelu Person - Typ dłużnika - firma */
    public static final String TYPE_COMPANY = "COMPANY";
    /** Stała modelu Person - Typ dłużnika - inny */
    public static final String TYPE_OTHER = "OTHER";
    /**  Stała modelu Person - adres. */
    public static final String ADDRESS = "address";
    /** Stała modelu Person - ID pracownika */
    public static final String CREATED_BY = "createdBy";
    /** Stała modelu Person - data rejestracji */
    public static final String ENTERED_AT = "enteredAt";
    /** Stała modelu Person - źródło danych */
    public static final String DATA_SOURCE = "dataSource";
    /** Stała modelu Person - transfer danych */
    public static final String DATA_TRANSFER = "dataTransfer";
    /** Stała modelu Person - sprzeciw */
    public static final String DATA_OBJECTION = "dataObjection";
    /** Stała modelu Person - model obiektu tworzącego */
    public static final String CREATOR = "creator";
    
    private static Log log = LogFactory.getLog(Person.class);
    
    private String name = null;
    private String firstName = null;
    private String lastName = null;
    private String fullName = null;
    private String nip = null;
    private String pesel = null;
    private String regon = null;
    private String krs = null;
    private String street = null;
    private String number = null;
    private String apt = null;
    private String zip = null;
    private String city = null;
    /**
     * Ids of 0 stand for none. Clearing the related province, country, settlement or creator sets
     * the matching id back to 0.
     */
    private int provinceId = 0;
    private Province province = null;
    private int countryId = 0;
    private Country country = null;
    private boolean correspondence = false;
    private String cstreet = null;
    private String cnumber = null;
    private String capt = null;
    private String czip = null;
    private String ccity = null;
    private int cprovinceId = 0;
    private Province cprovince = null;
    private int ccountryId = 0;
    private Country ccountry = null;
    private String iban = null;
    private boolean vat = false;
    private String phone = null;
    private String mobile = null;
    private String fax = null;
    private String email = null;
    private String www = null;
    /**
     * Defaults to PERSONAL, so the name setters on a new object always have a type to switch on.
     * After setType(null), setName, setFirstName, setLastName and setType itself throw
     * NullPointerException.
     */
    private String type = TYPE_PERSONAL;
    private String typeDescription = null;
    private String comment = null;
    private int settlementId = 0;
    private Settlement settlement = null;
    /**
     * A new person counts as a customer until setCustomer(false) is called.
     */
    private boolean customer = true;
    /**
     * Stays null until contacts are set or the first addContact call creates the list.
     */
    private List<Contact> contacts = null;
    private String address = null;
    private Employee creator = null;
    private int createdBy = 0;
    private Date enteredAt = null;
    private String dataSource = null;
    private String dataTransfer = null;
    private String dataObjection = null;
    
    /**
     * Zwraca nazwę podmiotu.
     * 
     * @return String - nazwa podmiotu
     */
    public String getName() {
        return this.name;
    }
    
    /**
     * Ustawia nazwę podmiotu.
     * 
     * @param name - String
     */
    public void setName(String name) {
        String old = this.name;
        this.name = name;
        // The full name is recomputed before the event fires, so listeners that read getFullName
        // already see the new value. fullName has no setter and no event of its own. It changes
        // only through setName, setFirstName, setLastName and setType.
        this.fullName = formatFullName(this.type, this.name, this.lastName, this.firstName);
        firePropertyChange(NAME, old, this.name);
    }
    
    /**
     * Zwraca imię osoby.
     * 
     * @return String
     */
    public String getFirstName() {
        return this.firstName;
    }
    
    /**
     * Ustawia imię osoby.
     * 
     * @param firstName - String
     */
    public void setFirstName(String firstName) {
        String old = this.firstName;
        this.firstName = firstName;
        // Keeps fullName in step with the new first name before listeners are told of the change.
        this.fullName = formatFullName(this.type, this.name, this.lastName, this.firstName);
        firePropertyChange(FIRST_NAME, old, this.firstName);
    }
    
    /**
     * Zwraca nazwisko osoby.
     * 
     * @return String
     */
    public String getLastName() {
        return this.lastName;
    }
    
    /**
     * Ustawia nazwisko osoby.
     *  
     * @param lastName - String
     */
    public void setLastName(String lastName) {
        String old = this.lastName;
        this.lastName = lastName;
        // Keeps fullName in step with the new last name before listeners are told of the change.
        this.fullName = formatFullName(this.type, this.name, this.lastName, this.firstName);
        firePropertyChange(LAST_NAME, old, this.lastName);
    }
    
    /**
     * Zwraca pełną nazwę podmiotu. getName() dla osoby prawnej
     * lub <code>lastName</code> + <code>firstName</code> dla osoby fizycznej.
     * 
     * @return String
     */
    public String getFullName() {
        return this.fullName;
    }
    
    /**
     * Zwraca NIP podmiotu.
     * 
     * @return String
     */
    public String getNip() {
        return this.nip;
    }
    
    /**
     * Ustawia NIP podmiotu.
     * 
     * @param nip - String
     */
    public void setNip(String nip) {
        String old = this.nip;
        this.nip = nip;
        firePropertyChange(NIP, old, this.nip);
    }
    
    /**
     * Zwraca PESEL podmiotu.
     * 
     * @return String
     */
    public String getPesel() {
        return this.pesel;
    }
    
    /**
     * Ustawia PESEL podmiotu.
     * 
     * @param pesel - String
     */
    public void setPesel(String pesel) {
        String old = this.pesel;
        this.pesel = pesel;
        firePropertyChange(PESEL, old, this.pesel);
    }
    
    /**
     * Zwraca REGON podmiotu.
     * 
     * @return String
     */
    public String getRegon() {
        return this.regon;
    }
    
    /**
     * Ustawia REGON podmiotu.
     * 
     * @param regon - String
     */
    public void setRegon(String regon) {
        String old = this.regon;
        this.regon = regon;
        firePropertyChange(REGON, old, this.regon);
    }
    
    /**
     * Zwraca KRS podmiotu.
     * 
     * @return String
     */
    public String getKrs() {
        return this.krs;
    }
    
    /**
     * Ustawia KRS podmiotu.
     * 
     * @param krs - String
     */
    public void setKrs(String krs) {
        String old = this.krs;
        this.krs = krs;
        firePropertyChange(KRS, old, this.krs);
    }
    
    /**
     * Zwraca ulicę podmiotu.
     *  
     * @return String
     */
    public String getStreet() {
        return this.street;
    }
    
    /**
     * Ustawia ulicę podmiotu.
     * 
     * @param street - String
     */
    public void setStreet(String street) {
        String old = this.street;
        this.street = street;
        firePropertyChange(STREET, old, this.street);
    }
    
    /**
     * Zwraca numer domu podmiotu.
     * 
     * @return String
     */
    public String getNumber() {
        return this.number;
    }
    
    /**
     * Ustawia nummer domu podmiotu.
     * 
     * @param number - String
     */
    public void setNumber(String number) {
        String old = this.number;
        this.number = number;
        firePropertyChange(NUMBER, old, this.number);
    }
    
    /**
     * Zwraca numer lokalu.
     * 
     * @return String
     */
    public String getApt() {
        return this.apt;
    }
    
    /**
     * Ustawia numer lokalu.
     * 
     * @param apt - String
     */
    public void setApt(String apt) {
        String old = this.apt;
        this.apt = apt;
        firePropertyChange(APT, old, this.apt);
    }
    
    /**
     * Zwraca kod pocztowy.
     * 
     * @return String
     */
    public String getZip() {
        return this.zip;
    }
    
    /**
     * Ustawia kod pocztowy.
     * 
     * @param zip - String
     */
    public void setZip(String zip) {
        String old = this.zip;
        this.zip = zip;
        firePropertyChange(ZIP, old, this.zip);
    }
    
    /**
     * Zwraca miasto.
     * 
     * @return String
     */
    public String getCity() {
        return this.city;
    }
    
    /**
     * Ustawia miasto.
     * 
     * @param city
     */
    public void setCity(String city) {
        String old = this.city;
        this.city = city;
        firePropertyChange(CITY, old, this.city);
    }
    
    /**
     * Zwraca ID prowincji.
     * 
     * @return int
     */
    public int getProvinceId() {
        // When a province object is set, its id takes precedence over the stored provinceId, which
        // setProvince does not update for a non-null province.
        if (this.province != null) {
            return this.province.getId();
        }
        return this.provinceId;
    }
    
    /**
     * Ustawia ID prowincji
     * 
     * @param provinceId - int
     */
    public void setProvinceId(int provinceId) {
        int old = this.provinceId;
        this.provinceId = provinceId;
        firePropertyChange(PROVINCE_ID, old, this.provinceId);
    }
    
    /**
     * Zwraca prowincję
     * 
     * @return Province
     */
    public Province getProvince() {
        return this.province;
    }
    
    /**
     * Ustawia prowincję
     * 
     * @param province - Province
     */
    public void setProvince(Province province) {
        Province old = this.province;
        this.province = province;
        firePropertyChange(PROVINCE, old, this.province);
        // Clearing the province also clears provinceId to 0, which fires a PROVINCE_ID event after
        // the PROVINCE event. A non-null province leaves provinceId as it was.
        if (this.province == null) {
            setProvinceId(0);
        }
    }
    
    /**
     * Zwraca ID kraju
     * 
     * @return int 
     */
    public int getCountryId() {
        return this.countryId;
    }
    
    /**
     * Ustawia ID kraju
     * 
     * @param countryId - int
     */
    public void setCountryId(int countryId) {
        int old = this.countryId;
        this.countryId = countryId;
        firePropertyChange(COUNTRY_ID, old, this.countryId);
    }
    
    /**
     * Zwraca kraj
     * @return Country
     */
    public Country getCountry() {
        return this.country;
    }
    
    /**
     * Ustawia kraj
     * 
     * @param country - Country
     */
    public void setCountry(Country country) {
        Country old = this.country;
        this.country = country;
        firePropertyChange(COUNTRY, old, this.country);
        // Clearing the country also clears countryId to 0. A non-null country leaves countryId as
        // it was, and getCountryId returns that stored value.
        if (this.country == null) {
            setCountryId(0);
        }
    }
    
    /**
     * Zwaca fkagę adresu korespondencyjnego.
     * True oznacza, że dłużnik posiada adres korespondencyjny
     * innny niż adres podmiotu.
     * 
     * @return boolean
     */
    public boolean isCorrespondence() {
        return this.correspondence;
    }
    
    /**
     * Ustawia fkagę adresu korespondencyjnego.
     * True oznacza, że dłużnik posiada adres korespondencyjny
     * innny niż adres podmiotu.
     * 
     * @param correspondence boolean 
     */
    public void setCorrespondence(boolean correspondence) {
        boolean old = this.correspondence;
        this.correspondence = correspondence;
        firePropertyChange(CORRESPONDENCE, old, this.correspondence);
    }
    
    /**
     * Zwraca ulicę w adresie korespondencyjnym.
     * 
     * @return String
     */
    public String getCstreet() {
        return this.cstreet;
    }
    
    /**
     * Ustawia ulicę w adresie korespondencyjnym
     * 
     * @param cstreet - String
     */
    public void setCstreet(String cstreet) {
        String old = this.cstreet;
        this.cstreet = cstreet;
        firePropertyChange(CSTREET, old, this.cstreet);
    }
    
    /**
     * Zwraca numer domu w adresie korespondencyjnym
     * 
     * @return String
     */
    public String getCnumber() {
        return this.cnumber;
    }
    
    /**
     * Ustawia numer domu w adresie korespondencyjnym
     * 
     * @param cnumber - String
     */
    public void setCnumber(String cnumber) {
        String old = this.cnumber;
        this.cnumber = cnumber;
        firePropertyChange(CNUMBER, old, this.cnumber);
    }
    
    /**
     * Zwraca numer lokalu w adresie korespondencyjnym
     * 
     * @return String
     */
    public String getCapt() {
        return this.capt;
    }
    
    /**
     * Ustawia numer lokalu w adresie korespondencyjnym
     * 
     * @param capt - String
     */
    public void setCapt(String capt) {
        String old = this.capt;
        this.capt = capt;
        firePropertyChange(CAPT, old, this.capt);
    }
    
    /**
     * Zwraca kod pocztowy adresu korespondencyjnego
     * 
     * @return String - kod pocztowy
     */
    public String getCzip() {
        return this.czip;
    }
    
    /**
     * Ustawia kod pocztowy adresu korespondencyjnego
     * 
     * @param czip String - kod pocztowy
     */
    public void setCzip(String czip) {
        String old = this.czip;
        this.czip = czip;
        firePropertyChange(CZIP, old, this.czip);
    }
    
    /**
     * Zwraca miasto w adresie korespondencyjnym.
     * 
     * @return String - miasto
     */
    public String getCcity() {
        return this.ccity;
    }
    
    /**
     * Ustawia miasto w adresie korespondencyjnym.
     * 
     * @param ccity - String
     */
    public void setCcity(String ccity) {
        String old = this.ccity;
        this.ccity = ccity;
        firePropertyChange(CCITY, old, this.ccity);
    }
    
    /**
     * Zwraca ID prowinzji w adresie korespondencyjnym.
     * 
     * @return int - ID prowincji
     */
    public int getCprovinceId() {
        return this.cprovinceId;
    }
    
    /**
     * Ustawia ID prowinzji w adresie korespondencyjnym.
     * 
     * @param cprovinceId - int
     */
    public void setCprovinceId(int cprovinceId) {
        int old = this.cprovinceId;
        this.cprovinceId = cprovinceId;
        firePropertyChange(CPROVINCE_ID, old, this.cprovinceId);
    }
    
    /**
     * Zwraca modle prowincji adresie korespondencyjnym.
     * 
     * @return Province
     */
    public Province getCprovince() {
        return this.cprovince;
    }
    
    /**
     * Ustawia model prowincji w adresie korespondencyjnym.
     * 
     * @param cprovince - Province
     */
    public void setCprovince(Province cprovince) {
        Province old = this.cprovince;
        this.cprovince = cprovince;
        firePropertyChange(CPROVINCE, old, this.cprovince);
        // Clearing the correspondence province also sets cprovinceId to 0. A non-null one leaves
        // cprovinceId as it was.
        if (this.cprovince == null) {
            setCprovinceId(0);
        }
    }
    
    /** 
     * Zwraca ID kraju w adresie korespondencyjnym.
     * 
     * @return int 
     */
    public int getCcountryId() {
        return this.ccountryId;
    }
    
    /**
     * Ustawia ID kraju w adresie korespondencyjnym.
     * 
     * @param ccountryId - int
     */
    public void setCcountryId(int ccountryId) {
        int old = this.ccountryId;
        this.ccountryId = ccountryId;
        firePropertyChange(CCOUNTRY_ID, old, this.ccountryId);
    }
    
    /**
     * Zwraca model kraju w adresie korespondencyjnym.
     * 
     * @return Country
     */
    public Country getCcountry() {
        return this.ccountry;
    }
    
    /**
     * Ustawia model kraju w adresie korespondencyjnym.
     * 
     * @param ccountry - Country
     */
    public void setCcountry(Country ccountry) {
        Country old = this.ccountry;
        this.ccountry = ccountry;
        firePropertyChange(CCOUNTRY, old, this.ccountry);
        // Clearing the correspondence country also sets ccountryId to 0. A non-null one leaves
        // ccountryId as it was.
        if (this.ccountry == null) {
            setCcountryId(0);
        }
    }
    
    /**
     * Zwraca numer IBAN konta spółki.
     * 
     * @return String - numer IBAN
     */
    public String getIban() {
        return this.iban;
    }
    
    /**
     * Ustawia numer IBAN konta spółki.
     * 
     * @param iban - String
     */
    public void setIban(String iban) {
        String old = this.iban;
        this.iban = iban;
        firePropertyChange(IBAN, old, this.iban);
    }
    
    /**
     * Zwraca flagę vat.
     * 
     * @return boolean
     */
    public boolean isVat() {
        return this.vat;
    }
    
    /**
     * Ustawia flagę vat.
     * 
     * @param vat boolean
     */
    public void setVat(boolean vat) {
        boolean old = this.vat;
        this.vat = vat;
        firePropertyChange(VAT, old, this.vat);
    }
    
    /**
     * Zwraca telefon.
     * 
     * @return Sting
     */
    public String getPhone() {
        return this.phone;
    }
    
    /**
     * Ustawia telefon.
     * 
     * @param phone - String
     */
    public void setPhone(String phone) {
        String old = this.phone;
        this.phone = phone;
        firePropertyChange(PHONE, old, this.phone);
    }
    
    /**
     * Zwraca numer tel. komórkowego.
     * 
     * @return String
     */
    public String getMobile() {
        return this.mobile;
    }
    
    /**
     * Ustawia numer tel. komórkowego.
     * 
     * @param mobile - String
     */
    public void setMobile(String mobile) {
        String old = this.mobile;
        this.mobile = mobile;
        firePropertyChange(MOBILE, old, this.mobile);
    }
      
    /**
     * Zwraca fax.
     * 
     * @return String
     */
    public String getFax() {
        return this.fax;
    }
    
    /**
     * Ustawia fax.
     * 
     * @param fax - String
     */
    public void setFax(String fax) {
        String old = this.fax;
        this.fax = fax;
        firePropertyChange(FAX, old, this.fax);
    }
    
    /** 
     * Zwraca adres poczty elektronicznej
     * 
     * @return String
     */
    public String getEmail() {
        return this.email;
    }
    
    /**
     * Ustawia adres poczty elektronicznej.
     *  
     * @param email - String
     */
    public void setEmail(String email) {
        String old = this.email;
        this.email = email;
        firePropertyChange(EMAIL, old, this.email);
    }
    
    /**
     * Zwraca www.
     * 
     * @return String - www
     */
    public String getWww() {
        return this.www;
    }
    
    /**
     * Ustawia www.
     * 
     * @param www - String 
     */
    public void setWww(String www) {
        String old = this.www;
        this.www = www;
        firePropertyChange(WWW, old, this.www);
    }
    
    /**
     * Zwraca typ podmiotu.
     *  
     * @return String - Typ podmiotu
     */
    public String getType() {
        return this.type;
    }
    
    /**
     * Ustawia typ dłużnika.
     * 
     * @param type - typ dłużnika.
     */
    public void setType(String type) {
        String old = this.type;
        this.type = type;
        // The type decides which parts make up fullName, so it is rebuilt from the stored name
        // parts under the new type.
        this.fullName = formatFullName(this.type, this.name, this.lastName, this.firstName);
        firePropertyChange(TYPE, old, this.type);
    }
    
    /**
     * Zwraca opis typu dłużnika.
     * @return String - Opis typu dłużnika.
     */
    public String getTypeDescription() {
        return this.typeDescription;
    }
    
    /**
     * Ustawia opis typu dłużnika.
     * 
     * @param typeDescription - String
     */
    public void setTypeDescription(String typeDescription) {
        String old = this.typeDescription;
        this.typeDescription = typeDescription;
        firePropertyChange(TYPE_DESCRIPTION, old, this.typeDescription);
    }
    
    /**
     * Zwraca komentarz.
     * 
     * @return String - komentarz
     */
    public String getComment() {
        return this.comment;
    }
    
    /**
     * Ustawia komentarz.
     * 
     * @param comment - String
     */
    public void setComment(String comment) {
        String old = this.comment;
        this.comment = comment;
        firePropertyChange(COMMENT, old, this.comment);
    }
    
    /**
     * Zwraca ID rozliczenia
     * 
     * @return int
     */
    public int getSettlementId() {
        // When a settlement object is set, its id takes precedence over the stored settlementId.
        if (this.settlement != null) {
            return this.settlement.getId();
        }
        return this.settlementId;
    }
    
    /**
     * Ustawia ID rozliczenia
     * 
     * @param settlementId - int
     */
    public void setSettlementId(int settlementId) {
        int old = this.settlementId;
        this.settlementId = settlementId;
        firePropertyChange(SETTLEMENT_ID, old, this.settlementId);
    }
    
    /**
     * Zwraca model rozliczenia.
     *
     * @return Settlement 
     */
    public Settlement getSettlement() {
        return this.settlement;
    }
    
    /**
     * Ustawia model rozliczenia.
     * 
     * @param settlement - Settlement
     */
    public void setSettlement(Settlement settlement) {
        Settlement old = this.settlement;
        this.settlement = settlement;
        firePropertyChange(SETTLEMENT, old, this.settlement);
        // Clearing the settlement also resets settlementId to 0, firing a second event.
        if (this.settlement == null) {
            setSettlementId(0);
        }
    }
    
    /**
     * Zwraca flagę klienta.
     * Jeśli nie jest to klient, oznacza
     * to że jego dłużnicy podawani są jako
     * przeciwnicy.
     * 
     * @return boolean
     */
    public boolean isCustomer() {
        return this.customer;
    }
    
    /**
     * Ustawia flagę klienta.
     * Jeśli nie jest to klient, oznacza
     * to że jego dłużnicy podawani są jako
     * przeciwnicy.
     * 
     * @param customer boolean
     */
    public void setCustomer(boolean customer) {
        this.customer = customer;
    }
    
    /**
     * Zwraca listę kontaktów osoby.
     * @return List<Contact> - lista kontaktów.
     */
    public List<Contact> getContacts() {
        return this.contacts;
    }
    
    /**
     * Ustawia listę kontaktów osoby.
     * 
     * @param contacts - List<Contact>
     */
    public void setContacts(List<Contact> contacts) {
        List<Contact> old = this.contacts;
        this.contacts = contacts;
        firePropertyChange(CONTACTS, old, this.contacts);
    }
    
    /**
     * Zwraca ID pracownika tworzącego.
     * 
     * @return int
     */
    public int getCreatedBy() {
        return this.createdBy;
    }
    
    /**
     * Ustawia ID pracownika tworzącego.
     * 
     * @param createdBy - int
     */
    public void setCreatedBy(int createdBy) {
        this.createdBy = createdBy;
    }
    
    /**
     * Zwraca datę wprowadzenia dłużnika.
     * 
     * @return Date
     */
    public Date getEnteredAt() {
        return enteredAt;
    }
    
    /**
     * Ustawia datę wprowadzenia dłużnika.
     * 
     * @param enteredAt - Date
     */
    public void setEnteredAt(Date enteredAt) {
        this.enteredAt = enteredAt;
    }
    
    /**
     * Zwraca źródło danych dłużnika.
     * 
     * @return String - źródło danych
     */
    public String getDataSource() {
        return dataSource;
    }
    

    /**
     * Ustawia źródło danych dłużnika
     * 
     * @param dataSource - String
     */
    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }
    
    /**
     * Zwraca informacje o transferze dłużnika.
     * 
     * @return String - informacja o transferze
     */
    public String getDataTransfer() {
        return dataTransfer;
    }
    
    /**
     * Ustawia informacje o transferze dłużnika.
     * 
     * @param dataTransfer - String - informacja o transferze
     */
    public void setDataTransfer(String dataTransfer) {
        this.dataTransfer = dataTransfer;
    }
    
    /**
     * Zwraca wymagania co do sprzeciwu dłużnika.
     * 
     * @return String - sprzeciw.
     */
    public String getDataObjection() {
        return dataObjection;
    }
    
    /**
     * Ustawia wymageganie co do sprzeciwu dłużnika.
     * @param dataObjection - String 
     */
    public void setDataObjection(String dataObjection) {
        this.dataObjection = dataObjection;
    }
    
    /**
     * Ustawia model tworzącego.
     * 
     * @param creator - Employee
     */
    public void setCreator(Employee creator) {
        Employee old = this.creator;
        this.creator = creator;
        firePropertyChange(CREATOR, old, this.creator);
        // Clearing the creator also resets createdBy to 0. A non-null creator leaves createdBy as
        // it was.
        if (this.creator == null) {
            setCreatedBy(0);
        }
    }
    
    /**
     * Zwraca model tworzącego.
     * 
     * @return Employee
     */
    public Employee getCreator() {
        return this.creator;
    }
    
    /**
     * Formatuje pełną nazwę podmiotu.
     * 
     * @param type String - Typ podmiotu.
     * @param name String - Nazwa podmiotu (jeśli typ spółka)
     * @param lastName String - Nazwisko podmiotu (jeśli typ osoba fizyczna)
     * @param firstName String - Imię podmiotu (jeśli typ osoba fizyczna)
     * @return String - Pełna nazwa podmiotu lub null, gdy jest pusta
     */
    private static String formatFullName(String type, String name, String lastName, String firstName) {
        // Builds the displayed name from the parts that belong to the type, joined by single
        // spaces. Null and empty parts are skipped. PERSONAL with lastName "Lee" and firstName
        // "Ann" gives "Lee Ann". COMPANY uses only the name. OTHER puts the name first, so name
        // "X" gives "X Lee Ann". Any other type, or no non-empty part, yields null. The type must
        // not be null, because a switch on a null String throws NullPointerException.
        StringJoiner sj = new StringJoiner(" ");
        
        switch (type) {
        case TYPE_PERSONAL:
            if (lastName != null && !lastName.isEmpty()) {
                sj.add(lastName);
            }
            if (firstName != null && !firstName.isEmpty()) {
                sj.add(firstName);
            }

            break;
        case TYPE_COMPANY:
            if (name != null && !name.isEmpty()) {
                sj.add(name);
            }
            
            break;
        case TYPE_OTHER:
            if (name != null && !name.isEmpty()) {
                sj.add(name);
            }
            if (lastName != null && !lastName.isEmpty()) {
                sj.add(lastName);
            }
            if (firstName != null && !firstName.isEmpty()) {
                sj.add(firstName);
            }

            break;
        }
        
        return sj.length() > 0 ? sj.toString() : null;
    }
    
    /**
     * Wybiera z bazy dłużników spoza wskazanej sprawy.
     *
     * @param caze Case - 
     * @return List<Person> - lista dłużników.
     * @throws ModelException
     */
    @Deprecated
    public static List<Person> selectOutlying(Case caze) throws ModelException {
        
        Map<String, Object> params = new HashMap<String, Object>();
        // A null case sends a null caseId to the statement.
        params.put("caseId", caze == null ? null:caze.getId());
        
        try {
            List<Person> result = (List<Person>) getSqlMapClient().queryForList("Person.selectOutlying", params);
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
     * Wybiera z bazy model podmiotu
     * 
     * @param id - int - dientyfikator wiersza w bazie danych.
     * @return Person - podmit
     * @throws ModelException
     */
    public static Person selectById(int id) throws ModelException {
        try {      
            // queryForObject returns null when no row matches the id.
            Person p = (Person) getSqlMapClient().queryForObject("Person.selectById", id);
            return p;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }
    
    /**
     * Wybiera z bazy danych wszystkich dłużników wybranej sprawy.
     * @param caze Case
     * @return List<Person> - lista dłużników.
     * @throws ModelException
     */
    public static List<Person> selectByCase(Case caze) throws ModelException {
        
        try {
            // A null case is passed to the statement as a null parameter.
            List<Person> result = (List<Person>)getSqlMapClient().queryForList("Person.selectByCaseId", caze == null ? null:caze.getId());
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
     * Zwraca String z adresem sformowanym w postaci
     * ulica nr.domu/nr.mieszkania, kod poczt. miejsowość
     * 
     * @return String
     */
    public String getAddress() {
        // One-line address. Empty strings count as absent, and zip and city are added only when
        // both are present. Street "Main", number "5", apt "2", zip "00-100" and city "Town" give
        // "Main 5/2, 00-100 Town". Without a city the result is "Main 5/2".
        StringBuffer sb = new StringBuffer();
        if (this.getStreet() == null || this.getStreet().isEmpty()) {
            if (this.getZip() != null && !this.getZip().isEmpty()
                    && this.getCity() != null && !this.getCity().isEmpty()) {
                sb = sb.append(this.getZip()).append(' ').append(this.getCity());
            }
            if (sb.length() > 0 && this.number != null && !this.number.isEmpty()) {
                sb = sb.append(' ');
            }
            sb = sb.append(this.number != null ? this.number:"");
            if (this.getApt() != null && !this.getApt().isEmpty()) {
                sb = sb.append('/').append(this.getApt());
            }
        } else {
            sb = sb.append(this.street != null ? this.street:"")
                        .append(' ')
                        .append(this.number != null ? this.number:"");
            if (this.getApt() != null && !this.getApt().isEmpty()) {
                sb = sb.append('/').append(this.getApt());
            }
            if (this.getZip() != null && !this.getZip().isEmpty()
                   && this.getCity() != null && !this.getCity().isEmpty()) {
                sb = sb.append(", ").append(this.getZip()).append(' ').append(this.getCity());
            }
        }
        return sb.toString();
    }
    
    /**
     * Zwraca sformatowany adres korespondencyjny dłużnika.
     * @return String
     */
    public String getCaddress() { 
        // Same layout as the correspondence block of getAddress2, but without the label. Fields
        // are tested only for null.
        StringBuilder sb = new StringBuilder(1000);
        
        if (this.getCstreet() != null) {
            sb.append(this.getCstreet());
            if (this.getCnumber() != null) {
                sb.append(' ').append(this.getCnumber());
                if (this.getCapt() != null) {
                    sb.append('/').append(this.getCapt());
                }
            }
            sb.append('\n');
        }
        if (this.getCzip() != null) {
            sb.append(this.getCzip());
        }
        if (this.getCcity() != null) {
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
                sb.append(' ');
            }
            sb.append(this.getCcity());
            if (this.getCstreet() == null && this.getCnumber() != null) {
                sb.append(' ').append(this.getCnumber());
                if (this.getCapt() != null) {
                    sb.append('/').append(this.getCapt());
                }
            }
        }
        // The country is added only when the text is not empty and does not already end with a
        // line break. A result that holds only a street line therefore has no country.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
            sb.append('\n');
            if (this.getCcountry() != null) {
                sb.append(this.getCcountry().toString());
            }
        }
            
        return sb.toString();
    }

    /**
     * Zwraca sformatowany adres dłużnika.
     * @return String
     */
    public String getAddress2() { 
        // Multi-line address in which fields are tested only for null. Number and apt go on the
        // street line, or follow the city when there is no street. "Main", "5", "2", "00-100" and
        // "Town" give "Main 5/2\n00-100 Town\n" followed by the country's toString. With no
        // street, zip "00-100", city "Town" and number "5" give "00-100 Town 5\n".
        StringBuilder sb = new StringBuilder(1000);
        
        if (this.getStreet() != null) {
            sb.append(this.getStreet());
            if (this.getNumber() != null) {
                sb.append(' ').append(this.getNumber());
                if (this.getApt() != null) {
                    sb.append('/').append(this.getApt());
                }
            }
            sb.append('\n');
        }
        if (this.getZip() != null) {
            sb.append(this.getZip());
        }
        if (this.getCity() != null) {
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
                sb.append(' ');
            }
            sb.append(this.getCity());
            if (this.getStreet() == null && this.getNumber() != null) {
                sb.append(' ').append(this.getNumber());
                if (this.getApt() != null) {
                    sb.append('/').append(this.getApt());
                }
            }
        }
        // Closes the last address line so the country always starts on a line of its own.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
            sb.append('\n');
        }
        if (this.getCountry() != null) {
            sb.append(this.getCountry().toString());
        }
        
        // With a correspondence address, a blank line and the translated CORRESPONDENCE_ADDRESS
        // label with a colon come next. After them the correspondence address follows in the same
        // layout as above.
        if (this.isCorrespondence()) {
            sb.append("\n\n");
            sb.append(Main.getInstance().translate("CORRESPONDENCE_ADDRESS") + ":\n");

            if (this.getCstreet() != null) {
                sb.append(this.getCstreet());
                if (this.getCnumber() != null) {
                    sb.append(' ').append(this.getCnumber());
                    if (this.getCapt() != null) {
                        sb.append('/').append(this.getCapt());
                    }
                }
                sb.append('\n');
            }
            if (this.getCzip() != null) {
                sb.append(this.getCzip());
            }
            if (this.getCcity() != null) {
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
                    sb.append(' ');
                }
                sb.append(this.getCcity());
                if (this.getCstreet() == null && this.getCnumber() != null) {
                    sb.append(' ').append(this.getCnumber());
                    if (this.getCapt() != null) {
                        sb.append('/').append(this.getCapt());
                    }
                }
            }
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
                sb.append('\n');
            }
            if (this.getCcountry() != null) {
                sb.append(this.getCcountry().toString());
            }
        }
            
        return sb.toString();
    }
    
    /**
     * Dodaje dłużnika do bazy.
     * 
     * @param name - String
     * @param firstName - String
     * @param lastName - String
     * @param nip - String
     * @param pesel - String
     * @param regon - String
     * @param krs - String
     * @param street - String
     * @param number - String
     * @param apt - String
     * @param zip - String
     * @param city - String
     * @param province - Object
     * @param country - Object
     * @param correspondence - boolean
     * @param cStreet - String
     * @param cNumber - String
     * @param cApt - String
     * @param cZip - String
     * @param cCity - String
     * @param cProvince - Object
     * @param cCountry - Object
     * @param iban - String
     * @param vat - boolean
     * @param phone - String
     * @param mobile - String
     * @param fax - String
     * @param email - String
     * @param www - String
     * @param type - String
     * @param typeDescription - String
     * @param comment - String
     * @param customer - boolean
     * @param settlementType - String
     * @param amount - int
     * @param currency - Currency
     * @param limited - boolean
     * @param limit - int
     * @param overtime - int
     * @param contacts - List<Contact>
     * @param creator - Employee
     * @param enteredAt - Date
     * @param dataSource - String
     * @param dataTransfer - String
     * @param dataObjection - String
     * @return Person
     * @throws ModelException
     */
    public static Person insert(
            String name, String firstName, String lastName, String nip,
            String pesel, String regon, String krs, String street,
            String number, String apt, String zip, String city,
            Object province, Object country, boolean correspondence, String cStreet,
            String cNumber, String cApt, String cZip, String cCity,
            Object cProvince, Object cCountry, String iban, boolean vat, 
            String phone, String mobile, String fax, String email, 
            String www, String type, String typeDescription, String comment,
            boolean customer, String settlementType, int amount, Currency currency,
            boolean limited, int limit, int overtime, List<Contact> contacts,
            Employee creator, Date enteredAt, String dataSource, String dataTransfer,
            String dataObjection) throws ModelException {
        
        // Validation runs before any transaction is opened, so a rejected call writes nothing.
        // type and settlementType must be non-null, and so must every name field tested for its
        // type. Pass empty strings for missing text, because isEmpty on null throws
        // NullPointerException. PERSONAL needs both first and last name, and COMPANY needs a name.
        if (type.equals(TYPE_PERSONAL) && (firstName.isEmpty() || lastName.isEmpty())) {
            throw new ModelException("REQUIRED_FIELDS_MSG");
        }

        if (type.equals(TYPE_COMPANY) && name.isEmpty()) {
            throw new ModelException("REQUIRED_FIELDS_MSG");
        }

        // An hourly settlement needs a nonzero amount, and the second HOURLY check below also
        // requires a currency. Zero counts as missing, so an amount of 0 can never be stored.
        if (settlementType.equals("HOURLY") && amount == 0) {
            throw new ModelException("REQUIRED_FIELDS_MSG");
        }

        // A lump-sum settlement needs a nonzero amount and a currency. When it is limited, both
        // limit and overtime must also be nonzero. For example, limited with limit 10 and overtime
        // 0 is rejected.
        if (settlementType.equals("LUMP") && (amount == 0 || currency == null
                || (limited && (limit == 0 || overtime == 0)))) {
            throw new ModelException("REQUIRED_FIELDS_MSG");
        }

        if (settlementType.equals("HOURLY") && (amount == 0 || currency == null)) {
            throw new ModelException("REQUIRED_FIELDS_MSG");
        }

        // When a correspondence address is flagged, insert requires its house number and zip code.
        // cNumber and cZip must then be non-null, while the city may stay empty here.
        if (correspondence && (cNumber.isEmpty() || cZip.isEmpty())) {
            throw new ModelException("REQUIRED_FIELDS_MSG");
        }
        
        // OTHER is rejected only when the name is empty and at least one of first or last name is
        // empty too. A name alone, or both personal names alone, is enough. firstName and lastName
        // must be non-null for this type.
        if(type.equals(TYPE_OTHER) && (firstName.isEmpty() || lastName.isEmpty()) && name.isEmpty()) {
                throw new ModelException("PERSON_NAME_IS_EMPTY_MSG");
        }
        
        Person person = null;
        
        try {
            getSqlMapClient().startTransaction();
            
            if (log.isDebugEnabled()) {
                log.debug("Start transaction");
            }
            
            Province provinceObj = Province.obtain(province);
            Country countryObj = Country.obtain(country);
            Province cProvinceObj = Province.obtain(cProvince);
            Country cCountryObj = Country.obtain(cCountry);
            
            Settlement settlement = null;
            
            // Every settlement type except CASE creates a settlement row here, so currency must be
            // non-null in that case. For CASE, settlementId is written as 0.
            if (!settlementType.equals("CASE")) {
                settlement = Settlement.insert(settlementType, amount, 
                    currency.getId(), limited, limit, overtime);
                settlement.setCurrency(currency);
            }
            
            String fullName = formatFullName(type, name, lastName, firstName);

            Map<String, Object> params = new HashMap<String, Object>();
            
            params.put(NAME, name);
            params.put(FIRST_NAME, firstName);
            params.put(LAST_NAME, lastName);
            params.put(FULL_NAME, fullName);
            params.put(NIP, nip);
            params.put(PESEL, pesel);
            params.put(REGON, regon);
            params.put(KRS, krs);
            params.put(STREET, street);
            params.put(NUMBER, number);
            params.put(APT, apt);
            params.put(ZIP, zip);
            params.put(CITY, city);
            params.put(PROVINCE_ID, provinceObj == null ? null:provinceObj.getId());
            params.put(COUNTRY_ID, countryObj == null ? null:countryObj.getId());
            params.put(CORRESPONDENCE, correspondence);
            // These keys are spelled cStreet, cNumber, cApt, cZip, cCity, cProvinceId and
            // cCountryId, unlike the CSTREET-style constants, whose values are all lower case
            // after the c. The statements must use these exact spellings.
            params.put("cStreet", cStreet);
            params.put("cNumber", cNumber);
            params.put("cApt", cApt);
            params.put("cZip", cZip);
            params.put("cCity", cCity);
            params.put("cProvinceId", cProvinceObj == null ? null:cProvinceObj.getId());
            params.put("cCountryId", cCountryObj == null ? 0:cCountryObj.getId());
            params.put(IBAN, iban);
            params.put(VAT, vat);
            params.put(PHONE, phone);
            params.put(MOBILE, mobile);
            params.put(FAX, fax);
            params.put(EMAIL, email);
            params.put(WWW, www);
            params.put(TYPE, type);
            params.put("typeDescription", typeDescription);
            params.put("comment", comment);
            // With no settlement, 0 is written rather than null, and getSettlementId reports 0 the
            // same way.
            params.put("settlementId", settlement == null ? 0:settlement.getId());
            params.put("customer", customer);
            params.put(CREATED_BY, creator == null ? null:creator.getId());
            params.put(ENTERED_AT, enteredAt);
            params.put(DATA_SOURCE, dataSource);
            params.put(DATA_TRANSFER, dataTransfer);
            params.put(DATA_OBJECTION, dataObjection);
            
            // The insert statement returns one row as a map. "id" must hold an Integer and
            // "createdAt" and "modifiedAt" must hold Dates, or the casts below throw.
            Map<String, Object> result = (Map<String, Object>) getSqlMapClient().queryForObject("Person.insert", params);
            
            person = new Person();
            person.setId((int) result.get("id"));
            person.setModifiedAt((Date) result.get("modifiedAt"));
            person.setCreatedAt((Date) result.get("createdAt"));
            // Empty strings become null on the returned object, so the address formatters, which
            // test only for null, leave these fields out. The database still received the raw
            // values.
            person.setName(name != null && !name.isEmpty() ? name:null);
            person.setFirstName(firstName != null && !firstName.isEmpty() ? firstName:null);
            person.setLastName(lastName != null && !lastName.isEmpty() ? lastName:null);
            
            person.setNip(nip != null && !nip.isEmpty() ? nip:null);
            person.setPesel(pesel != null && !pesel.isEmpty() ? pesel:null);
            person.setRegon(regon != null && !regon.isEmpty() ? regon:null);
            person.setKrs(krs != null && !krs.isEmpty() ? krs:null);
            person.setStreet(street != null && !street.isEmpty() ? street:null);
            person.setNumber(number != null && !number.isEmpty() ? number:null);
            person.setApt(apt != null && !apt.isEmpty() ? apt:null);
            person.setZip(zip != null && !zip.isEmpty() ? zip:null);
            person.setCity(city != null && !city.isEmpty() ? city:null);
            
            person.setCorrespondence(correspondence);
            person.setCstreet(cStreet != null && !cStreet.isEmpty() ? cStreet:null);
            person.setCnumber(cNumber != null && !cNumber.isEmpty() ? cNumber:null);
            person.setCapt(cApt != null && !cApt.isEmpty() ? cApt:null);
            person.setCzip(cZip != null && !cZip.isEmpty() ? cZip:null);
            person.setCcity(cCity != null && !cCity.isEmpty() ? cCity:null);
            
            person.setIban(iban != null && !iban.isEmpty() ? iban:null);
            person.setVat(vat);
            person.setPhone(phone != null && !phone.isEmpty() ? phone:null);
            person.setMobile(mobile != null && !mobile.isEmpty() ? mobile:null);
            person.setFax(fax != null && !fax.isEmpty() ? fax:null);
            person.setEmail(email != null && !email.isEmpty() ? email:null);
            person.setWww(www != null && !www.isEmpty() ? www:null);
            person.setType(type != null && !type.isEmpty() ? type:null);
            person.setTypeDescription(typeDescription != null && !typeDescription.isEmpty() ? typeDescription:null);
            person.setComment(comment != null && !comment.isEmpty() ? comment:null);
            person.setCustomer(customer);
            person.setCreator(creator);
            person.setEnteredAt(enteredAt);
            person.setDataSource(dataSource);
            person.setDataTransfer(dataTransfer);
            person.setDataObjection(dataObjection);
            
            // Related objects are set after the text fields. Setting any of them to null resets
            // the matching id to 0 and fires a second event.
            person.setProvince(provinceObj);
            person.setCountry(countryObj);
            person.setCcountry(cCountryObj);
            person.setCprovince(cProvinceObj);
            person.setSettlement(settlement);
            
            HashMap<String, Object> linkParams = new HashMap<String, Object>();
            linkParams.put("personId", person.getId());
            
            // Contacts marked INSERT are stored first so they have an id for the link row. Any
            // other contact must already carry its id. linkParams is reused, so only contactId
            // changes from one link row to the next.
            if (contacts != null && !contacts.isEmpty()) {
                for (Contact c : contacts) {
                    if (c.getModelAction().equals(ModelAction.INSERT)) {
                        c.insert();
                    }
                    
                    linkParams.put("contactId", c.getId());
                    getSqlMapClient().insert("Person.addContact", linkParams);
                }
            }
            
            person.setContacts(contacts);
            
            // The settlement, the person row and all contact links are committed together. If the
            // commit is not reached, ending the transaction in the finally block discards the
            // work.
            getSqlMapClient().commitTransaction();
            
            if (log.isDebugEnabled()) {
                log.debug("Commit transaction");
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        } catch (Exception ex) {
            if (ex instanceof ModelException) {
                throw (ModelException) ex;
            }
            throw new ModelException("UNKNOWN_MSG", ex);
        } finally {
            // Failures while ending the transaction are swallowed, so they never replace the
            // exception or the result produced by the try block.
            try {
                getSqlMapClient().endTransaction();
                if (log.isDebugEnabled()) {
                    log.debug("End transaction");
                }
            } catch (SQLException ex) {

            }
        }
        
        return person;
    }
    
    /**
     * Validates the input, then writes it to this person's row and settlement in one transaction.
     * The preconditions are the same as for insert, and a correspondence address here also needs a
     * city. Contacts are not changed by this method. Text parameters checked below must be
     * non-null, and currency must be non-null for any settlement type other than CASE.
     */
    public void update(
        String name, String firstName, String lastName, String nip,
        String pesel, String regon, String krs, String street,
        String number, String apt, String zip, String city,
        Object province, Object country, boolean correspondence, String cStreet,
        String cNumber, String cApt, String cZip, String cCity,
        Object cProvince, Object cCountry, String iban, boolean vat, 
        String phone, String mobile, String fax, String email, 
        String www, String type, String typeDescription, String comment,
        boolean customer, String settlementType, int amount, Currency currency,
        boolean limited, int limit, int overtime, Employee creator, Date enteredAt,
        String dataSource, String dataTransfer, String dataObjection
    ) throws ModelException {
        
        log.debug(amount);
        
        if (type.equals(TYPE_PERSONAL) && (firstName.isEmpty() || lastName.isEmpty())) {
            throw new ModelException("REQUIRED_FIELDS_MSG");
        }

        if (type.equals(TYPE_COMPANY) && name.isEmpty()) {
            throw new ModelException("REQUIRED_FIELDS_MSG");
        }

        if (settlementType.equals("HOURLY") && amount == 0) {
            throw new ModelException("REQUIRED_FIELDS_MSG");
        }

        if (settlementType.equals("LUMP") && (amount == 0 || currency == null
                || (limited && (limit == 0 || overtime == 0)))) {
            throw new ModelException("REQUIRED_FIELDS_MSG");
        }

        if (settlementType.equals("HOURLY") && (amount == 0 || currency == null)) {
            throw new ModelException("REQUIRED_FIELDS_MSG");
        }

        // Unlike insert, update also requires the correspondence city. cNumber, cZip and cCity
        // must be non-null whenever correspondence is true.
        if (correspondence && (cNumber.isEmpty() || cZip.isEmpty() || cCity.isEmpty())) {
            throw new ModelException("REQUIRED_FIELDS_MSG");
        }
        
        if(type.equals(TYPE_OTHER) && (firstName.isEmpty() || lastName.isEmpty()) && name.isEmpty()) {
                throw new ModelException("PERSON_NAME_IS_EMPTY_MSG");
        }

        try {
            getSqlMapClient().startTransaction();
            
            if (log.isDebugEnabled()) {
                log.debug("Start transaction");
            }
            
            Province provinceObj = Province.obtain(province);
            Country countryObj = Country.obtain(country);
            Province cProvinceObj = Province.obtain(cProvince);
            Country cCountryObj = Country.obtain(cCountry);
            
            Settlement newSettlement = null;
            
            // CASE means no separate settlement. An existing one is deleted, and 0 is written as
            // settlementId. Any other type updates the current settlement in place, or inserts one
            // if there is none yet.
            if (settlementType.equals("CASE")) {
                if (this.settlement != null) {
                    this.settlement.delete();
                    newSettlement = null;
                }
            } else {
                if (this.getSettlement() == null) {
                    newSettlement = Settlement.insert(settlementType, amount, currency.getId(), limited, limit, overtime);
                    newSettlement.setCurrency(currency);
                } else {
                    newSettlement = this.getSettlement();
                    newSettlement.update(settlementType, amount, currency.getId(), limited, limit, overtime);
                    newSettlement.setCurrency(currency);
                }
            }
            
            // Computed from the new values so the stored full name matches what the setters below
            // will derive for this object.
            String fullName = formatFullName(type, name, lastName, firstName);

            Map<String, Object> params = new HashMap<String, Object>();
            
            params.put("id", this.getId());
            params.put(NAME, name);
            params.put(FIRST_NAME, firstName);
            params.put(LAST_NAME, lastName);
            params.put(FULL_NAME, fullName);
            params.put(NIP, nip);
            params.put(PESEL, pesel);
            params.put(REGON, regon);
            params.put(KRS, krs);
            params.put(STREET, street);
            params.put(NUMBER, number);
            params.put(APT, apt);
            params.put(ZIP, zip);
            params.put(CITY, city);
            params.put(PROVINCE_ID, provinceObj == null ? null:provinceObj.getId());
            params.put(COUNTRY_ID, countryObj == null ? null:countryObj.getId());
            params.put(CORRESPONDENCE, correspondence);
            params.put("cStreet", cStreet);
            params.put("cNumber", cNumber);
            params.put("cApt", cApt);
            params.put("cZip", cZip);
            params.put("cCity", cCity);
            params.put("cProvinceId", cProvinceObj == null ? null:cProvinceObj.getId());
            params.put("cCountryId", cCountryObj == null ? null:cCountryObj.getId());
            params.put(IBAN, iban);
            params.put(VAT, vat);
            params.put(PHONE, phone);
            params.put(MOBILE, mobile);
            params.put(FAX, fax);
            params.put(EMAIL, email);
            params.put(WWW, www);
            params.put(TYPE, type);
            params.put("typeDescription", typeDescription);
            params.put("comment", comment);
            params.put("settlementId", newSettlement == null ? 0:newSettlement.getId());
            params.put("customer", customer);
            params.put(CREATED_BY, creator == null ? null:creator.getId());
            params.put(ENTERED_AT, enteredAt);
            params.put(DATA_SOURCE, dataSource);
            params.put(DATA_TRANSFER, dataTransfer);
            params.put(DATA_OBJECTION, dataObjection);
            
            Date updatedAt = (Date) getSqlMapClient().queryForObject("Person.update", params);
            getSqlMapClient().commitTransaction();
            
            if (log.isDebugEnabled()) {
                log.debug("Commit transaction");
            }
            
            // Fields are changed only after the commit succeeded, so a failed database update
            // leaves this object as it was. Empty strings become null here, while the database
            // received the values exactly as passed.
            setModifiedAt(updatedAt);
            setName(name != null && !name.isEmpty() ? name:null);
            setFirstName(firstName != null && !firstName.isEmpty() ? firstName:null);
            setLastName(lastName != null && !lastName.isEmpty() ? lastName:null);
            setNip(nip != null && !nip.isEmpty() ? nip:null);
            setPesel(pesel != null && !pesel.isEmpty() ? pesel:null);
            setRegon(regon != null && !regon.isEmpty() ? regon:null);
            setKrs(krs != null && !krs.isEmpty() ? krs:null);
            setStreet(street != null && !street.isEmpty() ? street:null);
            setNumber(number != null && !number.isEmpty() ? number:null);
            setApt(apt != null && !apt.isEmpty() ? apt:null);
            setZip(zip != null && !zip.isEmpty() ? zip:null);
            setCity(city != null && !city.isEmpty() ? city:null);
            setProvince(provinceObj);
            setCountry(countryObj);
            setCcountry(cCountryObj);
            setCprovince(cProvinceObj);
            // A null settlement also resets settlementId to 0, which matches the 0 written to the
            // row for CASE.
            setSettlement(newSettlement);
            
            setCorrespondence(correspondence);
            setCstreet(cStreet != null && !cStreet.isEmpty() ? cStreet:null);
            setCnumber(cNumber != null && !cNumber.isEmpty() ? cNumber:null);
            setCapt(cApt != null && !cApt.isEmpty() ? cApt:null);
            setCzip(cZip != null && !cZip.isEmpty() ? cZip:null);
            setCcity(cCity != null && !cCity.isEmpty() ? cCity:null);
            
            setIban(iban != null && !iban.isEmpty() ? iban:null);
            setVat(vat);
            setPhone(phone != null && !phone.isEmpty() ? phone:null);
            setMobile(mobile != null && !mobile.isEmpty() ? mobile:null);
            setFax(fax != null && !fax.isEmpty() ? fax:null);
            setEmail(email != null && !email.isEmpty() ? email:null);
            setWww(www != null && !www.isEmpty() ? www:null);
            setType(type);
            setTypeDescription(typeDescription != null && !typeDescription.isEmpty() ? typeDescription:null);
            setComment(comment != null && !comment.isEmpty() ? comment:null);
            setCustomer(customer);
            setCreator(creator);
            setEnteredAt(enteredAt);
            setDataSource(dataSource);
            setDataTransfer(dataTransfer);
            setDataObjection(dataObjection);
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
            }
        }
    }
    
    /**
     * 
     * @param what String - Wyszukiwana fraza
     * @param by String - Pole, po którym wykonywane jest wyszukiwanie
     * @param side String - Strona przypadku: Customer - wśród kategorii kliencji,
     * Opposing - wśród kategorii przeciwników
     * @param personalFlag boolean - Flaga oznaczająca wyszukiwanie wśród osób prywatnych
     * @param companyFlag boolean - Flaga oznaczająca wyszukiwanie wśród firm
     * @param otherFlag boolean - Flaga oznaczająca wyszukiwanie wśród dłużników innych
     * @param contactFlag boolean - Flaga oznaczająca wyszukiwanie wśród kontaktów
     * @return Resultset<Person> - Lista dłużników
     * @throws ModelException
     */
    public static Resultset<Person> select(String what, String by, String side,
            boolean personalFlag, boolean companyFlag, boolean otherFlag,
            boolean contactFlag) throws ModelException {
        // Sorts by fullName in ascending order. Page and limit are null, so the statement also
        // receives a null limit and offset.
        return select(what, by, side, personalFlag, companyFlag, otherFlag, contactFlag, "fullName", "ASC", null, null);
    }
    
    /**
     * 
     * @param what String - Wyszukiwana fraza
     * @param by String - Pole, po którym wykonywane jest wyszukiwanie
     * @param side String - Strona przypadku: Customer - wśród kategorii kliencji,
     * Opposing - wśród kategorii przeciwników
     * @param personalFlag boolean - Flaga oznaczająca wyszukiwanie wśród osób prywatnych
     * @param companyFlag boolean - Flaga oznaczająca wyszukiwanie wśród firm
     * @param otherFlag boolean - Flaga oznaczająca wyszukiwanie wśród dłużników innych
     * @param contactFlag boolean - Flaga oznaczająca wyszukiwanie wśród kontaktów
     * @param orderColumn String - Nazwa pola, wg. którego sortowane są wyniki.
     * @param orderDir String - asc lub desc sortuje się odpowiednio rosnąco lub malejąco.
     * @param page Integer - Numer strony, jakie zwróci polecenie
     * @param limit Integer - Liczba wyników na stronie
     * @return Resultset<Person> - Lista dłużników
     * @throws ModelException
     */
    public static Resultset<Person> select(String what, String by, String side,
            boolean personalFlag, boolean companyFlag, boolean otherFlag,
            boolean contactFlag, String orderColumn, String orderDir, Integer page,
            Integer limit) throws ModelException {
        
        System.out.println("Person orderColumn: " + orderColumn);
        System.out.println("Person orderDir: " + orderDir);
        
        List<Person> result = null;
        Map<String, Object> params = new HashMap<String, Object>();
        
        // Wildcards are translated only when the phrase starts or ends with '*', and then every
        // '*' in it becomes the SQL '%'. For example, "*son" becomes "%son" and "a*b*" becomes
        // "a%b%", but "a*b" is passed unchanged. The phrase must not be null, since startsWith is
        // called on it.
        if (what.startsWith("*") || what.endsWith("*")) {
            what = what.replace('*', '%');
        }
        
        params.put("what", what);
        params.put("by", by);
        params.put("side", side);
        params.put("personalFlag", personalFlag);
        params.put("companyFlag", companyFlag);
        params.put("otherFlag", otherFlag);
        params.put("contactFlag", contactFlag);
        params.put("limit", limit);
        // Pages are counted from 1. Page 3 with limit 20 gives offset 40, and page 1 gives offset
        // 0. If either page or limit is null, the offset is null as well, and so is the limit
        // passed beside it.
        params.put("offset", (limit == null || page == null) ? null:(page * limit - limit));
        params.put("orderColumn", orderColumn);
        params.put("orderDir", orderDir);
        
        try {
            // The total is read with the same parameter map as the page itself. The cast needs the
            // statement to return an Integer, and a null result throws NullPointerException on
            // unboxing.
            int total = (int)getSqlMapClient().queryForObject("Person.selectTotal", params);
            List<Person> records = (List<Person>)getSqlMapClient().queryForList("Person.select", params);
            return new Resultset<Person>(records, page == null ? 1 : page, limit == null ? records.size() : limit, total);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }
    
    /**
     * Zwraca listę wszystkich podmiotów pasujących
     * do wyrażenia zwartego we frazie what.
     * 
     * @param what - Wyrażenie
     * @param customerFlag Boolean 
     * @return List<Person> - Lista dłużników
     * @throws ModelException
     */
    public static List<Person> quickSelect(String what, Boolean customerFlag) throws ModelException {
        List<Person> result = null;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("what", what);
        params.put("customerFlag", customerFlag);
        try {
            result = (List<Person>)getSqlMapClient().queryForList("Person.quickSelect", params);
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
     * Usuwa dłużnika z bazy danych i wszystkie jego kontakty.
     * 
     * @throws ModelException
     */
    @Override
    public void delete() throws ModelException {
        try {
            getSqlMapClient().startTransaction();

            if (log.isDebugEnabled()) {
                log.debug("Start transaction");
            }
            
            // Contact links are removed before the person row, and the settlement after it,
            // because the person row holds settlementId. All three run in one transaction.
            getSqlMapClient().delete("Person.deleteContacts", this.getId());
            getSqlMapClient().delete("Person.delete", this.getId());
            if (this.getSettlement() != null) {
                this.getSettlement().delete();
            }
            
            // The in-memory list is cleared and its change event fired before the commit.
            this.setContacts(null);
            getSqlMapClient().commitTransaction();

            if (log.isDebugEnabled()) {
                log.debug("Commit transaction");
            }
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null || ex.getMessage().contains("customer_person_fk")) {
                // A database error that mentions customer_person_fk is reported as
                // PERSON_IN_USE_AS_CUSTOMER_MSG, also when ModelException.create mapped it as a
                // foreign key violation.
                if (ex.getMessage().contains("customer_person_fk")) {
                    me = new ModelException("PERSON_IN_USE_AS_CUSTOMER_MSG", ex);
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
            }
        }
    }
    
    /**
     * Zwraca pełna nazwę dłużnika.
     * 
     * @return String
     * @see Person.getFullName
     */
    @Override
    public String toString() {
        // May return null, because fullName is null when no name part applies to the type or all
        // of them are empty.
        return this.fullName;
    }

    /**
     * Dodaje kontakt.
     * 
     * @param firstName String - Imię kontaktu
     * @param lastName String - Nazwisko kontaktu
     * @param concern String - Temat związany z kontaktem.
     * @param position String - Pozycja kontaktu w firmie.
     * @param phone String - Telefon kontaktu
     * @param mobile String - Telefon komórkowy kontaktu.
     * @param email String - Poczta elektroniczna kontaktu.
     * @return Contact - nowo utworzony kontakt
     * @throws ModelException
     */
    @Override
    public Contact addContact(String firstName, String lastName, String concern,
            String position, String phone, String mobile, String email) throws ModelException {
        
        Contact contact = null;

        try {
            getSqlMapClient().startTransaction();

            if (log.isDebugEnabled()) {
                log.debug("Start transaction");
            }
            
            contact = Contact.insert(firstName, lastName, concern, position, phone, mobile, email);
            
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("personId", this.getId());
            params.put("contactId", contact.getId());
            
            getSqlMapClient().insert("Person.addContact", params);
            
            // The first contact creates the list and fires a change for the whole list, with null
            // as the old value. Later contacts fire an indexed change at the position just
            // appended. With two contacts already present, the new one is reported at index 2.
            if (this.contacts == null) {
                List<Contact> contactList = new ArrayList<Contact>();
                contactList.add(contact);
                setContacts(contactList);
            } else {
                this.contacts.add(contact);
                int index = this.contacts.size() - 1;
                fireIndexedPropertyChange("contacts", index, null, contact);
            }
            
            getSqlMapClient().commitTransaction();

            if (log.isDebugEnabled()) {
                log.debug("Commit transaction");
            }
        } catch (SQLException ex) {
            // Every SQLException here becomes UNKNOWN_MSG directly. ModelException.create is not
            // consulted, unlike in the other database methods of this class.
            throw new ModelException("UNKNOWN_MSG", ex);
        } finally {
            try {
                getSqlMapClient().endTransaction();

                if (log.isDebugEnabled()) {
                    log.debug("End transaction");
                }
            } catch (SQLException ex) {
            }
        }
        
        return contact;
    }
    
    /**
     * Usuwa kontakt.
     * 
     * @param contact Contact - kontakt do usunięcia
     * @return Contakt - referencja na usunięty kontakt.
     * @throws ModelException 
     */
    @Override
    public Contact removeContact(Contact contact) throws ModelException {
        // The contact is deleted in the database before it is taken out of the list. The index
        // sent with the event is its position before removal.
        contact.delete();
        int index = contacts.indexOf(contact);
        this.contacts.remove(index);
        fireIndexedPropertyChange("contacts", index, contact, null);
        return contact;
    }
    
    /**
     * Zwraca listę identyfikatorów spraw, 
     * w których użytkownik jest dłużnikiem.
     * 
     * @return List<Integer> - lista identyfikatorów
     * @throws ModelException 
     */
    public List<Integer> getAccessibleCaseIds() throws ModelException {
        try {
            List<Integer> result = (List<Integer>) getSqlMapClient().queryForList("Person.selectAccessibleCaseIds", this.getId());
            return result;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }
}
