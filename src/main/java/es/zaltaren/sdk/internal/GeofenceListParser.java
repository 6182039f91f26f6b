package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Geofence;
import es.zaltaren.sdk.model.location.Coordinate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a geofence search page {"items":[{id, name, building_id, floor_id, geometry}]} into a
 * List of Geofence. The geometry is a GeoJSON Polygon whose outer ring ([lng, lat] pairs) is kept.
 */
public final class GeofenceListParser implements JsonParser {

    @Override
    public Object parse(String json) throws JSONException {
        JSONArray items = new JSONObject(json).getJSONArray("items");
        List<Geofence> geofences = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONArray ring = item.getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0);
            List<Coordinate> points = new ArrayList<>();
            for (int j = 0; j < ring.length(); j++) {
                JSONArray lngLat = ring.getJSONArray(j);
                points.add(new Coordinate(lngLat.getDouble(1), lngLat.getDouble(0)));
            }
            geofences.add(new Geofence(item.getString("id"), item.getString("building_id"),
                    item.isNull("floor_id") ? null : item.getString("floor_id"),
                    item.optString("name", null), points));
        }
        return geofences;
    }
}
