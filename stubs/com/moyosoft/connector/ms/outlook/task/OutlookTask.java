// Stand-in for the Outlook COM bridge (no registry serves it): a task item (see OutlookItem).
package com.moyosoft.connector.ms.outlook.task;

import com.moyosoft.connector.ms.outlook.item.OutlookItem;
import java.io.File;
import java.util.Date;

public class OutlookTask extends OutlookItem {
    public OutlookTask(File dir, File file) { super(dir, file); }

    public String getSubject() { return get("Subject"); }
    public void setSubject(String subject) { set("Subject", subject); }
    public Date getStartDate() { return getDate("StartDate"); }
    public void setStartDate(Date start) { set("StartDate", start); }
    public Date getDueDate() { return getDate("DueDate"); }
    public void setDueDate(Date due) { set("DueDate", due); }
    public String getBody() { return get("Body"); }
    public void setBody(String body) { set("Body", body); }
}
