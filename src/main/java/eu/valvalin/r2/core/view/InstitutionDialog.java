/*
 * Modal Swing dialog for creating a new institution or viewing and editing an existing one. The
 * constructor builds the form through initComponents, fills the type, province and country combos
 * from their selectAll lists, then either copies the given institution into the fields and applies
 * the view or edit mode, or fills in the session employee's default settings. Saving runs
 * validation and insert or update on a SwingWorker, fires the INSTITUTION property change on the
 * event thread, then closes the dialog. While a save runs, the locked flag and the busy layer move
 * together, and both Escape and the window's close button are refused until the worker finishes.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.BasicComparator;
import eu.valvalin.r2.core.model.Country;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Institution;
import eu.valvalin.r2.core.model.InstitutionType;
import eu.valvalin.r2.core.model.Province;
import eu.valvalin.r2.core.model.Setting;
import eu.valvalin.r2.core.view.document.LimitedPlainDocument;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.jdesktop.jxlayer.JXLayer;

public class InstitutionDialog extends JDialog {

    /**
     * Property name of the change event fired after each successful save; listeners on this dialog
     * receive the saved institution as the new value.
     */
    public static final String INSTITUTION = "institution";
    
    /**
     * Created in initComponents and null before it runs, so setLocked and CloseAction need
     * initComponents to have been called first.
     */
    private BusyPainterUI busyUI = null;
    /**
     * Null means the dialog creates a new record. SaveAction stores the object returned by insert
     * here, so any later save on the same dialog goes through update instead.
     */
    private Institution institution = null;
    /**
     * Session employee read in the constructor; its settings supply the default type, province,
     * country and city.
     */
    private Employee uzer = null;

    /**
     * Kept in step with busyUI by setLocked. SaveAction checks it so a second trigger during a
     * running save does nothing.
     */
    private boolean locked = false;
    private boolean editable = true;

    /**
     * Created in initComponents. setEditable switches its action between saveAction and
     * editAction.
     */
    private JButton actionButton = null;

    /**
     * Three rows by fifty columns; initComponents turns on word wrapping and puts it in a scroll
     * pane.
     */
    private JTextArea nameArea = new JTextArea(new LimitedPlainDocument(500), null, 3, 50);
    private DefaultComboBoxModel typeComboModel = new DefaultComboBoxModel();
    private JComboBox typeCombo = new JComboBox(typeComboModel);
    private JCheckBox executorCheck = new JCheckBox(Main.getInstance().translate("INSTITUTION_EXECUTOR"));

    private JTextField streetField = new JTextField(new LimitedPlainDocument(50), null, 30);
    private JTextField numberField = new JTextField(new LimitedPlainDocument(10), null, 10);
    private JTextField aptField = new JTextField(new LimitedPlainDocument(10), null, 10);
    private JTextField zipField = new JTextField(new LimitedPlainDocument(20), null, 20);
    private JTextField cityField = new JTextField(new LimitedPlainDocument(20), null, 20);
    private DefaultComboBoxModel provinceComboModel = new DefaultComboBoxModel();
    private JComboBox provinceCombo = new JComboBox(provinceComboModel);
    private DefaultComboBoxModel countryComboModel = new DefaultComboBoxModel();
    private JComboBox countryCombo = new JComboBox(countryComboModel);

    private JTextField phoneField = new JTextField(new LimitedPlainDocument(50), null, 30);
    private JTextField faxField = new JTextField(new LimitedPlainDocument(50), null, 20);
    private JTextField emailField = new JTextField(new LimitedPlainDocument(255), null, 50);
    private JTextField wwwField = new JTextField(new LimitedPlainDocument(255), null, 50);
    private JTextField ibanField = new JTextField(new LimitedPlainDocument(50), null, 50);

    class SaveAction extends MnemonicAction {

        public SaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        /**
         * Runs on the event thread. It locks the dialog, starts a worker that validates and
         * persists the form, and relies on the worker's state listener to unlock and close.
         */
        public void actionPerformed(ActionEvent e) {
            if (isLocked()) {
                return;
            }
            SwingWorker worker = new SwingWorker<Institution, Void>() {

                protected Institution doInBackground() throws Exception {
                    // validate
                    String name = nameArea.getText().trim();
                    InstitutionType type = (InstitutionType) typeCombo.getSelectedItem();
                    // Validation runs before any insert or update. An exception thrown here or by
                    // the persistence calls ends doInBackground and reaches the listener as an
                    // ExecutionException from get().
                    Institution.validate(name, type);
                    // insert or update
                    if (institution == null) {
                        // The returned object is kept in the field, so the fired event and later
                        // saves use the stored record.
                        institution = Institution.insert(name, type, 
                                streetField.getText().trim(), numberField.getText().trim(), aptField.getText().trim(), 
                                zipField.getText().trim(), cityField.getText().trim(), provinceCombo.getSelectedItem(), countryCombo.getSelectedItem(), 
                                phoneField.getText().trim(), faxField.getText().trim(), ibanField.getText().trim(), emailField.getText().trim(), 
                                wwwField.getText().trim(), executorCheck.isSelected());
                    } else {
                        institution.update(name, type, 
                                streetField.getText().trim(), numberField.getText().trim(), aptField.getText().trim(), 
                                zipField.getText().trim(), cityField.getText().trim(), provinceCombo.getSelectedItem(), countryCombo.getSelectedItem(), 
                                phoneField.getText().trim(), faxField.getText().trim(), ibanField.getText().trim(), emailField.getText().trim(), 
                                wwwField.getText().trim(), executorCheck.isSelected());
                    }
                    // The old value is null, so the event is not dropped as unchanged. It fires
                    // on the event thread, before the worker reaches DONE.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            InstitutionDialog.this.firePropertyChange(INSTITUTION, null, institution);
                        }
                    });
                    return institution;
                }

            };

            // Ties the dialog's lock to the worker's state: STARTED locks and DONE unlocks, then
            // either closes the dialog or shows the error.
            worker.addPropertyChangeListener(new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        SwingWorker worker = (SwingWorker) evt.getSource();
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            // Unlocking has to come first, because CloseAction refuses to dispose
                            // while busyUI is still locked.
                            setLocked(false);
                            try {
                                // get() rethrows whatever doInBackground threw, wrapped in
                                // ExecutionException. The close call after it therefore runs only
                                // for a successful save.
                                worker.get();
                                closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                            } catch (InterruptedException ignore) {
                            } catch (ExecutionException ex) {
                                Main.getInstance().showException(InstitutionDialog.this, ex);
                            } finally {
                                // Runs for every DONE outcome, so the listener is detached once
                                // the worker has finished.
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }

            });

            // Locks straight away rather than waiting for the STARTED event. An Enter press that
            // arrives before that event returns early at the isLocked check.
            setLocked(true);
            worker.execute();
        }

    }

    private class SendAction extends MnemonicAction {

        public SendAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        /**
         * Opens MailDialog owned by the main frame, passing the e-mail field's current, untrimmed
         * text. The button for this action is only added on Windows.
         */
        public void actionPerformed(ActionEvent e) {
            MailDialog ad = new MailDialog(Main.getInstance().getMainFrame(), emailField.getText(), null, 0);
            ad.setVisible(true);
        }
    }

    class CloseAction extends MnemonicAction {

        public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            // Escape and the window-close event both route here, because the default close
            // operation does nothing. Disposal is refused while a save holds the busy layer
            // locked.
            if (!busyUI.isLocked()) {
                dispose();
            }
        }
    }

    class EditAction extends MnemonicAction {

        public EditAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            // Only reachable after setEditable(false) has put this action on actionButton.
            // Switching back to edit mode also puts saveAction on the button again.
            setEditable(true);
        }
    }

    class AddAction extends MnemonicAction {

        public AddAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            // Opens the type dialog owned by this one. The type combo is not reloaded here.
            InstitutionTypeDialog itd = new InstitutionTypeDialog(InstitutionDialog.this);
            itd.setVisible(true);
        }
    }

    /**
     * Field initializers run after super(owner) and before the constructor body, so these actions
     * exist by the time initComponents wires buttons to them.
     */
    SaveAction saveAction = new SaveAction(Main.getInstance().translate("SAVE"), IconBundle.getSmallIcon(IconType.SAVE), Main.getInstance().translate("SAVE_DESC"), null);
    CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"), IconBundle.getSmallIcon(IconType.CLOSE), Main.getInstance().translate("CLOSE_DESC"), null);
    EditAction editAction = new EditAction(Main.getInstance().translate("EDIT"), IconBundle.getSmallIcon(IconType.EDIT), Main.getInstance().translate("EDIT_DESC"), null);

    /**
     * Empty text, so a button built from it shows only the icon.
     */
    AddAction addAction = new AddAction("", IconBundle.getSmallIcon(IconType.ADD), Main.getInstance().translate("INSTITUTION_TYPE_ADD_DESC"), null);
    SendAction sendAction = new SendAction(Main.getInstance().translate("SEND"), IconBundle.getSmallIcon(IconType.MAIL), Main.getInstance().translate("SEND_DESC"), null);

    /**
     * Builds the three bordered panels (name and type, contact details, address) and the button
     * bar, then wraps everything in a JXLayer driven by busyUI. In each TableLayout, odd column
     * and row indexes hold components and even ones are fixed gaps; for example in firstPanelSize
     * the columns {5,P,5,P,5,P,10,FILL,5} put the label at column 1, the type combo at 3 and the
     * executor check at 7.
     */
    public void initComponents() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // One filling column. Rows 0, 2, 4 and 6 hold the three panels and the required-fields
        // note, with 5-pixel gaps between them.
        double[][] size = {{TableLayout.FILL}, {TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED}};
        JPanel contentPanel = new JPanel(new TableLayout(size));

        double[][] firstPanelSize = {{5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 10, TableLayout.FILL, 5}, {5, 60, 5, TableLayout.PREFERRED, 5}};
        JPanel firstPanel = new JPanel(new TableLayout(firstPanelSize));
        firstPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));

        JLabel nameLabel = new JLabel("<html>" + Main.getInstance().translate("NAME") + "<em style=\"color: red\">*</em> :<html>");
        nameArea.setLineWrap(true);
        nameArea.setWrapStyleWord(true);
        firstPanel.add(nameLabel, "1,1,r,t");
        // The constraint "3,1,7,1" spans columns 3 through 7 of row 1, which is fixed at 60 pixels
        // high.
        firstPanel.add(new JScrollPane(nameArea), "3,1,7,1");

        JLabel typeLabel = new JLabel("<html>" + Main.getInstance().translate("INSTITUTION_TYPE") + "<em style=\"color: red\">*</em> :<html>");
        firstPanel.add(typeLabel, "1,3,r,c");
        firstPanel.add(typeCombo, "3,3,f,c");
        firstPanel.add(executorCheck, "7,3,r,c");

        contentPanel.add(firstPanel, "0,0,f,c");

        double[][] secondPanelSize = {{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 10, TableLayout.PREFERRED, 5, TableLayout.FILL, 5}, {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}};
        JPanel secondPanel = new JPanel(new TableLayout(secondPanelSize));
        secondPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));

        JLabel phoneLabel = new JLabel(Main.getInstance().translate("PHONE") + ":");
        secondPanel.add(phoneLabel, "1,1,r,c");
        secondPanel.add(phoneField, "3,1,f,c");

        JLabel faxLabel = new JLabel(Main.getInstance().translate("FAX") + ":");
        secondPanel.add(faxLabel, "5,1,r,c");
        secondPanel.add(faxField, "7,1,f,c");

        JLabel emailLabel = new JLabel(Main.getInstance().translate("EMAIL") + ":");
        secondPanel.add(emailLabel, "1,3,r,c");
        secondPanel.add(emailField, "3,3,f,c");

        JLabel wwwLabel = new JLabel(Main.getInstance().translate("WWW") + ":");
        secondPanel.add(wwwLabel, "5,3,r,c");
        secondPanel.add(wwwField, "7,3,f,c");

        JLabel ibanLabel = new JLabel(Main.getInstance().translate("IBAN") + ":");
        secondPanel.add(ibanLabel, "1,5,r,c");
        // Spans columns 3 to 7, so the IBAN field runs under both the left and right halves.
        secondPanel.add(ibanField, "3,5,7,5");

        contentPanel.add(secondPanel, "0,2,f,c");

        double[][] thirdPanelSize = {{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 10, TableLayout.PREFERRED, 5, TableLayout.FILL, 5}, {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}};
        JPanel thirdPanel = new JPanel(new TableLayout(thirdPanelSize));
        thirdPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));

        JLabel streetLabel = new JLabel(Main.getInstance().translate("ADDRESS_STREET") + ":");
        thirdPanel.add(streetLabel, "1,1,r,c");
        thirdPanel.add(streetField, "3,1,f,c");

        JLabel numberLabel = new JLabel(Main.getInstance().translate("ADDRESS_NUMBER") + ":");

        // The number and apartment fields share the two filling columns equally, with the
        // apartment label at its preferred width between them.
        double[][] numberPanelSize = {{TableLayout.FILL, 3, TableLayout.PREFERRED, 3, TableLayout.FILL}, {TableLayout.PREFERRED}};
        JPanel numberPanel = new JPanel(new TableLayout(numberPanelSize));
        numberPanel.add(numberField, "0,0,f,c");

        JLabel aptLabel = new JLabel(Main.getInstance().translate("ADDRESS_APT"));
        numberPanel.add(aptLabel, "2,0,f,c");
        numberPanel.add(aptField, "4,0,f,c");

        thirdPanel.add(numberLabel, "5,1,r,c");
        thirdPanel.add(numberPanel, "7,1,f,c");

        JLabel zipLabel = new JLabel(Main.getInstance().translate("ADDRESS_ZIP") + ":");
        thirdPanel.add(zipLabel, "1,3,r,c");
        thirdPanel.add(zipField, "3,3,f,c");

        JLabel cityLabel = new JLabel(Main.getInstance().translate("ADDRESS_CITY") + ":");
        thirdPanel.add(cityLabel, "5,3,r,c");
        thirdPanel.add(cityField, "7,3,f,c");

        JLabel provinceLabel = new JLabel(Main.getInstance().translate("ADDRESS_PROVINCE") + ":");
        // Editable, so the user can type a province that is not in the list. Selecting null leaves
        // it empty until the constructor applies a value.
        provinceCombo.setEditable(true);
        provinceCombo.setSelectedItem(null);
        thirdPanel.add(provinceLabel, "1,5,r,c");
        thirdPanel.add(provinceCombo, "3,5,f,c");

        JLabel countryLabel = new JLabel(Main.getInstance().translate("ADDRESS_COUNTRY") + ":");
        countryCombo.setEditable(true);
        countryCombo.setSelectedItem(null);
        thirdPanel.add(countryLabel, "5,5,r,c");
        thirdPanel.add(countryCombo, "7,5,f,c");

        contentPanel.add(thirdPanel, "0,4,f,c");

        JLabel infoLabel = new JLabel("<html><em style=\"color: red\">*</em> " + Main.getInstance().translate("REQUIRED_FIELDS") + "</html>");
        contentPanel.add(infoLabel, "0,6,r,c");

        mainPanel.add(contentPanel, "Center");

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
        buttonPanel.setLayout(buttonPanelLayout);
        // Starts on saveAction, which covers the new-record case. setEditable replaces it when an
        // existing institution is shown.
        actionButton = new JButton(saveAction);
        buttonPanel.add(actionButton);
        if (Main.getInstance().isWindows()) {
            buttonPanel.add(Box.createHorizontalStrut(5));
            buttonPanel.add(new JButton(sendAction));
        }
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(new JButton(closeAction));

        mainPanel.add(buttonPanel, "South");

        // The layer covers the whole main panel, so locking blocks input to every field and button
        // and shows the wait cursor.
        busyUI = new BusyPainterUI();
        busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        JXLayer<JComponent> layer = new JXLayer<JComponent>(mainPanel);
        layer.setUI(busyUI);

        setLayout(new BorderLayout());
        add(layer, "Center");

    }

    /**
     * Keeps the flag that SaveAction checks in step with the layer state that CloseAction checks.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
        busyUI.setLocked(locked);
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Reads institution.getName() for the title, so it needs a non-null institution. The
     * constructor only calls it in the existing-record branch.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        setTitle(Main.getInstance().translate(editable ? "DIALOG_INSTITUTION_EDIT" : "DIALOG_INSTITUTION_VIEW") + ": " + institution.getName());
        setIconImage(IconBundle.getSmallIcon(editable ? IconType.EDIT : IconType.VIEW).getImage());
        nameArea.setEditable(editable);
        typeCombo.setEnabled(editable);
        executorCheck.setEnabled(editable);
        phoneField.setEditable(editable);
        faxField.setEditable(editable);
        emailField.setEditable(editable);
        wwwField.setEditable(editable);
        ibanField.setEditable(editable);
        streetField.setEditable(editable);
        numberField.setEditable(editable);
        aptField.setEditable(editable);
        zipField.setEditable(editable);
        cityField.setEditable(editable);
        provinceCombo.setEnabled(editable);
        countryCombo.setEnabled(editable);
        // In view mode the main button becomes Edit; pressing it calls this method with true and
        // restores Save.
        actionButton.setAction(editable ? saveAction : editAction);
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Order matters: initComponents creates busyUI and actionButton before setEditable needs them,
     * and the combos are filled before any selection is applied.
     */
    public InstitutionDialog(Window owner, Institution institution, boolean editable) {
        super(owner);
        this.institution = institution;
        setModalityType(ModalityType.APPLICATION_MODAL);
        // The window manager close does nothing by itself. The listener below sends it through
        // closeAction, so a running save blocks it.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        Dimension dim = new Dimension(640, 512);
        // Centers the dialog on the owner. For an owner at (0,0) that is 1024 by 768 pixels, x =
        // (1024-640)/2 = 192 and y = (768-512)/2 = 128. An owner smaller than 640 by 512 gives a
        // negative offset.
        setLocation(owner.getBounds().x + (owner.getSize().width - dim.width) / 2, owner.getBounds().y + (owner.getSize().height - dim.height) / 2);
        setSize(dim);
        setIconImage(IconBundle.getSmallIcon(IconType.INSTITUTION).getImage());
        initComponents();

        KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        // Enter triggers saveAction anywhere in the dialog, whatever the current mode.
        getRootPane().registerKeyboardAction(saveAction, saveKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Overwritten in both branches below: by setEditable for an existing record, or repeated
        // for a new one.
        setTitle(Main.getInstance().translate("DIALOG_INSTITUTION_NEW"));

        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
                closeAction.actionPerformed(new ActionEvent(InstitutionDialog.this, ActionEvent.ACTION_PERFORMED, null));
            }
        });

        uzer = Main.getInstance().getSession().getEmployee();

        // combos
        try {
            List<InstitutionType> types = InstitutionType.selectAll();
            for (InstitutionType type : types) {
                // DefaultComboBoxModel selects the first element it receives, so the first type is
                // the selection unless a default is found below.
                typeComboModel.addElement(type);
            }
            // select default type
            Setting defaultInstitutionType = uzer.getSetting("app.setting.default.institutionType");
            if (defaultInstitutionType != null) {
                // The search assumes the types come back sorted in BasicComparator's order.
                // Because the combo was filled in list order, a found index is also the combo
                // index. A negative result keeps the first type selected.
                int index = Collections.binarySearch(types, defaultInstitutionType.getValue(), new BasicComparator());
                if (index >= 0) {
                    typeCombo.setSelectedIndex(index);
                }
            }
            List<Province> provinces = Province.selectAll();
            for (Province p : provinces) {
                provinceComboModel.addElement(p);
            }
            List<Country> countries = Country.selectAll();
            for (Country c : countries) {
                countryComboModel.addElement(c);
            }
        } catch (Exception ignore) {
        }

        if (this.institution != null) {
            nameArea.setText(institution.getName());
            // The type combo is not editable, so a type equal to no list element leaves the
            // current selection unchanged.
            typeCombo.setSelectedItem(institution.getType());
            executorCheck.setSelected(institution.isExecutor());
            phoneField.setText(institution.getPhone());
            faxField.setText(institution.getFax());
            emailField.setText(institution.getEmail());
            wwwField.setText(institution.getWww());
            ibanField.setText(institution.getIban());
            streetField.setText(institution.getStreet());
            numberField.setText(institution.getNumber());
            aptField.setText(institution.getApt());
            zipField.setText(institution.getZip());
            cityField.setText(institution.getCity());
            // The province and country combos are editable, so these accept the stored value even
            // if it matches no list element.
            provinceCombo.setSelectedItem(institution.getProvince());
            countryCombo.setSelectedItem(institution.getCountry());
            // Applies the requested mode, which also replaces the title and icon set earlier.
            setEditable(editable);
        } else {
            // For a new record the editable argument is ignored; the fields stay editable and the
            // button stays on Save.
            setTitle(Main.getInstance().translate("DIALOG_INSTITUTION_NEW"));
            setIconImage(IconBundle.getSmallIcon(IconType.ADD).getImage());
            // select default province and country and city
            Setting defaultProvince = uzer.getSetting("app.setting.default.province");
            if (defaultProvince != null) {
                // Applies the employee's stored default. The editable combo accepts the value even
                // when it matches no list element.
                provinceCombo.setSelectedItem(defaultProvince.getValue());
            }
            Setting defaultCountry = uzer.getSetting("app.setting.default.country");
            if (defaultCountry != null) {
                countryCombo.setSelectedItem(defaultCountry.getValue());
            }
            Setting defaultCity = uzer.getSetting("app.setting.default.city");
            if (defaultCity != null) {
                // The default city is only text in the city field, with no check against the
                // chosen province or country.
                cityField.setText(defaultCity.getValue());
            }
        }

    }

}
