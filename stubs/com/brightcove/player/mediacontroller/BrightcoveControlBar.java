/*
 * Stand-in for the Brightcove Player SDK's BrightcoveControlBar (not served here): the bar of
 * controls that a media controller lays over its video view, at the bottom or the top.
 */
package com.brightcove.player.mediacontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class BrightcoveControlBar extends LinearLayout {
    public BrightcoveControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAlign(boolean alignBottom) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = alignBottom ? Gravity.BOTTOM : Gravity.TOP;
            setLayoutParams(params);
        }
    }
}
