/*
 * Frame layout whose height is forced from its measured width and a width-to-height ratio. The
 * ratio comes from the AspectRatio styleable attribute or from setAspectRatio. A ratio of 0, the
 * default, leaves normal measuring in place.
 */
package com.prilano.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.prilano.library.R;

public class AspectRatioFrameLayout
        extends FrameLayout {

    public static final String NAME = "AspectRatioFrameLayout";

    private float aspectRatio = 0;

    public AspectRatioFrameLayout(final Context context) {
        this(context, null);
    }

    public AspectRatioFrameLayout(final Context context, final AttributeSet attributeSet) {

        this(context, attributeSet, 0);
    }

    public AspectRatioFrameLayout(final Context context, final AttributeSet attributeSet, final int defaultStyle) {

        super(context, attributeSet, defaultStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatio, 0, 0);
        try {
            // A missing attribute yields 0, which turns the ratio off.
            this.aspectRatio = typedArray.getFloat(R.styleable.AspectRatio_aspectRatio, 0.f);
        } finally {
            // Recycling in finally returns the TypedArray even if reading the value throws.
            typedArray.recycle();
        }
    }

    public float getAspectRatio() {
        return this.aspectRatio;
    }

    public AspectRatioFrameLayout setAspectRatio(final float aspectRatio) {

        // Negative ratios are ignored silently, and relayout is requested only when the value
        // actually changes.
        if (aspectRatio >= 0 && this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }

        return this;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Do nothing if aspect ratio is invalid otherwise set the height accordingly
        if (aspectRatio <= 0) {
            return;
        }

        // Second pass with a fixed height, which needs the width from the first pass: a width of
        // 300 with ratio 1.5 gives an exact height of 200.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (this.getMeasuredWidth() / aspectRatio), MeasureSpec.EXACTLY));
    }
}
