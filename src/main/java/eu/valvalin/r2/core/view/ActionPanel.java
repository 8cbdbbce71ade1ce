/*
 * Shows actions as rows of maps in a sortable, paginated JXTable and lets the user create, edit,
 * view, delete, mark done or undone and time-track them. A search starts in FindAction, which
 * builds or keeps the filter map, calls Action.select2 on a SwingWorker thread with the sort
 * column, page and limit, and then clears and refills ActionTableModel in one event-thread task.
 * Selecting exactly one row stores its map in selectedAction; the panel listens to its own
 * property changes and enables each button from the session employee's id, root flag and
 * privileges. ADVENCED mode adds a quick-find bar and a second tab whose AdvencedAction builds a
 * filter and hands it to FindAction with the FILTER command. Every SwingWorker here locks the main
 * frame while it runs, and the constructor sets owner and mode before initComponenets creates the
 * widgets that the setters use.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconSize;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Action;
import eu.valvalin.r2.core.model.Case;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Person;
import eu.valvalin.r2.core.model.Phase;
import eu.valvalin.r2.core.model.Privilege;
import eu.valvalin.r2.core.model.Resultset;
import eu.valvalin.r2.core.model.Stage;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.renderer.DateTableRenderer;
import eu.valvalin.r2.core.view.renderer.DurationTableRenderer;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.SortOrder;

public class ActionPanel extends JPanel implements PropertyChangeListener {
    /**
     * Property name fired by setCaseMap; propertyChange reacts to it by filling caseField with the
     * case number and enabling removeCaseAction, or clearing both when the new value is null.
     */
    public static final String CASE_MAP = "CASE_MAP";
    /**
     * Property name fired by setPerson; propertyChange shows the person's display name in
     * personField and toggles removePersonAction.
     */
    public static final String PERSON = "PERSON";
    public static final int SPACER_HEIGHT = 10;
    /**
     * Property name fired by setSelectedAction; propertyChange turns it into the enabled state of
     * the update, view, delete, check, uncheck, track and stop actions.
     */
    public static final String SELECTED_ACTION = "selectedAction";

    /**
     * Parent window for every dialog this panel opens and for the error dialogs shown when a
     * background job fails.
     */
    private Window owner = null;

    /**
     * Search criteria handed to Action.select2. Keys put by this class are employees, authors,
     * done, phrase, dateFrom, dateTo, type, caseId, case, personId and person; OutlookAction also
     * reads stageId. FindAction replaces it in ADVENCED mode unless the command is FILTER or
     * REFRESH, and AdvencedAction replaces it outright.
     */
    private Map<String, Object> filter = null;

    /**
     * The row map of the one selected table row, or null when no row or several rows are selected.
     * It is the same object held in actionModel's list, so Check and Uncheck change it in place
     * and the table sees the change.
     */
    private Map selectedAction = null;
    /**
     * PropertyChangeSupport fires unless old and new are equal non-null values, so choosing
     * another row whose map equals the current one by content sends no event; null to null still
     * fires.
     */
    public void setSelectedAction(Map action) {
        Map old = selectedAction;
        selectedAction = action;
        firePropertyChange(SELECTED_ACTION, old, selectedAction);
    }
    public Map getSelectedAction() { return selectedAction; }

    private ActionTableModel actionModel = null;
    private JXTable table = null;
    private JLabel foundLabel = new JLabel("");

    /**
     * In BASIC mode findField is null, so a filter supplied here survives every search; in
     * ADVENCED mode the quick-find path overwrites it on the next search that is not FILTER or
     * REFRESH.
     */
    public void setFilter(Map filter) { this.filter = filter; }
    public Map getFilter() { return filter; }

    /**
     * refreshButton is created in initComponenets, which the constructor runs, so this only works
     * on a constructed panel.
     */
    public void setRefreshButtonVisible(boolean visible) {
        refreshButton.setVisible(visible);
    }
    public boolean isRefreshButtonVisible() { return refreshButton.isVisible(); }
    /**
     * The refresh and insert actions are exposed so a host window can wire the same behaviour to
     * its own menus or keys.
     */
    public AbstractAction getRefreshAction() { return refreshAction; }
    public AbstractAction getInsertAction() { return insertAction; }

    /**
     * The case and stage are passed to the insert dialog for each new action; neither is used by
     * searches.
     */
    private Case caze = null;
    public void setCase(Case caze) { this.caze = caze; }
    public Case getCase() { return caze; }
    private Stage stage = null;
    public void setStage(Stage stage) { this.stage = stage; }
    public Stage getStage() { return stage; }

    private JPanel buttonPanel = null;
    public JPanel getButtonPanel() { return buttonPanel; }
    private boolean editable = true;
    /**
     * Hides the buttons that change data; view and refresh stay visible. Visibility only: the
     * actions' enabled state keeps following the selection, so a host can still invoke them
     * through getInsertAction.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        insertButton.setVisible(this.editable);
        updateButton.setVisible(this.editable);
        deleteButton.setVisible(this.editable);
        checkButton.setVisible(this.editable);
        uncheckButton.setVisible(this.editable);
        trackButton.setVisible(this.editable);
        stopButton.setVisible(this.editable);
    }
    public boolean isEditable() { return editable; }

    private JPanel filterPanel = null;

    /**
     * The quick-find widgets exist only in ADVENCED mode; FindAction treats a null findField as
     * BASIC mode and then keeps the current filter.
     */
    private JTextField findField = null;
    private JCheckBox onlyNotDone = null;

    public AbstractAction getFindAction() { return findAction; }

    private JTabbedPane tabbedPane = null;
    private JPanel advencedPanel = null;
    /**
     * BASIC puts the table straight into the panel and adds the Outlook button; ADVENCED wraps the
     * table in a tab with a quick-find bar and adds a second tab for the advanced filter.
     */
    public enum Mode { BASIC, ADVENCED };
    /**
     * Read only while initComponenets builds the layout, so changing it afterwards has no effect
     * on the widgets.
     */
    private Mode mode = Mode.BASIC;

    private JTextField phrase2Field = null;
    /**
     * Created only in ADVENCED mode, so setEmployees needs that mode; each call appends rows, so
     * calling it twice lists every employee twice.
     */
    private EmployeeTableModel employeeModel = null;
    public void setEmployees(List<Employee> employess) { employeeModel.addEmployees(employess); }
    private JTable employeeTable = null;
    private JCheckBox allEmployeesCheck = null;
    private JCheckBox showBlockedCheck = null;
    private JXDatePicker dateFromPicker = null;
    private JXDatePicker dateToPicker = null;

    /**
     * Map with "id" and "number" keys handed back by the case select dialog; AdvencedAction copies
     * both into the filter as caseId and case.
     */
    private Map caseMap = null;
    public void setCaseMap(Map caseMap) {
        Map old = this.caseMap;
        this.caseMap = caseMap;
        firePropertyChange(CASE_MAP, old, caseMap);
    }
    public Map getCaseMap() { return caseMap; }

    private JTextField caseField = null;
    private ButtonGroup typeGroup = null;
    private JRadioButton typeAllRadio = null;
    private ButtonGroup statusGroup = null;
    private JRadioButton statusAllRadio = null;

    /**
     * Chosen through the person select dialog; AdvencedAction adds its id and display name to the
     * filter whenever it is set.
     */
    private Person person = null;
    public void setPerson(Person person) {
        Person old = this.person;
        this.person = person;
        firePropertyChange(PERSON, old, person);
    }

    private JTextField personField = null;

    private JButton insertButton = null;
    private JButton updateButton = null;
    private JButton viewButton = null;
    private JButton deleteButton = null;
    private JButton checkButton = null;
    private JButton uncheckButton = null;
    private JButton trackButton = null;
    private JButton stopButton = null;
    private JButton refreshButton = null;

    /**
     * The sorter carries employeeFilter, which hides blocked employees; showBlockedCheck swaps the
     * filter out and back in.
     */
    private TableRowSorter<EmployeeTableModel> employeeSorter = null;
    private RowFilter<EmployeeTableModel, Integer> employeeFilter = null;
    /**
     * Keeps page, limit, row count and total; FindAction reads page and limit before each query
     * and writes back what the server returned.
     */
    private Paginator paginator = null;

    private class InsertAction extends MnemonicAction {
        public InsertAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The dialog is built inside doInBackground and only shown after the worker is done,
            // so whatever its constructor loads does not run on the event thread. Its callback
            // adds the saved Action as a new table row when it reports INSERT.
            SwingWorker<ActionDialog3, Void> worker = new SwingWorker<ActionDialog3, Void>() {
                @Override
                protected ActionDialog3 doInBackground() throws Exception {
                    ActionDialog3 ad = new ActionDialog3(owner, null, getCase(), getStage(),
                            null, true, new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            if (e.getActionCommand().equals("INSERT")) {
                                Action a = (Action) e.getSource();
                                actionModel.add(a);
                            }
                        }
                    });
                    return ad;
                }
            };
            // SwingWorker delivers state changes on the event thread. STARTED locks the main
            // frame, DONE unlocks it, takes the dialog from get() and shows it; a failure inside
            // doInBackground arrives as ExecutionException and is shown to the user. The listener
            // removes itself so the worker is not kept referenced.
            worker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            Main.getInstance().getMainFrame().setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            Main.getInstance().getMainFrame().setLocked(false);
                            try {
                                ActionDialog3 ad = worker.get();
                                ad.setVisible(true);
                            } catch (InterruptedException e1) {
                            } catch (ExecutionException ex) {
                                Main.getInstance().showException(owner, ex);
                            } finally {
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });
            worker.execute();
        }
    }

    private class UpdateAction extends MnemonicAction {
        public UpdateAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SwingWorker<ActionDialog3, Void> worker = new SwingWorker<ActionDialog3, Void>() {
                @Override
                protected ActionDialog3 doInBackground() throws Exception {
                    // The row map holds only display fields, so the full Action is loaded again by
                    // the id of the selected row. The update button is enabled only while exactly
                    // one row is selected, which keeps getSelectedAction non-null here.
                    Action a = Action.selectById(((Number)getSelectedAction().get("id")).intValue());
                    // The callback rewrites the matching row through update(Action) once the
                    // dialog reports UPDATE, so the table shows the saved values without a new
                    // search.
                    ActionDialog3 ad = new ActionDialog3(owner, a,
                            null, null,  null, true, new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            if (e.getActionCommand().equals("UPDATE")) {
                                Action a = (Action) e.getSource();
                                actionModel.update(a);
                            }
                        }
                    });
                    return ad;
                }
            };
            worker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            Main.getInstance().getMainFrame().setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            Main.getInstance().getMainFrame().setLocked(false);
                            try {
                                ActionDialog3 ad = worker.get();
                                ad.setVisible(true);
                            } catch (InterruptedException e1) {
                            } catch (ExecutionException ex) {
                                Main.getInstance().showException(owner, ex);
                            } finally {
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });
            worker.execute();
        }
    }

    private class ViewAction extends MnemonicAction {
        public ViewAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        	SwingWorker<ActionDialog3, Void> worker = new SwingWorker<ActionDialog3, Void>() {
				@Override
				protected ActionDialog3 doInBackground() throws Exception {
                    Action a = Action.selectById(((Number) getSelectedAction().get("id")).intValue());
                    // Same loading as UpdateAction, but false is passed where UpdateAction passes
                    // true. The UPDATE callback is kept, so a save reported by this dialog still
                    // refreshes the row.
                    ActionDialog3 ad = new ActionDialog3(owner, a,
                            null, null,  null, false, new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            if (e.getActionCommand().equals("UPDATE")) {
                                Action a = (Action) e.getSource();
                                actionModel.update(a);
                            }
                        }
                    });
					return ad;
				}
			};
			worker.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("state")) {
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							Main.getInstance().getMainFrame().setLocked(true);
						} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							Main.getInstance().getMainFrame().setLocked(false);
							try {
								ActionDialog3 ad = worker.get();
								ad.setVisible(true);
							} catch (InterruptedException interruptedException) {
							} catch (ExecutionException exception) {
								Main.getInstance().showException(owner, exception);
							} finally {
								worker.removePropertyChangeListener(this);
							}
						}
					}
				}
			});
			worker.execute();
        }
    }

    private class DeleteAction extends MnemonicAction {
        public DeleteAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The yes and no labels are translated here because the button texts of the option
            // dialog come from this array.
            String yes = Main.getInstance().translate("YES");
            String no = Main.getInstance().translate("NO");

            // The last argument makes "no" the default button, so pressing Enter at once keeps the
            // action.
            int option = JOptionPane.showOptionDialog(owner,
                    Main.getInstance().translate("ACTION_DELETE_QUESTION"),
                    Main.getInstance().translate("QUESTION_TITLE"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, new Object[]{yes, no}, no);

            // closing the dialog counts as "no"
            if (option != JOptionPane.YES_OPTION) return;

            SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    // The record is deleted first; the row leaves the model only afterwards on the
                    // event thread, so a failed delete leaves the table unchanged and the error is
                    // shown by the DONE branch below.
                    Action.delete(((Integer) getSelectedAction().get("id")).intValue());
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            actionModel.remove(getSelectedAction());
                        }
                    });

                    return null;
                }
            };
            worker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            Main.getInstance().getMainFrame().setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            Main.getInstance().getMainFrame().setLocked(false);
                            try {
                                worker.get();
                            } catch (InterruptedException e1) {
                            } catch (ExecutionException ex) {
                                Main.getInstance().showException(owner, ex);
                            } finally {
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });
            worker.execute();
        }
    }

    private class CheckAction extends MnemonicAction {
        public CheckAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SwingWorker worker = new SwingWorker() {
                @Override
                protected Object doInBackground() throws Exception {
                    // The selected map is captured before the background call, so the row that
                    // gets updated is the one that was selected when the button was pressed.
                    final Map action = getSelectedAction();
                    // The done flag is stored first; the in-memory map and the table change only
                    // if that call returns without an exception.
                    Action.markDone(((Integer)action.get("id")).intValue(), true);
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // Setting done on the shared row map and firing an update makes the
                            // renderer swap the check icon and makes the table listener recompute
                            // the button states, because setSelectedAction is not called again.
                            action.put("done", true);
                            actionModel.update(action);
                        }
                    });
                    return null;
                }
            };
            worker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if(evt.getPropertyName().equals("state")) {
                        SwingWorker worker = (SwingWorker) evt.getSource();
                        if(evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            Main.getInstance().getMainFrame().setLocked(true);
                        } else
                        if(evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            Main.getInstance().getMainFrame().setLocked(false);
                            try {
                                worker.get();
                            } catch (InterruptedException e) {
                            } catch (ExecutionException ex) {
                                Main.getInstance().showException(owner, ex);
                            } finally {
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });
            worker.execute();
        }
    }

    private class UncheckAction extends MnemonicAction {
        public UncheckAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SwingWorker worker = new SwingWorker() {
                @Override
                protected Object doInBackground() throws Exception {
                    final Map action = getSelectedAction();
                    // Mirror of CheckAction with false: stored first, then the same row map is set
                    // to not done and the row is refreshed on the event thread.
                    Action.markDone(((Integer)action.get("id")).intValue(), false);
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            action.put("done", false);
                            actionModel.update(action);
                        }
                    });
                    return null;
                }
            };
            worker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if(evt.getPropertyName().equals("state")) {
                        SwingWorker worker = (SwingWorker) evt.getSource();
                        if(evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            Main.getInstance().getMainFrame().setLocked(true);
                        } else
                        if(evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            Main.getInstance().getMainFrame().setLocked(false);
                            try {
                                worker.get();
                            } catch (InterruptedException e) {
                            } catch (ExecutionException ex) {
                                Main.getInstance().showException(owner, ex);
                            } finally {
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });
            worker.execute();
        }
    }

    private class TrackAction extends MnemonicAction {
        public TrackAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SwingWorker worker = new SwingWorker() {
                @Override
                protected Object doInBackground() throws Exception {
                    // The full Action is loaded by id and handed to the main frame, which starts
                    // tracking it. The row refresh that follows lets the table listener read
                    // Action.getCurrent() again and enable Stop in place of Track.
                    Action a = Action.selectById(((Number)getSelectedAction().get("id")).intValue());
                    Main.getInstance().getMainFrame().startTracking(a, null);
                    final Map action = getSelectedAction();
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            actionModel.update(action);
                        }
                    });
                    return null;
                }
            };
            worker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if(evt.getPropertyName().equals("state")) {
                        SwingWorker worker = (SwingWorker) evt.getSource();
                        if(evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            Main.getInstance().getMainFrame().setLocked(true);
                        } else
                        if(evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            Main.getInstance().getMainFrame().setLocked(false);
                            try {
                                worker.get();
                            } catch (InterruptedException e) {
                            } catch (ExecutionException ex) {
                                Main.getInstance().showException(owner, ex);
                            } finally {
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });
            worker.execute();
        }
    }

    private class StopAction extends MnemonicAction {
        public StopAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SwingWorker worker = new SwingWorker() {
                @Override
                protected Object doInBackground() throws Exception {
                    // Tracking is stopped in the main frame, then the selected row is refreshed so
                    // the table listener re-evaluates Track and Stop against the now-current
                    // action.
                    Main.getInstance().getMainFrame().stopTracking();
                    final Map action = getSelectedAction();
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            actionModel.update(action);
                        }
                    });
                    return null;
                }
            };
            worker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if(evt.getPropertyName().equals("state")) {
                        SwingWorker worker = (SwingWorker) evt.getSource();
                        if(evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            Main.getInstance().getMainFrame().setLocked(true);
                        } else
                        if(evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            Main.getInstance().getMainFrame().setLocked(false);
                            try {
                                worker.get();
                            } catch (InterruptedException e) {
                            } catch (ExecutionException ex) {
                                Main.getInstance().showException(owner, ex);
                            } finally {
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });
            worker.execute();
        }
    }

    private class OutlookAction extends MnemonicAction {
        public OutlookAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                System.out.println(filter);
                // When the filter names a stage, the stage is loaded and its date goes into the
                // filter as dateFrom. The filter map is changed in place, so later searches also
                // carry that dateFrom. The filter must already be set, since nothing here creates
                // it.
                if (filter.containsKey("stageId")) {
                    Stage s = Stage.selectById(Integer.parseInt(filter.get("stageId").toString()));
                    filter.put("dateFrom", s.getDate());
                }
                // The task dialog receives the same filter map this panel searches with.
                TaskDialog td = new TaskDialog(Main.getInstance().getMainFrame(), filter);
                td.setVisible(true);
            } catch (ModelException ex) {
                Main.getInstance().showException(Main.getInstance().getMainFrame(), ex);
            }
        }
    }

    private class RefreshAction extends MnemonicAction {
        public RefreshAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The REFRESH command keeps both the current filter and the current page, so the same
            // page is fetched again with fresh data.
            findAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "REFRESH"));
        }
    }

    private class FindAction extends MnemonicAction {
        public FindAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The Find buttons and FILTER start a new search on the first page; find() and REFRESH keep its page.
            if (e.getSource() instanceof JButton || "FILTER".equals(e.getActionCommand())) paginator.setPage(1);
            // FILTER and REFRESH keep the filter already in place. Every other command, including
            // null from find(), the sorter and the paginator, replaces it, when the find bar
            // exists, with the quick-find filter read from findField and onlyNotDone.
            if (findField != null && (e.getActionCommand() == null
                    || (!e.getActionCommand().equals("FILTER") && !e.getActionCommand().equals("REFRESH")))) {
                // A fresh map is built, so nothing from an advanced search or an earlier quick
                // search is kept.
                filter = new HashMap<String, Object>();
                String phrase = findField.getText().trim();
                List<Employee> employees = new ArrayList<Employee>();
                // The session employee is put in a one-element list stored under both employees
                // and authors, so the quick search is limited to that user.
                employees.add(Main.getInstance().getSession().getEmployee());
                filter.put("employees", employees);
                filter.put("authors", employees);

                // "FALSE" is the same string the UNDONE radio of the advanced tab uses as its
                // action command for the done key.
                if (onlyNotDone.isSelected())
                    filter.put("done", "FALSE");

                // The phrase is trimmed first, so a field holding only spaces adds no phrase key.
                if (!phrase.isEmpty())
                    filter.put("phrase", phrase);
            }

            SwingWorker<Resultset<Map>, Void> worker = new SwingWorker<Resultset<Map>, Void>() {
                @Override
                protected Resultset<Map> doInBackground() throws Exception {
                    // The query is sorted like the table: the sorted column's model index picks
                    // the database column through getColumnIdentifier, and its view index is
                    // needed to read the sort order. Example: with the date column dragged to view
                    // position 3, convertColumnIndexToView(0) gives 3 and getSortOrder(3) gives
                    // that column's direction.
                    TableColumn sortedColumn = table.getSortedColumn();
                    final Resultset<Map> result = Action.select2(filter, actionModel.getColumnIdentifier(sortedColumn.getModelIndex()),
                            table.getSortOrder(table.convertColumnIndexToView(sortedColumn.getModelIndex())).isAscending() ? "ASC" : "DESC",
                            paginator.getPage(),
                            paginator.getLimit());

                    // The paginator takes page, limit and total from the result. count is the
                    // number of rows on this page, and total is across all pages.
                    // Clear and refill run in one event-thread task, so the table never shows old
                    // and new rows together.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            actionModel.clear();
                            actionModel.addMany(result.getRecords());
                            paginator.setCount(result.getRecords().size()).setPage(result.getPage())
                                    .setLimit(result.getLimit()).setTotal(result.getTotal());
                        }
                    });

                    return null;
                }
            };
            worker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        SwingWorker worker = (SwingWorker) evt.getSource();
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            Main.getInstance().getMainFrame().setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            Main.getInstance().getMainFrame().setLocked(false);
                            try {
                                worker.get();
                            } catch (InterruptedException e) {
                            } catch (ExecutionException ex) {
                                Main.getInstance().showException(owner, ex);
                            } finally {
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });

            worker.execute();
        }
    }

    private class AdvencedAction extends MnemonicAction {
        public AdvencedAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Each advanced search starts from an empty map, so a criterion cleared in the form
            // also disappears from the query.
            filter = new HashMap<String, Object>();
            String phrase = phrase2Field.getText().trim();
            if (!phrase.isEmpty())
                filter.put("phrase", phrase);

            Map<String, List> selection = employeeModel.getSelection();
            List<Employee> authors = (List<Employee>) selection.get("authors");
            List<Employee> employees = (List<Employee>) selection.get("contractors");
            // No ticked box in either column means any employee in any role: every employee in the
            // model, including blocked ones hidden from the list, goes under both keys. Example:
            // ticking only one author leaves employees empty and authors with that one employee.
            if (authors.isEmpty() && employees.isEmpty()) {
                List<Employee> allEmployees = employeeModel.getEmployees();
                filter.put("authors", allEmployees);
                filter.put("employees", allEmployees);
            } else {
                filter.put("authors", authors);
                filter.put("employees", employees);
            }

            if (dateFromPicker.getDate() != null)
                filter.put("dateFrom", dateFromPicker.getDate());

            if (dateToPicker.getDate() != null)
                filter.put("dateTo", dateToPicker.getDate());

            // The "all" radios have a null action command, so type and done are then present in
            // the filter with a null value; otherwise type is CASE or PERSON and done is TRUE or
            // FALSE.
            filter.put("type", typeGroup.getSelection().getActionCommand());
            filter.put("done", statusGroup.getSelection().getActionCommand());

            // The chosen case and person are added whatever the type radio says; the type radios
            // only enable or disable the select buttons.
            if (caseMap != null) {
                filter.put("caseId", caseMap.get("id"));
                filter.put("case", caseMap.get("number"));
            }

            if (person != null) {
                filter.put("personId", person.getId());
                String name = null;
                // A person with a non-empty name is shown by that name, otherwise as last name, a
                // space and first name; the same rule is used for table rows and personField.
                if (person.getName() != null && !person.getName().isEmpty())
                    name = person.getName();
                else
                    name = person.getLastName() + " " + person.getFirstName();
                filter.put("person", name);
            }

            // Switching to the result tab first lets the user see the rows that the search below
            // loads.
            tabbedPane.setSelectedIndex(0);

            // FILTER makes FindAction go back to page 1 and keep the filter just built instead of
            // replacing it with the quick-find filter.
            findAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "FILTER"));
        }
    }

    private class ResetAction extends MnemonicAction {
        public ResetAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Only the form is reset; the filter and the table stay as they are until the next
            // search.
            phrase2Field.setText(null);
            // Ticking this box triggers its item listener, which clears every author and
            // contractor tick in the employee model.
            allEmployeesCheck.setSelected(true);
            showBlockedCheck.setSelected(false);
            dateFromPicker.setDate(null);
            dateToPicker.setDate(null);
            typeGroup.setSelected(typeAllRadio.getModel(), true);
            statusGroup.setSelected(statusAllRadio.getModel(), true);
            // Both setters fire property changes that empty the read-only case and person fields
            // and disable their remove buttons.
            setCaseMap(null);
            setPerson(null);
        }
    }

    private class SelectCaseAction extends MnemonicAction {
        public SelectCaseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The select dialog calls back with the command COMMAND_SELECT and the chosen case map
            // as the event source; any other command leaves the current case unchanged.
            CaseSelectDialog caseSelectDialog = new CaseSelectDialog(owner, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The command is checked for null first because equals is called on it.
                    if (e.getActionCommand() != null) {
                        if (e.getActionCommand().equals("COMMAND_SELECT")) {
                            Map caze = (Map) e.getSource();
                            setCaseMap(caze);
                        }
                    }
                }
            });
            caseSelectDialog.setVisible(true);
        }
    }

    private class SelectPersonAction extends MnemonicAction {
        public SelectPersonAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Works like the case selection: COMMAND_SELECT carries the chosen Person as the event
            // source and goes through setPerson.
            PersonSelectDialog personSelectDialog = new PersonSelectDialog(owner, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (e.getActionCommand() != null) {
                        if (e.getActionCommand().equals("COMMAND_SELECT")) {
                            Person p = (Person) e.getSource();
                            setPerson(p);
                        }
                    }
                }
            });
            personSelectDialog.setVisible(true);
        }
    }

    private class RemoveCaseAction extends MnemonicAction {
        public RemoveCaseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Clearing through the setter fires CASE_MAP, which empties caseField and disables
            // this action again.
            setCaseMap(null);
        }
    }


    private class RemovePersonAction extends MnemonicAction {
        public RemovePersonAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            setPerson(null);
        }
    }

    /**
     * These field initialisers run before the constructor body, so every action exists when
     * initComponenets wraps it in a button. Most get empty text, a small icon and a translated
     * description, and none gets a key stroke.
     */
    private InsertAction insertAction = new InsertAction("", IconBundle.getSmallIcon(IconType.ADD),
            Main.getInstance().translate("ACTION_INSERT_DESC"), null);

    private UpdateAction updateAction = new UpdateAction("", IconBundle.getSmallIcon(IconType.EDIT),
            Main.getInstance().translate("ACTION_UPDATE_DESC"), null);

    private ViewAction viewAction = new ViewAction("", IconBundle.getSmallIcon(IconType.VIEW),
            Main.getInstance().translate("ACTION_VIEW_DESC"), null);

    private DeleteAction deleteAction = new DeleteAction("", IconBundle.getSmallIcon(IconType.DEL),
            Main.getInstance().translate("ACTION_DELETE_DESC"), null);

    private CheckAction checkAction = new CheckAction("", IconBundle.getSmallIcon(IconType.CHECKED),
            Main.getInstance().translate("ACTION_CHECK_DESC"), null);

    private UncheckAction uncheckAction = new UncheckAction("", IconBundle.getSmallIcon(IconType.UNCHECKED),
            Main.getInstance().translate("ACTION_UNCHECK_DESC"), null);

    private TrackAction trackAction = new TrackAction("", IconBundle.getSmallIcon(IconType.TRACK),
            Main.getInstance().translate("ACTION_TRACK_DESC"), null);

    private StopAction stopAction = new StopAction("", IconBundle.getSmallIcon(IconType.STOP),
            Main.getInstance().translate("ACTION_STOP_DESC"), null);

    private OutlookAction outlookAction = new OutlookAction("", IconBundle.getSmallIcon(IconType.OUTLOOK),
            Main.getInstance().translate("OUTLOOK_DESC"), null);

    private RefreshAction refreshAction = new RefreshAction("", IconBundle.getSmallIcon(IconType.REFRESH),
            Main.getInstance().translate("REFRESH_DESC"), null);

    private FindAction findAction = new FindAction("", IconBundle.getSmallIcon(IconType.FIND),
            Main.getInstance().translate("FIND_DESC"), null);

    /**
     * The advanced search and reset actions carry visible text as well as an icon because their
     * buttons sit below the advanced form.
     */
    private AdvencedAction advencedAction = new AdvencedAction(Main.getInstance().translate("FIND"),
            IconBundle.getSmallIcon(IconType.FIND),
            Main.getInstance().translate("FIND_DESC"), null);

    private ResetAction resetAction = new ResetAction(Main.getInstance().translate("RESET"),
            IconBundle.getSmallIcon(IconType.RESET), Main.getInstance().translate("RESET_DESC"),
            null);

    private SelectCaseAction selectCaseAction = new SelectCaseAction("", IconBundle.getSmallIcon(IconType.SELECT),
            Main.getInstance().translate("SELECT_DESC"), null);

    private SelectPersonAction selectPersonAction = new SelectPersonAction("", IconBundle.getSmallIcon(IconType.SELECT),
            Main.getInstance().translate("SELECT_DESC"), null);

    private RemoveCaseAction removeCaseAction = new RemoveCaseAction("", IconBundle.getSmallIcon(IconType.REMOVE),
            Main.getInstance().translate("REMOVE_DESC"), null);

    private RemovePersonAction removePersonAction = new RemovePersonAction("", IconBundle.getSmallIcon(IconType.REMOVE),
            Main.getInstance().translate("REMOVE_DESC"), null);

    /**
     * Table model whose rows are maps with the keys id, date, done, name, authorId, author,
     * employeeId, employee, case, person and duration. Only seven of them are shown; the ids and
     * done drive button rules and rendering.
     */
    public class ActionTableModel extends AbstractTableModel {
        private String dateCaption = Main.getInstance().translate("ACTION_DATE");
        private String nameCaption = Main.getInstance().translate("ACTION_NAME");
        private String authorCaption = Main.getInstance().translate("ACTION_AUTHOR");
        private String employeeCaption = Main.getInstance().translate("ACTION_EMPLOYEE");
        private String caseCaption = Main.getInstance().translate("ACTION_CASE");
        private String customerCaption = Main.getInstance().translate("CUSTOMER");
        private String durationCaption = Main.getInstance().translate("DURATION");

        protected List<Map> data = new ArrayList<Map>();

        @Override
        public int getRowCount() {
            return data.size();
        }

        @Override
        public int getColumnCount() {
            // Seven columns; indexes 0 to 6 mean the same thing in getColumnClass, getColumnName,
            // getValueAt and getColumnIdentifier, so a new column has to be added to all four.
            return 7;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Column 0 reports Date and column 6 Long, so the row sorter and the date and duration
            // renderers get typed values; every other column is treated as text.
            switch (columnIndex) {
                case 0:
                    return Date.class;
                case 6:
                    return Long.class;
                default:
                    return String.class;
            }
        }

        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return dateCaption;
                case 1:
                    return nameCaption;
                case 2:
                    return authorCaption;
                case 3:
                    return employeeCaption;
                case 4:
                    return caseCaption;
                case 5:
                    return customerCaption;
                case 6:
                    return durationCaption;
                default:
                    return null;
            }
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            Map map = data.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return map.get("date");
                case 1:
                    return map.get("name");
                case 2:
                    return map.get("author");
                case 3:
                    return map.get("employee");
                case 4:
                    return map.get("case");
                case 5:
                    return map.get("person");
                case 6:
                    // Duration is a number of whole minutes.
                    return map.get("duration");
                default:
                    return null;
            }
        }

        /**
         * Converts a saved Action into the same row map shape the other rows use. Person is left
         * out when the action has none, which shows as an empty cell.
         */
        public void add(Action action) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", action.getId());
            map.put("date", action.getDate());
            map.put("done", action.isDone());
            map.put("name", action.getName());
            map.put("authorId", action.getAuthor().getId());
            map.put("author", action.getAuthor().getLastName() + " " + action.getAuthor().getFirstName());
            map.put("employeeId", action.getEmployee().getId());
            map.put("employee", action.getEmployee().getLastName() + " " + action.getEmployee().getFirstName());
            map.put("case", action.getCaze() != null ? action.getCaze().getNumber() : null);
            if (action.getPerson() != null) {
                if (action.getPerson().getName() != null && !action.getPerson().getName().isEmpty())
                    map.put("person", action.getPerson().getName());
                else
                    map.put("person", action.getPerson().getLastName() + " " + action.getPerson().getFirstName());
            }
            long duration = 0L;
            if (action.getPhases() != null) {
                for (Phase phase : action.getPhases()) {
                    // Each phase is cut to whole minutes before summing. Example: two phases of 1
                    // minute 59 seconds each give 119000 ms, then 119 s, then 1 minute each, so 2
                    // minutes in all rather than 3 minutes 58 seconds.
                    duration += (phase.getTo().getTime() - phase.getFrom().getTime()) / 1000L / 60L;
                }
            }
            map.put("duration", duration);
            add(map);
        }

        /**
         * Appends at the end and fires one insert event for that index, which also refreshes the
         * found label.
         */
        public void add(Map action) {
            data.add(action);
            int index = data.size() - 1;
            fireTableRowsInserted(index, index);
        }

        /**
         * An empty list fires no event. Otherwise one insert event covers the whole new range:
         * three rows added to five gives first 5 and last 7.
         */
        public void addMany(List<Map> actions) {
            if (actions.size() > 0) {
                int first = data.size();
                data.addAll(actions);
                int last = data.size() - 1;
                fireTableRowsInserted(first, last);
            }
        }

        /**
         * indexOf compares maps by content, so the first row equal to the given map is removed; a
         * map not in the list changes nothing.
         */
        public void remove(Map action) {
            int index = data.indexOf(action);
            if (index > -1) {
                data.remove(index);
                fireTableRowsDeleted(index, index);
            }
        }

        public void remove(int actionId) {
            data.remove(getIndex(actionId));
        }

        /**
         * One delete event covers all removed rows; an empty model fires nothing.
         */
        public void clear() {
            if (data.size() > 0) {
                int last = data.size() - 1;
                data.clear();
                fireTableRowsDeleted(0, last);
            }
        }

        /**
         * Linear scan by the id key, read through Number because the id may arrive as any numeric
         * type; -1 when no row has it.
         */
        public int getIndex(int actionId) {
            for (int i = 0; i < data.size(); i++) {
                Map action = data.get(i);
                if (((Number) action.get("id")).intValue() == actionId)
                    return i;
            }
            return -1;
        }

        /**
         * Rewrites every field except id on the existing map, so the row keeps its position and
         * the shared selectedAction sees the new values. The action must already be in the table,
         * since a missing id gives index -1. A person removed from the action also removes the
         * person key.
         */
        public void update(Action action) {
            int index = getIndex(action.getId());
            Map map = data.get(index);
            map.put("date", action.getDate());
            map.put("name", action.getName());
            map.put("done", action.isDone());
            map.put("authorId", action.getAuthor().getId());
            map.put("author", action.getAuthor().getLastName() + " " + action.getAuthor().getFirstName());
            map.put("employeeId", action.getEmployee().getId());
            map.put("employee", action.getEmployee().getLastName() + " " + action.getEmployee().getFirstName());
            map.put("case", action.getCaze() != null ? action.getCaze().getNumber() : null);
            if (action.getPerson() != null) {
                if (action.getPerson().getName() != null && !action.getPerson().getName().isEmpty())
                    map.put("person", action.getPerson().getName());
                else
                    map.put("person", action.getPerson().getLastName() + " " + action.getPerson().getFirstName());
            } else {
                map.remove("person");
            }
            long duration = 0L;
            if (action.getPhases() != null) {
                for (Phase phase : action.getPhases()) {
                    duration += (phase.getTo().getTime() - phase.getFrom().getTime()) / 1000L / 60L;
                }
            }
            map.put("duration", duration);
            fireTableRowsUpdated(index, index);
        }

        /**
         * Only notifies the table; the map is expected to have been changed in place already, as
         * Check, Uncheck, Track and Stop do.
         */
        public void update(Map action) {
            int index = data.indexOf(action);
            if (index > -1) {
                fireTableRowsUpdated(index, index);
            }
        }

        public Map getAction(int index) {
            return data.get(index);
        }

        /**
         * Sum of the duration minutes of all loaded rows, which is the current page only. Each row
         * must hold a numeric duration.
         */
        public long getDuration() {
            long duration = 0L;
            for (Map map : data)
                duration += ((Number)map.get("duration")).longValue();
            return duration;
        }

        public boolean contains(int actionId) {
            return getIndex(actionId) > -1;
        }

        /**
         * Maps a model column index to the quoted identifier passed to Action.select2 as the sort
         * key; an index outside 0 to 6 gives null.
         */
        public String getColumnIdentifier(int index) {
            switch (index) {
                case 0: return "\"Action\".\"date\"";
                case 1: return "\"Action\".\"name\"";
                case 2: return "\"Author\".\"lastName\"";
                case 3: return "\"Employee\".\"lastName\"";
                case 4: return "\"Case\".\"number\"";
                case 5: return "\"Person\".\"fullName\"";
                case 6: return "\"duration\"";
                default: return null;
            }
        }
    }

    /**
     * One row per employee with two ticks, author and contractor, which AdvencedAction reads
     * through getSelection to restrict the search.
     */
    private class EmployeeTableModel extends AbstractTableModel {
        private String employeeCaption = Main.getInstance().translate("EMPLOYEE");
        private String authorCaption = Main.getInstance().translate("ACTION_AUTHOR");
        private String contractorCaption = Main.getInstance().translate("ACTION_EMPLOYEE");

        protected List<Map> data = new ArrayList<Map>();

        @Override
        public int getRowCount() {
            return data.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return employeeCaption;
                case 1:
                    return authorCaption;
                case 2:
                    return contractorCaption;
                default:
                    return null;
            }
        }

        /**
         * The employee column is read-only; the two tick columns are editable.
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * Boolean columns make JTable render and edit them as check boxes.
         */
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return Employee.class;
                default:
                    return Boolean.class;
            }
        }

        /**
         * New rows start with both ticks off. Rows are appended, and an empty list fires no event.
         */
        public void addEmployees(List<Employee> employees) {
            int first = data.size();
            for (Employee e : employees) {
                Map map = new HashMap();
                map.put("employee", e);
                map.put("author", false);
                map.put("contractor", false);
                data.add(map);
            }
            int last = data.size() - 1;
            if (last >= first)
                fireTableRowsInserted(first, last);
        }

        /**
         * All rows, including blocked employees that the row filter hides.
         */
        public List<Employee> getEmployees() {
            List<Employee> employees = new ArrayList<Employee>();
            for (Map map : data) {
                employees.add((Employee) map.get("employee"));
            }
            return employees;
        }

        public Map getRow(int rowIndex) { return data.get(rowIndex); }

        /**
         * Resets both ticks on every row with one update event over the full range; called when
         * "any employee, any role" is ticked.
         */
        public void clearSelection() {
            if (data.size() > 0) {
                for (Map map : data) {
                    map.put("author", Boolean.valueOf(false));
                    map.put("contractor", Boolean.valueOf(false));
                }
                fireTableRowsUpdated(0, data.size() - 1);
            }
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            Map map = data.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return (Employee) map.get("employee");
                case 1:
                    return ((Boolean) map.get("author")).booleanValue();
                case 2:
                    return ((Boolean) map.get("contractor")).booleanValue();
                default:
                    return null;
            }
        }

        /**
         * Ticking any box unticks allEmployeesCheck; unticking never ticks it again, so that box
         * only means "any" while no box is ticked.
         */
        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            Map map = data.get(rowIndex);
            if (value != null) {
                if ((Boolean) value) {
                    allEmployeesCheck.setSelected(false);
                }
            }
            switch (columnIndex) {
                case 1:
                    map.put("author", ((Boolean) value).booleanValue());
                    break;
                case 2:
                    map.put("contractor", ((Boolean) value).booleanValue());
                    break;
            }
        }

        /**
         * Returns lists under the keys authors and contractors in model order; an employee ticked
         * in both columns appears in both lists.
         */
        public Map<String, List> getSelection() {
            Map<String, List> result = new HashMap<String, List>();
            List<Employee> authors = new ArrayList<Employee>();
            List<Employee> contractors = new ArrayList<Employee>();
            for (Map map : data) {
                Employee e = (Employee) map.get("employee");
                if ((Boolean) map.get("author"))
                    authors.add(e);
                if ((Boolean) map.get("contractor"))
                    contractors.add(e);
            }
            result.put("authors", authors);
            result.put("contractors", contractors);

            return result;
        }
    }

    /**
     * Builds the whole panel. It reads mode, so mode must be set first, and it creates the
     * buttons, paginator and widgets that the setters and actions use.
     */
    public void initComponenets() {
        setLayout(new BorderLayout(5, 5));

        Employee user = Main.getInstance().getSession().getEmployee();

        // Without the ACTION_SELECT privilege a warning is shown at the top, but the rest of the
        // panel is still built.
        if (!user.hasPrivilege(Privilege.ACTION_SELECT)) {
            JLabel warningLabel = new JLabel("<html>" + Main.getInstance().translate("NO_ACTION_SELECT_PRIVILEGE") + "</html>",
                    IconBundle.getIcon(IconType.WARNING, IconSize.SMALL), JLabel.LEFT);
            warningLabel.setFont(warningLabel.getFont().deriveFont(Font.PLAIN));
            warningLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
            add(warningLabel, BorderLayout.NORTH);
        }

        // Column 1 holds content between 5-pixel gutters. Row 1 is the quick-find bar (ADVENCED
        // only), row 2 the table that takes the spare height, and row 4 the legend and paginator.
        JPanel basicPanel = new JPanel(new TableLayout(new double[][]{
                {5, TableLayout.FILL, 5},
                {5, TableLayout.PREFERRED, TableLayout.FILL, 5, TableLayout.PREFERRED, 5}
        }));

        actionModel = new ActionTableModel();
        // Any insert, delete or update refreshes the summary label and, for updates of the
        // selected row, the button states.
        actionModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                if (e.getType() == TableModelEvent.INSERT || e.getType() == TableModelEvent.DELETE
                        || e.getType() == TableModelEvent.UPDATE) {
                    long duration = actionModel.getDuration();
                    // Duration is shown as hours and two-digit minutes: 125 minutes gives 125/60 =
                    // 2 and 125%60 = 5, printed as 2:05. The label turns red when no rows are
                    // loaded.
                    foundLabel.setText(String.format("%1$s: %2$d, %3$s: %4$d:%5$02d",
                            Main.getInstance().translate("FOUND"), actionModel.getRowCount(),
                            Main.getInstance().translate("DURATION"), duration / 60L, duration % 60L));
                    foundLabel.setForeground(actionModel.getRowCount() > 0 ? UIManager.getColor("label.foreground") : Main.RED_COLOR);

                    // The button rules are evaluated again here because Check, Uncheck, Track and
                    // Stop change the selected map in place and never call setSelectedAction. Only
                    // the first row of the event is compared with the selected model row.
                    if (e.getType() == TableModelEvent.UPDATE) {
                        if (table.getSelectedRow() > -1) {
                            int modelIndex = table.convertRowIndexToModel(table.getSelectedRow());
                            if (modelIndex == e.getFirstRow()) {
                                int actionId = ((Number) getSelectedAction().get("id")).intValue();
                                int authorId = ((Number) getSelectedAction().get("authorId")).intValue();
                                int employeeId = ((Number) getSelectedAction().get("employeeId")).intValue();
                                boolean done = (Boolean) getSelectedAction().get("done");

                                Employee uzer = Main.getInstance().getSession().getEmployee();
                                updateAction.setEnabled(uzer.isRoot() || (uzer.getId() == authorId)
                                        || (uzer.getId() == employeeId) || uzer.hasPrivilege(Privilege.ACTION_MANAGE));
                                viewAction.setEnabled(uzer.isRoot() || (uzer.getId() == authorId)
                                        || (uzer.getId() == employeeId) || uzer.hasPrivilege(Privilege.ACTION_SELECT));
                                deleteAction.setEnabled(uzer.isRoot() || (uzer.getId() == authorId) || uzer.hasPrivilege(Privilege.ACTION_DELETE));
                                // Here Check and Uncheck are allowed for root, the assignee or
                                // the author, together with the row's done state.
                                checkAction.setEnabled((uzer.isRoot() || (uzer.getId() == employeeId) || (uzer.getId() == authorId)) && !done);
                                uncheckAction.setEnabled((uzer.isRoot() || uzer.getId() == employeeId || uzer.getId() == authorId) && done);
                                // Track needs the current user to be the assignee, the action not
                                // done and nothing being tracked now; Stop needs the assignee and
                                // the tracked action to be this row.
                                trackAction.setEnabled(uzer.getId() == employeeId && !done && Action.getCurrent() == null);
                                stopAction.setEnabled(uzer.getId() == employeeId && Action.getCurrent() != null
                                        && Action.getCurrent().getId() == actionId);
                            }
                        }
                    }
                }
            }
        });

        // The date column gets a done or not-done icon, found by model index, so it follows the
        // column when the user moves it. A row not done with a date before now is drawn in
        // EXCEEDED_COLOR in every column. Every row needs non-null done and date values.
        table = new JXTable(actionModel) {
            public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
                JLabel label = (JLabel) super.prepareRenderer(renderer, rowIndex, vColIndex);
                Map a = actionModel.getAction(table.convertRowIndexToModel(rowIndex));
                boolean done = (Boolean) a.get("done");
                Date date = (Date) a.get("date");
                if(table.convertColumnIndexToModel(vColIndex) == 0) {
                    if (done) label.setIcon(IconBundle.getSmallIcon(IconType.CHECKED)); else
                    label.setIcon(IconBundle.getSmallIcon(IconType.UNCHECKED));
                }

                if (!done && date.getTime() < (new Date()).getTime()) {
                    label.setForeground(Action.EXCEEDED_COLOR);
                } else
                    label.setForeground(UIManager.getColor("Label.foreground"));
                return label;
            }
        };
        // A sort order change runs find(), so clicking a header fetches the rows again from the
        // server in that order and keeps the current page.
        table.setAutoCreateRowSorter(true);
        table.getRowSorter().addRowSorterListener(new RowSorterListener() {
            @Override
            public void sorterChanged(RowSorterEvent e) {
                if (e.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED) {
                    find();
                }
            }
        });
        // Cells stay read-only, since ActionTableModel keeps AbstractTableModel's isCellEditable,
        // which returns false.
        table.setEditable(true);
        // Renderers are set by view index while the view order still equals the model order: 0 is
        // the date, 6 the duration.
        table.getColumn(0).setCellRenderer(new DateTableRenderer(Main.getInstance().getTimestampFormat()));
        table.getColumn(6).setCellRenderer(new DurationTableRenderer());
        // Several rows can be selected, but the selection listener sets selectedAction only for
        // exactly one row, so a multi-row selection disables every row action.
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setColumnControlVisible(true);
        table.setHighlighters(HighlighterFactory.createSimpleStriping());

        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Events sent while the user is still dragging the selection are skipped, so the
                // button states change once per finished selection.
                if (!e.getValueIsAdjusting()) {
                    if (table.getSelectedRowCount() == 1) {
                        Map a = actionModel.getAction(table.convertRowIndexToModel(table.getSelectedRow()));
                        setSelectedAction(a);
                    } else {
                        setSelectedAction(null);
                    }
                }
            }
        });

        // Replaces JTable's binding for the Enter key, which moves to the next row, with opening
        // the view dialog when viewing is allowed.
        table.getActionMap().put("selectNextRowCell", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (viewAction.isEnabled()) {
                    viewAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                }
            }
        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Checking isConsumed avoids reacting to a double click that another listener has
                // already handled.
                if (e.getClickCount() == 2 && !e.isConsumed()) {
                    if (table.getSelectedRowCount() == 1 && viewAction.isEnabled()) {
                        viewAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                    }
                }
            }
        });

        // The table starts sorted by date, newest first; FindAction reads this back through
        // getSortedColumn and getSortOrder.
        table.setSortOrder(0, SortOrder.DESCENDING);

        basicPanel.add(new JScrollPane(table), "1,2,f,f");

        // Three legend labels sit at the left and "push" moves the paginator to the right edge.
        JPanel legendPanel = new JPanel(new MigLayout("insets 0", "[]5[]5[]push[]", ""));

        JLabel exceededLabel = new JLabel(Main.getInstance().translate("ACTION_EXCEEDED"),
                Main.getInstance().generateIcon(Action.EXCEEDED_COLOR, 14, 14), JLabel.LEFT);

        legendPanel.add(exceededLabel);


        JLabel checkLabel = new JLabel(Main.getInstance().translate("ACTION_DONE"),
                IconBundle.getSmallIcon(IconType.CHECKED), JLabel.LEFT);

        legendPanel.add(checkLabel);

        JLabel uncheckLabel = new JLabel(Main.getInstance().translate("ACTION_UNDONE"),
                IconBundle.getSmallIcon(IconType.UNCHECKED), JLabel.LEFT);

        legendPanel.add(uncheckLabel);

        // The page size comes from the config property limit, falling back to
        // Paginator.DEFAULT_LIMIT; a non-numeric value makes Integer.valueOf throw.
        int limit = Integer.valueOf(Main.getInstance().getConfig().getProperty("limit", String.valueOf(Paginator.DEFAULT_LIMIT)));
        paginator = new Paginator(limit);
        // A new limit is written back to the config before searching, so the next panel starts
        // with it; a page change only searches again.
        paginator.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("limit")) {
                    Main.getInstance().getConfig().setProperty("limit", String.valueOf(evt.getNewValue()));
                    find();
                } else
                if (evt.getPropertyName().equals("page")) {
                    find();
                }
            }
        });

        legendPanel.add(paginator);

        basicPanel.add(legendPanel, "1,4,f,c");

        if (mode == Mode.BASIC) {
            basicPanel.setBorder(Main.LINE_BORDER);
            add(basicPanel, BorderLayout.CENTER);
        } else {
            // Row 0 holds the comment spanning all columns 0 to 6; row 2 holds label, field, check
            // box and button, with the field taking the spare width.
            filterPanel = new JPanel(new TableLayout(new double[][]{
                    {TableLayout.PREFERRED, 5, TableLayout.FILL, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED},
                    {TableLayout.PREFERRED, 5, TableLayout.PREFERRED}
            }));
            filterPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

            JLabel commentLabel = new JLabel("<html>" + Main.getInstance().translate("ACTION_PANEL_COMMENT") + "</html>");
            commentLabel.setIcon(IconBundle.getSmallIcon(IconType.INFO));
            commentLabel.setFont(commentLabel.getFont().deriveFont(Font.PLAIN));
            filterPanel.add(commentLabel, "0,0,6,0");

            JLabel findLabel = new JLabel(Main.getInstance().translate("FIND") + ":");
            findField = new JTextField();
            findField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        // The page is reset by hand because this event's source is the panel, not
                        // a JButton, and its null command makes FindAction rebuild the quick-find
                        // filter.
                        paginator.setPage(1);
                        findAction.actionPerformed(new ActionEvent(ActionPanel.this, ActionEvent.ACTION_PERFORMED, null));
                    }
                }
            });

            onlyNotDone = new JCheckBox(Main.getInstance().translate("ONLY_NOT_DONE"));
            // Pre-ticked, so a quick search lists only actions not done until the user unticks it.
            onlyNotDone.setSelected(true);

            filterPanel.add(findLabel, "0,2,l,c");
            filterPanel.add(findField, "2,2,f,c");
            filterPanel.add(onlyNotDone, "4,2,l,c");
            // Clicking this button makes the event source a JButton, which resets the search to
            // page 1.
            filterPanel.add(new JButton(findAction), "6,2,l,c");

            basicPanel.add(filterPanel, "1,1,f,c");

            tabbedPane = new JTabbedPane();
            tabbedPane.addTab(Main.getInstance().translate("RESULT"), IconBundle.getSmallIcon(IconType.FIND),
                    basicPanel);
            tabbedPane.setTabComponentAt(0, new TabComponent(tabbedPane));

            advencedPanel = new JPanel(new TableLayout(
                    new double[][]{
                            {5, TableLayout.FILL, 5},
                            {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5}
                    }));

            JLabel advencedLabel = new JLabel(Main.getInstance().translate("FILTER_DESC"));
            advencedLabel.setIcon(IconBundle.getSmallIcon(IconType.INFO));
            advencedLabel.setFont(advencedLabel.getFont().deriveFont(Font.PLAIN));
            advencedPanel.add(advencedLabel, "1,1,l,c");

            // The form column is a fixed 600 pixels and row 5, holding the employee table, a fixed
            // 100 pixels; the other rows take their preferred height.
            JPanel settingsPanel = new JPanel(new TableLayout(
                    new double[][]{
                            {5, TableLayout.PREFERRED, 5, 600, 5},
                            {
                                    5, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 5, 100,
                                    5, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10,
                                    TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED,
                                    10, TableLayout.PREFERRED
                            }
                    }));
            settingsPanel.setBackground(Color.WHITE);
            settingsPanel.setOpaque(true);

            JLabel phrase2Label = new JLabel(Main.getInstance().translate("PHRASE") + ":");
            Font plainFont = phrase2Label.getFont().deriveFont(Font.PLAIN);
            phrase2Field = new JTextField(30);
            phrase2Field.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        // Enter in the phrase field runs the advanced search directly, with the
                        // same effect as its button.
                        advencedAction.actionPerformed(new ActionEvent(ActionPanel.this, ActionEvent.ACTION_PERFORMED, null));
                    }
                }
            });

            settingsPanel.add("1,1,l,c", phrase2Label);
            settingsPanel.add("3,1,l,c", phrase2Field);

            JLabel employeeLabel = new JLabel(Main.getInstance().translate("EMPLOYEE") + ":");
            JLabel employeeCommentLabel = new JLabel(Main.getInstance().translate("ACTION_EMPLOYEE_COMMENT") + ":");
            employeeCommentLabel.setFont(plainFont);

            employeeModel = new EmployeeTableModel();
            employeeTable = new JTable(employeeModel) {
                @Override
                public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
                    Component component = super.prepareRenderer(renderer, rowIndex, vColIndex);
                    Map map = employeeModel.getRow(employeeTable.convertRowIndexToModel(rowIndex));
                    Employee e = (Employee) map.get("employee");
                    // Blocked employees are drawn in the disabled colour; they are visible only
                    // while showBlockedCheck is ticked.
                    if (e.isBlocked()) component.setForeground(UIManager.getColor("Label.disabledForeground")); else
                        component.setForeground(UIManager.getColor("Label.foreground"));
                    return component;
                }
            };

            employeeTable.setOpaque(false);
            employeeSorter = new TableRowSorter<EmployeeTableModel>(employeeModel);
            employeeFilter = new RowFilter<EmployeeTableModel, Integer>() {
                @Override
                public boolean include(Entry<? extends EmployeeTableModel, ? extends Integer> entry) {
                    // The entry identifier is the model row index, so the row is read from the
                    // model rather than from the view.
                    Map row = entry.getModel().getRow(entry.getIdentifier().intValue());
                    Employee e = (Employee) row.get("employee");
                    return !e.isBlocked();
                }
            };
            employeeSorter.setRowFilter(employeeFilter);
            employeeTable.setRowSorter(employeeSorter);

            JPanel employeeOptionsPanel = new JPanel(new WrapLayout(0, 0, 0));
            employeeOptionsPanel.setOpaque(false);

            allEmployeesCheck = new JCheckBox(Main.getInstance().translate("ANY_EMPLOYEE_ANY_ROLE"));
            allEmployeesCheck.setOpaque(false);

            allEmployeesCheck.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 5));
            allEmployeesCheck.setFont(plainFont);
            allEmployeesCheck.setSelected(true);
            allEmployeesCheck.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Only ticking reacts: it clears every author and contractor tick. Unticking
                    // does nothing by itself.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        employeeModel.clearSelection();
                    }
                }
            });
            employeeOptionsPanel.add(allEmployeesCheck);

            showBlockedCheck = new JCheckBox(Main.getInstance().translate("SHOW_BLOCKED"));
            showBlockedCheck.setOpaque(false);
            showBlockedCheck.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 5));
            showBlockedCheck.setFont(plainFont);
            showBlockedCheck.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        // A null row filter shows every row, blocked employees included; unticking
                        // puts employeeFilter back.
                        employeeSorter.setRowFilter(null);
                    } else {
                        employeeSorter.setRowFilter(employeeFilter);
                    }
                }
            });
            employeeOptionsPanel.add(showBlockedCheck);

            settingsPanel.add(employeeLabel, "1,3,l,t");
            settingsPanel.add(employeeCommentLabel, "3,3,l,t");
            settingsPanel.add(new JScrollPane(employeeTable), "3,5,f,f");
            settingsPanel.add(employeeOptionsPanel, "3,7,f,c");

            JLabel dateLabel = new JLabel(Main.getInstance().translate("DATE") + ":");
            JPanel datePanel = new JPanel();
            datePanel.setOpaque(false);
            datePanel.setLayout(new BoxLayout(datePanel, BoxLayout.X_AXIS));
            dateFromPicker = new JXDatePicker();
            JLabel toLabel = new JLabel(Main.getInstance().translate("TO"));
            toLabel.setFont(plainFont);
            toLabel.setOpaque(false);
            dateToPicker = new JXDatePicker();
            datePanel.add(dateFromPicker);
            datePanel.add(Box.createHorizontalStrut(5));
            datePanel.add(toLabel);
            datePanel.add(Box.createHorizontalStrut(5));
            datePanel.add(dateToPicker);

            settingsPanel.add(dateLabel, "1,9,l,c");
            settingsPanel.add(datePanel, "3,9,l,c");

            JLabel typeLabel = new JLabel(Main.getInstance().translate("TYPE") + ":");

            JPanel typePanel = new JPanel();
            typePanel.setOpaque(false);
            typePanel.setLayout(new BoxLayout(typePanel, BoxLayout.X_AXIS));

            typeGroup = new ButtonGroup();

            typeAllRadio = new JRadioButton(Main.getInstance().translate("ALLF"));
            typeAllRadio.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 5));
            typeAllRadio.setFont(plainFont);
            typeAllRadio.setOpaque(false);
            typeAllRadio.setSelected(true);
            // A null action command makes AdvencedAction store a null type, which stands for no
            // restriction by type.
            typeAllRadio.setActionCommand(null);
            typeAllRadio.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        // "All" enables both select buttons; the case and person radios below each
                        // enable only their own select button.
                        selectCaseAction.setEnabled(true);
                        selectPersonAction.setEnabled(true);
                    }
                }
            });
            typeGroup.add(typeAllRadio);

            JRadioButton caseRadio = new JRadioButton(Main.getInstance().translate("RELATED_TO_CASE"));
            caseRadio.setFont(plainFont);
            caseRadio.setOpaque(false);
            caseRadio.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 5));
            caseRadio.setActionCommand("CASE");
            caseRadio.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        selectCaseAction.setEnabled(true);
                        selectPersonAction.setEnabled(false);
                    }
                }
            });
            typeGroup.add(caseRadio);

            JRadioButton personRadio = new JRadioButton(Main.getInstance().translate("RELATED_TO_PERSON"));
            personRadio.setFont(plainFont);
            personRadio.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 5));
            personRadio.setOpaque(false);
            personRadio.setActionCommand("PERSON");
            personRadio.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        selectCaseAction.setEnabled(false);
                        selectPersonAction.setEnabled(true);
                    }
                }
            });
            typeGroup.add(personRadio);

            typePanel.add(typeAllRadio);
            typePanel.add(Box.createHorizontalStrut(5));
            typePanel.add(caseRadio);
            typePanel.add(Box.createHorizontalStrut(5));
            typePanel.add(personRadio);

            settingsPanel.add(typeLabel, "1,11,l,c");
            settingsPanel.add(typePanel, "3,11,l,c");

            JLabel statusLabel = new JLabel(Main.getInstance().translate("STATUS") + ":");

            JPanel statusPanel = new JPanel();
            statusPanel.setOpaque(false);
            statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));

            statusGroup = new ButtonGroup();

            statusAllRadio = new JRadioButton(Main.getInstance().translate("ALLF"));
            statusAllRadio.setFont(plainFont);
            statusAllRadio.setOpaque(false);
            statusAllRadio.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 5));
            statusAllRadio.setSelected(true);
            // Commands null, TRUE and FALSE become the done value of the filter, null meaning no
            // restriction by status.
            statusAllRadio.setActionCommand(null);

            statusGroup.add(statusAllRadio);

            JRadioButton doneRadio = new JRadioButton(Main.getInstance().translate("DONE"));
            doneRadio.setFont(plainFont);
            doneRadio.setOpaque(false);
            doneRadio.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 5));
            doneRadio.setActionCommand("TRUE");

            statusGroup.add(doneRadio);

            JRadioButton undoneRadio = new JRadioButton(Main.getInstance().translate("UNDONE"));
            undoneRadio.setFont(plainFont);
            undoneRadio.setOpaque(false);
            undoneRadio.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 5));
            undoneRadio.setActionCommand("FALSE");

            statusGroup.add(undoneRadio);

            statusPanel.add(statusAllRadio);
            statusPanel.add(Box.createHorizontalStrut(5));
            statusPanel.add(doneRadio);
            statusPanel.add(Box.createHorizontalStrut(5));
            statusPanel.add(undoneRadio);

            settingsPanel.add(statusLabel, "1,13,l,c");
            settingsPanel.add(statusPanel, "3,13,l,c");

            JLabel caseLabel = new JLabel(Main.getInstance().translate("CASE") + ":");
            JPanel casePanel = new JPanel();
            casePanel.setLayout(new BoxLayout(casePanel, BoxLayout.X_AXIS));
            casePanel.setOpaque(false);
            caseField = new JTextField(20);
            // Read-only; it is filled only by the CASE_MAP property change when a case is chosen
            // or removed.
            caseField.setEditable(false);
            casePanel.add(caseField);
            casePanel.add(Box.createHorizontalStrut(5));
            casePanel.add(new JButton(selectCaseAction));
            casePanel.add(Box.createHorizontalStrut(5));
            // Stays disabled until a case is chosen, so there is nothing to remove at first; the
            // person remove button works the same way.
            removeCaseAction.setEnabled(false);
            casePanel.add(new JButton(removeCaseAction));

            settingsPanel.add(caseLabel, "1,15,l,c");
            settingsPanel.add(casePanel, "3,15,l,c");

            JLabel personLabel = new JLabel(Main.getInstance().translate("PERSON") + ":");
            JPanel personPanel = new JPanel();
            personPanel.setLayout(new BoxLayout(personPanel, BoxLayout.X_AXIS));
            personPanel.setOpaque(false);
            personField = new JTextField(20);
            personField.setEditable(false);
            personPanel.add(personField);
            personPanel.add(Box.createHorizontalStrut(5));
            personPanel.add(new JButton(selectPersonAction));
            personPanel.add(Box.createHorizontalStrut(5));
            removePersonAction.setEnabled(false);
            personPanel.add(new JButton(removePersonAction));

            settingsPanel.add(personLabel, "1,17,l,c");
            settingsPanel.add(personPanel, "3,17,l,c");

            advencedPanel.add(new JScrollPane(settingsPanel), "1,3,f,f");

            JPanel filterButtonsPanel = new JPanel();
            filterButtonsPanel.setLayout(new BoxLayout(filterButtonsPanel, BoxLayout.X_AXIS));
            filterButtonsPanel.add(new JButton(advencedAction));
            filterButtonsPanel.add(Box.createHorizontalStrut(5));
            filterButtonsPanel.add(new JButton(resetAction));

            advencedPanel.add(filterButtonsPanel, "1,5,l,c");

            tabbedPane.addTab(Main.getInstance().translate("ADVENCED_SEARCH"),
                    IconBundle.getSmallIcon(IconType.FILTER), advencedPanel);
            tabbedPane.setTabComponentAt(1, new TabComponent(tabbedPane));
            add(tabbedPane, BorderLayout.CENTER);
        }

        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        insertButton = new JButton(insertAction);
        insertButton.setBorder(Main.BUTTON_BORDER);
        buttonPanel.add(insertButton);
        // Every row action starts disabled and is enabled by the selection rules; insert needs no
        // row and stays enabled.
        updateAction.setEnabled(false);
        updateButton = new JButton(updateAction);
        updateButton.setBorder(Main.BUTTON_BORDER);
        buttonPanel.add(updateButton);
        viewAction.setEnabled(false);
        viewButton = new JButton(viewAction);
        viewButton.setBorder(Main.BUTTON_BORDER);
        buttonPanel.add(viewButton);
        deleteAction.setEnabled(false);
        deleteButton = new JButton(deleteAction);
        deleteButton.setBorder(Main.BUTTON_BORDER);
        buttonPanel.add(deleteButton);
        checkAction.setEnabled(false);
        checkButton = new JButton(checkAction);
        checkButton.setBorder(Main.BUTTON_BORDER);
        buttonPanel.add(checkButton);
        uncheckAction.setEnabled(false);
        uncheckButton = new JButton(uncheckAction);
        uncheckButton.setBorder(Main.BUTTON_BORDER);
        buttonPanel.add(uncheckButton);
        trackAction.setEnabled(false);
        trackButton = new JButton(trackAction);
        trackButton.setBorder(Main.BUTTON_BORDER);
        buttonPanel.add(trackButton);
        stopAction.setEnabled(false);
        stopButton = new JButton(stopAction);
        stopButton.setBorder(Main.BUTTON_BORDER);
        buttonPanel.add(stopButton);

        // The Outlook button exists only in BASIC mode.
        if (mode == Mode.BASIC) {
            JButton b = new JButton(outlookAction);
            b.setBorder(Main.BUTTON_BORDER);
            buttonPanel.add(b);
        }

        refreshButton = new JButton(refreshAction);
        refreshButton.setBorder(Main.BUTTON_BORDER);
        buttonPanel.add(refreshButton);

        buttonPanel.add(Box.createHorizontalGlue());

        add(buttonPanel, BorderLayout.PAGE_END);
    }


    /**
     * owner and mode are assigned before initComponenets because the layout branches on mode. The
     * panel registers as its own listener only after building, so property changes fired while
     * building reach no handler here.
     */
    public ActionPanel(Window owner, Mode mode) {
        this.owner = owner;
        this.mode = mode;
        initComponenets();
        addPropertyChangeListener(this);
    }

    public ActionPanel(Window owner) {
        // Defaults to BASIC, the table without the search tabs.
        this(owner, Mode.BASIC);
    }

    public JTable getActionTable() { return table; }

    public ActionTableModel getActionModel() { return actionModel; }

    /**
     * Appends each action as a new row without clearing; a null list adds nothing.
     */
    public void setActions(List<Action> actions) {
        if (actions != null) {
            for(Action a : actions) {
                actionModel.add(a);
            }
        }
    }

    public void clear() {
        // Deferred to the event thread, so it may be called from a background thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                actionModel.clear();
            }
        });
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Example: user id 7 without privileges, row authorId 3, employeeId 7, not done, nothing
        // tracked. Update, view, check and track are enabled; delete stays off since 7 is not the
        // author; uncheck is off because the row is not done; stop is off because no action is
        // being tracked.
        if (evt.getPropertyName().equals(SELECTED_ACTION)) {
            Map a = (Map) evt.getNewValue();
            if (a != null) {
                int actionId = ((Number) a.get("id")).intValue();
                int authorId = ((Number) a.get("authorId")).intValue();
                int employeeId = ((Number) a.get("employeeId")).intValue();
                boolean done = (Boolean) a.get("done");

                final Employee uzer = Main.getInstance().getSession().getEmployee();
                updateAction.setEnabled(uzer.isRoot() || (uzer.getId() == authorId)
                        || (uzer.getId() == employeeId) || uzer.hasPrivilege(Privilege.ACTION_MANAGE));
                viewAction.setEnabled(uzer.isRoot() || (uzer.getId() == authorId)
                        || (uzer.getId() == employeeId) || uzer.hasPrivilege(Privilege.ACTION_SELECT));
                deleteAction.setEnabled(uzer.isRoot() || (uzer.getId() == authorId) || uzer.hasPrivilege(Privilege.ACTION_DELETE));
                checkAction.setEnabled((uzer.isRoot() || (uzer.getId() == employeeId) || (uzer.getId() == authorId)) && !done);
                uncheckAction.setEnabled((uzer.isRoot() || uzer.getId() == employeeId || uzer.getId() == authorId) && done);
                trackAction.setEnabled(uzer.getId() == employeeId && !done && Action.getCurrent() == null);
                stopAction.setEnabled(uzer.getId() == employeeId && Action.getCurrent() != null && Action.getCurrent().getId() == actionId);
            } else {
                updateAction.setEnabled(false);
                viewAction.setEnabled(false);
                deleteAction.setEnabled(false);
                checkAction.setEnabled(false);
                uncheckAction.setEnabled(false);
                trackAction.setEnabled(false);
                stopAction.setEnabled(false);
            }
        } else if (evt.getPropertyName().equals(CASE_MAP)) {
            Map map = (Map) evt.getNewValue();
            // The case map's number is cast to String for display. caseField exists only in
            // ADVENCED mode, so setCaseMap with a non-null map needs that mode.
            if (map != null) {
                removeCaseAction.setEnabled(true);
                caseField.setText((String)map.get("number"));
            } else {
                removeCaseAction.setEnabled(false);
                caseField.setText("");
            }
        } else if (evt.getPropertyName().equals(PERSON)) {
            // Shows the person the same way as the table and the filter: the name if present and
            // non-empty, else last name and first name.
            Person p = (Person) evt.getNewValue();
            if (p != null) {
                removePersonAction.setEnabled(true);
                if (p.getName() != null && !p.getName().isEmpty())
                    personField.setText(p.getName());
                else
                    personField.setText(p.getLastName() + " " + p.getFirstName());
            } else {
                removePersonAction.setEnabled(false);
                personField.setText("");
            }
        }
    }

    /**
     * Runs with a null command, so in ADVENCED mode the quick-find filter is rebuilt and the paginator's current
     * page and limit are used.
     */
    public void find() {
        // The panel is the event source, not a JButton, so the paginator keeps its page.
        findAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }

}
