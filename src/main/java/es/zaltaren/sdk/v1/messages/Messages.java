/*
 * Immutable request messages sent to the positioning engine, built through mutable builders in the
 * protobuf style. A ZaltarenMessage wraps one LocationRequest, and the request holds lists of
 * Feature, Interval and beacon filters plus optional OutdoorParams and PathPositions. Each
 * message's constructor reads every field from its builder once, copies list fields into
 * unmodifiable snapshots, and keeps every other reference as given. Setters that take a nested
 * builder call build() immediately, so later changes to that nested builder do not reach the outer
 * message. A builder can be reused after build(), and each build() returns an independent
 * snapshot.
 */
package es.zaltaren.sdk.v1.messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import es.zaltaren.sdk.internal.BeaconFilterMessage;
import es.zaltaren.sdk.internal.DeviceConsumerBuilder;
import es.zaltaren.sdk.internal.LocationPosition;
import es.zaltaren.sdk.internal.LocationProvider;
import es.zaltaren.sdk.internal.MotionMode;

/**
 * Messages the SDK sends to the positioning engine. Plain immutable messages with builders in the
 * style of protobuf; setters that take a nested builder build it at once.
 */
public final class Messages {

    /**
     * Only the nested types are used, so the holder cannot be instantiated.
     */
    private Messages() {
    }

    /**
     * Route that delimits the positions; timestamp carries the route id.
     */
    public static final class PathPositions {
        private final long timestamp;
        /**
         * Defaults to false when the builder never sets it.
         */
        private final boolean pathActived;
        private final List<LocationPosition> points;

        private PathPositions(Builder builder) {
            timestamp = builder.timestamp;
            pathActived = builder.pathActived;
            // The list is copied, so points added to the builder after build() are not seen here.
            // The points themselves are shared rather than copied, and the returned view rejects
            // changes with UnsupportedOperationException.
            points = Collections.unmodifiableList(new ArrayList<>(builder.points));
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private long timestamp;
            private boolean pathActived;
            /**
             * Points keep the order of the addPoints calls, and duplicates and nulls are kept as
             * given.
             */
            private final List<LocationPosition> points = new ArrayList<>();

            public Builder setTimestamp(long timestamp) {
                this.timestamp = timestamp;
                return this;
            }

            public Builder setPathActived(boolean pathActived) {
                this.pathActived = pathActived;
                return this;
            }

            public Builder addPoints(LocationPosition point) {
                points.add(point);
                return this;
            }

            /**
             * Can be called more than once; each result holds the points added up to that moment.
             */
            public PathPositions build() {
                return new PathPositions(this);
            }
        }
    }

    /**
     * Envelope of a location request for one building and session.
     */
    public static final class ZaltarenMessage {
        private final long timestamp;
        private final String mac;
        private final int buildingId;
        private final LocationRequest locationRequest;
        /**
         * Stays 0 unless set, and so does timestamp; the two are set independently.
         */
        private final long timestampSession;

        private ZaltarenMessage(Builder builder) {
            timestamp = builder.timestamp;
            mac = builder.mac;
            buildingId = builder.buildingId;
            locationRequest = builder.locationRequest;
            timestampSession = builder.timestampSession;
        }

        public int getBuildingId() {
            return buildingId;
        }

        public LocationRequest getLocationRequest() {
            return locationRequest;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private long timestamp;
            /**
             * Defaults to the empty string, but setMac(null) stores null because the setter does
             * not normalise.
             */
            private String mac = "";
            private int buildingId;
            /**
             * Null until setLocationRequest is called, and getLocationRequest then returns null.
             * Unlike the nested setters of LocationRequest.Builder, this setter takes a message
             * that is already built.
             */
            private LocationRequest locationRequest;
            private long timestampSession;

            public Builder setTimestamp(long timestamp) {
                this.timestamp = timestamp;
                return this;
            }

            public Builder setMac(String mac) {
                this.mac = mac;
                return this;
            }

            public Builder setBuildingId(int buildingId) {
                this.buildingId = buildingId;
                return this;
            }

            public Builder setLocationRequest(LocationRequest locationRequest) {
                this.locationRequest = locationRequest;
                return this;
            }

            public Builder setTimestampSession(long timestampSession) {
                this.timestampSession = timestampSession;
                return this;
            }

            public ZaltarenMessage build() {
                return new ZaltarenMessage(this);
            }
        }
    }

    /**
     * The options of a location request: features, intervals, motion mode, model and filters.
     */
    public static final class LocationRequest {
        private final List<Feature> features;
        private final List<Interval> intervals;
        private final MotionMode motionMode;
        private final LocationProvider provider;
        private final String buildingIdentifier;
        private final String modelIdentifier;
        private final String modelTrainingDate;
        private final DeviceConsumerBuilder deviceConsumer;
        private final OutdoorParams outdoorParams;
        private final List<BeaconFilterMessage> beaconFilters;
        private final boolean batterySaver;
        private final float smallDisplacementUpdate;
        private final PathPositions routeDelimiterOptions;

        /**
         * Only the three list fields are copied. The other references, including deviceConsumer,
         * are kept as the same objects the builder held.
         */
        private LocationRequest(Builder builder) {
            features = Collections.unmodifiableList(new ArrayList<>(builder.features));
            intervals = Collections.unmodifiableList(new ArrayList<>(builder.intervals));
            motionMode = builder.motionMode;
            provider = builder.provider;
            buildingIdentifier = builder.buildingIdentifier;
            modelIdentifier = builder.modelIdentifier;
            modelTrainingDate = builder.modelTrainingDate;
            deviceConsumer = builder.deviceConsumer;
            outdoorParams = builder.outdoorParams;
            beaconFilters = Collections.unmodifiableList(new ArrayList<>(builder.beaconFilters));
            batterySaver = builder.batterySaver;
            smallDisplacementUpdate = builder.smallDisplacementUpdate;
            routeDelimiterOptions = builder.routeDelimiterOptions;
        }

        /**
         * Returns the unmodifiable snapshot made at construction; add or remove throws
         * UnsupportedOperationException.
         */
        public List<Feature> getFeaturesList() {
            return features;
        }

        public List<BeaconFilterMessage> getBeaconFiltersList() {
            return beaconFilters;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final List<Feature> features = new ArrayList<>();
            private final List<Interval> intervals = new ArrayList<>();
            /**
             * Each request without an explicit motion mode carries UNKNOWN_MOTION_MODE, and each
             * request without a provider carries INPHONE.
             */
            private MotionMode motionMode = MotionMode.UNKNOWN_MOTION_MODE;
            private LocationProvider provider = LocationProvider.INPHONE;
            /**
             * The three identifiers start empty. Only setModelIdentifier turns null into an empty
             * string; setBuildingIdentifier and setModelTrainingDate store null as given.
             */
            private String buildingIdentifier = "";
            private String modelIdentifier = "";
            private String modelTrainingDate = "";
            /**
             * Stored as the same reference that was passed in, without calling build on it, unlike
             * the setters that take message builders.
             */
            private DeviceConsumerBuilder deviceConsumer;
            /**
             * Stays null unless setOutdoorParams is called. The setter cannot clear it again,
             * because a null argument throws NullPointerException at build().
             */
            private OutdoorParams outdoorParams;
            private final List<BeaconFilterMessage> beaconFilters = new ArrayList<>();
            private boolean batterySaver;
            private float smallDisplacementUpdate;
            private PathPositions routeDelimiterOptions;

            /**
             * The feature is built now, so a Feature.Builder can be changed and passed again to
             * add a second, different feature. A null builder throws NullPointerException.
             */
            public Builder addFeatures(Feature.Builder feature) {
                features.add(feature.build());
                return this;
            }

            /**
             * Built immediately like addFeatures. Intervals keep call order, and two entries of
             * the same IntervalType are both kept.
             */
            public Builder addIntervals(Interval.Builder interval) {
                intervals.add(interval.build());
                return this;
            }

            public Builder setMotionMode(MotionMode motionMode) {
                this.motionMode = motionMode;
                return this;
            }

            public Builder setProvider(LocationProvider provider) {
                this.provider = provider;
                return this;
            }

            public Builder setBuildingIdentifier(String buildingIdentifier) {
                this.buildingIdentifier = buildingIdentifier;
                return this;
            }

            /**
             * Null (no model known) is kept as an empty identifier.
             */
            public Builder setModelIdentifier(String modelIdentifier) {
                this.modelIdentifier = modelIdentifier == null ? "" : modelIdentifier;
                return this;
            }

            public Builder setModelTrainingDate(String modelTrainingDate) {
                this.modelTrainingDate = modelTrainingDate;
                return this;
            }

            public Builder setDeviceConsumer(DeviceConsumerBuilder deviceConsumer) {
                this.deviceConsumer = deviceConsumer;
                return this;
            }

            public Builder setOutdoorParams(OutdoorParams.Builder outdoorParams) {
                this.outdoorParams = outdoorParams.build();
                return this;
            }

            /**
             * Takes an already built filter. Nulls and duplicates are kept as given.
             */
            public Builder addBeaconFilters(BeaconFilterMessage beaconFilter) {
                beaconFilters.add(beaconFilter);
                return this;
            }

            public Builder setBatterySaver(boolean batterySaver) {
                this.batterySaver = batterySaver;
                return this;
            }

            /**
             * No range check: zero and negative values are stored as given.
             */
            public Builder setSmallDisplacementUpdate(float smallDisplacementUpdate) {
                this.smallDisplacementUpdate = smallDisplacementUpdate;
                return this;
            }

            /**
             * Built immediately, so points added to the PathPositions.Builder afterwards are not
             * in this request. A null argument throws NullPointerException.
             */
            public Builder setRouteDelimiterOptions(PathPositions.Builder routeDelimiterOptions) {
                this.routeDelimiterOptions = routeDelimiterOptions.build();
                return this;
            }

            public LocationRequest build() {
                return new LocationRequest(this);
            }
        }
    }

    /**
     * One feature of the request: on/off (active) or a text value (sValue).
     */
    public static final class Feature {
        public enum Features {
            BLE, GYRO, COMPASS, DOZE, FOREGROUND_SERVICE, GLOBAL_LOCATION, WIFI, SCREEN,
            DEAD_RECKONING, ACTIVE_LOCATION_PROVIDER, WIFI_SENSOR_STATE, BLE_SENSOR_ENABLED,
            WIFI_CONNECTED_TO_NETWORK, POWER_SAVE, WIFI_VIRTUAL_MAC_SUPPORT, GPS,
            AIRPLANE_MODE_ENABLED, WIFI_SCANNING_ENABLED, SCANS_BASED_BUILDING_DETECTOR_ALWAYS_ON,
            CENTER_POSITION_IN_BUILDING_DURING_TRANSITION, OUTDOOR_POSITIONS_ENABLED,
            USE_GEOFENCES_IN_BUILDING_SELECTOR
        }

        /**
         * Null when the builder never calls setFeature.
         */
        private final Features feature;
        private final String sValue;
        private final boolean active;

        private Feature(Builder builder) {
            feature = builder.feature;
            sValue = builder.sValue;
            active = builder.active;
        }

        public Features getFeature() {
            return feature;
        }

        public boolean getActive() {
            return active;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private Features feature;
            /**
             * Defaults to the empty string and active defaults to false. A feature that carries
             * only a text value therefore reports getActive() as false.
             */
            private String sValue = "";
            private boolean active;

            public Builder setFeature(Features feature) {
                this.feature = feature;
                return this;
            }

            public Builder setSValue(String sValue) {
                this.sValue = sValue;
                return this;
            }

            public Builder setActive(boolean active) {
                this.active = active;
                return this;
            }

            public Feature build() {
                return new Feature(this);
            }
        }
    }

    /**
     * An interval of the request, in milliseconds.
     */
    public static final class Interval {
        public enum IntervalType {
            LOCATION_UPDATE, REALTIME_UPLOAD, OUTDOOR_LOCATION_COMPUTE, OUTDOOR_LOCATION_UPDATE
        }

        private final IntervalType type;
        /**
         * No range check: zero or negative values are stored as given.
         */
        private final int interval;

        private Interval(Builder builder) {
            type = builder.type;
            interval = builder.interval;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            /**
             * Null when setType is never called.
             */
            private IntervalType type;
            private int interval;

            public Builder setType(IntervalType type) {
                this.type = type;
                return this;
            }

            public Builder setInterval(int interval) {
                this.interval = interval;
                return this;
            }

            public Interval build() {
                return new Interval(this);
            }
        }
    }

    /**
     * Options of global (outdoor) positioning.
     */
    public static final class OutdoorParams {
        public enum BuildingSelector {
            GPS_PROXIMITY, WIFI_AND_BLE, WIFI, BLE, UNKNOWN
        }

        /**
         * Each numeric and boolean option defaults to 0 or false when not set.
         */
        private final int minSnrToUseSatellite;
        private final float minimumOutdoorLocationAccuracy;
        private final boolean enableOutdoorPositions;
        private final boolean useGeofencesInBuildingSelector;
        private final BuildingSelector buildingSelector;

        private OutdoorParams(Builder builder) {
            minSnrToUseSatellite = builder.minSnrToUseSatellite;
            minimumOutdoorLocationAccuracy = builder.minimumOutdoorLocationAccuracy;
            enableOutdoorPositions = builder.enableOutdoorPositions;
            useGeofencesInBuildingSelector = builder.useGeofencesInBuildingSelector;
            buildingSelector = builder.buildingSelector;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private int minSnrToUseSatellite;
            private float minimumOutdoorLocationAccuracy;
            private boolean enableOutdoorPositions;
            private boolean useGeofencesInBuildingSelector;
            /**
             * Requests that never choose a selector carry UNKNOWN instead of null.
             * setBuildingSelector(null) still stores null.
             */
            private BuildingSelector buildingSelector = BuildingSelector.UNKNOWN;

            public Builder setMinSnrToUseSatellite(int minSnrToUseSatellite) {
                this.minSnrToUseSatellite = minSnrToUseSatellite;
                return this;
            }

            public Builder setMinimumOutdoorLocationAccuracy(float minimumOutdoorLocationAccuracy) {
                this.minimumOutdoorLocationAccuracy = minimumOutdoorLocationAccuracy;
                return this;
            }

            public Builder setEnableOutdoorPositions(boolean enableOutdoorPositions) {
                this.enableOutdoorPositions = enableOutdoorPositions;
                return this;
            }

            public Builder setUseGeofencesInBuildingSelector(boolean useGeofencesInBuildingSelector) {
                this.useGeofencesInBuildingSelector = useGeofencesInBuildingSelector;
                return this;
            }

            public Builder setBuildingSelector(BuildingSelector buildingSelector) {
                this.buildingSelector = buildingSelector;
                return this;
            }

            public OutdoorParams build() {
                return new OutdoorParams(this);
            }
        }
    }
}
