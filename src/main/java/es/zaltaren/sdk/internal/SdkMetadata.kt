package es.zaltaren.sdk.internal

import android.content.Context
import es.zaltaren.sdk.Configuration

/**
 * What ZaltarenSdk.init creates, for the parts of the SDK that are not handed it.
 */
object SdkMetadata {
    /** Application context. */
    lateinit var context: Context
    lateinit var buildingRepository: BuildingRepository
    lateinit var configuration: Configuration

    val cachedLocationProvider = CachedLocationProvider()

    private var configCache: CacheContract? = null
    private var configCacheContext: Context? = null

    /** One cache of remote configurations per context. */
    @Synchronized
    fun getConfigCache(): CacheContract {
        val cache = configCache
        if (cache != null && configCacheContext === context) return cache
        return CacheContract(context).also {
            configCache = it
            configCacheContext = context
        }
    }
}
