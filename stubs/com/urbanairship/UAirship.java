/*
 * Stand-in for the Urban Airship SDK's UAirship (not served here): take-off keeps the
 * application's context, and the one instance holds the push manager.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.push.PushManager;

public class UAirship {
    private static final UAirship shared = new UAirship();
    private static Context applicationContext;
    private final PushManager pushManager = new PushManager();

    public static void takeOff(Application application) {
        applicationContext = application.getApplicationContext();
    }

    /** As in Airship, the context exists only after takeOff. */
    public static Context getApplicationContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("TakeOff must be called first.");
        }
        return applicationContext;
    }

    public static UAirship shared() {
        return shared;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
