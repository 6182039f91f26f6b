package es.zaltaren.sdk.v1.messages;

/**
 * Messages the positioning engine answers with.
 */
public final class Responses {

    private Responses() {
    }

    /**
     * A position in the building's cartesian frame (meters; bearing in radians, counterclockwise
     * from the x axis), or, when inBuilding is false, the news that no scanned emitter belongs to
     * the building's model.
     */
    public static final class Response {
        private final boolean inBuilding;
        private final String buildingId;
        private final String floorId;
        private final double x;
        private final double y;
        private final float accuracy;
        private final double cartesianBearing;
        private final boolean highQuality;
        private final long timestamp;

        public Response(boolean inBuilding, String buildingId, String floorId, double x, double y,
                        float accuracy, double cartesianBearing, boolean highQuality, long timestamp) {
            this.inBuilding = inBuilding;
            this.buildingId = buildingId;
            this.floorId = floorId;
            this.x = x;
            this.y = y;
            this.accuracy = accuracy;
            this.cartesianBearing = cartesianBearing;
            this.highQuality = highQuality;
            this.timestamp = timestamp;
        }

        public boolean isInBuilding() {
            return inBuilding;
        }

        public String getBuildingId() {
            return buildingId;
        }

        public String getFloorId() {
            return floorId;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public float getAccuracy() {
            return accuracy;
        }

        public double getCartesianBearing() {
            return cartesianBearing;
        }

        public boolean isHighQuality() {
            return highQuality;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
