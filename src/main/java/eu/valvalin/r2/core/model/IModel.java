/*
 * An empty interface that declares no methods, so implementing it adds no behaviour.
 */
package eu.valvalin.r2.core.model;

public interface IModel {
}
