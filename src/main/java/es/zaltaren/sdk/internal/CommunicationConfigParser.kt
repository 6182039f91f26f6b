/*
 * Turns an optional map of remote configuration values into a CommunicationConfigImpl by filling a
 * NetworkOptionsImpl builder and wrapping its built options. Only the preload-images flag and one
 * cache strategy are read from the map; all other keys are ignored.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.communication.CommunicationConfigImpl
import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl

/**
 * Builds a [CommunicationConfigImpl] from a map of remote configuration values.
 */
object CommunicationConfigParser {
    
    private const val FORCE_DOWNLOAD = "force_download"
    private const val SERVER_FIRST = "server_first"
    private const val CACHE_FIRST = "cache_first"
    private const val PRELOAD_IMAGES = "preload_images"
    
    /**
     * Parses the given remote configuration values.
     *
     * @param configValues the configuration values, may be null.
     * @return the CommunicationConfig object.
     */
    @JvmStatic
    fun parseConfig(configValues: Map<String, Any>?): CommunicationConfigImpl {
        val builder = NetworkOptionsImpl.Builder()

        // A null map skips both settings, so the builder's own defaults are kept.
        configValues?.let { input ->
            // preload images
            if (input.containsKey(PRELOAD_IMAGES)) {
                // A null value leaves the builder's setting unchanged; a non-Boolean value makes
                // the cast throw.
                val preloadImages = input[PRELOAD_IMAGES] as Boolean?
                preloadImages?.let { builder.setPreloadImages(it) }
            }

            // set base cache strategy
            val cacheStrategy = when {
                // Branches are tried in order, so force_download beats server_first, which beats
                // cache_first; for example, {server_first=true, cache_first=true} gives
                // SERVER_FIRST. A key that is present with a null or non-Boolean value makes the
                // cast throw.
                input.containsKey(FORCE_DOWNLOAD) && input[FORCE_DOWNLOAD] as Boolean ->
                    NetworkOptions.CacheStrategy.IGNORE_CACHE
                input.containsKey(SERVER_FIRST) && input[SERVER_FIRST] as Boolean ->
                    NetworkOptions.CacheStrategy.SERVER_FIRST
                input.containsKey(CACHE_FIRST) && input[CACHE_FIRST] as Boolean ->
                    NetworkOptions.CacheStrategy.CACHE_FIRST
                else -> NetworkOptions.CacheStrategy.TIMED_CACHE
            }
            
            // A non-null map without any of the three keys set to true gets TIMED_CACHE.
            builder.setCacheStrategy(cacheStrategy)
        }
        
        return CommunicationConfigImpl(builder.build())
    }
}
