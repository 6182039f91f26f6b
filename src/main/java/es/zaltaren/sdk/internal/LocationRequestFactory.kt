package es.zaltaren.sdk.internal

import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.model.location.BeaconFilter

/**
 * Merges remote configuration values into a location request. Addresses are the beacon UUIDs of
 * "beacon_uuids" (comma-separated), added as beacon filters. Tokens are the other values, by key:
 * interval (ms), smallest_displacement (m), use_wifi, use_ble, use_gps, use_dead_reckoning,
 * use_foreground_service, use_locations_cache (true/false), motion_mode (a MotionMode name) and
 * realtime_update_interval (a RealtimeUpdateInterval name). Unknown keys and values that don't
 * parse leave the request as it was.
 */
object LocationRequestFactory {

    interface LocationRequestListener {
        fun onRequest(request: LocationRequest)
    }

    @JvmStatic
    fun getAddresses(values: List<RemoteConfigurationValue>): List<String> =
        values.filter { it.key == "beacon_uuids" }
            .flatMap { it.value.split(",") }
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    @JvmStatic
    fun getTokens(values: List<RemoteConfigurationValue>): Map<String, String> =
        values.filter { it.key != "beacon_uuids" }.associate { it.key to it.value.trim() }

    @JvmStatic
    fun createRequest(addresses: List<String>, tokens: Map<String, String>, request: LocationRequest): LocationRequest {
        val builder = LocationRequest.Builder(request)
        tokens["interval"]?.toIntOrNull()?.let { builder.interval(it) }
        tokens["smallest_displacement"]?.toFloatOrNull()?.let { builder.smallestDisplacement(it) }
        tokens["use_wifi"]?.toBooleanStrictOrNull()?.let { builder.useWifi(it) }
        tokens["use_ble"]?.toBooleanStrictOrNull()?.let { builder.useBle(it) }
        tokens["use_gps"]?.toBooleanStrictOrNull()?.let { builder.useGps(it) }
        tokens["use_dead_reckoning"]?.toBooleanStrictOrNull()?.let { builder.useDeadReckoning(it) }
        tokens["use_foreground_service"]?.toBooleanStrictOrNull()?.let { builder.useForegroundService(it) }
        tokens["use_locations_cache"]?.toBooleanStrictOrNull()?.let { builder.useLocationsCache(it) }
        tokens["motion_mode"]?.let { name -> LocationRequest.MotionMode.entries.find { it.name == name } }
            ?.let { builder.motionMode(it) }
        tokens["realtime_update_interval"]
            ?.let { name -> LocationRequest.RealtimeUpdateInterval.entries.find { it.name == name } }
            ?.let { builder.realtimeUpdateInterval(it) }
        val known = request.beaconFilters.map { it.uuid.lowercase() }
        addresses.filter { it.lowercase() !in known }.distinct().forEach { builder.addBeaconFilter(BeaconFilter(it)) }
        return builder.build()
    }
}
