package es.zaltaren.sdk.internal;

/**
 * A acceleration sensor sample passed to {@link TrackingManager.Listener#onUpdate(AccelerationSample)}.
 */
public class AccelerationSample {
}
