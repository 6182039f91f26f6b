package es.zaltaren.sdk.communication;

import es.zaltaren.sdk.internal.ApiEndpoints;
import es.zaltaren.sdk.utils.Handler;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Model that represents the API fetch request
 *
 */
public class HttpRequest {

    public String url = "";
    public String method = "GET";
    public String contentType = "application/json; charset=utf-8";
    public String body = null;
    public Map<String, Object> requestParams = Collections.emptyMap();
    public Map<String, String> customHeaders = Collections.emptyMap();
    public Handler<? super InputStream> callback;
    @Deprecated
    public File responseDestinationFile = null;

    public HttpRequest(Builder builder) {
        if (builder.url != null) {
            url = builder.url;
        }
        if (builder.method != null) {
            method = builder.method;
        }
        if (builder.body != null) {
            body = builder.body;
        }
        if (builder.contentType != null) {
            contentType = builder.contentType;
        }
        if (builder.requestParams != null) {
            requestParams = builder.requestParams;
        }
        if (builder.customHeaders != null) {
            customHeaders = builder.customHeaders;
        }
        if (builder.callback != null) {
            callback = builder.callback;
        }
        if (builder.responseDestinationFile != null) {
            responseDestinationFile = builder.responseDestinationFile;
        }
    }


    public String getAbsoluteUrl() {
        return ApiEndpoints.DASHBOARD_URL.formatUrl(this.url);
    }

    public String getBody() {
        return body;
    }

    public Handler<? super InputStream> getCallback() {
        return callback;
    }

    public String getContentType() {
        return contentType;
    }

    public Map<String, String> getCustomHeaders() {
        return customHeaders;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, Object> getRequestParams() {
        return requestParams;
    }

    @Deprecated
    public File getResponseDestinationFile() {
        return responseDestinationFile;
    }

    public String getUrl() {
        return url;
    }

    /**
     * {@code HttpRequest} builder static inner class.
     */
    public static final class Builder {
        public String url;
        public String method;
        public String contentType;
        public String body;
        public Map<String, Object> requestParams = new HashMap<>();
        public Map<String, String> customHeaders = new HashMap<>();
        public Handler<? super InputStream> callback;
        public File responseDestinationFile = null;

        /**
         * Default constructor
         */
        public Builder() {
        }

        /**
         * Constructor with input HttpRequest
         *
         * @param source request whose values are copied
         */
        public Builder(HttpRequest source) {
            this.url = source.url;
            this.method = source.method;
            this.contentType = source.contentType;
            this.body = source.body;
            this.requestParams = source.requestParams;
            this.customHeaders = source.customHeaders;
            this.callback = source.callback;
            this.responseDestinationFile = source.responseDestinationFile;
        }

        /**
         * Sets the {@code body} and returns a reference to this Builder enabling method chaining.
         *
         * @param body        the {@code body} to set
         * @param contentType the {@code body}'s content-type
         * @return a reference to this Builder
         */
        public Builder body(String body, String contentType) {
            this.body = body;
            this.contentType = contentType;
            return this;
        }

        /**
         * Sets the {@code body} in json format
         *
         * @param body the {@code body} to set
         * @return a reference to this Builder
         */
        public Builder bodyJson(String body) {
            this.body = body;
            this.contentType = "application/json; charset=utf-8";
            return this;
        }

        /**
         * Sets the {@code callback} and returns a reference to this Builder enabling method chaining.
         *
         * @param callback the {@code callback} to set
         * @return a reference to this Builder
         */
        public Builder callback(Handler<? super InputStream> callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Sets the {@code customHeaders} and returns a reference to this Builder enabling method chaining.
         *
         * @param headers the {@code customHeaders} to set
         * @return a reference to this Builder
         */
        public Builder customHeaders(Map<String, String> headers) {
            this.customHeaders = headers;
            return this;
        }

        /**
         * Sets the {@code method} and returns a reference to this Builder enabling method chaining.
         *
         * @param method the {@code method} to set
         * @return a reference to this Builder
         */
        public Builder method(String method) {
            this.method = method;
            return this;
        }

        /**
         * Has no effect.
         *
         * @param options fetch options
         * @return fetch request builder
         */
        public Builder options(Map<String, Object> options) {
            return this;
        }

        /**
         * Sets the {@code requestParams} and returns a reference to this Builder enabling method chaining.
         *
         * @param requestParams the {@code fetch requestParams} to set
         * @return a reference to this Builder
         */
        public Builder requestParams(Map<String, Object> requestParams) {
            if (requestParams != null) {
                this.requestParams = requestParams;
            }
            return this;
        }

        /**
         * Sets the {@code responseDestinationFile} and returns a reference to this Builder enabling method chaining.
         *
         * @param responseDestinationFile the {@code responseDestinationFile} with the file to save a task response.
         * @return a reference to this Builder
         */
        public Builder responseDestinationFile(File responseDestinationFile) {
            this.responseDestinationFile = responseDestinationFile;
            return this;
        }

        /**
         * Sets the {@code url} and returns a reference to this Builder enabling method chaining.
         *
         * @param url the {@code url} to set
         * @return a reference to this Builder
         */
        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Returns a {@code HttpRequest} built from the parameters previously set.
         *
         * @return a {@code HttpRequest} built with parameters of this {@code HttpRequest.Builder}
         */
        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
