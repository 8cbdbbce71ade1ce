/*
 * Lets the user add a dated, named stage to the case given at construction, in an
 * application-modal dialog. Save reads the date picker and the trimmed name and calls
 * caze.addStage in a SwingWorker. Start and completion are relayed through the inherited
 * fireInsertStartedEvent and fireInsertDoneEvent, and the dialog closes on success. The busy
 * layer's lock is the state the two actions share: save sets it before starting and refuses to run
 * while it is set, and close refuses to dispose while it is set. Errors from the worker become a
 * translated message box, and the dialog stays open.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Case;
import eu.valvalin.r2.core.model.Stage;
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
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.swingx.JXDatePicker;

public class AddStageDialog extends OperationDialog
{
    /**
     * Target of every stage added; set once in the constructor and read on the worker thread.
     */
    private Case caze = null;

    private static Log log = LogFactory.getLog(AddStageDialog.class);

    private BusyPainterUI busyUI = null;

    /**
     * Its text is trimmed before saving, so leading and trailing spaces never reach addStage.
     */
    private JTextField nameField = new JTextField(new LimitedPlainDocument(255), null, 10);

    /**
     * Starts at the current date and time when the dialog is built.
     */
    private JXDatePicker datePicker = new JXDatePicker(new Date());



    class SaveAction extends MnemonicAction
    {
        public SaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke)
        {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e)
        {
            // Rejects a second save, for example Enter pressed again while an insert is still
            // running.
            if (busyUI.isLocked())
            {
                return;
            }
            SwingWorker<Stage, Void> saveWorker = new SwingWorker<Stage, Void>()
            {
                @Override
                protected Stage doInBackground() throws Exception
                {
                    // The two trailing arguments are always null from this dialog; exceptions
                    // thrown here surface in the listener through get().
                    Stage stage = caze.addStage(datePicker.getDate(), nameField.getText().trim(), null, null);
                    return stage;
                }
            };

            // property change listener
            saveWorker.addPropertyChangeListener(new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    if (evt.getPropertyName().equals("state"))
                    {
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED))
                        {
                            busyUI.setLocked(true);
                            // Notifies listeners registered through OperationDialog once the work
                            // begins.
                            fireInsertStartedEvent();
                        }
                        else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE))
                        {
                            try
                            {
                                // Throws ExecutionException if addStage failed, which skips the
                                // done event and the close.
                                Object result = ((SwingWorker) evt.getSource()).get();
                                busyUI.setLocked(false);
                                // Listeners receive the created Stage after the lock is released,
                                // and the close right after succeeds because the lock is now
                                // clear.
                                fireInsertDoneEvent(result);
                                closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                                busyUI.setLocked(false);

                                String msg = null;
                                // Same mapping as for cases: a ModelException message is a
                                // translation key, UNKNOWN_MSG adds its cause's message after a
                                // colon and line break, and anything else adds the wrapper's
                                // message.
                                if (ex.getCause() != null && ex.getCause() instanceof ModelException)
                                {
                                    ModelException me = (ModelException) ex.getCause();
                                    if (me.getMessage().equals("UNKNOWN_MSG"))
                                    {
                                        msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
                                    }
                                    else
                                    {
                                        msg = Main.getInstance().translate(me.getMessage());
                                    }
                                }
                                else
                                {
                                    msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
                                }
                                JOptionPane.showMessageDialog(AddStageDialog.this, msg, Main.getInstance().translate("ERROR_TITLE"),
                                        JOptionPane.ERROR_MESSAGE);
                            }
                            finally
                            {
                                // Detaches on both outcomes, since the worker reaches DONE only
                                // once.
                                SwingWorker worker = (SwingWorker) evt.getSource();
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });
            // Locked here on the event dispatch thread before execute, not only on STARTED, which
            // arrives later; this closes the gap in which another Enter could start a second save.
            busyUI.setLocked(true);
            saveWorker.execute();
        }
    }

    class CloseAction extends MnemonicAction
    {
        public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke)
        {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e)
        {
            // Disposes only when no save is in progress; both the Close button and the window
            // close box arrive here.
            if (!busyUI.isLocked())
            {
                dispose();
            }
        }
    }

    SaveAction saveAction = new SaveAction(Main.getInstance().translate("SAVE"), IconBundle.getSmallIcon(IconType.SAVE),
            Main.getInstance().translate("SAVE_DESC"), null);

    CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"), IconBundle.getSmallIcon(IconType.CLOSE),
            Main.getInstance().translate("CLOSE_DESC"), null);

    public void initComponents()
    {
        // Outer grid: one fill column; a fill row for the form, a 5-pixel gap, and a
        // preferred-height row for the buttons.
        JPanel borderPanel = new JPanel(new TableLayout(new double[][]{{-1.0}, {-1.0, 5.0, -2.0}}));
        borderPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Form grid with 5-pixel margins: a label column and a picker column at preferred width,
        // then a fill column that only the name field reaches.
        JPanel mainPanel = new JPanel(new TableLayout(
                new double[][]{{5, -2, 5, -2, -1, 5}, {5, -2, 5, -2, 5}}));
        // The border colour comes from the look and feel's TaskPane.borderColor key.
        mainPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));

        JLabel dateLabel = new JLabel("<html>" + Main.getInstance().translate("STAGE_DATE") + "<em style=\"color: red\">*</em> :</html>");
        mainPanel.add(dateLabel, "1,1,r,c");
        mainPanel.add(datePicker, "3,1,f,c");

        JLabel nameLabel = new JLabel("<html>" + Main.getInstance().translate("STAGE_NAME") + "<em style=\"color: red\">*</em> :</html>");
        mainPanel.add(nameLabel, "1,3,r,c");
        // Spanning columns 3 to 4 lets the name field stretch with the dialog while the date
        // picker keeps its preferred width.
        mainPanel.add(nameField, "3,3,4,3");

        borderPanel.add(mainPanel, "0,0,f,f");

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(new JButton(saveAction));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(new JButton(closeAction));
        borderPanel.add(buttonPanel, "0,2,f,f");

        // busy effect
        busyUI = new BusyPainterUI();
        busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Wrapping borderPanel lets the lock and wait cursor cover both the form and the buttons.
        JXLayer<JComponent> layer = new JXLayer<JComponent>(borderPanel);
        layer.setUI(busyUI);

        setLayout(new BorderLayout());
        add(layer, BorderLayout.CENTER);
    }

    public AddStageDialog(Window owner, Case caze)
    {
        super(owner);

        this.caze = caze;

        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // Closing the window does nothing by itself; the listener below decides through
        // closeAction, so a running save keeps the dialog open.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        Dimension dim = new Dimension(320, 260);
        // Centres on the owner: an owner at x 0 and 1000 wide gives x = (1000 - 320) / 2 = 340.
        setLocation(owner.getBounds().x + (owner.getSize().width - dim.width) / 2,
                owner.getBounds().y + (owner.getSize().height - dim.height) / 2);
        setSize(dim);
        setIconImage(IconBundle.getSmallIcon(IconType.PERSON).getImage());

        initComponents();

        // register enter key on root pane
        KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        // Enter saves from any focused field, still guarded by the lock check in SaveAction.
        getRootPane().registerKeyboardAction(saveAction, saveKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        setTitle(Main.getInstance().translate("DIALOG_STAGE_NEW"));

        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                closeAction.actionPerformed(new ActionEvent(AddStageDialog.this, ActionEvent.ACTION_PERFORMED, null));
            }
        });
    }


}
