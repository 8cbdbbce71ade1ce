/*
 * Wraps one Claim as a tree-table row with five columns: the claim object itself (column 0), then
 * due date, type, execution and the stored amount in cents; other indexes give null. setUserObject
 * casts to Claim, so the typed field always matches the inherited user object.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.core.model.Claim;

import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;

public class ClaimTreeTableNode extends AbstractMutableTreeTableNode {

    private Claim claim = null;

    public ClaimTreeTableNode(Claim claim) {
        super(claim);
        this.claim = claim;
    }

    @Override
    public void setUserObject(Object userObject) {
        super.setUserObject(userObject);
        // A non-Claim user object throws ClassCastException here, after the superclass has already
        // stored it.
        claim = (Claim) userObject;
    }

    public Claim getClaim() {
        return this.claim;
    }

    @Override
    public Object getValueAt(int column) {
        switch (column) {
            case 0:
                return claim; // name
            case 1:
                return claim.getDueDate(); // dueDate
            case 2:
                return claim.getType(); // type
            case 3:
                return claim.getExecution(); // execution
            case 4:
                // Returns the raw stored amount in cents, not the major units shown in the editing
                // dialog.
                return claim.getAmount(); // amount
            default:
                return null;
        }
    }

    @Override
    public int getColumnCount() {
        return 5; // name, dueDate, type, execution, amount
    }

    @Override
    public String toString() {
        return claim.toString();
    }
}
