/*
 * Holds one document of a case as a bound bean whose setters fire property-change events, and
 * persists it through the inherited SQL map client using mapped statements named "Document.*" and
 * "FileM.*". Static methods query documents or create one from parameters, while instance methods
 * insert, update or delete the current object. Attached FileM objects are either written together
 * with the document inside one transaction, or written at once by addFile when the document
 * already has an id. Every storage method turns a SQLException into a ModelException, first via
 * ModelException.create and, when that yields null, via a message key.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Document extends Model {

    /**
     * Property names passed with each change event; listeners match on these strings, so CASE_ID
     * and CAZE are reported as separate properties.
     */
    public static final String CASE_ID = "caseId";
    public static final String CAZE = "caze";
    public static final String NUMBER = "number";
    public static final String TITLE = "title";
    public static final String SUMMARY = "summary";
    public static final String DATE = "date";
    public static final String TYPE = "type";
    public static final String ARCHIVE = "archive";
    public static final String FILES = "files";
    /**
     * Values for the type field; a new Document starts as TYPE_IN, but setType accepts any string,
     * so these two are not enforced here.
     */
    public static final String TYPE_IN = "IN";
    public static final String TYPE_OUT = "OUT";
    /**
     * caseId and caze are kept separately: the static insert fills only caseId, while the instance
     * insert reads its case id from caze.
     */
    private int caseId = 0;
    private Case caze = null;
    private int number = 0;
    private String title = null;
    private String summary = null;
    private Date date = null;
    private String type = TYPE_IN;
    private String archive = null;
    /**
     * Starts as an empty list, but setFiles can replace it with null. Both addFile methods and both
     * insert methods handle a null list.
     */
    private List<FileM> files = new ArrayList<>();

    private static Log log = LogFactory.getLog(Document.class);

    public Document() {
    }

    public int getCaseId() {
        return caseId;
    }

    public void setCaseId(int caseId) {
        int old = this.caseId;
        this.caseId = caseId;
        firePropertyChange(CASE_ID, old, this.caseId);
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        int old = this.number;
        this.number = number;
        firePropertyChange(NUMBER, old, this.number);
    }

    public Case getCaze() {
        return caze;
    }

    public void setCaze(Case caze) {
        Case old = this.caze;
        this.caze = caze;
        firePropertyChange(CAZE, old, this.caze);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        String old = this.title;
        this.title = title;
        firePropertyChange(TITLE, old, this.title);
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        String old = this.summary;
        this.summary = summary;
        firePropertyChange(SUMMARY, old, this.summary);
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        Date old = this.date;
        this.date = date;
        firePropertyChange(DATE, old, this.date);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        String old = this.type;
        this.type = type;
        firePropertyChange(TYPE, old, this.type);
    }

    public List<FileM> getFiles() {
        return files;
    }

    public void setFiles(List<FileM> files) {
        List<FileM> old = this.files;
        this.files = files;
        firePropertyChange(FILES, old, this.files);
    }

    public String getArchive() {
        return archive;
    }

    public void setArchive(String archive) {
        String old = this.archive;
        this.archive = archive;
        firePropertyChange(ARCHIVE, old, archive);
    }

    /**
     * Builds a filter map with the keys what, from, to, type and caseId and passes it to
     * "Document.select"; a null case puts a null caseId into the map rather than failing, and how
     * null entries narrow the query is decided by the mapped statement.
     */
    public static List<Document> select(Case caze, String what, String type, Date from, Date to) throws ModelException {
        HashMap<String, Object> filter = new HashMap<>();
        filter.put("what", what);
        filter.put("from", from);
        filter.put("to", to);
        filter.put("type", type);
        filter.put("caseId", (caze != null ? caze.getId() : null));
        List<Document> result;
        try {
            result = getSqlMapClient().queryForList("Document.select", filter);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
        return result;
    }

    /**
     * Returns the highest number the query reports for the case, or 0 when the query yields null;
     * the case must be non-null because its id is read directly.
     */
    public static int selectMaxNumber(Case caze) throws ModelException {
        Integer result;
        try {
            result = (Integer) getSqlMapClient().queryForObject("Document.selectMaxNumber", caze.getId());
            if (result == null) {
                return 0;
            }
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
        return result;
    }

    /**
     * Loads the documents of a non-null case through "Document.selectByCaseId" and returns the
     * list exactly as the SQL map client produces it.
     */
    public static List<Document> selectByCase(Case caze) throws ModelException {
        List<Document> result;
        try {
            result = getSqlMapClient().queryForList("Document.selectByCaseId", caze.getId());
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
        return result;
    }

    /**
     * Creates a document row from parameters and returns a new Document built from the values
     * passed plus the id and timestamps the insert returns. In the same transaction each file
     * whose model action is INSERT is stored, linked through "FileM.linkWithDocument" and reset to
     * NONE, while other files are left untouched. The returned object's caseId is set but caze is
     * not, and its file list stays empty even when files were stored.
     */
    public static Document insert(Case caze, int number, String title, String summary, Date date, String type, List<FileM> files) throws ModelException {
        HashMap<String, Object> params = new HashMap<>();
        params.put("caseId", caze.getId());
        params.put("title", title);
        params.put("summary", summary);
        params.put("date", date);
        params.put("type", type);
        params.put("number", number);

        Document document = null;
        try {
            // The transaction spans the document row and all file links, so commit is reached only
            // when every step succeeded; the finally block ends the transaction in every case.
            getSqlMapClient().startTransaction();
            if (log.isDebugEnabled()) log.debug("Start transaction");
            // The insert is run as an object query because it returns a map holding id, createdAt
            // and modifiedAt.
            Map result = (Map) getSqlMapClient().queryForObject("Document.insert", params);
            document = new Document();
            document.setId((Integer) result.get("id"));
            document.setCreatedAt((Date) result.get("createdAt"));
            document.setModifiedAt((Date) result.get("modifiedAt"));
            document.setCaseId(caze.getId());
            document.setTitle(title);
            document.setSummary(summary);
            document.setDate(date);
            document.setType(type);
            document.setNumber(number);
            if (files != null) {
                for (FileM file : files) {
                    if (file.getModelAction().equals(ModelAction.INSERT)) {
                        file.insert();
                        HashMap<String, Object> linkParams = new HashMap<>();
                        linkParams.put("modelId", document.getId());
                        linkParams.put("fileId", file.getId());
                        getSqlMapClient().insert("FileM.linkWithDocument", linkParams);
                        file.setModelAction(ModelAction.NONE);
                    }
                }
            }
            getSqlMapClient().commitTransaction();
            if (log.isDebugEnabled()) log.debug("Commit transaction");
        } catch (SQLException ex) {
            // When ModelException.create cannot map the error, the message text picks the key: a
            // not-null violation gives REQUIRED_FIELDS_MSG, the constraint names document_title_un
            // and document_number_un give the two uniqueness keys, and anything else becomes
            // UNKNOWN_MSG.
            ModelException me = ModelException.create(ex);
            if (me == null) {
                if (ex.getMessage().contains("violates not-null constraint")) {
                    me = new ModelException("REQUIRED_FIELDS_MSG", ex);
                } else if (ex.getMessage().contains("document_title_un")) {
                    me = new ModelException("DOCUMENT_TITLE_IS_NOT_UNIQUE_MSG", ex);
                } else if (ex.getMessage().contains("document_number_un")) {
                    me = new ModelException("DOCUMENT_NUMBER_IS_NOT_UNIQUE_MSG", ex);
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        } finally {
            // Errors while ending the transaction are swallowed so they cannot replace an
            // exception already being thrown from the try block.
            try {
                getSqlMapClient().endTransaction();
                if (log.isDebugEnabled()) log.debug("End transaction");
            } catch (SQLException e) {
            }
        }
        return document;
    }

    /**
     * Stores this object instead of building a new one: caze must be set, since its id is read
     * directly, and the returned id and timestamps are written back into this instance. Files are
     * chosen by an id of 0 rather than by model action, and are linked through "Document.linkFile"
     * with a documentId key.
     */
    public void insert() throws ModelException {
        HashMap<String, Object> params = new HashMap<>();
        params.put("caseId", caze.getId());
        params.put("title", getTitle());
        params.put("summary", getSummary());
        params.put("date", getDate());
        params.put("type", getType());
        params.put("number", getNumber());
        try {
            getSqlMapClient().startTransaction();
            if (log.isDebugEnabled()) log.debug("Start transaction");
            Map result = (Map) getSqlMapClient().queryForObject("Document.insert", params);
            setId((Integer) result.get("id"));
            setCreatedAt((Date) result.get("createdAt"));
            setModifiedAt((Date) result.get("modifiedAt"));
            if (files != null) {
                for (FileM file : files) {
                    if (file.getId() == 0) {
                        file.insert();
                        HashMap<String, Object> linkParams = new HashMap<>();
                        linkParams.put("fileId", file.getId());
                        linkParams.put("documentId", getId());
                        getSqlMapClient().insert("Document.linkFile", linkParams);
                        file.setModelAction(ModelAction.NONE);
                    }
                }
            }
            getSqlMapClient().commitTransaction();
            if (log.isDebugEnabled()) log.debug("Commit transaction");
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                if (ex.getMessage().contains("violates not-null constraint")) {
                    me = new ModelException("REQUIRED_FIELDS_MSG", ex);
                } else if (ex.getMessage().contains("document_title_un")) {
                    me = new ModelException("DOCUMENT_TITLE_IS_NOT_UNIQUE_MSG", ex);
                } else if (ex.getMessage().contains("document_number_un")) {
                    me = new ModelException("DOCUMENT_NUMBER_IS_NOT_UNIQUE_MSG", ex);
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        } finally {
            try {
                getSqlMapClient().endTransaction();
                if (log.isDebugEnabled()) log.debug("End transaction");
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Runs "Document.update" without a transaction and copies the new values into this object only
     * after the statement returns, so a failed update leaves the fields as they were. The
     * statement's result becomes the new modifiedAt; the case and the files are not changed here.
     */
    public void update(int number, String title, String summary, Date date, String type) throws ModelException {
        HashMap<String, Object> params = new HashMap<>();
        params.put("title", title);
        params.put("summary", summary);
        params.put("date", date);
        params.put("type", type);
        params.put("number", number);
        params.put("id", getId());
        try {
            Date updatedAt = (Date) getSqlMapClient().queryForObject("Document.update", params);
            setModifiedAt(updatedAt);
            setTitle(title);
            setSummary(summary);
            setDate(date);
            setType(type);
            setNumber(number);
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                if (ex.getMessage().contains("violates not-null constraint")) {
                    me = new ModelException("REQUIRED_FIELDS_MSG", ex);
                } else if (ex.getMessage().contains("document_title_un")) {
                    me = new ModelException("DOCUMENT_TITLE_IS_NOT_UNIQUE_MSG", ex);
                } else if (ex.getMessage().contains("document_number_un")) {
                    me = new ModelException("DOCUMENT_NUMBER_IS_NOT_UNIQUE_MSG", ex);
                } else {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
            }
            throw me;
        }
    }

    /**
     * Within one transaction, loads the files linked to this document, deletes each one, then
     * deletes the document row. If any file deletion or the final delete throws, commit is skipped
     * and the finally block still ends the transaction.
     */
    @Override
    public void delete() throws ModelException {
        try {
            getSqlMapClient().startTransaction();
            if (log.isDebugEnabled()) log.debug("Start transaction");
            List<FileM> fileList = getSqlMapClient().queryForList("FileM.selectByDocumentId", getId());
            for (FileM f : fileList) {
                f.delete();
            }
            getSqlMapClient().delete("Document.delete", getId());
            getSqlMapClient().commitTransaction();
            if (log.isDebugEnabled()) log.debug("Commit transaction");
        } catch (SQLException ex) {
            ModelException me = ModelException.create(ex);
            if (me == null) {
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        } finally {
            try {
                getSqlMapClient().endTransaction();
                if (log.isDebugEnabled()) log.debug("End transaction");
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Wraps a plain file in a FileM. For a document that already has an id the file is stored and
     * linked at once, outside any transaction; otherwise it is marked INSERT, the action the
     * static insert checks for. Either way it is appended to files.
     */
    public FileM addFile(File file) throws ModelException {
        FileM f = new FileM(file);
        if (getId() > 0) {
            try {
                f.insert();
                HashMap<String, Object> linkParams = new HashMap<>();
                linkParams.put("fileId", f.getId());
                linkParams.put("documentId", getId());
                getSqlMapClient().insert("Document.linkFile", linkParams);
            } catch (SQLException ex) {
                ModelException me = ModelException.create(ex);
                if (me == null) {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
                throw me;
            }
        } else {
            f.setModelAction(ModelAction.INSERT);
        }
        // A null list is replaced through setFiles, which fires a plain FILES change; an existing
        // list is appended to and an indexed change is fired for the new slot, e.g. a list holding
        // 2 files reports index 2.
        if (files == null) {
            List<FileM> fileList = new ArrayList<>();
            fileList.add(f);
            setFiles(fileList);
        } else {
            files.add(f);
            int index = files.size() - 1;
            fireIndexedPropertyChange(FILES, index, null, f);
        }
        return f;
    }

    /**
     * Same flow as addFile(File) for an existing FileM, except that on an unsaved document the
     * file's model action is left as it is.
     */
    public FileM addFile(FileM file) throws ModelException {
        if (getId() > 0) {
            try {
                file.insert();
                HashMap<String, Object> linkParams = new HashMap<>();
                linkParams.put("fileId", file.getId());
                linkParams.put("documentId", getId());
                getSqlMapClient().insert("Document.linkFile", linkParams);
            } catch (SQLException ex) {
                ModelException me = ModelException.create(ex);
                if (me == null) {
                    me = new ModelException("UNKNOWN_MSG", ex);
                }
                throw me;
            }
        }
        if (files == null) {
            List<FileM> fileList = new ArrayList<>();
            fileList.add(file);
            setFiles(fileList);
        } else {
            files.add(file);
            int last = files.size()-1;
            fireIndexedPropertyChange(FILES, last, null, file);
        }
        return file;
    }

    /**
     * Deletes the file from storage first, so a failing delete leaves the list unchanged. The file
     * must be present in a non-null files list, because the index from indexOf drives both the
     * removal and the indexed event carrying the old value.
     */
    public FileM removeFile(FileM file) throws ModelException {
        file.delete();
        int index = files.indexOf(file);
        files.remove(index);
        fireIndexedPropertyChange(FILES, index, file, null);
        return file;
    }

    @Override
    public String toString() {
        // Returns the title, which is null on a fresh document until one is set.
        return getTitle();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Document))
            return false;
        Document other = (Document) obj;
        // Two documents with the same positive id are equal regardless of other fields; unsaved
        // documents with an id of 0 or less fall back to Model.equals.
        if (this.getId() > 0 && this.getId() == other.getId()) {
            return true;
        }
        return super.equals(obj);
    }
}
