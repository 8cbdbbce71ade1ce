/*
 * Abstract base for one timetable layout. A subclass builds the header and body components, keeps
 * the events, and handles events being set, added or removed. repaint and setEnabled act on both
 * components, so a subclass constructor must assign header and body before either is called.
 */
package eu.valvalin.r2.core.view.timetable;

import eu.valvalin.r2.core.model.Event;

import java.awt.Dimension;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JToolTip;

public abstract class TimetableView {
	
	// Aktualna data jako wyznaczona przez jej aktualny widok 	
	protected Date date = new Date();
	
	protected List<Event> events = null;
	
	protected JComponent header = null;
	protected JComponent body = null;
	
	protected Timetable timetable = null;
	protected JToolTip toolTip = null;
	
	/**
	 * Implementations replace all shown events; the week view rebuilds its lanes from the list and
	 * repaints.
	 */
	public abstract void setEvents( List<Event> events );
	
	public List<Event> getEvents() {
		return events;
	}

	public JComponent getHeader() {
		return header;
	}

	public JComponent getBody() {
		return body;
	}

	public abstract Dimension getPreferredSize();
	
	public Timetable getTimetable() {
		return timetable;
	}
	
	public void repaint() {
		header.repaint();
		body.repaint();
	}

	public void setEnabled( boolean bEnabled) {
		header.setEnabled(bEnabled);
		body.setEnabled(bEnabled);
	}
	
	public TimetableView( Timetable timetable) {
		this.timetable = timetable;
	}

	public JToolTip getToolTip() {
		return toolTip;
	}

	public abstract void addEvent(Event event);

	public abstract void removeEvent(Event event);
}
