package eu.valvalin.r2.core.model;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders any objects by their <code>toString()</code> text in the alphabetical order of the
 * default locale, so a model can be compared with a plain string such as a stored setting. Null
 * comes first.
 */
public class BasicComparator implements Comparator<Object> {

    private final Collator collator = Collator.getInstance();

    @Override
    public int compare(Object o1, Object o2) {
        if (o1 == null || o2 == null) {
            return o1 == o2 ? 0 : (o1 == null ? -1 : 1);
        }
        String s1 = o1.toString(), s2 = o2.toString();
        return collator.compare(s1 == null ? "" : s1, s2 == null ? "" : s2);
    }
}
