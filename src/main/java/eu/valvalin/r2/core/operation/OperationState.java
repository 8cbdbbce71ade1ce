/*
 * Stages an OperationEvent reports. OperationSupport fires only STARTED and DONE; PENDING is the
 * event's default.
 */
package eu.valvalin.r2.core.operation;

public enum OperationState {
	PENDING, DONE, STARTED
}
