/*
 * Holds one show's text fields read from JSON, each an empty string when missing, and defines show
 * identity by name and show URL.
 */
package com.prilano.radio.library.model;

import org.json.JSONObject;

public class Show extends Model {

    public final String showImageUrl;
    public final String showUrl;
    public final String name;
    public final String personality;
    public final String startTime;
    public final String endTime;
    public final String description;
    public final String hiResShowImageUrl;
    public final String sixteenNineImageUrl;
    public final String twitterHandle;


    public Show(final JSONObject json) {
        super(json);
        showImageUrl = optStringFromJson("show_image_url");
        showUrl = optStringFromJson("show_url");
        name = optStringFromJson("name");
        personality = optStringFromJson("personality");
        startTime = optStringFromJson("start_time");
        endTime = optStringFromJson("end_time");
        description = optStringFromJson("description");
        hiResShowImageUrl = optStringFromJson("hi_res_show_image_url");
        sixteenNineImageUrl = optStringFromJson("sixteen_nine_show_image_url");
        twitterHandle = optStringFromJson("twitter_handle");
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof Show) {
            Show show = (Show) o;
            // Other fields are ignored: two entries with the same name and URL but different start
            // times are equal. Fields are never null, so these equals calls cannot fail on them.
            return(show.name.equals(name) && show.showUrl.equals(showUrl));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal shows land in the same hash
        // bucket.
        return 31 * name.hashCode() + showUrl.hashCode();
    }
}
