package es.zaltaren.sdk.location;

/**
 * Stages of a location request, reported through {@link LocationListener#onStatusChanged}.
 */
public enum LocationStatus {
    STARTING,
    CALCULATING,
    USER_NOT_IN_BUILDING,
    STOPPED
}
