package eu.valvalin.r2.core.view.action;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.model.Reminder;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * The Class ReminderPicker.
 */
public class ReminderPicker extends JComponent
{
    
    /** The Constant REMINDER. */
    public static final String REMINDER         = "reminder";
    
    /** The Constant ACTION_REMINDER_DATE. */
    public static final String ACTION_REMINDER_DATE   = "ACTION_REMINDER_DATE";
    
    /** The Constant ACTION_REMINDER_BEFORE. */
    public static final String  ACTION_REMINDER_BEFORE = "ACTION_REMINDER_BEFORE";
    
    /** The Constant NONE. */
	public static final String NONE = "NONE";
   
    /** The reminder. */
    private Reminder reminder       = null;
    
    
    /** The type combo. */
    private JComboBox typeCombo     = null;
    
    /** The date picker. */
    private DateTimePicker datePicker   = null;
    
    /** The number combo. */
    private JComboBox numberCombo       = null;
    
    /** The unit combo. */
    private JComboBox unitCombo         = null;
    
    /** The card layout. */
    private CardLayout cardLayout   = null;
    
    /** The card panel. */
    private JPanel cardPanel        = null;
    
    /**
     * Sets the reminder.
     * 
     * @param reminder the new reminder
     */
    public void setReminder(Reminder reminder)
    {
        // Only stores the reminder and fires the event; the combos and date picker are not updated
        // from it.
        Reminder old = this.reminder;
        this.reminder = reminder;
        firePropertyChange(REMINDER, old, reminder);
    }
    
    /**
     * Gets the reminder.
     * 
     * @return the reminder
     */
    public Reminder getReminder()
    {
    	return this.reminder;
	}
    
    
    /**
     * Gets the type.
     * 
     * @return the type
     */
    public String getType()
    {
    	// The combo holds internal keys, which are mapped here to the type strings "DATE" and
    	// "BEFORE"; NONE yields null.
    	String selected = (String)typeCombo.getSelectedItem();
    	// The first item added becomes selected, and the shown code never clears the selection, so
    	// selected is not null here.
    	if(selected.equals(ACTION_REMINDER_DATE))
    	{
    		return "DATE";
    	}
    	else if(selected.equals(ACTION_REMINDER_BEFORE))
    	{
    		return "BEFORE";
    	}
    	else
    	{
    		return null;
    	}
    }
    
    /**
     * Sets the type.
     * 
     * @param type the new type
     */
    public void setType(String type)
    {
    	// Any other string, "NONE" and null included, selects no reminder, as getType returns null
    	// for it.
    	if("DATE".equals(type))
    	{
    		typeCombo.setSelectedItem(ACTION_REMINDER_DATE);
    	}
    	else if("BEFORE".equals(type))
    	{
    		typeCombo.setSelectedItem(ACTION_REMINDER_BEFORE);
    	}
    	else
    	{
    		typeCombo.setSelectedItem(NONE);
    	}
    }
    
    /**
     * Gets the date.
     * 
     * @return the date
     */
    public Date getDate()
    {
    	return datePicker.getDate();
	}
    
    /**
     * Sets the date.
     * 
     * @param date the new date
     */
    public void setDate(Date date)
    {
    	datePicker.setDate(date);
	}
    
	/**
	 * Gets the before.
	 * 
	 * @return the before
	 */
	public long getBefore()
    {
    	// The unit item is minutes per unit (1, 60 or 1440), so the result is in minutes; 3 with
    	// the hour unit gives 180.
    	int multiplier = (Integer)unitCombo.getSelectedItem();
    	int number = (Integer)numberCombo.getSelectedItem();
    	return number*multiplier;
	}
    
    /**
     * Sets the before.
     * 
     * @param before the new before
     */
    public void setBefore(long before)
    {
    	// Picks the largest unit that divides evenly: 2880 becomes 2 days, 180 becomes 3 hours, 45
    	// stays 45 minutes, and 0 becomes 0 days. numberCombo holds only 0..59, and any other
    	// quotient leaves its selection as it was.
    	if(before%(60*24) == 0)
    	{
    		// 60*24 autoboxes to an Integer equal to the stored item, so the selection matches.
    		unitCombo.setSelectedItem(60*24);
    		numberCombo.setSelectedItem(((int)before)/(60*24));
    	}
    	else if(before%60 == 0)
    	{
    		unitCombo.setSelectedItem(60);
    		numberCombo.setSelectedItem(before);
    		numberCombo.setSelectedItem(((int)before)/60);
    	}
    	else
    	{
    		unitCombo.setSelectedItem(1);
    		numberCombo.setSelectedItem((int)before);
    	}
    }
    
    /**
     * Sets the editable.
     * 
     * @param editable the new editable
     */
    public void setEditable(boolean editable)
    {
        typeCombo.setEnabled(editable);
        datePicker.setEditable(editable);
        numberCombo.setEnabled(editable);
        unitCombo.setEnabled(editable);
    }
    
    /**
     * Instantiates a new reminder picker.
     */
    public ReminderPicker()
    {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        
    	/**
    	 * Combo box for the type of reminder. 
    	 */
        typeCombo = new JComboBox<String>();
        // The items are internal keys that also name the cards below, so each must equal its card
        // name for the listener to switch cards.
        typeCombo.addItem(NONE);
        typeCombo.addItem(ACTION_REMINDER_DATE);
        typeCombo.addItem(ACTION_REMINDER_BEFORE);
        typeCombo.setRenderer(new BasicComboBoxRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus)
            {
                JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // The key is translated only for display; getSelectedItem still returns the key.
                label.setText(Main.getInstance().translate(value.toString()));
                return label;
            }
        });
        typeCombo.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Shows the card registered under the selected key.
				cardLayout.show(cardPanel, typeCombo.getSelectedItem().toString());
			}
		});
        add(typeCombo);
        add(Box.createHorizontalStrut(5));
        
        /**
         * Card layout for the date time picker and the number/unit combos
         */
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        
        /** Empty panel (no reminder) */
        JPanel nonePanel = new JPanel();
        // The first card added is the one shown initially, matching NONE as the initial combo
        // selection.
        cardPanel.add(NONE, nonePanel);
        
        /** Date Time Picker panel */
        datePicker = new DateTimePicker();
        cardPanel.add(ACTION_REMINDER_DATE, datePicker);
        
        /** Number and unit panel (time before) */
        JPanel hourPanel = new JPanel();
        hourPanel.setLayout(new BoxLayout(hourPanel, BoxLayout.X_AXIS));
        numberCombo = new JComboBox<Integer>();
        // The same 0..59 count is used for every unit.
        for(int i=0; i<60; i++)
        {
        	numberCombo.addItem(i);
        }
        numberCombo.setRenderer(new BasicComboBoxRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus)
            {
                JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                label.setText((value != null) ? String.format("%1$02d", (Integer)value) : "--");
                return label;
            }
        });
        hourPanel.add(numberCombo);
        hourPanel.add(Box.createHorizontalStrut(5));
        unitCombo = new JComboBox<Integer>();
        // Items are minutes per unit; getBefore multiplies by them, and the renderer maps them to
        // unit names.
        unitCombo.addItem(1);
        unitCombo.addItem(60);
        unitCombo.addItem(60*24);
        unitCombo.setRenderer(new BasicComboBoxRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus)
            {
                JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                int multiplier = (Integer)value;
                if (multiplier == 1)
                {
                	label.setText(Main.getInstance().translate("MINUTE"));
                }
                else if (multiplier == 60)
                {
                	label.setText(Main.getInstance().translate("HOUR"));
                }
                else if (multiplier == 60 * 24)
                {
                	label.setText(Main.getInstance().translate("DAY"));
                }
                return label;
            }
        });
        hourPanel.add(unitCombo);
        cardPanel.add(ACTION_REMINDER_BEFORE, hourPanel);
        add(cardPanel);
        // The glue absorbs extra width so the controls stay packed at the left.
        add(Box.createHorizontalGlue());        
    }
}
