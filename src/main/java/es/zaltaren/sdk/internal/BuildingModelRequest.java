/*
 * An immutable bundle of everything a model download carries: the location data, the error
 * reporter, the building ids, a callback for a String result, and the building's info and UUID.
 * Passing them as one object keeps together all that is needed when the download succeeds or
 * fails.
 */
package es.zaltaren.sdk.internal;

import java.util.List;

import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.utils.Handler;

/**
 * Everything a model download carries along, so its result or failure can be handled.
 */
public class BuildingModelRequest {
    public final LocationData locationData;
    public final ErrorReporter errorReporter;
    public final List<String> buildingIds;
    public final Handler<String> callback;
    public final BuildingInfo buildingInfo;
    public final String buildingUuid;

    public BuildingModelRequest(LocationData locationData, ErrorReporter errorReporter, List<String> buildingIds,
                                Handler<String> callback, BuildingInfo buildingInfo, String buildingUuid) {
        this.locationData = locationData;
        this.errorReporter = errorReporter;
        this.buildingIds = buildingIds;
        this.callback = callback;
        this.buildingInfo = buildingInfo;
        this.buildingUuid = buildingUuid;
    }
}
