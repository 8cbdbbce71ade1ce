/*
 * Builds a blue vertical Swing side menu with one sub-panel per MenuSection, each holding an
 * upper-cased bold title label and one left-aligned button per action. The panel registers itself
 * as a listener on every section it shows. An "action" removal event drops the bound button in
 * place, and an "action" addition event rebuilds all sub-panels. The panel is also the mouse
 * listener of each button and tints it on hover, and an optional extra MouseAdapter is attached to
 * every button as well.
 */
package eu.valvalin.r2.core.view.sidepanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class SidePanel
	   extends JPanel
	   implements MouseListener, PropertyChangeListener
{
	private List<MenuSection> sections = null;
	private MouseAdapter mouseAdapter = null;
	public SidePanel() {
		this(new ArrayList<MenuSection>(), null);
	}

	public SidePanel(List<MenuSection> sections) {
		this(sections, null);
  }

	public SidePanel(List<MenuSection> sections, MouseAdapter mouseAdapter) {
		super(new MigLayout("insets 5 0 0 0", "[grow]", "[center]"));
		this.mouseAdapter = mouseAdapter;
		initComponents();
		setBackground(new Color(28, 126, 214));
		setSections(sections);
		setBorder(new EmptyBorder(0, 0, 0, 0));

  }

	/**
	 * Listeners are detached from the previous sections before attaching to the new ones, so old
	 * sections stop driving this panel. sections must be non-null, and each section needs a
	 * non-null title and action list for layoutSections.
	 */
	public void setSections(List<MenuSection> sections) {
		if(this.sections != null)
		{
			for(MenuSection section:this.sections)
			{
				section.removePropertyChangeListener(this);
			}
		}
		for(MenuSection section:sections)
		{
			section.addPropertyChangeListener(this);
		}
		this.sections = sections;
		layoutSections();
	}

	public List<MenuSection> getSections() {
		return sections;
	}

	/**
	 * Rebuilds from scratch: removeAll drops every existing sub-panel, so calling it after each
	 * change never duplicates buttons.
	 */
	private void layoutSections() {
		removeAll();
		for(MenuSection section:sections)
		{
			// hidemode 3 makes hidden components inside the section take no layout space.
			JPanel panel = new JPanel(new MigLayout("insets 0, hidemode 3", "[grow]", "[center]"));
			String name = section.getTitle().toUpperCase();
			panel.setName(name);
			panel.setBorder(new EmptyBorder(0, 0, 0, 0));
			panel.setBackground(null);
			JLabel label = new JLabel(name);
			label.setForeground(Color.WHITE);
			Font font = label.getFont();
			label.setFont(new Font(font.getName(), Font.BOLD, 14));
			panel.add(label, "gapbottom 5, gaptop 5, wrap, gapleft 5");
			for(Action action:section.getActions())
			{
				JButton button = new JButton(action);
				button.setBackground(null);
				button.setForeground(Color.WHITE);
				button.setBorder(new EmptyBorder(5, 15, 5, 20));
				button.setCursor(new Cursor(Cursor.HAND_CURSOR));
				font = button.getFont();
				button.setFont(new Font(font.getName(), font.getStyle(), 16));
				button.setHorizontalAlignment(SwingConstants.LEFT);
				button.setIconTextGap(15);

				button.addMouseListener(this);
				// Swing rollover is off; the hover colour comes from mouseEntered and mouseExited
				// instead.
				button.setRolloverEnabled(false);
				panel.add(button, "gapleft 2, wrap, grow, left");
				if(mouseAdapter != null) button.addMouseListener(mouseAdapter);
			}
			// a section holding only its title label is hidden
			panel.setVisible(panel.getComponents().length > 1);
			add(panel, "wrap, growx");
		}
	}

	private void initComponents() {

		add(new JButton("hello"));


	}

	public void mouseClicked(MouseEvent e) { }

	/**
	 * The tint is applied only when the event source is a JButton, which covers the buttons
	 * created in layoutSections. mouseExited resets the background to null so the button shows its
	 * parent's background again.
	 */
	public void mouseEntered(MouseEvent e) {
		if(e.getSource() instanceof JButton)
		{
			JButton button = (JButton)e.getSource();
			button.setBackground(new Color(60, 143, 218));
		}
	}

	public void mouseExited(MouseEvent e) {
		if(e.getSource() instanceof JButton)
		{
			JButton button = (JButton)e.getSource();
			button.setBackground(null);
		}
	}

	public void mousePressed(MouseEvent e) { }

	public void mouseReleased(MouseEvent e) { }

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		MenuSection ms = (MenuSection)evt.getSource();
		if(evt.getPropertyName().equals("action"))
		{
			// an action was removed: drop the button bound to it
			if(evt.getNewValue() == null)
				for(Component component:getComponents())
				{
					if(component instanceof JPanel)
					{
						JPanel panel = (JPanel)component;
						for(Component child:panel.getComponents())
						{
							if(child instanceof JButton)
							{
								JButton button = (JButton)child;
								// Compares by identity, so only buttons bound to that exact action
								// instance are removed, and the scan continues through every
								// section. Example: a section holding its title and one such
								// button goes from two components to one and is then hidden.
								if(button.getAction() == evt.getOldValue())
								{
									panel.remove(button);
									panel.setVisible(panel.getComponents().length > 1);
									revalidate();
								}
							}
						}
					}
				}
			// an action was added: rebuild all sections
			else if(evt.getOldValue() == null)
			{
				layoutSections();
				revalidate();
			}
		}
	}
}
