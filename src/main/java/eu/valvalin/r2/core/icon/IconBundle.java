/*
 * Supplies Swing icons by type and size, either as PNG files loaded through this ResourceBundle or
 * as scalable SVG icons. The static block obtains the bundle and lists one key for each IconType
 * and IconSize pair. handleGetObject turns a file-name key into an ImageIcon loaded from beside
 * this class and keeps it in a shared cache. getIcon reads the application's icons property: when
 * it says svg and a matching SVG resource exists, it builds a FlatSVGIcon, and otherwise it asks
 * the bundle for the PNG. extension, prefix, the cache and the bundle are all static, so every
 * caller shares them.
 */
package eu.valvalin.r2.core.icon;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import eu.valvalin.r2.Main;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * Klasa do wczytywania plików ikon (png )
 * 1. Rozmiary S,M,L,XL
 * 2. Routing ikon w zależności od dostępu do skalowalnych ikon (SVG)
 *
 */
public class IconBundle extends ResourceBundle {

    /**
     * Ready-made bundle keys of the form resource_size.png. For example, CLOSE_M is cancel_m.png,
     * the same key getIcon builds for IconType.CLOSE at MEDIUM.
     */
    public final static String ACTION_M = "action_m.png";
    public final static String ACTION_S = "action_s.png";
    public final static String ADD_M = "add_m.png";
    public final static String ADD_S = "add_s.png";
    public final static String ADMIN_M = "admin_m.png";
    public final static String ADMIN_S = "admin_s.png";
    public final static String BOOKMARK_ADD_M = "bookmark_add_m.png";
    public final static String BOOKMARK_ADD_S = "bookmark_add_s.png";
    public final static String BOOKMARK_DELETE_M = "bookmark_delete_m.png";
    public final static String BOOKMARK_DELETE_S = "bookmark_delete_s.png";
    public final static String BOOKMARK_M = "bookmark_m.png";
    public final static String BOOKMARK_S = "bookmark_s.png";
    public final static String CASE_M = "case_m.png";
    public final static String CASE_S = "case_s.png";
    public final static String CLOSE_M = "cancel_m.png";
    public final static String CLOSE_S = "cancel_s.png";
    public final static String CURRENCY_M = "currency_m.png";
    public final static String CURRENCY_S = "currency_s.png";
    public final static String DELETE_M = "delete_m.png";
    public final static String DELETE_S = "delete_s.png";
    public final static String EDIT_M = "edit_m.png";
    public final static String EDIT_S = "edit_s.png";
    public final static String EXIT_M = "exit_m.png";
    public final static String EXIT_S = "exit_s.png";
    public final static String FILE_M = "file_m.png";
    public final static String FILE_S = "file_s.png";
    public final static String INSTITUTION_M = "institution_m.png";
    public final static String INSTITUTION_S = "institution_s.png";
    public final static String LOGIN_M = "login_m.png";
    public final static String LOGIN_S = "login_s.png";
    public final static String LOGOUT_M = "logout_m.png";
    public final static String LOGOUT_S = "logout_s.png";
    public final static String PERSON_M = "person_m.png";
    public final static String PERSON_S = "person_s.png";
    public final static String REMINDER_M = "reminder_m.png";
    public final static String REMINDER_S = "reminder_s.png";
    public final static String ROLE_L = "role_l.png";
    public final static String ROLE_M = "role_m.png";
    public final static String ROLE_S = "role_s.png";
    public final static String SAVE_M = "save_m.png";
    public final static String SAVE_S = "save_s.png";
    public final static String TIMETABLE_M = "timetable_m.png";
    public final static String TIMETABLE_S = "timetable_s.png";
    public final static String TYPE_M = "type_m.png";
    public final static String TYPE_S = "type_s.png";
    public final static String USER_M = "user_m.png";
    public final static String USER_S = "user_s.png";
    public final static String WORKER_M = "worker_m.png";
    public final static String WORKER_S = "worker_s.png";
    public final static String BOOK_M = "book_m.png";
    public final static String BOOK_S = "book_s.png";
    public final static String LOG_M = "log_m.png";
    public final static String LOG_S = "log_s.png";
    public final static String CLEAR_M = "clear_m.png";
    public final static String CLEAR_S = "clear_s.png";
    public final static String FILTER_S = "filter_s.png";
    public final static String RESET_S = "reset_s.png";

    // aplikacyjne
    public final static String APP_ICON = "app_icon.png";

    /**
     * Filled once by the static block and returned by getKeys. It lists every type-size file name
     * but not APP_ICON.
     */
    private final static Vector<String> keys = new Vector<>();

    /**
     * Hashtable methods are synchronized. Entries are keyed by file name alone, so once a key is
     * loaded, later calls return that same icon even if prefix changes afterwards.
     */
    private final static Hashtable<String, ImageIcon> cache = new Hashtable<>();

    // file extension PNG
    private static String extension = "png";

    /**
     * Prepended to each key before the resource lookup. Left empty, names resolve relative to this
     * class's package, eu/valvalin/r2/core/icon/.
     */
    private static String prefix = "";

    /**
     * This field is declared before the static block, so its null initializer runs first and the
     * block's assignment is kept. Swapping the order would reset bundle to null.
     */
    private static ResourceBundle bundle = null;

    static {
        // Looks up the bundle under this class's own name, which yields an IconBundle instance;
        // its handleGetObject then serves every getObject call below.
        bundle = ResourceBundle.getBundle("eu.valvalin.r2.core.icon.IconBundle");

        IconSize[] sizes = IconSize.values();
        for (IconType t : IconType.values()) {
            for (IconSize s : sizes) {
                // For example, EDIT with MEDIUM gives edit_m.png. The names use the extension in
                // effect when the class is initialized.
                keys.add(t.getResource()+"_"+s.getShortcut()+"."+extension);
            }
        }
    }

    public static String getExtension() {

        return extension;
    }

    /**
     * This instance method changes the static field for all callers. It affects keys built by
     * getIcon afterwards, but not the keys list, which is already built.
     */
    public void setExtension(String extension) {

        IconBundle.extension = extension;
    }

    public static String getPrefix() {

        return prefix;
    }

    public void setPrefix(String prefix) {

        IconBundle.prefix = prefix;
    }

    @Override
    protected Object handleGetObject(String key) {

        // ResourceBundle.getObject delegates here. A cache hit returns the same ImageIcon object
        // without loading the file again.
        ImageIcon cached = cache.get(key);

        if (cached == null) {

            // Class.getResource resolves a name without a leading slash against this class's
            // package, so the key picks a file stored next to IconBundle.
            cached = new ImageIcon(getClass().getResource(prefix + key));
            cache.put(key, cached);
        }

        return cached;
    }

    @Override
    public Enumeration<String> getKeys() {

        return keys.elements();
    }

    public static ImageIcon getIcon(IconType type, IconSize size) {

        ImageIcon icon = null;

        // The property is read on every call. Only the exact value svg selects scalable icons; any
        // other value goes straight to the PNG bundle.
        if(Main.getInstance().getProperties().getProperty("icons").equals("svg")) {

            // use the SVG icon if it exists, otherwise fall back to the PNG one
            StringBuilder sb = new StringBuilder();
            // This path is relative to Main's package, eu.valvalin.r2. FlatSVGIcon needs the
            // full classpath path without a leading "/", hence the prefix added below.
            sb.append("core/icon/svg/");
            sb.append(type.getResource()); // typ ikony
            sb.append(".svg");
            String resource = sb.toString();

            // Returns null when no SVG file exists for this type, which sends the call to the PNG
            // fallback below.
            URL url = Main.class.getResource(resource);

            if (url != null) {
                sb = new StringBuilder();
                sb.append("eu/valvalin/r2/").append(resource);
                // For EDIT at MEDIUM, this loads eu/valvalin/r2/core/icon/svg/edit.svg at scale
                // 0.04f. SVG icons are not cached, so each call creates a new one.
                icon = new FlatSVGIcon(sb.toString(), size.getScale());
            }
            else {

                // Uses the same type-size key that the non-SVG branch builds, for example
                // edit_m.png.
                icon = (ImageIcon)bundle.getObject(type.getResource() + "_" + size.getShortcut() + "." + extension);
            }
        }
        else {

            icon = (ImageIcon)bundle.getObject(type.getResource() + "_" + size.getShortcut() + "." + extension);
        }

        return icon;
    }

    public static ImageIcon getAppIcon() {
        // app_icon.png is not among the generated keys, but handleGetObject loads any key, so this
        // lookup still succeeds.
        return (ImageIcon)bundle.getObject(APP_ICON);
    }

    public static ImageIcon getSmallIcon(IconType type) {
        // Fixes the size for getIcon, so the icons property still decides between SVG and PNG here
        // too.
        return getIcon(type, IconSize.SMALL);
    }

    public static ImageIcon getMediumIcon(IconType type) {
        return getIcon(type, IconSize.MEDIUM);
    }

    public static ImageIcon getLargeIcon(IconType type) {
        return getIcon(type, IconSize.LARGE);
    }
}
