/*
 * Carries one notification about a data operation: the source from EventObject plus a mutable
 * state, type and result. State starts as PENDING; type and result start as null.
 */
package eu.valvalin.r2.core.operation;

import java.util.EventObject;

public class OperationEvent extends EventObject {

	private Object result = null;
	private OperationState state = OperationState.PENDING;
	private OperationType type = null;

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public OperationState getState() {
		return state;
	}

	public void setState(OperationState state) {
		this.state = state;
	}

	public OperationType getType() {
		return type;
	}

	public void setType(OperationType type) {
		this.type = type;
	}

	public OperationEvent(Object source) {
		super(source);
	}
	
	/**
	 * The source is set first. Result, state and type are then set in that order, so a null
	 * argument overwrites the defaults.
	 */
	public OperationEvent(Object source, OperationState state, OperationType type, Object result) {
		this(source);
		setResult(result);
		setState(state);
		setType(type);
	}

}
