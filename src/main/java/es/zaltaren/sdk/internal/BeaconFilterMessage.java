package es.zaltaren.sdk.internal;

/**
 * Beacon filter of a location request message: the proximity UUID of the beacons to use.
 */
public final class BeaconFilterMessage {
    private final String uuid;

    private BeaconFilterMessage(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String uuid = "";

        public Builder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public BeaconFilterMessage build() {
            return new BeaconFilterMessage(uuid);
        }
    }
}
