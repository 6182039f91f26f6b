package es.zaltaren.sdk.configuration.network;

/**
 * How a request uses the local cache.
 */
public interface NetworkOptions {

    enum CacheStrategy {
        // Always asks the server; its answer still refreshes the cache.
        IGNORE_CACHE,
        // Asks the server first and falls back to the cache when the request fails.
        SERVER_FIRST,
        // Answers from the cache when it holds the resource, otherwise asks the server.
        CACHE_FIRST,
        // Answers from the cache while the entry is younger than Configuration.getCacheMaxAge().
        TIMED_CACHE
    }

    CacheStrategy getCacheStrategy();

    boolean getPreloadImages();
}
