package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

/**
 * Implemented by models that own contacts. Each call returns the contact added or removed.
 */
public interface IHasContact {

    public Contact addContact(String school,
            String directions,
            String fullname,
            String phone,
            String fax,
            String email,
            String description)
            throws ModelException;

    public Contact removeContact(Contact contact)
            throws ModelException;
}
