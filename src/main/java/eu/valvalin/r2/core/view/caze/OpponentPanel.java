/*
 * Lists a case's opponents in a sortable table and, below it in a split pane, shows the selected
 * opponent's details as HTML in one tab and that opponent's plenipotentiaries in another. Row
 * selection in either table goes through setSelectedOpponent or setSelectedPlenipotentiary, which
 * fire property changes that the panel hears on itself (it registers in the constructor); that
 * handler rebuilds the details, reloads the plenipotentiary table and enables or disables the
 * actions. The actions open person or plenipotentiary dialogs and, when a dialog reports a
 * finished operation, update the case model and the table models. Removals and selection-based
 * additions run in SwingWorkers that lock a frame while the model call runs. setEditable shows or
 * hides the editing buttons, and double-clicks pick edit or view from the same flag.
 */
package eu.valvalin.r2.core.view.caze;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Opponent;
import eu.valvalin.r2.core.model.Person;
import eu.valvalin.r2.core.model.Plenipotentiary;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.operation.OperationEvent;
import eu.valvalin.r2.core.operation.OperationListener;
import eu.valvalin.r2.core.operation.OperationState;
import eu.valvalin.r2.core.operation.OperationType;
import eu.valvalin.r2.core.view.CaseFrame;
import eu.valvalin.r2.core.view.MnemonicAction;
import eu.valvalin.r2.core.view.ModelTableModel2;
import eu.valvalin.r2.core.view.OperationDialog;
import eu.valvalin.r2.core.view.PersonDialog;
import eu.valvalin.r2.core.view.PersonSelectDialog;
import eu.valvalin.r2.core.view.PlenipotentiaryDialog;

import info.clearthought.layout.TableLayout;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.SortOrder;

/**
 * Panel for case opponent handling.
 *
 */
public class OpponentPanel extends JPanel implements PropertyChangeListener {

    /* Class fields */
    public static final String SELECTED_OPPONENT = "SELECTED_OPPOENTN", 
                               SELECTED_PLENIPOTENTIARY = "SELECTED_PLENIPOTENTIARY", 
                               EDITABLE            = "EDITABLE";
    
    /* Opponent model objects */
    private ModelTableModel2<Opponent> opponentModel   = null;
    /**
     * View over opponentModel, sorted by the name column, so view row indexes differ from model
     * indexes and every lookup must go through convertRowIndexToModel or convertRowIndexToView.
     */
    private JXTable           opponentTable   = null;
    /**
     * Written only through setSelectedOpponent so the panel's listener moves with it; the opponent
     * actions and refreshData read it and expect it to be non-null whenever they run.
     */
    private Opponent          selectedOpponent     = null;
    /**
     * Written only through setSelectedPlenipotentiary; the edit, view and delete plenipotentiary
     * actions read it through getSelectedPlenipotentiary.
     */
    private Plenipotentiary   selectedPlenipotentiary   = null;

     /* Owner frame */
    private CaseFrame caseFrame   = null;

    /* Plenipotentiary model objects */
    private ModelTableModel2<Plenipotentiary> plenipotentiaryModel = null;
    /**
     * Holds the plenipotentiaries of the currently selected opponent; the table is cleared and
     * refilled each time the opponent selection changes.
     */
    private JXTable           plenipotentiaryTable = null;
    
    
    /* Panel objects */
    private JTextPane   dataPane;
    /**
     * Carries two tabs: the HTML details of the selected opponent and the plenipotentiary table
     * with its buttons.
     */
    private JTabbedPane tabbedPane;
    
    /** Is panel editable? */
    private boolean editable = false;
    /**
     * Opponent buttons are kept as fields so setEditable can toggle the visibility of add, select,
     * edit and remove; setEditable leaves the view button alone.
     */
    private JButton addButton; 
    private JButton editButton;
    private JButton selectButton;
    private JButton removeButton;
    private JButton viewButton;
    
    /**
     * Plenipotentiary buttons; setEditable toggles add, edit and delete, while the view button
     * stays as it is.
     */
    private JButton plenipotentiaryAddButton;
    private JButton plenipotentiaryEditButton;
    private JButton plenipotentiaryViewButton;
    private JButton plenipotentiaryDeleteButton;
    
    /* Private classes *********************************************************************************************** */
    private class AddAction extends MnemonicAction {

        public AddAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        /* Action methods */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Opens the person dialog in opponent mode; when it reports a finished INSERT, the new
            // person is attached to the case as an opponent and appended to the table. The work
            // runs inside the listener call, not in a worker.
            final PersonDialog pd;
            
            pd = new PersonDialog(caseFrame.getOwner(), PersonDialog.MODE_OPPONENT);
            pd.addOperationListener(
                new OperationListener() {
                    @Override
                    public void operationExecuted(OperationEvent evt) {
                        // Events of any other type or state are ignored and leave the listener
                        // registered, so it keeps waiting for the insert.
                        if (evt.getType().equals(OperationType.INSERT) && evt.getState().equals(OperationState.DONE)) {
                            Person    person   = (Person) evt.getResult();
                            Opponent o;
                            
                            try {
                                // The case creates the Opponent for the person; if it throws
                                // ModelException the table is left unchanged and the error is
                                // shown over the dialog that raised the event.
                                o = caseFrame.getCase().addOpponent(person);
                                opponentModel.add(o);
                            } catch (ModelException ex) {
                                Main.getInstance().showException((OperationDialog) evt.getSource(), ex);      // Show exception
                            } finally {
                                final OperationDialog od;
                                
                                // The listener detaches itself after the first finished insert,
                                // whether adding succeeded or not, so the same dialog firing again
                                // cannot add a second opponent.
                                od = (OperationDialog) evt.getSource();
                                od.removeOperationListener(this);
                            }
                        }
                    }
                }
            );
            // The listener is registered before the dialog is shown so it is already in place for
            // the dialog's first operation.
            pd.setVisible(true);
        }
    }
    
    private class EditAction extends MnemonicAction {

        public EditAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        /* Action methods */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Opens the person dialog preloaded with the selected opponent's person and attaches
            // no listener. Table rows still follow edits because opponentModel listens to each
            // Person it holds and turns its property changes into row updates, which in turn
            // refresh the details pane.
            final PersonDialog pd;
            
            pd = new PersonDialog(caseFrame.getOwner(), PersonDialog.MODE_CUSTOMER);
            pd.setPerson(selectedOpponent.getPerson());
            pd.setVisible(true);
        }
    }    

    private class ViewAction extends MnemonicAction {

        public ViewAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        /* Action methods */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Same person dialog as for editing, but with editing switched off before it is shown,
            // so it only displays the selected opponent's data.
            final PersonDialog   pd;
            
            pd     = new PersonDialog(caseFrame.getOwner());
            
            pd.setPerson(selectedOpponent.getPerson());
            pd.setEditable(false);
            pd.setVisible(true);
        }
    }
    
    private class RemoveAction extends MnemonicAction {

        public RemoveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        /* Action methods */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Asks for confirmation with translated Yes/No buttons, No preselected, then removes
            // the opponent from the case in a SwingWorker and drops the row once the worker is
            // done.
            String[]           options;
            int                answer;
            final String       yes, no;
            final SwingWorker removeWorker;        // SwingWorker
            
            // Question dialog
            yes = Main.getInstance().translate("YES");
            no  = Main.getInstance().translate("NO");
            options = new String[] {yes, no};
            answer  = JOptionPane.showOptionDialog(caseFrame, Main.getInstance().translate("CUSTOMER_DELETE_QUESTION"), 
                                                              Main.getInstance().translate("QUESTION_TITLE"), JOptionPane.YES_NO_OPTION, 
                                                              JOptionPane.QUESTION_MESSAGE, null, options, no);
            // With the custom options the dialog returns the chosen index: Yes is index 0, equal
            // to YES_OPTION; No gives 1 and closing the window gives CLOSED_OPTION (-1), and both
            // cancel.
            if (answer != JOptionPane.YES_OPTION)   return;
            
            // Copied to a final local so the anonymous worker can use it, and so the opponent
            // confirmed here is the one removed even if the selection changes while the worker
            // runs.
            final Opponent opponent = selectedOpponent;
            // Delete action
            removeWorker = new SwingWorker<Opponent, Void>() {

                @Override
                protected Opponent doInBackground() throws Exception {
                    return  caseFrame.getCase().removeOpponent(opponent);
                }
            };
            // Watches the worker's "state" property: STARTED locks the main frame, DONE unlocks it
            // and applies the result. SwingWorker delivers these events on the event dispatch
            // thread, so touching the table here is on the Swing thread.
            removeWorker.addPropertyChangeListener(
                new PropertyChangeListener() {

                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        SwingWorker               worker  = (SwingWorker) evt.getSource();
                        
                        if (evt.getPropertyName().equals("state")) {
                            if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                                Main.getInstance().getMainFrame().setLocked(true);
                            } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                                Main.getInstance().getMainFrame().setLocked(false);
                                
                                try {
                                    Opponent o;

                                    // At DONE, get returns without blocking; if removeOpponent
                                    // threw, get wraps that in an ExecutionException, the error is
                                    // shown and the row stays in the table.
                                    o = (Opponent) worker.get();
                                    // Cleared first: the sorted table would map the old selection through rows that are gone.
                                    opponentTable.clearSelection();
                                    opponentModel.remove(o);
                                } catch (InterruptedException ex) {
                                    // An interrupt while reading the finished result is ignored,
                                    // leaving the table unchanged.
                                    ;
                                } catch (ExecutionException ex) {
                                    Main.getInstance().showException(Main.getInstance().getMainFrame(), ex);
                                } finally {
                                    // The listener removes itself once the work is finished; a
                                    // SwingWorker runs only once, so later events are not
                                    // expected.
                                    worker.removePropertyChangeListener(this);
                                }
                            }
                        }
                    }
                }
            );
            // Schedules doInBackground on a worker thread; the STARTED state change, and with it
            // the lock, follows from there.
            removeWorker.execute();
        }
    }
    
    private class SelectAction extends MnemonicAction {

        public SelectAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        /* Action methods */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Opens a person chooser for opponents; when it reports a finished SELECT, the chosen
            // person is added to the case in a worker, then appended to the table and selected.
            final PersonSelectDialog       dialog;
            
            dialog = new PersonSelectDialog(caseFrame.getOwner(), "OPPONENT");
            dialog.addOperationListener(
                new OperationListener() {
                    @Override
                    public void operationExecuted(OperationEvent evt) {
                        final SwingWorker<Opponent, Void> worker;     // SwingWorker
                        
                        // Only a finished SELECT starts the worker; any other event from the
                        // chooser is ignored and the listener stays attached.
                        if (evt.getState().equals(OperationState.DONE) && evt.getType().equals(OperationType.SELECT)) {
                            worker = new SwingWorker<Opponent, Void>() {

                                @Override
                                protected Opponent doInBackground() throws Exception {
                                    // Here evt is still the outer OperationEvent; the inner
                                    // propertyChange below declares its own evt, which hides this
                                    // one only inside that method.
                                    return caseFrame.getCase().addOpponent((Person) evt.getResult());
                                }
                            };
                            worker.addPropertyChangeListener(
                                new PropertyChangeListener() {

                                    @Override
                                    public void propertyChange(PropertyChangeEvent evt) {
                                        if (evt.getPropertyName().equals("state")) {
                                            final SwingWorker worker;
                                            
                                            worker = (SwingWorker) evt.getSource();
                                            
                                            if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                                                // This worker locks the case frame's owner while it
                                                // runs and unlocks it at DONE.
                                                caseFrame.getOwner().setLocked(true);
                                            } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                                                caseFrame.getOwner().setLocked(false);
                                                
                                                try {
                                                    Opponent o;
                                                    
                                                    o = (Opponent) worker.get();
                                                    opponentModel.add(o);
                                                    
                                                    // The new opponent is appended at the end of the
                                                    // model but the table is sorted by name, so its
                                                    // model index is converted to a view row. For
                                                    // example, with three rows the new one is model
                                                    // index 3 but may show at view row 0. Selecting that
                                                    // row runs the selection listener, which makes it
                                                    // the selected opponent.
                                                    int index = opponentTable.convertRowIndexToView(opponentModel.getIndex(o));
                                                    opponentTable.setRowSelectionInterval(index, index);
                                                } catch (InterruptedException ex) {
                                                    ;
                                                } catch (ExecutionException ex) {
                                                    // A failure of addOpponent arrives wrapped in an
                                                    // ExecutionException and is shown over the main
                                                    // frame; the table is then left as it was.
                                                    Main.getInstance().showException(Main.getInstance().getMainFrame(), ex);
                                                } finally {
                                                    worker.removePropertyChangeListener(this);
                                                }
                                            }
                                        }
                                    }
                                }
                            );
                            worker.execute();
                        }
                    }
                }
            );
            dialog.setVisible(true);
        }
    }
    
    private class PlenipotentiaryAddAction extends MnemonicAction {

        public PlenipotentiaryAddAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Builds the plenipotentiary dialog for the selected opponent; the constructor can
            // throw ModelException, which is shown over the case frame and stops the action. A
            // finished INSERT appends the dialog's result to the plenipotentiary table.
            final PlenipotentiaryDialog pd;
            
            try {
                pd   = new PlenipotentiaryDialog(caseFrame.getOwner(), selectedOpponent);
                pd.addOperationListener(
                    new OperationListener() {
                        @Override
                        public void operationExecuted(OperationEvent evt) {
                            // The listener detaches itself only after the first finished insert;
                            // other events leave it attached.
                            if (evt.getState().equals(OperationState.DONE) && evt.getType().equals(OperationType.INSERT)) {
                                plenipotentiaryModel.add((Plenipotentiary) evt.getResult());
                                pd.removeOperationListener(this);
                            }
                        }
                    }
                );
            
                pd.setVisible(true);
            } catch (ModelException ex) {
                Main.getInstance().showException(caseFrame, ex);
            }
        }
    }

    private class PlenipotentiaryEditAction extends MnemonicAction {

        public PlenipotentiaryEditAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        /* Action methods */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Opens the plenipotentiary dialog with no opponent, preloaded with the selected
            // plenipotentiary. Its listener only detaches itself after a finished UPDATE and does
            // not touch the table.
            final PlenipotentiaryDialog pd;
            
            try {
                pd   = new PlenipotentiaryDialog(caseFrame.getOwner(), null);
                pd.setPlenipotentiary(getSelectedPlenipotentiary());
                pd.addOperationListener(
                    new OperationListener() {
                        @Override
                        public void operationExecuted(OperationEvent evt) {
                            if (evt.getState().equals(OperationState.DONE) && evt.getType().equals(OperationType.UPDATE)) {
                                pd.removeOperationListener(this);
                            }
                        }
                    }
                );
                pd.setVisible(true);
            } catch (ModelException ex) {
               Main.getInstance().showException(caseFrame, ex);
            }
        }
    }    
    
    private class PlenipotentiaryViewAction extends MnemonicAction {

        public PlenipotentiaryViewAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Read-only variant: the selected plenipotentiary is loaded and editing is switched
            // off before the dialog is shown; a ModelException from the constructor is shown over
            // the case frame.
            final PlenipotentiaryDialog pd;
            
            try {
                pd   = new PlenipotentiaryDialog(caseFrame.getOwner(), null);
                pd.setPlenipotentiary(getSelectedPlenipotentiary());
                pd.setEditable(false);
                pd.setVisible(true);
            } catch (ModelException ex) {
                Main.getInstance().showException(caseFrame, ex);
            }
        }
    }

    private class PlenipotentiaryDeleteAction extends MnemonicAction {

        public PlenipotentiaryDeleteAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Same confirm-then-work pattern as removing an opponent: Yes is option 0 and matches
            // YES_OPTION, while No or closing the window returns before anything is changed.
            String[]           options;
            int                answer;
            final String       yes, no;
            final SwingWorker deleteWorker;
            
            // Question dialog
            yes       = Main.getInstance().translate("YES");
            no        = Main.getInstance().translate("NO");
            options   = new String[] {yes, no};
            answer    = JOptionPane.showOptionDialog(caseFrame, Main.getInstance().translate("DELETE_QUESTION"), Main.getInstance().translate("QUESTION_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, no);
            if (answer != JOptionPane.YES_OPTION) {
                return;
            }
        
            // Both values are read here on the event thread, before the worker exists, so the
            // worker never reads panel fields that a later selection could change.
            final Opponent opponent = selectedOpponent;
            final Plenipotentiary plenipotentiary = getSelectedPlenipotentiary();
            deleteWorker = new SwingWorker<Plenipotentiary, Void>() {

                @Override
                protected Plenipotentiary doInBackground() throws Exception {
                    // The removal goes through the opponent selected when Yes was chosen, off the
                    // event thread. The returned plenipotentiary is removed from the table on DONE.
                    return opponent.removePlenipotentiary(plenipotentiary);
                }
            };
            // STARTED locks the main frame and DONE unlocks it. Unlike the opponent removal, a
            // failure here is shown over the case frame.
            deleteWorker.addPropertyChangeListener(
                new PropertyChangeListener() {

                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        SwingWorker               worker  = (SwingWorker) evt.getSource();
                        
                        if (evt.getPropertyName().equals("state")) {
                            if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                                Main.getInstance().getMainFrame().setLocked(true);
                            } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                                Main.getInstance().getMainFrame().setLocked(false);
                                
                                try {
                                    Plenipotentiary p;

                                    p  = (Plenipotentiary) worker.get();
                                    // The row is dropped only after the model call has returned a
                                    // value; when get throws, the table keeps the row.
                                    plenipotentiaryModel.remove(p);
                                } catch (InterruptedException ex) {
                                    ;
                                } catch (ExecutionException ex) {
                                    Main.getInstance().showException(caseFrame, ex);
                                } finally {
                                    worker.removePropertyChangeListener(this);
                                }
                            }
                        }
                    }
                }
            );
            deleteWorker.execute();
        }
    }

    /* Action methods **********************************************************************************************
    ******************* BEGIN */
    public AddAction      addAction          = new AddAction(Main.getInstance().translate("ADD"), IconBundle.getSmallIcon(IconType.ADD), Main.getInstance().translate("PERSON_ADD_DESC"), null);
    /**
     * The actions are instance fields, so their initializers run after the superclass constructor
     * and before the constructor body calls initComponents, which wraps them in buttons. Each
     * takes a translated label, a small icon, a translated description and no keystroke; they are
     * public, so code outside the panel can reach the same actions.
     */
    public EditAction     editAction         = new EditAction(Main.getInstance().translate("EDIT"), IconBundle.getSmallIcon(IconType.EDIT), Main.getInstance().translate("PERSON_EDIT_DESC"), null);
    public ViewAction     viewAction         = new ViewAction(Main.getInstance().translate("VIEW"), IconBundle.getSmallIcon(IconType.VIEW), Main.getInstance().translate("PERSON_VIEW_DESC"), null);
    public RemoveAction   removeAction       = new RemoveAction(Main.getInstance().translate("REMOVE"), IconBundle.getSmallIcon(IconType.REMOVE), Main.getInstance().translate("PERSON_REMOVE_DESC"), null);
    public SelectAction selectAction     = new SelectAction(Main.getInstance().translate("SELECT"), IconBundle.getSmallIcon(IconType.SELECT), Main.getInstance().translate("PERSON_SELECT_DESC"), null);
    public PlenipotentiaryAddAction    plenipotentiaryAddAction    = new PlenipotentiaryAddAction(Main.getInstance().translate("ADD"), IconBundle.getSmallIcon(IconType.ADD), Main.getInstance().translate("PLENIPOTENTIARY_ADD_DESC"), null);
    public PlenipotentiaryEditAction   plenipotentiaryEditAction   = new PlenipotentiaryEditAction(Main.getInstance().translate("EDIT"), IconBundle.getSmallIcon(IconType.EDIT), Main.getInstance().translate("PLENIPOTENTIARY_EDIT_DESC"), null);
    public PlenipotentiaryViewAction   plenipotentiaryViewAction   = new PlenipotentiaryViewAction(Main.getInstance().translate("VIEW"), IconBundle.getSmallIcon(IconType.VIEW), Main.getInstance().translate("PLENIPOTENTIARY_VIEW_DESC"), null);
    public PlenipotentiaryDeleteAction plenipotentiaryDeleteAction = new PlenipotentiaryDeleteAction(Main.getInstance().translate("DELETE"), IconBundle.getSmallIcon(IconType.DEL), Main.getInstance().translate("PLENIPOTENTIARY_DELETE_DESC"), null);
    /* Action methods **********************************************************************************************
    ******************* END */

    public void setSelectedOpponent(Opponent opponent) {
        // Moves the panel's listener from the old to the new opponent, then fires
        // SELECTED_OPPONENT, which the panel's own propertyChange handles.
        // Component.firePropertyChange skips the event when old and new are non-null and equal, so
        // reselecting an equal opponent reloads nothing; null to null still fires.
        Opponent old = selectedOpponent;
        
        // Move property change listener from old to new opponent
        if (selectedOpponent != null)  selectedOpponent.removePropertyChangeListener(this);
        selectedOpponent = opponent;
        if (selectedOpponent != null)  selectedOpponent.addPropertyChangeListener(this);
        
        // The field is already updated when this fires, so refreshData in the handler reads the
        // new opponent.
        firePropertyChange(SELECTED_OPPONENT, old, opponent);
    }
    
    public Opponent getSelectedOpponent() {
        return selectedOpponent;
    }
    
    /**
     * Moves the panel's listener to the new plenipotentiary and fires SELECTED_PLENIPOTENTIARY,
     * which enables or disables the edit, view and delete plenipotentiary actions; an equal
     * non-null value fires nothing.
     */
    public void setSelectedPlenipotentiary(Plenipotentiary plenipotentiary) {
        Plenipotentiary old = selectedPlenipotentiary;
        
        // Move property change listener from old to new plenipotentiary
        if (selectedPlenipotentiary != null)  selectedPlenipotentiary.removePropertyChangeListener(this);
        selectedPlenipotentiary = plenipotentiary;
        if (selectedPlenipotentiary != null)  selectedPlenipotentiary.addPropertyChangeListener(this);
        
        firePropertyChange(SELECTED_PLENIPOTENTIARY, old, plenipotentiary);
    }
    
    public Plenipotentiary getSelectedPlenipotentiary() {
        return selectedPlenipotentiary;
    }
    
    /**
     * Needs the buttons, so it must run after initComponents, which the constructor guarantees.
     * Until it is first called, every button is visible even though the flag starts false.
     */
    public void setEditable(boolean editable) {
        boolean old = this.editable;
        
        this.editable = editable;
        
        // Show/hide editing buttons
        addButton.setVisible(editable);
        selectButton.setVisible(editable);
        editButton.setVisible(editable);
        removeButton.setVisible(editable);
        plenipotentiaryAddButton.setVisible(editable);
        plenipotentiaryEditButton.setVisible(editable);
        plenipotentiaryDeleteButton.setVisible(editable);
        
        // The panel's own handler does nothing for EDITABLE; the event is only for outside
        // listeners.
        firePropertyChange(EDITABLE, old, editable);
    }
    
    public boolean isEditable() {
        return editable;
    }

    /**
     * Replaces all rows: clear detaches each Person listener and deletes rows one at a time, then
     * addMany appends the list with a single insert event. An empty list just leaves the table
     * empty.
     */
    public void setOpponents(List<Opponent> opponents) {
        opponentModel.clear();
        opponentModel.addMany(opponents);
    }

    private void initComponents() {
        // Builds the whole component tree. The main TableLayout has one filling column and three
        // rows: the split pane fills row 0, row 1 is a 5-pixel gap and the button bar takes its
        // preferred height in row 2.
        JPanel     buttonPanel;
        JSplitPane splitPane;
        
        /* Main layout for panel */
        setLayout(new TableLayout(
                          new double[][]{{TableLayout.FILL}, 
                                         {TableLayout.FILL, 5, TableLayout.PREFERRED}}));
         
        /* Split panel with table and description */
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        // A line border with 5-pixel padding inside; a resize weight of 0.5 splits any extra
        // height evenly between the table and the tabs.
        splitPane.setBorder(BorderFactory.createCompoundBorder(Main.LINE_BORDER, BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        splitPane.setOneTouchExpandable(true);
        splitPane.setResizeWeight(0.5d);
        
        /* Opponent table model */
        opponentModel = new ModelTableModel2<Opponent>() {
            @Override
            public int getColumnCount() {
                // Four columns: name, phone, mobile and email; any other index gets a null name
                // and a null value.
                return 4;
            }

            @Override
            public String getColumnName(int index) {
                switch(index) {
                    case 0:
                        return Main.getInstance().translate("NAME");
                    case 1:
                        return Main.getInstance().translate("PHONE");
                    case 2:
                        return Main.getInstance().translate("MOBILE");
                    case 3:
                        return Main.getInstance().translate("EMAIL");
                    default:
                        return null;
                }
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                Person person;
                
                // data is the model's row list, so rowIndex here is a model index, not a view
                // index.
                person = data.get(rowIndex).getPerson();
                
                switch(columnIndex) {
                    case 0:
                        // For type "PERSONAL" the name column shows last name then first name,
                        // e.g. last "A" and first "B" give "A B"; any other type shows getName.
                        return person.getType().equals("PERSONAL") ? person.getLastName() + " " +  person.getFirstName() : person.getName();
                    case 1:
                        return person.getPhone();
                    case 2:
                        return person.getMobile();
                    case 3:
                        return person.getEmail();
                    default:
                        return null;
                }
            }

            @Override
            public void add(Opponent model) {
                // Listening to the Person lets edits made elsewhere refresh this row. The row goes
                // at the end, so with two rows the insert event covers index 2 only.
                model.getPerson().addPropertyChangeListener(this);
                data.add(model);
                
                int index = data.size() - 1;
                fireTableRowsInserted(index, index);
            }

            @Override
            public void addMany(List<Opponent> models) {
                // An empty list fires nothing; otherwise one event covers the whole new block,
                // e.g. three existing rows plus two new ones fire rows 3 to 4.
                if (models.size() > 0) {
                    int first, last;
                    
                    first = data.size();
                    for (Opponent model : models) {
                        model.getPerson().addPropertyChangeListener(this);
                        data.add(model);
                    }
                    last  = data.size() - 1; 
                    fireTableRowsInserted(first, last);
                }
            }

            @Override
            public void remove(Opponent model) {
                int       index;
                
                // The search uses equals; an opponent not in the list is ignored, and a found one
                // is detached from its Person before its row is deleted.
                index = data.indexOf(model);
                if (index > -1) {
                    data.get(index).getPerson().removePropertyChangeListener(this);
                    data.remove(index);
                    
                    fireTableRowsDeleted(index, index);
                }
            }

            @Override
            public void clear() {
                int index;
                Opponent model;
                
                // Removes from the end so each deleted index is still valid and no later row
                // shifts, firing one delete event per row.
                while(data.size() > 0) {
                    index = data.size() - 1;
                    model = data.get(index);
                    model.getPerson().removePropertyChangeListener(this);
                    data.remove(index);
                    
                    fireTableRowsDeleted(index, index);
                }
            }

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Finds the first row whose Person equals the event's source by a linear scan and
                // fires an update for that row alone; the table-model listener below turns that
                // update into a details refresh.
                if (evt.getSource() instanceof Person) {
                    Person person;
                    int    i;
                    boolean found;
                    
                    person = (Person) evt.getSource();
                    i      = 0;
                    found  = false;
                    
                    while(!found && i < data.size()) {
                        found = data.get(i).getPerson().equals(person);
                        if (!found) ++i;
                    }
                    
                    if (found) fireTableRowsUpdated(i, i);
                }
            }
        };

        opponentTable = new JXTable(opponentModel);
        opponentTable.getSelectionModel().addListSelectionListener(
            new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    int[] rows;
                    
                    // Adjusting events are skipped. Exactly one selected row selects its opponent
                    // after mapping the view row to the model; none or several rows clear the
                    // selection to null.
                    if (!e.getValueIsAdjusting()) {
                        rows = opponentTable.getSelectedRows();
                        setSelectedOpponent(rows.length == 1 ? opponentModel.getModel(opponentTable.convertRowIndexToModel(rows[0])) : null);
                    }
                }
            }
        );
        // Sorts ascending by model column 0, the name, mapped to its current view position first
        // in case the columns have been moved.
        opponentTable.setSortOrder(opponentTable.convertColumnIndexToView(0), SortOrder.ASCENDING);
        opponentModel.addTableModelListener(
            new TableModelListener() {

                @Override
                public void tableChanged(TableModelEvent e) {
                    // Only UPDATE events, which the model fires when a held Person changes,
                    // re-render the details; inserts and deletes do not. refreshData redraws the
                    // selected opponent whichever row changed.
                    if (e.getType() == TableModelEvent.UPDATE) {
                        refreshData();
                    }
                }
            }
        );
        
        opponentTable.addMouseListener(
              new MouseAdapter() {

                  @Override
                    public void mouseClicked(MouseEvent e) {
                        // A double-click on a single selected row calls the action directly,
                        // bypassing its enabled state, and relies on the selection listener having
                        // set selectedOpponent. The editable flag picks edit or view.
                        if (e.getClickCount() == 2 && !e.isConsumed() && opponentTable.getSelectedRowCount() == 1) {
                            if (isEditable()) {
                                editAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                            } else {
                                viewAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                            }
                        }
                    }
                }
        );                
        // In a vertical split the left component is the upper one, so the table sits above the
        // tabs.
        splitPane.setLeftComponent(new JScrollPane(opponentTable));
        
        /* Tab 1 - data view pane */
        tabbedPane = new JTabbedPane();
        
        dataPane = new JTextPane();
        // The pane renders HTML; JEditorPane fires hyperlink events only when it is not editable,
        // so turning editing off is what makes the links in the details work.
        dataPane.setContentType("text/html");
        dataPane.setEditable(false);
        dataPane.addHyperlinkListener(
            new HyperlinkListener() {

                @Override
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    // Only clicks (ACTIVATED) act, not hover events; the link's URL is handed to
                    // the desktop browser or mail handler. Any failure, such as an unsupported
                    // Desktop or an unconvertible URL, is swallowed and nothing happens.
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        try {
                            Desktop.getDesktop().browse(e.getURL().toURI());
                        } catch (Exception e1) {
                            ;
                        }
                    }
                }
            }
        );
        tabbedPane.addTab(Main.getInstance().translate("DETAILS"), new JScrollPane(dataPane));
        
        /* Tab 2 - plenipotentiaries */
        JPanel pButtonPanel;          // Button panel
        // Five-pixel margins around a single filling column; the table fills row 1 and the button
        // bar takes its preferred height in row 3.
        JPanel plenipotentiaryPanel = new JPanel(
                                                new TableLayout(
                                                        new double[][] {{5, TableLayout.FILL, 5},
                                                                        {5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5}
                                                }));

        plenipotentiaryModel = new ModelTableModel2<Plenipotentiary>() {
            @Override
            public int getColumnCount() {
                // Three columns, name, phone and email, all declared as String so the table
                // renders and sorts them as text.
                return 3;
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return String.class;
            }

            @Override
            public String getColumnName(int index) {
                switch(index) {
                    case 0:
                        return Main.getInstance().translate("NAME"); 
                    case 1:
                        return Main.getInstance().translate("PHONE");
                    case 2:
                        return Main.getInstance().translate("EMAIL");
                    default:
                        return null;
                }
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                Plenipotentiary p;

                p = data.get(rowIndex);
                switch(columnIndex) {
                    case 0:
                        return p.getName();
                    case 1:
                        return p.getPhone();
                    case 2:
                        return p.getEmail();
                    default:
                        return null;
                }
            }

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Only changes to name, email or phone, the three shown columns, repaint the
                // plenipotentiary's row; other properties are ignored.
                if (evt.getSource() instanceof Plenipotentiary && 
                    (evt.getPropertyName().equals("name") || 
                     evt.getPropertyName().equals("email") || 
                     evt.getPropertyName().equals("phone"))) {
                        int index;

                        index   = data.indexOf(evt.getSource());
                        fireTableRowsUpdated(index, index);
                    }
                }
            };
        plenipotentiaryTable = new JXTable(plenipotentiaryModel);
        plenipotentiaryTable.getSelectionModel().addListSelectionListener(
            new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    int[] rows;
                    
                    if (!e.getValueIsAdjusting()) {
                        rows = plenipotentiaryTable.getSelectedRows();
                        // Same rule as the opponent table: exactly one non-adjusting selected row
                        // selects its plenipotentiary, otherwise null.
                        setSelectedPlenipotentiary(rows.length == 1 ? plenipotentiaryModel.getModel(plenipotentiaryTable.convertRowIndexToModel(rows[0])) : null);
                    }
                }
            }
        );
        // Sorted by the name column in descending order, unlike the opponent table's ascending
        // order.
        plenipotentiaryTable.setSortOrder(plenipotentiaryTable.convertColumnIndexToView(0), SortOrder.DESCENDING);
        plenipotentiaryTable.addMouseListener(
            new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    // Double-click opens the edit or the view dialog according to the editable
                    // flag, bypassing the actions' enabled state.
                    if (e.getClickCount() == 2 && !e.isConsumed() && plenipotentiaryTable.getSelectedRowCount() == 1) {
                        if (isEditable()) {
                            plenipotentiaryEditAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                        } else {
                            plenipotentiaryViewAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                        }
                    }
                }
            }
        );
        plenipotentiaryPanel.add(new JScrollPane(plenipotentiaryTable), 
                                                    "1,1,f,f");
        
        pButtonPanel = new JPanel();
        pButtonPanel.setLayout(new BoxLayout(pButtonPanel, BoxLayout.X_AXIS));
        // The plenipotentiary actions start disabled: add turns on when an opponent is selected,
        // and edit, view and delete turn on when a plenipotentiary is selected.
        plenipotentiaryAddAction.setEnabled(false);
        plenipotentiaryAddButton = new JButton(plenipotentiaryAddAction);
        // A 5-pixel right matte border in the panel colour around the button's own border leaves a
        // gap between buttons in the horizontal BoxLayout.
        plenipotentiaryAddButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR), plenipotentiaryAddButton.getBorder()));
        pButtonPanel.add(plenipotentiaryAddButton);
        plenipotentiaryEditAction.setEnabled(false);
        plenipotentiaryEditButton = new JButton(plenipotentiaryEditAction);
        plenipotentiaryEditButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR), plenipotentiaryEditButton.getBorder()));
        pButtonPanel.add(plenipotentiaryEditButton);
        plenipotentiaryViewAction.setEnabled(false);
        plenipotentiaryViewButton = new JButton(plenipotentiaryViewAction);
        plenipotentiaryViewButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR), plenipotentiaryViewButton.getBorder()));
        pButtonPanel.add(plenipotentiaryViewButton);
        plenipotentiaryDeleteAction.setEnabled(false);
        plenipotentiaryDeleteButton = new JButton(plenipotentiaryDeleteAction);
        plenipotentiaryDeleteButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR), plenipotentiaryDeleteButton.getBorder()));
        pButtonPanel.add(plenipotentiaryDeleteButton);
        plenipotentiaryPanel.add(pButtonPanel, "1,3,f,c");
        tabbedPane.addTab(Main.getInstance().translate("CASE_PLENIPOTENTIARIES"), plenipotentiaryPanel);
        
        /* Tabbed pane */
        tabbedPane.setPreferredSize(new Dimension(100, 200));
        splitPane.setRightComponent(tabbedPane);
        // The split pane fills cell 0,0 of the main layout.
        add(splitPane, "0,0,f,f");
      
        /* Button panel */
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        
        // Add button
        addButton = new JButton(addAction);
        addButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR), addButton.getBorder()));
        buttonPanel.add(addButton);
        
        // Select button
         selectButton = new JButton(selectAction);
         selectButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR), selectButton.getBorder()));
        buttonPanel.add(selectButton);
        
        // Edit button
        editAction.setEnabled(false);
        editButton = new JButton(editAction);
        editButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR), editButton.getBorder()));
        buttonPanel.add(editButton);
        
        // View button
        viewAction.setEnabled(false);
        viewButton = new JButton(viewAction);
        viewButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR), viewButton.getBorder()));
        buttonPanel.add(viewButton);
        
        // Remove button
        removeAction.setEnabled(false);
        removeButton = new JButton(removeAction);
        removeButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR), removeButton.getBorder()));
        buttonPanel.add(removeButton);
        
        // The button bar fills row 2 horizontally and is centred vertically.
        add(buttonPanel, 
            "0,2,f,c");
    }
    
    public void executePrivileges() {
        Main.getInstance().getSession().getEmployee();
    }
    
    /**
     * Rebuilds the details pane from the selected opponent's person, or empties it when nothing is
     * selected. It runs on selection changes and on row updates from the opponent model.
     */
    private void refreshData() {
        StringBuilder markup;
        
        markup = new StringBuilder();
        if (getSelectedOpponent() != null) {
            Person person;
            
            person  = selectedOpponent.getPerson();
            
            markup.append("<html>");
            markup.append("<head>");
            // The title uses the same name rule as the table's name column.
            markup.append(String.format("<title>%1$s</title>", person.getType().equals("PERSONAL") ? person.getLastName() + " " + person.getFirstName() : person.getName()));
            markup.append("<style type=\"text/css\">");
            markup.append("body {font-family: arial; font-size: 10px; }");
            markup.append("td {padding: 3px; border: 2px solid white;}");
            markup.append("td.label { font-weight: bold; }");
            markup.append("</style>"); 
            markup.append("</head>");
            
            markup.append("<body>");
            markup.append("<table>");
            // Most rows are written only when their value is non-null; the address row is written
            // every time.
            if (person.getLastName() != null) {
                markup.append(String.format("<tr><td class=\"label\">%1$s / %2$s:</td><td>%3$s %4$s</td></tr>",
                                                                        Main.getInstance().translate("FIRST_NAME"), 
                                                                        Main.getInstance().translate("LAST_NAME"),
                                                                        person.getFirstName(), 
                                                                        person.getLastName()));
            }
            if (person.getName() != null) {
                markup.append(String.format("<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>",
                                                                        Main.getInstance().translate("NAME"),
                                                                        person.getName()));
            }
            markup.append(String.format("<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>",
                                                                        Main.getInstance().translate("ADDRESS"),
                                                                        person.getAddress()));
            if (person.getPhone() != null)  markup.append(String.format("<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>",
                                                                        Main.getInstance().translate("PHONE"),
                                                                        person.getPhone()));
            if (person.getMobile() != null)   markup.append(String.format("<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>",
                                                                        Main.getInstance().translate("MOBILE"),
                                                                        person.getMobile()));
            if (person.getFax() != null)   markup.append(String.format("<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>",
                                                                        Main.getInstance().translate("FAX"),
                                                                        person.getFax()));
            // The email is wrapped in a mailto link, which the hyperlink listener hands to the
            // desktop mail handler.
            if (person.getEmail() != null) markup.append(String.format("<tr><td class=\"label\">%1$s:</td><td><a href=\"mailto:%2$s\">%2$s</a></td></tr>",
                                                                        Main.getInstance().translate("EMAIL"),
                                                                        person.getEmail()));
            if (person.getWww() != null)  {
                String url;
                
                url = person.getWww().startsWith("http://") || person.getWww().startsWith("https://") ? person.getWww() : "http://" + person.getWww();
                markup.append(String.format("<tr><td class=\"label\">%1$s:</td><td><a href=\"%2$s\">%3$s</a></td></tr>",
                                                                        Main.getInstance().translate("WWW"),
                                                                        url,
                                                                        person.getWww()));
            }
            if (person.getPesel() != null)  {
                markup.append(String.format("<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>",
                                                                    Main.getInstance().translate("PESEL"),
                                                                    person.getPesel()));
            }
            if (person.getNip() != null)    {
                markup.append(String.format("<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>", 
                                                                    Main.getInstance().translate("NIP"),
                                                                    person.getNip()));
            }
            if (person.getRegon() != null)  {
                markup.append(String.format("<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>",
                                                                    Main.getInstance().translate("REGON"),
                                                                    person.getRegon()));
            }
            if (person.getKrs() != null)    {
                markup.append(String.format("<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>",
                                                                    Main.getInstance().translate("KRS"),
                                                                    person.getKrs())); 
            }
            // The correspondence address is also skipped when empty, whereas the other rows check
            // only for null.
            String cAddress = person.getCaddress();
            if (cAddress != null && !cAddress.isEmpty())  {
                markup.append(String.format("<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>", 
                                                                        Main.getInstance().translate("CORRESPONDENCE_ADDRESS"),
                                                                        cAddress));
            }
            markup.append("</table>");
            markup.append("</body></html>");
            // Replaces the whole document; moving the caret to 0 scrolls the pane back to the top.
            dataPane.setText(markup.toString());
            dataPane.setCaretPosition(0);
        } else {
            // Empties the pane when no opponent is selected.
            dataPane.setText(null);
            dataPane.setCaretPosition(0);
        }
    }
        
    public OpponentPanel(CaseFrame owner){
        super();

        // Stored before initComponents so the actions, which open dialogs on caseFrame's owner,
        // have it when they run.
        this.caseFrame = owner;
        
        initComponents();
        // Registered after initComponents, so the panel receives its own SELECTED_OPPONENT and
        // SELECTED_PLENIPOTENTIARY events and reacts to later selections.
        addPropertyChangeListener(this);
        
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Acts only on events the panel fires on itself. Events from the selected opponent or
        // plenipotentiary, which the panel also listens to, are dropped here.
        if (evt.getSource() != selectedOpponent && evt.getSource() == this) {
            if (evt.getPropertyName().equals(SELECTED_OPPONENT)) {
                final Opponent opponent;
                
                // The field is already set to the new opponent, so refreshData shows the new
                // selection or clears the pane.
                refreshData();
                opponent = (Opponent) evt.getNewValue();
                if (opponent != null) {
                    // Selecting an opponent enables add-plenipotentiary, view, edit and remove;
                    // add and select opponent stay enabled regardless.
                    plenipotentiaryAddAction.setEnabled(true);
                    viewAction.setEnabled(true);
                    editAction.setEnabled(true);
                    removeAction.setEnabled(true);
                    
                    // The plenipotentiary table is refilled later on the event thread, after the
                    // current event finishes. Clearing first makes sure no rows of the previous
                    // opponent remain.
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            plenipotentiaryModel.clear();
                            plenipotentiaryModel.addMany(opponent.getPlenipotentiaries());
                        }
                    }
                );
                } else {
                    // With no opponent selected, the actions that need one are disabled and the
                    // plenipotentiary table is emptied later on the event thread.
                    plenipotentiaryAddAction.setEnabled(false);
                    viewAction.setEnabled(false);
                    editAction.setEnabled(false);
                    removeAction.setEnabled(false);
                    
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            plenipotentiaryModel.clear();
                        }
                    }
                );
                }
            } else if (evt.getPropertyName().equals(SELECTED_PLENIPOTENTIARY)) {
                Plenipotentiary p;
                
                // A selected plenipotentiary enables edit, view and delete; the add action depends
                // only on the opponent selection.
                p = (Plenipotentiary) evt.getNewValue();
                if (p != null) {
                    plenipotentiaryEditAction.setEnabled(true);
                    plenipotentiaryViewAction.setEnabled(true);
                    plenipotentiaryDeleteAction.setEnabled(true);
                } else {
                    plenipotentiaryEditAction.setEnabled(false);
                    plenipotentiaryViewAction.setEnabled(false);
                    plenipotentiaryDeleteAction.setEnabled(false);
                }
            }
        }
    }
}
