package es.zaltaren.engine;

import android.net.wifi.ScanResult;

import org.altbeacon.beacon.Beacon;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import es.zaltaren.sdk.internal.BeaconFilterMessage;
import es.zaltaren.sdk.internal.MessageListener;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;

/**
 * STAND-IN for the maker's native positioning library, which no registry serves. It takes the
 * building model (JSON: {"model_id", "building_id", "aps": [{"type": "wifi", "bssid", "floor_id",
 * "x", "y"} or {"type": "ble", "uuid", "major", "minor", "floor_id", "x", "y"}]}), the location
 * request message and the Wi-Fi/BLE scans, and answers through the SDK's {@link MessageListener}:
 * the request message back once it has both model and request, then one response per scan, from
 * the last Wi-Fi and the last BLE scan together. A position is the signal-weighted mean (weights in
 * mW from the RSSI) of the known emitters on the floor of the strongest known one; scans without
 * known emitters answer "not in building".
 */
public final class PositioningEngine {

    private static final class Emitter {
        final String floorId;
        final double x;
        final double y;

        Emitter(String floorId, double x, double y) {
            this.floorId = floorId;
            this.x = x;
            this.y = y;
        }
    }

    private final MessageListener listener;
    private final Map<String, Emitter> emitters = new HashMap<>();
    private String modelBuildingId;
    private Messages.ZaltarenMessage request;
    private boolean useWifi;
    private boolean useBle;
    private final List<String> beaconUuids = new ArrayList<>();
    private String lastFloor;
    private volatile Map<String, Integer> lastWifi = new HashMap<>();
    private volatile Map<String, Integer> lastBle = new HashMap<>();
    private double lastX;
    private double lastY;
    private double bearing;

    public PositioningEngine(MessageListener listener) {
        this.listener = listener;
    }

    /**
     * Loads a model file and returns its model id.
     *
     * @throws IllegalArgumentException when the file is not a model with at least one emitter.
     */
    public synchronized String loadModel(String modelJson) {
        try {
            JSONObject root = new JSONObject(modelJson);
            JSONArray aps = root.getJSONArray("aps");
            Map<String, Emitter> loaded = new HashMap<>();
            for (int i = 0; i < aps.length(); i++) {
                JSONObject ap = aps.getJSONObject(i);
                Emitter emitter = new Emitter(ap.getString("floor_id"), ap.getDouble("x"), ap.getDouble("y"));
                if ("ble".equals(ap.optString("type"))) {
                    loaded.put(beaconKey(ap.getString("uuid"), ap.getInt("major"), ap.getInt("minor")), emitter);
                } else {
                    loaded.put(ap.getString("bssid").toLowerCase(Locale.ROOT), emitter);
                }
            }
            if (loaded.isEmpty()) {
                throw new IllegalArgumentException("The model has no access points");
            }
            emitters.clear();
            emitters.putAll(loaded);
            modelBuildingId = root.optString("building_id", null);
            acknowledge();
            return root.optString("model_id", "");
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid model: " + e.getMessage(), e);
        }
    }

    /**
     * Takes the location request: which scans to use and the beacon UUIDs to keep.
     */
    public synchronized void onZaltarenMessage(Messages.ZaltarenMessage message) {
        request = message;
        useWifi = false;
        useBle = false;
        for (Messages.Feature feature : message.getLocationRequest().getFeaturesList()) {
            if (feature.getFeature() == Messages.Feature.Features.WIFI) useWifi = feature.getActive();
            if (feature.getFeature() == Messages.Feature.Features.BLE) useBle = feature.getActive();
        }
        beaconUuids.clear();
        for (BeaconFilterMessage filter : message.getLocationRequest().getBeaconFiltersList()) {
            beaconUuids.add(filter.getUuid().toLowerCase(Locale.ROOT));
        }
        lastFloor = null;
        lastWifi = new HashMap<>();
        lastBle = new HashMap<>();
        acknowledge();
    }

    public void onWifiScan(List<ScanResult> scans, long timestamp) {
        if (!useWifi) return;
        Map<String, Integer> levels = new HashMap<>();
        for (ScanResult scan : scans) {
            levels.put(scan.BSSID.toLowerCase(Locale.ROOT), scan.level);
        }
        lastWifi = levels;
        compute(timestamp);
    }

    public void onBleScan(List<Beacon> beacons, long timestamp) {
        if (!useBle) return;
        Map<String, Integer> levels = new HashMap<>();
        for (Beacon beacon : beacons) {
            String uuid = beacon.getId1().toString().toLowerCase(Locale.ROOT);
            if (beaconUuids.isEmpty() || beaconUuids.contains(uuid)) {
                levels.put(beaconKey(uuid, beacon.getId2().toInt(), beacon.getId3().toInt()), beacon.getRssi());
            }
        }
        lastBle = levels;
        compute(timestamp);
    }

    private void acknowledge() {
        if (request != null && !emitters.isEmpty()) {
            listener.onZaltarenMessage(request);
        }
    }

    private void compute(long timestamp) {
        Responses.Response response;
        synchronized (this) {
            Map<String, Integer> levels = new HashMap<>(lastWifi);
            levels.putAll(lastBle);
            if (request == null || emitters.isEmpty()) return;
            String buildingId = modelBuildingId != null && !modelBuildingId.isEmpty()
                    ? modelBuildingId : String.valueOf(request.getBuildingId());
            String strongest = null;
            for (Map.Entry<String, Integer> entry : levels.entrySet()) {
                if (emitters.containsKey(entry.getKey())
                        && (strongest == null || entry.getValue() > levels.get(strongest))) {
                    strongest = entry.getKey();
                }
            }
            if (strongest == null) {
                response = new Responses.Response(false, buildingId, null, 0, 0, 0, 0, false, timestamp);
            } else {
                String floor = emitters.get(strongest).floorId;
                double sum = 0, x = 0, y = 0;
                int count = 0;
                List<double[]> used = new ArrayList<>();
                for (Map.Entry<String, Integer> entry : levels.entrySet()) {
                    Emitter emitter = emitters.get(entry.getKey());
                    if (emitter == null || !emitter.floorId.equals(floor)) continue;
                    double weight = Math.pow(10, entry.getValue() / 10.0);
                    sum += weight;
                    x += weight * emitter.x;
                    y += weight * emitter.y;
                    used.add(new double[]{weight, emitter.x, emitter.y});
                    count++;
                }
                x /= sum;
                y /= sum;
                // Accuracy: weighted spread of the emitters around the position, at least 2 m.
                double spread = 0;
                for (double[] u : used) {
                    spread += u[0] * ((u[1] - x) * (u[1] - x) + (u[2] - y) * (u[2] - y));
                }
                float accuracy = (float) Math.max(2.0, Math.sqrt(spread / sum));
                // Bearing: direction of the last move of more than half a meter on the same floor.
                if (floor.equals(lastFloor) && Math.hypot(x - lastX, y - lastY) > 0.5) {
                    bearing = Math.atan2(y - lastY, x - lastX);
                }
                lastFloor = floor;
                lastX = x;
                lastY = y;
                response = new Responses.Response(true, buildingId, floor, x, y, accuracy, bearing,
                        count >= 3, timestamp);
            }
        }
        listener.onResponse(response);
    }

    private static String beaconKey(String uuid, int major, int minor) {
        return uuid.toLowerCase(Locale.ROOT) + ":" + major + ":" + minor;
    }

    /**
     * Forgets the request; the model stays loaded.
     */
    public synchronized void stop() {
        request = null;
        lastFloor = null;
        lastWifi = new HashMap<>();
        lastBle = new HashMap<>();
    }
}
