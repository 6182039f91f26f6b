package es.zaltaren.sdk.internal

/**
 * Access points (Wi-Fi BSSIDs and BLE beacon keys) of the buildings' models.
 */
interface ModelApsDao {
    /**
     * Per building among [buildingIds], how many of [ids] of the given type its model holds.
     */
    fun findMatches(buildingIds: List<String>, ids: List<Long>, type: String): List<BuildingMatches>

    /** Replaces the stored access points of the buildings in [aps]. */
    fun insertAll(aps: List<ModelAp>)
}
