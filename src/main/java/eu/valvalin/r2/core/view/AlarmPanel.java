/*
 * Provides a light-blue panel with a matching line border, drawn at 80% alpha, with a BorderLayout
 * and no child components added here.
 */
package eu.valvalin.r2.core.view;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;

import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.JXPanel;

public class AlarmPanel extends JXPanel {

	private JXHyperlink link = null;
	
	public void initComponents() {
		setBackground(new Color(184, 207, 229));
		setBorder(BorderFactory.createLineBorder(new Color(184, 207, 229)));
		setAlpha(0.8f);
		setOpaque(true);
		setLayout(new BorderLayout());
	}

	public AlarmPanel() {
		initComponents();
	}
}
