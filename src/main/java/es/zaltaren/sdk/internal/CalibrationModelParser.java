/*
 * Parses a JSON string into a BuildingModel through a CalibrationModelBuilder. It reads the
 * top-level id and server_url, then the id, updated_at and download fields of an optional
 * calibration_model object. Null or empty input yields null. A JSON null or an empty string leaves
 * the field null, and an unparseable date also becomes null instead of failing the parse.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.URL;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class CalibrationModelParser implements JsonParser {
    public static final CalibrationModelParser INSTANCE = new CalibrationModelParser();

    @Override
    public Object parse(String json) throws JSONException {
        URL downloadUrl;
        Date updatedAt;
        URL serverUrl;
        String buildingId;
        Date date = null;
        // Only a null or empty input is handled here; malformed JSON throws JSONException from the
        // JSONObject constructor.
        if (json == null || json.isEmpty()) {
            return null;
        }
        JSONObject root = new JSONObject(json);
        BuildingModel.CalibrationModelBuilder builder = new BuildingModel.CalibrationModelBuilder();
        // isNull is true both for a missing key and for an explicit JSON null.
        if (root.isNull("id")) {
            buildingId = null;
        } else {
            buildingId = root.optString("id", null);
        }
        builder.buildingId = buildingId;
        String serverUrlStr = root.isNull("server_url") ? null : root.optString("server_url", null);
        // An empty server_url is treated as absent rather than wrapped in a URL.
        if (serverUrlStr == null || serverUrlStr.isEmpty()) {
            serverUrl = null;
        } else {
            serverUrl = new URL(serverUrlStr);
        }
        builder.serverUrl = serverUrl;
        JSONObject calibration = root.optJSONObject("calibration_model");
        // Without a calibration_model object, the builder's calibration fields are never assigned.
        if (calibration != null) {
            builder.calibrationModelId = calibration.isNull("id") ? null : calibration.optString("id", null);
            String updatedAtStr = calibration.isNull("updated_at") ? null : calibration.optString("updated_at", null);
            if (updatedAtStr != null && !updatedAtStr.isEmpty()) {
                // A ParseException is swallowed, so "updated_at": "bad" gives a null date while
                // the rest of the model is still built.
                try {
                    updatedAt = DateFormats.FORMAT.parse(updatedAtStr);
                } catch (ParseException e) {
                    updatedAt = null;
                }
                date = updatedAt;
            }
            builder.updatedAt = date;
            String downloadUrlStr = calibration.isNull("download") ? null : calibration.optString("download", null);
            if (downloadUrlStr == null || downloadUrlStr.isEmpty()) {
                downloadUrl = null;
            } else {
                downloadUrl = new URL(downloadUrlStr);
            }
            builder.downloadUrl = downloadUrl;
        }
        return new BuildingModel(builder);
    }
}
