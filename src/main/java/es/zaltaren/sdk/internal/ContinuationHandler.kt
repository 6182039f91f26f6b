package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.utils.Handler
import kotlin.coroutines.Continuation

/**
 * Adapts a [Continuation] of the given type to the [Handler] interface.
 */
internal class ContinuationHandler<T>(
    private val continuation: Continuation<T>
) : Handler<T> {
    override fun onSuccess(successValue: T) {
        continuation.resumeWith(Result.success(successValue))
    }

    override fun onFailure(error: Error) {
        // The coroutine resumes by throwing a WrappedError around the SDK error.
        continuation.resumeWith(Result.failure(WrappedError(error)))
    }
}
