package es.zaltaren.sdk.internal;

/**
 * A step sensor sample passed to {@link TrackingManager.Listener#onUpdate(StepSample)}.
 */
public class StepSample {
}
