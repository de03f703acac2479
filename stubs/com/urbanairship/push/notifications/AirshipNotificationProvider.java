/*
 * Stand-in for the Urban Airship SDK's AirshipNotificationProvider (not served here): it builds a
 * push's notification from its arguments, with Airship's defaults (the alert as text, the app's
 * label as title and its icon, auto-cancel), then lets onExtendBuilder change the builder.
 */
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.urbanairship.AirshipConfigOptions;

public class AirshipNotificationProvider {
    public AirshipNotificationProvider(Context context, AirshipConfigOptions configOptions) {
    }

    public Notification onCreateNotification(Context context, NotificationArguments arguments) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, arguments.getNotificationChannelId());
        return onExtendBuilder(context, builder, arguments).build();
    }

    protected NotificationCompat.Builder onExtendBuilder(Context context, NotificationCompat.Builder builder, NotificationArguments arguments) {
        return builder.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(arguments.getAlert())
                .setSmallIcon(context.getApplicationInfo().icon)
                .setAutoCancel(true);
    }
}
