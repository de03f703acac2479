/*
 * Stand-in for the Brightcove Player SDK's VideoListener (not served here): hears the video that
 * the Catalog found, or why it found none.
 */
package com.brightcove.player.edge;

import com.brightcove.player.model.Video;

public abstract class VideoListener {
    public abstract void onVideo(Video video);

    public void onError(String error) {
    }
}
