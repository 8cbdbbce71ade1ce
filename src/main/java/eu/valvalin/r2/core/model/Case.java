/*
 * Represents a case as a bean whose setters report each change through firePropertyChange, and
 * pairs it with static and instance methods that read and write cases through the SQL map client
 * from getSqlMapClient. The selectors and refresh fill the scalar fields. Add and remove methods
 * grow and shrink the child lists: each first writes to the database, then announces the one
 * changed index. Both insert and update run validate before touching the database. Update puts the
 * case row and the stages marked UPDATE in one transaction. An SQLException becomes a
 * ModelException, from ModelException.create when it maps the error and otherwise from a message
 * key.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Case extends Model {

    /* CASE */
    public static final String FORMAT_ID = "formatId";
    public static final String FORMAT = "format";
    public static final String NUMBER = "number";
    public static final String STATUS = "status";
    public static final String PLENIPOTENTIARY_ID = "plenipotentiaryId";
    public static final String PLENIPOTENTIARY = "plenipotentiary";
    public static final String LEADER_ID = "leaderId";
    public static final String LEADER = "leader";
    public static final String OPENING_DATE = "openingDate";
    public static final String CLOSING_DATE = "closingDate";
    public static final String SUITOR = "suitor";
    public static final String ACTIVE_DESC = "activeDesc";
    public static final String PASIVE_DESC = "pasiveDesc";
    public static final String AT_NO_CHARGE = "atNoCharge";
    public static final String BRANCH_ID = "branchId";
    public static final String BRANCH = "branch";
    public static final String DIVISION_ID = "divisionId";
    public static final String DIVISION = "division";
    public static final String BASE = "base";
    /* LISTS */
    public static final String REFERENTS = "referents";
    public static final String CUSTOMERS = "customers";
    public static final String OPPONENTS = "opponents";
    public static final String PARTICIPANTS = "participants";
    public static final String STAGES = "stages";
    public static final String CLAIMS = "claims";
    public static final String DOCUMENTS = "documents";
    /**
     * SUITOR_ACTIVE and SUITOR_PASSIVE are values for suitor. STATUS_OPENED is the default status.
     * validate demands a closing date when the status equals STATUS_CLOSED.
     */
    public static final String SUITOR_ACTIVE = "ACTIVE";
    public static final String SUITOR_PASSIVE = "PASSIVE";
    public static final String STATUS_OPENED = "OPENED";
    public static final String STATUS_CLOSED = "CLOSED";
    /* FIELDS */
    private int formatId = 0;
    private Format format = null;
    private String number = null;
    /**
     * Status starts as OPENED and openingDate as the moment of construction, so a fresh Case
     * already passes those two checks in validate.
     */
    private String status = Case.STATUS_OPENED;
    private int plenipotentiaryId = 0;
    private Employee plenipotentiary = null;
    private int leaderId = 0;
    private Employee leader = null;
    private Date openingDate = new Date();
    private Date closingDate = null;
    private String suitor = null;
    private String activeDesc = null;
    private String pasiveDesc = null;
    private boolean atNoCharge = false;
    private int branchId = 0;
    private Branch branch = null;
    private int divisionId = 0;
    private Division division = null;
    private String base = null;
    /**
     * These child lists start as null, and each add method creates its list on the first insert.
     * Documents instead starts as an empty list, and addDocument appends to it without a null
     * check.
     */
    private List<Referent> referents = null;
    private List<Customer> customers = null;
    private List<Opponent> opponents = null;
    private List<Participant> participants = null;
    private List<Stage> stages = null;
    private List<Claim> claims = null;
    private List<Document> documents = new ArrayList<Document>();
    /*
     * Bean Patterns
     */

    public int getFormatId() {
        return formatId;
    }

    public void setFormatId(int formatId) {
        int oldValue = this.formatId;
        this.formatId = formatId;
        firePropertyChange(FORMAT_ID, oldValue, this.formatId);
    }

    public Format getFormat() {
        return format;
    }

    public void setFormat(Format format) {
        Format oldValue = this.format;
        this.format = format;
        firePropertyChange(FORMAT, oldValue, this.format);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        String oldValue = this.number;
        this.number = number;
        firePropertyChange(NUMBER, oldValue, this.number);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        String oldValue = this.status;
        this.status = status;
        firePropertyChange(STATUS, oldValue, this.status);
    }

    /**
     * Returns the attached Employee's id when one is set, otherwise the stored field. For example,
     * plenipotentiaryId 5 with a plenipotentiary whose id is 9 gives 9. While an Employee is
     * attached, setPlenipotentiaryId has no effect on this result, and its event carries the
     * stored values rather than this one.
     */
    public int getPlenipotentiaryId() {
        return plenipotentiary != null ? plenipotentiary.getId() : plenipotentiaryId;
    }

    public void setPlenipotentiaryId(int plenipotentiaryId) {
        int oldValue = this.plenipotentiaryId;
        this.plenipotentiaryId = plenipotentiaryId;
        firePropertyChange(PLENIPOTENTIARY_ID, oldValue, this.plenipotentiaryId);
    }

    public Employee getPlenipotentiary() {
        return plenipotentiary;
    }

    public void setPlenipotentiary(Employee plenipotentiary) {
        Employee oldValue = this.plenipotentiary;
        this.plenipotentiary = plenipotentiary;
        firePropertyChange(PLENIPOTENTIARY, oldValue, this.plenipotentiary);
    }

    public Date getOpeningDate() {
        return openingDate;
    }

    public void setOpeningDate(Date openingDate) {
        Date oldValue = this.openingDate;
        this.openingDate = openingDate;
        firePropertyChange(OPENING_DATE, oldValue, this.openingDate);
    }

    public Date getClosingDate() {
        return closingDate;
    }

    public void setClosingDate(Date closingDate) {
        Date oldValue = this.closingDate;
        this.closingDate = closingDate;
        firePropertyChange(CLOSING_DATE, oldValue, this.closingDate);
    }

    public String getSuitor() {
        return suitor;
    }

    public void setSuitor(String suitor) {
        String oldValue = this.suitor;
        this.suitor = suitor;
        firePropertyChange(SUITOR, oldValue, this.suitor);
    }

    public String getActiveDesc() {
        return activeDesc;
    }

    public void setActiveDesc(String activeDesc) {
        String oldValue = this.activeDesc;
        this.activeDesc = activeDesc;
        firePropertyChange(ACTIVE_DESC, oldValue, this.activeDesc);
    }

    public String getPasiveDesc() {
        return pasiveDesc;
    }

    public void setPasiveDesc(String pasiveDesc) {
        String oldValue = this.pasiveDesc;
        this.pasiveDesc = pasiveDesc;
        firePropertyChange(PASIVE_DESC, oldValue, this.pasiveDesc);
    }

    public boolean isAtNoCharge() {
        return atNoCharge;
    }

    public void setAtNoCharge(boolean atNoCharge) {
        boolean oldValue = this.atNoCharge;
        this.atNoCharge = atNoCharge;
        firePropertyChange(AT_NO_CHARGE, oldValue, this.atNoCharge);
    }

    public int getBranchId() {
        return branchId;
    }

    public void setBranchId(int branchId) {
        int oldValue = this.branchId;
        this.branchId = branchId;
        firePropertyChange(BRANCH_ID, oldValue, this.branchId);
    }

    public Branch getBranch() {
        return branch;
    }

    public void setBranch(Branch branch) {
        Branch oldValue = this.branch;
        this.branch = branch;
        firePropertyChange(BRANCH, oldValue, this.branch);
    }

    public int getDivisionId() {
        return divisionId;
    }

    public void setDivisionId(int divisionId) {
        int oldValue = this.divisionId;
        this.divisionId = divisionId;
        firePropertyChange(DIVISION_ID, oldValue, this.divisionId);
    }

    public Division getDivision() {
        return division;
    }

    public void setDivision(Division division) {
        Division oldValue = this.division;
        this.division = division;
        firePropertyChange(DIVISION, oldValue, this.division);
    }

    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        String oldValue = this.base;
        this.base = base;
        firePropertyChange(BASE, oldValue, this.base);
    }

    public List<Referent> getReferents() {
        return referents;
    }

    /**
     * Points each referent back at this case through setCaze before the event fires, so listeners
     * already see linked referents. A null list is stored without the loop.
     */
    public void setReferents(List<Referent> referents) {
        List<Referent> oldValue = this.referents;
        this.referents = referents;
        if (this.referents != null) {
            for (Referent r : this.referents) {
                r.setCaze(this);
            }
        }
        firePropertyChange(REFERENTS, oldValue, this.referents);
    }

    public List<Customer> getCustomers() {
        return customers;
    }

    /**
     * Same back-linking as setReferents, applied to customers.
     */
    public void setCustomers(List<Customer> customers) {
        List<Customer> oldValue = this.customers;
        this.customers = customers;
        if (customers != null) {
            for (Customer c : customers) {
                c.setCaze(this);
            }
        }
        firePropertyChange(CUSTOMERS, oldValue, this.customers);
    }

    public List<Opponent> getOpponents() {
        return opponents;
    }

    /**
     * Unlike the referent, customer and stage setters, this stores the opponents without setting
     * any back-reference on them.
     */
    public void setOpponents(List<Opponent> opponents) {
        List<Opponent> oldValue = this.opponents;
        this.opponents = opponents;
        firePropertyChange(OPPONENTS, oldValue, this.opponents);
    }

    public List<Participant> getParticipants() {
        return participants;
    }

    public void setParticipants(List<Participant> participants) {
        List<Participant> oldValue = this.participants;
        this.participants = participants;
        firePropertyChange(PARTICIPANTS, oldValue, this.participants);
    }

    public List<Stage> getStages() {
        return stages;
    }

    /**
     * Links each stage to this case through setCase before firing the event.
     */
    public void setStages(List<Stage> stages) {
        List<Stage> oldValue = this.stages;
        this.stages = stages;
        if (stages != null) {
            for (Stage s : stages) {
                s.setCase(this);
            }
        }
        firePropertyChange(STAGES, oldValue, this.stages);
    }

    public List<Claim> getClaims() {
        return claims;
    }

    public void setClaims(List<Claim> claims) {
        List<Claim> oldValue = this.claims;
        this.claims = claims;
        firePropertyChange(CLAIMS, oldValue, this.claims);
    }

    public List<Document> getDocuments() {
        return documents;
    }

    /**
     * Replaces the list as a whole. selectDocuments and the first-document path of insertDocument
     * both come through here.
     */
    public void setDocuments(List<Document> documents) {
        List<Document> oldValue = this.documents;
        this.documents = documents;
        firePropertyChange(DOCUMENTS, oldValue, documents);
    }

    /**
     * Same rule as getPlenipotentiaryId: the attached Employee's id wins over the stored leaderId.
     */
    public int getLeaderId() {
        return leader != null ? leader.getId() : leaderId;
    }

    public void setLeaderId(int leaderId) {
        int oldValue = this.leaderId;
        this.leaderId = leaderId;
        firePropertyChange(LEADER_ID, oldValue, this.leaderId);
    }

    public Employee getLeader() {
        return leader;
    }

    public void setLeader(Employee leader) {
        Employee oldValue = this.leader;
        this.leader = leader;
        firePropertyChange(LEADER, oldValue, leader);
    }

    /*
     * Selectors
     */
    public static Case selectById(int id) throws ModelException {
        try {
            Case result = (Case) Case.getSqlMapClient().queryForObject("Case2.selectById", id);
            return result;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Default page: page 1 with at most 100 rows, which gives offset 0.
     */
    public static Resultset<Map> select(Map<String, Object> filter) throws ModelException {
        return Case.select(filter, 1, 100);
    }

    /**
     * The offset is (page - 1) * limit, so page 3 with limit 20 skips 40 rows. limit and offset
     * are written into the caller's own filter map, which then goes to both the count statement
     * and the list statement. The mere presence of an "advenced" key, whatever its value, switches
     * both to the "Advenced" statements.
     */
    public static Resultset<Map> select(Map<String, Object> filter, int page, int limit) throws ModelException {
        try {
            int offset = (page - 1) * limit;
            filter.put("limit", limit);
            filter.put("offset", offset);
            // The total comes from a separate count statement run with the same filter, so the
            // Resultset can report the page, limit and total alongside the rows.
            int total = (Integer) Case.getSqlMapClient().queryForObject(filter.containsKey("advenced") ? "Case2.selectAdvencedTotal" : "Case2.selectTotal", filter);
            List<Map> records = Case.getSqlMapClient().queryForList(filter.containsKey("advenced") ? "Case2.selectAdvenced" : "Case2.select", filter);
            return new Resultset<Map>(records, page, limit, total);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Flattens each related object to its id, or to null when that argument is null, so
     * "Case.selectByFilter" receives only plain values. String and date criteria pass through
     * unchanged, nulls included.
     */
    public static List<Case> selectByFilter(String what, String by, String status, String suitor, Date openingDateFrom, Date openingDateTo, Date modifiedDateFrom, Date modifiedDateTo, Employee plenipotentiary, Employee leader, Employee assistant, Branch branch, Division division, String financing) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("what", what);
        params.put("by", by);
        params.put("status", status);
        params.put("suitor", suitor);
        params.put("openingDateFrom", openingDateFrom);
        params.put("openingDateTo", openingDateTo);
        params.put("modifiedDateFrom", modifiedDateFrom);
        params.put("modifiedDateTo", modifiedDateTo);
        params.put("plenipotentiary", plenipotentiary == null ? null : plenipotentiary.getId());
        params.put("leader", leader == null ? null : leader.getId());
        params.put("assistant", assistant == null ? null : assistant.getId());
        params.put("branch", branch == null ? null : branch.getId());
        params.put("division", division == null ? null : division.getId());
        params.put("financing", financing);
        try {
            List<Case> records = Case.getSqlMapClient().queryForList("Case.selectByFilter", params);
            return records;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    @Deprecated
    public static List<Case> selectOutlying(Employee author, Employee employee, Person person) throws ModelException {
        List<Case> result = null;
        HashMap<String, Object> params = new HashMap<String, Object>();
        // authorId is sent only when an author is given and lacks ACTION_MANAGE. For a manager or
        // a null author the statement receives null there. employeeId and personId are null when
        // their arguments are null.
        params.put("authorId", author != null && !author.hasPrivilege(Privilege.ACTION_MANAGE) ? author.getId() : null);
        params.put("employeeId", employee == null ? null : employee.getId());
        params.put("personId", person == null ? null : person.getId());
        try {
            result = Case.getSqlMapClient().queryForList("Case.selectOutlying", params);
            return result;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    public static List<Case> selectByEmployee(Employee employee) throws ModelException {
        try {
            // The statement gets a single id parameter. It is null when the employee is null, is
            // root or holds CASE_MANAGE; any other employee's id is passed as it is.
            List<Case> result = Case.getSqlMapClient().queryForList("Case.selectByEmployeeId", employee == null || employee.isRoot() || employee.hasPrivilege(Privilege.CASE_MANAGE) ? null : employee.getId());
            return result;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Uses the same statement id as the one-argument overload but passes a map holding employeeId,
     * what and onlyOpened. It applies no privilege check, so a root or manager employee still
     * sends its own id.
     */
    public static List<Case> selectByEmployee(Employee employee, String what, boolean onlyOpened) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("employeeId", employee != null ? employee.getId() : null);
        params.put("what", what);
        params.put("onlyOpened", onlyOpened);
        try {
            List<Case> result = Case.getSqlMapClient().queryForList("Case.selectByEmployeeId", params);
            return result;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /*
     * Modificators
     */
    public static void validate(Employee plenipotentiary, Employee leader, Format format, String number, String status, Date openingDate, Date closingDate, String suitor, String activeDesc, String pasiveDesc, boolean atNoCharge, Branch branch, Division division, String base) throws ModelException {
        // The required fields are either a format or a non-empty number, plus the status,
        // plenipotentiary, leader and opening date. A closing date is required only when the status is CLOSED. The
        // other arguments are not checked, and every failure gives the same message.
        if ((format == null && (number == null || number.isEmpty()))
                || plenipotentiary == null
                || leader == null
                || openingDate == null
                || status == null
                || (status.equals(Case.STATUS_CLOSED) && closingDate == null)) {
            throw new ModelException("REQUIRED_FIELDS_MSG");
        }
    }

    /**
     * Builds the parameter map before validating, with 0 for each absent related object, while
     * validate still receives the original objects and so can reject a null plenipotentiary or
     * leader. The row returned by "Case.insert" is cast straight to Case and marked SELECT before
     * it is returned.
     */
    public static Case insert(Employee plenipotentiary, Employee leader, Format format, String number, String status, Date openingDate, Date closingDate, String suitor, String activeDesc, String pasiveDesc, boolean atNoCharge, Branch branch, Division division, String base) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(Case.PLENIPOTENTIARY_ID, plenipotentiary == null ? 0 : plenipotentiary.getId());
        params.put(Case.LEADER_ID, leader == null ? 0 : leader.getId());
        params.put(Case.FORMAT_ID, format == null ? 0 : format.getId());
        params.put(Case.NUMBER, number);
        params.put(Case.STATUS, status);
        params.put(Case.OPENING_DATE, openingDate);
        params.put(Case.CLOSING_DATE, closingDate);
        params.put(Case.SUITOR, suitor);
        params.put(Case.ACTIVE_DESC, activeDesc);
        params.put(Case.PASIVE_DESC, pasiveDesc);
        params.put(Case.AT_NO_CHARGE, atNoCharge);
        params.put(Case.BRANCH_ID, branch == null ? 0 : branch.getId());
        params.put(Case.DIVISION_ID, division == null ? 0 : division.getId());
        params.put(Case.BASE, base);
        validate(plenipotentiary, leader, format, number, status, openingDate, closingDate, suitor, activeDesc, pasiveDesc, atNoCharge, branch, division, base);
        try {
            Case caze = (Case) Case.getSqlMapClient().queryForObject("Case.insert", params);
            caze.setModelAction(ModelAction.SELECT);
            return caze;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                // When ModelException.create gives no mapping, an error message naming
                // "case_number_un" becomes the duplicate-number message. Any other message becomes
                // UNKNOWN_MSG with the cause attached.
                if (ex.getMessage().contains("case_number_un")) {
                    me = new ModelException("CASE_NUMBER_IS_NOT_UNIQUE_MSG");
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        }
    }

    /**
     * Sends the new values with this case's id to "Case.update", then copies them onto this object
     * through the setters so listeners see each change. The number and modifiedAt come from the
     * row the statement returns, not from the arguments.
     */
    public Case update(Employee plenipotentiary, Employee leader, Format format, String number, String status, Date openingDate, Date closingDate, String suitor, String activeDesc, String pasiveDesc, boolean atNoCharge, Branch branch, Division division, String base) throws ModelException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", this.getId());
        params.put(Case.PLENIPOTENTIARY_ID, plenipotentiary == null ? 0 : plenipotentiary.getId());
        params.put(Case.LEADER_ID, leader == null ? 0 : leader.getId());
        params.put(Case.FORMAT_ID, format == null ? 0 : format.getId());
        params.put(Case.NUMBER, number);
        params.put(Case.STATUS, status);
        params.put(Case.OPENING_DATE, openingDate);
        params.put(Case.CLOSING_DATE, closingDate);
        params.put(Case.SUITOR, suitor);
        params.put(Case.ACTIVE_DESC, activeDesc);
        params.put(Case.PASIVE_DESC, pasiveDesc);
        params.put(Case.AT_NO_CHARGE, atNoCharge);
        params.put(Case.BRANCH_ID, branch == null ? 0 : branch.getId());
        params.put(Case.DIVISION_ID, division == null ? 0 : division.getId());
        params.put(Case.BASE, base);
        Case.validate(plenipotentiary, leader, format, number, status, openingDate, closingDate, suitor, activeDesc, pasiveDesc, atNoCharge, branch, division, base);
        try {
            try {
                // Everything up to commitTransaction runs in one transaction, so the case row and
                // the stage updates below are committed together.
                Case.getSqlMapClient().startTransaction();
                if (Case.log.isDebugEnabled()) {
                    Case.log.debug("Start transaction");
                }
                Map result = (Map) Case.getSqlMapClient().queryForObject("Case.update", params);
                // These setters run before the stage updates and before the commit. If a later
                // step throws, this object already holds the new values while the transaction ends
                // without a commit.
                this.setPlenipotentiary(plenipotentiary);
                this.setLeader(leader);
                this.setFormat(format);
                this.setModifiedAt((Date) result.get("modifiedAt"));
                // toString is called on the returned value, so the statement has to return a
                // non-null number. The database's number is stored even when it differs from the
                // number argument.
                this.setNumber(result.get("number").toString());
                this.setStatus(status);
                this.setOpeningDate(openingDate);
                this.setClosingDate(closingDate);
                this.setSuitor(suitor);
                this.setActiveDesc(activeDesc);
                this.setPasiveDesc(pasiveDesc);
                this.setAtNoCharge(atNoCharge);
                this.setBranch(branch);
                this.setDivision(division);
                this.setBase(base);
                /* SAVE ALL STAGES */
                if (stages != null && !stages.isEmpty()) {
                    for (Stage s : stages) {
                        if (s.getModelAction().equals(ModelAction.UPDATE)) {
                            s.update();
                            s.setModelAction(ModelAction.NONE);
                        }
                    }
                }
                Case.getSqlMapClient().commitTransaction();
                if (Case.log.isDebugEnabled()) {
                    Case.log.debug("Commit transaction");
                }
            } catch (SQLException ex) {
                ModelException me = ModelException.create(ex);
                if (me == null) {
                    if (ex.getMessage().contains("case_number_un")) {
                        me = new ModelException("CASE_NUMBER_IS_NOT_UNIQUE_MSG");
                    } else {
                        me = new ModelException("UNKNOWN_MSG", ex);
                    }
                }
                throw me;
            }
        } catch (Throwable e) {
            try {
                Case.getSqlMapClient().endTransaction();
                if (Case.log.isDebugEnabled()) {
                    Case.log.debug("End transaction");
                }
            } catch (SQLException ex) {
                if (Case.log.isDebugEnabled()) {
                    Case.log.debug(ex);
                }
            }
            throw e;
        }
        // On the success path the transaction is ended after the commit. An SQLException from that
        // step is logged and swallowed, so the method still returns this case.
        Case c = null;
        try {
            c = this;
            Case.getSqlMapClient().endTransaction();
            if (Case.log.isDebugEnabled()) {
                Case.log.debug("End transaction");
            }
        } catch (SQLException ex) {
            if (Case.log.isDebugEnabled()) {
                Case.log.debug(ex);
            }
        }
        return c;
    }

    /**
     * Reloads the row for this case's id and copies each field of the fresh copy onto this object
     * through the setters, so listeners see the new values while callers keep the same object.
     */
    public void refresh() throws ModelException {
        /*
         * by sql
         */
        try {
            Case refreshed = (Case) Case.getSqlMapClient().queryForObject("Case.selectById", this.getId());
            // A missing row gives CASE_DOES_NOT_EXIST_MSG. That exception is not an SQLException,
            // so it passes the catch below unchanged.
            if (refreshed == null) {
                throw new ModelException("CASE_DOES_NOT_EXIST_MSG");
            }
            this.setCreatedAt(refreshed.getCreatedAt());
            this.setModifiedAt(refreshed.getModifiedAt());
            this.setPlenipotentiary(refreshed.getPlenipotentiary());
            this.setLeader(refreshed.getLeader());
            this.setFormat(refreshed.getFormat());
            this.setNumber(refreshed.getNumber());
            this.setStatus(refreshed.getStatus());
            this.setOpeningDate(refreshed.getOpeningDate());
            this.setClosingDate(refreshed.getClosingDate());
            this.setSuitor(refreshed.getSuitor());
            this.setActiveDesc(refreshed.getActiveDesc());
            this.setPasiveDesc(refreshed.getPasiveDesc());
            this.setAtNoCharge(refreshed.isAtNoCharge());
            this.setBranch(refreshed.getBranch());
            this.setDivision(refreshed.getDivision());
            this.setBase(refreshed.getBase());
            this.setReferents(refreshed.getReferents());
            this.setCustomers(refreshed.getCustomers());
            this.setOpponents(refreshed.getOpponents());
            this.setParticipants(refreshed.getParticipants());
            // Stages are linked to this case here, and setStages links them again.
            if (refreshed.getStages() != null) {
                for (Stage s : refreshed.getStages()) {
                    s.setCase(this);
                }
            }
            this.setStages(refreshed.getStages());
            // Claims get no case link here, but each claim's realizations are pointed back at
            // their claim before the claim list is stored.
            if (refreshed.getClaims() != null) {
                for (Claim c : refreshed.getClaims()) {
                    if (c.getRealizations() != null) {
                        for (Realization r : c.getRealizations()) {
                            r.setClaim(c);
                        }
                    }
                }
            }
            this.setClaims(refreshed.getClaims());
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * The customer row is inserted first, so a database failure leaves the list untouched. With no
     * list yet, setCustomers creates one and fires a whole-list event. Otherwise the customer is
     * appended and the event names the last position: a list of 3 becomes 4, with event index 3.
     */
    public Customer addCustomer(Person person) throws ModelException {
        Customer customer = Customer.insert(this, person);
        if (this.getCustomers() == null) {
            List<Customer> customerList = new ArrayList<Customer>();
            customerList.add(customer);
            setCustomers(customerList);
        } else {
            this.getCustomers().add(customer);
            fireIndexedPropertyChange(CUSTOMERS, this.getCustomers().size() - 1, null, customer);
        }
        return customer;
    }

    /**
     * The row is deleted before the list changes. The index is captured before removal so the
     * event can report where the customer was. The customer must be in the loaded list, because
     * the indexOf result goes straight to remove.
     */
    public Customer removeCustomer(Customer customer) throws ModelException {
        customer.delete();
        int index = this.getCustomers().indexOf(customer);
        this.getCustomers().remove(index);
        fireIndexedPropertyChange(CUSTOMERS, index, customer, null);
        return customer;
    }

    /**
     * Same insert-then-store pattern as addCustomer.
     */
    public Opponent addOpponent(Person person) throws ModelException {
        Opponent opponent = Opponent.insert(this, person);
        if (this.getOpponents() == null) {
            List<Opponent> opponentList = new ArrayList<Opponent>();
            opponentList.add(opponent);
            setOpponents(opponentList);
        } else {
            this.getOpponents().add(opponent);
            fireIndexedPropertyChange(OPPONENTS, this.getOpponents().size() - 1, null, opponent);
        }
        return opponent;
    }

    /**
     * Same delete-then-remove order as removeCustomer.
     */
    public Opponent removeOpponent(Opponent opponent) throws ModelException {
        opponent.delete();
        int index = this.getOpponents().indexOf(opponent);
        this.getOpponents().remove(index);
        fireIndexedPropertyChange(OPPONENTS, index, opponent, null);
        return opponent;
    }

    /**
     * Same pattern as addCustomer. On the first referent, setReferents also calls setCaze on it;
     * the append path leaves the referent as Referent.insert returned it.
     */
    public Referent addReferent(Employee employee) throws ModelException {
        Referent referent = Referent.insert(this, employee);
        if (this.getReferents() == null) {
            List<Referent> referentList = new ArrayList<Referent>();
            referentList.add(referent);
            setReferents(referentList);
        } else {
            this.getReferents().add(referent);
            fireIndexedPropertyChange(REFERENTS, this.getReferents().size() - 1, null, referent);
        }
        return referent;
    }

    /**
     * Reads the referents field directly rather than through the getter. The order is the same as
     * in removeCustomer.
     */
    public Referent removeReferent(Referent referent) throws ModelException {
        referent.delete();
        int index = referents.indexOf(referent);
        referents.remove(index);
        fireIndexedPropertyChange(REFERENTS, index, referent, null);
        return referent;
    }

    /**
     * Passes every argument through to Participant.insert, then stores the result as addCustomer
     * does.
     */
    public Participant addParticipant(String name, String phone, String email, Object type, String street, String number, String apt, String zip, String city, Object province, Object country, String comment) throws ModelException {
        Participant participant = Participant.insert(this, name, phone, email, type, street, number, apt, zip, city, province, country, comment);
        if (this.getParticipants() == null) {
            List<Participant> participantList = new ArrayList<Participant>();
            participantList.add(participant);
            setParticipants(participantList);
        } else {
            participants.add(participant);
            int index = participants.size() - 1;
            fireIndexedPropertyChange(Case.PARTICIPANTS, index, null, participant);
        }
        return participant;
    }

    /**
     * Same delete-then-remove order as removeCustomer, working on the participants field directly.
     */
    public Participant removeParticipant(Participant p) throws ModelException {
        p.delete();
        int index = participants.indexOf(p);
        participants.remove(index);
        fireIndexedPropertyChange(Case.PARTICIPANTS, index, p, null);
        return p;
    }

    /**
     * The event index comes from indexOf, so it is the position of the first stage equal to the
     * new one. That is the last position when no earlier stage is equal.
     */
    public Stage addStage(Date date, String name, Institution institution, String description) throws ModelException {
        Stage stage = Stage.insert(this, date, name, institution, description);
        if (stages == null) {
            List<Stage> stageList = new ArrayList<Stage>();
            stageList.add(stage);
            setStages(stageList);
        } else {
            stages.add(stage);
            int last = stages.indexOf(stage);
            fireIndexedPropertyChange(Case.STAGES, last, null, stage);
        }
        return stage;
    }

    /**
     * Besides deleting the row, drops every listener from the removed stage so it stops reporting
     * changes. The index is read before remove(stage), which removes by equality rather than by
     * position.
     */
    public Stage removeStage(Stage stage) throws ModelException {
        stage.delete();
        stage.removeAllPropertyChangeListeners();
        int index = stages.indexOf(stage);
        stages.remove(stage);
        fireIndexedPropertyChange(STAGES, index, stage, null);
        return stage;
    }

    /**
     * Same insert-then-store pattern as addCustomer, applied to claims.
     */
    public Claim addClaim(Currency currency, Date dueDate, String type, String name, String comment, int amount, String execution, Institution executor, boolean done) throws ModelException {
        Claim c = Claim.insert(this, currency, dueDate, type, name, comment, amount, execution, executor, done);
        if (claims == null) {
            List<Claim> claimList = new ArrayList<Claim>();
            claimList.add(c);
            setClaims(claimList);
        } else {
            claims.add(c);
            int index = claims.size() - 1;
            fireIndexedPropertyChange(Case.CLAIMS, index, null, c);
        }
        return c;
    }

    /**
     * Same delete-then-remove order as removeCustomer, applied to claims.
     */
    public Claim removeClaim(Claim claim) throws ModelException {
        claim.delete();
        int index = claims.indexOf(claim);
        claims.remove(index);
        fireIndexedPropertyChange(CLAIMS, index, claim, null);
        return claim;
    }

    /**
     * Delegates to Document.selectMaxNumber for this case.
     */
    public int selectMaxDocumentNumber() throws ModelException {
        return Document.selectMaxNumber(this);
    }

    /**
     * Unlike the other add methods, the caller supplies the document number. When the list is
     * null, setDocuments installs a new one; otherwise the document is appended and announced at
     * the last index.
     */
    public Document insertDocument(int number, String title, String summary, Date date, String type, List<FileM> files) throws ModelException {
        Document doc = Document.insert(this, number, title, summary, date, type, files);
        if (this.getDocuments() != null) {
            documents.add(doc);
            int index = documents.size() - 1;
            fireIndexedPropertyChange(DOCUMENTS, index, null, doc);
        } else {
            List<Document> docs = new ArrayList();
            docs.add(doc);
            this.setDocuments(docs);
        }
        return doc;
    }

    /**
     * Adds an existing Document to the list without any database call. The index is taken before
     * the add, so for a list of 2 the event index is 2.
     */
    public void addDocument(Document document) {
        int index = documents.size();
        documents.add(document);
        fireIndexedPropertyChange(DOCUMENTS, index, null, document);
    }

    /**
     * Deletes the row first, then removes the document and announces it at its old position.
     */
    public Document removeDocument(Document document) throws ModelException {
        document.delete();
        int index = documents.indexOf(document);
        documents.remove(index);
        fireIndexedPropertyChange(DOCUMENTS, index, document, null);
        return document;
    }

    /**
     * Replaces the whole list with the query result, so documents held earlier that do not match
     * the filters drop out of this object.
     */
    public List<Document> selectDocuments(String what, String type, Date from, Date to) throws ModelException {
        List<Document> result = Document.select(this, what, type, from, to);
        setDocuments(result);
        return result;
    }

    /**
     * Removes this case's row by id and leaves the object and its lists as they are.
     */
    @Override
    public void delete() throws ModelException {
        try {
            Case.getSqlMapClient().delete("Case.delete", this.getId());
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Runs the same "Case.delete" statement as delete, for callers that hold only an id.
     */
    public static void deleteById(int caseId) throws ModelException {
        try {
            Case.getSqlMapClient().delete("Case.delete", caseId);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Returns the Date that the "Case.touch" statement yields for the given id.
     */
    public static Date touch(int caseId) throws ModelException {
        try {
            return (Date) Case.getSqlMapClient().queryForObject("Case.touch", caseId);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /*
     * Basic methods override
     */
    @Override
    public String toString() {
        // Shows the case number, which is null until setNumber runs or a load fills it.
        return number;
    }

    /**
     * Two cases are equal when this one has a positive id and both ids match, as with 7 and 7.
     * With ids 0 and 0, or with different ids, Model.equals decides. Anything that is not a Case,
     * null included, is unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Case)) {
            return false;
        }
        Case other = (Case) obj;
        if (this.getId() > 0 && this.getId() == other.getId()) {
            return true;
        }
        return super.equals(obj);
    }
    /**
     * Class logger, written only by update, at debug level, for transaction steps and for
     * swallowed SQL errors.
     */
    private static Log log = LogFactory.getLog(Case.class);

}
