/*
 * Runs an ARCore session and turns its frames into pose samples for the SDK's tracking listeners.
 * startTracking acts only on API 24 or later, and only when the static motion mode is one of the
 * two visual odometry modes. It creates a session through the provider, resumes it and schedules a
 * RepeatingFrameTask on the main looper. Any failure to create or resume the session is reported
 * as a location error with code 8008. onFrameUpdate converts one frame into a PoseSample,
 * publishes it on the shared TrackingStateHolder and stores the frame time, while pauseTracking
 * cancels pending work on the main handler and pauses the session.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

import es.zaltaren.sdk.location.LocationRequest;

public class ArCoreTracker {
    public final MotionConfig motionConfig;
    public FailureCallback failureCallback;
    public final ArSessionProvider sessionFactory;
    public Session session;
    /**
     * Nanosecond timestamp of the last frame handled by onFrameUpdate, used for each sample's
     * delta time; startTracking resets it to 0, so the first frame's delta spans that frame's
     * whole timestamp.
     */
    public long lastTimestamp;

    public static ArCoreTracker create(Context context, FailureCallback  failureCallback) {
        return new ArCoreTracker(new ArSessionProvider(context), MotionConfig.DEFAULT, failureCallback);
    }

    public void startTracking() {
        // Below API 24 tracking silently does nothing; pauseTracking uses the same guard.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;

        // The mode is read from a static field of MotionConfig, not from this instance's
        // motionConfig.
        LocationRequest.MotionMode motionMode = MotionConfig.currentMotionMode;
        if (motionMode != LocationRequest.MotionMode.BY_FOOT_VISUAL_ODOMETRY &&
                motionMode != LocationRequest.MotionMode.VEHICLE_VISUAL_ODOMETRY) return;

        try {
            Exception initializationException = null;
            String initializationErrorMessage = null;

            lastTimestamp = 0;

            try {
                // Each ARCore unavailability case gets its own message, and the final catch takes
                // every other exception; Java requires it to stay after the specific catches.
                session = sessionFactory.createSession();
            } catch (UnavailableArcoreNotInstalledException e) {
                initializationErrorMessage = "Please install ARCore";
                initializationException = e;
            } catch (UnavailableApkTooOldException e) {
                initializationErrorMessage = "Please update ARCore";
                initializationException = e;
            } catch (UnavailableSdkTooOldException e) {
                initializationErrorMessage = "Please update this app";
                initializationException = e;
            } catch (UnavailableDeviceNotCompatibleException e) {
                initializationErrorMessage = "This device does not support AR";
                initializationException = e;
            } catch (Exception e) {
                initializationErrorMessage = "Failed to create AR session";
                initializationException = e;
            }

            // A message is set exactly when an exception was caught, so initializationException is
            // non-null here and its message follows a colon.
            if (initializationErrorMessage != null) {
                throw new ArException(initializationErrorMessage + ": " + initializationException.getMessage());
            }

            // A null session from the provider is not treated as an error: tracking stops without
            // scheduling frame work.
            if (session == null) return;

            try {
                session.resume();
            } catch (CameraNotAvailableException e) {
                throw new ArException(e.getMessage());
            }

            // The first frame task runs 100 ms after the session resumes, on the main thread.
            mainHandler.postDelayed(new RepeatingFrameTask(this), 100);
        } catch (ArException ex) {
            // Failures from both session creation and resume end here with the same error code.
            ErrorDispatcher.dispatch(SdkUtils.locationError(8008, ex.getMessage()));
        }
    }

    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public void pauseTracking() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;

        // Passing null removes every pending callback and message on this handler, which cancels a
        // scheduled RepeatingFrameTask before the session is paused.
        mainHandler.removeCallbacksAndMessages(null);
        if (session != null) {
            session.pause();
        }
    }

    public ArCoreTracker(ArSessionProvider sessionFactory, MotionConfig motionConfig, FailureCallback failureCallback) {
        this.sessionFactory = sessionFactory;
        this.motionConfig = motionConfig;
        this.failureCallback = failureCallback;
    }

    public static void onFrameUpdate(ArCoreTracker tracker, Frame frame) {
        Camera camera = frame.getCamera();
        TrackingState trackingState = camera.getTrackingState();

        long timestampNs = frame.getTimestamp();
        // The long difference is scaled to seconds: for example, 2000000000 minus 1967000000 ns
        // gives 0.033 s.
        float deltaTimeSec = (timestampNs - tracker.lastTimestamp) * 1e-9f;

        Pose pose = frame.getAndroidSensorPose();

        float q_w = pose.qw();
        float q_x = pose.qx();
        float q_y = pose.qy();
        float q_z = pose.qz();

        // Quaternion to Euler angles; the roll term pairs w with x, and the pitch and yaw terms
        // pair z and y exactly as written below.
        double sinr_cosp = 2.0 * (q_w * q_x + q_y * q_z);
        double cosr_cosp = 1.0 - 2.0 * (q_x * q_x + q_z * q_z);
        double roll = Math.atan2(sinr_cosp, cosr_cosp);

        double sinp = 2.0 * (q_w * q_z - q_y * q_x);
        // Rounding can push sinp slightly past ±1, where Math.asin would return NaN, so it is
        // clamped first.
        if (sinp > 1.0) {
            sinp = 1.0;
        }
        if (sinp < -1.0) {
            sinp = -1.0;
        }
        double pitch = Math.asin(sinp);

        double siny_cosp = 2.0 * (q_w * q_y + q_x * q_z);
        double cosy_cosp = 1.0 - 2.0 * (q_y * q_y + q_z * q_z);
        double yaw = Math.atan2(siny_cosp, cosy_cosp);

        PoseSample.TrackingStateEnum mappedTrackingState;
        // Any tracking state other than TRACKING or PAUSED maps to STOPPED.
        switch (trackingState) {
            case TRACKING:
                mappedTrackingState = PoseSample.TrackingStateEnum.TRACKING;
                break;
            case PAUSED:
                mappedTrackingState = PoseSample.TrackingStateEnum.PAUSED;
                break;
            case STOPPED:
            default:
                mappedTrackingState = PoseSample.TrackingStateEnum.STOPPED;
                break;
        }

        // Translation and quaternion are passed with z before y (tx, tz, ty and qw, qx, qz, qy),
        // and yaw is the only angle stored.
        PoseSample sample = new PoseSample(
                mappedTrackingState,
                timestampNs,
                deltaTimeSec,
                pose.tx(),
                pose.tz(),
                pose.ty(),
                (float) yaw,
                pose.qw(),
                pose.qx(),
                pose.qz(),
                pose.qy()
        );

        // Publish the new pose to every registered listener
        TrackingStateHolder trackingStateHolder = TrackingStateHolder.INSTANCE;
        // Holding the holder's monitor while storing lastPose and calling listeners means each
        // listener callback runs under this lock and receives the sample just stored.
        synchronized (trackingStateHolder) {
            trackingStateHolder.lastPose = sample;
            for (TrackingStateHolder.PoseListener listener : trackingStateHolder.listeners) {
                listener.onPoseUpdate(trackingStateHolder.lastPose);
            }
        }

        // Updated only after publishing, so the next frame's delta is measured from this frame.
        tracker.lastTimestamp = timestampNs;
    }
}
