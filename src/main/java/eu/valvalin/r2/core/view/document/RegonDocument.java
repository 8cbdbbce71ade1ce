package eu.valvalin.r2.core.view.document;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Accepts only decimal digits, keeping offset plus the inserted count within 9.
 */
public class RegonDocument extends PlainDocument {
    
    @Override
    public void insertString(int offset, String text, AttributeSet a) throws BadLocationException {
        StringBuffer sb = new StringBuffer();
        int position = offset;
        int len = text.length();
        int i = 0;
        // The cap counts from offset. Example: offset 7, "x345" inserts "34".
        while (position < 9 && (i < len)) {
            char ch = text.charAt(i);            
            try { // pobierz wartosc liczbowa, jesli wyjatek to nie byla to cyfra                
                Integer.parseInt(String.valueOf(ch));
                sb.append(ch);
                position++;
            } catch (NumberFormatException e) {
                //ignore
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
