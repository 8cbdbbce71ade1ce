/*
 * Lays out and paints the day view of the timetable: a header with the date and week number, and a
 * scrolling body of 24 hour rows in which events are drawn in side-by-side timelines. setEvents
 * and addEvent place each event in the first timeline it does not collide with, opening a new
 * timeline when every existing one collides. Painting then splits the day column evenly among the
 * timelines. Mouse handlers find the timeline and interval under the cursor and report select,
 * unselect, update, insert, over and out through the owning Timetable, which keeps the selected
 * event and shows the tooltip.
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
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JToolTip;

/**
 * Widok dzienny
 * 
 */
public class TimetableDayView extends TimetableView
{
  /** Roboczy obszar */
  private Rectangle workspace = null;

  /** Linie wyświetlające zadania */
  private List<Timeline> timelines = new ArrayList<>();

  /**
   * Konstuktor
   * 
   * @param timetable Harmonogram
   */
  public TimetableDayView(Timetable timetable)
  {
    super(timetable);

    toolTip = new JToolTip();
    // The first timeline stays in place until setEvents(null); removeEvent never drops it, so the
    // body always has at least one column to paint and hit-test.
    timelines.add(new Timeline(timetable, timetable.getDate()));

    header = new JComponent()
    {
      @Override
      public void paintComponent(Graphics g)
      {
        super.paintComponent(g);

        g.setColor(timetable.getBackground());
        g.fillRect(0, 0, getSize().width, getSize().height);

        Calendar cal = Calendar.getInstance();
        cal.setTime(getTimetable().getDate());

        // Uses the same column formula as the body, so the frame lines up with the outline below;
        // e.g. width 600 gives (600 - 60 - 19) / 7 = 74, so the frame starts at x 72 and is 7 * 74
        // + 9 = 527 wide.
        int dayWidth = (getSize().width - Timetable.headerWidth - 19) / 7;

        int fontHeight = g.getFontMetrics().getHeight();
        Rectangle frame = new Rectangle(getSize().width - 10 - 7 * dayWidth, getSize().height
          - fontHeight - 3, 7 * dayWidth + 9, fontHeight + 2);

        g.setColor(timetable.getForeground());

        Font headerFont = new Font(timetable.getFont().getFamily(), Font.BOLD, 14);
        g.setFont(headerFont);

        // Calendar.MONTH is 0-based, which matches the indexes of Timetable.MONTHS.
        String monthString =
            String.format("%1$02d %2$s %3$04d", cal.get(Calendar.DAY_OF_MONTH),
                Timetable.MONTHS[cal.get(Calendar.MONTH)], cal.get(Calendar.YEAR));

        g.drawString(monthString, frame.x, g.getFontMetrics().getHeight() + 4);

        String weekString =
            String.format("%1$s: %2$02d", Timetable.WEEK, cal.get(Calendar.WEEK_OF_YEAR));

        g.drawString(weekString, frame.x + frame.width - g.getFontMetrics().stringWidth(weekString),
            g.getFontMetrics().getHeight() + 4);

        g.setColor(timetable.getGridColor());
        g.drawRect(frame.x, frame.y, frame.width, frame.height);
        g.setColor(timetable.getHeaderColor());
        g.fillRect(frame.x + 2, frame.y + 1 + fontHeight / 2, frame.width - 2, frame.height - 2
          - fontHeight / 2);
        g.setColor(timetable.getGridColor());
        g.drawLine(frame.x + 1, frame.y + 1, frame.x + 1, frame.y + frame.height);
        g.drawLine(0, frame.y + frame.height - 1, frame.x + frame.width, frame.y + frame.height - 1);
        g.drawLine(0, frame.y + frame.height, frame.x + frame.width, frame.y + frame.height);
        g.setFont(timetable.getFont());
        g.setColor(timetable.getForeground());

        // getNumberByDay maps Calendar's Sunday-first day numbers to indexes 0 to 6 that start on
        // Monday, as DAYS_SHORT does.
        String caption =
            String.format("%1$s %2$s %3$02d", Timetable.DAYS_SHORT[Timetable.getNumberByDay(cal
                .get(Calendar.DAY_OF_WEEK))], Timetable.MONTHS_SHORT[cal.get(Calendar.MONTH)],
                cal.get(Calendar.DAY_OF_MONTH));

        g.drawString(caption, frame.x + (frame.width - g.getFontMetrics().stringWidth(caption))
          / 2, frame.y + frame.height - 4);
      }

      @Override
      public Dimension getPreferredSize()
      {
        return new Dimension(0, 50);
      }
    };

    body = new JComponent()
    {
      @Override
      public void paintComponent(Graphics g)
      {
        super.paintComponent(g);

        Graphics2D g2 = (Graphics2D) g;
        Stroke defaultStroke = g2.getStroke();

        g.setColor(timetable.getBackground());
        g.fillRect(0, 0, getSize().width, getSize().height);

        Calendar cal = Calendar.getInstance();
        cal.setTime(getTimetable().getDate());

        int dayWidth = (getSize().width - Timetable.headerWidth - 19) / 7;
        // y of -1 puts the top border just above the component, so only the side and bottom edges
        // show.
        Rectangle outline =
            new Rectangle(getSize().width - 10 - 7 * dayWidth, -1, 7 * dayWidth + 9, getSize().height);

        g.setColor(timetable.getGridColor());
        g.drawRect(outline.x, outline.y, outline.width, outline.height);
        g.drawLine(outline.x + 1, outline.y, outline.x + 1, outline.height);

        float[] dash1 = {10.0f};

        final BasicStroke dashedStroke =
            new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash1, 0.0f);

        for (int i = 0; i < 24; i++)
        {
          g.setColor(timetable.getGridColor());
          int position = outline.y + i * 60 + i;

          g.drawLine(0, position, outline.x + outline.width, position);
          g2.setStroke(dashedStroke);
          g.drawLine(outline.x, position + 31, outline.x + outline.width, position + 31);
          // The stroke is restored after each dashed line so the hour lines stay solid.
          g2.setStroke(defaultStroke);

          g.setColor(timetable.getForeground());
          String caption = String.format("%1$02d:00", i);
          g.drawString(caption, outline.x - g.getFontMetrics().stringWidth(caption) - 2, position
            + g.getFontMetrics().getHeight());
        }

        // After setEvents(null) only the grid and hour captions are painted.
        if (timelines != null)
        {
          int count = timelines.size();
          // The width left after the border and a 1 px gap per timeline is split evenly, and the
          // remainder goes one pixel each to the first timelines; e.g. width 100 and 3 timelines
          // give space 94, def 31 and rest 1, so widths are 32, 31 and 31, starting at x + 3, x +
          // 36 and x + 68.
          int space = outline.width - 2 - count - 1;
          int def = space / count;
          int rest = space % count;

          int adjustment = rest;

          for (int i = 0; i < timelines.size(); i++)
          {
            Timeline timeline = timelines.get(i);
            // The post-decrement reads adjustment before lowering it, so exactly the first rest
            // timelines get the extra pixel.
            int lineWidth = def + Math.max(Math.min(1, adjustment--), 0);
            int lineLeft = outline.x + 3 + i * (def + 1) + Math.min(rest, i);

            timeline.setX(lineLeft);
            timeline.setY(outline.y + 1);
            timeline.setWidth(lineWidth);
            timeline.setHeight(outline.height - 1);

            timeline.paint(g);
          }
        }
      }

      @Override
      public Dimension getPreferredSize()
      {
        return new Dimension(0, 1464);
      }
    };

    // A null layout lets Timetable place the tooltip with setBounds when it handles an OVER event.
    body.setLayout(null);

    body.add(toolTip);

    body.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseReleased(MouseEvent e)
      {
        if (timelines == null)
          return;

        boolean timelineFound = false;
        Timeline timeline = null;

        // The loop stops at the first timeline containing the point; timeline is only used when
        // one was found.
        for (Iterator<Timeline> iter = timelines.iterator(); !timelineFound && iter.hasNext();)
        {
          timeline = iter.next();
          timelineFound = timeline.containsXY(e.getX(), e.getY());
        }

        if (timelineFound)
        {
          Interval interval = timeline.getIntervalByXY(e.getX(), e.getY());

          if (interval != null)
          {
            // On the already selected event, a release with Ctrl unselects it and a double click
            // asks for an update; a plain single click changes nothing. A click on any other event
            // selects it.
            if (interval.getEvent().equals(getTimetable().getSelectedEvent()))
            {
              if ((e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) == MouseEvent.CTRL_DOWN_MASK)
              {
                getTimetable().fireUnselectEvent();
              }
              else
              {
                if (e.getClickCount() == 2)
                {
                  getTimetable().fireUpdateEvent(interval);
                }
              }
            }
            else
            {
              getTimetable().fireSelectEvent(interval);
            }
          }
          else
          {
            if (e.getClickCount() == 2)
            {
              // Subtracting position / 60 removes the 1 px grid lines before converting to time,
              // and minutes are rounded down to a quarter hour; e.g. position 200 becomes 197,
              // giving 03:15.
              int position = e.getY() - timeline.getY();
              position = position - (position / 60);

              int hours = position / 60;
              int minutes = (position % 60) / 15 * 15;

              Calendar cal = Calendar.getInstance();
              cal.setTime(timeline.getDate());
              cal.set(Calendar.HOUR_OF_DAY, hours);
              cal.set(Calendar.MINUTE, minutes);

              getTimetable().fireInsertEvent(cal.getTime());
            }
          }
        }
      }
    });

    body.addMouseMotionListener(new MouseMotionListener()
    {
      @Override
      public void mouseDragged(MouseEvent e)
      {
      }

      @Override
      public void mouseMoved(MouseEvent e)
      {
        if (timelines == null)
          return;

        boolean timelineFound = false;
        Timeline timeline = null;

        for (Iterator<Timeline> iter = timelines.iterator(); !timelineFound && iter.hasNext();)
        {
          timeline = iter.next();
          timelineFound = timeline.containsXY(e.getX(), e.getY());
        }

        if (timelineFound)
        {
          Interval interval = timeline.getIntervalByXY(e.getX(), e.getY());

          if (interval != null)
          {
            // Timetable shows the tooltip for OVER and hides it for OUT, so moving off every event
            // hides it.
            getTimetable().fireOverEvent(interval, e.getX(), e.getY());
          }
          else
          {
            getTimetable().fireOutEvent(e.getX(), e.getY());
          }
        }
        else
        {
          getTimetable().fireOutEvent(e.getX(), e.getY());
        }
      }
    });
  }

  @Override
  public Dimension getPreferredSize()
  {
    return new Dimension(569, 0);
  }

  @Override
  public void setEvents(List<Event> events)
  {
    if (events != null)
    {
      // Timelines are rebuilt from scratch, so the order of the list decides which timeline each
      // event lands in.
      timelines = new ArrayList<>();
      timelines.add(new Timeline(timetable, getTimetable().getDate()));

      for (Event event : events)
      {
        boolean stop = false;
        boolean collision = false;
        Timeline timeline = null;

        for (Iterator<Timeline> iter = timelines.iterator(); iter.hasNext() && !stop;)
        {
          timeline = iter.next();
          collision = timeline.inCollision(event);

          if (!collision)
          {
            timeline.addEvent(event);
            stop = true;
          }
        }

        // collision is still true here only if every timeline collided, because the loop stops at
        // the first one that fits.
        if (collision)
        {
          timeline = new Timeline(timetable, getTimetable().getDate());
          timeline.addEvent(event);
          timelines.add(timeline);
        }
      }
    }
    else
    {
      timelines = null;
    }

    repaint();
  }

  @Override
  public void addEvent(Event event)
  {
    // Uses the same first-fit placement as setEvents; events already placed are not moved. After
    // setEvents(null) the day starts again from its first empty timeline.
    if (timelines == null)
    {
      // setEvents repaints and leaves one empty timeline, so the placement below has a column to
      // try.
      setEvents(new ArrayList<Event>());
    }
    boolean stop = false;
    boolean collision = false;
    Timeline timeline = null;

    for (Iterator<Timeline> iter = timelines.iterator(); iter.hasNext() && !stop;)
    {
      timeline = iter.next();
      collision = timeline.inCollision(event);

      if (!collision)
      {
        timeline.addEvent(event);
        stop = true;
      }
    }

    // As in setEvents, a new timeline is opened only when the event collides with every existing
    // one.
    if (collision)
    {
      timeline = new Timeline(timetable, getTimetable().getDate());
      timeline.addEvent(event);
      timelines.add(timeline);
    }

    repaint();
  }

  @Override
  public void removeEvent(Event event)
  {
    // After setEvents(null) no event is placed, so there is nothing to remove.
    if (timelines == null)
    {
      return;
    }
    boolean found = false;
    Timeline timeline = null;

    for (Iterator<Timeline> iter = timelines.iterator(); iter.hasNext() && !found;)
    {
      timeline = iter.next();
      // The event is removed from the first timeline that holds it.
      found = timeline.contains(event);
    }

    if (found)
    {
      timeline.removeEvent(event);
      // Emptied timelines other than the first are dropped so the remaining columns widen; events
      // in later timelines are not moved into earlier ones.
      if (timeline != timelines.get(0) && timeline.size() == 0)
      {
        timelines.remove(timeline);
      }
    }

    repaint();
  }

  public void componentResized(ComponentEvent e)
  {
  }

  public void componentMoved(ComponentEvent e)
  {
  }

  public void componentShown(ComponentEvent e)
  {
  }

  public void componentHidden(ComponentEvent e)
  {
  }
}
