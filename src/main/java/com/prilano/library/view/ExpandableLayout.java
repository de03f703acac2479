package com.prilano.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.prilano.library.R;

import java.util.EventListener;

/**
 * The class ExpandableLayout provides a custom layout which should have:
 * <ul>
 * <li>one and only one direct child with id "expandableLayout_topView"</li>
 * <li>one and only one direct child with id "expandableLayout_bottomView"</li>
 * </ul>
 * This layout allows to show or hide animatively a bottom view.
 */
public class ExpandableLayout extends LinearLayout {
    public static final String NAME = "ExpandableLayout";



    private static final int OFFSET = 50;

    /**
     * Natural height of the bottom view, refreshed on every measure pass. It is the target height
     * for expanding.
     */
    private int bottomViewHeight;
    /**
     * Starts false, matching the zero height given to the bottom view in onFinishInflate.
     */
    private boolean isExpanded;
    protected View topView;
    protected View bottomView;

    private OnExpandListener onExpandListener;
    private OnCollapseListener onCollapseListener;

    public ExpandableLayout(final Context context) {
        this(context, null);
    }

    public ExpandableLayout(final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ExpandableLayout(final Context context, final AttributeSet attributeSet, final int defaultStyle) {
        super(context, attributeSet, defaultStyle);

        setOrientation(VERTICAL);
    }

    /**
     * Transform this layout in a collapsed state.
     *
     * @param duration Collapse animation duration ( in ms).
     * @param delay    Collapse animation delay (in ms).
     * @return Himself.
     */
    public ExpandableLayout collapse(final int duration, final int delay) {
        // Does nothing when already collapsed. The state flips as soon as the call returns, before
        // any animation ends, so a call made during the animation sees the new state.
        if (isExpanded) {
            if (duration > 0) {
                final Animation animation = new DefaultAnimation(bottomViewHeight, 0);
                animation.setDuration(duration);
                animation.setStartOffset(delay);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(final Animation animation) {
                        //do nothing.
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                        //do nothing.
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        if (onCollapseListener != null) {
                            onCollapseListener.onCollapse(topView, bottomView);
                        }
                    }
                });
                // Stops a running expand animation first, so two animations don't compete over the
                // bottom view's height.
                bottomView.clearAnimation();
                bottomView.startAnimation(animation);
            } else {
                // With a duration of 0 or less, the change is applied at once and the listener is
                // called synchronously. Without layout params nothing changes and no listener is
                // called, yet the state still flips.
                final ViewGroup.LayoutParams layoutParams = bottomView.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.height = 0;
                    bottomView.setLayoutParams(layoutParams);
                    if (onCollapseListener != null) {
                        onCollapseListener.onCollapse(topView, bottomView);
                    }
                }
            }

            isExpanded = false;
        }

        return this;
    }

    /**
     * Transform this layout in a expanded state.
     *
     * @param duration Expand animation duration ( in ms).
     * @param delay    Expand animation delay (in ms).
     * @return Himself.
     */

    public ExpandableLayout expand(final int duration, final int delay) {
        if (!isExpanded) {
            // Target height is the measured height, which already includes the bottom view's
            // padding. For example, 120 of content plus 8 top and 8 bottom gives 136.
            final int expandHeight = bottomViewHeight;
            if (duration > 0) {
                // The listener fires only when the animation ends, which is after the start offset
                // plus the duration.
                final Animation animation = new DefaultAnimation(0, expandHeight);
                animation.setDuration(duration);
                animation.setStartOffset(delay);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(final Animation animation) {
                        //do nothing.
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                        //do nothing.
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        if (onExpandListener != null) {
                            onExpandListener.onExpand(topView, bottomView);
                        }
                    }
                });
                // Cancels a running collapse animation so its height updates don't fight this one.
                bottomView.clearAnimation();
                bottomView.startAnimation(animation);
            } else {
                final ViewGroup.LayoutParams layoutParams = bottomView.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.height = expandHeight;
                    bottomView.setLayoutParams(layoutParams);
                    if (onExpandListener != null) {
                        onExpandListener.onExpand(topView, bottomView);
                    }
                }
            }

            isExpanded = true;
        }

        return this;
    }

    /**
     * Check if this layout is in a expanded state.
     *
     * @return <code>true</code> if expanded, <code>false</code> either.
     */
    public boolean isExpanded() {
        return isExpanded;
    }

    /**
     * Get the top view of the expandable layout.
     *
     * @return top view of the expandable layout, <code>null</code> if not found or not initialized yet.
     */
    public View getTopView() {
        return this.topView;
    }

    /**
     * Get the bottom view of the expandable layout.
     *
     * @return bottom view of the expandable layout, <code>null</code> if not found or not initialized yet.
     */
    public View getBottomView() {
        return this.bottomView;
    }

    /**
     * Set a callback to be called when the expand state is reach.
     *
     * @param listener Callback to be called when the expand state is reach.
     * @return Himself.
     */
    public ExpandableLayout setOnExpandListener(final OnExpandListener listener) {
        this.onExpandListener = listener;

        return this;
    }

    /**
     * Set a callback to be called when the collapse state is reach.
     *
     * @param listener Callback to be called when the collapse state is reach.
     * @return Himself.
     */
    public ExpandableLayout setOnCollapseListener(final OnCollapseListener listener) {
        this.onCollapseListener = listener;

        return this;
    }

    @Override
    protected void onFinishInflate() throws IllegalArgumentException {
        super.onFinishInflate();

        // Both views must exist after inflation. Otherwise inflation fails with
        // IllegalArgumentException.
        this.topView = findViewById(R.id.expandableLayout_topView);
        this.bottomView = findViewById(R.id.expandableLayout_bottomView);

        if (topView == null) {
            throw new IllegalArgumentException(NAME + ".onFinishInflate() :: R.id.expandableLayout_topView returns null");
        }

        if (bottomView == null) {
            throw new IllegalArgumentException(NAME + ".onFinishInflate() :: R.id.expandableLayout_bottomView returns null");
        }

        // The bottom view starts collapsed at height 0. Its layout params are assumed non-null
        // here.
        final ViewGroup.LayoutParams layoutParams = bottomView.getLayoutParams();
        layoutParams.height = 0;
        bottomView.setLayoutParams(layoutParams);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Measures the bottom view with no height limit to learn its full height, even while its
        // layout height is 0. This needs bottomView to have been set by onFinishInflate, and it
        // must run before super.onMeasure.
        bottomView.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
        this.bottomViewHeight = bottomView.getMeasuredHeight();

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Called when the collapse animation ends, or immediately when the duration is 0 or less.
     */
    public interface OnCollapseListener extends EventListener {

        /**
         * Method which should be called when the callback assign
         * to {@link #setOnCollapseListener(OnCollapseListener)} is executed.
         *
         * @param topView    Top view of the ExpandableLayout.
         * @param bottomView Bottom view of the ExpandableLayout.
         */
        void onCollapse(final View topView, final View bottomView);
    }

    /**
     * Called when the expand animation ends, or immediately when the duration is 0 or less.
     */
    public interface OnExpandListener extends EventListener {

        /**
         * Method which should be called when the callback assign
         * to {@link #setOnExpandListener(OnExpandListener)} is executed.
         *
         * @param topView    Top view of the ExpandableLayout.
         * @param bottomView Bottom view of the ExpandableLayout.
         */
        void onExpand(final View topView, final View bottomView);
    }

    /**
     * Interpolates the bottom view's height linearly in time. For example, from 0 to 136 at time
     * 0.5 gives 68.
     */
    private final class DefaultAnimation extends Animation {
        private final int mStartHeight;
        private final int mDeltaHeight;

        public DefaultAnimation(final int startHeight, final int endHeight) {
            this.mStartHeight = startHeight;
            this.mDeltaHeight = endHeight - startHeight;
        }

        @Override
        protected void applyTransformation(final float interpolatedTime, final Transformation t) {
            final ViewGroup.LayoutParams layoutParams = bottomView.getLayoutParams();
            layoutParams.height = (int) (mStartHeight + mDeltaHeight * interpolatedTime);
            bottomView.setLayoutParams(layoutParams);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
