package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.utils.Handler

/**
 * Listener to inject an empty remote configuration in case we did not manage to read it
 * but still want to return a [LocationRequest] to the [callback].
 *
 * @property callback listener for handling a proper [LocationRequest] creation.
 * @property request representing a user Location request.
 */

class LocationRequestCallback(
    private val callback: LocationRequestFactory.LocationRequestListener,
    private val request: LocationRequest
) : Handler<Any> {

    /**
     * A failed configuration read still yields a request, built from an empty value list.
     */
    override fun onFailure(error: Error) {
        val values = ArrayList<RemoteConfigurationValue>()

        this.callback.onRequest(
            LocationRequestFactory.createRequest(
                LocationRequestFactory.getAddresses(values),
                LocationRequestFactory.getTokens(values),
                this.request
            )
        )
    }

    override fun onSuccess(result: Any?) {
        // A null or non-List result throws here. Element types are not checked by this cast.
        @Suppress("UNCHECKED_CAST")
        result as List<RemoteConfigurationValue>

        callback.onRequest(
            LocationRequestFactory.createRequest(
                LocationRequestFactory.getAddresses(result),
                LocationRequestFactory.getTokens(result),
                request
            )
        )
    }
}
