/*
 * Contract for models that hold contacts: addContact takes seven string fields and returns a
 * Contact, removeContact takes and returns one, and both may throw ModelException.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

public interface IHasContact {

    public Contact addContact(String firstName,
            String lastName,
            String concern,
            String position,
            String phone,
            String mobile,
            String email)
            throws ModelException;

    public Contact removeContact(Contact contact)
            throws ModelException;
}
