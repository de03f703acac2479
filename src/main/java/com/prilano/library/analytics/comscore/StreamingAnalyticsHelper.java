/*
 * Defines the string keys used for streaming-analytics labels, and turns a media or ad parameter
 * object into a plain map of label values.
 */
package com.prilano.library.analytics.comscore;

import java.util.HashMap;
import java.util.Map;

public class StreamingAnalyticsHelper {
    public static final String NAME = StreamingAnalyticsHelper.class.getSimpleName();
    static final String PROGRAM_ID = "ns_st_tpr";
    static final String STATION_TITLE = "ns_st_st";
    static final String PROGRAM_NAME = "ns_st_pr";//show_title
    /**
     * PROGRAM_NAME and SHOW_TITLE hold the same key, so in one map a value stored under either
     * constant replaces the other.
     */
    static final String SHOW_TITLE = "ns_st_pr";
    static final String DURATION = "ns_st_cl";
    static final String CHANNEL_ID = "ns_st_stc";
    static final String AD_TYPE = "ns_st_ad";
    static final String CURRENT_SEGMENT = "ns_st_pn";
    static final String BRAND_NAME = "ns_st_pu";
    static final String EPISODE_TITLE = "ns_st_ep";
    static final String DIGITAL_AIRDATE = "ns_st_ddt";
    static final String CONTENT_DIST_MODEL = "ns_st_cdm ";
    static final String TIME_INIT_BROADCAST = "ns_st_tm";
    static final String GENRE = "ns_st_ge";
    static final String ID = "ns_st_ci";
    static final String EPISODE_NUMBER = "ns_st_en";
    static final String SEASON_NUMBER = "ns_st_sn";
    static final String TOTAL_SEGMENTS = "ns_st_tp";
    static final String TV_AIRDATE = "ns_st_tdt";
    static final String CLASSIFICATION_TYPE = "ns_st_ct";
    public static final String CONTENT_MEDIA_TYPE = "ns_st_cmt";
    static final String NULL = "*null";
    public static final String C2 = "c2";
    public static final String C6 = "c6";
    public static final String C3 = "c3";
    public static final String C4 = "c4";

    /**
     * Builds a new HashMap from the params' map, so callers can add or change entries without
     * touching the params object. A null params throws a NullPointerException.
     */
    public static Map<String, String> create(MediaParams params) {
        return new HashMap<>(params.map);
    }

    /**
     * Same copy as the media overload, for ad parameters.
     */
    public static Map<String, String> create(AdParams params) {
        return new HashMap<>(params.map);
    }
}
