/*
 * Keeps a list of watched files and polls their sizes once per second on a background SwingWorker,
 * asking the user through a ConfirmationDialog when a size changes. The first addFile installs the
 * watcher: it adds a hyperlink to the given panel that opens a WatcherDialog listing the files,
 * and it starts the polling worker. Each add or remove fires an indexed RECORDS property change,
 * which the WatcherDialog uses to keep its table in step. Removing the last file uninstalls the
 * watcher again. The record list is a CopyOnWriteArrayList, so the worker thread can iterate it
 * while the event thread adds or removes records.
 */
package eu.valvalin.r2.core.watcher;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.JXHyperlink;

public class FileWatcher implements PropertyChangeListener {

    public static final String RECORDS = "RECORDS";
    public static final String ACTION_SAVE = "ACTION_SAVE";
    public static final String ACTION_REMOVE = "ACTION_REMOVE";

    /**
     * One watched file together with the size it had when last checked, the listener told of the
     * user's choice, an optional param and an optional owner window for the dialog.
     */
    public static class Record {

        private long length = 0;
        private File file = null;
        private ActionListener listener = null;
        private Object param = null;
        private boolean dirty = false;
        private Window owner = null;

        public Record(File file, ActionListener listener, Object param, Window owner) {
            this.file = file;
            this.listener = listener;
            this.param = param;
            this.owner = owner;
            // Takes the current size as the baseline, so only later changes are reported.
            update();
        }

        public Record(File file, ActionListener listener) {
            this(file, listener, null, null);
        }

        public long getLength() {
            return length;
        }

        public File getFile() {
            return file;
        }

        public Window getOwner() {
            return owner;
        }

        public ActionListener getListener() {
            return listener;
        }

        public Object getParam() {
            return param;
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

        /**
         * Only the byte count is compared: growing from 120 to 150 bytes is reported, but a
         * rewrite that keeps the same size is not. File.length() gives 0 for a missing file, so
         * deleting a non-empty file also counts as a change.
         */
        public synchronized boolean hasBeenUpdated() {
            return ((getFile().length() != getLength()) && !isDirty());
        }

    }

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * Read by the worker thread and changed on the caller's thread; the copy-on-write list gives
     * each iteration a snapshot, so neither side gets a ConcurrentModificationException.
     */
    private List<Record> records = new CopyOnWriteArrayList<>();
    private SwingWorker worker = null;
    private boolean installed = false;
    private JXHyperlink link = null;
    private WatcherDialog wd = null;
    private JPanel panel = null;

    public FileWatcher(JPanel panel) {
        this.panel = panel;
    }

    public List<Record> getRecords() {
        return records;
    }

    /**
     * Creates the dialog lazily. When it is closed (disposed) while no records remain, the
     * reference is dropped, so the next call builds a fresh dialog filled from the current
     * records.
     */
    public WatcherDialog getWatcherDialog() {
        if (wd == null) {
            wd = new WatcherDialog(Main.getInstance().getMainFrame(), this);
            wd.addWindowListener(new WindowAdapter() {

                @Override
                public void windowClosed(WindowEvent e) {
                    if (getRecords().size() == 0) {
                        e.getWindow().dispose();
                        wd = null;
                    }
                }

            });
        }
        return wd;
    }

    private void install() {
        link = new JXHyperlink();
        link.setIcon(IconBundle.getSmallIcon(IconType.DOCUMENTS));
        link.setForeground(Color.BLACK);
        link.setClickedColor(Color.BLACK);
        link.setText(Main.getInstance().translate("FILES_WATCHED"));

        link.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                getWatcherDialog().setVisible(true);
            }

        });

        panel.add(link);
        panel.validate();

        worker = new SwingWorker<Void, Record>() {

            @Override
            protected Void doInBackground() throws Exception {
                while (!isCancelled()) {
                    for (Record r : records) {
                        if (r.hasBeenUpdated()) {
                            // Resetting the baseline before publishing means the next poll reports
                            // this record again only if its size changes once more.
                            r.update();
                            publish(r);
                        }
                    }
                    // cancel(true) interrupts this sleep, which ends the loop by throwing
                    // InterruptedException.
                    Thread.sleep(1000);
                }
                return null;
            }

            @Override
            protected void process(List<Record> chunks) {
                for (Record r : chunks) {
                    int i = records.indexOf(r);
                    showConfirmationDialog(r);
                }
            }

        };
        worker.addPropertyChangeListener(this);
        worker.execute();

        installed = true;
    }

    private void showConfirmationDialog(Record r) {
        // Records added without an owner fall back to the main frame, because ConfirmationDialog
        // needs a non-null owner to center on.
        ConfirmationDialog cd = new ConfirmationDialog(r.getOwner() == null ? Main.getInstance().getMainFrame() : r.getOwner(), r);
        cd.setVisible(true);
    }

    public void uninstall() {
        if (installed) {
            // remove effectively
            final JXHyperlink oldLink = link;
            // The link is removed on the event thread. oldLink is captured so that, if install has
            // already put a new link in place before this runs, the new link is not cleared.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    Container p = oldLink.getParent();
                    p.remove(oldLink);
                    p.revalidate();
                    p.repaint();
                    if (link == oldLink) {
                        link = null;
                    }
                }

            });

            // dispose window
            getWatcherDialog().dispose();

            // stop worker
            if (worker != null) {
                // Interrupts the polling thread; propertyChange then skips get() because the
                // worker reports itself cancelled.
                worker.cancel(true);
            }

            installed = false;
        }
    }

    public boolean isInstalled() {
        return installed;
    }

    public int findByFile(File file) {
        boolean found = false;
        int i = 0;
        // Linear scan that returns the first match. The scan increments i after the match too, so
        // i is stepped back: a match at index 0 leaves i at 1 and returns 0. Returns -1 when the
        // file is absent.
        while (!found && i < records.size()) {
            found = records.get(i).getFile().equals(file);
            i++;
        }
        if (found) {
            i--;
            return i;
        } else {
            return -1;
        }
    }

    public void addFile(File file, ActionListener listener, Object param, Window owner) {

        if (!isInstalled()) {
            install();
        }

        Record r = new Record(file, listener, param, owner);
        records.add(r);
        // Record uses Object identity for equality, so this finds the record just added even when
        // the same file is watched twice.
        int index = records.indexOf(r);
        pcs.fireIndexedPropertyChange(RECORDS, index, null, r);
    }

    public void addFile(File file, ActionListener listener, Object param) {
        addFile(file, listener, param, null);
    }

    public void removeFile(File file) {
        int index = findByFile(file);
        if (index > -1) {
            Record r = records.get(index);
            records.remove(index);
            pcs.fireIndexedPropertyChange(RECORDS, index, r, null);
            // Removing the last record uninstalls, which removes the link, disposes the watcher
            // dialog and stops the worker.
            if (records.isEmpty()) {
                uninstall();
            }
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == worker) {
            if (evt.getPropertyName().equals("state")) {
                if (!evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
                    // When the worker finishes without being cancelled, get() rethrows any
                    // exception from doInBackground wrapped in an ExecutionException, so it is
                    // printed instead of lost.
                    if (evt.getNewValue().equals(SwingWorker.StateValue.DONE) && !worker.isCancelled()) {
                        try {
                            worker.get();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        } catch (ExecutionException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

}
