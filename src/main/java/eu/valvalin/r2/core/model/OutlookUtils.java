/*
 * Wraps one live Outlook connection, opened in the constructor and held until dispose, through
 * which calendar, task and contact folders are read and new items and mail are written. The select
 * methods narrow a folder's items by an Outlook date restriction built in restriction, then by a
 * subject phrase checked in Java through contains. The create methods copy fields between Outlook
 * items and the application's Action and Person, writing the database side through Action.insert
 * and Person.insert with the session employee from Main. Folder queries, item creation and sending
 * wrap their connector calls so a COM failure surfaces as the single translated ModelException
 * from connectorError.
 */
package eu.valvalin.r2.core.model;

import com.moyosoft.connector.com.ComponentObjectModelException;
import com.moyosoft.connector.exception.LibraryNotFoundException;
import com.moyosoft.connector.ms.outlook.Outlook;
import com.moyosoft.connector.ms.outlook.appointment.OutlookAppointment;
import com.moyosoft.connector.ms.outlook.contact.OutlookContact;
import com.moyosoft.connector.ms.outlook.folder.FolderType;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;
import com.moyosoft.connector.ms.outlook.item.ItemType;
import com.moyosoft.connector.ms.outlook.item.ItemsIterator;
import com.moyosoft.connector.ms.outlook.item.OutlookItem;
import com.moyosoft.connector.ms.outlook.item.OutlookItemType;
import com.moyosoft.connector.ms.outlook.mail.OutlookMail;
import com.moyosoft.connector.ms.outlook.task.OutlookTask;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.model.exception.ModelException;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One connection to Outlook and the exchanges the application makes with it: calendar and task
 * items to and from actions, contacts to and from persons, and e-mail. Connector failures become a
 * ModelException with the translated ERROR_OUTLOOK_CONNECTOR message, as in Appointment.
 */
public class OutlookUtils {

    /**
     * The one connection every query, create and send method goes through; it is set by the
     * constructor or construction fails, so it is not null on a built instance.
     */
    private Outlook outlook = null;

    /**
     * Opening the connection can fail because the COM call fails or because the native connector
     * library cannot be loaded; both end in the same ModelException, so callers cannot tell the
     * two apart.
     */
    public OutlookUtils() throws ModelException {
        try {
            outlook = new Outlook();
        } catch (ComponentObjectModelException | LibraryNotFoundException ex) {
            throw connectorError();
        }
    }

    public Outlook getOutlook() {
        return outlook;
    }

    /**
     * Releases the connection held in outlook; call it only after the last select, create or send
     * call on this instance, since all of them use it.
     */
    public void dispose() {
        outlook.dispose();
    }

    /** Every folder, subfolders included, whose items are of the given type. */
    public List<OutlookFolder> selectFolders(ItemType type) {
        // Results are gathered depth first, each folder before its subfolders, in the order
        // getFolders returns them.
        List<OutlookFolder> result = new ArrayList<OutlookFolder>();
        for (OutlookFolder folder : outlook.getFolders()) {
            collectFolders(folder, type, result);
        }
        return result;
    }

    /**
     * A folder of another type is not added, but its subfolders are still searched, so a matching
     * folder nested under a non-matching one is found.
     */
    private void collectFolders(OutlookFolder folder, ItemType type, List<OutlookFolder> result) {
        if (folder.getDefaultItemType() == type) {
            result.add(folder);
        }
        for (OutlookFolder sub : folder.getFolders()) {
            collectFolders(sub, type, result);
        }
    }

    /** Appointments of the folder starting between "dateFrom" and "dateTo" whose subject holds "phrase". */
    public List<OutlookAppointment> selectAppointments(Map filter, OutlookFolder folder) throws ModelException {
        List<OutlookAppointment> result = new ArrayList<OutlookAppointment>();
        try {
            // With neither date set the restriction is null, the same value selectContacts
            // documents as giving all items, so only the phrase filters.
            ItemsIterator it = folder.getItems().findItems(restriction("Start", filter), true);
            while (it.hasNext()) {
                OutlookItem item = it.nextItem();
                // The type test comes before the cast, so items of another kind in a calendar
                // folder are skipped instead of failing the cast; null items are skipped too.
                if (item != null && item.getType().isAppointment()
                        && contains(((OutlookAppointment) item).getSubject(), filter)) {
                    result.add((OutlookAppointment) item);
                }
            }
        } catch (ComponentObjectModelException ex) {
            throw connectorError();
        }
        return result;
    }

    /** Tasks due between "dateFrom" and "dateTo" whose subject holds "phrase". */
    public List<OutlookTask> selectTasks(Map filter) throws ModelException {
        List<OutlookTask> result = new ArrayList<OutlookTask>();
        try {
            OutlookFolder folder = outlook.getDefaultFolder(FolderType.TASKS);
            // Unlike selectAppointments this always reads the default tasks folder and restricts
            // on DueDate rather than Start.
            ItemsIterator it = folder.getItems().findItems(restriction("DueDate", filter), false);
            while (it.hasNext()) {
                OutlookItem item = it.nextItem();
                if (item != null && item.getType() == OutlookItemType.TASK
                        && contains(((OutlookTask) item).getSubject(), filter)) {
                    result.add((OutlookTask) item);
                }
            }
        } catch (ComponentObjectModelException ex) {
            throw connectorError();
        }
        return result;
    }

    /** Contacts matching the Outlook restriction; null gives all. */
    public List<OutlookContact> selectContacts(String filter) throws ModelException {
        List<OutlookContact> result = new ArrayList<OutlookContact>();
        try {
            OutlookFolder folder = outlook.getDefaultFolder(FolderType.CONTACTS);
            // The filter string goes to Outlook unchanged; no phrase matching is done here.
            ItemsIterator it = folder.getItems().findItems(filter, false);
            while (it.hasNext()) {
                OutlookItem item = it.nextItem();
                if (item != null && item.getType() == OutlookItemType.CONTACT) {
                    result.add((OutlookContact) item);
                }
            }
        } catch (ComponentObjectModelException ex) {
            throw connectorError();
        }
        return result;
    }

    public OutlookAppointment createAppointmentFromAction(Action action, OutlookFolder folder) throws ModelException {
        try {
            OutlookAppointment oa = (OutlookAppointment) folder.createItem(ItemType.APPOINTMENT);
            oa.setSubject(action.getName());
            oa.setBody(action.getDescription());
            // Start and end both take the action's single date, so the appointment has no length.
            oa.setStart(action.getDate());
            oa.setEnd(action.getDate());
            oa.save();
            return oa;
        } catch (ComponentObjectModelException ex) {
            throw connectorError();
        }
    }

    /**
     * Always writes into the default tasks folder; the action's date becomes the due date.
     */
    public OutlookTask createTaskFromAction(Action action) throws ModelException {
        try {
            OutlookFolder folder = outlook.getDefaultFolder(FolderType.TASKS);
            OutlookTask ot = (OutlookTask) folder.createItem(ItemType.TASK);
            ot.setSubject(action.getName());
            ot.setBody(action.getDescription());
            ot.setDueDate(action.getDate());
            ot.save();
            return ot;
        } catch (ComponentObjectModelException ex) {
            throw connectorError();
        }
    }

    /** A new action at the appointment's start, authored by the logged-in employee. */
    public Action createActionFromAppointment(OutlookAppointment appointment, Employee employee, Case caze, Stage stage) throws ModelException {
        return createAction(appointment.getStart(), Action.DATE_DATE, appointment.getSubject(), appointment.getBody(), employee, caze, stage);
    }

    /** A new action with the task's due date as deadline, authored by the logged-in employee. */
    public Action createActionFromTask(OutlookTask task, Employee employee, Case caze, Stage stage) throws ModelException {
        return createAction(task.getDueDate(), Action.DATE_DEADLINE, task.getSubject(), task.getBody(), employee, caze, stage);
    }

    private Action createAction(Date date, String dateType, String name, String description, Employee employee, Case caze, Stage stage) throws ModelException {
        // An action tied to a case is a case action; with a null case it becomes a person action.
        String type = caze != null ? Action.TYPE_CASE : Action.TYPE_PERSON;
        // Validation runs before the insert, so a rejected date, name, case or stage stops the
        // call before any row is written.
        Action.validate(date, name, type, caze, stage);
        return Action.insert(date, dateType, name, description, false, false, null, null, null,
                Main.getInstance().getSession().getEmployee(), null, employee, null, caze, stage, null, null, type,
                new ArrayList<Phase>());
    }

    /**
     * Fields are copied as they are, nulls included, except the street line, which is built from
     * three parts.
     */
    public OutlookContact createContactFromPerson(Person person) throws ModelException {
        try {
            OutlookFolder folder = outlook.getDefaultFolder(FolderType.CONTACTS);
            OutlookContact oc = (OutlookContact) folder.createItem(ItemType.CONTACT);
            oc.setFirstName(person.getFirstName());
            oc.setLastName(person.getLastName());
            oc.setCompanyName(person.getName());
            oc.setEmail1Address(person.getEmail());
            oc.setBusinessTelephoneNumber(person.getPhone());
            oc.setMobileTelephoneNumber(person.getMobile());
            // Street "Main", number "5", apt "2" give "Main 5/2"; with no number or apt the
            // trailing space is trimmed to "Main"; a null street gives no street at all, whatever
            // number and apt hold.
            oc.setBusinessAddressStreet(person.getStreet() == null ? null
                    : (person.getStreet() + " " + (person.getNumber() == null ? "" : person.getNumber())
                    + (person.getApt() == null ? "" : "/" + person.getApt())).trim());
            oc.setBusinessAddressPostalCode(person.getZip());
            oc.setBusinessAddressCity(person.getCity());
            oc.save();
            return oc;
        } catch (ComponentObjectModelException ex) {
            throw connectorError();
        }
    }

    /**
     * Stores the contact as a new person: personal with first and last name, else a company with
     * the company name, else of type other.
     */
    public Person createPersonFromContact(OutlookContact contact, boolean customer) throws ModelException {
        // Every text field passes through text, so missing contact fields become empty strings
        // rather than nulls in the new person.
        String firstName = text(contact.getFirstName());
        String lastName = text(contact.getLastName());
        String company = text(contact.getCompanyName());
        // First name "Ann" with a blank last name and company "Smith & Co" gives TYPE_COMPANY,
        // since both names are needed for TYPE_PERSONAL.
        String type = !firstName.isEmpty() && !lastName.isEmpty() ? Person.TYPE_PERSONAL
                : !company.isEmpty() ? Person.TYPE_COMPANY : Person.TYPE_OTHER;
        // The session employee and the current time are passed with the contact's data; the
        // customer flag comes from the caller.
        return Person.insert(company, firstName, lastName, "", "", "", "",
                text(contact.getBusinessAddressStreet()), "", "", text(contact.getBusinessAddressPostalCode()),
                text(contact.getBusinessAddressCity()), null, null, false, "", "", "", "", "", null, null, "", false,
                text(contact.getBusinessTelephoneNumber()), text(contact.getMobileTelephoneNumber()), "",
                text(contact.getEmail1Address()), "", type, "", "", customer, "CASE", 0, null, false, 0, 0, null,
                Main.getInstance().getSession().getEmployee(), new Date(), "", "", "");
    }

    /** Sends the e-mail through Outlook with the files attached. */
    public void sendEmail(String to, String subject, String body, List<File> files) throws ModelException {
        try {
            // The mail is created in the outbox folder and sent from there.
            OutlookFolder outbox = outlook.getDefaultFolder(FolderType.OUTBOX);
            OutlookMail mail = (OutlookMail) outbox.createItem(ItemType.MAIL);
            mail.setTo(to);
            mail.setSubject(subject);
            mail.setBody(body);
            // A null file list sends the mail with no attachments; an empty list does the same.
            if (files != null) {
                for (File file : files) {
                    mail.addAttachment(file);
                }
            }
            mail.send();
        } catch (ComponentObjectModelException ex) {
            throw connectorError();
        }
    }

    /** Outlook restriction on a date field from the filter's "dateFrom" and "dateTo"; null when neither is set. */
    private static String restriction(String field, Map filter) {
        // Dates are written with the application's Outlook timestamp format from Main, so the
        // restriction text follows that format.
        DateFormat df = Main.getInstance().getOutlookTimestampFormat();
        Date from = (Date) filter.get("dateFrom");
        Date to = (Date) filter.get("dateTo");
        List<String> terms = new ArrayList<String>();
        // Each bound is inclusive and optional: only "dateFrom" set gives one term "[Start] >=
        // '...'", both set give two terms.
        if (from != null) {
            terms.add("[" + field + "] >= '" + df.format(from) + "'");
        }
        if (to != null) {
            terms.add("[" + field + "] <= '" + df.format(to) + "'");
        }
        // Two terms are joined as "[Start] >= '...' AND [Start] <= '...'"; no terms give null
        // rather than an empty string.
        return terms.isEmpty() ? null : String.join(" AND ", terms);
    }

    /** True when the filter has no "phrase" or the subject holds it, ignoring case. */
    private static boolean contains(String subject, Map filter) {
        // Phrase " Court " matches subject "District COURT hearing", since both sides are
        // lower-cased and the phrase is trimmed; a set phrase never matches a null subject.
        String phrase = (String) filter.get("phrase");
        return phrase == null || phrase.trim().isEmpty()
                || (subject != null && subject.toLowerCase().contains(phrase.trim().toLowerCase()));
    }

    /**
     * Turns null into an empty string and trims the rest, so callers can test isEmpty without a
     * null check.
     */
    private static String text(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw connectorError() and
     * the compiler sees that the catch block ends there.
     */
    private static ModelException connectorError() {
        return new ModelException(Main.getInstance().translate("ERROR_OUTLOOK_CONNECTOR"));
    }
}
