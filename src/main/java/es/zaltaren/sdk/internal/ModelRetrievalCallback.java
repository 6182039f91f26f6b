package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

/**
 * Result of a model file download: the text goes to the request's callback; a failure (8004 or
 * 8005) is reported and the download retried.
 */
public class ModelRetrievalCallback implements Handler<String> {
    public final BuildingRepository repository;
    public final BuildingModelRequest request;

    public ModelRetrievalCallback(BuildingRepository repository, BuildingModelRequest request) {
        this.repository = repository;
        this.request = request;
    }

    @Override
    public void onSuccess(String modelFile) {
        request.callback.onSuccess(modelFile);
    }

    @Override
    public void onFailure(Error error) {
        request.errorReporter.reportError(error);
        request.errorReporter.retryBuildingModel(request.buildingIds, request.locationData, request.callback);
    }
}
