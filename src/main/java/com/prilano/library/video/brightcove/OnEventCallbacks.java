package com.prilano.library.video.brightcove;

import com.brightcove.player.event.Event;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;

/**
 * What a player reports while it plays. Every method does nothing unless overridden.
 */
public interface OnEventCallbacks {
    /** Every progress event of the content (about every half second while it plays). */
    default void onProgress(VideoInfo videoInfo) {
    }

    /** The content played to its end (the current event is "completed"). */
    default void onComplete(VideoInfo videoInfo) {
    }

    /** One ad played to its end. */
    default void onAdComplete(Ad ad, AdEvent adEvent, Event event) {
    }

    /** The ads failed (or no ad server answered); ad and adEvent may be null. The content plays next. */
    default void onAdError(Ad ad, AdEvent adEvent, Event event) {
    }

    /** The ad break is over, whether its ads played or failed. */
    default void onAdBreakCompleted(Event event) {
    }
}
