package com.prilano.radio.library.ui;

import com.prilano.radio.library.model.station.Station;

import java.util.ArrayList;

/**
 * Receives whether the station list loaded, together with the stations to show.
 */
interface UpdateCarModeView {
    void updateCarMode(Boolean success, ArrayList<Station> stations);
}
