package com.prilano.library.util;

import android.app.Activity;

public final class Views {

    private Views() {
    }

    /** True when the activity can still take view work: valid and with a window. */
    public static boolean isValid(Activity activity) {
        return Activities.isValid(activity) && activity.getWindow() != null;
    }
}
