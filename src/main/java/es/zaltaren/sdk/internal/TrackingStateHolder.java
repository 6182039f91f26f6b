package es.zaltaren.sdk.internal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the last ARCore pose and the listeners it is published to. Publishing synchronizes on
 * {@link #INSTANCE}.
 */
public class TrackingStateHolder {
    public static final TrackingStateHolder INSTANCE = new TrackingStateHolder();

    public PoseSample lastPose;
    public final List<PoseListener> listeners = new CopyOnWriteArrayList<>();

    public interface PoseListener {
        void onPoseUpdate(PoseSample pose);
    }

    private TrackingStateHolder() {
    }
}
