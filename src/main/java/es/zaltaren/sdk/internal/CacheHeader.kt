package es.zaltaren.sdk.internal

/**
 * When an organization's configuration was stored (an HTTP date, sent back as If-Modified-Since).
 */
class CacheHeader(val organizationId: String, val lastModified: String?)
