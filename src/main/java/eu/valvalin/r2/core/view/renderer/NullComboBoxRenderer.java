package eu.valvalin.r2.core.view.renderer;

import eu.valvalin.r2.core.view.EmptyComboBoxRenderer;

/**
 * Shows the given text for the null entry of a combo box, like EmptyComboBoxRenderer.
 */
public class NullComboBoxRenderer extends EmptyComboBoxRenderer {

    public NullComboBoxRenderer(String text) {
        super(text);
    }
}
