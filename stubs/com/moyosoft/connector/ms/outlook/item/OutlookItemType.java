// Stand-in for the Outlook COM bridge (no registry serves it): the kind of an existing item.
package com.moyosoft.connector.ms.outlook.item;

public enum OutlookItemType {
    APPOINTMENT, TASK, CONTACT, MAIL;

    public boolean isAppointment() { return this == APPOINTMENT; }
}
