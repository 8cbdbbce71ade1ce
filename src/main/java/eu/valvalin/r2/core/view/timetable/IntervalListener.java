/*
 * Receives interval events; the event's type tells which kind occurred.
 */
package eu.valvalin.r2.core.view.timetable;

import java.util.EventListener;

/**
 * Interval listener block.
 *
 */
public interface IntervalListener extends EventListener {

    public void actionPerformed(IntervalEvent e);

}
