package eu.valvalin.r2.core.model;

import java.util.Comparator;

/**
 * Orders events by start, then by end.
 */
public class EventComparator implements Comparator<Event> {

    @Override
    public int compare(Event e1, Event e2) {
        int result = e1.getFrom().compareTo(e2.getFrom());
        return result != 0 ? result : e1.getTo().compareTo(e2.getTo());
    }
}
