package eu.valvalin.r2.core.view.document;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Accepts digits and '-' until the insertion would pass position 13. Hyphens count towards the
 * cap.
 */
public class NipDocument extends PlainDocument {
    
    @Override
    public void insertString(int offset, String text, AttributeSet a) throws BadLocationException {
        StringBuffer sb = new StringBuffer();
        int position = offset;
        int len = text.length();
        int i = 0;
        while (position < 13 && (i < len)) {
            char ch = text.charAt(i);            
            // Character.isDigit also accepts non-ASCII decimal digits.
            if (Character.isDigit(ch) || ch == '-') {
                sb.append(ch);
                position++;
            }
            i++;
        }
        // Insertion inside existing text overwrites as many characters as are inserted, up to the end of the text.
        if (getLength() > offset) { // jeœli obecna d³ugoœæ wiêksza da wstawianego offsetu, czyœæ to pole
            remove(offset, Math.min(sb.length(), getLength() - offset));
        }
        super.insertString(offset, sb.toString(), a);
    }
    
    @Override
    public void remove(int offs, int len) throws BadLocationException {
        super.remove(offs, len);
    }

}
