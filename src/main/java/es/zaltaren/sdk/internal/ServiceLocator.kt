/*
 * Exposes two shared dependencies: a Handler on the main looper, built anew on each read, and
 * SdkMetadata's building repository.
 */
package es.zaltaren.sdk.internal

import android.os.Handler
import android.os.Looper

object ServiceLocator {
    /** Posts to the main looper. */
    val mainHandler: Handler
        get() = Handler(Looper.getMainLooper())

    val buildingRepository: BuildingRepository
        get() = SdkMetadata.buildingRepository
}
