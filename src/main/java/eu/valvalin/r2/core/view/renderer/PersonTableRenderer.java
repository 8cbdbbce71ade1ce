/*
 * Renders a Person cell as its text with one of three icons given at construction, picked by the
 * person's type. Any other value shows its text with no icon.
 */
package eu.valvalin.r2.core.view.renderer;

import eu.valvalin.r2.core.model.Person;

import javax.swing.Icon;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a Person cell as its full name with an icon for its type (personal, company or other).
 */
public class PersonTableRenderer extends DefaultTableCellRenderer {
    private Icon personalIcon = null;
    private Icon companyIcon = null;
    private Icon otherIcon = null;

    public PersonTableRenderer(Icon personalIcon, Icon companyIcon, Icon otherIcon) {
        this.personalIcon = personalIcon;
        this.companyIcon = companyIcon;
        this.otherIcon = otherIcon;
    }

    @Override
    protected void setValue(Object value) {
        // The icon starts as null, so a non-Person value, or a type that matches none of the three
        // constants, clears the icon left from the last cell this renderer drew.
        Icon icon = null;
        if (value instanceof Person) {
            String type = ((Person) value).getType();
            if (Person.TYPE_PERSONAL.equals(type)) {
                icon = personalIcon;
            } else if (Person.TYPE_COMPANY.equals(type)) {
                icon = companyIcon;
            } else if (Person.TYPE_OTHER.equals(type)) {
                icon = otherIcon;
            }
        }
        // The icon is set for every value, null included, before the text.
        setIcon(icon);
        setText(value == null ? "" : value.toString());
    }
}
