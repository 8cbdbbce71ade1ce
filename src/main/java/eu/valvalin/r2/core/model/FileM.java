/*
 * Holds a stored file's bytes and metadata (name, size, extension, MIME type, MD5 checksum,
 * archived flag), and each setter fires a property change under its constant key. The File
 * constructor reads a file from disk, computes its checksum and builds an unsaved instance, which
 * insert then persists. Instances read through selectByDocumentId may have no bytes yet; getData
 * fetches them by id on first use. update replaces the stored content from another file, and save
 * and saveTmp write the bytes back to disk, loading them first if needed.
 */
package eu.valvalin.r2.core.model;

import com.twmacinta.util.MD5;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.model.exception.ModelException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.MimetypesFileTypeMap;

public class FileM extends Model {

    /**
     * Upper bound on file size in bytes, equal to Integer.MAX_VALUE, because the content is held
     * in a single byte array whose length is an int.
     */
    public static final int MAX_SIZE = 2147483647;
    /**
     * These keys name both the property-change events and the entries of the SQL map parameter
     * maps; DATA is also the key read back from the row in getData.
     */
    public static final String NAME = "name";
    public static final String SIZE = "size";
    public static final String EXT = "ext";
    public static final String MIME = "mime";
    public static final String CHECKSUM = "checksum";
    public static final String DATA = "data";
    public static final String ARCHIVED = "archived";

    private String name = null;
    private long size = 0;
    private String ext = null;
    private String mime = null;
    private String checksum = null;
    /**
     * Null means the content has not been loaded yet, which makes getData query the database.
     */
    private byte [] data = null;
    private boolean archived = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        firePropertyChange(NAME, old, name);
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        long old = this.size;
        this.size = size;
        firePropertyChange(SIZE, old, size);
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        String old = this.ext;
        this.ext = ext;
        firePropertyChange(EXT, old, ext);
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        String old = this.mime;
        this.mime = mime;
        firePropertyChange(MIME, old, mime);
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        String old = this.checksum;
        this.checksum = checksum;
        firePropertyChange(CHECKSUM, old, checksum);
    }

    /**
     * Loads the content on demand. While data is null, each call runs FileM.fetchData with this id
     * and stores the returned "data" entry through setData, so later calls are served from memory.
     * If no row comes back, null is returned and the next call queries again. SQL errors become a
     * ModelException, falling back to UNKNOWN_MSG when create returns null.
     */
    public byte[] getData() throws ModelException {

        if (data == null) {
            try {
                Map result = (Map) getSqlMapClient().queryForObject("FileM.fetchData", getId());
                if (result != null) {
                    setData((byte[]) result.get(DATA));
                }
            } catch (SQLException ex) {
                ModelException me = ModelException.create(ex);
                if (me == null) {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
                throw me;
            }
        }

        return data;
    }

    public void setData(byte[] data) {
        byte[] old = this.data;
        this.data = data;
        firePropertyChange(DATA, old, data);
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        boolean old = this.archived;
        this.archived = archived;
        firePropertyChange(ARCHIVED, old, this.archived);
    }

    /**
     * Rejects missing paths and directories with FILE_NOT_FOUND_MSG before reading anything.
     */
    public FileM(File file) throws ModelException {

        if (!file.exists() || file.isDirectory()) {
            throw new ModelException("FILE_NOT_FOUND_MSG");
        }

        setName(file.getName());
        // MimetypesFileTypeMap guesses the type from the file name, not from the bytes.
        setMime(new MimetypesFileTypeMap().getContentType(file));

        // The extension is everything after the last dot: "report.tar.gz" gives "gz", ".profile"
        // gives "profile", and a name with no dot leaves ext null.
        int lastDotIndex = file.getName().lastIndexOf('.');

        if (lastDotIndex > -1) {
            String e = file.getName().substring(lastDotIndex + 1);
            setExt(e);
        }

        long s = file.length();
        // This check comes before the int casts below, which would otherwise wrap a length over
        // 2147483647 into a negative array size.
        if (s > MAX_SIZE) {
            throw new ModelException("FILE_TOO_BIG_MSG");
        }

        setSize((int) s);

        byte[] buffer = new byte[(int) getSize()];

        try {
            FileInputStream fis = new FileInputStream(file);
            try {
                // readNBytes keeps reading until buffer.length bytes have arrived or the stream
                // ends.
                fis.readNBytes(buffer, 0, buffer.length);
            } finally {
                fis.close();
            }
        } catch (IOException ex) {
            // The IOException is not attached as a cause, so callers see only FILE_READ_MSG.
            throw new ModelException("FILE_READ_MSG");
        }

        setData(buffer);

        // The checksum is the hex MD5 digest of exactly the bytes just stored, so data and
        // checksum describe the same content.
        MD5 md5 = new MD5();
        md5.Update(buffer);
        setChecksum(md5.asHex());
    }

    public FileM() {
    }

    /**
     * Lists the files attached to one document. SQL errors are mapped the same way as in getData.
     */
    public static List<FileM> selectByDocumentId(int documentId)
            throws ModelException {
        try {
            List<FileM> result = getSqlMapClient().queryForList("FileM.selectByDocumentId", documentId);
            return result;
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Reads the content through getData rather than the field, so an instance with no bytes loaded
     * queries FileM.fetchData first. The statement runs through queryForObject because it returns
     * a row; that row's id, createdAt and modifiedAt are copied back onto this model.
     */
    public void insert() throws ModelException {

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(NAME, getName());
        params.put(SIZE, getSize());
        params.put(EXT, getExt());
        params.put(MIME, getMime());
        params.put(CHECKSUM, getChecksum());
        params.put(DATA, getData());

        try {
            Map result = (Map) getSqlMapClient().queryForObject("FileM.insert", params);
            setId((Integer) result.get("id"));
            setCreatedAt((Date) result.get("createdAt"));
            setModifiedAt((Date) result.get("modifiedAt"));
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Replaces the stored content with another file's bytes and leaves name, extension and MIME
     * type unchanged. Size, data and checksum change on this object only after FileM.update
     * succeeds, so a failed write leaves the model as it was. The statement returns the new
     * modification time.
     */
    public void update(File file) throws ModelException {

        HashMap<String, Object> params = new HashMap<String, Object>();
        long size = file.length();

        // Same int-range guard as in the constructor.
        if (size > MAX_SIZE) {
            throw new ModelException("FILE_TOO_BIG_MSG");
        }

        byte[] buffer = new byte[(int) size];

        try {
            FileInputStream fis = new FileInputStream(file);
            try {
                fis.readNBytes(buffer, 0, buffer.length);
            } finally {
                fis.close();
            }
        } catch (IOException ex) {
            throw new ModelException("FILE_READ_MSG");
        }

        MD5 md5 = new MD5();
        md5.Update(buffer);
        String checksum = md5.asHex();

        params.put(SIZE, size);
        params.put(DATA, buffer);
        params.put(CHECKSUM, checksum);
        params.put("id", getId());


        try {
            Date updatedAt = (Date) getSqlMapClient().queryForObject("FileM.update", params);
            setModifiedAt(updatedAt);
            setSize(size);
            setChecksum(checksum);
            setData(buffer);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    @Override
    public void delete() throws ModelException {
        try {
              getSqlMapClient().delete("FileM.delete", getId());                    
        } catch (SQLException ex) {   
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    /**
     * Writes the content to the given file. When file is null, it writes to a new name in the
     * app.tmp directory, which defaults to java.io.tmpdir. It returns the file written, and an
     * existing file is overwritten.
     */
    public File save(File file) throws ModelException {

        String tmpdir = Main.getInstance().getSetting("app.tmp", System.getProperty("java.io.tmpdir"));
        String separator = System.getProperty("file.separator");

        if (file == null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String date = sdf.format(new Date());
            // A yyyyMMddHHmmss stamp goes before the last dot so the extension survives:
            // "report.pdf" becomes "report-<stamp>.pdf", while "notes" becomes "notes-<stamp>".
            int lastDot = getName().lastIndexOf(".");
            String tmpName = null;
            if (lastDot > -1) {
                tmpName = getName().substring(0, lastDot) + "-" + date + getName().substring(lastDot);
            } else {
                tmpName = getName() + "-" + date;
            }

            // The separator is appended only when missing, so there is exactly one between the
            // directory and the name.
            if (!tmpdir.endsWith(separator)) {
                tmpdir += separator;
            }

            file = new File(tmpdir + tmpName);
        }

        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // getData may query the database if the bytes were never loaded.
                fos.write(getData());
            } finally {
                fos.close();
            }
            return file;
        } catch (IOException ex) {
            throw new ModelException("FILE_WRITE_MSG");
        }
    }

    /**
     * Writes the content to a temporary file that is deleted when the JVM exits. Any prefix is
     * taken, so a name like "ab.txt" or ".txt" works too. With no dot the suffix stays null and
     * ".tmp" is used.
     */
    public File saveTmp() throws ModelException {

        String prefix = getName();
        String suffix = null;
        int lastDot = prefix.lastIndexOf(".");

        if (lastDot > -1) {
            suffix = prefix.substring(lastDot);
            prefix = prefix.substring(0, lastDot);
        }

        try {
            // createTempFile puts random characters between the prefix and the suffix, so
            // "report.pdf" yields report<random>.pdf in the default temp directory and repeated
            // calls do not collide. Unlike save, this method does not consult the app.tmp setting.
            File file = Files.createTempFile(prefix, suffix).toFile();
            file.deleteOnExit();

            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(getData());
            } finally {
                fos.close();
            }

            return file;

        } catch (IOException ex) {
            throw new ModelException("FILE_WRITE_MSG");
        }
    }
}
