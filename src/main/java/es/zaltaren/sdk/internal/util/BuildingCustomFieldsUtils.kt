package es.zaltaren.sdk.internal.util

import es.zaltaren.sdk.model.cartography.BuildingInfo

/**
 * Reads the dashboard's custom fields of a building.
 */
object BuildingCustomFieldsUtils {
    /**
     * A power-proximity building (custom field "power_proximity" = "true") is positioned by beacon
     * proximity, so it needs no calibration.
     */
    @JvmStatic
    fun isPowerProximity(building: BuildingInfo): Boolean =
        building.customFields?.get("power_proximity")?.trim().equals("true", ignoreCase = true)
}
