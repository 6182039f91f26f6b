/*
 * Keeps each organization's configuration under two SharedPreferences keys: "<id>.last_modified"
 * for the header and "<id>.values" for a JSON object mapping each value's key to its value. get
 * rebuilds a CachedConfig from both keys. add(header) replaces the header and empties the values,
 * so values added before a header for the same organization are lost. add(values) merges into the
 * stored values. Every method holds the instance lock and commits synchronously.
 */
package es.zaltaren.sdk.internal

import android.content.Context
import org.json.JSONObject

/**
 * Remote configuration kept per organization in SharedPreferences. Adding a header starts a new
 * copy of that organization's configuration: its old values are dropped.
 */
class CacheContract(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences("zaltaren_remote_config", Context.MODE_PRIVATE)

    /**
     * Null when nothing was stored for the organization.
     */
    @Synchronized
    fun get(organizationId: String): CachedConfig? {
        // putString with a null lastModified removes the header key, so such a header reads back
        // as nothing stored.
        if (!preferences.contains(headerKey(organizationId))) return null
        val json = JSONObject(preferences.getString(valuesKey(organizationId), "{}")!!)
        val values = json.keys().asSequence()
            .map { RemoteConfigurationValue(it, json.getString(it), organizationId) }
            .toList()
        return CachedConfig(CacheHeader(organizationId, preferences.getString(headerKey(organizationId), null)), values)
    }

    @Synchronized
    fun add(header: CacheHeader) {
        preferences.edit()
            .putString(headerKey(header.organizationId), header.lastModified)
            .remove(valuesKey(header.organizationId))
            .commit()
    }

    @Synchronized
    fun add(vararg values: RemoteConfigurationValue) {
        val editor = preferences.edit()
        for ((organizationId, group) in values.groupBy { it.organizationId }) {
            val json = JSONObject(preferences.getString(valuesKey(organizationId), "{}")!!)
            group.forEach { json.put(it.key, it.value) }
            editor.putString(valuesKey(organizationId), json.toString())
        }
        editor.commit()
    }

    private fun headerKey(organizationId: String) = "$organizationId.last_modified"

    private fun valuesKey(organizationId: String) = "$organizationId.values"
}
