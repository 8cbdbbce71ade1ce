/*
 * A Swing panel that lists the documents of one case, filters them by text, type and date range,
 * and shows the files of the selected document in a lower table. A search runs in the background
 * and its result replaces the document table. Selecting exactly one row sets the selectedDocument
 * property. The panel listens to its own property changes to enable the edit, view and delete
 * actions and to refill the file table. Work that touches the case or the file system runs in
 * SwingWorkers that lock the main frame on start, then unlock it and report any failure when done,
 * while table models are changed on the event thread through invokeLater.
 */
package eu.valvalin.r2.core.view.caze;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Case;
import eu.valvalin.r2.core.model.Document;
import eu.valvalin.r2.core.model.FileM;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.DocumentDialog;
import eu.valvalin.r2.core.view.DocumentTableModel;
import eu.valvalin.r2.core.view.FileTableModel;
import eu.valvalin.r2.core.view.MnemonicAction;
import eu.valvalin.r2.core.view.renderer.DateTableRenderer;
import eu.valvalin.r2.core.view.renderer.SizeTableRenderer;
import eu.valvalin.r2.core.watcher.FileWatcher;
import eu.valvalin.r2.core.watcher.WatcherWorker;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.SortOrder;

/**
 * Registers itself as a PropertyChangeListener in the constructor so that changes to its own
 * selectedDocument property drive the action states and the file table.
 */
public class DocumentPanel extends JPanel implements PropertyChangeListener {

    /**
     * Property name fired by setEditable.
     */
    private static final String EDITABLE = "editable";
    /**
     * Property name fired by setSelectedDocument and matched in propertyChange; the two must stay
     * equal for the file table to follow the selection.
     */
    private static final String SELECTED_DOCUMENT = "selectedDocument";

    /**
     * Parent window passed to every DocumentDialog; the file-watch listener also uses it to show
     * save errors.
     */
    private Window owner = null;
    /**
     * Case that is searched by FindAction and from which DeleteAction removes documents; it is
     * also handed to each DocumentDialog.
     */
    private Case caze = null;
    private JTextField whatField = new JTextField();
    /**
     * Created in initComponents with the items null, "IN" and "OUT". The selected item is passed
     * as is to selectDocuments, so the null entry, shown with the all caption, is what reaches the
     * case when no type is chosen.
     */
    private JComboBox typeCombo = null;
    private JXDatePicker fromPicker = new JXDatePicker();
    private JXDatePicker toPicker = new JXDatePicker();
    /**
     * Built in initComponents; it holds the rows shown in documentTable, whose view indices must
     * be converted before they are used against this model.
     */
    private DocumentTableModel documentModel = null;
    private JXTable documentTable = null;
    private JLabel documentFoundLabel = new JLabel();
    /**
     * Built in initComponents and refilled from the selected document's files whenever the
     * selection changes or the selected document is updated.
     */
    private FileTableModel fileModel = null;
    private JXTable fileTable = null;
    private JLabel fileFoundLabel = new JLabel();
    /**
     * Starts true; setEditable flips it and hides or shows the insert, update and delete buttons
     * to match.
     */
    private boolean editable = true;

    /**
     * Captions are translated once when the panel is built and reused by the type renderer and the
     * legend.
     */
    private String allCaption = Main.getInstance().translate("ALLF");
    private String typeInCaption = Main.getInstance().translate("DOCUMENT_TYPE_IN");
    private String typeOutCaption = Main.getInstance().translate("DOCUMENT_TYPE_OUT");

    /**
     * The one document selected in the table, or null when no row or more than one row is
     * selected; it is only changed through setSelectedDocument so that the property event fires.
     */
    private Document selectedDocument = null;
    /**
     * Buttons are kept as fields only so setEditable can hide them; the view button is never
     * hidden.
     */
    private JButton insertButton = null;
    private JButton updateButton = null;
    private JButton viewButton = null;
    private JButton deleteButton = null;
    private WatcherWorker watcher = null;

    /**
     * Opens a DocumentDialog with no document and the last flag true. When the dialog fires a
     * "document" property change, the new value is appended to the document table.
     */
    private class InsertAction extends MnemonicAction {

        public InsertAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            DocumentDialog dd = new DocumentDialog(owner, caze, null, true);
            dd.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("document")) {
                        final Document doc = (Document) evt.getNewValue();

                        // Adding through invokeLater keeps the model change on the event thread,
                        // whichever thread the dialog fires from; the resulting INSERT event also
                        // refreshes the found label.
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                documentModel.addDocument(doc);

                            }
                        });
                    }
                }
            });
            dd.setVisible(true);
        }
    }

    /**
     * Opens the dialog on the current selection with the last flag true. It is only enabled while
     * exactly one document is selected, as set in propertyChange.
     */
    private class UpdateAction extends MnemonicAction {

        public UpdateAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            DocumentDialog dd = new DocumentDialog(owner, caze, getSelectedDocument(), true);
            dd.setVisible(true);
        }
    }

    /**
     * Opens the same dialog on the current selection with the last flag false, unlike insert and
     * update, which pass true. Enter and double-click in the document table also lead here.
     */
    private class ViewAction extends MnemonicAction {

        public ViewAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            DocumentDialog dd = new DocumentDialog(owner, caze, getSelectedDocument(), false);
            dd.setVisible(true);
        }
    }

    /**
     * Asks for confirmation, then removes the selected document from the case in the background
     * and, once that call returns, from the table model.
     */
    private class DeleteAction extends MnemonicAction {

        public DeleteAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String yes = Main.getInstance().translate("YES");
            String no = Main.getInstance().translate("NO");

            // showOptionDialog returns the index of the pressed option. "yes" is index 0, which
            // equals JOptionPane.YES_OPTION; any other result, including a closed dialog, returns early.
            if (JOptionPane.showOptionDialog(DocumentPanel.this,
                    Main.getInstance().translate("DOCUMENT_DELETE_QUESTION"),
                    Main.getInstance().translate("QUESTION_TITLE"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    new Object[]{yes, no},
                    no) != JOptionPane.YES_OPTION) {
                return;
            }

            // The selected view row is converted to a model row because the table is
            // sorted, so the two indices can differ. The selection is read on the event thread
            // when the delete was confirmed, before the worker runs.
            final Document doc = documentModel.getDocument(documentTable.convertRowIndexToModel(documentTable.getSelectedRow()));

            // The case is changed first. If removeDocument throws, the invokeLater line is never
            // reached, so the row stays in the table and the error surfaces through get() in the
            // listener below.
            final SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

                @Override
                protected Void doInBackground() throws Exception {

                    caze.removeDocument(doc);
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            documentModel.removeDocument(doc);
                        }
                    });

                    return null;
                }
            };

            // Locks the main frame while the worker runs and unlocks it on DONE. The unlock
            // happens before get(), so a failure still leaves the frame usable.
            worker.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            //Locking main
                            Main.getInstance().getMainFrame().setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            //Unlocking main
                            Main.getInstance().getMainFrame().setLocked(false);

                            try {
                                // At DONE, get() does not block; it either returns the null result
                                // or rethrows the background exception wrapped in
                                // ExecutionException, which is then shown to the user.
                                worker.get();
                            } catch (InterruptedException ex) {
                                //DO NOTHING
                            } catch (ExecutionException ex) {
                                Main.getInstance().showException(DocumentPanel.this, ex);
                            } finally {
                                // The listener removes itself in finally so it runs once per
                                // worker, whether get() succeeded or failed.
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
     * Searches the case with the filter fields and replaces the document table with the result.
     * The Find button and Enter in the search field both trigger it.
     */
    private class FindAction extends MnemonicAction {

        public FindAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SwingWorker<List<Document>, Void> worker = new SwingWorker<List<Document>, Void>() {

                @Override
                protected List<Document> doInBackground() throws Exception {
                    // Passes the trimmed search text, the combo's selected item (null for all
                    // types) and the two picker dates, either of which may be null when no date is
                    // set.
                    final List<Document> result = caze.selectDocuments(whatField.getText().trim(),
                            (String) typeCombo.getSelectedItem(),
                            fromPicker.getDate(),
                            toPicker.getDate());

                    // The refill runs on the event thread: the table is cleared first, so a null
                    // or empty result leaves it empty instead of keeping the previous hits.
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            documentModel.clear();

                            if (result != null && result.size() > 0) {
                                for (Document doc : result) {
                                    documentModel.addDocument(doc);
                                }
                            }
                        }
                    });

                    return result;
                }
            };

            worker.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // The worker is taken from the event source because the local variable is not
                    // final and cannot be captured by this anonymous class.
                    SwingWorker worker = (SwingWorker) evt.getSource();

                    if (evt.getPropertyName().equals("state")) {
                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            //Locking main
                            Main.getInstance().getMainFrame().setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            //Unlocking main
                            Main.getInstance().getMainFrame().setLocked(false);

                            try {
                                // The result is not used here, because the table was already
                                // filled inside doInBackground; get() only brings a search failure
                                // out as an ExecutionException.
                                List<Document> list = (List<Document>) worker.get();
                            } catch (InterruptedException ex) {
                            } catch (ExecutionException ex) {
                                Main.getInstance().showException(DocumentPanel.this, ex);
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

    /**
     * Writes the selected file to a temporary file with saveTmp and opens it with the desktop's
     * default application, all off the event thread, with the main frame locked meanwhile.
     */
    private class FileViewAction extends MnemonicAction {

        public FileViewAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SwingWorker<File, Void> worker = new SwingWorker<File, Void>() {

                @Override
                protected File doInBackground() throws Exception {
                    // The sorted view row is converted to a model row before the file is looked
                    // up; the action is only enabled when exactly one file row is selected.
                    FileM selected = fileModel.getFile(fileTable.convertRowIndexToModel(fileTable.getSelectedRow()));

                    File f = selected.saveTmp();
                    Desktop.getDesktop().open(f);

                    return f;
                }
            };

            worker.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        SwingWorker worker = (SwingWorker) evt.getSource();

                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            //Locking main
                            Main.getInstance().getMainFrame().setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            //Unlocking main
                            Main.getInstance().getMainFrame().setLocked(false);

                            try {
                                // The opened file is not used; get() is only called so that
                                // failures from saveTmp or Desktop.open are shown.
                                File file = (File) worker.get();
                            } catch (InterruptedException ex) {
                            } catch (ExecutionException ex) {
                                Main.getInstance().showException(DocumentPanel.this, ex);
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

    /**
     * Writes the selected file to a temporary copy, opens it for editing and registers the copy
     * with the application's FileWatcher so that later saves are written back to the FileM.
     */
    private class FileEditAction extends MnemonicAction {

        public FileEditAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SwingWorker<FileM, Void> worker = new SwingWorker<FileM, Void>() {

                @Override
                protected FileM doInBackground() throws Exception {
                    final FileM selected = fileModel.getFile(fileTable.convertRowIndexToModel(fileTable.getSelectedRow()));

                    File f = selected.saveTmp();

                    // Desktop.edit throws when the platform or the file type has no edit action.
                    // Any such exception falls back to a plain open, and only a failure of open
                    // reaches the worker's error handling.
                    try {
                        Desktop.getDesktop().edit(f);
                    } catch (Exception uoex) {
                        Desktop.getDesktop().open(f);
                    }

                    // The FileM is passed as the watch parameter and read back from the record in
                    // the callback, so the listener does not depend on the current table selection
                    // when the file is saved later.
                    Main.getInstance().getFileWatcher().addFile(f,
                            new ActionListener() {

                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    // The event source is the watcher's record for the temporary
                                    // file; its command says whether the file was saved or should
                                    // stop being watched.
                                    FileWatcher.Record r = (FileWatcher.Record) e.getSource();

                                    if (e.getActionCommand().equals("ACTION_SAVE")) {
                                        FileM fm = (FileM) r.getParam();

                                        try {
                                            // A save pushes the edited file's content into the
                                            // FileM. This runs whenever the watcher reports it,
                                            // after the worker has finished, so errors are shown
                                            // against the owner window here instead of through the
                                            // worker.
                                            fm.update(r.getFile());
                                        } catch (ModelException ex) {
                                            Main.getInstance().showException(owner, ex);
                                        }
                                    } else if (e.getActionCommand().equals("ACTION_REMOVE")) {
                                        // On a remove command, the watch for this temporary file
                                        // is dropped so no further saves are reported.
                                        Main.getInstance().getFileWatcher().removeFile(r.getFile());
                                    }
                                }
                            }, selected);

                    return selected;
                }
            };

            worker.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("state")) {
                        SwingWorker worker = (SwingWorker) evt.getSource();

                        if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                            //Locking main
                            Main.getInstance().getMainFrame().setLocked(true);
                        } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                            //Unlocking main
                            Main.getInstance().getMainFrame().setLocked(false);

                            try {
                                FileM m = (FileM) worker.get();
                            } catch (InterruptedException ex) {
                            } catch (ExecutionException ex) {
                                Main.getInstance().showException(DocumentPanel.this, ex);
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

    /**
     * Asks for a target path with a native save dialog, prefilled with the file's name, then
     * writes the file there in the background.
     */
    private class FileSaveAction extends MnemonicAction {

        public FileSaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The selection is read on the event thread before the dialog opens, so the file saved
            // is the one selected when the action started.
            final FileM selected = fileModel.getFile(fileTable.convertRowIndexToModel(fileTable.getSelectedRow()));
            FileDialog fd = new FileDialog(Main.getInstance().getMainFrame(), Main.getInstance().translate("FILE_SAVE_TITLE"), FileDialog.SAVE);
            fd.setFile(selected.getName());
            fd.setMultipleMode(false);
            fd.setVisible(true);

            // getFiles returns an empty array when the dialog is cancelled; null then marks no
            // choice and nothing else happens.
            final File selectedFile = fd.getFiles().length > 0 ? fd.getFiles()[0] : null;
            if (selectedFile !=null) {
                SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

                    @Override
                    protected Void doInBackground() throws Exception {
                        // Writes the stored content to the chosen path; any failure is shown
                        // through get() when the worker is done.
                        selected.save(selectedFile);

                        return null;
                    }

                };

                worker.addPropertyChangeListener(new PropertyChangeListener() {

                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (evt.getPropertyName().equals("state")) {
                            if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                                //Locking main
                                Main.getInstance().getMainFrame().setLocked(true);
                            } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                                //Unlocking main
                                Main.getInstance().getMainFrame().setLocked(false);

                                try {
                                    worker.get();
                                } catch (InterruptedException ex) {
                                    //DO NOTHING
                                } catch (ExecutionException ex) {
                                    Main.getInstance().showException(DocumentPanel.this, ex);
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
    }

    /**
     * Field initializers run before the constructor body, so every action exists by the time
     * initComponents builds buttons and key bindings from them.
     */
    private InsertAction insertAction = new InsertAction(Main.getInstance().translate("ADD"),
            IconBundle.getSmallIcon(IconType.ADD),
            Main.getInstance().translate("DOCUMENT_ADD_DESC"), null);
    private UpdateAction updateAction = new UpdateAction(Main.getInstance().translate("EDIT"),
            IconBundle.getSmallIcon(IconType.EDIT),
            Main.getInstance().translate("DOCUMENT_EDIT_DESC"), null);
    private ViewAction viewAction = new ViewAction(Main.getInstance().translate("VIEW"),
            IconBundle.getSmallIcon(IconType.VIEW),
            Main.getInstance().translate("DOCUMENT_VIEW_DESC"), null);
    private DeleteAction deleteAction = new DeleteAction(Main.getInstance().translate("DELETE"),
            IconBundle.getSmallIcon(IconType.DEL),
            Main.getInstance().translate("DOCUMENT_DELETE_DESC"), null);
    /**
     * The find and file actions have empty text, so their buttons show only the icon.
     */
    private FindAction findAction = new FindAction("",
            IconBundle.getSmallIcon(IconType.FIND),
            Main.getInstance().translate("FIND_DESC"), null);
    private FileViewAction fileViewAction = new FileViewAction("",
            IconBundle.getSmallIcon(IconType.VIEW),
            Main.getInstance().translate("FILE_VIEW_DESC"), null);
    private FileEditAction fileEditAction = new FileEditAction("",
            IconBundle.getSmallIcon(IconType.EDIT),
            Main.getInstance().translate("FILE_EDIT_DESC"), null);
    private FileSaveAction fileSaveAction = new FileSaveAction("",
            IconBundle.getSmallIcon(IconType.SAVE),
            Main.getInstance().translate("FILE_SAVE_DESC"), null);

    /**
     * Builds the whole panel and creates the two table models. The outer TableLayout has one
     * filling column and rows for the filter bar, a gap, the split pane, a gap and the button bar,
     * which the add calls address as "0,0", "0,2" and "0,4".
     */
    public void initComponents() {
        //Setting layout
        double tableGap = 5, buttonGap = 10;
        // The first array lists column sizes and the second row sizes; FILL takes whatever space
        // is left after the PREFERRED and fixed-gap entries.
        double size[][] = {{TableLayout.FILL},
        {TableLayout.PREFERRED, tableGap, TableLayout.FILL, tableGap, TableLayout.PREFERRED}};
        setLayout(new TableLayout(size));

        //FILTER
        double tableSize[][] = {
            {tableGap, TableLayout.PREFERRED, tableGap, TableLayout.FILL, buttonGap, TableLayout.PREFERRED, tableGap, TableLayout.PREFERRED,
                buttonGap, TableLayout.PREFERRED, tableGap, TableLayout.PREFERRED,
                buttonGap, TableLayout.PREFERRED, tableGap, TableLayout.PREFERRED,
                buttonGap, TableLayout.PREFERRED, tableGap},
            //ROWS
            {tableGap, TableLayout.PREFERRED, tableGap}};
        JPanel filterPanel = new JPanel(new TableLayout(tableSize));
        filterPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));

        //WHAT
        JLabel whatLabel = new JLabel(Main.getInstance().translate("FIND") + ":");
        // Enter in the search field runs the find action directly, as the Find button does.
        whatField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    findAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                }
            }
        });

        filterPanel.add(whatLabel, "1,1,r,c");
        filterPanel.add(whatField, "3,1,f,c");

        //TYPE
        JLabel typeLabel = new JLabel(Main.getInstance().translate("TYPE") + ":");
        typeCombo = new JComboBox();
        // The null item comes first, so a fresh combo has no type filter selected.
        typeCombo.addItem(null);
        typeCombo.addItem("IN");
        typeCombo.addItem("OUT");

        // The renderer maps null to the all caption with no icon and "IN" to the incoming caption
        // and icon; any other value falls through to the outgoing caption and icon.
        typeCombo.setRenderer(new BasicComboBoxRenderer() {

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                if (value == null) {
                    label.setIcon(null);
                    label.setText(allCaption);
                } else if (value.toString().equals("IN")) {
                    label.setIcon(IconBundle.getSmallIcon(IconType.IN));
                    label.setText(typeInCaption);
                } else {
                    label.setIcon(IconBundle.getSmallIcon(IconType.OUT));
                    label.setText(typeOutCaption);
                }

                return label;
            }
        });

        filterPanel.add(typeLabel, "5,1,r,c");
        filterPanel.add(typeCombo, "7,1,f,c");

        JLabel fromLabel = new JLabel(Main.getInstance().translate("FROM") + ":");
        filterPanel.add(fromLabel, "9,1,r,c");
        filterPanel.add(fromPicker, "11,1,f,c");

        JLabel toLabel = new JLabel(Main.getInstance().translate("TO") + ":");
        filterPanel.add(toLabel, "13,1,r,c");
        filterPanel.add(toPicker, "15,1,f,c");

        JButton findButton = new JButton(findAction);
        filterPanel.add(findButton, "17,1,r,c");

        add(filterPanel, "0,0,f,c");

        // A resize weight of 1.0 gives all extra height to the top (document) side, while the file
        // panel keeps its size and cannot shrink below its 150-pixel minimum height.
        JSplitPane mainPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        mainPanel.setBorder(null);
        mainPanel.setResizeWeight(1.0);
        mainPanel.setOneTouchExpandable(true);

        //TABLE PANEL
        double tableInnerSize[][] = {{tableGap, TableLayout.FILL, tableGap}, {tableGap, TableLayout.FILL, tableGap, TableLayout.PREFERRED, tableGap}};
        JPanel tablePanel = new JPanel(new TableLayout(tableInnerSize));
        tablePanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));

        documentModel = new DocumentTableModel(Main.getInstance().translate("DOCUMENT_TITLE"),
                Main.getInstance().translate("DOCUMENT_NUMBER"),
                Main.getInstance().translate("DOCUMENT_DATE"));

        // Keeps the found label in step with the document model and refreshes the file table when
        // the selected document changes.
        documentModel.addTableModelListener(new TableModelListener() {

            @Override
            public void tableChanged(TableModelEvent e) {
                // After an insert or delete, the label ends as "FOUND: n" in the normal label
                // colour when n rows remain. With no rows it shows "FOUND: 0" in red; for example,
                // deleting the only row turns the label red with 0.
                if (e.getType() == TableModelEvent.INSERT
                        || e.getType() == TableModelEvent.DELETE) {
                    final int size = documentModel.size();
                    documentFoundLabel.setText(size > 0 ? String.format("%1$s: %2$d", Main.getInstance().translate("FOUND"), size) : "");

                    if (documentModel.getRowCount() > 0) {
                        documentFoundLabel.setText(String.format("%1$s: %2$d", Main.getInstance().translate("FOUND"), documentModel.getRowCount()));
                        documentFoundLabel.setForeground(UIManager.getColor("label.foreground"));
                    } else {
                        documentFoundLabel.setText(String.format("%1$s: %2$d", Main.getInstance().translate("FOUND"), 0));
                        documentFoundLabel.setForeground(Main.RED_COLOR);
                    }
                } else if (e.getType() == TableModelEvent.UPDATE) {
                    // The first row of an UPDATE event is a model index, so it is used directly
                    // against the model without conversion.
                    final Document updated = documentModel.getDocument(e.getFirstRow());

                    // Only an update to the document currently selected refills the file table, on
                    // the event thread, so files changed in the edit dialog show up without
                    // reselecting.
                    if (updated.equals(getSelectedDocument())) {
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                fileModel.clear();

                                if (updated.getFiles() != null && updated.getFiles().size() > 0) {
                                    for (FileM f : updated.getFiles()) {
                                        fileModel.addFile(f);
                                    }
                                }
                            }
                        });

                    }
                }
            }
        });

        // prepareRenderer is overridden to put the IN or OUT icon in front of the first model
        // column. The view column and row are converted because the column control can reorder or
        // hide columns and sorting reorders rows. Any type other than "IN" gets the OUT icon.
        documentTable = new JXTable(documentModel) {

            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                JLabel label = (JLabel) super.prepareRenderer(renderer, row, column);

                if (documentTable.convertColumnIndexToModel(column) == 0) {
                    Document document = documentModel.getDocument(documentTable.convertRowIndexToModel(row));

                    if (document.getType().equals("IN")) {
                        label.setIcon(IconBundle.getSmallIcon(IconType.IN));
                    } else {
                        label.setIcon(IconBundle.getSmallIcon(IconType.OUT));
                    }
                }

                return label;
            }
        };

        // Column 2 is the date column, the third header passed to the model, and is rendered with
        // the application's date format.
        documentTable.getColumn(2).setCellRenderer(new DateTableRenderer(Main.getInstance().getDateFormat()));

        // Ignores intermediate events while the selection is still changing. With single
        // selection, the count is 0 or 1: one row selects that document, anything else clears the
        // selection to null.
        documentTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    switch (documentTable.getSelectedRowCount()) {
                        case 1: {
                            Document selected = documentModel.getDocument(documentTable.convertRowIndexToModel(documentTable.getSelectedRow()));

                            setSelectedDocument(selected);
                            break;
                        }
                        default:
                            setSelectedDocument(null);
                    }
                }
            }
        });
        // Replaces the table's Enter binding, which by default moves to the next row, so that
        // Enter opens the view dialog, but only while viewAction is enabled.
        documentTable.getActionMap().put("selectNextRowCell",
                new AbstractAction() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (viewAction.isEnabled()) {
                            viewAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                        }
                    }
                });
        // A double-click opens the view dialog when exactly one document is selected.
        documentTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && !e.isConsumed()) {
                    if (documentTable.getSelectedRowCount() == 1) {
                        viewAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                    }
                }
            }
        });

        documentTable.setEditable(false);
        documentTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        documentTable.setColumnControlVisible(true);
        documentTable.setHighlighters(new Highlighter[]{HighlighterFactory.createSimpleStriping()});
        // The documents start sorted descending by the first column.
        documentTable.setSortOrder(0, SortOrder.DESCENDING);

        tablePanel.add(new JScrollPane(documentTable), "1,1,f,f");

        // Legend of the IN and OUT icons on the left, with glue pushing the found count to the
        // right edge.
        JPanel legendPanel = new JPanel();
        legendPanel.setLayout(new BoxLayout(legendPanel, BoxLayout.X_AXIS));
        JLabel inLabel = new JLabel(typeInCaption, IconBundle.getSmallIcon(IconType.IN), JLabel.LEFT);
        legendPanel.add(inLabel);
        legendPanel.add(Box.createHorizontalStrut(5));
        JLabel outLabel = new JLabel(typeOutCaption, IconBundle.getSmallIcon(IconType.OUT), JLabel.LEFT);
        legendPanel.add(outLabel);
        legendPanel.add(Box.createHorizontalGlue());

        legendPanel.add(documentFoundLabel);

        tablePanel.add(legendPanel, "1,3,f,c");

        mainPanel.setLeftComponent(tablePanel);

        //FILE PANEL
        double filePanelSize[][] = {{tableGap, TableLayout.FILL, tableGap}, {tableGap, TableLayout.FILL, tableGap, TableLayout.PREFERRED, tableGap}};
        JPanel filePanel = new JPanel(new TableLayout(filePanelSize));
        filePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")), Main.getInstance().translate("FILES")));
        filePanel.setMinimumSize(new Dimension(0, 150));

        fileModel = new FileTableModel(Main.getInstance().translate("FILE_NAME"),
                Main.getInstance().translate("FILE_EXT"),
                Main.getInstance().translate("FILE_SIZE"));

        // Unlike the document label, the file count label becomes empty instead of showing 0 when
        // the selected document has no files.
        fileModel.addTableModelListener(new TableModelListener() {

            @Override
            public void tableChanged(TableModelEvent e) {
                if (e.getType() == TableModelEvent.INSERT
                        || e.getType() == TableModelEvent.DELETE) {
                    int size = fileModel.size();
                    fileFoundLabel.setText(size > 0 ? String.format("%1$s: %2$d", Main.getInstance().translate("FOUND"), size) : "");
                }
            }
        });

        fileTable = new JXTable(fileModel);
        // The view, edit and save file actions are enabled only when exactly one file row is
        // selected, which their actionPerformed methods rely on when they convert the selected
        // row.
        fileTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    switch (fileTable.getSelectedRowCount()) {
                        case 1: {
                            fileViewAction.setEnabled(true);
                            fileEditAction.setEnabled(true);
                            fileSaveAction.setEnabled(true);
                            break;
                        }
                        default: {
                            fileViewAction.setEnabled(false);
                            fileEditAction.setEnabled(false);
                            fileSaveAction.setEnabled(false);
                        }
                    }
                }
            }
        });
        // Enter in the file table opens the selected file instead of moving to the next row.
        fileTable.getActionMap().put("selectNextRowCell",
                new AbstractAction() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (fileViewAction.isEnabled()) {
                            fileViewAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                        }
                    }
                });
        fileTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && !e.isConsumed()) {
                    if (fileTable.getSelectedRowCount() == 1) {
                        fileViewAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                    }
                }
            }
        });
        // Column 2 holds the file size and uses the size renderer.
        fileTable.getColumn(2).setCellRenderer(new SizeTableRenderer());

        fileTable.setEditable(false);
        fileTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fileTable.setColumnControlVisible(true);
        fileTable.setHighlighters(new Highlighter[]{HighlighterFactory.createSimpleStriping()});
        fileTable.setSortOrder(0, SortOrder.DESCENDING);

        filePanel.add(new JScrollPane(fileTable), "1,1,f,f");

        JPanel fileButtonPanel = new JPanel();
        fileButtonPanel.setLayout(new BoxLayout(fileButtonPanel, BoxLayout.X_AXIS));

        // All three file actions start disabled until the selection listener enables them.
        fileViewAction.setEnabled(false);
        fileButtonPanel.add(new JButton(fileViewAction));
        fileButtonPanel.add(Box.createHorizontalStrut(5));
        fileEditAction.setEnabled(false);
        fileButtonPanel.add(new JButton(fileEditAction));
        fileButtonPanel.add(Box.createHorizontalStrut(5));
        fileSaveAction.setEnabled(false);
        fileButtonPanel.add(new JButton(fileSaveAction));
        fileButtonPanel.add(Box.createHorizontalGlue());

        fileButtonPanel.add(fileFoundLabel);

        filePanel.add(fileButtonPanel, "1,3,f,c");

        mainPanel.setRightComponent(filePanel);

        add(mainPanel, "0,2,f,f");

        //BUTTONS
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        // Insert is always enabled; update, view and delete start disabled and are enabled by
        // propertyChange once a document is selected.
        insertButton = new JButton(insertAction);
        insertButton.setBorder(Main.BUTTON_BORDER);
        buttonPanel.add(insertButton);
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
        buttonPanel.add(Box.createHorizontalGlue());

        add(buttonPanel, "0,4,f,f");
    }

    /**
     * The setter fires the property change. Selecting a document equal to the current non-null one
     * fires no event, so the file table is not rebuilt in that case.
     */
    public void setSelectedDocument(Document selectedDocument) {
        Document old = this.selectedDocument;
        this.selectedDocument = selectedDocument;

        firePropertyChange(SELECTED_DOCUMENT, old, this.selectedDocument);
    }

    public Document getSelectedDocument() {
        return selectedDocument;
    }

    /**
     * Fires the editable change and hides the insert, update and delete buttons when false. It
     * must only be called after initComponents, since the buttons are null before it. Their
     * actions keep their enabled state, and view stays reachable.
     */
    public void setEditable(boolean editable) {
        boolean old = this.editable;
        this.editable = editable;

        firePropertyChange(EDITABLE, old, editable);

        insertButton.setVisible(editable);
        updateButton.setVisible(editable);
        deleteButton.setVisible(editable);
    }

    public boolean isEditable() {
        return this.editable;
    }

    /**
     * initComponents runs before the panel registers itself as a listener, so the models and
     * actions that propertyChange uses exist before any selection event can reach it.
     */
    public DocumentPanel(Window owner, Case caze) {
        this.owner = owner;
        this.caze = caze;

        initComponents();

        addPropertyChangeListener(this);
    }

    /**
     * Reacts only to this panel's own selectedDocument changes. It clears the file table at once
     * and sets the three document actions, then defers the refill of the file table.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == this && evt.getPropertyName().equals(SELECTED_DOCUMENT)) {
            final Document doc = (Document) evt.getNewValue();

            fileModel.clear();

            if (doc != null) {
                updateAction.setEnabled(true);
                viewAction.setEnabled(true);
                deleteAction.setEnabled(true);

                if (doc.getFiles() != null && doc.getFiles().size() > 0) {
                    // The refill is deferred and checks that doc is still the selected document,
                    // so a stale list is never shown. For example, if document A is selected and
                    // then B before the runnable runs, A's runnable sees B selected and does
                    // nothing.
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            if (doc == getSelectedDocument()) {
                                // Clearing again inside the runnable stops rows added by another
                                // deferred refill, such as the one from an UPDATE event, from
                                // being duplicated.
                                fileModel.clear();
                                for (FileM f : doc.getFiles()) {
                                    fileModel.addFile(f);
                                }
                            }
                        }
                    });
                }
            } else {
                // With no selection, update, view and delete are disabled; the file table was
                // already cleared above.
                updateAction.setEnabled(false);
                viewAction.setEnabled(false);
                deleteAction.setEnabled(false);
            }
        }
    }
}
