package eu.valvalin.r2.core.model;

import java.util.Comparator;

/**
 * Orders reminders by the date of the action or event they remind of.
 */
public class ReminderComparator implements Comparator<Reminder> {

    @Override
    public int compare(Reminder r1, Reminder r2) {
        return r1.getEventDate().compareTo(r2.getEventDate());
    }
}
