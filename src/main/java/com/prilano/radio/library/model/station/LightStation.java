/*
 * Holds a short station summary parsed from JSON through the inherited Model helpers: call
 * letters, icon, name, type, location and genre.
 */
package com.prilano.radio.library.model.station;

import com.prilano.radio.library.model.Model;

import org.json.JSONObject;

public class LightStation extends Model {
    public final String callLetters;
    public final String mobileIconImageUrl;
    public final String name;
    public final String stationType;
    public final String stationJsonUrl;
    public final String city;
    public final String genre;
    public final String longitude;
    public final String latitude;

    public LightStation(JSONObject json) {
        super(json);

        callLetters = optStringFromJson("call_letters");
        mobileIconImageUrl = optStringFromJson("mobile_icon_image_url");
        name = optStringFromJson("name");
        stationType = optStringFromJson("station_type");
        // The station JSON URL is derived from the call letters, lowercased and suffixed with
        // "_station.json", so callLetters must be read first; call letters ABCD, for example, give
        // a path ending in abcd_station.json.
        stationJsonUrl = "http://staging-radioadmin.example/json/" + callLetters.toLowerCase() + "_station.json";
        city = optStringFromJson("city");
        genre = optStringFromJson("genre");
        longitude = optStringFromJson("longitude");
        latitude = optStringFromJson("latitude");
    }
}
