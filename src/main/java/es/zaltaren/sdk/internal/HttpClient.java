/*
 * Wraps OkHttp so that every call made through enqueue passes the authorize interceptor, which
 * adds the default headers and a bearer token to API requests. It takes the token from the shared
 * CredentialStore while holding the store's lock. get, send and fetch build requests and hand the
 * body text to an HttpCallback through bodyCallback, and fetch adds a per-URL in-memory cache with
 * age limits. authenticate forces a new token exchange on the client's own dispatcher pool.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.communication.CommunicationManager;
import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.error.Error;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The SDK's HTTP client. Requests to the dashboard API carry the account's token, obtained from
 * {@link CredentialStore} when missing and once more when the server answers 401.
 */
public class HttpClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public CredentialStore credentials;
    public OkHttpClient client;
    public boolean allowInvalidSsl;
    public final ResponseCache cache = new ResponseCache();

    public HttpClient(CredentialStore credentials) {
        this.credentials = credentials;
        this.client = createClient();
    }

    /**
     * authorize is added first, so the logging interceptor sees the request after the token and
     * default headers have been attached.
     */
    public OkHttpClient createClient() {
        return new OkHttpClient.Builder()
                .addInterceptor(this::authorize)
                .addInterceptor(HttpLogging.loggingInterceptor)
                .build();
    }

    public CredentialStore.User getUser() {
        return credentials.user;
    }

    private Response authorize(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        // Requests outside the API root, and requests to the token endpoint, go out unchanged,
        // without default headers or a token.
        if (!url.startsWith(ApiEndpoints.API_ROOT.toUrl())
                || url.startsWith(ApiEndpoints.ACCESS_TOKENS.toUrl())) {
            return chain.proceed(request);
        }
        CredentialStore store = credentials;
        String token;
        synchronized (store) {
            // Holding the store's lock makes concurrent requests wait for one exchange instead of
            // each starting its own. A non-null result is a refusal, and it is returned as this
            // request's response with this request attached.
            Response refused = store.token == null ? store.exchange() : null;
            if (refused != null) {
                // The refusal (401) is the answer to this request.
                return refused.newBuilder().request(request).build();
            }
            token = store.token;
        }
        // If the exchange neither refused nor set a token, token is null here, so the request goes
        // without an Authorization header and the retry below is skipped.
        Response response = chain.proceed(withToken(request, token));
        if (response.code() == 401 && token != null) {
            // The token may have been dropped by the server: one new exchange, one retry.
            synchronized (store) {
                // Only a thread that still sees its own token as current clears it and exchanges.
                // A thread that finds a different token knows another request has already renewed
                // it, and it just retries with that one.
                if (token.equals(store.token)) {
                    store.token = null;
                    Response refused = store.exchange();
                    if (refused != null) {
                        // The 401 response is closed before the refusal replaces it, so its
                        // connection is released.
                        response.close();
                        return refused.newBuilder().request(request).build();
                    }
                }
                token = store.token;
            }
            // There is only one retry: if the second attempt also gets 401, that response is
            // returned as it is.
            if (token != null) {
                response.close();
                response = chain.proceed(withToken(request, token));
            }
        }
        return response;
    }

    private static Request withToken(Request request, String token) {
        Request.Builder builder = request.newBuilder();
        for (Map.Entry<String, String> header : SdkUtils.getDefaultHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
        return builder.build();
    }

    /**
     * Raw authenticated call; the callback gets OkHttp's response.
     */
    public void enqueue(Request request, Callback callback) {
        OkHttpClient current;
        // The client reference is read under the instance lock so that a replacement assigned
        // under the same lock is seen; the call itself is made outside the lock.
        synchronized (this) {
            current = client;
        }
        current.newCall(request).enqueue(callback);
    }

    public void get(String url, Map<String, String> headers, Map<String, Object> params, HttpCallback callback) {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            callback.onFailure(ErrorFactoryUtils.create(CommunicationManager.Code.INVALID_REQUEST_PARAMETERS,
                    "Invalid URL " + url, url, "GET"));
            return;
        }
        HttpUrl.Builder urlBuilder = parsed.newBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // String.valueOf turns a null parameter value into the text "null".
            urlBuilder.addQueryParameter(param.getKey(), String.valueOf(param.getValue()));
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // header() replaces earlier values, and for API URLs withToken runs later, so a
            // default header or Authorization replaces a caller header of the same name.
            builder.header(header.getKey(), header.getValue());
        }
        enqueue(builder.build(), bodyCallback(callback));
    }

    /**
     * POST, PUT or DELETE of a JSON body (null sends an empty one).
     */
    public void send(String method, String url, String jsonBody, HttpCallback callback) {
        Request request;
        try {
            // OkHttp throws IllegalArgumentException for a URL it can't parse or for a method that
            // must not carry a body, such as GET. This reports it through the callback instead of
            // throwing.
            request = new Request.Builder().url(url)
                    .method(method, RequestBody.create(jsonBody == null ? "" : jsonBody, JSON)).build();
        } catch (IllegalArgumentException e) {
            callback.onFailure(ErrorFactoryUtils.create(CommunicationManager.Code.INVALID_REQUEST_PARAMETERS,
                    e.getMessage(), url, method));
            return;
        }
        enqueue(request, bodyCallback(callback));
    }

    /**
     * GET through the response cache, as the strategy says (null is TIMED_CACHE, bounded by
     * Configuration.getCacheMaxAge()).
     */
    public void fetch(String url, NetworkOptions.CacheStrategy strategy, HttpCallback callback) {
        // TIMED_CACHE accepts an entry no older than the configured maximum age, and CACHE_FIRST
        // accepts an entry of any age. For any other strategy the cache is skipped and the request
        // goes to the network. For example, with a 60000 ms maximum, an entry stored 90 s ago is a
        // miss.
        NetworkOptions.CacheStrategy used = strategy == null ? NetworkOptions.CacheStrategy.TIMED_CACHE : strategy;
        String cached = null;
        if (used == NetworkOptions.CacheStrategy.TIMED_CACHE) {
            cached = cache.get(url, SdkMetadata.INSTANCE.getConfiguration().getCacheMaxAge());
        } else if (used == NetworkOptions.CacheStrategy.CACHE_FIRST) {
            cached = cache.get(url, Long.MAX_VALUE);
        }
        if (cached != null) {
            callback.onSuccess(cached);
            return;
        }
        final boolean fallback = used == NetworkOptions.CacheStrategy.SERVER_FIRST;
        get(url, Collections.<String, String>emptyMap(), Collections.<String, Object>emptyMap(), new HttpCallback() {
            @Override
            public void onSuccess(String body) {
                // Every successful body is stored, whatever the strategy, so a later CACHE_FIRST
                // or SERVER_FIRST fallback can use it.
                cache.put(url, body);
                callback.onSuccess(body);
            }

            @Override
            public void onFailure(Error error) {
                // The fallback ignores age, so a stale copy of any age is preferred to the error.
                String old = fallback ? cache.get(url, Long.MAX_VALUE) : null;
                if (old != null) {
                    callback.onSuccess(old);
                } else {
                    callback.onFailure(error);
                }
            }
        });
    }

    /**
     * Fresh token exchange in the background; success gives the token, a refusal its HTTP error.
     */
    public void authenticate(HttpCallback callback) {
        OkHttpClient current;
        synchronized (this) {
            current = client;
        }
        // The blocking exchange runs on OkHttp's dispatcher pool, and both callbacks run on that
        // pool thread. The failure callbacks below run while the store's lock is held, so requests
        // waiting for a token wait until they return.
        current.dispatcher().executorService().execute(() -> {
            CredentialStore store = credentials;
            String url = (store.authType == CredentialStore.AuthType.APIKEY
                    ? ApiEndpoints.ACCESS_TOKENS_APIKEY : ApiEndpoints.ACCESS_TOKENS).toUrl();
            try {
                String token;
                synchronized (store) {
                    if (store.authorization == null) {
                        callback.onFailure(ErrorFactoryUtils.fromHttpResponse(
                                CommunicationManager.Code.HTTP_UNAUTHORIZED, url, "POST", "No credentials"));
                        return;
                    }
                    // Clearing the token forces a new exchange even when a token is held. Requests
                    // that got a 401 with the old token then find a different one at the check in
                    // authorize and just retry with it.
                    store.token = null;
                    Response refused = store.exchange();
                    if (refused != null) {
                        // The refusal is closed at once because only its code and message are
                        // used.
                        refused.close();
                        callback.onFailure(ErrorFactoryUtils.fromHttpResponse(refused.code(), url, "POST", refused.message()));
                        return;
                    }
                    token = store.token;
                }
                callback.onSuccess(token);
            } catch (IOException e) {
                callback.onFailure(ErrorFactoryUtils.fromIOException(e));
            }
        });
    }

    public void invalidateCache() {
        cache.clear();
    }

    /**
     * Adapts a plain HttpCallback to the raw form that ResponseBodyParser takes; the body arrives
     * as Object and is cast back to the text it carries.
     */
    static Callback bodyCallback(HttpCallback callback) {
        return new ResponseBodyParser(new HttpCallbacks.HttpCallback() {
            @Override
            public void onSuccess(Object body) {
                callback.onSuccess((String) body);
            }

            @Override
            public void onFailure(Error error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Response bodies by URL, with the time they were stored.
     */
    public static class ResponseCache {
        /**
         * The two maps are updated together under the instance lock. Keys are the full request
         * URLs passed by fetch, and entries are removed only by clear.
         */
        private final Map<String, String> bodies = new HashMap<>();
        private final Map<String, Long> times = new HashMap<>();

        public synchronized void put(String key, String body) {
            bodies.put(key, body);
            times.put(key, System.currentTimeMillis());
        }

        /**
         * The body stored at most maxAgeMillis ago, else null.
         */
        public synchronized String get(String key, long maxAgeMillis) {
            Long time = times.get(key);
            // Age is measured in wall-clock milliseconds. For example, an entry stored at t with a
            // maximum of 1000 is still returned at t+1000 but not at t+1500.
            if (time == null || System.currentTimeMillis() - time > maxAgeMillis) {
                return null;
            }
            return bodies.get(key);
        }

        public synchronized void clear() {
            bodies.clear();
            times.clear();
        }
    }
}
