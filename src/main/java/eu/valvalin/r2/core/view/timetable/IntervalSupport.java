package eu.valvalin.r2.core.view.timetable;

import java.util.Date;

import javax.swing.event.EventListenerList;

/**
 * This class represents the interval support concept.
 *
 */
public class IntervalSupport {

    // source
    private Object source = null;
    // event listener list
    EventListenerList listenerList = new EventListenerList();

    /**
     * Get source.
     *
     * @return The source.
     */
    public Object getSource() {
        return this.source;
    }

    /**
     * The interval support constructor.
     */
    public IntervalSupport(Object source) {
        // This source is stamped on every event fired through this object.
        this.source = source;
    }

    /**
     * Add event listener.
     *
     * @param l
     *            The listener to add.
     */
    public void addIntervalListener(IntervalListener l) {
        // EventListenerList does not check for duplicates, so a listener added twice receives each
        // event twice.
        this.listenerList.add(IntervalListener.class, l);
    }

    /**
     * Remove event listener.
     *
     * @param l
     *            The listener to remove.
     */
    public void removeIntervalListener(IntervalListener l) {
        // Removing a listener that was never added leaves the list unchanged.
        this.listenerList.remove(IntervalListener.class, l);
    }

    /**
     * Fire select event.
     *
     * @param i
     *            The selected interval.
     */
    public void fireSelectEvent(Interval i) {
        IntervalEvent e = new IntervalEvent(this.source, IntervalEvent.Type.SELECT, i);
        // Listeners run synchronously on the calling thread before this method returns.
        this.fireIntervalEvent(e);
    }

    /**
     * Fire unselect event.
     */
    public void fireUnselectEvent() {
        IntervalEvent e = new IntervalEvent(this.source, IntervalEvent.Type.UNSELECT);
        this.fireIntervalEvent(e);
    }

    /**
     * Fire update event.
     *
     * @param i
     *            The updated interval.
     */
    public void fireUpdateEvent(Interval i) {
        IntervalEvent e = new IntervalEvent(this.source, IntervalEvent.Type.UPDATE, i);
        this.fireIntervalEvent(e);
    }

    /**
     * Fire insert event.
     *
     * @param date
     *            The date of an interval to be inserted.
     */
    public void fireInsertEvent(Date date) {
        // There is no interval yet, so only the target date is passed.
        IntervalEvent e = new IntervalEvent(this.source, IntervalEvent.Type.INSERT, null, date);
        this.fireIntervalEvent(e);
    }

    /**
     * Fire mouse over event.
     *
     * @param i
     *            The interval.
     * @param x
     *            The X coordinate.
     * @param y
     *            The Y coordinate.
     */
    public void fireOverEvent(Interval i, int x, int y) {
        IntervalEvent e = new IntervalEvent(this.source, IntervalEvent.Type.OVER, i, x, y);
        this.fireIntervalEvent(e);
    }

    /**
     * Fire mouse out event.
     *
     * @param x
     *            The X coordinate.
     * @param y
     *            The Y coordinate.
     */
    public void fireOutEvent(int x, int y) {
        // There is no interval under the pointer, so the interval is null.
        IntervalEvent e = new IntervalEvent(this.source, IntervalEvent.Type.OUT, null, x, y);
        this.fireIntervalEvent(e);
    }

    /**
     * Fire event.
     *
     * @param e
     *            The event to be fired.
     */
    public void fireIntervalEvent(IntervalEvent e) {
        // guaranteed to return a non-null array
        Object[] listeners = this.listenerList.getListenerList();
        // process the listeners first to last, notifying those that are interested in this event
        for (int i = 0; i < listeners.length; i = i + 2) {
            // The array holds pairs of class and listener: even slots hold the class and odd slots
            // the listener, hence the step of 2. Listeners run in the order they were added.
            if (listeners[i] == IntervalListener.class) {
                ((IntervalListener) listeners[i + 1]).actionPerformed(e);
            }
        }
    }

}
