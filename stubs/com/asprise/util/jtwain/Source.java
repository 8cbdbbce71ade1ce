// Stand-in for the TWAIN scanner bridge (no registry serves it): a scanner replaced by a
// directory whose png/jpg/bmp/gif files are acquired as pages, in name order.
package com.asprise.util.jtwain;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import javax.imageio.ImageIO;

public class Source {
    private final File dir;
    private File[] pages;
    private int next;

    Source(File dir) { this.dir = dir; }

    public String getSourceName() { return "Image folder " + dir.getAbsolutePath(); }

    /** The folder source has no user interface of its own, so this changes nothing. */
    public void setUIEnabled(boolean enabled) {
    }

    public void open() throws JTwainException {
        pages = dir.listFiles((d, name) -> name.toLowerCase().matches(".*\\.(png|jpe?g|bmp|gif)"));
        if (pages == null || pages.length == 0) {
            throw new JTwainException("No images in " + dir, null);
        }
        Arrays.sort(pages);
        next = 0;
    }

    public BufferedImage acquireImageAsBufferedImage() throws JTwainException {
        if (!hasMoreImages()) {
            throw new JTwainException("No more images in " + dir, null);
        }
        File page = pages[next++];
        try {
            BufferedImage image = ImageIO.read(page);
            if (image == null) {
                throw new JTwainException("Not a readable image: " + page, null);
            }
            // A scanner delivers no alpha channel; pages are flattened onto white.
            BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.drawImage(image, 0, 0, Color.WHITE, null);
            g.dispose();
            return rgb;
        } catch (IOException ex) {
            throw new JTwainException("Cannot read " + page, ex);
        }
    }

    public boolean hasMoreImages() throws JTwainException { return pages != null && next < pages.length; }

    public void close() { pages = null; }
}
