/*
 * Stand-in for the Urban Airship SDK's PushManager (not served here): it keeps the user's push
 * switch and the provider that builds its notifications.
 */
package com.urbanairship.push;

import com.urbanairship.push.notifications.AirshipNotificationProvider;

public class PushManager {
    private volatile boolean userNotificationsEnabled;
    private AirshipNotificationProvider notificationProvider;

    public void setNotificationProvider(AirshipNotificationProvider provider) {
        notificationProvider = provider;
    }

    public AirshipNotificationProvider getNotificationProvider() {
        return notificationProvider;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }
}
