/*
 * Holds a building identifier, a type string and a numeric id.
 */
package es.zaltaren.sdk.internal

data class ModelAp(val buildingId: String, val type: String, val id: Long)
