/*
 * Holds a calendar entry built from an Event and writes it into the default calendar of a local
 * Outlook installation through a COM connector. createInstance copies the title, times and
 * description from the event, takes the location from the linked institution for trial events, and
 * turns the event's reminder into minutes before the start. insert() opens an Outlook session,
 * fetches the calendar folder and passes it to insert(folder), which creates the Outlook item,
 * copies every field and saves it; the session is disposed afterwards whether or not saving
 * worked.
 */
package eu.valvalin.r2.core.model;

import com.moyosoft.connector.com.ComponentObjectModelException;
import com.moyosoft.connector.exception.LibraryNotFoundException;
import com.moyosoft.connector.ms.outlook.Outlook;
import com.moyosoft.connector.ms.outlook.appointment.OutlookAppointment;
import com.moyosoft.connector.ms.outlook.folder.FolderType;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;
import com.moyosoft.connector.ms.outlook.item.ItemType;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.model.exception.ModelException;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.joda.time.Minutes;

public class Appointment {

    private String subject;
    private String location;
    private java.util.Date startTime;
    private java.util.Date endTime;
    private String body;
    /**
     * Kept in minutes before the start and handed unchanged to setReminderMinutesBeforeStart by
     * insert(folder).
     */
    private int reminder = 0; //min

    public Appointment() {

    }

    public Appointment(String subject, String location, java.util.Date startTime, java.util.Date endTime,
                       String body, int reminder) {
        this();
        this.subject = subject;
        this.location = location;
        this.startTime = startTime;
        this.endTime = endTime;
        this.body = body;
        this.reminder = reminder;
    }

    public static java.util.List<Appointment> selectByDate(Date from, Date to) {
        return null;
    }

    public static Appointment createInstance(Event event) throws ModelException {
        Appointment that = new Appointment();
        that.setSubject(event.getTitle());
        that.setStartTime(event.getFrom());
        that.setEndTime(event.getTo());
        // The location is filled only for events of type TRIAL that reference an institution with
        // a positive id, using that institution's address loaded from the database;
        // event.getType() must not be null here.
        if (event.getType().equals("TRIAL") && event.getInstitutionId() > 0) {
            Institution inst = Institution.selectById(event.getInstitutionId());
            that.setLocation(inst.getAddress());
        }
        // Without a reminder on the event, the default of 0 minutes stays.
        if (event.getReminder() != null) {
            // A BEFORE reminder already carries its offset, cast to int. Any other type holds an
            // absolute date, so the offset is the whole minutes from that date to the event start:
            // a 09:30 reminder for a 10:00 start gives 30, and a reminder after the start gives a
            // negative value.
            if (event.getReminder().getType().equals("BEFORE")) {
                that.setReminder((int) event.getReminder().getBefore());
            } else {
                that.setReminder(Minutes.minutesBetween(new DateTime(event.getReminder().getDate()),
                                                        new DateTime(event.getFrom())).getMinutes());
            }
        }
        that.setBody(event.getDescription());
        return that;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getReminder() {
        return reminder;
    }

    public void setReminder(int reminder) {
        this.reminder = reminder;
    }

    public void insert() throws ModelException {
        Outlook outlook = null;
        try {
            // The session is created for each call and disposed in finally, so the folder must not
            // be used after insert(folder) returns.
            outlook = new Outlook();
            OutlookFolder folder = outlook.getDefaultFolder(FolderType.CALENDAR);
            insert(folder);
        } catch (ComponentObjectModelException ex) {
            throw new ModelException(Main.getInstance().translate("ERROR_OUTLOOK_CONNECTOR"));
        } catch (LibraryNotFoundException ex) {
            throw new ModelException(Main.getInstance().translate("ERROR_OUTLOOK_CONNECTOR"));
        } finally {
            if (outlook != null) {
                outlook.dispose();
            }
        }
    }

    public void insert(OutlookFolder folder) {
        OutlookAppointment oa = (OutlookAppointment) folder.createItem(ItemType.APPOINTMENT);
        oa.setSubject(subject);
        oa.setStart(startTime);
        oa.setEnd(endTime);
        oa.setLocation(location);
        oa.setBody(body);
        oa.setReminderMinutesBeforeStart(reminder);
        // An entry is flagged all-day only when it starts exactly at midnight and ends 24 whole
        // hours later, such as 00:00 to 00:00 the next day. A 00:00 to 23:59 entry gives 23 hours
        // and stays a timed entry.
        DateTime st = new DateTime(startTime);
        if (st.getMinuteOfHour() == 0 && st.getHourOfDay() == 0 &&
                    Hours.hoursBetween(st, new DateTime(endTime)).getHours() == 24) {
            oa.setAllDayEvent(true);
        }
        // Nothing reaches the calendar until save is called.
        oa.save();
    }

}
