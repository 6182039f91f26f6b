/*
 * Carries a request's network options and extras, which are taken from a mutable Builder.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.configuration.network.NetworkOptions;

import java.util.Collections;
import java.util.Map;

/**
 * How a repository request may use the cache (null network options: TIMED_CACHE), plus extras.
 */
public class RequestOptions {
    public final NetworkOptions networkOptions;
    public final Map<String, Object> extras;

    public RequestOptions(Builder builder) {
        this.networkOptions = builder.networkOptions;
        this.extras = builder.extras;
    }

    /**
     * Returns a new options object with the same network options and the given extras, leaving
     * this one unchanged; null extras become an empty map.
     */
    public RequestOptions withExtras(Map<String, Object> extras) {
        Builder builder = new Builder();
        builder.networkOptions = networkOptions;
        builder.extras = extras == null ? Collections.<String, Object>emptyMap() : extras;
        return new RequestOptions(builder);
    }

    /**
     * Returns null, not a strategy, when there are no network options.
     */
    public NetworkOptions.CacheStrategy cacheStrategy() {
        return networkOptions == null ? null : networkOptions.getCacheStrategy();
    }

    public static class Builder {
        public NetworkOptions networkOptions;
        public Map<String, Object> extras = Collections.emptyMap();
    }
}
