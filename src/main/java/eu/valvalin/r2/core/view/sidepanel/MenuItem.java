/*
 * Declares an empty menu item type with no state or behaviour.
 */
package eu.valvalin.r2.core.view.sidepanel;

public class MenuItem {
}
