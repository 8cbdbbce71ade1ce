/*
 * Swing panel that edits a date and a time of day by pairing a date picker with hour (0–23) and
 * minute (0–59) combo boxes that hold Integer items. setDate splits a Date into the picker's date
 * and the two combo selections, and getDate merges them back. The enabled and editable setters
 * pass their value on to all three parts.
 */
package eu.valvalin.r2.core.view;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import org.jdesktop.swingx.JXDatePicker;

/**
 * A panel containing a {@link JXDatePicker} and two {@link JComboBox}es holding
 * hour and minutes.
 */
public class DatePanel extends JPanel {
	private JXDatePicker datePicker = new JXDatePicker();
	private JComboBox hourCombo = new JComboBox();
	private JComboBox minuteCombo = new JComboBox();
	
	/**
	 * Sets the panel's date.
	 * 
	 * @param date
	 *            the panel's date.
	 */
	public void setDate(Date date) {
		// A null date clears the picker and resets both combos to 0. The boxed 0 equals the
		// Integer items added in the constructor, so the selection takes effect.
		if (date == null) {
			datePicker.setDate(null);
			hourCombo.setSelectedItem(0);
			minuteCombo.setSelectedItem(0);
		} else {
			datePicker.setDate(date);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			hourCombo.setSelectedItem(cal.get(Calendar.HOUR_OF_DAY));
			minuteCombo.setSelectedItem(cal.get(Calendar.MINUTE));
		}
	}
	
	/**
	 * Gets the panel's date.
	 * 
	 * @return the panel's date.
	 */
	public Date getDate() {
		if (datePicker.getDate() == null) {
			return null;
		}
		// Starts from the picker's value and overwrites only the hour and minute, keeping its
		// seconds and milliseconds. A picker at 00:00 with combos at 14 and 5 gives the same day
		// at 14:05. The casts rely on the combos holding only Integer items.
		Calendar cal = Calendar.getInstance();
		cal.setTime(datePicker.getDate());
		cal.set(Calendar.HOUR_OF_DAY, (Integer)hourCombo.getSelectedItem());
		cal.set(Calendar.MINUTE, (Integer)minuteCombo.getSelectedItem());
		return cal.getTime();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		datePicker.setEnabled(enabled);
		minuteCombo.setEnabled(enabled);
		hourCombo.setEnabled(enabled);
	}
	
	/**
	 * The combos are enabled or disabled rather than made editable, so they never accept free
	 * text.
	 */
	public void setEditable(boolean editable) {
		datePicker.setEditable(editable);
		minuteCombo.setEnabled(editable);
		hourCombo.setEnabled(editable);
	}
	
	public DatePanel() {
		this.setLayout(new TableLayout(new double[][]{
				{
					TableLayout.PREFERRED,
					3,
					TableLayout.PREFERRED,
					3,
					TableLayout.PREFERRED},
				{
					TableLayout.PREFERRED
				}}));
		
		this.add(datePicker, "0,0,f,c");
		
		// HOUR_OF_DAY runs 0–23, so every value setDate can select is present.
		for (int i = 0; i < 24; i++) {
			hourCombo.addItem(i);
		}
		hourCombo.setRenderer(new BasicComboBoxRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value,
					int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				int v = ((Integer)value).intValue();
				// Shows two digits, for example 5 as 05; the item itself stays an Integer.
				label.setText(String.format("%1$02d", v));
				return label;
			}
		});
		hourCombo.setSelectedItem(0);
		this.add(hourCombo, "2,0,f,c");
		
		// MINUTE runs 0–59. The first item added, 0, becomes selected by the model, so no explicit
		// selection is needed.
		for (int i = 0; i < 60; i++) {
			minuteCombo.addItem(i);
		}
		minuteCombo.setRenderer(new BasicComboBoxRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				int v = ((Integer)value).intValue();
				label.setText(String.format("%1$02d", v));
				return label;
			}
		});
		this.add(minuteCombo, "4,0,f,c");
	}
}
