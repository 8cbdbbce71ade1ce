/*
 * Runs a filtered Person query on a SwingWorker background thread. The constructor stores the
 * filter text, field, side and four category flags, and doInBackground hands them to
 * Person.select. The query returns a Resultset rather than a plain List.
 */
package eu.valvalin.r2.core.worker;

import eu.valvalin.r2.core.model.Person;
import eu.valvalin.r2.core.model.Resultset;

import javax.swing.SwingWorker;

/**
 * SwingWorker Implementation to query Persons by filter
 */
public class PersonListWorker extends SwingWorker<Resultset<Person>, Void>
{
    private String what = null;
    private String by = null;
    private String side = null;
    /**
     * The only constructor overwrites these defaults, so the true and false initial values never
     * reach the query.
     */
    private boolean personalFlag = true;
    private boolean companyFlag = true;
    private boolean otherFlag = true;
    private boolean contactFlag = false;
    
    public PersonListWorker(
            String what, 
            String by, 
            String side, 
            boolean personalFlag, 
            boolean companyFlag, 
            boolean otherFlag, 
            boolean contactFlag
            )
    {
        this.what = what;
        this.by = by;
        this.side = side;
        this.personalFlag = personalFlag;
        this.companyFlag = companyFlag;
        this.otherFlag = otherFlag;
        this.contactFlag = contactFlag;
    }
    
    @Override
    protected Resultset<Person> doInBackground() throws Exception 
    {
        // Arguments go to Person.select in the same order as the constructor parameters, so adding
        // a flag means updating both places.
        return Person.select(
                this.what, 
                this.by, 
                this.side, 
                this.personalFlag, 
                this.companyFlag, 
                this.otherFlag, 
                this.contactFlag
                );
    }
}
