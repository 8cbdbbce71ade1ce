package eu.valvalin.r2.core.view;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultDesktopManager;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * Desktop for internal frames, meant to sit in a scroll pane: its preferred size covers every
 * frame that is not maximised, so frames moved or sized past the edge can be scrolled to.
 */
public class MDIDesktopPane extends JDesktopPane {

    public MDIDesktopPane() {
        setDesktopManager(new DefaultDesktopManager() {
            @Override
            public void endDraggingFrame(JComponent f) {
                super.endDraggingFrame(f);
                checkDesktopSize();
            }

            @Override
            public void endResizingFrame(JComponent f) {
                super.endResizingFrame(f);
                checkDesktopSize();
            }
        });
    }

    /** Internal frames start hidden: one added here is shown (MainFrame only adds and selects it). */
    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        super.addImpl(comp, constraints, index);
        comp.setVisible(true);
    }

    /**
     * Recomputes the preferred size from the frames' bounds. A smaller size than the viewport
     * leaves the desktop filling the viewport, since the desktop is not Scrollable.
     */
    public void checkDesktopSize() {
        int width = 0;
        int height = 0;
        for (JInternalFrame f : getAllFrames()) {
            if (f.isVisible() && !f.isMaximum()) {
                width = Math.max(width, f.getX() + f.getWidth());
                height = Math.max(height, f.getY() + f.getHeight());
            }
        }
        setPreferredSize(new Dimension(width, height));
        revalidate();
    }
}
