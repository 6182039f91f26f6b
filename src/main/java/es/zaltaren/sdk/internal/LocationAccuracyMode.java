package es.zaltaren.sdk.internal;

/**
 * State of the device's location services, from its enabled providers.
 */
public enum LocationAccuracyMode {
    HIGH_ACCURACY,
    BATTERY_SAVING,
    GPS_ONLY,
    OFF,
    UNDEFINED
}
