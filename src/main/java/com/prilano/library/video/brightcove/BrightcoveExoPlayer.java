/*
 * Wraps a Brightcove ExoPlayer video view in a relative layout that fills its parent. All
 * constructors chain to the three-argument one, which inflates the layout into this view, keeps
 * the found player view and lifts the inherited overlays above it. Teardown releases the
 * ExoPlayer, reached through the display component, before the base class cleanup runs.
 */
package com.prilano.library.video.brightcove;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.brightcove.player.display.ExoPlayerVideoDisplayComponent;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.google.android.exoplayer2.ExoPlayer;
import com.prilano.library.video.R;

public class BrightcoveExoPlayer extends BrightcoveBasePlayer<BrightcoveExoPlayerVideoView> {
    public static final String NAME = "BrightcoveExoPlayer";

    public BrightcoveExoPlayer(final Context context) {
        this(context, null);
    }

    public BrightcoveExoPlayer(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrightcoveExoPlayer(final Context context,
                               final AttributeSet attrs,
                               final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflated with attach set to true, so the layout becomes children of this view and the
        // lookup below can find the player.
        LayoutInflater.from(getContext()).inflate(R.layout.brightcoveexoplayer_, this, true);
        player = findViewById(R.id.brightcovebaseplayer_player);
        // Moves the inherited text and progress views to the end of the child list so they draw
        // over the player just inflated.
        textView.bringToFront();
        progressBar.bringToFront();
        final RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.setMargins(0, 0, 0, 0);
        setLayoutParams(layoutParams);
    }

    @Override
    public void onDestroy() {
        // A null player, as below Jelly Bean or with no display component, is skipped and only the
        // base cleanup runs.
        if (getExoPlayer() != null) {
            getExoPlayer().release();
        }
        super.onDestroy();
    }

    public ExoPlayerVideoDisplayComponent getExoPlayerVideoDisplayComponent() {
        return (ExoPlayerVideoDisplayComponent) getVideoDisplayComponent();
    }

    public ExoPlayer getExoPlayer() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return null;
        }

        if (getExoPlayerVideoDisplayComponent() != null) {
            return getExoPlayerVideoDisplayComponent().getExoPlayer();
        }

        return null;
    }
}
