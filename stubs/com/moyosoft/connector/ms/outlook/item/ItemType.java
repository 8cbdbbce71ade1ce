// Stand-in for the Outlook COM bridge (no registry serves it): the kinds of item a folder creates.
package com.moyosoft.connector.ms.outlook.item;

public enum ItemType {
    APPOINTMENT, TASK, CONTACT, MAIL;

    public boolean isTask() { return this == TASK; }
}
