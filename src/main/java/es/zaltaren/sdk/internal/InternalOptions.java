package es.zaltaren.sdk.internal;

/**
 * SDK-wide options that are not part of the public Configuration.
 */
public class InternalOptions {
    public volatile String dashboardUrl;
    /**
     * Whether realtime batches are marked volatile (not kept by the server's history).
     */
    public volatile boolean realtimeVolatileData;

    public boolean realtimeVolatileData() {
        return realtimeVolatileData;
    }
}
