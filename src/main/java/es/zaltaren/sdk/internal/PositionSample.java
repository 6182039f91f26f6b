/*
 * Holds one position fix parsed from a JSON feature. It takes the id, a coordinate pair from
 * geometry, and the time, floor, yaw and a local x/y pair from properties. All fields are final
 * and set only by the constructor.
 */
package es.zaltaren.sdk.internal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PositionSample {
    public final String id;
    public final double latitude;
    public final double longitude;
    public final String time;
    public final String floorId;
    public final double yaw;
    public final double localX;
    public final double localY;

    /**
     * Every read except floor_id uses a get method, which throws JSONException when the key is
     * missing or has the wrong type. floor_id falls back to an empty string.
     */
    public PositionSample(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getString("id");
        JSONObject geometry = jsonObject.getJSONObject("geometry");
        JSONArray coordinates = geometry.getJSONArray("coordinates");
        this.latitude = coordinates.getDouble(0);
        this.longitude = coordinates.getDouble(1);
        JSONObject properties = jsonObject.getJSONObject("properties");
        this.time = properties.getString("time");
        this.floorId = properties.optString("floor_id");
        this.yaw = properties.getDouble("yaw");
        JSONArray localCoordinates = properties.getJSONArray("local_coordinates");
        this.localX = localCoordinates.getDouble(0);
        this.localY = localCoordinates.getDouble(1);
    }

    @Override
    public String toString() {
        // Leaves out id and time.
        return "User{" + "latitude=" + latitude + ", longitude=" + longitude + ", x=" + localX + ", " + "y=" + localY + ", yaw=" + yaw + ", floorId='" + floorId + '\'' + '}';
    }
}
