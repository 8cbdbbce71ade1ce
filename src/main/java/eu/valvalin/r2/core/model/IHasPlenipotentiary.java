package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.util.List;

/**
 * Implemented by models that hold plenipotentiaries. Start and end dates are passed as strings,
 * and scan and power are untyped objects.
 */
public interface IHasPlenipotentiary {

    public List<Plenipotentiary> getPlenipotentiaries();

    public void setPlenipotentiaries(List<Plenipotentiary> plenipotentiaries);

    public Plenipotentiary addPlenipotentiary(String start_date,
            String end_date,
            String fullname,
            String address,
            String phone,
            String email,
            Object scan,
            Object power,
            String first_name,
            String middle_name,
            String last_name)
            throws ModelException;

    public Plenipotentiary removePlenipotentiary(Plenipotentiary plenipotentiary)
            throws ModelException;
}
