/*
 * Marks drawer menu data and reports whether an entry is a menu.
 */
package raven.drawer.component.menu.data;

public interface MenuItem
{

    boolean isMenu();

}
