/*
 * Modal dialog that creates a new number on a Stage or edits an existing one, with a required
 * value field and a comment area. Saving runs in a SwingWorker: the background step calls
 * stage.addNumber when no number is set and number.update otherwise, firing the matching operation
 * start and done events. The worker's state listener then unlocks the busy layer, notifies the
 * optional action listener with COMMAND_SAVE and closes the dialog, or shows a translated error.
 * The busy layer's lock is shared by both actions, so closing and a second save are ignored while
 * a save runs.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Number;
import eu.valvalin.r2.core.model.Stage;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.document.LimitedPlainDocument;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;

public class NumberDialog extends OperationDialog {

    private static final String COMMAND_INSERT = "INSERT";
    private static final String COMMAND_UPDATE = "UPDATE";
    public static final String COMMAND_SAVE = "SAVE";

    /**
     * Target of inserts and the argument passed to updates; set only by the constructor.
     */
    private Stage stage = null;
    /**
     * Null means the dialog creates a new number; the save worker stores the inserted number here.
     */
    private Number number = null;
    
    private static Log log = LogFactory.getLog(NumberDialog.class);
    
    /**
     * Created in initComponents; both actions read its lock to tell whether a save is running.
     */
    private BusyPainterUI busyUI = null;

    private JTextField nameField = new JTextField(new LimitedPlainDocument(500), null, 10);
    private JTextArea commentArea = new JTextArea(new LimitedPlainDocument(500), null, 3, 3);
    
    private JButton saveButton = null;
    
    /**
     * Optional and may be null; it receives an event whose source is the saved number and whose
     * command is COMMAND_SAVE.
     */
    private ActionListener actionListener = null;

    class SaveAction extends MnemonicAction {
          public SaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }          
        @Override
        public void actionPerformed(ActionEvent e) {
            // Rejects saves in read-only mode and while a save is still running, which also covers
            // a repeated Enter key.
            if (! isEditable() || busyUI.isLocked()) {
                return;
            }
            // doInBackground runs off the event thread, so the field text is read and trimmed
            // there and the operation events are fired from that thread.
            SwingWorker saveWorker = new SwingWorker<Number, Void>() {
                @Override
                protected Number doInBackground() throws Exception {                   
                    if (number == null) {
                        fireInsertStartedEvent();
                        number = stage.addNumber(nameField.getText().trim(),
                                commentArea.getText().trim());
                        fireInsertDoneEvent(number);
                    } else {
                        fireUpdateStartedEvent();
                        number.update(stage, nameField.getText().trim(),
                            commentArea.getText().trim());
                        fireUpdateDoneEvent(number);
                    }
                    return number;
                }
            };
            // SwingWorker delivers its state changes on the event thread, so Swing components may
            // be touched inside this listener.
            saveWorker.addPropertyChangeListener(
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (evt.getPropertyName().equals("state")) {
                            SwingWorker worker = (SwingWorker) evt.getSource();
                            if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                                busyUI.setLocked(true);
                            } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                                busyUI.setLocked(false);
                                try {
                                    // get rethrows any failure from doInBackground wrapped in an
                                    // ExecutionException, which is why the catch below inspects
                                    // getCause.
                                    Number result = (Number) worker.get();
                                    if (actionListener != null) {
                                        actionListener.actionPerformed(new ActionEvent(
                                                number, ActionEvent.ACTION_PERFORMED, COMMAND_SAVE));
                                    }
                                    // CloseAction ignores its event, so the source does not
                                    // matter; the lock was released just above, so the dispose
                                    // goes ahead.
                                    closeAction.actionPerformed(new ActionEvent(this, 
                                            ActionEvent.ACTION_PERFORMED, null));
                                } catch (Exception ex) {
                                    busyUI.setLocked(false);
                                    String msg = null;
                                    // A ModelException's message is used as a translation key; the
                                    // generic UNKNOWN_MSG key gets the underlying cause's message
                                    // appended after a line break.
                                    if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
                                        ModelException me = (ModelException) ex.getCause();
                                        if (me.getMessage().equals("UNKNOWN_MSG")) {
                                            msg = Main.getInstance().translate("UNKNOWN_MSG") +
                                                    ":\n" + me.getCause().getMessage();
                                        } else {
                                            msg = Main.getInstance().translate(me.getMessage());
                                        }
                                    } else {
                                        msg = Main.getInstance().translate("UNKNOWN_MSG") +
                                                ":\n" + ex.getCause().getMessage();
                                    }
                                    JOptionPane.showMessageDialog(NumberDialog.this,
                                        msg, Main.getInstance().translate("ERROR_TITLE"),
                                        JOptionPane.ERROR_MESSAGE);
                                } finally {
                                    // Detaches this one-shot listener once the worker is done,
                                    // whether the save succeeded or failed.
                                    worker.removePropertyChangeListener(this);
                                }
                            }
                        }
                    }
            });
            // Locks at once rather than waiting for the STARTED state, so a second trigger before
            // the worker starts is already rejected.
            busyUI.setLocked(true);
            saveWorker.execute();
        }
    }
    
    class CloseAction extends MnemonicAction {
        public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }          
        @Override
        public void actionPerformed(ActionEvent e) {
            // Disposal is refused while a save is running, so Escape, the Close button and the
            // window close box all wait for it.
            if (! busyUI.isLocked()) {
                dispose();
            }
        }
    }
    
    /**
     * Field initializers run before the constructor body, so both actions exist when
     * initComponents builds the buttons and when the key bindings are registered.
     */
    SaveAction saveAction = new SaveAction(Main.getInstance().translate("SAVE"),
            IconBundle.getSmallIcon(IconType.SAVE),
            Main.getInstance().translate("SAVE_DESC"), null);
    
    CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"), 
            IconBundle.getSmallIcon(IconType.CLOSE),
            Main.getInstance().translate("CLOSE_DESC"), null);
        
    public void initComponents() {
        // One fill row for the form, a 5-pixel gap, and a preferred-height row for the buttons.
        JPanel borderPanel = new JPanel(new TableLayout(new double[][] {
            {TableLayout.FILL},
            {TableLayout.FILL, 5, TableLayout.PREFERRED}
        }));
        borderPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        // Columns and rows alternate 5-pixel margins with content: labels sit in column 1, inputs
        // in the fill column 3, and the comment row takes the remaining height.
        JPanel mainPanel = new JPanel(new TableLayout(new double[][] {
            {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
            {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5}
        }));
        mainPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
               
        // Uses an HTML label so the red asterisk can mark the value as required.
        JLabel nameLabel = new JLabel("<html>" + Main.getInstance().translate("NUMBER_VALUE") +
                    "<em style=\"color: red\">*</em> :</html>");
        mainPanel.add(nameLabel, "1,1,r,c");
        mainPanel.add(nameField, "3,1,f,c");
        
        JLabel descriptionLabel = new JLabel(Main.getInstance().translate("COMMENT") + ":");
        mainPanel.add(descriptionLabel, "1,3,r,t");
        commentArea.setWrapStyleWord(true);
        commentArea.setLineWrap(true);
        mainPanel.add(new JScrollPane(commentArea), "3,3,f,f");

        borderPanel.add(mainPanel, "0,0,f,f");
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        saveButton = new JButton(saveAction);
        buttonPanel.add(saveButton);

        // Glue pushes the close button to the right edge, away from save.
        buttonPanel.add(Box.createHorizontalGlue());

        buttonPanel.add(new JButton(closeAction));

        borderPanel.add(buttonPanel, "0,2,f,f");
        
        // The busy layer wraps the whole content and shows a wait cursor while locked.
        this.busyUI = new BusyPainterUI();
        this.busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));  

        JXLayer<JComponent> layer = new JXLayer<>(borderPanel);
        layer.setUI(this.busyUI);
       
        setLayout(new BorderLayout());
        add(layer, BorderLayout.CENTER);
    }
    
    /**
     * The title follows the current editable flag; null clears both inputs and switches to the
     * new-number title.
     */
    public void setNumber(Number number) {
        this.number = number;
        if (this.number != null) {
            setTitle(Main.getInstance().translate(isEditable() ? "DIALOG_NUMBER_EDIT" : 
                        "DIALOG_NUMBER_VIEW") + 
                        ": " + number.getValue());
            nameField.setText(number.getValue());
            commentArea.setText(number.getComment());
        } else {
            setTitle(Main.getInstance().translate("DIALOG_NUMBER_NEW"));
            nameField.setText(null);
            commentArea.setText(null);
        }
    }
    
    @Override
    public void setEditable(boolean editable) {
        // Calls the base setter first so isEditable already reports the new value; this needs
        // initComponents to have created saveButton.
        super.setEditable(editable);
        // Hiding save, together with the isEditable check in SaveAction, blocks saving in
        // read-only mode, including through the Enter binding.
        saveButton.setVisible(editable);
        nameField.setEditable(editable);
        commentArea.setEditable(editable);
        // With no number the new-number title is used.
        setTitle(this.number == null ? Main.getInstance().translate("DIALOG_NUMBER_NEW") :
                Main.getInstance().translate(editable ? "DIALOG_NUMBER_EDIT" : "DIALOG_NUMBER_VIEW") + 
                ": " + this.number.getValue());   
    }

    public NumberDialog(Window owner, Stage stage, ActionListener actionListener) {
        super(owner);
        this.stage = stage;
        this.actionListener = actionListener;

        setModalityType(ModalityType.APPLICATION_MODAL);
        // The window close box is routed through CloseAction by the listener below, so it is
        // refused during a save.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // Centers a 320x240 dialog over the owner, e.g. an 800x600 owner at (100, 50) places it at
        // (340, 230).
        Dimension dim = new Dimension(320, 240);
        setLocation(
            owner.getBounds().x + (owner.getSize().width - dim.width) / 2, 
            owner.getBounds().y + (owner.getSize().height - dim.height) / 2
        );
        setSize(dim);
        setIconImage(IconBundle.getSmallIcon(IconType.FORMAT).getImage());
        
        // Must run before the key bindings and before any setEditable call, since it creates the
        // busy layer and the save button.
        initComponents();

        KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(
                KeyEvent.VK_ESCAPE, 0);
        // Escape closes and Enter saves while any component in the dialog has focus.
        getRootPane().registerKeyboardAction(closeAction, closeKeyStroke,
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(
                KeyEvent.VK_ENTER, 0);
        getRootPane().registerKeyboardAction(saveAction, saveKeyStroke,
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        setTitle(Main.getInstance().translate("DIALOG_NUMBER_NEW"));
        
        addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    closeAction.actionPerformed(new ActionEvent(NumberDialog.this,
                            ActionEvent.ACTION_PERFORMED, null));
                }
            });
    }
    
    /**
     * Convenience form with no save callback.
     */
    public NumberDialog(Window owner, Stage stage) {
        this(owner, stage, null);
    }

}
