package org.jdesktop.jxlayer.plaf.effect;

import org.jdesktop.jxlayer.plaf.item.LayerItemChangeEvent;
import org.jdesktop.jxlayer.plaf.item.LayerItemChangeSupport;
import org.jdesktop.jxlayer.plaf.item.LayerItemListener;

/**
 * This class defines an abstract {@link LayerEffect}. <br>
 * <code>jxlayer</code> provides the default implementations of
 * {@link LayerEffect#isEnabled()} and {@link #setEnabled(boolean)}
 * <p>
 * The LayerItemEvents are fired whenever {@link #setEnabled(boolean)}
 * changes the enabled state.
 * 
 * @see LayerEffect
 */
public abstract class AbstractLayerEffect implements LayerEffect {
    /**
     * Registry for this effect's listeners; add, get, remove and fire all delegate to it.
     */
    private final LayerItemChangeSupport support;
    private boolean isEnabled;

    public AbstractLayerEffect() {
        support = new LayerItemChangeSupport(this);
        // Every effect starts enabled.
        isEnabled = true;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * The field is written before the check, so listeners already see the new value. No event
     * fires when the state is unchanged, for example setEnabled(true) on a new effect.
     */
    public void setEnabled(boolean isEnabled) {
        boolean oldEnabled = isEnabled();
        this.isEnabled = isEnabled;
        if (oldEnabled == isEnabled) {
            return;
        }
        fireLayerItemChanged();
    }

    @Override
    public void addLayerItemListener(LayerItemListener l) {
        support.addLayerItemListener(l);
    }

    @Override
    public LayerItemListener[] getLayerItemListeners() {
        return support.getLayerItemListeners();
    }

    @Override
    public void removeLayerItemListener(LayerItemListener l) {
        support.removeLayerItemListener(l);
    }

    protected void fireLayerItemChanged() {
        support.fireLayerItemChanged();
    }

    /**
     * Fires an event built by the caller, so subclasses can send their own LayerItemChangeEvent.
     */
    protected void fireLayerItemChanged(LayerItemChangeEvent event) {
        support.fireLayerItemChanged(event);
    }
}
