package eu.valvalin.r2.core.view;

import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.ext.LockableUI;
import org.jdesktop.swingx.painter.BusyPainter;

/**
 * Lockable layer that blocks input while locked and paints an animated busy indicator in the
 * middle of the layer. The animation timer runs only while the layer is locked.
 */
public class BusyPainterUI extends LockableUI implements ActionListener {

    private BusyPainter busyPainter = new BusyPainter();
    private Timer timer = new Timer(100, this);
    private int frame = 0;

    public BusyPainterUI() {
        busyPainter.setPaintCentered(true);
    }

    @Override
    protected void paintLayer(Graphics2D g2, JXLayer<JComponent> l) {
        super.paintLayer(g2, l);
        if (isLocked()) {
            busyPainter.paint(g2, l, l.getWidth(), l.getHeight());
        }
    }

    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);
        if (locked) {
            timer.start();
        } else {
            timer.stop();
        }
    }

    public void actionPerformed(ActionEvent e) {
        frame = (frame + 1) % busyPainter.getPoints();
        busyPainter.setFrame(frame);
        // Marks the layer for repaint, so the next frame is drawn.
        setDirty(true);
    }
}
