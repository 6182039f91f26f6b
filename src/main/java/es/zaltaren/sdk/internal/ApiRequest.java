/*
 * Fetches one endpoint through the HttpClient and writes every successful body to a per-account
 * file. On a network error it answers from that file if the file exists. Either body is turned
 * into a result by the ResponseMapper with the JsonParser. A malformed body reaches the handler as
 * the error from ErrorUtils.fromJsonException. The file path needs SdkMetadata's context, so
 * ZaltarenSdk.init must have run first.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.communication.CommunicationManager;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;

/**
 * A GET of one endpoint whose answer is parsed and also kept in a file, which answers instead when
 * the network fails.
 */
public class ApiRequest<T> {
    public final HttpClient client;
    public final ApiEndpoints.UrlPath endpoint;
    public final String cacheFileName;
    public final CredentialStore credentials;
    public final ResponseMapper mapper;
    public final JsonParser parser;
    public final String tag;

    public ApiRequest(HttpClient client, ApiEndpoints.UrlPath endpoint, String cacheFileName, CredentialStore credentials,
                      ResponseMapper mapper, JsonParser parser, String tag) {
        this.client = client;
        this.endpoint = endpoint;
        this.cacheFileName = cacheFileName;
        this.credentials = credentials;
        this.mapper = mapper;
        this.parser = parser;
        this.tag = tag;
    }

    public void execute(String[] params, RequestOptions options, Handler<Object> handler) {
        // With no options, a null cache strategy is passed on to fetch.
        client.fetch(endpoint.toUrl(params), options == null ? null : options.cacheStrategy(), new HttpCallback() {
            @Override
            public void onSuccess(String body) {
                // The body is saved before it is parsed, so a body the mapper rejects is still
                // cached and can be served later as a fallback.
                save(body);
                deliver(body, handler);
            }

            @Override
            public void onFailure(Error error) {
                // Only NETWORK_ERROR reads the file; any other code goes straight to the handler,
                // even when a saved body exists.
                String saved = error.getCode() == CommunicationManager.Code.NETWORK_ERROR ? load() : null;
                if (saved != null) {
                    deliver(saved, handler);
                } else {
                    handler.onFailure(error);
                }
            }
        });
    }

    private void deliver(String body, Handler<Object> handler) {
        Object result;
        try {
            result = mapper.map(body, parser);
        } catch (JSONException e) {
            handler.onFailure(ErrorUtils.fromJsonException(e));
            return;
        }
        handler.onSuccess(result);
    }

    /**
     * One file per account and name, under the app's files directory.
     */
    private File file() {
        // The account's email is part of the path, so two accounts asking for the same
        // cacheFileName use different files.
        return new File(SdkMetadata.INSTANCE.getContext().getFilesDir(),
                SdkUtils.getCachePath(credentials.email + "/" + cacheFileName));
    }

    private void save(String body) {
        File file = file();
        // The result of mkdirs is not checked; if the directory is missing, the write below fails
        // with an IOException instead.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write is only logged, and deliver still passes the fresh body to the
            // handler.
            Logger.log(tag + ": not cached, " + e.getMessage(), "network");
        }
    }

    private String load() {
        File file = file();
        if (!file.exists()) {
            return null;
        }
        try {
            // A missing file and a read error both return null, so the caller reports the original
            // network error.
            return StreamReaderStrategy.UTF8.read(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }
}
