/*
 * Callback for each OperationEvent that an OperationSupport fires to its registered listeners.
 */
package eu.valvalin.r2.core.operation;

import java.util.EventListener;

public interface OperationListener extends EventListener {

	public void operationExecuted(OperationEvent evt);

}
