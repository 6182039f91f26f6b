package es.zaltaren.sdk.internal;

import android.os.Build;

import es.zaltaren.sdk.location.LocationRequest;

/**
 * Motion settings of the running request. currentMotionMode decides whether ArCoreTracker starts.
 */
public class MotionConfig {
    public static final MotionConfig DEFAULT = new MotionConfig();

    /**
     * Set by TrackingManager.start from the request; null while no request runs.
     */
    public static LocationRequest.MotionMode currentMotionMode;

    /**
     * Android 10 (API 29) and later randomize the Wi-Fi MAC address per network.
     */
    public static boolean wifiVirtualMacSupport = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
}
