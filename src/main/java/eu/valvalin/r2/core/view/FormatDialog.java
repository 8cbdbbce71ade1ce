/*
 * Modal dialog that creates a new Format or edits an existing one, from a name and a format
 * pattern. Saving checks the name, locks the busy overlay and starts a SwingWorker. The worker
 * inserts a Format when setFormat has not supplied one, and updates the supplied Format otherwise.
 * The dialog listens to the worker's state changes. When the worker is DONE it unlocks, then
 * closes on success or shows a translated error. Insert workers also notify the owner window, so
 * the owner must implement PropertyChangeListener.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Format;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.document.LimitedPlainDocument;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;

public class FormatDialog extends JDialog implements PropertyChangeListener {
    /**
     * Returned by each worker's toString, so listeners such as the owner can tell an insert from
     * an update.
     */
    public static final String INSERT_WORKER = "formatInsertWorker";
    public static final String UPDATE_WORKER = "formatUpdateWorker";

    private static Log log = LogFactory.getLog(FormatDialog.class);

    /**
     * Built in initComponents; its lock flag is the guard both actions check before doing
     * anything.
     */
    private BusyPainterUI busyUI = null;
    /**
     * Null means Save inserts a new Format; non-null means Save updates this one.
     */
    private Format format = null;

    /**
     * The document caps input at 30 characters; the format field below is capped at 100.
     */
    private JTextField nameField = new JTextField(new LimitedPlainDocument(30), null, 30);
    private JTextField formatField = new JTextField(new LimitedPlainDocument(100), null, 30);
    private JTextField exampleField = new JTextField();

    public void initComponents() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // TableLayout sizes, where -1 fills the remaining space and -2 uses the preferred size.
        // The rows are the info panel, a 5px gap, the data panel, a 5px gap, the required-fields
        // note and a filler row.
        double size[][] = new double[][]{{-1},
                                         {-2, 5, -2, 5, -2, -1}};
        JPanel contentPanel = new JPanel(new TableLayout(size));

        // A 5px margin surrounds one cell that fills the bordered panel.
        double infoPanelSize[][] = new double[][]{{5,-1,5}, {5,-1,5}};
        JPanel infoPanel = new JPanel(new TableLayout(infoPanelSize));
        infoPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));

        // HTML text explaining the placeholders $P$, $Y$, $M$ and $N$ that a format pattern may
        // contain, each followed by its translated description.
        JLabel infoLabel = new JLabel("<html><div style=\"font-weight: normal;\"><p style=\"text-align: justify\">"+Main.getInstance().translate("FORMAT_INFO")+"</p>"+ 
            "<ul><li style=\"list-style-type: circle\">$P$ - "+Main.getInstance().translate("FORMAT_PLENIPOTENTIARY")+
                "</li><li style=\"list-style-type: circle\">$Y$ - "+Main.getInstance().translate("FORMAT_YEAR")+
                "</li><li style=\"list-style-type: circle\">$M$ - "+Main.getInstance().translate("FORMAT_MONTH")+
                "</li><li style=\"list-style-type: circle\">$N$ - "+Main.getInstance().translate("FORMAT_NUMBER")+"</li>"+
            "</li></div></html>");
        // Constraint strings read column, row, horizontal alignment, vertical alignment.
        infoPanel.add(infoLabel, "1,1,f,t");

        contentPanel.add(infoPanel, "0,0,f,f");

        // Labels take their preferred width in column 1, and fields stretch across column 3.
        double dataPanelSize[][]  =  new double[][]{{5, -2, 5, -1, 5},
                                                    {5, -2, 5, -2, 5}};
        JPanel dataPanel = new JPanel(new TableLayout(dataPanelSize));
        dataPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));

        JLabel nameLabel = new JLabel("<html>"+Main.getInstance().translate("FORMAT_NAME")+"<em style=\"color: red\">*</em> :</html>");
        dataPanel.add(nameLabel, "1,1,r,c");
        dataPanel.add(nameField, "3,1,f,c");

        JLabel formatLabel = new JLabel("<html>"+Main.getInstance().translate("FORMAT_FORMAT")+"<em style=\"color: red\">*</em> :</html>");
        dataPanel.add(formatLabel, "1,3,r,c");
        dataPanel.add(formatField, "3,3,f,c");

        contentPanel.add(dataPanel, "0,2,f,f");
        
        JLabel requiredLabel = new JLabel("<html><em style=\"color: red\">*</em> "+Main.getInstance().translate("REQUIRED_FIELDS")+"</html>");
        contentPanel.add(requiredLabel, "0,4,r,c");

        mainPanel.add(contentPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();

        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS); 
        buttonPanel.setLayout(buttonPanelLayout); 

        buttonPanel.add(new JButton(saveAction));

        buttonPanel.add(Box.createHorizontalGlue());
        
        buttonPanel.add(new JButton(closeAction));

        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        // Wrapping the whole content in a JXLayer lets one lock flag block input and show a wait
        // cursor over every component.
        busyUI = new BusyPainterUI();
        busyUI.setLockedCursor (Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 

        JXLayer<JComponent> layer = new JXLayer<JComponent>(mainPanel);
        layer.setUI(busyUI);

        setLayout(new BorderLayout());

        add(layer, BorderLayout.CENTER);
    }

    /**
     * Only a non-null format switches the title and fields to edit mode. Passing null returns Save
     * to insert mode but leaves the current title and text unchanged.
     */
    public void setFormat(Format format) {
        this.format = format;

        if(format!=null) {
            setTitle(Main.getInstance().translate("DIALOG_FORMAT_EDIT")+" - "+format.getName());

            nameField.setText(format.getName());
            formatField.setText(format.getFormat());
        }
    }

    class SaveAction extends MnemonicAction {
        public SaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Ignores repeated Save or Enter presses while a worker is still running.
            if(busyUI.isLocked()) {
                return;
            }

            // Only the name is checked here before the worker starts.
            if(nameField.getText().trim().isEmpty()) {
                JOptionPane.showMessageDialog(FormatDialog.this, Main.getInstance().translate("REQUIRED_FIELDS_MSG"), 
                    Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Locking before execute means a second press that comes before the worker's STARTED
            // event is already ignored.
            busyUI.setLocked(true);

            if(format==null) {
                SwingWorker insertWorker = new SwingWorker<Format,Void>()  {
                    @Override
                    protected Format doInBackground() throws Exception {
                        return Format.insert(nameField.getText().trim(), formatField.getText().trim(), null);
                    }

                    @Override
                    public String toString() {
                        return INSERT_WORKER;
                    }
                };

                insertWorker.addPropertyChangeListener(FormatDialog.this);

                // The cast throws ClassCastException if the owner window does not implement
                // PropertyChangeListener.
                insertWorker.addPropertyChangeListener((PropertyChangeListener)FormatDialog.this.getOwner());

                insertWorker.execute();
            } else {
                SwingWorker updateWorker = new SwingWorker<Void,Void>()  {
                    @Override
                    protected Void doInBackground() throws Exception {
                        format.update(nameField.getText().trim(), formatField.getText().trim(), null);

                        return null;
                    }

                    @Override
                    public String toString() {
                        return UPDATE_WORKER;
                    }
                };

                // Only this dialog listens to an update; the owner is not registered for it.
                updateWorker.addPropertyChangeListener(FormatDialog.this);

                updateWorker.execute();
            }
        }
    }

    class CloseAction extends MnemonicAction {
        public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // While a save is running, close requests from the button and the Escape key do
            // nothing.
            if(!busyUI.isLocked()) {
                FormatDialog.this.dispose();
            }
        }
    }

    /**
     * Field initializers run before the constructor body, so both actions exist by the time
     * initComponents creates the buttons.
     */
    SaveAction saveAction = new SaveAction(Main.getInstance().translate("SAVE"), 
        IconBundle.getSmallIcon(IconType.SAVE), Main.getInstance().translate("SAVE_DESC"), null);
    CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"), 
        IconBundle.getSmallIcon(IconType.CLOSE), Main.getInstance().translate("CLOSE_DESC"), null);

    public FormatDialog (Window owner) {
        super(owner);

        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

        Dimension dim = new Dimension(300,540);
        // Centers the dialog on its owner. For example, an owner at x=100 that is 800 wide gives x
        // = 100 + (800 - 300) / 2 = 350.
        setLocation(owner.getBounds().x+(owner.getSize().width-dim.width)/2, owner.getBounds().y+(owner.getSize().height-dim.height)/2);
        setSize(dim);

        setIconImage(IconBundle.getSmallIcon(IconType.FORMAT).getImage());     

        initComponents();

        KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Escape and Enter act anywhere in the dialog, even while a text field has focus.
        getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        getRootPane().registerKeyboardAction(saveAction, saveKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        setTitle(Main.getInstance().translate("DIALOG_FORMAT_NEW"));

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Sends window-close requests through closeAction, so they get the same lock check
                // as the button.
                closeAction.actionPerformed(new ActionEvent(FormatDialog.this, ActionEvent.ACTION_PERFORMED, null));
            }
        });
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Reacts only to state changes; progress and other property events are ignored.
        if(evt.getSource() instanceof SwingWorker && evt.getPropertyName().equals("state")) {
            SwingWorker worker = (SwingWorker)evt.getSource();

            //Starting
            if(evt.getNewValue().equals(SwingWorker.StateValue.STARTED))
                busyUI.setLocked(true);
            else if(evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                try {
                     // get rethrows any exception from doInBackground wrapped in an
                     // ExecutionException, so the catch below looks at its cause.
                     worker.get();

                     busyUI.setLocked(false);

                     // The lock was just cleared, so this close always disposes the dialog after a
                     // successful save.
                     closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                } catch(Exception ex) {
                    String msg = null;

                    busyUI.setLocked(false);

                    // A ModelException message is treated as a translation key. The key
                    // UNKNOWN_MSG instead gets the message of the exception it wraps appended.
                    if(ex.getCause()!=null && ex.getCause() instanceof ModelException) {
                        ModelException me = (ModelException)ex.getCause();

                        if(me.getMessage().equals("UNKNOWN_MSG")) {
                            msg = Main.getInstance().translate("UNKNOWN_MSG")+":\n"+me.getCause().getMessage();
                        } else {
                            msg = Main.getInstance().translate(me.getMessage());
                        }
                    } else {
                        // For any other failure, the generic text is shown with the exception's
                        // own message.
                        msg = Main.getInstance().translate("UNKNOWN_MSG")+":\n"+ex.getMessage();
                    }
                    
                    JOptionPane.showMessageDialog(this, msg, 
                        Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
                }

                // Only this dialog is detached; the owner registered for insert workers stays
                // attached.
                worker.removePropertyChangeListener(this);                 
            }
        }
    }
}
