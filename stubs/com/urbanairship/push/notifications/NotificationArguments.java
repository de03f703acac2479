/*
 * Stand-in for the Urban Airship SDK's NotificationArguments (not served here): the channel and
 * the alert text of one push notification.
 */
package com.urbanairship.push.notifications;

public class NotificationArguments {
    private final String notificationChannelId;
    private final String alert;

    public NotificationArguments(String notificationChannelId, String alert) {
        this.notificationChannelId = notificationChannelId;
        this.alert = alert;
    }

    public String getNotificationChannelId() {
        return notificationChannelId;
    }

    public String getAlert() {
        return alert;
    }
}
