// Stand-in for the menu action of the vendored raven drawer library (no registry serves it):
// only the parameter type of MenuEvent.selected; nothing calls a member of it.
package raven.drawer.component.menu;

public class MenuAction {
}
