package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import org.json.JSONException;

/**
 * Sends to one endpoint and hands the parsed answer (the text without a parser) to a handler.
 */
public class ResponseManager<T> {
    public final HttpClient client;
    public final ApiEndpoints.UrlPath endpoint;
    public final JsonParser parser;
    public final HttpClient.ResponseCache cache;
    /**
     * URL of the last request, the cache key of its answer.
     */
    public volatile String url;

    public ResponseManager(HttpClient client, ApiEndpoints.UrlPath endpoint, JsonParser parser) {
        this.client = client;
        this.endpoint = endpoint;
        this.parser = parser;
        this.cache = client.cache;
    }

    /**
     * POSTs the body's JSON text to the endpoint filled with the parameters.
     */
    public void send(Object body, String[] params, Handler<T> handler) {
        url = endpoint.toUrl(params);
        client.send("POST", url, body.toString(), new HttpCallback() {
            @Override
            public void onSuccess(String data) {
                deliverResult(ResponseManager.this, null, data, handler);
            }

            @Override
            public void onFailure(Error error) {
                handler.onFailure(error);
            }
        });
    }

    /**
     * Runs a repository request with the given parameters and options.
     */
    @SuppressWarnings("rawtypes")
    public void execute(LocationData location, RepositoryCallback callback, ApiRequest request, String[] params,
                        RequestOptions config) {
        request.execute(params, config, callback);
    }

    /**
     * Stores the text in the cache (when one is given) and passes the parsed value on.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void deliverResult(ResponseManager owner, HttpClient.ResponseCache cache, String data, Handler handler) {
        if (cache != null && owner.url != null) {
            cache.put(owner.url, data);
        }
        Object result;
        try {
            result = owner.parser == null ? data : owner.parser.parse(data);
        } catch (JSONException e) {
            handler.onFailure(ErrorUtils.fromJsonException(e));
            return;
        }
        handler.onSuccess(result);
    }
}
