/*
 * Kinds of data operation an event can describe. Each kind has a started and a done fire method in
 * OperationSupport.
 */
package eu.valvalin.r2.core.operation;

public enum OperationType {
	SELECT, INSERT, UPDATE, DELETE
}
