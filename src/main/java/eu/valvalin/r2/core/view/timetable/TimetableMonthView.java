/*
 * Draws one month as a grid of Monday-first week rows under a header with the month name, the week
 * range and weekday captions, and turns clicks and mouse moves on that grid into timetable select,
 * update, unselect, insert and hover calls. setEvents, addEvent and removeEvent fill the days
 * array, which has one slot per day of the timetable's current month, and each slot holds a list
 * of rectangles wrapping the events that touch that day. Painting the body lays those rectangles
 * out inside their cells and stores their bounds. The mouse listeners then hit-test against those
 * stored bounds, so an event can only be clicked or hovered after it has been painted. Every
 * handler rebuilds its calendars from the timetable's current date and the component size on each
 * call.
 */
package eu.valvalin.r2.core.view.timetable;

import eu.valvalin.r2.core.model.Event;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.UIManager;

/**
 * 
 * Monthly view of commitments on timetable.
 *
 */
public class TimetableMonthView extends TimetableView {

	/**
	 * Width of a single day in monthly view.
	 */
	public static final int MIN_DAY_WIDTH = 80;
	/**
	 * Height of a single day in monthly view.
	 */
	public static final int MIN_DAY_HEIGHT = 70;

	/**
	 * Rectangle with user object.
	 * 
	 * @see Rectangle
	 */
	private class MutableRectangle extends Rectangle {
		/**
		 * User object.
		 */
		private Object userObject = null;

		/**
		 * Sets user object.
		 * 
		 * @param obj object
		 */
		public void setUserObject(Object obj) {
			// The user object has one of two roles: a List of child MutableRectangles for a day
			// slot, or an Event for a node inside a day. The paint code and the listeners cast it
			// according to that role.
			userObject = obj;
		}

		/**
		 * Returns user object.
		 * 
		 * @return object
		 */
		public Object getUserObject() {
			return userObject;
		}

		/**
		 * Gets child for point.
		 * 
		 * @param x x
		 * @param y y
		 * @return child rectangle or null
		 */
		@SuppressWarnings("unchecked")
		public MutableRectangle getChildByXY(int x, int y) {
			// Children are tried in list order, which is also the top-to-bottom paint order, and
			// the first whose bounds contain the point wins. A node that has not been painted yet
			// keeps zero size, contains no point and is never returned.
			if (userObject != null && userObject instanceof List) {
				boolean found = false;
				MutableRectangle node = null;

				Iterator i = ((List) userObject).iterator();
				// node keeps the last rectangle tested, so once found turns true it holds the
				// match and the loop stops there.
				while (!found && i.hasNext())
					found = (node = (MutableRectangle) i.next()).contains(x, y);

				if (found)
					return node;
				else
					return null;
			} else
				return null;
		}

		/**
		 * Constructor.
		 */
		public MutableRectangle() {
			super();
		}

		/**
		 * @param obj object
		 */
		public MutableRectangle(Object obj) {
			super();

			setUserObject(obj);
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// A day slot therefore prints as its list, and each element prints as its wrapped
			// event.
			if (userObject != null)
				return userObject.toString();
			else
				return super.toString();
		}
	}

	/**
	 * Days.
	 */
	private MutableRectangle[] days = null;

	/**
	 * Constructor.
	 * 
	 * @param timetable timetable
	 */
	public TimetableMonthView(Timetable timetable) {
		super(timetable);

		toolTip = new JToolTip();
		// The header's weekday strip uses the same width split as the body, so its captions line
		// up with the body's columns.
		header = new JComponent() {
			/**
			 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
			 */
			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);

				g.setColor(TimetableMonthView.this.timetable.getBackground());
				g.fillRect(0, 0, getSize().width, getSize().height);

				int position, dayWidth;
				Rectangle frame;
				Calendar cal = Calendar.getInstance();
				cal.setTime(getTimetable().getDate());

				// Seven equal columns plus 8 pixels, with the remainder going to a left margin.
				// For width 570, dayWidth is 562 / 7 = 80 and frame.x is 570 - 8 - 560 = 2.
				dayWidth = (getSize().width - 8) / 7;
				int fontHeight = g.getFontMetrics().getHeight();

				// The caption strip is fontHeight + 2 high and sits 3 pixels above the header's
				// bottom edge.
				frame = new Rectangle(getSize().width - 8 - (7 * dayWidth), getSize().height - fontHeight - 3, (7 * dayWidth) + 8, fontHeight + 2);

				g.setColor(TimetableMonthView.this.timetable.getForeground());

				Font headerFont = new Font(getTimetable().getFont().getFamily(), Font.BOLD, 14);
				g.setFont(headerFont);
				// MONTHS is indexed by the zero-based Calendar.MONTH, and the year is padded to
				// four digits.
				String monthString = String.format("%1$s %2$04d", Timetable.MONTHS[cal.get(Calendar.MONTH)], cal.get(Calendar.YEAR));
				g.drawString(monthString, frame.x, g.getFontMetrics().getHeight() + 4);

				Calendar weekCalendar = Calendar.getInstance();
				weekCalendar.setTime(getTimetable().getDate());
				// These are the WEEK_OF_YEAR numbers of the 1st and of the last day of the month;
				// they are drawn right-aligned in the title line.
				weekCalendar.set(Calendar.DATE, weekCalendar.getActualMinimum(Calendar.DATE));
				int firstWeek = weekCalendar.get(Calendar.WEEK_OF_YEAR);
				weekCalendar.set(Calendar.DATE, weekCalendar.getActualMaximum(Calendar.DATE));
				int lastWeek = weekCalendar.get(Calendar.WEEK_OF_YEAR);
				String weekString = String.format("%1$s: %2$02d - %3$02d", "Tygodnie kalendarzowe", firstWeek, lastWeek);
				g.drawString(weekString, frame.x + frame.width - g.getFontMetrics().stringWidth(weekString), g.getFontMetrics().getHeight() + 4);

				g.setColor(getTimetable().getGridColor());
				g.drawRect(frame.x, frame.y, frame.width - 1, frame.height);

				g.setColor(getTimetable().getHeaderColor());
				// Only the lower part of the strip, starting half a font height down, is filled
				// with the header colour.
				g.fillRect(frame.x + 1, frame.y + 1 + fontHeight / 2, frame.width - 2, frame.height - 2 - fontHeight / 2);

				g.setColor(getTimetable().getGridColor());
				g.drawLine(frame.x, frame.y + frame.height - 1, frame.x + frame.width, frame.y + frame.height - 1);
				g.drawLine(frame.x, frame.y + frame.height, frame.x + frame.width, frame.y + frame.height);

				for (int i = 0; i < 7; i++) {
					cal.set(Calendar.DAY_OF_WEEK, Timetable.getDayByNumber(i));
					// Columns step by dayWidth + 1 so a one-pixel grid line sits between cells,
					// matching the body's col positions for the same width.
					position = frame.x + (i * (dayWidth + 1));

					g.setColor(getTimetable().getGridColor());
					g.drawLine(position, frame.y, position, frame.y + frame.height);

					g.setFont(getTimetable().getFont());
					g.setColor(getTimetable().getForeground());
					String caption = Timetable.DAYS[i];
					// Each caption is centred in its column and drawn just above the strip's
					// bottom edge.
					g.drawString(caption, position + (dayWidth - g.getFontMetrics().stringWidth(caption)) / 2, frame.y + frame.height - 4);
				}
			}

			/**
			 * @see java.awt.Component#getPreferredSize()
			 */
			@Override
			public Dimension getPreferredSize() {
				// The height is fixed at 50 and the width is left at 0 for the layout to decide.
				return new Dimension(0, 50);
			}
		};
		header.setDoubleBuffered(true);

		body = new JComponent() {
			/**
			 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
			 */
			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);

				// A disabled body paints nothing of its own, not even the background.
				if (!isEnabled())
					return;

				FontMetrics fontMetrics = g.getFontMetrics();

				g.setColor(TimetableMonthView.this.timetable.getBackground());
				g.fillRect(0, 0, getSize().width, getSize().height);

				Calendar selectedCalendar = Calendar.getInstance();
				selectedCalendar.setTime(getTimetable().getDate());
				// Monday-first calendars make WEEK_OF_YEAR and the row logic treat Monday as the
				// start of a row.
				selectedCalendar.setFirstDayOfWeek(Calendar.MONDAY);

				Calendar todayCalendar = Calendar.getInstance();
				todayCalendar.setFirstDayOfWeek(Calendar.MONDAY);
				// Today is zeroed to midnight so it can be compared by milliseconds with the cell
				// calendar, which is also at midnight.
				todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
				todayCalendar.set(Calendar.MINUTE, 0);
				todayCalendar.set(Calendar.SECOND, 0);
				todayCalendar.set(Calendar.MILLISECOND, 0);

				Calendar weekCalendar = Calendar.getInstance();
				weekCalendar.setFirstDayOfWeek(Calendar.MONDAY);
				weekCalendar.setTime(selectedCalendar.getTime());
				weekCalendar.set(Calendar.DATE, 1);
				int firstWeek = weekCalendar.get(Calendar.WEEK_OF_YEAR);
				weekCalendar.set(Calendar.DATE, weekCalendar.getActualMaximum(Calendar.DATE));
				int lastWeek = weekCalendar.get(Calendar.WEEK_OF_YEAR);

				// Row count is the number of Monday-to-Sunday weeks up to the last day (also across a
				// year end, where week numbers wrap). The same formula is repeated in
				// getPreferredSize and both mouse listeners, so all of them must change together.
				int numberOfWeeks = 1 + (weekCalendar.get(Calendar.DATE) - (weekCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 5) / 7;

				// Rows share the height after one pixel per grid line. For height 420 and 5 weeks,
				// dayHeight is 415 / 5 = 83 and bottom is 84 * 5 - 1 = 419.
				int dayWidth = (getSize().width - 8) / 7;
				int left = getSize().width - 8 - (7 * dayWidth);
				int right = getSize().width - 1;
				// With top at -1, the first row's line falls just above the visible area, and the
				// first row's cells start at y 0.
				int top = -1;
				int dayHeight = (getSize().height - numberOfWeeks) / numberOfWeeks;
				int bottom = (dayHeight + 1) * numberOfWeeks - 1;

				g.setColor(getTimetable().getGridColor());

				g.drawLine(right, 0, right, bottom);
				g.drawLine(left, bottom, right, bottom);

				Calendar dayCalendar = Calendar.getInstance();
				dayCalendar.setTime(getTimetable().getDate());
				dayCalendar.setFirstDayOfWeek(Calendar.MONDAY);
				dayCalendar.set(Calendar.HOUR_OF_DAY, 0);
				dayCalendar.set(Calendar.MINUTE, 0);
				dayCalendar.set(Calendar.SECOND, 0);
				dayCalendar.set(Calendar.MILLISECOND, 0);
				dayCalendar.set(Calendar.DATE, 1);

				// The difference of the Timetable.getNumberByDay values for the 1st's weekday and
				// for Monday is the number of cells before the 1st. Stepping back by it puts
				// dayCalendar on the first cell's date, which may lie in the previous month.
				int shift = Timetable.getNumberByDay(dayCalendar.get(Calendar.DAY_OF_WEEK)) - Timetable.getNumberByDay(Calendar.MONDAY);

				dayCalendar.add(Calendar.DATE, -shift);

				int headerHeight = g.getFontMetrics().getHeight();

				for (int i = 0; i < numberOfWeeks; i++) {
					int row = top + i * (dayHeight + 1);

					g.setColor(getTimetable().getGridColor());
					g.drawLine(left, row, right, row);

					for (int j = 0; j < 7; j++) {
						int col = left + j * (dayWidth + 1);

						g.setColor(getTimetable().getGridColor());
						g.drawLine(col, 0, col, bottom);

						// Selection takes precedence over today. The selected test needs exact
						// millisecond equality with midnight, so it matches only when the
						// timetable date has no time of day.
						if (selectedCalendar.getTimeInMillis() == dayCalendar.getTimeInMillis()) {
							g.setColor(getTimetable().getSelectedHeaderColor());
							g.fillRect(col + 1, row + 1, dayWidth, headerHeight);
							g.setColor(getTimetable().getSelectedColor());
							g.fillRect(col + 1, row + 1 + headerHeight, dayWidth, dayHeight - headerHeight);
						} else if (todayCalendar.getTimeInMillis() == dayCalendar.getTimeInMillis()) {
							g.setColor(getTimetable().getCurrentHeaderColor());
							g.fillRect(col + 1, row + 1, dayWidth, headerHeight);
							g.setColor(getTimetable().getCurrentColor());
							g.fillRect(col + 1, row + 1 + headerHeight, dayWidth, dayHeight - headerHeight);
						} else {
							// Other days get only their header strip filled; the rest of the cell
							// keeps the background.
							g.setColor(getTimetable().getHeaderColor());
							g.fillRect(col + 1, row + 1, dayWidth, headerHeight);
						}

						g.setColor(getTimetable().getForeground());
						// The two-digit day number is right-aligned in the cell's header strip.
						String caption = String.format("%1$02d", dayCalendar.get(Calendar.DATE));
						g.drawString(caption, col + dayWidth - fontMetrics.stringWidth(caption), row + headerHeight - 2);

						// Cells outside the selected month are filled entirely with the header
						// colour and never show events.
						if (dayCalendar.get(Calendar.MONTH) != selectedCalendar.get(Calendar.MONTH)) {
							g.setColor(getTimetable().getHeaderColor());
							g.fillRect(col + 1, row + 1 + headerHeight, dayWidth, dayHeight - headerHeight);
						} else if (days != null) {
							// Converts the grid cell to a zero-based day of the month. With shift
							// 2, row 0 column 2 gives index 0, the 1st. The earlier cells of row 0
							// belong to the previous month and were handled above, so index is not
							// negative here.
							int index = i * 7 + j - shift;

							// A null slot, or an index past the array's end, means the day has no
							// events.
							MutableRectangle day = (index < days.length ? days[index] : null);

							if (day != null) {
								@SuppressWarnings("unchecked")
								List<MutableRectangle> nodes = (List<MutableRectangle>) day.getUserObject();

								int count = nodes.size();

								if (count > 0) {
									// Splits the free height among the events with a one-pixel gap
									// each. For dayHeight 83, headerHeight 16 and 4 events: space
									// is 83 - 16 - 4 - 1 = 62, def is 15 and rest is 2, so the
									// heights are 16, 16, 15 and 15.
									int space = dayHeight - headerHeight - count - 1;
									int def = space / count;
									int rest = space % count;
									int adjustment = rest;

									for (int k = 0; k < count; k++) {
										MutableRectangle node = nodes.get(k);

										// adjustment counts down, so the first rest events get one
										// extra pixel; the min/max clamp keeps that bonus at 0 or
										// 1.
										int eventHeight = def + Math.max(Math.min(1, adjustment--), 0);
										// Each top skips the earlier events' heights and gaps. In
										// the example above the offsets are 0, 17, 34 and 50 below
										// row + headerHeight + 2.
										int eventTop = row + headerHeight + 2 + k * (def + 1) + Math.min(rest, k);

										// These stored bounds are what getChildByXY tests on mouse
										// events; until this line runs for a node, it cannot be
										// hit.
										node.setBounds(col + 2, eventTop, dayWidth - 3, eventHeight - 1);

										g.setColor(getTimetable().getForeground());
										g.drawRect(col + 2, eventTop, dayWidth - 3, eventHeight - 1);

										Event event = (Event) node.getUserObject();

										// The selected event uses the look-and-feel table
										// selection colour. An event with an employee is coloured
										// by its type string, and an event without one uses
										// UNATTACHED_COLOR.
										if (event.equals(getTimetable().getSelectedEvent())) {
											g.setColor(UIManager.getColor("Table.selectionBackground"));
										} else if (event.getEmployee() != null) {
											if (event.getType().equals("MEETING")) {
												g.setColor(Event.MEETING_COLOR);
											} else if (event.getType().equals("TRIAL")) {
												g.setColor(Event.TRIAL_COLOR);
											} else if (event.getType().equals("OTHER")) {
												g.setColor(Event.OTHER_COLOR);
											} else {
												g.setColor(getTimetable().getBackground());
											}
										} else {
											g.setColor(Event.UNATTACHED_COLOR);
										}

										int l, position;
										Color fc;

										// The text colour is derived from the fill colour, so it
										// is read from the Graphics before the colour is switched.
										fc = getTimetable().getForegroundColor(g.getColor());

										g.fillRect(col + 3, eventTop + 1, dayWidth - 4, eventHeight - 2);

										g.setColor(fc);
										// The title is drawn only if the slot can hold a text
										// line. It is drawn one character at a time and stops
										// before a character would reach two pixels from the
										// cell's right edge, so long titles are cut off.
										if (eventHeight >= fontMetrics.getHeight()) {
											for (l = 0, position = col + 4; l < event.getTitle().length() && position + fontMetrics.charWidth(event.getTitle().charAt(l)) < col + dayWidth - 2; position += fontMetrics.charWidth(event
													.getTitle().charAt(l)), l++) {
												g.drawString(String.valueOf(event.getTitle().charAt(l)), position, eventTop + fontMetrics.getHeight());
											}
										}
									}
								}
							}
						}

						// Advances one date per cell; Calendar rolls this across month and year
						// ends.
						dayCalendar.add(Calendar.DAY_OF_YEAR, 1);
					}
				}
			}

			/**
			 * @see java.awt.Component#getPreferredSize()
			 */
			@Override
			public Dimension getPreferredSize() {
				Calendar cal = Calendar.getInstance();
				cal.setTime(getTimetable().getDate());
				cal.setFirstDayOfWeek(Calendar.MONDAY);
				cal.set(Calendar.DATE, 1);
				int firstWeek = cal.get(Calendar.WEEK_OF_YEAR);
				cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
				int lastWeek = cal.get(Calendar.WEEK_OF_YEAR);

				int numberOfWeeks = 1 + (cal.get(Calendar.DATE) - (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 5) / 7;

				// One row more than the week count is requested: 6 * 70 = 420 pixels for a 5-week
				// month, and 490 for a 6-week month.
				return new Dimension(0, (numberOfWeeks + 1) * TimetableMonthView.MIN_DAY_HEIGHT);
			}
		};
		// On release, the pointer is mapped to a day cell in the same way the body paints. The
		// timetable date moves to that day, and then any event under the pointer is selected,
		// updated or unselected, or a new event is inserted on a double click.
		body.addMouseListener(new MouseAdapter() {
			/**
			 * @see java.awt.event.MouseAdapter#mouseReleased(java.awt.event.MouseEvent)
			 */
			@Override
			public void mouseReleased(MouseEvent e) {
				JComponent source = (JComponent) e.getSource();

				Calendar selectedCalendar = Calendar.getInstance();
				selectedCalendar.setTime(getTimetable().getDate());

				Calendar weekCal = Calendar.getInstance();
				weekCal.setFirstDayOfWeek(Calendar.MONDAY);
				weekCal.setTime(getTimetable().getDate());
				weekCal.set(Calendar.DATE, 1);
				int firstWeek = weekCal.get(Calendar.WEEK_OF_YEAR);
				weekCal.set(Calendar.DATE, weekCal.getActualMaximum(Calendar.DATE));
				int lastWeek = weekCal.get(Calendar.WEEK_OF_YEAR);

				int numberOfWeeks = 1 + (weekCal.get(Calendar.DATE) - (weekCal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 5) / 7;

				int dayHeight = (source.getSize().height - numberOfWeeks) / numberOfWeeks;
				int dayWidth = (source.getSize().width - 8) / 7;

				// This rectangle covers the painted grid; releases outside it are ignored.
				Rectangle rect = new Rectangle(source.getSize().width - 8 - (7 * dayWidth), 0, (dayWidth + 1) * 7, (dayHeight + 1) * numberOfWeeks);

				if (!rect.contains(e.getX(), e.getY()))
					return;

				// The column origin is width - 7 * (dayWidth + 1), one pixel right of the painted
				// left edge. For width 568 and dayWidth 80, x 170 gives (170 - 1) / 81 = 2, the
				// third column.
				int col = (e.getX() - (source.getWidth() - (dayWidth + 1) * 7)) / (dayWidth + 1);
				// For dayHeight 83, y 200 gives 200 / 84 = row 2.
				int row = e.getY() / (dayHeight + 1);
				// Cells are counted row by row from the first cell, so row 2 column 2 is cell 16.
				int dayNumber = (row * 7) + col;

				Calendar dayCalendar = Calendar.getInstance();
				dayCalendar.setTime(getTimetable().getDate());
				// Only the date is moved; the time of day from the timetable date is kept, so
				// setDate below preserves it.
				dayCalendar.set(Calendar.DAY_OF_MONTH, 1);

				int shift = Timetable.getNumberByDay(dayCalendar.get(Calendar.DAY_OF_WEEK)) - Timetable.getNumberByDay(Calendar.MONDAY);

				dayCalendar.add(Calendar.DATE, -shift);
				dayCalendar.add(Calendar.DAY_OF_YEAR, dayNumber);

				// Only days of the displayed month react; leading and trailing days from
				// neighbouring months are ignored.
				if (dayCalendar.get(Calendar.MONTH) == selectedCalendar.get(Calendar.MONTH)) {
					// The date changes before the hit test. That test still uses bounds from the
					// last paint, because repaint only schedules the painting.
					getTimetable().setDate(dayCalendar.getTime());

					source.repaint();

					// no events loaded yet means an empty day
					MutableRectangle day = (days != null && dayNumber - shift < days.length ? days[dayNumber - shift] : null);

					// dayNumber - shift is the same zero-based day index that paint used.
					if (day != null) {
						MutableRectangle eventNode = day.getChildByXY(e.getX(), e.getY());

						if (eventNode != null) {
							Event event = (Event) eventNode.getUserObject();

							// A click on an unselected event selects it. On the already selected
							// event, a double click asks for an update and a Ctrl click unselects
							// it, while a plain single click does nothing.
							if (!event.equals(getTimetable().getSelectedEvent()))
								getTimetable().fireSelectEvent(new Interval(null, event));
							else if (e.getClickCount() == 2)
								getTimetable().fireUpdateEvent(new Interval(null, event));
							else if ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK)
								getTimetable().fireUnselectEvent();
						} else if (e.getClickCount() == 2) {
							// A double click on free space inserts a new event at noon of that
							// day.
							dayCalendar.set(Calendar.HOUR_OF_DAY, 12);
							getTimetable().fireInsertEvent(dayCalendar.getTime());
						}
					} else if (e.getClickCount() == 2) {
						// The same insert applies to a day with no events at all.
						dayCalendar.set(Calendar.HOUR_OF_DAY, 12);
						getTimetable().fireInsertEvent(dayCalendar.getTime());
					}
				}
			}
		});
		// With a null layout, the tooltip child keeps whatever bounds are set on it; the body does
		// not size it.
		body.setLayout(null);
		body.add(toolTip);
		body.addMouseMotionListener(new MouseMotionListener() {
			/**
			 * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
			 */
			@Override
			public void mouseDragged(MouseEvent e) {
			}

			/**
			 * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
			 */
			@Override
			public void mouseMoved(MouseEvent e) {
				// Uses the same cell mapping as mouseReleased, but only reports hovering; moves
				// outside the grid return early and fire neither over nor out.
				JComponent source = (JComponent) e.getSource();

				Calendar selectedCalendar = Calendar.getInstance();
				selectedCalendar.setTime(getTimetable().getDate());

				Calendar weekCal = Calendar.getInstance();
				weekCal.setFirstDayOfWeek(Calendar.MONDAY);
				weekCal.setTime(getTimetable().getDate());
				weekCal.set(Calendar.DATE, 1);
				int firstWeek = weekCal.get(Calendar.WEEK_OF_YEAR);
				weekCal.set(Calendar.DATE, weekCal.getActualMaximum(Calendar.DATE));
				int lastWeek = weekCal.get(Calendar.WEEK_OF_YEAR);

				int numberOfWeeks = 1 + (weekCal.get(Calendar.DATE) - (weekCal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 5) / 7;

				int dayHeight = (source.getSize().height - numberOfWeeks) / numberOfWeeks;
				int dayWidth = (source.getSize().width - 8) / 7;

				Rectangle rect = new Rectangle(source.getSize().width - 8 - (7 * dayWidth), 0, (dayWidth + 1) * 7, (dayHeight + 1) * numberOfWeeks);

				if (!rect.contains(e.getX(), e.getY()))
					return;

				int col = (e.getX() - (source.getWidth() - (dayWidth + 1) * 7)) / (dayWidth + 1);
				int row = e.getY() / (dayHeight + 1);
				int dayNumber = (row * 7) + col;

				Calendar dayCalendar = Calendar.getInstance();
				dayCalendar.setTime(getTimetable().getDate());
				dayCalendar.set(Calendar.DAY_OF_MONTH, 1);

				int shift = Timetable.getNumberByDay(dayCalendar.get(Calendar.DAY_OF_WEEK)) - Timetable.getNumberByDay(Calendar.MONDAY);

				dayCalendar.add(Calendar.DATE, -shift);
				dayCalendar.add(Calendar.DAY_OF_YEAR, dayNumber);

				if (dayCalendar.get(Calendar.MONTH) == selectedCalendar.get(Calendar.MONTH)) {
					// no events loaded yet means an empty day
					MutableRectangle day = (days != null && dayNumber - shift < days.length ? days[dayNumber - shift] : null);

					if (day != null) {
						MutableRectangle eventNode = day.getChildByXY(e.getX(), e.getY());

						if (eventNode != null) {
							Event event = (Event) eventNode.getUserObject();
							// Over an event this fires an over call with the pointer position; any
							// other spot inside the grid fires an out call.
							TimetableMonthView.this.timetable.fireOverEvent(new Interval(null, event), e.getX(), e.getY());
						} else
							TimetableMonthView.this.timetable.fireOutEvent(e.getX(), e.getY());
					} else
						TimetableMonthView.this.timetable.fireOutEvent(e.getX(), e.getY());
				} else
					TimetableMonthView.this.timetable.fireOutEvent(e.getX(), e.getY());
			}
		});
		body.setDoubleBuffered(true);
	}

	/**
	 * @see eu.valvalin.r2.core.view.timetable.TimetableView#setEvents(java.util.List)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void setEvents(List<Event> events) {
		// Replaces the whole days array, which is sized for the timetable's current month. A null
		// list clears it, and paint and the listeners then treat every day as empty.
		if (events != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(getTimetable().getDate());
			int numberOfDays = cal.getActualMaximum(Calendar.DATE);
			days = new MutableRectangle[numberOfDays];
			for (Iterator<Event> i = events.iterator(); i.hasNext();) {
				Event e = i.next();
				Calendar dayCalendar = Calendar.getInstance();
				dayCalendar.setTime(e.getFrom());
				// Year * 12 + month gives one running month count, so an event starting in any
				// earlier month, even one in a previous year, is clamped to the 1st of the current
				// month.
				if (dayCalendar.get(Calendar.YEAR) * 12 + dayCalendar.get(Calendar.MONTH) < cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH)) {
					dayCalendar.set(Calendar.YEAR, cal.get(Calendar.YEAR));
					dayCalendar.set(Calendar.MONTH, cal.get(Calendar.MONTH));
					dayCalendar.set(Calendar.DATE, 1);
				}
				// Calendar days from the start day to the end day. For example, from the 3rd at 10:00 to
				// the 5th at 12:00 gives 2, so slots 2, 3 and 4 (the 3rd to the
				// 5th) are filled. Days past the month end are cut off by numberOfDays.
				int daysBetween = Timetable.calendarDaysBetween(dayCalendar, e.getTo().getTime());
				for (int j = dayCalendar.get(Calendar.DATE) - 1; j < Math.min(numberOfDays, dayCalendar.get(Calendar.DATE) + daysBetween); j++) {
					if (days[j] == null) {
						days[j] = new MutableRectangle(new ArrayList());
					}
					List<MutableRectangle> nodes = (List<MutableRectangle>) days[j].getUserObject();
					// Each day gets its own wrapper, so a multi-day event has a separate hit
					// rectangle in every cell it spans.
					nodes.add(new MutableRectangle(e));
				}
			}
		} else
			days = null;
	}

	/**
	 * @see javax.swing.JComponent#repaint()
	 */
	@Override
	public void repaint() {
		// The header and body are separate components, so both are repainted along with this view.
		super.repaint();
		header.repaint();
		body.repaint();
	}

	/**
	 * @see eu.valvalin.r2.core.view.timetable.TimetableView#getPreferredSize()
	 */
	@Override
	public Dimension getPreferredSize() {
		// 568 is 7 * MIN_DAY_WIDTH + 8, so at this width dayWidth is exactly 80 and the left
		// margin is 0.
		return new Dimension(568, 0);
	}

	/**
	 * @see eu.valvalin.r2.core.view.timetable.TimetableView#addEvent(eu.valvalin.r2.core.model.Event)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void addEvent(Event event) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(getTimetable().getDate());
		int numberOfDays = cal.getActualMaximum(Calendar.DATE);
		// The array is created on first use for the current month's day count; an existing array
		// is kept as is.
		if (days == null)
			days = new MutableRectangle[numberOfDays];
		Calendar dayCalendar = Calendar.getInstance();
		dayCalendar.setTime(event.getFrom());
		if (dayCalendar.get(Calendar.YEAR) * 12 + dayCalendar.get(Calendar.MONTH) < cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH)) {
			dayCalendar.set(Calendar.YEAR, cal.get(Calendar.YEAR));
			dayCalendar.set(Calendar.MONTH, cal.get(Calendar.MONTH));
			dayCalendar.set(Calendar.DATE, 1);
		}
		int daysBetween = Timetable.calendarDaysBetween(dayCalendar, event.getTo().getTime());
		for (int j = dayCalendar.get(Calendar.DATE) - 1; j < Math.min(numberOfDays, dayCalendar.get(Calendar.DATE) + daysBetween); j++) {
			// Slots are filled the same way as in setEvents, with no check for an event that is
			// already present, so adding it again makes a second entry per day.
			if (days[j] == null) {
				days[j] = new MutableRectangle(new ArrayList());
			}
			List<MutableRectangle> nodes = (List<MutableRectangle>) days[j].getUserObject();
			nodes.add(new MutableRectangle(event));
		}

		body.repaint();
	}

	/**
	 * @param event event to remove
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void removeEvent(Event event) {
		// The slots are found from the event's from/to values at the time of the call, using the
		// same clamping and span as when adding.
		if (days != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(getTimetable().getDate());
			int numberOfDays = cal.getActualMaximum(Calendar.DATE);
			Calendar dayCalendar = Calendar.getInstance();
			dayCalendar.setTime(event.getFrom());
			if (dayCalendar.get(Calendar.YEAR) * 12 + dayCalendar.get(Calendar.MONTH) < cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH)) {
				dayCalendar.set(Calendar.YEAR, cal.get(Calendar.YEAR));
				dayCalendar.set(Calendar.MONTH, cal.get(Calendar.MONTH));
				dayCalendar.set(Calendar.DATE, 1);
			}
			int daysBetween = Timetable.calendarDaysBetween(dayCalendar, event.getTo().getTime());
			for (int j = dayCalendar.get(Calendar.DATE) - 1; j < Math.min(numberOfDays, dayCalendar.get(Calendar.DATE) + daysBetween); j++)
				if (days[j] != null) {
					List<MutableRectangle> nodes = (List<MutableRectangle>) days[j].getUserObject();
					boolean found = false;
					MutableRectangle rect = null;
					// The loop stops at the first wrapper whose event is equal to the given one;
					// rect then holds that wrapper.
					for (Iterator<MutableRectangle> k = nodes.iterator(); !found && k.hasNext(); found = rect.getUserObject().equals(event))
						rect = k.next();
					// At most one matching entry per day is removed per call.
					if (found)
						nodes.remove(rect);
				}
		}

		// The body is repainted even when there was no days array.
		body.repaint();
	}
}
