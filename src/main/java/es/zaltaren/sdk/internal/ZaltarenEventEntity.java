/*
 * Builds a ZaltarenEvent from a JSON event description. The adapter wraps the parser. The parser
 * fills in the id, name, info, custom fields and a circular trigger around the position. When
 * conversion_area is present, it also adds a four-corner conversion area and a circular conversion
 * zone read from that same object. Any required key missing from the JSON raises JSONException and
 * aborts the whole parse, so no partly filled event is returned.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Circle;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.v1.Point2f;
import es.zaltaren.sdk.v1.ZaltarenConversionArea;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ZaltarenEvent built from server JSON by the nested parser; the parsed entity is returned as a plain
 * ZaltarenEvent.
 */
public class ZaltarenEventEntity extends ZaltarenEvent {

    public static final int DEFAULT_ID = 0;

    /**
     * Binds the event parser to the generic JsonAdapter, so callers receive parsed events typed as
     * ZaltarenEvent.
     */
    public static final class ZaltarenEventJsonAdapter extends JsonAdapter<ZaltarenEvent> {
        public ZaltarenEventJsonAdapter() {
            super(new ZaltarenEventJsonParser());
        }
    }

    public static final class ZaltarenEventJsonParser implements JsonParser {
        public static JsonHelper jsonHelper = new JsonHelper();

        @Override
        public Object parse(String json) throws JSONException {
            final JSONObject jsonObject = new JSONObject(json);
            // The entity subclass is instantiated but held as ZaltarenEvent, which is the only
            // type callers see.
            final ZaltarenEvent zaltarenEvent = new ZaltarenEventEntity();

            //id
            final int id = jsonObject.getInt("id");
            // id, name and info are mandatory; a missing key throws before any optional field is
            // read.
            zaltarenEvent.setId(id);

            //name
            final String name = jsonObject.getString("name");
            zaltarenEvent.name = name;

            //info
            final String info = jsonObject.getString("info");
            zaltarenEvent.info = info;

            //conversion area
            if (!jsonObject.isNull("conversion_area")) {
                // Once conversion_area is not null, all four corners, each with x and y, and
                // floor_id are required.
                final String conversionArea = jsonObject.getString("conversion_area");
                final JSONObject jsonObjectConversionArea = new JSONObject(conversionArea);
                final String topLeft = jsonObjectConversionArea.getString("topleft");
                final String bottomRight = jsonObjectConversionArea.getString("bottomright");
                final String topRight = jsonObjectConversionArea.getString("topright");
                final String bottomLeft = jsonObjectConversionArea.getString("bottomleft");

                final JSONObject objectTopLeft = new JSONObject(topLeft);
                final double xTopLeft = objectTopLeft.getDouble("x");
                final double yTopLeft = objectTopLeft.getDouble("y");
                final Point2f pointTopLeft = new Point2f(xTopLeft, yTopLeft);

                final JSONObject objectBottomRight = new JSONObject(bottomRight);
                final double xBottomRight = objectBottomRight.getDouble("x");
                final double yBottomRight = objectBottomRight.getDouble("y");
                final Point2f pointBottomRight = new Point2f(xBottomRight, yBottomRight);

                final JSONObject objectTopRight = new JSONObject(topRight);
                final double xTopRight = objectTopRight.getDouble("x");
                final double yTopRight = objectTopRight.getDouble("y");
                final Point2f pointTopRight = new Point2f(xTopRight, yTopRight);

                final JSONObject objectBottomLeft = new JSONObject(bottomLeft);
                final double xBottomLeft = objectBottomLeft.getDouble("x");
                final double yBottomLeft = objectBottomLeft.getDouble("y");
                final Point2f pointBottomLeft = new Point2f(xBottomLeft, yBottomLeft);

                final int floorId = jsonObjectConversionArea.getInt("floor_id");

                // The corners go to the constructor in the order top-right, top-left, bottom-left,
                // bottom-right, not in the order they were read.
                zaltarenEvent.conversionArea = new ZaltarenConversionArea(
                        pointTopRight,
                        pointTopLeft,
                        pointBottomLeft,
                        pointBottomRight,
                        floorId
                );
            }

            //custom fields
            String customFields = null;
            // An absent, null or empty custom_fields leaves the map empty instead of failing the
            // parse.
            if (!jsonObject.isNull("custom_fields")) {
                customFields = jsonObject.optString("custom_fields", null);
            }

            HashMap<String, String> customFieldsMap = new HashMap<>();
            if (customFields != null && !customFields.isEmpty()) {
                JSONArray customFieldsJson = new JSONArray(customFields);
                for (int i = 0; i < customFieldsJson.length(); i++) {
                    // Each element must be an object with key and value strings; a repeated key
                    // keeps its last value.
                    JSONObject descriptor = (JSONObject) customFieldsJson.get(i);
                    customFieldsMap.put(
                            descriptor.getString("key"),
                            descriptor.getString("value")
                    );
                }
            }
            // MapUtils converts the plain map into the event's custom fields, even when the map is
            // empty.
            zaltarenEvent.customFields = MapUtils.toCustomFields(customFieldsMap);


            //points
            final String projectId = jsonObject.getString("project_id");

            //PointEntity
            final JSONObject jsonPosition = jsonObject.getJSONObject("position");

            // The position must supply floor_id, geographic lat/lng, cartesian x/y and a radius;
            // all of these are narrowed from double to float.
            final String floorId = jsonPosition.getString("floor_id");
            final double latitude = jsonPosition.getDouble("lat");
            final double longitude = jsonPosition.getDouble("lng");
            final Coordinate coordinate = new Coordinate((float) latitude, (float) longitude);

            final double cartesianX = jsonPosition.getDouble("x");
            final double cartesianY = jsonPosition.getDouble("y");
            final CartesianCoordinate cartesianCoordinate = new CartesianCoordinate((float) cartesianX, (float) cartesianY);

            // project_id and the position's floor_id place the point; e.g. x 3.5, y 2.0 and radius
            // 5 become a trigger circle of radius 5 centred at cartesian (3.5, 2.0).
            final Point pointEntity = new Point(projectId, floorId, coordinate, cartesianCoordinate);


            //CircleEntity area
            final double radius = jsonPosition.getDouble("radius");
            // The double radius is narrowed to float for the Circle.
            final Circle circleEntity = new Circle(pointEntity, (float) radius);

            zaltarenEvent.trigger = circleEntity;

            //conversionArea
            final JSONObject jsonConversionArea = jsonObject.optJSONObject("conversion_area");
            // optJSONObject returns null when conversion_area is absent or not an object.
            // Otherwise this block also requires georeferences, cartesians and radius inside it.
            if (jsonConversionArea != null) {

                final String conversionAreaProjectId = jsonObject.getString("project_id");
                final String conversionAreaFloorId = jsonConversionArea.getString("floor_id");

                final JSONObject jsonConversionAreaGeoreferences = jsonConversionArea.getJSONObject("georeferences");
                final Coordinate conversionCoordinate = new Coordinate(
                        (float) jsonConversionAreaGeoreferences.getDouble("lat"),
                        (float) jsonConversionAreaGeoreferences.getDouble("lng")
                );

                final JSONObject jsonConversionAreaCartesians = jsonConversionArea.getJSONObject("cartesians");
                final CartesianCoordinate cartesianConversionCoordinate = new CartesianCoordinate(
                        (float) jsonConversionAreaCartesians.getDouble("x"),
                        (float) jsonConversionAreaCartesians.getDouble("y")
                );

                final Point conversionAreaPointEntity = new Point(
                        conversionAreaProjectId,
                        conversionAreaFloorId,
                        conversionCoordinate,
                        cartesianConversionCoordinate
                );

                final float conversionAreaRadius = (float) jsonConversionArea.getDouble("radius");
                // The conversion circle reuses the event's project_id but takes its floor from the
                // conversion area.
                zaltarenEvent.conversion = new Circle(conversionAreaPointEntity, conversionAreaRadius);
            }

            return zaltarenEvent;
        }
    }
}
