// Stand-in for the Outlook COM bridge (no registry serves it): a calendar item (see OutlookItem).
package com.moyosoft.connector.ms.outlook.appointment;

import com.moyosoft.connector.ms.outlook.item.OutlookItem;
import java.io.File;
import java.util.Date;

/**
 * Maps calendar fields to item keys of the same name; a blank reminder value reads as 0, other
 * text is trimmed and parsed as an int.
 */
public class OutlookAppointment extends OutlookItem {
    public OutlookAppointment(File dir, File file) { super(dir, file); }

    public String getSubject() { return get("Subject"); }
    public void setSubject(String subject) { set("Subject", subject); }
    public Date getStart() { return getDate("Start"); }
    public void setStart(Date start) { set("Start", start); }
    public Date getEnd() { return getDate("End"); }
    public void setEnd(Date end) { set("End", end); }
    public String getLocation() { return get("Location"); }
    public void setLocation(String location) { set("Location", location); }
    public String getBody() { return get("Body"); }
    public void setBody(String body) { set("Body", body); }
    public void setAllDayEvent(boolean allDay) { set("AllDayEvent", allDay); }

    public int getReminderMinutesBeforeStart() {
        String minutes = get("ReminderMinutesBeforeStart");
        return minutes.isBlank() ? 0 : Integer.parseInt(minutes.trim());
    }

    public void setReminderMinutesBeforeStart(int minutes) { set("ReminderMinutesBeforeStart", minutes); }
}
