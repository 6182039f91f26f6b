package es.zaltaren.sdk.model;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A text in several languages, keyed by ISO 639-2 (three-letter) language code.
 */
public class I18nString {

    private final Map<String, String> values;

    private I18nString(Map<String, String> values) {
        this.values = values;
    }

    /**
     * The text in the default locale's language, else in English, else any.
     */
    public String get() {
        String value = values.get(Locale.getDefault().getISO3Language());
        if (value == null) value = values.get("eng");
        if (value == null && !values.isEmpty()) value = values.values().iterator().next();
        return value;
    }

    public String get(String iso3Lang) {
        return values.get(iso3Lang);
    }

    @Override
    public String toString() {
        return String.valueOf(get());
    }

    public static class Builder {
        private final Map<String, String> values = new HashMap<>();

        public Builder put(String iso3Lang, String value) {
            if (value != null) values.put(iso3Lang, value);
            return this;
        }

        public I18nString build() {
            return new I18nString(new HashMap<>(values));
        }
    }
}
