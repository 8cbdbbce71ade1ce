/*
 * Combines a day chooser with two combo boxes, one for the hour and one for the minute, to read
 * and write a single Date. The combos hold Integer items, 0 to 23 for hours and 0 to 59 for
 * minutes. A renderer on each shows the item zero-padded, or "--" when nothing is selected.
 * setDate spreads the value over the picker and the combos and fires a "date" property change.
 * getDate merges the picked day with the selected hour and minute.
 */
package eu.valvalin.r2.core.view.action;

import java.awt.Component;
import java.util.Calendar;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import org.jdesktop.swingx.JXDatePicker;

/**
 * The Class DateTimePickerOld.
 */
public class DateTimePickerOld extends JComponent
{
    
    /** The Constant DATE. */
    private static final String DATE = "date";
    
    /** The Constant EDITABLE. */
    private static final String EDITABLE = "editable";
    
    /** The date picker. */
    private JXDatePicker datePicker = new JXDatePicker();
    
    /** The time spinner. */
    private JSpinner timeSpinner = new JSpinner(new SpinnerDateModel());
    
    /** The hour combo. */
    private JComboBox hourCombo = new JComboBox();
    
    /** The minute combo. */
    private JComboBox minuteCombo = new JComboBox();
    
    /** The editable. */
    private boolean editable = false;
    
    /**
     * Sets the date.
     * 
     * @param date the new date
     */
    public void setDate(Date date)
    {
        // The old value is read before any widget changes, so the event carries the previous
        // combined date.
        Date old = getDate();
        datePicker.setDate(date);
        if (date == null)
        {
            // A null selection is drawn as "--" by the renderers, and getDate reads it back as 0.
            hourCombo.setSelectedItem(null);
            minuteCombo.setSelectedItem(null);
        }
        else
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Calendar.get returns an int that is autoboxed to an Integer, which equals one of the
            // items, so selection by value finds it: 09:05 selects the items 9 and 5.
            hourCombo.setSelectedItem(calendar.get(Calendar.HOUR_OF_DAY));
            minuteCombo.setSelectedItem(calendar.get(Calendar.MINUTE));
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
        Calendar calendar = Calendar.getInstance();
        // Year, month and day come from the picker; the hour and minute are then overwritten from
        // the combos.
        calendar.setTime(datePicker.getDate());
        // A combo cleared by setDate(null) counts as 0.
        calendar.set(Calendar.HOUR_OF_DAY, (hourCombo.getSelectedItem() != null) ? (Integer)hourCombo.getSelectedItem() : 0);
        calendar.set(Calendar.MINUTE, (minuteCombo.getSelectedItem() != null) ? (Integer)minuteCombo.getSelectedItem() : 0);
        return calendar.getTime();
    }
    
    /**
     * Sets the editable.
     * 
     * @param editable the new editable
     */
    public void setEditable(boolean editable)
    {
        datePicker.setEditable(editable);
        hourCombo.setEnabled(editable);
        minuteCombo.setEnabled(editable);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // The component's own enabled state and its inner controls change together, using the same
        // calls as setEditable.
        datePicker.setEditable(enabled);
        hourCombo.setEnabled(enabled);
        minuteCombo.setEnabled(enabled);
    }
    
    /**
     * Instantiates a new date time picker.
     */
    public DateTimePickerOld()
    {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(datePicker);
        add(Box.createHorizontalStrut(5));

        // The items are Integer objects, so the casts in getDate and the renderers hold and
        // setDate can match them by value.
        for (int i = 0; i < 24; i++)
        {
            hourCombo.addItem(i);
        }
        hourCombo.setRenderer(new BasicComboBoxRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus)
            {
                JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // The format "%1$02d" pads to two digits, so 7 is shown as "07".
                label.setText((value != null) ? String.format("%1$02d", (Integer)value) : "--");
                return label;
            }
        });
        add(hourCombo);
        add(Box.createHorizontalStrut(5));
        minuteCombo.setRenderer(new BasicComboBoxRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus)
            {
                JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                label.setText((value != null) ? String.format("%1$02d", (Integer)value) : "--");
                return label;
            }
        });
        // Minutes run from 0 to 59, the full range that Calendar.MINUTE can return.
        for (int i = 0; i < 60; i++)
        {
            minuteCombo.addItem(i);
        }
        add(minuteCombo);
    }
}
