/*
 * Turns a JSON array of stations into a list of nearby stations for car mode. Each element becomes
 * a Station. Stations whose name ends in " - Alt", the activity's own station and stations without
 * coordinates are dropped. The rest are kept when they lie within 100,000 metres of the activity's
 * location. The result goes to carModeView with true, or with false and null when the JSON cannot
 * be parsed; request errors are ignored.
 */
package com.prilano.radio.library.ui;

import android.location.Location;
import android.text.TextUtils;

import com.prilano.library.util.Activities;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.model.station.Station;
import com.prilano.radio.library.util.HttpTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

class StationTask extends HttpTask {
    /**
     * Held weakly so a pending request does not keep the activity alive. A cleared reference makes
     * the loop skip every station.
     */
    private final WeakReference<ApplicationActivity> activityReference;
    private final UpdateCarModeView carModeView;

    public StationTask(String url, ApplicationActivity activity, UpdateCarModeView carModeView) {
        super(url);
        activityReference = new WeakReference<>(activity);
        this.carModeView = carModeView;
    }

    @Override
    public void onError(String message) {
    }

    @Override
    public void onDataReady(String response) {
        try {
            JSONArray jsonArray = new JSONArray(response);
            ArrayList<Station> allStations = new ArrayList<>();
            ArrayList<Station> nearbyStations = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                allStations.add(new Station(jsonArray.getJSONObject(i)));
            }

            for (Station station : allStations) {
                if (station.name.endsWith(" - Alt")
                        || activityReference.get() == null
                        || station.callLetters.equals(activityReference.get().getStationCallLetters())) {
                    continue;
                }

                // The new Location takes the provider name of the activity's location. distanceTo
                // returns metres, so a station 85 km away gets a distance of 85000 and is kept.
                Location stationLocation = new Location(activityReference.get().location.getProvider());
                if (!TextUtils.isEmpty(station.latitude) && !TextUtils.isEmpty(station.longitude)) {
                    stationLocation.setLatitude(Double.parseDouble(station.latitude));
                    stationLocation.setLongitude(Double.parseDouble(station.longitude));

                    station.distance = stationLocation.distanceTo(activityReference.get().location);

                    if (station.distance <= 100000.0f) {
                        nearbyStations.add(station);
                    }
                }
            }
            // Only update while the activity is still valid.
            if (Activities.isValid(activityReference.get())) {
                carModeView.updateCarMode(true, nearbyStations);
            }
        } catch (JSONException e) {
            // Only update while the activity is still valid.
            if (Activities.isValid(activityReference.get())) {
                carModeView.updateCarMode(false, null);
            }
            e.printStackTrace();
        }
    }
}
