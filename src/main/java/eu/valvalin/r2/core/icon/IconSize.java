/*
 * Four icon sizes, each pairing the file-name suffix used in PNG keys with the scale factor that
 * IconBundle passes to FlatSVGIcon.
 */
package eu.valvalin.r2.core.icon;

public enum IconSize {

    SMALL("s", 0.03f),
    MEDIUM("m", 0.04f),
    LARGE("l", 0.05f),
    XLARGE("xl", 0.06f);

    private String shortcut = null;
    private float scale = 0.03f;

    public String getShortcut() {

        return shortcut;
    }

    public float getScale() {

        return scale;
    }

    IconSize(String shortcut, float scale) {

        this.shortcut = shortcut;
        this.scale = scale;
    }
}
