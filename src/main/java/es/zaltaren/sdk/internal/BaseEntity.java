/*
 * Empty abstract base type that declares no fields or methods of its own.
 */
package es.zaltaren.sdk.internal;

public abstract class BaseEntity {
}
