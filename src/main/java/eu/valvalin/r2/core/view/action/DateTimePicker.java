/*
 * Combines a day chooser with an hours-and-minutes spinner so that one Date can be read or
 * written. setDate pushes the value into both widgets and then fires a "date" property change.
 * getDate rebuilds the value from the day part of the picker and the time part of the spinner. The
 * two controls sit side by side, five pixels apart.
 */
package eu.valvalin.r2.core.view.action;

import java.util.Calendar;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

import org.jdesktop.swingx.JXDatePicker;

/**
 * The Class DateTimePicker.
 */
public class DateTimePicker extends JComponent
{
    
    /** The Constant DATE. */
    private static final String DATE = "date";
    
    /** The date picker. */
    private JXDatePicker datePicker = new JXDatePicker();
    
    /** The time spinner. */
    private JSpinner timeSpinner = new JSpinner(new SpinnerDateModel());
    
    /**
     * Sets the date.
     * 
     * @param date the new date
     */
    public void setDate(Date date)
    {
        // The old value is read before either widget changes, so the event carries the previous
        // combined date.
        Date old = getDate();
        datePicker.setDate(date);
        // On null the spinner keeps its last time; getDate still returns null because the picker
        // is empty.
        if (date != null)
        {
            timeSpinner.setValue(date);
        }
        firePropertyChange(DATE, old, date);
    }
    
    /**
     * Gets the date.
     * 
     * @return the date
     */
    public Date getDate()
    {
        if (datePicker.getDate() == null)
        {
            return null;
        }
        // The day comes from the picker and the hour and minute from the spinner: a picked day at
        // 00:00 with a spinner value of 14:37:22 gives that day at 14:37:00.000.
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(datePicker.getDate());
        
        Calendar timeCalendar = Calendar.getInstance();
        timeCalendar.setTime((Date)timeSpinner.getValue());
        
        dateCalendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));
        dateCalendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
        // Seconds and milliseconds are zeroed to match the hour-and-minute precision of the
        // spinner's editor.
        dateCalendar.set(Calendar.SECOND, 0);
        dateCalendar.set(Calendar.MILLISECOND, 0);
        
        return dateCalendar.getTime();
    }
    
    /**
     * Sets the editable.
     * 
     * @param editable the new editable
     */
    public void setEditable(boolean editable)
    {
        datePicker.setEditable(editable);
        timeSpinner.setEnabled(editable);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        datePicker.setEditable(enabled);
        timeSpinner.setEnabled(enabled);
    }
    
    /**
     * Instantiates a new date time picker.
     */
    public DateTimePicker()
    {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(datePicker);
        add(Box.createHorizontalStrut(5));
        
        // The editor shows only hours and minutes; the day part of the spinner's Date is ignored
        // by getDate.
        JSpinner.DateEditor editor = new JSpinner.DateEditor(timeSpinner, "HH:mm");
        timeSpinner.setEditor(editor);
        add(timeSpinner);
    }
}
