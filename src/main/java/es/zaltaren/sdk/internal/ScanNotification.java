package es.zaltaren.sdk.internal;

import android.app.Notification;

/**
 * The notification shown while scanning runs (set by the calibration service or the positioning).
 */
public final class ScanNotification {
    public static Notification notification;

    private ScanNotification() {
    }
}
