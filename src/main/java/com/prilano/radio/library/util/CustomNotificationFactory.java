/*
 * Adjusts each Airship push notification before it is shown. The base provider builds the
 * notification first, and then the accent color is set to the app's dark grey and the small icon
 * to the one the Application supplies.
 */
package com.prilano.radio.library.util;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.prilano.radio.library.Application;
import com.prilano.radio.library.R;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.push.notifications.AirshipNotificationProvider;
import com.urbanairship.push.notifications.NotificationArguments;

/**
 * Custom factory for push notifications.
 */

public class CustomNotificationFactory extends AirshipNotificationProvider {

    /**
     * Kept only so the notification icon can be requested each time a notification is extended.
     */
    final Application application;

    public CustomNotificationFactory(Context context, AirshipConfigOptions configOptions, Application application) {
        super(context, configOptions);
        this.application = application;
    }

    @Override
    protected NotificationCompat.Builder onExtendBuilder(Context context, NotificationCompat.Builder builder, NotificationArguments arguments) {

        // The base builder goes first so that the color and icon set below replace its values and
        // are not replaced by them.
        NotificationCompat.Builder extendedBuilder = super.onExtendBuilder(context, builder, arguments);

        extendedBuilder.setColor(context.getResources().getColor(R.color.textDarkGrey));
        extendedBuilder.setSmallIcon(application.getNotificationIcon());

        return extendedBuilder;
    }
}
