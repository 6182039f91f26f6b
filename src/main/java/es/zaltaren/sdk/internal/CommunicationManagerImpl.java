/*
 * Serves the SDK's dashboard calls by checking arguments, turning a CommunicationConfig into a
 * CacheStrategy, and routing each request through get, send, json, image or raw into the
 * repository's HttpClient. Answers are parsed by the JsonParser constants at the end. success and
 * failure hand each result to its handler on the main looper. The boolean methods return false
 * when the handler is null, which reports nothing, or when an argument is invalid, which also
 * posts INVALID_REQUEST_PARAMETERS; otherwise they return true. Most deprecated overloads turn an
 * options map into a config through with, or a Building and Floor into identifiers through id and
 * floorId.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import es.zaltaren.sdk.Configuration;
import es.zaltaren.sdk.communication.CommunicationConfig;
import es.zaltaren.sdk.communication.CommunicationManager;
import es.zaltaren.sdk.communication.HttpRequest;
import es.zaltaren.sdk.communication.HttpRequestExecutor;
import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy;
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.CalibrationArea;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Geofence;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.cartography.calibration.Scans;
import es.zaltaren.sdk.model.configuration.RemoteConfig;
import es.zaltaren.sdk.model.geofencing.EventAction;
import es.zaltaren.sdk.model.geofencing.EventOccurrence;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.organization.OrganizationTheme;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kotlinx.coroutines.Dispatchers;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's {@link CommunicationManager}: dashboard requests through the session's HttpClient, GET answers
 * (JSON and images) in its response cache as the call's CacheStrategy says; results are posted on the main looper.
 */
public class CommunicationManagerImpl implements CommunicationManager {

    private final Context context;
    /**
     * Read through http() on every call rather than kept, so each request uses the repository's
     * current httpClient, with its credentials, user and response cache.
     */
    private final BuildingRepository repository;
    private final Configuration configuration;
    private final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
    /**
     * A method reference created once, so getHttpRequestExecutor returns the same executor on each
     * call.
     */
    private final HttpRequestExecutor executor = this::executeRequest;

    // Calibration data and rail width change on the server: the cache only when offline.
    private static final CommunicationConfig DEFAULTS = null;
    /**
     * Asks for CacheStrategy.SERVER_FIRST. In bytes this means the network is tried first, and a
     * cached copy of any age is used only when the request fails.
     */
    private static final CommunicationConfig SERVER_FIRST = () -> new NetworkOptionsImpl.Builder()
            .setCacheStrategy(CacheStrategy.SERVER_FIRST).build();

    public CommunicationManagerImpl(Context context, BuildingRepository repository, Configuration configuration) {
        this.context = context;
        this.repository = repository;
        this.configuration = configuration;
    }

    @Override
    public boolean validateUserCredentials(Handler<Object> handler) {
        if (handler == null) return false;
        // The email is read before authenticating and posted as the result, so the handler gets
        // the address held when the request started.
        final String email = http().credentials.email;
        http().authenticate(call(handler, body -> success(handler, email)));
        return true;
    }

    @Override
    public boolean logout(Handler<Object> callback) {
        if (callback == null) return false;
        // The session's credentials and cached answers go whatever the server answers.
        http().send("POST", ApiEndpoints.SIGN_OUT.toUrl(), null, new HttpCallback() {
            @Override
            public void onSuccess(String body) {
                // Success is routed through onFailure with a null error, so both outcomes share
                // the clearing. The null error is what makes onFailure report success.
                onFailure(null);
            }

            @Override
            public void onFailure(Error error) {
                http().credentials.clear();
                invalidateCache();
                if (error == null) success(callback, null);
                else failure(callback, error);
            }
        });
        return true;
    }

    // ---- buildings and floors (a null CommunicationConfig is TIMED_CACHE)

    @Override
    public boolean fetchBuildings(CommunicationConfig c, Handler<Collection<Building>> h) {
        // An empty id, not null, lets a path with no identifier pass get's null check.
        return get(h, "", ApiEndpoints.PROJECTS, c, BUILDINGS_PARSER, h);
    }

    @Override public boolean fetchBuildings(Handler<Collection<Building>> h) { return fetchBuildings(DEFAULTS, h); }
    @Deprecated @Override public boolean fetchBuildings(Map<String, Object> o, Handler<Collection<Building>> h) { return with(o, h, c -> fetchBuildings(c, h)); }

    @Override
    public boolean fetchBuildingInfo(String id, CommunicationConfig c, Handler<BuildingInfo> h) {
        return get(h, id, ApiEndpoints.PROJECT, c, BUILDING_PARSER, h);
    }

    @Override public boolean fetchBuildingInfo(String id, Handler<BuildingInfo> h) { return fetchBuildingInfo(id, DEFAULTS, h); }
    @Deprecated @Override public boolean fetchBuildingInfo(Building b, Map<String, Object> o, Handler<BuildingInfo> h) { return with(o, h, c -> fetchBuildingInfo(id(b), c, h)); }
    @Deprecated @Override public boolean fetchBuildingInfo(Building b, Handler<BuildingInfo> h) { return fetchBuildingInfo(id(b), h); }

    @Override
    public boolean fetchFloorsFromBuilding(String id, CommunicationConfig c, Handler<Collection<Floor>> h) {
        // Preloads each floor's map before passing the floors on. preload only starts the
        // downloads, so h does not wait for them. h is called directly because this consumer
        // already runs from a success posted to the main looper.
        return get(h, id, ApiEndpoints.PROJECT_FLOORS, c, FLOORS_PARSER, next(h, (Collection<Floor> floors) -> {
            for (Floor floor : floors) preload(c, floor.getMapUrl());
            h.onSuccess(floors);
        }));
    }

    @Override public boolean fetchFloorsFromBuilding(String id, Handler<Collection<Floor>> h) { return fetchFloorsFromBuilding(id, DEFAULTS, h); }
    @Deprecated @Override public boolean fetchFloorsFromBuilding(Building b, Handler<Collection<Floor>> h) { return fetchFloorsFromBuilding(id(b), h); }
    @Deprecated @Override public boolean fetchFloorsFromBuilding(Building b, Map<String, Object> o, Handler<Collection<Floor>> h) { return with(o, h, c -> fetchFloorsFromBuilding(id(b), c, h)); }

    @Override
    public boolean fetchMapFromFloor(Floor f, CommunicationConfig c, Handler<Bitmap> h) {
        // A null floor yields a null URL, which image answers with INVALID_REQUEST_PARAMETERS and
        // false.
        return image(f == null ? null : f.getMapUrl(), c, h);
    }

    @Override public boolean fetchMapFromFloor(Floor f, Handler<Bitmap> h) { return fetchMapFromFloor(f, DEFAULTS, h); }
    @Deprecated @Override public boolean fetchMapFromFloor(Floor f, Map<String, Object> o, Handler<Bitmap> h) { return with(o, h, c -> fetchMapFromFloor(f, c, h)); }

    // ---- POIs and categories

    @Override
    public boolean fetchAllPOIsFromUser(CommunicationConfig c, Handler<Collection<Poi>> h) {
        return get(h, "", ApiEndpoints.POIS, c, POIS_PARSER, h);
    }

    @Override public boolean fetchAllPOIsFromUser(Handler<Collection<Poi>> h) { return fetchAllPOIsFromUser(null, h); }

    @Override
    public boolean fetchIndoorPOIsFromBuilding(String id, CommunicationConfig c, Handler<Collection<Poi>> h) {
        return get(h, id, ApiEndpoints.PROJECT_POINTS_OF_INTEREST, c, POIS_PARSER, h);
    }

    @Override public boolean fetchIndoorPOIsFromBuilding(String id, Handler<Collection<Poi>> h) { return fetchIndoorPOIsFromBuilding(id, DEFAULTS, h); }
    @Deprecated @Override public boolean fetchIndoorPOIsFromBuilding(Building b, Handler<Collection<Poi>> h) { return fetchIndoorPOIsFromBuilding(id(b), h); }
    @Deprecated @Override public boolean fetchIndoorPOIsFromBuilding(Building b, Map<String, Object> o, Handler<Collection<Poi>> h) { return with(o, h, c -> fetchIndoorPOIsFromBuilding(id(b), c, h)); }

    @Override
    public boolean fetchOutdoorPOIsFromBuilding(String id, CommunicationConfig c, Handler<Collection<Poi>> h) {
        return get(h, id, ApiEndpoints.PROJECT_EXTERIOR_POIS, c, POIS_PARSER, h);
    }

    @Override public boolean fetchOutdoorPOIsFromBuilding(String id, Handler<Collection<Poi>> h) { return fetchOutdoorPOIsFromBuilding(id, DEFAULTS, h); }
    @Deprecated @Override public boolean fetchOutdoorPOIsFromBuilding(Building b, Handler<Collection<Poi>> h) { return fetchOutdoorPOIsFromBuilding(id(b), h); }
    @Deprecated @Override public boolean fetchOutdoorPOIsFromBuilding(Building b, Map<String, Object> o, Handler<Collection<Poi>> h) { return with(o, h, c -> fetchOutdoorPOIsFromBuilding(id(b), c, h)); }

    @Override
    public boolean fetchPoiCategories(CommunicationConfig c, Handler<Collection<PoiCategory>> h) {
        // Both icons of each category are preloaded when the config asks for it. The categories
        // are then handed on, as in fetchFloorsFromBuilding.
        return get(h, "", ApiEndpoints.POI_CATEGORIES, c, new PoiCategoryDecoder(), next(h, (Collection<PoiCategory> categories) -> {
            for (PoiCategory category : categories) {
                preload(c, category.getUnselectedIconUrl());
                preload(c, category.getSelectedIconUrl());
            }
            h.onSuccess(categories);
        }));
    }

    @Override public boolean fetchPoiCategories(Handler<Collection<PoiCategory>> h) { return fetchPoiCategories(DEFAULTS, h); }
    @Deprecated @Override public boolean fetchPoiCategories(Map<String, Object> o, Handler<Collection<PoiCategory>> h) { return with(o, h, c -> fetchPoiCategories(c, h)); }

    @Override
    public boolean fetchPoiCategoryIcon(PoiCategory p, boolean selected, CommunicationConfig c, Handler<Bitmap> h) {
        // selected picks the selected icon URL, otherwise the unselected one; a null category
        // fails in image.
        return image(p == null ? null : selected ? p.getSelectedIconUrl() : p.getUnselectedIconUrl(), c, h);
    }

    @Override public boolean fetchPoiCategoryIcon(PoiCategory p, boolean selected, Handler<Bitmap> h) { return fetchPoiCategoryIcon(p, selected, null, h); }
    @Deprecated @Override public boolean fetchPoiCategoryIconNormal(PoiCategory p, Handler<Bitmap> h) { return fetchPoiCategoryIcon(p, false, h); }
    @Deprecated @Override public boolean fetchPoiCategoryIconSelected(PoiCategory p, Handler<Bitmap> h) { return fetchPoiCategoryIcon(p, true, h); }
    @Deprecated @Override public boolean fetchPoiCategoryIconNormal(PoiCategory p, Map<String, Object> o, Handler<Bitmap> h) { return with(o, h, c -> fetchPoiCategoryIcon(p, false, c, h)); }
    @Deprecated @Override public boolean fetchPoiCategoryIconSelected(PoiCategory p, Map<String, Object> o, Handler<Bitmap> h) { return with(o, h, c -> fetchPoiCategoryIcon(p, true, c, h)); }

    // ---- events and occurrences

    @Override
    public boolean fetchEventsFromBuilding(String id, CommunicationConfig c, Handler<Collection<ZaltarenEvent>> h) {
        // Each array element becomes a ZaltarenEvent through the event entity's JSON parser.
        return get(h, id, ApiEndpoints.PROJECT_EVENTS, c, new JsonListParser<>(new ZaltarenEventEntity.ZaltarenEventJsonParser()), h);
    }

    @Override public boolean fetchEventsFromBuilding(String id, Handler<Collection<ZaltarenEvent>> h) { return fetchEventsFromBuilding(id, DEFAULTS, h); }
    @Deprecated @Override public boolean fetchEventsFromBuilding(Building b, Handler<Collection<ZaltarenEvent>> h) { return fetchEventsFromBuilding(id(b), h); }
    @Deprecated @Override public boolean fetchEventsFromBuilding(Building b, Map<String, Object> o, Handler<Collection<ZaltarenEvent>> h) { return with(o, h, c -> fetchEventsFromBuilding(id(b), c, h)); }

    @Override
    public boolean createOccurrenceForEvent(ZaltarenEvent e, Handler<EventOccurrence> h) {
        // A null event gives send a null URL, so send posts INVALID_REQUEST_PARAMETERS. Otherwise
        // the event id, as text, fills the occurrences path, and the body is an empty JSON object.
        return send(h, e == null ? null : ApiEndpoints.EVENT_OCCURRENCES.toUrl(String.valueOf(e.getId())), "POST", "{}", OCCURRENCE_PARSER);
    }

    @Deprecated @Override public boolean eventSeen(ZaltarenEvent e, Handler<EventOccurrence> h) { return createOccurrenceForEvent(e, h); }
    @Deprecated @Override public boolean eventSeen(ZaltarenEvent e, Map<String, Object> o, Handler<EventOccurrence> h) { return createOccurrenceForEvent(e, h); }

    @Override
    public boolean updateOccurrence(EventOccurrence occurrence, EventAction action, Handler<EventOccurrence> h) {
        // Any missing piece sends a null URL, so the handler gets INVALID_REQUEST_PARAMETERS and
        // the call returns false.
        if (occurrence == null || action == null || action.getType() == null) return send(h, null, "POST", null, null);
        // Every type other than CLICK goes to the conversion endpoint.
        ApiEndpoints.UrlPath path = action.getType() == EventAction.Type.CLICK ? ApiEndpoints.OCCURRENCE_CLICK : ApiEndpoints.OCCURRENCE_CONVERSION;
        // Example: a rating map {stars=5} becomes the body {"rating":{"stars":5}}; without a
        // rating the body is {}.
        Map<String, Object> body = action.getRating() == null ? Collections.emptyMap() : Collections.singletonMap("rating", action.getRating());
        return send(h, path.toUrl(occurrence.getIdentifier()), "POST", new JSONObject(body).toString(), OCCURRENCE_PARSER);
    }

    @Deprecated @Override public boolean eventClicked(EventOccurrence e, Handler<EventOccurrence> h) { return eventClicked(e, null, h); }
    @Deprecated @Override public boolean eventClicked(EventOccurrence e, Map<String, Object> r, Handler<EventOccurrence> h) { return updateOccurrence(e, new EventAction(EventAction.Type.CLICK, r), h); }
    @Deprecated @Override public boolean eventConverted(EventOccurrence e, Handler<EventOccurrence> h) { return eventConverted(e, null, h); }
    @Deprecated @Override public boolean eventConverted(EventOccurrence e, Map<String, Object> r, Handler<EventOccurrence> h) { return updateOccurrence(e, new EventAction(EventAction.Type.CONVERSION, r), h); }

    // ---- geofences and calibration

    @Override
    public boolean fetchGeofencesFromBuilding(Building b, CommunicationConfig c, Handler<List<Geofence>> h) {
        // A null building gives a null id, which get rejects.
        return get(h, id(b), ApiEndpoints.GEOFENCES_SEARCH, c, new GeofenceListParser(), h);
    }

    @Override public boolean fetchGeofencesFromBuilding(Building b, Handler<List<Geofence>> h) { return fetchGeofencesFromBuilding(b, DEFAULTS, h); }
    @Deprecated @Override public boolean fetchGeofencesFromBuilding(Building b, Map<String, Object> o, Handler<List<Geofence>> h) { return with(o, h, c -> fetchGeofencesFromBuilding(b, c, h)); }

    @Deprecated @Override
    public boolean fetchCalibratedArea(Building b, Floor f, Handler<Collection<CalibrationArea>> h) {
        // floorId needs both building and floor but keeps only the floor id, so a null building
        // fails the call even when a floor is given.
        return get(h, floorId(b, f), ApiEndpoints.CALIBRATED_AREA, SERVER_FIRST, AREAS_PARSER, h);
    }

    @Deprecated @Override
    public boolean fetchCalibrationWifiScans(Building b, Floor f, Handler<Scans> h) {
        return get(h, floorId(b, f), ApiEndpoints.WIFI_SCANS, SERVER_FIRST, SCANS_PARSER, h);
    }

    @Deprecated @Override
    public boolean fetchCalibrationBleScans(Building b, Floor f, Handler<Scans> h) {
        return get(h, floorId(b, f), ApiEndpoints.BLE_SCANS, SERVER_FIRST, SCANS_PARSER, h);
    }

    @Override
    public boolean fetchRailWidth(String id, Handler<Float> h) {
        return get(h, id, ApiEndpoints.RAIL_WIDTH, SERVER_FIRST, RAIL_WIDTH_PARSER, h);
    }

    @Deprecated @Override public boolean fetchRailWidth(Building b, Handler<Float> h) { return fetchRailWidth(id(b), h); }

    @Override
    public boolean updateRailWidth(String id, float width, Handler<Object> h) {
        // Rejects a null id and any width that is not a positive finite number: NaN fails width >
        // 0, and infinity fails the second test. Example: 1.5 sends {"rail_width":1.5}, while 0 or
        // -2 post INVALID_REQUEST_PARAMETERS.
        boolean valid = id != null && width > 0 && !Float.isInfinite(width);
        return send(h, valid ? ApiEndpoints.RAIL_WIDTH.toUrl(id) : null, "PUT", "{\"rail_width\":" + width + "}", RAIL_WIDTH_PARSER);
    }

    @Deprecated @Override public boolean updateRailWidth(Building b, float w, Handler<Object> h) { return updateRailWidth(id(b), w, h); }

    // ---- prefetch

    @Override
    public boolean prefetchPositioningInfo(List<String> buildings, CommunicationConfig c, Handler<String> h) {
        if (h == null) return false;
        // A null list, or a list holding null, is refused before any request starts.
        if (buildings == null || buildings.contains(null)) return invalid(h, "buildings is null or holds null");
        // An empty list is reported as success with an empty string; the loop then runs zero times
        // and the call still returns true.
        if (buildings.isEmpty()) success(h, "");
        // Per building: info, floors (+ maps when preloading images), model description and model file; first failure wins.
        Handler<Object> step = new Handler<Object>() { // called on the main looper only
            // Each building completes three steps: info, floors, and the model chain. The model
            // chain reports once, whether or not a model file is downloaded. Example: buildings
            // "a" and "b" need 6 successes, after which h gets "a,b".
            int pending = 3 * buildings.size();
            boolean failed;

            @Override
            public void onSuccess(Object result) {
                if (--pending == 0 && !failed) h.onSuccess(String.join(",", buildings));
            }

            @Override
            public void onFailure(Error error) {
                // Only the first failure reaches h; later failures are dropped. Failures do not
                // decrement pending, so success is never reported after one.
                if (!failed) h.onFailure(error);
                failed = true;
            }
        };
        for (String id : buildings) {
            // cast lets the one Object handler stand in for each typed handler that the fetches
            // expect.
            fetchBuildingInfo(id, c, cast(step));
            fetchFloorsFromBuilding(id, c, cast(step));
            // The model description is looked up by building. A missing model or download URL
            // counts the step as done. Otherwise the model file is fetched with a parser that
            // returns the text unchanged, so only its success or failure counts.
            json(ApiEndpoints.MODEL.toUrl() + "?building_id=" + id, c, CalibrationModelParser.INSTANCE, next(step, (BuildingModel model) -> {
                if (model == null || model.getDownloadUrl() == null) step.onSuccess(null);
                else json(absolute(model.getDownloadUrl()), c, json -> json, step);
            }));
        }
        return true;
    }

    @Override public boolean prefetchPositioningInfo(List<String> ids, Handler<String> h) { return prefetchPositioningInfo(ids, DEFAULTS, h); }

    @Override
    public boolean prefetchPositioningInfo(CommunicationConfig c, Handler<String> h) {
        // Fetches the building list, then prefetches the identifiers of all of them with the same
        // config and handler; a failure of the list goes to h.
        return get(h, "", ApiEndpoints.PROJECTS, c, BUILDINGS_PARSER, next(h, (List<Building> buildings) -> {
            List<String> ids = new ArrayList<>();
            for (Building building : buildings) ids.add(building.getIdentifier());
            prefetchPositioningInfo(ids, c, h);
        }));
    }

    @Override public boolean prefetchPositioningInfo(Handler<String> h) { return prefetchPositioningInfo(DEFAULTS, h); }
    @Deprecated @Override public boolean prefetchPositioningInfo(Map<String, Object> o, Handler<String> h) { return with(o, h, c -> prefetchPositioningInfo(c, h)); }
    @Deprecated @Override public boolean prefetchPositioningInfo(List<String> ids, Map<String, Object> o, Handler<String> h) { return with(o, h, c -> prefetchPositioningInfo(ids, c, h)); }

    // ---- remote configuration and theme

    @Override
    public boolean fetchRemoteConfig(LocationRequest params, Handler<RemoteConfig> callback) {
        if (callback == null) return false;
        if (params == null) return invalid(callback, "params is null");
        // The organization's values (cached per organization, If-Modified-Since) merged into the request.
        new RemoteConfigFetcher(http(), ApiEndpoints.CONFIGURATIONS, StreamReaderStrategy.UTF8, "fetchRemoteConfig",
                Dispatchers.getIO()).fetch(context, null, new LocationData(params),
                next(callback, (List<RemoteConfigurationValue> values) -> {
                    // A key repeated among the values keeps its last value.
                    Map<String, String> map = new HashMap<>();
                    for (RemoteConfigurationValue value : values) map.put(value.getKey(), value.getValue());
                    // Addresses and tokens found in the values are combined with the caller's
                    // params into the returned request.
                    LocationRequest merged = LocationRequestFactory.createRequest(
                            LocationRequestFactory.getAddresses(values), LocationRequestFactory.getTokens(values), params);
                    // Wrapped unmodifiable, so holders of the RemoteConfig cannot change the map
                    // through it.
                    success(callback, new RemoteConfig(Collections.unmodifiableMap(map), merged));
                }));
        return true;
    }

    /**
     * A request built with default values stands in for the caller's params.
     */
    @Override public boolean fetchRemoteConfig(Handler<RemoteConfig> h) { return fetchRemoteConfig(new LocationRequest.Builder().build(), h); }

    @Override
    public boolean fetchOrganizationTheme(Handler<OrganizationTheme> callback) {
        if (callback == null) return false;
        // A known user skips the token exchange.
        if (http().getUser() != null) theme(callback);
        // The organization is known once a token exchange has told who the user is.
        else http().authenticate(call(callback, body -> theme(callback)));
        return true;
    }

    private void theme(Handler<OrganizationTheme> callback) {
        CredentialStore.User user = http().getUser();
        // If there is still no user after authenticating, it is reported as MALFORMED_JSON.
        // Otherwise the theme is fetched with a null config, which means TIMED_CACHE.
        if (user == null) failure(callback, error(Code.MALFORMED_JSON, "The token answer names no organization"));
        else json(ApiEndpoints.ORGANIZATION_AUTH.toUrl(user.organizationUuid), null, new OrganizationThemeJsonParser(), callback);
    }

    // ---- cache and raw requests

    @Override public void invalidateCache() { http().invalidateCache(); }
    @Override public HttpRequestExecutor getHttpRequestExecutor() { return executor; }

    private boolean executeRequest(HttpRequest request) {
        // Returns false with no callback for a null request or a null or empty URL.
        if (request == null || request.getUrl() == null || request.getUrl().isEmpty()) return false;
        HttpUrl base = HttpUrl.parse(absolute(request.getUrl()));
        // A URL that HttpUrl cannot parse, even after being made absolute, also returns false
        // without a callback.
        if (base == null) return false;
        HttpUrl.Builder url = base.newBuilder();
        for (Map.Entry<String, Object> param : request.getRequestParams().entrySet()) {
            // Each request param becomes a query parameter through String.valueOf, so a null value
            // is sent as the text "null".
            url.addQueryParameter(param.getKey(), String.valueOf(param.getValue()));
        }
        // Locale.ROOT keeps the upper-casing independent of the device locale.
        String method = request.getMethod().toUpperCase(Locale.ROOT);
        // A given body uses the request's content type. POST, PUT and PATCH without a body get an
        // empty one, because OkHttp refuses those methods with no body. Other methods, such as
        // GET, send none.
        RequestBody body = request.getBody() != null ? RequestBody.create(request.getBody(), MediaType.parse(request.getContentType()))
                : method.matches("POST|PUT|PATCH") ? RequestBody.create(new byte[0]) : null;
        Request.Builder builder = new Request.Builder().url(url.build()).method(method, body);
        for (Map.Entry<String, String> header : request.getCustomHeaders().entrySet()) {
            // header replaces any earlier value with the same name.
            builder.header(header.getKey(), header.getValue());
        }
        Handler<? super InputStream> h = request.getCallback();
        // The bytes reach the handler as an InputStream posted to the main looper. With no
        // handler, the request still runs and its answer is dropped.
        raw(builder.build(), h == null ? null : next(h, (byte[] bytes) -> success(h, new ByteArrayInputStream(bytes))));
        return true;
    }

    // ---- plumbing

    private HttpClient http() {
        return repository.httpClient;
    }

    /** GET of path(id) as JSON to target; false (and 4011 to h) when id is null. */
    private boolean get(Handler<?> h, String id, ApiEndpoints.UrlPath path, CommunicationConfig c, JsonParser parser, Handler<?> target) {
        // A null h returns false without any callback. id is checked here, but the answer goes to
        // target, so callers can wrap h for post-processing and still get validation errors on h
        // itself.
        if (h == null) return false;
        if (id == null) return invalid(h, "a required argument is null");
        json(path.toUrl(id), c, parser, target);
        return true;
    }

    /** POST/PUT of a JSON body; false (and 4011 to h) when url is null. */
    private boolean send(Handler<?> h, String url, String method, String jsonBody, JsonParser parser) {
        if (h == null) return false;
        // Same checks as get, with a null url standing for any invalid argument.
        if (url == null) return invalid(h, "a required argument is null or invalid");
        http().send(method, url, jsonBody, parsed(parser, h));
        return true;
    }

    private void json(String url, CommunicationConfig c, JsonParser parser, Handler<?> h) {
        // strategy(c) turns a null or option-less config into TIMED_CACHE before HttpClient.fetch
        // sees it.
        http().fetch(url, strategy(c), parsed(parser, h));
    }

    /** Parses the text answer and posts the result; unparseable text fails with MALFORMED_JSON. */
    private HttpCallback parsed(JsonParser parser, Handler<?> h) {
        return call(h, body -> {
            Object result;
            try {
                // RuntimeException is caught too, so any exception the parser throws, such as a
                // failed cast, ends as MALFORMED_JSON on the handler.
                result = parser.parse(body);
            } catch (JSONException | RuntimeException e) {
                failure(h, error(Code.MALFORMED_JSON, "Malformed JSON: " + e.getMessage()));
                return;
            }
            // The parser returns Object, so the handler is cast, unchecked, to accept it.
            success(cast(h), result);
        });
    }

    /** Authenticated request whose answer is kept as bytes; callback may be null. */
    private void raw(Request request, Handler<byte[]> callback) {
        // The callback is invoked directly from HttpClient's callback, not posted; callers that
        // need the main looper wrap it with next and success.
        http().enqueue(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) callback.onFailure(ErrorFactoryUtils.fromIOException(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                byte[] body = null;
                Error error;
                // try-with-resources closes the response once its body has been read, on success
                // and on error.
                try (Response answer = response) {
                    // A missing body is read as an empty array. An unsuccessful status still reads
                    // the body, but reports an error built from the code, URL, method and message.
                    body = answer.body() == null ? new byte[0] : answer.body().bytes();
                    error = answer.isSuccessful() ? null : ErrorFactoryUtils.fromHttpResponse(answer.code(),
                            request.url().toString(), request.method(), answer.message());
                } catch (IOException e) {
                    // Reading the body failed before the status was checked, so the I/O error is
                    // what gets reported.
                    error = ErrorFactoryUtils.fromIOException(e);
                }
                // With no callback, the response is still consumed and closed, and nothing is
                // reported.
                if (callback == null) return;
                if (error == null) callback.onSuccess(body);
                else callback.onFailure(error);
            }
        });
    }

    private boolean image(URL image, CommunicationConfig c, Handler<Bitmap> h) {
        if (h == null) return false;
        if (image == null) return invalid(h, "no image url");
        bytes(absolute(image), strategy(c), next(h, (byte[] bytes) -> {
            // decodeByteArray returns null for data it cannot decode, which is reported as
            // MALFORMED_JSON.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) failure(h, error(Code.MALFORMED_JSON, "response is not an image"));
            else success(h, bitmap);
        }));
        return true;
    }

    private void preload(CommunicationConfig c, URL image) {
        // Downloads only when the config exists and its network options ask to preload images. A
        // null target means the bytes only land in the cache.
        if (image != null && c != null && c.getNetworkOptions() != null && c.getNetworkOptions().getPreloadImages()) {
            bytes(absolute(image), strategy(c), null);
        }
    }

    /**
     * GET of a binary file through the HttpClient's response cache (bytes kept as ISO-8859-1 text), as the
     * strategy says; a null target only fills the cache.
     */
    private void bytes(String url, CacheStrategy strategy, Handler<byte[]> target) {
        HttpClient.ResponseCache cache = http().cache;
        // CACHE_FIRST takes an entry of any age and TIMED_CACHE one within the configured max age.
        // Every other strategy, SERVER_FIRST included, skips the cache here.
        long maxAge = strategy == CacheStrategy.CACHE_FIRST ? Long.MAX_VALUE
                : strategy == CacheStrategy.TIMED_CACHE ? configuration.getCacheMaxAge() : -1; // -1: no entry is fresh
        String cached = cache.get(url, maxAge);
        if (cached != null) {
            // ISO-8859-1 maps each byte to one char and back, so binary data survives as text:
            // byte 0xFF is stored as char U+00FF and read back as 0xFF. A hit answers at once,
            // with no request.
            if (target != null) target.onSuccess(cached.getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        raw(new Request.Builder().url(url).build(), new Handler<byte[]>() {
            @Override
            public void onSuccess(byte[] body) {
                // Each successful download replaces the cached entry, whatever the strategy.
                cache.put(url, new String(body, StandardCharsets.ISO_8859_1));
                if (target != null) target.onSuccess(body);
            }

            @Override
            public void onFailure(Error error) {
                // Only SERVER_FIRST falls back to a stale entry, of any age. The other strategies
                // already looked at the cache before the request, so they report the error.
                String old = strategy == CacheStrategy.SERVER_FIRST ? cache.get(url, Long.MAX_VALUE) : null;
                if (target != null && old != null) target.onSuccess(old.getBytes(StandardCharsets.ISO_8859_1));
                else if (target != null) target.onFailure(error);
            }
        });
    }

    private static CacheStrategy strategy(CommunicationConfig c) {
        NetworkOptions options = c == null ? null : c.getNetworkOptions();
        // Example: a null config, or a config with null options, gives TIMED_CACHE; DEFAULTS is
        // null and so also means TIMED_CACHE.
        return options == null ? CacheStrategy.TIMED_CACHE : options.getCacheStrategy();
    }

    /** A handler that runs onSuccess and posts failures to h. */
    private <A> Handler<A> next(Handler<?> h, Consumer<A> onSuccess) {
        // The success step runs inline on the delivering thread. Failures are posted to h on the
        // main looper, so a chain of next calls reports any failure to the outer handler.
        return new Handler<A>() {
            @Override
            public void onSuccess(A result) {
                onSuccess.accept(result);
            }

            @Override
            public void onFailure(Error error) {
                failure(h, error);
            }
        };
    }

    private HttpCallback call(Handler<?> h, Consumer<String> onSuccess) {
        // The same split for HttpClient's text callbacks: the body goes inline to onSuccess, and
        // errors are posted to h.
        return new HttpCallback() {
            @Override
            public void onSuccess(String body) {
                onSuccess.accept(body);
            }

            @Override
            public void onFailure(Error error) {
                failure(h, error);
            }
        };
    }

    private <T> void success(Handler<T> h, T result) {
        // Both success and failure defer the handler to the main looper's queue, so handlers run
        // on the main thread even when the answer arrived on another thread.
        mainHandler.post(() -> h.onSuccess(result));
    }

    private void failure(Handler<?> h, Error error) {
        mainHandler.post(() -> h.onFailure(error));
    }

    private boolean invalid(Handler<?> h, String message) {
        failure(h, error(Code.INVALID_REQUEST_PARAMETERS, message));
        // Returns false so a caller can end with return invalid(...).
        return false;
    }

    private static Error error(int code, String message) {
        return ErrorFactoryUtils.create(code, message, null, null);
    }

    /** Runs call with the config of a deprecated options map; an invalid map fails h with 4011. */
    private boolean with(Map<String, Object> options, Handler<?> h, Predicate<CommunicationConfig> call) {
        CommunicationConfig config;
        try {
            config = CommunicationConfigParser.parseConfig(options);
        } catch (RuntimeException e) {
            // A map that fails to parse posts INVALID_REQUEST_PARAMETERS when h exists, and
            // returns false either way.
            return h != null && invalid(h, "invalid options: " + e.getMessage());
        }
        // Otherwise the wrapped call's own boolean is the result.
        return call.test(config);
    }

    private static String id(Building b) {
        return b == null ? null : b.getIdentifier();
    }

    private static String floorId(Building b, Floor f) {
        return b == null || f == null ? null : f.getIdentifier();
    }

    private static String absolute(Object url) {
        String text = url.toString();
        // Text starting with "http", which covers https too, is used as is; anything else is
        // formatted onto the dashboard URL.
        return text.startsWith("http") ? text : ApiEndpoints.DASHBOARD_URL.formatUrl(text);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Handler<T> cast(Handler handler) {
        // Unchecked: lets one handler serve different result types, as prefetchPositioningInfo and
        // parsed need.
        return (Handler<T>) handler;
    }

    // ---- parsers of the answers (formats: stubs/dashboard/FORMATS.md)

    private static final JsonParser BUILDING_PARSER = json -> BuildingRepository.parseBuilding(new JSONObject(json));
    /**
     * Applies BUILDING_PARSER to each element of the answer's array.
     */
    private static final JsonParser BUILDINGS_PARSER = new JsonListParser<BuildingInfo>(BUILDING_PARSER);
    private static final JsonParser FLOORS_PARSER = new JsonListParser<Floor>(json -> BuildingRepository.parseFloor(new JSONObject(json)));
    /**
     * A missing or non-numeric rail_width throws, which parsed reports as MALFORMED_JSON; the
     * double is narrowed to float.
     */
    private static final JsonParser RAIL_WIDTH_PARSER = json -> (float) new JSONObject(json).getDouble("rail_width");

    private static List<JSONObject> items(JSONArray array) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        // A null array, from an absent optional field, gives an empty list; an element that is not
        // an object throws.
        for (int i = 0; array != null && i < array.length(); i++) items.add(array.getJSONObject(i));
        return items;
    }

    private static CartesianCoordinate xy(JSONObject json) throws JSONException {
        // Both x and y are required; either one missing throws.
        return new CartesianCoordinate(json.getDouble("x"), json.getDouble("y"));
    }

    private static final JsonParser POIS_PARSER = new JsonListParser<Poi>(json -> {
        JSONObject poi = new JSONObject(json);
        JSONObject position = poi.getJSONObject("position");
        // A JSON null floor_id becomes a null floor. The cartesian position is kept only when the
        // position has x, and then y must be present too.
        Point point = new Point(poi.getString("building_id"), poi.isNull("floor_id") ? null : poi.getString("floor_id"),
                new Coordinate(position.getDouble("lat"), position.getDouble("lng")), position.has("x") ? xy(position) : null);
        JSONObject category = poi.optJSONObject("category");
        HashMap<String, String> fields = new HashMap<>();
        // Optional custom_fields entries become a map from key to value; a repeated key keeps its
        // last value.
        for (JSONObject field : items(poi.optJSONArray("custom_fields"))) fields.put(field.getString("key"), field.getString("value"));
        // name and info default to null when absent. A category object is re-serialized and parsed
        // by PoiCategoryParser.
        return new Poi(poi.getString("id"), poi.optString("name", null), poi.optString("info", null), point,
                category == null ? null : (PoiCategory) new PoiCategoryParser().parse(category.toString()), MapUtils.toCustomFields(fields));
    });

    private static Date date(JSONObject json, String key) {
        try {
            // isNull is also true for a missing key, so absent and null dates both give null. Text
            // that DateFormats.FORMAT cannot parse gives null too.
            return json.isNull(key) ? null : DateFormats.FORMAT.parse(json.optString(key));
        } catch (ParseException e) {
            return null;
        }
    }

    private static final JsonParser OCCURRENCE_PARSER = json -> {
        JSONObject occurrence = new JSONObject(json);
        JSONObject ratingJson = occurrence.optJSONObject("rating");
        // names() is null for an empty object, so an empty rating gives an empty map, and no
        // rating gives null.
        JSONArray keys = ratingJson == null ? null : ratingJson.names();
        Map<String, Object> rating = ratingJson == null ? null : new HashMap<>();
        for (int i = 0; keys != null && i < keys.length(); i++) rating.put(keys.getString(i), ratingJson.get(keys.getString(i)));
        return new EventOccurrence(occurrence.getString("id"), occurrence.getInt("event_id"),
                date(occurrence, "created_at"), date(occurrence, "clicked_at"), date(occurrence, "converted_at"), rating);
    };

    private static final JsonParser AREAS_PARSER = new JsonListParser<CalibrationArea>(json -> {
        JSONObject area = new JSONObject(json);
        List<CartesianCoordinate> points = new ArrayList<>();
        for (JSONObject point : items(area.getJSONArray("points"))) points.add(xy(point));
        // Only id is optional; floor_id and points are required.
        return new CalibrationArea(area.optString("id", null), area.getString("floor_id"), points);
    });

    private static final JsonParser SCANS_PARSER = json -> {
        JSONObject scans = new JSONObject(json);
        List<Scans.Cell> cells = new ArrayList<>();
        for (JSONObject cell : items(scans.getJSONArray("cells"))) {
            Map<String, Float> rssi = new HashMap<>();
            // Each reading maps its id to an RSSI as a float; a repeated id within a cell keeps
            // its last reading.
            for (JSONObject reading : items(cell.getJSONArray("readings"))) rssi.put(reading.getString("id"), (float) reading.getDouble("rssi"));
            cells.add(new Scans.Cell(xy(cell), rssi));
        }
        return new Scans(scans.getString("floor_id"), (float) scans.getDouble("cell_size"), cells);
    };
}
