/*
 * Accepts a location request only when it enables BLE or Wi-Fi; otherwise it supplies a location
 * error with code 8011 asking the caller to enable one of them.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationRequest

class WifiOrBleValidator : LocationValidator {
    override fun accepts(locationRequest: LocationRequest): Boolean {
        return locationRequest.useBle() || locationRequest.useWifi()
    }

    override fun getError(): Error {
        return SdkUtils.locationError(
            8011,
            "The LocationRequest must have the use of wifi or ble enabled to position. Activate at least one of them and try again"
        )
    }
}
