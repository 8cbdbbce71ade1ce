/*
 * Holds one attachable document as a bean whose setters each fire a change event named by the
 * matching constant, so views can follow edits. The static select runs one mapped query with the
 * caller's filter map and returns the matching documents. SQL errors are turned into a
 * ModelException, with a generic key when no specific one applies.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * A document offered as an e-mail attachment: its title, the number of its case, how many files
 * it holds, their total size in bytes, and the files themselves (content fetched on demand).
 */
public class Attachment extends Model {

    /**
     * Property names; each setter fires its change event under the matching one.
     */
    public static final String TITLE = "title";
    public static final String CASE_NUMBER = "caseNumber";
    public static final String NUMBER_OF_FILES = "numberOfFiles";
    public static final String TOTAL_SIZE = "totalSize";
    public static final String FILES = "files";

    private String title = null;
    private String caseNumber = null;
    private Integer numberOfFiles = null;
    private Long totalSize = null;
    /**
     * Null until set; the class fetches nothing by itself.
     */
    private List<FileM> files = null;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        String old = this.title;
        this.title = title;
        firePropertyChange(TITLE, old, this.title);
    }

    public String getCaseNumber() {
        return caseNumber;
    }

    public void setCaseNumber(String caseNumber) {
        String old = this.caseNumber;
        this.caseNumber = caseNumber;
        firePropertyChange(CASE_NUMBER, old, this.caseNumber);
    }

    public Integer getNumberOfFiles() {
        return numberOfFiles;
    }

    public void setNumberOfFiles(Integer numberOfFiles) {
        Integer old = this.numberOfFiles;
        this.numberOfFiles = numberOfFiles;
        firePropertyChange(NUMBER_OF_FILES, old, this.numberOfFiles);
    }

    public Long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(Long totalSize) {
        Long old = this.totalSize;
        this.totalSize = totalSize;
        firePropertyChange(TOTAL_SIZE, old, this.totalSize);
    }

    public List<FileM> getFiles() {
        return files;
    }

    public void setFiles(List<FileM> files) {
        List<FileM> old = this.files;
        this.files = files;
        firePropertyChange(FILES, old, this.files);
    }

    /**
     * Documents whose title contains the filter's "phrase", limited to one case when the filter
     * holds "caseId".
     */
    public static List<Attachment> select(Map filter) throws ModelException {
        try {
            // The filter map is handed to the mapped statement unchanged; its keys decide which
            // conditions apply.
            return getSqlMapClient().queryForList("Attachment.select", filter);
        } catch (SQLException ex) {
            // create maps known SQL errors to a ModelException and may return null when it
            // recognises none.
            ModelException me = ModelException.create(ex);
            if (me == null) {
                // Fallback translation key for errors create does not recognise.
                me = new ModelException("UNKNOWN_MSG", ex);
            }
            throw me;
        }
    }

    @Override
    public String toString() {
        // May return null while no title is set; BasicComparator treats a null text as an empty
        // string.
        return getTitle();
    }
}
