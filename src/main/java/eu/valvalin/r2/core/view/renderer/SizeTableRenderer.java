package eu.valvalin.r2.core.view.renderer;

import eu.valvalin.r2.Main;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a size in bytes with the application's size format, right-aligned.
 */
public class SizeTableRenderer extends DefaultTableCellRenderer {

    public SizeTableRenderer() {
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    protected void setValue(Object value) {
        setText(value == null ? "" : Main.getInstance().getSizeFormat().format(((Number) value).intValue()));
    }
}
