/*
 * Immutable cache options that can only be made through the Builder. The Builder starts at
 * TIMED_CACHE with image preloading off, and build copies both values into a new instance.
 */
package es.zaltaren.sdk.configuration.network;

/**
 * Default {@link NetworkOptions}: timed cache, no image preloading.
 */
public class NetworkOptionsImpl implements NetworkOptions {
    private final CacheStrategy cacheStrategy;
    private final boolean preloadImages;

    private NetworkOptionsImpl(Builder builder) {
        this.cacheStrategy = builder.cacheStrategy;
        this.preloadImages = builder.preloadImages;
    }

    @Override
    public CacheStrategy getCacheStrategy() {
        return cacheStrategy;
    }

    @Override
    public boolean getPreloadImages() {
        return preloadImages;
    }

    public static class Builder {
        private CacheStrategy cacheStrategy = CacheStrategy.TIMED_CACHE;
        private boolean preloadImages = false;

        public Builder setCacheStrategy(CacheStrategy cacheStrategy) {
            // A null strategy is ignored, so the built options never hold a null strategy; passing
            // null keeps TIMED_CACHE or the strategy set earlier.
            if (cacheStrategy != null) this.cacheStrategy = cacheStrategy;
            return this;
        }

        public Builder setPreloadImages(boolean preloadImages) {
            this.preloadImages = preloadImages;
            return this;
        }

        /**
         * Each build returns a new instance, so later setter calls on the same builder don't
         * affect options already built.
         */
        public NetworkOptionsImpl build() {
            return new NetworkOptionsImpl(this);
        }
    }
}
