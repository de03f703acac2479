/*
 * Orders stations by ascending distance, rounding differences away from zero so that gaps below
 * one never compare as equal.
 */
package com.prilano.radio.library.ui;

import com.prilano.radio.library.model.station.Station;

import java.util.Comparator;

class DistanceComparator implements Comparator<Station> {

    @Override
    public int compare(Station o1, Station o2) {

        float r =  o1.distance - o2.distance;
        return (int) (r > 0 ? Math.ceil(r) : Math.floor(r));
    }
}
