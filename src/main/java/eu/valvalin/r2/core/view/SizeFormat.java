/*
 * Turns a byte count into a short text with a binary unit. The value is divided by the largest of
 * 2^30, 2^20 or 2^10 that it reaches, then printed with a space as the thousands separator and a
 * unit suffix. Only format(int) produces output; the Format overrides throw.
 */
package eu.valvalin.r2.core.view;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class SizeFormat extends Format {
    public String format(int size) {
        int kb = 1 << 10;
        int mb = 1 << 20;
        int gb = mb << 10;
        String postfix = " B";
        int s = size;

        // Integer division drops the remainder, so 1536 gives s = 1 and "1 KB". Values below 1024,
        // including negatives, keep " B".
        if (size >= gb) {
            postfix = " GB";
            s = s / gb;
        } else if (size >= mb) {
            postfix = " MB";
            s = s / mb;
        } else if (size >= kb) {
            postfix = " KB";
            s = s / kb;
        }

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        NumberFormat nf = new DecimalFormat("#,###.##", symbols);
        return nf.format(s) + postfix;
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
