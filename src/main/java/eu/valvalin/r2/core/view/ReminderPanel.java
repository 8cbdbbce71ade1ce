/*
 * Edits the reminder attached to an event: a check box turns the reminder on, and two grouped
 * radios choose between a fixed date and an offset before the event. The offset is a count from 0
 * to 59 times a unit of 1, 60 or 1440 minutes. Item listeners on the check box and on each radio
 * keep the labels and fields in step: the active option's label gets a red asterisk, the inactive
 * one is greyed, and its fields are disabled. `setReminder` loads a Reminder into the controls,
 * and `getReminder` writes the controls back into that Reminder, or into a new one.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.model.Reminder;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class ReminderPanel extends JPanel {

   /**
    * `getRGB` returns ARGB; the hex string with its first two characters (the alpha byte) dropped
    * is used as an HTML colour to grey out inactive radio labels.
    */
   public static final String disableForegroundHex = Integer.toHexString(UIManager.getColor("Label.disabledForeground").getRGB()).substring(2);

   /**
    * Holds the object given to setReminder; getReminder updates this same instance in place, or
    * creates and keeps a new one when it is null and the box is checked.
    */
   private Reminder reminder = null;

   private JCheckBox selectedCheck = new JCheckBox(Main.getInstance().translate("ACTION_REMINDER"), false);
   private JRadioButton typeDateRadio = new JRadioButton("<html><span style=\"color: " + disableForegroundHex + "\">" + Main.getInstance().translate("ACTION_REMINDER_DATE") + "<em>*</em> :</span></html>");
   private DatePanel datePanel = new DatePanel();
   private JRadioButton typeBeforeRadio = new JRadioButton("<html><span style=\"color: " + disableForegroundHex + "\">" + Main.getInstance().translate("ACTION_REMINDER_BEFORE") + "<em>*</em> :</span></html>");
   private JComboBox beforeCombo = new JComboBox();
   private JComboBox unitCombo = new JComboBox();
   private ButtonGroup typeGroup = new ButtonGroup();

   /**
    * Kept as a field because setSelectedVisible inserts and deletes its first column at run time.
    */
   private TableLayout layout = null;

   public void setSelected(boolean selected) {
      selectedCheck.setSelected(selected);
   }

   public boolean isSelected() {
      return selectedCheck.isSelected();
   }

   /**
    * The isAncestorOf checks make repeated calls harmless: column 0 is only inserted when the
    * check box is absent and only deleted when it is present, and validate re-lays out the panel
    * either way.
    */
   public void setSelectedVisible(boolean visible) {
      if(visible) {
         if(!this.isAncestorOf(selectedCheck)) {
            layout.insertColumn(0, -2);
            this.add(selectedCheck, "0,0,r,c");
         }
      } else {
         if(this.isAncestorOf(selectedCheck)) {
            this.remove(selectedCheck);
            layout.deleteColumn(0);
         }
      }
      this.validate();
   }

   @Override
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      selectedCheck.setEnabled(enabled);
      // The radios are enabled only when the panel is enabled and checked.
      // The label style and the date or offset fields follow the selected radio only when the
      // panel is enabled and checked.
      typeDateRadio.setEnabled(enabled && selectedCheck.isSelected());
      typeBeforeRadio.setEnabled(enabled && selectedCheck.isSelected());
      // These branches set the same texts and enabled states as the check box listener in the
      // constructor, so enabling the panel restores what checking the box would show.
      if(enabled && selectedCheck.isSelected()) {
         if(typeDateRadio.isSelected()) {
            typeDateRadio.setText("<html>" + Main.getInstance().translate("ACTION_REMINDER_DATE") + "<em style=\"color: red\">*</em> :</html>");
            datePanel.setEnabled(true);
            typeBeforeRadio.setText("<html><span style=\"color: " + disableForegroundHex + "\">" + Main.getInstance().translate("ACTION_REMINDER_BEFORE") + "<em>*</em> :</span></html>");
            beforeCombo.setEnabled(false);
            unitCombo.setEnabled(false);
         } else {
            typeDateRadio.setText("<html><span style=\"color: " + disableForegroundHex + "\">" + Main.getInstance().translate("ACTION_REMINDER_DATE") + "<em>*</em> :</span></html>");
            datePanel.setEnabled(false);
            typeBeforeRadio.setText("<html>" + Main.getInstance().translate("ACTION_REMINDER_BEFORE")+ "<em style=\"color: red\">*</em> :</html>");
            beforeCombo.setEnabled(true);
            unitCombo.setEnabled(true);
         }
      } else {
         typeDateRadio.setEnabled(false);
         typeDateRadio.setText("<html><span style=\"color: " + disableForegroundHex + "\">" + Main.getInstance().translate("ACTION_REMINDER_DATE") + "<em>*</em> :</span></html>");
         datePanel.setEnabled(false);
         typeBeforeRadio.setEnabled(false);
         typeBeforeRadio.setText("<html><span style=\"color: " + disableForegroundHex + "\">" + Main.getInstance().translate("ACTION_REMINDER_BEFORE") + "<em>*</em> :</span></html>");
         beforeCombo.setEnabled(false);
         unitCombo.setEnabled(false);
      }
   }

   /**
    * A null reminder only clears the check box; the date and offset fields keep their previous
    * values. Checking the box fires its listener, which enables the radios and the fields of the
    * selected type.
    */
   public void setReminder(Reminder reminder) {
      this.reminder = reminder;
      if(reminder == null) {
         selectedCheck.setSelected(false);
      } else {
         selectedCheck.setSelected(true);
         // Any type other than "DATE" is loaded as an offset.
         if(reminder.getType().equals("DATE")) {
            typeDateRadio.setSelected(true);
            datePanel.setDate(reminder.getDate());
         } else {
            typeBeforeRadio.setSelected(true);
            setBefore(reminder.getBefore());
         }
      }
   }

   /**
    * Returns null when no reminder was set and the box is unchecked.
    */
   public Reminder getReminder() {
      if(reminder == null) {
         if(selectedCheck.isSelected()) {
            reminder = new Reminder();
            // `getSelection` is not null here because the date radio is selected in the
            // constructor and a ButtonGroup keeps one button selected from then on.
            reminder.setType(typeGroup.getSelection().getActionCommand());
            reminder.setDate(datePanel.getDate());
            // The offset is stored in minutes as count times unit: 3 with the hour unit gives 3 ×
            // 60 = 180.
            reminder.setBefore(((Integer)beforeCombo.getSelectedItem()) * ((Integer)unitCombo.getSelectedItem()));
         }
      } else {
         reminder.setType(typeGroup.getSelection().getActionCommand());
         reminder.setDate(datePanel.getDate());
         reminder.setBefore(((Integer)beforeCombo.getSelectedItem()) * ((Integer)unitCombo.getSelectedItem()));
      }
      return reminder;
   }

   /**
    * Any value other than "BEFORE", including an unknown one, selects the date option; a null type
    * throws NullPointerException.
    */
   public void setType(String type) {
      if(type.equals("BEFORE")) {
         typeBeforeRadio.setSelected(true);
      } else {
         typeDateRadio.setSelected(true);
      }
   }

   public String getType() {
      return typeGroup.getSelection().getActionCommand();
   }

   public void setDate(Date date) {
      datePanel.setDate(date);
   }

   public Date getDate() {
      return datePanel.getDate();
   }

   /**
    * Picks the largest unit that divides into at least 1, using integer division: 2880 becomes 2
    * days, 90 becomes 1 hour with its remaining 30 minutes dropped, and 45 stays 45 minutes.
    */
   public void setBefore(long before) {
      long amount = 0;
      if((amount = before / 1440) > 0) {
         beforeCombo.setSelectedItem((int)amount);
         unitCombo.setSelectedItem(1440);
      } else if((amount = before / 60) > 0) {
         beforeCombo.setSelectedItem((int)amount);
         unitCombo.setSelectedItem(60);
      } else {
         beforeCombo.setSelectedItem((int)before);
         unitCombo.setSelectedItem(1);
      }
   }

   /**
    * Same minutes product that getReminder stores, e.g. 2 × 1440 = 2880 for two days.
    */
   public long getBefore() {
      return (Integer)beforeCombo.getSelectedItem() * (Integer)unitCombo.getSelectedItem();
   }

   public ReminderPanel() {
      super();

      // Three columns (check box, 5-pixel gap, filling column) and three rows: the date option
      // goes in row 0 and the offset option in row 2 of the filling column.
      layout = new TableLayout(new double[][]{{-2, 5, -1}, {-2, 5, -2}});
      this.setLayout(layout);

      // Checking the box enables both radios and only the selected radio's fields; unchecking
      // greys and disables everything.
      selectedCheck.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
               typeDateRadio.setEnabled(true);
               typeBeforeRadio.setEnabled(true);
               if(typeDateRadio.isSelected()) {
                  typeDateRadio.setText("<html>" + Main.getInstance().translate("ACTION_REMINDER_DATE") + "<em style=\"color: red\">*</em> :</html>");
                  datePanel.setEnabled(true);
                  typeBeforeRadio.setText("<html><span style=\"color: " + disableForegroundHex + "\">" + Main.getInstance().translate("ACTION_REMINDER_BEFORE") + "<em>*</em> :</span></html>");
                  beforeCombo.setEnabled(false);
                  unitCombo.setEnabled(false);
               } else {
                  typeDateRadio.setText("<html><span style=\"color: " + disableForegroundHex + "\">" + Main.getInstance().translate("ACTION_REMINDER_DATE") + "<em>*</em> :</span></html>");
                  datePanel.setEnabled(false);
                  typeBeforeRadio.setText("<html>" + Main.getInstance().translate("ACTION_REMINDER_BEFORE")+ "<em style=\"color: red\">*</em> :</html>");
                  beforeCombo.setEnabled(true);
                  unitCombo.setEnabled(true);
               }
            } else {
               typeDateRadio.setEnabled(false);
               typeBeforeRadio.setEnabled(false);
               typeDateRadio.setText("<html><span style=\"color: " + disableForegroundHex + "\">" + Main.getInstance().translate("ACTION_REMINDER_DATE") + "<em>*</em> :</span></html>");
               datePanel.setEnabled(false);
               typeBeforeRadio.setText("<html><span style=\"color: " + disableForegroundHex + "\">" + Main.getInstance().translate("ACTION_REMINDER_BEFORE") + "<em>*</em> :</span></html>");
               beforeCombo.setEnabled(false);
               unitCombo.setEnabled(false);
            }
         }
      });
      this.add(selectedCheck, "0,0,r,c");

      JPanel upperPanel = new JPanel(new TableLayout(new double[][]{{-2, 5, -1}, {-2}}));
      typeDateRadio.setActionCommand("DATE");
      typeDateRadio.setEnabled(false);
      // Preselecting the date radio gives the group a selection from the start, which getType and
      // getReminder rely on.
      typeDateRadio.setSelected(true);
      // Deselecting this radio when the other is picked fires DESELECTED here, so each listener
      // only has to handle its own label and fields.
      typeDateRadio.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
               typeDateRadio.setText("<html>" + Main.getInstance().translate("ACTION_REMINDER_DATE") + "<em style=\"color: red\">*</em> :</html>");
               datePanel.setEnabled(true);
            } else {
               typeDateRadio.setText("<html><span style=\"color: " + disableForegroundHex + "\">" + Main.getInstance().translate("ACTION_REMINDER_DATE") + "<em>*</em> :</span></html>");
               datePanel.setEnabled(false);
            }
         }
      });
      typeGroup.add(typeDateRadio);
      upperPanel.add(typeDateRadio, "0,0,r,c");

      // The date and offset fields start disabled and are enabled only through the check box or
      // radio listeners, or through setEnabled.
      datePanel.setEnabled(false);
      upperPanel.add(datePanel, "2,0,f,c");
      this.add(upperPanel, "2,0,f,c");

      JPanel bottomPanel = new JPanel(new TableLayout(new double[][]{{-2, 5, -2, 3, -2}, {-2}}));
      typeBeforeRadio.setActionCommand("BEFORE");
      typeBeforeRadio.setEnabled(false);
      typeBeforeRadio.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
               typeBeforeRadio.setText("<html>" + Main.getInstance().translate("ACTION_REMINDER_BEFORE")+ "<em style=\"color: red\">*</em> :</html>");
               beforeCombo.setEnabled(true);
               unitCombo.setEnabled(true);
            } else {
               typeBeforeRadio.setText("<html><span style=\"color: " + disableForegroundHex + "\">" + Main.getInstance().translate("ACTION_REMINDER_BEFORE") + "<em>*</em> :</span></html>");
               beforeCombo.setEnabled(false);
               unitCombo.setEnabled(false);
            }
         }
      });
      typeGroup.add(typeBeforeRadio);
      bottomPanel.add(typeBeforeRadio, "0,0,r,c");

      beforeCombo.setEnabled(false);
      // Offset counts run from 0 to 59.
      for(int i = 0; i < 60; i++) {
         beforeCombo.addItem(i);
      }
      beforeCombo.setRenderer(new BasicComboBoxRenderer() {
         @Override
         public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            int v = (Integer)value;
            // Shows each count as two digits, so 5 appears as "05".
            label.setText(String.format("%1$02d", v));
            return label;
         }
      });
      bottomPanel.add(beforeCombo, "2,0,f,c");

      unitCombo.setEnabled(false);
      // Items are minutes per unit; the renderer below shows them as translated unit names.
      unitCombo.addItem(1);
      unitCombo.addItem(60);
      unitCombo.addItem(1440);
      unitCombo.setRenderer(new BasicComboBoxRenderer() {
         @Override
         public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            int v = (Integer)value;
            switch (v) {
               case 1:
                  label.setText(Main.getInstance().translate("MINUTE"));
                  break;
               case 60:
                  label.setText(Main.getInstance().translate("HOUR"));
                  break;
               case 1440:
                  label.setText(Main.getInstance().translate("DAY"));
                  break;
               // Reached only for values other than 1, 60 and 1440, none of which are added to
               // this combo here.
               default:
                  label.setText(String.valueOf(v));
                  break;
            }
            return label;
         }
      });
      bottomPanel.add(unitCombo, "4,0,f,c");
      this.add(bottomPanel, "2,2,f,c");
   }
}
