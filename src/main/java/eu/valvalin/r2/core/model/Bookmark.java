/*
 * Links an employee to any other model object, recorded by that object's simple class name and id,
 * and loads, creates and deletes these links through the SQL map client inherited from Model.
 * Reading resolves each link to its target through a statement named after the stored class, and
 * any link whose target no longer exists is deleted as part of the read. Each setter fires a
 * property change so bound listeners see updates. The string constants name those properties and
 * also serve as keys in the statement parameter maps.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bookmark extends Model {

    /**
     * Each association is kept twice, as a numeric id filled from the database and as the loaded
     * object; the setters do not keep the two in step.
     */
    public static final String EMPLOYEE_ID = "employeeId";
    private int employeeId = 0;
    public static final String EMPLOYEE = "employee";
    private Employee employee = null;
    public static final String MODEL_CLASS = "modelClass";
    /**
     * Holds a simple class name such as Claim, which selectByEmployee joins with .selectHeader to
     * choose the statement that loads the target, so each bookmarked class needs such a statement.
     */
    private String modelClass = null;
    public static final String MODEL_ID = "modelId";
    private int modelId = 0;
    public static final String MODEL = "model";
    private Model model = null;

    public int getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(int employeeId) {
        int old = this.employeeId;
        this.employeeId = employeeId;
        firePropertyChange(EMPLOYEE_ID, old, this.employeeId);
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        Employee old = this.employee;
        this.employee = employee;
        firePropertyChange(EMPLOYEE, old, this.employee);
    }

    public String getModelClass() {
        return modelClass;
    }

    public void setModelClass(String modelClass) {
        String old = this.modelClass;
        this.modelClass = modelClass;
        firePropertyChange(MODEL_CLASS, old, this.modelClass);
    }

    public int getModelId() {
        return modelId;
    }

    public void setModelId(int modelId) {
        int old = this.modelId;
        this.modelId = modelId;
        firePropertyChange(MODEL_ID, old, this.modelId);
    }

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        Model old = this.model;
        this.model = model;
        firePropertyChange(MODEL, old, this.model);
    }

    /**
     * Select bookmarks by employee
     *
     * @param employee Bookmarks selected by employee
     * @return <code>List<Bookmark></code>
     * @throws ModelException If errors occur in selecting process
     */
    public static List<Bookmark> selectByEmployee(Employee employee) throws ModelException {
        try {
            List<Bookmark> result = new ArrayList<Bookmark>();
            List<Bookmark> bookmarks =
                getSqlMapClient().queryForList("Bookmark.selectByEmployeeId", employee.getId());
            for (Bookmark b : bookmarks) {
                // Each bookmark costs one extra query, and the statement name is built at run time
                // from the stored class name, for example Claim.selectHeader.
                Model model = (Model) getSqlMapClient().queryForObject(b.getModelClass() + ".selectHeader",
                                                                       b.getModelId());
                // A missing target means the bookmarked row is gone, so the bookmark is deleted
                // here and left out of the result; if this delete fails, the whole read fails with
                // it.
                if (model == null) {
                    b.delete();
                } else {
                    b.setModel(model);
                    result.add(b);
                }
            }
            return result;
        } catch (SQLException ex) {
            // ModelException.create returns null when it has no mapping for the SQL error, and
            // then the generic UNKNOWN_MSG key is used.
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Insert bookmark into bookmarks
     *
     * @param employee Bookmarker
     * @param model    Bookmarked object
     * @return Bookmark
     * @throws ModelException If errors occur in adding process
     */
    public static Bookmark insert(Employee employee, Model model) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(EMPLOYEE_ID, employee.getId());
        // The stored class name must match a statement namespace, or selectByEmployee cannot find
        // the target later.
        params.put(MODEL_CLASS, model.getClass().getSimpleName());
        params.put(MODEL_ID, model.getId());
        try {
            // The insert statement is run as a query so it returns the stored row as a Bookmark.
            // The target is attached afterwards because the row holds only its class name and id.
            Bookmark bookmark = (Bookmark) getSqlMapClient().queryForObject("Bookmark.insert", params);
            bookmark.setModel(model);
            return bookmark;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                // An error text naming the bookmark_un constraint is reported as
                // BOOKMARK_ALREADY_EXISTS_MSG, the case of a duplicate bookmark.
                if (ex.getMessage().contains("bookmark_un")) {
                    me = new ModelException("BOOKMARK_ALREADY_EXISTS_MSG", ex);
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        }
    }

    @Override
    public void delete() throws ModelException {
        try {
            getSqlMapClient().delete("Bookmark.delete", getId());
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Bookmark)) {
            return false;
        }
        final Bookmark other = (Bookmark) obj;
        // Two bookmarks with the same positive id are equal; an id of 0 or below falls back to
        // Model's equality.
        if (getId() > 0 && getId() == other.getId()) {
            return true;
        }
        return super.equals(obj);
    }

    @Override
    public String toString() {
        // Shows the bookmarked object's text, so the model must have been attached with setModel,
        // as both selectByEmployee and insert do.
        return model.toString();
    }
}
