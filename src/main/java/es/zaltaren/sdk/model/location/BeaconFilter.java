package es.zaltaren.sdk.model.location;

/**
 * Restricts BLE positioning to the beacons of one proximity UUID.
 */
public class BeaconFilter {

    private final String uuid;

    public BeaconFilter(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }
}
