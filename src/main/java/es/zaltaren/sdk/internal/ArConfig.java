package es.zaltaren.sdk.internal;

/**
 * Static SDK settings shared by the public Configuration and the services.
 */
public class ArConfig {
    public static final InternalOptions options = new InternalOptions();
    /**
     * First part of the User-Agent header (the app's package, set by ZaltarenSdk.init).
     */
    public static volatile String userAgentName = "app";
    private static CalibrationRecorder calibrationRecorder;

    /**
     * One shared recorder, since each calibration command reaches a new service instance.
     */
    public static synchronized CalibrationRecorder createCalibrationRecorder() {
        if (calibrationRecorder == null) {
            calibrationRecorder = new CalibrationRecorder();
        }
        return calibrationRecorder;
    }

    /**
     * Moves every endpoint to the given URL (without trailing slashes, as UrlPath keeps paths).
     */
    public static void setDashboardUrl(String url) {
        String trimmed = url;
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        ApiEndpoints.DASHBOARD_URL.path = trimmed;
        options.dashboardUrl = trimmed;
    }
}
