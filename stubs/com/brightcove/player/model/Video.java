/*
 * Stand-in for the Brightcove Player SDK's Video (not served here): a video of the catalogue, its
 * id, duration in milliseconds and the address of the source that is played.
 */
package com.brightcove.player.model;

public class Video {
    private final String id;
    private final int duration;
    private final String sourceUrl;

    public Video(String id, int duration, String sourceUrl) {
        this.id = id;
        this.duration = duration;
        this.sourceUrl = sourceUrl;
    }

    public String getId() {
        return id;
    }

    public int getDuration() {
        return duration;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }
}
