package eu.valvalin.r2.core.view;

import com.moyosoft.connector.ms.outlook.contact.OutlookContact;

import eu.valvalin.r2.core.model.Person;

public class ContactPersonMatcher {

	/**
	 * Null arguments never match. Otherwise a match is either "last first" names equal ignoring
	 * case, or the Outlook company name equal to the person's name; blank names never match.
	 */
	public boolean match(OutlookContact outlookContact, Person person) {
		if (outlookContact == null || person == null) {
			return false;
		}
		
		String lastnameAndFirstname1 = outlookContact.getLastName() + " " + outlookContact.getFirstName();
		String lastnameAndFirstname2 = person.getLastName() + " " + person.getFirstName();
		
		boolean match = !lastnameAndFirstname1.isBlank() && lastnameAndFirstname1.equalsIgnoreCase(lastnameAndFirstname2);
		match = (match || (!outlookContact.getCompanyName().isBlank() && outlookContact.getCompanyName().equalsIgnoreCase(person.getName())));
		
		return match;
	}
}
