package eu.valvalin.r2.core.view.timetable;

import java.util.EventObject;

/**
 * 
 * Selection event.
 * 
 */
public class TimetableSelectionEvent extends EventObject {
	/**
	 * Interval.
	 */
	private Interval interval = null;

	/**
	 * Gets interval.
	 * 
	 * @return interval
	 */
	public Interval getInterval() {
		return interval;
	}

	/**
	 * Constructor.
	 * 
	 * @param source
	 */
	public TimetableSelectionEvent(Object source) {
		// Interval stays null with this constructor, so listeners must handle a null
		// getInterval().
		super(source);
	}

	/**
	 * Constructor.
	 * 
	 * @param source source
	 * @param interval interval
	 */
	public TimetableSelectionEvent(Object source, Interval interval) {
		super(source);

		this.interval = interval;
	}
}
