package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class represent particular case number record in the database.
 *
 * 
 */
public class Number extends Model {

    /** Stage property name. */
    public static final String STAGE_ID = "stageId";

    /** Value property name. */
    public static final String VALUE = "value";

    /** Comment property name. */
    public static final String COMMENT = "comment";

    /** Reference to stage. */
    private int stageId = 0;

    /** Case number value. */
    private String value = null;

    /** Case number comment. */
    private String comment = null;

    /**
     * Getter for stageId.
     *
     * @return stageId
     */
    public int getStageId() {
        return stageId;
    }

    /**
     * Setter for stageId.
     *
     * @param stageId the stageId to set
     */
    public void setStageId(int stageId) {
        int old = this.stageId;
        this.stageId = stageId;
        this.firePropertyChange(STAGE_ID, old, this.stageId);
    }

    /**
     * Getter for value.
     *
     * @return value
     */
    public String getValue() {
        return value;
    }

    /**
     * Setter for value.
     *
     * @param value the value to set
     */
    public void setValue(String value) {
        String old = this.value;
        this.value = value;
        this.firePropertyChange(VALUE, old, this.value);
    }

    /**
     * Getter for comment.
     *
     * @return comment
     */
    public String getComment() {
        return comment;
    }

    /**
     * Setter for comment.
     *
     * @param comment the comment to set
     */
    public void setComment(String comment) {
        String old = this.comment;
        this.comment = comment;
        this.firePropertyChange(COMMENT, old, this.comment);
    }

    /**
     * Method selects all numbers for the case stage.
     *
     * @param stageId - stage id
     * @return list of case numbers
     * @throws ModelException
     */
    @SuppressWarnings("unchecked")
    public static List<Number> selectByStageId(int stageId) throws ModelException {
        try {
            // Returns an empty list when the stage has no numbers.
            List<Number> records = (List<Number>) getSqlMapClient().queryForList("Number.selectByStageId", stageId);
            return records;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Method insert numbe to database.
     *
     * @param stage
     * @param value
     * @param comment
     * @return stage number
     * @throws ModelException
     */
    public static Number insert(Stage stage, String value, String comment) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        // A null stage is stored as stage id 0 instead of being rejected, so the database decides
        // whether that is allowed.
        params.put("stageId", stage == null ? 0 : stage.getId());
        params.put("value", value);
        params.put("comment", comment);
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) getSqlMapClient().queryForObject("Number.insert", params);
            Number number = new Number();
            number.setId((Integer) result.get(ID));
            number.setCreatedAt((Date) result.get(CREATED_AT));
            number.setModifiedAt((Date) result.get(MODIFIED_AT));
            number.setStageId(stage == null ? 0 : stage.getId());
            number.setValue(value);
            number.setComment(comment);
            return number;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                // Database errors are told apart by substrings of the driver message. The not-null
                // text is checked first, then the constraint name number_value_un, which signals a
                // duplicate value.
                if (ex.getMessage().contains("violates not-null constraint")) {
                    me = new ModelException("REQUIRED_FIELDS_MSG", ex);
                } else if (ex.getMessage().contains("number_value_un")) {
                    me = new ModelException("NUMBER_VALUE_IS_NOT_UNIQUE_MSG", ex);
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        }
    }

    /**
     * Method updates case number.
     *
     * @param stage
     * @param value
     * @param comment
     * @throws ModelException
     */
    public void update(Stage stage, String value, String comment) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("stageId", stage == null ? 0 : stage.getId());
        params.put("value", value);
        params.put("comment", comment);
        params.put("id", this.getId());
        try {
            // The update statement returns the new modification date. Local fields change only
            // after it succeeds, so a failure leaves this object as it was.
            Date updatedAt = (Date) getSqlMapClient().queryForObject("Number.update", params);
            this.setModifiedAt(updatedAt);
            this.setStageId(stage == null ? 0 : stage.getId());
            this.setValue(value);
            this.setComment(comment);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                // Uses the same message-to-key mapping as insert, so changes to one should be
                // mirrored in the other.
                if (ex.getMessage().contains("violates not-null constraint")) {
                    me = new ModelException("REQUIRED_FIELDS_MSG", ex);
                } else if (ex.getMessage().contains("number_value_un")) {
                    me = new ModelException("NUMBER_VALUE_IS_NOT_UNIQUE_MSG", ex);
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;

        }
    }

    /**
     * Method delete case number record from database.
     *
     * @throws ModelException
     */
    @Override
    public void delete() throws ModelException {
        try {
            getSqlMapClient().delete("Number.delete", this.getId());
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    @Override
    public String toString() {
        // Returns null when no value has been set.
        return this.getValue();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Number)) {
            return false;
        }
        Number n = (Number) obj;
        // Any two Numbers with the same positive id are equal, even if their other fields differ.
        if (this.getId() > 0 && this.getId() == n.getId()) {
            return true;
        } else {
            return super.equals(obj);
        }
    }
}
