/*
 * Stand-in for the Brightcove Player SDK's BrightcoveMediaController (not served here). It
 * inflates the control bar layout it is given (its root a BrightcoveControlBar holding the SDK's
 * ids play, rewind, current_time, seek_bar and end_time) over the bottom of the video view, and
 * runs those controls from the view's events: play toggles play and pause, rewind goes back ten
 * seconds, the seek bar and the times follow progress and the seek bar seeks.
 */
package com.brightcove.player.mediacontroller;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brightcove.player.R;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.EventType;
import com.brightcove.player.view.BaseVideoView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BrightcoveMediaController {
    private static final int REWIND_MS = 10000;

    private final BaseVideoView videoView;
    private final BrightcoveControlBar controlBar;
    /** The token of the listener that this controller added last for each event type. */
    private final Map<String, Integer> listeners = new HashMap<>();

    public BrightcoveMediaController(BaseVideoView videoView, int layoutId) {
        this.videoView = videoView;
        controlBar = (BrightcoveControlBar) LayoutInflater.from(videoView.getContext()).inflate(layoutId, videoView, false);
        videoView.addView(controlBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        Button play = controlBar.findViewById(R.id.play);
        SeekBar seekBar = controlBar.findViewById(R.id.seek_bar);
        TextView currentTime = controlBar.findViewById(R.id.current_time);
        TextView endTime = controlBar.findViewById(R.id.end_time);
        play.setOnClickListener(v -> {
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.start();
            }
        });
        controlBar.findViewById(R.id.rewind).setOnClickListener(
                v -> videoView.seekTo(Math.max(0, videoView.getCurrentPosition() - REWIND_MS)));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                videoView.seekTo(bar.getProgress());
            }
        });
        addListener(EventType.DID_PLAY, event -> play.setText("Pause"));
        addListener(EventType.DID_PAUSE, event -> play.setText("Play"));
        addListener(EventType.PROGRESS, event -> {
            int position = ((Number) event.properties.get("playheadPosition")).intValue();
            int duration = ((Number) event.properties.get("duration")).intValue();
            seekBar.setMax(duration);
            seekBar.setProgress(position);
            currentTime.setText(time(position));
            endTime.setText(time(duration));
        });
        addListener(EventType.CONFIGURATION_CHANGED, event -> controlBar.setVisibility(View.VISIBLE));
    }

    public BrightcoveControlBar getBrightcoveControlBar() {
        return controlBar;
    }

    public int addListener(String eventType, EventListener listener) {
        int token = videoView.getEventEmitter().on(eventType, listener);
        listeners.put(eventType, token);
        return token;
    }

    public void removeListener(String eventType) {
        Integer token = listeners.remove(eventType);
        if (token != null) {
            videoView.getEventEmitter().off(eventType, token);
        }
    }

    public void hide() {
        controlBar.setVisibility(View.GONE);
    }

    private static String time(int ms) {
        return String.format(Locale.US, "%d:%02d", ms / 60000, ms / 1000 % 60);
    }
}
