/*
 * Base dialog that carries an editable flag and an OperationSupport bound to the dialog. Through
 * that support, listeners are registered and insert, update, delete and select start and done
 * events are fired. Every constructor passes its arguments to the matching JDialog constructor and
 * then creates the support object, so the event methods work whichever constructor a subclass
 * uses. Subclasses call the fire methods around their own data operations and override setEditable
 * to update their widgets.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.core.operation.OperationListener;
import eu.valvalin.r2.core.operation.OperationSupport;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Window;

import javax.swing.JDialog;

public abstract class OperationDialog extends JDialog {
    
    /**
     * Created in each constructor after super returns, so it is still null while the JDialog
     * constructor is running.
     */
    protected OperationSupport operationSupport = null;

    /**
     * Dialogs start editable; this class only stores the flag, and subclasses decide what it
     * enables.
     */
    private boolean editable = true;
    /**
     * Only records the flag; overrides such as NumberDialog's call this first, so isEditable
     * already reports the new value while they update widgets.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }
    public boolean isEditable() {
        return this.editable;
    }
    
    public OperationDialog() {
        super();
        operationSupport = new OperationSupport(this);
    }

    public OperationDialog(Dialog owner) {
        super(owner);
        operationSupport = new OperationSupport(this);
    }

    public OperationDialog(Dialog owner, boolean modal) {
        super(owner, modal);
        operationSupport = new OperationSupport(this);
    }

    public OperationDialog(Dialog owner, String title) {
        super(owner, title);
        operationSupport = new OperationSupport(this);
    }

    public OperationDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
        operationSupport = new OperationSupport(this);
    }

    public OperationDialog(Dialog owner, String title,
            boolean modal,
            GraphicsConfiguration gc) {
        super(owner, title, modal, gc);
        operationSupport = new OperationSupport(this);
    }

    public OperationDialog(Frame owner) {
        super(owner);
        operationSupport = new OperationSupport(this);
    }

    public OperationDialog(Frame owner, boolean modal) {
        super(owner, modal);
        operationSupport = new OperationSupport(this);
    }

    public OperationDialog(Frame owner, String title) {
        super(owner, title);
        operationSupport = new OperationSupport(this);
    }

    public OperationDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        operationSupport = new OperationSupport(this);
    }

    public OperationDialog(Frame owner, String title,
        boolean modal,
        GraphicsConfiguration gc) {
        super(owner, title, modal, gc);
        operationSupport = new OperationSupport(this);
    }

    public OperationDialog(Window owner) {
        super(owner);
        operationSupport = new OperationSupport(this);
    }

    public OperationDialog(Window owner, ModalityType modalityType) {
        super(owner, modalityType);
        operationSupport = new OperationSupport(this);
    }

    public OperationDialog(Window owner, String title) {
        super(owner, title);
        operationSupport = new OperationSupport(this);
    }

    public OperationDialog(Window owner, String title,
        ModalityType modalityType) {
        super(owner, title, modalityType);
        operationSupport = new OperationSupport(this);
    }

    public OperationDialog(Frame owner, String title,
        ModalityType modalityType,
        GraphicsConfiguration gc) {
        super(owner, title, modalityType, gc);
        operationSupport = new OperationSupport(this);
    }

    /**
     * Listener registration and every fire method below delegate to the same OperationSupport
     * instance.
     */
    public void addOperationListener(OperationListener operationListener) {
        this.operationSupport.addOperationListener(operationListener);
    }

    public void removeOperationListener(OperationListener operationListener) {
        this.operationSupport.removeOperationListener(operationListener);
    }

    /**
     * Start events carry no payload; each done event passes on the operation's result, such as the
     * saved number in NumberDialog.
     */
    public void fireInsertStartedEvent() {
        this.operationSupport.fireInsertStartedEvent();
    }

    public void fireInsertDoneEvent(Object result) {
        this.operationSupport.fireInsertDoneEvent(result);
    }
 
    public void fireUpdateStartedEvent() {
        this.operationSupport.fireUpdateStartedEvent();
    }

    public void fireUpdateDoneEvent(Object result) {
        this.operationSupport.fireUpdateDoneEvent(result);
    }

    public void fireDeleteStartedEvent() {
        this.operationSupport.fireDeleteStartedEvent();
    }

    public void fireDeleteDoneEvent(Object result) {
        this.operationSupport.fireDeleteDoneEvent(result);
    }

    public void fireSelectStartedEvent() {
        this.operationSupport.fireSelectStartedEvent();
    }

    public void fireSelectDoneEvent(Object result) {
        this.operationSupport.fireSelectDoneEvent(result);
    }
    
}
