/*
 * Shows a modal dialog for creating a payment for a customer, or for showing and editing an
 * existing one. The constructor builds the form, binds the hotkeys and fills the currency combo,
 * choosing the employee's default currency when one is set. setPayment loads an existing payment
 * into the fields, and setEditable switches between view and edit. Save runs a SwingWorker that
 * either inserts through the customer or updates the payment, firing insert or update events
 * around the call. A busy layer stays locked from the moment Save starts until the worker ends;
 * meanwhile CloseAction refuses to dispose and Save refuses to start again. A failed save is
 * reported in a translated message box.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Currency;
import eu.valvalin.r2.core.model.Customer;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Payment;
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
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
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
import org.jdesktop.swingx.JXDatePicker;

/**
 * Payment Dialog
 */
public
class PaymentDialog extends OperationDialog {

    /** Current Employee */
    private Employee employee = null;

    /** Parent Customer */
    private Customer customer = null;

    /** Toolkit log */
    private static Log log = LogFactory.getLog(PaymentDialog.class);

    /** Busy UI (glasspane) */
    private BusyPainterUI busyUI = null;

    /** Form components */
    private NumberFormat amountFormat = NumberFormat.getInstance();
    /**
     * Its format is amountFormat, which initComponents sets to two decimals; Save reads the value
     * back as a Number.
     */
    private JFormattedTextField amountField =
            new JFormattedTextField(amountFormat);

    /**
     * Filled with Currency objects by the constructor; it stays empty if loading fails.
     */
    private DefaultComboBoxModel currencyModel =
            new DefaultComboBoxModel();

    private JComboBox currencyCombo =
            new JComboBox(currencyModel);

    /**
     * Starts at the current date, so a new payment is dated today unless the user changes it.
     */
    private JXDatePicker datePicker =
            new JXDatePicker(new Date());

    private JTextField titleField = new JTextField(
            new LimitedPlainDocument(255), null, 50);

    private JTextArea commentArea = new JTextArea(5, 10);

    private JTextField employeeField = new JTextField();

    /**
     * Holds only the untranslated voucher codes; the renderer in initComponents turns them into
     * display text.
     */
    private DefaultComboBoxModel voucherModel =
            new DefaultComboBoxModel();

    private JComboBox voucherCombo =
            new JComboBox(voucherModel);

    // reference
    private JButton saveButton = null;


    /** Payment instance */
    private Payment payment = null;


    /**
     * Save Action
     */
    class SaveAction extends MnemonicAction {
        public SaveAction(String text,
                          ImageIcon icon,
                          String desc,
                          KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // The lock is set synchronously before execute below, so a second Enter or click
            // during a save returns here instead of starting another worker.
            if (!isEditable() || busyUI.isLocked())
                return;

            SwingWorker saveWorker = new SwingWorker<Payment, Void>() {

                // The amount is stored in cents: 12.34 becomes Math.round(1234.0) = 1234. This
                // method runs on the worker thread, so the fire...Event calls below do too.
                @Override
                protected Payment doInBackground() throws Exception {

                    // amount in cents
                    int amount = (int) Math.round((
                            (Number) amountField.getValue()).doubleValue()*100);

                    // new payment ?
                    if (payment == null){

                        // notify listeners
                        fireInsertStartedEvent();

                        // Storing the returned payment means a later save in the same dialog takes
                        // the update branch instead of inserting again.
                        payment = customer.addPayment(
                                amount,
                                (Currency)currencyCombo.getSelectedItem(),
                                datePicker.getDate(),
                                titleField.getText(),
                                commentArea.getText(),
                                employee,
                                voucherCombo.getSelectedItem().toString()
                        );

                        // notify listeners
                        fireInsertDoneEvent(payment);
                    }

                    // update
                    else {

                        // notify listeners
                        fireUpdateStartedEvent();

                        // An update keeps the payment's original employee rather than the session
                        // employee, and stores the voucher as its code, such as "VAT", not its
                        // translated text.
                        payment.update(
                                amount,
                                (Currency)currencyCombo.getSelectedItem(),
                                datePicker.getDate(),
                                titleField.getText(),
                                commentArea.getText(),
                                payment.getEmployee(),
                                voucherCombo.getSelectedItem().toString()
                        );

                        // notify listeners
                        fireUpdateDoneEvent(payment);
                    }

                    return payment;
                }
            };

            saveWorker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {

                    if (evt.getPropertyName().equals("state")){

                        // This repeats the lock already taken before execute; setting it twice is
                        // harmless.
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)){
                            busyUI.setLocked(true);
                        }

                        else if (evt.getNewValue().
                                equals(SwingWorker.StateValue.DONE)){

                            // get() rethrows any failure from doInBackground wrapped in an
                            // ExecutionException, which is why the checks below look at
                            // getCause().
                            try {
                                ((SwingWorker)evt.getSource()).get();

                                // Unlocking must come before closeAction, because CloseAction does
                                // nothing while the layer is locked.
                                busyUI.setLocked(false);

                                // let parent dialog close
                                closeAction.actionPerformed(new ActionEvent(this,
                                        ActionEvent.ACTION_PERFORMED, null));

                            } catch (Exception ex) {
                                // Unlocking before the alert lets the user retry or close the
                                // dialog once the message box is dismissed.
                                busyUI.setLocked(false);

                                String msg = null;

                                // A ModelException message is used as a translation key. Example:
                                // a ModelException whose message is "UNKNOWN_MSG" and whose cause
                                // has message m is shown as the translated "UNKNOWN_MSG", a colon,
                                // a newline and then m.
                                if (ex.getCause() != null &&
                                        ex.getCause() instanceof ModelException){

                                    ModelException me = (ModelException)ex.getCause();

                                    // exception cause
                                    if (me.getMessage().equals("UNKNOWN_MSG")){
                                        msg = Main.getInstance().translate("UNKNOWN_MSG") +
                                                ":\n" + me.getCause().getMessage();
                                    }
                                    // exception message
                                    else {
                                        msg = Main.getInstance().translate(me.getMessage());
                                    }
                                }
                                // other exception
                                else {
                                    msg = Main.getInstance().translate("UNKNOWN_MSG") +
                                            ":\n" + ex.getCause().getMessage();
                                }

                                // alert
                                JOptionPane.showMessageDialog(
                                        PaymentDialog.this,
                                        msg,
                                        Main.getInstance().
                                                translate("ERROR_TITLE"),
                                        JOptionPane.ERROR_MESSAGE);

                            } finally {
                                // Running in finally detaches the listener after every DONE event,
                                // whether the save succeeded or failed.
                                SwingWorker worker = (SwingWorker)evt.getSource();
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });

            busyUI.setLocked(true);
            saveWorker.execute();
        }
    }

    /** Close Action */
    class CloseAction extends MnemonicAction {
        public CloseAction(String text,
                           ImageIcon icon,
                           String desc,
                           KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Escape, the window close button and a successful save all end here; while a save
            // holds the lock, the request is dropped.
            if (!busyUI.isLocked()) {
                dispose();
            }
        }
    }


    /**
     * Save and Close actions
     */
    SaveAction saveAction = new SaveAction(
            Main.getInstance().translate("SAVE"),
            IconBundle.getSmallIcon(IconType.SAVE),
            Main.getInstance().translate("SAVE_DESC"), null);

    CloseAction closeAction = new CloseAction(
            Main.getInstance().translate("CLOSE"),
            IconBundle.getSmallIcon(IconType.CLOSE),
            Main.getInstance().translate("CLOSE_DESC"), null);


    /** Set and display a payment */
    public void setPayment(Payment payment) {

        // null means a new payment: the fields are left as they are and the title changes to the
        // "new" heading.
        this.payment = payment;

        if (this.payment != null) {

            String t = Main.getInstance().translate("DIALOG_PAYMENT_EDIT") + ": ";

            // title or date
            if (this.payment.getTitle() != null &&
                    !this.payment.getTitle().isEmpty()) {
                t += this.payment.getTitle();
            } else {
                // Without a non-empty title, the payment's date, formatted as a timestamp, stands
                // in for it in the window title.
                t += Main.getInstance().getTimestampFormat()
                        .format(this.payment.getDate());
            }

            setTitle(t);

            // Converts cents back to units for display: 1234 becomes 12.34.
            amountField.setValue(
                    payment.getAmount() / 100.0);

            // A non-editable JComboBox selects only an entry equal to the given object, so a
            // currency that is not in the loaded model leaves the selection unchanged.
            currencyCombo.setSelectedItem(payment.getCurrency());

            // employee
            employeeField.setText(payment.getEmployee().getName());

            datePicker.setDate(payment.getDate());

            titleField.setText(payment.getTitle());

            commentArea.setText(payment.getComment());

            // The stored voucher string must equal one of the four codes added in initComponents
            // for the selection to change.
            voucherCombo.setSelectedItem(payment.getVoucher());
        }

        // new
        else {

            setTitle(Main.getInstance()
                    .translate("DIALOG_PAYMENT_NEW"));
        }
    }


    @Override
    public void setEditable(boolean editable) {
        // Expects initComponents to have run and setPayment to have set a non-null payment,
        // because it uses saveButton and reads this.payment's title and date.
        super.setEditable(editable);

        // The text inputs use setEditable, while the two combos use setEnabled, since a combo's
        // own editable flag would make its text freely typable instead of locking it.
        amountField.setEditable(editable);

        currencyCombo.setEnabled(editable);

        employeeField.setEditable(editable);

        datePicker.setEditable(editable);

        titleField.setEditable(editable);

        commentArea.setEditable(editable);

        voucherCombo.setEnabled(editable);

        // save button
        saveButton.setVisible(editable);

        // change title
        String t = Main.getInstance().translate(
                (editable ? "DIALOG_PAYMENT_EDIT" : "DIALOG_PAYMENT_VIEW")
        ) + ": ";

       // title or date
        if (this.payment.getTitle() != null &&
                !this.payment.getTitle().isEmpty()) {
            // The title rule matches setPayment; only the heading key changes, to EDIT or VIEW.
            t += this.payment.getTitle();
        } else {
            t += Main.getInstance().getTimestampFormat()
                    .format(this.payment.getDate());
        }

        setTitle(t);
    }


    /** Construct UI of this dialog */
    public void initComponents(){

        // base panel (0, 0: mainPanel, 0, 2: buttonPanel)
        JPanel borderPanel = new JPanel(new TableLayout(new double[][]{
                {-1.0},  // Columns
                {-1.0, 5, -2} // Rows
        }));
        // TableLayout uses -1 for fill and -2 for preferred size: the main panel takes all spare
        // height, followed by a 5-pixel gap, then the button row at its preferred height.
        borderPanel.setBorder(BorderFactory.
                createEmptyBorder(5, 5, 5, 5));


        /*************************
         *       row 0: main *
         *************************/

        // main panel
        JPanel mainPanel = new JPanel(new TableLayout(new double[][]{
                {5, -2, 5, -1, 5, -2, 5, -1, 5},  // Columns
                {5, -2, 5, -2, 5, -2, 5, -1, 5} // Rows
        }));
        // Two label and field pairs per row: the label columns take their preferred width, the two
        // field columns share the rest, and the 5-pixel columns and rows are gaps.
        mainPanel.setBorder(BorderFactory.createLineBorder(
                UIManager.getColor("TaskPane.borderColor")));

        // amount field
        JLabel amountLabel = new JLabel("<html>" +
                Main.getInstance().
                        translate("DUE_AMOUNT") + "<em style=\"color: red\">*</em> :</html>");
        // Constraints read column, row, horizontal alignment, vertical alignment; "r,c"
        // right-aligns the label and centres it vertically.
        mainPanel.add(amountLabel, "1,1,r,c");

        // child panels
        JPanel amountPanel = new JPanel(
                new TableLayout(new double[][]
                {
                        {-1, 3, -2},
                        {-2}
                }));

        // The field's formatter was built on this same NumberFormat instance, so this takes
        // effect; for example, 12.5 is shown as 12.50.
        amountFormat.setMaximumFractionDigits(2);
        amountFormat.setMinimumFractionDigits(2);
        // Starting at 0 means Save always finds a Number, even if the user never types an amount.
        amountField.setValue(0);
        amountField.setHorizontalAlignment(JFormattedTextField.RIGHT);
        amountPanel.add(amountField, "0,0,f,c");

        // currency
        currencyCombo.setRenderer(new DefaultListCellRenderer(){

            @Override
            public Component getListCellRendererComponent(
                    JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {

                JLabel label = (JLabel)super.getListCellRendererComponent(
                        list, value, index, isSelected, cellHasFocus);

                // Currencies are shown by ISO code; null, as with an empty model, renders as empty
                // text.
                label.setText(value == null ? "" : ((Currency)value).getIso());

                return label;
            }
        });

        // The amount panel gives the amount field all spare width and the currency combo its
        // preferred width, with 3 pixels between them.
        amountPanel.add(currencyCombo, "2,0,f,c");

        mainPanel.add(amountPanel, "3,1,f,c");

        // due date
        JLabel dateLabel = new JLabel("<html>" +
                Main.getInstance().
                        translate("DUE_DATE") +
                "<em style=\"color: red\">*</em> :</html>");
        mainPanel.add(dateLabel, "5,1,r,c");
        mainPanel.add(datePicker, "7,1,f,c");

        // payment employee
        JLabel employeeLabel = new JLabel(
                Main.getInstance().
                        translate("PAYMENT_EMPLOYEE") + ":");
        mainPanel.add(employeeLabel, "1,3,r,c");
        // Relies on the constructor having set employee before calling initComponents.
        employeeField.setText(employee.getName());
        // The field is display only; it stays disabled whatever setEditable later does.
        employeeField.setEnabled(false);
        mainPanel.add(employeeField, "3,3,f,c");

        // payment voucher
        JLabel voucherLabel = new JLabel(
                Main.getInstance().
                        translate("PAYMENT_VOUCHER") + ":");
        // These codes are the values that are saved; their order sets the list order, and NONE
        // becomes the initial selection.
        voucherModel.addElement("NONE");
        voucherModel.addElement("VAT");
        voucherModel.addElement("RECEIPT");
        voucherModel.addElement("OTHER");
        voucherCombo.setRenderer(new DefaultListCellRenderer(){
            @Override
            public Component getListCellRendererComponent(JList list,
                                                          Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {

                JLabel label = (JLabel)super.getListCellRendererComponent(
                        list, value, index, isSelected, cellHasFocus);

                // Builds a translation key from the code, for example "RECEIPT" becomes
                // "VOUCHER_RECEIPT".
                label.setText(Main.getInstance().
                        translate("VOUCHER_" + value.toString()));
                return label;
            }
        });

        mainPanel.add(voucherLabel, "5,3,r,c");
        mainPanel.add(voucherCombo, "7,3,f,c");

        // title
        JLabel titleLabel = new JLabel(
                Main.getInstance().
                        translate("TITLE") + ":");
        mainPanel.add(titleLabel, "1,5,r,c");
        // "3,5,7,5" spans the field from column 3 to column 7 of row 5, across the second label
        // column.
        mainPanel.add(titleField, "3,5,7,5");

        // comment
        JLabel commentLabel = new JLabel(
                Main.getInstance().
                        translate("COMMENT") + ":");
        // "t" aligns the label with the top of the multi-line comment area rather than its middle.
        mainPanel.add(commentLabel, "1,7,r,t");

        // comment area
        commentArea.setWrapStyleWord(true);
        // Wrapping at word boundaries keeps long comments within the width, so the scroll pane
        // only needs to scroll vertically.
        commentArea.setLineWrap(true);
        mainPanel.add(new JScrollPane(commentArea), "3,7, 7,7");

        borderPanel.add(mainPanel, "0,0,f,f");


        /*********************
         *   row 2: buttons  *
         *********************/

        // action panel
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel,
                BoxLayout.X_AXIS));
        // SAVE
        saveButton = new JButton(saveAction);
        buttonPanel.add(saveButton);
        // Glue pushes Close to the right edge and leaves Save on the left.
        buttonPanel.add(Box.createHorizontalGlue());
        // CLOSE
        buttonPanel.add(new JButton(closeAction));

        borderPanel.add(buttonPanel, "0,2,f,f");

        // glasspane opaque ui
        busyUI = new BusyPainterUI();
        busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // glasspane UI
        JXLayer<JComponent> layer = new JXLayer<JComponent>(borderPanel);
        // The layer wraps the whole border panel, so locking covers every input and both buttons.
        layer.setUI(busyUI);

        setLayout(new BorderLayout());
        add(layer, BorderLayout.CENTER);
    }

    /**
     * Constructor
     *
     * @param owner
     * @param customer
     */
    public PaymentDialog(Window owner, Customer customer) {

        // The customer and session employee are assigned next, and must be set before
        // initComponents, which reads the employee's name.
        super(owner);

        /** Parent customer */
        this.customer = customer;

        /** Current employee */
        this.employee = Main.getInstance().getSession().getEmployee();

        // modal in whole VM
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

        // closing is handled by the window listener
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // size and location
        Dimension dim = new Dimension(640, 384);
        // Centres the dialog on the owner: an owner at x=0 that is 1280 wide gives (1280 - 640) /
        // 2 = 320; an owner narrower than 640 yields a negative offset.
        setLocation(owner.getBounds().x + (owner.getSize().width - dim.width) / 2,
                owner.getBounds().y + (owner.getSize().height - dim.height) / 2);
        setSize(dim);

        // icon
        setIconImage(IconBundle.getSmallIcon(IconType.CURRENCY).getImage());

        // build UI
        initComponents();

        // BIND HOTKEYS
        // | Close
        KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Escape goes through closeAction, so it respects the busy lock as well.
        getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        // | Apply
        KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        // Enter anywhere in the window starts Save, subject to the editable and lock checks.
        getRootPane().registerKeyboardAction(saveAction, saveKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        // new
        setTitle(Main.getInstance().
                translate("DIALOG_PAYMENT_NEW"));

        //////////
        // register Window listener
        //////////
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
            // Because the default close operation does nothing, the title-bar close reaches
            // dispose only through this call and is blocked while a save runs.
            closeAction.actionPerformed(new ActionEvent(
                    PaymentDialog.this, ActionEvent.ACTION_PERFORMED, null));
            }
        });

        ////////////////////////////////////////////////////////////////////
        // query currencies
        ////////////////////////////////////////////////////////////////////
        try {
            // DefaultComboBoxModel selects the first element added to an empty model, so the first
            // returned currency is preselected unless a default is found below.
            List<Currency> currencies =
                    Currency.selectAll("iso");

            Iterator<Currency> it = currencies.iterator();
            while (it.hasNext()) {
                Currency c = it.next();

                currencyModel.addElement(c);
            }

            ////////////////////////////////////////////////////////////////////
            // select DEFAULT currency
            ////////////////////////////////////////////////////////////////////
            Properties p =
                    Main.getInstance().getSession().getEmployee().getProperties();
            // A missing properties object or an empty setting keeps the first currency selected.
            if (p != null) {
                String currencyString =
                        p.getProperty("app.setting.default.currency", "");

                if (!currencyString.isEmpty()) {

                    Currency currency = null;

                    boolean found = false;
                    int i = 0;
                    // A linear search compares each currency's toString() with the setting; with
                    // entries [A, B, C] and the setting matching B, the loop stops with found true
                    // and i = 1.
                    while (!found && i < currencyCombo.getItemCount()) {
                        currency = (Currency) currencyCombo.getItemAt(i);
                        found = currencyString.equals(currency.toString());

                        // increment index
                        if (!found) {
                            i++;
                        }
                    }

                    // ensure found
                    if (found) {
                        currencyCombo.setSelectedIndex(i);
                    }
                }
            }

        } catch (ModelException e) {
            // On a load failure, the model keeps whatever entries were added before the exception.
            log.error("Loading currencies failed", e);
            // without currencies a payment cannot be saved
            saveAction.setEnabled(false);
            // The owner is used as the parent because this dialog has not yet been shown while the
            // constructor runs.
            JOptionPane.showMessageDialog(
                    owner,
                    Main.getInstance().translate("UNKNOWN_MSG"),
                    Main.getInstance().translate("ERROR_TITLE"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
