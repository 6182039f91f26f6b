/*
 * Holds the settings of one location request, fixed once built: callers set values on the nested
 * Builder, and build() passes that builder to the private constructor, which copies every field.
 * Builder(LocationRequest) copies a request back into a builder, so a request is changed by
 * copying, editing and building again. Beacon filters are copied at both steps, so a built request
 * never sees later additions, while the route point list is passed along by reference and stays
 * shared. A null building identifier marks a global request, which useGlobalLocation() reports.
 */
package es.zaltaren.sdk.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.BeaconFilter;

/**
 * What a {@link LocationListener} asks for: a building (or none, for global positioning that
 * detects the building), the sensors to use, the update interval and displacement, the motion
 * mode and the realtime upload interval.
 */
public class LocationRequest {

    /**
     * Declaration order is the wire order.
     */
    public enum MotionMode {
        /**
         * BY_FOOT is the mode a fresh Builder uses when motionMode(...) is never called.
         */
        BY_FOOT,
        BY_CAR,
        RADIOMAX,
        BY_FOOT_VISUAL_ODOMETRY,
        VEHICLE_VISUAL_ODOMETRY
    }

    /**
     * How often stored measurements are uploaded for realtime tracking, in milliseconds.
     */
    public enum RealtimeUpdateInterval {
        /**
         * NEVER, with 0 milliseconds, is the Builder default; the other constants grow from 1000
         * (one second) up to 60000 (one minute).
         */
        NEVER(0),
        REALTIME(1000),
        FAST(5000),
        NORMAL(10000),
        SLOW(30000),
        BATTERY_SAVER(60000);

        private final int interval;

        RealtimeUpdateInterval(int interval) {
            this.interval = interval;
        }

        public int getInterval() {
            return interval;
        }
    }

    private final String buildingIdentifier;
    private final int interval;
    private final float smallestDisplacement;
    private final boolean useWifi;
    private final boolean useBle;
    private final boolean useGps;
    private final boolean useGyro;
    private final boolean useCompass;
    private final boolean useDeadReckoning;
    private final boolean useForegroundService;
    private final boolean useBatterySaver;
    private final boolean useLocationsCache;
    private final MotionMode motionMode;
    private final RealtimeUpdateInterval realtimeUpdateInterval;
    private final OutdoorLocationOptions outdoorLocationOptions;
    private final List<BeaconFilter> beaconFilters;
    private final long routeId;
    private final boolean locationDelimitedByRoute;
    private final List<Point> routePoints;

    private LocationRequest(Builder builder) {
        buildingIdentifier = builder.buildingIdentifier;
        interval = builder.interval;
        smallestDisplacement = builder.smallestDisplacement;
        useWifi = builder.useWifi;
        useBle = builder.useBle;
        useGps = builder.useGps;
        useGyro = builder.useGyro;
        useCompass = builder.useCompass;
        useDeadReckoning = builder.useDeadReckoning;
        useForegroundService = builder.useForegroundService;
        useBatterySaver = builder.useBatterySaver;
        useLocationsCache = builder.useLocationsCache;
        motionMode = builder.motionMode;
        realtimeUpdateInterval = builder.realtimeUpdateInterval;
        outdoorLocationOptions = builder.outdoorLocationOptions;
        // The builder's list is copied and then wrapped, so a later addBeaconFilter on the same
        // builder leaves this request unchanged, and a caller of getBeaconFilters() that tries to
        // add or remove gets an UnsupportedOperationException.
        beaconFilters = Collections.unmodifiableList(new ArrayList<>(builder.beaconFilters));
        routeId = builder.routeId;
        locationDelimitedByRoute = builder.locationDelimitedByRoute;
        // Assigned by reference, so this request, the builder it came from and any Builder made
        // from it all hold the same list.
        routePoints = builder.routePoints;
    }

    /**
     * Null for a global request, which detects the building itself.
     */
    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    public boolean useGlobalLocation() {
        // Derived from the identifier and not stored, so the two can never disagree; a Builder
        // left without buildingIdentifier(...) yields a global request.
        return buildingIdentifier == null;
    }

    public int getInterval() {
        return interval;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }

    public boolean useWifi() {
        return useWifi;
    }

    public boolean useBle() {
        return useBle;
    }

    public boolean useGps() {
        return useGps;
    }

    public boolean useGyro() {
        return useGyro;
    }

    public boolean useCompass() {
        return useCompass;
    }

    public boolean useDeadReckoning() {
        return useDeadReckoning;
    }

    public boolean useForegroundService() {
        return useForegroundService;
    }

    public boolean useBatterySaver() {
        return useBatterySaver;
    }

    public boolean useLocationsCache() {
        return useLocationsCache;
    }

    public MotionMode getMotionMode() {
        return motionMode;
    }

    public RealtimeUpdateInterval getRealtimeUpdateInterval() {
        return realtimeUpdateInterval;
    }

    public OutdoorLocationOptions getOutdoorLocationOptions() {
        return outdoorLocationOptions;
    }

    public List<BeaconFilter> getBeaconFilters() {
        return beaconFilters;
    }

    public long getRouteId() {
        return routeId;
    }

    public boolean isLocationDelimitedByRoute() {
        return locationDelimitedByRoute;
    }

    public List<Point> getRoutePoints() {
        return routePoints;
    }

    @Override
    public String toString() {
        // Only some fields are printed; the sensor switches beyond Wi-Fi, BLE and GPS, the filters
        // and the route are left out.
        return "LocationRequest{building=" + buildingIdentifier + ", interval=" + interval
                + ", smallestDisplacement=" + smallestDisplacement + ", wifi=" + useWifi + ", ble=" + useBle
                + ", gps=" + useGps + ", motionMode=" + motionMode + ", realtime=" + realtimeUpdateInterval
                + ", outdoor=" + outdoorLocationOptions + "}";
    }

    public static class Builder {
        private String buildingIdentifier;
        /**
         * Defaults of a fresh Builder: Wi-Fi, GPS, gyroscope, compass and the foreground service
         * are on, BLE, dead reckoning, battery saver and the cache are off, and the interval is
         * 1000 with no minimum displacement.
         */
        private int interval = 1000;
        private float smallestDisplacement = 0f;
        private boolean useWifi = true;
        private boolean useBle = false;
        private boolean useGps = true;
        private boolean useGyro = true;
        private boolean useCompass = true;
        private boolean useDeadReckoning = false;
        private boolean useForegroundService = true;
        private boolean useBatterySaver = false;
        private boolean useLocationsCache = false;
        private MotionMode motionMode = MotionMode.BY_FOOT;
        private RealtimeUpdateInterval realtimeUpdateInterval = RealtimeUpdateInterval.NEVER;
        /**
         * Each fresh Builder builds its own OutdoorLocationOptions with that class's defaults, so
         * building detection starts as GPS_PROXIMITY unless replaced.
         */
        private OutdoorLocationOptions outdoorLocationOptions = new OutdoorLocationOptions.Builder().build();
        private List<BeaconFilter> beaconFilters = new ArrayList<>();
        /**
         * The route fields have no setter here: in a fresh Builder they stay 0, false and null,
         * and they only get other values through Builder(LocationRequest).
         */
        private long routeId;
        private boolean locationDelimitedByRoute;
        private List<Point> routePoints;

        public Builder() {
        }

        /**
         * Starts from the values of an existing request.
         */
        public Builder(LocationRequest request) {
            // Every field of the request is read in turn, so a request built right away from this
            // builder equals the source in every value.
            buildingIdentifier = request.buildingIdentifier;
            interval = request.interval;
            smallestDisplacement = request.smallestDisplacement;
            useWifi = request.useWifi;
            useBle = request.useBle;
            useGps = request.useGps;
            useGyro = request.useGyro;
            useCompass = request.useCompass;
            useDeadReckoning = request.useDeadReckoning;
            useForegroundService = request.useForegroundService;
            useBatterySaver = request.useBatterySaver;
            useLocationsCache = request.useLocationsCache;
            motionMode = request.motionMode;
            realtimeUpdateInterval = request.realtimeUpdateInterval;
            outdoorLocationOptions = request.outdoorLocationOptions;
            // Copied into a new mutable list because the request's own list is unmodifiable and
            // addBeaconFilter must be able to append to it.
            beaconFilters = new ArrayList<>(request.beaconFilters);
            routeId = request.routeId;
            locationDelimitedByRoute = request.locationDelimitedByRoute;
            routePoints = request.routePoints;
        }

        public Builder buildingIdentifier(String buildingIdentifier) {
            this.buildingIdentifier = buildingIdentifier;
            return this;
        }

        public Builder interval(int interval) {
            this.interval = interval;
            return this;
        }

        public Builder smallestDisplacement(float smallestDisplacement) {
            this.smallestDisplacement = smallestDisplacement;
            return this;
        }

        public Builder useWifi(boolean useWifi) {
            this.useWifi = useWifi;
            return this;
        }

        public Builder useBle(boolean useBle) {
            this.useBle = useBle;
            return this;
        }

        public Builder useGps(boolean useGps) {
            this.useGps = useGps;
            return this;
        }

        public Builder useDeadReckoning(boolean useDeadReckoning) {
            this.useDeadReckoning = useDeadReckoning;
            return this;
        }

        public Builder useForegroundService(boolean useForegroundService) {
            this.useForegroundService = useForegroundService;
            return this;
        }

        public Builder useLocationsCache(boolean useLocationsCache) {
            this.useLocationsCache = useLocationsCache;
            return this;
        }

        public Builder motionMode(MotionMode motionMode) {
            this.motionMode = motionMode;
            return this;
        }

        public Builder realtimeUpdateInterval(RealtimeUpdateInterval realtimeUpdateInterval) {
            this.realtimeUpdateInterval = realtimeUpdateInterval;
            return this;
        }

        public Builder outdoorLocationOptions(OutdoorLocationOptions outdoorLocationOptions) {
            this.outdoorLocationOptions = outdoorLocationOptions;
            return this;
        }

        /**
         * Appends with no check, so a null or a duplicate filter is kept as given and reaches the
         * built request.
         */
        public Builder addBeaconFilter(BeaconFilter beaconFilter) {
            this.beaconFilters.add(beaconFilter);
            return this;
        }

        /**
         * Each call makes a new request from the builder's current values, so one builder can
         * build several requests; each gets its own snapshot of the filters.
         */
        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
