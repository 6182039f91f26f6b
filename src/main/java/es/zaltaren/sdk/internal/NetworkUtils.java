package es.zaltaren.sdk.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.text.DateFormat;

public final class NetworkUtils {
    /**
     * Dates sent to the dashboard, same layout as {@link DateFormats#FORMAT}.
     */
    public static final DateFormat dateFormat = DateFormats.utc("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The Wi-Fi MAC address the platform reports ("02:00:00:00:00:00" on recent Android), "" without Wi-Fi.
     */
    public static String getMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        return mac == null ? "" : mac;
    }

    /**
     * Keeps letters, digits, '.', '-' and '_'; every other character becomes '_'. Null gives "".
     */
    public static String toSafePath(String path) {
        return path == null ? "" : path.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
