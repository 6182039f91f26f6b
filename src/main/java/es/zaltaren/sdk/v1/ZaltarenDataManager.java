/*
 * Fetches a building's model description from the MODEL endpoint and then its model file, through
 * one process-wide instance that caches both in memory. requestModel parses the endpoint's answer;
 * download records the description per building, then serves the file from a cache keyed by
 * calibration model id and update time, or fetches it and stores the body. fetchModelFile chains
 * the two, while retrieveModelForBuilding runs only the download step with the client of the given
 * callback. Both maps are guarded by the instance lock, and results reach handlers through the
 * main handler rather than on the HTTP client's callback.
 */
package es.zaltaren.sdk.v1;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.ApiEndpoints;
import es.zaltaren.sdk.internal.BuildingModel;
import es.zaltaren.sdk.internal.CalibrationModelParser;
import es.zaltaren.sdk.internal.HttpCallback;
import es.zaltaren.sdk.internal.HttpClient;
import es.zaltaren.sdk.internal.LocationData;
import es.zaltaren.sdk.internal.ModelRetrievalCallback;
import es.zaltaren.sdk.internal.SdkMetadata;
import es.zaltaren.sdk.internal.SdkUtils;
import es.zaltaren.sdk.internal.ServiceLocator;
import es.zaltaren.sdk.utils.Handler;

/**
 * Gets buildings' positioning models: the description from the MODEL endpoint and the model file,
 * kept in memory per calibration model and training date. Callbacks run on the main looper.
 */
public final class ZaltarenDataManager {
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final ZaltarenDataManager INSTANCE = new ZaltarenDataManager();

    /**
     * File bodies keyed by calibrationModelId@updatedAt, so a model with a new update time misses
     * the cache and is downloaded again; entries are never removed.
     */
    private final Map<String, String> files = new HashMap<>();
    /**
     * Latest description per building id, overwritten by each download attempt that has a URL,
     * even before the file arrives.
     */
    private final Map<String, BuildingModel> models = new HashMap<>();

    private ZaltarenDataManager() {
    }

    public static ZaltarenDataManager getZaltarenDataManager() {
        return INSTANCE;
    }

    /**
     * The MODEL description of a building: a {@link BuildingModel}, or a failure: 8004 when the
     * request fails, 8005 when the answer can't be parsed.
     */
    public void requestModel(String buildingId, final Handler<Object> handler) {
        String url = ApiEndpoints.MODEL.toUrl() + "?building_id=" + buildingId;
        httpClient().get(url, Collections.<String, String>emptyMap(), Collections.<String, Object>emptyMap(),
                new HttpCallback() {
                    @Override
                    public void onSuccess(String body) {
                        Object model;
                        try {
                            // Any parse exception becomes a null result, which the posted check
                            // below turns into the 8005 error just as a result of another type
                            // would.
                            model = CalibrationModelParser.INSTANCE.parse(body);
                        } catch (Exception e) {
                            model = null;
                        }
                        final Object result = model;
                        // Both outcomes are posted, so the handler runs through the main handler's
                        // queue whichever thread the HTTP client answers on.
                        post(() -> {
                            if (result instanceof BuildingModel) {
                                handler.onSuccess(result);
                            } else {
                                handler.onFailure(SdkUtils.buildingModelError());
                            }
                        });
                    }

                    @Override
                    public void onFailure(Error error) {
                        // The transport error is wrapped by SdkUtils.networkError, the 8004 case.
                        post(() -> handler.onFailure(SdkUtils.networkError(error)));
                    }
                });
    }

    /**
     * Gets the model file of the model: 8004 when the download fails, 8005 when there is no file.
     */
    public void retrieveModelForBuilding(BuildingModel model, LocationData locationData, ModelRetrievalCallback callback) {
        // Uses the HTTP client of the callback's repository instead of the shared one from
        // SdkMetadata; the callback also serves as the Handler<String> that receives the file
        // body.
        download(model, callback.repository.httpClient, callback);
    }

    /**
     * The last model description retrieved for a building, or null.
     */
    public synchronized BuildingModel getModel(String buildingId) {
        // Filled only by download, so it stays null for a building whose description was fetched
        // but had no download URL.
        return models.get(buildingId);
    }

    /**
     * One attempt at a building's model file (MODEL endpoint, then the file), without retries.
     */
    public void fetchModelFile(String buildingId, final Handler<String> callback) {
        requestModel(buildingId, new Handler<Object>() {
            @Override
            public void onSuccess(Object model) {
                // The cast holds because requestModel calls onSuccess only for a BuildingModel;
                // this already runs on the main handler, so download's cache check runs there too.
                download((BuildingModel) model, httpClient(), callback);
            }

            @Override
            public void onFailure(Error error) {
                // Already delivered on the main handler by requestModel, so it is passed on
                // without another post.
                callback.onFailure(error);
            }
        });
    }

    private void download(final BuildingModel model, HttpClient client, final Handler<String> callback) {
        // A description without a download URL fails with 8005 before it is recorded in models.
        if (model.getDownloadUrl() == null) {
            post(() -> callback.onFailure(SdkUtils.buildingModelError()));
            return;
        }
        // E.g. calibration model id 12 with update time T gives the key "12@T"; a change to either
        // part makes a new key.
        final String key = model.getCalibrationModelId() + "@" + model.getUpdatedAt();
        // Holds the instance lock, the same one getModel takes, while recording the description
        // and reading the cache; the network fetch below runs without it.
        synchronized (this) {
            models.put(model.getBuildingId(), model);
            final String cached = files.get(key);
            if (cached != null) {
                // A cache hit is still posted, so the callback arrives asynchronously on both the
                // hit and the miss path.
                post(() -> callback.onSuccess(cached));
                return;
            }
        }
        client.get(model.getDownloadUrl().toString(), Collections.<String, String>emptyMap(),
                Collections.<String, Object>emptyMap(), new HttpCallback() {
                    @Override
                    public void onSuccess(String body) {
                        // Locks the outer instance by name because this inside the anonymous class
                        // is the callback object.
                        synchronized (ZaltarenDataManager.this) {
                            files.put(key, body);
                        }
                        post(() -> callback.onSuccess(body));
                    }

                    @Override
                    public void onFailure(Error error) {
                        post(() -> callback.onFailure(SdkUtils.networkError(error)));
                    }
                });
    }

    private static HttpClient httpClient() {
        // Read anew on each call, so a repository replaced in SdkMetadata is used by later
        // requests.
        return SdkMetadata.INSTANCE.getBuildingRepository().httpClient;
    }

    private static void post(Runnable runnable) {
        // Queues the runnable on the handler from ServiceLocator, which the class description ties
        // to the main looper.
        ServiceLocator.INSTANCE.getMainHandler().post(runnable);
    }
}
