/*
 * Draws one reminder as a list cell: an icon for the event type, the event title, and the
 * formatted event date. A single panel with three labels is built once, and
 * `getListCellRendererComponent` then restyles and refills it for each cell. It copies the list's
 * selection colours, font and enabled state, picks a focus border, and shows the date in red once
 * it has passed.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconSize;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Reminder;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * The same instance is returned for every cell, so each call must reset every property a previous
 * cell could have changed.
 */
public class ReminderListCellRenderer extends JPanel implements ListCellRenderer {

   /**
    * Static and created lazily by the first constructor, so every renderer shares one 1-pixel
    * empty border used for cells without focus.
    */
   protected static Border noFocusBorder;
   /**
    * TableLayout columns are 5-pixel gaps around icon (preferred width), title (fills what
    * remains) and date (preferred width), with a 10-pixel gap before the date; one
    * preferred-height row sits between 5-pixel margins.
    */
   private TableLayout layout = new TableLayout(new double[][] {{5, -2, 5, -1, 10, -2, 5}, {5, -2, 5}});
   private JLabel iconLabel = new JLabel();
   private JLabel titleLabel = new JLabel();
   private JLabel dateLabel = new JLabel();

   public ReminderListCellRenderer() {
      if(noFocusBorder == null) {
         noFocusBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
      }
      this.setOpaque(true);
      this.setBorder(noFocusBorder);
      this.setLayout(layout);
      //icon
      iconLabel.setOpaque(false);
      this.add(iconLabel, "1,1,f,c");
      //title
      titleLabel.setOpaque(false);
      this.add(titleLabel, "3,1,f,f");
      //date
      dateLabel.setOpaque(false);
      this.add(dateLabel, "5,1,r,c");
   }

   @Override
   public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      if(isSelected) {
         this.setBackground(list.getSelectionBackground());
         this.setForeground(list.getSelectionForeground());
      } else {
         this.setBackground(list.getBackground());
         this.setForeground(list.getForeground());
      }

      iconLabel.setEnabled(list.isEnabled());
      titleLabel.setEnabled(list.isEnabled());
      dateLabel.setEnabled(list.isEnabled());
      iconLabel.setFont(list.getFont());
      titleLabel.setFont(list.getFont());
      dateLabel.setFont(list.getFont());

      Border border = null;
      // A focused and selected cell tries the look-and-feel's selected-focus border first and
      // falls back to the plain focus border when that key has no value.
      if(cellHasFocus) {
         if(isSelected) {
            border = UIManager.getBorder("List.focusSelectedCellHighlightBorder");
         }
         if(border == null) {
            border = UIManager.getBorder("List.focusCellHighlightBorder");
         }
      } else {
         border = noFocusBorder;
      }
      this.setBorder(border);

      // The list must hold Reminder items; any other value makes this cast throw
      // ClassCastException.
      Reminder reminder = (Reminder)value;
      if(reminder.getEventType().equals("ACTION")) {
         iconLabel.setIcon(IconBundle.getIcon(IconType.ACTION, IconSize.XLARGE));
      } else {
         iconLabel.setIcon(IconBundle.getIcon(IconType.TIMETABLE, IconSize.XLARGE));
      }
      // Wrapping in html makes the label render the title as HTML.
      titleLabel.setText("<html>" + reminder.getEventTitle() + "</html>");
      dateLabel.setText(Main.getInstance().getTimestampFormat().format(reminder.getEventDate()));
      // The colour depends only on whether the event time is before now, not on selection: for
      // example, yesterday's event is drawn in red even on a selected row.
      dateLabel.setForeground(reminder.getEventDate().getTime() < new Date().getTime() ? Main.RED_COLOR : Color.BLACK);

      return this;
   }
}
