/*
 * Holds one field's autofill setup and round-trips it through Gson: fromJson reads the stored JSON
 * and the accessors change the source options and the key-to-field map. getJson writes the whole
 * object back. getLang picks the language to query from those a source offers, falling back from
 * the saved choice to the system locale and then to the first entry.
 */
package com.ixvara.droidbase.autofill;

import com.google.gson.Gson;
import com.ixvara.droidbase.utils.CommonUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Autofill settings of one string field: which source it queries, the source's own options, the
 * language, and which source value goes into which field. Serialized with Gson into the
 * template's autofill JSON, so field names are the stored JSON keys.
 */
public class AutofillRules {
    public String _sourceCode;
    /**
     * Source field full code to destination field number, the number kept as text.
     */
    public Map<String, String> _autoFillMap = new LinkedHashMap<>();
    public String lang;
    /**
     * Options JSON of the source, as its config builder or editor produced it.
     */
    public String _options;

    public void setOptionsJson(String optionsJson) {
        this._options = optionsJson;
    }

    public String getOptionsJson() {
        return _options;
    }

    /**
     * A key mapped before is mapped to the new field.
     */
    public void addAutoFillField(String key, int fieldNumber) {
        // The field number is stored as its decimal text, e.g. 7 becomes "7", which is the same
        // form removeFieldNumber compares against.
        _autoFillMap.put(key, String.valueOf(fieldNumber));
    }

    /**
     * Drops every mapping into the field; true if there was any.
     */
    public boolean removeFieldNumber(int fieldNumber) {
        String number = String.valueOf(fieldNumber);
        // removeIf on the values view deletes the matching entries from the map itself: with keys
        // a→"3" and b→"3", removing 3 drops both and returns true.
        return _autoFillMap.values().removeIf(number::equals);
    }

    public Map<String, String> getAutofillMap() {
        return _autoFillMap;
    }

    /**
     * The chosen language when the source offers it. Otherwise the one matching the system
     * locale, first as language and country ("en-US"), then as language only ("en"), and failing
     * both the first offered one.
     */
    public String getLang(String[] languages) {
        List<String> offered = Arrays.asList(languages);
        if (lang != null && offered.contains(lang)) {
            return lang;
        }
        Locale locale = Locale.getDefault();
        if (offered.contains(locale.getLanguage() + "-" + locale.getCountry())) {
            return locale.getLanguage() + "-" + locale.getCountry();
        }
        if (offered.contains(locale.getLanguage())) {
            return locale.getLanguage();
        }
        // An empty languages array makes this index throw ArrayIndexOutOfBoundsException, so
        // callers must pass at least one language.
        return languages[0];
    }

    public String getJson() {
        return new Gson().toJson(this);
    }

    /**
     * Empty input means the field has no autofill and gives null.
     */
    public static AutofillRules fromJson(String json) {
        return CommonUtils.isEmpty(json) ? null : new Gson().fromJson(json, AutofillRules.class);
    }
}
