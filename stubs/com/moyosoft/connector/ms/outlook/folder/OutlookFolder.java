// Stand-in for the Outlook COM bridge (no registry serves it): a folder is a directory of item files.
package com.moyosoft.connector.ms.outlook.folder;

import com.moyosoft.connector.ms.outlook.item.ItemType;
import com.moyosoft.connector.ms.outlook.item.ItemsCollection;
import com.moyosoft.connector.ms.outlook.item.OutlookItem;
import com.moyosoft.connector.ms.outlook.item.OutlookItemType;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OutlookFolder {
    private final File dir;
    private final ItemType defaultItemType;

    public OutlookFolder(File dir, ItemType defaultItemType) { this.dir = dir; this.defaultItemType = defaultItemType; }

    public String getName() { return dir.getName(); }

    public ItemType getDefaultItemType() { return defaultItemType; }

    /** A new, unsaved item of the given type in this folder; save() writes it. */
    public OutlookItem createItem(ItemType type) {
        return OutlookItem.create(OutlookItemType.valueOf(type.name()), dir, null);
    }

    public ItemsCollection getItems() { return new ItemsCollection(dir, defaultItemType); }

    /** Subfolders (subdirectories) in name order; they hold the same item type. */
    public List<OutlookFolder> getFolders() {
        List<OutlookFolder> folders = new ArrayList<OutlookFolder>();
        File[] dirs = dir.listFiles(File::isDirectory);
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File d : dirs) {
                folders.add(new OutlookFolder(d, defaultItemType));
            }
        }
        return folders;
    }
}
