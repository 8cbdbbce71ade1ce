// Stand-in for the Outlook COM bridge (no registry serves it): an e-mail. Created in the Outbox
// folder, send() stores it there with its recipient, text, send time and attachment paths.
package com.moyosoft.connector.ms.outlook.mail;

import com.moyosoft.connector.ms.outlook.item.OutlookItem;
import java.io.File;
import java.util.Date;

public class OutlookMail extends OutlookItem {
    private int attachments = 0;

    public OutlookMail(File dir, File file) { super(dir, file); }

    public void setTo(String to) { set("To", to); }
    public void setSubject(String subject) { set("Subject", subject); }
    public void setBody(String body) { set("Body", body); }

    public void addAttachment(File file) { set("Attachment." + (++attachments), file.getAbsolutePath()); }

    public void send() {
        set("Sent", new Date());
        save();
    }
}
