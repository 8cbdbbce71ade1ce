/*
 * Builds and runs the modal dialog that creates, views and edits a Person record across five tabs:
 * basic data, address, contacts, finance and the data-protection fields. The constructor loads
 * provinces, countries and currencies and reads the session employee, then calls initComponents,
 * and only after that applies privilege and mode limits to the built widgets. setPerson fills the
 * widgets from an existing record and replays the type, correspondence, settlement and limit
 * listeners so enabled states match the loaded values; setEditable then switches between edit and
 * view. Saving and contact deletion run their model calls in SwingWorkers, and the BusyPainterUI
 * lock on the wrapping JXLayer acts as a shared busy flag that blocks repeat saves and closing.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Contact;
import eu.valvalin.r2.core.model.Country;
import eu.valvalin.r2.core.model.Currency;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Person;
import eu.valvalin.r2.core.model.Privilege;
import eu.valvalin.r2.core.model.Province;
import eu.valvalin.r2.core.model.Setting;
import eu.valvalin.r2.core.model.Settlement;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.operation.OperationEvent;
import eu.valvalin.r2.core.operation.OperationListener;
import eu.valvalin.r2.core.operation.OperationState;
import eu.valvalin.r2.core.operation.OperationType;
import eu.valvalin.r2.core.view.document.LimitedPlainDocument;
import eu.valvalin.r2.core.view.document.MobileDocument;
import eu.valvalin.r2.core.view.document.NipDocument;
import eu.valvalin.r2.core.view.document.PeselDocument;
import eu.valvalin.r2.core.view.document.RegonDocument;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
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
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.SortOrder;

/**
 * Extends OperationDialog, which supplies the inherited editable state checked before saving and
 * the fireInsert and fireUpdate event methods the save worker calls to report results to operation
 * listeners.
 */
public class PersonDialog extends OperationDialog
{
    /**
     * Values for the mode argument of the two-argument constructor. MODE_CUSTOMER preselects the
     * customer radio and hides the opponent one, MODE_OPPONENT does the reverse, and MODE_BOTH,
     * which the one-argument constructor passes, leaves both radios visible with customer
     * selected.
     */
    public static final int MODE_BOTH = 0;
    public static final int MODE_OPPONENT = 1;
    public static final int MODE_CUSTOMER = 2;
    /**
     * Line border colour for every grouped sub-panel, read from the look and feel once when the
     * class loads, so a later look-and-feel change does not reach it.
     */
    public static final Color borderColor = UIManager.getColor("TaskPane.borderColor");
    /**
     * Disabled label colour as hex digits for the inline HTML label styles. getRGB packs alpha
     * into the top byte, so an opaque grey gives 0xFF808080, toHexString turns that into
     * "ff808080", and substring(2) drops the alpha pair to leave "808080".
     */
    public static final String disableForegroundHex = Integer.toHexString(UIManager.getColor("Label.disabledForeground").getRGB()).substring(2);
    private Log log = LogFactory.getLog(PersonDialog.class);
    /**
     * Created in initComponents. Its locked flag is the dialog's busy state: it is set around the
     * save and delete workers and checked by SaveAction and CloseAction.
     */
    private BusyPainterUI busyUI = null;
    /**
     * Null while the dialog is creating a new record. setPerson sets it for edit or view, and the
     * save worker replaces it with the insert result. SaveAction uses null to choose insert over
     * update, and the contact actions pass it to ContactDialog.
     */
    private Person person = null;
    /**
     * Type radios in typeGroup. Personal starts selected, so one of the three is always selected,
     * and its action command is the type string SaveAction stores.
     */
    private JRadioButton personalRadio = new JRadioButton(Main.getInstance().translate("PERSON_TYPE_PERSONAL"), true);
    private JRadioButton companyRadio = new JRadioButton(Main.getInstance().translate("PERSON_TYPE_COMPANY"), false);
    private JRadioButton otherRadio = new JRadioButton(Main.getInstance().translate("PERSON_TYPE_OTHER"), false);
    /**
     * Free-text type description, enabled only while the OTHER type is chosen.
     */
    private JTextField typeField = new JTextField(new LimitedPlainDocument(100), null, 20);
    private ButtonGroup typeGroup = new ButtonGroup();
    /**
     * typeActionListener rewrites this markup. A red asterisk marks a field required for the
     * current type, and the grey span in the disabled colour marks a field that type does not use.
     */
    private JLabel firstNameLabel = new JLabel("<html>" + Main.getInstance().translate("FIRST_NAME") + "<em style=\"color: red\">*</em> :</html>");
    private JTextField firstNameField = new JTextField(new LimitedPlainDocument(50), null, 30);
    private JLabel lastNameLabel = new JLabel("<html>" + Main.getInstance().translate("LAST_NAME") + "<em style=\"color: red\">*</em> :</html>");
    private JTextField lastNameField = new JTextField(new LimitedPlainDocument(50), null, 30);
    private JLabel nameLabel = new JLabel("<html><span style=\"color: " + disableForegroundHex + "\">" + Main.getInstance().translate("PERSON_NAME") + "<em>*</em> :</span></html>");
    /**
     * Name text for non-personal records. It starts disabled because PERSONAL is the default type.
     * When it is non-empty, setPerson and setEditable use it in the window title in place of first
     * and last name.
     */
    private JTextArea nameArea = new JTextArea(new LimitedPlainDocument(255));
    /**
     * Kind radios. Only customerRadio.isSelected() reaches the model on save, so opponent is
     * stored as "not a customer".
     */
    private JRadioButton customerRadio = new JRadioButton(Main.getInstance().translate("PERSON_CUSTOMER"), true);
    private JRadioButton opponentRadio = new JRadioButton(Main.getInstance().translate("PERSON_OPPONENT"), false);
    private ButtonGroup kindGroup = new ButtonGroup();
    private JLabel peselLabel = new JLabel(Main.getInstance().translate("PERSON_PESEL") + ":");
    private JTextField peselField = new JTextField(new PeselDocument(), null, 11);
    private JLabel nipLabel = new JLabel(Main.getInstance().translate("PERSON_NIP") + ":");
    private JTextField nipField = new JTextField(new NipDocument(), null, 13);
    private JLabel regonLabel = new JLabel(Main.getInstance().translate("PERSON_REGON") + ":");
    private JTextField regonField = new JTextField(new RegonDocument(), null, 10);
    private JLabel krsLabel = new JLabel(Main.getInstance().translate("PERSON_KRS") + ":");
    private JTextField krsField = new JTextField(new LimitedPlainDocument(255), null, 50);
    private JComboBox ibanCountryCombo = null;
    private JTextField ibanField = new JTextField(new LimitedPlainDocument(50), null, 30);
    private JCheckBox vatCheck = new JCheckBox(Main.getInstance().translate("PERSON_VAT"));
    private JTextField phoneField = new JTextField(new LimitedPlainDocument(50), null, 30);
    private JTextField faxField = new JTextField(new LimitedPlainDocument(50), null, 20);
    private JTextField mobileField = new JTextField(new MobileDocument(20), null, 20);
    private JTextField emailField = new JTextField(new LimitedPlainDocument(255), null, 50);
    private JTextField wwwField = new JTextField(new LimitedPlainDocument(255), null, 50);
    private JTextField streetField = new JTextField(new LimitedPlainDocument(50), null, 30);
    private JTextField numberField = new JTextField(new LimitedPlainDocument(10), null, 10);
    private JTextField aptField = new JTextField(new LimitedPlainDocument(10), null, 10);
    private JTextField zipField = new JTextField(new LimitedPlainDocument(20), null, 20);
    private JTextField cityField = new JTextField(new LimitedPlainDocument(20), null, 20);
    private JComboBox provinceCombo = null;
    private JComboBox countryCombo = null;
    private JCheckBox correspondenceCheck = new JCheckBox(Main.getInstance().translate("PERSON_CORESPONDENCE"));
    private JLabel cStreetLabel = null;
    private JTextField cStreetField = new JTextField(new LimitedPlainDocument(50), null, 30);
    private JLabel cNumberLabel = null;
    private JTextField cNumberField = new JTextField(new LimitedPlainDocument(10), null, 10);
    private JLabel cAptLabel = null;
    private JTextField cAptField = new JTextField(new LimitedPlainDocument(10), null, 10);
    private JLabel cZipLabel = null;
    private JTextField cZipField = new JTextField(new LimitedPlainDocument(20), null, 20);
    private JLabel cCityLabel = null;
    private JTextField cCityField = new JTextField(new LimitedPlainDocument(20), null, 20);
    private JLabel cProvinceLabel = null;
    private JComboBox cProvinceCombo = null;
    private JLabel cCountryLabel = null;
    private JComboBox cCountryCombo = null;
    /**
     * Same object as the JXTable's model. The contact actions add and remove rows through this
     * field, and SaveAction reads the contact list back from the table for a new record.
     */
    private ModelTableModel<Contact> tableModel = null;
    private JXTable table = null;
    /**
     * The finance panel and its layout are kept in fields so the constructor can drop the
     * settlement row after initComponents for users without FINANCE_SELECT.
     */
    private JPanel financePanel = null;
    private TableLayout financePanelLayout = null;
    private JPanel settlementPanel = null;
    private TableLayout settlementPanelLayout = null;
    private JRadioButton caseRadio = new JRadioButton(Main.getInstance().translate("SETTLEMENT_TYPE_CASE"));
    private JRadioButton hourlyRadio = new JRadioButton(Main.getInstance().translate("SETTLEMENT_TYPE_HOURLY"));
    private JRadioButton lumpRadio = new JRadioButton(Main.getInstance().translate("SETTLEMENT_TYPE_LUMP"));
    private ButtonGroup settlementTypeGroup = new ButtonGroup();
    /**
     * Settlement labels start in the grey disabled style because CASE is the default settlement
     * type, and CASE leaves amount, limit and overtime unused.
     */
    private JLabel amountLabel = new JLabel("<html><span style=\"color: #" + disableForegroundHex + "\">" + Main.getInstance().translate("SETTLEMENT_AMOUNT") + "<em>*</em> :</span></html>");
    /**
     * amountFormat is shared by amountField and overtimeField, so the two-decimal setting made in
     * initComponents governs both. limitFormat is separate and is set to parse whole numbers only.
     */
    private NumberFormat amountFormat = NumberFormat.getInstance();
    private NumberFormat limitFormat = NumberFormat.getInstance();
    private JFormattedTextField amountField = new JFormattedTextField(amountFormat);
    private JComboBox currencyCombo = null;
    private JCheckBox limitBox = new JCheckBox("<html><span style=\"color: #" + disableForegroundHex + "\">" + Main.getInstance().translate("SETTLEMENT_LIMIT") + "<em>*</em> :</span></html>");
    private JFormattedTextField limitField = new JFormattedTextField(limitFormat);
    private JLabel overtimeLabel = new JLabel("<html><span style=\"color: #" + disableForegroundHex + "\">" + Main.getInstance().translate("SETTLEMENT_OVERTIME") + "<em>*</em> :</span></html>");
    private JFormattedTextField overtimeField = new JFormattedTextField(amountFormat);
    private JTextArea commentArea = new JTextArea();
    private JComboBox createdByCombo = null;
    private JXDatePicker enteredAtPicker = null;
    private JTextArea sourceArea = null;
    private JTextArea transferArea = null;
    private JTextArea objectionArea = null;
    /**
     * These listeners are kept in fields instead of anonymous locals so setPerson can call them
     * directly. Calling setSelected on a button in code fires no ActionEvent, so without these
     * direct calls the enabled states would not follow the loaded values.
     */
    ActionListener typeActionListener = null;
    ActionListener correspondenceActionListener = null;
    ActionListener settlementTypeListener = null;
    ActionListener limitActionListener = null;
    /**
     * Reference lists filled in the constructor before initComponents iterates over them to build
     * the combos. When loading fails, any list still unset is replaced by an empty list.
     */
    private List<Country> countries = null;
    private List<Province> provincies = null;
    private List<Currency> currencies = null;
    private JButton saveButton = null;
    private JButton reportButton = null;
    private JButton addButton = null; // contacts tab
    private JButton editButton = null; // contacts tab
    private JButton deleteButton = null; // contacts tab
    private JButton viewButton = null; // contacts tab
    /**
     * Session employee, read in the constructor. initComponents reads its default city, province
     * and country settings, and the constructor and setEditable check its privileges.
     */
    private Employee user = null;
    /**
     * One of the MODE_ constants. It is read only once, in the constructor, to choose which kind
     * radio is shown.
     */
    private int mode = 0;

    /**
     * Saves the form in the background. It does nothing while the dialog is read-only or busy.
     * Otherwise it locks the layer, runs an insert or update, closes the dialog on success, or
     * shows a translated error.
     */
    class SaveAction extends MnemonicAction
    {
        public SaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke)
        {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The busy check stops a second save, for example a repeated Enter press, while a save
            // or delete worker still holds the lock.
            if (!PersonDialog.this.isEditable() || busyUI.isLocked()) return;

            SwingWorker<Person, Void> worker = new SwingWorker<Person, Void>()
            {
                @Override
                protected Person doInBackground() throws Exception
                {
                    // Amount and overtime are stored in hundredths, rounded, so 12.34 becomes 1234.
                    // The fields start at 0.0f in initComponents, which ensures getValue() returns
                    // a Number here.
                    int amount = (int) Math.round(((Number) amountField.getValue()).doubleValue() * 100);
                    // The limit is not scaled. Its format parses whole numbers only and intValue()
                    // drops any fraction, so 40 is stored as 40, and setPerson puts the stored
                    // limit back unchanged.
                    int limit = ((Number) limitField.getValue()).intValue();
                    int overtime = (int) Math.round(((Number) overtimeField.getValue()).doubleValue() * 100);
                    // A null person means the dialog was opened for a new record. In that branch
                    // the insert result replaces the null and is passed on with the done event.
                    if (person == null)
                    {
                        // Started and done events bracket the model call. If the call throws, the
                        // done event is never fired, and the exception surfaces through
                        // worker.get() in the state listener.
                        fireInsertStartedEvent();
                        // The province and country selections go through as plain objects because
                        // the editable combos can hold either a list entry or text the user typed.
                        // The contacts collected in the table so far are handed over together with
                        // the new record.
                        person = Person.insert(nameArea.getText().trim(),
                                firstNameField.getText().trim(), lastNameField.getText().trim(),
                                nipField.getText().trim(), peselField.getText().trim(),
                                regonField.getText().trim(), krsField.getText().trim(),
                                streetField.getText().trim(), numberField.getText().trim(),
                                aptField.getText().trim(), zipField.getText().trim(),
                                cityField.getText().trim(), provinceCombo.getSelectedItem(),
                                countryCombo.getSelectedItem(), correspondenceCheck.isSelected(),
                                cStreetField.getText().trim(), cNumberField.getText().trim(),
                                cAptField.getText().trim(), cZipField.getText().trim(),
                                cCityField.getText().trim(), cProvinceCombo.getSelectedItem(),
                                cCountryCombo.getSelectedItem(), ibanField.getText().toString().trim(),
                                vatCheck.isSelected(), phoneField.getText().trim(),
                                mobileField.getText().trim(), faxField.getText().trim(),
                                emailField.getText().trim(), wwwField.getText().trim(),
                                typeGroup.getSelection().getActionCommand(), typeField.getText().trim(),
                                commentArea.getText().trim(), customerRadio.isSelected(),
                                settlementTypeGroup.getSelection().getActionCommand(),
                                amount, (Currency) currencyCombo.getSelectedItem(),
                                limitBox.isSelected(), limit, overtime, ((ModelTableModel<Contact>) table.getModel()).getData(),
                                (Employee) createdByCombo.getSelectedItem(),
                                        enteredAtPicker.getDate(), sourceArea.getText(), transferArea.getText(), objectionArea.getText());
                        fireInsertDoneEvent(person);
                    } else
                    {
                        fireUpdateStartedEvent();
                        // Update takes the same form values as insert except the contact list,
                        // which only insert receives.
                        person.update(nameArea.getText().trim(),
                                firstNameField.getText().trim(), lastNameField.getText().trim(),
                                nipField.getText().trim(), peselField.getText().trim(),
                                regonField.getText().trim(), krsField.getText().trim(),
                                streetField.getText().trim(), numberField.getText().trim(),
                                aptField.getText().trim(), zipField.getText().trim(),
                                cityField.getText().trim(), provinceCombo.getSelectedItem(),
                                countryCombo.getSelectedItem(), correspondenceCheck.isSelected(),
                                cStreetField.getText().trim(), cNumberField.getText().trim(),
                                cAptField.getText().trim(), cZipField.getText().trim(),
                                cCityField.getText().trim(), cProvinceCombo.getSelectedItem(),
                                cCountryCombo.getSelectedItem(), ibanField.getText().toString().trim(),
                                vatCheck.isSelected(), phoneField.getText().trim(),
                                mobileField.getText().trim(), faxField.getText().trim(),
                                emailField.getText().trim(), wwwField.getText().trim(),
                                typeGroup.getSelection().getActionCommand(), typeField.getText().trim(),
                                commentArea.getText().trim(), customerRadio.isSelected(),
                                settlementTypeGroup.getSelection().getActionCommand(),
                                amount, (Currency) currencyCombo.getSelectedItem(),
                                limitBox.isSelected(), limit, overtime,
                                (Employee) createdByCombo.getSelectedItem(),
                                enteredAtPicker.getDate(), sourceArea.getText(), transferArea.getText(), objectionArea.getText());
                        fireUpdateDoneEvent(person);
                    }
                    return person;
                }
            };
            // State listener that runs on the event dispatch thread as the worker moves through
            // its states. Its finally block removes it once DONE has been handled, so it serves a
            // single run.
            worker.addPropertyChangeListener(new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent evt)
                {
                    if (evt.getPropertyName().equals("state"))
                    {
                        SwingWorker<Person, Void> worker = (SwingWorker<Person, Void>) evt.getSource();
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED))
                        {
                            // Repeats the lock already taken just before execute().
                            busyUI.setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE))
                        {
                            // Unlocking must come before the close call below. CloseAction refuses
                            // to dispose while the layer is locked, so a successful save could not
                            // close the dialog if this line came later.
                            busyUI.setLocked(false);
                            try
                            {
                                // get() rethrows any failure from doInBackground wrapped in an
                                // ExecutionException, which is why the handler below looks at
                                // getCause().
                                worker.get();
                                closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                            } catch (Exception ex)
                            {
                                String message = null;
                                // A ModelException's message is used as a translation key. The
                                // special key UNKNOWN_MSG instead shows the translated prefix, a
                                // colon, a line break and the message of that exception's own
                                // cause, so a wrapped cause reading "timeout" ends the text with
                                // "timeout". Any other exception gets the same prefix followed by
                                // its own message.
                                if (ex.getCause() != null && ex.getCause() instanceof ModelException)
                                {
                                    ModelException me = (ModelException) ex.getCause();
                                    if (me.getMessage().equals("UNKNOWN_MSG"))
                                    {
                                        message = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
                                    } else
                                    {
                                        message = Main.getInstance().translate(me.getMessage());
                                    }
                                } else
                                {
                                    message = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
                                }
                                JOptionPane.showMessageDialog(PersonDialog.this, message, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
                            } finally
                            {
                                // Removing the listener in finally happens on success and on
                                // failure alike.
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });
            // Locks before execute() because the STARTED state change arrives later on the event
            // thread. Without this lock, the busy check at the top could pass a second time in
            // that gap and start a second save.
            busyUI.setLocked(true);
            worker.execute();
        }
    }

    /**
     * Opens MailDialog addressed to the current text of the e-mail field. The button for this
     * action is added only when Main reports Windows.
     */
    private class SendAction extends MnemonicAction
    {
        public SendAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke)
        {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            MailDialog ad = new MailDialog(Main.getInstance().getMainFrame(), emailField.getText(), null, 0);
            ad.setVisible(true);
        }
    }

    /**
     * Single exit path for the Close button, the Escape key and the window's close box. While a
     * worker holds the lock, the request is dropped, not queued.
     */
    class CloseAction extends MnemonicAction
    {
        public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke)
        {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (!busyUI.isLocked())
            {
                PersonDialog.this.dispose();
            }
        }
    }

    /**
     * Opens ContactDialog for the current person, which is null on a new record. When that dialog
     * reports a finished insert, the contact is appended to the table; for a new person, these
     * rows are what SaveAction passes to Person.insert.
     */
    class AddAction extends MnemonicAction
    {
        public AddAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke)
        {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            ContactDialog cd = new ContactDialog(PersonDialog.this, person);
            cd.addOperationListener(new OperationListener()
            {
                @Override
                public void operationExecuted(OperationEvent evt)
                {
                    // Only a completed insert is copied into the table. Started events and other
                    // operation types are ignored.
                    if (evt.getType().equals(OperationType.INSERT) && evt.getState().equals(OperationState.DONE))
                    {
                        tableModel.addRow((Contact) evt.getResult());
                    }
                }
            });
            cd.setVisible(true);
        }
    }

    /**
     * Opens ContactDialog in edit mode on the selected contact. The selection listener enables
     * this action only when exactly one row is selected. No operation listener is attached here,
     * so this dialog does not add or remove table rows for edits.
     */
    class EditAction extends MnemonicAction
    {
        public EditAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke)
        {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            ContactDialog cd = new ContactDialog(PersonDialog.this, person);
            // The view row is converted to a model row because the table is sorted, so the first
            // row on screen need not be the model's first row.
            cd.setContact(((ModelTableModel<Contact>) table.getModel()).getModel(table.convertRowIndexToModel(table.getSelectedRow())));
            cd.setEditable(true);
            cd.setVisible(true);
        }
    }

    /**
     * Same as EditAction but opens the contact read-only. Its button stays visible even when the
     * person dialog itself is read-only.
     */
    class ViewAction extends MnemonicAction
    {
        public ViewAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke)
        {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            ContactDialog cd = new ContactDialog(PersonDialog.this, person);
            cd.setContact(((ModelTableModel<Contact>) table.getModel()).getModel(table.convertRowIndexToModel(table.getSelectedRow())));
            cd.setEditable(false);
            cd.setVisible(true);
        }
    }

    /**
     * Asks for confirmation, then deletes the selected contact in a worker and removes its row
     * once the delete succeeds. Errors are translated the same way as in SaveAction.
     */
    class DeleteAction extends MnemonicAction
    {
        public DeleteAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke)
        {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            String yes = Main.getInstance().translate("YES");
            String no = Main.getInstance().translate("NO");
            // The options are translated yes and no, with no as the default. showOptionDialog
            // returns the index of the chosen option, so yes at index 0 equals YES_OPTION, while
            // no (1) or closing the box (CLOSED_OPTION, -1) returns early.
            int result = JOptionPane.showOptionDialog(
                    PersonDialog.this,
                    Main.getInstance().translate("DELETE_QUESTION"),
                    Main.getInstance().translate("QUESTION_TITLE"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    new Object[]{yes, no},
                    no);
            if (result != JOptionPane.YES_OPTION) return;

            // In this worker the layer is locked only when the STARTED event arrives; nothing
            // locks it before execute().
            SwingWorker<Contact, Void> worker = new SwingWorker<Contact, Void>()
            {
                @Override
                protected Contact doInBackground() throws Exception
                {
                    // The selected row is read when the worker runs and is converted to a model
                    // index, so the deleted contact matches the row selected in the sorted view.
                    Contact contact = ((ModelTableModel<Contact>) table.getModel()).getModel(table.convertRowIndexToModel(table.getSelectedRow()));
                    contact.delete();
                    return contact;
                }
            };
            worker.addPropertyChangeListener(new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent evt)
                {
                    if (evt.getPropertyName().equals("state"))
                    {
                        SwingWorker<Contact, Void> worker = (SwingWorker<Contact, Void>) evt.getSource();
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED))
                        {
                            busyUI.setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE))
                        {
                            busyUI.setLocked(false);
                            try
                            {
                                Contact c = worker.get();
                                // The row is removed only after contact.delete() returned. On
                                // failure the row stays and the error dialog explains why.
                                tableModel.removeRow(c);
                            } catch (Exception ex)
                            {
                                String message = null;
                                if (ex.getCause() != null && ex.getCause() instanceof ModelException)
                                {
                                    ModelException me = (ModelException) ex.getCause();
                                    if (me.getMessage().equals("UNKNOWN_MSG"))
                                    {
                                        message = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
                                    } else
                                    {
                                        message = Main.getInstance().translate(me.getMessage());
                                    }
                                } else
                                {
                                    message = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
                                }
                                JOptionPane.showMessageDialog(PersonDialog.this, message, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
                            } finally
                            {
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
     * Shared action instances, created during instance initialisation before the constructor body
     * runs. This lets initComponents bind buttons to them and the constructor register Escape and
     * Enter on them. Enabling or disabling an action changes every button bound to it.
     */
    SaveAction saveAction = new SaveAction(Main.getInstance().translate("SAVE"), IconBundle.getSmallIcon(IconType.SAVE),
            Main.getInstance().translate("SAVE_DESC"), null);
    CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"), IconBundle.getSmallIcon(IconType.CLOSE),
            Main.getInstance().translate("CLOSE_DESC"), null);
    AddAction addAction = new AddAction(Main.getInstance().translate("ADD"), IconBundle.getSmallIcon(IconType.ADD),
            Main.getInstance().translate("ADD_DESC"), null);
    EditAction editAction = new EditAction(Main.getInstance().translate("EDIT"), IconBundle.getSmallIcon(IconType.EDIT),
            Main.getInstance().translate("EDIT_DESC"), null);
    ViewAction viewAction = new ViewAction(Main.getInstance().translate("VIEW"), IconBundle.getSmallIcon(IconType.VIEW),
            Main.getInstance().translate("VIEW_DESC"), null);
    DeleteAction deleteAction = new DeleteAction(Main.getInstance().translate("DELETE"), IconBundle.getSmallIcon(IconType.DEL),
            Main.getInstance().translate("DELETE_DESC"), null);
    SendAction sendAction = new SendAction(Main.getInstance().translate("SEND"), IconBundle.getSmallIcon(IconType.MAIL),
            Main.getInstance().translate("SEND_DESC"), null);

    /**
     * Builds the whole widget tree and wraps it in a JXLayer. The constructor must first set
     * provincies, countries, currencies and user, because they are iterated or queried here.
     * Widgets that other methods change later are kept in fields, while one-off labels and panels
     * stay local.
     */
    public void initComponents()
    {
        // Main grid: the tabbed content fills row 0, the required-fields note sits in row 2 and
        // the buttons in row 4, with 5-pixel gap rows between them.
        double[][] mainPanelSize = {{TableLayout.FILL}, {TableLayout.FILL, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED}};
        JPanel mainPanel = new JPanel(new TableLayout(mainPanelSize));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // content panel
        JTabbedPane contentPanel = new JTabbedPane();
        /*
         * basic data
         */
        double[][] basicPanelSize = {{TableLayout.FILL}, {TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}};
        JPanel basicPanel = new JPanel(new TableLayout(basicPanelSize));
        basicPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // type
        double[][] typePanelSize = {{5, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 5, TableLayout.FILL, 5}, {5, TableLayout.PREFERRED, 5}};
        // One row of three radios and the type text field. The 5 and 10 pixel columns are gaps,
        // and the trailing FILL column lets the text field take the spare width.
        JPanel typePanel = new JPanel(new TableLayout(typePanelSize));
        typePanel.setBorder(BorderFactory.createLineBorder(borderColor));
        // Switches the name widgets by person type. PERSONAL needs first and last name and
        // disables the name area. COMPANY needs the name area and disables first and last name.
        // OTHER enables all of them plus the type text field, with none marked required. Each
        // branch also swaps the window icon, and any other action command changes nothing.
        typeActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (e.getActionCommand().equals("PERSONAL"))
                {
                    nameArea.setEnabled(false);
                    nameLabel.setText("<html><span style=\"color: "
                            + PersonDialog.disableForegroundHex + "\">"
                            + Main.getInstance().translate("PERSON_NAME") + "<em>*</em> :</span></html>");
                    firstNameLabel.setText("<html>" + Main.getInstance().translate("PERSON_FIRST_NAME") + "<em style=\"color: red\">*</em> :</html>");
                    firstNameField.setEnabled(true);
                    lastNameLabel.setText("<html>" + Main.getInstance().translate("PERSON_LAST_NAME") + "<em style=\"color: red\">*</em> :</html>");
                    lastNameField.setEnabled(true);
                    typeField.setEnabled(false);
                    PersonDialog.this.setIconImage(IconBundle.getSmallIcon(IconType.PERSONAL).getImage());
                }
                else if (e.getActionCommand().equals("COMPANY"))
                {
                    nameArea.setEnabled(true);
                    nameLabel.setText("<html>" + Main.getInstance().translate("PERSON_NAME") + "<em style=\"color: red\">*</em> :</html>");
                    firstNameLabel.setText("<html><span style=\"color: "
                            + PersonDialog.disableForegroundHex + "\">"
                            + Main.getInstance().translate("PERSON_FIRST_NAME") + "<em>*</em> :</span></html>");
                    firstNameField.setEnabled(false);
                    lastNameLabel.setText("<html><span style=\"color: "
                            + PersonDialog.disableForegroundHex + "\">"
                            + Main.getInstance().translate("PERSON_LAST_NAME") + "<em>*</em> :</span></html>");
                    lastNameField.setEnabled(false);
                    typeField.setEnabled(false);
                    PersonDialog.this.setIconImage(IconBundle.getSmallIcon(IconType.COMPANY).getImage());
                }
                else if (e.getActionCommand().equals("OTHER"))
                {
                    nameArea.setEnabled(true);
                    nameLabel.setText("<html>" + Main.getInstance().translate("PERSON_NAME") + " :</html>");
                    firstNameLabel.setText("<html>" + Main.getInstance().translate("PERSON_FIRST_NAME") + " :</html>");
                    firstNameField.setEnabled(true);
                    lastNameLabel.setText("<html>" + Main.getInstance().translate("PERSON_LAST_NAME") + " :</html>");
                    lastNameField.setEnabled(true);
                    typeField.setEnabled(true);
                    PersonDialog.this.setIconImage(IconBundle.getSmallIcon(IconType.OTHER).getImage());
                }
            }
        };
        // The action commands are also the stored type values. SaveAction saves the selected
        // command, and setPerson matches the record's type against these same three strings.
        personalRadio.setActionCommand("PERSONAL");
        personalRadio.addActionListener(typeActionListener);
        typeGroup.add(personalRadio);
        companyRadio.setActionCommand("COMPANY");
        companyRadio.addActionListener(typeActionListener);
        typeGroup.add(companyRadio);
        otherRadio.setActionCommand("OTHER");
        otherRadio.addActionListener(typeActionListener);
        typeGroup.add(otherRadio);

        // TableLayout constraints read column, row, horizontal and vertical alignment, so
        // "1,1,f,c" fills column 1 of row 1 and centres it vertically. The four-number form such
        // as "3,3,7,3" spans columns 3 to 7 on row 3.
        typePanel.add(personalRadio, "1,1,f,c");
        typePanel.add(companyRadio, "3,1,f,c");
        typePanel.add(otherRadio, "5,1,f,c");
        // Disabled by hand to match the default PERSONAL choice, because the type listener is not
        // run while the widgets are built.
        typeField.setEnabled(false);
        typePanel.add(typeField, "7,1,f,c");

        basicPanel.add(typePanel, "0,0,f,f");
        // name
        double[][] namePanelSize = {{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 10, TableLayout.PREFERRED, 5, TableLayout.FILL, 5}, {5, TableLayout.PREFERRED, 5, 50, 5, TableLayout.PREFERRED, 5}};
        // Grid shared by most sub-panels: 5-pixel edges, a label column, a stretching field
        // column, a 10-pixel gap, then a second label and field pair. The fixed 50-pixel row gives
        // the name area a few visible lines.
        JPanel namePanel = new JPanel(new TableLayout(namePanelSize));
        namePanel.setBorder(BorderFactory.createLineBorder(borderColor));
        // name fields
        namePanel.add(firstNameLabel, "1,1,r,c");
        namePanel.add(firstNameField, "3,1,f,c");
        namePanel.add(lastNameLabel, "5,1,r,c");
        namePanel.add(lastNameField, "7,1,f,c");
        // name area for company and other
        nameArea.setEnabled(false);
        // Word wrapping keeps a long name inside the fixed-width area, so it does not scroll
        // sideways.
        nameArea.setWrapStyleWord(true);
        nameArea.setLineWrap(true);

        namePanel.add(nameLabel, "1,3,r,t");
        namePanel.add(new JScrollPane(nameArea), "3,3,7,3");
        // kind
        JPanel kindPanel = new JPanel();
        BoxLayout kindPanelLayout = new BoxLayout(kindPanel, BoxLayout.X_AXIS);
        kindPanel.setLayout(kindPanelLayout);
        // Customer and opponent are grouped, so choosing one clears the other. Customer starts
        // selected unless the constructor's mode says otherwise.
        customerRadio.setActionCommand("CUSTOMER");
        kindGroup.add(customerRadio);
        kindPanel.add(customerRadio);
        kindPanel.add(Box.createHorizontalStrut(10));
        opponentRadio.setActionCommand("OPPONENT");
        kindGroup.add(opponentRadio);
        kindPanel.add(opponentRadio);
        namePanel.add(kindPanel, "3,5,7,5");
        basicPanel.add(namePanel, "0,2,f,f");
        // numbers
        double[][] numberPanelSize = {{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 10, TableLayout.PREFERRED, 5, TableLayout.FILL, 5}, {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}};
        // PESEL and NIP share the first row and REGON and KRS the second. Each field's document
        // type controls what can be typed into it.
        JPanel numberPanel = new JPanel(new TableLayout(numberPanelSize));
        numberPanel.setBorder(BorderFactory.createLineBorder(borderColor));
        numberPanel.add(peselLabel, "1,1,r,c");
        numberPanel.add(peselField, "3,1,f,c");
        numberPanel.add(nipLabel, "5,1,r,c");
        numberPanel.add(nipField, "7,1,f,c");
        numberPanel.add(regonLabel, "1,3,r,c");
        numberPanel.add(regonField, "3,3,f,c");
        numberPanel.add(krsLabel, "5,3,r,c");
        numberPanel.add(krsField, "7,3,f,c");
        basicPanel.add(numberPanel, "0,4,f,f");
        // contacts
        double[][] contactPanelSize = {{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 10, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
            {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}};
        JPanel contactPanel = new JPanel(new TableLayout(contactPanelSize));
        contactPanel.setBorder(BorderFactory.createLineBorder(borderColor));
        // first line
        JLabel phoneLabel = new JLabel(Main.getInstance().translate("PHONE") + ":");
        contactPanel.add(phoneLabel, "1,1,r,c");
        contactPanel.add(phoneField, "3,1,f,c");
        JLabel faxLabel = new JLabel(Main.getInstance().translate("FAX") + ":");
        contactPanel.add(faxLabel, "5,1,r,c");
        contactPanel.add(faxField, "7,1,f,c");
        // second line
        JLabel mobileLabel = new JLabel(Main.getInstance().translate("MOBILE") + ":");
        contactPanel.add(mobileLabel, "1,3,r,c");
        contactPanel.add(mobileField, "3,3,f,c");
        JLabel emailLabel = new JLabel(Main.getInstance().translate("EMAIL") + ":");
        contactPanel.add(emailLabel, "5,3,r,c");
        contactPanel.add(emailField, "7,3,f,c");
        // third line
        JLabel wwwLabel = new JLabel(Main.getInstance().translate("WWW") + ":");
        contactPanel.add(wwwLabel, "1,5,r,c");
        contactPanel.add(wwwField, "3,5,f,c");
        basicPanel.add(contactPanel, "0,6,f,f");
        contentPanel.add(Main.getInstance().translate("DIALOG_PERSON_BASIC"), basicPanel);

        /*
         * address
         */
        double[][] addressPanelSize = {{TableLayout.FILL}, {TableLayout.PREFERRED, 5, TableLayout.PREFERRED}};
        JPanel addressPanel = new JPanel(new TableLayout(addressPanelSize));
        addressPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // office address
        double[][] officeAddressSize = {{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 10, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
            {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}};
        JPanel officeAddressPanel = new JPanel(new TableLayout(officeAddressSize));
        officeAddressPanel.setBorder(BorderFactory.createLineBorder(borderColor));
        // street
        JLabel streetLabel = new JLabel(Main.getInstance().translate("ADDRESS_STREET") + ":");
        officeAddressPanel.add(streetLabel, "1,1,r,c");
        officeAddressPanel.add(streetField, "3,1,f,c");
        // number
        JLabel numberLabel = new JLabel(Main.getInstance().translate("ADDRESS_NUMBER") + ":");
        double[][] aptPanelSize = {{TableLayout.FILL, 5, TableLayout.PREFERRED, 5, TableLayout.FILL}, {TableLayout.PREFERRED}};
        JPanel aptPanel = new JPanel(new TableLayout(aptPanelSize));
        JLabel aptLabel = new JLabel(Main.getInstance().translate("ADDRESS_APT"));
        aptPanel.add(numberField, "0,0,f,c");
        aptPanel.add(aptLabel, "2,0,c,c");
        aptPanel.add(aptField, "4,0,c,c");
        officeAddressPanel.add(numberLabel, "5,1,r,c");
        officeAddressPanel.add(aptPanel, "7,1,f,c");
        // zip
        JLabel zipLabel = new JLabel(Main.getInstance().translate("ADDRESS_ZIP") + ":");
        officeAddressPanel.add(zipLabel, "1,3,r,c");
        officeAddressPanel.add(zipField, "3,3,f,c");
        // city
        JLabel cityLabel = new JLabel(Main.getInstance().translate("ADDRESS_CITY") + ":");
        officeAddressPanel.add(cityLabel, "5,3,r,c");
        // The default city, province and country come from the session employee's settings. With
        // no setting, the field or combo keeps its empty start.
        Setting defaultCity = user.getSetting("app.setting.default.city");
        if (defaultCity != null)
        {
            cityField.setText(defaultCity.getValue());
        }
        officeAddressPanel.add(cityField, "7,3,f,c");
        // province
        JLabel provinceLabel = new JLabel(Main.getInstance().translate("ADDRESS_PROVINCE") + ":");
        // The null first entry gives an empty choice, and because it is added to an empty model it
        // leaves the selection at null. The combo is editable, so setSelectedItem accepts the
        // default setting's String even though it is not one of the Province entries, and users
        // may also type a value that is not in the list.
        DefaultComboBoxModel provinceModel = new DefaultComboBoxModel<Province>();
        provinceCombo = new JComboBox<Province>(provinceModel);
        provinceCombo.addItem(null);
        provinceCombo.setEditable(true);
        for (Province p : provincies)
        {
            provinceModel.addElement(p);
        }
        Setting defaultProvince = user.getSetting("app.setting.default.province");
        if (defaultProvince != null)
        {
            provinceCombo.setSelectedItem(defaultProvince.getValue());
        }
        officeAddressPanel.add(provinceLabel, "1,5,r,c");
        officeAddressPanel.add(provinceCombo, "3,5,f,c");
        // country
        JLabel countryLabel = new JLabel(Main.getInstance().translate("ADDRESS_COUNTRY") + ":");
        // Same pattern as the province combo. Here the editable flag is set before the null entry
        // is added, which does not change the model's contents.
        DefaultComboBoxModel countryModel = new DefaultComboBoxModel<Country>();
        countryCombo = new JComboBox<Country>(countryModel);
        countryCombo.setEditable(true);
        countryCombo.addItem(null);
        for (Country c : countries)
        {
            countryModel.addElement(c);
        }
        Setting defaultCountry = user.getSetting("app.setting.default.country");
        if (defaultCountry != null)
        {
            countryCombo.setSelectedItem(defaultCountry.getValue());
        }
        officeAddressPanel.add(countryLabel, "5,5,r,c");
        officeAddressPanel.add(countryCombo, "7,5,f,c");
        // Unchecked at start to match the disabled correspondence widgets built below.
        correspondenceCheck.setSelected(false);
        // When the box is checked, enables the correspondence widgets and turns their labels from
        // grey to normal, with red asterisks on number, zip and city. Clearing the box reverses
        // all of it. It reads only the checkbox, so setPerson can call it with a null command.
        correspondenceActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (correspondenceCheck.isSelected())
                {
                    cStreetLabel.setText("<html>"
                            + Main.getInstance().translate("ADDRESS_STREET")
                            + ":</html>");
                    cStreetField.setEnabled(true);
                    cNumberLabel.setText("<html>"
                            + Main.getInstance().translate("ADDRESS_NUMBER")
                            + "<em style=\"color: red\">*</em> :</html>");
                    cNumberField.setEnabled(true);
                    cAptLabel.setText("<html><span>"
                            + Main.getInstance().translate("ADDRESS_APT")
                            + "</span></html>");
                    cAptField.setEnabled(true);
                    cZipLabel.setText("<html>"
                            + Main.getInstance().translate("ADDRESS_ZIP")
                            + "<em style=\"color: red\">*</em> :</html>");
                    cZipField.setEnabled(true);
                    cCityLabel.setText("<html>"
                            + Main.getInstance().translate("ADDRESS_CITY")
                            + "<em style=\"color: red\">*</em> :</html>");
                    cCityField.setEnabled(true);
                    cProvinceLabel.setText("<html>"
                            + Main.getInstance().translate("ADDRESS_PROVINCE")
                            + ":</html>");
                    cProvinceCombo.setEnabled(true);
                    cCountryLabel.setText("<html>"
                            + Main.getInstance().translate("ADDRESS_COUNTRY")
                            + " :</html>");
                    cCountryCombo.setEnabled(true);
                } else
                {
                    cStreetLabel.setText("<html><span style=\"color: #"
                            + PersonDialog.disableForegroundHex + "\">"
                            + Main.getInstance().translate("ADDRESS_STREET")
                            + ":</span></html>");
                    cStreetField.setEnabled(false);
                    cNumberLabel.setText("<html><span style=\"color: #"
                            + PersonDialog.disableForegroundHex + "\">"
                            + Main.getInstance().translate("ADDRESS_NUMBER")
                            + "<em>*</em> :</span></html>");
                    cNumberField.setEnabled(false);
                    cAptLabel.setText("<html><span style=\"color: #"
                            + PersonDialog.disableForegroundHex + "\">"
                            + Main.getInstance().translate("ADDRESS_APT")
                            + "</span></html>");
                    cAptField.setEnabled(false);
                    cZipLabel.setText("<html><span style=\"color: #"
                            + PersonDialog.disableForegroundHex + "\">"
                            + Main.getInstance().translate("ADDRESS_ZIP")
                            + "<em>*</em> :</span></html>");
                    cZipField.setEnabled(false);
                    cCityLabel.setText("<html><span style=\"color: #"
                            + PersonDialog.disableForegroundHex + "\">"
                            + Main.getInstance().translate("ADDRESS_CITY")
                            + "<em>*</em> :</span></html>");
                    cCityField.setEnabled(false);
                    cProvinceLabel.setText("<html><span style=\"color: #"
                            + PersonDialog.disableForegroundHex + "\">"
                            + Main.getInstance().translate("ADDRESS_PROVINCE")
                            + ":</span></html>");
                    cProvinceCombo.setEnabled(false);
                    cCountryLabel.setText("<html><span style=\"color: #"
                            + PersonDialog.disableForegroundHex + "\">"
                            + Main.getInstance().translate("ADDRESS_COUNTRY")
                            + " :</span></html>");
                    cCountryCombo.setEnabled(false);
                }
            }
        };
        correspondenceCheck.addActionListener(correspondenceActionListener);
        officeAddressPanel.add(correspondenceCheck, "3,7,7,7");
        addressPanel.add(officeAddressPanel, "0,0,f,f");
        // correspondence address
        double[][] cAddressSize = {{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 10, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
            {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}};
        JPanel cAddressPanel = new JPanel(new TableLayout(cAddressSize));
        cAddressPanel.setBorder(BorderFactory.createLineBorder(borderColor));
        // The correspondence labels are created here, after the listener that rewrites them. That
        // listener only runs on a click or from setPerson, by which time the labels exist.
        cStreetLabel = new JLabel("<html><span style=\"color: #"
                + disableForegroundHex + "\">"
                + Main.getInstance().translate("ADDRESS_STREET")
                + ":</span></html>");
        cStreetField.setEnabled(false);
        cAddressPanel.add(cStreetLabel, "1,1,r,c");
        cAddressPanel.add(cStreetField, "3,1,f,c");
        cNumberLabel = new JLabel("<html><span style=\"color: #"
                + disableForegroundHex + "\">"
                + Main.getInstance().translate("ADDRESS_NUMBER")
                + "<em>*</em> :</span></html>");
        cNumberField.setEnabled(false);
        double[] cAptPanelSizeColumns = {TableLayout.FILL, 5, TableLayout.PREFERRED, 5, TableLayout.FILL};
        double[][] cAptPanelSize = {cAptPanelSizeColumns, {TableLayout.PREFERRED}};
        JPanel cAptPanel = new JPanel(new TableLayout(cAptPanelSize));
        cAptLabel = new JLabel("<html><span style=\"color: #"
                + disableForegroundHex + "\">"
                + Main.getInstance().translate("ADDRESS_APT")
                + "</span></html>");

        cAptField.setEnabled(false);
        cAptPanel.add(cNumberField, "0,0,f,c");
        cAptPanel.add(cAptLabel, "2,0,c,c");
        cAptPanel.add(cAptField, "4,0,c,c");
        cAddressPanel.add(cNumberLabel, "5,1,r,c");
        cAddressPanel.add(cAptPanel, "7,1,f,c");
        cZipLabel = new JLabel("<html><span style=\"color: #"
                + disableForegroundHex + "\">"
                + Main.getInstance().translate("ADDRESS_ZIP")
                + "<em>*</em> :</span></html>");
        cZipField.setEnabled(false);
        cAddressPanel.add(cZipLabel, "1,3,r,c");
        cAddressPanel.add(cZipField, "3,3,f,c");
        cCityLabel = new JLabel("<html><span style=\"color: #"
                + disableForegroundHex + "\">"
                + Main.getInstance().translate("ADDRESS_CITY")
                + "<em>*</em> :</span></html>");
        cCityField.setEnabled(false);
        cAddressPanel.add(cCityLabel, "5,3,r,c");
        cAddressPanel.add(cCityField, "7,3,f,c");
        cProvinceLabel = new JLabel("<html><span style=\"color: #"
                + disableForegroundHex + "\">"
                + Main.getInstance().translate("ADDRESS_PROVINCE")
                + ":</span></html>");
        // Unlike the office combos, these models are built straight from the lists, with no null
        // entry, and would start on the first province. Selecting "" on the editable combo makes
        // them start blank.
        DefaultComboBoxModel cProvinceModel = new DefaultComboBoxModel<>(provincies.toArray());
        cProvinceCombo = new JComboBox<Province>(cProvinceModel);
        cProvinceCombo.setEditable(true);
        cProvinceCombo.setSelectedItem("");
        cProvinceCombo.setEnabled(false);
        cAddressPanel.add(cProvinceLabel, "1,5,r,c");
        cAddressPanel.add(cProvinceCombo, "3,5,f,c");
        cCountryLabel = new JLabel("<html><span style=\"color: #"
                + disableForegroundHex + "\">"
                + Main.getInstance().translate("ADDRESS_COUNTRY")
                + "<em>*</em> :</span></html>");
        DefaultComboBoxModel cCountryModel = new DefaultComboBoxModel<>(countries.toArray());
        cCountryCombo = new JComboBox<Country>(cCountryModel);
        cCountryCombo.setEditable(true);
        cCountryCombo.setSelectedItem("");
        cCountryCombo.setEnabled(false);
        cAddressPanel.add(cCountryLabel, "5,5,r,c");
        cAddressPanel.add(cCountryCombo, "7,5,f,c");
        addressPanel.add(cAddressPanel, "0,2,f,f");
        contentPanel.add(Main.getInstance().translate("DIALOG_PERSON_ADDRESS"), addressPanel);

        /*
         * contacts
         */
        double[][] contactsPanelSize = {{TableLayout.FILL}, {TableLayout.FILL, 5, TableLayout.PREFERRED}};
        JPanel contactsPanel = new JPanel(new TableLayout(contactsPanelSize));
        contactsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // The first row lists the keys for the five columns and the second the matching translated
        // headers, in the same order.
        tableModel = new ModelTableModel<Contact>(new Object[][]
                {
                    {"lastName", "firstName", "concern", "phone", "mobile"},
                    {Main.getInstance().translate("LAST_NAME"),
                        Main.getInstance().translate("FIRST_NAME"),
                        Main.getInstance().translate("CONTACT_CONCERN"),
                        Main.getInstance().translate("PHONE"),
                        Main.getInstance().translate("MOBILE")}
                });
        table = new JXTable(tableModel);
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                return label;
            }
        });
        // Edit, view and delete are enabled only when exactly one row is selected. With none
        // selected, or several (the table allows multiple intervals), all three are disabled.
        // Events sent while the selection is still adjusting are skipped, so the state is set once
        // the selection settles.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                if (!e.getValueIsAdjusting())
                {
                    int[] rows = table.getSelectedRows();
                    if (rows.length == 1)
                    {
                        editAction.setEnabled(true);
                        viewAction.setEnabled(true);
                        deleteAction.setEnabled(true);
                    } else
                    {
                        editAction.setEnabled(false);
                        viewAction.setEnabled(false);
                        deleteAction.setEnabled(false);
                    }
                }
            }
        });
        // Cells are read-only, so contacts change only through ContactDialog and DeleteAction. The
        // table sorts on its first column, last name, which is why every contact action converts
        // view rows to model rows.
        table.setEditable(false);
        table.setSelectionMode(DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setColumnControlVisible(true);
        table.setHighlighters(HighlighterFactory.createSimpleStriping());
        table.setSortOrder(0, SortOrder.ASCENDING);
        JScrollPane contactsTableScroll = new JScrollPane(table);
        contactsTableScroll.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
        contactsPanel.add(contactsTableScroll, "0,0,f,f");
        // contacts button panel
        JPanel contactsButtonPanel = new JPanel();
        // A single horizontal row of add, edit, view and delete buttons, with gaps created
        // automatically between them.
        GroupLayout groupLayout = new GroupLayout(contactsButtonPanel);
        contactsButtonPanel.setLayout(groupLayout);
        groupLayout.setAutoCreateGaps(true);
        groupLayout.setAutoCreateContainerGaps(false);
        addButton = new JButton(addAction);
        // Edit, delete and view start disabled because nothing is selected yet. From here on the
        // selection listener controls them.
        editAction.setEnabled(false);
        editButton = new JButton(editAction);
        deleteAction.setEnabled(false);
        deleteButton = new JButton(deleteAction);
        viewAction.setEnabled(false);
        viewButton = new JButton(viewAction);
        groupLayout.setHorizontalGroup(groupLayout.createSequentialGroup()
                .addComponent(addButton)
                .addComponent(editButton)
                .addComponent(viewButton)
                .addComponent(deleteButton));
        groupLayout.setVerticalGroup(groupLayout.createSequentialGroup()
                .addGroup(groupLayout.createParallelGroup()
                .addComponent(addButton)
                .addComponent(editButton)
                .addComponent(viewButton)
                .addComponent(deleteButton)));
        contactsPanel.add(contactsButtonPanel, "0,2,f,c");
        contentPanel.add(Main.getInstance().translate("DIALOG_PERSON_CONTACTS"), contactsPanel);

        /*
         * finance
         */
        financePanelLayout = new TableLayout(new double[][]
                {
                    {TableLayout.FILL},
                    {TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.FILL}
                });
        // Row 0 holds the settlements, row 2 the IBAN panel and row 4 the stretching comment
        // panel. The constructor may delete the first two rows, which moves IBAN and comment up.
        financePanel = new JPanel(financePanelLayout);
        financePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // iban
        double[][] ibanPanelSize = {{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 10, TableLayout.PREFERRED, 5},
            {5, TableLayout.PREFERRED, 5}};
        JPanel ibanPanel = new JPanel(new TableLayout(ibanPanelSize));
        ibanPanel.setBorder(BorderFactory.createLineBorder(borderColor));
        JLabel ibanLabel = new JLabel(Main.getInstance().translate("PERSON_IBAN") + ":");
        ibanPanel.add(ibanLabel, "1,1,r,c");
        ibanPanel.add(ibanField, "3,1,f,c");
        ibanPanel.add(vatCheck, "5,1,l,c");

        financePanel.add(ibanPanel, "0,2,f,f");
        // settlements
        double[][] settlementPanelSize = {{5, TableLayout.FILL, 5, TableLayout.FILL, 5, TableLayout.FILL, 5},
            {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}};
        // Three equal FILL columns hold the settlement radios on row 1, and the amount panel spans
        // all of them on row 3.
        settlementPanelLayout = new TableLayout(settlementPanelSize);
        settlementPanel = new JPanel(settlementPanelLayout);
        settlementPanel.setBorder(BorderFactory.createLineBorder(borderColor));
        // settlement listener
        settlementTypeListener = new ActionListener()
        {
            // Maps the settlement type to enabled fields. CASE disables amount, currency, limit
            // and overtime. HOURLY enables amount and currency only. LUMP enables amount, currency
            // and the limit checkbox, and limit and overtime then follow that checkbox. Labels
            // switch between the grey span and the red-asterisk form to match.
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (e.getActionCommand().equals("CASE"))
                {
                    amountLabel.setText("<html><span style=\"color: #"
                            + PersonDialog.disableForegroundHex + "\">"
                            + Main.getInstance().translate("SETTLEMENT_AMOUNT")
                            + "<em>*</em> :</span></html>");
                    amountField.setEnabled(false);
                    limitBox.setText("<html><span style=\"color: #"
                            + PersonDialog.disableForegroundHex + "\">"
                            + Main.getInstance().translate("SETTLEMENT_LIMIT")
                            + "<em>*</em> :</span></html>");
                    limitBox.setEnabled(false);
                    limitField.setEnabled(false);
                    overtimeLabel.setText("<html><span style=\"color: #"
                            + PersonDialog.disableForegroundHex + "\">"
                            + Main.getInstance().translate("SETTLEMENT_OVERTIME")
                            + "<em>*</em> :</span></html>");
                    overtimeField.setEnabled(false);
                    currencyCombo.setEnabled(false);
                } else if (e.getActionCommand().equals("HOURLY"))
                {
                    amountLabel.setText("<html>"
                            + Main.getInstance().translate("SETTLEMENT_AMOUNT")
                            + "<em style=\"color: red\">*</em> :</html>");
                    amountField.setEnabled(true);
                    limitBox.setText("<html><span style=\"color: #"
                            + PersonDialog.disableForegroundHex + "\">"
                            + Main.getInstance().translate("SETTLEMENT_LIMIT")
                            + "<em>*</em> :</span></html>");
                    limitBox.setEnabled(false);
                    limitField.setEnabled(false);
                    overtimeLabel.setText("<html><span style=\"color: #"
                            + PersonDialog.disableForegroundHex + "\">"
                            + Main.getInstance().translate("SETTLEMENT_OVERTIME")
                            + "<em>*</em> :</span></html>");
                    overtimeField.setEnabled(false);
                    currencyCombo.setEnabled(true);
                } else if (e.getActionCommand().equals("LUMP"))
                {
                    log.debug("lump");
                    amountLabel.setText("<html>"
                            + Main.getInstance().translate("SETTLEMENT_AMOUNT")
                            + "<em style=\"color: red\">*</em> :</html>");
                    amountField.setEnabled(true);
                    limitBox.setEnabled(true);
                    currencyCombo.setEnabled(true);
                    // The LUMP branch repeats limitActionListener's logic, so switching to LUMP
                    // with the box already ticked re-enables limit and overtime without another
                    // click.
                    if (limitBox.isSelected())
                    {
                        limitBox.setText("<html>"
                                + Main.getInstance().translate("SETTLEMENT_LIMIT")
                                + "<em style=\"color: red\">*</em> :</html>");
                        limitField.setEnabled(true);
                        overtimeLabel.setText("<html>"
                                + Main.getInstance().translate("SETTLEMENT_OVERTIME")
                                + "<em style=\"color: red\">*</em> :</html>");
                        overtimeField.setEnabled(true);
                    } else
                    {
                        limitBox.setText("<html><span style=\"color: #"
                                + PersonDialog.disableForegroundHex + "\">"
                                + Main.getInstance().translate("SETTLEMENT_LIMIT")
                                + "<em>*</em> :</span></html>");
                        limitField.setEnabled(false);
                        overtimeLabel.setText("<html><span style=\"color: #"
                                + PersonDialog.disableForegroundHex + "\">"
                                + Main.getInstance().translate("SETTLEMENT_OVERTIME")
                                + "<em>*</em> :</span></html>");
                        overtimeField.setEnabled(false);
                    }
                }
            }
        };
        // settlements radios
        caseRadio.setActionCommand("CASE");
        caseRadio.addActionListener(settlementTypeListener);
        // CASE starts selected. The widgets below are disabled by hand to match it, because the
        // listener is not run here.
        caseRadio.setSelected(true);
        settlementTypeGroup.add(caseRadio);
        hourlyRadio.setActionCommand("HOURLY");
        hourlyRadio.addActionListener(settlementTypeListener);
        settlementTypeGroup.add(hourlyRadio);
        lumpRadio.setActionCommand("LUMP");
        lumpRadio.addActionListener(settlementTypeListener);
        settlementTypeGroup.add(lumpRadio);
        settlementPanel.add(caseRadio, "1,1,l,c");
        settlementPanel.add(lumpRadio, "3,1,l,c");
        settlementPanel.add(hourlyRadio, "5,1,l,c");
        // ammount panel
        double[][] amountPanelSize = {{TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 5, TableLayout.FILL, 10, TableLayout.PREFERRED, 5, TableLayout.FILL},
            {TableLayout.PREFERRED}};
        // One row holding amount, currency, the limit checkbox with its field, and overtime. The
        // PREFERRED columns are labels and the FILL columns are the number fields.
        JPanel amountPanel = new JPanel(new TableLayout(amountPanelSize));
        // amount
        amountPanel.add(amountLabel, "0,0,r,c");
        // Minimum and maximum are both 2, so a value of 12.5 shows as 12.50 with the default
        // locale's decimal separator. Overtime uses the same format object and displays the same
        // way.
        amountFormat.setMaximumFractionDigits(2);
        amountFormat.setMinimumFractionDigits(2);
        amountField.setHorizontalAlignment(JTextField.RIGHT);
        amountField.setEnabled(false);
        amountField.setValue(0.0f);
        amountPanel.add(amountField, "2,0,f,c");
        // currency
        DefaultComboBoxModel currencyComboModel = new DefaultComboBoxModel<>(currencies.toArray());
        // A model built from an array starts on its first element, so with no matching default the
        // first currency stays selected; an empty list leaves no selection.
        currencyCombo = new JComboBox<Currency>(currencyComboModel);
        Properties p = Main.getInstance().getSession().getEmployee().getProperties();
        if (p != null)
        {
            String currencyString = p.getProperty("app.setting.default.currency", "");
            if (!currencyString.isEmpty())
            {
                Currency currency = null;
                boolean found = false;
                // Stops at the first currency whose toString() equals the saved default. currency
                // ends holding the last item checked, which is why it is used only when found is
                // true.
                Iterator<Currency> iter = currencies.iterator();
                while (!found && iter.hasNext())
                {
                    currency = iter.next();
                    found = currencyString.equals(currency.toString());
                }
                if (found)
                {
                    currencyCombo.setSelectedItem(currency);
                }
            }
        }
        // Disabled at start to match CASE. setEditable later allows it for any type except CASE,
        // and only with FINANCE_MANAGE.
        currencyCombo.setEnabled(false);
        // Shows each currency by its ISO code in the list and the closed combo. A null value keeps
        // the text the base renderer produced.
        currencyCombo.setRenderer(new BasicComboBoxRenderer()
        {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                Currency currency = (Currency) value;
                if (currency != null) label.setText(currency.getIso());
                return label;
            }
        });
        amountPanel.add(currencyCombo, "4,0,f,c");
        // limit
        limitBox.setEnabled(false);
        // Ticking the limit box enables the limit and overtime fields and marks both labels as
        // required. Clearing it greys them out again. It reads only the checkbox, so setPerson can
        // call it with a null command.
        limitActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (limitBox.isSelected())
                {
                    limitBox.setText("<html>"
                            + Main.getInstance().translate("SETTLEMENT_LIMIT")
                            + "<em style=\"color: red\">*</em> :</html>");
                    limitField.setEnabled(true);
                    overtimeLabel.setText("<html>"
                            + Main.getInstance().translate("SETTLEMENT_OVERTIME")
                            + "<em style=\"color: red\">*</em> :</html>");
                    overtimeField.setEnabled(true);
                } else
                {
                    limitBox.setText("<html><span style=\"color: #"
                            + PersonDialog.disableForegroundHex + "\">"
                            + Main.getInstance().translate("SETTLEMENT_LIMIT")
                            + "<em>*</em> :</span></html>");
                    limitField.setEnabled(false);
                    overtimeLabel.setText("<html><span style=\"color: #"
                            + PersonDialog.disableForegroundHex + "\">"
                            + Main.getInstance().translate("SETTLEMENT_OVERTIME")
                            + "<em>*</em> :</span></html>");
                    overtimeField.setEnabled(false);
                }
            }
        };
        limitBox.addActionListener(limitActionListener);
        amountPanel.add(limitBox, "6,0,f,c");
        // Integer-only parsing stops at the decimal separator, so a typed 12 followed by a
        // fraction parses as 12. SaveAction then takes intValue() of the result.
        limitFormat.setParseIntegerOnly(true);
        limitField.setEnabled(false);
        limitField.setHorizontalAlignment(JTextField.RIGHT);
        limitField.setValue(0.0f);
        amountPanel.add(limitField, "8,0,f,c");
        // overtime
        amountPanel.add(overtimeLabel, "10,0,r,c");
        overtimeField.setEnabled(false);
        overtimeField.setHorizontalAlignment(JTextField.RIGHT);
        overtimeField.setValue(0.0f);
        amountPanel.add(overtimeField, "12,0,f,c");
        // The amount panel spans columns 1 to 5 on row 3, under all three radios.
        settlementPanel.add(amountPanel, "1,3,5,3");
        financePanel.add(settlementPanel, "0,0,f,f");
        // comment
        double[][] commentPanelSize = {{5, TableLayout.FILL, 5}, {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5}};
        // The label row takes its preferred height and the comment area fills the rest of this
        // panel, which itself fills the last row of the finance tab.
        JPanel commentPanel = new JPanel(new TableLayout(commentPanelSize));
        commentPanel.setBorder(BorderFactory.createLineBorder(borderColor));
        JLabel commentLabel = new JLabel(Main.getInstance().translate("PERSON_COMMENT") + ":");
        commentPanel.add(commentLabel, "1,1,l,c");
        commentArea.setWrapStyleWord(true);
        commentArea.setLineWrap(true);
        commentPanel.add(new JScrollPane(commentArea), "1,3,f,f");
        financePanel.add(commentPanel, "0,4,f,f");
        contentPanel.add(Main.getInstance().translate("DIALOG_PERSON_FINANCE"), financePanel);

        // giodo panel
        double[][] giodoPanelSize = {
            {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5}, // columns
            {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.FILL, 5, TableLayout.FILL, 5}};
        // Created-by and entered-at take their preferred heights. The source, transfer and
        // objection areas each sit in a FILL row, so they share the remaining height equally.
        JPanel giodoPanel = new JPanel(new TableLayout(giodoPanelSize));
        // created by and when
        JLabel createdByLabel = new JLabel(Main.getInstance().translate("CREATED_BY") + ":");
        createdByCombo = new JComboBox();
        // The null entry added in the constructor is rendered as the translated CHOOSE prompt, so
        // an unset creator reads as a prompt, not as an empty line.
        createdByCombo.setRenderer(new BasicComboBoxRenderer()
        {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value == null)
                {
                    label.setText(Main.getInstance().translate("CHOOSE"));
                }
                return label;
            }
        });
        giodoPanel.add(createdByLabel, "1,1,l,c");
        giodoPanel.add(createdByCombo, "3,1,f,c");
        JLabel enteredAtLabel = new JLabel(Main.getInstance().translate("ENTERED_AT") + ":");
        // Starts at the current date and time for a new record. setPerson replaces it with the
        // stored entry date.
        enteredAtPicker = new JXDatePicker(new Date());
        giodoPanel.add(enteredAtLabel, "1,3,l,c");
        giodoPanel.add(enteredAtPicker, "3,3,f,c");
        // source
        JLabel sourceLabel = new JLabel(Main.getInstance().translate("DATA_SOURCE") + ":");
        sourceArea = new JTextArea();
        sourceArea.setWrapStyleWord(true);
        sourceArea.setLineWrap(true);
        giodoPanel.add(sourceLabel, "1,5,l,c");
        giodoPanel.add(new JScrollPane(sourceArea), "3,5,f,f");
        // transfer
        JLabel transferLabel = new JLabel(Main.getInstance().translate("DATA_TRANSFER") + ":");
        transferArea = new JTextArea();
        transferArea.setWrapStyleWord(true);
        transferArea.setLineWrap(true);
        giodoPanel.add(transferLabel, "1,7,l,c");
        giodoPanel.add(new JScrollPane(transferArea), "3,7,f,f");
        // objection
        JLabel objectionLabel = new JLabel(Main.getInstance().translate("DATA_OBJECTION") + ":");
        objectionArea = new JTextArea();
        objectionArea.setWrapStyleWord(true);
        objectionArea.setLineWrap(true);
        giodoPanel.add(objectionLabel, "1,9,l,c");
        giodoPanel.add(new JScrollPane(objectionArea), "3,9,f,f");
        giodoPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(borderColor), BorderFactory.createEmptyBorder(5,5,5,5)));
        contentPanel.add(Main.getInstance().translate("GIODO"), giodoPanel);

        mainPanel.add(contentPanel, "0,0,f,f");
        // required field info
        JLabel infoLabel = new JLabel("<html><em style=\"color: red\">*</em> " + Main.getInstance().translate("REQUIRED_FIELDS") + "</html>");
        mainPanel.add(infoLabel, "0,2,r,c");

        // button panel
        JPanel buttonPanel = new JPanel();
        // The 5-pixel top border separates the buttons from the note row above.
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
        buttonPanel.setLayout(buttonPanelLayout);
        saveButton = new JButton(saveAction);
        buttonPanel.add(saveButton);
        // The send button, and the strut before it, are added only when Main reports Windows, so
        // other platforms show just Save and Close.
        if (Main.getInstance().isWindows())
        {
            buttonPanel.add(Box.createHorizontalStrut(5));
            JButton sb = new JButton(sendAction);
            buttonPanel.add(sb);
        }
        // Horizontal glue takes the spare width, pushing Close to the right edge while Save stays
        // on the left.
        buttonPanel.add(Box.createHorizontalGlue());
        JButton cb = new JButton(closeAction);
        buttonPanel.add(cb);

        mainPanel.add(buttonPanel, "0,4,f,f");

        // Wraps the whole main panel, so locking it shows the wait cursor over the dialog. Save,
        // delete and close all go through this one lock.
        busyUI = new BusyPainterUI();
        busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        JXLayer<JComponent> layer = new JXLayer<JComponent>(mainPanel);
        layer.setUI(busyUI);

        setLayout(new BorderLayout());
        add(layer, BorderLayout.CENTER);
    }

    /**
     * Loads an existing record into every widget. A null argument is ignored and leaves the dialog
     * in new-record state. Each radio or checkbox set in code is followed by a direct call to its
     * listener, because setSelected fires no ActionEvent. Call this after construction and before
     * setEditable(false), which reads the person for the window title.
     */
    public void setPerson(Person person)
    {
        if (person != null)
        {
            this.person = person;
            // A record whose name is "North Office" gets the edit title plus " - North Office". A
            // record with an empty or null name uses first name, a space and last name instead.
            if (this.person.getName() != null && !this.person.getName().isEmpty())
            {
                setTitle(Main.getInstance().translate("DIALOG_PERSON_EDIT") + " - " + this.person.getName());
            } else
            {
                setTitle(Main.getInstance().translate("DIALOG_PERSON_EDIT") + " - " + this.person.getFirstName() + " " + this.person.getLastName());
            }

            firstNameField.setText(person.getFirstName());
            lastNameField.setText(person.getLastName());
            nameArea.setText(person.getName());
            if (person.getType().equals("PERSONAL"))
            {
                personalRadio.setSelected(true);
            } else if (person.getType().equals("COMPANY"))
            {
                companyRadio.setSelected(true);
            } else if (person.getType().equals("OTHER"))
            {
                otherRadio.setSelected(true);
            }
            // The command is the record's own type string, so a type other than the three handled
            // ones changes no widget.
            typeActionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, person.getType()));

            customerRadio.setSelected(person.isCustomer());
            opponentRadio.setSelected(!person.isCustomer());
            peselField.setText(person.getPesel());
            nipField.setText(person.getNip());
            regonField.setText(person.getRegon());
            krsField.setText(person.getKrs());
            phoneField.setText(person.getPhone());
            faxField.setText(person.getFax());
            mobileField.setText(person.getMobile());
            emailField.setText(person.getEmail());
            wwwField.setText(person.getWww());
            streetField.setText(person.getStreet());
            numberField.setText(person.getNumber());
            aptField.setText(person.getApt());
            zipField.setText(person.getZip());
            cityField.setText(person.getCity());
            // Both office combos are editable, so the stored province and country are shown even
            // when they are not entries of the list.
            provinceCombo.setSelectedItem(person.getProvince());
            countryCombo.setSelectedItem(person.getCountry());
            correspondenceCheck.setSelected(person.isCorrespondence());
            // Enables or disables the correspondence widgets to match the loaded flag.
            correspondenceActionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
            cStreetField.setText(person.getCstreet());
            cNumberField.setText(person.getCnumber());
            cAptField.setText(person.getCapt());
            cZipField.setText(person.getCzip());
            cCityField.setText(person.getCcity());
            cProvinceCombo.setSelectedItem(person.getCprovince());
            cCountryCombo.setSelectedItem(person.getCcountry());

            // The creator combo is not editable, so the selection changes only if an equal
            // employee is in its list. A blocked creator, left out when the list was filled, keeps
            // the earlier selection.
            createdByCombo.setSelectedItem(person.getCreator());
            enteredAtPicker.setDate(person.getEnteredAt());
            sourceArea.setText(person.getDataSource());
            transferArea.setText(person.getDataTransfer());
            objectionArea.setText(person.getDataObjection());

            // A missing settlement falls back to CASE. For other types the stored hundredths are
            // divided back, so 1234 shows as 12.34, and overtime is converted the same way. The
            // limit is restored unscaled.
            if (person.getSettlement() == null)
            {
                caseRadio.setSelected(true);
            } else
            {
                Settlement settlement = person.getSettlement();
                if (settlement.getType().equals("CASE"))
                {
                    caseRadio.setSelected(true);
                    settlementTypeListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "CASE"));
                } else
                {
                    int quantity = settlement.getAmount();
                    double amount = quantity / 100.0;
                    log.debug(amount);
                    amountField.setValue(amount);
                    currencyCombo.setSelectedItem(settlement.getCurrency());
                    if (settlement.getType().equals("LUMP"))
                    {
                        lumpRadio.setSelected(true);
                    } else if (settlement.getType().equals("HOURLY"))
                    {
                        hourlyRadio.setSelected(true);
                    }
                    if (settlement.isLimited())
                    {
                        limitBox.setSelected(true);
                        limitField.setValue(settlement.getLimit());
                        int overtimeQuantity = settlement.getOvertime();
                        double overtime = overtimeQuantity / 100.0;
                        overtimeField.setValue(overtime);
                    }
                }
                // Runs for every settlement type, including CASE, which already ran above, so the
                // field states match the loaded type.
                settlementTypeListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, settlement.getType()));
            }
            // Runs last and reads only the checkbox, so the limit and overtime fields end up
            // following limitBox whatever the settlement listener set before.
            limitActionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
            ibanField.setText(person.getIban());
            vatCheck.setSelected(person.isVat());
            commentArea.setText(person.getComment());
            // Contacts are appended to whatever rows the table already holds.
            if (person.getContacts() != null)
            {
                for (Contact c : person.getContacts())
                {
                    tableModel.addRow(c);
                }
            }
        }
    }

    /**
     * Switches between edit and view. Text widgets use setEditable, which leaves the enabled state
     * chosen by the type, correspondence and settlement listeners; radios, checkboxes and combos
     * use setEnabled. Creator and entry date also need ADMIN_MANAGE, and the settlement widgets
     * need FINANCE_MANAGE, on top of the editable flag.
     */
    @Override
    public void setEditable(boolean editable)
    {
        // The inherited editable flag is what SaveAction checks, so a read-only dialog ignores
        // Enter even though the binding stays registered.
        super.setEditable(editable);
        personalRadio.setEnabled(editable);
        companyRadio.setEnabled(editable);
        otherRadio.setEnabled(editable);
        typeField.setEditable(editable);
        // typeActionListener enables the name fields by type, so here only the mode decides
        // whether they can be edited.
        firstNameField.setEditable(editable);
        lastNameField.setEditable(editable);
        nameArea.setEditable(editable);
        customerRadio.setEnabled(editable);
        opponentRadio.setEnabled(editable);
        peselField.setEditable(editable);
        nipField.setEditable(editable);
        regonField.setEditable(editable);
        krsField.setEditable(editable);
        phoneField.setEditable(editable);
        faxField.setEditable(editable);
        mobileField.setEditable(editable);
        emailField.setEditable(editable);
        wwwField.setEditable(editable);
        streetField.setEditable(editable);
        numberField.setEditable(editable);
        aptField.setEditable(editable);
        zipField.setEditable(editable);
        cityField.setEditable(editable);
        provinceCombo.setEnabled(editable);
        countryCombo.setEnabled(editable);
        correspondenceCheck.setEnabled(editable);
        // Correspondence fields stay disabled while the correspondence box is unchecked, even in
        // edit mode.
        cStreetField.setEditable(editable);
        cNumberField.setEditable(editable);
        cAptField.setEditable(editable);
        cZipField.setEditable(editable);
        cCityField.setEditable(editable);
        cProvinceCombo.setEnabled(editable && correspondenceCheck.isSelected());
        cCountryCombo.setEnabled(editable && correspondenceCheck.isSelected());
        // ADMIN_MANAGE gates these two fields again here, so switching to edit mode does not undo
        // the constructor's restriction.
        createdByCombo.setEnabled(editable && user.hasPrivilege(Privilege.ADMIN_MANAGE));
        enteredAtPicker.setEditable(editable && user.hasPrivilege(Privilege.ADMIN_MANAGE));
        sourceArea.setEditable(editable);
        transferArea.setEditable(editable);
        objectionArea.setEditable(editable);
        // Add, edit and delete are hidden when read-only, while view stays visible so contacts can
        // still be opened.
        deleteButton.setVisible(editable);
        addButton.setVisible(editable);
        editButton.setVisible(editable);
        // In edit mode a null person gives the new-record title. Otherwise the title uses the
        // name, or first and last name when the name is empty, as in setPerson.
        if (editable)
        {
            if (person == null)
            {
                setTitle(Main.getInstance().translate("DIALOG_PERSON_NEW"));
            } else
            {
                if (person.getName() != null && !person.getName().isEmpty())
                {
                    setTitle(Main.getInstance().translate("DIALOG_PERSON_EDIT")
                            + " - " + person.getName());
                } else
                {
                    setTitle(Main.getInstance().translate("DIALOG_PERSON_EDIT")
                            + " - " + person.getFirstName() + " " + person.getLastName());
                }
            }
        } else
        {
            // Read-only mode expects a person to be set already, since the title is read from it.
            if (person.getName() != null && !person.getName().isEmpty())
            {
                setTitle(Main.getInstance().translate("DIALOG_PERSON_VIEW")
                        + " - " + person.getName());
            } else
            {
                setTitle(Main.getInstance().translate("DIALOG_PERSON_VIEW")
                        + " - " + person.getFirstName() + " " + person.getLastName());
            }
        }
        // Currency stays off for CASE, and the limit box is usable only for LUMP, matching the
        // settlement listener's rules. Without FINANCE_MANAGE all of these stay locked even in
        // edit mode.
        boolean financeEditable = editable && user.hasPrivilege(Privilege.FINANCE_MANAGE);
        caseRadio.setEnabled(financeEditable);
        lumpRadio.setEnabled(financeEditable);
        hourlyRadio.setEnabled(financeEditable);
        // The settlement listener enables the fields by type. Here editing follows the mode and
        // the FINANCE_MANAGE privilege.
        amountField.setEditable(financeEditable);
        currencyCombo.setEnabled(financeEditable && !caseRadio.isSelected());
        limitBox.setEnabled(financeEditable && lumpRadio.isSelected());
        limitField.setEditable(financeEditable);
        overtimeField.setEditable(financeEditable);
        ibanField.setEditable(editable);
        vatCheck.setEnabled(editable);
        commentArea.setEditable(editable);
        // Hiding Save removes the visible way to save. The Enter binding remains, but SaveAction
        // checks the editable flag.
        saveButton.setVisible(editable);
    }

    /**
     * Default constructor, using MODE_BOTH so both the customer and opponent radios are offered.
     */
    public PersonDialog(Window owner)
    {
        this(owner, MODE_BOTH);
    }

    /**
     * Order matters here. The reference lists and the user must be loaded before initComponents,
     * and the privilege and mode adjustments afterwards act on widgets that only initComponents
     * creates.
     */
    public PersonDialog(Window owner, int mode)
    {
        super(owner);
        this.mode = mode;
        // Application modality means setVisible(true) blocks the caller until the dialog is
        // disposed.
        this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // The close box does nothing by itself. The window listener below sends it through
        // closeAction, so the busy lock is respected.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // Centres the dialog on its owner. An owner at (100, 50) sized 1280 by 800 gives x = 100 +
        // (1280 - 720) / 2 = 380 and y = 50 + (800 - 530) / 2 = 185. An owner smaller than 720 by
        // 530 makes the offsets negative, placing the dialog left of or above the owner's corner.
        Dimension dim = new Dimension(720, 530);
        setLocation(owner.getBounds().x + (owner.getSize().width - dim.width) / 2,
                owner.getBounds().y + (owner.getSize().height - dim.height) / 2);
        setSize(dim);
        this.setIconImage(IconBundle.getSmallIcon(IconType.PERSONAL).getImage());

        // A load failure is logged and shown, and any list not loaded is left empty because
        // initComponents iterates over them.
        try
        {
            // All three lists load in one try block, so a failure leaves the lists after it unset.
            provincies = Province.selectAll();
            countries = Country.selectAll();
            currencies = Currency.selectAll("iso");
        } catch (ModelException ex)
        {
            log.debug(ex.getCause());
            Main.getInstance().showException(owner, ex);
            if (provincies == null) provincies = new ArrayList<Province>();
            if (countries == null) countries = new ArrayList<Country>();
            if (currencies == null) currencies = new ArrayList<Currency>();
        }

        user = Main.getInstance().getSession().getEmployee();
        
        initComponents();

        // Escape closes and Enter saves from anywhere in the window, unless the focused component
        // handles the key itself first, as a text area does with Enter.
        KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        getRootPane().registerKeyboardAction(saveAction, saveKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Starts with the new-record title. setPerson and setEditable replace it for existing
        // records.
        setTitle(Main.getInstance().translate("DIALOG_PERSON_NEW"));
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
            }
        });
        // Locks the settlement widgets for users without FINANCE_MANAGE right after they are
        // built. setEditable applies the same privilege again later.
        if (!user.hasPrivilege(Privilege.FINANCE_MANAGE))
        {
            caseRadio.setEnabled(false);
            hourlyRadio.setEnabled(false);
            lumpRadio.setEnabled(false);
            amountField.setEditable(false);
            currencyCombo.setEnabled(false);
            limitBox.setEnabled(false);
            limitField.setEditable(false);
            overtimeField.setEditable(false);
        }
        // Without FINANCE_SELECT the settlement panel is removed, and row 0 is deleted twice to
        // drop both its row and the gap after it. Rows {PREFERRED, 5, PREFERRED, 5, FILL} become
        // {5, PREFERRED, 5, FILL} and then {PREFERRED, 5, FILL}, which moves the IBAN and comment
        // panels to the top.
        if (!user.hasPrivilege(Privilege.FINANCE_SELECT))
        {
            financePanel.remove(settlementPanel);
            financePanelLayout.deleteRow(0);
            financePanelLayout.deleteRow(0);
            financePanel.validate();
        }
        // Creator and entry date stay fixed for anyone without ADMIN_MANAGE.
        if (!user.hasPrivilege(Privilege.ADMIN_MANAGE))
        {
            createdByCombo.setEnabled(false);
            enteredAtPicker.setEditable(false);
        }
        // Customer mode hides opponent and opponent mode hides customer, so the kind cannot be
        // switched. MODE_BOTH leaves the field default, customer.
        if (this.mode == MODE_CUSTOMER)
        {
            customerRadio.setSelected(true);
            opponentRadio.setVisible(false);
        } else if (this.mode == MODE_OPPONENT)
        {
            opponentRadio.setSelected(true);
            customerRadio.setVisible(false);
        }
        // Fills the creator combo: a null first entry shown as CHOOSE, then every employee that is
        // not blocked.
        try
        {
            List<Employee> employees = Employee.selectAll(true);
            createdByCombo.addItem(null);
            for (Employee employee : employees)
            {
                if (!employee.isBlocked())
                {
                    createdByCombo.addItem(employee);
                }
            }
            // The combo is not editable, so the session employee is selected only if an equal
            // entry is in the list. Otherwise the selection stays at null and shows CHOOSE.
            createdByCombo.setSelectedItem(Main.getInstance().getSession().getEmployee());
        } catch (Exception ex)
        {
            log.error("Creator combo could not be filled", ex);
            // Without a creator list, saving is switched off. The Save button and the Enter
            // binding share this action, so both stop working.
            saveAction.setEnabled(false);
            Main.getInstance().showException(owner, ex);
        }
    }
}
