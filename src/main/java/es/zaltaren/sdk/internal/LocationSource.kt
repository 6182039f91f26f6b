/*
 * Forwards each GPS or network fix to onFix after storing it in lastLocation. start registers one
 * shared listener with whichever of the two providers the device has, and stop removes that
 * listener from all of them.
 */
package es.zaltaren.sdk.internal

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import es.zaltaren.sdk.location.LocationRequest

/**
 * GPS and network fixes of the device, each passed to [onFix]; the last one is kept.
 */
class LocationSource(
    context: Context,
    request: LocationRequest,
    private val onFix: (Location) -> Unit
) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val fixListener = LocationListener { fix ->
        lastLocation = fix
        onFix(fix)
    }

    @Volatile
    var lastLocation: Location? = null

    private val data = LocationData(request)

    fun getLocation() = data

    @Suppress("MissingPermission")
    fun start() {
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            // Requesting updates from a provider the device lacks throws, so only providers that
            // are present are used.
            if (locationManager.allProviders.contains(provider)) {
                // Asks for fixes every 1000 ms with no minimum distance, delivered on the main
                // thread.
                locationManager.requestLocationUpdates(provider, 1000L, 0f, fixListener, Looper.getMainLooper())
            }
        }
    }

    fun stop() = locationManager.removeUpdates(fixListener)
}
