/*
 * Shows a searchable, sortable and paged list of persons inside an internal frame, with actions to
 * add, edit, delete, report on and export the selected person. Every search runs through
 * FindAction, which reads the text field, the "by" combo (mapped to a field name by fieldTable),
 * the side combo, the four type checkboxes, the table's current sort column and direction, and the
 * paginator's page and limit. It passes them all to Person.select in a SwingWorker. When the
 * worker is done, its Resultset refills the paginator counters and the table model. Searches start
 * when the frame opens, on the Find button, on Enter in the text field, on a sort change and on a
 * paginator page or limit change. Each worker locks the owner MainFrame while it runs and unlocks
 * it when it reaches DONE.
 */
package eu.valvalin.r2.core.view.frame;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Person;
import eu.valvalin.r2.core.model.Privilege;
import eu.valvalin.r2.core.model.Resultset;
import eu.valvalin.r2.core.model.Setting;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.operation.OperationEvent;
import eu.valvalin.r2.core.operation.OperationListener;
import eu.valvalin.r2.core.operation.OperationState;
import eu.valvalin.r2.core.operation.OperationType;
import eu.valvalin.r2.core.view.ContactPersonDialog;
import eu.valvalin.r2.core.view.MainFrame;
import eu.valvalin.r2.core.view.MnemonicAction;
import eu.valvalin.r2.core.view.ModelTableModel;
import eu.valvalin.r2.core.view.Paginator;
import eu.valvalin.r2.core.view.PersonDialog;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultRowSorter;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.view.JasperViewer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.SortOrder;

/**
 * Internalframe for persons
 */
public class PersonFrame extends JInternalFrame {

  /**
   * Row foreground for persons whose isCustomer() is true, used both by the table renderer and by
   * the legend swatch.
   */
  public static final Color CUSTOMER_COLOR = new Color(0x336633);
  /**
   * Row foreground for every person that is not a customer, so any row that is not a customer is
   * drawn in this color.
   */
  public static final Color OPPONENT_COLOR = new Color(0x990000);
  /**
   * Outline color for the legend swatches, read from the look and feel when the class loads.
   */
  public static final Color FRAME_COLOR = UIManager.getColor("TaskPane.borderColor");

  public static final String DELETE_WORKER = "personDeleteWorker";

  private final static Log log = LogFactory.getLog(PersonFrame.class);

  private MainFrame owner = null;
  private JTextField whatField = null;
  private JComboBox byCombo = null;
  private JComboBox orderCombo = null;
  private JComboBox sideCombo = null;
  /**
   * These four flags go to Person.select and to the Outlook filter in the same order: personal,
   * company, other, contact.
   */
  private JCheckBox personCheck = new JCheckBox(Main.getInstance().translate("PERSON_TYPE_PERSONAL"));
  private JCheckBox companyCheck = new JCheckBox(Main.getInstance().translate("PERSON_TYPE_COMPANY"));
  private JCheckBox otherCheck = new JCheckBox(Main.getInstance().translate("PERSON_TYPE_OTHER"));
  private JCheckBox contactCheck = new JCheckBox(Main.getInstance().translate("PERSON_CONTACT"));
  /**
   * Created in initComponents with column identifiers that double as sort field names for the
   * query; row indices passed to it must be model indices, not view indices.
   */
  private ModelTableModel<Person> tableModel = null;
  private JXTable table = null;
  private JScrollPane tableScroll = null;
  private JPanel tablePanel = null;
  private JPanel buttonPanel = null;
  /**
   * Maps each translated "by" label shown in the combo to the field name sent to the query, for
   * example the translated address label to "address".
   */
  private Map<String, String> fieldTable = null;

  private String nameColumn = Main.getInstance().translate("LAST_NAME") + "/" + Main.getInstance().translate("PERSON_NAME");
  private String addressColumn = Main.getInstance().translate("PERSON_ADDRESS");
  private String phoneColumn = Main.getInstance().translate("PHONE");
  private String mobileColumn = Main.getInstance().translate("MOBILE");
  private String emailColumn = Main.getInstance().translate("EMAIL");
  private String peselColumn = Main.getInstance().translate("PERSON_PESEL");
  private String nipColumn = Main.getInstance().translate("PERSON_NIP");

  /**
   * Stays null until late in initComponents, which is why the sort listener checks it before
   * searching.
   */
  private Paginator paginator = null;

  /**
   * Add action
   */
  private class AddAction extends MnemonicAction {

    public AddAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
      super(text, icon, desc, keyStroke);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The dialog gets the owner MainFrame, and the listener reacts only to a finished INSERT
      // operation.
      PersonDialog personDialog = new PersonDialog(owner);
      personDialog.addOperationListener(new OperationListener() {
        @Override
        public void operationExecuted(OperationEvent evt) {
          if (evt.getType().equals(OperationType.INSERT) && evt.getState().equals(OperationState.DONE)) {
            Person result = (Person) evt.getResult();
          }
        }
      });
      personDialog.setVisible(true);
    }

  }

  /**
   * Edit action
   */
  private class EditAction extends MnemonicAction {

    public EditAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
      super(text, icon, desc, keyStroke);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      PersonDialog personDialog = new PersonDialog(owner);
      // Converts the selected view row to a model row, because the table may be sorted. The action
      // is enabled only when exactly one row is selected, so getSelectedRow is not -1 here.
      personDialog.setPerson(tableModel.getModel(table.convertRowIndexToModel(table.getSelectedRow())));
      personDialog.setVisible(true);
    }

  }

  /**
   * Outlook action
   */
  private class OutlookAction extends MnemonicAction {

    public OutlookAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
      super(text, icon, desc, keyStroke);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Builds the same filter criteria as a search, without sort or paging. "by" holds the mapped
      // field name and "side" holds the raw combo code such as "CUSTOMER", not its translation.
      Map<String, Object> filter = new HashMap<>();
      filter.put("what", whatField.getText());
      filter.put("by", fieldTable.get(byCombo.getSelectedItem()));
      filter.put("side", sideCombo.getSelectedItem());
      filter.put("person", personCheck.isSelected());
      filter.put("company", companyCheck.isSelected());
      filter.put("other", otherCheck.isSelected());
      filter.put("contact", contactCheck.isSelected());
      try {
        // Any exception thrown while the dialog is built or shown is reported through the
        // application's exception dialog rather than propagated.
        ContactPersonDialog cpd = new ContactPersonDialog(Main.getInstance().getMainFrame(), filter);
        cpd.setVisible(true);
      } catch (Exception ex) {
        Main.getInstance().showException(Main.getInstance().getMainFrame(), ex);
      }
    }

  }

  /**
   * Delete action
   */
  private class DeleteAction extends MnemonicAction {

    public DeleteAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
      super(text, icon, desc, keyStroke);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      /* Show confirmation dialog */
      String yes = Main.getInstance().translate("YES");
      String no = Main.getInstance().translate("NO");
      // "No" is the default option, so closing the dialog or pressing Escape returns a value other
      // than YES_OPTION and nothing is deleted.
      int result = JOptionPane.showOptionDialog(PersonFrame.this, Main.getInstance().translate("DELETE_QUESTION"), Main.getInstance().translate("QUESTION_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[]{yes, no}, no);
      if (result != JOptionPane.YES_OPTION) {
        return;
      }
      // The selected row is read before the worker starts. The deleted Person is returned so the same
      // object can be removed from the table model on DONE.
      final Person selected = tableModel.getModel(table.convertRowIndexToModel(table.getSelectedRow()));
      // Person.delete runs off the event thread, and the owner frame is locked while it does.
      SwingWorker<Person, Void> worker = new SwingWorker<Person, Void>() {

        @Override
        protected Person doInBackground() throws Exception {
          selected.delete();
          return selected;
        }

      };

      worker.addPropertyChangeListener(new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt
        ) {
          // The worker also fires "progress" events; only "state" changes are acted on here.
          if (evt.getPropertyName().equals("state")) {
            SwingWorker worker = (SwingWorker) evt.getSource();
            if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
              owner.setLocked(true);
            } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
              owner.setLocked(false);
              try {
                // get() rethrows a failure from doInBackground wrapped in an ExecutionException,
                // so the real error is ex.getCause(). On success the row is removed only after the
                // database delete has finished.
                Person p = (Person) worker.get();
                tableModel.removeRow(p);
              } catch (Exception ex) {
                String message = null;
                // A ModelException's message is a translation key. The special key "UNKNOWN_MSG"
                // gets the nested cause's message appended after a colon and a line break.
                if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
                  ModelException me = (ModelException) ex.getCause();
                  if (me.getMessage().equals("UNKNOWN_MSG")) {
                    message = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
                  } else {
                    message = Main.getInstance().translate(me.getMessage());
                  }
                } else {
                  message = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
                }
                JOptionPane.showMessageDialog(owner, message, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
              } finally {
                // Removing the listener once DONE has been handled keeps this one-shot worker from
                // holding a reference back to the frame.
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
   * Find action
   */
  private class FindAction extends MnemonicAction {

    public FindAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
      super(text, icon, desc, keyStroke);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The Find button starts a new search on the first page; find() keeps the paginator's page.
      if (e.getSource() instanceof JButton) paginator.setPage(1);
      // The query runs in the background and returns one page of persons along with the page,
      // limit and total the server actually used.
      SwingWorker<Resultset<Person>, Void> worker = new SwingWorker<Resultset<Person>, Void>() {

        @Override
        protected Resultset<Person> doInBackground() throws Exception {
          // Sorting is done by the database, not by the table. The sorted column's model
          // identifier (for example "phone") becomes the ORDER BY field, and the JXTable sort
          // order at that column's view index becomes "ASC" or "DESC". A sorted column exists
          // because initComponents sorts column 0 ascending at start.
          TableColumn sortedColumn = table.getSortedColumn();
          // The search text is trimmed, and the side is passed as its untranslated code ("ALL",
          // "CUSTOMER" or "OPPONENT").
          return Person.select(whatField.getText().trim(), fieldTable.get(byCombo.getSelectedItem()), sideCombo.getSelectedItem().toString(), personCheck.isSelected(), companyCheck.isSelected(), otherCheck.isSelected(), contactCheck.isSelected(), tableModel.getColumnIdentifier(sortedColumn.getModelIndex()), table.getSortOrder(table.convertColumnIndexToView(sortedColumn.getModelIndex())).isAscending() ? "ASC" : "DESC", paginator.getPage(), paginator.getLimit());
        }

      };

      worker.addPropertyChangeListener(new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt
        ) {
          if (evt.getPropertyName().equals("state")) {
            SwingWorker worker = (SwingWorker) evt.getSource();
            if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
              owner.setLocked(true);
            } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
              owner.setLocked(false);
              try {
                Resultset<Person> result = (Resultset<Person>) worker.get();
                // The counters are copied from the result, so a page or limit the server adjusted
                // is shown as returned. For example, 20 records on page 3 with a total of 57 set
                // count 20, page 3 and total 57.
                paginator.setCount(result.getRecords().size()).setPage(result.getPage()).setLimit(result.getLimit()).setTotal(result.getTotal());
                // The model is cleared before the new page is added, so rows from an earlier page
                // or filter never remain.
                tableModel.removeAll();
                for (Person p : result.getRecords()) {
                  tableModel.addRow(p);
                }
              } catch (Exception ex) {
                String message = null;
                // This uses the same error translation as the delete worker: a ModelException
                // message is used as a translation key, and any other failure is shown as the
                // unknown message followed by the exception text.
                if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
                  ModelException me = (ModelException) ex.getCause();
                  if (me.getMessage().equals("UNKNOWN_MSG")) {
                    message = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
                  } else {
                    message = Main.getInstance().translate(me.getMessage());
                  }
                } else {
                  message = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
                }
                JOptionPane.showMessageDialog(owner, message, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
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
   * Close action
   */
  private class CloseAction extends MnemonicAction {

    public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
      super(text, icon, desc, keyStroke);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Disposing removes the internal frame from its desktop. The frame's close button is routed
      // here too, by the constructor.
      dispose();
    }

  }

  /**
   * Report action
   */
  private class ReportAction extends MnemonicAction {

    public ReportAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
      super(text, icon, desc, keyStroke);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Fills the precompiled person report off the event thread and opens it in a viewer when
      // done.
      SwingWorker worker = new SwingWorker<JasperPrint, Void>() {

        @Override
        protected JasperPrint doInBackground() throws Exception {
          // Report parameters are the translator, the date format and the licensee string with
          // parts joined by "; ".
          Map parameters = new HashMap();
          parameters.put("translator", Main.getInstance().getTranslator());
          parameters.put("dateFormat", Main.getInstance().getDateFormat());
          parameters.put("licensee", Setting.companyString("; "));
          List<Map> data = new ArrayList<Map>();
          // The report holds exactly one record: the currently selected person, flattened into a
          // map whose keys match the report's field names.
          Person p = tableModel.getModel(table.convertRowIndexToModel(table.getSelectedRow()));
          Map map = new HashMap();
          map.put("name", p.toString());
          map.put("pesel", p.getPesel());
          map.put("nip", p.getNip());
          map.put("regon", p.getRegon());
          map.put("phone", p.getPhone());
          map.put("mobile", p.getMobile());
          map.put("fax", p.getFax());
          map.put("email", p.getEmail());
          map.put("www", p.getWww());
          map.put("address1", p.getAddress());
          map.put("address2", p.getCaddress());
          // The creator is optional, so a missing creator becomes a null field instead of a call
          // on null.
          map.put("createdBy", p.getCreator() != null ? p.getCreator().toString() : null);
          map.put("enteredAt", p.getEnteredAt());
          map.put("dataSource", p.getDataSource());
          map.put("dataTransfer", p.getDataTransfer());
          map.put("dataObjection", p.getDataObjection());
          data.add(map);
          JasperPrint jasperPrint;
          // The compiled report is loaded from the classpath relative to the Main class, and
          // try-with-resources closes the stream after filling.
          try (InputStream in = Main.class.getResourceAsStream("core/report/person.jrprint")) {
            jasperPrint = JasperFillManager.fillReport(in, parameters, new JRBeanCollectionDataSource(data));
          }
          return jasperPrint;
        }

      };

      worker.addPropertyChangeListener(new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt
        ) {
          if (evt.getPropertyName().equals("state")) {
            SwingWorker worker = (SwingWorker) evt.getSource();
            if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
              owner.setLocked(true);
            } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
              owner.setLocked(false);
              try {
                // Passing false to JasperViewer means closing the viewer disposes only the viewer,
                // not the application.
                JasperPrint jasperPrint = (JasperPrint) worker.get();
                JasperViewer viewer = new JasperViewer(jasperPrint, false);
                viewer.setTitle(Main.getInstance().translate("REPORT_PERSON_TITLE"));
                viewer.setIconImage(IconBundle.getSmallIcon(IconType.REPORT).getImage());
                viewer.setVisible(true);
              } catch (Exception ex) {
                // Failures are printed to standard error and then shown with the generic
                // unknown-error message. Unlike the other workers, no ModelException key is
                // translated here.
                ex.printStackTrace();
                String msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
                JOptionPane.showMessageDialog(owner, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
              }
            }
          }
        }
      });
      worker.execute();

    }

  }
  /**
   * Add action
   */
  public AddAction addAction = new AddAction(Main.getInstance().translate("ADD"), IconBundle.getSmallIcon(IconType.ADD), Main.getInstance().translate("PERSON_ADD_DESC"), null);
  /**
   * Edit action
   */
  public EditAction editAction = new EditAction(Main.getInstance().translate("EDIT"), IconBundle.getSmallIcon(IconType.EDIT), Main.getInstance().translate("PERSON_EDIT_DESC"), null);
  /**
   * Delete action
   */
  public DeleteAction deleteAction = new DeleteAction(Main.getInstance().translate("DELETE"), IconBundle.getSmallIcon(IconType.DEL), Main.getInstance().translate("PERSON_DELETE_DESC"), null);
  /**
   * Find action
   */
  public FindAction findAction = new FindAction("", IconBundle.getSmallIcon(IconType.FIND), Main.getInstance().translate("FIND_DESC"), null);
  /**
   * Close action
   */
  public CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"), IconBundle.getSmallIcon(IconType.CLOSE), Main.getInstance().translate("CLOSE_DESC"), null);
  /**
   * Outlook action
   */
  private OutlookAction outlookAction = new OutlookAction("Outlook", IconBundle.getSmallIcon(IconType.OUTLOOK), Main.getInstance().translate("OUTLOOK_DESC"), null);
  /**
   * Report action
   */
  private ReportAction reportAction = new ReportAction(Main.getInstance().translate("REPORT"), IconBundle.getSmallIcon(IconType.REPORT), Main.getInstance().translate("REPORT_DESC"), null);

  /**
   * Init components
   */
  private void initComponents() {

    /* Main panel */
    double[][] mainPanelSize = {
      {TableLayout.FILL},
      {TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED}};
    // Main panel rows, top to bottom: filter panel, 5 px gap, table panel (takes all spare
    // height), 5 px gap, button row.
    JPanel mainPanel = new JPanel(new TableLayout(mainPanelSize));
    mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    /* Filter panel */
    double[][] filterPanelSizes = {
      {5, TableLayout.FILL, 5},
      {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}};
    // The filter panel has a 5 px margin on every side, the search row in cell 1,1 and the flags
    // row in cell 1,3.
    JPanel filterPanel = new JPanel(new TableLayout(filterPanelSizes));
    filterPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));

    /* First filter panel row */
    JPanel upperPanel = new JPanel(new TableLayout(new double[][]{
      {
        TableLayout.PREFERRED, 5, TableLayout.FILL,
        10, TableLayout.PREFERRED, 5, TableLayout.PREFERRED,
        10, TableLayout.PREFERRED
      }, {
        TableLayout.PREFERRED
      }
    }));

    // Search row columns: label at 0, text field filling column 2, "by" label at 4, "by" combo at
    // 6 and the Find button at 8, with gaps of 5 and 10 px.
    JLabel whatLabel = new JLabel(Main.getInstance().translate("FIND") + ":");
    whatField = new JTextField(20);
    whatField.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        // Key code 10 is KeyEvent.VK_ENTER. Pressing Enter resets to the first page itself,
        // because this event's source is the frame, not a JButton, so FindAction would keep the
        // current page.
        if (e.getKeyCode() == 10) {
          paginator.setPage(1);
          findAction.actionPerformed(new ActionEvent(PersonFrame.this, ActionEvent.ACTION_PERFORMED, null));
        }
      }
    });

    upperPanel.add(whatLabel, "0,0,l,c");
    upperPanel.add(whatField, "2,0,f,c");

    // combo with By -------------------------------------------------------------------------
    fieldTable = new Hashtable<>();
    // Keys are translated labels, so two labels that translate to the same text collapse into one
    // entry, with the later field name winning.
    fieldTable.put(Main.getInstance().translate("PERSON_LAST_NAME") + "/" + Main.getInstance().translate("PERSON_NAME"), "fullName");
    fieldTable.put(Main.getInstance().translate("PERSON_ADDRESS"), "address");
    fieldTable.put(Main.getInstance().translate("PERSON_PESEL"), "pesel");
    fieldTable.put(Main.getInstance().translate("PERSON_REGON"), "regon");
    fieldTable.put(Main.getInstance().translate("PERSON_NIP"), "nip");
    fieldTable.put(Main.getInstance().translate("PERSON_IBAN"), "iban");
    fieldTable.put(Main.getInstance().translate("PERSON_PHONE"), "phone");
    fieldTable.put(Main.getInstance().translate("PERSON_MOBILE"), "mobile");
    fieldTable.put(Main.getInstance().translate("PERSON_EMAIL"), "email");

    // sort keys 
    Object[] fields = fieldTable.keySet().toArray();
    // The combo lists the labels in alphabetical order of their translated text, not in insertion
    // order.
    Arrays.sort(fields);

    JLabel byLabel = new JLabel(Main.getInstance().translate("BY") + ":");
    DefaultComboBoxModel byComboModel = new DefaultComboBoxModel(fields);
    byCombo = new JComboBox(byComboModel);
    // The default selection is the full-name label; it must be built from the same keys as the map
    // entry above for the combo to find it.
    byCombo.setSelectedItem(Main.getInstance().translate("PERSON_LAST_NAME") + "/" + Main.getInstance().translate("PERSON_NAME"));
    upperPanel.add(byLabel, "4,0,l,c");
    upperPanel.add(byCombo, "6,0,l,c");

    /* Find button */
    upperPanel.add(new JButton(findAction), "8,0,l,c");

    /* Add upper panel */
    filterPanel.add(upperPanel, "1,1,f,c");

    // bottom filter panel -------------------------------------------------
    JPanel flagPanel = new JPanel();
    BoxLayout flagPanelLayout = new BoxLayout(flagPanel, BoxLayout.X_AXIS);
    flagPanel.setLayout(flagPanelLayout);

    /* Side label */
    JLabel sideLabel = new JLabel(Main.getInstance().translate("AMONG") + ":");
    flagPanel.add(sideLabel);
    flagPanel.add(Box.createHorizontalStrut(5));

    /* Side combo */
    DefaultComboBoxModel sideModel = new DefaultComboBoxModel();
    // The model holds untranslated codes, and the first element becomes the combo's initial
    // selection, so searches start with "ALL".
    sideModel.addElement("ALL"); // be first
    sideModel.addElement("CUSTOMER");
    sideModel.addElement("OPPONENT");
    sideCombo = new JComboBox(sideModel);
    // The renderer shows each code translated while the model keeps the raw code that the query
    // and the Outlook filter receive.
    sideCombo.setRenderer(new BasicComboBoxRenderer() {
      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index,
              boolean isSelected, boolean cellHasFocus) {
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        label.setText(Main.getInstance().translate(value.toString()));
        return label;
      }
    });
    flagPanel.add(sideCombo);
    flagPanel.add(Box.createHorizontalStrut(10));

    /* Checkbox for personal contacts */
    personCheck.setSelected(true);
    // Personal, company and other start checked and contacts start unchecked, so the first search
    // returns all three types without contacts.
    flagPanel.add(personCheck);
    flagPanel.add(Box.createHorizontalStrut(10));

    /* Checkbox for companies */
    companyCheck.setSelected(true);
    flagPanel.add(companyCheck);
    flagPanel.add(Box.createHorizontalStrut(10));

    /* Checkbox for others */
    otherCheck.setSelected(true);
    flagPanel.add(otherCheck);
    flagPanel.add(Box.createHorizontalStrut(10));

    /* Checkbox for contacts */
    contactCheck.setSelected(false);
    flagPanel.add(contactCheck);

    // add to main panel
    filterPanel.add(flagPanel, "1,3,l,c");

    /* Add filter panel */
    mainPanel.add(filterPanel, "0,0,f,f");

    /* Table with persons */
    tableModel = new ModelTableModel<Person>(new Object[][]{
      {
        "fullName", "address", "phone", "mobile", "email", "pesel"
      }, {
        Main.getInstance().translate("NAME"),
        Main.getInstance().translate("ADDRESS"),
        Main.getInstance().translate("PERSON_PHONE"),
        Main.getInstance().translate("PERSON_MOBILE"),
        Main.getInstance().translate("PERSON_EMAIL"),
        Main.getInstance().translate("PERSON_PESEL")
      }});
    // Colors every cell of a row by the person's customer flag. The view row is converted to a
    // model row because sorting reorders the view.
    table = new JXTable(tableModel) {
      @Override
      public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
        Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
        Person person = tableModel.getModel(table.convertRowIndexToModel(rowIndex));
        if (person.isCustomer()) {
          c.setForeground(CUSTOMER_COLOR);
        } else {
          c.setForeground(OPPONENT_COLOR);
        }
        return c;
      }
    };

    // Column 1 (address) is made unsortable on the row sorter, so a search can never be ordered by
    // address.
    table.setAutoCreateRowSorter(true);
    ((DefaultRowSorter) table.getRowSorter()).setSortable(1, false);

    /* Sort listener */
    table.getRowSorter().addRowSorterListener(new RowSorterListener() {
      @Override
      public void sorterChanged(RowSorterEvent e) {
        // Each sort click starts a new server query using the new order. The paginator check skips
        // the event fired by setSortOrder further down, which runs before the paginator exists.
        if (e.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED && paginator != null) {
          find();
        }
      }
    });

    /* Set table cell renderer */
    table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {

      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Column 0 of the model (full name) gets an icon for the person's type. The column is
        // converted to a model index so this still works after columns are reordered or hidden.
        Person person = tableModel.getModel(table.convertRowIndexToModel(row));
        int modelColumn = table.convertColumnIndexToModel(column);
        if (modelColumn == 0) {
          if (person.getType().equals("COMPANY")) {
            label.setIcon(IconBundle.getSmallIcon(IconType.COMPANY));
          } else if (person.getType().equals("PERSONAL")) {
            label.setIcon(IconBundle.getSmallIcon(IconType.PERSONAL));
          } else if (person.getType().equals("OTHER")) {
            label.setIcon(IconBundle.getSmallIcon(IconType.OTHER));
          }
        } else {
          // The same label is reused for every cell, so the icon must be cleared in other columns
          // or column 0's icon would appear in them.
          label.setIcon(null);
        }
        return label;
      }

    });

    /* Perform selection listener */
    table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        // Only the final selection event is handled. Exactly one selected row enables edit, delete
        // and report; zero or several rows disable them, even though multiple selection is
        // allowed.
        if (!e.getValueIsAdjusting()) {
          int selected = table.getSelectedRowCount();
          switch (selected) {
            case 1:
              deleteAction.setEnabled(true);
              editAction.setEnabled(true);
              reportAction.setEnabled(true);
              break;
            default:
              deleteAction.setEnabled(false);
              editAction.setEnabled(false);
              reportAction.setEnabled(false);
          }
        }
      }
    });
    table.setEditable(false);
    table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    table.setColumnControlVisible(true);
    table.setHighlighters(new Highlighter[]{HighlighterFactory.createSimpleStriping()});
    // Sets the initial sort to the name column ascending. This gives find() a sorted column to
    // read from the very first search.
    table.setSortOrder(0, SortOrder.ASCENDING);
    // Replaces the table's built-in action of this name, so the key bound to it opens the edit
    // dialog instead of moving to the next row. Nothing happens unless exactly one row is
    // selected.
    table.getActionMap().put("selectNextRowCell", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (editAction.isEnabled()) {
          editAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        }
      }
    });
    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A double click opens the editor only for a single selected row and only if no other
        // listener has consumed the event.
        if (e.getClickCount() == 2 && !e.isConsumed() && table.getSelectedRowCount() == 1) {
          editAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        }
      }
    });

    /* Table scroll panel */
    tableScroll = new JScrollPane(table);

    /* Table panel */
    double[][] tablePanelSize = {
      {5, TableLayout.FILL, 5},
      {5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5}};
    // The table panel has a 5 px margin, the scrolling table fills cell 1,1, and the legend row
    // sits in cell 1,3.
    tablePanel = new JPanel(new TableLayout(tablePanelSize));
    tablePanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));

    // add table to tablePanel
    tablePanel.add(tableScroll, "1,1,f,f");

    // create legend
    JPanel legendPanel = new JPanel(new MigLayout("insets 0","[]5[]5[]5[]5[]push[]",""));
    
    // The legend has six columns with 5 px gaps: three type icons, then the customer and opponent
    // swatches. The paginator is pushed to the right edge.
    JLabel personLabel = new JLabel(Main.getInstance().translate("PERSON_TYPE_PERSONAL"), IconBundle.getSmallIcon(IconType.PERSONAL), JLabel.LEFT);
    legendPanel.add(personLabel);
    JLabel companyLabel = new JLabel(Main.getInstance().translate("PERSON_TYPE_COMPANY"), IconBundle.getSmallIcon(IconType.COMPANY), JLabel.LEFT);
    legendPanel.add(companyLabel);
    JLabel otherLabel = new JLabel(Main.getInstance().translate("PERSON_TYPE_OTHER"), IconBundle.getSmallIcon(IconType.OTHER), JLabel.LEFT);
    legendPanel.add(otherLabel);
    // Each swatch is filled over all 14x14 pixels. drawRect(0, 0, 13, 13) then outlines pixels 0
    // through 13, which is exactly the 14-pixel edge.
    BufferedImage customerImage = new BufferedImage(14, 14, BufferedImage.TYPE_3BYTE_BGR);
    Graphics2D customerImageGraphics = customerImage.createGraphics();
    customerImageGraphics.setColor(CUSTOMER_COLOR);
    customerImageGraphics.fillRect(0, 0, 14, 14);
    customerImageGraphics.setColor(FRAME_COLOR);
    customerImageGraphics.drawRect(0, 0, 13, 13);
    JLabel customerLabel = new JLabel(Main.getInstance().translate("PERSON_CUSTOMER"), new ImageIcon(customerImage), JLabel.LEFT);
    legendPanel.add(customerLabel);
    BufferedImage opponentImage = new BufferedImage(14, 14, BufferedImage.TYPE_3BYTE_BGR);
    Graphics2D opponentImageGraphics = opponentImage.createGraphics();
    opponentImageGraphics.setColor(OPPONENT_COLOR);
    opponentImageGraphics.fillRect(0, 0, 14, 14);
    opponentImageGraphics.setColor(FRAME_COLOR);
    opponentImageGraphics.drawRect(0, 0, 13, 13);
    JLabel opponentLabel = new JLabel(Main.getInstance().translate("PERSON_OPPONENT"), new ImageIcon(opponentImage), JLabel.LEFT);
    legendPanel.add(opponentLabel);
    
    /* Get limit */
    
    int limit = Integer.valueOf(Main.getInstance().getConfig().getProperty("limit", String.valueOf(Paginator.DEFAULT_LIMIT)));

    /* Create paginator */
    paginator = new Paginator(limit);
    // The page size comes from the "limit" config property, falling back to
    // Paginator.DEFAULT_LIMIT. A changed limit is written back to the config and a page or limit
    // change runs a new search that keeps the page.
    paginator.addPropertyChangeListener(new PropertyChangeListener() {

      @Override
      public void propertyChange(PropertyChangeEvent evt
      ) {
        if (evt.getPropertyName().equals("limit")) {
          Main.getInstance().getConfig().setProperty("limit", String.valueOf(evt.getNewValue()));
          find();
        } else if (evt.getPropertyName().equals("page")) {
          find();
        }
      }
    });
    // The paginator is placed in the last legend column, after the push gap.
    legendPanel.add(paginator);
    
    tablePanel.add(legendPanel, "1,3,f,f");

    /* Add table panel to main panel */
    mainPanel.add(tablePanel, "0,2,f,f");

    /* create button panel */
    // -------------------------------------------------
    buttonPanel = new JPanel();
    BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
    buttonPanel.setLayout(buttonPanelLayout);

    // add
    buttonPanel.add(new JButton(addAction));
    buttonPanel.add(Box.createHorizontalStrut(5));

    // report
    buttonPanel.add(new JButton(reportAction));
    buttonPanel.add(Box.createHorizontalStrut(5));

    // edit
    buttonPanel.add(new JButton(editAction));
    buttonPanel.add(Box.createHorizontalStrut(5));

    // outlook
    if (Main.getInstance().isWindows()) {
      // The Outlook button and its strut are added only on Windows. This changes the child indices
      // that the constructor uses to remove the delete button.
      buttonPanel.add(new JButton(outlookAction));
      buttonPanel.add(Box.createHorizontalStrut(5));
    }
    // delete
    buttonPanel.add(new JButton(deleteAction));
    buttonPanel.add(Box.createHorizontalStrut(5));

    // glue 
    buttonPanel.add(Box.createHorizontalGlue());

    // close
    buttonPanel.add(new JButton(closeAction));

    // add to main panel 
    mainPanel.add(buttonPanel, "0,4,f,f");

    /* Add main panel to frame */
    setLayout(new BorderLayout());
    // Everything sits in the frame's centre region, so the table panel grows with the frame.
    add(mainPanel, BorderLayout.CENTER);

  }

  /**
   * Get table model
   */
  public ModelTableModel<Person> getTableModel() {
    return tableModel;
  }

  /**
   * Constructor
   */
  public PersonFrame(MainFrame owner) {
    // The owner is locked and unlocked by every background worker and is the parent of the
    // dialogs.
    this.owner = owner;

    /* Create frame */
    setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
    // With DO_NOTHING_ON_CLOSE, clicking the close button only fires internalFrameClosing. The
    // listener below then routes it to closeAction, so both ways of closing go through dispose().
    setClosable(true);
    setIconifiable(true);
    setMaximizable(true);
    setResizable(true);
    setTitle(Main.getInstance().translate("PERSON_LIST"));
    setFrameIcon(IconBundle.getSmallIcon(IconType.PERSON));

    this.addInternalFrameListener(new InternalFrameAdapter() {

      @Override
      public void internalFrameClosing(InternalFrameEvent e) {
        closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
      }

    });

    /* Init components */
    initComponents();

    /* Disable some actions */
    editAction.setEnabled(false);
    // No row is selected yet, so the selection-dependent actions start disabled until the
    // selection listener enables them.
    reportAction.setEnabled(false);
    deleteAction.setEnabled(false);

    /* Remove delete button if user don't have access to this option */
    if (!Main.getInstance().getSession().getEmployee().hasPrivilege(Privilege.PERSON_DELETE)) {
      // The indices follow the insertion order in initComponents, where each button is followed by
      // a strut. On Windows the children run add, strut, report, strut, edit, strut, outlook, strut,
      // delete: the first call drops the strut after Outlook (7), the second the delete button,
      // which has moved up to 7. Elsewhere there is no Outlook button, so the same is done at 5.
      buttonPanel.remove(Main.getInstance().isWindows() ? 7 : 5);
      buttonPanel.remove(Main.getInstance().isWindows() ? 7 : 5);
    }

    /* Search persons right after opening frame */
    this.addInternalFrameListener(new InternalFrameAdapter() {

      @Override
      public void internalFrameOpened(InternalFrameEvent e
      ) {
        // The first search runs only once the frame is shown, not in the constructor.
        find();
      }
    });

  }

  /**
   * Search persons
   */
  public void find() {
    // The event source is the frame, not a JButton, so the search keeps the paginator's current
    // page. This is the path used by sort changes, paginator events and opening the frame.
    findAction.actionPerformed(new ActionEvent(PersonFrame.this, ActionEvent.ACTION_PERFORMED, null));
  }

}
