/*
 * Decides whether a model appointment and an event have the same start and the same end, compared
 * to the minute. Optionally it also requires subject and title to match, ignoring case and
 * surrounding whitespace. The flag given at construction (false by default) is what the
 * two-argument match uses.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.core.model.Appointment;
import eu.valvalin.r2.core.model.Event;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.DateTimeFieldType;

public class AppointmentEventMatcher {

	private boolean matchSubjectAndTitle = false;

	/**
	 * Setting minuteOfHour as the lower limit ignores seconds and milliseconds, so 10:00:00 equals
	 * 10:00:59 but differs from 10:01:00.
	 */
	private static DateTimeComparator comparator = DateTimeComparator.getInstance(DateTimeFieldType.minuteOfHour());

	public AppointmentEventMatcher(boolean matchSubjectAndTitle) {
		this.matchSubjectAndTitle = matchSubjectAndTitle;
	}

	public AppointmentEventMatcher() {
		this(false);
	}

	public boolean match(Appointment appointment, Event event, boolean matchSubjectAndTitle) {
		if(appointment==null || event==null) {
			return false;
		}
		boolean match = (comparator.compare(new DateTime(appointment.getStartTime()), new DateTime(event.getFrom()))==0);
		// The end times must match as well, so an event sharing only the start minute does not
		// match.
		match = match && (comparator.compare(new DateTime(appointment.getEndTime()), new DateTime(event.getTo()))==0);
		if(matchSubjectAndTitle) {
			match = match && ((appointment.getSubject().trim().equalsIgnoreCase(event.getTitle().trim()))); 
		}
		return match;
	}

	public boolean match(Appointment appointment, Event event) {
		return match(appointment, event, matchSubjectAndTitle);
	}

}
