// Stand-in for the Outlook COM bridge (no registry serves it): a contact item (see OutlookItem).
package com.moyosoft.connector.ms.outlook.contact;

import com.moyosoft.connector.ms.outlook.item.OutlookItem;
import java.io.File;

/**
 * Maps each contact field to a key of the same name in the item's stored properties, read with get
 * and written with set.
 */
public class OutlookContact extends OutlookItem {
    public OutlookContact(File dir, File file) { super(dir, file); }

    public String getFirstName() { return get("FirstName"); }
    public void setFirstName(String name) { set("FirstName", name); }
    public String getLastName() { return get("LastName"); }
    public void setLastName(String name) { set("LastName", name); }
    public String getCompanyName() { return get("CompanyName"); }
    public void setCompanyName(String name) { set("CompanyName", name); }
    public String getEmail1Address() { return get("Email1Address"); }
    public void setEmail1Address(String email) { set("Email1Address", email); }
    public String getBusinessTelephoneNumber() { return get("BusinessTelephoneNumber"); }
    public void setBusinessTelephoneNumber(String phone) { set("BusinessTelephoneNumber", phone); }
    public String getMobileTelephoneNumber() { return get("MobileTelephoneNumber"); }
    public void setMobileTelephoneNumber(String phone) { set("MobileTelephoneNumber", phone); }
    public String getBusinessAddressStreet() { return get("BusinessAddressStreet"); }
    public void setBusinessAddressStreet(String street) { set("BusinessAddressStreet", street); }
    public String getBusinessAddressPostalCode() { return get("BusinessAddressPostalCode"); }
    public void setBusinessAddressPostalCode(String zip) { set("BusinessAddressPostalCode", zip); }
    public String getBusinessAddressCity() { return get("BusinessAddressCity"); }
    public void setBusinessAddressCity(String city) { set("BusinessAddressCity", city); }
}
