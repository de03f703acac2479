/*
 * Wraps a texture-backed Brightcove ExoPlayer video view in a relative layout that fills its
 * parent. All constructors chain to the three-argument one, which inflates the layout into this
 * view, keeps the found player view and raises the inherited overlays above it. The ExoPlayer is
 * reached through the player's own video display and released before the base class cleanup runs.
 */
package com.prilano.library.video.brightcove;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.brightcove.player.display.ExoPlayerVideoDisplayComponent;
import com.brightcove.player.view.BrightcoveExoPlayerTextureVideoView;
import com.google.android.exoplayer2.ExoPlayer;
import com.prilano.library.video.R;

public class BrightcoveTextureExoPlayer extends BrightcoveBasePlayer<BrightcoveExoPlayerTextureVideoView> {
    public static final String NAME = "BrightcoveTextureExoPlayer";

    public BrightcoveTextureExoPlayer(final Context context) {
        this(context, null);
    }

    public BrightcoveTextureExoPlayer(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrightcoveTextureExoPlayer(final Context context, final AttributeSet attrs,
                                      final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflated with attach set to true, so the layout becomes children of this view and the
        // lookup below can find the player.
        LayoutInflater.from(getContext()).inflate(R.layout.brightcovetextureexoplayer_, this, true);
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
        if (getExoPlayer() != null) {
            getExoPlayer().release();
        }
        super.onDestroy();
    }

    public ExoPlayerVideoDisplayComponent getExoPlayerVideoDisplayComponent() {
        // Returns null when no player view was found or it has no video display; otherwise casts
        // the display, which throws ClassCastException if it is not an ExoPlayer display
        // component.
        return player != null && player.getVideoDisplay() != null
                ? (ExoPlayerVideoDisplayComponent) player.getVideoDisplay()
                : null;
    }

    public ExoPlayer getExoPlayer() {
        // Below Jelly Bean null is returned without touching the display, so onDestroy then skips
        // the release.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return null;
        }

        if (getExoPlayerVideoDisplayComponent() != null) {
            return getExoPlayerVideoDisplayComponent().getExoPlayer();
        }

        return null;
    }
}
