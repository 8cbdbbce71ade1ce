package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class represent particular case record in table <code>opponent</code>.
 *
 * 
 */
public class Opponent extends Model implements IHasPlenipotentiary {

    /**
     * Property name PERSON_ID.
     */
    public static final String PERSON_ID = "personId";

    /**
     * Property name PERSON.
     */
    public static final String PERSON = "person";

    /**
     * Property name CAZE_ID.
     */
    public static final String CAZE_ID = "cazeId";

    /**
     * Property name CAZE.
     */
    public static final String CAZE = "caze";

    /**
     * Property name PLENIPOTENTIARIES.
     */
    public static final String PLENIPOTENTIARIES = "plenipotentiaries";

    /**
     * Reference to Person.
     */
    private int personId = 0;

    /**
     * The reference to Person class.
     */
    private Person person = null;

    /**
     * References to Case.
     */
    private int caseId = 0;

    /**
     * The reference to Case class.
     */
    private Case caze = null;

    /**
     * Stays null until it is set or the first plenipotentiary is added; both add methods create
     * the list lazily.
     */
    private List<Plenipotentiary> plenipotentiaries = null;

    private static Log log = LogFactory.getLog(Opponent.class);

    /**
     * @return the personId
     */
    public int getPersonId() {
        return personId;
    }

    /**
     * @param personId the personId to set
     */
    public void setPersonId(int personId) {
        int old = this.personId;
        this.personId = personId;
        // Fires with the parameter, which holds the same value as the field just assigned.
        this.firePropertyChange(PERSON_ID, old, personId);
    }

    /**
     * @return the person
     */
    public Person getPerson() {
        return person;
    }

    /**
     * @param person the person to set
     */
    public void setPerson(Person person) {
        Person old = this.person;
        this.person = person;
        this.firePropertyChange(PERSON, old, this.person);
    }

    /**
     * @return the cazeId
     */
    public int getCaseId() {
        return caseId;
    }

    /**
     * @param cazeId the cazeId to set
     */
    public void setCaseId(int cazeId) {
        int old = this.caseId;
        this.caseId = cazeId;
        this.firePropertyChange(CAZE_ID, old, this.caseId);
    }

    /**
     * @return the caze
     */
    public Case getCaze() {
        return caze;
    }

    /**
     * @param caze the caze to set
     */
    public void setCaze(Case caze) {
        Case old = this.caze;
        this.caze = caze;
        this.firePropertyChange(CAZE, old, this.caze);
    }

    @Override
    public List<Plenipotentiary> getPlenipotentiaries() {
        return plenipotentiaries;
    }

    @Override
    public void setPlenipotentiaries(List<Plenipotentiary> plenipotentiaries) {
        List<Plenipotentiary> old = this.plenipotentiaries;
        this.plenipotentiaries = plenipotentiaries;
        this.firePropertyChange(PLENIPOTENTIARIES, old, this.plenipotentiaries);
    }

    /**
     * Method selects all opponents in particular case.
     *
     * @param caseId case identifier
     * @return list of opponents
     * @throws ModelException
     */
    @SuppressWarnings("unchecked")
    public static List<Opponent> selectByCaseId(int caseId) throws ModelException {
        try {
            return (List<Opponent>) getSqlMapClient().queryForList("Opponent.selectByCaseId", caseId);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Method inserts opponent to database.
     *
     * @param caze
     * @param person
     * @return opponent
     * @throws ModelException
     */
    public static Opponent insert(Case caze, Person person) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        // Neither argument may be null; only their ids are sent to the database.
        params.put("caseId", caze.getId());
        params.put("personId", person.getId());
        try {
            // The mapped insert statement itself builds the returned Opponent; this method sets no
            // fields on it.
            return (Opponent) getSqlMapClient().queryForObject("Opponent.insert", params);

        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                // A message naming the constraint opponent_un is reported as an already existing
                // opponent; other unmapped errors get the generic message.
                if (ex.getMessage().contains("opponent_un")) {
                    me = new ModelException("OPPONENT_ALREADY_EXISTS_MSG", ex);
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        }
    }

    /**
     * Method links exists plenipotentiary with opponent.
     *
     * @param plenipotentiary
     * @return the linked plenipotentiary
     * @throws ModelException
     */
    public Plenipotentiary addPlenipotentiary(Plenipotentiary plenipotentiary) throws ModelException {
        Map<String, Object> params = new HashMap<>();
        params.put("linkId", this.getId());
        params.put("plenipotentiaryId", plenipotentiary.getId());
        try {
            // The link row is written before the local list changes, so a failed insert leaves the
            // list untouched.
            getSqlMapClient().insert("Plenipotentiary.linkWithOpponent", params);
            // The first add replaces the whole property and fires a plain change event. Later adds
            // append and fire an indexed event at the old size: with two entries, the new one gets
            // index 2 and old value null.
            if (this.getPlenipotentiaries() == null) {
                List<Plenipotentiary> plenipotentiaryList = new ArrayList<Plenipotentiary>();
                plenipotentiaryList.add(plenipotentiary);
                this.setPlenipotentiaries(plenipotentiaryList);
            } else {
                int index = this.getPlenipotentiaries().size();
                this.getPlenipotentiaries().add(plenipotentiary);
                this.fireIndexedPropertyChange(PLENIPOTENTIARIES, index, null, plenipotentiary);
            }
            return plenipotentiary;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Method add new plenipotentiary to opponent.
     *
     * @param name Plenipotentiary name
     * @param street Plenipotentiary street
     * @param number Plenipotentiary number
     * @param apt Plenipotentiary apt
     * @param zip Plenipotentiary zip
     * @param city Plenipotentiary city
     * @param province Plenipotentiary province
     * @param country Plenipotentiary country
     * @param phone Plenipotentiary phone
     * @param email Plenipotentiary email
     * @param comment Plenipotentiary comment
     * @return Plenipotentiary record
     * @throws ModelException
     */
    @Override
    public Plenipotentiary addPlenipotentiary(String name, String street, String number, String apt,
            String zip, String city, Object province, Object country, String phone,
            String email, String comment) throws ModelException {
        Plenipotentiary returnPlenipotentiary = null;
        try {
            // Start transaction
            getSqlMapClient().startTransaction();
            if (log.isDebugEnabled()) {
                log.debug("Start transaction");
            }
            // The plenipotentiary record and its link row are written inside one transaction on
            // the shared client, so a failure before commit leaves neither stored.
            Plenipotentiary plenipotentiary = Plenipotentiary.insert(name, street, number, apt,
                    zip, city, province, country, phone, email, comment);
            Map<String, Object> params = new HashMap<>();
            params.put("linkId", this.getId());
            params.put("plenipotentiaryId", plenipotentiary.getId());
            getSqlMapClient().insert("Plenipotentiary.linkWithOpponent", params);
            if (this.getPlenipotentiaries() == null) {
                List<Plenipotentiary> plenipotentiaryList = new ArrayList<Plenipotentiary>();
                plenipotentiaryList.add(plenipotentiary);
                this.setPlenipotentiaries(plenipotentiaryList);
            } else {
                int index = this.getPlenipotentiaries().size();
                this.getPlenipotentiaries().add(plenipotentiary);
                this.fireIndexedPropertyChange(PLENIPOTENTIARIES, index, null, plenipotentiary);
            }
            // Committing after the local list update means listeners are notified before the
            // database change is final.
            getSqlMapClient().commitTransaction();
            if (log.isDebugEnabled()) {
                log.debug("Commit transaction");
            }
            returnPlenipotentiary = plenipotentiary;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        } finally {
            try {
                // Always runs, including after a ModelException from Plenipotentiary.insert, which
                // the SQLException catch does not handle. Without a commit, ending the transaction
                // discards the work; its own SQLException is ignored so it cannot hide the
                // original error.
                getSqlMapClient().endTransaction();
                if (log.isDebugEnabled()) {
                    log.debug("End transaction");
                }
            } catch (SQLException ex) {
            }
        }
        // Reached only after a successful commit, so the result is never null here.
        return returnPlenipotentiary;
    }

    /**
     * Method removes plenipotentiary.
     *
     * @param plenipotentiary
     * @return Plenipotentiary record
     * @throws ModelException
     */
    @Override
    public Plenipotentiary removePlenipotentiary(Plenipotentiary plenipotentiary) throws ModelException {
        // The plenipotentiary's own delete runs first; if it throws, the list and listeners are
        // left unchanged.
        plenipotentiary.delete();
        // Relies on equals matching by positive id. The list must be non-null and contain the
        // entry; otherwise index is -1 and remove throws IndexOutOfBoundsException.
        int index = this.getPlenipotentiaries().indexOf(plenipotentiary);
        this.getPlenipotentiaries().remove(index);
        // A removal is reported as the old value at its former index with a null new value.
        this.fireIndexedPropertyChange(PLENIPOTENTIARIES, index, plenipotentiary, null);
        return plenipotentiary;
    }

    @Override
    public void delete() throws ModelException {
        try {
            getSqlMapClient().delete("Opponent.delete", this.getId());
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
        // Requires the person to be set; otherwise this throws NullPointerException.
        return person.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Opponent)) {
            return false;
        }
        Opponent o = (Opponent) obj;
        // Two opponents with the same positive id are equal whatever their case or person
        // references hold.
        if (this.getId() > 0 && this.getId() == o.getId()) {
            return true;
        } else {
            return super.equals(obj);
        }
    }
}
