package eu.valvalin.r2.core.view.timetable;

import eu.valvalin.r2.core.model.Event;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Calendar;

import javax.swing.UIManager;

/**
 * A class representing an intervl on the timetable.
 *
 */
public class Interval {

    // timetable event
    private Event event = null;
    // parent
    private Timeline timeline = null;
    // vertical bounds relative to the timeline
    private int top = 0;
    /**
     * Top and bottom are set only by paint, so containsXY uses the last painted values. Before the
     * first paint both are 0 and no y matches.
     */
    private int bottom = 0;

    /**
     * Get timetable event.
     *
     * @return The timetable event.
     */
    public Event getEvent() {
        return this.event;
    }

    /**
     * Get timeline.
     *
     * @return The timeline.
     */
    public Timeline getTimeline() {
        return this.timeline;
    }

    /**
     * The interval constructor.
     */
    public Interval(Timeline timeline, Event event) {
        this.timeline = timeline;
        this.event = event;
    }

    /**
     * Check if this interval collincates with another interval.
     *
     * @return true if collincates, otherwise false.
     */
    public boolean inCollision(Event e) {
        // Overlap is half-open, so intervals that only touch do not collide. For example,
        // 9:00-10:00 and 10:00-11:00 give false.
        return (this.event.getFrom().getTime() < e.getTo().getTime())
                && (e.getFrom().getTime() < this.event.getTo().getTime());
    }

    /**
     * Check if given X and Y coordinates are inside this interval.
     *
     * @return true if coordinate inside event, otherwise false.
     */
    public boolean containsXY(int x, int y) {
        // Y is compared with top and bottom without adding the timeline's Y, so it is taken as
        // relative to the timeline.
        return (x >= this.getTimeline().getX()) && (x <= (this.getTimeline().getX() + this.getTimeline().getWidth() - 1))
                && (y >= this.top) && (y <= (this.bottom - 1));
    }

    /**
     * Rasterize interval onto the given graphics object.
     *
     * @param g
     *            The graphics object.
     */
    public void paint(Graphics g) {
        // calculate top and size in pixels
        Calendar cal = Calendar.getInstance();
        cal.setTime(this.timeline.getDate());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Minutes from midnight of the timeline's day. An event that starts the day before gives a
        // negative value.
        int difference = (int) ((this.event.getFrom().getTime() - cal.getTime().getTime()) / 60 / 1000);
        // One extra pixel is added for each started hour. For example, 09:30 is 570 minutes,
        // ceil(570 / 60) = 10, so top = 580.
        this.top = difference + (int) Math.ceil(difference / 60.0f);
        difference = (int) ((this.event.getTo().getTime() - cal.getTime().getTime()) / 60 / 1000);
        this.bottom = difference + (int) Math.ceil(difference / 60.0f);

        // set pen color and rasterize rectangle
        g.setColor(this.timeline.getTimetable().getForeground());
        // drawRect covers width + 1 by height + 1 pixels, so the outline spans exactly from top to
        // bottom - 1.
        g.drawRect(this.timeline.getX(), this.timeline.getY() + this.top, this.timeline.getWidth() - 1, this.bottom - this.top - 1);

        // set background color
        if (this.event.equals(this.timeline.getTimetable().getSelectedEvent())) {
            // selected
            g.setColor(UIManager.getColor("Table.selectionBackground"));
        } else if (this.event.getEmployee() != null) {
            // attached
            if (this.event.getType().equals("MEETING")) {
                // The type must not be null for attached events, because equals is called on it.
                g.setColor(Event.MEETING_COLOR);
            } else if (this.event.getType().equals("TRIAL")) {
                g.setColor(Event.TRIAL_COLOR);
            } else if (this.event.getType().equals("OTHER")) {
                g.setColor(Event.OTHER_COLOR);
            } else {
                // An attached event of any other type is filled with the timetable background.
                g.setColor(this.timeline.getTimetable().getBackground());
            }
        } else {
            // not yet attached
            g.setColor(Event.UNATTACHED_COLOR);
        }

        // set pen color
        Color fc = this.timeline.getTimetable().getForegroundColor(g.getColor());
        // rasterize rectangle
        g.fillRect(this.timeline.getX() + 1, this.timeline.getY() + this.top + 1, this.timeline.getWidth() - 2,
                this.bottom - this.top - 2);
        // set pen color
        g.setColor(fc);
        // print event
        this.drawText(g, this.event.getTitle(), 1);
    }

    /**
     * Draw event text on a given line.
     *
     * @param g
     *            The graphics object.
     * @param text
     *            The text.
     * @param line
     *            The line.
     */
    public void drawText(Graphics g, String text, int line) {

        // get font metrics
        FontMetrics metrics = g.getFontMetrics();
        // print if event text fits inside
        if (Math.max(0, this.top) + line * metrics.getHeight() < this.bottom - 1) {
            // This runs only when the text baseline lies above bottom - 1. The text starts 2
            // pixels in, so it clears the border.
            int position = this.timeline.getX() + 2;
            int i = 0;
            // rasterize event text
            while ((i < text.length())
                    && (position + metrics.charWidth(text.charAt(i)) < this.timeline.getX() + this.timeline.getWidth())) {
                // Characters are drawn one at a time so the loop can stop at the first one that
                // would cross the right edge. Negative tops are clamped to 0.
                g.drawString(String.valueOf(text.charAt(i)), position, Math.max(0, this.top) + line * metrics.getHeight());
                position += metrics.charWidth(text.charAt(i));
                i++;
            }
        }
    }
}
