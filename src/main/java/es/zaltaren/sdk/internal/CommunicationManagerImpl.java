package es.zaltaren.sdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import es.zaltaren.sdk.Configuration;
import es.zaltaren.sdk.communication.CommunicationConfig;
import es.zaltaren.sdk.communication.CommunicationConfigImpl;
import es.zaltaren.sdk.communication.CommunicationManager;
import es.zaltaren.sdk.communication.HttpRequest;
import es.zaltaren.sdk.communication.HttpRequestExecutor;
import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.LocationRequest;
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
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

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
 * The SDK's {@link CommunicationManager}: dashboard requests through the session's HttpClient. GET
 * answers are cached as the call's {@link NetworkOptions.CacheStrategy} says (JSON in the HttpClient's
 * response cache, images in files here); results and failures are posted on the main looper.
 */
public class CommunicationManagerImpl implements CommunicationManager {

    private final Context context;
    private final BuildingRepository repository;
    private final Configuration configuration;
    private final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
    private final File cacheDir;
    private final HttpRequestExecutor executor = this::executeRequest;

    /**
     * Calibration data and rail width change on the server: always asked for, the cache only when offline.
     */
    private static final CommunicationConfig SERVER_FIRST = new CommunicationConfigImpl(new NetworkOptionsImpl.Builder()
            .setCacheStrategy(NetworkOptions.CacheStrategy.SERVER_FIRST).build());

    public CommunicationManagerImpl(Context context, BuildingRepository repository, Configuration configuration) {
        this.context = context;
        this.repository = repository;
        this.configuration = configuration;
        this.cacheDir = new File(context.getCacheDir(), "zaltaren-communication");
    }

    // ---- credentials and session

    @Override
    public boolean validateUserCredentials(Handler<Object> handler) {
        if (handler == null) return false;
        // A fresh token exchange with the stored authorization: success, or 401 for wrong credentials.
        final String email = http().credentials.email;
        http().authenticate(new HttpCallback() {
            @Override
            public void onSuccess(String body) {
                success(handler, (Object) email);
            }

            @Override
            public void onFailure(Error error) {
                failure(handler, error);
            }
        });
        return true;
    }

    @Override
    public boolean logout(Handler<Object> callback) {
        if (callback == null) return false;
        // The server drops the token; the session's credentials and cached answers go whatever it answers.
        http().send("POST", ApiEndpoints.SIGN_OUT.toUrl(), null, new HttpCallback() {
            @Override
            public void onSuccess(String body) {
                dropSession();
                success(callback, null);
            }

            @Override
            public void onFailure(Error error) {
                dropSession();
                failure(callback, error);
            }
        });
        return true;
    }

    private void dropSession() {
        http().credentials.clear();
        invalidateCache();
    }

    // ---- buildings and floors

    @Override
    public boolean fetchBuildings(CommunicationConfig configParams, Handler<Collection<Building>> handler) {
        if (handler == null) return false;
        json(ApiEndpoints.PROJECTS.toUrl(), configParams, buildingListParser(), handler);
        return true;
    }

    @Override
    public boolean fetchBuildings(Handler<Collection<Building>> handler) {
        return fetchBuildings((CommunicationConfig) null, handler);
    }

    @Deprecated
    @Override
    public boolean fetchBuildings(Map<String, Object> options, Handler<Collection<Building>> handler) {
        CommunicationConfig config = config(options, handler);
        return config != null && fetchBuildings(config, handler);
    }

    @Override
    public boolean fetchBuildingInfo(String buildingId, CommunicationConfig configParams, Handler<BuildingInfo> handler) {
        if (handler == null) return false;
        if (buildingId == null) return invalid(handler, "buildingId is null");
        json(ApiEndpoints.PROJECT.toUrl(buildingId), configParams, buildingParser(), handler);
        return true;
    }

    @Override
    public boolean fetchBuildingInfo(String buildingId, Handler<BuildingInfo> handler) {
        return fetchBuildingInfo(buildingId, (CommunicationConfig) null, handler);
    }

    @Deprecated
    @Override
    public boolean fetchBuildingInfo(Building building, Map<String, Object> options, Handler<BuildingInfo> handler) {
        CommunicationConfig config = config(options, handler);
        return config != null && fetchBuildingInfo(id(building), config, handler);
    }

    @Deprecated
    @Override
    public boolean fetchBuildingInfo(Building building, Handler<BuildingInfo> handler) {
        return fetchBuildingInfo(id(building), handler);
    }

    @Override
    public boolean fetchFloorsFromBuilding(String buildingId, CommunicationConfig configParams,
                                           final Handler<Collection<Floor>> handler) {
        if (handler == null) return false;
        if (buildingId == null) return invalid(handler, "buildingId is null");
        final CommunicationConfig config = configParams;
        json(ApiEndpoints.PROJECT_FLOORS.toUrl(buildingId), config, floorListParser(), new Handler<Collection<Floor>>() {
            @Override
            public void onSuccess(Collection<Floor> floors) {
                if (preloadImages(config)) {
                    for (Floor floor : floors) {
                        if (floor.getMapUrl() != null) image(absolute(floor.getMapUrl().toString()), config, null);
                    }
                }
                handler.onSuccess(floors);
            }

            @Override
            public void onFailure(Error error) {
                handler.onFailure(error);
            }
        });
        return true;
    }

    @Override
    public boolean fetchFloorsFromBuilding(String buildingId, Handler<Collection<Floor>> handler) {
        return fetchFloorsFromBuilding(buildingId, (CommunicationConfig) null, handler);
    }

    @Deprecated
    @Override
    public boolean fetchFloorsFromBuilding(Building building, Handler<Collection<Floor>> handler) {
        return fetchFloorsFromBuilding(id(building), handler);
    }

    @Deprecated
    @Override
    public boolean fetchFloorsFromBuilding(Building building, Map<String, Object> options, Handler<Collection<Floor>> handler) {
        CommunicationConfig config = config(options, handler);
        return config != null && fetchFloorsFromBuilding(id(building), config, handler);
    }

    @Override
    public boolean fetchMapFromFloor(Floor floor, CommunicationConfig configParams, Handler<Bitmap> handler) {
        if (handler == null) return false;
        if (floor == null || floor.getMapUrl() == null) return invalid(handler, "floor or its map url is null");
        image(absolute(floor.getMapUrl().toString()), configParams, bitmap(handler));
        return true;
    }

    @Override
    public boolean fetchMapFromFloor(Floor floor, Handler<Bitmap> handler) {
        return fetchMapFromFloor(floor, (CommunicationConfig) null, handler);
    }

    @Deprecated
    @Override
    public boolean fetchMapFromFloor(Floor floor, Map<String, Object> options, Handler<Bitmap> handler) {
        CommunicationConfig config = config(options, handler);
        return config != null && fetchMapFromFloor(floor, config, handler);
    }

    // ---- POIs and categories

    @Override
    public boolean fetchAllPOIsFromUser(CommunicationConfig options, Handler<Collection<Poi>> handler) {
        if (handler == null) return false;
        json(ApiEndpoints.POIS.toUrl(), options, POI_LIST_PARSER, handler);
        return true;
    }

    @Override
    public boolean fetchAllPOIsFromUser(Handler<Collection<Poi>> handler) {
        return fetchAllPOIsFromUser(null, handler);
    }

    @Override
    public boolean fetchIndoorPOIsFromBuilding(String buildingId, CommunicationConfig configParams,
                                               Handler<Collection<Poi>> handler) {
        if (handler == null) return false;
        if (buildingId == null) return invalid(handler, "buildingId is null");
        json(ApiEndpoints.PROJECT_POINTS_OF_INTEREST.toUrl(buildingId), configParams, POI_LIST_PARSER, handler);
        return true;
    }

    @Override
    public boolean fetchIndoorPOIsFromBuilding(String buildingId, Handler<Collection<Poi>> handler) {
        return fetchIndoorPOIsFromBuilding(buildingId, (CommunicationConfig) null, handler);
    }

    @Deprecated
    @Override
    public boolean fetchIndoorPOIsFromBuilding(Building building, Handler<Collection<Poi>> handler) {
        return fetchIndoorPOIsFromBuilding(id(building), handler);
    }

    @Deprecated
    @Override
    public boolean fetchIndoorPOIsFromBuilding(Building building, Map<String, Object> options, Handler<Collection<Poi>> handler) {
        CommunicationConfig config = config(options, handler);
        return config != null && fetchIndoorPOIsFromBuilding(id(building), config, handler);
    }

    @Override
    public boolean fetchOutdoorPOIsFromBuilding(String buildingId, CommunicationConfig configParams,
                                                Handler<Collection<Poi>> handler) {
        if (handler == null) return false;
        if (buildingId == null) return invalid(handler, "buildingId is null");
        json(ApiEndpoints.PROJECT_EXTERIOR_POIS.toUrl(buildingId), configParams, POI_LIST_PARSER, handler);
        return true;
    }

    @Override
    public boolean fetchOutdoorPOIsFromBuilding(String buildingId, Handler<Collection<Poi>> handler) {
        return fetchOutdoorPOIsFromBuilding(buildingId, (CommunicationConfig) null, handler);
    }

    @Deprecated
    @Override
    public boolean fetchOutdoorPOIsFromBuilding(Building building, Handler<Collection<Poi>> handler) {
        return fetchOutdoorPOIsFromBuilding(id(building), handler);
    }

    @Deprecated
    @Override
    public boolean fetchOutdoorPOIsFromBuilding(Building building, Map<String, Object> options, Handler<Collection<Poi>> handler) {
        CommunicationConfig config = config(options, handler);
        return config != null && fetchOutdoorPOIsFromBuilding(id(building), config, handler);
    }

    @Override
    public boolean fetchPoiCategories(CommunicationConfig configParams, final Handler<Collection<PoiCategory>> handler) {
        if (handler == null) return false;
        final CommunicationConfig config = configParams;
        json(ApiEndpoints.POI_CATEGORIES.toUrl(), config, new PoiCategoryDecoder(), new Handler<Collection<PoiCategory>>() {
            @Override
            public void onSuccess(Collection<PoiCategory> categories) {
                if (preloadImages(config)) {
                    for (PoiCategory category : categories) {
                        if (category.getUnselectedIconUrl() != null) image(absolute(category.getUnselectedIconUrl().toString()), config, null);
                        if (category.getSelectedIconUrl() != null) image(absolute(category.getSelectedIconUrl().toString()), config, null);
                    }
                }
                handler.onSuccess(categories);
            }

            @Override
            public void onFailure(Error error) {
                handler.onFailure(error);
            }
        });
        return true;
    }

    @Override
    public boolean fetchPoiCategories(Handler<Collection<PoiCategory>> handler) {
        return fetchPoiCategories((CommunicationConfig) null, handler);
    }

    @Deprecated
    @Override
    public boolean fetchPoiCategories(Map<String, Object> options, Handler<Collection<PoiCategory>> handler) {
        CommunicationConfig config = config(options, handler);
        return config != null && fetchPoiCategories(config, handler);
    }

    @Override
    public boolean fetchPoiCategoryIcon(PoiCategory poiCategory, boolean selected, CommunicationConfig config,
                                        Handler<Bitmap> handler) {
        if (handler == null) return false;
        if (poiCategory == null) return invalid(handler, "poiCategory is null");
        es.zaltaren.sdk.model.URL icon = selected ? poiCategory.getSelectedIconUrl() : poiCategory.getUnselectedIconUrl();
        if (icon == null) return invalid(handler, "the category has no such icon");
        image(absolute(icon.toString()), config, bitmap(handler));
        return true;
    }

    @Override
    public boolean fetchPoiCategoryIcon(PoiCategory poiCategory, boolean selected, Handler<Bitmap> handler) {
        return fetchPoiCategoryIcon(poiCategory, selected, null, handler);
    }

    @Deprecated
    @Override
    public boolean fetchPoiCategoryIconNormal(PoiCategory poiCategory, Handler<Bitmap> handler) {
        return fetchPoiCategoryIcon(poiCategory, false, handler);
    }

    @Deprecated
    @Override
    public boolean fetchPoiCategoryIconSelected(PoiCategory poiCategory, Handler<Bitmap> handler) {
        return fetchPoiCategoryIcon(poiCategory, true, handler);
    }

    @Deprecated
    @Override
    public boolean fetchPoiCategoryIconNormal(PoiCategory poiCategory, Map<String, Object> options, Handler<Bitmap> handler) {
        CommunicationConfig config = config(options, handler);
        return config != null && fetchPoiCategoryIcon(poiCategory, false, config, handler);
    }

    @Deprecated
    @Override
    public boolean fetchPoiCategoryIconSelected(PoiCategory poiCategory, Map<String, Object> options, Handler<Bitmap> handler) {
        CommunicationConfig config = config(options, handler);
        return config != null && fetchPoiCategoryIcon(poiCategory, true, config, handler);
    }

    // ---- events and occurrences

    @Override
    public boolean fetchEventsFromBuilding(String buildingId, CommunicationConfig configParams,
                                           Handler<Collection<ZaltarenEvent>> handler) {
        if (handler == null) return false;
        if (buildingId == null) return invalid(handler, "buildingId is null");
        json(ApiEndpoints.PROJECT_EVENTS.toUrl(buildingId), configParams,
                new JsonListParser<>(new ZaltarenEventEntity.ZaltarenEventJsonParser()), handler);
        return true;
    }

    @Override
    public boolean fetchEventsFromBuilding(String buildingId, Handler<Collection<ZaltarenEvent>> handler) {
        return fetchEventsFromBuilding(buildingId, (CommunicationConfig) null, handler);
    }

    @Deprecated
    @Override
    public boolean fetchEventsFromBuilding(Building building, Handler<Collection<ZaltarenEvent>> handler) {
        return fetchEventsFromBuilding(id(building), handler);
    }

    @Deprecated
    @Override
    public boolean fetchEventsFromBuilding(Building building, Map<String, Object> options,
                                           Handler<Collection<ZaltarenEvent>> handler) {
        CommunicationConfig config = config(options, handler);
        return config != null && fetchEventsFromBuilding(id(building), config, handler);
    }

    @Override
    public boolean createOccurrenceForEvent(ZaltarenEvent event, Handler<EventOccurrence> handler) {
        if (handler == null) return false;
        if (event == null) return invalid(handler, "event is null");
        send("POST", ApiEndpoints.EVENT_OCCURRENCES.toUrl(String.valueOf(event.getId())), "{}", OCCURRENCE_PARSER, handler);
        return true;
    }

    @Deprecated
    @Override
    public boolean eventSeen(ZaltarenEvent event, Handler<EventOccurrence> handler) {
        return createOccurrenceForEvent(event, handler);
    }

    @Deprecated
    @Override
    public boolean eventSeen(ZaltarenEvent event, Map<String, Object> options, Handler<EventOccurrence> handler) {
        return createOccurrenceForEvent(event, handler);
    }

    @Override
    public boolean updateOccurrence(EventOccurrence eventOccurrence, EventAction action, Handler<EventOccurrence> handler) {
        if (handler == null) return false;
        if (eventOccurrence == null || action == null || action.getType() == null) {
            return invalid(handler, "occurrence or action is null");
        }
        ApiEndpoints.UrlPath path = action.getType() == EventAction.Type.CLICK
                ? ApiEndpoints.OCCURRENCE_CLICK : ApiEndpoints.OCCURRENCE_CONVERSION;
        JSONObject body = new JSONObject();
        try {
            if (action.getRating() != null) body.put("rating", new JSONObject(action.getRating()));
        } catch (JSONException e) {
            return invalid(handler, "rating is not JSON: " + e.getMessage());
        }
        send("POST", path.toUrl(eventOccurrence.getIdentifier()), body.toString(), OCCURRENCE_PARSER, handler);
        return true;
    }

    @Deprecated
    @Override
    public boolean eventClicked(EventOccurrence eventOccurrence, Handler<EventOccurrence> handler) {
        return eventClicked(eventOccurrence, null, handler);
    }

    @Deprecated
    @Override
    public boolean eventClicked(EventOccurrence eventOccurrence, Map<String, Object> rating, Handler<EventOccurrence> handler) {
        return updateOccurrence(eventOccurrence, new EventAction(EventAction.Type.CLICK, rating), handler);
    }

    @Deprecated
    @Override
    public boolean eventConverted(EventOccurrence eventOccurrence, Handler<EventOccurrence> handler) {
        return eventConverted(eventOccurrence, null, handler);
    }

    @Deprecated
    @Override
    public boolean eventConverted(EventOccurrence eventOccurrence, Map<String, Object> rating, Handler<EventOccurrence> handler) {
        return updateOccurrence(eventOccurrence, new EventAction(EventAction.Type.CONVERSION, rating), handler);
    }

    // ---- geofences

    @Override
    public boolean fetchGeofencesFromBuilding(Building building, CommunicationConfig configParams,
                                              Handler<List<Geofence>> handler) {
        if (handler == null) return false;
        if (building == null) return invalid(handler, "building is null");
        json(ApiEndpoints.GEOFENCES_SEARCH.toUrl(building.getIdentifier()), configParams, new GeofenceListParser(), handler);
        return true;
    }

    @Override
    public boolean fetchGeofencesFromBuilding(Building building, Handler<List<Geofence>> handler) {
        return fetchGeofencesFromBuilding(building, (CommunicationConfig) null, handler);
    }

    @Deprecated
    @Override
    public boolean fetchGeofencesFromBuilding(Building building, Map<String, Object> options, Handler<List<Geofence>> handler) {
        CommunicationConfig config = config(options, handler);
        return config != null && fetchGeofencesFromBuilding(building, config, handler);
    }

    // ---- calibration

    @Deprecated
    @Override
    public boolean fetchCalibratedArea(Building building, Floor floor, Handler<Collection<CalibrationArea>> handler) {
        if (handler == null) return false;
        if (building == null || floor == null) return invalid(handler, "building or floor is null");
        json(ApiEndpoints.CALIBRATED_AREA.toUrl(floor.getIdentifier()), SERVER_FIRST, CALIBRATION_AREAS_PARSER, handler);
        return true;
    }

    @Deprecated
    @Override
    public boolean fetchCalibrationWifiScans(Building coord, Floor floor, Handler<Scans> handler) {
        return fetchScans(ApiEndpoints.WIFI_SCANS, coord, floor, handler);
    }

    @Deprecated
    @Override
    public boolean fetchCalibrationBleScans(Building coord, Floor floor, Handler<Scans> handler) {
        return fetchScans(ApiEndpoints.BLE_SCANS, coord, floor, handler);
    }

    private boolean fetchScans(ApiEndpoints.UrlPath path, Building building, Floor floor, Handler<Scans> handler) {
        if (handler == null) return false;
        if (building == null || floor == null) return invalid(handler, "building or floor is null");
        json(path.toUrl(floor.getIdentifier()), SERVER_FIRST, SCANS_PARSER, handler);
        return true;
    }

    @Override
    public boolean fetchRailWidth(String buildingId, Handler<Float> handler) {
        if (handler == null) return false;
        if (buildingId == null) return invalid(handler, "buildingId is null");
        json(ApiEndpoints.RAIL_WIDTH.toUrl(buildingId), SERVER_FIRST, RAIL_WIDTH_PARSER, handler);
        return true;
    }

    @Deprecated
    @Override
    public boolean fetchRailWidth(Building building, Handler<Float> handler) {
        return fetchRailWidth(id(building), handler);
    }

    @Override
    public boolean updateRailWidth(String buildingId, float width, Handler<Object> handler) {
        if (handler == null) return false;
        if (buildingId == null || Float.isNaN(width) || width <= 0) {
            return invalid(handler, "buildingId is null or width is not positive");
        }
        String body;
        try {
            body = new JSONObject().put("rail_width", (double) width).toString();
        } catch (JSONException e) {
            return invalid(handler, e.getMessage());
        }
        send("PUT", ApiEndpoints.RAIL_WIDTH.toUrl(buildingId), body, RAIL_WIDTH_PARSER, handler);
        return true;
    }

    @Deprecated
    @Override
    public boolean updateRailWidth(Building building, float width, Handler<Object> handler) {
        return updateRailWidth(id(building), width, handler);
    }

    // ---- prefetch

    @Override
    public boolean prefetchPositioningInfo(final List<String> buildings, final CommunicationConfig configParams,
                                           final Handler<String> handler) {
        if (handler == null) return false;
        if (buildings == null || buildings.contains(null)) return invalid(handler, "buildings is null or holds null");
        if (buildings.isEmpty()) {
            success(handler, "");
            return true;
        }
        // Per building: its info, floors (and maps when preloading images), the model description and file.
        final AtomicInteger pending = new AtomicInteger(buildings.size());
        final Error[] firstError = new Error[1];
        for (final String buildingId : buildings) {
            prefetchBuilding(buildingId, configParams, new Handler<Object>() {
                @Override
                public void onSuccess(Object result) {
                    done();
                }

                @Override
                public void onFailure(Error error) {
                    synchronized (firstError) {
                        if (firstError[0] == null) firstError[0] = error;
                    }
                    done();
                }

                private void done() {
                    if (pending.decrementAndGet() > 0) return;
                    if (firstError[0] != null) handler.onFailure(firstError[0]);
                    else handler.onSuccess(String.join(",", buildings));
                }
            });
        }
        return true;
    }

    private void prefetchBuilding(final String buildingId, final CommunicationConfig config, final Handler<Object> done) {
        final AtomicInteger pending = new AtomicInteger(3);
        final Handler<Object> step = new Handler<Object>() {
            private boolean failed;

            @Override
            public synchronized void onSuccess(Object result) {
                if (!failed && pending.decrementAndGet() == 0) done.onSuccess(buildingId);
            }

            @Override
            public synchronized void onFailure(Error error) {
                if (!failed) {
                    failed = true;
                    done.onFailure(error);
                }
            }
        };
        fetchBuildingInfo(buildingId, config, cast(step));
        fetchFloorsFromBuilding(buildingId, config, cast(step));
        // The model description, then (calibrated buildings only) the model file, both into the response cache.
        json(ApiEndpoints.MODEL.toUrl() + "?building_id=" + buildingId, config, CalibrationModelParser.INSTANCE,
                new Handler<BuildingModel>() {
                    @Override
                    public void onSuccess(BuildingModel model) {
                        if (model == null || model.getDownloadUrl() == null) {
                            step.onSuccess(null);
                        } else {
                            json(absolute(model.getDownloadUrl().toString()), config, TEXT_PARSER, step);
                        }
                    }

                    @Override
                    public void onFailure(Error error) {
                        step.onFailure(error);
                    }
                });
    }

    @Override
    public boolean prefetchPositioningInfo(List<String> buildings, Handler<String> handler) {
        return prefetchPositioningInfo(buildings, (CommunicationConfig) null, handler);
    }

    @Override
    public boolean prefetchPositioningInfo(final CommunicationConfig configParams, final Handler<String> handler) {
        if (handler == null) return false;
        json(ApiEndpoints.PROJECTS.toUrl(), configParams, buildingListParser(), new Handler<Collection<Building>>() {
            @Override
            public void onSuccess(Collection<Building> buildings) {
                List<String> ids = new ArrayList<>();
                for (Building building : buildings) ids.add(building.getIdentifier());
                prefetchPositioningInfo(ids, configParams, handler);
            }

            @Override
            public void onFailure(Error error) {
                handler.onFailure(error);
            }
        });
        return true;
    }

    @Override
    public boolean prefetchPositioningInfo(Handler<String> handler) {
        return prefetchPositioningInfo((CommunicationConfig) null, handler);
    }

    @Deprecated
    @Override
    public boolean prefetchPositioningInfo(Map<String, Object> options, Handler<String> handler) {
        CommunicationConfig config = config(options, handler);
        return config != null && prefetchPositioningInfo(config, handler);
    }

    @Deprecated
    @Override
    public boolean prefetchPositioningInfo(List<String> buildings, Map<String, Object> options, Handler<String> handler) {
        CommunicationConfig config = config(options, handler);
        return config != null && prefetchPositioningInfo(buildings, config, handler);
    }

    // ---- remote configuration and theme

    @Override
    public boolean fetchRemoteConfig(LocationRequest params, Handler<RemoteConfig> callback) {
        if (callback == null) return false;
        if (params == null) return invalid(callback, "params is null");
        // The organization's values (cached per organization, If-Modified-Since) merged into the request.
        final LocationRequest request = params;
        new RemoteConfigFetcher(http(), ApiEndpoints.CONFIGURATIONS, StreamReaderStrategy.UTF8, "fetchRemoteConfig",
                Dispatchers.getIO()).fetch(context, null, new LocationData(request),
                new Handler<List<RemoteConfigurationValue>>() {
                    @Override
                    public void onSuccess(List<RemoteConfigurationValue> values) {
                        Map<String, String> map = new HashMap<>();
                        for (RemoteConfigurationValue value : values) map.put(value.getKey(), value.getValue());
                        LocationRequest merged = LocationRequestFactory.createRequest(
                                LocationRequestFactory.getAddresses(values), LocationRequestFactory.getTokens(values), request);
                        success(callback, new RemoteConfig(Collections.unmodifiableMap(map), merged));
                    }

                    @Override
                    public void onFailure(Error error) {
                        failure(callback, error);
                    }
                });
        return true;
    }

    @Override
    public boolean fetchRemoteConfig(Handler<RemoteConfig> callback) {
        return fetchRemoteConfig(new LocationRequest.Builder().build(), callback);
    }

    @Override
    public boolean fetchOrganizationTheme(Handler<OrganizationTheme> callback) {
        if (callback == null) return false;
        CredentialStore.User user = http().getUser();
        if (user != null) {
            json(ApiEndpoints.ORGANIZATION_AUTH.toUrl(user.organizationUuid), null, new OrganizationThemeJsonParser(), callback);
            return true;
        }
        // The organization is known once a token exchange has told who the user is.
        http().authenticate(new HttpCallback() {
            @Override
            public void onSuccess(String body) {
                CredentialStore.User current = http().getUser();
                if (current == null) {
                    failure(callback, error(Code.MALFORMED_JSON, "The token answer names no organization"));
                } else {
                    json(ApiEndpoints.ORGANIZATION_AUTH.toUrl(current.organizationUuid), null,
                            new OrganizationThemeJsonParser(), callback);
                }
            }

            @Override
            public void onFailure(Error error) {
                failure(callback, error);
            }
        });
        return true;
    }

    // ---- cache and raw requests

    @Override
    public void invalidateCache() {
        http().invalidateCache();
        File[] files = cacheDir.listFiles();
        if (files == null) return;
        for (File file : files) {
            file.delete();
        }
    }

    @Override
    public HttpRequestExecutor getHttpRequestExecutor() {
        return executor;
    }

    private boolean executeRequest(final HttpRequest request) {
        if (request == null || request.getUrl() == null || request.getUrl().isEmpty()) return false;
        HttpUrl base = HttpUrl.parse(request.getUrl().startsWith("http") ? request.getUrl() : request.getAbsoluteUrl());
        if (base == null) return false;
        HttpUrl.Builder url = base.newBuilder();
        for (Map.Entry<String, Object> param : request.getRequestParams().entrySet()) {
            url.addQueryParameter(param.getKey(), String.valueOf(param.getValue()));
        }
        RequestBody body = request.getBody() == null ? null
                : RequestBody.create(request.getBody(), MediaType.parse(request.getContentType()));
        String method = request.getMethod().toUpperCase(Locale.ROOT);
        if (body == null && (method.equals("POST") || method.equals("PUT") || method.equals("PATCH"))) {
            body = RequestBody.create(new byte[0]);
        }
        Request.Builder builder = new Request.Builder().url(url.build()).method(method, body);
        for (Map.Entry<String, String> header : request.getCustomHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        final Handler<? super InputStream> callback = request.getCallback();
        raw(builder.build(), new Body() {
            @Override
            public void onSuccess(final byte[] body) {
                if (callback != null) mainHandler.post(() -> callback.onSuccess(new ByteArrayInputStream(body)));
            }

            @Override
            public void onFailure(final Error error) {
                if (callback != null) mainHandler.post(() -> callback.onFailure(error));
            }
        });
        return true;
    }

    // ---- plumbing

    /**
     * Raw answer of one request, on any thread.
     */
    interface Body {
        void onSuccess(byte[] body);

        void onFailure(Error error);
    }

    private HttpClient http() {
        return repository.httpClient;
    }

    /**
     * GET of a JSON resource through the HttpClient's response cache, as the config's strategy says.
     */
    private <T> void json(String url, CommunicationConfig config, JsonParser parser, Handler<T> handler) {
        http().fetch(url, strategy(config), parsed(parser, handler));
    }

    private <T> void send(String method, String url, String jsonBody, JsonParser parser, Handler<T> handler) {
        http().send(method, url, jsonBody, parsed(parser, handler));
    }

    /**
     * Authenticated request whose answer is kept as bytes (images, HttpRequestExecutor).
     */
    private void raw(Request request, final Body callback) {
        final String url = request.url().toString();
        final String method = request.method();
        http().enqueue(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(ErrorFactoryUtils.fromIOException(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response answer = response) {
                    byte[] body = answer.body() == null ? new byte[0] : answer.body().bytes();
                    if (answer.isSuccessful()) {
                        callback.onSuccess(body);
                    } else {
                        callback.onFailure(ErrorFactoryUtils.fromHttpResponse(answer.code(), url, method, answer.message()));
                    }
                } catch (IOException e) {
                    callback.onFailure(ErrorFactoryUtils.fromIOException(e));
                }
            }
        });
    }

    /**
     * GET of an image (or other binary file) through the file cache, as the config's strategy says. A null
     * callback only fills the cache.
     */
    private void image(final String url, CommunicationConfig config, Body callback) {
        final Body target = callback != null ? callback : new Body() {
            @Override
            public void onSuccess(byte[] body) {
            }

            @Override
            public void onFailure(Error error) {
            }
        };
        NetworkOptions.CacheStrategy strategy = strategy(config);
        final File file = cacheFile(url);
        final byte[] cached = readCache(file);
        if (cached != null && (strategy == NetworkOptions.CacheStrategy.CACHE_FIRST
                || (strategy == NetworkOptions.CacheStrategy.TIMED_CACHE
                && System.currentTimeMillis() - file.lastModified() < configuration.getCacheMaxAge()))) {
            target.onSuccess(cached);
            return;
        }
        final boolean fallback = strategy == NetworkOptions.CacheStrategy.SERVER_FIRST;
        raw(new Request.Builder().url(url).get().build(), new Body() {
            @Override
            public void onSuccess(byte[] body) {
                writeCache(file, body);
                target.onSuccess(body);
            }

            @Override
            public void onFailure(Error error) {
                if (fallback && cached != null) target.onSuccess(cached);
                else target.onFailure(error);
            }
        });
    }

    private static NetworkOptions.CacheStrategy strategy(CommunicationConfig config) {
        NetworkOptions options = config == null ? null : config.getNetworkOptions();
        return options == null ? NetworkOptions.CacheStrategy.TIMED_CACHE : options.getCacheStrategy();
    }

    private static boolean preloadImages(CommunicationConfig config) {
        return config != null && config.getNetworkOptions() != null && config.getNetworkOptions().getPreloadImages();
    }

    /**
     * The cache file of a URL for the current account.
     */
    private File cacheFile(String url) {
        String account = repository.httpClient.credentials.email;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest((account + " " + url).getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : hash) name.append(String.format("%02x", b));
            return new File(cacheDir, name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readCache(File file) {
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private void writeCache(File file, byte[] body) {
        cacheDir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(body);
        } catch (IOException e) {
            Logger.INSTANCE.log("cache write failed: " + e.getMessage(), "communication");
        }
    }

    /**
     * Parses the text answer and posts the result; unparseable text fails with MALFORMED_JSON.
     */
    private <T> HttpCallback parsed(final JsonParser parser, final Handler<T> handler) {
        return new HttpCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(String body) {
                T result;
                try {
                    result = (T) parser.parse(body);
                } catch (JSONException e) {
                    failure(handler, ErrorUtils.fromJsonException(e));
                    return;
                } catch (RuntimeException e) {
                    failure(handler, error(Code.MALFORMED_JSON, "Malformed JSON: " + e));
                    return;
                }
                success(handler, result);
            }

            @Override
            public void onFailure(Error error) {
                failure(handler, error);
            }
        };
    }

    private Body bitmap(final Handler<Bitmap> handler) {
        return new Body() {
            @Override
            public void onSuccess(byte[] body) {
                Bitmap image = BitmapFactory.decodeByteArray(body, 0, body.length);
                if (image == null) failure(handler, error(Code.MALFORMED_JSON, "response is not an image"));
                else success(handler, image);
            }

            @Override
            public void onFailure(Error error) {
                failure(handler, error);
            }
        };
    }

    private <T> void success(final Handler<T> handler, final T result) {
        mainHandler.post(() -> handler.onSuccess(result));
    }

    private void failure(final Handler<?> handler, final Error error) {
        mainHandler.post(() -> handler.onFailure(error));
    }

    private boolean invalid(Handler<?> handler, String message) {
        failure(handler, error(Code.INVALID_REQUEST_PARAMETERS, message));
        return false;
    }

    private static Error error(int code, String message) {
        SdkError.Builder builder = new SdkError.Builder();
        builder.domain = Error.Domain.COMMUNICATION;
        builder.code = code;
        builder.message = message;
        return new SdkError(builder);
    }

    /**
     * The config of a deprecated options map; null (after failing the handler) when the map is not valid.
     */
    private CommunicationConfig config(Map<String, Object> options, Handler<?> handler) {
        try {
            return CommunicationConfigParser.parseConfig(options);
        } catch (RuntimeException e) {
            if (handler != null) invalid(handler, "invalid options: " + e.getMessage());
            return null;
        }
    }

    private static String id(Building building) {
        return building == null ? null : building.getIdentifier();
    }

    private static String absolute(String url) {
        return url.startsWith("http") ? url : ApiEndpoints.DASHBOARD_URL.formatUrl(url);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Handler<T> cast(Handler handler) {
        return (Handler<T>) handler;
    }

    // ---- parsers of the answers (formats: stubs/dashboard/FORMATS.md)

    private static JsonParser buildingListParser() {
        return new JsonListParser<BuildingInfo>(json -> BuildingRepository.parseBuilding(new JSONObject(json)));
    }

    private static JsonParser buildingParser() {
        return json -> BuildingRepository.parseBuilding(new JSONObject(json));
    }

    private static JsonParser floorListParser() {
        return new JsonListParser<Floor>(json -> BuildingRepository.parseFloor(new JSONObject(json)));
    }

    private static final JsonParser TEXT_PARSER = json -> json;

    private static Map<String, String> customFields(JSONObject json) throws JSONException {
        HashMap<String, String> fields = new HashMap<>();
        JSONArray array = json.optJSONArray("custom_fields");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject field = array.getJSONObject(i);
            fields.put(field.getString("key"), field.getString("value"));
        }
        return MapUtils.toCustomFields(fields);
    }

    private static final JsonParser POI_LIST_PARSER = json -> {
        JSONArray array = new JSONArray(json);
        List<Poi> pois = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject poi = array.getJSONObject(i);
            JSONObject position = poi.getJSONObject("position");
            String floorId = poi.isNull("floor_id") ? null : poi.getString("floor_id");
            CartesianCoordinate cartesian = position.has("x")
                    ? new CartesianCoordinate(position.getDouble("x"), position.getDouble("y")) : null;
            Point point = new Point(poi.getString("building_id"), floorId,
                    new Coordinate(position.getDouble("lat"), position.getDouble("lng")), cartesian);
            JSONObject category = poi.optJSONObject("category");
            pois.add(new Poi(poi.getString("id"), poi.optString("name", null), poi.optString("info", null), point,
                    category == null ? null : (PoiCategory) new PoiCategoryParser().parse(category.toString()),
                    customFields(poi)));
        }
        return pois;
    };

    private static Date date(JSONObject json, String key) {
        if (json.isNull(key)) return null;
        try {
            return DateFormats.FORMAT.parse(json.optString(key));
        } catch (ParseException e) {
            return null;
        }
    }

    private static final JsonParser OCCURRENCE_PARSER = json -> {
        JSONObject occurrence = new JSONObject(json);
        Map<String, Object> rating = null;
        JSONObject ratingJson = occurrence.optJSONObject("rating");
        if (ratingJson != null) {
            rating = new HashMap<>();
            Iterator<String> keys = ratingJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                rating.put(key, ratingJson.get(key));
            }
        }
        return new EventOccurrence(occurrence.getString("id"), occurrence.getInt("event_id"),
                date(occurrence, "created_at"), date(occurrence, "clicked_at"), date(occurrence, "converted_at"), rating);
    };

    private static final JsonParser CALIBRATION_AREAS_PARSER = json -> {
        JSONArray array = new JSONArray(json);
        List<CalibrationArea> areas = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject area = array.getJSONObject(i);
            JSONArray points = area.getJSONArray("points");
            List<CartesianCoordinate> vertices = new ArrayList<>();
            for (int j = 0; j < points.length(); j++) {
                JSONObject point = points.getJSONObject(j);
                vertices.add(new CartesianCoordinate(point.getDouble("x"), point.getDouble("y")));
            }
            areas.add(new CalibrationArea(area.optString("id", null), area.getString("floor_id"), vertices));
        }
        return areas;
    };

    private static final JsonParser SCANS_PARSER = json -> {
        JSONObject scans = new JSONObject(json);
        JSONArray cells = scans.getJSONArray("cells");
        List<Scans.Cell> result = new ArrayList<>();
        for (int i = 0; i < cells.length(); i++) {
            JSONObject cell = cells.getJSONObject(i);
            JSONArray readings = cell.getJSONArray("readings");
            Map<String, Float> rssi = new HashMap<>();
            for (int j = 0; j < readings.length(); j++) {
                JSONObject reading = readings.getJSONObject(j);
                rssi.put(reading.getString("id"), (float) reading.getDouble("rssi"));
            }
            result.add(new Scans.Cell(new CartesianCoordinate(cell.getDouble("x"), cell.getDouble("y")), rssi));
        }
        return new Scans(scans.getString("floor_id"), (float) scans.getDouble("cell_size"), result);
    };

    private static final JsonParser RAIL_WIDTH_PARSER = json -> (float) new JSONObject(json).getDouble("rail_width");
}
