/*
 * Computes indoor routes asynchronously. A request is validated, its origin building is fetched
 * without preloading images, and the route calculator runs on the fetched building and graph.
 * Requests that neither choose the shortest accessibility mode nor have valid modifiers are routed
 * in their legacy form, and a legacy result that reports any restriction becomes a no-route error.
 * On success, per-step indications are built from floor levels and a Route is posted to the main
 * handler. Every failure is posted as an SdkError in the ROUTE domain through ErrorNotifier.
 */
package es.zaltaren.sdk.internal

import androidx.collection.ArrayMap
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl
import es.zaltaren.sdk.directions.DirectionsManager
import es.zaltaren.sdk.directions.DirectionsRequest
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.directions.Indication
import es.zaltaren.sdk.model.directions.Restriction
import es.zaltaren.sdk.model.directions.Route
import es.zaltaren.sdk.model.directions.RouteStep
import es.zaltaren.sdk.utils.Handler

class DirectionsManagerImpl(val buildingRepository: BuildingRepository) : DirectionsManager {
    /**
     * Throws for a null callback or request. Returns false after posting a validation error, and
     * true once the building fetch has started, before any result exists.
     */
    override fun requestDirections(request: DirectionsRequest?, callback: Handler<Route>?): Boolean {
        if (callback == null) {
            throw IllegalArgumentException("callback was null")
        }
        if (request == null) {
            throw IllegalArgumentException("request was null")
        }
        try {
            validateRequest(request)
        } catch (ex: IllegalArgumentException) {
            val error = SdkError(
                SdkError.Builder().apply {
                    code = 3031
                    message = ex.message
                    domain = Error.Domain.ROUTE
                }
            )
            ServiceLocator.mainHandler.post(ErrorNotifier(this, callback, error))
            return false
        }
        // A one-element array lets the fetch handler record which form of the request was routed.
        val isUsingLegacyRequest = booleanArrayOf(false)
        // Only the origin's building is fetched, because validation has already required the
        // destination to be in the same building.
        val buildingId = request.from.buildingIdentifier
        val networkOptions = NetworkOptionsImpl.Builder()
            .setPreloadImages(false)
            .build()
        buildingRepository.fetchBuilding(
            buildingId,
            NetworkRequestFactory(NetworkRequestFactory.Builder()).create(networkOptions),
            object : Handler<BuildingData> {
                override fun onSuccess(buildingData: BuildingData) {
                    val routingRequest: DirectionsRequest
                    // Example: a request with another accessibility mode and no valid modifiers
                    // takes the else branch and is routed through legacyRequest().
                    if (request.accessibilityMode == DirectionsRequest.AccessibilityMode.CHOOSE_SHORTEST
                        || request.containsValidModifiers()
                    ) {
                        routingRequest = request
                    } else {
                        routingRequest = request.legacyRequest()
                        isUsingLegacyRequest[0] = true
                    }
                    val result: Map<String, *>
                    try {
                        // The calculator returns a map whose "restrictions" and "steps" entries
                        // are read below.
                        result = RouteCalculator.create(buildingData.building, buildingData.graph).calculate(routingRequest)
                    } catch (e: RouteCalculator.NoGraphException) {
                        val error = SdkError(
                            SdkError.Builder().apply {
                                code = 3051
                                message = "There is no graph created in Dashboard between two points "
                                domain = Error.Domain.ROUTE
                            }
                        )
                        postError(this@DirectionsManagerImpl, callback, error)
                        return
                    } catch (e: RouteCalculator.NoRouteException) {
                        val error = RouteErrors.noRouteError()
                        postError(this@DirectionsManagerImpl, callback, error)
                        return
                    } catch (e: RouteCalculator.RouteExclusionException) {
                        val error = SdkError(
                            SdkError.Builder().apply {
                                code = 3061
                                message = "The request has an exclusion area that contains the origin or destination of the route"
                                domain = Error.Domain.ROUTE
                            }
                        )
                        postError(this@DirectionsManagerImpl, callback, error)
                        return
                    } catch (e: RouteCalculator.RouteException) {
                        val error = SdkError(
                            SdkError.Builder().apply {
                                code = 3041
                                message = "There is no graph created in Dashboard"
                                domain = Error.Domain.ROUTE
                            }
                        )
                        postError(this@DirectionsManagerImpl, callback, error)
                        return
                    }
                    // Unchecked casts that rely on the map entries holding these list types.
                    val restrictions = result["restrictions"] as List<Restriction?>
                    val steps = result["steps"] as List<RouteStep>
                    // Legacy routing must not produce a route that crosses restricted areas
                    if (isUsingLegacyRequest[0] && restrictions.isNotEmpty()) {
                        val error = RouteErrors.noRouteError()
                        postError(this@DirectionsManagerImpl, callback, error)
                        return
                    }
                    val indicationsBuilder = IndicationsBuilder()
                    val floors = buildingData.floors
                    // Without floor data the route is still built, only with no indications.
                    val indications: List<Indication> = if (floors == null) {
                        emptyList()
                    } else {
                        // Maps each floor identifier to its level. For example, floors "A" at
                        // level 0 and "B" at level 1 give {A=0, B=1}, which the builder uses
                        // together with the steps and the request's starting bearing.
                        val floorLevels: MutableMap<String, Int> = ArrayMap(floors.size)
                        for (floor in floors) {
                            floorLevels[floor.identifier] = floor.level
                        }
                        indicationsBuilder.build(
                            steps,
                            floorLevels,
                            request.bearingFrom
                        )
                    }
                    // The Route carries the caller's original request, not the legacy form that
                    // may have been routed.
                    val route = Route.Builder()
                        .request(request)
                        .steps(steps)
                        .indications(indications)
                        .building(buildingData.building)
                        .buildingFloors(buildingData.floors)
                        .restrictions(restrictions)
                        .build()
                    ServiceLocator.mainHandler.post(RouteNotifier(this@DirectionsManagerImpl, callback, route))
                }

                // The repository's error is kept under the "INTERNAL_ERROR" extra and wrapped in
                // an error with code 3011.
                override fun onFailure(error: Error) {
                    val buildingError = SdkError(
                        SdkError.Builder().apply {
                            code = 3011
                            message = "Building information couldn't be obtained."
                            domain = Error.Domain.ROUTE
                            extras.putParcelable(
                                "INTERNAL_ERROR",
                                error
                            )
                        }
                    )
                    postError(this@DirectionsManagerImpl, callback, buildingError)
                }
            })
        return true
    }

    /**
     * A null request passes without error. Otherwise both endpoints must exist, be indoor and
     * share a building identifier, or an IllegalArgumentException naming the failed check is
     * thrown.
     */
    @Throws(IllegalArgumentException::class)
    fun validateRequest(request: DirectionsRequest?) {
        if (request != null) {
            val from = request.from
            val to = request.to
            if (from == null) {
                throw IllegalArgumentException("request.getFrom() was null")
            }
            if (to == null) {
                throw IllegalArgumentException("request.getTo() was null")
            }
            if (from.isOutdoor) {
                throw IllegalArgumentException("request.getFrom() was not indoor")
            }
            if (to.isOutdoor) {
                throw IllegalArgumentException("request.getTo() was not indoor")
            }
            if (from.buildingIdentifier != to.buildingIdentifier) {
                throw IllegalArgumentException(
                    "request.getFrom() and request.getTo() are in different buildings. "
                            + "Routing between different buildings is not supported yet"
                )
            }
        }
    }

    companion object {
        const val TAG = "DirectionsManagerImpl"

        /**
         * Posts an ErrorNotifier for the callback to the main handler, so errors arrive on the
         * same handler as routes.
         */
        @JvmStatic
        fun postError(
            manager: DirectionsManagerImpl,
            callback: Handler<Route>?,
            error: Error?
        ) {
            ServiceLocator.mainHandler.post(ErrorNotifier(manager, callback, error))
        }
    }
}
