/*
 * Reports a section change to comScore by sending one view event whose only label, ns_category,
 * holds the given section name.
 */
package com.prilano.radio.library.util;

import com.comscore.Analytics;

import java.util.HashMap;

/**
 * Reports section changes as ComScore view events.
 */

public class ComScoreUtils {

    public static void recordComScoreSectionChanges(String section) {
        final HashMap<String, String> comScoreValues = new HashMap<>();
        comScoreValues.put("ns_category", section);
        Analytics.notifyViewEvent(comScoreValues);
    }
}
