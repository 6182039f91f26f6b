package es.zaltaren.sdk.internal;

/**
 * An ARCore session could not be created or resumed.
 */
public class ArException extends Exception {
    public ArException(String message) {
        super(message);
    }
}
