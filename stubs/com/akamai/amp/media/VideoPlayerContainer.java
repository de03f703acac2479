/*
 * Stand-in for the Akamai AMP Android SDK's VideoPlayerContainer (not served here): it creates
 * its audio player, reports it through the callback, and prepares a MediaResource for a URL,
 * reporting it ready (or an error for an empty URL) on the main thread.
 */
package com.akamai.amp.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.errors.ErrorType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoPlayerContainer {
    private final List<VideoPlayerContainerCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VideoPlayerView audioPlayer = new VideoPlayerView();
    private int defaultMode;

    public VideoPlayerContainer(Context context) {
    }

    /** The player exists from the start, so a new callback hears onVideoPlayerCreated next. */
    public void addVideoPlayerContainerCallback(VideoPlayerContainerCallback callback) {
        callbacks.add(callback);
        handler.post(() -> {
            if (callbacks.contains(callback)) {
                callback.onVideoPlayerCreated();
            }
        });
    }

    public void removeVideoPlayerContainerCallback(VideoPlayerContainerCallback callback) {
        callbacks.remove(callback);
    }

    public void setDefaultMode(int mode) {
        defaultMode = mode;
    }

    public VideoPlayerView getAudioPlayer() {
        return audioPlayer;
    }

    public void prepareResource(String url) {
        handler.post(() -> {
            for (VideoPlayerContainerCallback callback : callbacks) {
                if (TextUtils.isEmpty(url)) {
                    callback.onResourceError(ErrorType.INVALID_URL, new IllegalArgumentException("no URL"));
                } else {
                    callback.onResourceReady(new MediaResource(url));
                }
            }
        });
    }

    public interface VideoPlayerContainerCallback {
        void onVideoPlayerCreated();

        void onResourceReady(MediaResource resource);

        void onResourceError(ErrorType errorType, Exception exception);
    }
}
