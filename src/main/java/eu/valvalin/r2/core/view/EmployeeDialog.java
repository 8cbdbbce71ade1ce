/*
 * Builds a modal Swing form for creating a new employee or editing an existing one, with name,
 * login and role, password and address sections. The constructor calls initComponents to lay out
 * the fields inside a busy-painting JXLayer. It then fills the province, country and role combos
 * from the model and preloads default settings, or the employee's own values when one is passed
 * in. SaveAction copies the field contents into Employee.insert or Employee.update on a
 * SwingWorker and locks the layer until that finishes. On success it closes the dialog through
 * CloseAction; on failure it shows the exception. The employee field decides insert versus update,
 * and the busy lock is the state both actions check.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Country;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Province;
import eu.valvalin.r2.core.model.Role;
import eu.valvalin.r2.core.model.Setting;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.document.LimitedPlainDocument;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;

@SuppressWarnings("serial")
public class EmployeeDialog extends OperationDialog {

    /**
     * Converts the look-and-feel disabled-label colour to a six-digit hex string for HTML markup.
     * getRGB returns ARGB, so an opaque grey 0xFF808080 becomes "ff808080", and substring(2) drops
     * the alpha pair to give "808080".
     */
    public static final String disableForegroundHex = Integer.toHexString(UIManager.getColor("Label.disabledForeground").getRGB()).substring(2);
    
    private Log log = LogFactory.getLog(EmployeeDialog.class);
    
    private JPanel mainPanel = null;
    private BusyPainterUI busyUI = null;
    /**
     * Each text field's LimitedPlainDocument caps how much can be typed, here 30 characters; the
     * third constructor argument is only the preferred width in columns.
     */
    private JTextField firstNameField = new JTextField(new LimitedPlainDocument(30), null, 20);
    private JTextField lastNameField = new JTextField(new LimitedPlainDocument(30), null, 20);
    private JTextField titleField = new JTextField(new LimitedPlainDocument(30), null, 20);
    private JTextField positionField = new JTextField(new LimitedPlainDocument(30), null, 20);
    private JTextField loginField = new JTextField(new LimitedPlainDocument(20), null, 20);
    private DefaultComboBoxModel roleComboModel = new DefaultComboBoxModel();
    private JComboBox roleCombo = new JComboBox(roleComboModel);
    private JPasswordField passwordField = new JPasswordField(new LimitedPlainDocument(20), null, 20);
    private JPasswordField password2Field = new JPasswordField(new LimitedPlainDocument(20), null, 20);
    private JTextField streetField = new JTextField(new LimitedPlainDocument(50), null, 20);
    private JTextField numberField = new JTextField(new LimitedPlainDocument(10), null, 5);
    private JTextField aptField = new JTextField(new LimitedPlainDocument(10), null, 5);
    private JTextField zipField = new JTextField(new LimitedPlainDocument(20), null, 5);
    private JTextField cityField = new JTextField(new LimitedPlainDocument(50), null, 20);
    private DefaultComboBoxModel provinceComboModel = new DefaultComboBoxModel();
    private JComboBox provinceCombo = new JComboBox(provinceComboModel);
    private DefaultComboBoxModel countryComboModel = new DefaultComboBoxModel();
    private JComboBox countryCombo = new JComboBox(countryComboModel);
    private JTextField phoneField = new JTextField(new LimitedPlainDocument(50), null, 20);
    private JTextField mobileField = new JTextField(new LimitedPlainDocument(20), null, 20);
    private JTextField emailField = new JTextField(new LimitedPlainDocument(255), null, 50);
    private JCheckBox blockedCheck = new JCheckBox(Main.getInstance().translate("EMPLOYEE_BLOCKED"));
    private JButton saveButton = null;
    
    private TableLayout secondPanelLayout = null;
    
    private JLabel passwordLabel = null;
    private JLabel password2Label = null;
    
    /**
     * The employee being edited, or null for a new one. A successful insert assigns the created
     * employee here, so any later save in the same dialog runs update instead of a second insert.
     */
    private Employee employee = null;
    
    class SaveAction extends MnemonicAction {
        
        public SaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            
            // Ignores the trigger in view mode or while a save is already running. This matters
            // because Enter is bound to this action for the whole window and can be pressed
            // repeatedly.
            if (!isEditable() || busyUI.isLocked())
                return;
            
            SwingWorker saveWorker = new SwingWorker<Employee, Void>() {

                @Override
                protected Employee doInBackground() throws Exception {
                    
                    // Runs off the event thread. Login is trimmed and lower-cased, passwords are
                    // turned from char arrays into Strings, and province and country are passed as
                    // raw selected objects because the editable combos need not hold a listed
                    // Province or Country.
                    if (employee == null) {

                        fireInsertStartedEvent();
                        
                        employee = Employee.insert(firstNameField.getText().trim(),
                            lastNameField.getText().trim(),
                            titleField.getText().trim(),
                            positionField.getText().trim(),
                            loginField.getText().trim().toLowerCase(),
                            (Role)roleCombo.getSelectedItem(),
                            String.valueOf(passwordField.getPassword()),
                            String.valueOf(password2Field.getPassword()),
                            streetField.getText().trim(),
                            numberField.getText().trim(),
                            aptField.getText().trim(),
                            zipField.getText().trim(),
                            cityField.getText().trim(),
                            provinceCombo.getSelectedItem(),
                            countryCombo.getSelectedItem(),
                            phoneField.getText().trim(),
                            mobileField.getText().trim(),
                            emailField.getText().trim(),
                            blockedCheck.isSelected(),
                            Main.getInstance().getSetting("auth.type", "db"));
                        
                        // The done event carries the employee returned by insert, which is also
                        // stored in the field for later saves.
                        fireInsertDoneEvent(employee);
                    } else {

                        fireUpdateStartedEvent();
                        
                        employee.update(firstNameField.getText().trim(),
                            lastNameField.getText().trim(),
                            titleField.getText().trim(),
                            positionField.getText().trim(),
                            loginField.getText().trim().toLowerCase(),
                            (Role)roleCombo.getSelectedItem(),
                            String.valueOf(passwordField.getPassword()),
                            String.valueOf(password2Field.getPassword()),
                            streetField.getText().trim(),
                            numberField.getText().trim(),
                            aptField.getText().trim(),
                            zipField.getText().trim(),
                            cityField.getText().trim(),
                            provinceCombo.getSelectedItem(),
                            countryCombo.getSelectedItem(),
                            phoneField.getText().trim(),
                            mobileField.getText().trim(),
                            emailField.getText().trim(),
                            blockedCheck.isSelected(),
                            Main.getInstance().getSetting("auth.type", "db"));
                        
                        fireUpdateDoneEvent(employee);
                    }
                    
                    return employee;
                }
            };
            
            saveWorker.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    
                    // SwingWorker reports lifecycle changes through the "state" property; progress
                    // and other property events are skipped.
                    if (evt.getPropertyName().equals("state")) {
                        
                        SwingWorker worker = (SwingWorker)evt.getSource();
                        
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            
                            // Start busy...
                            busyUI.setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            
                            // Stop busy...
                            busyUI.setLocked(false);
                            
                            try {
                                // get() rethrows any exception from doInBackground wrapped in
                                // ExecutionException, so the close below runs only after a
                                // successful insert or update.
                                worker.get();
                                
                                // The lock was released just above. That ordering is required
                                // because CloseAction disposes only when the layer is unlocked;
                                // reversing the two steps would leave the dialog open after a
                                // successful save.
                                closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                            } catch(InterruptedException e) {
                                
                                // Ignored...
                            } catch(ExecutionException ex) {
                                
                                // Reports the wrapped failure, such as a validation error from the
                                // model, and leaves the dialog open with its data for correction.
                                Main.getInstance().showException(EmployeeDialog.this, ex);
                            } finally {
                                
                                // Detaches this one-shot listener once the worker is done, whether
                                // it succeeded or failed.
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });
            
            // Start save worker...
            busyUI.setLocked(true);
            // The lock is set here, before execute, because the STARTED event arrives
            // asynchronously. A second Enter press in between would otherwise pass the isLocked
            // guard and start another worker.
            saveWorker.execute();
        }
    }
    
    /**
     * Closing is also routed here from the window's close button, since the default close
     * operation is disabled. A close request while a save is running is therefore ignored.
     */
    class CloseAction extends MnemonicAction {
        
        public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            
            // Close only if not busy...
            if (!busyUI.isLocked())
                dispose();
        }
    }
    
    /**
     * Created with no keystroke; the constructor binds Enter to this action on the root pane
     * instead.
     */
    SaveAction saveAction = new SaveAction(Main.getInstance().translate("SAVE"),
            IconBundle.getSmallIcon(IconType.SAVE),
            Main.getInstance().translate("SAVE_DESC"),
            null);
    
    CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"),
            IconBundle.getSmallIcon(IconType.CLOSE),
            Main.getInstance().translate("CLOSE_DESC"),
            null);

    public void initComponents() {
        
        // Builds the whole form inside mainPanel, then wraps it in a JXLayer so the busy UI can
        // cover it. The JXLayer becomes the dialog's single centre component.
        mainPanel = new JPanel(new BorderLayout());
        // One full-width column. The FILL rows at the top and bottom absorb spare height so the
        // three bordered sections stay vertically centred. They sit at rows 1, 3 and 5 with
        // 5-pixel gaps, and the legend sits at row 7.
        double[][] contentPanelSizes = {
            {TableLayout.FILL},                         // columns
            {TableLayout.FILL,                          // rows
             TableLayout.PREFERRED,
             5,
             TableLayout.PREFERRED,
             5,
             TableLayout.PREFERRED,
             5,
             TableLayout.PREFERRED,
             TableLayout.FILL}
        };
        JPanel contentPanel = new JPanel(new TableLayout(contentPanelSizes));
        // Odd indices hold content and even ones are spacers: labels go in columns 1 and 5,
        // stretching fields in 3 and 7. The same grid shape is repeated in the second and third
        // sections so their columns line up.
        double[][] firstPanelSizes = {
            {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 10, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},      // columns
            {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}                       // rows
        };
        JPanel firstPanel = new JPanel(new TableLayout(firstPanelSizes));
        JLabel firstNameLabel = new JLabel("<html>" + Main.getInstance().translate("EMPLOYEE_FIRST_NAME")
                + "<span style=\"color: red\">*</span>:</hmtl>");
        // TableLayout constraint strings read "column, row, horizontal, vertical": r and l align
        // right or left, c centres, and f fills the cell.
        firstPanel.add(firstNameLabel, "1, 1, r, c");
        firstPanel.add(firstNameField, "3, 1, f, c");
        
        JLabel lastNameLabel = new JLabel("<html>" + Main.getInstance().translate("EMPLOYEE_LAST_NAME")
                + "<span style=\"color: red\">*</span>:</hmtl>");
        firstPanel.add(lastNameLabel, "5, 1, r, c");
        firstPanel.add(lastNameField, "7, 1, f, c");
        
        firstPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
        
        JLabel titleLabel = new JLabel("<html>" + Main.getInstance().translate("EMPLOYEE_TITLE") + ":</hmtl>");
        firstPanel.add(titleLabel, "1, 3, r, c");
        firstPanel.add(titleField, "3, 3, f, c");
        
        JLabel positionLabel = new JLabel("<html>" + Main.getInstance().translate("EMPLOYEE_POSITION") + ":</hmtl>");
        firstPanel.add(positionLabel, "5, 3, r, c");
        firstPanel.add(positionField, "7, 3, f, c");
        
        blockedCheck.setSelected(false);
        firstPanel.add(blockedCheck, "3, 5, l, c");
        contentPanel.add(firstPanel, "0, 1, f, f");
        double[][] secondPanelSizes = {
            {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 10, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},     // columns
            {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}                        // rows
        };
        secondPanelLayout = new TableLayout(secondPanelSizes);
        JPanel secondPanel = new JPanel(secondPanelLayout);
        secondPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
        JLabel loginLabel = new JLabel("<html>" + Main.getInstance().translate("EMPLOYEE_LOGIN")
                + "<span style=\"color: red\">*</span>:</hmtl>");
        secondPanel.add(loginLabel, "1, 1, r, c");
        secondPanel.add(loginField, "3, 1, f, c");
        
        JLabel roleLabel = new JLabel("<html>" + Main.getInstance().translate("EMPLOYEE_ROLE")
                + "<span style=\"color: red\">*</span>:</hmtl>");
        secondPanel.add(roleLabel, "5, 1, r, c");
        // The role model starts with a null entry, filled in by the constructor. This renderer
        // shows that entry as the translated "choose" prompt instead of an empty row.
        roleCombo.setRenderer(new BasicComboBoxRenderer() {

            /**
             * {@inheritDoc}
             */
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                
                if (value == null)
                    label.setText(Main.getInstance().translate("CHOOSE"));
                
                return label;
            }
        });
        
        secondPanel.add(roleCombo, "7, 1, f, c");
        
        passwordLabel = new JLabel("<html>" + Main.getInstance().translate("EMPLOYEE_PASSWORD")
                + "<span style=\"color: red\">*</span>:</hmtl>");
        secondPanel.add(passwordLabel, "1, 3, r, c");
        secondPanel.add(passwordField, "3, 3, f, c");
        
        password2Label = new JLabel("<html>" + Main.getInstance().translate("EMPLOYEE_PASSWORD2")
                + "<span style=\"color: red\">*</span>:</hmtl>");
        secondPanel.add(password2Label, "5, 3, r, c");
        secondPanel.add(password2Field, "7, 3, f, c");
        
        contentPanel.add(secondPanel, "0, 3, f, f");
        double[][] thirdPanelSizes = {
            {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 10, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},                // columns
            {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,        // rows
                TableLayout.PREFERRED, 5}
        };
        JPanel thirdPanel = new JPanel(new TableLayout(thirdPanelSizes));
        thirdPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
        JLabel streetLabel = new JLabel("<html>" + Main.getInstance().translate("EMPLOYEE_STREET") + ":</hmtl>");
        thirdPanel.add(streetLabel, "1, 1, r, c");
        thirdPanel.add(streetField, "3, 1, f, c");
        
        JLabel numberLabel = new JLabel("<html>" + Main.getInstance().translate("EMPLOYEE_NUMBER") + ":</hmtl>");
        thirdPanel.add(numberLabel, "5, 1, r, c");
        // Number and apartment share one cell; the two FILL columns split the width equally on
        // either side of the apartment label.
        double[][] numberPanelSize = {{TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL}, {TableLayout.PREFERRED}};
        JPanel numberPanel = new JPanel(new TableLayout(numberPanelSize));
        numberPanel.add(numberField, "0, 0, f, c");
        JLabel aptLabel = new JLabel(Main.getInstance().translate("EMPLOYEE_APT"));
        numberPanel.add(aptLabel, "1, 0, c, c");
        numberPanel.add(aptField, "2, 0, f, c");
        thirdPanel.add(numberPanel, "7, 1, f, c");
        
        JLabel zipLabel = new JLabel("<html>" + Main.getInstance().translate("EMPLOYEE_ZIP") + ":</hmtl>");
        thirdPanel.add(zipLabel, "1, 3, r, c");
        thirdPanel.add(zipField, "3, 3, f, c");
        
        JLabel cityLabel = new JLabel("<html>" + Main.getInstance().translate("EMPLOYEE_CITY") + ":</hmtl>");
        thirdPanel.add(cityLabel, "5, 3, r, c");
        thirdPanel.add(cityField, "7, 3, f, c");

        JLabel provinceLabel = new JLabel("<html>" + Main.getInstance().translate("EMPLOYEE_PROVINCE") + ":</hmtl>");
        thirdPanel.add(provinceLabel, "1, 5, r, c");
        // The editable combo lets the user type a value not in the list. The null item added first
        // gives a blank choice above the provinces loaded later by the constructor.
        provinceCombo.setEditable(true);
        provinceCombo.addItem(null);
        thirdPanel.add(provinceCombo, "3, 5, f, c");
        
        JLabel countryLabel = new JLabel("<html>" + Main.getInstance().translate("EMPLOYEE_COUNTRY") + ":</hmtl>");
        thirdPanel.add(countryLabel, "5, 5, r, c");
        countryCombo.setEditable(true);
        countryCombo.addItem(null);
        thirdPanel.add(countryCombo, "7, 5, f, c");
        
        JLabel phoneLabel = new JLabel("<html>" + Main.getInstance().translate("EMPLOYEE_PHONE") + ":</hmtl>");
        thirdPanel.add(phoneLabel, "1, 7, r, c");
        thirdPanel.add(phoneField, "3, 7, f, c");
        
        JLabel mobileLabel = new JLabel("<html>" + Main.getInstance().translate("EMPLOYEE_MOBILE") + ":</hmtl>");
        thirdPanel.add(mobileLabel, "5, 7, r, c");
        thirdPanel.add(mobileField, "7, 7, f, c");
        
        JLabel emailLabel = new JLabel("<html>" + Main.getInstance().translate("EMPLOYEE_EMAIL") + ":</hmtl>");
        thirdPanel.add(emailLabel, "1, 9, r, c");
        thirdPanel.add(emailField, "3, 9, f, c");
        
        contentPanel.add(thirdPanel, "0, 5, f, f");
        
        // A fixed legend for the red asterisks on required labels; unlike the other labels it is
        // not passed through translate.
        JLabel infoLabel = new JLabel("<html><span style=\"color: red\">*</span> pola obowiązkowe </html>");
        contentPanel.add(infoLabel, "0, 7, r, c");
        
        mainPanel.add(contentPanel, BorderLayout.CENTER);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        // Button panel....
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
        buttonPanel.setLayout(buttonPanelLayout);
        saveButton = new JButton(saveAction);
        buttonPanel.add(saveButton);
        buttonPanel.add(Box.createHorizontalStrut(5));
        // The glue takes up all spare width, pushing the close button to the right edge while save
        // stays on the left.
        buttonPanel.add(Box.createHorizontalGlue());
        JButton closeButton = new JButton(closeAction);
        buttonPanel.add(closeButton);
        
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        // Busy painter...
        busyUI = new BusyPainterUI();
        // While busyUI is locked, the layer shows the wait cursor over the form; SaveAction and
        // CloseAction both check the same lock.
        busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        JXLayer<JComponent> layer = new JXLayer<JComponent>(mainPanel);
        layer.setUI(busyUI);
        
        setLayout(new BorderLayout());
        add(layer, BorderLayout.CENTER);
    }
    
    @Override
    public void setEditable(boolean editable) {

        super.setEditable(editable);
        
        // Expects an existing employee, since the title is built from employee.toString().
        setTitle(Main.getInstance().translate(editable ? "DIALOG_EMPLOYEE_EDIT" : "DIALOG_EMPLOYEE_VIEW") + ": " + employee.toString());
        
        firstNameField.setEditable(editable);
        lastNameField.setEditable(editable);
        titleField.setEditable(editable);
        positionField.setEditable(editable);
        // Login and role stay read-only even in edit mode when the employee being shown is the
        // logged-in user, so users cannot change their own login or role.
        loginField.setEditable(editable && !Main.getInstance().getSession().getEmployee().equals(employee));
        roleCombo.setEnabled(editable && !Main.getInstance().getSession().getEmployee().equals(employee));
        streetField.setEditable(editable);
        numberField.setEditable(editable);
        aptField.setEditable(editable);
        zipField.setEditable(editable);
        cityField.setEditable(editable);
        blockedCheck.setEnabled(editable);
        provinceCombo.setEnabled(editable);
        countryCombo.setEnabled(editable);
        phoneField.setEditable(editable);
        mobileField.setEditable(editable);
        emailField.setEditable(editable);
        
        passwordField.setEditable(editable);
        password2Field.setEditable(editable);
       
        // Disabling the action also stops the Enter binding from firing it, and hiding the button
        // removes the visible control in view mode.
        saveAction.setEnabled(editable);
        saveButton.setVisible(editable);
    }
    
    public EmployeeDialog(MainFrame owner, Employee employee) throws ModelException {

        // The constructor wires the dialog up in order. initComponents must come first because the
        // code below uses widgets and labels created there, such as passwordLabel and the combo
        // models.
        super(owner);
        
        this.employee = employee;
        
        initComponents();
        // Closing is handled by the window listener below, which routes the request through
        // CloseAction so the busy check applies.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        Dimension dim = new Dimension(512, 512);
        // Centres the 512x512 dialog over the owner. For example, an owner at x=100 that is 1024
        // wide gives 100 + (1024 - 512) / 2 = 356. The result can be negative when the owner is
        // smaller than the dialog.
        setLocation((owner.getBounds().x + ((owner.getSize().width - dim.width) / 2)),
                (owner.getBounds().y + ((owner.getSize().height - dim.height) / 2)));
        setSize(dim);
        
        setIconImage(IconBundle.getSmallIcon(IconType.USER).getImage());
        
        Employee user = Main.getInstance().getSession().getEmployee();
        
        List<Province> provinces = Province.selectAll();
        for (Province p : provinces)
            provinceComboModel.addElement(p);
        // Defaults come from the logged-in user's settings, not from the employee being edited.
        // Selecting the raw setting value works because the combo is editable, even if it matches
        // no loaded province.
        Setting defaultProvince = user.getSetting("app.setting.default.province");
        if (defaultProvince != null)
            provinceCombo.setSelectedItem(defaultProvince.getValue());
        
        List<Country> countries = Country.selectAll();
        for (Country c : countries)
            countryComboModel.addElement(c);
        Setting defaultCountry = user.getSetting("app.setting.default.country");
        if (defaultCountry != null)
            countryCombo.setSelectedItem(defaultCountry.getValue());
        
        List<Role> roles = Role.selectAll();
        // Null must be the first role entry so the renderer's "choose" prompt is the initial
        // selection for a new employee.
        roleComboModel.addElement(null); 
        for (Role r : roles)
            roleComboModel.addElement(r);
        
        Setting defaultCity = user.getSetting("app.setting.default.city");
        if (defaultCity != null)
            cityField.setText(defaultCity.getValue());
        
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
            }
        });
        
        KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        // WHEN_IN_FOCUSED_WINDOW makes Enter trigger save from any focused field in the dialog.
        getRootPane().registerKeyboardAction(saveAction, saveKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        if (this.employee != null) {
            
            // Edit mode...
            setIconImage(IconBundle.getSmallIcon(IconType.ADD).getImage());
            setTitle(Main.getInstance().translate("DIALOG_EMPLOYEE_EDIT") + ": " + this.employee.toString());
            
            // Edit mode overwrites the defaults loaded above, including city, province and
            // country, with the stored employee's values.
            firstNameField.setText(employee.getFirstName());
            lastNameField.setText(employee.getLastName());
            titleField.setText(employee.getTitle());
            positionField.setText(employee.getPosition());
            loginField.setText(employee.getLogin());
            roleCombo.setSelectedItem(employee.getRole());
            streetField.setText(employee.getStreet());
            numberField.setText(employee.getNumber());
            aptField.setText(employee.getApt());
            zipField.setText(employee.getZip());
            cityField.setText(employee.getCity());
            blockedCheck.setSelected(employee.isBlocked());
            provinceCombo.setSelectedItem(employee.getProvince());
            countryCombo.setSelectedItem(employee.getCountry());
            phoneField.setText(employee.getPhone());
            mobileField.setText(employee.getMobile());
            emailField.setText(employee.getEmail());
            
            // Cannot modify own login and role...
            if (this.employee.equals(Main.getInstance().getSession().getEmployee())) {
                loginField.setEnabled(false);
                roleCombo.setEnabled(false);
            }
            
            // Replaces the password labels with plain text, dropping the red required asterisk
            // shown for new employees.
            passwordLabel.setText(Main.getInstance().translate("EMPLOYEE_PASSWORD") + ":");
            password2Label.setText(Main.getInstance().translate("EMPLOYEE_PASSWORD2") + ":");
        } else {
            // New mode...
            setIconImage(IconBundle.getSmallIcon(IconType.ADD).getImage());
            setTitle(Main.getInstance().translate("DIALOG_EMPLOYEE_NEW"));
        }
    }
}
