/*
 * Shows a case's stages as one StagePanel tab each, with a CardLayout that switches between a "no
 * stages" label and the tabbed pane, and add/delete buttons driven by two actions. Adding goes
 * through AddStageDialog, whose completed INSERT event appends a tab. Deleting asks for
 * confirmation, then a SwingWorker removes the stage from the case and drops its tab, with the
 * owner's window locked meanwhile. Selecting a tab whose stage has neither actions nor numbers
 * starts a background load of both. Child panels report DIRTY and NAME changes, which become this
 * panel's DIRTY property and the tab titles.
 */
package eu.valvalin.r2.core.view.caze;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Action;
import eu.valvalin.r2.core.model.Stage;
import eu.valvalin.r2.core.operation.OperationEvent;
import eu.valvalin.r2.core.operation.OperationListener;
import eu.valvalin.r2.core.operation.OperationState;
import eu.valvalin.r2.core.operation.OperationType;
import eu.valvalin.r2.core.view.AddStageDialog;
import eu.valvalin.r2.core.view.CaseFrame;
import eu.valvalin.r2.core.view.MnemonicAction;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class StagesPanel extends JPanel implements PropertyChangeListener {
    
    /**
     * Property name fired by setDirty; listeners receive the old and new flag.
     */
    public static final String DIRTY = "DIRTY";
    
    /**
     * Card names for mainPanel's CardLayout: the empty-stages label and the tabbed pane.
     */
    private static final String EMPTY_PANEL = "EMPTY_PANEL";
    private static final String TABBED_PANE = "TABBED_PANE";     
    private CaseFrame owner = null;    
    private boolean editable = true;
    private boolean dirty = false;
    private JTabbedPane tabbedPane = null;
    /**
     * Kept in a field so setStages can detach it while adding many tabs and reattach it
     * afterwards.
     */
    private ContainerListener tabbedPaneContainerListener = null;
    /**
     * initComponents creates this listener but does not register it; only setStages adds it, and
     * only when given a non-empty list.
     */
    private ChangeListener tabbedPaneChangeListener = null;
    private JPanel mainPanel = null;
    private CardLayout cardLayout = null;
    private JButton addButton = null;
    private JButton deleteButton = null;
    
    /**
     * Opens AddStageDialog for the owner's case and turns a successful insert into a new tab.
     */
    private class AddAction extends MnemonicAction {

        public AddAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            AddStageDialog asd = new AddStageDialog(owner.getOwner(), owner.getCase());
            asd.addOperationListener(new OperationListener() {
                
                @Override
                public void operationExecuted(OperationEvent evt) {
                    // Only a finished INSERT yields a tab; other types or states are ignored, and
                    // the result must be a Stage.
                    if (evt.getType().equals(OperationType.INSERT) && evt.getState().equals(OperationState.DONE)) {
                        Stage s = (Stage) evt.getResult();                        
                        StagePanel sp = new StagePanel(owner, s);
                        // The new panel reports DIRTY and NAME changes back to this panel's
                        // propertyChange.
                        sp.addPropertyChangeListener(StagesPanel.this);
                        tabbedPane.addTab(s.getName(), sp);
                        // addTab has already fired componentAdded, which enabled delete and showed
                        // the tabbed card; this selects the new last tab.
                        tabbedPane.setSelectedIndex(tabbedPane.getComponentCount()-1);
                    }
                }
            });
            // The listener is registered before showing the dialog so the insert result reaches
            // it.
            asd.setVisible(true);                     
        }
        
    }
    
    private class DeleteAction extends MnemonicAction {

        public DeleteAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            String yes = Main.getInstance().translate("YES");
            String no = Main.getInstance().translate("NO");
            // YES_OPTION is 0, the index of the first option, "yes". Any other return, including
            // -1 when the dialog is closed, cancels the delete. "No" is the default button.
            if ( JOptionPane.showOptionDialog(owner.getOwner(),
                            Main.getInstance().translate("STAGE_DELETE_QUESTION"),
                            Main.getInstance().translate("QUESTION_TITLE"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE, null, new Object[] {yes, no}, no) != JOptionPane.YES_OPTION) {
                return;
            }                      
            SwingWorker<StagePanel, Void> deleteWorker = new SwingWorker<StagePanel, Void>() {
                
                // Captured when the worker is built on the event thread, so switching tabs while
                // it runs does not change which stage is deleted.
                private final StagePanel selected = ((StagePanel) tabbedPane.getSelectedComponent());
                
                @Override
                protected StagePanel doInBackground() throws Exception {                    
                    // Detached first so the removed panel no longer forwards DIRTY or NAME events.
                    selected.removePropertyChangeListener(StagesPanel.this);
                    owner.getCase().removeStage(selected.getStage());                        
                    return selected;
                }
                
                @Override
                protected void done() {
                    try {
                        // get() returns the captured panel; removing the last tab fires
                        // componentRemoved, which shows the empty card and disables delete.
                        tabbedPane.remove(get());
                    } catch (InterruptedException | ExecutionException ex) {
                    }
                }
            };
            // Locks the owner's window while the worker runs and unlocks it on DONE, then reports
            // any failure from the background step.
            deleteWorker.addPropertyChangeListener(new PropertyChangeListener() {
                
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    SwingWorker w = (SwingWorker) evt.getSource();
                    if (evt.getPropertyName().equals("state")) {
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            owner.getOwner().setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            owner.getOwner().setLocked(false);
                            try {
                                // get() rethrows a failure of doInBackground wrapped in
                                // ExecutionException, which is shown to the user.
                                w.get();                                
                            } catch (InterruptedException ex) { 
                            } catch (ExecutionException ex) {                                  
                                Main.getInstance().showException(owner, ex);
                            } finally {
                                // Removed in finally so this listener is detached whether or not
                                // the worker failed.
                                w.removePropertyChangeListener(this);                                    
                            }
                        }
                    }
                }
            });
            deleteWorker.execute(); 
        }
        
    }

    
    /**
     * Field initialisers run before the constructor body, so both actions exist when
     * initComponents binds them to the buttons.
     */
    public AddAction addAction = new AddAction(
            Main.getInstance().translate("ADD"),
            IconBundle.getSmallIcon(IconType.ADD), 
            Main.getInstance().translate("STAGE_ADD_DESC"), null);
    
    public DeleteAction deleteAction = new DeleteAction(
            Main.getInstance().translate("DELETE"),
            IconBundle.getSmallIcon(IconType.DEL),
            Main.getInstance().translate("STAGE_DELETE_DESC"), null);

    /**
     * Applies the flag to every current tab and hides both buttons when false; tabs added later by
     * setStages take it from isEditable. Needs initComponents to have run.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        for (int i = 0; i < tabbedPane.getComponentCount(); i++) {
            StagePanel sp = (StagePanel) tabbedPane.getComponentAt(i);
            sp.setEditable(editable);
        }
        addButton.setVisible(editable);
        deleteButton.setVisible(editable);
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Clearing propagates false to every child panel, while setting true leaves children
     * untouched. DIRTY is fired only when the value actually changes.
     */
    public void setDirty(boolean dirty) {
        boolean old = this.dirty;
        this.dirty = dirty;
        firePropertyChange(DIRTY, old, dirty);
        // The null check covers calls made before initComponents has created the tabbed pane.
        if (!dirty && tabbedPane != null) {
            for (int i = 0; i < tabbedPane.getComponentCount(); i++) {
                StagePanel sp = (StagePanel) tabbedPane.getComponentAt(i);
                sp.setDirty(dirty);
            }
        }
    }

    public boolean isDirty() {
        return dirty;
    }
    
    /**
     * A null or empty list does nothing and leaves the current card. Otherwise every stage gets a
     * tab; with three stages, tabs 0 to 2 are added and index 2 is selected.
     */
    public void setStages(List<Stage> stages) {        
        if (stages != null && stages.size() > 0) {
            // Detached so componentAdded does not run once per tab; delete and the tabbed card are
            // set once after the loop instead.
            tabbedPane.removeContainerListener(tabbedPaneContainerListener);
            for (Stage s : stages) {
                StagePanel sp = new StagePanel(owner, s);
                sp.addPropertyChangeListener(this);
                sp.setEditable(isEditable());
                tabbedPane.addTab(s.getName(), sp);                
            }
            // Selection happens before the change listener is attached, so selecting this tab does
            // not start its lazy load.
            tabbedPane.setSelectedIndex(tabbedPane.getTabCount()-1);
            tabbedPane.addContainerListener(tabbedPaneContainerListener);
            tabbedPane.addChangeListener(tabbedPaneChangeListener);
            if (tabbedPane.getComponentCount() > 0) {
                deleteAction.setEnabled(true);
            }
            cardLayout.show(mainPanel, TABBED_PANE);
        }
    }
    
    public void initComponents() {        
        setLayout(new BorderLayout());
        
        cardLayout = new CardLayout();
        mainPanel = new JPanel(cardLayout);
        
        // Wrapping the text in HTML lets the label break long text across lines.
        JLabel emptyLabel = new JLabel(String.format("<html>%1$s</html>", Main.getInstance().translate("NO_STAGES")));
        emptyLabel.setHorizontalAlignment(SwingConstants.CENTER);
        mainPanel.add(emptyLabel, EMPTY_PANEL);
        
        tabbedPane = new JTabbedPane();
        tabbedPaneContainerListener = new ContainerListener() {
            
            @Override
            public void componentAdded(ContainerEvent e) {
                if (tabbedPane.getComponentCount() > 0) {
                    deleteAction.setEnabled(true);
                    cardLayout.show(mainPanel, TABBED_PANE);
                }                
            }
            
            @Override
            public void componentRemoved(ContainerEvent e) {
                // Only removal of the last tab switches back to the empty card and disables
                // delete.
                if (tabbedPane.getComponentCount() == 0) {
                    deleteAction.setEnabled(false);
                    cardLayout.show(mainPanel, EMPTY_PANEL);
                }
            }
        };
        tabbedPane.addContainerListener(tabbedPaneContainerListener);
        tabbedPaneChangeListener = new ChangeListener() {
            
            @Override
            public void stateChanged(ChangeEvent e) {
                // The index is -1 when no tab is selected, for example after the last tab is
                // removed.
                int i = tabbedPane.getSelectedIndex();                
                if (i < 0) {
                    return;
                }
                final StagePanel sp = (StagePanel) tabbedPane.getComponentAt(i);
                final Stage stage = sp.getStage();
                // A stage counts as loaded once either list is non-null, so the fetch runs only
                // while both are still null.
                if (stage.getNumbers() != null || stage.getActions() != null) {
                    return;
                }
                SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        // Both queries use the stage id; each result is stored on the Stage model
                        // and on its panel.
                        List<Action> actions = Action.selectByStageId(stage.getId());
                        List<eu.valvalin.r2.core.model.Number> numbers = eu.valvalin.r2.core.model.Number.selectByStageId(stage.getId());
                        stage.setActions(actions);
                        sp.setActions(actions);
                        stage.setNumbers(numbers);
                        sp.setNumbers(numbers);
                        return null;
                    }                    
                };
                // Same lock, report and detach pattern as in DeleteAction, but it locks the
                // application's main frame.
                worker.addPropertyChangeListener(new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (evt.getPropertyName().equals("state")) {
                            if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                                Main.getInstance().getMainFrame().setLocked(true);
                            } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                                Main.getInstance().getMainFrame().setLocked(false);
                                try {
                                    worker.get();                                    
                                } catch (InterruptedException ex) { 
                                } catch (ExecutionException ex) {                                  
                                    Main.getInstance().showException(Main.getInstance().getMainFrame(), ex);
                                } finally {
                                    worker.removePropertyChangeListener(this);                                    
                                }
                            }
                        }
                    }
                });
                worker.execute();
            }
        };
        mainPanel.add(tabbedPane, TABBED_PANE);
        // The empty card shows first; setStages or componentAdded switch to the tabs.
        cardLayout.show(mainPanel, EMPTY_PANEL);
        
        add(mainPanel, BorderLayout.CENTER);
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        
        addButton = new JButton(addAction);
        addButton.setBorder(Main.BUTTON_BORDER);
        buttonPanel.add(addButton);
                
        deleteAction.setEnabled(false); // na pocz¹tku nie ma stage'a do usuniêcia        
        
        deleteButton = new JButton(deleteAction);
        deleteButton.setBorder(Main.BUTTON_BORDER);
        buttonPanel.add(deleteButton);

        add(buttonPanel, BorderLayout.PAGE_END);
    }
    
    /**
     * initComponents runs here, so the components exist before any setter is called.
     */
    public StagesPanel(CaseFrame owner) {
        this.owner = owner;      
        initComponents();
    }

    /**
     * Handles only events whose source is a StagePanel.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() instanceof StagePanel) {
            StagePanel sp = (StagePanel) evt.getSource();
            if (evt.getPropertyName().equals("DIRTY")) {
                boolean d = (Boolean) evt.getNewValue();
                // Only true is forwarded, so one child turning clean cannot clear this panel's
                // flag; clearing happens through setDirty(false).
                if (d) {
                    setDirty(d);
                }
            } else if (evt.getPropertyName().equals("NAME")) {
                // The title is updated at the tab that holds the renamed panel.
                int index = tabbedPane.indexOfComponent(sp);
                tabbedPane.setTitleAt(index, (String) evt.getNewValue());
            }
        }
    }
    
}
