/*
 * Carries what the Brightcove player hands its progress and completion callbacks: the found video,
 * the triggering event and the playhead in milliseconds. All three are set once in the constructor
 * and only read afterwards.
 */
package com.prilano.library.video.brightcove;

import com.brightcove.player.event.Event;
import com.brightcove.player.model.Video;

/**
 * The video being played, the event being reported and the playhead position then (ms).
 */
public class VideoInfo {
    private final Video video;
    private final Event currentEvent;
    private final long currentPosition;

    public VideoInfo(final Video video, final Event currentEvent, final long currentPosition) {
        this.video = video;
        this.currentEvent = currentEvent;
        this.currentPosition = currentPosition;
    }

    public Video getVideo() {
        return video;
    }

    public Event getCurrentEvent() {
        return currentEvent;
    }

    public long getCurrentPosition() {
        return currentPosition;
    }
}
