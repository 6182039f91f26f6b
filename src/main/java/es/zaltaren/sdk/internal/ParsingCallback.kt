/*
 * Adapts OkHttp's Callback to HttpCallbacks. Network errors and unsuccessful HTTP statuses become
 * failures for the wrapped callback, and other responses pass through the subclass's parseResponse
 * before onSuccess is called.
 */
package es.zaltaren.sdk.internal

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Parses the response before notifying the callback. If parsing fails, notifies failure to the
 * callback.
 *
 * @param <T> Expected return type.
 */
abstract class ParsingCallback<T : Any, K : HttpCallbacks<T>>(val callback: K) : Callback,
    HttpCallbacks<T> {

    @Throws(IOException::class)
    abstract fun parseResponse(response: Response): T

    override fun onFailure(call: Call, e: IOException) {
        callback.onFailure(ErrorFactoryUtils.fromIOException(e))
    }

    override fun onResponse(call: Call, response: Response) {
        // 304 Not Modified counts as success and goes to parseResponse, even though a 304 carries
        // no body.
        if (!response.isSuccessful && response.code != 304) {
            response.close()
            callback.onFailure(
                ErrorFactoryUtils.fromHttpResponse(
                    response.code,
                    call.request().url.toString(),
                    call.request().method,
                    response.message
                )
            )
        } else {
            // The response is closed only after parsing, because parseResponse reads the body. An
            // IOException from parsing becomes a failure, while other exceptions propagate to the
            // caller.
            try {
                val parsed = parseResponse(response)
                response.close()
                callback.onSuccess(parsed)
            } catch (e: IOException) {
                callback.onFailure(ErrorFactoryUtils.fromIOException(e))
            }
        }
    }
}
