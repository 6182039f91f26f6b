package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error

/**
 * Carries an SDK [Error] where a Throwable is needed (a failed coroutine).
 */
class WrappedError(val error: Error) : Throwable(error.message)
