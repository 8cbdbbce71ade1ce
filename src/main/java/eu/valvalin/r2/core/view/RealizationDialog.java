/*
 * Builds a modal form for entering or editing one realization of a claim: date, amount, currency
 * and comment, with the claim name shown read-only. The constructor lays out the form, binds
 * Escape to close and Enter to save, and fills the currency list. setRealization then loads an
 * existing realization or resets the form to a blank one, and setEditable switches between viewing
 * and editing. Saving runs on a SwingWorker that inserts or updates through the model while a busy
 * layer locks the form, then either closes the dialog or shows a translated error. Amounts are
 * kept in hundredths, so a stored 1235 is shown as 12.35.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Claim;
import eu.valvalin.r2.core.model.Currency;
import eu.valvalin.r2.core.model.Realization;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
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
 * Dialog for adding or editing a realization of a claim - date, amount, comment ...
 *
 */
public class RealizationDialog extends OperationDialog {

    /**
     * Realization to edit. Null = new realization
     */
    private Realization realization = null;

    /**
     * Claim the realization belongs to, set once by the constructor. setEditable, setRealization
     * and initComponents all call methods on it, so it must be non-null.
     */
    private Claim claim = null;

    private static Log log =
            LogFactory.getLog(RealizationDialog.class);

    /**
     * Busy overlay created in initComponents. Both actions read it, so neither may run before
     * initComponents has been called. While it is locked, save and close both return without
     * acting.
     */
    private BusyPainterUI busyUI = null;

    private JTextField claimField = new JTextField(new LimitedPlainDocument(100), null, 10);
    private JXDatePicker datePicker = new JXDatePicker();
    private JLabel amountLabel = new JLabel(Main.getInstance().translate("AMOUNT") + ":");
    /**
     * Parses and shows the amount in major units using the application's currency format. The save
     * step multiplies the value by 100 to get the stored integer.
     */
    private JFormattedTextField amountField = new JFormattedTextField(Main.getInstance().getCurrencyFormat());
    private DefaultComboBoxModel currencyComboModel = new DefaultComboBoxModel();
    private JComboBox currencyCombo = new JComboBox(currencyComboModel);
    private JTextArea commentArea = new JTextArea();
    /**
     * Placeholder button. initComponents replaces it with one bound to saveAction, and setEditable
     * then hides or shows that replacement.
     */
    private JButton saveButton = new JButton();

    /**
     * Action that saves the realization
     */
    private class SaveAction extends MnemonicAction {

        public SaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        /**
         * Ignores the request in view mode or while a save is already running, which also covers
         * repeated Enter presses.
         */
        public void actionPerformed(ActionEvent e) {
            if (!isEditable() || busyUI.isLocked())
                return;

            // Persistence runs off the event thread. The busy layer locks the dialog from before
            // execute to DONE, so no second save or close can start meanwhile.
            SwingWorker saveWorker = new SwingWorker<Realization, Void>() {
                protected Realization doInBackground() throws Exception {
                    // Converts the shown value to hundredths with rounding: 12.345 gives 1234.5,
                    // which Math.round turns into 1235, and 0 stays 0.
                    int amount = (int) Math.round(((Number) amountField.getValue()).doubleValue() * 100);
                    // A null realization means the dialog was opened for a new entry. After the
                    // insert, the field holds the created realization.
                    if (realization == null) {
                        // Insert
                        fireInsertStartedEvent();
                        // The comment is trimmed, so a comment made only of spaces is stored as an
                        // empty string.
                        realization = claim.addRealization(datePicker.getDate(), amount, (Currency) currencyCombo.getSelectedItem(), commentArea.getText().trim());
                        fireInsertDoneEvent(realization);
                    } else {
                        // Update
                        fireUpdateStartedEvent();
                        realization.update(datePicker.getDate(), amount, (Currency) currencyCombo.getSelectedItem(), commentArea.getText().trim());
                        fireUpdateDoneEvent(realization);
                    }
                    return realization;
                }
            };

            saveWorker.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    // Only state changes are handled; SwingWorker also reports progress changes
                    // through this same listener.
                    if ("state".equals(evt.getPropertyName())) {
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            busyUI.setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            try {
                                // get rethrows any exception from doInBackground wrapped in an
                                // ExecutionException, so a failed save lands in the catch block
                                // below.
                                Realization c = (Realization) ((SwingWorker) evt.getSource()).get();
                                // The lock must be released before closing, because CloseAction
                                // refuses to dispose the dialog while it is locked.
                                busyUI.setLocked(false);
                                closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                            } catch (Exception ex) {
                                busyUI.setLocked(false);

                                String msg = null;
                                // A ModelException carries a message key. The key UNKNOWN_MSG is
                                // shown followed by the text of its own cause; any other key is
                                // translated and shown as is.
                                if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
                                    ModelException me = (ModelException) ex.getCause();
                                    if (me.getMessage().equals("UNKNOWN_MSG")) {
                                        msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
                                    } else {
                                        msg = Main.getInstance().translate(me.getMessage());
                                    }
                                } else {
                                    msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getCause().getMessage();
                                }
                                JOptionPane.showMessageDialog(RealizationDialog.this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
                            } finally {
                                SwingWorker worker = (SwingWorker) evt.getSource();
                                // DONE is the last state a worker reaches, so the listener
                                // detaches itself here and the finished worker keeps no reference
                                // to it.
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

    /**
     * Action that closes the dialog
     */
    private class CloseAction extends MnemonicAction {

        public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        /**
         * While a save runs the request is dropped, so Escape, the window close box and the button
         * cannot dispose the dialog under the worker.
         */
        public void actionPerformed(ActionEvent e) {
            if (!busyUI.isLocked()) {
                dispose();
            }
        }

    }

    /**
     * Action for selecting the executor; currently does nothing
     */
    private class ExecutorSelectAction extends MnemonicAction {

        public ExecutorSelectAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        }
    }

    SaveAction saveAction = new SaveAction(Main.getInstance().translate("SAVE"), IconBundle.getSmallIcon(IconType.SAVE),
            Main.getInstance().translate("SAVE_DESC"), null);

    CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"), IconBundle.getSmallIcon(IconType.CLOSE),
            Main.getInstance().translate("CLOSE_DESC"), null);

    ExecutorSelectAction executorSelectAction = new ExecutorSelectAction("", IconBundle.getSmallIcon(IconType.SELECT),
            Main.getInstance().translate("CLAIM_SELECT_DESC"), null);

    @Override
    public void setEditable(boolean editable) {
        // Applies view or edit mode to every input. The currency combo stays disabled for AMOUNT
        // claims even when editable, matching what the constructor sets.
        super.setEditable(editable);
        datePicker.setEditable(editable);
        amountField.setEditable(editable);
        currencyCombo.setEnabled(editable && !claim.getType().equals("AMOUNT"));
        commentArea.setEditable(editable);
        saveButton.setVisible(editable);
        saveAction.setEnabled(editable);

        // The title is recomputed here, so calling setEditable after setRealization chooses
        // between the edit and view wording. With no realization the title always reads as new.
        setTitle(
                realization != null ?
                        Main.getInstance().translate(editable ? "DIALOG_REALIZATION_EDIT" : "DIALOG_REALIZATION_VIEW") + ": " + realization.toString() :
                        Main.getInstance().translate("DIALOG_REALIZATION_NEW"));
    }

    /**
     * Set realization to show in this dialog
     *
     * @param realization Realization to show
     */
    public void setRealization(Realization realization) {
        this.realization = realization;

        // With no realization the fields reset to a blank new entry: today's date, zero amount,
        // empty comment, and the dialog's claim name.
        if (this.realization == null) {
            claimField.setText(claim.getName());
            datePicker.setDate(new Date());
            amountField.setValue(0);
            commentArea.setText(null);

            amountLabel.setVisible(true);
            amountField.setVisible(true);
            currencyCombo.setVisible(true);
        } else {
            String t = Main.getInstance().translate("DIALOG_REALIZATION_EDIT");
            // The edit title is set whatever the mode; a later setEditable(false) replaces it with
            // the view title.
            setTitle(t + ": " + realization.toString());

            claimField.setText(realization.getClaim().getName());
            datePicker.setDate(realization.getDate());
            // Stored hundredths are shown as major units, so 1235 becomes 12.35. Dividing by 100.0
            // keeps the fraction that integer division would drop.
            amountField.setValue(realization.getAmount() / 100.0);
            commentArea.setText(realization.getComment());

            // When an existing realization is loaded, the amount and currency controls are shown
            // only if its claim has type AMOUNT. A new entry always shows them.
            if (realization.getClaim().getType().equals("AMOUNT")) {
                amountLabel.setVisible(true);
                amountField.setVisible(true);
                currencyCombo.setVisible(true);
            } else {
                amountLabel.setVisible(false);
                amountField.setVisible(false);
                currencyCombo.setVisible(false);
            }
        }
    }

    // Initialize components to show
    public void initComponents() {
        // Outer grid with one filling column. Its rows are the details panel, a 5 pixel gap, the
        // comment panel taking the spare height, another gap, and the button row.
        JPanel borderPanel = new JPanel(new TableLayout(new double[][]{{TableLayout.FILL},
                {TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED}}));

        borderPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // The first panel with main information about the realization
        JPanel firstPanel = new JPanel(new TableLayout(
                new double[][]{
                        {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 2 * 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
                        {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}
                }));
        firstPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));

        JLabel claimLabel = new JLabel(Main.getInstance().translate("CLAIM") + ":");
        firstPanel.add(claimLabel, "1,1,r,c");

        claimField.setEditable(false);
        claimField.setText(claim.getName());
        // TableLayout constraints give column, row and then alignment, or two corner cells for a
        // span; 3,1,7,1 stretches the claim field across columns 3 to 7.
        firstPanel.add(claimField, "3,1,7,1");

        // An HTML label is used so the red asterisk can mark the date as required.
        JLabel dateLabel = new JLabel("<html>" + Main.getInstance().translate("REALIZATION_DATE") + "<em style=\"color: red\">*</em> :</html>");
        firstPanel.add(dateLabel, "1,3,r,c");

        datePicker.setDate(new Date());
        firstPanel.add(datePicker, "3,3,f,c");

        firstPanel.add(amountLabel, "5,3,r,c");

        JPanel amountPanel = new JPanel(new TableLayout(new double[][]{{TableLayout.FILL, 5, TableLayout.PREFERRED},
                {TableLayout.PREFERRED}}));
        amountField.setHorizontalAlignment(JTextField.RIGHT);
        amountField.setValue(0);
        amountPanel.add(amountField, "0,0,f,c");

        // The combo shows each currency by its ISO code instead of its toString text.
        currencyCombo.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // A null value, such as an empty selection, keeps the default rendering.
                if (value != null) {
                    Currency c = (Currency) value;
                    label.setText(c.getIso());
                }
                return label;
            }
        });
        amountPanel.add(currencyCombo, "2,0,f,c");

        firstPanel.add(amountPanel, "7,3,f,c");

        borderPanel.add(firstPanel, "0,0,f,f");

        // The second panel with comments about the realization
        JPanel secondPanel = new JPanel(new TableLayout(new double[][]{
                {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
                {5, TableLayout.FILL, 5}}));
        secondPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));

        JLabel commentLabel = new JLabel(Main.getInstance().translate("COMMENT") + ":");
        secondPanel.add(commentLabel, "1,1,r,t");
        secondPanel.add(new JScrollPane(commentArea), "3,1,f,f");

        borderPanel.add(secondPanel, "0,2,f,f");

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        // Replaces the earlier placeholder so the saveButton field refers to the button actually
        // on screen, which setEditable hides in view mode.
        saveButton = new JButton(saveAction);
        buttonPanel.add(saveButton);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(new JButton(closeAction));

        borderPanel.add(buttonPanel, "0,4,f,f");

        // The busy layer wraps the whole form, so when locked it covers every control and shows
        // the wait cursor.
        busyUI = new BusyPainterUI();
        busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        JXLayer<JComponent> layer = new JXLayer<JComponent>(borderPanel);
        layer.setUI(busyUI);

        this.setLayout(new BorderLayout());
        this.add(layer, BorderLayout.CENTER);
    }

    /**
     * Return the claim associated with this dialog
     *
     * @return the claim the realization belongs to
     */
    public Claim getClaim() {
        return claim;
    }

    public RealizationDialog(Window owner, Claim claim) {
        super(owner);
        this.claim = claim;

        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // The close box does nothing on its own. The window listener below routes it through
        // closeAction, so closing is refused during a save.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        Dimension dim = new Dimension(512, 400);
        // Centres the dialog on the owner: for an owner at x 100 with width 1024, x becomes 100 +
        // (1024 - 512) / 2 = 356. The owner must be non-null.
        setLocation(owner.getBounds().x + (owner.getSize().width - dim.width) / 2, owner.getBounds().y + (owner.getSize().height - dim.height) / 2);
        setSize(dim);
        setIconImage(IconBundle.getSmallIcon(IconType.PERSON).getImage());

        // Must run before the key bindings and before anything that can trigger the actions, since
        // it creates busyUI.
        initComponents();

        KeyStroke closeKeyStroke = javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0);
        // Escape and Enter are bound on the root pane for the whole window, so they act whichever
        // control has focus, unless that control handles the key itself.
        this.getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        KeyStroke saveKeyStroke = javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER, 0);
        this.getRootPane().registerKeyboardAction(saveAction, saveKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        setTitle(Main.getInstance().translate("DIALOG_REALIZATION_NEW"));

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeAction.actionPerformed(new ActionEvent(RealizationDialog.this, ActionEvent.ACTION_PERFORMED, null));
            }
        });

        // Add all currencies
        try {
            // Currencies are loaded once per dialog. If loading fails, the error is printed and
            // the combo keeps whatever was added before the failure.
            List<Currency> currencies = Currency.selectAll("iso");
            for (Currency c : currencies) {
                currencyComboModel.addElement(c);
            }

            // For AMOUNT claims the currency is fixed to the claim's own and the combo is
            // disabled.
            if (claim.getType().equals("AMOUNT")) {
                currencyCombo.setSelectedItem(claim.getCurrency());
                currencyCombo.setEnabled(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
