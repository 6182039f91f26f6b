package es.zaltaren.stubs.dashboard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the product's dashboard backend, which can't be had. Serves the endpoints of
 * ApiEndpoints (formats in stubs/dashboard/FORMATS.md) from the data set in
 * resources/dashboard/, checks credentials and tokens, and keeps in memory what clients post.
 * Listens on 127.0.0.1 at a free port; {@link #startHttps()} adds a self-signed HTTPS server.
 */
public final class DashboardServer {
    private static final double METERS_PER_DEGREE = 6371008.8 * Math.PI / 180.0;
    private static HttpServer http;
    private static HttpsServer https;
    private static State state;
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());

    private DashboardServer() {
    }

    /** Starts the HTTP server once; returns its base URL. */
    public static synchronized String start() {
        if (http == null) {
            try {
                http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            http.createContext("/", DashboardServer::handle);
            http.start();
        }
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts the HTTPS server (self-signed certificate for 127.0.0.1) once; returns its base URL. */
    public static synchronized String startHttps() {
        if (https == null) {
            try {
                https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
            } catch (Exception e) {
                throw new IllegalStateException("HTTPS stand-in not started", e);
            }
            https.createContext("/", DashboardServer::handle);
            https.start();
        }
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (https != null) {
            https.stop(0);
            https = null;
        }
    }

    /** Forgets tokens, posted data and the request log: back to the data set. */
    public static synchronized void reset() {
        state = null;
        REQUESTS.clear();
    }

    /** "METHOD /path?query" of every request received, oldest first. */
    public static List<String> requests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    /** Merges values into an organization's configuration and moves its Last-Modified to now. */
    public static void putConfiguration(String organizationUuid, JSONObject values) throws JSONException {
        State s = state();
        synchronized (s) {
            s.updateConfiguration(organizationUuid, values);
        }
    }

    /** Bodies posted to realtime/positions (each with its "b" query values added), oldest first. */
    public static List<JSONObject> realtimePosts() {
        State s = state();
        synchronized (s) {
            return new ArrayList<>(s.realtimePosts);
        }
    }

    /** Bodies posted to calibrations (each with its new "id"), oldest first. */
    public static List<JSONObject> calibrationPosts() {
        State s = state();
        synchronized (s) {
            return new ArrayList<>(s.calibrations);
        }
    }

    private static synchronized State state() {
        if (state == null) {
            try {
                state = new State();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return state;
    }

    // ---- request handling ----

    private static final class Reply {
        final int code;
        final byte[] body;
        final String type;
        final Map<String, String> headers = new HashMap<>();

        Reply(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }

        static Reply json(int code, Object json) {
            return new Reply(code, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        static Reply error(int code, String message) {
            return json(code, "{\"error\":" + JSONObject.quote(message) + "}");
        }
    }

    private static final class Request {
        final String method;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final String body;
        final String base;
        final HttpExchange exchange;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    // Repeated keys (b=..&b=..) are joined with commas.
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    query.merge(key, value, (a, b) -> a + "," + b);
                }
            }
            body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String host = exchange.getRequestHeaders().getFirst("Host");
            base = (exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://") + host;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            String raw = exchange.getRequestURI().getRawQuery();
            REQUESTS.add(request.method + " " + request.path + (raw == null ? "" : "?" + raw));
            State s = state();
            synchronized (s) {
                reply = s.route(request);
            }
        } catch (JSONException e) {
            reply = Reply.error(400, "malformed JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            reply = Reply.error(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        boolean empty = reply.code == 304 || reply.body.length == 0;
        exchange.sendResponseHeaders(reply.code, empty ? -1 : reply.body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    /** Data set plus everything clients changed. */
    private static final class State {
        final JSONObject data;
        final Map<String, JSONObject> tokens = new HashMap<>();
        final Map<String, Double> railWidths = new HashMap<>();
        final Map<String, JSONObject> configurations = new HashMap<>();
        final Map<String, Date> configurationDates = new HashMap<>();
        final List<JSONObject> occurrences = new ArrayList<>();
        final Map<String, String> occurrenceOrgs = new HashMap<>();
        final List<JSONObject> calibrations = new ArrayList<>();
        final List<JSONObject> measurements = new ArrayList<>();
        final List<JSONObject> realtimePosts = new ArrayList<>();

        State() throws IOException {
            try {
                data = new JSONObject(new String(resource("dataset.json"), StandardCharsets.UTF_8));
                JSONArray orgs = data.getJSONArray("organizations");
                for (int i = 0; i < orgs.length(); i++) {
                    JSONObject org = orgs.getJSONObject(i);
                    configurations.put(org.getString("uuid"), org.getJSONObject("configuration"));
                    configurationDates.put(org.getString("uuid"), iso().parse(org.getString("configuration_updated_at")));
                }
            } catch (JSONException | ParseException e) {
                throw new IOException("bad data set", e);
            }
        }

        Reply route(Request r) throws JSONException, IOException {
            String p = r.path;
            Matcher m;
            if (p.startsWith("/files/")) {
                return files(r, p.substring("/files/".length()));
            }
            if (!p.startsWith("/api/v1/")) {
                return Reply.error(404, "not found");
            }
            p = p.substring("/api/v1".length());
            if (p.equals("/auth/access_tokens") || p.equals("/auth/access_tokens_apikey")) {
                return r.method.equals("POST") ? token(r, p.endsWith("apikey")) : Reply.error(405, "POST only");
            }
            String auth = r.header("Authorization");
            JSONObject user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            if (user == null) {
                return Reply.error(401, "unauthorized");
            }
            String org = user.getString("organization");
            if (p.equals("/sign_out")) {
                tokens.remove(auth.substring(7));
                return Reply.json(200, "{}");
            }
            if (p.equals("/projects")) {
                String ids = r.query.get("ids");
                JSONArray out = new JSONArray();
                for (JSONObject b : buildings(org)) {
                    if (ids == null || ("," + ids + ",").contains("," + b.getString("id") + ",")) {
                        out.put(buildingJson(b));
                    }
                }
                return Reply.json(200, out);
            }
            if ((m = match("/projects/([^/]+)(/[a-z_]+)?", p)) != null) {
                JSONObject b = building(org, m.group(1));
                if (b == null) {
                    return Reply.error(404, "not found");
                }
                String sub = m.group(2) == null ? "" : m.group(2);
                switch (sub) {
                    case "":
                        return Reply.json(200, buildingJson(b));
                    case "/floors":
                        return Reply.json(200, floors(r, b));
                    case "/points_of_interest":
                        return Reply.json(200, pois(r, b, false, true));
                    case "/exterior_pois":
                        return Reply.json(200, pois(r, b, true, false));
                    case "/events":
                        return Reply.json(200, events(b));
                    case "/paths":
                        byte[] paths = optionalResource("paths/" + b.getString("id") + ".json");
                        return paths == null ? Reply.json(200, "{\"nodes\":[],\"edges\":[]}")
                                : new Reply(200, paths, "application/json; charset=utf-8");
                    default:
                        return Reply.error(404, "not found");
                }
            }
            if (p.equals("/pois")) {
                JSONArray out = new JSONArray();
                for (JSONObject b : buildings(org)) {
                    JSONArray all = pois(r, b, true, true);
                    for (int i = 0; i < all.length(); i++) {
                        out.put(all.get(i));
                    }
                }
                return Reply.json(200, out);
            }
            if (p.equals("/poi_categories") || p.equals("/poi_categories/")) {
                JSONArray out = new JSONArray();
                JSONArray categories = data.getJSONArray("categories");
                for (int i = 0; i < categories.length(); i++) {
                    out.put(categoryJson(r, categories.getJSONObject(i)));
                }
                return Reply.json(200, out);
            }
            if ((m = match("/poi_categories/(normal|selected)/([^/]+)", p)) != null) {
                byte[] icon = optionalResource("icons/" + m.group(2) + "-" + m.group(1) + ".png");
                return icon == null ? Reply.error(404, "not found") : new Reply(200, icon, "image/png");
            }
            if ((m = match("/events/([^/]+)/occurrences", p)) != null) {
                return occurrences(r, org, m.group(1));
            }
            if ((m = match("/occurrences/([^/]+)/(click|conversion)", p)) != null) {
                for (JSONObject occurrence : occurrences) {
                    if (occurrence.getString("id").equals(m.group(1)) && org.equals(occurrenceOrgs.get(m.group(1)))) {
                        occurrence.put(m.group(2).equals("click") ? "clicked_at" : "converted_at", iso().format(new Date()));
                        JSONObject body = r.body.isEmpty() ? new JSONObject() : new JSONObject(r.body);
                        if (body.has("rating")) {
                            occurrence.put("rating", body.get("rating"));
                        }
                        return Reply.json(200, occurrence);
                    }
                }
                return Reply.error(404, "not found");
            }
            if (p.equals("/geofences/search")) {
                return geofences(r, org);
            }
            if (p.equals("/model")) {
                JSONObject b = building(org, r.query.get("building_id"));
                if (b == null) {
                    return Reply.error(404, "not found");
                }
                JSONObject model = b.optJSONObject("model");
                JSONObject out = new JSONObject().put("id", b.getString("id")).put("server_url", r.base);
                out.put("calibration_model", model == null ? JSONObject.NULL : new JSONObject()
                        .put("id", model.getString("id")).put("updated_at", model.getString("updated_at"))
                        .put("download", r.base + "/files/models/" + b.getString("id") + ".json"));
                return Reply.json(200, out);
            }
            if (p.equals("/configurations")) {
                return configurations(r, org);
            }
            if ((m = match("/auth/organizations/([^/]+)", p)) != null) {
                return theme(r, org, m.group(1));
            }
            if (p.startsWith("/calibrations") || p.startsWith("/realtime")) {
                return calibrationsOrRealtime(r, org, p);
            }
            return Reply.error(404, "not found");
        }

        Reply token(Request r, boolean apiKey) throws JSONException {
            String auth = r.header("Authorization");
            if (auth != null && auth.startsWith("Basic ")) {
                String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8)
                        .split(":", 2);
                JSONArray users = data.getJSONArray("users");
                for (int i = 0; i < users.length() && pair.length == 2; i++) {
                    JSONObject user = users.getJSONObject(i);
                    if (user.getString("email").equals(pair[0])
                            && user.getString(apiKey ? "api_key" : "password").equals(pair[1])) {
                        String token = UUID.randomUUID().toString();
                        tokens.put(token, user);
                        return Reply.json(200, new JSONObject().put("access_token", token).put("token_type", "Bearer")
                                .put("user", new JSONObject().put("email", user.getString("email"))
                                        .put("name", user.getString("name"))
                                        .put("organization_uuid", user.getString("organization"))));
                    }
                }
            }
            return Reply.error(401, "invalid credentials");
        }

        Reply files(Request r, String file) throws JSONException, IOException {
            Matcher m;
            if ((m = match("models/([^/]+)\\.json", file)) != null) {
                JSONObject b = building(null, m.group(1));
                JSONObject model = b == null ? null : b.optJSONObject("model");
                if (model == null) {
                    return Reply.error(404, "not found");
                }
                return Reply.json(200, new JSONObject().put("model_id", model.getString("id"))
                        .put("building_id", b.getString("id")).put("aps", model.getJSONArray("aps")));
            }
            byte[] bytes = file.contains("..") ? null : optionalResource(file);
            return bytes == null ? Reply.error(404, "not found") : new Reply(200, bytes, "image/png");
        }

        List<JSONObject> buildings(String org) throws JSONException {
            List<JSONObject> out = new ArrayList<>();
            JSONArray all = data.getJSONArray("buildings");
            for (int i = 0; i < all.length(); i++) {
                JSONObject b = all.getJSONObject(i);
                if (org == null || b.getString("organization").equals(org)) {
                    out.add(b);
                }
            }
            return out;
        }

        /** The building with that id, if the organization (null: any) owns it. */
        JSONObject building(String org, String id) throws JSONException {
            for (JSONObject b : buildings(org)) {
                if (b.getString("id").equals(id)) {
                    return b;
                }
            }
            return null;
        }

        JSONObject buildingJson(JSONObject b) throws JSONException {
            JSONObject out = new JSONObject();
            for (String key : new String[]{"id", "name", "latitude", "longitude", "width", "height", "rotation",
                    "calibrated", "custom_fields", "created_at", "updated_at"}) {
                out.put(key, b.get(key));
            }
            return out;
        }

        JSONArray floors(Request r, JSONObject b) throws JSONException {
            JSONArray out = new JSONArray();
            JSONArray floors = b.getJSONArray("floors");
            for (int i = 0; i < floors.length(); i++) {
                JSONObject f = floors.getJSONObject(i);
                out.put(new JSONObject().put("id", f.getString("id")).put("project_id", b.getString("id"))
                        .put("name", f.getString("name")).put("level", f.getInt("level"))
                        .put("map_url", r.base + "/files/maps/" + f.getString("id") + ".png"));
            }
            return out;
        }

        JSONObject categoryJson(Request r, JSONObject c) throws JSONException {
            String id = c.getString("id");
            return new JSONObject(c.toString())
                    .put("icon_url", r.base + "/api/v1/poi_categories/normal/" + id)
                    .put("selected_icon_url", r.base + "/api/v1/poi_categories/selected/" + id);
        }

        JSONArray pois(Request r, JSONObject b, boolean outdoor, boolean indoor) throws JSONException {
            JSONArray out = new JSONArray();
            JSONArray pois = b.getJSONArray("pois");
            for (int i = 0; i < pois.length(); i++) {
                JSONObject poi = pois.getJSONObject(i);
                boolean isOutdoor = poi.isNull("floor_id");
                if (isOutdoor ? !outdoor : !indoor) {
                    continue;
                }
                JSONObject category = null;
                JSONArray categories = data.getJSONArray("categories");
                for (int c = 0; c < categories.length(); c++) {
                    if (categories.getJSONObject(c).getString("id").equals(poi.getString("category"))) {
                        category = categoryJson(r, categories.getJSONObject(c));
                    }
                }
                out.put(new JSONObject().put("id", poi.getString("id")).put("name", poi.getString("name"))
                        .put("info", poi.getString("info")).put("building_id", b.getString("id"))
                        .put("floor_id", poi.get("floor_id")).put("outdoor", isOutdoor)
                        .put("position", position(b, poi.getDouble("x"), poi.getDouble("y")))
                        .put("category", category == null ? JSONObject.NULL : category)
                        .put("custom_fields", new JSONArray()));
            }
            return out;
        }

        JSONArray events(JSONObject b) throws JSONException {
            JSONArray out = new JSONArray();
            JSONArray events = b.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                JSONObject e = events.getJSONObject(i);
                JSONObject position = position(b, e.getDouble("x"), e.getDouble("y"))
                        .put("floor_id", e.getString("floor_id")).put("radius", e.getDouble("radius"));
                Object area = JSONObject.NULL;
                JSONObject conversion = e.optJSONObject("conversion_area");
                if (conversion != null) {
                    JSONObject c = conversion.getJSONObject("cartesians");
                    JSONObject geo = position(b, c.getDouble("x"), c.getDouble("y"));
                    area = new JSONObject(conversion.toString()).put("georeferences",
                            new JSONObject().put("lat", geo.getDouble("lat")).put("lng", geo.getDouble("lng")));
                }
                out.put(new JSONObject().put("id", e.getInt("id")).put("name", e.getString("name"))
                        .put("info", e.getString("info")).put("project_id", b.getString("id"))
                        .put("position", position).put("conversion_area", area)
                        .put("custom_fields", e.getJSONArray("custom_fields")));
            }
            return out;
        }

        Reply occurrences(Request r, String org, String eventId) throws JSONException {
            boolean known = false;
            for (JSONObject b : buildings(org)) {
                JSONArray events = b.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    known |= String.valueOf(events.getJSONObject(i).getInt("id")).equals(eventId);
                }
            }
            if (!known) {
                return Reply.error(404, "not found");
            }
            if (r.method.equals("POST")) {
                JSONObject body = r.body.isEmpty() ? new JSONObject() : new JSONObject(r.body);
                JSONObject occurrence = new JSONObject().put("id", String.valueOf(occurrences.size() + 1))
                        .put("event_id", Integer.parseInt(eventId)).put("device_id", body.optString("device_id", ""))
                        .put("created_at", iso().format(new Date())).put("clicked_at", JSONObject.NULL)
                        .put("converted_at", JSONObject.NULL).put("rating", JSONObject.NULL);
                occurrences.add(occurrence);
                occurrenceOrgs.put(occurrence.getString("id"), org);
                return Reply.json(201, occurrence);
            }
            JSONArray out = new JSONArray();
            for (JSONObject occurrence : occurrences) {
                if (String.valueOf(occurrence.getInt("event_id")).equals(eventId)) {
                    out.put(occurrence);
                }
            }
            return Reply.json(200, out);
        }

        /** One polygon per building: its rectangle grown by 5 m, in lng,lat order. */
        Reply geofences(Request r, String org) throws JSONException {
            String ids = r.query.getOrDefault("building_id", "");
            JSONArray items = new JSONArray();
            for (String id : ids.split(",")) {
                JSONObject b = building(org, id.trim());
                if (b == null) {
                    continue;
                }
                double w = b.getDouble("width");
                double h = b.getDouble("height");
                double[][] corners = {{-5, -5}, {w + 5, -5}, {w + 5, h + 5}, {-5, h + 5}, {-5, -5}};
                JSONArray ring = new JSONArray();
                for (double[] corner : corners) {
                    JSONObject geo = position(b, corner[0], corner[1]);
                    ring.put(new JSONArray().put(geo.getDouble("lng")).put(geo.getDouble("lat")));
                }
                items.put(new JSONObject().put("id", "g" + b.getString("id")).put("name", b.getString("name"))
                        .put("building_id", b.getString("id")).put("floor_id", JSONObject.NULL)
                        .put("geometry", new JSONObject().put("type", "Polygon")
                                .put("coordinates", new JSONArray().put(ring))));
            }
            return Reply.json(200, new JSONObject().put("items", items).put("page", 1)
                    .put("size", Integer.parseInt(r.query.getOrDefault("size", "1000"))).put("total", items.length()));
        }

        Reply configurations(Request r, String org) throws JSONException {
            if (r.method.equals("PUT")) {
                updateConfiguration(org, new JSONObject(r.body));
            }
            Date modified = configurationDates.get(org);
            String since = r.header("If-Modified-Since");
            if (since != null && r.method.equals("GET")) {
                try {
                    if (!modified.after(httpDate().parse(since))) {
                        return new Reply(304, new byte[0], null);
                    }
                } catch (ParseException ignored) {
                    // An unreadable date gets the full answer.
                }
            }
            Reply reply = Reply.json(200, configurations.get(org));
            reply.headers.put("Last-Modified", httpDate().format(modified));
            return reply;
        }

        void updateConfiguration(String org, JSONObject changes) throws JSONException {
            JSONObject current = configurations.get(org);
            for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                current.put(key, changes.get(key));
            }
            configurationDates.put(org, new Date(System.currentTimeMillis() / 1000 * 1000));
        }

        Reply theme(Request r, String org, String uuid) throws JSONException {
            if (!uuid.equals(org)) {
                return Reply.error(404, "not found");
            }
            JSONArray orgs = data.getJSONArray("organizations");
            for (int i = 0; i < orgs.length(); i++) {
                JSONObject o = orgs.getJSONObject(i);
                if (o.getString("uuid").equals(org)) {
                    JSONObject t = o.getJSONObject("theme");
                    return Reply.json(200, new JSONObject().put("id", t.getString("id"))
                            .put("organization_name", o.getString("name")).put("organization_uuid", org)
                            .put("colors", t.getJSONObject("colors"))
                            .put("logo_path", t.isNull("logo") ? JSONObject.NULL : r.base + "/files/" + t.getString("logo"))
                            .put("custom_fields", t.getJSONArray("custom_fields"))
                            .put("created_at", t.getString("created_at")).put("updated_at", t.getString("updated_at")));
                }
            }
            return Reply.error(404, "not found");
        }

        Reply calibrationsOrRealtime(Request r, String org, String p) throws JSONException {
            Matcher m;
            if (p.equals("/calibrations")) {
                if (r.method.equals("POST")) {
                    JSONObject body = new JSONObject(r.body).put("id", "cal-" + (calibrations.size() + 1));
                    calibrations.add(body);
                    return Reply.json(201, new JSONObject().put("id", body.getString("id"))
                            .put("scans", body.optJSONArray("scans") == null ? 0 : body.getJSONArray("scans").length()));
                }
                return Reply.json(200, new JSONArray(calibrations));
            }
            if ((m = match("/calibrations/scans/(wifi|ble)", p)) != null) {
                String floor = r.query.get("floor_id");
                if (floorOwner(org, floor) == null) {
                    return Reply.error(404, "not found");
                }
                double cell = Double.parseDouble(r.query.getOrDefault("cell_size", "2"));
                return Reply.json(200, cells(floor, m.group(1), cell));
            }
            if ((m = match("/calibrations/floor/([^/]+)/calibratedArea", p)) != null) {
                if (floorOwner(org, m.group(1)) == null) {
                    return Reply.error(404, "not found");
                }
                return Reply.json(200, calibratedArea(m.group(1)));
            }
            if ((m = match("/calibrations/rail_width/([^/]+)", p)) != null) {
                JSONObject b = building(org, m.group(1));
                if (b == null) {
                    return Reply.error(404, "not found");
                }
                if (r.method.equals("PUT") || r.method.equals("POST")) {
                    railWidths.put(b.getString("id"), new JSONObject(r.body).getDouble("rail_width"));
                }
                double width = railWidths.getOrDefault(b.getString("id"), b.getDouble("rail_width"));
                return Reply.json(200, new JSONObject().put("building_id", b.getString("id")).put("rail_width", width));
            }
            if (p.equals("/realtime/positions")) {
                if (r.method.equals("POST")) {
                    JSONObject body = new JSONObject(r.body);
                    String b = r.query.getOrDefault("b", "");
                    body.put("b", b.isEmpty() ? new JSONArray() : new JSONArray(java.util.Arrays.asList(b.split(","))));
                    realtimePosts.add(body);
                    JSONArray list = body.optJSONArray("measurements");
                    for (int i = 0; list != null && i < list.length(); i++) {
                        measurements.add(new JSONObject(list.getJSONObject(i).toString()).put("_org", org));
                    }
                    return Reply.json(200, new JSONObject().put("accepted", list == null ? 0 : list.length()));
                }
                Map<String, JSONObject> last = new LinkedHashMap<>();
                int count = 0;
                for (JSONObject measurement : measurements) {
                    if (!measurement.getString("_org").equals(org)) {
                        continue;
                    }
                    count++;
                    if (!measurement.isNull("latitude") && measurement.has("latitude")) {
                        last.put(measurement.optString("device_id", ""), measurement);
                    }
                }
                JSONArray locations = new JSONArray();
                for (Map.Entry<String, JSONObject> entry : last.entrySet()) {
                    JSONObject fix = entry.getValue();
                    locations.put(new JSONObject().put("id", entry.getKey())
                            .put("geometry", new JSONObject().put("type", "Point").put("coordinates",
                                    new JSONArray().put(fix.getDouble("latitude")).put(fix.getDouble("longitude"))))
                            .put("properties", new JSONObject().put("time", iso().format(new Date(fix.getLong("timestamp"))))
                                    .put("floor_id", "").put("yaw", 0.0)
                                    .put("local_coordinates", new JSONArray().put(0.0).put(0.0))));
                }
                return Reply.json(200, new JSONObject().put("locations", locations).put("measurements", count));
            }
            return Reply.error(404, "not found");
        }

        JSONObject floorOwner(String org, String floorId) throws JSONException {
            for (JSONObject b : buildings(org)) {
                JSONArray floors = b.getJSONArray("floors");
                for (int i = 0; i < floors.length(); i++) {
                    if (floors.getJSONObject(i).getString("id").equals(floorId)) {
                        return b;
                    }
                }
            }
            return null;
        }

        /** Scans of the data set and of posted calibrations that are placed on the floor. */
        List<JSONObject> placedScans(String floor, String type) throws JSONException {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject b : buildings(null)) {
                JSONArray scans = b.getJSONArray("scans");
                for (int i = 0; i < scans.length(); i++) {
                    JSONObject scan = scans.getJSONObject(i);
                    if (scan.getString("floor_id").equals(floor) && (type == null || scan.getString("type").equals(type))) {
                        out.add(scan);
                    }
                }
            }
            for (JSONObject calibration : calibrations) {
                JSONArray scans = calibration.optJSONArray("scans");
                for (int i = 0; scans != null && i < scans.length(); i++) {
                    JSONObject scan = scans.getJSONObject(i);
                    String scanFloor = scan.optString("floor_id", calibration.optString("floor_id", null));
                    String scanType = scan.optString("type", calibration.optString("type", "wifi"));
                    if (floor.equals(scanFloor) && scan.has("x") && scan.has("y")
                            && (type == null || type.equals(scanType))) {
                        String id = scan.optString("bssid", scan.optString("id", ""));
                        out.add(new JSONObject().put("x", scan.getDouble("x")).put("y", scan.getDouble("y"))
                                .put("readings", new JSONArray().put(new JSONObject().put("id", id)
                                        .put("rssi", scan.getDouble("rssi")))));
                    }
                }
            }
            return out;
        }

        JSONObject cells(String floor, String type, double size) throws JSONException {
            Map<String, double[]> cellCenters = new LinkedHashMap<>();
            Map<String, Integer> counts = new HashMap<>();
            Map<String, Map<String, double[]>> sums = new HashMap<>();
            for (JSONObject scan : placedScans(floor, type)) {
                double cx = (Math.floor(scan.getDouble("x") / size) + 0.5) * size;
                double cy = (Math.floor(scan.getDouble("y") / size) + 0.5) * size;
                String key = cx + "," + cy;
                cellCenters.put(key, new double[]{cx, cy});
                counts.merge(key, 1, Integer::sum);
                JSONArray readings = scan.getJSONArray("readings");
                for (int i = 0; i < readings.length(); i++) {
                    JSONObject reading = readings.getJSONObject(i);
                    double[] sum = sums.computeIfAbsent(key, k -> new LinkedHashMap<>())
                            .computeIfAbsent(reading.getString("id"), k -> new double[2]);
                    sum[0] += reading.getDouble("rssi");
                    sum[1]++;
                }
            }
            JSONArray cells = new JSONArray();
            for (Map.Entry<String, double[]> cell : cellCenters.entrySet()) {
                JSONArray readings = new JSONArray();
                for (Map.Entry<String, double[]> sum : sums.getOrDefault(cell.getKey(), new HashMap<>()).entrySet()) {
                    readings.put(new JSONObject().put("id", sum.getKey()).put("rssi", sum.getValue()[0] / sum.getValue()[1]));
                }
                cells.put(new JSONObject().put("x", cell.getValue()[0]).put("y", cell.getValue()[1])
                        .put("count", counts.get(cell.getKey())).put("readings", readings));
            }
            return new JSONObject().put("floor_id", floor).put("type", type).put("cell_size", size).put("cells", cells);
        }

        JSONArray calibratedArea(String floor) throws JSONException {
            List<JSONObject> scans = placedScans(floor, null);
            JSONArray out = new JSONArray();
            if (scans.isEmpty()) {
                return out;
            }
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            for (JSONObject scan : scans) {
                minX = Math.min(minX, scan.getDouble("x") - 1);
                minY = Math.min(minY, scan.getDouble("y") - 1);
                maxX = Math.max(maxX, scan.getDouble("x") + 1);
                maxY = Math.max(maxY, scan.getDouble("y") + 1);
            }
            JSONArray points = new JSONArray();
            double[][] corners = {{minX, minY}, {maxX, minY}, {maxX, maxY}, {minX, maxY}};
            for (double[] corner : corners) {
                points.put(new JSONObject().put("x", corner[0]).put("y", corner[1]));
            }
            return out.put(new JSONObject().put("id", "area-" + floor).put("floor_id", floor).put("points", points));
        }
    }

    /**
     * lat/lng of a point of the building frame (origin at a corner, center at width/2, height/2,
     * rotation counterclockwise from east), plus the x, y given.
     */
    static JSONObject position(JSONObject b, double x, double y) throws JSONException {
        double rotation = Math.toRadians(b.getDouble("rotation"));
        double dx = x - b.getDouble("width") / 2;
        double dy = y - b.getDouble("height") / 2;
        double east = dx * Math.cos(rotation) - dy * Math.sin(rotation);
        double north = dx * Math.sin(rotation) + dy * Math.cos(rotation);
        double lat = b.getDouble("latitude") + north / METERS_PER_DEGREE;
        double lng = b.getDouble("longitude")
                + east / (METERS_PER_DEGREE * Math.cos(Math.toRadians(b.getDouble("latitude"))));
        return new JSONObject().put("lat", lat).put("lng", lng).put("x", x).put("y", y);
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static SimpleDateFormat iso() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static SimpleDateFormat httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static byte[] resource(String name) throws IOException {
        byte[] bytes = optionalResource(name);
        if (bytes == null) {
            throw new IOException("missing resource dashboard/" + name);
        }
        return bytes;
    }

    static byte[] optionalResource(String name) throws IOException {
        InputStream in = DashboardServer.class.getClassLoader().getResourceAsStream("dashboard/" + name);
        return in == null ? null : readAll(in);
    }

    private static byte[] readAll(InputStream input) throws IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** A key pair and certificate for 127.0.0.1, made by the JDK's keytool in a temporary file. */
    private static SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("dashboard", ".p12");
        store.delete();
        store.deleteOnExit();
        char[] password = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "dashboard", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        readAll(keytool.getInputStream());
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
