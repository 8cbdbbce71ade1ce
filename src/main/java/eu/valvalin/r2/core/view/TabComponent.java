/*
 * Serves as a tab header for a JTabbedPane. It shows a label whose text and icon are read from the
 * pane each time they are requested, using the tab that holds this component. A title or icon set
 * on the pane therefore shows without touching the header.
 */
package eu.valvalin.r2.core.view;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class TabComponent extends JPanel {
    private JTabbedPane tabbedPane = null;
    private JLabel label = null;

    public TabComponent(JTabbedPane tabbedPane) {
        this.tabbedPane = tabbedPane;
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));

        label = new JLabel() {
            @Override
            public String getText() {
                int i = TabComponent.this.tabbedPane.indexOfTabComponent(TabComponent.this);
                // indexOfTabComponent gives -1 until this component is installed as a tab
                // component, so until then the label has no text.
                if (i != -1) {
                    return TabComponent.this.tabbedPane.getTitleAt(i);
                }

                return null;
            }

            @Override
            public Icon getIcon() {
                int i = TabComponent.this.tabbedPane.indexOfTabComponent(TabComponent.this);
                if (i != -1) {
                    return TabComponent.this.tabbedPane.getIconAt(i);
                }

                return null;
            }
        };

        add(label);
    }
}
