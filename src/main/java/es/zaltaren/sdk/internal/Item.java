package es.zaltaren.sdk.internal;

/**
 * An element of an {@link ItemListHolder}.
 */
public class Item {
}
