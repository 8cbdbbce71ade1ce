/*
 * A self-contained SwingWorker that polls a list of files once per second and reports size changes
 * as property changes instead of dialogs. Each record pairs a file with an arbitrary object.
 * Adding or removing a record fires a RECORDS change with the record as the new or old value.
 * Removing the last record, or calling stop, cancels the worker.
 */
package eu.valvalin.r2.core.watcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingWorker;

public class WatcherWorker extends SwingWorker<Void, WatcherWorker.Record> {

    public static final String RECORD_UPDATED = "RECORD_UPDATED";
    public static final String RECORDS = "RECORDS";

    public static class Record {

        private long length = 0;
        private File file = null;
        private Object object = null;
        private boolean dirty = false;

        /**
         * The constructor records the file's current size as the baseline.
         */
        public Record(File file, Object object) {
            this.file = file;
            this.object = object;
            update();
        }

        public long getLength() {
            return length;
        }

        public File getFile() {
            return file;
        }

        public Object getObject() {
            return object;
        }

        public synchronized void update() {
            length = file.length();
            setDirty(false);
        }

        public synchronized boolean isDirty() {
            return dirty;
        }

        public synchronized void setDirty(boolean dirty) {
            this.dirty = dirty;
        }

    }

    private List<Record> records = new CopyOnWriteArrayList<>();

    public List<Record> getRecords() {
        return records;
    }

    public void addFile(File file, Object object) {
        Record r = new Record(file, object);
        records.add(r);
        firePropertyChange(RECORDS, null, r);
    }

    public void removeFile(File file) {
        Record r = null;
        Iterator<Record> it = records.iterator();
        // stop at the first matching record
        while (r == null && it.hasNext()) {
            r = it.next();
            if (!r.getFile().equals(file)) {
                r = null;
            }
        }
        if (r != null) {
            records.remove(r);
            firePropertyChange(RECORDS, r, null);
        }
        // Runs even when nothing matched, so calling this on an empty list also cancels the
        // worker.
        if (records.isEmpty()) {
            cancel(true);
        }
    }

    public void stop() {
        Iterator<Record> it = records.iterator();
        while (it.hasNext()) {
            Record r = it.next();
            // Each record is announced as removed before the list is cleared, so listeners can
            // drop their entries one by one.
            firePropertyChange(RECORDS, r, null);
        }
        records.clear();
        cancel(true);
    }

    public void removeObject(Object object) {
        Record r = null;
        Iterator<Record> it = records.iterator();
        // stop at the first matching record
        while (r == null && it.hasNext()) {
            r = it.next();
            // Each record's object must be non-null, because equals is called on it.
            if (!r.getObject().equals(object)) {
                r = null;
            }
        }
        if (r != null) {
            records.remove(r);
            firePropertyChange(RECORDS, r, null);
        }
        if (records.isEmpty()) {
            cancel(true);
        }
    }

    @Override
    protected Void doInBackground() throws Exception {
        while (!isCancelled()) {
            Iterator<Record> it = records.iterator();
            while (it.hasNext()) {
                Record r = it.next();
                // A size change marks the record dirty and fires RECORD_UPDATED once. Later polls
                // skip the record while dirty stays true, and update() clears the flag and takes
                // the new size as the baseline.
                if ((r.getFile().length() != r.getLength()) && !r.isDirty()) {
                    r.setDirty(true);
                    // SwingWorker delivers this property change to its listeners on the event
                    // dispatch thread.
                    firePropertyChange(RECORD_UPDATED, null, r);
                }
            }
            Thread.sleep(1000);
        }
        return null;
    }

}
