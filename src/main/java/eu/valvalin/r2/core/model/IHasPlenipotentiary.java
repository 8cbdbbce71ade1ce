package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.util.List;

/**
 * Implemented by models that hold plenipotentiaries. The address is passed as strings, and the
 * province and country as untyped objects.
 */
public interface IHasPlenipotentiary {

    public List<Plenipotentiary> getPlenipotentiaries();

    public void setPlenipotentiaries(List<Plenipotentiary> plenipotentiaries);

    public Plenipotentiary addPlenipotentiary(String name,
            String street,
            String number,
            String apt,
            String zip,
            String city,
            Object province,
            Object country,
            String phone,
            String email,
            String comment)
            throws ModelException;

    public Plenipotentiary removePlenipotentiary(Plenipotentiary plenipotentiary)
            throws ModelException;
}
