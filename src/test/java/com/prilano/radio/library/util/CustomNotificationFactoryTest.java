/*
 * Builds a push through CustomNotificationFactory with a default Airship config and a new
 * application object. Checks that the result uses the app's notification icon, the dark grey
 * colour as its colour, and the alert text as its body.
 */
package com.prilano.radio.library.util;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import org.robolectric.RuntimeEnvironment;

import com.prilano.radio.library.Application;
import com.prilano.radio.library.R;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.push.notifications.NotificationArguments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The push notification that Airship builds through CustomNotificationFactory. */
@RunWith(RobolectricTestRunner.class)
public class CustomNotificationFactoryTest {
    @Test
    public void buildsThePushWithTheAppsIconAndColour() {
        Context context = RuntimeEnvironment.getApplication();
        CustomNotificationFactory factory = new CustomNotificationFactory(context, new AirshipConfigOptions(), new Application());
        Notification notification = factory.onCreateNotification(context, new NotificationArguments("news", "Breaking news"));
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        // notification.color is compared with the colour resolved from the resource, as an ARGB
        // int.
        assertEquals(context.getColor(R.color.textDarkGrey), notification.color);
        assertEquals("Breaking news", notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
    }
}
