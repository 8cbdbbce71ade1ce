/*
 * Broadcasts operation events for one source object to OperationListener instances held in a Swing
 * EventListenerList. Each fire method builds an OperationEvent with the stored source and a fixed
 * type. A started method uses STARTED with a null result; a done method uses DONE with the
 * caller's result. Every event then goes to fireOperationEvent, which calls each listener
 * synchronously on the calling thread, in the order the listeners were added.
 */
package eu.valvalin.r2.core.operation;

import javax.swing.event.EventListenerList;

public class OperationSupport {

	private Object source = null;
	/**
	 * Package-private. The list stores class and listener pairs without checking for duplicates,
	 * so a listener added twice is notified twice.
	 */
	EventListenerList listenerList = new EventListenerList();

	public Object getSource() {
		return source;
	}

	public OperationSupport(Object source) {
		this.source = source;
	}

	public void addOperationListener(OperationListener listener) {
		listenerList.add(OperationListener.class, listener);
	}

	public void removeOperationListener(OperationListener listener) {
		listenerList.remove(OperationListener.class, listener);
	}

	public void fireInsertStartedEvent() {
		OperationEvent evt = new OperationEvent(source, OperationState.STARTED, OperationType.INSERT, null);
		fireOperationEvent(evt);
	}

	/**
	 * The result is forwarded unchanged, and null is accepted.
	 */
	public void fireInsertDoneEvent(Object result) {
		OperationEvent evt = new OperationEvent(source, OperationState.DONE, OperationType.INSERT, result);
		fireOperationEvent(evt);
	}

	public void fireUpdateStartedEvent() {
		OperationEvent evt = new OperationEvent(source, OperationState.STARTED, OperationType.UPDATE, null);
		fireOperationEvent(evt);
	}

	public void fireUpdateDoneEvent(Object result) {
		OperationEvent evt = new OperationEvent(source, OperationState.DONE, OperationType.UPDATE, result);
		fireOperationEvent(evt);
	}

	public void fireDeleteStartedEvent() {
		OperationEvent evt = new OperationEvent(source, OperationState.STARTED, OperationType.DELETE, null);
		fireOperationEvent(evt);
	}

	public void fireDeleteDoneEvent(Object result) {
		OperationEvent evt = new OperationEvent(source, OperationState.DONE, OperationType.DELETE, result);
		fireOperationEvent(evt);
	}

	public void fireSelectStartedEvent() {
		OperationEvent evt = new OperationEvent(source, OperationState.STARTED, OperationType.SELECT, null);
		fireOperationEvent(evt);
	}

	public void fireSelectDoneEvent(Object result) {
		OperationEvent evt = new OperationEvent(source, OperationState.DONE, OperationType.SELECT, result);
		fireOperationEvent(evt);
	}

	public void fireOperationEvent(OperationEvent evt) {
		// The array alternates a listener class and a listener instance, hence the step of two and
		// the class check at each even index. Listeners added or removed during dispatch do not
		// change the array being walked.
		Object[] listeners = listenerList.getListenerList();
		for (int i = 0; i < listeners.length; i = i + 2) {
			if (listeners[i] == OperationListener.class) {
				((OperationListener) listeners[i + 1]).operationExecuted(evt);
			}
		}
	}

}
