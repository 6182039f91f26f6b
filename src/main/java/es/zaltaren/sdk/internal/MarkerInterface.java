/*
 * Empty interface with no methods; implementing it adds no behavior.
 */
package es.zaltaren.sdk.internal;

public interface MarkerInterface {
}
