package com.prilano.radio.library.model;

import static java9.util.Optional.ofNullable;

import org.json.JSONObject;

/**
 * Base for the JSON-backed models. The json field is never null, so subclasses can read from it
 * without checking.
 */
public class Model {
    public static final String NULL_VALUE = "null";
    public final JSONObject json;
    public final boolean isEmpty;

    public String optStringFromJson(final String key) {
        // Returns "" for a missing key or a null value; any other text, "annulled" included, stays.
        final String value = json.optString(key, "").trim();
        return NULL_VALUE.equals(value) ? "" : value;
    }

    public Model(final JSONObject json) {
        this.json = ofNullable(json).orElseGet(JSONObject::new);
        // This checks the argument, not the field, and is true for null or for an object with no
        // keys.
        isEmpty =  json == null || json.length() == 0;
    }
}
