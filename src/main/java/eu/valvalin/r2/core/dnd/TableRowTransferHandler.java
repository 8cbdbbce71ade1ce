/*
 * Lets a user drag a row of one JTable to another place in the same table. createTransferable
 * captures the selected row index when the drag starts and wraps it in a single-flavor
 * Transferable. canImport accepts only drops on that same table carrying that flavor. importData
 * turns the drop row into the target position and hands both indexes to the model's reorder
 * method, then selects the moved row.
 */
package eu.valvalin.r2.core.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * Moves a row of a <code>JTable</code> by drag and drop inside the same table. The table model must
 * implement <code>Reorderable</code>.
 */
public class TableRowTransferHandler extends TransferHandler {

    /**
     * Custom flavor wrapping the Integer class; equality in isDataFlavorSupported compares it with
     * this same instance's flavor, so only transfers made by this handler are accepted.
     */
    private final DataFlavor rowFlavor = new DataFlavor(Integer.class, "Row index");
    private final JTable table;

    public TableRowTransferHandler(JTable table) {
        this.table = table;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        // Read once when the drag starts; JTable returns -1 when no row is selected, and
        // importData refuses that value later.
        final Integer row = table.getSelectedRow();
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { rowFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return rowFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return row;
            }
        };
    }

    @Override
    public int getSourceActions(JComponent c) {
        // Only move is offered; the whole move happens in importData through the model, so nothing
        // is left to do when the export ends.
        return MOVE;
    }

    @Override
    public boolean canImport(TransferSupport support) {
        // Rejects clipboard pastes (not a drop) and drops on any other component.
        return support.getComponent() == table && support.isDrop() && support.isDataFlavorSupported(rowFlavor);
    }

    @Override
    public boolean importData(TransferSupport support) {
        if (!canImport(support)) {
            return false;
        }
        // The drop location's row is an insertion point between rows, ranging from 0 to the row
        // count.
        int to = ((JTable.DropLocation) support.getDropLocation()).getRow();
        try {
            int from = (Integer) support.getTransferable().getTransferData(rowFlavor);
            // The drop row is an insertion point in the list that still holds the dragged row;
            // Reorderable takes the position after the row is taken out.
            if (to > from) {
                // Example: dragging row 1 onto insertion point 4 gives target 3, since rows 2 and
                // 3 shift up once row 1 is taken out.
                to--;
            }
            // -1 means nothing was selected at drag start; an equal target means the row would
            // land where it already is.
            if (from < 0 || from == to) {
                return false;
            }
            ((Reorderable) table.getModel()).reorder(from, to);
            // Keeps the dragged row selected at its new place.
            table.getSelectionModel().setSelectionInterval(to, to);
            return true;
        } catch (Exception ex) {
            // Any failure, including a model that does not implement Reorderable, reports the drop
            // as not done.
            return false;
        }
    }
}
