package eu.valvalin.r2.core.view;

import eu.valvalin.r2.core.model.Person;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model of definite person profiles list.
 */
public class PersonTableModel extends AbstractTableModel implements PropertyChangeListener {
    
    private String nameCaption        = "name";
    private String phoneCaption       = "phone";
    private String mobileCaption      = "mobile";
    private String emailCaption       = "email";
    private List<Person> data         = new ArrayList<Person>();
    
    /**
     * Constructs table model where columns have default names.
     * 
     */
    public PersonTableModel() {}
    
    /**
     * Constructs table model with definite columns titles.
     * 
     * @param nameCaption       Name column title.
     * @param phoneCaption      Phone column title.
     * @param mobileCaption     Mobile column title.
     * @param emailCaption      E-mail column title.
     */
    public PersonTableModel(final String nameCaption, final String phoneCaption, final String mobileCaption, final String emailCaption) {
        this.nameCaption    = nameCaption;
        this.phoneCaption   = phoneCaption;
        this.mobileCaption  = mobileCaption;
        this.emailCaption   = emailCaption;
    }
    
    /** {@inheritDoc} */
    public int getRowCount() {
        return this.data.size();
    }

    /** {@inheritDoc} */
    public int getColumnCount() {
        // Fixed at four. This must stay in step with getColumnName, getColumnClass and getValueAt.
        return 4;
    }

    /** {@inheritDoc} */
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return this.nameCaption;
            case 1: 
                return this.phoneCaption;
            case 2:
                return this.mobileCaption;
            case 3:
                return this.emailCaption;
        }
        
        return null;
    }
 
    /** {@inheritDoc} */
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case 0:
                // Column 0 holds the Person itself rather than a string. Its display depends on
                // the renderer registered for Person.class.
                return Person.class;
            case 1:
                return String.class;
            case 2:
                return String.class;
            case 3:
                return String.class;
            default:
                return Object.class;
        }
    }
    
    /** {@inheritDoc} */
    public Object getValueAt(int rowIndex, int columnIndex) {
        // An index past the end returns null instead of throwing. A negative index still throws.
        if (rowIndex >= this.data.size()) return null;
        
        Person p= this.data.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return p;
            case 1: 
                return p.getPhone(); 
            case 2:
                return p.getMobile();
            case 3:
                return p.getEmail();
        }

        return null;
    }

    /**
     * Adds new person to data.
     * 
     * @param p Person to add.
     */
    public void addPerson(Person p) {
        // The model listens to each added person so property changes repaint that row.
        p.addPropertyChangeListener(this);
        this.data.add(p);

        // The new row is last, e.g. adding to 3 persons gives index 3.
        int index= this.data.size() - 1;
        fireTableRowsInserted(index, index);
    }

    /**
     * Returns person at given index from data.
     * 
     * @param index Index number of a person.
     * 
     * @return Person at given index.
     */
    public Person getPerson(int index) {
        if (index >= this.data.size()) return null;
        
        return this.data.get(index);
    }
    
    /**
     * Returns index of searched person in data.
     * 
     * @param p Searched person.
     * 
     * @return Index number of the searched person. -1 if person is not present.
     */
    public int indexOf(Person p) {
        return this.data.indexOf(p);
    }
    
    /**
     * Returns all data as list.
     * 
     * @return All data.
     */
    public List<Person> getData() {
        // Returns the backing list itself. Changes made through it fire no table events.
        return this.data;
    }
    
    /**
     * Removes definite person from data.
     * 
     * @param p Person which should be deleted from model.
     */
    public void removeCase(Person p) {
        int index= this.data.indexOf(p);
        // A person not in the model is ignored.
        if (index <= -1) return;
        
        // Stops further update events from the removed person.
        p.removePropertyChangeListener(this);
        this.data.remove(index);
        fireTableRowsDeleted(index, index);
    }

    /**
     * Clears all data.
     */
    public void removeAll() {
        int last= this.data.size() - 1;
        // An empty model fires nothing. Otherwise all rows are reported deleted, e.g. 5 rows gives
        // 0..4.
        if (last <= -1) return;
        
        for (Person p : this.data) p.removePropertyChangeListener(this);
        this.data.clear();
        fireTableRowsDeleted(0, last);
    }

    /**
     * Returns amount of persons in this model.
     * 
     * @return Amount of all persons.
     */
    public int size() {
        return this.data.size();
    }
    
    /** {@inheritDoc} */
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() instanceof Person) {
            Person p= (Person) evt.getSource();
            
            int index= this.data.indexOf(p);
            // Events from persons no longer in the model are ignored. Lookup uses equals.
            if (index > -1) fireTableRowsUpdated(index, index);
        }
    }
}
