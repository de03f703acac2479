/*
 * Stand-in for the Brightcove Player SDK's EventType (not served here): the event types that the
 * stand-in video view, its controller and the app's player wrapper emit and hear.
 */
package com.brightcove.player.event;

public final class EventType {
    public static final String PROGRESS = "progress";
    public static final String COMPLETED = "completed";
    public static final String DID_PLAY = "didPlay";
    public static final String DID_PAUSE = "didPause";
    public static final String ERROR = "error";
    public static final String CONFIGURATION_CHANGED = "configurationChanged";
    public static final String ADS_MANAGER_LOADED = "adsManagerLoaded";
    public static final String AD_COMPLETED = "adCompleted";
    public static final String AD_ERROR = "adError";
    public static final String AD_BREAK_COMPLETED = "adBreakCompleted";

    private EventType() {
    }
}
