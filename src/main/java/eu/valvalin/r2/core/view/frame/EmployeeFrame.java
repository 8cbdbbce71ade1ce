/*
 * Shows employees in a filterable, sortable table inside an internal frame, with buttons to add,
 * edit or view, delete and close. The constructor builds the layout through initComponents, then
 * removes buttons the session employee lacks privileges for; opening the frame runs a search. Find
 * and delete call the model on SwingWorkers: the owner MainFrame is locked when a worker starts
 * and unlocked when it finishes, and only then is the shared table model updated. Add and edit
 * open an EmployeeDialog on the owner, and a new row is added only when the dialog reports a
 * finished insert.
 */
package eu.valvalin.r2.core.view.frame;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Privilege;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.operation.OperationEvent;
import eu.valvalin.r2.core.operation.OperationListener;
import eu.valvalin.r2.core.operation.OperationState;
import eu.valvalin.r2.core.operation.OperationType;
import eu.valvalin.r2.core.view.EmployeeDialog;
import eu.valvalin.r2.core.view.MainFrame;
import eu.valvalin.r2.core.view.MnemonicAction;
import eu.valvalin.r2.core.view.ModelTableModel;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.SortOrder;

/**
 * The inner action classes share this frame's tableModel, table and owner fields, so tableModel
 * and table must be built by initComponents before any action runs.
 */
public class EmployeeFrame extends JInternalFrame {
    /**
     * Opens an EmployeeDialog with no employee passed and appends whatever employee the dialog
     * reports back from a successful insert.
     */
    class AddAction extends MnemonicAction {
        public AddAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                EmployeeDialog employeeDialog = new EmployeeDialog(owner, null);
                employeeDialog.addOperationListener(new OperationListener() {
                    @Override
                    public void operationExecuted(OperationEvent evt) {
                        // Only an INSERT in DONE state adds a row, so other operation types or
                        // states reported by the dialog leave the table unchanged.
                        if(evt.getType().equals(OperationType.INSERT) && evt.getState().equals(OperationState.DONE)) {
                            Employee employee = (Employee) evt.getResult();
                            tableModel.addRow(employee);
                        }
                    }                    
                });
                employeeDialog.setVisible(true);
            }catch(ModelException ex) {
                String msg = null;
                // A message of "UNKNOWN_MSG" gets the cause's message appended after a newline;
                // any other message is used as a translation key on its own.
                if(ex.getMessage().equals("UNKNOWN_MSG"))
                    msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getCause().getMessage();
                else
                    msg = Main.getInstance().translate(ex.getMessage());
                
                JOptionPane.showMessageDialog(owner,msg,Main.getInstance().translate("ERROR_TITLE"),JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Opens the selected employee in an EmployeeDialog, read-only when the session employee lacks
     * EMPLOYEE_MANAGE, which matches the View label the constructor gives the button.
     */
    class EditAction extends MnemonicAction {
        public EditAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // The table is sortable, so the selected view row must be mapped to the model
                // index; after sorting by last name, view row 0 may be model row 3.
                Employee employee = tableModel.getModel(table.convertRowIndexToModel(table.getSelectedRow()));
                EmployeeDialog employeeDialog = new EmployeeDialog(owner, employee);
                if(!Main.getInstance().getSession().getEmployee().hasPrivilege(Privilege.EMPLOYEE_MANAGE)) employeeDialog.setEditable(false);
                employeeDialog.setVisible(true);
            }catch(ModelException ex) {
                String msg = null;
                if(ex.getMessage().equals("UNKNOWN_MSG"))
                    msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getCause().getMessage();
                else
                    msg = Main.getInstance().translate(ex.getMessage());
                
                JOptionPane.showMessageDialog(owner,msg,Main.getInstance().translate("ERROR_TITLE"),JOptionPane.ERROR_MESSAGE);
            }     
        }
    }

    /**
     * Asks for confirmation, then deletes the selected employee in the background and removes its
     * row only if the delete succeeds.
     */
    class DeleteAction extends MnemonicAction {
        public DeleteAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String yes = Main.getInstance().translate("YES");
            String no = Main.getInstance().translate("NO");
            
            // The options array makes index 0 the translated Yes and index 1 the translated No,
            // with No preselected; the returned index is compared against the JOptionPane
            // constants.
            int result = JOptionPane.showOptionDialog(EmployeeFrame.this, Main.getInstance().translate("DELETE_QUESTION"),Main.getInstance().translate("QUESTION_TITLE"),JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[]{yes,no}, no);
       
            // Yes returns 0, which equals YES_OPTION; No returns 1 and closing the dialog returns
            // CLOSED_OPTION (-1), and both abort.
            if(result != JOptionPane.YES_OPTION) return;
            
            // The employee is captured before the worker starts, so the row removed later is the
            // one deleted even if the selection changes meanwhile.
            final Employee employee = tableModel.getModel(table.convertRowIndexToModel(table.getSelectedRow()));
            SwingWorker<Void, Void> worker = new SwingWorker<Void,Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    // The delete receives the "auth.type" setting, falling back to "db" when it is
                    // not configured.
                    employee.delete(Main.getInstance().getSetting("auth.type", "db"));
                    return null;
                }
                
            };
            
            // Runs on the event dispatch thread as the worker changes state: STARTED locks the
            // owner, and DONE unlocks it, then checks the outcome and updates the table.
            worker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    SwingWorker worker = (SwingWorker) evt.getSource();
                    if(evt.getPropertyName().equals("state")) {
                        if(evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            owner.setLocked(true);
                        }else if(evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            owner.setLocked(false);
                            try {
                                // get() returns immediately once DONE and rethrows any exception
                                // from doInBackground wrapped in an ExecutionException, whose
                                // cause is examined below.
                                worker.get();
                                tableModel.removeRow(employee);
                            }catch(Exception ex) {
                                String message = null;
                                
                                // A wrapped ModelException is translated like in the add and edit
                                // actions, except no newline separates the prefix from the cause's
                                // message; any other failure shows the generic text followed by
                                // the exception's message.
                                if(ex.getCause() != null && ex.getCause() instanceof ModelException) {
                                    ModelException me = (ModelException) ex.getCause();
                                    if(me.getMessage().equals("UNKNOWN_MSG")) message = Main.getInstance().translate("UNKNOWN_MSG") + me.getCause().getMessage();
                                    else message = Main.getInstance().translate(me.getMessage());
                                }else message = Main.getInstance().translate("UNKNOWN_MSG") + ex.getMessage();
                                
                                JOptionPane.showMessageDialog(EmployeeFrame.this,message,Main.getInstance().translate("ERROR_TITLE"),JOptionPane.ERROR_MESSAGE);
                            }finally {
                                // Removing the listener in finally detaches it after the single
                                // DONE event, whether or not the delete succeeded.
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                    
                }
                
            });
            
            worker.execute();
        }
    }

    /**
     * Searches employees using the filter panel's text, criterion and blocked checkbox, then
     * replaces the table contents with the result.
     */
    class FindAction extends MnemonicAction {
        public FindAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SwingWorker<List<Employee>, Void> worker = new SwingWorker<List<Employee>,Void>() {

                @Override
                protected List<Employee> doInBackground() throws Exception {
                    // The text is trimmed, and the criterion is the combo's raw value ("name",
                    // "login", "title" or "position"), not the translated label the user sees.
                    List<Employee> result = Employee.selectByFilter(whatField.getText().trim(), byCombo.getSelectedItem().toString(), blockedCheck.isSelected());
                    return result;
                }
                
            };
            
            worker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    SwingWorker worker = (SwingWorker) evt.getSource();
                    if(evt.getPropertyName().equals("state")) {
                        if(evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            owner.setLocked(true);
                        }else if(evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            try {
                                List<Employee> result = (List<Employee>)worker.get();
                                // The table is cleared only after a result arrives, so a failed
                                // search leaves the previous rows in place; a null result leaves
                                // the table empty.
                                tableModel.removeAll();
                                if(result != null) {
                                    for(Employee e : result) {
                                        tableModel.addRow(e);
                                    }
                                }
                                // Unlocking happens after the rows are added, and the catch branch
                                // unlocks too, so the owner is released on both paths.
                                owner.setLocked(false);
                            }catch(Exception ex) {
                                owner.setLocked(false);
                                String message = null;
                                
                                if(ex.getCause() != null && ex.getCause() instanceof ModelException) {
                                    ModelException me = (ModelException) ex.getCause();
                                    if(me.getMessage().equals("UNKNOWN_MSG")) message = Main.getInstance().translate("UNKNOWN_MSG") + me.getCause().getMessage();
                                    else message = Main.getInstance().translate(me.getMessage());
                                }else message = Main.getInstance().translate("UNKNOWN_MSG") + ex.getMessage();
                                
                                JOptionPane.showMessageDialog(EmployeeFrame.this,message,Main.getInstance().translate("ERROR_TITLE"),JOptionPane.ERROR_MESSAGE);
                            }finally {
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                    
                }
                
            });
            
            worker.execute();
            
        }
    }

    /**
     * Disposes this frame; the closing listener in the constructor also routes the window's close
     * button here.
     */
    class CloseAction extends MnemonicAction {
        public CloseAction(String text, ImageIcon icon, String desc,
                KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            EmployeeFrame.this.dispose();
        }
    }
    
    public static final String DELETE_WORKER = "DELETE_WORKER";
    
    /**
     * Taken from the look and feel's disabled label colour, the same colour the table renderer
     * gives blocked employees by disabling their labels, so the legend swatch matches those rows.
     */
    public static final Color PERSONAL_COLOR = UIManager.getColor("Label.disabledForeground");
    
    /**
     * Actions are created during field initialisation, before the constructor body runs, so
     * initComponents can attach them to buttons.
     */
    private AddAction addAction = new AddAction(Main.getInstance().translate("ADD"),
            IconBundle.getSmallIcon(IconType.ADD), Main.getInstance().translate("EMPLOYEE_ADD_DESC"), null);
    private EditAction editAction = new EditAction(Main.getInstance().translate("EDIT"),
            IconBundle.getSmallIcon(IconType.EDIT), Main.getInstance()
                    .translate("EMPLOYEE_EDIT_DESC"), null);
    private DeleteAction deleteAction = new DeleteAction(Main.getInstance().translate("DELETE"),
            IconBundle.getSmallIcon(IconType.DEL), Main.getInstance()
                    .translate("EMPLOYEE_DELETE_DESC"), null);
    /**
     * Find has empty text, so its button shows only the icon, with the translated description
     * available as its description.
     */
    private FindAction findAction = new FindAction("", IconBundle
            .getSmallIcon(IconType.FIND), Main.getInstance().translate(
            "FIND_DESC"), null);
    private CloseAction closeAction = new CloseAction(Main
            .getInstance().translate("CLOSE"), IconBundle
            .getSmallIcon(IconType.CLOSE), Main.getInstance().translate("CLOSE_DESC"),
            null);
    
    List<Employee> employees = null;
    
    private Log log = LogFactory.getLog(EmployeeFrame.class);
    
    /**
     * Parent of the dialogs and message boxes, and the frame locked while a background worker
     * runs.
     */
    MainFrame owner = null;
        
    private JTextField whatField = null;

    private JComboBox byCombo = null;
    
    private JCheckBox blockedCheck = null;
    
    /**
     * Filled by each search and changed by add and delete; the renderer and selection listener
     * read employees from it by model index.
     */
    private ModelTableModel<Employee> tableModel = null;
    private JXTable table = null;
    private JLabel totalLabel = new JLabel();
    
    private JButton addButton = null;
    private JButton editButton = null;
    private JButton deleteButton = null;
    private JButton passwordButton = null;
    private JPanel buttonPanel = null;
    
    /**
     * Places three stacked panels in a TableLayout with 5-pixel margins: filter bar at "1,1",
     * table at "1,3" taking the remaining height, and buttons at "1,5".
     */
    public void initComponents() {
        setLayout(new TableLayout(new double[][]{{5,TableLayout.FILL,5},{5,TableLayout.PREFERRED,5,TableLayout.FILL,5,TableLayout.PREFERRED,5}}));
        
        // Filter columns: label at 1, a 200-pixel search field at 3, "by" label at 5, criterion
        // combo at 7, blocked checkbox at 9, and a stretching column 10 holding the find button
        // right-aligned.
        JPanel filterPanel = new JPanel(new TableLayout(new double[][]{{5,TableLayout.PREFERRED,5,200,10,TableLayout.PREFERRED,5,TableLayout.PREFERRED,10,TableLayout.PREFERRED,TableLayout.FILL,5},{5,TableLayout.PREFERRED,5}}));
        filterPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
        
        JLabel whatLabel = new JLabel(Main.getInstance().translate("FIND") + ":");
        filterPanel.add(whatLabel,"1,1,l,c");
        whatField = new JTextField();
        // Pressing Enter in the search field runs the same search as the find button.
        whatField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                    findAction.actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,null));
                }
            }
        });
        filterPanel.add(whatField,"3,1,f,c");
        
        JLabel byLabel = new JLabel(Main.getInstance().translate("BY") + ":");
        filterPanel.add(byLabel,"5,1,l,c");
        
        // The items are raw criterion keys passed unchanged to the search; only the renderer below
        // translates them.
        DefaultComboBoxModel model = new DefaultComboBoxModel<>();
        model.addElement("name");
        model.addElement("login");
        model.addElement("title");
        model.addElement("position");
        
        byCombo = new JComboBox<>(model);
        byCombo.setRenderer(new BasicComboBoxRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list,
                    Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                JLabel result = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                String v = (String) value;
                // Each key is shown through a translation key built from it, e.g. "login" becomes
                // "EMPLOYEE_LOGIN".
                result.setText(Main.getInstance().translate("EMPLOYEE_" + v.toUpperCase()));
                return result;
            }
            
        });
        filterPanel.add(byCombo,"7,1,l,c");
        
        blockedCheck = new JCheckBox(Main.getInstance().translate("EMPLOYEE_BLOCKED_LABEL"));
        filterPanel.add(blockedCheck,"9,1,l,c");
        
        filterPanel.add(new JButton(findAction),"10,1,r,c");
        
        add(filterPanel,"1,1,f,f");
        
        JPanel tablePanel = new JPanel(new TableLayout(new double[][]{{5,TableLayout.FILL,5},{5,TableLayout.FILL,5,TableLayout.PREFERRED,5}}));
        tablePanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
        
        // Two parallel rows describe the four columns in the same order: keys in the first row and
        // translated column headers in the second.
        tableModel = new ModelTableModel<>(new Object[][]{
                {"lastName", "firstName", "login", "role"},
                {Main.getInstance().translate("LAST_NAME"), Main.getInstance().translate("FIRST_NAME"), Main.getInstance().translate("EMPLOYEE_LOGIN"), Main.getInstance().translate("EMPLOYEE_ROLE")}
                });
        
        table = new JXTable(tableModel);
        table.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
        table.setEditable(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setColumnControlVisible(true);
        table.setHighlighters(new Highlighter[]{HighlighterFactory.createSimpleStriping()});
        // Renders blocked employees with a disabled label, which draws them in the disabled
        // foreground shown in the legend.
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected, boolean hasFocus,
                    int row, int column) {
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                Employee employee = tableModel.getModel(table.convertRowIndexToModel(row));
                // Rows with no employee behind them keep the default rendering.
                if(employee == null) return label;
                // Both branches set the enabled flag because the same renderer label is reused for
                // every cell, so a blocked row would otherwise leave later rows disabled.
                if(employee.isBlocked()) {
                    label.setEnabled(false);
                }
                else label.setEnabled(true);
                return label;
            }            
        });
        // Edit is enabled only with exactly one row selected; delete is additionally disabled when
        // that row equals the session's own employee, so users cannot delete themselves.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events while the selection is still changing (for example during a
                // drag) are ignored; only the final selection updates the actions.
                if(!e.getValueIsAdjusting()) {
                    if(table.getSelectedRowCount() == 1) {
                        Employee emp = tableModel.getModel(table.convertRowIndexToModel(table.getSelectedRow()));
                        editAction.setEnabled(true);
                        deleteAction.setEnabled(!emp.equals(Main.getInstance().getSession().getEmployee()));
                    }else {
                        editAction.setEnabled(false);
                        deleteAction.setEnabled(false);
                    }
                }
            }
        });
        // JTable binds Enter to "selectNextRowCell"; replacing that action makes Enter open the
        // selected employee instead of moving to the next row.
        table.getActionMap().put("selectNextRowCell", editAction);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click opens the single selected employee the same way as the edit
                // button.
                if(e.getClickCount() == 2 && !e.isConsumed() && table.getSelectedRowCount() == 1) {
                    editAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                }
            }
            
        });
        
        // The table starts sorted ascending on column 0, the last name.
        table.setSortOrder(0,SortOrder.ASCENDING);
        
        tablePanel.add(new JScrollPane(table),"1,1,f,f");
        
        
        JPanel legendPanel = new JPanel();
        legendPanel.setLayout(new BoxLayout(legendPanel,BoxLayout.X_AXIS));
        // Builds a 14×14 legend swatch in the blocked-row colour; the border is drawn at 13
        // because drawRect covers width plus one pixel.
        BufferedImage blockedImage = new BufferedImage(14,14,BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D blockedImageGraphics =  blockedImage.createGraphics();
        blockedImageGraphics.setColor(PERSONAL_COLOR);
        blockedImageGraphics.fillRect(0, 0, 14, 14);
        blockedImageGraphics.setColor(UIManager.getColor("TaskPane.borderColor"));
        blockedImageGraphics.drawRect(0, 0, 13, 13);
        JLabel blockedLabel = new JLabel(Main.getInstance().translate("EMPLOYEE_BLOCKED"),new ImageIcon(blockedImage),JLabel.LEFT);
        legendPanel.add(blockedLabel);
        legendPanel.add(Box.createHorizontalGlue());
        // The horizontal glue pushes totalLabel to the right edge of the legend.
        legendPanel.add(totalLabel);
        
        tablePanel.add(legendPanel,"1,3,f,f");
        
        add(tablePanel,"1,3,f,f");
        
        // Child order here is relied on by the constructor: 0 add, 1 strut, 2 edit, 3 strut, 4
        // delete, 5 strut, 6 glue, 7 close.
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.X_AXIS));
        
        addButton = new JButton(addAction);
        buttonPanel.add(addButton);
        buttonPanel.add(Box.createHorizontalStrut(5));
        // Edit and delete start disabled and are enabled only by the selection listener once one
        // row is selected.
        editAction.setEnabled(false);
        editButton = new JButton(editAction);
        buttonPanel.add(editButton);
        buttonPanel.add(Box.createHorizontalStrut(5));
        deleteAction.setEnabled(false);
        deleteButton = new JButton(deleteAction);
        buttonPanel.add(deleteButton);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(new JButton(closeAction));
        
        add(buttonPanel,"1,5,f,f");
        
    }
    
    /**
     * Returns the same model instance the table displays, so rows changed through it show in this
     * frame.
     */
    public ModelTableModel<Employee> getTableModel() {
        return tableModel;
    }
    
    public EmployeeFrame(MainFrame owner) {
        this.owner = owner;
        // Closing does nothing by default, so the internalFrameClosing listener below decides, and
        // it delegates to CloseAction which disposes the frame.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        setSize(640,480);
        setTitle(Main.getInstance().translate("FRAME_EMPLOYEE_TITLE"));
        setFrameIcon(IconBundle.getSmallIcon(IconType.EMPLOYEE));
        
        // Must run before the privilege checks below, which remove components from the button
        // panel it creates.
        initComponents();
        
        addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameOpened(InternalFrameEvent e) {
                // Each time the frame is opened, a search runs with the filter's initial values to
                // fill the table.
                find();
            }

            @Override
            public void internalFrameClosing(InternalFrameEvent e) {
                closeAction.actionPerformed(new ActionEvent(EmployeeFrame.this, ActionEvent.ACTION_PERFORMED, null));
            }
        });
        
        // Removing index 4 twice takes out the delete button and then the strut that shifts into
        // its place, leaving add, strut, edit, strut, glue, close.
        if(!Main.getInstance().getSession().getEmployee().hasPrivilege(Privilege.EMPLOYEE_DELETE)) {
        	buttonPanel.remove(4);
        	buttonPanel.remove(4);
        }
        
        // This check must come after the delete check: removing index 0 twice drops add and its
        // strut, whereas doing it first would shift delete to index 2 so that remove(4) would hit
        // the glue and close button.
        if(!Main.getInstance().getSession().getEmployee().hasPrivilege(Privilege.EMPLOYEE_MANAGE)) {
        	buttonPanel.remove(0);
        	buttonPanel.remove(0);
        	// Without manage rights the edit button becomes a View button with its own icon,
        	// tooltip and V mnemonic, matching the read-only dialog EditAction opens.
        	editButton.setText(Main.getInstance().translate("VIEW").substring(1));
			editButton.setIcon(IconBundle.getSmallIcon(IconType.VIEW));
			editButton.setToolTipText(Main.getInstance().translate("EMPLOYEE_VIEW_DESC"));
			editButton.setMnemonic(KeyEvent.VK_V);
        }
        
    }
    
    /**
     * Runs the FindAction with the current filter values; the frame-opened listener calls it so
     * the table fills when shown.
     */
    public void find() {
        findAction.actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,null));
    }
}
