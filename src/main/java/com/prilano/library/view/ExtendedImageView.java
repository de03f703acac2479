/*
 * Image view that can fix its height from its width and an aspect ratio, as the aspect-ratio
 * layouts do. On each frame change it also builds an image matrix that scales the drawable to
 * cover the whole content area without distortion. It then shifts the drawable so the chosen crop
 * anchor stays visible. The crop type set through setCropType is read by setFrame, and changing it
 * triggers a new layout pass so the matrix is rebuilt.
 */
package com.prilano.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.prilano.library.R;

public class ExtendedImageView extends ImageView {
    public static final String NAME = "ExtendedImageView";

    private static final float RATIO_DEFORMATION = 0.01f;

    /**
     * Crop anchors; setCropType accepts only these ten values.
     */
    public static final int UNDEFINED = 0;
    public static final int TOP_LEFT = 1;
    public static final int TOP_CENTER = 2;
    public static final int TOP_RIGHT = 3;
    public static final int BOTTOM_LEFT = 4;
    public static final int BOTTOM_CENTER = 5;
    public static final int BOTTOM_RIGHT = 6;
    public static final int LEFT_CENTER = 7;
    public static final int RIGHT_CENTER = 8;
    public static final int CENTER = 9;

    private float aspectRatio = 0;

    /**
     * With UNDEFINED, both translation switches fall to their default branch, so the image stays
     * aligned to the top-left corner.
     */
    private int cropType = UNDEFINED;

    public ExtendedImageView(final Context context) {
        this(context, null);
    }

    public ExtendedImageView(final Context context, final AttributeSet attr) {
        this(context, attr, 0);
    }

    public ExtendedImageView(final Context context, final AttributeSet attr, final int defaultStyle) {
        super(context, attr, defaultStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attr, R.styleable.AspectRatio, 0, 0);
        try {
            // Without the attribute the ratio is 0, so the view measures normally.
            this.aspectRatio = typedArray.getFloat(R.styleable.AspectRatio_aspectRatio, 0.f);
        } finally {
            typedArray.recycle();
        }
    }

    public float getAspectRatio() {
        return this.aspectRatio;
    }

    public ExtendedImageView setAspectRatio(final float aspectRatio) {
        // Unlike the layouts, negative values are stored here too; onMeasure treats anything at or
        // below 0 as no ratio.
        if (this.aspectRatio != aspectRatio) {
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

        // With a width of 300 and ratio 2, the height is fixed at exactly 150.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (getMeasuredWidth() / aspectRatio), MeasureSpec.EXACTLY));
    }

    /**
     * Set the cropType to be used to in order to offer solution to fill the view without distorting the image.
     *
     * @param cropType Crop type to be used.
     * @return Himself.
     */

    public ExtendedImageView setCropType(final int cropType) {

        // Unknown values and the current value are both ignored, leaving the view untouched.
        if (this.cropType != cropType && (cropType == UNDEFINED
                || cropType == TOP_LEFT
                || cropType == TOP_CENTER
                || cropType == TOP_RIGHT
                || cropType == BOTTOM_LEFT
                || cropType == BOTTOM_CENTER
                || cropType == BOTTOM_RIGHT
                || cropType == LEFT_CENTER
                || cropType == RIGHT_CENTER
                || cropType == CENTER)) {
            this.cropType = cropType;

            setWillNotCacheDrawing(false);

            // The layout pass calls setFrame again, which rebuilds the matrix with the new crop
            // type.
            requestLayout();
            invalidate();
        }
        return this;
    }

    @Override
    protected boolean setFrame(final int left, final int top, final int right, final int bottom) {

        // Sizes come from the new frame, so the first layout and each resize get their matrix.
        final Drawable drawable = getDrawable();

        // The content area excludes padding, so a 200-pixel-wide frame with 10 pixels of padding
        // on each side gives 180.
        final int viewWidth = right - left - getPaddingLeft() - getPaddingRight();
        final int viewHeight = bottom - top - getPaddingTop() - getPaddingBottom();

        // Without a drawable or with an empty content area, the matrix is left as it was and only
        // the frame is applied.
        if (drawable != null && viewWidth > 0 && viewHeight > 0) {

            final float intrinsicWidth = drawable.getIntrinsicWidth();
            final float intrinsicHeight = drawable.getIntrinsicHeight();

            final float yScale = (float) (viewHeight) / (intrinsicHeight);
            final float xScale = (float) (viewWidth) / (intrinsicWidth);

            // Try to fill the view
            float scale = yScale;
            // The larger of the two scales is used so the drawable covers both dimensions. A
            // 300x200 area and a 100x100 image give xScale 3 and yScale 2, so scale is 3 and fitXY
            // is true.
            boolean fitXY = xScale > yScale;
            if (fitXY) {

                // We might have to take the width
                scale = xScale;
            }

            // Compute the matrix
            final Matrix matrix = getImageMatrix();
            // setScale replaces the whole matrix, so translations from earlier frames never
            // accumulate.
            matrix.setScale(scale, scale);

            final float newWidth = (intrinsicWidth * scale);
            final float newHeight = intrinsicHeight * scale;

            float translateY = 0f;
            float translateX = 0f;
            if (fitXY) {
                // Here the height overflows, so only a vertical shift applies; top anchors, CENTER
                // and other values keep the top edge aligned.
                switch (cropType) {
                    case TOP_LEFT:
                    case TOP_CENTER:
                    case TOP_RIGHT:
                        break;
                    case BOTTOM_LEFT:
                    case BOTTOM_CENTER:
                    case BOTTOM_RIGHT:
                        // In the 300x200 example the scaled height is 300, so translateY is -100
                        // and the image's bottom meets the view's bottom.
                        translateY = viewHeight - newHeight;
                        break;
                    case LEFT_CENTER:
                    case RIGHT_CENTER:
                        // In the same example this gives -50, splitting the overflow evenly
                        // between top and bottom.
                        translateY = (viewHeight - newHeight) / 2.f;
                        break;
                    case CENTER:
                    default:
                        break;
                }
            } else {
                // Here the width overflows, so only a horizontal shift applies: a 200x300 area
                // with a 100x100 image gives scale 3 and a width of 300.
                switch (cropType) {
                    case TOP_LEFT:
                    case BOTTOM_LEFT:
                    case LEFT_CENTER:
                    case CENTER:
                    default:
                        break;
                    case TOP_CENTER:
                    case BOTTOM_CENTER:
                        // In that case this gives -50, centring horizontally.
                        translateX = (viewWidth - newWidth) / 2.f;
                        break;
                    case BOTTOM_RIGHT:
                    case TOP_RIGHT:
                    case RIGHT_CENTER:
                        // In that case this gives -100, aligning the right edges.
                        translateX = viewWidth - newWidth;
                        break;

                }
            }

            // postTranslate applies after the scale, so the offsets are in view pixels.
            matrix.postTranslate(translateX, translateY);
            setImageMatrix(matrix);
        }

        // The matrix is prepared before the frame is applied, and the platform's result is
        // returned unchanged.
        return super.setFrame(left, top, right, bottom);
    }
}
