/*
 * A modal Swing dialog for creating, viewing and editing a template record and the file attached
 * to it. The constructor builds the form with initComponents, and the caller can then load an
 * existing template with setTemplate and switch modes with setEditable. The type list is filled
 * once the window opens. Each slow action (save, view, edit or export the file) runs in a
 * SwingWorker, and a shared busy layer is locked while it works. Picking a file reads it into the
 * dialog's file fields, and save passes these fields to Template.insert or Template.update,
 * depending on whether a template is loaded.
 */
package eu.valvalin.r2.core.view;

import com.twmacinta.util.MD5;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Template;
import eu.valvalin.r2.core.model.TemplateType;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.document.LimitedPlainDocument;
import eu.valvalin.r2.core.watcher.FileWatcher;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.activation.MimetypesFileTypeMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;

public class TemplateDialog extends OperationDialog {

    /**
     * getRGB packs alpha into the top byte, so an opaque colour gives eight hex digits, and
     * dropping the first two leaves the six RRGGBB digits.
     */
    private static final String disabledForegroundHex = Integer.toHexString(UIManager.getColor("Label.disabledForeground").getRGB()).substring(2);

    public static File currentDirectory = null;

    /**
     * Null means the dialog is creating a new template. SaveAction branches on it and assigns the
     * inserted template back here.
     */
    private Template template = null;

    private static Log log = LogFactory.getLog(TemplateDialog.class);

    /**
     * Created in initComponents. Its locked flag is what SaveAction and CloseAction check before
     * acting.
     */
    private BusyPainterUI busyUI = null;

    private JButton saveButton = null;
    private JButton editButton = null;
    private JPanel buttonPanel = null;

    /**
     * Built with a LimitedPlainDocument of 255 and laid out as two rows by ten columns.
     */
    private JTextArea titleArea = new JTextArea(new LimitedPlainDocument(255), null, 2, 10);
    private JTextArea keywordsArea = new JTextArea(5, 10);

    /**
     * Stays empty until the windowOpened handler loads the types, so selecting an item before then
     * has nothing to match.
     */
    private DefaultComboBoxModel<TemplateType> typeComboModel = new DefaultComboBoxModel<TemplateType>();
    private JComboBox<TemplateType> typeCombo = new JComboBox<TemplateType>(typeComboModel);

    private JTextField ownerField = new JTextField();

    private JCheckBox personalCheck = new JCheckBox(Main.getInstance().translate("TEMPLATE_PERSONAL"));

    private JTextField nameField = new JTextField();
    private JTextField extField = new JTextField( 3);
    private JTextField sizeField = new JTextField( 5);

    private JButton fileSelectButton = null;

    /**
     * These six fields describe a newly picked file or the result of an external edit. fileContent
     * stays null until one of those happens. In that case view and export fall back to the
     * template's stored content, and update is told that no new file was given.
     */
    private String fileName = null;
    private String fileExt = null;
    private int fileSize = 0;
    private byte[] fileContent = null;
    private String fileMime = null;
    private String fileChecksum = null;

    /**
     * Used as the owner for insert and update, and shown as the owner when no template is loaded.
     */
    private Employee employee = null;

    /**
     * Reads template.getOwnerId(), so a template must be set before this is called. It also uses
     * buttons that initComponents creates.
     */
    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        saveButton.setVisible(editable);
        // Edit rights go to the template's owner or to the login "root". For example, employee id
        // 7 viewing a template owned by id 7 sees the Edit button when not editable.
        boolean hasPrivilege = Main.getInstance().getSession().getEmployee().getId() == template.getOwnerId()
                || Main.getInstance().getSession().getEmployee().getLogin().equals("root");
        editButton.setVisible(!editable && hasPrivilege);
        fileSelectAction.setEnabled(editable);
        titleArea.setEditable(editable);
        keywordsArea.setEditable(editable);
        typeCombo.setEnabled(editable);
        personalCheck.setEnabled(editable);
        // This enables file editing purely on the mode. FileSelectAction narrows it again to an
        // existing template after a new pick.
        fileEditAction.setEnabled(editable);
    }

    /**
     * A null template leaves every field as it was. The title uses the edit or view key as
     * isEditable() stands at call time, so a later setEditable does not retitle.
     */
    public void setTemplate( Template template ) {
        this.template = template;
        if( this.template != null ) {
            setTitle(Main.getInstance().translate(isEditable() ? "DIALOG_TEMPLATE_EDIT" : "DIALOG_TEMPLATE_VIEW") + ": " + template.getName());

            titleArea.setText(template.getTitle());
            keywordsArea.setText(template.getKeywords());
            // The combo may still be empty here. The windowOpened handler repeats this selection
            // after it loads the types.
            typeCombo.setSelectedItem(template.getType());
            ownerField.setText(template.getOwnerName());
            personalCheck.setSelected(template.isPersonal());

            nameField.setText(template.getName());
            extField.setText(template.getExt());
            sizeField.setText(Main.getInstance().getSizeFormat().format(template.getSize()));

            // A stored template already has content, so view, edit and export become usable at
            // once.
            fileViewAction.setEnabled(true);
            fileEditAction.setEnabled(true);
            fileSaveAction.setEnabled(true);
        }
    }

    public Template getTemplate() {
        return template;
    }

    /**
     * Validates nothing itself. It hands the form values to the model layer and turns any failure
     * into a translated error dialog.
     */
    private class SaveAction extends MnemonicAction {

        public SaveAction( String text, ImageIcon icon, String desc, KeyStroke keyStroke ) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed( ActionEvent e ) {

            // Ignoring clicks while locked prevents a second save from starting while a worker is
            // still running.
            if( ! TemplateDialog.this.isEditable() || busyUI.isLocked() )
                return;

            SwingWorker<Template, Void> saveWorker = new SwingWorker<Template,Void>() {

                @Override
                protected Template doInBackground() throws Exception {
                    // Insert path. The returned template replaces the null field, so a later save
                    // on the same dialog would take the update path.
                    if( TemplateDialog.this.template == null ) {

                        TemplateDialog.this.fireInsertStartedEvent();

                        template = Template.insert(
                                (TemplateType)typeCombo.getSelectedItem(),
                                titleArea.getText().trim(),
                                keywordsArea.getText().trim(),
                                employee,
                                fileContent,
                                fileMime,
                                fileExt,
                                fileName,
                                fileChecksum,
                                fileSize,
                                personalCheck.isSelected()
                        );

                        TemplateDialog.this.fireInsertDoneEvent(template);

                    }
                    else {

                        TemplateDialog.this.fireUpdateStartedEvent();

                        // The last argument is true only when a file was picked or an external
                        // edit was saved, since those are the only places fileContent is set.
                        template.update(
                                (TemplateType)typeCombo.getSelectedItem(),
                                titleArea.getText().trim(),
                                keywordsArea.getText().trim(),
                                employee,
                                fileContent,
                                fileMime,
                                fileExt,
                                fileName,
                                fileChecksum,
                                fileSize,
                                personalCheck.isSelected(),
                                fileContent != null
                        );

                        TemplateDialog.this.fireUpdateDoneEvent(template);

                    }

                    return template;
                }

            };

            // The worker reports progress through "state" property changes. STARTED locks the
            // layer and DONE unlocks it, then closes the dialog or shows the error.
            saveWorker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if( evt.getPropertyName().equals("state") ) {
                        if( evt.getNewValue().equals(SwingWorker.StateValue.STARTED) ) {
                            busyUI.setLocked(true);
                        }
                        else if( evt.getNewValue().equals(SwingWorker.StateValue.DONE) ) {
                            try {
                                @SuppressWarnings({ "unused", "unchecked" })
                                Template t = ((SwingWorker<Template, Void>)evt.getSource()).get();
                                // Must unlock before calling closeAction, because CloseAction
                                // disposes only when the layer is not locked.
                                busyUI.setLocked(false);
                                closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                            }
                            catch( Exception ex ) {
                                busyUI.setLocked(false);

                                String msg = null;
                                if( ex.getCause() != null && ex.getCause() instanceof ModelException ) {
                                    ModelException me = (ModelException)ex.getCause();
                                    // A ModelException message is a translation key. The
                                    // "UNKNOWN_MSG" key gets the nested cause's message appended
                                    // after a line break.
                                    if( me.getMessage().equals("UNKNOWN_MSG") )
                                        msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
                                    else
                                        msg = Main.getInstance().translate(me.getMessage());
                                }
                                else
                                    msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getCause().getMessage();

                                JOptionPane.showMessageDialog(TemplateDialog.this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
                            }
                            finally {
                                @SuppressWarnings({ "unchecked", "rawtypes" })
                                SwingWorker<Template, Void> worker = (SwingWorker)evt.getSource();
                                // Removing the listener in finally detaches it whether the save
                                // succeeded or failed.
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }


            });

            // Locking here, before execute, rather than waiting for the STARTED event closes the
            // gap in which a second click could pass the isLocked check.
            busyUI.setLocked(true);
            saveWorker.execute();

        }

    }


    /**
     * Both the Close button and the window's close box (see the constructor) end up here, so the
     * dialog stays open while any locked operation runs.
     */
    private class CloseAction extends MnemonicAction {

        public CloseAction( String text, ImageIcon icon, String desc, KeyStroke keyStroke ) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            if( ! busyUI.isLocked() )
                TemplateDialog.this.dispose();
        }

    }

    private class FileSelectAction extends MnemonicAction {

        public FileSelectAction( String text, ImageIcon icon, String desc, KeyStroke keyStroke ) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            
            // A native load dialog. setVisible blocks until the user picks a file or cancels.
            FileDialog fd = new FileDialog(TemplateDialog.this, Main.getInstance().translate("FILE_INSERT_TITLE"), FileDialog.LOAD);
            fd.setMultipleMode(false);
            fd.setVisible(true);
            // Cancelling gives an empty file array, which becomes null and ends the action with
            // nothing changed.
            final File selectedFile = fd.getFiles().length > 0 ? fd.getFiles()[0] : null;            
            if( selectedFile == null )
                return;

            // The limit is in bytes, read from the "pattern.maxfilesize" setting with 10485760 as
            // the default. A non-numeric setting makes Integer.valueOf throw
            // NumberFormatException.
            int maxSize = Integer.valueOf(Main.getInstance().getSetting("pattern.maxfilesize", "10485760"));
            final long fileLen = selectedFile.length();

            // With the default, a 10485761-byte file is rejected and a 10485760-byte file is
            // accepted.
            if( fileLen > (long)maxSize ) {
                String msg = String.format(
                    Main.getInstance().translate("FILE_TOO_BIG_MSG"),
                    Main.getInstance().getSizeFormat().format(maxSize)
                );
                JOptionPane.showMessageDialog(TemplateDialog.this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
                return;
            }

            // The read is queued to run later on the event thread, after this handler returns.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {

                    try {

                        busyUI.setLocked(true);

                        FileInputStream fis = new FileInputStream(selectedFile);

                        // The cast to int cannot overflow here, because fileLen has already been
                        // checked to be no larger than maxSize, which is an int.
                        TemplateDialog.this.fileContent = new byte[(int)fileLen];
                        try {
                            // readNBytes keeps reading until the array is full or the stream ends.
                            // If the file shrank after length() was taken, the array's tail stays
                            // zero.
                            fis.readNBytes(fileContent, 0, fileContent.length);
                        }
                        finally {
                            fis.close();
                        }

                        // The checksum is the hex MD5 of the exact bytes just read.
                        MD5 md5 = new MD5();
                        md5.Update(fileContent);

                        TemplateDialog.this.fileChecksum = md5.asHex();
                        TemplateDialog.this.fileName = selectedFile.getName();

                        // The extension is the text after the last dot, so "report.final.docx"
                        // gives "docx". A name without a dot leaves fileExt null.
                        int lastDotIndex = fileName.lastIndexOf('.');
                        if( lastDotIndex > -1 )
                            TemplateDialog.this.fileExt = fileName.substring(lastDotIndex + 1);
                        else
                            TemplateDialog.this.fileExt = null;

                        // Safe as an int for the same reason as the array size above.
                        TemplateDialog.this.fileSize = (int)fileLen;

                        MimetypesFileTypeMap mimeMap = new MimetypesFileTypeMap();
                        // MimetypesFileTypeMap picks the type from the file name. An unknown
                        // extension gives "application/octet-stream".
                        TemplateDialog.this.fileMime = mimeMap.getContentType(selectedFile);

                        // GUI
                        nameField.setText(fileName);
                        extField.setText(fileExt);
                        sizeField.setText(Main.getInstance().getSizeFormat().format(fileSize));

                        fileViewAction.setEnabled(true);
                        // File editing works on the stored template's file through getTemplate(),
                        // so it is offered only in edit mode for an existing template.
                        fileEditAction.setEnabled(isEditable() && template != null);
                        fileSaveAction.setEnabled(true);

                    }
                    catch( IOException ex ) {

                        // Any read failure keeps the fields from the previous pick. Fields
                        // assigned before the failure (content, checksum) may already hold the new
                        // data.
                        JOptionPane.showMessageDialog(TemplateDialog.this, Main.getInstance().translate("FILE_READ_MSG"), Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);

                    }
                    finally {
                        // Unlocks in finally so a failed read does not leave the dialog stuck in
                        // the busy state.
                        busyUI.setLocked(false);
                    }

                }

            });

        }

    }

    /**
     * Opens a read-only temporary copy of the file in the desktop's default application.
     */
    private class FileViewAction extends MnemonicAction {

        public FileViewAction( String text, ImageIcon icon, String desc, KeyStroke keyStroke ) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed( ActionEvent e ) {

            SwingWorker<Void, Void> worker = new SwingWorker<Void,Void>() {

                @Override
                protected Void doInBackground() throws Exception {

                    // The "app.tmp" setting overrides the JVM temp directory.
                    String tmpdir = Main.getInstance().getSetting("app.tmp", System.getProperty("java.io.tmpdir"));

                    // The suffix is a dot plus the extension field, so the desktop can choose an
                    // application by extension. An empty extension gives a bare "." suffix.
                    File file = File.createTempFile("~r2", "." + extField.getText(), new File(tmpdir));
                    // The copy is removed when the JVM exits normally, not when the viewer closes.
                    file.deleteOnExit();

                    FileOutputStream fos = new FileOutputStream(file);

                    try {
                        // Bytes from a new pick or an edit take priority over the template's
                        // stored content.
                        fos.write(fileContent != null ? fileContent : template.getContent());
                    }
                    finally {
                        fos.close();
                    }
                    // Marks the copy read-only so changes made in the viewer cannot be written
                    // over it.
                    file.setReadOnly();

                    Desktop.getDesktop().open(file);

                    return null;
                }

            };

            worker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if( evt.getPropertyName().equals("state") ) {
                        @SuppressWarnings({ "unchecked", "rawtypes" })
                        SwingWorker<Void,Void> worker = (SwingWorker)evt.getSource();
                        if( evt.getNewValue().equals(SwingWorker.StateValue.STARTED) ) {
                            busyUI.setLocked(true);
                        }                                
                        else if( evt.getNewValue().equals(SwingWorker.StateValue.DONE) ) {
                            // Unlocks before inspecting the result, so an error dialog does not
                            // leave the busy layer locked.
                            busyUI.setLocked(false);
                            try {
                                @SuppressWarnings("unused")
                                Object res = worker.get();
                            }
                            catch( Exception ex ) {
                                String msg = null;
                                // An IOException cause, such as a failed write or a failed desktop
                                // open, maps to the generic write-failure message. A
                                // ModelException maps as in SaveAction.
                                if( ex.getCause() != null ) {
                                    if( ex.getCause() instanceof ModelException ) {
                                        ModelException me = (ModelException)ex.getCause();
                                        if( me.getMessage().equals("UNKNOWN_MSG") )
                                            msg = Main.getInstance().translate(me.getMessage()) + ":\n" + me.getCause().getMessage();
                                        else
                                            msg = Main.getInstance().translate(me.getMessage());
                                    }
                                    else if( ex.getCause() instanceof IOException ) {
                                        msg = Main.getInstance().translate("FILE_WRITE_MSG");
                                    }
                                }
                                else
                                    msg = Main.getInstance().translate(ex.getMessage()) + ":\n" + ex.getMessage();
                                JOptionPane.showMessageDialog(TemplateDialog.this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
                            }
                            finally {
                                worker.removePropertyChangeListener(this);
                            }
                        }
                    }
                }
            });

            // Unlike save, nothing is locked before execute. The lock comes only with the STARTED
            // event.
            worker.execute();

        }

    }

    /**
     * Writes the stored file to a temporary location, opens it for editing, and registers it with
     * the application's file watcher so that saved edits flow back into the template.
     */
    private class FileEditAction extends MnemonicAction {

        public FileEditAction( String text, ImageIcon icon, String desc, KeyStroke keyStroke ) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed( ActionEvent e ) {

            SwingWorker<File, Void> worker = new SwingWorker<File,Void>() {

                @Override
                protected File doInBackground() throws Exception {

                    // Uses the stored template, not fileContent, which is why this action needs a
                    // loaded template.
                    File f = getTemplate().saveFileToTmp();

                    try {
                        // Desktop.edit throws when editing is unsupported or no editor is
                        // registered. Falling back to open still shows the file.
                        Desktop.getDesktop().edit(f);
                    }
                    catch( Exception uoex ) {
                        Desktop.getDesktop().open(f);
                    }

                    // The watcher gets the file, this callback, the template as its parameter, and
                    // the dialog as owner. The callback receives a FileWatcher.Record as the event
                    // source.
                    Main.getInstance().getFileWatcher().addFile(f, new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            FileWatcher.Record r = (FileWatcher.Record)e.getSource();
                            if( e.getActionCommand().equals("ACTION_SAVE") ) {
                                Template t = (Template)r.getParam();
                                try {
                                    // On "ACTION_SAVE", the changed file is pushed into the
                                    // template first. The dialog's fields are then refreshed from
                                    // the template.
                                    template.updateFile(r.getFile());
                                    // Keeps the dialog's file data in step with the stored file, so
                                    // view and save show the edited bytes and a later update,
                                    // which sees fileContent != null, writes the file's details back.
                                    fileContent = template.getContent();
                                    fileName = template.getName();
                                    fileExt = template.getExt();
                                    fileMime = template.getMime();
                                    fileChecksum = template.getChecksum();
                                    fileSize = template.getSize();
                                }
                                catch (ModelException ex) {
                                    // A failed update leaves the dialog's file fields unchanged.
                                    Main.getInstance().showException(TemplateDialog.this, ex);
                                }
                            }
                            else if( e.getActionCommand().equals("ACTION_REMOVE") ) {
                                // On "ACTION_REMOVE", the file is taken off the watcher so it is
                                // no longer tracked.
                                Main.getInstance().getFileWatcher().removeFile(r.getFile());
                            }
                        }
                    }, getTemplate(), TemplateDialog.this);

                    // The temporary file is returned only to complete the worker. The DONE handler
                    // discards it and only checks for failure.
                    return f;
                }

            };

            worker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if( evt.getPropertyName().equals("state") ) {
                        @SuppressWarnings({ "unchecked", "rawtypes" })
                        SwingWorker<File,Void> worker = (SwingWorker)evt.getSource();
                        if( evt.getNewValue().equals(SwingWorker.StateValue.STARTED) ) {
                            busyUI.setLocked(true);
                        }                                
                        else if( evt.getNewValue().equals(SwingWorker.StateValue.DONE) ) {
                            busyUI.setLocked(false);
                            try {
                                @SuppressWarnings("unused")
                                Object res = worker.get();
                            }
                            catch( Exception ex ) {
                                // Unlike view and export, errors here go to the application's
                                // generic exception display.
                                Main.getInstance().showException(TemplateDialog.this, ex);
                            }
                            finally {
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
     * Exports the current bytes to a path the user chooses, using the same source priority as
     * viewing.
     */
    private class FileSaveAction extends MnemonicAction {

        public FileSaveAction( String text, ImageIcon icon, String desc, KeyStroke keyStroke ) {
            super(text, icon, desc, keyStroke);
        }

        @Override
        public void actionPerformed( ActionEvent e ) {

            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fileChooser.setDialogTitle(Main.getInstance().translate("FILE_INSERT_TITLE"));
            // Pre-fills the chooser with the shown file name. The path is relative, so the chooser
            // resolves it against its current directory.
            fileChooser.setSelectedFile(new File(nameField.getText()));

            int result = fileChooser.showSaveDialog(TemplateDialog.this);

            // Cancel or error leaves without writing anything.
            if( result != JFileChooser.APPROVE_OPTION )
                return;

            final File selectedFile = fileChooser.getSelectedFile();

            SwingWorker<Void, Void> worker = new SwingWorker<Void,Void>() {

                @Override
                protected Void doInBackground() throws Exception {

                    // FileOutputStream creates the file or truncates an existing one.
                    FileOutputStream fos = new FileOutputStream(selectedFile);

                    try {
                        fos.write(fileContent != null ? fileContent : template.getContent());
                    }
                    finally {
                        fos.close();
                    }

                    return null;
                }

            };

            worker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if( evt.getPropertyName().equals("state") ) {
                        @SuppressWarnings({ "unchecked", "rawtypes" })
                        SwingWorker<Void,Void> worker = (SwingWorker)evt.getSource();
                        if( evt.getNewValue().equals(SwingWorker.StateValue.STARTED) ) {
                            busyUI.setLocked(true);
                        }                                
                        else if( evt.getNewValue().equals(SwingWorker.StateValue.DONE) ) {
                            busyUI.setLocked(false);
                            try {
                                @SuppressWarnings("unused")
                                Object res = worker.get();
                            }
                            catch( Exception ex ) {
                                String msg = null;
                                if( ex.getCause() != null ) {
                                    if( ex.getCause() instanceof ModelException ) {
                                        ModelException me = (ModelException)ex.getCause();
                                        if( me.getMessage().equals("UNKNOWN_MSG") )
                                            msg = Main.getInstance().translate(me.getMessage()) + ":\n" + me.getCause().getMessage();
                                        else
                                            msg = Main.getInstance().translate(me.getMessage());
                                    }
                                    else if( ex.getCause() instanceof IOException ) {
                                        msg = Main.getInstance().translate("FILE_WRITE_MSG");
                                    }
                                }
                                else
                                    msg = Main.getInstance().translate(ex.getMessage()) + ":\n" + ex.getMessage();
                                JOptionPane.showMessageDialog(TemplateDialog.this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
                            }
                            finally {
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
     * Switches a view-mode dialog into edit mode. setEditable then shows Save, hides Edit and
     * enables the form controls.
     */
    private class EditAction extends MnemonicAction {

        public EditAction( String text, ImageIcon icon, String desc, KeyStroke keyStroke ) {
            super( text, icon, desc, keyStroke );
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            TemplateDialog.this.setEditable( true );
        }

    }

    /**
     * Field initializers run before the constructor body, so these actions exist when the
     * constructor calls initComponents.
     */
    EditAction editAction = new EditAction(
            Main.getInstance().translate("EDIT"),
            IconBundle.getSmallIcon(IconType.EDIT),
            Main.getInstance().translate("TEMPLATE_EDIT_DESC"),
            null
    );

    SaveAction saveAction = new SaveAction(
        Main.getInstance().translate("SAVE"),
        IconBundle.getSmallIcon(IconType.SAVE),
        Main.getInstance().translate("SAVE_DESC"),
        null
    );

    CloseAction closeAction = new CloseAction(
        Main.getInstance().translate("CLOSE"),
        IconBundle.getSmallIcon(IconType.CLOSE),
        Main.getInstance().translate("CLOSE_DESC"),
        null   
    );    

    /**
     * The four file actions have empty text, so their buttons show only the icon, with the
     * description as the tooltip text passed to MnemonicAction.
     */
    FileSelectAction fileSelectAction = new FileSelectAction(
            "",
            IconBundle.getSmallIcon(IconType.SELECT),
            Main.getInstance().translate("TEMPLATE_FILE_SELECT_DESC"),
            null
    );

    FileViewAction fileViewAction = new FileViewAction(
            "",
            IconBundle.getSmallIcon(IconType.VIEW),
            Main.getInstance().translate("TEMPLATE_FILE_OPEN_DESC"),
            null
    );

    FileEditAction fileEditAction = new FileEditAction(
            "",
            IconBundle.getSmallIcon(IconType.EDIT),
            Main.getInstance().translate("TEMPLATE_FILE_EDIT_DESC"),
            null
    );

    FileSaveAction fileSaveAction = new FileSaveAction(
            "",
            IconBundle.getSmallIcon(IconType.SAVE),
            Main.getInstance().translate("TEMPLATE_FILE_SAVE_DESC"),
            null
    );

    /**
     * TableLayout sizes use -1 for fill and -2 for preferred size. Positive values are pixels, and
     * constraints read "column,row" plus alignment, or "c1,r1,c2,r2" for a span.
     */
    public void initComponents() {

        // The form panel fills the height, with 5-pixel gaps and preferred-height rows below it
        // for the file panel and the buttons.
        JPanel borderPanel = new JPanel( new TableLayout(
                new double[][] {
                    {-1},
                    {-1, 5, -2, 5, -2}
                }
        ) );
        borderPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Columns hold a label, the field that fills the width, and a trailing column for the
        // checkbox. The keywords row stretches while the other rows keep their preferred height.
        JPanel firstPanel = new JPanel( new TableLayout(
                new double[][] {
                    {5, -2, 5, -1, 10, -2, 5},    
                    {5, -2, 5, -1, 5, -2, 5, -2, 5}
                }
        ) );
        firstPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));

        JLabel titleLabel = new JLabel("<html>" + Main.getInstance().translate("TEMPLATE_TITLE") + "<em style=\"color: red\">*</em> :</html>");
        firstPanel.add(titleLabel, "1,1,r,t");
        // Spans columns 3 to 5 so the title area also covers the checkbox column.
        firstPanel.add(new JScrollPane(titleArea), "3,1,5,1");

        JLabel keywordsLabel = new JLabel(Main.getInstance().translate("TEMPLATE_KEYWORDS") + ":");
        firstPanel.add(keywordsLabel, "1,3,r,t");
        firstPanel.add(new JScrollPane(keywordsArea), "3,3,5,3");

        JLabel typeLabel = new JLabel("<html>" + Main.getInstance().translate("TEMPLATE_TYPE") + "<em style=\"color: red\">*</em> :</html>");
        firstPanel.add(typeLabel, "1,5,r,c");
        firstPanel.add(typeCombo, "3,5,5,5");

        JLabel ownerLabel = new JLabel(Main.getInstance().translate("TEMPLATE_OWNER") + ":");
        firstPanel.add(ownerLabel, "1,7,r,c");
        // The constructor calls this before setTemplate, so at that point template is null and the
        // employee is shown. That requires a non-null employee. setTemplate later overwrites it
        // with the owner's name.
        ownerField.setText( (template != null) ? template.getOwnerName() : employee.toString() );
        ownerField.setEditable(false);
        firstPanel.add(ownerField, "3,7,f,c");

        firstPanel.add(personalCheck, "5,7,r,c");

        borderPanel.add(firstPanel, "0,0,f,f");

        // Second panel
        JPanel secondPanel = new JPanel( new TableLayout(
                new double[][] {
                        {5, -2, 5, -1, 10, -2, 5, -2, 10, -2, 5, -2, 5, -2, 5},
                        {5, -2, 5}
                }
        ) );
        secondPanel.setBorder( BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")),
                Main.getInstance().translate("FILE")
        ));

        JLabel nameLabel = new JLabel(Main.getInstance().translate("TEMPLATE_NAME") + ":");
        // All three file fields are read-only and are filled only by setTemplate, a file pick or
        // nothing.
        nameField.setEditable(false);
        secondPanel.add(nameLabel, "1,1,r,c");
        secondPanel.add(nameField, "3,1,f,c");

        JLabel extLabel = new JLabel(Main.getInstance().translate("TEMPLATE_EXT") + ":");
        extField.setEditable(false);
        secondPanel.add(extLabel, "5,1,r,c");
        secondPanel.add(extField, "7,1,f,c");

        JLabel sizeLabel = new JLabel(Main.getInstance().translate("TEMPLATE_SIZE") + ":");
        sizeField.setEditable(false);
        secondPanel.add(sizeLabel, "9,1,r,c");
        secondPanel.add(sizeField, "11,1,f,c");

        fileSelectButton = new JButton(fileSelectAction);
        secondPanel.add(fileSelectButton, "13,1,r,c");

        borderPanel.add(secondPanel, "0,2,f,f");

        // Buttons panel
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        saveButton = new JButton(saveAction);
        saveButton.setBorder(Main.BUTTON_BORDER);
        buttonPanel.add(saveButton);

        editButton = new JButton(editAction);
        editButton.setBorder(Main.BUTTON_BORDER);
        // Hidden until setEditable decides whether the current user may edit.
        editButton.setVisible(false);
        buttonPanel.add(editButton);

        // FILE
        fileViewAction.setEnabled(false);
        buttonPanel.add(new JButton(fileViewAction));
        buttonPanel.add(Box.createHorizontalStrut(5));

        fileEditAction.setEnabled(false);
        buttonPanel.add(new JButton(fileEditAction));
        buttonPanel.add(Box.createHorizontalStrut(5));

        fileSaveAction.setEnabled(false);
        buttonPanel.add(new JButton(fileSaveAction));

        // The glue pushes the Close button to the right edge.
        buttonPanel.add( Box.createHorizontalGlue() );
        buttonPanel.add( new JButton(closeAction) );
        borderPanel.add(buttonPanel, "0,4,f,f");

        // Wrapping the whole panel in a JXLayer lets one busy UI cover every control and show the
        // wait cursor while locked.
        busyUI = new BusyPainterUI();
        busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        JXLayer<JComponent> layer = new JXLayer<JComponent>(borderPanel);
        layer.setUI(busyUI);

        setLayout(new BorderLayout());
        add(layer, BorderLayout.CENTER);

    }

    /**
     * The employee is kept for the owner field and for insert and update. owner must be non-null,
     * because it is used to centre the dialog.
     */
    public TemplateDialog(Window owner, Employee employee) {
        super(owner);
        this.employee = employee;
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // Closing the window does nothing by itself. The listener below routes it through
        // closeAction so a running operation cannot be abandoned.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        Dimension dim = new Dimension(640, 512);
        // Centres the dialog on the owner. For example, an owner at x=100 and 1040 wide puts the
        // dialog at x = 100 + (1040 - 640) / 2 = 300.
        setLocation(owner.getBounds().x + (owner.getSize().width - dim.width) / 2, owner.getBounds().y + (owner.getSize().height - dim.height) / 2);
        setSize(dim);

        setIconImage( IconBundle.getSmallIcon(IconType.TEMPLATE).getImage() );
        initComponents();

        // Starts with the "new template" title. setTemplate replaces it with the edit or view
        // title.
        setTitle(Main.getInstance().translate("DIALOG_TEMPLATE_NEW"));

        addWindowListener( new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                closeAction.actionPerformed(new ActionEvent(TemplateDialog.this, ActionEvent.ACTION_PERFORMED, null));
            }

            @Override
            public void windowOpened(WindowEvent e) {
                // Loads the type list on the event thread after the window is shown, so the model
                // is filled on the Swing thread.
                SwingUtilities.invokeLater(new Runnable() {
    
                    @Override
                    public void run() {
                        // load templates
                        try {
                            busyUI.setLocked(true);
    
                            // A null result leaves the combo empty without an error.
                            List<TemplateType> templates = TemplateType.selectAll();
                            if( templates != null ) {
                                for( TemplateType tt : templates ) {
                                    typeComboModel.addElement(tt);
                                }
                            }
                            // setTemplate ran while the combo was still empty
                            if( template != null )
                                typeCombo.setSelectedItem(template.getType());
                        }
                        catch( ModelException ex ) {
                            // the type list stays empty
                            Main.getInstance().showException(TemplateDialog.this, ex);
                        }
                        finally {
                            // Unlocks in finally so a failed load still leaves the dialog usable.
                            busyUI.setLocked(false);
                        }
                    }
    
                });
            }

        });

    }

}
