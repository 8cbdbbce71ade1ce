/*
 * Builds a status bar with a resize-corner image pinned to the right and a horizontal row of
 * components in the centre. Every add overload is redirected into that inner row, and
 * remove(Component) does nothing. Callers can therefore fill the bar like a plain panel without
 * disturbing its frame. addSeparator puts a thin two-line divider between items.
 */
package eu.valvalin.r2.core.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class StatusPanel extends JPanel {
    /**
     * Divider 10 pixels wide that draws two one-pixel vertical lines side by side, at x = 4 and x
     * = 5, in two colours.
     */
    private class Separator extends JPanel {
        private Color leftColor = null;
        private Color rightColor = null;

        public Separator() {
            super();

            leftColor = new Color(14737632);
            rightColor = new Color(16448250);
            setOpaque(true);
            // The panel is not laid out yet, so getHeight() is 0 here and only the width of 10 is
            // meaningful.
            setPreferredSize(new Dimension(10, getHeight()));
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(leftColor);
            g.drawLine(4, 0, 4, this.getHeight());

            g.setColor(rightColor);
            g.drawLine(5, 0, 5, this.getHeight());
        }
    }

    private JPanel contentPanel = null;

    public StatusPanel() {
        super();
        setLayout(new BorderLayout());

        ImageIcon icon = new ImageIcon(getClass().getResource("resize.png"));
        JLabel rightCorner = new JLabel(icon);
        rightCorner.setVerticalAlignment(SwingConstants.BOTTOM);
        // super.add is needed here because the overridden add(Component, Object) forwards to
        // contentPanel, which is still null at this point.
        super.add(rightCorner, BorderLayout.EAST);

        contentPanel = new JPanel();
        contentPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        BoxLayout contentPanelLayout = new BoxLayout(contentPanel, BoxLayout.X_AXIS);
        contentPanel.setLayout(contentPanelLayout);
        super.add(contentPanel, BorderLayout.CENTER);
    }

    @Override
    public void remove(Component c) {
    }

    @Override
    public Component add(Component c) {
        contentPanel.add(c);
        return c;
    }

    @Override
    public void add(Component c, Object constraints) {
        contentPanel.add(c, constraints);
    }

    @Override
    public Component add(Component c, int index) {
        contentPanel.add(c, index);
        return c;
    }

    @Override
    public Component add(String name, Component c) {
        contentPanel.add(name, c);
        return c;
    }

    @Override
    public void add(Component c, Object constraint, int index) {
        contentPanel.add(c, constraint, index);
    }

    public void addSeparator() {
        contentPanel.add(new Separator());
    }
}
