/*
 * Stand-in for the Urban Airship SDK's PushManager (not served here): it keeps the user's push
 * switch.
 */
package com.urbanairship.push;

public class PushManager {
    private volatile boolean userNotificationsEnabled;

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }
}
