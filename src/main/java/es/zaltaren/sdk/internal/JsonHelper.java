package es.zaltaren.sdk.internal;

/**
 * Shared by the JSON parsers; they only hold an instance.
 */
public class JsonHelper {
}
