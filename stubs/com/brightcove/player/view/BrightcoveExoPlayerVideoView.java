/*
 * Stand-in for the Brightcove Player SDK's BrightcoveExoPlayerVideoView (not served here): the
 * video view that draws ExoPlayer's video on a SurfaceView.
 */
package com.brightcove.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class BrightcoveExoPlayerVideoView extends BaseVideoView {
    public BrightcoveExoPlayerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs, new SurfaceView(context));
    }
}
