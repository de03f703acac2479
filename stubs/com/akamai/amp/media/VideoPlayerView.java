/*
 * Stand-in for the Akamai AMP Android SDK's VideoPlayerView (not served here). The real player
 * plays HLS only with a valid AMP licence; this stand-in cannot check a licence, so it refuses
 * every licence it is given: playAudio reports PLAYER_EVENT_TYPE_ERROR and nothing plays.
 */
package com.akamai.amp.media;

import android.os.Handler;
import android.os.Looper;

import com.akamai.amp.media.elements.MediaResource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoPlayerView {
    private final List<IPlayerEventsListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean error;

    /** Kept, never accepted: there is no licence check here. */
    public void setLicense(String license) {
        error = true;
    }

    public void setLogEnabled(boolean enabled) {
    }

    public void addEventsListener(IPlayerEventsListener listener) {
        listeners.add(listener);
    }

    public void removeEventsListener(IPlayerEventsListener listener) {
        listeners.remove(listener);
    }

    /** The licence is refused (or was never given), so playback fails with an error event. */
    public void playAudio(MediaResource resource) {
        error = true;
        handler.post(() -> {
            for (IPlayerEventsListener listener : listeners) {
                listener.onPlayerEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
            }
        });
    }

    public long getTimePositionMS() {
        return 0;
    }

    public int getDuration() {
        return 0;
    }

    public void stop() {
    }

    public void onDestroy() {
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isPlaying() {
        return false;
    }

    public boolean isError() {
        return error;
    }
}
