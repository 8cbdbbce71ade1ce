package eu.valvalin.r2.core.view.timetable;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.model.Event;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;

/**
 * Harmonogram
 * 
 */
public class Timetable extends JComponent implements PropertyChangeListener, IntervalListener
{
  /** Nazwy miesięcy */
  public final static String[] MONTHS = {"Styczeń", "Luty", "Marzec", "Kwiecień", "Maj", "Czerwiec",
      "Lipiec", "Sierpień", "Wrzesień", "Październik", "Listopad", "Grudzień"};

  /** Nazwy skrócone miesięcy */
  public final static String[] MONTHS_SHORT = {"Sty", "Lut", "Mar", "Kwi", "Maj", "Cze",
      "Lip", "Sie", "Wrz", "Paź", "Lis", "Gru"};

  /** Nazwy dni tygodnia */
  public final static String[] DAYS = {"Poniedziałek", "Wtorek", "Środa", "Czwartek", "Piątek",
      "Sobota", "Niedziela"};

  /** Skrócone nazwy dni tygodnia */
  public final static String[] DAYS_SHORT = {"Pn", "Wt", "Śr", "Cz", "Pt", "So", "Nie"};

  /** Tydzień kalendarzowy */
  public final static String WEEK = "Tydzień kalendarzowy";

  /** Tygodnie kalendarzowe */
  public final static String WEEKS = "Tygodnie kalendarzowe";

  /** Nazwa pola */
  public final static String DATE = "date";

  /** Nazwa pola */
  public final static String SELECTED_EVENT = "selectedEvent";

  /** Nazwa pola */
  public final static String HOVERED_EVENT = "hoveredEvent";

  /** Nazwa pola */
  public final static String EVENTS = "events";

  /** Nazwa pola */
  public final static String VIEW_TYPE = "viewType";

  /** Szerokość nagłówka */
  public static final int headerWidth = 60;

  /** Minimalna szerokość okna dnia */
  public final static int MINIMAL_DAY_WIDTH = 70;

  /**
   * Rodzaj harmonogramu
   * 
   */
  public enum ViewType
  {
    /** Dzienny */
    DAY,
    /** Tygodniowy */
    WEEK,
    /** Miesięczny */
    MONTH;
  }

  /** Komponent przewijający */
  private JScrollPane bodyScroll;

  /** Aktualna data */
  private Date date = new Date();

  /** Wybrane zdarzenie */
  private Event selectedEvent;

  /** Rodzaj widoku */
  private ViewType viewType = ViewType.DAY;

  /** Aktualna lista zdarzeń */
  private List<Event> events = null;

  /** Kolor siatki */
  private Color gridColor = new Color(0xD2D2D2);

  /** Kolor nagłówka */
  private Color headerColor = new Color(0xf2f2f2);

  /** Kolor nagłówka aktualnego dnia */
  private Color currentHeaderColor = new Color(0xB8CFE5);

  /** Kolor aktualnego dnia */
  private Color currentColor = new Color(0xDBE8F6);

  /** Kolor nagłówka zaznaczonego dnia */
  private Color selectedHeaderColor = new Color(0xf2f291);

  /** Kolor zaznaczonego dnia */
  private Color selectedColor = new Color(0xffff99);

  /** Widok harmonogramu */
  private TimetableView view = null;

  /** Wsparcie przedziałów */
  private IntervalSupport intervalSupport = null;

  /** Jasny kolor tekstu */
  private Color lightForegroundColor = new Color(0xFFFFFF);

  /** Ciemny kolor tekstu */
  private Color darkForegroundColor = new Color(0x000000);

  /**
   * Zwraca kolor tekstu czytelny na podanym kolorze tła
   * 
   * @param backgroundColor Kolor tła
   * @return Kolor tekstu
   */
  public Color getForegroundColor(Color backgroundColor)
  {
    // Picks black or white text for the given background. The weights sum to 1000, so the
    // brightness stays within 0..255.
    int r = backgroundColor.getRed();
    int g = backgroundColor.getGreen();
    int b = backgroundColor.getBlue();

    // The division is integer, so the fraction is dropped before the float conversion. Example:
    // 0xB8CFE5 gives (184*299 + 207*587 + 229*114) / 1000 = 202631 / 1000 = 202, which is above
    // 130, so the text is dark.
    float brightnes = (r * 299 + g * 587 + b * 114) / 1000;

    // The comparison is strict: a brightness of exactly 130 still gets light text.
    if (brightnes > 130.0f)
      return darkForegroundColor;

    return lightForegroundColor;
  }

  /**
   * Zwraca jasny kolor tekstu
   * 
   * @return Jasny kolor tekstu
   */
  public Color getLightForegroundColor()
  {
    return lightForegroundColor;
  }

  /**
   * Zwraca ciemny kolor tekstu
   * 
   * @return Ciemny kolor tekstu
   */
  public Color getDarkForegroundColor()
  {
    return darkForegroundColor;
  }

  /**
   * Zwraca kolor siatki
   * 
   * @return Kolor siatki
   */
  public Color getGridColor()
  {
    return gridColor;
  }

  /**
   * Zwraca kolor zaznaczenia
   * 
   * @return Kolor zaznaczenia
   */
  public Color getSelectedColor()
  {
    return selectedColor;
  }

  /**
   * Zwraca kolor zakładki zaznaczonej
   * 
   * @return Kolor zakładki zaznaczonej
   */
  public Color getSelectedHeaderColor()
  {
    return selectedHeaderColor;
  }

  /**
   * Zwraca kolor nagłówka
   * 
   * @return Kolor nagłówka
   */
  public Color getHeaderColor()
  {
    return headerColor;
  }

  /**
   * Zwraca kolor nagłówka aktualnego dnia
   * 
   * @return Kolor nagłówka aktualnego dnia
   */
  public Color getCurrentHeaderColor()
  {
    return currentHeaderColor;
  }

  /**
   * Zwraca kolor aktualnego dnia
   * 
   * @return Kolor aktualnego dnia
   */
  public Color getCurrentColor()
  {
    return currentColor;
  }

  /**
   * Zwraca aktualną datę
   * 
   * @return Aktualna data
   */
  public Date getDate()
  {
    return date;
  }

  /**
   * Ustawia aktualną datę
   * 
   * @param date Nowa data
   */
  public void setDate(Date date)
  {
    // Stores the date cut to midnight of its day in the default time zone, so views work with
    // whole days. A null date fails in Calendar.setTime.
    Date old = this.date;
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    this.date = cal.getTime();
    // The event is skipped when old and new dates are equal, so setting another time on the same
    // day notifies nobody.
    firePropertyChange(DATE, old, this.date);
  }

  /**
   * Zwraca rodzaj widoku
   * 
   * @return Rodzaj widoku
   */
  public ViewType getViewType()
  {
    return viewType;
  }

  /**
   * Ustawia rodzaj widoku
   * 
   * @param viewType Nowy rodzaj widoku
   */
  public void setViewType(ViewType viewType)
  {
    ViewType old = this.viewType;
    this.viewType = viewType;
    // This component listens to itself: a new value replaces the view, header and body in
    // propertyChange.
    firePropertyChange(VIEW_TYPE, old, this.viewType);
  }

  /**
   * Pobiera zdarzenia
   * 
   * @return Lista zdarzeń
   */
  public java.util.List<Event> getEvents()
  {
    return events;
  }

  /**
   * Ustawia zdarzenia
   * 
   * @param events Lista zdarzeń
   */
  public void setEvents(java.util.List<Event> events)
  {

    // The same list reference is kept here and handed to the current view, which builds its layout
    // from it.
    this.events = events;
    view.setEvents(events);
  }

  /**
   * Zwraca aktualnie wybrane zdarzenie
   * 
   * @return Zdarzenie
   */
  public Event getSelectedEvent()
  {

    return selectedEvent;
  }

  /**
   * Ustawia aktualnie wybrane zdarzenie
   */
  public void setSelectedEvent(Event selectedEvent)
  {
    Event old = this.selectedEvent;
    this.selectedEvent = selectedEvent;
    // The resulting event makes propertyChange repaint the view, so callers need no explicit
    // repaint.
    firePropertyChange(SELECTED_EVENT, old, this.selectedEvent);
  }

  /**
   * Inicjalizuje komponenty
   */
  public void initComponents()
  {
    // Needs view to be set, and the constructor creates it first. The header goes into the scroll
    // pane's column header, so it stays fixed while the body scrolls.
    setLayout(new BorderLayout());

    bodyScroll = new JScrollPane(view.getBody());
    bodyScroll.setColumnHeaderView(view.getHeader());
    bodyScroll.setBorder(null);
    add(bodyScroll, BorderLayout.CENTER);

    setBackground(Color.WHITE);
    bodyScroll.setBackground(Color.WHITE);
  }

  /**
   * Dodaj zdarzenie
   * 
   * @param event Zdarzenie
   */
  public void addEvent(Event event)
  {
    view.addEvent(event);
  }

  /**
   * Usuń zdarzenie
   * 
   * @param event Zdarzenie
   */
  public void removeEvent(Event event)
  {
    view.removeEvent(event);
  }

  /**
   * Wywołuje zdarzenie zaznaczenia przedziału
   * 
   * @param interval Przedział
   */
  public void fireSelectEvent(Interval interval)
  {
    intervalSupport.fireSelectEvent(interval);
  }

  /**
   * Wywołuje zdarzenie odznaczenia przedziału
   */
  public void fireUnselectEvent()
  {
    intervalSupport.fireUnselectEvent();
  }

  /**
   * Wywołuje zdarzenie modyfikacji przedziału
   * 
   * @param interval Przedział
   */
  public void fireUpdateEvent(Interval interval)
  {
    intervalSupport.fireUpdateEvent(interval);
  }

  /**
   * Wywołuje zdarzenie dodania przedziału
   * 
   * @param date Data
   */
  public void fireInsertEvent(Date date)
  {
    intervalSupport.fireInsertEvent(date);
  }

  /**
   * Wywołuje zdarzenie najechania na przedział
   * 
   * @param interval Przedział
   * @param x Współrzędna ekranowa x
   * @param y Współrzędna ekranowa y
   */
  public void fireOverEvent(Interval interval, int x, int y)
  {
    intervalSupport.fireOverEvent(interval, x, y);
  }

  /**
   * Wywołuje zdarzenie opuszczenia przedziału
   * 
   * @param x Współrzędna ekranowa x
   * @param y Współrzędna ekranowa y
   */
  public void fireOutEvent(int x, int y)
  {
    intervalSupport.fireOutEvent(x, y);
  }

  /**
   * Dodaje słuchacza przedziałów
   * 
   * @param l Słuchacz przedziału
   */
  public void addIntervalListener(IntervalListener l)
  {
    intervalSupport.addIntervalListener(l);
  }

  /**
   * Usuwa słuchacza przedziałów
   * 
   * @param l Słuchacz przedziału
   */
  public void removeIntervalListener(IntervalListener l)
  {
    intervalSupport.removeIntervalListener(l);
  }

  /**
   * Konstruktor
   */
  public Timetable()
  {
    // Created first because addIntervalListener and the fire methods delegate to it.
    intervalSupport = new IntervalSupport(this);

    // The initial view is the day view, matching the default viewType.
    view = new TimetableDayView(this);

    initComponents();

    // Hour rows are 61 px high (60 px plus a 1 px grid line), so 8 * 61 = 488 opens the view near
    // 08:00.
    bodyScroll.getViewport().setViewPosition(new Point(0, 8 * 60 + 8));
    
    // Ten times the default step, so the wheel moves through the tall day body at a usable pace.
    bodyScroll.getVerticalScrollBar().setUnitIncrement(bodyScroll.getVerticalScrollBar().getUnitIncrement() * 10);

    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date());
    // Goes through setDate so the start date is cut to midnight. This runs before the component is
    // registered as its own listener, so the initial DATE change is not handled here.
    setDate(cal.getTime());
    addPropertyChangeListener(this);
    // Listens to its own interval events to show and hide the hover tooltip.
    addIntervalListener(this);
  }

  /**
   * Zwraca numer dnia tygodnia
   * 
   * @param day Dzień tygodnia
   * @return Numer dnia tygodnia
   */
  public static int getNumberByDay(int day)
  {
    // Maps Calendar day constants to a Monday-first index 0..6 for DAYS and DAYS_SHORT. Sunday and
    // any unknown value give 6.
    switch (day)
    {
      case Calendar.MONDAY:
        return 0;
      case Calendar.TUESDAY:
        return 1;
      case Calendar.WEDNESDAY:
        return 2;
      case Calendar.THURSDAY:
        return 3;
      case Calendar.FRIDAY:
        return 4;
      case Calendar.SATURDAY:
        return 5;
      default:
        return 6;
    }
  }

  /**
   * Number of calendar days from the day of start to the day of the given time. An end after the
   * start counts up to its last millisecond, so an end at exactly 00:00 adds no day.
   * 
   * @param from start
   * @param to end time in milliseconds
   * @return calendar days between
   */
  static int calendarDaysBetween(Calendar from, long to)
  {
    Calendar start = (Calendar) from.clone();
    Calendar end = (Calendar) from.clone();
    end.setTimeInMillis(to > from.getTimeInMillis() ? to - 1 : to);
    for (Calendar c : new Calendar[] { start, end })
    {
      c.set(Calendar.HOUR_OF_DAY, 0);
      c.set(Calendar.MINUTE, 0);
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);
    }
    return (int) Math.round((end.getTimeInMillis() - start.getTimeInMillis()) / (60 * 60 * 24 * 1000.0));
  }

  /**
   * Zwraca dzień według numeru dnia tygodnia
   * 
   * @param number Numer dnia tygodnia
   * @return Dzień tygodnia
   */
  public static int getDayByNumber(int number)
  {
    // Inverse of getNumberByDay. Any number outside 0..5 gives SUNDAY.
    switch (number)
    {
      case 0:
        return Calendar.MONDAY;
      case 1:
        return Calendar.TUESDAY;
      case 2:
        return Calendar.WEDNESDAY;
      case 3:
        return Calendar.THURSDAY;
      case 4:
        return Calendar.FRIDAY;
      case 5:
        return Calendar.SATURDAY;
      default:
        return Calendar.SUNDAY;
    }
  }

  @Override
  public void repaint()
  {
    super.repaint();

    // The view's header and body are separate components, so they are repainted as well.
    view.repaint();
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
  }

  @Override
  public Dimension getPreferredSize()
  {
    // The size comes from the current view, so it changes with the view type.
    return view.getPreferredSize();
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt)
  {
    // Only this component's own properties are handled. A DATE change triggers nothing here.
    if (evt.getSource() == this)
    {
      if (evt.getPropertyName().equals(VIEW_TYPE))
      {
        if (evt.getNewValue().equals(ViewType.DAY))
        {
          // A fresh view is built from this timetable, and the scroll pane gets its new header and
          // body.
          view = new TimetableDayView(this);

          bodyScroll.setColumnHeaderView(view.getHeader());
          bodyScroll.setViewportView(view.getBody());
          bodyScroll.getViewport().setViewPosition(new Point(0, 8 * 60 + 8));
        }
        else if (evt.getNewValue().equals(ViewType.WEEK))
        {
          view = new TimetableWeekView(this);

          bodyScroll.setColumnHeaderView(view.getHeader());
          bodyScroll.setViewportView(view.getBody());
          bodyScroll.getViewport().setViewPosition(new Point(0, 8 * 60 + 8));
        }
        else
        {
          view = new TimetableMonthView(this);

          bodyScroll.setColumnHeaderView(view.getHeader());
          bodyScroll.setViewportView(view.getBody());
          // The month view starts at the top; the day and week views start at 08:00.
          bodyScroll.getViewport().setViewPosition(new Point(0, 0));
        }

        view.repaint();
      }
      else if (evt.getPropertyName().equals(SELECTED_EVENT))
      {
        view.repaint();
      }
      else if (evt.getPropertyName().equals(DATE))
      {
      }
    }
  }

  @Override
  public void actionPerformed(IntervalEvent event)
  {
    // Builds the hover tooltip as HTML from the event. Employee, case, institution and person
    // lines appear only when set, and the description only when it is non-empty.
    if (event.getType() == IntervalEvent.Type.OVER)
    {
      Interval interval = event.getInterval();
      
      {
        JToolTip tip = view.getToolTip();
  
        StringBuilder sb = new StringBuilder();
        sb.append("<html><b>");
        sb.append(interval.getEvent().getTitle());
        sb.append("</b><br/>");
        sb.append("<b>");
        sb.append(Main.getInstance().translate("FROM"));
        sb.append(": </b>");
        sb.append(Main.getInstance().getTimestampFormat().format(interval.getEvent().getFrom()));
        sb.append("<br/>");
        sb.append("<b>");
        sb.append(Main.getInstance().translate("TO"));
        sb.append(": </b>");
        sb.append(Main.getInstance().getTimestampFormat().format(interval.getEvent().getTo()));
        sb.append("<br/>");
        if (interval.getEvent().getEmployee() != null)
        {
          sb.append("<b>");
          sb.append(Main.getInstance().translate("EMPLOYEE"));
          sb.append(": </b>");
          sb.append(interval.getEvent().getEmployee().getFirstName());
          sb.append(" ");
          sb.append(interval.getEvent().getEmployee().getLastName());
          sb.append("<br/>");
        }
  
        if (interval.getEvent().getCaze() != null)
        {
          sb.append("<b>");
          sb.append(Main.getInstance().translate("CASE"));
          sb.append(": </b>");
          sb.append(interval.getEvent().getCaze().getNumber());
          sb.append("<br/>");
        }
        if (interval.getEvent().getInstitution() != null)
        {
          sb.append("<b>");
          sb.append(Main.getInstance().translate("INSTITUTION"));
          sb.append(": </b>");
          sb.append(interval.getEvent().getInstitution().getName());
          sb.append("<br/>");
        }
        if (interval.getEvent().getPerson() != null)
        {
          sb.append("<b>");
          sb.append(Main.getInstance().translate("PERSON"));
          sb.append(": </b>");
          // A person with a name shows that name; otherwise the first and last names are joined.
          if (interval.getEvent().getPerson().getName() != null)
          {
            sb.append(interval.getEvent().getPerson().getName());
          }
          else
          {
            sb.append(interval.getEvent().getPerson().getFirstName());
            sb.append(" ");
            sb.append(interval.getEvent().getPerson().getLastName());
          }
          sb.append("<br/>");
        }
        if (interval.getEvent().getDescription() != null && !interval.getEvent().getDescription().isEmpty())
        {
          sb.append("<b>");
          sb.append(Main.getInstance().translate("DESCRIPTION"));
          sb.append(": </b>");
          sb.append(interval.getEvent().getDescription());
        }
        sb.append("</html>");
  
        tip.setTipText(sb.toString());
  
        int x = event.getX();
        int y = event.getY();
  
        int w = view.getBody().getWidth();
        int h = view.getBody().getHeight();
        Rectangle r = bodyScroll.getViewport().getViewRect();
  
        // Podpowiedź po prawej/dolnej stronie kursora, jeśli mieści się w widoku
        int nx =
            (x + 200 + 10 < r.x + r.width)
              ? x + 10
              : x - 200 - 10;
        // The same rule applies vertically. With the viewport at y 400, height 500 and the cursor
        // at y 800, 1010 is not below 900, so the tip goes to 590, above the cursor.
        int ny =
            (y + 200 + 10 < r.y + r.height)
              ? y + 10
              : y - 200 - 10;
  
        // The tip always gets a fixed 200 x 200 box, matching the sizes in the placement test.
        tip.setBounds(nx, ny, 200, 200);
        tip.setVisible(true);
      }
    }
    else if (event.getType() == IntervalEvent.Type.OUT)
    {
      // Moving off every interval hides the tip.
      view.getToolTip().setVisible(false);
    }
  }
}
