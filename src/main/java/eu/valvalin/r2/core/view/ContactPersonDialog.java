/*
 * Shows a modal dialog that sets application persons in the left table beside Outlook contacts in
 * the right table, and copies selected entries from one side to the other. Three actions do their
 * work on SwingWorker threads: refresh reloads both tables, using the filter map given to the
 * constructor for persons and the filter field text for contacts; export turns selected persons
 * into Outlook contacts; import turns selected contacts into persons. Each worker reports its
 * state to setBusy, which disables the actions while it runs, and table models are changed on the
 * event dispatch thread. Selecting a row in one table stores it through setSelectedPerson or
 * setSelectedContact. Their property events repaint the other table, so rows the matcher pairs
 * with the selection are drawn in bold.
 */
package eu.valvalin.r2.core.view;

import com.moyosoft.connector.ms.outlook.contact.OutlookContact;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.OutlookUtils;
import eu.valvalin.r2.core.model.Person;
import eu.valvalin.r2.core.model.Resultset;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.table.OutlookContactTableModel;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXBusyLabel;

public class ContactPersonDialog extends JDialog implements PropertyChangeListener {
    /**
     * Criteria for the person query, read only by the refresh worker. It is assigned after
     * initComponents, which is harmless because the first refresh waits for windowOpened.
     */
    private Map                                                 filter           = null;
    private JXBusyLabel                                         busyLabel        = new JXBusyLabel();
    /**
     * Mirrors the last setBusy call; isBusy reports it.
     */
    private boolean                                             busy             = false;
    private JTable                                              personTable      = null;
    private OutlookContactTableModel                            contactTableModel= null;
    private JTable                                              contactTable     = null;
    private eu.valvalin.r2.core.view.table.PersonTableModel personTableModel = null;
    /**
     * Null when the filter field is empty, otherwise the query built from outlookFilterFormat. The
     * refresh worker reads this field on its background thread when it reaches the contact query,
     * not when the worker is created.
     */
    private String                                              outlookFilter    = null;
    /**
     * Shared by both table renderers to decide which rows pair with the current selection on the
     * other side.
     */
    private ContactPersonMatcher                                matcher          = null;
    
    /**
     * Property names fired by the two selection setters and handled in propertyChange.
     */
    public static final String                                  SELECTED_CONTACT = "SELECTED_CONTACT";
    public static final String                                  SELECTED_PERSON  = "SELECTED_PERSON";

    private OutlookContact                                      selectedContact  = null;
    /**
     * In the format, %% yields a literal percent sign and %1$s inserts the same text three times.
     * For the text Ann, each of the three contact properties gets LIKE '%Ann%', and the three
     * tests are joined with OR.
     */
    private String                                              outlookFilterFormat = "@SQL=(\"urn:schemas:contacts:givenName\" LIKE '%%%1$s%%' OR \"urn:schemas:contacts:sn\" LIKE '%%%1$s%%' OR \"urn:schemas:contacts:o\" LIKE '%%%1$s%%')";
    private Person                                              selectedPerson   = null;
    /**
     * While true, export and import first ask for confirmation and stop unless Yes is chosen.
     */
    private boolean                                             confirmOperation = true;

    private OutlookUtils                                        outlookUtils     = null;

    private JTextField filterField = null;
    private JCheckBox              asCustomerCheckBox;
    /**
     * The refresh currently in charge. It is replaced on every refresh, and the refresh listener
     * compares event sources against it.
     */
    private SwingWorker refreshWorker = null;

    /**
     * Copies the selected persons to Outlook, adding each new contact to the contact table as soon
     * as it is created.
     */
    private class OutlookExportAction extends MnemonicAction {
        public OutlookExportAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            // Entries the person model reports as selected. With none, nothing is asked or run.
            final List<Person> selected = personTableModel.getSelected();
            if (selected.isEmpty()) { return; }

            if (confirmOperation) {
                String yes = Main.getInstance().translate("YES");
                String no = Main.getInstance().translate("NO");
                // The count fills the message and also picks the translated noun form. For
                // example, 3 selected persons pass 3 to both.
                String message = String.format(Main.getInstance().translate("OUTLOOK_EXPORT_QUESTION"),
                                               selected.size(), Main.getInstance().translate("PERSON", selected.size()));
                // Option index 0 is Yes and equals YES_OPTION. Choosing No, or closing the box
                // (CLOSED_OPTION), ends the action, and No is the default button.
                int result = JOptionPane.showOptionDialog(ContactPersonDialog.this,
                                                            message,
                                                            Main.getInstance().translate("QUESTION_TITLE"),
                                                            JOptionPane.YES_NO_OPTION,
                                                            JOptionPane.QUESTION_MESSAGE,
                                                            null,
                                                            new Object[] {
                                                                yes,
                                                                no
                                                            },
                                                            no);
                if (result != JOptionPane.YES_OPTION) { return; }
            }
        
            // Each contact is published as soon as it exists, so process, which gets batches on
            // the event dispatch thread, grows the contact table while the loop is still running.
            SwingWorker worker = new SwingWorker<Integer, OutlookContact>() {
                @Override
                protected Integer doInBackground() throws Exception {
                    int counter = 0;
                    for (Person p : selected) {
                        OutlookContact oc = outlookUtils.createContactFromPerson(p);
                        publish(oc);
                        counter++;
                    }

                    return counter;
                }

                @Override
                protected void process(List<OutlookContact> chunks) {
                    for (OutlookContact oc : chunks) {
                        contactTableModel.add(oc);
                    }
                }
            };

            // SwingWorker delivers state changes on the event dispatch thread. STARTED locks the
            // dialog and DONE unlocks it.
            worker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            setBusy(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            setBusy(false);
                            try {
                                SwingWorker<Integer, OutlookContact> worker = (SwingWorker<Integer, OutlookContact>) evt.getSource();
                                // get rethrows any failure from doInBackground, wrapped in an
                                // ExecutionException. The person selection is cleared only when no
                                // exception occurs; otherwise the error is shown and the selection
                                // stays.
                                worker.get();
                                personTableModel.clearSelection();
                            } catch (Exception ex) {
                                Main.getInstance().showException(ContactPersonDialog.this, ex);
                            }
                        }
                    }
                }
            });
            worker.execute();
        }
    }

    /**
     * Mirror of the export action: turns the selected Outlook contacts into persons and adds them
     * to the person table as they are created.
     */
    private class OutlookImportAction extends MnemonicAction {
        public OutlookImportAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            final List<OutlookContact> selected = contactTableModel.getSelected();
            if (selected.isEmpty()) { return; }
            
            if (confirmOperation) {
                String yes = Main.getInstance().translate("YES");
                String no = Main.getInstance().translate("NO");
                String message = String.format(Main.getInstance().translate("OUTLOOK_IMPORT_QUESTION"),
                                               selected.size(), Main.getInstance().translate("CONTACT", selected.size()));
                int result = JOptionPane.showOptionDialog(ContactPersonDialog.this,
                                                            message,
                                                            Main.getInstance().translate("QUESTION_TITLE"),
                                                            JOptionPane.YES_NO_OPTION,
                                                            JOptionPane.QUESTION_MESSAGE,
                                                            null,
                                                            new Object[] {
                                                                yes,
                                                                no
                                                            },
                                                            no);
            
                if (result != JOptionPane.YES_OPTION) { return; }
            }
            
            SwingWorker worker = new SwingWorker<Integer, Person>() {
                @Override
                protected Integer doInBackground() throws Exception {
                    int counter = 0;
                    for (OutlookContact oc : selected) {
                        // The checkbox is read on the worker thread for every contact. setBusy
                        // disables it while the worker runs, so its value stays fixed for the
                        // whole import.
                        Person person = outlookUtils.createPersonFromContact(oc, asCustomerCheckBox.isSelected());
                        publish(person);
                        counter++;
                    }

                    return counter;
                }

                @Override
                protected void process(List<Person> chunks) {
                    for (Person p : chunks) {
                        personTableModel.add(p);
                    }
                }
            };

            worker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            setBusy(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            setBusy(false);
                            try {
                                SwingWorker<Integer, Person> worker = (SwingWorker<Integer, Person>) evt.getSource();
                                worker.get();
                                // Runs only after get succeeds, so after a failure the selected
                                // contacts stay selected.
                                contactTableModel.clearSelection();
                            } catch (Exception ex) {
                                Main.getInstance().showException(ContactPersonDialog.this, ex);
                            }
                        }
                    }
                }
            });
            worker.execute();
        }
    }

    /**
     * Reloads both tables. It runs when the window opens, from its buttons, and when Enter is
     * released in the filter field.
     */
    private class RefreshAction extends MnemonicAction {
        public RefreshAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            // A refresh still running is cancelled with interruption, and the field is cleared so
            // its later events fail the source check below.
            if (refreshWorker != null && !refreshWorker.isDone()) {
                refreshWorker.cancel(true);
                refreshWorker = null;
            }

            if (filterField.getText().isEmpty()) {
                outlookFilter = null;
            } else {
                // apostrophes are doubled so the text stays inside the quoted DASL literal
                outlookFilter = String.format(outlookFilterFormat, filterField.getText().replace("'", "''"));
            }

            // Steps are queued with invokeLater, which runs them on the event dispatch thread in
            // order. This worker's clear therefore always comes before its own additions.
            refreshWorker = new SwingWorker<Void, Void>() {
                protected Void doInBackground() throws Exception {
                    // The tables are changed only on the event dispatch thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            contactTableModel.clear();
                            personTableModel.clear();
                        }
                    });

                    // Missing keys fall back to an empty string or false. The person query uses
                    // the map's what value, never the filter field, so typing in the field changes
                    // only the Outlook query.
                    String  what         = filter.containsKey("what")         ? (String) filter.get("what"        ) : "";
                    String  by           = filter.containsKey("by")           ? (String) filter.get("by"          ) : "";
                    String  side         = filter.containsKey("side")         ? (String) filter.get("side"        ) : "";
                    // These casts assume Boolean values; a value of another type throws
                    // ClassCastException, which ends the worker and is shown as an error.
                    boolean personalFlag = filter.containsKey("person") ?  (Boolean) filter.get("person") : false;
                    boolean companyFlag  = filter.containsKey("company")  ?  (Boolean) filter.get("company" ) : false;
                    boolean otherFlag    = filter.containsKey("other")    ?  (Boolean) filter.get("other"   ) : false;
                    boolean contactFlag  = filter.containsKey("contact")  ?  (Boolean) filter.get("contact" ) : false;
                    
                    // Persons are requested sorted by fullName ascending; the two trailing numbers
                    // are passed to the query as given.
                    final Resultset<Person> result = Person.select(what,
                                                             by,
                                                             side,
                                                             personalFlag,
                                                             companyFlag,
                                                             otherFlag,
                                                             contactFlag,
                                                             "fullName",
                                                             "asc",
                                                             1,
                                                             1000);
                    // A refresh cancelled by a newer one leaves the tables to that one.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (isCancelled()) { return; }
                            for (Person p : result.getRecords()) {
                                personTableModel.add(p);
                            }
                        }
                    });
                    
                    // A null filter is passed when the field was empty.
                    final List<OutlookContact> contacts = outlookUtils.selectContacts(outlookFilter);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (isCancelled()) { return; }
                            contactTableModel.addMany(contacts);
                        }
                    });
                    
                    return null;
                }
            };
            
            // Each refresh gets its own listener, and the same busy handling as the other actions.
            refreshWorker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Drops events from a worker that has since been replaced or cleared, so a
                    // cancelled refresh cannot unlock the dialog while the newer one still runs.
                    if (evt.getSource() != refreshWorker) { return; }
                    if (evt.getPropertyName().equals("state")) {
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            setBusy(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            setBusy(false);
                            try {
                                SwingWorker<Void, Void> worker = (SwingWorker<Void, Void>) evt.getSource();
                                // Rethrows a failure of the query so it is shown to the user.
                                worker.get();
                            } catch (Exception ex) {
                                Main.getInstance().showException(ContactPersonDialog.this, ex);
                            }
                        }
                    }
                }
            });
            
            refreshWorker.execute();
        }
    }

    /**
     * Releases the OutlookUtils instance before disposing the dialog. It is bound to the Close
     * button and to Escape.
     */
    private class CloseAction extends MnemonicAction {
        public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        public void actionPerformed(ActionEvent e) {
            outlookUtils.dispose();
            ContactPersonDialog.this.dispose();
        }
    }

    /**
     * Field initializers run before the constructor body, so these actions exist before
     * initComponents puts them on buttons and before Escape is bound. Only the close action has a
     * visible label; the others show just an icon and a description.
     */
    OutlookExportAction  outlookExportAction = new OutlookExportAction(   "",             IconBundle.getSmallIcon(IconType.NEXT   ), Main.getInstance().translate("OUTLOOK_EXPORT_DESC"), null);
    OutlookImportAction  outlookImportAction = new OutlookImportAction(   "",             IconBundle.getSmallIcon(IconType.PREV   ), Main.getInstance().translate("OUTLOOK_IMPORT_DESC"), null);
    RefreshAction        refreshAction       = new RefreshAction(         "",             IconBundle.getSmallIcon(IconType.REFRESH), Main.getInstance().translate("REFRESH_DESC"      ), null);
    CloseAction          closeAction         = new CloseAction(Main.getInstance().translate("CLOSE"),    IconBundle.getSmallIcon(IconType.CLOSE  ), Main.getInstance().translate("CLOSE_DESC"        ), null);

    /**
     * The filter must not be null: containsKey is called on it here, and the refresh worker reads
     * it again later.
     */
    public ContactPersonDialog(Window owner, Map filter) throws ModelException {
        super(owner);
        
        outlookUtils = new OutlookUtils();
        setTitle(Main.getInstance().translate("OUTLOOK_CONTACT_IE"));
        // Application modal, so the rest of the application's windows are blocked until the dialog
        // is disposed.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        Dimension dim = new Dimension(1000, 600);
        // Centers a 1000 by 600 dialog on its owner. For an owner at x 100 that is 1200 wide, x
        // becomes 100 + (1200 - 1000) / 2 = 200. An owner narrower than the dialog gives a smaller
        // x, which places the dialog to the left of the owner.
        setLocation(getOwner().getBounds().x + (getOwner().getSize().width  - dim.width ) / 2,
                    getOwner().getBounds().y + (getOwner().getSize().height - dim.height) / 2);

        setSize(dim);

        matcher = new ContactPersonMatcher();
        
        KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever component has focus.
        getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Must come before the filter field is filled and before any setBusy call, since both use
        // components and models created there.
        initComponents();
        
        this.filter = filter;

        // Puts the map's what value into the filter field, so the first refresh also queries
        // Outlook with it.
        if (filter.containsKey("what")) {
            String what = (String) filter.get("what");
            filterField.setText(what);
        }
        
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                // The first load starts only once the window is shown, so the busy label is
                // visible during it.
                refreshAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "REFRESH"));
            }

            public void windowClosing(WindowEvent event) {
                outlookUtils.dispose();
                closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, null));
            }
        });

        // The dialog listens to its own property events to repaint the opposite table when a
        // selection changes.
        addPropertyChangeListener(this);
    }

    /**
     * Export and import need a selection as well as an idle dialog. Close, refresh and the
     * checkbox depend on busy alone.
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
        boolean contactSelection = contactTableModel.getSelectionSize() > 0;
        boolean personSelection  = personTableModel.getSelectionSize() > 0;
        busyLabel.setVisible(busy);
        busyLabel.setBusy(busy);
        closeAction.setEnabled(!busy);
        refreshAction.setEnabled(!busy);
        outlookExportAction.setEnabled(!busy && personSelection);
        outlookImportAction.setEnabled(!busy && contactSelection);
        asCustomerCheckBox.setEnabled(!busy);
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Component.firePropertyChange sends no event when the old and new values are equal and
     * non-null, so choosing the same person again does not repaint.
     */
    public void setSelectedPerson(Person selectedPerson) {
        Person old = this.selectedPerson;
        this.selectedPerson = selectedPerson; 
        firePropertyChange(SELECTED_PERSON, old, selectedPerson);
    }

    public Person getSelectedPerson() {
        return selectedPerson; 
    }

    /**
     * Sets the selected Outlook contact and fires SELECTED_CONTACT, which makes the person table
     * repaint.
     */
    public void setSelectedContact(OutlookContact selectedContact) {
        OutlookContact old = this.selectedContact;
        this.selectedContact = selectedContact; 
        firePropertyChange(SELECTED_CONTACT, old, selectedContact);
    }

    public OutlookContact getSelectedContact() {
        return selectedContact; 
    }

    /**
     * Lays out three columns: persons on the left, the transfer and refresh buttons in the middle,
     * and contacts with the filter controls on the right. The busy label and Close button sit
     * below them.
     */
    public void initComponents() {
        setLayout(new BorderLayout(5, 5));

        // In TableLayout, -1 is FILL and -2 is PREFERRED. The two tables split the remaining width
        // equally around a middle column of preferred width, with 5-pixel gaps between them.
        double[][] layout       = {{ -1, 5, -2, 5,     -1},
                                   { -1}};

        JPanel contentPanel = new JPanel(new TableLayout(layout));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        
        JPanel  leftPanel       = new JPanel(new BorderLayout(5, 5));
        JLabel  r2Label         = new JLabel("Repertorium2");
        leftPanel.add(r2Label, BorderLayout.NORTH);

        personTableModel = new eu.valvalin.r2.core.view.table.PersonTableModel();
        // Any change to the person model re-enables export exactly when the model reports at least
        // one selected person.
        personTableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                boolean enabled = personTableModel.getSelectionSize() > 0;
                outlookExportAction.setEnabled(enabled);
            }
        });
        
        // Draws rows that pair with the selected contact in bold with the normal foreground, and
        // all others plain in the disabled color.
        personTable = new JTable(personTableModel) {
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
                JComponent comp = (JComponent) super.prepareRenderer(renderer, rowIndex, vColIndex);
                // The view row is converted to a model row so the person lookup follows the
                // model's order.
                Person person = personTableModel.getPerson(personTable.convertRowIndexToModel(rowIndex));
                Font font = UIManager.getFont("Label.font");
                if (!matcher.match(selectedContact, person)) {
                    comp.setForeground(UIManager.getColor("Label.disabledForeground"));
                    font = font.deriveFont(Font.PLAIN); 
                } else {
                    comp.setForeground(UIManager.getColor("Label.foreground"));
                    font = font.deriveFont(Font.BOLD); 
                }
                comp.setFont(font);
                return comp;
            }
        };

        personTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                int selectedRow = personTable.getSelectedRow();
                // With single selection, getSelectedRow is either the one selected row or -1, and
                // -1 sets the selected person to null.
                setSelectedPerson(selectedRow > -1 ? personTableModel.getPerson(personTable.convertRowIndexToModel(selectedRow)) : null);
            }
        });
        
        personTable.setOpaque(false);
        personTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {}
        });

        personTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Fixes the first column at no more than 25 pixels wide and prevents resizing it.
        TableColumn tc = personTable.getColumn(personTableModel.getColumnName(0)); 
        tc.setMaxWidth(25);
        tc.setResizable(false);

        JScrollPane scrollPane = new JScrollPane(personTable);
        leftPanel.add(scrollPane, BorderLayout.CENTER);
        
        contentPanel.add(leftPanel, "0,0,f,f");

        JPanel  centerPanel     = new JPanel();
        centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
        
        // Glue above and below centers the three buttons vertically in the middle column.
        centerPanel.add(Box.createVerticalGlue());

        // Starts disabled, since no entry is selected yet.
        outlookExportAction.setEnabled(false);
        centerPanel.add(new JButton(outlookExportAction));
        
        centerPanel.add(Box.createVerticalStrut(5));
        
        outlookImportAction.setEnabled(false);
        centerPanel.add(new JButton(outlookImportAction));
        centerPanel.add(Box.createVerticalStrut(5));
        
        centerPanel.add(new JButton(refreshAction));
        centerPanel.add(Box.createVerticalGlue());

        contentPanel.add(centerPanel, "2,0,f,f");

        JPanel  rightPanel    = new JPanel(new BorderLayout(5, 5));
        JLabel  outlookLabel    = new JLabel("Outlook");
        rightPanel.add(outlookLabel, BorderLayout.NORTH);

        contactTableModel = new OutlookContactTableModel(); 
        // Same rule as the person model: import is enabled exactly when the contact model reports
        // a selection.
        contactTableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                boolean enabled = contactTableModel.getSelectionSize() > 0;
                outlookImportAction.setEnabled(enabled);
            }
        });

        // Mirror of the person renderer: contacts that pair with the selected person are drawn in
        // bold.
        contactTable = new JTable(contactTableModel) {
            @Override

            public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
                JComponent comp = (JComponent) super.prepareRenderer(renderer, rowIndex, vColIndex);
                OutlookContact oc = contactTableModel.getContact(contactTable.convertRowIndexToModel(rowIndex));
                Font font = UIManager.getFont("Label.font");
                if (!matcher.match(oc, selectedPerson)) {
                    comp.setForeground(UIManager.getColor("Label.disabledForeground"));
                    font = font.deriveFont(Font.PLAIN); 
                } else {
                    comp.setForeground(UIManager.getColor("Label.foreground"));
                    font = font.deriveFont(Font.BOLD); 
                }
                comp.setFont(font);
                return comp;
            }
        };

        contactTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                int selectedRow = contactTable.getSelectedRow();
                // A selection change stores the contact, or null when no row is selected. This
                // fires SELECTED_CONTACT, which repaints the person table.
                setSelectedContact(selectedRow > -1 ? contactTableModel.getContact(contactTable.convertRowIndexToModel(selectedRow)) : null);
            }
        });
        
        contactTable.setOpaque(false);
        contactTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {}
        });

        contactTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        tc = contactTable.getColumn(contactTableModel.getColumnName(0)); 
        tc.setMaxWidth(25);
        tc.setResizable(false);

        JScrollPane        rightScrollPane = new JScrollPane(contactTable);
        rightPanel.add(rightScrollPane, BorderLayout.CENTER);

        // The label, refresh button and checkbox take their preferred widths, and the filter field
        // fills the rest.
        JPanel  filterPanel = new JPanel(new TableLayout(new double[][] {{-2, 5, -1, 5, -2, 10, -2}, {-1}}));
        filterPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

        filterPanel.add(new JLabel(Main.getInstance().translate("FILTER") + ":"), "0,0,f,c");
        filterField = new JTextField();
        // Releasing Enter runs a refresh with the current field text. Other keys start no query.
        filterField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    refreshAction.actionPerformed(new ActionEvent(ContactPersonDialog.this, ActionEvent.ACTION_FIRST, null));
                }
            }
        });

        filterPanel.add(filterField, "2,0,f,c");
        filterPanel.add(new JButton(refreshAction), "4,0,f,c");

        asCustomerCheckBox = new JCheckBox(Main.getInstance().translate("IMPORT_AS_CUSTOMER"));
        filterPanel.add(asCustomerCheckBox, "6,0,f,c");
        
        rightPanel.add(filterPanel, BorderLayout.SOUTH);
        contentPanel.add(rightPanel, "4,0,f,f");

        add(contentPanel,  BorderLayout.CENTER);

        JPanel  buttonPanel        = new JPanel();
        buttonPanel.setLayout(   new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

        // Hidden until setBusy(true) is called.
        busyLabel.setVisible(false);
        busyLabel.setBusy(false);

        buttonPanel.add(busyLabel);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(new JButton(closeAction));

        add(buttonPanel, BorderLayout.SOUTH);
    }

    private DocumentListener documentListener = new DocumentListener() {
        public void insertUpdate(DocumentEvent e) {
            changedUpdate(e);
        }

        public void removeUpdate(DocumentEvent e) {
            changedUpdate(e);
        }

        public void changedUpdate(DocumentEvent e) {
            if (refreshWorker != null && !refreshWorker.isDone()) {
                refreshWorker.cancel(true);
                refreshWorker = null;
            }

            if (filterField.getText().isEmpty()) {
                outlookFilter = null;
            } else {
                outlookFilter = String.format(outlookFilterFormat, filterField.getText().replace("'", "''"));
            }

            refreshAction.actionPerformed(new ActionEvent(ContactPersonDialog.this, ActionEvent.ACTION_FIRST, "REFRESH"));
        }
    };

    /**
     * Handles only events the dialog fires about itself. Each selection change repaints the
     * opposite table so its renderer checks the matcher again against the new selection.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == this) {
            if        (evt.getPropertyName().equals(SELECTED_PERSON)) {
                contactTable.repaint();
            } else if (evt.getPropertyName().equals(SELECTED_CONTACT)) { 
                personTable.repaint();
            }
        }
    }
}
