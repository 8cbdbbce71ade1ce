/*
 * Runs a modal dialog that creates a claim on a case or edits or shows an existing one. setClaim
 * fills the fields from a claim, or resets them to defaults when given null. The type and
 * execution radio listeners enable or grey out the amount, currency and executor controls, and
 * setEditable layers read-only state over that. Saving runs in a SwingWorker that calls
 * caze.addClaim or claim.update with the amount in cents, and it locks busyUI while it runs. On
 * success the dialog closes; on failure it shows a translated error. The constructor must call
 * initComponents before anything reads busyUI or the radio groups.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Case;
import eu.valvalin.r2.core.model.Claim;
import eu.valvalin.r2.core.model.Currency;
import eu.valvalin.r2.core.model.Institution;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.document.LimitedPlainDocument;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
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
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.swingx.JXDatePicker;

public class ClaimDialog extends OperationDialog {

    /**
     * HTML colour for greyed labels, taken from the look-and-feel. getRGB returns ARGB, so an
     * opaque grey 0xFF808080 gives "ff808080", and substring(2) drops the alpha byte to leave
     * "808080".
     */
    private static final String disabledForegroundHex =
            Integer.toHexString(UIManager.getColor("Label.disabledForeground").
                    getRGB()).substring(2);

    /**
     * Case that receives new claims through addClaim when no claim is loaded. It is set once, by
     * the constructor.
     */
    private Case caze = null;
    private static Log log = LogFactory.getLog(ClaimDialog.class);
    /**
     * Stays null until initComponents creates it. While it is locked, both SaveAction and
     * CloseAction refuse to act, which keeps saves from overlapping and stops the dialog closing
     * mid-save.
     */
    private BusyPainterUI busyUI = null;
    private JTextField nameField = new JTextField(new LimitedPlainDocument(100), null, 10);
    private JXDatePicker dueDatePicker = new JXDatePicker();
    private JCheckBox doneCheck = new JCheckBox(Main.getInstance().translate("CLAIM_DONE"));
    private ButtonGroup typeGroup = new ButtonGroup();
    /**
     * Handles the claim-type radios and is also called directly by setClaim. The command "AMOUNT"
     * enables the amount and currency inputs and marks the amount label as required with a red
     * asterisk; any other command disables them.
     */
    private ActionListener typeListener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getActionCommand().equals("AMOUNT")) {
                amountField.setEnabled(true);
                currencyCombo.setEnabled(true);
                amountLabel.setText("<html>" + Main.getInstance().translate("AMOUNT")
                        + "<em style=\"color: red\">*</em> :</html>");
            } else {
                amountField.setEnabled(false);
                currencyCombo.setEnabled(false);
                // The label itself stays enabled, so the greyed look has to come from the span
                // colour set in the HTML.
                amountLabel.setText("<html><span style=\"color: #" + disabledForegroundHex + "\">" +
                        Main.getInstance().translate("AMOUNT") + "<em>*</em> :</span></html>");
            }
        }
    };

    private JRadioButton otherRadio = new JRadioButton(Main.getInstance().translate("CLAIM_TYPE_OTHER"));
    private JRadioButton amountRadio = new JRadioButton(Main.getInstance().translate("CLAIM_TYPE_AMOUNT"));
    private JLabel amountLabel = new JLabel("<html>" + Main.getInstance().translate("AMOUNT")
            + "<em style=\"color: red\">*</em> :</html>");
    /**
     * Holds the amount in major units, for example 12.5. It is converted to whole cents only when
     * the claim is saved.
     */
    private JFormattedTextField amountField = new JFormattedTextField(Main.getInstance().getCurrencyFormat());
    private DefaultComboBoxModel currencyComboModel = new DefaultComboBoxModel();
    private JComboBox currencyCombo = new JComboBox(currencyComboModel);
    /**
     * Handles the execution radios and is also called directly by setClaim. "COMPULSIVE" enables
     * the executor field and its select button; any other command disables both and greys the
     * label. The field itself is never editable, so the executor can only be set through
     * executorSelectAction.
     */
    private ActionListener executionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getActionCommand().equals("COMPULSIVE")) {
                executorField.setEnabled(true);
                executorSelectAction.setEnabled(true);
                executorLabel.setText("<html>" + Main.getInstance().translate("CLAIM_EXECUTOR")
                        + " :</html>");
            } else {
                executorField.setEnabled(false);
                executorSelectAction.setEnabled(false);
                executorLabel.setText("<html><span style=\"color: #" + disabledForegroundHex + "\">" +
                        Main.getInstance().translate("CLAIM_EXECUTOR") + " :</span></html>");
            }
        }
    };
    private ButtonGroup executionGroup = new ButtonGroup();
    private JRadioButton voluntaryRadio = new JRadioButton(Main.getInstance().translate("CLAIM_EXECUTION_VOLUNTARY"));
    private JRadioButton compulsiveRadio = new JRadioButton(Main.getInstance().translate("CLAIM_EXECUTION_COMPULSIVE"));
    private JLabel executorLabel = new JLabel("<html>" +
            Main.getInstance().translate("CLAIM_EXECUTOR") + " :</html>");
    private JTextField executorField = new JTextField();
    private JTextArea commentArea = new JTextArea();
    private JButton saveButton = new JButton();
    /**
     * Null means a new claim: saving inserts through the case instead of updating this object.
     */
    private Claim claim = null;
    /**
     * Set either from the loaded claim or by the institution picker. It is passed to addClaim or
     * update whichever execution radio is selected.
     */
    private Institution executor = null;

    @Override
    public void setEditable(boolean editable) {
        // set the boolean property
        super.setEditable(editable);
        // lock field
        nameField.setEditable(editable);
        dueDatePicker.setEditable(editable);
        amountRadio.setEnabled(editable);
        otherRadio.setEnabled(editable);
        amountField.setEditable(editable);
        // The currency combo and the executor picker are enabled only when editing is allowed and
        // their radio is selected. This keeps them consistent with the state the listeners left
        // behind.
        currencyCombo.setEnabled(editable && amountRadio.isSelected());
        voluntaryRadio.setEnabled(editable);
        compulsiveRadio.setEnabled(editable);
        executorSelectAction.setEnabled(editable && compulsiveRadio.isSelected());
        // The Save button is hidden in read-only mode. The Enter shortcut is blocked separately,
        // by the isEditable check inside SaveAction.
        saveButton.setVisible(editable);
        doneCheck.setEnabled(editable);
        commentArea.setEditable(editable);
        // set the title
        setTitle(claim != null
                ? Main.getInstance().translate(
                editable ? "DIALOG_CLAIM_EDIT" : "DIALOG_CLAIM_VIEW") + ": " + claim.getName()
                : Main.getInstance().translate("DIALOG_CLAIM_NEW"));
    }

    /**
     * Loads a claim into the fields, or resets them for a new claim when given null. The radio
     * setSelected calls do not fire action listeners, so both listeners are invoked by hand with
     * the matching command. Without this, the enabled state of the amount and executor controls
     * would not match the selected radios.
     */
    public void setClaim(Claim claim) {
        this.claim = claim;
        if (this.claim == null) {
            // reset the fields
            nameField.setText(null);
            dueDatePicker.setDate(null);
            amountRadio.setSelected(true);
            // Default for a new claim is an amount claim with compulsory execution, the same
            // defaults initComponents selects.
            typeListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "AMOUNT"));
            executionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "COMPULSIVE"));
            commentArea.setText(null);
            doneCheck.setSelected(false);
        } else {
            String t = Main.getInstance().translate("DIALOG_CLAIM_EDIT");
            // Sets an edit title immediately; a later setEditable call replaces it with the edit
            // or view title.
            setTitle(t + ": " + claim.getName());
            // fill the fields
            nameField.setText(claim.getName());
            dueDatePicker.setDate(claim.getDueDate());
            if (claim.getType().equals("AMOUNT")) {
                amountRadio.setSelected(true);
                // the amount is stored in cents, then we must divide it by 100
                amountField.setValue(claim.getAmount() / 100.0);
                currencyCombo.setSelectedItem(claim.getCurrency());
            } else {
                otherRadio.setSelected(true);
            }
            // The claim's own type is used as the command, so any type other than "AMOUNT"
            // disables the amount inputs.
            typeListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, claim.getType()));
            if (claim.getExecution().equals("VOLUNTARY")) {
                voluntaryRadio.setSelected(true);
            } else {
                compulsiveRadio.setSelected(true);
                // The executor is only copied from the claim on the compulsory branch. A null
                // executor leaves the field text as it was.
                executor = claim.getExecutor();
                if (executor != null) {
                    executorField.setText(executor.getName());
                }
            }
            // Same reasoning as the type listener: this syncs the executor controls with the radio
            // just selected.
            executionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, claim.getExecution()));
            commentArea.setText(claim.getComment());
            doneCheck.setSelected(claim.isDone());
        }
    }

    public Claim getClaim() {
        return claim;
    }

    /**
     * Internal action class that manages the click on the save button to empower the keyboard shortcuts.
     */
    private class SaveAction extends MnemonicAction {

        public SaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Does nothing in read-only mode, or while a save is already in progress. This way a
            // repeated Enter cannot start a second worker.
            if (!isEditable() || busyUI.isLocked()) {
                return;
            }

            SwingWorker saveWorker = new SwingWorker<Claim, Void>() {
                @Override
                protected Claim doInBackground() throws Exception {
                    // the amount is stored in cents, then we must multiply it by 100
                    int amount = (int) Math.round(((Number) amountField.getValue()).doubleValue() * 100);
                    // Insert path: the case creates and returns the new claim. This dialog's claim
                    // field is left null.
                    if (claim == null) {
                        // insert
                        return caze.addClaim((Currency) currencyCombo.getSelectedItem(),
                                dueDatePicker.getDate(),
                                typeGroup.getSelection().getActionCommand(),
                                nameField.getText().trim(),
                                commentArea.getText().trim(),
                                amount,
                                executionGroup.getSelection().getActionCommand(),
                                executor,
                                doneCheck.isSelected());
                    } else {
                        // update
                        fireUpdateStartedEvent();
                        // Update path, bracketed by OperationDialog's update events. If update
                        // throws, the done event is never fired and the exception reaches the
                        // state listener through get().
                        claim.update((Currency) currencyCombo.getSelectedItem(),
                                dueDatePicker.getDate(),
                                typeGroup.getSelection().getActionCommand(),
                                nameField.getText().trim(),
                                commentArea.getText().trim(),
                                amount,
                                executionGroup.getSelection().getActionCommand(),
                                executor,
                                doneCheck.isSelected());
                        fireUpdateDoneEvent(claim);
                        return claim;
                    }
                }
            };
            // Reacts only to the worker's "state" property. STARTED locks the layer; DONE either
            // closes the dialog or reports the failure.
            saveWorker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            busyUI.setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            try {
                                // get() rethrows any exception from doInBackground wrapped in an
                                // ExecutionException. That is why the handler below inspects
                                // getCause().
                                Claim c = (Claim) ((SwingWorker) evt.getSource()).get();
                                // unlock parent and dispose dialog
                                busyUI.setLocked(false);
                                // The lock is released first because CloseAction ignores requests
                                // while busyUI is locked.
                                closeAction.actionPerformed(new ActionEvent(
                                        this, ActionEvent.ACTION_PERFORMED, null));
                            } catch (Exception ex) {
                                // unlock parent and show exception
                                busyUI.setLocked(false);
                                // prepare the message
                                String msg = null;
                                // A ModelException message is used as a translation key. The
                                // special key "UNKNOWN_MSG" also appends the message of the
                                // exception underneath it.
                                if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
                                    ModelException me = (ModelException) ex.getCause();
                                    if (me.getMessage().equals("UNKNOWN_MSG")) {
                                        // show the original cause
                                        msg = Main.getInstance().translate("UNKNOWN_MSG")
                                                + ":\n" + me.getCause().getMessage();
                                    } else {
                                        msg = Main.getInstance().translate(me.getMessage());
                                    }
                                } else {
                                    // Any other failure is shown as an unknown error followed by
                                    // the cause's own message.
                                    msg = Main.getInstance().translate("UNKNOWN_MSG")
                                            + ":\n" + ex.getCause().getMessage();
                                }
                                // show exception message
                                JOptionPane.showMessageDialog(ClaimDialog.this,
                                        msg,
                                        Main.getInstance().translate("ERROR_TITLE"),
                                        JOptionPane.ERROR_MESSAGE);
                            } finally {
                                SwingWorker worker = (SwingWorker) evt.getSource();
                                // Runs on success and on failure, so the worker drops this
                                // listener once it has finished.
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });
            // Locks before execute rather than waiting for the STARTED event. This closes the gap
            // in which a second Enter could otherwise pass the isLocked check.
            busyUI.setLocked(true);
            saveWorker.execute();
        }
    }

    /**
     * Internal action class that closes this dialog.
     */
    private class CloseAction extends MnemonicAction {

        public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // A request to close is ignored while a save holds the lock. This covers the Close
            // button, Escape and the window close button, which all come through here.
            if (!busyUI.isLocked()) {
                dispose();
            }
        }
    }

    private class ExecutorSelectAction extends MnemonicAction {

        public ExecutorSelectAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Opens the institution picker. Its "institution" property change becomes the
            // executor, and a null value clears both the executor and the field text. The listener
            // is registered before the picker is shown.
            QuickInstitutionDialog qid = new QuickInstitutionDialog(ClaimDialog.this);
            qid.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("institution")) {
                        executor = (Institution) evt.getNewValue();
                        executorField.setText(executor == null ? null : executor.getName());
                    }
                }
            });
            qid.setVisible(true);
        }
    }
    // save icon and action
    SaveAction saveAction = new SaveAction(Main.getInstance().translate("SAVE"),
            IconBundle.getSmallIcon(IconType.SAVE),
            Main.getInstance().translate("SAVE_DESC"),
            null);
    // close icon and action
    CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"),
            IconBundle.getSmallIcon(IconType.CLOSE),
            Main.getInstance().translate("CLOSE_DESC"),
            null);
    /**
     * Icon-only button, since its text is empty; its description comes from the CLAIM_SELECT_DESC
     * translation.
     */
    ExecutorSelectAction executorSelectAction = new ExecutorSelectAction(
            "",
            IconBundle.getSmallIcon(IconType.SELECT),
            Main.getInstance().translate("CLAIM_SELECT_DESC"),
            null);

    /**
     * Initialize components.
     */
    public void initComponents() {
        // set border panel
        JPanel borderPanel = new JPanel(new TableLayout(new double[][]{
                    {TableLayout.FILL},
                    {TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
                        TableLayout.FILL, 5, TableLayout.PREFERRED}
                }));
        // Five stacked sections sit at rows 0, 2, 4, 6 and 8, with 5-pixel gaps between them. Only
        // row 6, the comment section, is FILL, so it takes all extra height when the dialog grows.
        borderPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // set first panel
        JPanel firstPanel = new JPanel(new TableLayout(new double[][]{
                    {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 10,
                        TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
                    {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}
                }));
        firstPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
        // name
        JLabel nameLabel = new JLabel("<html>" + Main.getInstance().translate("CLAIM_NAME")
                + "<em style=\"color: red\">*</em> :</html>");
        // TableLayout constraints read "column,row,horizontal,vertical", where r, c and f mean
        // right, centre and fill.
        firstPanel.add(nameLabel, "1,1,r,c");
        firstPanel.add(nameField, "3,1,f,c");
        // due date
        JLabel dueDateLabel = new JLabel(Main.getInstance().translate("CLAIM_DUE_DATE") + ":");
        firstPanel.add(dueDateLabel, "5,1,r,c");
        firstPanel.add(dueDatePicker, "7,1,f,c");
        // done check
        firstPanel.add(doneCheck, "3,3,7,3");
        borderPanel.add(firstPanel, "0,0,f,f");
        // claim type
        JPanel secondPanel = new JPanel(new TableLayout(new double[][]{
                    {5, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 100,
                        TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
                    {5, TableLayout.PREFERRED, 5}
                }));
        secondPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")),
                Main.getInstance().translate("CLAIM_TYPE")));
        // type radios
        otherRadio.setActionCommand("OTHER");
        otherRadio.addActionListener(typeListener);
        typeGroup.add(otherRadio);
        secondPanel.add(otherRadio, "1,1,r,c");
        amountRadio.setActionCommand("AMOUNT");
        amountRadio.addActionListener(typeListener);
        // Amount is the default type, which matches amountLabel's initial required-field text.
        amountRadio.setSelected(true); // default
        typeGroup.add(amountRadio);
        secondPanel.add(amountRadio, "3,1,r,c");
        secondPanel.add(amountLabel, "5,1,r,c");
        JPanel amountPanel = new JPanel(new TableLayout(new double[][]{
                    {TableLayout.FILL, 5, TableLayout.PREFERRED},
                    {TableLayout.PREFERRED}}));
        // Seeds a numeric value so that the save worker's cast of getValue() to Number works even
        // if the user never types an amount.
        amountField.setValue(0f);
        amountField.setHorizontalAlignment(JFormattedTextField.RIGHT);
        amountPanel.add(amountField, "0,0,f,c");
        // Shows each currency by its ISO code. Note that the default-currency lookup in the
        // constructor compares against toString(), not the ISO code.
        currencyCombo.setRenderer(new DefaultListCellRenderer() {

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value != null) {
                    Currency c = (Currency) value;
                    label.setText(c.getIso());
                }
                return label;
            }
        });
        amountPanel.add(currencyCombo, "2,0,f,c");
        secondPanel.add(amountPanel, "7,1,f,c");
        borderPanel.add(secondPanel, "0,2,f,f");
        // claim execution
        JPanel thirdPanel = new JPanel(new TableLayout(new double[][]{
                    {5, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10,
                        TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
                    {5, TableLayout.PREFERRED, 5}
                }));
        thirdPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")),
                Main.getInstance().translate("CLAIM_EXECUTION")));
        // how can be executed
        voluntaryRadio.setActionCommand("VOLUNTARY");
        voluntaryRadio.addActionListener(executionListener);
        executionGroup.add(voluntaryRadio);
        thirdPanel.add(voluntaryRadio, "1,1,r,c");
        compulsiveRadio.setActionCommand("COMPULSIVE");
        compulsiveRadio.addActionListener(executionListener);
        // Compulsory is the default execution, so the executor controls start enabled.
        compulsiveRadio.setSelected(true); // default
        executionGroup.add(compulsiveRadio);
        thirdPanel.add(compulsiveRadio, "3,1,r,c");
        // executor
        thirdPanel.add(executorLabel, "5,1,r,c");
        JPanel executorPanel = new JPanel(new TableLayout(new double[][]{
                    {TableLayout.FILL, 5, TableLayout.PREFERRED},
                    {TableLayout.PREFERRED}}));
        // The executor name is display-only; the value in the executor field is what actually gets
        // saved.
        executorField.setEditable(false);
        executorPanel.add(executorField, "0,0,f,c");
        executorPanel.add(new JButton(executorSelectAction), "2,0,f,c");
        thirdPanel.add(executorPanel, "7,1,f,c");
        borderPanel.add(thirdPanel, "0,4,f,f");
        // comment
        JPanel fourthPanel = new JPanel(new TableLayout(new double[][]{
                    {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
                    {5, TableLayout.FILL, 5}
                }));
        fourthPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
        JLabel commentLabel = new JLabel(Main.getInstance().translate("COMMENT") + ":");
        fourthPanel.add(commentLabel, "1,1,r,t");
        fourthPanel.add(new JScrollPane(commentArea), "3,1,f,f");
        borderPanel.add(fourthPanel, "0,6,f,f");
        // actions
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        // save button
        saveButton = new JButton(saveAction);
        buttonPanel.add(saveButton);
        buttonPanel.add(Box.createHorizontalGlue());
        // close button
        buttonPanel.add(new JButton(closeAction));
        borderPanel.add(buttonPanel, "0,8,f,f");
        // build the layer and the parent panel
        busyUI = new BusyPainterUI();
        busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        JXLayer<JComponent> layer = new JXLayer<JComponent>(borderPanel);
        layer.setUI(busyUI);
        // build the main JDialog
        setLayout(new BorderLayout());
        add(layer, BorderLayout.CENTER);
    }

    /**
     * Constructor.
     *
     * @param owner the owner window of this dialog
     * @param caze the legal case to which the claim is attached
     */
    public ClaimDialog(Window owner, Case caze) {
        // The dialog is centred on the owner, so owner must be non-null. For an owner at (100,50)
        // sized 1000x800, the 640x460 dialog lands at x = 100 + 360/2 = 280 and y = 50 + 340/2 =
        // 220.
        super(owner);
        // set data provider
        this.caze = caze;
        // set to application modality
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // default close operations
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // set initial size
        Dimension dim = new Dimension(640, 460);
        // set location and size
        setLocation(owner.getBounds().x + ((owner.getSize().width - dim.width) / 2),
                owner.getBounds().y + ((owner.getSize().height - dim.height) / 2));
        setSize(dim);
        // set the icon
        setIconImage(IconBundle.getSmallIcon(IconType.PERSON).getImage());
        // init components
        initComponents();
        // add keyboard shortcuts
        // ESC to close
        KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Escape goes through closeAction, so it respects the save lock.
        getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        // ENTER to save
        KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        // Enter anywhere in the window triggers a save. Components that bind Enter themselves
        // while focused, such as the comment JTextArea, handle it first.
        getRootPane().registerKeyboardAction(saveAction, saveKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        // set the title
        setTitle(Main.getInstance().translate("DIALOG_CLAIM_NEW"));
        // add a custom closing listener
        addWindowListener(new WindowAdapter() {

            // Because closing does nothing by default, the window's close button is routed through
            // closeAction so the save lock applies to it too.
            @Override
            public void windowClosing(WindowEvent e) {
                // trigger the close action
                closeAction.actionPerformed(new ActionEvent(ClaimDialog.this, ActionEvent.ACTION_PERFORMED, null));
            }
        });
        // load currencies and current default
        try {
            // Fills the currency model with every currency returned. DefaultComboBoxModel selects
            // the first element added, and that selection stays if no default matches below.
            List<Currency> currencies = Currency.selectAll("iso");
            for (Currency c : currencies) {
                currencyComboModel.addElement(c);
            }
            // get the properties of the logged employee
            Properties p = Main.getInstance().getSession().getEmployee().getProperties();
            if (p != null) {
                // An empty or missing setting means no preferred currency, and the first loaded
                // currency stays selected.
                String currencyString = p.getProperty("app.setting.default.currency", "");
                if (!currencyString.isEmpty()) {
                    Currency currency = null;
                    boolean found = false;
                    int i = 0;
                    // Linear search comparing the setting with each currency's toString(). For
                    // example, if the third item matches, i stops at 2 and index 2 is selected; if
                    // nothing matches, i reaches getItemCount() and the selection is left
                    // unchanged.
                    while (!found && i < currencyCombo.getItemCount()) {
                        currency = (Currency) currencyCombo.getItemAt(i);
                        // compare the currency text
                        found = currencyString.equals(currency.toString());
                        if (!found) {
                            i++;
                        }
                    }
                    if (found) {
                        currencyCombo.setSelectedIndex(i);
                    }
                }
            }
        } catch (Exception ex) {
            // Covers failures while loading either the currencies or the employee properties.
            log.error("Cannot load the currencies or the employee properties", ex);
            JOptionPane.showMessageDialog(owner,
                    Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage(),
                    Main.getInstance().translate("ERROR_TITLE"),
                    JOptionPane.ERROR_MESSAGE);
            // Saving is disabled only when no currency at all was loaded. If the currencies loaded
            // but the properties failed, saving stays available.
            if (currencyComboModel.getSize() == 0) {
                saveAction.setEnabled(false);
            }
        }
    }
}
