/*
 * Stand-in for the Brightcove Player SDK's ExoPlayerVideoDisplayComponent (not served here): it
 * plays a video's source through ExoPlayer 2.14.2 on the view's SurfaceView or TextureView, hands
 * out that ExoPlayer, and emits the video view's events: didPlay and didPause, progress (on starting
 * to play, every half second while playing and at the end, with playheadPosition and duration in
 * ms), then completed at the end, error when ExoPlayer fails.
 */
package com.brightcove.player.display;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventType;
import com.brightcove.player.model.Video;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.HashMap;
import java.util.Map;

public class ExoPlayerVideoDisplayComponent extends VideoDisplayComponent {
    private static final int PROGRESS_INTERVAL_MS = 500;

    private final View renderView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SimpleExoPlayer exoPlayer;
    private Video video;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (exoPlayer != null && exoPlayer.isPlaying()) {
                emit(EventType.PROGRESS);
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public ExoPlayerVideoDisplayComponent(View renderView, EventEmitter eventEmitter) {
        super(eventEmitter);
        this.renderView = renderView;
    }

    /** Null until the first video is opened. */
    public ExoPlayer getExoPlayer() {
        return exoPlayer;
    }

    public void open(Context context, Video video) {
        if (exoPlayer == null) {
            exoPlayer = new SimpleExoPlayer.Builder(context).build();
            if (renderView instanceof TextureView) {
                exoPlayer.setVideoTextureView((TextureView) renderView);
            } else {
                exoPlayer.setVideoSurfaceView((SurfaceView) renderView);
            }
            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    emit(isPlaying ? EventType.DID_PLAY : EventType.DID_PAUSE);
                    handler.removeCallbacks(progress);
                    if (isPlaying) {
                        emit(EventType.PROGRESS);
                        handler.postDelayed(progress, PROGRESS_INTERVAL_MS);
                    }
                }

                @Override
                public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_ENDED) {
                        emit(EventType.PROGRESS);
                        emit(EventType.COMPLETED);
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    Map<String, Object> properties = new HashMap<>();
                    properties.put("error", error);
                    eventEmitter.emit(EventType.ERROR, properties);
                }
            });
        }
        this.video = video;
        exoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(video.getSourceUrl())));
        exoPlayer.prepare();
    }

    private void emit(String eventType) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("video", video);
        properties.put("playheadPosition", exoPlayer.getCurrentPosition());
        properties.put("duration", exoPlayer.getDuration() == C.TIME_UNSET ? 0L : exoPlayer.getDuration());
        eventEmitter.emit(eventType, properties);
    }
}
