package es.zaltaren.sdk.internal;

import com.google.ar.core.Frame;
import com.google.ar.core.exceptions.CameraNotAvailableException;

/**
 * Reads one frame of the tracker's session, publishes its pose and schedules itself again.
 */
public class RepeatingFrameTask implements Runnable {
    // About 30 frames per second.
    private static final long FRAME_INTERVAL_MS = 33;

    private final ArCoreTracker tracker;

    public RepeatingFrameTask(ArCoreTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        if (tracker.session == null) return;
        Frame frame;
        try {
            frame = tracker.session.update();
        } catch (CameraNotAvailableException e) {
            // The camera was taken away: report it and stop reading frames.
            ErrorDispatcher.dispatch(SdkUtils.locationError(8008, e.getMessage()));
            return;
        }
        ArCoreTracker.onFrameUpdate(tracker, frame);
        tracker.mainHandler.postDelayed(this, FRAME_INTERVAL_MS);
    }
}
