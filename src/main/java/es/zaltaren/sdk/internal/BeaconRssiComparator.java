/*
 * Sorts beacons strongest signal first: comparing b's RSSI to a's reverses natural order, so -50
 * precedes -70.
 */
package es.zaltaren.sdk.internal;

import java.util.Comparator;

import org.altbeacon.beacon.Beacon;

/**
 * Orders beacons by descending RSSI.
 */
public class BeaconRssiComparator implements Comparator {
    @Override
    public int compare(Object a, Object b) {
        return Integer.valueOf(((Beacon) b).getRssi())
                .compareTo(((Beacon) a).getRssi());
    }
}
