package es.zaltaren.sdk.internal

/**
 * One value of an organization's remote configuration.
 */
data class RemoteConfigurationValue(val key: String, val value: String, val organizationId: String)
