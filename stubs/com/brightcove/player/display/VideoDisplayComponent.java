/*
 * Stand-in for the Brightcove Player SDK's VideoDisplayComponent (not served here): what shows a
 * video view's video and reports its playback as events.
 */
package com.brightcove.player.display;

import com.brightcove.player.event.EventEmitter;

public class VideoDisplayComponent {
    protected final EventEmitter eventEmitter;

    public VideoDisplayComponent(EventEmitter eventEmitter) {
        this.eventEmitter = eventEmitter;
    }
}
