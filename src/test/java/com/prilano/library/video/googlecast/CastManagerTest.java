/*
 * Builds a CastManager under Robolectric, which has no Play services. It checks that the manager
 * stays disabled, posts an update notification, answers its cast queries with empty values, and
 * posts that notification again for each new activity until destroy is called.
 */
package com.prilano.library.video.googlecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;


import com.google.android.gms.cast.framework.CastState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Without Play services (as under Robolectric) CastManager stays off and asks for an update. */
@RunWith(RobolectricTestRunner.class)
public class CastManagerTest {

    @Test
    public void withoutPlayServicesItAsksForAnUpdateOnEveryNewActivity() {
        Application application = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);

        CastManager castManager = new CastManager(application);
        assertFalse(castManager.isEnabled);
        // The update notice is looked up by its notification id, 101.
        Notification notification = notifications.getNotification(101);
        assertEquals("Google Play Services Update", shadowOf(notification).getContentTitle());
        // The tap target is read from the intent saved in the notification's PendingIntent.
        assertEquals("market://details?id=com.google.android.gms",
                shadowOf(notification.contentIntent).getSavedIntent().getDataString());

        // The cast calls do nothing while disabled.
        castManager.localMediaStart(null);
        // With no session, getCurrentCastSession gives null rather than throwing.
        assertNull(castManager.getCurrentCastSession());
        assertNull(castManager.getRemoteMediaClient());
        assertEquals("", castManager.getReceiverAppId());
        assertEquals(CastState.NO_DEVICES_AVAILABLE, castManager.getCastDeviceState());

        // Cleared first, so that the count below holds only what the new activity's creation
        // posts.
        manager.cancelAll();
        Robolectric.buildActivity(Activity.class).create();
        // Exactly one: creating an activity posts the notice once.
        assertEquals(1, notifications.size());

        // Once destroyed, new activities bring no notification.
        castManager.destroy(application);
        // Cleared again so that any notice counted next would come from the activity created after
        // destroy.
        manager.cancelAll();
        Robolectric.buildActivity(Activity.class).create();
        assertEquals(0, notifications.size());
    }
}
