package es.zaltaren.sdk.internal;

/**
 * A gyroscope sensor sample passed to {@link TrackingManager.Listener#onUpdate(GyroscopeSample)}.
 */
public class GyroscopeSample {
}
