package com.prilano.radio.library.ui;

import com.prilano.radio.library.model.station.Station;

import java.util.ArrayList;

/**
 * Receives the car mode flag together with the stations to show.
 */
interface UpdateCarModeView {
    void updateCarMode(Boolean isCarModeOn, ArrayList<Station> streamItems);
}
