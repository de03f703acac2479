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
        // Returns "" for a missing key. Every "null" substring is removed, not only a whole value.
        // For example, "annulled" becomes "aned".
        return json.optString(key, "").replace(NULL_VALUE, "").trim();
    }

    public Model(final JSONObject json) {
        this.json = ofNullable(json).orElseGet(JSONObject::new);
        // This checks the argument, not the field, and is true for null or for an object with no
        // keys.
        isEmpty =  json == null || json.length() == 0;
    }
}
