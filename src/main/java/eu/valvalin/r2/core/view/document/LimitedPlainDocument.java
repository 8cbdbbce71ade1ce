package eu.valvalin.r2.core.view.document;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Accepts any text up to limit characters in total; the part of an insertion beyond the limit is
 * dropped without error.
 */
public class LimitedPlainDocument extends PlainDocument {

    private int limit = 0;

    public LimitedPlainDocument(int limit) {
        this.limit = limit;
    }

    @Override
    public void insertString(int offset, String text, AttributeSet a) throws BadLocationException {
        if (text == null) {
            return;
        }
        int free = limit - getLength();
        if (free > 0) {
            super.insertString(offset, text.length() > free ? text.substring(0, free) : text, a);
        }
    }
}
