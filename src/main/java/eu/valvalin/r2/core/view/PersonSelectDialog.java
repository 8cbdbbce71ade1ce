/*
 * Runs a modal window in which the user searches for, adds, edits, deletes and picks a person from
 * the table held by PersonPanel. Each button is bound to an inner action class. Search and delete
 * run their model calls in SwingWorkers, and each worker's state events lock the BusyPainterUI
 * overlay while it runs. When a worker finishes, its handler updates the table or shows a
 * translated error. A selection listener enables edit, delete and select only while exactly one
 * row is selected, and select also depends on the side fixed at construction. Picking a person
 * fires the select events, hands the person to the optional command listener and closes the
 * window, which close refuses while the overlay is locked.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Person;
import eu.valvalin.r2.core.model.Resultset;
import eu.valvalin.r2.core.model.exception.ModelException;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;

/**
 * Person select dialog.
 *   
 */
public class PersonSelectDialog  extends OperationDialog {
    /**
     * Adding new item action.
     */
    private class AddAction extends MnemonicAction {

        /**
         * Constructor.
         * 
         * @param text      Button text. 
         * @param icon      Button icon.
         * @param desc      Button tooltip description.
         * @param keyStroke Keystroke.
         */
        public AddAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }
        
        /** {@inheritDoc} */
        public void actionPerformed(ActionEvent e) {
            int mode = PersonDialog.MODE_BOTH;
            // Maps side to the PersonDialog mode: CUSTOMER gives MODE_CUSTOMER, OPPONENT gives
            // MODE_OPPONENT, ALL or any other value gives MODE_BOTH. side must not be null.
            if (PersonSelectDialog.this.side.equals(PersonSelectDialog.SIDE_CUSTOMER)) mode= PersonDialog.MODE_CUSTOMER;
            else if (PersonSelectDialog.this.side.equals(PersonSelectDialog.SIDE_OPPONENT)) mode= PersonDialog.MODE_OPPONENT;
            
            // Unlike EditAction, no person is set on this dialog before it is shown, and the table
            // here is not refreshed afterwards.
            PersonDialog personDialog= new PersonDialog(PersonSelectDialog.this, mode);
            personDialog.setVisible(true);
        }
    }

    /**
     * Editing existing item action.
     */
    private class EditAction extends MnemonicAction {
        /**
         * Constructor.
         * 
         * @param text      Button text. 
         * @param icon      Button icon.
         * @param desc      Button tooltip description.
         * @param keyStroke Keystroke.
         */
        public EditAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        /** {@inheritDoc} */
        public void actionPerformed(ActionEvent e) {
            int mode = PersonDialog.MODE_BOTH;
            // Same side-to-mode mapping as in AddAction.
            if (PersonSelectDialog.this.side.equals(PersonSelectDialog.SIDE_CUSTOMER)) mode= PersonDialog.MODE_CUSTOMER;
            else if (PersonSelectDialog.this.side.equals(PersonSelectDialog.SIDE_OPPONENT)) mode= PersonDialog.MODE_OPPONENT;
            
            PersonDialog personDialog= new PersonDialog(PersonSelectDialog.this, mode);
            // Loads the person behind the single selected row into the dialog; the selection
            // listener keeps this action disabled unless exactly one row is selected.
            personDialog.setPerson(PersonSelectDialog.this.personPanel.getTableModel().getModel(PersonSelectDialog.this.personPanel.getTable().convertRowIndexToModel(PersonSelectDialog.this.personPanel.getTable().getSelectedRow())));
            personDialog.setVisible(true);
        }
    }
    
    /**
     * Deleting existing item action.
     */
    private class DeleteAction extends MnemonicAction {
        /**
         * Constructor.
         * 
         * @param text      Button text. 
         * @param icon      Button icon.
         * @param desc      Button tooltip description.
         * @param keyStroke Keystroke.
         */
        public DeleteAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        /** {@inheritDoc} */
        public void actionPerformed(ActionEvent e) {
            // The option labels are translated here, so the two buttons follow the application
            // language instead of the platform's own yes and no texts.
            String yesText  = Main.getInstance().translate("YES");
            String noText   = Main.getInstance().translate("NO");
            // With custom options the result is the index of the chosen one: 0 for yesText, which
            // equals YES_OPTION; 1 for noText; CLOSED_OPTION (-1) if the window is closed. noText
            // is the initial choice, so confirming without moving focus declines.
            int result= JOptionPane.showOptionDialog(PersonSelectDialog.this, 
                                                     Main.getInstance().translate("DELETE_QUESTION"), 
                                                     Main.getInstance().translate("QUESTION_TITLE"), 
                                                     JOptionPane.YES_NO_OPTION, 
                                                     JOptionPane.QUESTION_MESSAGE, 
                                                     null, 
                                                     new Object[] { yesText, noText }, 
                                                     noText);
            // Any answer but yes, including closing the question window, leaves the person
            // untouched.
            if (result != JOptionPane.YES_OPTION) return;
            
            // The row is converted to a model index because the table view may be sorted.
            // This relies on delete being enabled only while exactly one row is selected.
            // The selection is read on the event thread when the confirmation closes, before
            // the worker runs.
            final Person selected= PersonSelectDialog.this.personPanel.getTableModel().getModel(PersonSelectDialog.this.personPanel.getTable().convertRowIndexToModel(PersonSelectDialog.this.personPanel.getTable().getSelectedRow()));
            
            // The deletion runs off the event thread, and the person is returned so the DONE
            // handler removes that same object from the table.
            SwingWorker<Person, Void> worker= new SwingWorker<Person, Void>() {
                protected Person doInBackground() throws Exception {
                    selected.delete();
                    
                    return selected;
                }

                // toString returns the public DELETE_WORKER constant, so this worker can be
                // recognized by that string.
                @Override
                public String toString() {
                    return PersonSelectDialog.DELETE_WORKER;
                }
            };
            
            // SwingWorker reports its state changes on the event thread, so this listener may
            // touch the overlay, the table and message dialogs directly.
            worker.addPropertyChangeListener(new PropertyChangeListener() {
               public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        SwingWorker worker= (SwingWorker) evt.getSource();
                        // Locking the overlay shows the wait cursor and makes CloseAction ignore
                        // close requests until DONE unlocks it.
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) PersonSelectDialog.this.busyUI.setLocked(true); 
                        else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            PersonSelectDialog.this.busyUI.setLocked(false);
                            
                            // get() does not block here because the state is already DONE. A
                            // failure in doInBackground comes out as an ExecutionException whose
                            // cause is the original exception, which is why the catch inspects
                            // getCause(). The finally block detaches this listener whether a
                            // result or an error was handled.
                            try {
                                Person deleted= (Person) worker.get();
                                // The row is removed only after delete() returned normally; on
                                // failure the person stays in the table and only the error is
                                // shown.
                                PersonSelectDialog.this.personPanel.getTableModel().removeRow(deleted);
                            } catch (Exception ex) {
                                // Build message for user.
                                String msg= null;
                                // A ModelException cause carries a translation key as its message.
                                // For the key UNKNOWN_MSG, the translated text is followed by the
                                // message of that exception's own cause. Any other key is
                                // translated alone. Exceptions of any other kind get the
                                // translated UNKNOWN_MSG text plus their own message.
                                if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
                                    ModelException me= (ModelException) ex.getCause(); 
                                    if (me.getMessage().equals("UNKNOWN_MSG")) msg= Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
                                    else msg= Main.getInstance().translate(me.getMessage()); 
                                } else msg= Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
                                
                                JOptionPane.showMessageDialog(PersonSelectDialog.this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
                            } finally { worker.removePropertyChangeListener(this); }
                        }
                    }
               }
            });
            worker.execute();                
        }
    }
    
    /**
     * Full-text search action.
     */
    private class FindAction extends MnemonicAction {
        /**
         * Constructor.
         * 
         * @param text      Button text. 
         * @param icon      Button icon.
         * @param desc      Button tooltip description.
         * @param keyStroke Keystroke.
         */
        public FindAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        /** {@inheritDoc} */
        public void actionPerformed(ActionEvent e) {
            SwingWorker<Resultset<Person>, Void> worker= new SwingWorker<Resultset<Person>, Void>() {
                protected Resultset<Person> doInBackground() throws Exception {
                    // The six search values are read from PersonPanel when the worker runs and are
                    // passed to Person.select in this order: what, by, side and four boolean
                    // filters.
                    return Person.select(PersonSelectDialog.this.personPanel.getWhat(), 
                                         PersonSelectDialog.this.personPanel.getBy(), 
                                         PersonSelectDialog.this.personPanel.getSide(), 
                                         PersonSelectDialog.this.personPanel.isPerson(), 
                                         PersonSelectDialog.this.personPanel.isCompany(), 
                                         PersonSelectDialog.this.personPanel.isOther(), 
                                         PersonSelectDialog.this.personPanel.isContact());
                }
            };
            
            // Same lifecycle as the delete worker: STARTED locks the overlay, DONE unlocks it and
            // then applies the result or shows the error.
            worker.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) { 
                    if (evt.getPropertyName().equals("state")) {
                        SwingWorker worker= (SwingWorker) evt.getSource();
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) PersonSelectDialog.this.busyUI.setLocked(true); 
                        else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            PersonSelectDialog.this.busyUI.setLocked(false);
                            
                            try {
                                // The table is cleared only after get() succeeded. If the search
                                // failed, the previous rows stay beside the error message. A null
                                // record list leaves the table empty, and found persons are
                                // appended in result order.
                                List<Person> result= ((Resultset<Person>) worker.get()).getRecords();
                                PersonSelectDialog.this.personPanel.getTableModel().removeAll();
                                if (result != null) for (Person p : result) PersonSelectDialog.this.personPanel.getTableModel().addRow(p);
                            } catch (Exception ex) {
                                // Build message for user.
                                String msg= null;
                                if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
                                    ModelException me= (ModelException) ex.getCause(); 
                                    if (me.getMessage().equals("UNKNOWN_MSG")) msg= Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
                                    else msg= Main.getInstance().translate(me.getMessage()); 
                                } else msg= Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
                                
                                JOptionPane.showMessageDialog(PersonSelectDialog.this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
                            } finally { worker.removePropertyChangeListener(this); }
                        }
                    }
                }
            });
            worker.execute();                
        }
    }

    /**
     * Selecting an item for return from this dialog action.
     */
    private class SelectAction extends MnemonicAction {
        /**
         * Constructor.
         * 
         * @param text      Button text. 
         * @param icon      Button icon.
         * @param desc      Button tooltip description.
         * @param keyStroke Keystroke.
         */
        public SelectAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        /** {@inheritDoc} */
        public void actionPerformed(ActionEvent e) {
            // The select-started event fires before the row is read. The select-done event then
            // carries the chosen person. The command listener next gets an ActionEvent whose
            // source is the person and whose command is COMMAND_SELECT. Only then is the window
            // closed.
            PersonSelectDialog.this.fireSelectStartedEvent();
            Person selected= PersonSelectDialog.this.personPanel.getTableModel().getModel(PersonSelectDialog.this.personPanel.getTable().convertRowIndexToModel(PersonSelectDialog.this.personPanel.getTable().getSelectedRow()));
            PersonSelectDialog.this.fireSelectDoneEvent(selected);
            // commandListener is null when the dialog is built through the one-argument or the
            // side constructor, so then only the select events are fired.
            if (PersonSelectDialog.this.commandListener != null) PersonSelectDialog.this.commandListener.actionPerformed(new ActionEvent(selected, ActionEvent.ACTION_PERFORMED, COMMAND_SELECT));
            // Closing goes through closeAction, so it is skipped if the overlay happens to be
            // locked at that moment.
            PersonSelectDialog.this.closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        }
    }
    
    /**
     * Closing this dialog action.
     */
    private class CloseAction extends MnemonicAction {
        
        /**
         * Constructor.
         * 
         * @param text      Button text. 
         * @param icon      Button icon.
         * @param desc      Button tooltip description.
         * @param keyStroke Keystroke.
         */
        public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        /** {@inheritDoc} */
        public void actionPerformed(ActionEvent e) {
            // Disposing is refused while a worker holds the busy lock, so the window cannot close
            // in the middle of a search or deletion. The request is dropped, not queued.
            if (!PersonSelectDialog.this.busyUI.isLocked()) PersonSelectDialog.this.dispose();
        }
    }
    
    // Command and side identifiers.
    public static final String COMMAND_SELECT   = "COMMAND_SELECT";
    /**
     * Returned by the delete worker's toString.
     */
    public static final String DELETE_WORKER    = "personDeleteWorker";
    /**
     * Side values are compared with equals in the actions and the selection listener; SIDE_ALL is
     * the default when no side is given.
     */
    public static final String SIDE_ALL         = "ALL";
    public static final String SIDE_CUSTOMER    = "CUSTOMER";
    public static final String SIDE_OPPONENT    = "OPPONENT";
    
    // Actions.
    public AddAction addAction                  = new AddAction(Main.getInstance().translate("ADD"), IconBundle.getSmallIcon(IconType.ADD), Main.getInstance().translate("PERSON_ADD_DESC"), null);                                                          
    /**
     * Each action is built while instance fields are initialized, before the constructor body
     * runs, so Main.getInstance() must already answer translate at that point.
     */
    public EditAction editAction                = new EditAction(Main.getInstance().translate("EDIT"), IconBundle.getSmallIcon(IconType.EDIT), Main.getInstance().translate("PERSON_EDIT_DESC"), null);                                                          
    public DeleteAction deleteAction            = new DeleteAction(Main.getInstance().translate("DELETE"), IconBundle.getSmallIcon(IconType.DEL), Main.getInstance().translate("PERSON_DELETE_DESC"), null);                                                          
    /**
     * The find action gets empty text and is handed to PersonPanel instead of being placed in this
     * dialog's button row.
     */
    public FindAction findAction                = new FindAction("", IconBundle.getSmallIcon(IconType.FIND), Main.getInstance().translate("FIND_DESC"), null);                                                          
    public SelectAction selectAction            = new SelectAction(Main.getInstance().translate("SELECT"), IconBundle.getSmallIcon(IconType.SELECT), Main.getInstance().translate("SELECT_DESC"), null);                                                          
    public CloseAction closeAction              = new CloseAction(Main.getInstance().translate("CLOSE"), IconBundle.getSmallIcon(IconType.CLOSE), Main.getInstance().translate("CLOSE_DESC"), null);                                                          
    
    // Components.
    private PersonPanel personPanel             = null;
    
    // Log.
    private Log log                             = LogFactory.getLog(PersonSelectDialog.class);  
    
    // UI.
    private BusyPainterUI busyUI                = null;
    
    // Side.
    private String side                         = PersonSelectDialog.SIDE_ALL;
    
    /** {@inheritDoc} */
    public void initComponents() {
        // Main panel.
        JPanel mainPanel= new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        // The panel receives this dialog and the find action; the table, table model and side
        // combo used throughout this class all come from it.
        this.personPanel= new PersonPanel(this, this.findAction);
        this.personPanel.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            /** {@inheritDoc} */
            public void valueChanged(ListSelectionEvent e) {
                // Events with getValueIsAdjusting true are skipped, so the buttons are updated
                // once per finished selection change, for example at the end of a mouse drag.
                if (!e.getValueIsAdjusting()) { 
                    int selected= PersonSelectDialog.this.personPanel.getTable().getSelectedRowCount();
                    // Zero rows and two or more rows both disable edit, delete and select, since
                    // each of those actions reads a single selected row.
                    switch (selected) {
                        case 0:
                            PersonSelectDialog.this.deleteAction.setEnabled(false);
                            PersonSelectDialog.this.editAction.setEnabled(false);
                            PersonSelectDialog.this.selectAction.setEnabled(false);
                            break;
                        case 1:
                            Person p= PersonSelectDialog.this.personPanel.getTableModel().getModel(PersonSelectDialog.this.personPanel.getTable().convertRowIndexToModel(PersonSelectDialog.this.personPanel.getTable().getSelectedRow()));
                            
                            PersonSelectDialog.this.deleteAction.setEnabled(true);
                            PersonSelectDialog.this.editAction.setEnabled(true);
                            // Select is allowed for side ALL whatever the person; for CUSTOMER
                            // only when isCustomer is true; for OPPONENT only when it is false.
                            // For example, with side OPPONENT a customer row enables edit and
                            // delete but leaves select disabled. A side outside the three
                            // constants always leaves select disabled.
                            PersonSelectDialog.this.selectAction.setEnabled((PersonSelectDialog.this.side.equals(PersonSelectDialog.SIDE_ALL)) ||
                                                                            (PersonSelectDialog.this.side.equals(PersonSelectDialog.SIDE_CUSTOMER) && p.isCustomer()) || 
                                                                            (PersonSelectDialog.this.side.equals(PersonSelectDialog.SIDE_OPPONENT) && !p.isCustomer()));
                                                                            
                            break;
                        default:
                            PersonSelectDialog.this.deleteAction.setEnabled(false);
                            PersonSelectDialog.this.editAction.setEnabled(false);
                            PersonSelectDialog.this.selectAction.setEnabled(false);
                    }
                }
            }
        });
        
        mainPanel.add(personPanel, BorderLayout.CENTER);
        
        // Button panel.
        JPanel buttonPanel= new JPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(new JButton(this.addAction));
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(new JButton(this.editAction));
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(new JButton(this.deleteAction));
        buttonPanel.add(Box.createHorizontalStrut(5));
        // The glue takes up the free width, pushing select and close to the right edge while add,
        // edit and delete stay on the left.
        buttonPanel.add(Box.createHorizontalGlue());
        // Kept in a field so getSelectButton can return it.
        this.selectButton= new JButton(this.selectAction);
        buttonPanel.add(this.selectButton);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(new JButton(this.closeAction));
        
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        // Busy UI.
        this.busyUI= new BusyPainterUI();
        this.busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The whole main panel is wrapped in the layer, so locking busyUI covers the table and
        // every button at once.
        JXLayer<JComponent> layer= new JXLayer<JComponent>(mainPanel);
        layer.setUI(this.busyUI);
        
        // Main.
        this.setLayout(new BorderLayout());
        this.add(layer, BorderLayout.CENTER);
    }
    
    /**
     * Returns operation side used by this dialog.
     * 
     * @return Selected side.
     */
    public String getSide() {
        return this.side;
    }
    
    /**
     * Sets/unsets locked state for this dialog.
     * 
     * @param locked Locked state to set.
     */
    public void setLocked(boolean locked) {
        // Lets callers lock or unlock the same overlay the workers use; while it is locked, both
        // the close button and the window's close control do nothing.
        this.busyUI.setLocked(locked);
    }
    
    /**
     * Returns select button of this dialog.
     * 
     * @return Select button.
     */
    public JButton getSelectButton() {
        // Set by initComponents during construction.
        return this.selectButton;
    }

    /**
     * Returns selected person for this dialog. Method returns null if no one selected.
     * 
     * @return Selected person. 
     */
    public Person getSelectedPerson() {
        // Returns a person only when exactly one row is selected, converting the view index to a
        // model index because the table may be sorted. Zero or several selected rows give null.
        if (this.personPanel.getTable().getSelectedRowCount() == 1) return this.personPanel.getTableModel().getModel(this.personPanel.getTable().convertRowIndexToModel(this.personPanel.getTable().getSelectedRow()));
        
        return null;
    }
    
    // Inner.
    private JButton selectButton                = null; 
    /**
     * Null when the dialog is built through the one-argument or the side constructor; SelectAction
     * checks for that before calling it.
     */
    private ActionListener commandListener      = null;

    /**
     * Creates new person dialog with no operation listener.
     * 
     * @param owner Owner component of this dialog.
     */
    public PersonSelectDialog(Window owner) {
        // The cast picks the (Window, ActionListener) constructor, since a bare null would also
        // match the (Window, String) one.
        this(owner, (ActionListener) null);
    }

    /**
     * Creates new person dialog.
     * 
     * @param owner             Owner component of this dialog.
     * @param commandListener   Listener for 'select' operations.
     */
    public PersonSelectDialog(Window owner, ActionListener commandListener) {
        super(owner);
        
        // Command listener.
        this.commandListener= commandListener;
        
        // The window's close control is routed to the windowClosing handler below, so it passes
        // the same busy check as the close button.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE); 
        // APPLICATION_MODAL blocks input to the application's other windows while this one is
        // shown, and setVisible(true) returns only after it is hidden or disposed.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        
        // Set properties and components.
        Dimension dim= new Dimension(800, 600);
        // Centers the 800x600 dialog over the owner. For example, an owner at x 100, y 50 sized
        // 1200x900 gives 100 + (1200-800)/2 = 300 and 50 + (900-600)/2 = 200. A smaller owner
        // gives negative offsets, so the dialog then starts left of or above it. owner must not be
        // null here.
        setLocation(owner.getBounds().x + (owner.getSize().width - dim.width)/2,  
                    owner.getBounds().y + (owner.getSize().height - dim.height)/2);
        setSize(dim);
        
        // Icon.
        setIconImage(IconBundle.getSmallIcon(IconType.SELECT).getImage());
        
        // UI.
        initComponents();

        // Keystrokes.
        KeyStroke escape= KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

        // Title.
        setTitle(Main.getInstance().translate("DIALOG_PERSON_SELECT"));
        
        // Closing.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Delegates to closeAction, so a window close while a worker runs is ignored.
                PersonSelectDialog.this.closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
            }
        });
        
        // Disable buttons.
        this.editAction.setEnabled(false);
        // Nothing is selected at start, so the three row-dependent actions begin disabled; the
        // selection listener enables them later.
        this.deleteAction.setEnabled(false);
        this.selectAction.setEnabled(false);
    }

    /**
     * Creates new person dialog.
     * 
     * @param owner             Owner component of this dialog.
     * @param side              Person side in opened/active case.
     */
    public PersonSelectDialog(Window owner, String side) {
        // Runs the full setup with no command listener first, so personPanel exists when its combo
        // is used below.
        this(owner);
        
        // The side is assigned after the selection listener was registered, but that listener
        // reads the field at event time, so it sees this value. side must not be null, since the
        // actions call equals on it.
        this.side= side;
        // The panel's side combo is set to the fixed side and then hidden, so the user cannot
        // choose another side in this dialog.
        this.personPanel.getSideCombo().setSelectedItem(side);
        this.personPanel.getSideCombo().setVisible(false);
    }
}
