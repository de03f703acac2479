package com.prilano.library.view;

/** Told of every overScrollBy call of an ExtendedScrollView or ExtendedHorizontalScrollView. */
public interface OnOverScrollByListener {
    void onOverScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                        int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent);
}
