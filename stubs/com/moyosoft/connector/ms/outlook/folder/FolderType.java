// Stand-in for the Outlook COM bridge (no registry serves it): the default folders and their directories.
package com.moyosoft.connector.ms.outlook.folder;

import com.moyosoft.connector.ms.outlook.item.ItemType;

public enum FolderType {
    CALENDAR("Calendar", ItemType.APPOINTMENT), TASKS("Tasks", ItemType.TASK),
    CONTACTS("Contacts", ItemType.CONTACT), OUTBOX("Outbox", ItemType.MAIL);

    private final String dirName;
    private final ItemType itemType;

    FolderType(String dirName, ItemType itemType) { this.dirName = dirName; this.itemType = itemType; }

    public String getDirName() { return dirName; }

    public ItemType getItemType() { return itemType; }
}
