/*
 * Base class for footer styling whose methods do nothing, so subclasses override only the
 * component or labels they restyle.
 */
package raven.drawer.component.footer;

import javax.swing.JComponent;
import javax.swing.JLabel;

public abstract class SimpleFooterStyle
{
    
    public void styleFooter(JComponent component)
    {
        
    }
    
    public void styleTitle(JLabel label)
    {
        
    }
    
    public void styleDescription(JLabel label)
    {
        
    }
}
