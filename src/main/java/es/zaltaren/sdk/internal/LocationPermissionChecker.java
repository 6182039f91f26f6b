/*
 * Reports whether the app already holds a location permission by asking ContextCompat about the
 * stored context.
 */
package es.zaltaren.sdk.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class LocationPermissionChecker {
    public final Context context;

    public LocationPermissionChecker(Context context) {
        this.context = context;
    }

    /**
     * True if either coarse or fine location is granted; fine alone is enough, and it is checked
     * only when coarse is not granted.
     */
    public boolean hasLocationPermission() {
        // NOTE: we do not request any permissions.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
