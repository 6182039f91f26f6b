package es.zaltaren.sdk.internal

import es.zaltaren.sdk.location.LocationRequest

/**
 * Which sensors a request uses. A notification is needed only for a request that asks for the
 * foreground service and uses some sensor.
 */
class SensorConfigurator(request: LocationRequest) {
    val wifiEnabled: Boolean = request.useWifi()
    val bleEnabled: Boolean = request.useBle()
    val sensorEnabled: Boolean = request.useGyro() || request.useCompass() || request.useDeadReckoning()
    val sensorNeedsNone: Boolean =
        !request.useForegroundService() || !(wifiEnabled || bleEnabled || sensorEnabled)
}
