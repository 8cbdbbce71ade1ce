/*
 * Wraps one realization as a row of a SwingX tree table, keeping the typed realization field in
 * step with the node's user object.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.core.model.Realization;

import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;

/**
 *
 * Realization tree table node
 */
public class RealizationTreeTableNode extends AbstractMutableTreeTableNode {

    private Realization realization = null;

    public RealizationTreeTableNode(Realization realization) {
        super(realization);
        this.realization = realization;
    }

    @Override
    public void setUserObject(Object userObject) {
        super.setUserObject(userObject);
        // A user object that is not a Realization fails this cast with a ClassCastException.
        this.realization = (Realization)userObject;
    }

    public Realization getRealization() {
        return realization;
    }

    @Override
    public Object getValueAt(int column) {
        // Of the five columns, only 0 (the realization itself) and 4 (its amount) carry data; the
        // others return null.
        switch(column) {
            case 0: return realization;
            case 4: return realization.getAmount();
        }
        return null;
    }

    @Override
    public int getColumnCount() {
        return 5;
    }

    public String toString() {
         return realization.toString();
    }
}
