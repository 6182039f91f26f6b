package es.zaltaren.sdk.internal;

/**
 * A time sensor sample passed to {@link TrackingManager.Listener#onUpdate(TimeSample)}.
 */
public class TimeSample {
}
