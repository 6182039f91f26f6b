/*
 * Turns one POI category JSON object into a PoiCategory. It reads the id, code, both icon URLs,
 * the public flag, and English and Spanish names, then builds the result through
 * PoiCategory.Builder.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.I18nString;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.cartography.PoiCategory;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class PoiCategoryParser implements JsonParser {

    @Override
    public Object parse(String json) throws JSONException {
        JSONObject poiCategoryJson = new JSONObject(json);
        PoiCategory.Builder builder = new PoiCategory.Builder();
        // isNull is true for a missing key as well as for a JSON null, so both cases give a null
        // identifier or code.
        PoiCategory.Builder categoryBuilder =
                ((PoiCategory.Builder) builder.identifier(poiCategoryJson.isNull("id") ? null : poiCategoryJson.optString("id", null)))
                        .code(poiCategoryJson.isNull("code") ? null : poiCategoryJson.optString("code", null));
        String unselectedIconUrl =
                poiCategoryJson.isNull("icon_url") ? null : poiCategoryJson.optString("icon_url", null);
        // An icon is set only when a URL string is present; otherwise the builder keeps whatever
        // value it already has.
        if (unselectedIconUrl != null) {
            categoryBuilder.unselectedIcon(new URL(unselectedIconUrl));
        }
        String selectedIconUrl =
                poiCategoryJson.isNull("selected_icon_url") ? null : poiCategoryJson.optString("selected_icon_url", null);
        if (!poiCategoryJson.isNull("selected_icon_url")) {
            categoryBuilder.selectedIcon(new URL(selectedIconUrl));
        }
        // The flag is left unset when the key is absent or null, so the builder's own value stays.
        if (!poiCategoryJson.isNull("public")) {
            categoryBuilder.isPublic(poiCategoryJson.optBoolean("public"));
        }
        I18nString.Builder i18nStringBuilder = new I18nString.Builder();
        // Names are keyed by ISO 639-2 codes, eng and spa. An absent name is still put, with a
        // null value.
        i18nStringBuilder.put(Locale.ENGLISH.getISO3Language(),
                poiCategoryJson.isNull("name_en") ? null : poiCategoryJson.optString("name_en", null));
        i18nStringBuilder.put(new Locale("es").getISO3Language(),
                poiCategoryJson.isNull("name_es") ? null : poiCategoryJson.optString("name_es", null));
        categoryBuilder.name(i18nStringBuilder.build());
        return categoryBuilder.build();
    }
}
