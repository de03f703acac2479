/*
 * Horizontal scroll view that reports each overScrollBy call to an optional listener before
 * handing it to the platform. It can also hide the horizontal over-scroll limit. When the ignore
 * flag is set, the listener sees -1 as the horizontal limit and the platform gets 0. Both values
 * are derived from the flag stored by the most recent setOnOverScrollByListener call.
 */
package com.prilano.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java9.util.Optional;

public class ExtendedHorizontalScrollView extends HorizontalScrollView {
    public static final String NAME = "ExtendedScrollView";

    /**
     * Empty until a listener is set; while empty, overScrollBy only delegates to the platform.
     */
    private Optional<OnOverScrollByListener> onOverScrollByListener = Optional.empty();
    /**
     * Read on every overScrollBy call, so changing it through the setter takes effect on the next
     * scroll.
     */
    private boolean shouldIgnoreMaxOverScrollX;

    public ExtendedHorizontalScrollView(final Context context,
                                        final AttributeSet attrs,
                                        final int defStyleAttr) {
        super(context,
                attrs,
                defStyleAttr);
    }

    public ExtendedHorizontalScrollView(final Context context) {
        this(context,
                null);
    }

    public ExtendedHorizontalScrollView(final Context context,
                                        final AttributeSet attrs) {
        this(context,
                attrs,
                0);
    }

    /**
     * @param shouldIgnoreMaxOverScrollX When true, the listener gets -1 for maxOverScrollX and
     *                                   {@link HorizontalScrollView#overScrollBy(int,
     *                                   int, int, int, int, int, int, int,
     *                                   boolean)} gets 0, so the view still reaches both ends.
     */
    public void setOnOverScrollByListener(final boolean shouldIgnoreMaxOverScrollX,
                                          final OnOverScrollByListener onOverScrollByListener) {
        this.shouldIgnoreMaxOverScrollX = shouldIgnoreMaxOverScrollX;
        // Optional.of throws NullPointerException for a null listener, so this method cannot clear
        // the listener.
        this.onOverScrollByListener = Optional.of(onOverScrollByListener);
    }

    @Override
    protected boolean overScrollBy(final int deltaX,
                                   final int deltaY,
                                   final int scrollX,
                                   final int scrollY,
                                   final int scrollRangeX,
                                   final int scrollRangeY,
                                   final int maxOverScrollX,
                                   final int maxOverScrollY,
                                   final boolean isTouchEvent) {
        // The listener receives the substituted -1 and super no less than 0. For example, a max of
        // 40 becomes -1 for the listener and 0 for super when ignoring is on.
        final int finalMaxOverScrollX = shouldIgnoreMaxOverScrollX ? -1 : maxOverScrollX;
        // The listener runs before the platform handles the scroll and gets every argument
        // unchanged except the horizontal limit.
        onOverScrollByListener.ifPresent(listener -> listener.onOverScrollBy(deltaX,
                deltaY,
                scrollX,
                scrollY,
                scrollRangeX,
                scrollRangeY,
                finalMaxOverScrollX,
                maxOverScrollY,
                isTouchEvent));
        // Clamping keeps a non-negative limit as passed; only the -1 substitute becomes 0. The
        // platform's result is returned as is.
        return super.overScrollBy(deltaX,
                deltaY,
                scrollX,
                scrollY,
                scrollRangeX,
                scrollRangeY,
                Math.max(finalMaxOverScrollX, 0),
                maxOverScrollY,
                isTouchEvent);
    }
}
