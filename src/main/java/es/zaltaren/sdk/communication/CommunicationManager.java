package es.zaltaren.sdk.communication;

import android.graphics.Bitmap;

import es.zaltaren.sdk.error.CommonErrorConstant;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.CalibrationArea;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Geofence;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.cartography.calibration.Scans;
import es.zaltaren.sdk.model.configuration.RemoteConfig;
import es.zaltaren.sdk.model.geofencing.EventAction;
import es.zaltaren.sdk.model.geofencing.EventOccurrence;
import es.zaltaren.sdk.model.organization.OrganizationTheme;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface CommunicationManager {

    interface Code extends CommonErrorConstant.Code {
        // Server error code returned when the request has not been well performed.
        int HTTP_BAD_REQUEST = 400;

        // Server error code returned when the authentication has failed.
        int HTTP_UNAUTHORIZED = 401;

        // Server error code returned when the request has not been accepted.
        int HTTP_REQUEST_FAILED = 402;

        // Server error code returned when the requested resource has not been found.
        int HTTP_NOT_FOUND = 404;

        // Server error code returned when the server could not process the request due to an internal error.
        int HTTP_SERVER_ERROR = 500;

        // Server error code returned when a network error occurred.
        int NETWORK_ERROR = 0;

        // Error code returned when some required parameters where not provided.
        int INVALID_REQUEST_PARAMETERS = 4011;

        // Error code returned when some error occured parsing the Json
        int MALFORMED_JSON = 4012;

        // Error code returned when the file could not be saved into filesystem
        int FILE_NOT_SAVED = 4021;

        // Error code returned when the file could not be found on local filesystem (e.g. when the file has been removed from
        // the filsystem)
        int FILE_NOT_FOUND = 4022;
    }

    interface PropertyKey extends CommonErrorConstant.PropertyKey {

        // Property key to get the requested URL in the Error instance
        String URL = "URL";

        // Property key to get the HTTP method in the Error instance
        String METHOD = "METHOD";
    }

    /**
     * Validates the current user credentials.
     *
     * @param handler handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean validateUserCredentials(Handler<Object> handler);

    /**
     * Obtains a Bitmap object with the icon of a PoiCategory in normal state.
     *
     * @param poiCategory Input PoiCategory.
     * @param handler     handler for receiving the result.
     * @return true, if the task is performed successfully.
     * @deprecated Use {@link #fetchPoiCategoryIcon(PoiCategory,boolean, Handler)}
     */
    @Deprecated
    boolean fetchPoiCategoryIconNormal(PoiCategory poiCategory, Handler<Bitmap> handler);

    /**
     * Obtains a Bitmap object with the icon of a PoiCategory in selected state.
     *
     * @param poiCategory Input PoiCategory.
     * @param handler     handler for receiving the result.
     * @return true, if the task is performed successfully.
     * @deprecated Use {@link #fetchPoiCategoryIcon(PoiCategory, boolean, Handler)}
     */
    @Deprecated
    boolean fetchPoiCategoryIconSelected(PoiCategory poiCategory, Handler<Bitmap> handler);

    /**
     * Obtains all floors from a Building.
     *
     * @param building Input building.
     * @param handler  handler for receiving the result.
     * @return true, if the task is performed successfully.
     * @deprecated Use {@link #fetchFloorsFromBuilding(String, Handler)}
     */
    @Deprecated
    boolean fetchFloorsFromBuilding(Building building, Handler<Collection<Floor>> handler);

    /**
     * Obtains a Bitmap object with the normal state icon of a PoiCategory under some options.
     *
     * @param poiCategory Input PoiCategory.
     * @param options     Options with fetch behaviour.
     * @param handler     handler for receiving the result.
     * @return true, if the task is performed successfully.
     * @deprecated Use {@link #fetchPoiCategoryIcon(PoiCategory, boolean, CommunicationConfig, Handler)}
     */
    @Deprecated
    boolean fetchPoiCategoryIconNormal(PoiCategory poiCategory, Map<String, Object> options, Handler<Bitmap> handler);

    /**
     * Obtains a Bitmap object with the selected state icon of a PoiCategory under some options.
     *
     * @param poiCategory Input PoiCategory.
     * @param options     Options with fetch behaviour.
     * @param handler     handler for receiving the result.
     * @return true, if the task is performed successfully.
     * @deprecated Use {@link #fetchPoiCategoryIcon(PoiCategory, boolean, CommunicationConfig, Handler)}
     */
    @Deprecated
    boolean fetchPoiCategoryIconSelected(PoiCategory poiCategory, Map<String, Object> options, Handler<Bitmap> handler);

    /**
     * Invalidates the cache.
     */
    void invalidateCache();

    /**
     * Obtains the PoiCategory list from a user.
     *
     * @param options Options with fetch behaviour.
     * @param handler handler for receiving the result.
     * @return true, if the task is performed successfully.
     * @deprecated Use {@link #fetchPoiCategories(CommunicationConfig, Handler)}
     */
    @Deprecated
    boolean fetchPoiCategories(Map<String, Object> options, Handler<Collection<PoiCategory>> handler);

    /**
     * Obtains the outdoor Poi list of a building.
     *
     * @param building Input building.
     * @param handler  handler for receiving the result.
     * @return true, if the task is performed successfully.
     * @deprecated Use {@link #fetchOutdoorPOIsFromBuilding(String, Handler)}
     */
    @Deprecated
    boolean fetchOutdoorPOIsFromBuilding(Building building, Handler<Collection<Poi>> handler);

    /**
     * Obtains the outdoor Poi list of a building.
     *
     * @param building Input building.
     * @param options  Options with fetch behaviour.
     * @param handler  handler for receiving the result.
     * @return true, if the task is performed successfully.
     * @deprecated Use {@link #fetchOutdoorPOIsFromBuilding(String, CommunicationConfig, Handler)}
     */
    @Deprecated
    boolean fetchOutdoorPOIsFromBuilding(final Building building, Map<String, Object> options, Handler<Collection<Poi>> handler);

    /**
     * Obtains the indoor Poi list of a building.
     *
     * @param building Input building.
     * @param handler  handler for receiving the result.
     * @return true, if the task is performed successfully.
     * @deprecated Use {@link #fetchIndoorPOIsFromBuilding(String, Handler)}
     */
    @Deprecated
    boolean fetchIndoorPOIsFromBuilding(Building building, Handler<Collection<Poi>> handler);

    /**
     * Obtains the indoor Poi list of a building.
     *
     * @param building Input building.
     * @param options  Options with fetch behaviour.
     * @param handler  handler for receiving the result.
     * @return true, if the task is performed successfully.
     * @deprecated Use {@link #fetchIndoorPOIsFromBuilding(String, CommunicationConfig, Handler)}
     */
    @Deprecated
    boolean fetchIndoorPOIsFromBuilding(Building building, Map<String, Object> options, Handler<Collection<Poi>> handler);

    /**
     * Obtains an array of Buildings where the underlying user has any resource to deploy.
     *
     * @param options Options with fetch behaviour.
     * @param handler handler for receiving the result.
     * @return true, if the task is performed successfully.
     * @deprecated Use {@link #fetchBuildings(CommunicationConfig, Handler)}
     */
    @Deprecated
    boolean fetchBuildings(Map<String, Object> options, Handler<Collection<Building>> handler);

    /**
     * Obtains the floors of a building.
     *
     * @param building Input building.
     * @param options  Options with fetch behaviour.
     * @param handler  handler for receiving the result.
     * @return true, if the task is performed successfully.
     * @deprecated Use {@link #fetchFloorsFromBuilding(String, CommunicationConfig, Handler)}
     */
    @Deprecated
    boolean fetchFloorsFromBuilding(Building building, Map<String, Object> options, Handler<Collection<Floor>> handler);

    /**
     * Obtains a floor Bitmap map.
     *
     * @param floor   Input Floor.
     * @param handler handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchMapFromFloor(Floor floor, Handler<Bitmap> handler);

    /**
     * Obtains a floor Bitmap map.
     *
     * @param floor   Input Floor.
     * @param options Options with fetch behaviour.
     * @param handler handler for receiving the result.
     * @return true, if the task is performed successfully.
     * @deprecated Use {@link #fetchMapFromFloor(Floor, CommunicationConfig, Handler)}
     */
    @Deprecated
    boolean fetchMapFromFloor(Floor floor, Map<String, Object> options, Handler<Bitmap> handler);

    /**
     * Obtains the calibrated areas of a floor.
     *
     * @param building Input Building.
     * @param floor    Input Floor.
     * @param handler  handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    @Deprecated
    boolean fetchCalibratedArea(Building building, Floor floor, Handler<Collection<CalibrationArea>> handler);

    /**
     * Obtains the calibration wifi scans of a floor.
     *
     * @param building Input Building.
     * @param floor   Input Floor.
     * @param handler handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    @Deprecated
    boolean fetchCalibrationWifiScans(Building building, Floor floor, Handler<Scans> handler);

    /**
     * Obtains the calibration BLE scans of a floor.
     *
     * @param building Input Building.
     * @param floor   Input Floor.
     * @param handler handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    @Deprecated
    boolean fetchCalibrationBleScans(Building building, Floor floor, Handler<Scans> handler);

    /**
     * Obtains all available positioning information inside the underlying user under some options.
     *
     * @param options Options with prefetch behaviour.
     * @param handler handler for receiving the result.
     * @return true, if the task is performed successfully.
     * @deprecated Use {@link #prefetchPositioningInfo(CommunicationConfig, Handler)}
     */
    @Deprecated
    boolean prefetchPositioningInfo(Map<String, Object> options, Handler<String> handler);

    /**
     * Obtains all available positioning information inside buildings under some options.
     *
     * @param buildings Buildings with positioning information to prefetch.
     * @param options   Options with prefetch behaviour.
     * @param handler   handler for receiving the result.
     * @return true, if the task is performed successfully.
     * @deprecated Use {@link #prefetchPositioningInfo(List, CommunicationConfig, Handler)}
     */
    @Deprecated
    boolean prefetchPositioningInfo(List<String> buildings, Map<String, Object> options, Handler<String> handler);

    /**
     * Updates the tracking information of an event, setting it as seen by the user.
     *
     * @param event   The event.
     * @param options Options with fetch behaviour.
     * @param handler handler for receiving the result.
     * @return true, if the task is performed successfully.
     * @deprecated Use {@link #eventSeen(ZaltarenEvent, Handler)}
     */
    @Deprecated
    boolean eventSeen(ZaltarenEvent event, Map<String, Object> options, Handler<EventOccurrence> handler);

    /**
     * Obtains all information associated to a building.
     *
     * @param building Input building.
     * @param options Options with fetch behaviour.
     * @param handler handler for receiving the result.
     * @return true, if the task is performed successfully.
     * @deprecated use {@link #fetchBuildingInfo(String, CommunicationConfig, Handler)}
     */
    @Deprecated
    boolean fetchBuildingInfo(Building building, Map<String, Object> options, Handler<BuildingInfo> handler);

    /**
     * Obtains all information associated to a building.
     *
     * @param building Input building.
     * @param handler  handler for receiving the result.
     * @return true, if the task is performed successfully.
     * @deprecated use {@link #fetchBuildingInfo(String, Handler)}
     */
    @Deprecated
    boolean fetchBuildingInfo(Building building, Handler<BuildingInfo> handler);

    /**
     * Returns the list of events to some building.
     *
     * @param building Input building.
     * @param handler  handler for receiving the result.
     * @return true, if the task is performed successfully.
     * @deprecated use {@link #fetchEventsFromBuilding(String, Handler)}
     */
    @Deprecated
    boolean fetchEventsFromBuilding(Building building, Handler<Collection<ZaltarenEvent>> handler);

    /**
     * Returns the list of events to some building.
     *
     * @param building Input building Id.
     * @param options  Options with fetch behaviour.
     * @param handler  handler for receiving the result.
     * @return true, if the task is performed successfully.
     * @deprecated use {@link #fetchEventsFromBuilding(String, CommunicationConfig, Handler)}
     */
    @Deprecated
    boolean fetchEventsFromBuilding(Building building, Map<String, Object> options, Handler<Collection<ZaltarenEvent>> handler);

    /**
     * Returns the a EventOccurrence from an event.
     *
     * @param event   The event.
     * @param handler handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean createOccurrenceForEvent(ZaltarenEvent event, Handler<EventOccurrence> handler);

    /**
     * Updates the tracking information of an event, setting it as seen by the user.
     *
     * @param event   The event.
     * @param handler handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    @Deprecated
    boolean eventSeen(ZaltarenEvent event, Handler<EventOccurrence> handler);

    /**
     * Updates the tracking information of a EventOccurrence with an action.
     *
     * @param eventOccurrence The EventOccurrence received from the application.
     * @param action          Registers the action to execute in the eventOccurrence
     * @param handler         handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean updateOccurrence(EventOccurrence eventOccurrence,
                             EventAction action,
                             Handler<EventOccurrence> handler);

    /**
     * Updates the tracking information of a EventOccurrence, setting it as converted by the user.
     *
     * @param eventOccurrence The EventOccurrence received from the application.
     * @param handler         handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    @Deprecated
    boolean eventConverted(EventOccurrence eventOccurrence, Handler<EventOccurrence> handler);

    /**
     * Updates the tracking information of a EventOccurrence, setting it as clicked by the user.
     *
     * @param eventOccurrence The EventOccurrence received from the application.
     * @param handler         handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    @Deprecated
    boolean eventClicked(EventOccurrence eventOccurrence, Handler<EventOccurrence> handler);

    /**
     * Updates the tracking information of a EventOccurrence, setting it as converted by the user.
     *
     * @param eventOccurrence The EventOccurrence received from the application.
     * @param handler         handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    @Deprecated
    boolean eventConverted(EventOccurrence eventOccurrence, Map<String, Object> rating, Handler<EventOccurrence> handler);

    /**
     * Updates the tracking information of a EventOccurrence, setting it as clicked by the user.
     *
     * @param eventOccurrence The EventOccurrence received from the application.
     * @param handler handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    @Deprecated
    boolean eventClicked(EventOccurrence eventOccurrence, Map<String, Object> rating, Handler<EventOccurrence> handler);

    /**
     * Obtains a Bitmap object with the icon of a PoiCategory in a given state.
     *
     * @param poiCategory Input PoiCategory. Cannot be null.
     * @param selected    Flag to determine whether you want to obtain the selected or the normal icon.
     * @param config      Custom fetch behaviour (optional).
     * @param handler     handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchPoiCategoryIcon(PoiCategory poiCategory, boolean selected, CommunicationConfig config, Handler<Bitmap> handler);

    /**
     * Obtains a Bitmap object with the icon of a PoiCategory in a given state.
     *
     * @param poiCategory Input PoiCategory. Cannot be null.
     * @param selected    Flag to determine whether you want to obtain the selected or the normal icon.
     * @param handler     handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchPoiCategoryIcon(PoiCategory poiCategory, boolean selected, Handler<Bitmap> handler);

    /**
     * Obtains all points of interest from the underlying user account.
     *
     * @param options Custom fetch behaviour (optional).
     * @param handler handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchAllPOIsFromUser(CommunicationConfig options, Handler<Collection<Poi>> handler);

    /**
     * Obtains all points of interest from the underlying user account.
     *
     * @param handler handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchAllPOIsFromUser(Handler<Collection<Poi>> handler);

    /**
     * Obtains all outdoor points of interest of one building.
     *
     * @param buildingId   the building id to fetch outdoor POIs from.
     * @param configParams the configuration to fetch action.
     * @param handler      handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchOutdoorPOIsFromBuilding(String buildingId, CommunicationConfig configParams, Handler<Collection<Poi>> handler);

    /**
     * Obtains all outdoor points of interest of one building.
     *
     * @param buildingId the building id to fetch outdoor POIs from.
     * @param handler    handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchOutdoorPOIsFromBuilding(String buildingId, Handler<Collection<Poi>> handler);

    /**
     * Obtains all the indoor pois from one building.
     *
     * @param buildingId   The buildingId.
     * @param configParams the configuration.
     * @param handler      handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchIndoorPOIsFromBuilding(String buildingId, CommunicationConfig configParams, Handler<Collection<Poi>> handler);

    /**
     * Obtains all the indoor pois from one building.
     *
     * @param buildingId The buildingId.
     * @param handler    handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchIndoorPOIsFromBuilding(String buildingId, Handler<Collection<Poi>> handler);

    /**
     * Obtains an array of Buildings where the underlying user has any resource to deploy.
     *
     * @param configParams Options with fetch behaviour.
     * @param handler      handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchBuildings(CommunicationConfig configParams, Handler<Collection<Building>> handler);

    /**
     * Obtains an array of Buildings where the underlying user has any resource to deploy.
     *
     * @param handler handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchBuildings(Handler<Collection<Building>> handler);

    /**
     * Obtains the floors of a building.
     *
     * @param configParams The configuration used to fetch floors from the building.
     * @param buildingId   The building from which we fetch the floors.
     * @param handler      handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchFloorsFromBuilding(String buildingId, CommunicationConfig configParams, Handler<Collection<Floor>> handler);

    /**
     * Obtains an array of Floor from a building.
     *
     * @param buildingId The building from which we fetch the floors.
     * @param handler    handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchFloorsFromBuilding(String buildingId, Handler<Collection<Floor>> handler);

    /**
     * Obtains a floor Bitmap map.
     *
     * @param floor        Input Floor.
     * @param configParams The url parameters to fetch floorplan.
     * @param handler      handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchMapFromFloor(Floor floor,
                              CommunicationConfig configParams,
                              Handler<Bitmap> handler);

    /**
     * Obtains the rail width of a building.
     *
     * @param building The building with the data to retrieve.
     * @param handler  handler for receiving the result.
     * @return true, if the task is performed successfully.
     * @deprecated Use {@link #fetchRailWidth(String, Handler)}
     */
    @Deprecated
    boolean fetchRailWidth(Building building,
                           Handler<Float> handler);

    /**
     * Obtains the rail width of a building.
     *
     * @param buildingId   The building with the data to retrieve.
     * @param handler      handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchRailWidth(String buildingId,
                           Handler<Float> handler);

    /**
     * Updates the rail width of a building.
     *
     * @param building The building to update.
     * @param width    New rail width.
     * @param handler  handler for receiving the result.
     * @return true, if the task is performed successfully.
     * @deprecated Use {@link #updateRailWidth(String, float, Handler)}
     */
    @Deprecated
    boolean updateRailWidth(Building building,
                            float width,
                            Handler<Object> handler);

    /**
     * Updates the rail width of a building.
     *
     * @param buildingId The building to update.
     * @param width      New rail width.
     * @param handler    handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean updateRailWidth(String buildingId,
                            float width,
                            Handler<Object> handler);

    /**
     * @param buildings    List containing the buildings ids to retrieve the positioning info.
     * @param configParams Options with fetch behaviour.
     * @param handler      handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean prefetchPositioningInfo(List<String> buildings, CommunicationConfig configParams, Handler<String> handler);

    /**
     * Prefetch positioning info for the provided buildings.
     */
    boolean prefetchPositioningInfo(List<String> buildings, Handler<String> handler);

    /**
     * @param configParams Options with fetch behaviour.
     * @param handler      handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean prefetchPositioningInfo(CommunicationConfig configParams, Handler<String> handler);

    /**
     * Prefetch positioning info for all accesible buildings.
     */
    boolean prefetchPositioningInfo(Handler<String> handler);

    /**
     * Returns the list of events to some building.
     *
     * @param buildingId   The id of the building.
     * @param configParams The configuration.
     * @param handler      handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchEventsFromBuilding(String buildingId, CommunicationConfig configParams, Handler<Collection<ZaltarenEvent>> handler);

    /**
     * Returns the list of events to some building.
     *
     * @param buildingId The id of the building.
     * @param handler    handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchEventsFromBuilding(String buildingId, Handler<Collection<ZaltarenEvent>> handler);

    /**
     * Obtains all information associated to a building.
     *
     * @param buildingId   Input building id.
     * @param configParams Options with fetch behaviour.
     * @param handler      handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchBuildingInfo(String buildingId, CommunicationConfig configParams, Handler<BuildingInfo> handler);

    /**
     * Obtains all information associated to a building.
     *
     * @param buildingId Input building id.
     * @param handler  handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchBuildingInfo(String buildingId, Handler<BuildingInfo> handler);

    /**
     * Obtains the PoiCategory list from a user.
     *
     * @param configParams Options with fetch behaviour.
     * @param handler      handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchPoiCategories(CommunicationConfig configParams, Handler<Collection<PoiCategory>> handler);

    /**
     * Obtains the PoiCategory list from a user.
     *
     * @param handler handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchPoiCategories(Handler<Collection<PoiCategory>> handler);

    /**
     * Obtains the geofences of a building.
     *
     * @param building     Input building.
     * @param configParams Options with fetch behaviour.
     * @param handler      handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchGeofencesFromBuilding(Building building,
                                       CommunicationConfig configParams, Handler<List<Geofence>> handler);

    /**
     * Obtains the geofences of a building.
     *
     * @param building Input building.
     * @param handler  handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchGeofencesFromBuilding(Building building, Handler<List<Geofence>> handler);

    /**
     * Obtains the geofences of a building.
     *
     * @param building Input building.
     * @param options  Options with fetch behaviour.
     * @param handler  handler for receiving the result.
     * @return true, if the task is performed successfully.
     * @deprecated Use {@link #fetchGeofencesFromBuilding(Building, CommunicationConfig, Handler)}
     */
    @Deprecated
    boolean fetchGeofencesFromBuilding(Building building, Map<String, Object> options, Handler<List<Geofence>> handler);


    /**
     * Fetches remote configuration from Account details.
     *
     * @param params   Configuration params to be used for fetching the configuration.
     * @param callback handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchRemoteConfig(LocationRequest params, Handler<RemoteConfig> callback);

    /**
     * Forces config download from remote.
     *
     * @param callback handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchRemoteConfig(Handler<RemoteConfig> callback);

    /**
     * Fetch organization theme from API
     *
     * @param callback handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean fetchOrganizationTheme(Handler<OrganizationTheme> callback);

    /**
     * LogOut the current session user
     *
     * @param callback handler for receiving the result.
     * @return true, if the task is performed successfully.
     */
    boolean logout(Handler<Object> callback);

    /**
     * Return HTTP request executor, which allows to send general self-configured HTTP requests.
     *
     * @return http request executor
     */
    HttpRequestExecutor getHttpRequestExecutor();

}
