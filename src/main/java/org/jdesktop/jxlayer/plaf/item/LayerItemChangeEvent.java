package org.jdesktop.jxlayer.plaf.item;

import java.awt.Shape;
import java.util.EventObject;

/**
 * The LayerItemChangeEvent is used to notify all listeners that have registered
 * interest for the LayerItemChange notification.
 * 
 * @see LayerItem
 * @see LayerItemListener
 */
@SuppressWarnings("serial")
public class LayerItemChangeEvent extends EventObject {
    /**
     * Construct a LayerItemChangeEvent object
     * 
     * @param source
     *            the LayerItem object that caused this event
     */
    public LayerItemChangeEvent(LayerItem source) {
        super(source);
    }

    @Override
    public LayerItem getSource() {
        // The cast cannot fail because the only constructor takes a LayerItem as source.
        return (LayerItem) super.getSource();
    }

    /**
     * By default there is no clip returned
     * 
     * @param width
     *            the width of the JXLayer component for which this item
     *            acts as an overlay
     * @param height
     *            the height of the JXLayer component for which this item
     *            acts as an overlay
     * @return null
     */
    public Shape getClip(int width, int height) {
        // Subclasses may override this to return a Shape built from width and height.
        return null;
    }
}
