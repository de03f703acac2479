/*
 * Stand-in for the Brightcove Player SDK's BrightcoveSeekBar (not served here): a seek bar that
 * also draws markers (ad cue points) at given progress values.
 */
package com.brightcove.player.mediacontroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

public class BrightcoveSeekBar extends SeekBar {
    private final List<Integer> markers = new ArrayList<>();
    private final Paint markerPaint = new Paint();
    private float markerWidth;
    private int markerHeight;

    public BrightcoveSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMarkerColor(int color) {
        markerPaint.setColor(color);
    }

    public void setMarkerWidth(float width) {
        markerWidth = width;
    }

    public void setMarkerHeight(int height) {
        markerHeight = height;
    }

    public void addMarker(int progress) {
        markers.add(progress);
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        float top = (getHeight() - markerHeight) / 2f;
        for (int marker : markers) {
            float x = getPaddingLeft() + (getMax() > 0 ? width * (float) marker / getMax() : 0);
            canvas.drawRect(x - markerWidth / 2, top, x + markerWidth / 2, top + markerHeight, markerPaint);
        }
    }
}
