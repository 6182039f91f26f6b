package es.zaltaren.sdk.internal;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's credentials: the Basic authorization set by Configuration, and the token it is
 * exchanged for at ACCESS_TOKENS (USERPASS) or ACCESS_TOKENS_APIKEY (APIKEY).
 */
public class CredentialStore {
    public enum AuthType {
        APIKEY,
        USERPASS
    }

    /**
     * The signed-in user, as the token answer describes it.
     */
    public static class User {
        public final String email;
        public final String name;
        public final String organizationUuid;

        public User(String email, String name, String organizationUuid) {
            this.email = email;
            this.name = name;
            this.organizationUuid = organizationUuid;
        }
    }

    public String email;
    public AuthType authType;
    public AuthType storedAuthType;
    public String authorization;
    public volatile String token;
    public volatile User user;
    /**
     * Client of the token exchange only.
     */
    public OkHttpClient client = new OkHttpClient();

    public synchronized void clear() {
        email = null;
        authorization = null;
        token = null;
        user = null;
    }

    public synchronized void resetClient() {
        client = new OkHttpClient();
    }

    /**
     * Exchanges the authorization for a token. Returns the server's answer when it refuses (the
     * caller passes it on), null when a token was stored. Blocking.
     */
    public synchronized Response exchange() throws IOException {
        String auth = authorization;
        if (auth == null) {
            return null;
        }
        String url = (authType == AuthType.APIKEY ? ApiEndpoints.ACCESS_TOKENS_APIKEY : ApiEndpoints.ACCESS_TOKENS).toUrl();
        Request request = new Request.Builder().url(url).header("Authorization", auth)
                .post(RequestBody.create("{}", MediaType.get("application/json; charset=utf-8"))).build();
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            return response;
        }
        try {
            JSONObject json = new JSONObject(response.body().string());
            JSONObject userJson = json.optJSONObject("user");
            if (userJson != null) {
                user = new User(userJson.optString("email", email), userJson.optString("name", null),
                        userJson.isNull("organization_uuid") ? null : userJson.optString("organization_uuid"));
            }
            token = json.getString("access_token");
            return null;
        } catch (JSONException e) {
            throw new IOException("Malformed token answer", e);
        }
    }

    /**
     * The current token, exchanged first when there is none; null without one.
     */
    public synchronized String currentToken() throws IOException {
        if (token == null && authorization != null) {
            Response refused = exchange();
            if (refused != null) {
                refused.close();
            }
        }
        return token;
    }
}
