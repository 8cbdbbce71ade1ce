/*
 * A modal Swing dialog that creates a plenipotentiary on a host object, or edits or shows an
 * existing one. The constructor builds the form with initComponents and fills the province and
 * country combos from Province.selectAll and Country.selectAll. It then applies the current
 * employee's default province, country and city settings. Callers may then load a record with
 * setPlenipotentiary and switch between edit and view mode with setEditable. Saving runs on a
 * SwingWorker that locks the busy layer while it works, closes the dialog on success and shows a
 * translated error on failure.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Country;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.IHasPlenipotentiary;
import eu.valvalin.r2.core.model.Plenipotentiary;
import eu.valvalin.r2.core.model.Province;
import eu.valvalin.r2.core.model.Setting;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.document.LimitedPlainDocument;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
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

public class PlenipotentiaryDialog extends OperationDialog {
    private static Log log = LogFactory.getLog(PlenipotentiaryDialog.class);

    private BusyPainterUI busyUI = null;
    /**
     * Each text component is built on a LimitedPlainDocument that takes the given number. The
     * remaining JTextField argument is a column count, and the JTextArea arguments are rows and
     * columns. These counts only shape preferred size, and a column count of 0 leaves the width to
     * the layout.
     */
    private JTextArea nameArea = new JTextArea(new LimitedPlainDocument(500), null,3,0);
    private JTextField streetField = new JTextField(new LimitedPlainDocument(50), null, 30);
    private JTextField numberField = new JTextField(new LimitedPlainDocument(10), null, 10);
    private JTextField aptField = new JTextField(new LimitedPlainDocument(10), null, 10);
    private JTextField zipField = new JTextField(new LimitedPlainDocument(20), null, 20);
    private JTextField cityField = new JTextField(new LimitedPlainDocument(20), null, 20);
    /**
     * The combo models are kept as fields so that the constructor can append Province and Country
     * entries after initComponents has put a null entry first.
     */
    private DefaultComboBoxModel provinceComboModel=new DefaultComboBoxModel();
    private JComboBox provinceCombo = new JComboBox(provinceComboModel);
    private DefaultComboBoxModel countryComboModel=new DefaultComboBoxModel();
    private JComboBox countryCombo = new JComboBox(countryComboModel);
    private JTextField phoneField = new JTextField(new LimitedPlainDocument(50), null, 30);
    private JTextField emailField = new JTextField(new LimitedPlainDocument(255), null, 50);
    /**
     * The comment area alone uses a default document, so none of the LimitedPlainDocument settings
     * apply to it.
     */
    private JTextArea commentArea = new JTextArea(5,0);

    /**
     * host is set once in the constructor and receives addPlenipotentiary when the dialog saves a
     * new record.
     */
    private IHasPlenipotentiary host = null;
    /**
     * A null value means the next save inserts. After a successful insert the worker stores the
     * returned object here, so a later save on the same dialog updates it instead.
     */
    private Plenipotentiary plenipotentiary = null;

    /**
     * saveButton is created in initComponents and hidden by setEditable in view mode, so
     * setEditable must not run before initComponents.
     */
    private JButton saveButton = null;

    class SaveAction extends MnemonicAction
    {
        public SaveAction(String text, ImageIcon icon, String desc,KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            // In view mode the action returns at once, so nothing is written even if the action is
            // triggered some way other than the hidden button.
            if (!isEditable()) { return; }

            final SwingWorker<Plenipotentiary,Void> saveWorker =
                    new SwingWorker<Plenipotentiary,Void>() {

                protected Plenipotentiary doInBackground() throws Exception {
                    // The same plenipotentiary field picks the branch: a null value inserts
                    // through the host, and any other value updates the loaded record.
                    if(plenipotentiary==null)
                    {
                        // The started event fires before the model call and the done event fires
                        // after it with the result. If the call throws, no done event fires and
                        // the exception reaches worker.get() in the listener.
                        fireInsertStartedEvent();
                        // Text values are trimmed. The combo values are passed as plain Objects,
                        // which may be a listed Province or Country, the leading null entry, or
                        // text typed into the editable combo.
                        plenipotentiary = host.addPlenipotentiary(
                                nameArea.getText().trim(),
                                streetField.getText().trim(),
                                numberField.getText().trim(),
                                aptField.getText().trim(),
                                zipField.getText().trim(),
                                cityField.getText().trim(),
                                provinceCombo.getSelectedItem(),
                                countryCombo.getSelectedItem(),
                                phoneField.getText().trim(),
                                emailField.getText().trim(),
                                commentArea.getText().trim()
                        );
                        fireInsertDoneEvent(plenipotentiary);
                    }else
                    {
                        fireUpdateStartedEvent();
                        plenipotentiary.update(
                                nameArea.getText().trim(),
                                streetField.getText().trim(),
                                numberField.getText().trim(),
                                aptField.getText().trim(),
                                zipField.getText().trim(),
                                cityField.getText().trim(),
                                provinceCombo.getSelectedItem(),
                                countryCombo.getSelectedItem(),
                                phoneField.getText().trim(),
                                emailField.getText().trim(),
                                commentArea.getText().trim()
                        );
                        fireUpdateDoneEvent(plenipotentiary);
                    }

                    // get() can read this result, though the listener below calls get() only to
                    // surface a failure.
                    return plenipotentiary;
                }
            };

            // SwingWorker fires its "state" changes on the event dispatch thread. The listener can
            // therefore touch the layer and show dialogs directly.
            saveWorker.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if("state".equals(evt.getPropertyName())) {

                        SwingWorker worker = (SwingWorker) evt.getSource();
                        if(evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            // Locking the layer blocks input for the length of the save and also
                            // makes CloseAction ignore close requests.
                            busyUI.setLocked(true);
                        }else if(evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            // The layer is unlocked before closeAction runs, because CloseAction
                            // returns without disposing while busyUI is locked.
                            busyUI.setLocked(false);

                            try{
                                // get() rethrows a failure from doInBackground wrapped in an
                                // ExecutionException. The original exception is therefore read
                                // with getCause() below.
                                worker.get();
                                closeAction.actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,null));
                            }catch(Exception ex) {
                                ex.printStackTrace();

                                String msg = null;

                                // For example, if addPlenipotentiary throws a ModelException,
                                // get() throws an ExecutionException whose cause is that
                                // ModelException. Its message is then looked up as a translation
                                // key.
                                if(ex.getCause()!=null && ex.getCause() instanceof ModelException) {
                                    ModelException me = (ModelException)ex.getCause();

                                    // A ModelException whose toString() is "UNKNOWN_MSG" gets the
                                    // translated generic label, followed by the message of its own
                                    // nested cause.
                                    if(me.toString().equals("UNKNOWN_MSG")) {
                                        msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
                                    }else {
                                        msg = Main.getInstance().translate(me.getMessage());
                                    }
                                }else {
                                    // Any other failure, such as a runtime exception thrown in the
                                    // background, shows the generic label followed by the outer
                                    // exception's message.
                                    msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
                                }

                                JOptionPane.showMessageDialog(PlenipotentiaryDialog.this,msg,
                                        Main.getInstance().translate("ERROR_TITLE"),
                                        JOptionPane.ERROR_MESSAGE);

                            }finally {
                                // Removing the listener once the DONE state has been handled means
                                // the outcome is reported at most once.
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });

            saveWorker.execute();
        }
    }

    class CloseAction extends MnemonicAction
    {
        public CloseAction(String text, ImageIcon icon, String desc,KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            // Close requests that arrive during a save are ignored, and that includes the window's
            // close button, which windowClosing routes here.
            if (busyUI.isLocked()) { return; }
            dispose();
        }
    }

    /**
     * Field initializers run before the constructor body, so both actions already exist when
     * initComponents wraps them in buttons. The null keystroke gives them no accelerator.
     */
    SaveAction saveAction=new SaveAction(Main.getInstance().translate("SAVE"),
            IconBundle.getSmallIcon(IconType.SAVE),
            Main.getInstance().translate("SAVE_DESC"),
            null);
    CloseAction closeAction=new CloseAction(Main.getInstance().translate("CLOSE"),
                IconBundle.getSmallIcon(IconType.CLOSE),
                Main.getInstance().translate("CLOSE_DESC"),
                null);

    /**
     * A null argument still clears the stored record, but it leaves the fields and the title as
     * they were. Constructor defaults such as the city therefore stay in place for a new record.
     */
    public void setPlenipotentiary(final Plenipotentiary plenipotentiary) {
        this.plenipotentiary = plenipotentiary;

        if(plenipotentiary!=null) {
            setTitle(Main.getInstance().translate("DIALOG_PLENIPOTENTIARY_EDIT")+" - "+plenipotentiary.getName());

            nameArea.setText(plenipotentiary.getName());
            phoneField.setText(plenipotentiary.getPhone());
            emailField.setText(plenipotentiary.getEmail());
            streetField.setText(plenipotentiary.getStreet());
            numberField.setText(plenipotentiary.getNumber());
            aptField.setText(plenipotentiary.getApt());
            zipField.setText(plenipotentiary.getZip());
            cityField.setText(plenipotentiary.getCity());
            // On an editable JComboBox, setSelectedItem accepts a value even when it matches no
            // listed entry, and shows it as the selection.
            provinceCombo.setSelectedItem(plenipotentiary.getProvince());
            countryCombo.setSelectedItem(plenipotentiary.getCountry());
            commentArea.setText(plenipotentiary.getComment());
        }
    }

    /**
     * The combos are disabled rather than made non-editable, because they are set editable in
     * initComponents to allow free text.
     */
    public void setEditable(boolean editable) {
        super.setEditable(editable);

        nameArea.setEditable(editable);
        phoneField.setEditable(editable);
        emailField.setEditable(editable);
        streetField.setEditable(editable);
        numberField.setEditable(editable);
        aptField.setEditable(editable);
        zipField.setEditable(editable);
        cityField.setEditable(editable);
        provinceCombo.setEnabled(editable);
        countryCombo.setEnabled(editable);
        commentArea.setEditable(editable);
        saveButton.setVisible(editable);

        // The title depends on both the mode and whether a record is loaded. With no record
        // loaded, both modes show the "new" title.
        if(editable) {
            setTitle(plenipotentiary!=null ? Main.getInstance().translate("DIALOG_PLENIPOTENTIARY_EDIT")+" - "+plenipotentiary.getName() :
                                    Main.getInstance().translate("DIALOG_PLENIPOTENTIARY_NEW"));
        }else {
            setTitle(plenipotentiary!=null ? Main.getInstance().translate("DIALOG_PLENIPOTENTIARY_VIEW")+" - "+plenipotentiary.getName() :
                                    Main.getInstance().translate("DIALOG_PLENIPOTENTIARY_NEW"));
        }
    }

    public void initComponents() {
        // In TableLayout, -1 means FILL and -2 means PREFERRED. The ten rows are indexed 0 to 9:
        // the three bordered panels sit in rows 0, 2 and 4, and the info label sits in row 6. Row
        // 7 is the only fill row, so it takes the extra height and pushes the buttons in row 9 to
        // the bottom.
        JPanel mainPanel = new JPanel(
        new TableLayout(
            new double[][]{
                {-1d},
                {
                        -2d,5d,
                        -2d,5d,
                        -2d,5d,
                        -2d,-1d,
                        5d,
                        -2d
                }
            }
        ));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        // Columns 1 and 5 hold labels at preferred width and columns 3 and 7 hold fields. The two
        // fill columns split the leftover width equally between the left and right halves.
        JPanel firstPanel = new JPanel(
                new TableLayout(
                    new double[][]{
                        {5d,-2d,5d,-1d,10d,-2d,5d,-1d,5d},
                        {5d,-2d,5d,-2d,5d}
                    }
                ));
        firstPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
        // <editor-fold defaultstate="collapsed" desc="NAME">
        JLabel nameLabel = new JLabel("<html>"+
                                    Main.getInstance().translate("NAME")+
                                    "<em style=\"color: red\">*</em> :</html>");
        // The constraint "1,1,r,t" right-aligns the label and pins it to the top, so it stays
        // beside the first line of the multi-row name area. "3,1,7,1" below spans the area across
        // columns 3 to 7.
        firstPanel.add(nameLabel,"1,1,r,t");
        firstPanel.add(new JScrollPane(nameArea),"3,1,7,1");
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="PHONE and EMAIL">
        JLabel phoneLabel = new JLabel(Main.getInstance().translate("PHONE")+":");
        firstPanel.add(phoneLabel,"1,3,r,c");
        firstPanel.add(phoneField,"3,3,f,c");
        JLabel emailLabel = new JLabel(Main.getInstance().translate("EMAIL")+":");
        firstPanel.add(emailLabel,"5,3,r,c");
        firstPanel.add(emailField,"7,3,f,c");
        // </editor-fold>
        mainPanel.add(firstPanel,"0,0,f,f");

        JPanel secondPanel = new JPanel(
                new TableLayout(
                    new double[][]{
                        {5d,-2d,5d,-1d,10d,-2d,5d,-1d,5d},
                        {5d,-2d,5d,-2d,5d,-2d,5d}
                    }
                ));
        secondPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
        // <editor-fold defaultstate="collapsed" desc="ADDRESS PANEL1">
        JLabel streetLabel = new JLabel(Main.getInstance().translate("ADDRESS_STREET")+":");
        secondPanel.add(streetLabel,"1,1,r,c");
        secondPanel.add(streetField,"3,1,f,c");
        JLabel numberLabel = new JLabel(Main.getInstance().translate("ADDRESS_NUMBER")+":");
            // The number and apartment fields share column 7 through a nested panel. The two fill
            // columns split the width, and the apartment label sits between them at preferred
            // width.
            JPanel numberPanel = new JPanel(
                new TableLayout(
                    new double[][]{
                        {-1d,3d,-2d,3d,-1d},
                        {-2d}
                    }));
            numberPanel.add(numberField, "0,0,f,c");
            JLabel aptLabel = new JLabel(Main.getInstance().translate("ADDRESS_APT"));
            numberPanel.add(aptLabel,"2,0,f,c");
            numberPanel.add(aptField, "4,0,f,c");
        secondPanel.add(numberLabel,"5,1,r,c");
        secondPanel.add(numberPanel,"7,1,f,c");
        JLabel zipLabel = new JLabel(Main.getInstance().translate("ADDRESS_ZIP")+":");
        secondPanel.add(zipLabel,"1,3,r,c");
        secondPanel.add(zipField,"3,3,f,c");
        JLabel cityLabel = new JLabel(Main.getInstance().translate("ADDRESS_CITY")+":");
        secondPanel.add(cityLabel,"5,3,r,c");
        secondPanel.add(cityField,"7,3,f,c");
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="ADDRESS PANEL2">
        JLabel provinceLabel = new JLabel(Main.getInstance().translate("ADDRESS_PROVINCE")+":");
        // Making the combo editable allows free text. The null item added first gives an empty
        // choice ahead of the entries that the constructor appends later.
        provinceCombo.setEditable(true);
        provinceCombo.addItem(null);
        secondPanel.add(provinceLabel,"1,5,r,c");
        secondPanel.add(provinceCombo,"3,5,f,c");
        JLabel countryLabel = new JLabel(Main.getInstance().translate("ADDRESS_COUNTRY")+":");
        countryCombo.setEditable(true);
        countryCombo.addItem(null);
        secondPanel.add(countryLabel,"5,5,r,c");
        secondPanel.add(countryCombo,"7,5,f,c");
        // </editor-fold>
        mainPanel.add(secondPanel,"0,2,f,f");

        JPanel thirdPanel = new JPanel(new TableLayout(
                new double[][]{{5d,-2d,5d,-1d,5d},{5d,-2d,5d}}));
        thirdPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
        // <editor-fold defaultstate="collapsed" desc="COMMENT">
        JLabel commentLabel = new JLabel(Main.getInstance().translate("COMMENT")+":");
        thirdPanel.add(commentLabel,"1,1,r,t");
        thirdPanel.add(new JScrollPane(commentArea),"3,1,f,f");
        // </editor-fold>
        mainPanel.add(thirdPanel,"0,4,f,f");

        // This label explains the red asterisk that marks the name label as required.
        JLabel infoLabel = new JLabel("<html><em style=\"color: red\">*</em> "+
                Main.getInstance().translate("REQUIRED_FIELDS")+"</html>");
        mainPanel.add(infoLabel,"0,6,r,c");

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5,0,0,0));
        BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
        buttonPanel.setLayout(buttonPanelLayout);
        saveButton = new JButton(saveAction);
        buttonPanel.add(saveButton);
        // The glue keeps the save button at the left edge and pushes the close button to the right
        // edge.
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(new JButton(closeAction));
        mainPanel.add(buttonPanel,"0,9,f,c");

        // The JXLayer wraps the whole main panel, so setLocked(true) on busyUI blocks the entire
        // form and shows the wait cursor.
        busyUI = new BusyPainterUI();
        busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        JXLayer<JComponent> layer = new JXLayer<JComponent>(mainPanel);
        layer.setUI(busyUI);

        setLayout(new BorderLayout());
        add(layer,BorderLayout.CENTER);
    }

    public PlenipotentiaryDialog(Window owner,IHasPlenipotentiary host) throws ModelException{
        super(owner);
        this.host = host;
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // DO_NOTHING_ON_CLOSE lets the window listener below send close requests through
        // closeAction, which respects the busy lock.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        Dimension dim = new Dimension(512,480);
        // The dialog is centred on the owner. For an owner at x=100 that is 1024 wide, x becomes
        // 100+(1024-512)/2 = 356. An owner smaller than 512 by 480 yields a negative offset, and
        // the dialog then starts above or left of the owner.
        setLocation(owner.getBounds().x+(owner.getSize().width-dim.width)/2,
                owner.getBounds().y+(owner.getSize().height-dim.height)/2);
        setSize(dim);

        setIconImage(IconBundle.getSmallIcon(IconType.PERSON).getImage());

        initComponents();
        // This is the default title for a new record. setPlenipotentiary and setEditable replace
        // it later when a record is loaded or the mode changes.
        setTitle(Main.getInstance().translate("DIALOG_PLENIPOTENTIARY_NEW"));

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeAction.actionPerformed(new ActionEvent(PlenipotentiaryDialog.this,ActionEvent.ACTION_PERFORMED,null));
            }
        });

        // The session employee is dereferenced for each default setting, so a session without an
        // employee fails here.
        Employee user=Main.getInstance().getSession().getEmployee();

        List<Province> provinces = Province.selectAll();
        for(Province p : provinces) {
            provinceComboModel.addElement(p);
        }
        // The province setting's value is passed to setSelectedItem unchanged, and the editable
        // combo shows it even if it equals no listed Province. setPlenipotentiary later overwrites
        // these defaults for an existing record.
        Setting defaultProvince = user.getSetting("app.setting.default.province");
        if(defaultProvince!=null) {
            provinceCombo.setSelectedItem(defaultProvince.getValue());
        }
        List<Country> countries = Country.selectAll();
        for(Country c : countries) {
            countryComboModel.addElement(c);
        }
        Setting defaultCountry = user.getSetting("app.setting.default.country");
        if(defaultCountry!=null) {
            countryCombo.setSelectedItem(defaultCountry.getValue());
        }
        // The city default is only written into the text field, so it is saved only if the user
        // leaves it in place.
        Setting defaultCity = user.getSetting("app.setting.default.city");
        if(defaultCity!=null) {
            cityField.setText(defaultCity.getValue());
        }
    }
}
