package es.zaltaren.sdk.internal

import android.content.Context
import es.zaltaren.sdk.internal.ApiEndpoints.UrlPath
import es.zaltaren.sdk.internal.SdkUtils.internalError
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.utils.Handler
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.ArrayList
import kotlin.text.Charsets

/**
 * This class allows retrieving the remote configuration.
 *
 *  @property httpClient HTTP client to request the network manager.
 *  @property url the url to retrieve the configuration.
 *  @property streamReaderStrategy the [StreamReaderStrategy] to read the inputStream.
 *  @property logTag the tag to use in the logs.
 */
class RemoteConfigFetcher constructor(
    private val httpClient: HttpClient,
    private val url: UrlPath,
    private val streamReaderStrategy: StreamReaderStrategy<String>,
    private val logTag: String,
    coroutineContext: CoroutineContext
) : CoroutineScope by CoroutineScope(coroutineContext), RemoteConfigContract {

    /**
     * Used to read and write the cache.
     */
    private val cache: CacheContract = SdkMetadata.getConfigCache()

    /**
     * Fetches the configuration.
     *
     * @param context Android context to check the internet connection.
     * @param callback listener to be called with remote configuration when completed.
     */
    override fun fetch(
        context: Context,
        variableName: Array<String?>?,
        locationData: LocationData,
        callback: Handler<in List<RemoteConfigurationValue>>?
    ) {
        // Without a callback nothing is fetched, since no result could be delivered.
        if (callback == null) return
        Logger.log("Start $logTag", "time_measurement")
        launch {
            val organizationId = httpClient.user?.organizationUuid
            // The cache is keyed by organization. Without a user organization, no cache is read
            // and hasCachedData is false.
            val cachedConfig: CachedConfig? = organizationId?.let { cache.get(it) }
            val hasCachedData =
                !cachedConfig?.items().isNullOrEmpty()

            // Offline: cached items are returned if there are any, otherwise an error; no request
            // is sent.
            if (!NetworkUtils.isNetworkAvailable(context)) {
                if (hasCachedData) {
                    Logger.log("$logTag - getting from cache; no internet", "fetch_info")
                    callback.onSuccess(cachedConfig!!.items())
                } else {
                    callback.onFailure(createError())
                }
            } else {
                Logger.log("$logTag - getting from server", "fetch_info")
                // A null variable name array builds the URL from an empty string.
                val urlString = variableName?.let { url.toUrl(*it) } ?: url.toUrl("")
                val headers: MutableMap<String, String> = LinkedHashMap()
                // If-Modified-Since is sent only when cached items exist, so an empty reply can be
                // answered from cache.
                if (hasCachedData && cachedConfig != null) {
                    val lastModified = cachedConfig.remoteConfiguration.lastModified
                    if (lastModified != null) {
                        headers["If-Modified-Since"] = lastModified
                    }
                }
                httpClient.get(
                    urlString, headers, emptyMap(),
                    RemoteFetchCallback(
                        hasCachedData,
                        callback,
                        cachedConfig,
                        this@RemoteConfigFetcher
                    )
                )
            }
        }
    }

    /**
     * Listener to call when the request is completed.
     *
     * @property useCache whether it can read the cache or not.
     * @property callback listener to be called with the configuration.
     * @property cached the read configuration from cache.
     * @property fetcher the current [RemoteConfigFetcher]
     */
    class RemoteFetchCallback(
        private val useCache: Boolean,
        private val callback: Handler<in List<RemoteConfigurationValue>>,
        private val cached: CachedConfig?,
        private val fetcher: RemoteConfigFetcher
    ) : HttpCallback {

        /**
         * On success [HttpClient.get] operation.
         *
         * @param body body of the response.
         */
        override fun onSuccess(body: String) {
            // With a cache, an empty body counts as unchanged and returns the cached items.
            // Without a cache, the empty body goes through parsing instead.
            if (body.isEmpty() && useCache) {
                callback.onSuccess(cached!!.items())
            } else {
                val organizationId = fetcher.httpClient.user?.organizationUuid
                // The organization is read again at response time, and values are stored under it.
                if (organizationId != null) {
                    val inputStream: InputStream = ByteArrayInputStream(body.toByteArray(Charsets.UTF_8))
                    try {
                        val jsonString = fetcher.streamReaderStrategy.read(inputStream)
                        Logger.log("Finish ${fetcher.logTag}", "time_measurement")
                        val values = ArrayList<RemoteConfigurationValue>()
                        if (jsonString != null && jsonString.isNotEmpty()) {
                            val jsonObject = JSONObject(jsonString)
                            val keys =
                                jsonObject.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                // Blank values and the literal text "null" are skipped.
                                if (jsonObject.getString(key)
                                        .isNotBlank() && jsonObject.getString(key) != "null"
                                ) {
                                    values.add(
                                        RemoteConfigurationValue(
                                            key,
                                            jsonObject.getString(key),
                                            organizationId
                                        )
                                    )
                                }
                            }
                        }
                        // The cache is written before the callback, even when the list is empty.
                        fetcher.saveToCache(values)
                        callback.onSuccess(values)
                    } catch (e: JSONException) {
                        Logger.log("Error ${fetcher.logTag}", "time_measurement")
                        callback.onFailure(createError(e))
                    }
                } else {
                    callback.onFailure(internalError("Unable to get organizationId"))
                }
            }
        }

        /**
         * On failure [HttpClient.get] operation.
         *
         * @param error error of the operation.
         */
        override fun onFailure(error: Error) {
            // A failed request falls back to cached items whenever the fetch had any.
            if (useCache) {
                callback.onSuccess(cached!!.items())
            } else {
                callback.onFailure(error)
            }
        }
    }

    /**
     * Saves the given configuration into cache.
     *
     * @param values the configuration to save into cache.
     */
    private fun saveToCache(values: List<RemoteConfigurationValue>) {
        // Without an organization, nothing is cached.
        val organizationId = httpClient.user?.organizationUuid
        if (organizationId != null) {
            // This is the HTTP date layout in GMT. The English locale keeps day and month names in
            // the form servers expect.
            val dateFormat =
                SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH)
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            // The timestamp is set 60 000 ms earlier, so a change made just before saving still
            // counts as modified on the next request.
            val time = System.currentTimeMillis() - 60 * 1000
            val formatted = dateFormat.format(Date(time))
            // The header entry is stored before the values.
            cache.add(CacheHeader(organizationId, formatted))
            cache.add(*values.toTypedArray())
        }
    }

    companion object {
        private const val TAG = "RemoteConfigFetcher"
    }
}
