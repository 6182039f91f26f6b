/*
 * Stateless helpers for the SDK: they build SdkError values, turn route steps into point lists,
 * floor segments and lengths, measure how far a location lies from a building's rectangle, build
 * the protobuf location-request message and format small path, query and header strings. SdkUtils
 * declares no fields, so each function works only from its arguments, Android system services and
 * a few external settings, and no call order is required. buildLocationMessage is the largest
 * flow: it reads device state, appends entries through addBooleanFeature, addStringFeature and
 * addInterval, and nests the builder returned by buildPathPositions. distanceToBuilding relies on
 * nearestCorner, which in turn relies on closestPointOnSegment.
 */
package es.zaltaren.sdk.internal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import es.zaltaren.sdk.R
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.OutdoorLocationOptions
import es.zaltaren.sdk.location.util.CoordinateConverter
import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.directions.RouteSegment
import es.zaltaren.sdk.model.directions.RouteStep
import es.zaltaren.sdk.model.location.Angle
import es.zaltaren.sdk.model.location.BeaconFilter
import es.zaltaren.sdk.model.location.CartesianCoordinate
import es.zaltaren.sdk.model.location.Coordinate
import es.zaltaren.sdk.model.realtime.RealTimeData
import es.zaltaren.sdk.v1.Point2f
import es.zaltaren.sdk.v1.messages.Messages

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.Identifier

object SdkUtils {

    /**
     * Builds a LOCATION-domain SdkError with the fixed code 8004 and message, and stores the given
     * Error under the "EXTRA_NETWORK_ERROR" key of the extras; code that reads the nested error
     * back needs that exact key.
     */
    @JvmStatic
    fun networkError(error: Error?): SdkError {
        val builder = SdkError.Builder()
        builder.domain = Error.Domain.LOCATION
        builder.code = 8004
        builder.message = "Error downloading building model"
        builder.extras.putParcelable("EXTRA_NETWORK_ERROR", error)
        return SdkError(builder)
    }

    /**
     * Delegates to locationError with the fixed code 8005, so unlike networkError it carries no
     * extras.
     */
    @JvmStatic
    fun buildingModelError(): SdkError {
        return locationError(8005, "Error processing building model")
    }

    /**
     * Only domain, code and message are set; anything else on SdkError.Builder keeps its default.
     */
    @JvmStatic
    fun locationError(errorCode: Int, errorMessage: String?): SdkError {
        val builder = SdkError.Builder()
        builder.domain = Error.Domain.LOCATION
        builder.code = errorCode
        builder.message = errorMessage
        return SdkError(builder)
    }

    /**
     * The message is prefixed, so "timeout" yields "Internal error: timeout" and a null message
     * yields "Internal error: null"; no code is assigned.
     */
    @JvmStatic
    fun internalError(message: String?): SdkError {
        val builder = SdkError.Builder()
        builder.domain = Error.Domain.INTERNAL
        builder.message = "Internal error: $message"
        return SdkError(builder)
    }

    /**
     * Groups consecutive points that share a floorIdentifier into RouteSegments keyed by the first
     * point's floor. A floor reached again later opens a new segment: floors A, A, B, A give three
     * segments of sizes 2, 1 and 1. Empty input gives an empty list, and a null point throws at
     * the non-null assertions.
     */
    @JvmStatic
    fun splitRouteSegments(allPoints: List<Point?>): List<RouteSegment> {
        val result: MutableList<RouteSegment> = ArrayList()
        var currentSegment: MutableList<Point?> = ArrayList()
        for (currentPoint in allPoints) {
            if (currentSegment.isNotEmpty()) {
                // Every point in the current segment shares its floor, so comparing with the first
                // one is the same as comparing with the previous point.
                if (!currentSegment[0]!!.floorIdentifier.equals(currentPoint!!.floorIdentifier)) {
                    result.add(
                        RouteSegment.create(
                            currentSegment[0]!!.floorIdentifier,
                            currentSegment
                        )
                    )
                    // A fresh list rather than clear(), so the list already handed to
                    // RouteSegment.create is not emptied or extended by later points.
                    currentSegment = ArrayList()
                }
            }
            currentSegment.add(currentPoint)
        }
        // The last run has no following floor change to close it, so it is flushed here.
        if (!currentSegment.isEmpty()) {
            result.add(RouteSegment.create(currentSegment[0]!!.floorIdentifier, currentSegment))
        }
        return result
    }

    /**
     * Returns the builder unbuilt, and buildLocationMessage passes it to setRouteDelimiterOptions.
     * The routeId goes into the timestamp field and the path flag mirrors
     * isLocationDelimitedByRoute.
     */
    @JvmStatic
    fun buildPathPositions(request: LocationRequest?): Messages.PathPositions.Builder {
        val pathPositionsBuilder = Messages.PathPositions.newBuilder()
        pathPositionsBuilder.setTimestamp(request!!.routeId)
        pathPositionsBuilder.setPathActived(request.isLocationDelimitedByRoute())
        if (request.isLocationDelimitedByRoute()) {
            // Points are added only when delimited; routePoints and each point's
            // cartesianCoordinate and coordinate must be non-null or the assertions throw.
            // Identifiers become Long and coordinates are narrowed from Double to Float.
            for (point in request.routePoints!!) {
                pathPositionsBuilder.addPoints(
                    LocationPosition.newBuilder()
                        .setBuildingIdentifier(point!!.buildingIdentifier.toLong())
                        .setFloorIdentifier(point.floorIdentifier.toLong())
                        .setCartesianCoordinate(
                            CartesianCoordinateMessage.newBuilder()
                                .x(point.cartesianCoordinate!!.x.toFloat())
                                .y(point.cartesianCoordinate.y.toFloat())
                                .build()
                        )
                        .setCoordinate(
                            GeoCoordinate.newBuilder()
                                .latitude(point.coordinate!!.latitude.toFloat())
                                .longitude(point.coordinate.longitude.toFloat())
                                .build()
                        )
                        .build()
                )
            }
        }
        return pathPositionsBuilder
    }

    /**
     * Collects each step's start plus the final step's end, with no start point and no filtering;
     * a null list throws.
     */
    @JvmStatic
    fun getRoutePoints(routeSteps: List<RouteStep?>?): List<Point?> {
        return collectRoutePoints(routeSteps!!, null, null)
    }

    /**
     * Builds a route's ordered points: the optional startPoint, then the from of each included
     * step, then the to of the last step. With nearestStep set, only steps whose id exceeds its id
     * are included. For step ids 0, 1 and 2, nearestStep id 0 and start S, the result is S, from1,
     * from2, to2. The last step's to is added even when that step was filtered out.
     */
    @JvmStatic
    fun collectRoutePoints(
        routeSteps: List<RouteStep?>,
        nearestStep: RouteStep?,
        startPoint: Point?
    ): List<Point?> {
        val pathPoints: MutableList<Point?> = ArrayList()
        if (startPoint != null) {
            pathPoints.add(startPoint)
        }
        // With no steps there is no last step to read, so only the start point, or nothing, comes
        // back.
        if (routeSteps.isEmpty()) {
            return pathPoints
        }
        for (step in routeSteps) {
            if (nearestStep != null) {
                if (step!!.id > nearestStep.id) {
                    pathPoints.add(step.from)
                }
            } else {
                // Without nearestStep a null step adds a null entry instead of throwing; a null
                // last step still throws below.
                pathPoints.add(step?.from)
            }
        }
        val lastStep = routeSteps[routeSteps.size - 1]
        pathPoints.add(lastStep!!.to)
        return pathPoints
    }

    /**
     * Finds floor transitions in a node route. Each FloorChange holds the last node before the
     * change, any nodes passed while the floor keeps changing, and the first node after it. For
     * floors 1, 1, 2, 2 on nodes a, b, c, d the result is one change [b, c]; for floors 1, 2, 3, 3
     * it is [a, b, c]. Nodes are used as Points, and a single-node route yields no changes.
     */
    @JvmStatic
    fun splitByFloor(route: List<DefaultNode?>): SegmentedPath {
        if (route.isEmpty()) {
            return SegmentedPath()
        }
        val segmentedPath = SegmentedPath()

        //Initialize the points states
        var prevPoint: Point? = route[0]
        var point: Point? = null
        var currentPoints = ArrayList<Point>()
        for (index in 1 until route.size) {
            point = route[index]
            // Any null node throws here through the assertions.
            if (!prevPoint!!.sameFloor(point!!)) {
                //Floor change, keep collecting points.
                currentPoints.add(prevPoint)
            } else {
                if (currentPoints.isNotEmpty()) {
                    //Back on the same floor after a floor change:
                    //add the actual point and close the current points.
                    currentPoints.add(prevPoint)
                    segmentedPath.floorChanges.add(FloorChange(currentPoints))
                    currentPoints = ArrayList()
                }
            }
            prevPoint = point
        }
        //Check if we have any points not added.
        if (currentPoints.isNotEmpty()) {
            // The route ended in the middle of a change, so the last node closes it. point is
            // non-null here because the loop ran at least once.
            currentPoints.add(point!!)
            segmentedPath.floorChanges.add(FloorChange(currentPoints))
        }
        return segmentedPath
    }

    /**
     * Sums distanceTo between the cartesian coordinates of each consecutive pair, so hops
     * measuring 5 and 6 give 11. Empty and single-point lists return 0, and a null point throws.
     */
    @JvmStatic
    fun computeRouteLength(points: List<Point?>): Float {
        if (points.isEmpty()) {
            return 0f
        }

        // Initialize the variables.
        var startPoint = points[0]!!.cartesianCoordinate
        var endPoint: CartesianCoordinate
        var length = 0f
        for (i in 1 until points.size) {
            endPoint = points[i]!!.cartesianCoordinate
            length = (length + startPoint.distanceTo(endPoint)).toFloat()
            // The end of one hop becomes the start of the next, so each point is measured only
            // against its predecessor.
            startPoint = endPoint
        }
        return length
    }

    /**
     * Turns each device location of a real-time response into an SDK Location tied to the given
     * building, with provider "REALTIME", accuracy 0 and the device id, and wraps them in
     * RealTimeData in response order.
     */
    @JvmStatic
    fun toRealTimeData(building: Building, realTimeResponse: RealTimeResponse): RealTimeData {
        val locations = ArrayList<es.zaltaren.sdk.model.location.Location>()
        for (deviceLocation in realTimeResponse.locations) {
            val bearing = Angle.fromRadians(deviceLocation.bearing)
            // The pattern has no zone field, so SimpleDateFormat reads the text in the device's
            // default time zone; an unparsable timestamp gives time 0 instead of aborting the
            // whole conversion.
            val time: Long = try {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(deviceLocation.timestamp).time
            } catch (e: ParseException) {
                e.printStackTrace()
                0L
            }
            // An empty floorIdentifier gives a point with only a geographic coordinate; otherwise
            // the response's x and y become its cartesian coordinate.
            val point = if (deviceLocation.floorIdentifier.isEmpty()) {
                Point(
                    building.identifier,
                    Coordinate(deviceLocation.latitude, deviceLocation.longitude)
                )
            } else {
                Point(
                    building.identifier,
                    deviceLocation.floorIdentifier,
                    Coordinate(deviceLocation.latitude, deviceLocation.longitude),
                    CartesianCoordinate(deviceLocation.x, deviceLocation.y)
                )
            }
            val locationBuilder =
                es.zaltaren.sdk.model.location.Location.Builder(time, "REALTIME", point, 0.0f)
            // The converter maps the bearing into the building's frame from its dimensions, center
            // and rotation.
            val converter =
                CoordinateConverter(building.dimensions, building.center, building.rotation)
            // Both bearings come from the same radians value: the first unchanged, the second
            // being the converter's angle plus 90 degrees, so a converted 30 degrees is stored as
            // 120.
            locations.add(
                locationBuilder.cartesianBearing(
                    bearing,
                    Angle.fromDegrees(converter.toAngle(bearing).degrees() + 90.0)
                ).deviceId(deviceLocation.deviceId).build()
            )
        }
        return RealTimeData.Builder().locations(locations).build()
    }

    /**
     * Reads device capabilities and system state through the Context and merges them with the
     * request's options as features, intervals, motion mode, outdoor parameters, beacon filters
     * and route points. It then wraps the request in a ZaltarenMessage with the current time, the
     * device MAC and the session timestamp. A null context throws.
     */
    @JvmStatic
    fun buildLocationMessage(
        context: Context?,
        request: LocationRequest,
        timestampOfSession: Long,
        buildingModelIdentifier: String?,
        trainingDate: Date?
    ): Messages.ZaltarenMessage {
        // Spaces become hyphens and other disallowed characters are dropped before uppercasing, so
        // "Model X 5" becomes "MODEL-X-5".
        val deviceModelTag = sanitizeModel(Build.MODEL).replace(
            ":",
            ""
        ).uppercase(Locale.getDefault())
        val packageManager = context!!.packageManager
        // A sensor counts as used only when the hardware reports it and the request asks for it;
        // either one missing gives false.
        val useGyroscope: Boolean =
            (packageManager.hasSystemFeature(
                PackageManager.FEATURE_SENSOR_GYROSCOPE
            ) && request.useGyro())
        val useCompass: Boolean =
            (packageManager.hasSystemFeature(
                PackageManager.FEATURE_SENSOR_COMPASS
            ) && request.useCompass())
        val outdoorLocationOptions: OutdoorLocationOptions = request.getOutdoorLocationOptions()
        val builder = Messages.LocationRequest.newBuilder()
        // Each add call appends a new Feature entry, so call order is feature order in the
        // message, and adding the same feature twice sends two entries.
        addBooleanFeature(builder, Messages.Feature.Features.BLE, request.useBle())
        addBooleanFeature(builder, Messages.Feature.Features.GYRO, useGyroscope)
        addBooleanFeature(builder, Messages.Feature.Features.COMPASS, useCompass)
        addBooleanFeature(
            builder,
            Messages.Feature.Features.DOZE,
            isDeviceIdle(context)
        )
        addBooleanFeature(
            builder,
            Messages.Feature.Features.FOREGROUND_SERVICE,
            request.useForegroundService()
        )
        addBooleanFeature(
            builder,
            Messages.Feature.Features.GLOBAL_LOCATION,
            request.useGlobalLocation()
        )
        addBooleanFeature(builder, Messages.Feature.Features.WIFI, request.useWifi())
        // isInteractive exists from API 20, KITKAT_WATCH, and older devices fall back to
        // isScreenOn; only one branch is evaluated.
        addBooleanFeature(
            builder,
            Messages.Feature.Features.SCREEN,
            ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && (context.getSystemService(
                Context.POWER_SERVICE
            ) as PowerManager).isScreenOn))
        )
        addBooleanFeature(
            builder,
            Messages.Feature.Features.DEAD_RECKONING,
            request.useDeadReckoning()
        )
        addStringFeature(
            builder, Messages.Feature.Features.ACTIVE_LOCATION_PROVIDER,
            getLocationAccuracyMode(context).name
        )
        addStringFeature(
            builder, Messages.Feature.Features.WIFI_SENSOR_STATE,
            wifiStateName((context.getSystemService(Context.WIFI_SERVICE) as WifiManager).wifiState)
        )
        // A device with no Bluetooth adapter reports false instead of throwing.
        addBooleanFeature(
            builder,
            Messages.Feature.Features.BLE_SENSOR_ENABLED,
            BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled
        )
        addStringFeature(
            builder,
            Messages.Feature.Features.WIFI_CONNECTED_TO_NETWORK,
            getWifiConnectionState(context)
        )
        // isPowerSaveMode exists from API 21, so older devices report false.
        addBooleanFeature(
            builder,
            Messages.Feature.Features.POWER_SAVE,
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) false else (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode
        )
        addBooleanFeature(
            builder,
            Messages.Feature.Features.WIFI_VIRTUAL_MAC_SUPPORT,
            MotionConfig.wifiVirtualMacSupport
        )
        addBooleanFeature(builder, Messages.Feature.Features.GPS, request.useGps())
        addBooleanFeature(
            builder,
            Messages.Feature.Features.AIRPLANE_MODE_ENABLED,
            isAirplaneModeOn(context)
        )
        // isScanAlwaysAvailable exists from API 18, JELLY_BEAN_MR2, so older devices report false.
        addBooleanFeature(
            builder, Messages.Feature.Features.WIFI_SCANNING_ENABLED,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && (context.getSystemService(Context.WIFI_SERVICE) as WifiManager).isScanAlwaysAvailable
        )
        addBooleanFeature(
            builder,
            Messages.Feature.Features.SCANS_BASED_BUILDING_DETECTOR_ALWAYS_ON,
            outdoorLocationOptions.isScansBasedDetectorAlwaysOn
        )
        addBooleanFeature(
            builder,
            Messages.Feature.Features.CENTER_POSITION_IN_BUILDING_DURING_TRANSITION,
            outdoorLocationOptions.centerPositionInBuildingDuringTransition()
        )
        addBooleanFeature(
            builder,
            Messages.Feature.Features.OUTDOOR_POSITIONS_ENABLED,
            outdoorLocationOptions.isOutdoorPositionsEnabled
        )
        addBooleanFeature(
            builder,
            Messages.Feature.Features.USE_GEOFENCES_IN_BUILDING_SELECTOR,
            outdoorLocationOptions.useGeofencesInBuildingSelector()
        )

        // Motion modes are mapped by their declaration order
        builder.setMotionMode(
            when (request.getMotionMode().ordinal) {
                // Reordering or inserting motion mode enum values changes which wire value is
                // sent; ordinals past 4 become UNKNOWN_MOTION_MODE.
                0 -> MotionMode.BY_FOOT
                1 -> MotionMode.BY_CAR
                2 -> MotionMode.RADIOMAX
                3 -> MotionMode.WALK_VISUAL_ODOMETRY
                4 -> MotionMode.VEHICLE_VISUAL_ODOMETRY
                else -> MotionMode.UNKNOWN_MOTION_MODE
            }
        )

        // Four typed interval entries carry the location, real-time upload, outdoor compute and
        // outdoor update periods as Int values.
        addInterval(
            builder,
            Messages.Interval.IntervalType.LOCATION_UPDATE,
            request.getInterval()
        )
        addInterval(
            builder,
            Messages.Interval.IntervalType.REALTIME_UPLOAD,
            request.getRealtimeUpdateInterval().getInterval()
        )
        addInterval(
            builder,
            Messages.Interval.IntervalType.OUTDOOR_LOCATION_COMPUTE,
            request.getOutdoorLocationOptions().getComputeInterval()
        )
        addInterval(
            builder,
            Messages.Interval.IntervalType.OUTDOOR_LOCATION_UPDATE,
            request.getOutdoorLocationOptions().getUpdateInterval()
        )

        // The provider is fixed; the training date below is set only when one is given, so null
        // leaves that field unset.
        builder.setProvider(LocationProvider.INPHONE)
        builder.setBuildingIdentifier(request.buildingIdentifier)
        builder.setModelIdentifier(buildingModelIdentifier)

        // if there is training data set it to the message
        trainingDate?.let { builder.setModelTrainingDate(NetworkUtils.dateFormat.format(it)) }

        // Set device consumer info
        val deviceConsumer = DeviceConsumerBuilder.newBuilder()
            .model(deviceModelTag)
            .packageName(context.packageName)
            .os("Android " + Build.VERSION.RELEASE + " API " + Build.VERSION.SDK_INT)
            .sdk("Android 2.80.0")

        // The device consumer builder is passed unbuilt to setDeviceConsumer.
        builder.setDeviceConsumer(deviceConsumer)
        val outdoorParamsBuilder = Messages.OutdoorParams.newBuilder()
        // The SNR threshold is rounded to the nearest Int, so 24.5 becomes 25 and 24.4 becomes 24.
        outdoorParamsBuilder.setMinSnrToUseSatellite(
            Math.round(outdoorLocationOptions.averageSnrThreshold.toFloat())
        )
        outdoorParamsBuilder.setMinimumOutdoorLocationAccuracy(outdoorLocationOptions.minimumOutdoorLocationAccuracy)
        outdoorParamsBuilder.setEnableOutdoorPositions(outdoorLocationOptions.isOutdoorPositionsEnabled)
        outdoorParamsBuilder.setUseGeofencesInBuildingSelector(
            outdoorLocationOptions.useGeofencesInBuildingSelector()
        )
        // Building detectors are mapped by their declaration order
        outdoorParamsBuilder.setBuildingSelector(
            when (outdoorLocationOptions.buildingDetector.ordinal) {
                // Same ordinal mapping as motion mode: reordering the building detector enum
                // changes the selector sent, and ordinals past 3 become UNKNOWN.
                0 -> Messages.OutdoorParams.BuildingSelector.GPS_PROXIMITY
                1 -> Messages.OutdoorParams.BuildingSelector.WIFI_AND_BLE
                2 -> Messages.OutdoorParams.BuildingSelector.WIFI
                3 -> Messages.OutdoorParams.BuildingSelector.BLE
                else -> Messages.OutdoorParams.BuildingSelector.UNKNOWN
            }
        )

        builder.setOutdoorParams(outdoorParamsBuilder)
        // Only each filter's uuid is copied into the message.
        for (beaconFilter in request.getBeaconFilters()) {
            builder.addBeaconFilters(
                BeaconFilterMessage.newBuilder()
                    .uuid(beaconFilter.uuid)
                    .build()
            )
        }

        builder.setBatterySaver(request.useBatterySaver())
        builder.setSmallDisplacementUpdate(request.getSmallestDisplacement())

        // Route points are attached to every message; the path flag inside tells the receiver
        // whether they apply.
        builder.setRouteDelimiterOptions(buildPathPositions(request))
        val locationRequest = builder.build()
        // The session timestamp passed in stays separate from the message timestamp, which is
        // taken at build time.
        return Messages.ZaltarenMessage.newBuilder()
            .setTimestamp(System.currentTimeMillis())
            .setMac(NetworkUtils.getMacAddress(context))
            .setBuildingId(request.buildingIdentifier.toInt())
            .setLocationRequest(locationRequest)
            .setTimestampSession(timestampOfSession)
            .build()
    }

    @JvmStatic
    fun roundDecimals(maxDecimals: Int, value: Double): Double {
        val formatString = "%." + maxDecimals + "f"
        return String.format(Locale.ENGLISH, formatString, value).toDouble()
    }

    /**
     * Rounds the value up to a multiple of the given number. A multiple of 0 rounds up to an integer.
     */
    @JvmStatic
    fun roundUpToMultiple(value: Double, multiple: Int): Int {
        if (multiple == 0) {
            return Math.ceil(value).toInt()
        }
        // Any value below the multiple, including zero and negatives, returns the multiple itself:
        // 0.2 with multiple 5 gives 5.
        if (value < multiple) {
            return multiple
        }
        // Integer division does the rounding: 12.3 with multiple 5 gives (12 + 4) / 5 * 5 = 15.
        // The value is truncated to Int first, so only its whole part is rounded up.
        return (value.toInt() + (multiple - 1)) / multiple * multiple
    }

    /**
     * Returns 0 when the location's cartesian position lies within the width by height rectangle,
     * and otherwise the distance to the outline point found through nearestCorner. A null building
     * gives Float.MAX_VALUE, so it compares as farther than any real building.
     */
    @JvmStatic
    fun distanceToBuilding(building: Building?, location: Location): Float {
        if (building == null) return Float.MAX_VALUE
        val buildingDimensions = building.dimensions
        val buildingCenter = building.center
        val buildingRotation = building.rotation
        val locationCartesianCoordinate =
            CoordinateConverter(buildingDimensions, buildingCenter, buildingRotation)
                .toCartesianCoordinate(Coordinate(location.latitude, location.longitude))
        val targetPoint = Point2f(locationCartesianCoordinate.x, locationCartesianCoordinate.y)
        val buildingWidth = buildingDimensions.width
        val buildingHeight = buildingDimensions.height

        // The rectangle spans 0 to width on x and 0 to height on y; points on an edge count as
        // inside.
        return if (locationCartesianCoordinate.x > buildingWidth || locationCartesianCoordinate.y > buildingHeight || locationCartesianCoordinate.x < 0.0 || locationCartesianCoordinate.y < 0.0) {
            // Corner order does not matter because nearestCorner sorts them by distance first.
            val corners: MutableList<Point2f> = ArrayList()
            corners.add(Point2f(0.0, 0.0))
            corners.add(Point2f(buildingWidth, 0.0))
            corners.add(Point2f(0.0, buildingHeight))
            corners.add(Point2f(buildingWidth, buildingHeight))
            nearestCorner(corners, targetPoint).distanceTo(targetPoint)
        } else {
            0f
        }
    }

    /**
     * Returns the point closest to the target point on the two sides that meet at its nearest
     * corner, or the nearest corner when there are not four distinct corners
     * @param corners List of Point2f
     * @param targetPoint Point2f
     * @return Point2f
     */
    @JvmStatic
    fun nearestCorner(corners: List<Point2f>, targetPoint: Point2f): Point2f {
        // Sorting a copy leaves the caller's list in its order.
        val sorted = ArrayList(corners)
        Collections.sort(sorted, DistanceComparator(targetPoint))

        // Remove duplicated corners keeping them sorted by distance.
        val cornersUnique = ArrayList(LinkedHashSet(sorted))

        // Corners of the rectangle
        if (cornersUnique.size == 4) {
            // The nearest corner and the next two by distance are the ends of two sides. For a 10
            // by 6 building and a target at (4, -3), the nearest corner is (0, 0). The side to
            // (10, 0) gives (4, 0) at distance 3 and the side to (0, 6) gives (0, 0) at distance
            // 5, so (4, 0) is returned.
            val firstSide = closestPointOnSegment(cornersUnique[0], cornersUnique[1], targetPoint)
            val secondSide = closestPointOnSegment(cornersUnique[0], cornersUnique[2], targetPoint)
            return if (firstSide.distanceTo(targetPoint) < secondSide.distanceTo(targetPoint)) {
                firstSide
            } else {
                secondSide
            }
        }
        // A zero width or height collapses corners into duplicates, leaving fewer than four, and
        // the nearest corner alone is returned.
        return cornersUnique[0]
    }

    /**
     * Projects the point onto the segment and clamps the projection parameter to [0, 1], so the
     * result never passes either end. From (0, 0) to (10, 0), point (4, 3) gives 0.4 and (4, 0),
     * while point (-2, 5) gives -0.2, clamped to 0, and (0, 0).
     */
    @JvmStatic
    fun <T : Point2f> closestPointOnSegment(start: T, end: T, point: T): Point2f {
        val segmentLengthSquared: Double =
            Math.pow(start.x - end.x, 2.0) + Math.pow(start.y - end.y, 2.0)
        // A zero-length segment has no direction, so the point itself is returned and its distance
        // to the point is 0.
        if (segmentLengthSquared == 0.0) {
            return point
        }
        val closestParameter =
            Math.max(
                0.0,
                Math.min(
                    1.0,
                    (((point.x - start.x) * (end.x - start.x) + (point.y - start.y) * (end.y - start.y)) / segmentLengthSquared)
                )
            )
        val closestX = start.x + closestParameter * (end.x - start.x)
        val closestY = start.y + closestParameter * (end.y - start.y)
        return Point2f(closestX, closestY)
    }

    /**
     * True only when the cartesian distance is below DistanceConstants.distanceThreshold and both
     * points share a floor; the distance is computed first.
     */
    @JvmStatic
    fun isNearbyOnSameFloor(one: Point, other: Point): Boolean {
        val oneCoordinate = one.cartesianCoordinate
        val otherCoordinate = other.cartesianCoordinate
        return (oneCoordinate.distanceTo(otherCoordinate) < DistanceConstants.distanceThreshold && one.sameFloor(
            other
        ))
    }

    /**
     * Builds the foreground service notification, which opens the application settings.
     */
    @JvmStatic
    fun buildForegroundNotification(context: Context): Notification {
        val builder = Notification.Builder(context)
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.parse("package:" + context.packageName)
        // PendingIntents need an explicit mutability flag when targeting Android 12 or newer;
        // FLAG_UPDATE_CURRENT makes an existing intent with this request code take the new extras.
        builder.setContentIntent(
            PendingIntent.getActivity(
                context,
                32,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
        builder.setContentTitle(context.getString(R.string.zaltaren_notification_title))
        builder.setContentText(context.getString(R.string.zaltaren_notification_message))
        builder.setSmallIcon(R.drawable.zaltaren_ic_notification)
        // Notification channels exist from Android 8.0, O, and a notification posted there without
        // one is not shown; re-creating a channel with the same id does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            val channelId = context.getString(R.string.zaltaren_sdk_foreground)
            val channelName = context.getString(R.string.app_background)
            val channel =
                NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
            // If the service is null the channel is not registered, but its id is still set on the
            // builder.
            notificationManager?.createNotificationChannel(channel)
            builder.setChannelId(channel.id)
        }
        return builder.build()
    }

    /**
     * Status of the Location Services
     */
    @JvmStatic
    fun getLocationAccuracyMode(context: Context): LocationAccuracyMode {
        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val useGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val useNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        val usePassive = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)
        // The passive provider must be enabled for any named mode: gps on, network off and passive
        // on give GPS_ONLY, while gps on with passive off gives UNDEFINED.
        return if (useGps && useNetwork && usePassive) {
            LocationAccuracyMode.HIGH_ACCURACY
        } else if (useNetwork && usePassive) {
            LocationAccuracyMode.BATTERY_SAVING
        } else if (useGps && usePassive) {
            LocationAccuracyMode.GPS_ONLY
        } else if (usePassive) {
            LocationAccuracyMode.OFF
        } else {
            LocationAccuracyMode.UNDEFINED
        }
    }

    /**
     * Combines the second and third identifiers as id2 * 10000 + id3, so 5 and 17 give 50017.
     */
    @JvmStatic
    fun computeBeaconKey(beacon: Beacon): Int {
        return beacon.id2.toInt() * 10000 + beacon.id3.toInt()
    }

    /**
     * Builds "cache/<dashboard>/<url>" with both parts passed through NetworkUtils.toSafePath, so
     * cached entries are kept apart per dashboard endpoint.
     */
    @JvmStatic
    fun getCachePath(url: String?): String {
        return String.format(
            "%s/%s/%s",
            "cache",
            NetworkUtils.toSafePath(ApiEndpoints.DASHBOARD_URL.toUrl()),
            NetworkUtils.toSafePath(url)
        )
    }

    /**
     * Returns the Wi-Fi state name, CONNECTED, DISCONNECTED, CONNECTING or DISCONNECTING, and an
     * empty string for any other state; a null Wi-Fi NetworkInfo makes the assertion throw.
     */
    @JvmStatic
    fun getWifiConnectionState(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!!
        return if (networkInfo.state == NetworkInfo.State.CONNECTED) {
            networkInfo.state.toString()
        } else if (networkInfo.state == NetworkInfo.State.DISCONNECTED) {
            networkInfo.state.toString()
        } else if (networkInfo.state == NetworkInfo.State.CONNECTING) {
            networkInfo.state.toString()
        } else if (networkInfo.state == NetworkInfo.State.DISCONNECTING) {
            networkInfo.state.toString()
        } else {
            ""
        }
    }

    /**
     * Check if a device is on idle mode.
     */
    @JvmStatic
    fun isDeviceIdle(context: Context): Boolean {
        // isDeviceIdleMode exists from API 23, M, so older devices report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false
        }
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return try {
            powerManager.isDeviceIdleMode
        } catch (e: NullPointerException) {
            false
        }
    }

    /**
     * Appends a Feature carrying a string value; the Feature builder is passed unbuilt to
     * addFeatures.
     */
    @JvmStatic
    fun addStringFeature(
        builder: Messages.LocationRequest.Builder,
        feature: Messages.Feature.Features, value: String
    ) {
        builder.addFeatures(
            Messages.Feature.newBuilder()
                .setFeature(feature)
                .setSValue(value)
        )
    }

    /**
     * Boolean counterpart of addStringFeature, setting active instead of the string value.
     */
    @JvmStatic
    fun addBooleanFeature(
        builder: Messages.LocationRequest.Builder,
        feature: Messages.Feature.Features, active: Boolean
    ) {
        builder.addFeatures(
            Messages.Feature.newBuilder()
                .setFeature(feature)
                .setActive(active)
        )
    }

    /**
     * Appends one Interval of the given type; time is sent as given, with no unit conversion.
     */
    @JvmStatic
    fun addInterval(
        builder: Messages.LocationRequest.Builder,
        intervalType: Messages.Interval.IntervalType, time: Int
    ) {
        builder.addIntervals(
            Messages.Interval.newBuilder().setType(intervalType)
                .setInterval(time)
        )
    }

    /**
     * Reads the airplane mode setting with default 0, so a missing setting counts as off and any
     * nonzero value as on; Settings.Global is read from API 17, JELLY_BEAN_MR1.
     */
    @JvmStatic
    fun isAirplaneModeOn(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            @Suppress("DEPRECATION")
            Settings.System.getInt(
                context.contentResolver,
                Settings.Global.AIRPLANE_MODE_ON,
                0
            ) != 0
        } else {
            Settings.Global.getInt(
                context.contentResolver,
                Settings.Global.AIRPLANE_MODE_ON,
                0
            ) != 0
        }
    }

    /**
     * Names the WifiManager state for the WIFI_SENSOR_STATE feature; WIFI_STATE_UNKNOWN or any
     * other value gives an empty string.
     */
    @JvmStatic
    fun wifiStateName(state: Int): String {
        return when (state) {
            WifiManager.WIFI_STATE_DISABLED -> "WIFI_STATE_DISABLED"
            WifiManager.WIFI_STATE_ENABLED -> "WIFI_STATE_ENABLED"
            WifiManager.WIFI_STATE_ENABLING -> "WIFI_STATE_ENABLING"
            WifiManager.WIFI_STATE_DISABLING -> "WIFI_STATE_DISABLING"
            else -> ""
        }
    }

    /**
     * Returns true on Huawei devices and on Android 13 or newer.
     */
    @JvmStatic
    fun isWorkaroundDevice(): Boolean {
        // The brand comparison ignores case.
        return Build.BRAND.equals("HUAWEI", true) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    }

    /**
     * A new mutable map on each call, so callers can add headers without affecting one another.
     */
    @JvmStatic
    fun getDefaultHeaders(): MutableMap<String, String> {
        return HashMap<String, String>().apply {
            put("User-Agent", String.format("%s Zaltaren SDK/%s (Android %s; %s %s)", ArConfig.userAgentName, "2.80.0", Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL))
            put("X-SDK-VERSION", "2.80.0")
        }
    }

    /**
     * Remove invalid characters for model name
     */
    @JvmStatic
    fun sanitizeModel(model: String): String {
        // Spaces become hyphens before the filter so they survive it: "Abc 12+ (5G)" becomes
        // "Abc-12-5G".
        return model
            .replace(" ", "-")
            .replace("[^A-Za-z0-9-_]+".toRegex(), "")
    }

    /**
     * Parses each filter's uuid into an Identifier, keeping the filters' order.
     */
    @JvmStatic
    fun toIdentifiers(beaconFilters: List<BeaconFilter>): List<Identifier> {
        val identifiers = ArrayList<Identifier>()
        for (beaconFilter in beaconFilters) {
            identifiers.add(Identifier.parse(beaconFilter.uuid))
        }
        return identifiers
    }

    /**
     * Builds a query with one b= parameter for each distinct beacon or Wi-Fi identifier
     * of the measurements.
     */
    @JvmStatic
    fun buildBeaconQuery(measurements: List<MeasurementEntity>): String {
        // A measurement whose beacon is null is read as Wi-Fi and keyed by its bssid; otherwise
        // the beacon identifier is used. The HashSet drops duplicates, so the order of the b=
        // parameters is not defined.
        val beaconIds: MutableSet<String?> = HashSet()
        for (current in measurements) {
            val isWifi = current.data().beacon == null
            val identifier =
                if (isWifi) current.data().wifi.bssid else current.data().beacon.identifier
            beaconIds.add(identifier)
        }

        val beaconQuery = StringBuilder()

        val iterator = beaconIds.iterator()
        while (iterator.hasNext()) {
            val id = iterator.next()
            // hasNext decides the separator, so there is no trailing ampersand: identifiers x and
            // y give "b=x&b=y" or the reverse, and no measurements give an empty string.
            beaconQuery.append(String.format(if (iterator.hasNext()) "b=%s&" else "b=%s", id))
        }
        return beaconQuery.toString()
    }

    /**
     * Building "12", floor "3" and postFix "map" give "buildings/12/3/map"; null arguments appear
     * as "null".
     */
    @JvmStatic
    fun buildingFloorPath(buildingId: String?, floorId: String?, postFix: String?): String {
        return String.format("buildings/%s/%s/%s", buildingId, floorId, postFix)
    }

    /**
     * Same form without the floor, so building "12" and "map" give "buildings/12/map".
     */
    @JvmStatic
    fun buildingsPath(buildingId: String?, postFix: String?): String {
        return String.format("buildings/%s/%s", buildingId, postFix)
    }

    /**
     * Prefixes postFix with the same safe dashboard segment that getCachePath places after
     * "cache".
     */
    @JvmStatic
    fun buildPathPrefix(postFix: String?): String {
        return String.format("%s/%s", NetworkUtils.toSafePath(ApiEndpoints.DASHBOARD_URL.toUrl()), postFix)
    }

}
