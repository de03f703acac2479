/*
 * Stand-in for the Akamai AMP Android SDK's IPlayerEventsListener (not served here): what a
 * VideoPlayerView reports its events to.
 */
package com.akamai.amp.media;

public interface IPlayerEventsListener {
    /** The event code of an error (the app switches on 0 update, 1 and 3 playing, 2 finished, 21 stopped). */
    int PLAYER_EVENT_TYPE_ERROR = 4;

    boolean onPlayerEvent(int eventType);

    boolean onPlayerExtendedEvent(int eventType, int code, int extra);
}
