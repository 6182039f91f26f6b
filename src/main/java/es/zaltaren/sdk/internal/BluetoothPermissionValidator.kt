/*
 * Checks that a location request which depends on Bluetooth Low Energy holds the Bluetooth runtime
 * permissions: accepts() decides whether the request may go on, and getError() supplies the error
 * to report when it may not. The check only applies when the request scans BLE itself or picks
 * buildings with a detector that includes BLE.
 */
package es.zaltaren.sdk.internal

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.internal.SdkUtils.locationError
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.OutdoorLocationOptions

internal class BluetoothPermissionValidator(
    private val permissionsChecker: LocationPermissionChecker
) : LocationValidator {
    override fun accepts(locationRequest: LocationRequest): Boolean {
        if (locationRequest.useBle() ||
            (locationRequest.useGlobalLocation() &&
                    listOf(
                        OutdoorLocationOptions.BuildingDetector.WIFI_AND_BLE,
                        OutdoorLocationOptions.BuildingDetector.BLE
                    ).contains(locationRequest.outdoorLocationOptions.buildingDetector))
        ) {
            val context = permissionsChecker.context
            // Below API 31 these permissions are not runtime grants, so the request passes;
            // otherwise both must be granted. Since && binds tighter than ||, this reads SDK < S
            // || (CONNECT && SCAN).
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    ContextCompat.checkSelfPermission(
                        context, Manifest.permission.BLUETOOTH_CONNECT
                    ) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
        }
        // A request that uses no BLE needs no Bluetooth permission.
        return true
    }

    override fun getError(): Error {
        return locationError(
            8012,
            "BLUETOOTH_SCAN and BLUETOOTH_CONNECT are required in API 31 and greater."
        )
    }
}
