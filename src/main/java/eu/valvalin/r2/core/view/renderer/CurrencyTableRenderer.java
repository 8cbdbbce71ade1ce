package eu.valvalin.r2.core.view.renderer;

import eu.valvalin.r2.Main;

import java.text.NumberFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows an amount held in hundredths as money, right-aligned; with currencySymbol the locale's
 * currency symbol is added, otherwise the application's currency format is used.
 */
public class CurrencyTableRenderer extends DefaultTableCellRenderer {
    private NumberFormat format = null;

    public CurrencyTableRenderer(boolean currencySymbol) {
        format = currencySymbol ? NumberFormat.getCurrencyInstance() : Main.getInstance().getCurrencyFormat();
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    protected void setValue(Object value) {
        setText(value == null ? "" : format.format(((Number) value).doubleValue() / 100.0D));
    }
}
