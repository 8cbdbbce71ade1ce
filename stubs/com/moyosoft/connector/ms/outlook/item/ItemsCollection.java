// Stand-in for the Outlook COM bridge (no registry serves it): the item files of one folder, in
// name order. Files without a Type key hold the folder's default item type.
package com.moyosoft.connector.ms.outlook.item;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ItemsCollection {
    private static final Pattern COMPARE = Pattern.compile("\\[(\\w+)\\]\\s*(<=|>=|<>|=|<|>)\\s*'(.*)'");
    private static final Pattern LIKE = Pattern.compile("(?i)\"(?:urn:[^\"]*:)?(\\w+)\"\\s+LIKE\\s+'(.*)'");
    private static final Map<String, String> DASL = Map.of("givenName", "FirstName", "sn", "LastName", "o", "CompanyName");
    private final File dir;
    private final ItemType defaultType;

    public ItemsCollection(File dir, ItemType defaultType) { this.dir = dir; this.defaultType = defaultType; }

    /**
     * Items matching an Outlook restriction: terms [Field] op 'value' (op one of = <> < > <= >=;
     * dates given as MM/dd/yyyy hh:mm a or MM/dd/yyyy) or, after @SQL=, "urn:...:field" LIKE '%text%',
     * joined by AND and OR (AND binds first, no nesting). A null filter matches all items.
     * There are no recurring items here, so includeRecurrences changes nothing.
     */
    public ItemsIterator findItems(String filter, boolean includeRecurrences) {
        List<OutlookItem> found = new ArrayList<OutlookItem>();
        File[] files = dir.listFiles((d, name) -> name.endsWith(".properties"));
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                OutlookItem item = OutlookItem.load(f, defaultType);
                if (filter == null || matches(item, filter)) {
                    found.add(item);
                }
            }
        }
        return new ItemsIterator(found.iterator());
    }

    private static boolean matches(OutlookItem item, String filter) {
        String f = filter.trim();
        f = f.startsWith("@SQL=") ? f.substring(5) : f;
        for (String any : f.split("\\s+OR\\s+")) {
            boolean all = true;
            for (String term : any.split("\\s+AND\\s+")) {
                all &= term(item, term.replaceAll("^[\\s(]+|[\\s)]+$", ""));
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean term(OutlookItem item, String term) {
        Matcher m = LIKE.matcher(term);
        if (m.matches()) {
            String value = item.get(DASL.getOrDefault(m.group(1), m.group(1)));
            StringBuilder regex = new StringBuilder();
            for (char ch : m.group(2).replace("''", "'").toCharArray()) {
                regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
            }
            return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
        }
        m = COMPARE.matcher(term);
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported filter term: " + term);
        }
        String value = item.props.getProperty(m.group(1));
        if (value == null) {
            return false;
        }
        String other = m.group(3).replace("''", "'");
        Date a = storedDate(value), b = filterDate(other);
        int c = a != null && b != null ? a.compareTo(b) : value.compareToIgnoreCase(other);
        switch (m.group(2)) {
            case "=": return c == 0;
            case "<>": return c != 0;
            case "<": return c < 0;
            case ">": return c > 0;
            case "<=": return c <= 0;
            default: return c >= 0;
        }
    }

    private static Date storedDate(String value) {
        try {
            return OutlookItem.toDate(value);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static Date filterDate(String value) {
        for (String pattern : new String[] {"MM/dd/yyyy hh:mm a", "MM/dd/yyyy"}) {
            try {
                return new SimpleDateFormat(pattern).parse(value);
            } catch (ParseException ex) {
                // try the next pattern
            }
        }
        return storedDate(value);
    }
}
