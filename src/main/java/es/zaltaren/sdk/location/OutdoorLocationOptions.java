/*
 * Holds how a request with no building detects the building it is in, fixed once built through the
 * nested Builder, whose build() hands itself to the private constructor. Only the detector and the
 * geofence switch have Builder setters; every other field keeps the default the Builder starts
 * with. BuildingDetector tells which scan sources a detector needs through useWifi() and useBle().
 */
package es.zaltaren.sdk.location;

/**
 * How a request without a building finds the building the user is in, and how it behaves
 * outdoors.
 */
public class OutdoorLocationOptions {

    /**
     * Source used to detect the building. Declaration order is the wire order.
     */
    public enum BuildingDetector {
        /**
         * GPS_PROXIMITY is the Builder default, and it answers false to both useWifi() and
         * useBle().
         */
        GPS_PROXIMITY,
        WIFI_AND_BLE,
        WIFI,
        BLE;

        /**
         * True for WIFI_AND_BLE and for WIFI; e.g. BLE gives false here and true in useBle(), and
         * WIFI_AND_BLE gives true in both.
         */
        public boolean useWifi() {
            return this == WIFI_AND_BLE || this == WIFI;
        }

        public boolean useBle() {
            return this == WIFI_AND_BLE || this == BLE;
        }
    }

    private final BuildingDetector buildingDetector;
    private final boolean useGeofencesInBuildingSelector;
    private final boolean scansBasedDetectorAlwaysOn;
    private final boolean centerPositionInBuildingDuringTransition;
    private final boolean outdoorPositionsEnabled;
    private final int computeInterval;
    private final int updateInterval;
    private final double averageSnrThreshold;
    private final float minimumOutdoorLocationAccuracy;
    private final boolean overrideSnrServervalue;
    private final boolean enableOpenSkyDetector;

    /**
     * Each field is copied from the builder, so later changes to the builder do not reach this
     * instance.
     */
    private OutdoorLocationOptions(Builder builder) {
        buildingDetector = builder.buildingDetector;
        useGeofencesInBuildingSelector = builder.useGeofencesInBuildingSelector;
        scansBasedDetectorAlwaysOn = builder.scansBasedDetectorAlwaysOn;
        centerPositionInBuildingDuringTransition = builder.centerPositionInBuildingDuringTransition;
        outdoorPositionsEnabled = builder.outdoorPositionsEnabled;
        computeInterval = builder.computeInterval;
        updateInterval = builder.updateInterval;
        averageSnrThreshold = builder.averageSnrThreshold;
        minimumOutdoorLocationAccuracy = builder.minimumOutdoorLocationAccuracy;
        overrideSnrServervalue = builder.overrideSnrServervalue;
        enableOpenSkyDetector = builder.enableOpenSkyDetector;
    }

    public BuildingDetector getBuildingDetector() {
        return buildingDetector;
    }

    public boolean useGeofencesInBuildingSelector() {
        return useGeofencesInBuildingSelector;
    }

    public boolean isScansBasedDetectorAlwaysOn() {
        return scansBasedDetectorAlwaysOn;
    }

    public boolean centerPositionInBuildingDuringTransition() {
        return centerPositionInBuildingDuringTransition;
    }

    public boolean isOutdoorPositionsEnabled() {
        return outdoorPositionsEnabled;
    }

    public int getComputeInterval() {
        return computeInterval;
    }

    public int getUpdateInterval() {
        return updateInterval;
    }

    public double getAverageSnrThreshold() {
        return averageSnrThreshold;
    }

    public float getMinimumOutdoorLocationAccuracy() {
        return minimumOutdoorLocationAccuracy;
    }

    public boolean overrideSnrServervalue() {
        return overrideSnrServervalue;
    }

    public boolean enableOpenSkyDetector() {
        return enableOpenSkyDetector;
    }

    @Override
    public String toString() {
        // Only the detector, the geofence switch and the outdoor switch are printed; the intervals
        // and thresholds are left out.
        return "OutdoorLocationOptions{buildingDetector=" + buildingDetector
                + ", useGeofencesInBuildingSelector=" + useGeofencesInBuildingSelector
                + ", outdoorPositionsEnabled=" + outdoorPositionsEnabled + "}";
    }

    public static class Builder {
        /**
         * Defaults: GPS proximity detection, no geofences and no always-on scan detector, outdoor
         * positions on, both intervals 1000, SNR threshold 27.5, no minimum accuracy and no
         * open-sky detector.
         */
        private BuildingDetector buildingDetector = BuildingDetector.GPS_PROXIMITY;
        private boolean useGeofencesInBuildingSelector = false;
        private boolean scansBasedDetectorAlwaysOn = false;
        private boolean centerPositionInBuildingDuringTransition = false;
        private boolean outdoorPositionsEnabled = true;
        private int computeInterval = 1000;
        private int updateInterval = 1000;
        private double averageSnrThreshold = 27.5;
        private float minimumOutdoorLocationAccuracy = 0f;
        private boolean overrideSnrServervalue = false;
        private boolean enableOpenSkyDetector = false;

        public Builder buildingDetector(BuildingDetector buildingDetector) {
            this.buildingDetector = buildingDetector;
            return this;
        }

        public Builder useGeofencesInBuildingSelector(boolean use) {
            this.useGeofencesInBuildingSelector = use;
            return this;
        }



        /**
         * Each call makes a new instance from the builder's current values, so the builder can be
         * reused.
         */
        public OutdoorLocationOptions build() {
            return new OutdoorLocationOptions(this);
        }
    }
}
