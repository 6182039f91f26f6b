package es.zaltaren.sdk.internal;

/**
 * One ARCore camera pose: tracking state, timestamp, time since the previous frame, position
 * (meters) and orientation (yaw in radians and the quaternion).
 */
public class PoseSample {
    public enum TrackingStateEnum {
        TRACKING,
        PAUSED,
        STOPPED
    }

    public final TrackingStateEnum trackingState;
    public final long timestampNs;
    public final float deltaTimeSec;
    public final float tx;
    public final float ty;
    public final float tz;
    public final float yaw;
    public final float qw;
    public final float qx;
    public final float qy;
    public final float qz;

    public PoseSample(TrackingStateEnum trackingState, long timestampNs, float deltaTimeSec,
                      float tx, float ty, float tz, float yaw, float qw, float qx, float qy, float qz) {
        this.trackingState = trackingState;
        this.timestampNs = timestampNs;
        this.deltaTimeSec = deltaTimeSec;
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
        this.yaw = yaw;
        this.qw = qw;
        this.qx = qx;
        this.qy = qy;
        this.qz = qz;
    }
}
