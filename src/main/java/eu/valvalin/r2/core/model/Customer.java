/*
 * Represents a customer (a person linked to a case) together with its dues, payments and
 * plenipotentiaries, and persists them through the iBATIS SqlMapClient provided by Model. Static
 * queries and insert build or load instances, while the add/remove methods first change the
 * database and only then update the in-memory lists, firing property-change events so bound views
 * follow. The dues and payments lists also feed the derived balance and the date-ordered finance
 * history. SQL failures are mapped to ModelException with a message key, using UNKNOWN_MSG when
 * ModelException.create yields nothing.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Customer extends Model implements IHasPlenipotentiary {

    public static final String PERSON_ID = "personId";
    public static final String PERSON = "person";
    public static final String CAZE_ID = "cazeId";
    public static final String CAZE = "caze";
    public static final String DUES = "dues";
    public static final String PAYMENTS = "payments";
    public static final String PLENIPOTENTIARIES = "plenipotentiaries";
    public static final String BALANCE = "balance";

    /**
     * Foreign keys and their loaded objects are stored separately; setting one does not update the
     * other.
     */
    private int personId = 0;
    private Person person = null;
    private int caseId = 0;
    private Case caze = null;
    private List<Due> dues = null;
    private List<Payment> payments = null;
    private List<Plenipotentiary> plenipotentiaries = null;
    /**
     * Cached balance. getBalance overwrites it, and the add/remove methods adjust it by the
     * changed amount instead of recomputing it.
     */
    private int balance = 0;
    private static Log log = LogFactory.getLog(Customer.class);

    public int getPersonId() {
        return personId;
    }

    public void setPersonId(int personId) {
        int old = this.personId;
        this.personId = personId;
        firePropertyChange(PERSON_ID, old, personId);
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        Person old = this.person;
        this.person = person;
        firePropertyChange(PERSON, old, this.person);
    }

    public int getCaseId() {
        return caseId;
    }

    public void setCaseId(int cazeId) {
        int old = this.caseId;
        this.caseId = cazeId;
        firePropertyChange(CAZE_ID, old, this.caseId);
    }

    public Case getCaze() {
        return caze;
    }

    public void setCaze(Case caze) {
        Case old = this.caze;
        this.caze = caze;
        firePropertyChange(CAZE, old, this.caze);
    }

    public List<Due> getDues() {
        return dues;
    }

    public void setDues(List<Due> dues) {
        List<Due> old = this.dues;
        this.dues = dues;
        firePropertyChange(DUES, old, this.dues);
    }

    public List<Payment> getPayments() {
        return payments;
    }

    public void setPayments(List<Payment> payments) {
        List<Payment> old = this.payments;
        this.payments = payments;
        firePropertyChange(PAYMENTS, old, this.payments);
    }

    @Override
    public List<Plenipotentiary> getPlenipotentiaries() {
        return this.plenipotentiaries;
    }

    @Override
    public void setPlenipotentiaries(List<Plenipotentiary> plenipotentiaries) {
        List<Plenipotentiary> old = this.plenipotentiaries;
        this.plenipotentiaries = plenipotentiaries;
        firePropertyChange(PLENIPOTENTIARIES, old, this.plenipotentiaries);
    }

    /**
     * Recomputes from scratch: each due subtracts and each payment adds. For example, dues of 300
     * with payments of 100 and 50 give -150. It writes the field directly and fires no BALANCE
     * event.
     */
    public int getBalance() {
        // Calculate balance
        balance = 0;
        for (Due d : getDues()) {
            balance -= d.getAmount();
        }
        for (Payment p : getPayments()) {
            balance += p.getAmount();
        }
        return balance;
    }

    public void setBalance(int balance) {
        int old = this.balance;
        this.balance = balance;
        firePropertyChange(BALANCE, old, this.balance);
    }

    /**
     * Builds a new merged history from copies, so the stored dues and payments are never changed.
     * Dues are copied with their sign flipped (a due of 200 appears as -200), which makes every
     * entry's amount its signed effect on the balance.
     */
    public List<IFinance> getFinances() {
        List<IFinance> result = new ArrayList<IFinance>();
        for (Due d : getDues()) {
            Due clone = new Due();
            clone.setDate(d.getDate());
            clone.setAmount(-1 * d.getAmount());
            clone.setTitle(d.getTitle());
            result.add(clone);
        }
        for (Payment p : getPayments()) {
            Payment clone = new Payment();
            clone.setDate(p.getDate());
            clone.setAmount(p.getAmount());
            clone.setTitle(p.getTitle());
            result.add(clone);
        }
        // Collections.sort is stable, so entries with the same timestamp keep insertion order,
        // with dues before payments.
        Collections.sort(result, new Comparator<IFinance>() {

            @Override
            public int compare(IFinance o1, IFinance o2) {
                // Sort by ascending date
                return Long.compare(o1.getDate().getTime(), o2.getDate().getTime());
            }
        });
        return result;
    }

    /**
     * The simple and full variants differ only in the mapped statement they run, which decides how
     * much of each customer is loaded.
     */
    public static List<Customer> selectSimpleByCaseId(int caseId) throws ModelException {
        try {
            return getSqlMapClient().queryForList("Customer.selectSimpleByCaseId", caseId);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    public static List<Customer> selectByCaseId(int caseId) throws ModelException {
        try {
            return getSqlMapClient().queryForList("Customer.selectByCaseId", caseId);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    public static Customer insert(Case caze, Person person) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        // Uses the literal key "caseId" rather than the CAZE_ID constant, so it must match the
        // parameter name in the mapped statement.
        params.put("caseId", caze.getId());
        params.put(PERSON_ID, person.getId());

        try {
            // The insert runs through queryForObject, so the mapped statement must return the
            // stored row mapped to a Customer.
            return (Customer) getSqlMapClient().queryForObject("Customer.insert", params);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                // When the driver message mentions customer_un, the failure is reported as an
                // existing customer rather than as an unknown error.
                if (ex.getMessage().contains("customer_un")) {
                    me = new ModelException("CUSTOMER_ALREADY_EXISTS_MSG", ex);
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
            getSqlMapClient().delete("Customer.delete", getId());
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Links an already stored plenipotentiary to this customer. The list is changed only after the
     * link insert succeeds.
     */
    public Plenipotentiary addPlenipotentiary(Plenipotentiary plenipotentiary) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("linkId", getId());
        params.put("plenipotentiaryId", plenipotentiary.getId());
        try {
            getSqlMapClient().insert("Plenipotentiary.linkWithCustomer", params);
            // With no list yet, a new list is set and a whole-property event fires. Otherwise the
            // item is appended and an indexed event fires at the old size, so a list of 2 reports
            // index 2.
            if (getPlenipotentiaries() == null) {
                List<Plenipotentiary> plenipotentiaryList = new ArrayList<Plenipotentiary>();
                plenipotentiaryList.add(plenipotentiary);
                setPlenipotentiaries(plenipotentiaryList);
            } else {
                int index = getPlenipotentiaries().size();
                getPlenipotentiaries().add(plenipotentiary);
                fireIndexedPropertyChange(PLENIPOTENTIARIES, index, null, plenipotentiary);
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

    @Override
    public Plenipotentiary addPlenipotentiary(String name, String street, String number, String apt, String zip, String city, Object province, Object country, String phone, String email, String comment) throws ModelException {
        try {
            // The transaction is started here, and the finally block always ends it. If anything
            // fails before commitTransaction, including a ModelException from
            // Plenipotentiary.insert, iBATIS rolls back the uncommitted work.
            getSqlMapClient().startTransaction();
            if (log.isDebugEnabled()) {
                log.debug("Start transaction");
            }
            Plenipotentiary plenipotentiary = Plenipotentiary.insert(name, street, number, apt, zip, city, province, country, phone, email, comment);
            Map<String, Object> linkParams = new HashMap<String, Object>();
            linkParams.put("linkId", getId());
            linkParams.put("plenipotentiaryId", plenipotentiary.getId());
            getSqlMapClient().insert("Plenipotentiary.linkWithCustomer", linkParams);
            if (getPlenipotentiaries() == null) {
                List<Plenipotentiary> plenipotentiaryList = new ArrayList<Plenipotentiary>();
                plenipotentiaryList.add(plenipotentiary);
                setPlenipotentiaries(plenipotentiaryList);
            } else {
                int index = getPlenipotentiaries().size();
                getPlenipotentiaries().add(plenipotentiary);
                fireIndexedPropertyChange(PLENIPOTENTIARIES, index, null, plenipotentiary);
            }
            getSqlMapClient().commitTransaction();
            if (log.isDebugEnabled()) {
                log.debug("Commit transaction");
            }
            return plenipotentiary;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                // A message containing "null value in column" is reported as a missing required
                // field.
                if (ex.getMessage().contains("null value in column")) {
                    me = new ModelException("REQUIRED_FIELDS_MSG", ex);
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        } finally {
            // Errors while ending the transaction are swallowed, so they never replace the
            // exception being thrown or a successful return.
            try {
                getSqlMapClient().endTransaction();
                if (log.isDebugEnabled()) {
                    log.debug("End transaction");
                }
            } catch (SQLException ex) {
                // Ignore
            }
        }
    }

    @Override
    public Plenipotentiary removePlenipotentiary(Plenipotentiary plenipotentiary) throws ModelException {
        // Try to delete Plenipotentiary
        plenipotentiary.delete();
        // indexOf relies on the equals of Plenipotentiary to find the entry; the index is kept so
        // the indexed event reports where the item was.
        int index = getPlenipotentiaries().indexOf(plenipotentiary);
        getPlenipotentiaries().remove(index);
        fireIndexedPropertyChange(PLENIPOTENTIARIES, index, plenipotentiary, null);
        return plenipotentiary;
    }

    /**
     * Stores the due first, so a failed insert leaves both the list and the balance unchanged. It
     * then appends the due and lowers the cached balance by its amount, so a balance of 0 with a
     * due of 200 becomes -200.
     */
    public Due addDue(int amount, Currency currency, Date date, String title, String comment) throws ModelException {
        Due due = Due.insert(this, amount, currency, date, title, comment);
        // Update lists in GUI
        if (dues == null) {
            List<Due> dueList = new ArrayList<Due>();
            dueList.add(due);
            setDues(dueList);
        } else {
            dues.add(due);
            int last = dues.size() - 1;
            fireIndexedPropertyChange(DUES, last, null, due);
        }
        setBalance(balance - amount);
        return due;
    }

    /**
     * Reverses addDue after a successful delete: the due leaves the list and its amount is added
     * back to the balance.
     */
    public Due removeDue(Due due) throws ModelException {
        // Try to delete Due
        due.delete();
        // Update lists in GUI
        int index = dues.indexOf(due);
        dues.remove(index);
        fireIndexedPropertyChange(DUES, index, due, null);
        setBalance(balance + due.getAmount());
        return due;
    }

    /**
     * Same pattern as addDue, but the amount raises the balance.
     */
    public Payment addPayment(int amount, Currency currency, Date date, String title, String comment, Employee employee, String voucher) throws ModelException {
        Payment payment = Payment.insert(this, amount, currency, date, title, comment, employee, voucher);
        // Update lists in GUI
        if (payments == null) {
            List<Payment> paymentList = new ArrayList<Payment>();
            paymentList.add(payment);
            setPayments(paymentList);
        } else {
            payments.add(payment);
            int last = payments.size() - 1;
            fireIndexedPropertyChange(PAYMENTS, last, null, payment);
        }
        setBalance(balance + amount);
        return payment;
    }

    /**
     * Reverses addPayment after a successful delete by subtracting the payment's amount from the
     * balance.
     */
    public Payment removePayment(Payment payment) throws ModelException {
        // Try to delete Payment
        payment.delete();
        // Update lists in GUI
        int index = payments.indexOf(payment);
        payments.remove(index);
        fireIndexedPropertyChange(PAYMENTS, index, payment, null);
        setBalance(balance - payment.getAmount());
        return payment;
    }

    @Override
    public String toString() {
        // Shows the customer as its person, so the person must be loaded before this is called.
        return person.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Customer)) {
            return false;
        }
        final Customer other = (Customer) obj;
        // Two stored customers with the same positive id are equal even when they are different
        // instances. Unsaved ones (id 0) fall back to Model's equality.
        if (getId() > 0 && getId() == other.getId()) {
            return true;
        }
        return super.equals(obj);
    }
}
