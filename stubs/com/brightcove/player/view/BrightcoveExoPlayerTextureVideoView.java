/*
 * Stand-in for the Brightcove Player SDK's BrightcoveExoPlayerTextureVideoView (not served here):
 * the video view that draws ExoPlayer's video on a TextureView.
 */
package com.brightcove.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class BrightcoveExoPlayerTextureVideoView extends BaseVideoView {
    public BrightcoveExoPlayerTextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs, new TextureView(context));
    }
}
