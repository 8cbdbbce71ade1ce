/*
 * Base class for header styling whose four methods do nothing by default. Subclasses override only
 * the header part they change: panel, profile, title or description.
 */
package raven.drawer.component.header;

import javax.swing.JComponent;
import javax.swing.JLabel;

public abstract class SimpleHeaderStyle
{
     
    public void styleHeader(JComponent component)
    {
        
    }
    
    public void styleProfile(JLabel label)
    {
        
    }
    
    public void styleTitle(JLabel label)
    {
        
    }
    
    public void styleDescription(JLabel label)
    {
        
    }
}
