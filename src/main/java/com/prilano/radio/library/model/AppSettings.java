/*
 * Reads the app's legal and help page URLs and a video ID from a settings JSON object; through
 * Model, each missing, null or "null" entry becomes an empty string, so no field is null.
 */
package com.prilano.radio.library.model;

import java9.util.Optional;

import org.json.JSONObject;

public class AppSettings extends Model {
    public final String privacyUrl;
    public final String termsUrl;
    public final String faqUrl;
    public final String brightcoveEmptyVideoId;

    public AppSettings(final JSONObject json) {
        super(json);

        privacyUrl = optStringFromJson("privacy_mobile_url");
        termsUrl = optStringFromJson("terms_mobile_url");
        faqUrl = optStringFromJson("faq_mobile_url");
        brightcoveEmptyVideoId = Optional.ofNullable(optStringFromJson("brightcove_empty_video_id")).orElse("");
    }
}
