// Stand-in for the Outlook COM bridge (no registry serves it): an item is a properties file
// (UTF-8) in its folder's directory. Keys are the Outlook field names (Subject, Start, ...);
// dates are written as yyyy-MM-dd HH:mm:ss, and read with or without the seconds.
package com.moyosoft.connector.ms.outlook.item;

import com.moyosoft.connector.com.ComponentObjectModelException;
import com.moyosoft.connector.ms.outlook.appointment.OutlookAppointment;
import com.moyosoft.connector.ms.outlook.contact.OutlookContact;
import com.moyosoft.connector.ms.outlook.mail.OutlookMail;
import com.moyosoft.connector.ms.outlook.task.OutlookTask;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Properties;

public class OutlookItem {
    static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm[:ss]");
    private final File dir;
    private File file;
    final Properties props = new Properties();

    protected OutlookItem(File dir, File file) { this.dir = dir; this.file = file; }

    /** An item of the given type; with a file, its fields are read from it. */
    public static OutlookItem create(OutlookItemType type, File dir, File file) {
        OutlookItem item = type == OutlookItemType.APPOINTMENT ? new OutlookAppointment(dir, file)
                : type == OutlookItemType.TASK ? new OutlookTask(dir, file)
                : type == OutlookItemType.CONTACT ? new OutlookContact(dir, file) : new OutlookMail(dir, file);
        item.props.setProperty("Type", type.name());
        return item;
    }

    static OutlookItem load(File file, ItemType defaultType) {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException ex) {
            throw new ComponentObjectModelException("Cannot read item " + file, ex);
        }
        p.setProperty("Type", p.getProperty("Type", defaultType.name()).trim().toUpperCase());
        OutlookItem item = create(OutlookItemType.valueOf(p.getProperty("Type")), file.getParentFile(), file);
        item.props.putAll(p);
        return item;
    }

    public OutlookItemType getType() { return OutlookItemType.valueOf(props.getProperty("Type")); }

    /** Writes the item to its file, creating the file for a new item. */
    public void save() {
        try {
            if (file == null) {
                file = File.createTempFile(getType().name().toLowerCase() + "-"
                        + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmssSSS-")), ".properties", dir);
            }
            try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                props.store(w, null);
            }
        } catch (IOException ex) {
            throw new ComponentObjectModelException("Cannot save item in " + dir, ex);
        }
    }

    /** Like Outlook, an empty text field reads as "", never null. */
    protected String get(String key) { return props.getProperty(key, ""); }

    protected void set(String key, Object value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, value instanceof Date ? LocalDateTime.ofInstant(((Date) value).toInstant(),
                    ZoneId.systemDefault()).format(DATE_FORMAT) : value.toString());
        }
    }

    protected Date getDate(String key) { return toDate(get(key)); }

    static Date toDate(String value) {
        return value == null || value.isBlank() ? null
                : Date.from(LocalDateTime.parse(value.trim(), DATE_FORMAT).atZone(ZoneId.systemDefault()).toInstant());
    }
}
