/*
 * Draws one week of a timetable as seven day columns, each split into side-by-side lanes (Timeline
 * objects). Events that a lane reports as colliding go to separate lanes. setEvents rebuilds the
 * lanes, while addEvent and removeEvent change them in place; all three then repaint. The header
 * paints the date range, week number and day captions. The body paints the hour grid, sets each
 * lane's bounds and asks it to paint. Mouse handlers on the body map a pixel back to a column and
 * lane using those bounds, then report select, unselect, update, insert, hover and leave events to
 * the owning timetable.
 */
package eu.valvalin.r2.core.view.timetable;

import eu.valvalin.r2.core.model.Event;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JToolTip;

public class TimetableWeekView extends TimetableView {

	/**
	 * One lane list per column, indexed 0 to 6 as used with Timetable.getDayByNumber. A list is
	 * cleared only in setEvents, which adds a lane back at once, so each list holds at least one
	 * lane and body painting can divide by its size.
	 */
	List<Timeline>[] days = null;

	@SuppressWarnings("unchecked")
	TimetableWeekView(Timetable timetable) {
		
		super(timetable);

		toolTip = new JToolTip();
		
		days = new List[] {
				new ArrayList<Timeline>(),
				new ArrayList<Timeline>(),
				new ArrayList<Timeline>(),
				new ArrayList<Timeline>(),
				new ArrayList<Timeline>(),
				new ArrayList<Timeline>(),
				new ArrayList<Timeline>(),				
		};
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(timetable.getDate());
		
		// Setting DAY_OF_WEEK moves cal within the week of the timetable date and keeps its time
		// of day; each column starts with one empty lane for that day.
		for(int i=0; i<7; ++i) {
			
			cal.set(Calendar.DAY_OF_WEEK, Timetable.getDayByNumber(i));
			days[i].add(new Timeline(timetable, cal.getTime()));
		}
		
		
		header = new JComponent() {
			
			public void paintComponent( Graphics g) {
				
				super.paintComponent(g);
				
				g.setColor(TimetableWeekView.this.timetable.getBackground());
				g.fillRect(0, 0, getSize().width, getSize().height);
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(getTimetable().getDate());
				
				// The column formula is shared by header, body and mouse handlers so that
				// everything lines up. At the preferred width 569, dayWidth = (569-79)/7 = 70 and
				// frame.x = 569-10-490 = 69.
				final int dayWidth = (getSize().width - 79 ) / 7;
				final int fontHeight = g.getFontMetrics().getHeight();
				
				// The frame is one font line plus 2 pixels tall and ends on the header's bottom
				// row. Its width covers seven columns plus their 1-pixel separators and border.
				final Rectangle frame = new Rectangle(getSize().width - 10 - 7 * dayWidth, getSize().height - fontHeight - 3, 7 * dayWidth + 9, fontHeight + 2);
				
				final Calendar todayCalendar = Calendar.getInstance();
				final Calendar selectedCalendar = Calendar.getInstance();
				selectedCalendar.setTime(TimetableWeekView.this.timetable.getDate());
				
				g.setColor(TimetableWeekView.this.timetable.getForeground());
				Font headerFont = new Font( TimetableWeekView.this.timetable.getFont().getFamily(), Font.BOLD, 14);  
	            g.setFont(headerFont);
	            
	            // firstDay and lastDay bracket the week from Monday 00:00:00.000 to Sunday
	            // 23:59:59.999; the highlight tests below compare against them.
	            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
	            cal.set(Calendar.HOUR_OF_DAY, 0);
	            cal.set(Calendar.MINUTE, 0);
	            cal.set(Calendar.SECOND, 0);
	            cal.set(Calendar.MILLISECOND, 0);
	            Date firstDay = cal.getTime();
	            
	            int monday = cal.get(Calendar.DAY_OF_MONTH);
	            int mondayMonth = cal.get(Calendar.MONTH);
	            cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
	            cal.set(Calendar.HOUR_OF_DAY, 23);
	            cal.set(Calendar.MINUTE, 59);
	            cal.set(Calendar.SECOND, 59);
	            cal.set(Calendar.MILLISECOND, 999);
	            Date lastDay = cal.getTime();
	            
	            int sunday = cal.get(Calendar.DAY_OF_MONTH);
	            int sundayMonth = cal.get(Calendar.MONTH);
	            
	            
	            String monthString = null;
	            
	            // A week within one month names the month once, otherwise both months are named.
	            // The year and week number are read while cal holds the Sunday.
	            if ( mondayMonth == sundayMonth) {
	            	monthString = String.format("%1$02d - %2$02d %3$s %4$04d", monday, sunday, Timetable.MONTHS[mondayMonth], cal.get(Calendar.YEAR) );
	            } else {
	            	monthString = String.format("%1$02d %2$s - %3$02d %4$s %5$04d", monday, Timetable.MONTHS[mondayMonth], sunday, Timetable.MONTHS[sundayMonth], cal.get(Calendar.YEAR) );
	            }
	            g.drawString( monthString, frame.x, g.getFontMetrics().getHeight() + 4);
	            
	            String weekString = String.format("%1$s: %2$02d", "Tydzień kalendarzowy", cal.get(Calendar.WEEK_OF_YEAR));
	            g.drawString( weekString, frame.x + frame.width - g.getFontMetrics().stringWidth(weekString), g.getFontMetrics().getHeight() + 4);
	            
	            g.setColor(TimetableWeekView.this.timetable.getGridColor());					
	            g.drawRect( frame.x, frame.y, frame.width, frame.height);			
				g.setColor(TimetableWeekView.this.timetable.getHeaderColor());
				// Only the lower part of the frame is filled, which leaves the top half-line free
				// for the today and selected colour bands.
				g.fillRect(frame.x +2, frame.y + 1 + fontHeight/2 , frame.width - 2, frame.height -2 - fontHeight/2);
				
				g.setColor(TimetableWeekView.this.timetable.getGridColor());					
	            g.drawLine(frame.x + 1, frame.y + 1, frame.x + 1, frame.y + frame.height);
	            
	            g.drawLine(0, frame.y + frame.height - 1, frame.x + frame.width, frame.y + frame.height - 1);
	            g.drawLine(0, frame.y + frame.height, frame.x + frame.width, frame.y + frame.height);
	            
	            // Today gets its two bands only when it lies inside the shown week and is not on
	            // the selected weekday. The selected day is painted afterwards.
	            if ( todayCalendar.get(Calendar.DAY_OF_WEEK) != selectedCalendar.get(Calendar.DAY_OF_WEEK) && 
	            	 todayCalendar.getTime().getTime() >= firstDay.getTime() && 
	            	 todayCalendar.getTime().getTime() <= lastDay.getTime() ) {

	            	// A column's left edge is frame.x + 1 + (dayWidth + 1) * column. With dayWidth
	            	// 70 and frame.x 69, column 2 starts at 69+1+142 = 212.
	            	int position = (frame.x  + 1  + ( 1 + dayWidth) * Timetable.getNumberByDay(todayCalendar.get(Calendar.DAY_OF_WEEK)));
	            	int tmp = (fontHeight/2);
	            	
	            	g.setColor( TimetableWeekView.this.getTimetable().getCurrentColor());
	            	g.fillRect( position, frame.y + 1, dayWidth + 1, tmp);

	            	g.setColor( TimetableWeekView.this.getTimetable().getCurrentHeaderColor());
	            	g.fillRect( position, frame.y + 1 + tmp, dayWidth + 1, tmp);
	            }
	            
	            if ( selectedCalendar.getTime().getTime() >= firstDay.getTime() && 
	            	 selectedCalendar.getTime().getTime() <= lastDay.getTime() ) {
	            	
	            	int position = (frame.x  + 1  + ( 1 + dayWidth) * Timetable.getNumberByDay(selectedCalendar.get(Calendar.DAY_OF_WEEK)));
	            	int tmp = (fontHeight/2);
	            	
	            	g.setColor(TimetableWeekView.this.getTimetable().getSelectedColor());
	            	g.fillRect( position, frame.y + 1, dayWidth + 1, tmp);
	            	
	            	g.setColor( TimetableWeekView.this.getTimetable().getSelectedHeaderColor());
	            	g.fillRect( position, frame.y + 1 + tmp, dayWidth + 1, tmp);
	            }
	            
	            // cal steps through the week again only to read the month and day for each
	            // caption, which is centred in its column.
	            for ( int i = 0; i < 7; ++i) {
	                cal.set(Calendar.DAY_OF_WEEK, Timetable.getDayByNumber(i));
 
	            	int position = frame.x + 1 + ( 1 + dayWidth) * i;
	            	
		            g.setColor(TimetableWeekView.this.timetable.getGridColor());					
		            g.drawLine(position, frame.y, position, frame.y + frame.height);

	            	g.setFont(TimetableWeekView.this.timetable.getFont());
					g.setColor(TimetableWeekView.this.timetable.getForeground());
					
					String caption = String.format("%1$s %2$s %3$02d", Timetable.DAYS_SHORT[i], Timetable.MONTHS_SHORT[cal.get(Calendar.MONTH)], cal.get(Calendar.DAY_OF_MONTH));
					g.drawString( caption,
								  position + ( dayWidth - g.getFontMetrics().stringWidth(caption))/2 ,
								  frame.y + frame.height - 4 );
	            }
			}
			
			public Dimension getPreferredSize() {
				return new Dimension(0, 50 );
			}			
		};
		
		header.setDoubleBuffered(true);
		
		body = new JComponent() {
			
			public void paintComponent( Graphics g) {

				final Graphics2D g2 = (Graphics2D)g;				
				final Stroke defaultStroke = g2.getStroke();
				
				final float[] dash1 = {10f};
				final BasicStroke dashedStroke = new BasicStroke( 1.0f,
																  BasicStroke.CAP_BUTT, 
					                                              BasicStroke.JOIN_MITER,
					                                              10.0f,
					                                              dash1,
					                                              0.0f );
				
				super.paintComponent(g);
				
				g.setColor(TimetableWeekView.this.timetable.getBackground());
				g.fillRect(0, 0, getSize().width, getSize().height);

				Calendar cal = Calendar.getInstance();
				cal.setTime(getTimetable().getDate());

	            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
	            cal.set(Calendar.HOUR_OF_DAY, 0);
	            cal.set(Calendar.MINUTE, 0);
	            cal.set(Calendar.SECOND, 0);
	            cal.set(Calendar.MILLISECOND, 0);
	            Date firstDay = cal.getTime();
	            cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
	            cal.set(Calendar.HOUR_OF_DAY, 23);
	            cal.set(Calendar.MINUTE, 59);
	            cal.set(Calendar.SECOND, 59);
	            cal.set(Calendar.MILLISECOND, 999);
	            Date lastDay = cal.getTime();
	            
				// The body uses the same column geometry as the header, so columns sit under their
				// captions. A frame.y of -1 puts the top border just outside the visible area.
				final int dayWidth = (getSize().width - 79 ) / 7;
				
				final Rectangle frame = new Rectangle(getSize().width - 10 - 7 * dayWidth, -1, 7 * dayWidth + 9, getSize().height);
								
	            g.setColor(TimetableWeekView.this.timetable.getGridColor());					
	            g.drawRect( frame.x, frame.y, frame.width, frame.height);			
	            g.drawLine(frame.x + 1, frame.y, frame.x + 1, frame.height);
				
	            // -------------------------------------------------
				// Wyróżnienie dnia aktualnego z danego dia grida
	            final Calendar todayCalendar = Calendar.getInstance();
				final Calendar selectedCalendar = Calendar.getInstance();
				selectedCalendar.setTime(TimetableWeekView.this.timetable.getDate());

				if ( todayCalendar.get(Calendar.DAY_OF_WEEK ) != selectedCalendar.get(Calendar.DAY_OF_WEEK ) && 
					 todayCalendar.getTime().getTime() >= firstDay.getTime() && 
					 todayCalendar.getTime().getTime() <= lastDay.getTime() ) {
				
					int position = frame.x + 1 + (1 +dayWidth) * Timetable.getNumberByDay(todayCalendar.get(Calendar.DAY_OF_WEEK));
					
					g.setColor(TimetableWeekView.this.getTimetable().getCurrentColor());
					g.fillRect( position, frame.y, dayWidth + 1, frame.height);
				}
	          
				// -------------------------------------------------
				// Wyróżnienie dnia zaznaczonego z danego dia grida
				if ( selectedCalendar.getTime().getTime() >= firstDay.getTime() && 
				  	 selectedCalendar.getTime().getTime() <= lastDay.getTime() ) {
				
					int position = frame.x + 1 + (1 +dayWidth) * Timetable.getNumberByDay(selectedCalendar.get(Calendar.DAY_OF_WEEK));
					
					g.setColor( TimetableWeekView.this.getTimetable().getSelectedColor());
					g.fillRect( position, frame.y, dayWidth + 1, frame.height);
				}
				
	            // Each hour is 61 pixels tall: 60 for the minutes plus a grid line. That gives the
	            // body a height of 24*61 = 1464. The dashed line at +31 marks the half hour, and
	            // the hour label is right-aligned in the left margin.
	            for ( int i = 0; i < 24; i++) {
					g.setColor(TimetableWeekView.this.timetable.getGridColor());
					int position = frame.y  + i * 61;
					
		            g.drawLine(0, position, frame.x + frame.width, position);
		            
		            g2.setStroke(dashedStroke);
		            
		            g.drawLine(frame.x, position + 31, frame.x + frame.width, position + 31);
		            
		            g2.setStroke(defaultStroke);
					
		            g.setColor(TimetableWeekView.this.timetable.getForeground());
		            
					String caption = String.format( "%1$02d:00", i);
	                g.drawString( caption, frame.x - g.getFontMetrics().stringWidth(caption) - 2, position + g.getFontMetrics().getHeight());
	            }
	            
	            for ( int i = 0; i < 7; ++i) {
	            	int position = frame.x + 1 + ( 1 + dayWidth) * i;
	            	
		            g.setColor(TimetableWeekView.this.timetable.getGridColor());					
		            g.drawLine(position, frame.y, position, frame.y + frame.height);
	            }
	            
	            // Lanes share their column's width. One pixel per lane goes to separators, the
	            // rest is split evenly, and the remainder goes one pixel each to the first lanes.
	            // For dayWidth 70 and 4 lanes: space = 65, def = 16, rest = 1. Lane 0 is then 17
	            // wide at dayLeft+1, and lane 1 is 16 wide at dayLeft+19.
	            for ( int i = 0; i < 7; ++i) {
	            	
	            	final int dayLeft = frame.x + 2 + (1 +dayWidth) * i;
	            	
	            	final int count = days[i].size(); 
	            	final int space = (dayWidth - 1 - count);
	            	final int def = space / count;
	            	final int rest = space % count;
	            	int adjustment = rest; 

	            	for ( int j = 0; j < days[i].size(); ++j) {
	            		
	            		final Timeline timeline = days[i].get(j);
	            		
		            	// adjustment counts down from rest, so only the first rest lanes get the
		            	// extra pixel; Math.min(rest, j) shifts each later lane right by the extra
		            	// pixels before it.
		            	final int lineWidth = (def + Math.max(Math.min( 1, adjustment--), 0));
	            		final int lineLeft = dayLeft + 1 + j * ( 1 + def) + Math.min( rest, j); 

	            		// The bounds are kept on the lane so the mouse handlers can hit-test with
	            		// containsXY and getIntervalByXY after painting.
	            		timeline.setX(lineLeft);
	            		timeline.setY(frame.y + 1);

	            		timeline.setWidth(lineWidth);
	            		timeline.setHeight(frame.height - 1);

	            		timeline.paint(g);
	            	}
	            }
			}
			
			public Dimension getPreferredSize() {
				return new Dimension(0, 24 * 61 );
			}
		};

		body.setDoubleBuffered(true);
		body.addMouseListener( new MouseAdapter() {
			
			public void mouseReleased( MouseEvent e) {
				
				JComponent source = (JComponent)e.getSource();
				// header here is the left edge of the first column (71 at width 569). Clicks in
				// the hour-label margin are ignored.
				final int dayWidth = (source.getSize().width - 79) / 7;
				final int header = source.getSize().width - 7 * (dayWidth + 1) - 1;
				
				if ( e.getX() < header) return;
				
				// The column is the offset divided by the column pitch, capped at 6 so the right
				// border still maps to the last column. x=300 at width 569 gives (300-71)/71 = 3.
				int day = Math.min((e.getX() - header ) / (dayWidth + 1), 6); 
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(TimetableWeekView.this.timetable.getDate());
				// The clicked day becomes the timetable date before any event handling, so each
				// click in a column also selects that day.
				cal.set(Calendar.DAY_OF_WEEK, Timetable.getDayByNumber(day));
				
				getTimetable().setDate(cal.getTime());
				
				getTimetable().repaint();
				
				List<Timeline> timelines = days[day];
				
				Timeline timeline = null;
				boolean timelineFound = false;
				Iterator<Timeline> iter = timelines.iterator(); 
				
				// Stops at the first lane whose stored bounds contain the point, leaving timeline
				// set to that lane.
				while ( !timelineFound && iter.hasNext() ) {
					
					 timeline = iter.next();
					 timelineFound = timeline.containsXY(e.getX(), e.getY());
				}
				
				if ( timelineFound ) {
					
					Interval interval = timeline.getIntervalByXY(e.getX(), e.getY());
					
					if ( interval != null ) {
						
						Event event = interval.getEvent();
						
						// Any other click on the already selected event does nothing; a click on a
						// different event selects it.
						if ( event.equals(TimetableWeekView.this.timetable.getSelectedEvent())) {
							
							// Gdy kliknięto na element już zaznaczony z ctrl
							if ( ( e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) == MouseEvent.CTRL_DOWN_MASK ) {
								
								TimetableWeekView.this.timetable.fireUnselectEvent();
							}
							// Podwójne kliknięcie na zaznaczony element otwiera jego edycję
							else if ( e.getClickCount() == 2) {
					
								 TimetableWeekView.this.timetable.fireUpdateEvent(interval);
							}
						} else {
							TimetableWeekView.this.timetable.fireSelectEvent(interval);
						}
					} 					
					/* 	wstawianie nowego zdarzenia w klikniętym miejscu */
					else if ( e.getClickCount() == 2) {
						
						// Turns the y offset into a time. Subtracting position/60 drops about one
						// grid-line pixel per 61-pixel hour, then the minutes are rounded down to
						// a quarter hour. An offset of 150 becomes 148, which gives 2 hours and
						// (28/15)*15 = 15 minutes.
						int position = e.getY() - timeline.getY();
						position = position - position / 60;
						int hours = position / 60;
						int minutes = ((position % 60)/15)*15;
						cal = Calendar.getInstance();
						cal.setTime(timeline.getDate());
						cal.set(Calendar.HOUR_OF_DAY, hours);
						cal.set(Calendar.MINUTE, minutes);
						TimetableWeekView.this.timetable.fireInsertEvent(cal.getTime());
					}
				}
			}
			
		});
		// With a null layout the tooltip child is never placed by a layout manager, so its bounds
		// must be set explicitly.
		body.setLayout(null);
		body.add(toolTip);
		body.addMouseMotionListener( new MouseMotionListener() {
			
			@Override
			public void mouseDragged(MouseEvent e) {}

			@Override
			public void mouseMoved( MouseEvent e) {
				
				// Runs the same column and lane hit test as mouseReleased but only reports hover.
				// It sends an over event on an interval, an out event elsewhere in the columns,
				// and nothing in the margin.
				JComponent source = (JComponent)e.getSource();
				final int dayWidth = (source.getSize().width - 79) / 7;
				final int header = source.getSize().width - 7 * (dayWidth + 1) - 1;
				
				if ( e.getX() < header) return;
				
				int day = Math.min((e.getX() - header ) / (dayWidth + 1), 6); 
				
				List<Timeline> timelines = days[day];
				
				Timeline timeline = null;
				boolean timelineFound = false;
				Iterator<Timeline> iter = timelines.iterator(); 
				
				while ( !timelineFound && iter.hasNext() ) {
					
					 timeline = iter.next();
					 timelineFound = timeline.containsXY(e.getX(), e.getY());
				}
				
				if ( timelineFound) {

					Interval interval = timeline.getIntervalByXY(e.getX(), e.getY());
					
					if ( interval != null) {
					
						TimetableWeekView.this.timetable.fireOverEvent(interval, e.getX(), e.getY()); 
					} else {
						
						TimetableWeekView.this.timetable.fireOutEvent(e.getX(), e.getY()); 
					}
				} else {
					
					TimetableWeekView.this.timetable.fireOutEvent(e.getX(), e.getY()); 
				}
			}
		});
		
	}
		
	/**
	 * Discards all lanes and rebuilds them. Each column first gets one empty lane dated to that
	 * weekday of the timetable date's week. Each event then goes, for every day it spans, into the
	 * first lane it does not collide with, or into a new lane when all lanes collide. A null list
	 * leaves the week empty.
	 */
	public void setEvents(List<Event> events) {
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(timetable.getDate());
		
		Date[] timelineDate = new Date[7];
		for( int i = 0; i<7; ++i) {
			cal.set(Calendar.DAY_OF_WEEK, Timetable.getDayByNumber(i));
			days[i].clear();
			timelineDate[i] = cal.getTime();
			days[i].add(new Timeline(timetable, timelineDate[i]));
		}
		
		if ( events != null) {
		
			for ( Event e: events) {
				
				cal.setTime(e.getFrom());
				
				// Counts calendar days, so an event from 22:00 to 02:00 the next day counts as 1
				// and is placed on both days.
				int daysBetween = Timetable.calendarDaysBetween(cal, e.getTo().getTime());
				
				// The first column comes from the event's own weekday. The loop then covers
				// daysBetween more columns but stops at column 6; for example, first column 5 with
				// daysBetween 3 gives columns 5 and 6 only.
				int firstDayNumber = Timetable.getNumberByDay(cal.get(Calendar.DAY_OF_WEEK));
				for ( int i = firstDayNumber; i < Math.min(6, ( firstDayNumber + daysBetween)) + 1; ++i) {
					
					boolean stop = false;
					boolean collision = false;
					
					Timeline timeline = null;
					
					Iterator<Timeline> iter = days[i].iterator();
					// After the loop, collision is true only when every lane collided, because a
					// free lane ends the loop with collision false.
					while ( iter.hasNext() && !stop) {
					
						timeline = iter.next();
						collision = timeline.inCollision(e);
						
						if ( !collision) {
							timeline.addEvent( e);
							stop = true;
						}
					}
					
					if ( collision) {
						timeline = new Timeline(timetable, timelineDate[i]);
						timeline.addEvent( e);
						days[i].add(timeline);
					}
				}
			}
		}
		
		repaint();		
	}
	
	/**
	 * Only the width is given; with 569 the column formula yields dayWidth = 70.
	 */
	public Dimension getPreferredSize() {
		return new Dimension( 569, 0);
	}

	@Override
	public void addEvent(Event event) {
		Calendar cal = Calendar.getInstance();
		cal.setTime( event.getFrom());
		
		int daysBetween = Timetable.calendarDaysBetween(cal, event.getTo().getTime());
		
		Calendar timelineCalendar = Calendar.getInstance();
		timelineCalendar.setTime( timetable.getDate());

		int firstDayNumber = Timetable.getNumberByDay(cal.get(Calendar.DAY_OF_WEEK));
		for ( int i = firstDayNumber; i < Math.min(6, ( firstDayNumber + daysBetween)) + 1; ++i) {
			
			timelineCalendar.set(Calendar.DAY_OF_WEEK, Timetable.getDayByNumber(i));
						
			boolean stop = false;
			boolean collision = false;
			
			Timeline timeline = null;
			
			Iterator<Timeline> iter = days[i].iterator();
			while ( iter.hasNext() && !stop) {
			
				timeline = iter.next();
				collision = timeline.inCollision(event);
				
				if ( !collision) {
					timeline.addEvent( event);
					stop = true;
				}
			}
			
			if ( collision) {
				timeline = new Timeline(timetable, timelineCalendar.getTime());
				timeline.addEvent( event);
				days[i].add(timeline);
			}
		}

		repaint();
	}

	@Override
	public void repaint() {
		
		super.repaint();
		
		header.repaint();
		body.repaint();		
	}

	@Override
	public void removeEvent(Event event) {
		
		Calendar cal = Calendar.getInstance();
		cal.setTime( event.getFrom());
		
		int daysBetween = Timetable.calendarDaysBetween(cal, event.getTo().getTime());

		int firstDayNumber = Timetable.getNumberByDay(cal.get(Calendar.DAY_OF_WEEK));
		for ( int i = firstDayNumber; i < Math.min(6, ( firstDayNumber + daysBetween)) + 1; ++i) {
					
			boolean found = false;
			
			Timeline timeline = null;
			
			Iterator<Timeline> iter = days[i].iterator();
			while ( iter.hasNext() && !found) {
			
				timeline = iter.next();
				found = timeline.contains(event);
			}
			
			if ( found) {
				
				timeline.removeEvent(event);
			}
		}
		
		repaint();
	}
}
