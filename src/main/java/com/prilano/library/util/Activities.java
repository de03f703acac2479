package com.prilano.library.util;

import android.app.Activity;

public final class Activities {

    private Activities() {
    }

    /** True for an activity that is neither null, finishing nor destroyed. */
    public static boolean isValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
