/*
 * Builds a schedule from JSON: the show on air now and the shows coming up.
 */
package com.prilano.radio.library.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Schedule extends Model {

    public final Show onAirNow;
    public final List<Show> comingUpOnAir;

    public Schedule(final JSONObject json) {
        super(json);

        // An absent or empty object leaves both fields null.
        if (isEmpty) {
            onAirNow = null;
            comingUpOnAir = null;
        } else {
            final JSONObject onAirNowJson = json.optJSONObject("on_air");
            // Always a Show once the object is non-empty, even without "on_air", in which case its
            // fields are all empty strings.
            onAirNow = new Show(onAirNowJson);

            final JSONArray comingUpOnAirJson = json.optJSONArray("coming_up_on_air");
            if (comingUpOnAirJson != null) {
                comingUpOnAir = new ArrayList<>(comingUpOnAirJson.length());
                for (int i = 0; i < comingUpOnAirJson.length(); i++) {
                    final JSONObject show = comingUpOnAirJson.optJSONObject(i);
                    comingUpOnAir.add(new Show(show));
                }
            } else {
                // Null, not empty, when the array is missing.
                comingUpOnAir = null;
            }
        }
    }
}
