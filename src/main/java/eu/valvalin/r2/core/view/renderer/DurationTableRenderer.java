package eu.valvalin.r2.core.view.renderer;

import eu.valvalin.r2.Main;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a duration in minutes with the application's time amount format, right-aligned.
 */
public class DurationTableRenderer extends DefaultTableCellRenderer {

    public DurationTableRenderer() {
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    protected void setValue(Object value) {
        setText(value == null ? "" : Main.getInstance().getTimeAmountFormat().format(((Number) value).longValue()));
    }
}
