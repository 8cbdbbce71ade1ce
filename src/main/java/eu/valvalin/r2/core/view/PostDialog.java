/*
 * Presents a modal Swing dialog for entering, editing or viewing one post record of incoming or
 * outgoing mail: its type, date, number, sender, recipient, comments and optional links to a case,
 * a document and an event. The constructor fills the form either from an existing Post or with
 * defaults for a new one. The case, document and event live in fields whose setters fire property
 * changes that the dialog itself listens to, so each link change refreshes its text field and the
 * enabled state of the select and remove actions. Saving runs Post.insert or Post.update on a
 * SwingWorker while a JXLayer busy painter locks the form; a successful save closes the dialog,
 * and a failure is shown and leaves it open. Closing by button or by window frame goes through one
 * action that refuses to dispose while the form is locked.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Case;
import eu.valvalin.r2.core.model.Document;
import eu.valvalin.r2.core.model.Event;
import eu.valvalin.r2.core.model.Post;
import eu.valvalin.r2.core.model.Setting;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.operation.OperationEvent;
import eu.valvalin.r2.core.operation.OperationListener;
import eu.valvalin.r2.core.operation.OperationState;
import eu.valvalin.r2.core.operation.OperationType;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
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

public class PostDialog extends OperationDialog implements PropertyChangeListener {
    /**
     * Hex text of the disabled label colour without its alpha byte. getRGB returns ARGB, so an
     * opaque grey 0xFF8D8D8D becomes "ff8d8d8d", and substring(2) keeps "8d8d8d". It is read from
     * UIManager once, when the class loads.
     */
    private static final String disabledForegroundHex = Integer.toHexString(UIManager.getColor("Label.disabledForeground").getRGB()).substring(2);
    /**
     * Property names fired by the three setters below and matched in propertyChange.
     */
    public static final String CASE = "case";
    public static final String DOCUMENT = "document";
    public static final String EVENT = "event";
    public static final String AUTHOR = "author";
    /**
     * The post being edited. Null means the dialog creates a new post on save, and SaveAction then
     * stores the inserted post here.
     */
    private Post post = null;
    private static Log log = LogFactory.getLog(PostDialog.class);
    private BusyPainterUI busyUI = null;
    private JButton saveButton = null;
    private JPanel buttonPanel = null;
    private Case selectedCase = null;
    private Document selectedDocument = null;
    private Event selectedEvent = null;
    private JRadioButton inRadio = new JRadioButton(Main.getInstance()
            .translate("POST_TYPE_IN"));
    private JRadioButton outRadio = new JRadioButton(Main.getInstance()
            .translate("POST_TYPE_OUT"));
    /**
     * Groups the two radios so that one is selected at a time. The selected radio's action
     * command, IN or OUT, is the type saved with the post.
     */
    private ButtonGroup typeGroup = new ButtonGroup();
    private JLabel dateLabel = new JLabel(Main.getInstance().translate(
            "POST_DATE_IN")
            + ":");
    /**
     * Starts at the moment the dialog is built; for an existing post, the constructor replaces it
     * with the post's date.
     */
    private JXDatePicker datePicker = new JXDatePicker(new java.util.Date());

    private JTextArea senderArea = new JTextArea(3, 0);
    private JTextArea recipientArea = new JTextArea(3, 0);
    private JTextArea commentsArea = new JTextArea();

    /**
     * Kept so setEditable can delete the button columns from the third panel after removing its
     * buttons.
     */
    private TableLayout thirdPanelLayout = null;
    private JPanel thirdPanel = null;
    private JLabel caseLabel = new JLabel(Main.getInstance().translate(
            "POST_CAZE")
            + ":");
    private JTextField caseField = new JTextField();
    private JLabel documentLabel = new JLabel(Main.getInstance().translate(
            "POST_DOCUMENT")
            + ":");
    private JTextField documentField = new JTextField();
    private JLabel eventLabel = new JLabel(Main.getInstance().translate(
            "POST_EVENT")
            + ":");
    private JTextField eventField = new JTextField();
    private JButton caseSelectButton = null;
    private JButton caseRemoveButton = null;
    private JButton documentSelectButton = null;
    private JButton documentRemoveButton = null;
    private JButton eventInsertButton = null;
    private JButton eventRemoveButton = null;
    private JLabel numberLabel = null;
    private JFormattedTextField numberField = null;
    private JTextField employeeField = null;
    /**
     * Current links of the post. They change only through setCase, setDocument and setEvent, so
     * property change listeners see each change.
     */
    private Case caze = null;
    private Document document = null;
    private Event event = null;
    /**
     * Correspondence text from Setting, joined with newlines. The radio listeners use it as the
     * default sender for outgoing post and the default recipient for incoming post, and compare
     * against it to clear a field that the other type filled.
     */
    private String companyAddress = null;

    /**
     * Switching to read-only retitles the dialog from the post date, hides Save, disables the
     * inputs and strips out the select and remove buttons. It needs a non-null post, because the
     * title reads post.getDate(). Passing true only reaches the superclass and changes nothing
     * here.
     */
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        if (!editable) {
            setTitle(Main.getInstance().translate("DIALOG_POST_VIEW") + ": "
                    + Main.getInstance().getDateFormat().format(this.post.getDate()));
            this.saveButton.setVisible(false);
            this.inRadio.setEnabled(editable);
            this.outRadio.setEnabled(editable);
            this.datePicker.setEditable(editable);
            this.senderArea.setEditable(editable);
            this.recipientArea.setEditable(editable);
            this.commentsArea.setEditable(editable);
            this.numberField.setEditable(editable);
            if (!editable) {
                this.thirdPanel.remove(this.caseSelectButton);
                this.thirdPanel.remove(this.caseRemoveButton);
                this.thirdPanel.remove(this.documentSelectButton);
                this.thirdPanel.remove(this.documentRemoveButton);
                this.thirdPanel.remove(this.eventInsertButton);
                this.thirdPanel.remove(this.eventRemoveButton);
                // drop the button columns and their gaps
                this.thirdPanelLayout.deleteColumn(4);
                this.thirdPanelLayout.deleteColumn(4);
                this.thirdPanelLayout.deleteColumn(4);
                this.thirdPanelLayout.deleteColumn(4);
                // validate lays the panel out again with the reduced set of columns.
                this.thirdPanel.validate();
            }
        }
    }

    public Post getPost() {
        return this.post;
    }

    public Case getCase() {
        return this.caze;
    }

    /**
     * Component.firePropertyChange skips the event when old and new values are equal and both
     * non-null, so setting the same case twice does not refresh the form.
     */
    public void setCase(Case caze) {
        Case old = this.caze;
        this.caze = caze;
        this.firePropertyChange(CASE, old, this.caze);
    }

    public Document getDocument() {
        return this.document;
    }

    public void setDocument(Document document) {
        Document old = this.document;
        this.document = document;
        this.firePropertyChange(DOCUMENT, old, this.document);
    }

    public Event getEvent() {
        return this.event;
    }

    public void setEvent(Event event) {
        Event old = this.event;
        this.event = event;
        this.firePropertyChange(EVENT, old, this.event);
    }

    private class SaveAction extends MnemonicAction {
        public SaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            // A read-only dialog ignores the save action.
            if (!PostDialog.this.isEditable())
                return;
            SwingWorker saveWorker = new SwingWorker<Post, Void>() {
                @Override
                protected Post doInBackground() throws Exception {
                    // A null post selects insert. The inserted post is stored in the field and
                    // returned as the worker's result.
                    if (PostDialog.this.post == null) {
                        PostDialog.this.fireInsertStartedEvent();
                        // Sender, recipient and comments are trimmed, so a sender made of only
                        // blank lines saves as an empty string. The number is kept only for IN
                        // posts whose field holds a value; OUT posts, or an empty field, store 0.
                        PostDialog.this.post = Post.insert(PostDialog.this.typeGroup
                                .getSelection().getActionCommand(), PostDialog.this.datePicker
                                .getDate(), PostDialog.this.senderArea.getText().trim(), PostDialog.this.recipientArea.getText().trim(), PostDialog.this.getCase(), PostDialog.this
                                .getDocument(), PostDialog.this.getEvent(), PostDialog.this.commentsArea.getText().trim(), PostDialog.this.typeGroup.getSelection().getActionCommand().equals("IN") && PostDialog.this.numberField.getValue() != null ? ((Number) PostDialog.this.numberField.getValue()).intValue()
                                : 0, Main.getInstance().getSession().getEmployee());
                        // Started and done events go to the OperationDialog listeners around the
                        // model call. If the call throws, no done event fires, and the exception
                        // reaches the DONE branch below through worker.get().
                        PostDialog.this.fireInsertDoneEvent(PostDialog.this.post);
                    } else {
                        PostDialog.this.fireUpdateStartedEvent();
                        PostDialog.this.post.update(PostDialog.this.typeGroup
                                .getSelection().getActionCommand(), PostDialog.this.datePicker
                                .getDate(), PostDialog.this.senderArea.getText().trim(), PostDialog.this.recipientArea.getText().trim(), PostDialog.this.getCase(), PostDialog.this
                                .getDocument(), PostDialog.this.getEvent(), PostDialog.this.commentsArea.getText().trim(), PostDialog.this.typeGroup.getSelection().getActionCommand().equals("IN") && PostDialog.this.numberField.getValue() != null ? ((Number) PostDialog.this.numberField.getValue()).intValue()
                                : 0, Main.getInstance().getSession().getEmployee());
                        PostDialog.this.fireUpdateDoneEvent(PostDialog.this.post);
                    }
                    return PostDialog.this.post;
                }
            };
            saveWorker.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        SwingWorker worker = (SwingWorker) evt.getSource();
                        // The worker reports STARTED and then DONE through its "state" property;
                        // other property names, such as progress, are ignored.
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            // Locks the layer, which shows the wait cursor set in initComponents,
                            // for as long as the worker runs.
                            PostDialog.this.busyUI.setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            // Unlocking must come before closing, because CloseAction disposes
                            // only when the layer is not locked.
                            PostDialog.this.busyUI.setLocked(false);
                            try {
                                // get rethrows any failure of doInBackground as
                                // ExecutionException. The dialog is closed only when get returns
                                // normally.
                                worker.get();
                                PostDialog.this.closeAction
                                        .actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                            } catch (InterruptedException e) {
                            } catch (ExecutionException ex) {
                                // On failure, the error is shown and the dialog stays open with
                                // the user's input intact.
                                Main.getInstance().showException(PostDialog.this, ex);
                            } finally {
                                // The listener removes itself once the worker is done, whether or
                                // not the save succeeded.
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });
            saveWorker.execute();
        }
    }

    private class CaseSelectAction extends MnemonicAction {
        public CaseSelectAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            // CaseSelectDialog reports through this callback. Only the COMMAND_SELECT command
            // changes the case; any other command leaves it unchanged.
            CaseSelectDialog csd = new CaseSelectDialog(PostDialog.this, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (e.getActionCommand() != null && e.getActionCommand().equals("COMMAND_SELECT")) {
                        // The selected row arrives as a Map in the event source; its id and number
                        // entries are the only values copied into the new Case.
                        Map map = (Map) e.getSource();
                        Case caze = new Case();
                        caze.setId((Integer) map.get("id"));
                        caze.setNumber((String) map.get("number"));
                        // The Case's toString is what the property change listener writes into the
                        // case field.
                        PostDialog.this.setCase(caze);
                    }
                }
            });
            csd.setVisible(true);
        }
    }

    private class CaseRemoveAction extends MnemonicAction {
        public CaseRemoveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            // Clearing the case also disables document selection and removal, through
            // propertyChange.
            PostDialog.this.setCase(null);
        }
    }

    private class DocumentSelectAction extends MnemonicAction {
        public DocumentSelectAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            // Passes the current case and document so the picker can start from them. Only a
            // finished SELECT operation changes the document.
            DocumentSelectDialog dsd = new DocumentSelectDialog(PostDialog.this, PostDialog.this
                    .getCase(), PostDialog.this.getDocument());
            dsd.addOperationListener(new OperationListener() {
                public void operationExecuted(OperationEvent evt) {
                    if (evt.getType().equals(OperationType.SELECT) && evt.getState().equals(OperationState.DONE)) {
                        Document document = (Document) evt.getResult();
                        PostDialog.this.setDocument(document);
                    }
                }
            });
            dsd.setVisible(true);
        }
    }

    private class DocumentRemoveAction extends MnemonicAction {
        public DocumentRemoveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            // Clearing the document re-enables the case select and remove buttons, through
            // propertyChange.
            PostDialog.this.setDocument(null);
        }
    }

    private class EventInsertAction extends MnemonicAction {
        public EventInsertAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            // The EventDialog is opened with type TRIAL and the post's case preset. Only a
            // completed INSERT links the new event; any other operation leaves the current event
            // in place.
            EventDialog ed = new EventDialog(PostDialog.this, null, true);
            ed.setType("TRIAL");
            ed.setSelectedCase(PostDialog.this.getCase());
            ed.addOperationListener(new OperationListener() {
                public void operationExecuted(OperationEvent evt) {
                    if (evt.getState().equals(OperationState.DONE) && evt.getType().equals(OperationType.INSERT)) {
                        Event event = (Event) evt.getResult();
                        PostDialog.this.setEvent(event);
                    }
                }
            });
            ed.setVisible(true);
        }
    }

    private class EventRemoveAction extends MnemonicAction {
        public EventRemoveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            PostDialog.this.setEvent(null);
        }
    }

    private class CloseAction extends MnemonicAction {
        public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            // Disposing is refused while a save holds the layer locked, so neither the Close
            // button nor the window frame can close the dialog mid-save.
            if (!PostDialog.this.busyUI.isLocked())
                PostDialog.this.dispose();
        }
    }

    /**
     * Instance initializers run before the constructor body, so these actions exist by the time
     * the constructor calls initComponents and builds buttons from them. The select and remove
     * actions have empty text and appear as icon-only buttons.
     */
    SaveAction saveAction = new SaveAction(Main.getInstance().translate("SAVE"),
            IconBundle.getSmallIcon(IconType.SAVE), Main.getInstance().translate("SAVE_DESC"), null);
    CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"),
            IconBundle.getSmallIcon(IconType.CLOSE), Main.getInstance().translate("CLOSE_DESC"), null);
    CaseSelectAction caseSelectAction = new CaseSelectAction("", IconBundle.getSmallIcon(IconType.SELECT),
            Main.getInstance().translate("CASE_SELECT_DESC"), null);
    CaseRemoveAction caseRemoveAction = new CaseRemoveAction("", IconBundle.getSmallIcon(IconType.REMOVE),
            Main.getInstance().translate("CASE_REMOVE_DESC"), null);
    DocumentSelectAction documentSelectAction = new DocumentSelectAction("", IconBundle.getSmallIcon(IconType.SELECT),
            Main.getInstance().translate("DOCUMENT_SELECT_DESC"), null);
    DocumentRemoveAction documentRemoveAction = new DocumentRemoveAction("", IconBundle.getSmallIcon(IconType.REMOVE),
            Main.getInstance().translate("DOCUMENT_REMOVE_DESC"), null);
    EventInsertAction eventInsertAction = new EventInsertAction("", IconBundle.getSmallIcon(IconType.SELECT),
            Main.getInstance().translate("EVENT_INSERT_ACTION_DESC"), null);
    EventRemoveAction eventRemoveAction = new EventRemoveAction("", IconBundle.getSmallIcon(IconType.REMOVE),
            Main.getInstance().translate("EVENT_REMOVE_DESC"), null);

    /**
     * Builds four stacked sections inside a JXLayer, so busyUI can lock the whole form. In
     * TableLayout sizes, -1 fills the remaining space and -2 takes the component's preferred size,
     * so only the middle text section grows with the window.
     */
    public void initComponents() {
        JPanel borderPanel = new JPanel(new TableLayout(new double[][]{{-1.0},
                {-2.0, 5.0, -1.0, 5.0, -2.0, 5.0, -2.0}}));
        borderPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JPanel firstPanel = new JPanel(new TableLayout(new double[][]{
                {5.0, -2.0, 10.0, -1.0, -2.0, 10.0, -1.0, -2.0, 5.0, -2.0, 5.0},
                {5.0, -2.0, 5.0}}));
        firstPanel.setBorder(BorderFactory.createLineBorder(UIManager
                .getColor("TaskPane.borderColor")));
        // The IN radio is selected before its listener is attached, so no ItemEvent fires while
        // numberLabel and numberField are still null.
        this.inRadio.setSelected(true);
        this.typeGroup.add(this.inRadio);
        this.inRadio.setActionCommand("IN");
        // Switching to IN shows the number row, gives an empty recipient the company address, and
        // clears a sender that equals the company address. A sender typed by the user is kept.
        this.inRadio.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    PostDialog.this.dateLabel.setText(Main.getInstance().translate("POST_DATE_IN") + ":");
                    PostDialog.this.numberLabel.setVisible(true);
                    PostDialog.this.numberField.setVisible(true);
                    String currentRecipient = PostDialog.this.recipientArea.getText().trim();
                    if (currentRecipient.isEmpty())
                        PostDialog.this.recipientArea.setText(PostDialog.this.companyAddress);
                    String currentSender = PostDialog.this.senderArea.getText().trim();
                    if (currentSender.equals(PostDialog.this.companyAddress))
                        PostDialog.this.senderArea.setText("");
                }
            }
        });
        firstPanel.add(this.inRadio, "1,1,r,c");
        this.typeGroup.add(this.outRadio);
        this.outRadio.setActionCommand("OUT");
        // Mirrors the IN listener: OUT hides the number, defaults the sender to the company
        // address and clears a recipient that holds it. On a fresh form, toggling OUT and then IN
        // therefore moves the address from recipient to sender and back.
        this.outRadio.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    PostDialog.this.dateLabel.setText(Main.getInstance().translate("POST_DATE_OUT") + ":");
                    PostDialog.this.numberLabel.setVisible(false);
                    PostDialog.this.numberField.setVisible(false);
                    String currentSender = PostDialog.this.senderArea.getText().trim();
                    if (currentSender.isEmpty())
                        PostDialog.this.senderArea.setText(PostDialog.this.companyAddress);
                    String currentRecipient = PostDialog.this.recipientArea.getText().trim();
                    if (currentRecipient.equals(PostDialog.this.companyAddress))
                        PostDialog.this.recipientArea.setText("");
                }
            }
        });
        firstPanel.add(this.outRadio, "4,1,r,c");
        firstPanel.add(this.dateLabel, "7,1,r,c");
        firstPanel.add(this.datePicker, "9,1,f,c");
        borderPanel.add(firstPanel, "0,0,f,f");
        JPanel secondPanel = new JPanel(new TableLayout(new double[][]{
                {5.0, -2.0, 5.0, -1.0, 5.0},
                {5.0, -2.0, 5.0, -2.0, 5.0, -2.0, 5.0, -2.0, 5.0, -1.0, 5.0}}));
        secondPanel.setBorder(BorderFactory.createLineBorder(UIManager
                .getColor("TaskPane.borderColor")));
        this.numberLabel = new JLabel(Main.getInstance().translate("NUMBER")
                + ":");
        // Parsing integers only keeps the committed value a whole Number, which SaveAction reads
        // with intValue.
        NumberFormat format = NumberFormat.getInstance();
        format.setParseIntegerOnly(true);
        this.numberField = new JFormattedTextField(format);
        this.numberField.setColumns(10);
        secondPanel.add(this.numberLabel, "1,1,r,t");
        secondPanel.add(this.numberField, "3,1,l,c");
        // The HTML label splits the inputted and modified captions over two lines; %1$s and %2$s
        // are the two translations, in that order.
        JLabel employeeLabel = new JLabel(String.format("<html>%1$s/<br/>%2$s:</html>",
                Main.getInstance().translate("INPUTTED_BY"),
                Main.getInstance().translate("MODIFIED_BY")));
        this.employeeField = new JTextField();
        this.employeeField.setEditable(false);
        secondPanel.add(employeeLabel, "1,3,r,t");
        secondPanel.add(this.employeeField, "3,3,f,c");
        JLabel recipientLabel = new JLabel(Main.getInstance().translate("POST_RECIPIENT")
                + ":");
        secondPanel.add(recipientLabel, "1,5,r,t");
        this.recipientArea.setWrapStyleWord(true);
        this.recipientArea.setLineWrap(true);
        // companyAddress is set in the constructor before initComponents runs, so a new post opens
        // with the company as recipient, matching the preselected IN type.
        this.recipientArea.setText(this.companyAddress);
        secondPanel.add(new JScrollPane(this.recipientArea), "3,5,f,f");
        JLabel senderLabel = new JLabel("<html>" + Main.getInstance().translate("POST_SENDER")
                + "/<br/>" + Main.getInstance().translate("POST_IN_THE_NAME_OF")
                + ":</html>");
        secondPanel.add(senderLabel, "1,7,r,t");
        this.senderArea.setWrapStyleWord(true);
        this.senderArea.setLineWrap(true);
        secondPanel.add(new JScrollPane(this.senderArea), "3,7,f,f");
        JLabel commentsLabel = new JLabel(Main.getInstance().translate("POST_COMMENTS")
                + ":");
        secondPanel.add(commentsLabel, "1,9,r,t");
        this.commentsArea.setWrapStyleWord(true);
        this.commentsArea.setLineWrap(true);
        secondPanel.add(new JScrollPane(this.commentsArea), "3,9,f,f");
        borderPanel.add(secondPanel, "0,2,f,f");
        // Columns are: gap, label, gap, field filling the width, gap, select button, 3-pixel gap,
        // remove button, gap. The rows alternate gaps with the case, document and event lines.
        this.thirdPanelLayout = new TableLayout(
                new double[][]{{5.0, -2.0, 5.0, -1.0, 5.0, -2.0, 3.0,
                        -2.0, 5.0}, {5.0, -2.0, 5.0, -2.0, 5.0, -2.0, 5.0}});
        this.thirdPanel = new JPanel(this.thirdPanelLayout);
        this.thirdPanel.setBorder(BorderFactory.createLineBorder(UIManager
                .getColor("TaskPane.borderColor")));
        this.thirdPanel.add(this.caseLabel, "1,1,r,c");
        this.caseField.setEditable(false);
        this.thirdPanel.add(this.caseField, "3,1,f,c");
        this.caseSelectButton = new JButton(this.caseSelectAction);
        this.thirdPanel.add(this.caseSelectButton, "5,1,f,c");
        // Initial enablement matches an empty form: with no case there is nothing to remove and no
        // document to select, while events can be created at any time. propertyChange keeps these
        // states in step afterwards.
        this.caseRemoveAction.setEnabled(false);
        this.caseRemoveButton = new JButton(this.caseRemoveAction);
        this.thirdPanel.add(this.caseRemoveButton, "7,1,f,c");
        this.thirdPanel.add(this.documentLabel, "1,3,r,c");
        this.documentField.setEditable(false);
        this.thirdPanel.add(this.documentField, "3,3,f,c");
        this.documentSelectAction.setEnabled(false);
        this.documentSelectButton = new JButton(this.documentSelectAction);
        this.thirdPanel.add(this.documentSelectButton, "5,3,f,c");
        this.documentRemoveAction.setEnabled(false);
        this.documentRemoveButton = new JButton(this.documentRemoveAction);
        this.thirdPanel.add(this.documentRemoveButton, "7,3,f,c");
        this.thirdPanel.add(this.eventLabel, "1,5,r,c");
        this.eventField.setEditable(false);
        this.thirdPanel.add(this.eventField, "3,5,f,c");
        this.eventInsertAction.setEnabled(true);
        this.eventInsertButton = new JButton(this.eventInsertAction);
        this.thirdPanel.add(this.eventInsertButton, "5,5,f,c");
        this.eventRemoveAction.setEnabled(false);
        this.eventRemoveButton = new JButton(this.eventRemoveAction);
        this.thirdPanel.add(this.eventRemoveButton, "7,5,f,c");
        borderPanel.add(this.thirdPanel, "0,4,f,f");
        this.buttonPanel = new JPanel();
        this.buttonPanel.setLayout(new BoxLayout(this.buttonPanel,
                BoxLayout.X_AXIS));
        this.saveButton = new JButton(this.saveAction);
        this.buttonPanel.add(this.saveButton);
        this.buttonPanel.add(Box.createHorizontalGlue());
        this.buttonPanel.add(new JButton(this.closeAction));
        borderPanel.add(this.buttonPanel, "0,6,f,f");
        // busyUI wraps the whole border panel, so locking it during a save covers every field and
        // button.
        this.busyUI = new BusyPainterUI();
        this.busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        JXLayer<JComponent> layer = new JXLayer<JComponent>((JComponent) borderPanel);
        layer.setUI(this.busyUI);
        this.setLayout(new BorderLayout());
        add(layer, BorderLayout.CENTER);
    }

    public PostDialog(Window owner, Post post) throws ModelException {
        super(owner);
        // Application modality blocks the other windows until this dialog closes.
        // DO_NOTHING_ON_CLOSE leaves closing to the window listener below, so CloseAction's lock
        // check also applies to the frame's close button.
        this.setModalityType(ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // Centres the 640x640 dialog on its owner. An owner at x 100 with width 1000 gives x = 100
        // + (1000 - 640) / 2 = 280; an owner smaller than the dialog gives a position to the left
        // of or above it.
        Dimension dim = new Dimension(640, 640);
        setLocation(owner.getBounds().x + (owner.getSize().width - dim.width) / 2, owner.getBounds().y + (owner.getSize().height - dim.height)
                / 2);
        setSize(dim);
        setIconImage(IconBundle.getSmallIcon(IconType.BOOK).getImage());
        // Must come before initComponents, which writes this address into the recipient area.
        this.companyAddress = Setting.correspondenceString("\n");
        initComponents();
        setTitle(Main.getInstance().translate("DIALOG_POST_NEW"));
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                PostDialog.this.closeAction.actionPerformed(new ActionEvent(
                        PostDialog.this, ActionEvent.ACTION_PERFORMED, null));
            }

            public void windowOpened(WindowEvent e) {
            }
        });
        // The dialog listens to its own property changes. Registering here, before setCase,
        // setDocument and setEvent below, lets loading an existing post fill the link fields and
        // button states.
        addPropertyChangeListener(this);
        this.post = post;
        if (this.post != null) {
            // isEditable is read from OperationDialog at construction time; a later
            // setEditable(false) rewrites the title again.
            setTitle(Main.getInstance().translate(isEditable() ? "DIALOG_POST_EDIT" : "DIALOG_POST_VIEW") + ": "
                    + Main.getInstance().getDateFormat().format(post.getDate()));
            // The type is set before the texts, so any address the OUT radio listener inserts is
            // overwritten by the post's own sender and recipient.
            if (post.getType().equals("IN")) {
                this.inRadio.setSelected(true);
            } else {
                this.outRadio.setSelected(true);
            }
            this.datePicker.setDate(post.getDate());
            this.senderArea.setText(post.getSender());
            this.recipientArea.setText(post.getRecipient());
            this.commentsArea.setText(post.getComments());
            // An existing post shows its stored number even for OUT posts, although the field is
            // hidden for that type.
            this.numberField.setValue(Integer.valueOf(post.getNumber()));
            setCase(post.getCaze());
            setDocument(post.getDocument());
            setEvent(post.getEvent());
            // Posts without an employee leave the field blank.
            if (post.getEmployee() != null)
                this.employeeField.setText(post.getEmployee().toString());
        } else {
            this.employeeField.setText(Main.getInstance().getSession().getEmployee()
                    .toString());
            // A new post proposes the next number in the current year: if Post.selectMaxNumber
            // returns 57, the field starts at 58.
            Calendar c = Calendar.getInstance();
            this.numberField.setValue(Integer.valueOf(Post.selectMaxNumber(c
                    .get(Calendar.YEAR)) + 1));
        }
    }

    /**
     * Handles only events this dialog fires for its case, document and event. Identical old and
     * new references, including two nulls, are ignored.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getNewValue() == evt.getOldValue())
            return;
        if (evt.getSource() == this) {
            if (evt.getPropertyName().equals(CASE)) {
                // A case enables document selection; document removal depends on whether a
                // document is already linked.
                if (evt.getNewValue() != null) {
                    this.caseField.setText(evt.getNewValue().toString());
                    this.caseRemoveAction.setEnabled(true);
                    this.documentSelectAction.setEnabled(true);
                    this.documentRemoveAction.setEnabled((getDocument() != null));
                } else {
                    // Without a case, no document can be chosen or removed. The document link
                    // itself is not cleared here.
                    this.caseField.setText(null);
                    this.caseRemoveAction.setEnabled(false);
                    this.documentSelectAction.setEnabled(false);
                    this.documentRemoveAction.setEnabled(false);
                }
            } else if (evt.getPropertyName().equals(DOCUMENT)) {
                // A linked document freezes the case: both case buttons stay disabled until the
                // document is removed.
                if (evt.getNewValue() != null) {
                    this.documentField.setText(evt.getNewValue().toString());
                    this.documentRemoveAction.setEnabled(true);
                    this.caseSelectAction.setEnabled(false);
                    this.caseRemoveAction.setEnabled(false);
                } else {
                    // Removing the document re-enables case selection and case removal.
                    this.documentField.setText(null);
                    this.documentRemoveAction.setEnabled(false);
                    this.caseSelectAction.setEnabled(true);
                    this.caseRemoveAction.setEnabled(true);
                }
            } else if (evt.getPropertyName().equals(EVENT)) {
                if (evt.getNewValue() != null) {
                    // The event field and its remove button follow whether an event is linked.
                    this.eventField.setText(evt.getNewValue().toString());
                    this.eventRemoveAction.setEnabled(true);
                } else {
                    this.eventField.setText(null);
                    this.eventRemoveAction.setEnabled(false);
                }
            }
        }
    }
}
