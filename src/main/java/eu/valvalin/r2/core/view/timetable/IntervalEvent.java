package eu.valvalin.r2.core.view.timetable;

import java.util.Date;
import java.util.EventObject;

/**
 * A class representing interval event.
 *
 */
public class IntervalEvent extends EventObject {

    // event type
    public static enum Type {
        /**
         * SELECT and UPDATE carry an interval. INSERT carries a date and a null interval. OVER and
         * OUT carry coordinates, and OUT has a null interval. UNSELECT carries only the source.
         */
        SELECT, UNSELECT, UPDATE, INSERT, OVER, OUT
    }

    // interval
    private Interval interval = null;
    // type
    private Type type = null;
    // date
    private Date date = null;
    // coordinated
    private int x = 0;
    /**
     * X and Y stay 0 unless the coordinate constructor is used. The date stays null unless the
     * Date constructor is used.
     */
    private int y = 0;

    /**
     * Get interval.
     *
     * @return The interval.
     */
    public Interval getInterval() {
        return this.interval;
    }

    /**
     * Get event type.
     *
     * @return The event type.
     */
    public Type getType() {
        return this.type;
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
     * Gurb X coordinate.
     *
     * @return The X coordinate.
     */
    public int getX() {
        return this.x;
    }

    /**
     * Gurb Y coordinate.
     *
     * @return The Y coordinate.
     */
    public int getY() {
        return this.y;
    }

    /**
     * The interval event constructor.
     */
    public IntervalEvent(Object source) {
        // The source must not be null, because EventObject throws IllegalArgumentException for a
        // null source.
        super(source);
    }

    /**
     * The interval event constructor.
     */
    public IntervalEvent(Object source, Type type) {
        this(source);
        this.type = type;
    }

    /**
     * The interval event constructor.
     */
    public IntervalEvent(Object source, Type type, Interval i) {
        this(source, type);
        this.interval = i;
    }

    /**
     * The interval event constructor.
     */
    public IntervalEvent(Object source, Type type, Interval i, int x, int y) {
        this(source, type);
        this.interval = i;
        this.x = x;
        this.y = y;
    }

    /**
     * The interval event constructor.
     */
    public IntervalEvent(Object source, Type type, Interval i, Date date) {
        this(source, type, i);
        this.date = date;
    }
}
