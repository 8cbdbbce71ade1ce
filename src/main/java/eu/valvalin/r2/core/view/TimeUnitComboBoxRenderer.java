/*
 * Renders Integer entries of a combo box: 0, 60 and 1440 show the translated MINUTE, HOUR and DAY
 * texts, and any other value shows its digits.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class TimeUnitComboBoxRenderer extends BasicComboBoxRenderer {
    public TimeUnitComboBoxRenderer() {
        super();
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        // The value must be a non-null Integer; any other type fails the cast, and null fails the
        // unboxing in the switch.
        Integer v = (Integer) value;
        switch (v) {
            case 0:
                label.setText(Main.getInstance().translate("MINUTE"));
                break;
            case 60:
                label.setText(Main.getInstance().translate("HOUR"));
                break;
            case 1440:
                label.setText(Main.getInstance().translate("DAY"));
                break;
            default:
                label.setText(String.valueOf(v));
                break;
        }

        return label;
    }
}
