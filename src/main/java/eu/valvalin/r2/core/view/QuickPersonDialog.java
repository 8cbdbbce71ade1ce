/*
 * A modal dialog for searching people by free text and an optional customer/opponent filter,
 * showing the matches in a sortable table and handing the chosen person to listeners through a
 * "person" property change before closing. The find action runs Person.quickSelect on a
 * SwingWorker, refills the table model on the event thread, and locks the panel through busyUI
 * while the worker runs. Listeners on the table model and its selection keep the found-count label
 * and the select action in step with the rows. The dialog's close button, Escape key, window close
 * box and select action all end in closeAction, which refuses to dispose while locked.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Person;
import eu.valvalin.r2.core.view.renderer.PersonTableRenderer;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.SortOrder;

public class QuickPersonDialog extends JDialog {
  /**
   * Property name fired by the select action with the chosen Person as the new value; the old
   * value is null, so Component.firePropertyChange never drops the event as unchanged.
   */
  public static final String                    PERSON           = "person";
  private PersonTableModel                      tableModel       = null;
  private JXTable                               table            = null;
  private BusyPainterUI                         busyUI           = null;
  private JTextField                            whatField        = null;
  /**
   * Created eagerly because the table model listener writes the match count into it.
   */
  private JLabel                                foundLabel       = new JLabel("");
  /**
   * Holds null, true and false; the selected value is passed unchanged to Person.quickSelect as
   * its second argument.
   */
  private JComboBox<Boolean>                    typeCombo        = null;
  /**
   * Filled in initComponents with a null key, which HashMap accepts, plus the PERSONAL, COMPANY
   * and OTHER keys, each mapped to a translated label.
   */
  private Map<String, String>                   dictionary       = new HashMap<String, String>();

  // Inner Class
  class FindAction extends AbstractAction {

    public FindAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
      super(text, icon);
      putValue(SHORT_DESCRIPTION, desc);
      putValue(MNEMONIC_KEY, mnemonic);
      putValue(ACCELERATOR_KEY, keyStroke);
    }

    public void actionPerformed(ActionEvent e) {
      final SwingWorker<List<Person>, Void> worker = new SwingWorker<List<Person>, Void>() {
        protected List<Person> doInBackground() throws Exception {
          // Runs the query off the event thread with the trimmed search text, so a field holding
          // only spaces searches for the empty string.
          List<Person> result = Person.quickSelect(whatField.getText().trim(), (Boolean) typeCombo.getSelectedItem());
          // invokeAndWait makes the table refill happen on the event thread and finish before
          // doInBackground returns, so the model is already up to date when the DONE state is
          // reported.
          SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
              // Clears first, so a null or empty result leaves the table empty rather than showing
              // the previous matches.
              tableModel.removeAll();
              if (result != null && result.size() > 0) {
                for (Person p : result) {
                  tableModel.addPerson(p);
                }
              }
            }
          });
          return result;
        }
      };
      worker.addPropertyChangeListener(new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
          if (evt.getPropertyName().equals("state")) {
            // STARTED locks the panel and disables select and close until the query ends.
            if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
              setLocked(true);
            }
            else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
              setLocked(false);
              try {
                // get() rethrows any exception from the background query wrapped in
                // ExecutionException, which is then shown to the user.
                List<Person> result = worker.get();

              }
              catch (InterruptedException e) {
              }
              catch (ExecutionException ex) {
                Main.getInstance().showException(QuickPersonDialog.this, ex);
              }
              finally {
                // Detaches this listener whether get() succeeded or threw.
                worker.removePropertyChangeListener(this);
              }

            }
          }
        }
      });
      // A SwingWorker runs only once, which is why each click builds a fresh worker.
      worker.execute();
    }

  }

  // Inner class
  class SelectAction extends AbstractAction {

    public SelectAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
      super(text, icon);
      putValue(SHORT_DESCRIPTION, desc);
      putValue(MNEMONIC_KEY, mnemonic);
      putValue(ACCELERATOR_KEY, keyStroke);
    }

    public void actionPerformed(java.awt.event.ActionEvent e) {
      // The selected row is a view index in the sorted table, so it is mapped back to the model
      // before looking up the person; the action is enabled only when exactly one row is selected.
      Person person = tableModel.getPerson(table.convertRowIndexToModel(table.getSelectedRow()));
      QuickPersonDialog.this.firePropertyChange(PERSON /* "person" */, null, person);
      // Closes through closeAction so the lock check in CloseAction applies.
      closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }
  }

  // Inner class
  class CloseAction extends MnemonicAction {

    public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
      super(text, icon, desc, keyStroke);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // setEnabled(false) does not stop direct actionPerformed calls from the Escape binding, the
      // window listener or the select action, so the lock is checked again here.
      if (!busyUI.isLocked()) {
        dispose();
      }
    }
  }

  /**
   * Field initializers run before the constructor body, so all three actions exist when
   * initComponents wires them to buttons and listeners. Besides its mnemonic, find is also
   * triggered by Enter in the search field.
   */
  private FindAction   findAction   = new FindAction("", IconBundle.getSmallIcon(IconType.FIND), Main.getInstance()
                                        .translate("FIND_DESC"), KeyEvent.VK_W, null);
  private SelectAction selectAction = new SelectAction("", IconBundle.getSmallIcon(IconType.SELECT), Main
                                        .getInstance().translate("SELECT_DESC"), KeyEvent.VK_UNDEFINED, null);
  private CloseAction  closeAction  = new CloseAction(Main.getInstance().translate("CLOSE"), IconBundle
                                        .getSmallIcon(IconType.CLOSE), Main.getInstance().translate("CLOSE_DESC"), null);

  /**
   * Called from the constructor; it creates busyUI, table and tableModel, which setLocked and the
   * actions rely on.
   */
  public void initComponents() {
    Icon personalIcon = IconBundle.getSmallIcon(IconType.PERSONAL);
    Icon companyIcon = IconBundle.getSmallIcon(IconType.COMPANY);
    Icon otherIcon = IconBundle.getSmallIcon(IconType.OTHER);
    this.dictionary.put(null, Main.getInstance().translate("ALLF"));
    this.dictionary.put("PERSONAL", Main.getInstance().translate("PERSON"));
    this.dictionary.put("COMPANY", Main.getInstance().translate("COMPANY"));
    this.dictionary.put("OTHER", Main.getInstance().translate("OTHERF"));

    JPanel contentPanel = new JPanel(new BorderLayout(5, 5));
    contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    JPanel mainPanel = new JPanel(new BorderLayout(5, 5)); // main Panel
                                                           // contain other Panels
    JPanel filterPanel = new JPanel(new TableLayout(new double[][] { { 5, TableLayout.FILL, 5,
      TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5 }, { 5, TableLayout.PREFERRED, 5 }, }));
    // The filter grid alternates 5-pixel gaps with cells, so columns 1, 3 and 5 of row 1 hold the
    // stretching text field, the combo and the find button.
    filterPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));

    this.whatField = new JTextField();
    this.whatField.addKeyListener(new KeyAdapter() {
      public void keyReleased(KeyEvent e) {
        // Triggering on key release of Enter makes typing then pressing Enter run the search
        // without using the button.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          findAction.actionPerformed(new ActionEvent(QuickPersonDialog.this, ActionEvent.ACTION_PERFORMED, null));
        }
      }
    });
    filterPanel.add(this.whatField, "1,1,f,c");
    this.typeCombo = new JComboBox<Boolean>();
    // The first entry is null and is rendered as ALLF; getSelectedItem also returns null until the
    // user picks an entry.
    this.typeCombo.addItem(null);
    this.typeCombo.addItem(true);
    this.typeCombo.addItem(false);
    // ComboBoxRenderer
    this.typeCombo.setRenderer(new BasicComboBoxRenderer() {

      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
        boolean cellHasFocus) {
        // super sets colours and selection state; only the text is replaced with the translation
        // for null, true or false.
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value == null) {
          super.setText(Main.getInstance().translate("ALLF"));
        }
        else if ((Boolean) value) {
          super.setText(Main.getInstance().translate("CASE_CUSTOMERS"));
        }
        else {
          super.setText(Main.getInstance().translate("CASE_OPPONENTS"));
        }
        return label;
      }
    });
    filterPanel.add(this.typeCombo, "3,1,l,c");
    filterPanel.add(new JButton(this.findAction), "5,1,l,c");
    mainPanel.add(filterPanel, BorderLayout.PAGE_START); // Up
    // creation Panel table
    JPanel tablePanel = new JPanel(new TableLayout(new double[][] { { 5, TableLayout.FILL, 5 },
      { 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5 }, }));
    tablePanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
    this.tableModel = new PersonTableModel(Main.getInstance().translate("NAME"), Main.getInstance().translate("PHONE"),
      Main.getInstance().translate("MOBILE"), Main.getInstance().translate("EMAIL"));
    this.tableModel.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        // UPDATE events are ignored, so only rows being added or removed change the label. For
        // example, three inserts show the FOUND text followed by ": 3", and emptying the table
        // shows 0 in Main.RED_COLOR.
        if ((e.getType() == TableModelEvent.INSERT) || (e.getType() == TableModelEvent.DELETE)) {
          foundLabel.setText(String.format("%1$s: %2$d", Main.getInstance().translate("FOUND"), tableModel
            .getRowCount()));
          foundLabel.setForeground((tableModel.getRowCount() > 0 ? UIManager.getColor("label.foreground") : Main.RED_COLOR));
        }
      }
    });
    this.table = new JXTable(this.tableModel) {
      public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        // prepareRenderer receives a view row, so it is converted to the model index to colour the
        // right person after sorting: customers in CUSTOMER_COLOR, everyone else in
        // OPPONENT_COLOR.
        Person person = tableModel.getPerson(table.convertRowIndexToModel(row));
        if (person.isCustomer()) {
          c.setForeground(Person.CUSTOMER_COLOR);
        }
        else {
          c.setForeground(Person.OPPONENT_COLOR);
        }
        return c;
      }
    };

    // Column 0 shows the same three type icons that the legend below explains.
    this.table.getColumn(0).setCellRenderer(
      new PersonTableRenderer(personalIcon, companyIcon, otherIcon));
    this.table.setEditable(false);
    this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    this.table.setColumnControlVisible(true);
    this.table.setHighlighters(new Highlighter[] { HighlighterFactory.createSimpleStriping() });
    this.table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // Waits for the selection gesture to finish, then enables select only for exactly one
        // selected row.
        if (!e.getValueIsAdjusting()) {
          int count = table.getSelectedRowCount();
          if (count == 1) {
            selectAction.setEnabled(true);
          }
          else {
            selectAction.setEnabled(false);
          }
        }
      }
    });
    // Rows start sorted ascending on column 0.
    this.table.setSortOrder(0, SortOrder.ASCENDING);
    tablePanel.add(new JScrollPane(this.table), "1,1,f,f");
    JPanel legendPanel = new JPanel();
    legendPanel.setLayout(new BoxLayout(legendPanel, BoxLayout.X_AXIS));
    JLabel personalLabel = new JLabel(Main.getInstance().translate("PERSON"), personalIcon, SwingConstants.LEFT);
    legendPanel.add(personalLabel);
    legendPanel.add(Box.createHorizontalStrut(5));
    JLabel companyLabel = new JLabel(Main.getInstance().translate("COMPANY"), companyIcon, SwingConstants.LEFT);
    legendPanel.add(companyLabel);
    legendPanel.add(Box.createHorizontalStrut(5));
    JLabel otherLabel = new JLabel(Main.getInstance().translate("OTHERF"), otherIcon, SwingConstants.LEFT);
    legendPanel.add(otherLabel);
    legendPanel.add(Box.createHorizontalStrut(5));
    // The 14x14 colour swatches match the foreground colours applied in prepareRenderer.
    JLabel customerLabel = new JLabel(Main.getInstance().translate("CUSTOMER"),
      Main.getInstance().generateIcon(Person.CUSTOMER_COLOR, 14, 14), SwingConstants.LEFT);
    legendPanel.add(customerLabel);
    legendPanel.add(Box.createHorizontalStrut(5));
    JLabel opponentLabel = new JLabel(Main.getInstance().translate("OPPONENT"),
      Main.getInstance().generateIcon(Person.OPPONENT_COLOR, 14, 14), SwingConstants.LEFT);
    legendPanel.add(opponentLabel);
    legendPanel.add(Box.createHorizontalGlue());
    legendPanel.add(this.foundLabel);
    tablePanel.add(legendPanel, "1,3,f,c");
    mainPanel.add(tablePanel, BorderLayout.CENTER); // Center

    // Used to lock the queries
    this.busyUI = new BusyPainterUI();
    this.busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); // Wait_Cursor
    // Only mainPanel is wrapped in the busy layer; the button panel stays outside it, so its
    // buttons are disabled by setLocked instead.
    JXLayer<JComponent> layer = new JXLayer<JComponent>(mainPanel);
    layer.setUI(this.busyUI);
    contentPanel.add(layer, BorderLayout.CENTER);
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
    // Starts disabled because no row is selected yet.
    this.selectAction.setEnabled(false);
    buttonPanel.add(new JButton(this.selectAction));
    buttonPanel.add(Box.createHorizontalGlue());
    buttonPanel.add(new JButton(this.closeAction));
    contentPanel.add(buttonPanel, BorderLayout.PAGE_END);
    setLayout(new BorderLayout());
    add(contentPanel, BorderLayout.CENTER);
  }

  public QuickPersonDialog(Window owner) {
    super(owner);
    setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    // Closing the window does nothing by itself; the window listener below routes it through
    // closeAction so the lock is respected.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    Dimension dim = new Dimension(512, 384);
    // Centres the dialog over its owner, which must not be null. For example, an owner at x=100
    // with width 1024 gives x = 100 + (1024 - 512) / 2 = 356.
    setLocation(getOwner().getBounds().x + (getOwner().getSize().width - dim.width) / 2, getOwner().getBounds().y
      + (getOwner().getSize().height - dim.height) / 2);
    setSize(dim);
    KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    // Escape pressed anywhere in the focused dialog runs closeAction.
    getRootPane().registerKeyboardAction(this.closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
    setTitle(Main.getInstance().translate("PERSON_SELECT_DESC"));
    setIconImage(IconBundle.getSmallIcon(IconType.SELECT).getImage());
    initComponents();
    this.addWindowListener(new WindowAdapter() {
      // closing the window goes through the close action
      @Override
      public void windowClosing(WindowEvent e) {
        closeAction.actionPerformed(new ActionEvent(QuickPersonDialog.this, ActionEvent.ACTION_PERFORMED, null));
      }

      @Override
      public void windowOpened(WindowEvent e) {
      }
    });
  }

  /**
   * Select is re-enabled on unlock only if a row is still selected; close is disabled while
   * locked.
   */
  public void setLocked(boolean locked) {
    this.busyUI.setLocked(locked);
    this.selectAction.setEnabled(((this.table.getSelectedRow() > -1) && !locked));
    this.closeAction.setEnabled(!locked);
  }

  public boolean isLocked() {
    return this.busyUI.isLocked();
  }
}
