package eu.valvalin.r2.core.view.timetable;

import eu.valvalin.r2.core.model.Event;

import java.awt.Graphics;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A class representing events in one day.
 *
 */
public class Timeline {

    // events
    private Vector<Interval> intervals = new Vector<Interval>();
    // parent
    private Timetable timetable = null;
    // date
    private Date date = null;
    // X, Y and size
    private int x = 0;
    private int y = 0;
    private int width = 0;
    private int height = 0;

    /**
     * Get timetable.
     *
     * @return The timetable.
     */
    public Timetable getTimetable() {
        return this.timetable;
    }

    /**
     * Get date.
     *
     * @return The date.
     */
    public Date getDate() {
        return this.date;
    }

    /**
     * Get X.
     *
     * @return The X value.
     */
    public int getX() {
        return this.x;
    }

    /**
     * Set X.
     *
     * @param x
     *            The X value to be set.
     */
    public void setX(int x) {
        this.x = x;
    }

    /**
     * Get Y.
     *
     * @return The Y value.
     */
    public int getY() {
        return this.y;
    }

    /**
     * Set Y.
     *
     * @param y
     *            The Y value to be set.
     */
    public void setY(int y) {
        this.y = y;
    }

    /**
     * Get width.
     *
     * @return The width value.
     */
    public int getWidth() {
        return this.width;
    }

    /**
     * Set width.
     *
     * @param width
     *            The width value to be set.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Get height.
     *
     * @return The height value.
     */
    public int getHeight() {
        return this.height;
    }

    /**
     * Set height.
     *
     * @param height
     *            The height value to be set.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * The timeline constructor.
     */
    public Timeline(Timetable timetable, Date date) {
        // The constructor keeps the parent timetable and the day of this timeline.
        this.timetable = timetable;
        // truncate date
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The date is truncated to local midnight, because Interval.paint measures event times in
        // minutes from this moment.
        this.date = cal.getTime();
    }

    /**
     * Set X, Y and size of the timeline.
     *
     * @param x
     *            The X value to be set.
     * @param y
     *            The Y value to be set.
     * @param width
     *            The width to be set.
     * @param height
     *            The height to be set.
     */
    public void setBounds(int x, int y, int width, int height) {
        // Interval.paint and both containsXY methods read these bounds, so they must be set before
        // painting or hit-testing.
        this.setX(x);
        this.setY(y);
        this.setWidth(width);
        this.setHeight(height);
    }

    /**
     * Add time table event.
     *
     * @param e
     *            The event to be added.
     */
    public void addEvent(Event e) {
        // No collision or duplicate check is done here, so the same event can be added twice.
        this.intervals.add(new Interval(this, e));
    }

    /**
     * Get timetable event.
     *
     * @param e
     *            The event.
     * @return The timetable event (interval).
     */
    public Interval getIntervalByEvent(Event e) {
        boolean found = false;
        Interval i = null;
        Enumeration<Interval> e1 = this.intervals.elements();
        while (!found && e1.hasMoreElements()) {
            i = e1.nextElement();
            // Events are matched with equals, and the first match in insertion order is returned.
            found = i.getEvent().equals(e);
        }
        if (found) {
            return i;
        }
        return null;
    }

    /**
     * Check if given X and Y coordinates are inside this timeline.
     *
     * @return true if coordinate inside event, otherwise false.
     */
    public boolean containsXY(int x, int y) {
        return (x >= this.getX()) && (x <= (this.getX() + this.getWidth() - 1)) && (y >= this.getY())
                && (y <= (this.getY() + this.getHeight() - 1));
    }

    /**
     * Get timetable event.
     *
     * @param x
     *            The X coordinate.
     * @param y
     *            The Y coordinate.
     * @return The timetable interval.
     */
    public Interval getIntervalByXY(int x, int y) {
        // Points outside the timeline are rejected before any interval is scanned.
        if (this.containsXY(x, y)) {
            boolean found = false;
            Interval i = null;
            Enumeration<Interval> e = this.intervals.elements();
            while (!found && e.hasMoreElements()) {
                i = e.nextElement();
                // With overlapping intervals, the one added earliest that contains the point wins.
                found = i.containsXY(x, y);
            }
            if (found) {
                return i;
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Check if timetable contains given event.
     *
     * @param e
     *            The event to be checked.
     * @return true if timetable contains event, otherwise false.
     */
    public boolean contains(Event e) {
        return this.getIntervalByEvent(e) != null;
    }

    /**
     * Remove timetable event.
     *
     * @param e
     *            The event to be removed.
     */
    public void removeEvent(Event e) {
        // If the event is absent, null is passed and Vector.remove leaves the list unchanged.
        this.intervals.remove(this.getIntervalByEvent(e));
    }

    /**
     * Check if there are collincations when adding given event.
     *
     * @return true of there are collincations, otherwise false.
     */
    public boolean inCollision(Event e1) {
        boolean collision = false;
        Interval i = null;
        Enumeration<Interval> e = this.intervals.elements();
        // The loop stops at the first collision and uses the half-open overlap test of Interval.
        while (!collision && e.hasMoreElements()) {
            i = e.nextElement();
            collision = i.inCollision(e1);
        }
        return collision;
    }

    /**
     * Get number of events.
     *
     * @return The number of events in this timeline.
     */
    public int size() {
        return this.intervals.size();
    }

    /**
     * Rasterize all intervals.
     *
     * @param g
     *            The graphics object.
     */
    public void paint(Graphics g) {
        // Painting follows insertion order, so later intervals cover earlier ones. Each paint also
        // updates the top and bottom used for hit-testing.
        for (Interval i : this.intervals) {
            i.paint(g);
        }
    }
}
