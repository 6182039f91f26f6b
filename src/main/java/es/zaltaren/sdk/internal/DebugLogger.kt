package es.zaltaren.sdk.internal

/**
 * Debug log of the global positioning: each message goes to [Logger] under the tag.
 */
class DebugLogger(private val tag: String) {
    fun log(message: String) = Logger.log(message, tag)

    fun log(tag: String, message: String) = Logger.log(message, tag)
}
