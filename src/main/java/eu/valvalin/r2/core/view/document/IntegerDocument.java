package eu.valvalin.r2.core.view.document;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Accepts only decimal digits and drops any other character without error.
 */
public class IntegerDocument extends PlainDocument {
    
    int limit = 0;
    
    /**
     * Ogranicza d³ugoœæ dokumentu do limit.
     * 
     * @param limit dopuszczalna d³ugoœæ tekstu
     */
    public IntegerDocument(int limit) {        
        this.limit = limit;
    }    
    
    @Override
    public void insertString(int offset, String text, AttributeSet a) throws BadLocationException {
        StringBuffer sb = new StringBuffer();
        int position = offset;
        int len = text.length();
        int i = 0;
        // position starts at offset, so limit bounds where the inserted text ends, not the total
        // length. Example: limit 5, offset 3, "a1b2c3" inserts "12".
        while (position < limit && (i < len)) {
            char ch = text.charAt(i);            
            try { // pobierz wartosc liczbowa, jesli wyjatek to nie byla to cyfra
                               
                // parseInt on a single character fails for anything but a digit, including a lone
                // '+' or '-'. Non-ASCII decimal digits pass too.
                Integer.parseInt(String.valueOf(ch));
                sb.append(ch);
                position++;
            } catch (NumberFormatException e) {
                //ignore
            }          
            i++;
        }
        // When inserting inside existing text, up to as many characters as are inserted are removed
        // first, so typing overwrites instead of shifting text.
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
