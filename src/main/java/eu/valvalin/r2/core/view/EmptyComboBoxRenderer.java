package eu.valvalin.r2.core.view;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Shows the given text for the null entry of a combo box; other values show their toString.
 */
public class EmptyComboBoxRenderer extends BasicComboBoxRenderer {
    private String text = null;

    public EmptyComboBoxRenderer(String text) {
        this.text = text;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value == null) {
            label.setText(text);
        }
        return label;
    }
}
