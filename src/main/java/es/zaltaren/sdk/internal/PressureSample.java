package es.zaltaren.sdk.internal;

/**
 * A pressure sensor sample passed to {@link TrackingManager.Listener#onUpdate(PressureSample)}.
 */
public class PressureSample {
}
