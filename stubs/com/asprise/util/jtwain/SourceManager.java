// Stand-in for the TWAIN scanner bridge (no registry serves it). Its one source reads the image
// files of the directory named by system property "twain.dir" (default ~/.r2-scans).
package com.asprise.util.jtwain;

import java.io.File;

public class SourceManager {
    private static SourceManager instance;
    private final Source source = new Source(new File(System.getProperty("twain.dir",
            new File(System.getProperty("user.home"), ".r2-scans").getPath())));

    public static synchronized SourceManager instance() throws JTwainException {
        if (instance == null) {
            instance = new SourceManager();
        }
        return instance;
    }

    public static synchronized void closeSourceManager() { instance = null; }

    public Source[] getAllSources() throws JTwainException { return new Source[] {source}; }

    /** The given source, or the default (only) one for null. */
    public Source selectSource(Source s) throws JTwainException { return s != null ? s : source; }
}
