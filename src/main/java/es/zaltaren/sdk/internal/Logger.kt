package es.zaltaren.sdk.internal

import android.util.Log

/**
 * SDK log: each message goes to the Android log under its category.
 */
object Logger {
    @JvmStatic
    fun log(message: String, category: String) {
        Log.d(category, message)
    }
}
