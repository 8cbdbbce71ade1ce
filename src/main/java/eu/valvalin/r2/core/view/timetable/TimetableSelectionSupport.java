/*
 * Sends timetable selection changes to registered listeners. Every event carries the source object
 * fixed at construction. fireSelectEvent wraps an interval and fireUnselectEvent builds an event
 * without one. Both go through fireTimetableSelectionEvent, which calls valueChanged on each
 * listener in turn on the calling thread.
 */
package eu.valvalin.r2.core.view.timetable;

import javax.swing.event.EventListenerList;

public class TimetableSelectionSupport {
	
	private Object source = null;
	public Object getSource() {
		return source;
	}

	public TimetableSelectionSupport(Object source) {
		super();
		this.source = source;
	}

	EventListenerList listenerList = new EventListenerList();
		
	public void addTimetableSelectionListener(TimetableSelectionListener listener) {
		listenerList.add(TimetableSelectionListener.class, listener);
	}
	
	public void removeTimetableSelectionListener(TimetableSelectionListener listener) {
		listenerList.remove(TimetableSelectionListener.class,listener);
	}
	
	public void fireSelectEvent(Interval interval) {
		TimetableSelectionEvent event = new TimetableSelectionEvent(source, interval);
		fireTimetableSelectionEvent(event);
	}
	
	public void fireUnselectEvent() {
		TimetableSelectionEvent event = new TimetableSelectionEvent(source);
		fireTimetableSelectionEvent(event);
	}
	
	public void fireTimetableSelectionEvent(TimetableSelectionEvent evt) {
		final Object[] listeners = listenerList.getListenerList();
		// EventListenerList holds flat pairs of listener class and listener, so the loop steps by
		// two and checks the class slot before casting the slot after it.
		for (int i=0; i<listeners.length; i+=2) {
			if (listeners[i] == TimetableSelectionListener.class) {
				((TimetableSelectionListener)listeners[i+1]).valueChanged(evt);
			}
		}
	}
}
