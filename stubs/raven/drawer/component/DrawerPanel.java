// Stand-in for the drawer panel of the vendored raven drawer library (no registry serves it):
// only the parameter type of DrawerBuilder.build; nothing calls a member of it.
package raven.drawer.component;

public class DrawerPanel {
}
