/*
 * Decides whether an Outlook appointment and an action fall on the same calendar day. It can also
 * require the appointment subject to equal the action name, ignoring case and surrounding
 * whitespace. The flag given at construction (true by default) is what the two-argument match
 * uses.
 */
package eu.valvalin.r2.core.view;

import com.moyosoft.connector.ms.outlook.appointment.OutlookAppointment;

import eu.valvalin.r2.core.model.Action;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.DateTimeFieldType;

public class AppointmentActionMatcher {

	private boolean matchSubjectAndName = true;

	/**
	 * Setting dayOfMonth as the lower limit compares only day and larger fields, so 09:00 and
	 * 17:30 on the same date compare as 0.
	 */
	private static DateTimeComparator comparator = DateTimeComparator.getInstance(DateTimeFieldType.dayOfMonth());

	public AppointmentActionMatcher(boolean matchSubjectAndName) {
		this.matchSubjectAndName = matchSubjectAndName;
	}

	public AppointmentActionMatcher() {
		this(true);
	}

	public boolean match(OutlookAppointment appointment, Action action, boolean matchSubjectAndName) {
		// A null on either side never matches.
		if(appointment==null || action==null) {
			return false;
		}
		boolean match = (comparator.compare(new DateTime(appointment.getStart()), new DateTime(action.getDate()))==0);
		if(matchSubjectAndName) {
			// The names match only after both are trimmed and compared case-insensitively, so "
			// Meeting" equals "meeting".
			match = match && ((appointment.getSubject().trim().equalsIgnoreCase(action.getName().trim()))); 
		}
		return match;
	}

	public boolean match(OutlookAppointment appointment, Action action) {
		return match(appointment, action, matchSubjectAndName);
	}

}
