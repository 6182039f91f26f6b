/*
 * Collects Wi-Fi scan results into one JSON array between start and stop. start registers for
 * scan-result broadcasts, marks STARTED, then posts scanTask, which requests a scan every
 * SCAN_INTERVAL_MS on the main looper. Each broadcast runs record, which appends to the array.
 * stop reverses those steps before uploading. start does not clear the array, so reset must run
 * between recordings to keep earlier scans out of the next upload.
 */
package es.zaltaren.sdk.internal;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

/**
 * The calibration recorder that CalibrationService drives: while started it shows the foreground
 * notification (ScanNotification.notification) and records every Wi-Fi scan; stop posts the
 * recorded scans to CALIBRATIONS.
 */
public class CalibrationRecorder {
    public enum State {
        STOPPED,
        STARTED
    }

    public static final int NOTIFICATION_ID = 7301;

    /**
     * volatile so code that reads state without the lock sees the latest value; the methods here
     * change it only under the instance lock.
     */
    public volatile State state = State.STOPPED;
    /**
     * Grows by one object per access point per received broadcast; only reset replaces it.
     */
    private JSONArray scans = new JSONArray();
    private Context context;
    private WifiManager wifiManager;

    // Scans requested while recording; Android throttles apps to a few scans per minute anyway.
    public static final long SCAN_INTERVAL_MS = 5000;
    private final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            record();
        }
    };

    private final Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            wifiManager.startScan();
            // Re-posts itself, so scan requests repeat until stop removes the callback.
            mainHandler.postDelayed(this, SCAN_INTERVAL_MS);
        }
    };

    /**
     * Discards the scans of a finished recording; a running recording is left as it is.
     */
    public synchronized void reset() {
        if (state != State.STARTED) {
            scans = new JSONArray();
        }
    }

    public synchronized void start() {
        context = SdkMetadata.INSTANCE.getContext();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, ScanNotification.notification);
        ContextCompat.registerReceiver(context, scanReceiver,
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), ContextCompat.RECEIVER_EXPORTED);
        // Set before the first scan request, so record keeps the results that request brings.
        state = State.STARTED;
        mainHandler.post(scanTask);
    }

    /**
     * Ends the recording and uploads it. Throws IllegalStateException when nothing is recording.
     */
    public synchronized void stop() {
        if (state != State.STARTED) {
            throw new IllegalStateException("No calibration is recording");
        }
        // With state STOPPED, any broadcast still delivered is ignored by record.
        state = State.STOPPED;
        mainHandler.removeCallbacks(scanTask);
        context.unregisterReceiver(scanReceiver);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        JSONObject body;
        try {
            body = new JSONObject().put("scans", scans);
        } catch (JSONException e) {
            Logger.log("Calibration not sent: " + e.getMessage(), "calibration");
            return;
        }
        // The outcome is only logged; scans keep their content after the upload, sent or not,
        // until reset.
        new ResponseManager<Object>(SdkMetadata.INSTANCE.getBuildingRepository().apiClient, ApiEndpoints.CALIBRATIONS, null)
                .send(body, new String[0], new Handler<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        Logger.log("Calibration sent", "calibration");
                    }

                    @Override
                    public void onFailure(Error error) {
                        Logger.log("Calibration not sent: " + error.getMessage(), "calibration");
                    }
                });
    }

    private synchronized void record() {
        if (state != State.STARTED) return;
        // One timestamp for all results of a broadcast: a scan that sees 3 access points adds 3
        // entries sharing it.
        long now = System.currentTimeMillis();
        for (ScanResult result : wifiManager.getScanResults()) {
            try {
                scans.put(new JSONObject().put("timestamp", now).put("bssid", result.BSSID)
                        .put("ssid", result.SSID).put("rssi", result.level));
            } catch (JSONException e) {
                // put only throws for non-finite numbers, which these are not.
            }
        }
    }
}
