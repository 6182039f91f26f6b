/*
 * Turns an organization theme JSON document into an OrganizationTheme. Name and uuid are required,
 * and a missing one throws JSONException. Colors go through the nested colors parser. Logo path,
 * custom fields, both dates and id are optional, each with its own fallback, before everything is
 * handed to the builder.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.organization.OrganizationTheme;
import es.zaltaren.sdk.model.organization.ThemeColors;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OrganizationThemeJsonParser implements JsonParser {
    public static JsonHelper jsonHelper = new JsonHelper();
    public static DateFormats.Formatter dateFormat = new DateFormats.Formatter();
    public ThemeColorsJsonParser colorsParser = new ThemeColorsJsonParser();

    @Override
    public Object parse(String jsonSource) throws JSONException {
        JSONObject json = new JSONObject(jsonSource);
        String organizationName = json.getString("organization_name");
        String organizationUuid = json.getString("organization_uuid");
        ThemeColors colors = null;
        JSONObject colorsJson = json.optJSONObject("colors");
        // Colors are serialized back to text because the colors parser takes JSON text; without a
        // colors object, themeColors stays null.
        if(colorsJson != null){
            colors = colorsParser.parse(colorsJson.toString());
        }
        String logoPath = "";
        if (!json.isNull("logo_path")) {
            logoPath = json.optString("logo_path", "");
        }
        // An absent, null or empty logo_path gives a null URL instead of a URL built from an empty
        // string.
        URL url = logoPath.isEmpty() ? null : new URL(logoPath);
        String customFields = "";
        if (!json.isNull("custom_fields")) {
            customFields = json.optString("custom_fields", "");
        }
        HashMap<String, String> customFieldsMap = new HashMap<>();
        if (customFields != null && !customFields.isEmpty()) {
            // custom_fields is read as text and parsed as an array of key/value objects, e.g.
            // [{"key":"a","value":"b"}] becomes {a=b}; a repeated key keeps its last value and an
            // element without key or value throws.
            JSONArray customFieldsJson = new JSONArray(customFields);
            for (int i = 0; i < customFieldsJson.length(); i++) {
                JSONObject descriptor = (JSONObject) customFieldsJson.get(i);
                customFieldsMap.put(descriptor.getString("key"), descriptor.getString("value"));
            }
        }

        // Missing or unparseable dates fall back to the epoch
        String updatedAt = json.isNull("updated_at") ? null : json.optString("updated_at", null);
        Date updatedAtDate;
        if (updatedAt != null && !updatedAt.isEmpty()) {
            try {
                // A ParseException falls back to epoch zero, so a badly formatted date never
                // aborts the whole parse; created_at below follows the same rule.
                updatedAtDate = DateFormats.DATE_FORMAT.parse(updatedAt);
            } catch (ParseException e) {
                updatedAtDate = new Date(0L);
            }
        } else {
            updatedAtDate = new Date(0L);
        }

        String createdAt = json.isNull("created_at") ? null : json.optString("created_at", null);
        Date createdAtDate;
        if (createdAt != null && !createdAt.isEmpty()) {
            try {
                createdAtDate = DateFormats.DATE_FORMAT.parse(createdAt);
            } catch (ParseException e) {
                createdAtDate = new Date(0L);
            }
        } else {
            createdAtDate = new Date(0L);
        }

        // id is optional: a JSON null or absent id gives a null identifier.
        return new OrganizationTheme.Builder()
                .organizationName(organizationName)
                .organizationUuid(organizationUuid)
                .themeColors(colors)
                .logo(url)
                .updatedAt(updatedAtDate)
                .createdAt(createdAtDate)
                .identifier(json.isNull("id") ? null : json.optString("id", null))
                .customFields(customFieldsMap)
                .build();
    }
}
