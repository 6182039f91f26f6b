/*
 * Builds the REST API's URLs as a tree of UrlPath nodes rooted at the dashboard host. Each
 * constant is made by child() from its parent and becomes a string only when toUrl or formatUrl is
 * called. Segments carry %s placeholders that String.format fills from the arguments given to
 * toUrl, in order along the whole URL. Static fields are initialised top to bottom, so a new
 * constant must come after its parent or child() runs on null.
 */
package es.zaltaren.sdk.internal;

public class ApiEndpoints {
    public static final UrlPath DASHBOARD_URL = new UrlPath("https://dashboard.example");
    /**
     * Leading and trailing slashes are trimmed, so this node's path is api/v1 and toUrl() gives
     * the host followed by /api/v1.
     */
    public static final UrlPath API_ROOT = DASHBOARD_URL.child("/api/v1/");

    public static final UrlPath SIGN_OUT = API_ROOT.child("/sign_out");

    public static final UrlPath ACCESS_TOKENS = API_ROOT.child("/auth/access_tokens");
    public static final UrlPath ACCESS_TOKENS_APIKEY = API_ROOT.child("/auth/access_tokens_apikey");
    public static final UrlPath ORGANIZATION_AUTH = API_ROOT.child(
            "/auth/organizations/%s");

    public static final UrlPath POI_CATEGORIES = API_ROOT.child("/poi_categories/");

    public static final UrlPath PROJECTS = API_ROOT.child("/projects/");
    /**
     * The path is just %s, so PROJECT.toUrl("p1") ends in /api/v1/projects/p1 and
     * PROJECT_EVENTS.toUrl("p1") ends in /projects/p1/events.
     */
    public static final UrlPath PROJECT = PROJECTS.child("/%s/");
    public static final UrlPath PROJECT_EVENTS = PROJECT.child("/events/");
    public static final UrlPath PROJECT_FLOORS = PROJECT.child("/floors/");
    public static final UrlPath PROJECT_POINTS_OF_INTEREST = PROJECT.child("/points_of_interest/");
    public static final UrlPath PROJECT_EXTERIOR_POIS = PROJECT.child("/exterior_pois/");

    public static final UrlPath BUILDING_SIM_FILES = API_ROOT.child("/buildings/%s/sim_files");

    public static final UrlPath REALTIME_METADATA = API_ROOT.child("/realtime/metadata");
    public static final UrlPath CALIBRATIONS_BASE = API_ROOT.child("/calibrations");

    /**
     * No leading slash is needed: child trims one when present, so this equals
     * child("/events/%s/occurrences").
     */
    public static final UrlPath EVENT_OCCURRENCES = API_ROOT.child("events/%s/occurrences");
    public static final UrlPath OCCURRENCE_CLICK = API_ROOT.child("occurrences/%s/click");
    public static final UrlPath OCCURRENCE_CONVERSION = API_ROOT.child("occurrences/%s/conversion");

    /**
     * The placeholder takes the whole text after the question mark, so the caller passes the
     * complete query string.
     */
    public static final UrlPath REALTIME_POSITIONS = API_ROOT.child("realtime/positions?%s");
    public static final UrlPath CALIBRATED_AREA = API_ROOT.child(
            "calibrations/floor/%s/calibratedArea");
    public static final UrlPath WIFI_SCANS = API_ROOT.child(
            "calibrations/scans/wifi?cell_size=2&floor_id=%s");
    public static final UrlPath BLE_SCANS = API_ROOT.child(
            "calibrations/scans/ble?cell_size=2&floor_id=%s");
    public static final UrlPath RAIL_WIDTH = API_ROOT.child("calibrations/rail_width/%s");
    public static final UrlPath BUILDING_CALIBRATION = API_ROOT.child("calibrations/building/%s");
    public static final UrlPath CALIBRATIONS = API_ROOT.child("calibrations");
    public static final UrlPath DELETE_CALIBRATIONS = API_ROOT.child(
            "calibrations/delete_calibrations");
    /**
     * Two placeholders: toUrl(floorId, type) fills them in that order, and passing fewer arguments
     * than placeholders makes String.format throw MissingFormatArgumentException.
     */
    public static final UrlPath CALIBRATION_SCANS = API_ROOT.child(
            "calibrations/scans?floor_id=%s&type=%s");
    /**
     * Repeating state= sends four values of one query parameter; only floor_id and type are
     * placeholders.
     */
    public static final UrlPath USED_CALIBRATION_SCANS = API_ROOT.child(
            "calibrations/scans?floor_id=%s&type=%s&state=USED&state=TRAIN_USED"
                    + "&state=WAITING&state=TRAINING");

    /**
     * Page and size are fixed in the URL; only the building id is filled in.
     */
    public static final UrlPath GEOFENCES_SEARCH = API_ROOT.child(
            "geofences/search?building_id=%s&page=1&size=1000000");

    public static final UrlPath MODEL = API_ROOT.child("model");
    public static final UrlPath POIS = API_ROOT.child("pois");
    public static final UrlPath CONFIGURATIONS = API_ROOT.child("configurations");


    /**
     * A node holds one trimmed segment and a link to its parent. Its full URL is rebuilt on every
     * toUrl call by walking up the chain, so a later change to a parent's path shows in all its
     * descendants.
     */
    public static final class UrlPath {
        public UrlPath parent;
        public volatile String path;

        /**
         * Appends an extra segment after this node's URL, first normalised to one leading slash
         * and no trailing slash, then formats the whole string. Example:
         * PROJECT.formatUrl("floors/", "p1") turns the segment into /floors and yields
         * .../projects/p1/floors. The parameter named path hides the field of the same name.
         */
        public String formatUrl(String path, String... pathParameters) {
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }

            String fullPath = toUrl() + path;
            // With no parameters the string skips String.format, so a literal %s stays in the
            // result.
            if (pathParameters.length > 0) {
                fullPath = String.format(fullPath, pathParameters);
            }
            return fullPath;
        }

        /**
         * Returns a new node and leaves this one unchanged, so one parent can have any number of
         * children.
         */
        public UrlPath child(String path) {
            UrlPath child = new UrlPath(path);
            child.parent = this;
            return child;
        }

        /**
         * Recurses to the root, joining segments with single slashes. Parents are resolved without
         * arguments, and formatting happens once here on the full string.
         */
        public String toUrl(String... pathParameters) {
            String fullPath;
            if (parent == null) {
                fullPath = path;
            } else {
                fullPath = parent.toUrl() + "/" + path;
            }
            // The null check covers an explicit null array as well as a call with no arguments.
            if (pathParameters != null && pathParameters.length > 0) {
                fullPath = String.format(fullPath, pathParameters);
            }
            return fullPath;
        }

        /**
         * Only one slash is removed from each end, so a path given as //x keeps a leading slash.
         */
        public UrlPath(String path) {
            this.path = trimTrailingSlash(trimLeadingSlash(path));
        }

        public final String trimLeadingSlash(String path) {
            return path.startsWith("/") ? path.substring(1) : path;
        }

        public final String trimTrailingSlash(String path) {
            return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        }
    }
}
