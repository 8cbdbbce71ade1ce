/*
 * Asks the user what to do about a watched file whose size has changed, showing the file's
 * absolute path above three buttons. Yes sends an ACTION_SAVE event and Remove sends an
 * ACTION_REMOVE event to the record's listener, with the record as the event source, and both then
 * hide the dialog. No and the Escape key only hide it. The constructor centers the dialog over its
 * owner and builds the components, and only then fills the label, because the label is created in
 * initComponents.
 */
package eu.valvalin.r2.core.watcher;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.view.MnemonicAction;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class ConfirmationDialog extends JDialog {

    private JLabel label = null;
    /**
     * The watched file this dialog is about; its listener receives the Yes and Remove events and
     * its file supplies the path shown.
     */
    private FileWatcher.Record record = null;

    private class YesAction extends MnemonicAction {

        public YesAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);

        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The record itself is the event source, so one listener shared by several records can
            // tell which file the save request concerns.
            record.getListener().actionPerformed(new ActionEvent(record, ActionEvent.ACTION_PERFORMED, FileWatcher.ACTION_SAVE));
            setVisible(false);
        }

    }

    private class NoAction extends MnemonicAction {

        public NoAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);

        }

        @Override
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
        }

    }

    private class RemoveAction extends MnemonicAction {

        public RemoveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            record.getListener().actionPerformed(new ActionEvent(record, ActionEvent.ACTION_PERFORMED, FileWatcher.ACTION_REMOVE));
            setVisible(false);
        }

    }

    /**
     * Field initializers run before the constructor body, so these actions already exist when the
     * constructor binds Escape to noAction and when initComponents wraps them in buttons.
     */
    YesAction yesAction = new YesAction(Main.getInstance().translate("YES"), null, null, null);
    NoAction noAction = new NoAction(Main.getInstance().translate("NO"), null, null, null);
    RemoveAction removeAction = new RemoveAction(Main.getInstance().translate("CANCEL_WATCH"), null, null, null);

    public void initComponents() {
        setLayout(new BorderLayout(5, 5));

        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));

        label = new JLabel();
        contentPanel.add(label, BorderLayout.CENTER);

        add(contentPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(new JButton(yesAction));
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(new JButton(noAction));
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(new JButton(removeAction));

        add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * The owner must be non-null, since its bounds are read for centering.
     */
    public ConfirmationDialog(Window owner, FileWatcher.Record record) {
        super(owner);

        this.record = record;

        setTitle(Main.getInstance().translate("CONFIRMATION"));

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // get center of owner
        Dimension dim = new Dimension(340, 160);
        // Centers on the owner: with the owner at x=100 and 800 wide, and the dialog 340 wide, x
        // becomes 100 + (800 - 340) / 2 = 330; y uses the same formula with heights.
        setLocation((getOwner().getBounds().x + (getOwner().getSize().width - dim.width) / 2), getOwner().getBounds().y + (getOwner().getSize().height - dim.height) / 2);
        // set sizes
        setSize(dim);

        KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Escape anywhere in the dialog runs noAction, which hides it without notifying the
        // listener.
        getRootPane().registerKeyboardAction(noAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        initComponents();

        // The translated text is used as a format string with the file's absolute path as its only
        // argument.
        label.setText(String.format(Main.getInstance().translate("FILE_HAS_BEEN_CHANGED"), record.getFile().getAbsolutePath()));

        setAlwaysOnTop(true);

    }

}
