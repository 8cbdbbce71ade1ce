package eu.valvalin.r2.core.view.renderer;

import eu.valvalin.r2.Main;

import java.text.DateFormat;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows Date cells with the given format, by default the application's date format.
 */
public class DateTableRenderer extends DefaultTableCellRenderer {
    private DateFormat format = null;

    public DateTableRenderer() {
        this(Main.getInstance().getDateFormat());
    }

    public DateTableRenderer(DateFormat format) {
        this.format = format;
    }

    @Override
    protected void setValue(Object value) {
        setText(value == null ? "" : format.format(value));
    }
}
