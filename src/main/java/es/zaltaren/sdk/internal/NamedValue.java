/*
 * Immutable pair of a string key and a string value.
 */
package es.zaltaren.sdk.internal;

public class NamedValue {
    public final String key;
    public final String value;

    public NamedValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
