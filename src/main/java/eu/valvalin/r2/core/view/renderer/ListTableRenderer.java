/*
 * Renders a List cell as its elements' string forms joined by commas, and a null cell as empty
 * text.
 */
package eu.valvalin.r2.core.view.renderer;

import java.util.List;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a List cell as its elements separated by commas.
 */
public class ListTableRenderer extends DefaultTableCellRenderer {

    @Override
    protected void setValue(Object value) {
        StringBuilder sb = new StringBuilder();
        if (value != null) {
            for (Object o : (List<?>) value) {
                // The separator goes in only once the builder already holds text, so [a, b] gives
                // "a, b" with no leading comma.
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(o);
            }
        }
        setText(sb.toString());
    }
}
