/*
 * Bundles scanned identifier strings with the type of scan they came from.
 */
package es.zaltaren.sdk.internal

data class ScansData(val macs: List<String>, val type: String)
