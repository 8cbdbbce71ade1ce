/*
 * Provides a modeless dialog that scans pages from a TWAIN source into temporary JPEG files, lists
 * them in a reorderable checkbox table, and hands the checked pages to the caller's
 * ActionListener, either one JPEG per event or merged into one A4 PDF. Each scan or attach run is
 * a SwingWorker kept in the shared worker field. Its state changes call setBusy, which shows the
 * busy label and enables or disables the actions. Results reach the table only through process on
 * the event thread, so rows are added and removed there. Sources are listed when the window opens,
 * and the chosen source name is saved as an employee setting.
 */
package eu.valvalin.r2.core.view;

import com.asprise.util.jtwain.JTwainException;
import com.asprise.util.jtwain.Source;
import com.asprise.util.jtwain.SourceManager;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.dnd.Reorderable;
import eu.valvalin.r2.core.dnd.TableRowTransferHandler;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Setting;
import eu.valvalin.r2.core.view.renderer.SizeTableRenderer;
import eu.valvalin.r2.core.watcher.FileWatcher;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.positioners.LeftAbovePositioner;
import net.java.balloontip.utils.ToolTipUtils;

import org.jdesktop.swingx.JXBusyLabel;

/**
 * Implements PropertyChangeListener with an empty handler. Worker state changes are handled by
 * anonymous listeners on each worker instead.
 */
public class ScannerDialog extends javax.swing.JDialog implements PropertyChangeListener {

  /**
   * For the attach commands, the ActionEvent sent to the caller's listener has the File to attach
   * as its source.
   */
  public static final String COMMAND_ATTACH_PDF = "COMMAND_ATTACH_PDF";
  public static final String COMMAND_ATTACH_JPG = "COMMAND_ATTACH_JPG";
  public static final String COMMAND_SCAN = "COMMAND_SCAN";

  /**
   * Pairs a scanned file with an optional PDF-library Image. The scan worker always passes a null
   * image. Rows are matched with equals, which is object identity here because equals is not
   * overridden.
   */
  public static class ScannedDocument {

    private File file = null;
    private Image image = null;

    public ScannedDocument(File file, Image image) {
      this.file = file;
      this.image = image;
    }

    public File getFile() {
      return file;
    }

    public Image getImage() {
      return image;
    }
  }

  /**
   * Stores one map per row with the keys "selected" (a Boolean checkbox flag, false when the row
   * is added) and "document" (the ScannedDocument). Column 0 is the editable checkbox, column 1
   * the file name and column 2 the file length in bytes.
   */
  private class DocumentTableModel extends AbstractTableModel implements Reorderable {

    /**
     * Empty header for the checkbox column. initComponents looks columns up by header text, which
     * is their default identifier, so the three captions must differ.
     */
    private String selectedCaption = "";
    private String fileCaption = Main.getInstance().translate("FILE");
    private String sizeCaption = Main.getInstance().translate("SIZE");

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
          return selectedCaption;
        case 1:
          return fileCaption;
        case 2:
          return sizeCaption;
        default:
          return null;
      }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      if (columnIndex == 0) {
        return true;
      }
      return false;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      switch (columnIndex) {
        case 0:
          return Boolean.class;
        case 2:
          return Long.class;
        default:
          return String.class;
      }
    }

    /**
     * New rows start unchecked, so adding a scanned page never enables the attach actions by
     * itself. The table listener still runs on the insert event.
     */
    public void add(ScannedDocument sd) {
      Map map = new HashMap();
      map.put("selected", false);
      map.put("document", sd);
      data.add(map);
      int index = data.indexOf(map);
      fireTableRowsInserted(index, index);
    }

    /**
     * Searches rows in order using equals. When the loop stops on a match, i is already one past
     * it, hence the pre-decrement. Example: a match at row 2 leaves i at 3, so row 2 is removed
     * and reported deleted. A document that is not present leaves the list unchanged and fires no
     * event.
     */
    public void remove(ScannedDocument sd) {
      int i = 0;
      boolean found = false;
      ScannedDocument doc = null;
      while (found == false && i < data.size()) {
        Map map = data.get(i);
        doc = (ScannedDocument) map.get("document");
        found = doc.equals(sd);
        i++;
      }
      if (found == true) {
        data.remove(--i);
        fireTableRowsDeleted(i, i);
      }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      Map map = data.get(rowIndex);
      if (columnIndex == 0) {
        return map.get("selected");
      }
      ScannedDocument sd = (ScannedDocument) map.get("document");
      switch (columnIndex) {
        case 1:
          return sd.getFile().getName();
        case 2:
          return sd.getFile().length();
        default:
          return null;
      }
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
      Map map = data.get(rowIndex);
      if (columnIndex == 0) {
        map.put("selected", value);
      }
      fireTableRowsUpdated(rowIndex, rowIndex);
    }

    /**
     * Returns a new list of the checked documents in current row order. This is the page order the
     * PDF action uses and the order the JPEG action sends them in.
     */
    public List<ScannedDocument> getSelection() {
      List<ScannedDocument> selection = new ArrayList<ScannedDocument>();
      for (Map map : data) {
        if (map.get("selected").equals(true)) {
          selection.add((ScannedDocument) map.get("document"));
        }
      }
      return selection;
    }

    /**
     * A nonzero count is what setBusy and the table listener need to enable the attach buttons.
     */
    public int getSelectionSize() {
      int count = 0;
      for (Map map : data) {
        if (map.get("selected").equals(true)) {
          count++;
        }
      }
      return count;
    }

    /**
     * Expects a model index. Callers holding a view index must convert it first, as the
     * double-click handler does.
     */
    public ScannedDocument getDocumentAt(int index) {
      Map map = data.get(index);
      return (ScannedDocument) map.get("document");
    }

    /**
     * Change the order of rows.
     *
     * @param fromIndex the from index
     * @param toIndex the to index
     */
    @Override
    public void reorder(int fromIndex, int toIndex) {

      // The row is removed first, so toIndex counts positions in the shortened list, and any index
      // at or past its end appends. Example: with 4 rows, moving row 0 to index 4 leaves 3 rows,
      // and since 4 >= 3 the row is appended last.
      Map fromMap = data.get(fromIndex);

      data.remove(fromIndex);
      if (toIndex < data.size()) {
        data.add(toIndex, fromMap);
      } else {
        data.add(fromMap);
      }

      // Every row is reported as updated, because any row between the two indices may have
      // shifted.
      fireTableRowsUpdated(0, data.size() - 1);
    }
  }

  private FileWatcher watcher = null;
  private DocumentTableModel tableModel = null;
  private JTable table = null;
  private JXBusyLabel busyLabel = new JXBusyLabel();
  /**
   * Receives every attach event; set once in the constructor.
   */
  private ActionListener actionListener = null;
  /**
   * When checked, the source is told to show its own settings UI before acquiring, via
   * setUIEnabled.
   */
  private JCheckBox showUiCheck = null;
  /**
   * Holds Source objects from the source manager; the custom renderer shows their names.
   */
  private JComboBox sourceCombo = null;

  /* busy mode */
  private boolean busy = false;
  /**
   * The task that was started last; the close action cancels it if it has not finished. Each
   * action overwrites it, and setBusy disables scanning and attaching while a task runs.
   */
  private SwingWorker worker = null;

  /* filename naming */
  private String fileNameFormat = "%1$03d";
  /**
   * Raised by getDocumentName before each use, so with the default format the first temporary file
   * prefix is 001.
   */
  private int fileCounter = 0;

  /**
   * Recomputes the enabled state of the scan and attach actions and the UI check from busy and the
   * checked-row count. Callers are the worker state listeners and the open handler, which all run
   * on the event thread.
   */
  public void setBusy(boolean busy) {
    this.busy = busy;
    boolean selection = tableModel.getSelectionSize() > 0;
    scanAction.setEnabled(!busy);
    attachAsJpgAction.setEnabled(!busy && selection);
    attachAsPdfAction.setEnabled(!busy && selection);
    showUiCheck.setEnabled(!busy);
    busyLabel.setVisible(busy);
    busyLabel.setBusy(busy);
  }

  public boolean isBusy() {
    return this.busy;
  }

  private class ScanAction extends MnemonicAction {

    public ScanAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
      super(text, icon, desc, keyStroke);
    }

    @Override
    public void actionPerformed(ActionEvent e) {

      // Publishes each page's file as soon as it is written, so rows appear while later pages are
      // still being fed.
      worker = new SwingWorker<Integer, File>() {

        @Override
        protected Integer doInBackground() throws Exception {
          BufferedImage bi = null;
          Source s = null;
          try {
            s = SourceManager.instance().selectSource((Source) sourceCombo.getSelectedItem());
            s.setUIEnabled(showUiCheck.isSelected());
            s.open();
            // The do-while acquires at least one page, then keeps going while the source reports
            // more images, for example from a document feeder.
            do {
              bi = s.acquireImageAsBufferedImage();
              // Each page gets a new numbered prefix; createTempFile adds its own unique suffix
              // before ".jpg".
              File f = File.createTempFile(getDocumentName(), ".jpg");
              ImageIO.write(bi, "jpg", f);
              publish(f);
            } while (s.hasMoreImages());
          } catch (JTwainException ex) {
            // Printed and rethrown so the worker ends exceptionally and the DONE handler reports
            // the failure through get().
            ex.printStackTrace();
            throw ex;
          } finally {
            // The source and the manager are closed on success and on failure, so each scan opens
            // and closes them within its own run.
            if (s != null) {
              s.close();
            }
            SourceManager.closeSourceManager();
          }
          return fileCounter;
        }

        @Override
        protected void process(List<File> chunks) {
          for (File f : chunks) {
            ScannerDialog.ScannedDocument sd = new ScannerDialog.ScannedDocument(f, null);
            tableModel.add(sd);
          }
        }
      };

      // Listeners are notified on the event thread. STARTED locks the controls, and DONE unlocks
      // them before reporting any failure.
      worker.addPropertyChangeListener(new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent evt) {
          SwingWorker sw = (SwingWorker) evt.getSource();
          if (evt.getPropertyName().equals("state")) {
            if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
              setBusy(true);
            } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
              // Unlocking comes before get(), so the controls are usable again even when the error
              // dialog is shown.
              setBusy(false);
              try {
                // get() rethrows any failure from doInBackground as an ExecutionException. Errors
                // such as a failed acquisition or ImageIO write surface here.
                sw.get();
              } catch (InterruptedException ex) {
                System.out.println("INTERRUPT:");
                ex.printStackTrace();
                Main.getInstance().showException(ScannerDialog.this, ex);
              } catch (ExecutionException ex) {
                System.out.println("EXECUTION:");
                ex.printStackTrace();
                Main.getInstance().showException(ScannerDialog.this, ex);
              } catch (Exception e) {
                Main.getInstance().showException(ScannerDialog.this, e);
              }
            }
          }
        }
      });
      worker.execute();

    }
  }

  /**
   * Sends each checked file to the caller as its own JPEG attach event and then removes its row.
   */
  private class AttachAsJpgAction extends MnemonicAction {

    public AttachAsJpgAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
      super(text, icon, desc, keyStroke);
    }

    @Override
    public void actionPerformed(ActionEvent e) {

      // The checked rows are read on the event thread before the worker starts.
      final List<ScannerDialog.ScannedDocument> documents = tableModel.getSelection();
      worker = new SwingWorker<Integer, ScannerDialog.ScannedDocument>() {

        @Override
        protected Integer doInBackground() throws Exception {
          // getSelection returns a new list, and rows are removed on the event thread in process.
          for (ScannerDialog.ScannedDocument sd : documents) {
            // No file work happens off the event thread. Publishing only passes each document, in
            // order, to process.
            publish(sd);
          }
          return documents.size();
        }

        @Override
        protected void process(List<ScannerDialog.ScannedDocument> chunks) {
          for (ScannerDialog.ScannedDocument sd : chunks) {
            // The listener is called directly, so it has handled the file before the row is
            // removed. The removal fires a delete event that re-evaluates the attach buttons.
            actionListener.actionPerformed(new ActionEvent(sd.getFile(), ActionEvent.ACTION_PERFORMED, COMMAND_ATTACH_JPG));
            tableModel.remove(sd);
          }
        }
      };

      worker.addPropertyChangeListener(new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent evt) {
          SwingWorker sw = (SwingWorker) evt.getSource();
          if (evt.getPropertyName().equals("state")) {
            if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
              setBusy(true);
            } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
              setBusy(false);
              try {
                sw.get();
              } catch (Exception ex) {
                Main.getInstance().showException(ScannerDialog.this, ex);
              }
            }
          }
        }
      });
      worker.execute();


    }
  }

  /**
   * Merges the checked JPEGs into one temporary A4 PDF, one image per page in row order, and sends
   * that file to the caller.
   */
  private class AttachAsPdfAction extends MnemonicAction {

    public AttachAsPdfAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
      super(text, icon, desc, keyStroke);
    }

    @Override
    public void actionPerformed(ActionEvent e) {

      // The checked rows are read on the event thread before the worker starts.
      final List<ScannerDialog.ScannedDocument> selection = tableModel.getSelection();
      worker = new SwingWorker<File, ScannerDialog.ScannedDocument>() {

        @Override
        protected File doInBackground() throws Exception {
          // Zero margins make the image area the whole A4 page.
          float marginLeft = 0.0f;
          float marginRight = 0.0f;
          float marginTop = 0.0f;
          float marginBottom = 0.0f;

          // step 1: creation of a document-object
          Document document = new Document(PageSize.A4, marginLeft, marginRight, marginTop, marginBottom);

          // step 2:
          // we create a writer that listens to the document
          // and directs a PDF-stream to a file 

          File outputFile = File.createTempFile(getDocumentName(), ".pdf");
          // The PDF is deleted when the JVM exits, so the listener must copy it if it has to
          // outlive the application.
          outputFile.deleteOnExit();

          // The writer must be attached before open so that page content is streamed into the
          // temporary file.
          PdfWriter.getInstance(document, new FileOutputStream(outputFile));

          // step 3: we open the document
          document.open();

          // Page size less margins. With zero margins this is the full A4 page in points, about
          // 595 by 842.
          float width = document.getPageSize().getWidth() - (marginLeft + marginRight);
          float height = document.getPageSize().getHeight() - (marginBottom + marginTop);

          for (Iterator<ScannerDialog.ScannedDocument> i = selection.iterator(); i.hasNext();) {
            ScannerDialog.ScannedDocument sd = i.next();

            // Each selected JPEG is loaded from its file URL; a file that cannot be read throws
            // and ends the worker.
            Image img = Image.getInstance(sd.getFile().toURI().toURL());

            // The image is anchored at the bottom-left margin corner, then scaled with its aspect
            // ratio kept. Example: 2480x3508 pixels gives factors 595/2480 ≈ 0.2399 and 842/3508 ≈
            // 0.2400, so the smaller one is used and the image ends up about 595 by 841.6 points.
            img.setAbsolutePosition(marginLeft, marginBottom);
            img.scaleToFit(width, height);

            document.add(img);

            // set a new page
            document.newPage();

            // hand the document to the event thread, which removes it from the table
            publish(sd);

          }

          // step 5: we close the document

          document.close();
          document = null;

          // The file is returned only after close has flushed it, so the DONE handler gets a
          // complete PDF from get().
          return outputFile;
        }

        @Override
        protected void process(List<ScannerDialog.ScannedDocument> chunks) {
          for (ScannerDialog.ScannedDocument sd : chunks) {
            tableModel.remove(sd);
          }
        }
      };

      worker.addPropertyChangeListener(new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent evt) {
          SwingWorker sw = (SwingWorker) evt.getSource();
          if (evt.getPropertyName().equals("state")) {
            if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
              setBusy(true);
            } else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
              setBusy(false);
              // The attach event fires only when get() succeeds. Any failure, from reading an
              // image or writing the PDF, goes to showException and no event is sent.
              try {
                File f = (File) sw.get();
                actionListener.actionPerformed(new ActionEvent(f, ActionEvent.ACTION_PERFORMED, COMMAND_ATTACH_PDF));
              } catch (Exception ex) {
                Main.getInstance().showException(ScannerDialog.this, ex);
              }
            }
          }
        }
      });
      worker.execute();
    }
  }

  private class CloseAction extends MnemonicAction {

    public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
      super(text, icon, desc, keyStroke);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // let user confirm if scanner is busy or scanned documents are still listed
      if (isBusy() || tableModel.getRowCount() > 0) {
        String yes = Main.getInstance().translate("YES");
        String no = Main.getInstance().translate("NO");
        int result =
          JOptionPane.showOptionDialog(ScannerDialog.this,
          Main.getInstance().translate("SCAN_DIALOG_CLOSE_CONFIRMATION"),
          Main.getInstance().translate("QUESTION_TITLE"),
          JOptionPane.YES_NO_OPTION,
          JOptionPane.QUESTION_MESSAGE,
          null,
          new Object[]{yes, no},
          no);
        // Only an explicit "yes" closes the dialog. Dismissing the option pane returns
        // CLOSED_OPTION, and the dialog then stays open.
        if (result != javax.swing.JOptionPane.YES_OPTION) {
          return;
        }
      }
      // Disposing does not stop a running worker, so cancel(true) asks for its thread to be
      // interrupted first.
      if (worker != null && worker.isDone() == false) {
        worker.cancel(true);
      }
      ScannerDialog.this.dispose();
    }
  }

  /**
   * Field initializers run before the constructor body, so initComponents and the Escape binding
   * can use these actions. The scan action has an empty label and shows only its icon.
   */
  ScanAction scanAction = new ScanAction("", IconBundle.getSmallIcon(IconType.SCANNER), Main.getInstance().translate("SCAN_DESC"), null);
  AttachAsJpgAction attachAsJpgAction = new AttachAsJpgAction(Main.getInstance().translate("ADD_AS_JPG"), IconBundle.getSmallIcon(IconType.IMAGE), Main.getInstance().translate("ADD_AS_JPG_DESC"), null);
  AttachAsPdfAction attachAsPdfAction = new AttachAsPdfAction(Main.getInstance().translate("ADD_AS_PDF"), IconBundle.getSmallIcon(IconType.PDF), Main.getInstance().translate("ADD_AS_PDF_DESC"), null);
  CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"), IconBundle.getSmallIcon(IconType.CLOSE), Main.getInstance().translate("CLOSE_DESC"), null);

  /**
   * Builds the source row, the document table and the button row. It needs the action fields to
   * exist and must run before the window opens, because setBusy and the open handler use
   * sourceCombo, showUiCheck and tableModel.
   */
  public void initComponents() {

    setLayout(new BorderLayout(5, 5));

    /* SOURCE PANEL */
    final JPanel sourcePanel = new JPanel(new TableLayout(new double[][]{{TableLayout.FILL, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED}, {TableLayout.PREFERRED}}));
    sourcePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));

    // add scanner combobox, select scanner if settings are found
    sourceCombo = new JComboBox();

    // renderer for source items
    sourceCombo.setRenderer(new DefaultListCellRenderer() {

      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // A null value, shown when the combo has no sources, gets a translated placeholder instead
        // of a source name.
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value != null) {
          Source s = (Source) value;
          label.setText(s.getSourceName());
        } else {
          label.setText(Main.getInstance().translate("NO_SCAN_SOURCE"));
        }
        return label;
      }
    });


    // Constraints are "column,row,halign,valign". The combo takes the FILL column 0, the check and
    // button take the preferred columns 2 and 4, and columns 1 and 3 are 5-pixel gaps.
    sourcePanel.add(sourceCombo, "0,0,f,c");

    // add configure check
    showUiCheck = new JCheckBox(Main.getInstance().translate("CONFIGURE"));
    showUiCheck.setSelected(true);

    // The description is shown as a hover tooltip rather than a permanently open balloon; the last
    // call gives its delays in milliseconds.
    BalloonTip bt = new BalloonTip(showUiCheck, Main.getInstance().translate("SHOW_SCANNER_UI_DESC"));
    bt.setCloseButton(null);
    bt.getContents().setFont(bt.getContents().getFont().deriveFont(Font.PLAIN));
    bt.setPositioner(new LeftAbovePositioner(5, 5));
    ToolTipUtils.balloonToToolTip(bt, 200, 100000);

    sourcePanel.add(showUiCheck, "2,0,f,c");

    sourcePanel.add(new JButton(scanAction), "4,0,f,c");

    add(sourcePanel, BorderLayout.NORTH);

    /* CONTENT PANEL */
    JPanel contentPanel = new JPanel(new BorderLayout());
    contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));

    // table
    tableModel = new DocumentTableModel();
    // Both attach actions follow the checkbox column: they are enabled whenever at least one row
    // is checked and the dialog is not busy, after every insert, delete or update.
    tableModel.addTableModelListener(new TableModelListener() {

      public void tableChanged(TableModelEvent e) {
        boolean enabled = !isBusy() && tableModel.getSelectionSize() > 0;
        attachAsJpgAction.setEnabled(enabled);
        attachAsPdfAction.setEnabled(enabled);
      }
    });
    table = new JTable(tableModel);
    table.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(MouseEvent e) {
        // A double-click opens the file with the desktop's default application, only when exactly
        // one row is selected. The selected view row is converted to a model index before the
        // lookup.
        if (e.getClickCount() == 2 && e.isConsumed() == false && table.getSelectedRowCount() == 1) {
          int index = table.convertRowIndexToModel(table.getSelectedRow());
          ScannedDocument sd = tableModel.getDocumentAt(index);
          try {
            Desktop.getDesktop().open(sd.getFile());
          } catch (IOException ex) {
            // An open failure shows a translated message instead of the exception.
            JOptionPane.showMessageDialog(ScannerDialog.this, Main.getInstance().translate("DESKTOP_OPEN"));
          }
        }
      }
    });
    // Drag and drop inserts between rows, with one row selected at a time, through the row
    // transfer handler.
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.setDragEnabled(true);
    table.setDropMode(DropMode.INSERT_ROWS);
    table.setTransferHandler(new TableRowTransferHandler(table));


    // The checkbox column is kept narrow and fixed. The size column gets a renderer that formats
    // the byte count.
    TableColumn tc = table.getColumn(tableModel.getColumnName(0));
    tc.setMaxWidth(30);
    tc.setResizable(false);
    tc = table.getColumn(tableModel.getColumnName(2));
    tc.setMaxWidth(75);
    tc.setCellRenderer(new SizeTableRenderer());

    table.setOpaque(false);

    contentPanel.add(new JScrollPane(table), BorderLayout.CENTER);

    add(contentPanel, BorderLayout.CENTER);


    /* BUTTON PANEL */
    JPanel buttonPanel = new JPanel();

    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));


    // Hidden until setBusy(true) shows it; the glue after it pushes the action buttons to the
    // right.
    busyLabel.setVisible(false);
    busyLabel.setBusy(false);
    buttonPanel.add(busyLabel);
    buttonPanel.add(Box.createHorizontalGlue());

    // the two possible actions
    attachAsJpgAction.setEnabled(false);
    buttonPanel.add(new JButton(attachAsJpgAction));
    buttonPanel.add(Box.createHorizontalStrut(5));


    attachAsPdfAction.setEnabled(false);
    buttonPanel.add(new JButton(attachAsPdfAction));
    buttonPanel.add(Box.createHorizontalStrut(5));

    // close
    buttonPanel.add(new JButton(closeAction));

    // buttonPanel
    add(buttonPanel, BorderLayout.SOUTH);

  }

  /**
   * Keeps the default zero-padded three-digit name format.
   */
  public ScannerDialog(Window owner, ActionListener actionListener) {
    this(owner, actionListener, null);
  }

  /**
   * Increments first and then formats, so names run 001, 002 and so on with the default format.
   * File.createTempFile needs a prefix of at least three characters, so a custom format must
   * produce that. After construction the counter keeps counting across scans.
   */
  public String getDocumentName() {
    fileCounter++;
    return String.format(fileNameFormat, fileCounter);
  }

  /**
   * A custom format is passed to String.format with the counter as argument 1; null keeps the
   * default.
   */
  public ScannerDialog(Window owner, ActionListener actionListener, String fileNameFormat) {
    super(owner);

    this.actionListener = actionListener;

    if (fileNameFormat != null) {
      this.fileNameFormat = fileNameFormat;
    }

    setTitle(Main.getInstance().translate("DOCUMENT_SCANNING"));
    setModalityType(Dialog.ModalityType.MODELESS);
    // Closing the window goes through windowClosing to the close action, so the confirmation can
    // keep the dialog open.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

    // Centers a 640x480 dialog over the owner, which must not be null. Example: an owner at x=100
    // with width 1280 gives x = 100 + (1280-640)/2 = 420.
    Dimension dim = new Dimension(640, 480);
    setLocation(getOwner().getBounds().x + (getOwner().getSize().width - dim.width) / 2,
      getOwner().getBounds().y + (getOwner().getSize().height - dim.height) / 2);
    setSize(dim);

    KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    // escape closes the dialog; the close action itself serves as the listener
    getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

    // Must run before the window listener below, which fills sourceCombo when the window opens.
    initComponents();

    this.fileCounter = 0;

    addWindowListener(
      new WindowAdapter() {

        @Override
        public void windowOpened(WindowEvent e) {
          // Deferred until after the open event. Enumeration still runs on the event thread,
          // between setBusy(true) and setBusy(false).
          SwingUtilities.invokeLater(new Runnable() {

            public void run() {
              setBusy(true);
              try {
                Source[] sources = SourceManager.instance().getAllSources();
                for (Source s : sources) {
                  sourceCombo.addItem(s);
                }

                // Restores the saved source by matching its stored name. With no setting or no
                // match, the combo keeps its first added source selected.
                Setting s = Main.getInstance().getSession().getEmployee().getSetting("jtwain.source");
                if (s != null) {
                  DefaultComboBoxModel sourceComboBoxModel = (DefaultComboBoxModel) sourceCombo.getModel();
                  for (int i = 0; i < sourceComboBoxModel.getSize(); i++) {
                    Object o = sourceComboBoxModel.getElementAt(i);
                    if (o instanceof Source && ((Source) o).getSourceName().equals(s.getValue())) {
                      sourceCombo.setSelectedItem(o);
                      break;
                    }
                  }
                }

                // Added after the list is filled and the selection restored, so those programmatic
                // changes do not re-save the setting; each later user choice is stored.
                sourceCombo.addActionListener(new ActionListener() {

                  public void actionPerformed(ActionEvent e) {
                    Object item = sourceCombo.getSelectedItem();
                    if (item != null) {
                      Source s = (Source) item;
                      Map<String, String> map = new HashMap<String, String>();
                      try {
                        map.put("jtwain.source", s.getSourceName());
                        Main.getInstance().getSession().getEmployee().storeSettings(map, false);
                      } catch (Exception ex) {
                        // A failure to store the setting is only printed; the selection still
                        // changes.
                        ex.printStackTrace();
                      }
                    }
                  }
                });

                // The manager is closed once the list is built; the scan worker obtains it again
                // through instance() on each run.
                SourceManager.closeSourceManager();

              } catch (JTwainException ex) {
                Main.getInstance().showException(ScannerDialog.this, ex);
              } finally {
                // The controls are unlocked whether or not listing the sources failed.
                setBusy(false);
              }
            }
          });
        }

        @Override
        public void windowClosing(WindowEvent e) {
          // Same confirmation path as the Close button and the Escape key.
          closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        }
      });
  }

  /**
   * Required by the interface; the dialog ignores these events.
   */
  public void propertyChange(PropertyChangeEvent evt) {
  }
}
