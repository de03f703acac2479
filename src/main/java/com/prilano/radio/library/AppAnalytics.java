package com.prilano.radio.library;

import android.app.Activity;
import android.content.Context;

import com.prilano.library.analytics.localytics.Localytics;

import java.util.HashMap;
import java.util.Map;

/** Records the app's page views and player events through the Localytics wrapper. */
public class AppAnalytics {
    private final String applicationName;

    public AppAnalytics(Activity activity, String applicationName, Context context) {
        this.applicationName = applicationName;
    }

    /** Records a page view named by the application, section and sub-section; details that are given follow. */
    public void trackPageAndSection(String pageType, String section, String subSection, String... details) {
        StringBuilder page = new StringBuilder(applicationName).append('|').append(section);
        if (subSection != null) {
            page.append('|').append(subSection);
        }
        for (String detail : details) {
            if (detail != null) {
                page.append('|').append(detail);
            }
        }
        Map<String, String> params = new HashMap<>();
        params.put("PageType", pageType);
        params.put("PageName", page.toString());
        Localytics.screen(page.toString());
        Localytics.event("Page View", params);
    }

    public void trackPagePlayerCollapse() {
        Map<String, String> params = new HashMap<>();
        params.put("PageName", applicationName + "|live player");
        Localytics.event("Player Collapse", params);
    }
}
