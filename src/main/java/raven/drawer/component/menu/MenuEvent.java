/*
 * Callback invoked when a menu entry is selected, with its action and index path.
 */
package raven.drawer.component.menu;

public interface MenuEvent
{

   void selected(MenuAction action, int[] index);

}
