package eu.valvalin.r2.core.view.timetable;

/**
 * Names the three layouts a timetable can show: a day, a week or a month.
 */
public enum TimetableViewType {
	
	DAY,
	WEEK,
	MONTH,
}
