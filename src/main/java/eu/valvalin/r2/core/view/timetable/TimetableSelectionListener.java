package eu.valvalin.r2.core.view.timetable;

import java.util.EventListener;

/**
 * 
 * Selection listener.
 * 
 */
public interface TimetableSelectionListener extends EventListener {
	/**
	 * Called when selection changed.
	 * 
	 * @param event event
	 */
	public void valueChanged(TimetableSelectionEvent event);
}
