/*
 * Modal Swing dialog for creating, editing or viewing a phase: two date-time pickers for the start
 * and end, and a description area. The constructor builds the widgets through initComponents and
 * seeds the pickers with now and now plus 30 minutes. setPhase loads an existing phase, and
 * setEditable switches the widgets and title between edit and view. Saving runs on a SwingWorker
 * that inserts or updates the phase and fires the started/done events. The busyUI lock is shared
 * by save and close: while it is set, input is blocked and the dialog refuses to close.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Action;
import eu.valvalin.r2.core.model.ModelAction;
import eu.valvalin.r2.core.model.Phase;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.action.DateTimePicker;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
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
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;

/**
 * Dialog containing phase data edition elements.
 */
public class PhaseDialog extends OperationDialog {
  /**
   * When null, saving builds a detached Phase marked INSERT; otherwise the new phase is created
   * through action.addPhase.
   */
  private Action action = null;
  /**
   * Null means the dialog is creating a phase; after a successful insert it holds the new phase,
   * so a later save would take the update path.
   */
  private Phase phase = null;
  private static Log log = LogFactory.getLog(PhaseDialog.class);
  
  /**
   * Created in initComponents; both actions dereference it, so neither may run before
   * initComponents.
   */
  private BusyPainterUI busyUI = null;
  
  private JTextArea descriptionArea = new JTextArea();
  
  private JPanel buttonPanel = null;
  private JButton saveButton = null;
  private DateTimePicker fromPicker = new DateTimePicker();
  private DateTimePicker toPicker = new DateTimePicker();
  
  /******************
   *                *
   * Actions        *
   *                *
   ******************/
  
  /**
   * Action that saves the phase.
   */
  private class SaveAction extends MnemonicAction {
    
    public SaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
      super(text, icon, desc, keyStroke);
    }
    
    public void actionPerformed(ActionEvent e) {
      // Runs only when editable and no save is already in progress, which keeps repeated clicks
      // from starting parallel workers.
      if (isEditable() && !busyUI.isLocked()) {
        SwingWorker saveWorker = new SwingWorker<Void, Void>() {
          // Runs off the event thread; any exception thrown here is not shown directly but
          // resurfaces, wrapped, from worker.get() in the DONE handler.
          protected Void doInBackground() throws Exception {
            Date from = fromPicker.getDate();
            // Both dates are required; a missing one throws with the key REQUIRED_FIELDS_MSG,
            // which the listener translates for the error dialog.
            if (from == null) throw new ModelException("REQUIRED_FIELDS_MSG");
            Date to = toPicker.getDate();
            if (to == null) throw new ModelException("REQUIRED_FIELDS_MSG");
            
            // Validation comes before any event is fired, so a rejected range produces no started
            // event without a matching done event.
            Phase.validate(from, to);
            
            // The insert or update path is chosen only by whether a phase is already loaded.
            if (phase == null) {
              fireInsertStartedEvent();
              if (action == null) {
                phase = new Phase();
                phase.setModelAction(ModelAction.INSERT);
                phase.setFrom(from);
                phase.setTo(to);
                phase.setDescription(descriptionArea.getText().trim());
              } else {
                phase = action.addPhase(from, to, descriptionArea.getText().trim());
              }
              fireInsertDoneEvent(phase);
            } else {
              fireUpdateStartedEvent();
              phase.update(from, to, descriptionArea.getText().trim());
              fireUpdateDoneEvent(phase);
            }
            
            return null;
          }
        };
        saveWorker.addPropertyChangeListener(new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent evt) {
            // Only the worker's "state" property is handled; progress changes are ignored.
            if (evt.getPropertyName().equals("state")) {
              SwingWorker worker = (SwingWorker) evt.getSource();
              if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                busyUI.setLocked(true);
              } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                try {
                  // get() rethrows a background failure wrapped in another exception. The lock is
                  // released before closing because CloseAction disposes nothing while the lock is
                  // set.
                  worker.get();
                  busyUI.setLocked(false);
                  closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                } catch (Exception ex) {
                  ex.printStackTrace();
                  busyUI.setLocked(false);
                  
                  String msg = null;
                  // The message is picked by cause. An UNKNOWN_MSG ModelException appends its own
                  // cause's message, and any other ModelException is translated by its key. For
                  // example, a missing end date gives the translated REQUIRED_FIELDS_MSG text. Any
                  // other exception gets the translated UNKNOWN_MSG prefix plus its cause's
                  // message.
                  if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
                    ModelException me = (ModelException) ex.getCause();
                    if (me.getMessage().equals("UNKNOWN_MSG")) {
                      msg = Main.getInstance().translate("UNKNOWN_MSG")+":\n"+me.getCause().getMessage();
                    } else {
                      msg = Main.getInstance().translate(me.getMessage());
                    }
                  } else {
                    msg = Main.getInstance().translate("UNKNOWN_MSG")+":\n"+ex.getCause().getMessage();
                  }
                  JOptionPane.showMessageDialog(PhaseDialog.this, 
                      msg, 
                      Main.getInstance().translate("ERROR_TITLE"), 
                      JOptionPane.ERROR_MESSAGE);
                } finally {
                  // The listener is detached after DONE, the worker's final state, so it does not
                  // keep a reference to a finished worker.
                  worker.removePropertyChangeListener(this);
                }
              }
            }
          }
        });
        // The lock is set right away on the event thread, so input is blocked before the worker's
        // STARTED notification arrives.
        busyUI.setLocked(true);
        saveWorker.execute();
      }
    }
  }
  
  /**
   * Close action.
   */
  private class CloseAction extends MnemonicAction {
    
    public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
      super(text, icon, desc, keyStroke);
    }
    
    public void actionPerformed(ActionEvent e) {
      // While a save is running, close requests, including the window's close button, are ignored.
      if (! busyUI.isLocked()) PhaseDialog.this.dispose();
    }
  }
  
  /**
   * Action that saves the phase.
   */
  SaveAction saveAction = new SaveAction(Main.getInstance().translate("SAVE"),
      IconBundle.getSmallIcon(IconType.SAVE),
      Main.getInstance().translate("SAVE_DESC"),
      null);
  /**
   * The close action.
   */
  CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"),
      IconBundle.getSmallIcon(IconType.CLOSE),
      Main.getInstance().translate("CLOSE_DESC"),
      null);

  public void initComponents() {
    // Outer grid: one filling column; rows are the bordered form (filling), a 5-pixel gap, then
    // the button row at preferred height.
    JPanel borderPanel = new JPanel(new TableLayout(new double[][] {
        {TableLayout.FILL},
        {TableLayout.FILL, 5.0, TableLayout.PREFERRED}
    }));
    borderPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    
    // Labels go in column 1 and the pickers in column 3. The description area spans columns 3 to 8
    // of row 5, the only row that grows with the dialog's height.
    JPanel mainPanel = new JPanel(new TableLayout(new double[][] {
        {5.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 3.0, TableLayout.PREFERRED, 3.0, TableLayout.PREFERRED, TableLayout.FILL, 5.0},
        {5.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 5.0, TableLayout.FILL, 5.0}
    }));
    mainPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
    
    // The red asterisk marks the field as required, matching the check in the save worker.
    JLabel fromLabel = new JLabel("<html>"+Main.getInstance().translate("PHASE_FROM")
        +"<em style=\"color: red\">*</em> :</html>");
    // The constraint reads column, row, horizontal alignment, vertical alignment.
    mainPanel.add(fromLabel, "1,1,r,c");
    mainPanel.add(fromPicker, "3,1,f,c");
    
    JLabel toLabel = new JLabel("<html>"+Main.getInstance().translate("PHASE_TO")
        +"<em style=\"color: red\">*</em> :</html>");
    mainPanel.add(toLabel, "1,3,r,c");
    mainPanel.add(toPicker, "3,3,f,c");
    
    JLabel descriptionLabel = new JLabel(Main.getInstance().translate("PHASE_DESCRIPTION")+":");
    mainPanel.add(descriptionLabel, "1,5,r,t");
    // The scroll pane lets long descriptions scroll instead of growing the layout.
    mainPanel.add(new JScrollPane(descriptionArea), "3,5,8,5");
    
    borderPanel.add(mainPanel, "0,0,f,f");
    
    buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
    
    saveButton = new JButton(saveAction);
    buttonPanel.add(saveButton);
    buttonPanel.add(Box.createHorizontalGlue());
    buttonPanel.add(new JButton(closeAction));
    
    borderPanel.add(buttonPanel, "0,2,f,f");
    
    // The layer wraps the whole content panel, so locking blocks input to every field and both
    // buttons and shows the wait cursor.
    busyUI = new BusyPainterUI();
    busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    JXLayer<JComponent> layer = new JXLayer<JComponent>(borderPanel);
    layer.setUI(busyUI);
    
    setLayout(new BorderLayout());
    add(layer, BorderLayout.CENTER);
  }
  
  /**
   * Populates the fields.
   * @param phase the phase for which the fields must be populated.
   */
  public void setPhase(Phase phase) {
    // The phase must not be null, since its start date is read for the title; the title uses the
    // current editable state.
    this.phase = phase;
    
    setTitle(Main.getInstance().translate(isEditable() ? "DIALOG_PHASE_EDIT" : "DIALOG_PHASE_VIEW")
        +": "+Main.getInstance().getTimestampFormat().format(phase.getFrom()));
    
    fromPicker.setDate(phase.getFrom());
    toPicker.setDate(phase.getTo());
    descriptionArea.setText(phase.getDescription());
  }
  
  public void setEditable(boolean editable) {
    super.setEditable(editable);
    
    // An existing phase gets the edit or view title with its formatted start time; otherwise the
    // new-phase title is shown.
    setTitle(phase != null ? 
      Main.getInstance().translate(isEditable() ? "DIALOG_PHASE_EDIT" : "DIALOG_PHASE_VIEW") 
        +": "+Main.getInstance().getTimestampFormat().format(phase.getFrom())  
        : Main.getInstance().translate("DIALOG_PHASE_NEW"));
    fromPicker.setEnabled(editable);
    toPicker.setEnabled(editable);
    descriptionArea.setEditable(editable);
    // saveButton only exists after initComponents, so this method must not be called before
    // construction finishes.
    saveButton.setVisible(editable);
  }

  /**
   * Constructor.
   * @param owner the dialog owner to which the dialog is attached.
   * @param action action to which the phase will be added.
   */
  public PhaseDialog(Window owner, Action action) {
    // The owner must not be null, because its bounds and size are read below for centering.
    super(owner);
    this.action = action;
    
    setModalityType(ModalityType.APPLICATION_MODAL);
    // The window's close button is routed through closeAction by the listener below, so it is
    // refused during a save.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    
    Dimension dim = new Dimension(640, 480);
    // Centers the 640x480 dialog over the owner: an owner at x=100, 1040 wide gives
    // x=100+(1040-640)/2=300.
    setLocation(owner.getBounds().x + (owner.getSize().width - dim.width) / 2, 
        owner.getBounds().y + (owner.getSize().height - dim.height) / 2);
    setSize(dim);
    setIconImage(IconBundle.getSmallIcon(IconType.TEMPLATE).getImage());
    
    initComponents();
    setTitle(Main.getInstance().translate("DIALOG_PHASE_NEW"));
    
    addWindowListener(new WindowAdapter(){
      public void windowOpened(WindowEvent e) {}

      public void windowClosing(WindowEvent e) {
        closeAction.actionPerformed(new ActionEvent(PhaseDialog.this, ActionEvent.ACTION_PERFORMED, null));
      }
    });
    
    // The default range runs from now to 30 minutes later; setPhase overwrites it when an existing
    // phase is shown.
    Date d = new Date();
    fromPicker.setDate(d);
    Calendar cal = Calendar.getInstance();
    cal.setTime(d);
    cal.add(Calendar.MINUTE, 30);
    toPicker.setDate(cal.getTime());
  }
}
