package es.zaltaren.sdk.internal

/**
 * An organization's stored configuration: its header and its values.
 */
class CachedConfig(val remoteConfiguration: CacheHeader, private val values: List<RemoteConfigurationValue>) {
    fun items(): List<RemoteConfigurationValue> = values
}
