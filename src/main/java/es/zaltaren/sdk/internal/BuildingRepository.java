/*
 * Reads buildings from the dashboard through the shared HttpClient. fetchBuildings makes one
 * request for the project list and filters it by the ids asked for. fetchBuilding chains three
 * requests (the building, its floors, its paths), each started only from the previous one's parse,
 * and returns all three together as BuildingData. Every answer goes through a Step, which turns a
 * failed request or malformed JSON into a single onFailure on the caller's handler and ends the
 * chain there.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.utils.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buildings of the account (dashboard "projects"), and one building with its floors and routing
 * graph.
 */
public class BuildingRepository extends RemoteRepository {
    /**
     * Both fields point to the same client given to the constructor, which RemoteRepository
     * receives as well.
     */
    public final HttpClient httpClient;
    public final HttpClient apiClient;

    public BuildingRepository(HttpClient httpClient) {
        super(httpClient);
        this.httpClient = httpClient;
        this.apiClient = httpClient;
    }

    /**
     * The account's buildings; each id may hold several, comma separated. No ids: all of them.
     */
    public void fetchBuildings(String[] ids, RequestOptions options, Handler<? super List<BuildingInfo>> callback) {
        // Example: ids {"a, b", "c", " "} give the set {a, b, c}; blank parts are dropped and
        // duplicates collapse. When nothing remains, every building is returned.
        Set<String> wanted = new HashSet<>();
        for (String id : ids) {
            for (String part : id.split(",")) {
                if (!part.trim().isEmpty()) {
                    wanted.add(part.trim());
                }
            }
        }
        // The ids are not sent to the server: the whole list is fetched and then filtered, and an
        // id with no matching building is simply absent from the result.
        httpClient.fetch(ApiEndpoints.PROJECTS.toUrl(), options == null ? null : options.cacheStrategy(), new Step(callback) {
            @Override
            void parse(String body) throws JSONException {
                JSONArray array = new JSONArray(body);
                List<BuildingInfo> buildings = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    BuildingInfo building = parseBuilding(array.getJSONObject(i));
                    if (wanted.isEmpty() || wanted.contains(building.getIdentifier())) {
                        buildings.add(building);
                    }
                }
                callback.onSuccess(buildings);
            }
        });
    }

    /**
     * The building, its floors and its paths. The graph is parsed anew on every call, because a
     * route calculation changes its costs.
     */
    public void fetchBuilding(String buildingId, RequestOptions options, Handler<? super BuildingData> callback) {
        // The same strategy applies to all three chained requests.
        NetworkOptions.CacheStrategy strategy = options == null ? null : options.cacheStrategy();
        httpClient.fetch(ApiEndpoints.PROJECT.toUrl(buildingId), strategy, new Step(callback) {
            @Override
            void parse(String buildingBody) throws JSONException {
                BuildingInfo building = parseBuilding(new JSONObject(buildingBody));
                // Floors are requested only after the building has parsed; a failure at any stage
                // reports once, and the later requests are never made.
                httpClient.fetch(ApiEndpoints.PROJECT_FLOORS.toUrl(buildingId), strategy, new Step(callback) {
                    @Override
                    void parse(String floorsBody) throws JSONException {
                        JSONArray array = new JSONArray(floorsBody);
                        List<Floor> floors = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            floors.add(parseFloor(array.getJSONObject(i)));
                        }
                        // The paths URL is PROJECT formatted with "paths" and the building id, not
                        // a separate endpoint constant.
                        String pathsUrl = ApiEndpoints.PROJECT.formatUrl("paths", buildingId);
                        httpClient.fetch(pathsUrl, strategy, new Step(callback) {
                            @Override
                            void parse(String pathsBody) throws JSONException {
                                // The graph is parsed last because RoutingGraphs.parse needs the
                                // parsed building.
                                callback.onSuccess(new BuildingData(building, floors, RoutingGraphs.parse(pathsBody, building)));
                            }
                        });
                    }
                });
            }
        });
    }

    public static BuildingInfo parseBuilding(JSONObject json) throws JSONException {
        Map<String, String> customFields = new HashMap<>();
        // custom_fields is optional, but every entry must have string key and value, or
        // JSONException is thrown; a repeated key keeps its last value.
        JSONArray fields = json.optJSONArray("custom_fields");
        if (fields != null) {
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);
                customFields.put(field.getString("key"), field.getString("value"));
            }
        }
        // id, width, height, latitude and longitude are required, and a missing one throws
        // JSONException, which Step reports. name defaults to "", rotation to 0 degrees and
        // calibrated to false.
        return new BuildingInfo(json.getString("id"), json.optString("name", ""),
                new Building.Dimensions(json.getDouble("width"), json.getDouble("height")),
                new Coordinate(json.getDouble("latitude"), json.getDouble("longitude")),
                Angle.fromDegrees(json.optDouble("rotation", 0)),
                customFields, json.optBoolean("calibrated", false));
    }

    public static Floor parseFloor(JSONObject json) throws JSONException {
        // isNull is true both for a missing key and for JSON null, and either case gives a floor
        // with no map URL.
        String mapUrl = json.isNull("map_url") ? null : json.optString("map_url", null);
        // id, project_id and level are required; level must be readable as an int.
        return new Floor(json.getString("id"), json.getString("project_id"), json.optString("name", ""),
                json.getInt("level"), mapUrl == null ? null : new URL(mapUrl));
    }

    /**
     * One answer of a chain: parsed by the subclass, with failures and malformed JSON reported to
     * the chain's handler.
     */
    private abstract static class Step implements HttpCallback {
        private final Handler<?> handler;

        Step(Handler<?> handler) {
            this.handler = handler;
        }

        abstract void parse(String body) throws JSONException;

        @Override
        public void onSuccess(String body) {
            try {
                // parse may call the handler's onSuccess itself or start the next request of the
                // chain.
                parse(body);
            } catch (JSONException e) {
                // Only JSONException is caught here; other exceptions from parse or from the
                // handler go back to whoever called onSuccess.
                handler.onFailure(ErrorUtils.fromJsonException(e));
            }
        }

        @Override
        public void onFailure(Error error) {
            handler.onFailure(error);
        }
    }
}
