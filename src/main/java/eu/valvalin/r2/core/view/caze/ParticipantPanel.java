package eu.valvalin.r2.core.view.caze;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Participant;
import eu.valvalin.r2.core.model.Plenipotentiary;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.operation.OperationEvent;
import eu.valvalin.r2.core.operation.OperationListener;
import eu.valvalin.r2.core.operation.OperationState;
import eu.valvalin.r2.core.operation.OperationType;
import eu.valvalin.r2.core.view.CaseFrame;
import eu.valvalin.r2.core.view.MnemonicAction;
import eu.valvalin.r2.core.view.ModelTableModel2;
import eu.valvalin.r2.core.view.ParticipantDialog;

import info.clearthought.layout.TableLayout;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.SortOrder;

/**
 * This panel displays case participants.
 * @see CaseFrame
 * @see Participant
 * @see Plenipotentiary
 */
public class ParticipantPanel extends JPanel implements PropertyChangeListener {
    /**
     * The name of the property representing the currently selected case participant.
     * @see #setSelectedParticipant(eu.valvalin.r2.core.model.Participant)
     * @see #getSelectedParticipant()
     */
    public final static String SELECTED_PARTICIPANT = "SELECTED_PARTICIPANT";

    /**
     * The name of the property representing is this panel editable. If the data on this panel can not be modified
     * (e.g. user has insufficient privileges), it is not editable.
     * @see #setEditable(boolean)
     * @see #isEditable()
     */
    public final static String EDITABLE = "EDITABLE";

    /**
     * The table model for case participants.
     */
    private ModelTableModel2<Participant> participantModel = null;

    /**
     * The visual representation of the case participants.
     */
    private JXTable participantTable = null;

    /**
     * The currently selected case participant. Can be <code>null</code> if no participant is selected.
     */
    private Participant selectedParticipant = null;

    /**
     * The parent case frame, where this panel is located.
     */
    private CaseFrame owner = null;

    /**
     * The table model for plenipotentiaries for the selected participant.
     */
    private ModelTableModel2<Plenipotentiary> plenipotentiaryModel = null;

    /**
     * The visual representation of the plenipotentiaries for the selected participant.
     */
    private JXTable plenipotentiaryTable = null;

    /**
     * A text component which displays participant data.
     */
    private JTextPane dataPane = null;

    /**
     * A tab pane; not used by the current layout.
     */
    private JTabbedPane tabbedPane = null;

    /**
     * Determines, is this panel editable.
     * @see #EDITABLE
     * @see #setEditable(boolean)
     * @see #isEditable()
     */
    private boolean editable = false;

    /**
     * The "add" button located on the button panel.
     * @see eu.valvalin.r2.core.view.caze.ParticipantPanel.AddAction
     */
    private JButton addButton = null;

    /**
     * The "edit" button located on the button panel.
     * @see eu.valvalin.r2.core.view.caze.ParticipantPanel.EditAction
     */
    private JButton editButton = null;

    /**
     * The "delete" button located on the button panel.
     * @see eu.valvalin.r2.core.view.caze.ParticipantPanel.DeleteAction
     */
    private JButton deleteButton = null;

    /**
     * The "view" button located on the button panel.
     * @see eu.valvalin.r2.core.view.caze.ParticipantPanel.ViewAction
     */
    private JButton viewButton = null;

    /* ACTIONS */

    /**
     * An action that handles "add" operation.
     */
    private class AddAction extends MnemonicAction {
        public AddAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // The listener is attached before the dialog is shown, so an insert finished
                // inside the dialog reaches the table. Only an INSERT in state DONE adds a row,
                // and the row is the participant carried by the event. If building the dialog
                // throws, the error is shown over the case frame and the table is left unchanged.
                ParticipantDialog pd = new ParticipantDialog(owner.getOwner(), owner.getCase());
                pd.addOperationListener(new OperationListener() {
                    @Override
                    public void operationExecuted(OperationEvent evt) {
                        if (evt.getType().equals(OperationType.INSERT) && evt.getState().equals(OperationState.DONE)) {
                            Participant p = (Participant) evt.getResult();
                            participantModel.add(p);
                        }
                    }
                });

                pd.setVisible(true);
            } catch (ModelException ex) {
                Main.getInstance().showException(owner, ex);
            }
        }
    }

    /**
     * An action that handles "edit" operation.
     */
    private class EditAction extends MnemonicAction {
        public EditAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // Unlike AddAction, no operation listener is attached, so this action never
                // changes the table itself.
                ParticipantDialog pd = new ParticipantDialog(owner.getOwner(), owner.getCase());
                pd.setParticipant(getSelectedParticipant());
                pd.setVisible(true);
            } catch (ModelException ex) {
                Main.getInstance().showException(owner, ex);
            }
        }
    }

    /**
     * An action that handles "view" operation.
     */
    private class ViewAction extends MnemonicAction {
        public ViewAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // This is the same dialog as edit, switched to read-only before it is shown.
                ParticipantDialog pd = new ParticipantDialog(owner.getOwner(), owner.getCase());
                pd.setParticipant(getSelectedParticipant());
                pd.setEditable(false);
                pd.setVisible(true);
            } catch (ModelException ex) {
                Main.getInstance().showException(owner, ex);
            }
        }
    }

    /**
     * An action that handles "delete" operation.
     */
    private class DeleteAction extends MnemonicAction {
        public DeleteAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The option array order makes the returned index line up with YES_OPTION (0) and
            // NO_OPTION (1). The "no" button is the initially selected one.
            String yes = Main.getInstance().translate("YES");
            String no = Main.getInstance().translate("NO");
            if (JOptionPane.showOptionDialog(owner.getOwner(), Main.getInstance().translate("PARTICIPANT_DELETE_QUESTION"), Main.getInstance().translate("QUESTION_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[]{yes, no}, no) != JOptionPane.YES_OPTION) {
                return;
            }

            // Removal runs off the event thread. The participant to remove is taken from the
            // selection on the event thread before the task starts.
            final Participant toRemove = getSelectedParticipant();
            SwingWorker deleteWorker = new SwingWorker<Participant, Void>() {
                @Override
                protected Participant doInBackground() throws Exception {
                    return owner.getCase().removeParticipant(toRemove);
                }
            };

            deleteWorker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    SwingWorker worker = (SwingWorker) evt.getSource();

                    // SwingWorker delivers these state events on the event dispatch thread, so the
                    // frame lock and the table change below happen there.
                    if (evt.getPropertyName().equals("state")) {
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            // The owning window stays locked for the whole background removal,
                            // from STARTED until DONE.
                            owner.getOwner().setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            owner.getOwner().setLocked(false);

                            // At DONE the result is ready, so get() returns without blocking. The
                            // row removed is the participant returned by removeParticipant, not
                            // the current selection.
                            try {
                                Participant p = (Participant) worker.get();
                                // Cleared first: the sorted table would map the old selection through rows that are gone.
                                participantTable.clearSelection();
                                participantModel.remove(p);
                            } catch (InterruptedException ignore) {
                            } catch (ExecutionException ex) {
                                // A failure inside removeParticipant arrives wrapped in
                                // ExecutionException, and the row then stays in the table.
                                Main.getInstance().showException(owner, ex);
                            } finally {
                                // A worker runs only once, so the listener detaches itself when it
                                // is done.
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });

            deleteWorker.execute();
        }
    }

    /* ACTION OBJECTS */

    /**
     * An object that handles "add" operation.
     * @see eu.valvalin.r2.core.view.caze.ParticipantPanel.AddAction
     */
    public AddAction addAction = new AddAction(Main.getInstance().translate("ADD"), IconBundle.getSmallIcon(IconType.ADD), Main.getInstance().translate("ADD_DESC"), null);

    /**
     * An object that handles "edit" operation.
     * @see eu.valvalin.r2.core.view.caze.ParticipantPanel.EditAction
     */
    public EditAction editAction = new EditAction(Main.getInstance().translate("EDIT"), IconBundle.getSmallIcon(IconType.EDIT), Main.getInstance().translate("EDIT_DESC"), null);

    /**
     * An object that handles "view" operation.
     * @see eu.valvalin.r2.core.view.caze.ParticipantPanel.ViewAction
     */
    public ViewAction viewAction = new ViewAction(Main.getInstance().translate("VIEW"), IconBundle.getSmallIcon(IconType.VIEW), Main.getInstance().translate("VIEW_DESC"), null);

    /**
     * An object that handles "delete" operation.
     * @see eu.valvalin.r2.core.view.caze.ParticipantPanel.DeleteAction
     */
    public DeleteAction deleteAction = new DeleteAction(Main.getInstance().translate("DELETE"), IconBundle.getSmallIcon(IconType.DEL), Main.getInstance().translate("DELETE_DESC"), null);

    /**
     * Sets the currently selected case participant.
     * @param participant
     * @see #getSelectedParticipant()
     */
    public void setSelectedParticipant(Participant participant) {
        // The panel listens only to the selected participant. The listener moves from the old
        // selection to the new one, so a deselected participant stops notifying this panel.
        Participant old = selectedParticipant;
        if (old != null) {
            old.removePropertyChangeListener(this);
        }

        selectedParticipant = participant;

        if (selectedParticipant != null) {
            selectedParticipant.addPropertyChangeListener(this);
        }

        // Component.firePropertyChange sends nothing when old and new are equal non-null objects.
        // Selecting an equal participant therefore neither refreshes the data pane nor touches the
        // actions.
        firePropertyChange(SELECTED_PARTICIPANT, old, participant);
    }

    /**
     * Returns the currently selected case participant. Can be <code>null</code> if no participant is selected.
     * @return The currently selected case participant. Can be <code>null</code> if no participant is selected.
     * @see #setSelectedParticipant(eu.valvalin.r2.core.model.Participant)
     */
    public Participant getSelectedParticipant() {
        return selectedParticipant;
    }

    /**
     * Sets the value of the editable property.
     * @param editable The value of the editable property.
     * @see #EDITABLE
     * @see #isEditable()
     */
    public void setEditable(boolean editable) {
        boolean old = this.editable;
        this.editable = editable;

        // This must run after initComponents, since the buttons are created there. Only add, edit
        // and delete are hidden. View stays visible, the actions' enabled flags are not changed,
        // and a double-click then opens the read-only dialog.
        addButton.setVisible(editable);
        editButton.setVisible(editable);
        deleteButton.setVisible(editable);

        firePropertyChange(EDITABLE, old, editable);
    }

    /**
     * Returns the value of the editable property.
     * @return The value of the editable property.
     * @see #EDITABLE
     * @see #setEditable(boolean)
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * Sets the case participants, which is displayed on this panel.
     * @param participants The case participants, which is displayed on this panel.
     */
    public void setParticipants(List<Participant> participants) {
        // This replaces the whole table content rather than merging with it.
        participantModel.clear();
        participantModel.addMany(participants);
    }

    /**
     * This method performs visual initialization.
     */
    private void initComponents() {
        // There is one column. Its rows are the split pane filling the height, a 5-pixel gap, and
        // then the button panel at its preferred height.
        setLayout(new TableLayout(new double[][]{{TableLayout.FILL}, {TableLayout.FILL, 5, TableLayout.PREFERRED}}));
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setBorder(BorderFactory.createCompoundBorder(Main.LINE_BORDER, BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        splitPane.setOneTouchExpandable(true);
        // A weight of 0.5 shares extra height equally between the participant table and the data
        // pane.
        splitPane.setResizeWeight(0.5);

        /* PARTICIPANT table */
        participantModel = new ModelTableModel2<Participant>() {
            @Override
            public int getColumnCount() {
                // The count must match the cases handled in getColumnName and getValueAt.
                return 4;
            }

            @Override
            public String getColumnName(int index) {
                switch (index) {
                    case 0:
                        return Main.getInstance().translate("NAME");
                    case 1:
                        return Main.getInstance().translate("PHONE");
                    case 2:
                        return Main.getInstance().translate("EMAIL");
                    case 3:
                        return Main.getInstance().translate("PARTICIPANT_TYPE");
                    default:
                        return null;
                }
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                Participant participant = data.get(rowIndex);
                switch (columnIndex) {
                    case 0:
                        return participant.getName();
                    case 1:
                        return participant.getPhone();
                    case 2:
                        return participant.getEmail();
                    case 3:
                        // A participant without a type shows an empty cell.
                        return participant.getType() != null ? participant.getType().getName() : "";
                    default:
                        return null;
                }
            }

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Only events whose source is a participant are handled. The row is found with
                // indexOf, that is by equality within the model's data list.
                if (evt.getSource() instanceof Participant) {
                    Participant p = (Participant) evt.getSource();
                    int index = data.indexOf(p);
                    fireTableRowsUpdated(index, index);
                }
            }
        };

        participantTable = new JXTable(participantModel);
        participantTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // The listener waits until the selection settles. Exactly one selected row yields
                // a participant; none or several yield null, which disables view, edit and delete.
                if (!e.getValueIsAdjusting()) {
                    int[] rows = participantTable.getSelectedRows();
                    // The table can be sorted, so the view row is converted to a model row before
                    // the participant is looked up.
                    setSelectedParticipant(rows.length == 1 ? participantModel.getModel(participantTable.convertRowIndexToModel(rows[0])) : null);
                }
            }
        });
        // The table sorts by the name column. The model column is converted to its view index
        // because columns can be moved.
        participantTable.setSortOrder(participantTable.convertColumnIndexToView(0), SortOrder.ASCENDING);

        participantModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Only row updates refresh the pane, and the pane is redrawn for the current
                // selection whichever row changed. Inserts and deletes leave it as it is.
                if (e.getType() == TableModelEvent.UPDATE) {
                    refreshData();
                }
            }
        });

        participantTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click with exactly one selected row opens the edit dialog when the
                // panel is editable, and the read-only dialog otherwise. The action is invoked
                // directly, so its enabled flag is not consulted.
                if (e.getClickCount() == 2 && !e.isConsumed() && participantTable.getSelectedRowCount() == 1) {
                    if (isEditable()) {
                        editAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, null));
                    } else {
                        viewAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, null));
                    }
                }
            }
        });

        splitPane.setLeftComponent(new JScrollPane(participantTable));

        /* PARTICIPANT DATA */
        dataPane = new JTextPane();
        // HTML content is needed for the table and the mailto link built in refreshData.
        dataPane.setContentType("text/html");
        dataPane.setEditable(false);
        dataPane.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    try {
                        // Any failure to open the link, for example when Desktop is unsupported,
                        // is silently ignored.
                        Desktop.getDesktop().browse(e.getURL().toURI());
                    } catch (Exception e1) {
                    }
                }
            }
        });
        JScrollPane dateScroll = new JScrollPane(dataPane);
        // This gives the data pane a preferred height of 200 pixels within the split.
        dateScroll.setPreferredSize(new Dimension(100, 200));
        splitPane.setRightComponent(dateScroll);

        add(splitPane, "0,0,f,f");

        /* BUTTON PANEL */
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        addButton = new JButton(addAction);
        // The 5-pixel right matte border in the panel colour spaces the buttons apart. The same
        // border is used on every button.
        addButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR), addButton.getBorder()));
        buttonPanel.add(addButton);

        // Edit, view and delete start disabled until exactly one participant is selected. Add is
        // always enabled.
        editAction.setEnabled(false);
        editButton = new JButton(editAction);
        editButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR), editButton.getBorder()));
        buttonPanel.add(editButton);

        viewAction.setEnabled(false);
        viewButton = new JButton(viewAction);
        viewButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR), viewButton.getBorder()));
        buttonPanel.add(viewButton);

        deleteAction.setEnabled(false);
        deleteButton = new JButton(deleteAction);
        deleteButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 5, Main.PANEL_COLOR), deleteButton.getBorder()));
        buttonPanel.add(deleteButton);

        // The button panel goes in row 2 of the layout, filled horizontally and centred
        // vertically.
        add(buttonPanel, "0,2,f,c");
    }

    /**
     * Hook for privilege checks for the current user session; currently it only fetches the session's employee.
     */
    public void executePrivileges() {
        Main.getInstance().getSession().getEmployee();
    }

    /**
     * Refreshes the participant data pane.
     */
    private void refreshData() {
        // The whole document is rebuilt from the current selection on every call.
        StringBuilder markup = new StringBuilder();

        /* PARTICIPANT DATA */
        if (getSelectedParticipant() != null) {
            Participant p = getSelectedParticipant();

            markup.append("<html>");
            markup.append("<head>");
            markup.append(String.format("<title>%1$s</title>", p.getName()));
            markup.append("<style type=\"text/css\">");

            /* CSS */
            markup.append("body {font-family: arial; font-size: 10px; }");
            markup.append("td {padding: 3px; border: 2px solid white;}");
            markup.append("td.label { font-weight: bold; }");

            markup.append("</style>");
            markup.append("</head>");
            markup.append("<body>");

            markup.append("<table>");

            if (p.getName() != null) {
                markup.append(String.format("<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>", Main.getInstance().translate("NAME"), p.getName()));
            }
            markup.append(String.format("<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>", Main.getInstance().translate("ADDRESS"), p.getAddress()));
            if (p.getPhone() != null) {
                markup.append(String.format("<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>", Main.getInstance().translate("PHONE"), p.getPhone()));
            }
            if (p.getEmail() != null) {
                // The e-mail value is used twice, as the mailto target and as the link text.
                markup.append(String.format("<tr><td class=\"label\">%1$s:</td><td><a href=\"mailto:%2$s\">%2$s</a></td></tr>", Main.getInstance().translate("EMAIL"), p.getEmail()));
            }
            if (p.getComment() != null) {
                markup.append(String.format("<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>", Main.getInstance().translate("COMMENT"), p.getComment()));
            }
            if (p.getType() != null) {
                markup.append(String.format("<tr><td class=\"label\">%1$s:</td><td>%2$s</td></tr>", Main.getInstance().translate("TYPE"), p.getType().getName()));
            }
            markup.append("</table>");
            markup.append("</body></html>");

            dataPane.setText(markup.toString());
            // Replacing the text would otherwise leave the view scrolled; this returns it to the
            // top.
            dataPane.setCaretPosition(0);
        } else {
            dataPane.setText(null);
            dataPane.setCaretPosition(0);
        }
    }

    /**
     * Constructor for the owner case frame.
     * @param owner The parent case frame.
     */
    public ParticipantPanel(CaseFrame owner) {
        // Field initializers, including the four action objects, have already run here, so
        // initComponents can bind the buttons to them.
        this.owner = owner;
        initComponents();
        // The panel listens to its own events. It is also registered on the selected participant,
        // so propertyChange receives both kinds.
        addPropertyChangeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Events from the selected participant also arrive here and are ignored. Only this panel's
        // own SELECTED_PARTICIPANT changes are handled.
        if (evt.getSource() == this) {
            if (evt.getPropertyName().equals(SELECTED_PARTICIPANT)) {
                refreshData();
                Participant p = (Participant) evt.getNewValue();
                if (p != null) {
                    viewAction.setEnabled(true);
                    editAction.setEnabled(true);
                    deleteAction.setEnabled(true);
                } else {
                    viewAction.setEnabled(false);
                    editAction.setEnabled(false);
                    deleteAction.setEnabled(false);
                }
            }
        }
    }
}
