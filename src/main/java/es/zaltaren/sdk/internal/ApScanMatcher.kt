package es.zaltaren.sdk.internal

/**
 * This class takes care of finding matches with BSSIDs and iBeacon Ids in a DB.
 *
 * @property modelApsDao the data source where the building data is stored.
 * @property threshold minimum amount of matches the best building needs to be returned.
 */
open class ApScanMatcher(
    private val modelApsDao: ModelApsDao,
    private val threshold: Int
) {

    /**
     * Orders by descending match count, so the best building comes first.
     */
    private class ScoreComparator : Comparator<BuildingMatches> {
        override fun compare(match1: BuildingMatches, match2: BuildingMatches): Int
        = match2.matches.compareTo(match1.matches)
    }

    /**
     * Identifiers of the buildings whose model APs the scans are matched against.
     */
    var buildingIds: List<String> = listOf()

    /**
     * Finds the most likely building ID that matches the MAC addresses of the given scan.
     *
     * @param scanData the scan whose MAC addresses are matched.
     * @return the building ID of the most probable building. Null if none.
     */
    open fun findBestModelId(
        scanData: ScansData
    ): String? {
        // Duplicate MACs are removed first, so each scanned MAC is queried once.
        val macsList = scanData.macs.toSet().map { it.toLong() }
        // An empty scan or an empty building list gives null without querying the DAO.
        val result = if (macsList.isEmpty() || buildingIds.isEmpty()) null
        else {
            // Example: 1000 buildings give chunks of 450, 450 and 100. Scan MACs are then split
            // into chunks of 990 - 450 = 540, so one query takes at most 990 arguments.
            val buildingIdChunks = buildingIds.chunked(450)

            // both chunks together stay below 990 query arguments
            val macChunks = macsList.chunked(990 - buildingIdChunks.first().size)
            val buildings = ArrayList<BuildingMatches>()
            // Every scan chunk is queried against every building chunk, so one building can come
            // back as several partial counts.
            for (macChunk in macChunks) {
                for (buildingIdChunk in buildingIdChunks) {
                    buildings.addAll(
                        modelApsDao.findMatches(
                            buildingIdChunk,
                            macChunk.toList(),
                            scanData.type
                        )
                    )
                }
            }

            // Partial counts are summed per building. groupBy never yields an empty group, so
            // reduce always has an element. The sort is stable, so tied buildings keep first-seen
            // order.
            val accumulatedBuildings = buildings
                .groupBy { it.buildingId }
                .map { entry ->
                    BuildingMatches(
                        entry.key,
                        entry.value.map { it.matches }.reduce { a, b ->
                            a + b
                        })
                }.sortedWith(ScoreComparator())

            // Even the best building is rejected when its total is below threshold.
            if (accumulatedBuildings.isNotEmpty() && accumulatedBuildings.first().matches >= threshold) {
                accumulatedBuildings.first().buildingId
            } else {
                null
            }
        }
        return result
    }
}
