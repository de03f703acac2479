/*
 * Relative layout whose height is derived from its measured width divided by an aspect ratio. The
 * ratio is read from the AspectRatio attribute at construction, or set later through
 * setAspectRatio. Any ratio at or below 0 keeps the platform's own measurement untouched.
 */
package com.prilano.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.prilano.library.R;

public class AspectRatioRelativeLayout
        extends RelativeLayout {

    public static final String NAME = "AspectRatioRelativeLayout";

    private float aspectRatio = 0;

    public AspectRatioRelativeLayout(final Context context) {

        this(context, null);
    }

    public AspectRatioRelativeLayout(final Context context,
                                     final AttributeSet attributeSet) {
        this(context,
                attributeSet,
                0);
    }

    public AspectRatioRelativeLayout(final Context context,
                                     final AttributeSet attributeSet,
                                     final int defaultStyle) {
        super(context,
                attributeSet,
                defaultStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet,
                R.styleable.AspectRatio,
                0,
                0);
        try {
            // Absent attribute reads as 0.f, which onMeasure treats as no ratio.
            this.aspectRatio = typedArray.getFloat(R.styleable.AspectRatio_aspectRatio, 0.f);
        } finally {
            // The finally block releases the styled attributes whether or not reading succeeds.
            typedArray.recycle();
        }
    }

    public float getAspectRatio() {

        return this.aspectRatio;
    }

    public AspectRatioRelativeLayout setAspectRatio(final float aspectRatio) {

        // Rejects negative values and skips relayout when the ratio is unchanged; setting 0
        // disables the ratio.
        if (aspectRatio >= 0 && this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }

        return this;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        // The first pass fixes the measured width that the height calculation below depends on.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Do nothing if aspect ratio is invalid otherwise set the height accordingly
        if (aspectRatio <= 0) {
            return;
        }

        // The height is truncated to int: a width of 400 with ratio 1.7777 gives 225.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec((int) (this.getMeasuredWidth() / aspectRatio),
                        MeasureSpec.EXACTLY));
    }
}
