/*
 * Decides whether an Outlook task and an Action match. The task's due date and the action's date
 * must fall on the same day. When subject matching is on, the task subject must also equal the
 * action name after trimming, ignoring case. The constructor flag is the default for the
 * two-argument match.
 */
package eu.valvalin.r2.core.view;

import com.moyosoft.connector.ms.outlook.task.OutlookTask;

import eu.valvalin.r2.core.model.Action;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.DateTimeFieldType;

public class TaskActionMatcher {
    private boolean matchSubjectAndName = true;
    /**
     * Compares only from the day-of-month field upward, so the time of day is ignored.
     */
    private static DateTimeComparator comparator = DateTimeComparator.getInstance(DateTimeFieldType.dayOfMonth(),
            null);

    public TaskActionMatcher(boolean matchSubjectAndName) {
        this.matchSubjectAndName = matchSubjectAndName;
    }

    public TaskActionMatcher() {
        this(true);
    }

    public boolean match(OutlookTask task, Action action, boolean matchSubjectAndName) {
        if (task == null || action == null) {
            return false;
        }
        boolean match = (comparator.compare(new DateTime(task.getDueDate()), new DateTime(action.getDate())) == 0);

        if (matchSubjectAndName) {
            match = match && task.getSubject().trim().equalsIgnoreCase(action.getName().trim());
        }

        return match;
    }

    public boolean match(OutlookTask task, Action action) {
        return match(task, action, this.matchSubjectAndName);
    }
}
