package es.zaltaren.sdk.internal;

/**
 * An action run later, see {@link ActionRunnable}.
 */
public interface DeferredAction {
    void perform();
}
