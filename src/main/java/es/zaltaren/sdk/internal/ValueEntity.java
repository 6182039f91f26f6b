package es.zaltaren.sdk.internal;

/**
 * One reading of a scan: a Wi-Fi access point (wifi set, beacon null) or a BLE beacon (beacon set).
 */
public class ValueEntity {
    public long id;
    public String sensorId;
    public int rssi;
    public Beacon beacon;
    public Wifi wifi;

    public static class Beacon {
        public final String identifier;

        public Beacon(String identifier) {
            this.identifier = identifier;
        }
    }

    public static class Wifi {
        public final String bssid;
        public final String ssid;

        public Wifi(String bssid, String ssid) {
            this.bssid = bssid;
            this.ssid = ssid;
        }
    }
}
