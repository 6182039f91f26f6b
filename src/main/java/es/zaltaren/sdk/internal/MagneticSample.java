package es.zaltaren.sdk.internal;

/**
 * A magnetic sensor sample passed to {@link TrackingManager.Listener#onUpdate(MagneticSample)}.
 */
public class MagneticSample {
}
