// Stand-in for the Outlook COM bridge (no registry serves it). Outlook is replaced by a directory,
// system property "outlook.dir" (default ~/.r2-outlook): one subdirectory per folder, one
// properties file per item. Subdirectories of a folder are its subfolders.
package com.moyosoft.connector.ms.outlook;

import com.moyosoft.connector.com.ComponentObjectModelException;
import com.moyosoft.connector.ms.outlook.folder.FolderType;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Outlook {
    private final File root = new File(System.getProperty("outlook.dir",
            new File(System.getProperty("user.home"), ".r2-outlook").getPath()));

    public Outlook() {
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new ComponentObjectModelException("Cannot open Outlook directory " + root, null);
        }
    }

    public OutlookFolder getDefaultFolder(FolderType type) {
        File dir = new File(root, type.getDirName());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new ComponentObjectModelException("Cannot open folder " + dir, null);
        }
        return new OutlookFolder(dir, type.getItemType());
    }

    /** The default folders, one per folder type. */
    public List<OutlookFolder> getFolders() {
        List<OutlookFolder> folders = new ArrayList<OutlookFolder>();
        for (FolderType type : FolderType.values()) {
            folders.add(getDefaultFolder(type));
        }
        return folders;
    }

    /** Holds no session or handle, so there is nothing to release. */
    public void dispose() {
    }
}
