/*
 * Stand-in for the Brightcove Player SDK's BaseVideoView (not served here): a frame holding the
 * surface that the video is drawn on, its display component, its event emitter and its media
 * controller; it plays the video added to it.
 */
package com.brightcove.player.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.brightcove.player.display.ExoPlayerVideoDisplayComponent;
import com.brightcove.player.display.VideoDisplayComponent;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventType;
import com.brightcove.player.mediacontroller.BrightcoveMediaController;
import com.brightcove.player.model.Video;
import com.google.android.exoplayer2.ExoPlayer;

public abstract class BaseVideoView extends FrameLayout {
    private final EventEmitter eventEmitter = new EventEmitter();
    private final ExoPlayerVideoDisplayComponent videoDisplay;
    private BrightcoveMediaController mediaController;

    protected BaseVideoView(Context context, AttributeSet attrs, View renderView) {
        super(context, attrs);
        addView(renderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        videoDisplay = new ExoPlayerVideoDisplayComponent(renderView, eventEmitter);
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    public VideoDisplayComponent getVideoDisplay() {
        return videoDisplay;
    }

    public BrightcoveMediaController getBrightcoveMediaController() {
        return mediaController;
    }

    public void setMediaController(BrightcoveMediaController mediaController) {
        this.mediaController = mediaController;
    }

    /** Opens the video's source; start() plays it. */
    public void add(Video video) {
        videoDisplay.open(getContext(), video);
    }

    public void start() {
        exoPlayer().play();
    }

    public void pause() {
        exoPlayer().pause();
    }

    public void seekTo(int positionMs) {
        exoPlayer().seekTo(positionMs);
    }

    public boolean isPlaying() {
        return exoPlayer() != null && exoPlayer().isPlaying();
    }

    public int getCurrentPosition() {
        return exoPlayer() == null ? 0 : (int) exoPlayer().getCurrentPosition();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        eventEmitter.emit(EventType.CONFIGURATION_CHANGED, null);
    }

    private ExoPlayer exoPlayer() {
        return videoDisplay.getExoPlayer();
    }
}
