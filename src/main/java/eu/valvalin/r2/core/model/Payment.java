/*
 * Keeps one payment row as a bean with property-change setters and writes it through the
 * Payment.insert, Payment.update and Payment.delete SqlMap statements. insert and update both run
 * validate before building parameters, which params relies on since it reads the currency id
 * without a null check; the object's fields change only after the statement succeeds. SQL failures
 * become a ModelException, falling back to UNKNOWN_MSG when ModelException.create gives none.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.awt.Color;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * An amount paid by a customer in a given currency, taken by an employee against a voucher (NONE,
 * VAT, RECEIPT or OTHER). The counterpart of Due.
 */
public class Payment extends Model implements IFinance {

    public static final Color COLOR = new Color(0x006600);
    public static final String CUSTOMER = "customer";
    public static final String AMOUNT = "amount";
    public static final String CURRENCY = "currency";
    public static final String DATE = "date";
    public static final String TITLE = "title";
    public static final String COMMENT = "comment";
    public static final String EMPLOYEE = "employee";
    public static final String VOUCHER = "voucher";
    /**
     * The paying customer; insert needs it non-null because it reads its id, and update never
     * changes it.
     */
    private Customer customer = null;
    private int amount = 0;
    private Currency currency = null;
    private Date date = null;
    private String title = null;
    private String comment = null;
    private Employee employee = null;
    private String voucher = null;

    public Payment() {
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        Customer old = this.customer;
        this.customer = customer;
        firePropertyChange(CUSTOMER, old, this.customer);
    }

    @Override
    public int getAmount() {
        return amount;
    }

    @Override
    public void setAmount(int amount) {
        int old = this.amount;
        this.amount = amount;
        firePropertyChange(AMOUNT, old, this.amount);
    }

    @Override
    public Currency getCurrency() {
        return currency;
    }

    @Override
    public void setCurrency(Currency currency) {
        Currency old = this.currency;
        this.currency = currency;
        firePropertyChange(CURRENCY, old, this.currency);
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public void setDate(Date date) {
        Date old = this.date;
        this.date = date;
        firePropertyChange(DATE, old, this.date);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        String old = this.title;
        this.title = title;
        firePropertyChange(TITLE, old, this.title);
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public void setComment(String comment) {
        String old = this.comment;
        this.comment = comment;
        firePropertyChange(COMMENT, old, this.comment);
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        Employee old = this.employee;
        this.employee = employee;
        firePropertyChange(EMPLOYEE, old, this.employee);
    }

    public String getVoucher() {
        return voucher;
    }

    public void setVoucher(String voucher) {
        String old = this.voucher;
        this.voucher = voucher;
        firePropertyChange(VOUCHER, old, this.voucher);
    }

    /**
     * Only a positive amount with a currency and a date passes; zero counts as missing.
     */
    public static void validate(int amount, Currency currency, Date date) throws ModelException {
        // The required check comes first, so an amount of -5 with no currency fails with
        // REQUIRED_FIELDS_MSG, while -5 with currency and date fails with
        // PAYMENT_AMOUNT_NEGATIVE_MSG.
        if (amount == 0 || currency == null || date == null) {
            throw new ModelException("REQUIRED_FIELDS_MSG");
        }
        if (amount < 0) {
            throw new ModelException("PAYMENT_AMOUNT_NEGATIVE_MSG");
        }
    }

    /**
     * The currency must be non-null here, which validate ensures in both callers; the employee is
     * optional and goes in as a null id.
     */
    private static Map<String, Object> params(int amount, Currency currency, Date date, String title, String comment, Employee employee, String voucher) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(AMOUNT, amount);
        params.put("currencyId", currency.getId());
        params.put(DATE, date);
        params.put(TITLE, title);
        params.put(COMMENT, comment);
        params.put("employeeId", employee == null ? null : employee.getId());
        params.put(VOUCHER, voucher);
        return params;
    }

    public static Payment insert(Customer customer, int amount, Currency currency, Date date, String title, String comment, Employee employee, String voucher) throws ModelException {
        validate(amount, currency, date);
        Map<String, Object> params = params(amount, currency, date, title, comment, employee, voucher);
        // The customer id is added only on insert, so a payment cannot be moved to another
        // customer through update.
        params.put("customerId", customer.getId());
        try {
            // The statement returns the generated id and both timestamps, which the new object
            // takes before its fields are set.
            Map result = (Map) getSqlMapClient().queryForObject("Payment.insert", params);
            Payment payment = new Payment();
            payment.setId((Integer) result.get("id"));
            payment.setCreatedAt((Date) result.get("createdAt"));
            payment.setModifiedAt((Date) result.get("modifiedAt"));
            payment.setCustomer(customer);
            payment.setAmount(amount);
            payment.setCurrency(currency);
            payment.setDate(date);
            payment.setTitle(title);
            payment.setComment(comment);
            payment.setEmployee(employee);
            payment.setVoucher(voucher);
            return payment;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    public void update(int amount, Currency currency, Date date, String title, String comment, Employee employee, String voucher) throws ModelException {
        validate(amount, currency, date);
        Map<String, Object> params = params(amount, currency, date, title, comment, employee, voucher);
        params.put(ID, getId());
        try {
            // The statement returns the row's new modification time, stored as modifiedAt after
            // the other fields are set.
            Date updatedAt = (Date) getSqlMapClient().queryForObject("Payment.update", params);
            setAmount(amount);
            setCurrency(currency);
            setDate(date);
            setTitle(title);
            setComment(comment);
            setEmployee(employee);
            setVoucher(voucher);
            setModifiedAt(updatedAt);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    @Override
    public void delete() throws ModelException {
        try {
            // Only the row is deleted; the object keeps its values and id.
            getSqlMapClient().delete("Payment.delete", getId());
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
        // Gives the title, so a payment with no title shows as null text in lists that call
        // toString.
        return getTitle();
    }
}
