package eu.valvalin.r2.core.view;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * FlowLayout whose preferred size wraps the components into rows that fit the container's
 * current width, so the parent layout gives it the height of all rows.
 */
public class WrapLayout extends FlowLayout {
    private int lastHeight = -1;

    public WrapLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return layoutSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        return layoutSize(target, false);
    }

    @Override
    public void layoutContainer(final Container target) {
        super.layoutContainer(target);
        // A new width may need another row count, so the parent is asked to lay out again once
        // the wrapped height changes.
        int height = preferredLayoutSize(target).height;
        if (height != lastHeight && target instanceof JComponent) {
            lastHeight = height;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ((JComponent) target).revalidate();
                }
            });
        }
    }

    private Dimension layoutSize(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            int hgap = getHgap();
            int vgap = getVgap();
            // Before the first layout the width is 0 and everything goes into one row.
            int maxWidth = target.getWidth() > 0 ? target.getWidth() - insets.left - insets.right - 2 * hgap : Integer.MAX_VALUE;
            int width = 0;
            int height = 0;
            int rowWidth = 0;
            int rowHeight = 0;
            for (Component c : target.getComponents()) {
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                if (rowWidth > 0 && rowWidth + hgap + d.width > maxWidth) {
                    width = Math.max(width, rowWidth);
                    height += rowHeight + vgap;
                    rowWidth = 0;
                    rowHeight = 0;
                }
                rowWidth += (rowWidth > 0 ? hgap : 0) + d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            width = Math.max(width, rowWidth);
            height += rowHeight;
            return new Dimension(width + insets.left + insets.right + 2 * hgap, height + insets.top + insets.bottom + 2 * vgap);
        }
    }
}
