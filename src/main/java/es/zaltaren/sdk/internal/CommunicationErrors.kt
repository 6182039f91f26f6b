package es.zaltaren.sdk.internal

import es.zaltaren.sdk.communication.CommunicationManager
import es.zaltaren.sdk.error.Error
import org.json.JSONException

/**
 * Network error for a fetch that can't reach the server and has nothing cached.
 */
fun createError(): Error =
    ErrorFactoryUtils.create(CommunicationManager.Code.NETWORK_ERROR, "No network connection", null, null)

fun createError(e: JSONException): Error = ErrorUtils.fromJsonException(e)
