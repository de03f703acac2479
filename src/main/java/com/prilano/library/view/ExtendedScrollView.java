/*
 * Lets one listener watch every overScrollBy call of a ScrollView, with an option to report the
 * vertical over-scroll limit as -1. setOnOverScrollByListener stores the flag and the listener
 * together. overScrollBy then reports the arguments to the listener before the framework handles
 * the scroll.
 */
package com.prilano.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java9.util.Optional;

public class ExtendedScrollView extends ScrollView {

  public static final String NAME = "ExtendedScrollView";

  /**
   * Empty until setOnOverScrollByListener is called, so overScrollBy skips reporting without a
   * null check. Optional.of rejects a null listener.
   */
  private Optional<OnOverScrollByListener> onOverScrollByListener = Optional.empty();
  private boolean shouldIgnoreMaxOverScrollY;

  public void setOnOverScrollByListener(boolean shouldIgnoreMaxOverScrollY, OnOverScrollByListener onOverScrollByListener) {
    this.shouldIgnoreMaxOverScrollY = shouldIgnoreMaxOverScrollY;
    this.onOverScrollByListener = Optional.of(onOverScrollByListener);
  }

  public ExtendedScrollView(Context context) {
    this(context, null, 0);
  }

  public ExtendedScrollView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ExtendedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
    if (shouldIgnoreMaxOverScrollY) {
      maxOverScrollY = -1;
    }

    // Copied into an effectively final local because the lambda cannot capture maxOverScrollY,
    // which may be reassigned above.
    int finalMaxOverScrollY = maxOverScrollY;

    onOverScrollByListener.ifPresent(listener ->
        // @formatter:off
        listener.onOverScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, finalMaxOverScrollY, isTouchEvent)
        // @formatter:on
    );

    // The listener sees -1 for an ignored limit; the view itself over-scrolls by no more than 0,
    // so it still reaches the top and the bottom.
    return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, Math.max(maxOverScrollY, 0), isTouchEvent);
  }

}
