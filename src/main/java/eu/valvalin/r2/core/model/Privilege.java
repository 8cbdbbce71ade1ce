/*
 * Enumerates the permission codes of the application, grouped by area such as cases, finance,
 * timetables, actions, books, employees, roles, administration, logs and erep. Each constant
 * carries a dotted string id of the form area.operation, read through getId.
 */
package eu.valvalin.r2.core.model;

public enum Privilege {
    
    CASE_SELECT("case.select"),
    CASE_MANAGE("case.manage"),
    CASE_PLENIPOTENTIARY("case.plenipotentiary"),
    CASE_LEAD("case.lead"),
    CASE_REFERENT("case.referent"),
    CASE_DELETE("case.delete"),
    BRANCH_MANAGE("branch.manage"),
    
    FINANCE_SELECT("finance.select"),
    FINANCE_MANAGE("finance.manage"),
    
    TIMETABLE_SELECT("timetable.select"),
    TIMETABLE_MANAGE("timetable.manage"),
    TIMETABLE_DELETE("timetable.delete"),
    
    ACTION_SELECT("action.select"),
    ACTION_MANAGE("action.manage"),
    ACTION_DELETE("action.delete"),
    
    BOOK_MANAGE("book.manage"),    
    BOOK_DELETE("book.delete"),
    
    PERSON_DELETE("person.delete"),
    
    INSTITUTION_DELETE("institution.delete"),
    
    EMPLOYEE_SELECT("employee.select"),
    EMPLOYEE_MANAGE("employee.manage"),
    EMPLOYEE_DELETE("employee.delete"),            
    
    ROLE_SELECT("role.select"),
    ROLE_MANAGE("role.manage"),
    ROLE_DELETE("role.delete"),
    
    ADMIN_MANAGE("admin.manage"),
    ADMIN_DICTIONARY("admin.dictionary"),
    
   
    LOG_SELECT("log.select"),
    LOG_MANAGE("log.manage"),
    
    EREP_LOGIN("erep.login"),
    EREP_ADMIN("erep.admin")
    
    ;
    
    /**
     * Set once by the constructor from the literal beside each constant, so CASE_SELECT yields
     * case.select; the enum has no setter.
     */
    private String id = null;

    public String getId() {
        return id;
    }
    
    Privilege(String id) {
        this.id = id;
    }
    
    
    

}
