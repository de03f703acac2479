/*
 * Lists the three station categories, each paired with the display text that getValue returns,
 * matching the Station constants.
 */
package com.prilano.radio.library.model.station;

public enum StationType {
    MUSIC("Music"),
    SPORTS("Sports"),
    NEWS("News");

    private String value;

    StationType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
