package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.configuration.network.NetworkOptions;

/**
 * Builds the {@link RequestOptions} of a repository request from public network options.
 */
public class NetworkRequestFactory {
    public NetworkRequestFactory(Builder builder) {
    }

    public RequestOptions create(NetworkOptions options) {
        RequestOptions.Builder builder = new RequestOptions.Builder();
        builder.networkOptions = options;
        return new RequestOptions(builder);
    }

    public static class Builder {
    }
}
