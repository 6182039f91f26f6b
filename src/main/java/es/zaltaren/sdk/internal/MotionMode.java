package es.zaltaren.sdk.internal;

/**
 * Motion mode of the location request message, in the order of LocationRequest.MotionMode.
 */
public enum MotionMode {
    BY_FOOT,
    BY_CAR,
    RADIOMAX,
    WALK_VISUAL_ODOMETRY,
    VEHICLE_VISUAL_ODOMETRY,
    UNKNOWN_MOTION_MODE
}
