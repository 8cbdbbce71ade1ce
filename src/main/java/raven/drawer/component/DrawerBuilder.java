/*
 * Supplies a drawer's header, separator, menu, footer and width, and builds the content of a given
 * DrawerPanel.
 */
package raven.drawer.component;

import java.awt.Component;

public interface DrawerBuilder
{
    void build(DrawerPanel drawerPanel);
    
    Component getHeader();
    
    Component getHeaderSeparator();
    
    Component getMenu();
    
    Component getFooter();

    int getDrawerWidth();

}
