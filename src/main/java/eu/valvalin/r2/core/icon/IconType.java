/*
 * Lists the icon kinds by the resource name each one carries. IconBundle builds both file names
 * from that name: it appends a size suffix and the extension for PNG, for example edit_s.png, and
 * appends .svg under core/icon/svg for the scalable version. The static block in IconBundle
 * creates a key for every constant at every IconSize, so adding a constant adds four PNG names to
 * the key list. Renaming a resource string requires renaming the matching files.
 */
package eu.valvalin.r2.core.icon;

/**
 * Słownik ikon; UWAGA, identyfikatory ikon używane są w kontekście nazwy pliku.
 * Są współdzielone zarówno przez ikony PNG oraz SVG.
 *
 *
 */
public enum IconType {

    NEW("new"),
    /**
     * ACTION uses the same resource as CHECKED, so both resolve to the same files, such as
     * checked_s.png. The key list in IconBundle therefore contains those names twice.
     */
    ACTION("checked"),
    ADD("add"),
    ADMIN("admin"),
    BOOKMARK("bookmark"),
    BOOKMARK_ADD("bookmark_add"),
    BOOKMARK_DEL("bookmark_delete"),
    CASE("case"),
    CLOSE("cancel"),
    CURRENCY("currency"),
    DEL("delete"),
    EDIT("edit"),
    EXIT("exit"),
    FILE("file"),
    INSTITUTION("institution"),
    INSTITUTION_TYPE("institution_type"),
    LOGIN("login"),
    LOGOUT("logout"),
    PERSON("person"),
    REMINDER("reminder"),
    ROLE("role"),
    SAVE("save"),
    TIMETABLE("timetable"),
    TYPE("type"),
    USER("user"),
    EMPLOYEE("employee"),
    BOOK("book"),
    LOG("log"),
    CLEAR("clear"),
    COUNTRY("country"),
    PROVINCE("province"),
    REFRESH("refresh"),
    FIND("find"),
    ERASE("erase"),
    COMPANY("company"),
    PERSONAL("personal"),
    OTHER("other"),
    SETTINGS("settings"),
    DICTIONARIES("dictionaries"),
    FORMAT("format"),
    CONNECTION("connection"),
    EXPANDED("expanded"),
    COLLAPSED("collapsed"),
    FROM_OFFICE("from_office"),
    REMOVE("remove"),
    SELECT("select"),
    IMPORTANT("important"),
    CHECKED("checked"),
    UNCHECKED("unchecked"),
    IN("in"),
    OUT("out"),
    VIEW("view"),
    DOC("doc"),
    TEMPLATE("template"),
    WARNING("warning"),
    TRACK("track"),
    ALARM("alarm"),
    STOP("stop"),
    PASSWD("passwd"),
    PREV("prev"),
    NEXT("next"),
    DEFAULTS("defaults"),
    PRINT("print"),
    REPORT("report"),
    CLAIM("claim"),
    DOCUMENTS("documents"),
    INFO("info"),
    HELP("help"),
    DB("db"),
    START("start"),
    BREAK("break"),
    R2("r2"),
    FILTER("filter"),
    IMAGE("image"),
    SCANNER("scanner"),
    PDF("pdf"),
    OUTLOOK("outlook"),
    MAIL("mail"),
    ATTACHMENT("attachment"),
    RESET("reset");

    private String resource = null;

    public String getResource() {

        return resource;
    }

    IconType(String resource) {

        this.resource = resource;
    }
}
