package com.prilano.radio.library;

/**
 * The app's Application: it gives the icons of the app's notifications.
 */
public class Application extends android.app.Application {

    /** The small icon of the app's notifications. */
    public int getNotificationIcon() {
        return R.drawable.ic_notification;
    }

    /** The small icon of the app's notifications from Lollipop on (a plain silhouette). */
    public int getNotificationLollipopIcon() {
        return R.drawable.ic_notification_lollipop;
    }
}
