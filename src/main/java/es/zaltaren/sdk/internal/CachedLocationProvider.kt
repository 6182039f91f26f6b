/*
 * Returns LocationCache's last location only while caching is enabled in cacheSettings and that
 * location is at most 30 seconds old; otherwise it returns null.
 */
package es.zaltaren.sdk.internal

import java.util.concurrent.TimeUnit

class CachedLocationProvider {
    var cacheSettings = FeatureFlags()

    fun getCachedLocation(): es.zaltaren.sdk.model.location.Location? {
        if (!cacheSettings.enabled) return null
        val cachedLocation = LocationCache.lastLocation
        if (cachedLocation == null || System.currentTimeMillis() - cachedLocation.time > TimeUnit.SECONDS.toMillis(
                30
            )
        ) {
            return null
        }
        return cachedLocation
    }
}
