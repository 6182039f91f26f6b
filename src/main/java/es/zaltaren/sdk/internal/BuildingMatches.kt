/*
 * Pairs a building identifier with a count of matches.
 */
package es.zaltaren.sdk.internal

data class BuildingMatches(val buildingId: String, val matches: Int)
