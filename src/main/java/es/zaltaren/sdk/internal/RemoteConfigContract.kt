package es.zaltaren.sdk.internal

import android.content.Context
import es.zaltaren.sdk.utils.Handler

/**
 * Gets the remote configuration values of the user's organization.
 */
interface RemoteConfigContract {
    fun fetch(
        context: Context,
        variableName: Array<String?>?,
        locationData: LocationData,
        callback: Handler<in List<RemoteConfigurationValue>>?
    )
}
