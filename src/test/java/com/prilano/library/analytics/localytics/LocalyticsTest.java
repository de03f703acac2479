/*
 * Drives the app's Localytics wrapper through init and then each tracking call. It then reads back
 * what the com.localytics.androidx.Localytics class recorded: its application, logging flag,
 * messaging listener, push registration id, an ordered list of tag strings and stored profile
 * values. init has to run first, because the listener and the in-app messages come from
 * InitParams.
 */
package com.prilano.library.analytics.localytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import org.robolectric.RuntimeEnvironment;

import com.localytics.androidx.Customer;
import com.localytics.androidx.MessagingListenerV2;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Localytics wrapper's calls as the Localytics SDK (its stand-in) receives them. */
@RunWith(RobolectricTestRunner.class)
public class LocalyticsTest {
    @Test
    public void callsReachLocalytics() {
        Application application = RuntimeEnvironment.getApplication();
        // Two in-app messages are added, but only the named one shows up in the tags, so the one
        // with an empty name is expected to be dropped.
        Localytics.init(new Localytics.InitParams(application, "key")
                .setLoggingEnabled(true)
                .setGcmAppId("1234")
                .setNotificationSettings(new NotificationCompat.Builder(application, "push").setContentTitle("Radio"))
                .addInAppMessage("welcome", Map.of("tier", "gold"))
                .addInAppMessage("", Map.of()));
        assertSame(application, com.localytics.androidx.Localytics.getApplication());
        assertTrue(com.localytics.androidx.Localytics.isLoggingEnabled());
        // The wrapper's listener titles each push from the settings and shows no in-app message.
        MessagingListenerV2 listener = com.localytics.androidx.Localytics.getMessagingListener();
        // The builder passed in has no title, so the title on the returned notification has to
        // come from the builder given to setNotificationSettings.
        assertEquals("Radio", listener.localyticsWillShowPushNotification(new NotificationCompat.Builder(application, "push"), null)
                .build().extras.getString(Notification.EXTRA_TITLE));
        assertFalse(listener.localyticsShouldShowInAppMessage(null));
        // The registration id is expected to be local- followed by the GCM app id given to
        // InitParams, so 1234 gives local-1234.
        assertEquals("local-1234", com.localytics.androidx.Localytics.getPushRegistrationId());

        Localytics.screen("News");
        Localytics.event("Played", Map.of("song", "Aurora"));
        Localytics.shareContent("twitter", "Caption", "http://127.0.0.1/a");
        Localytics.login(new Customer(), Map.of("id", "u1"));
        // Logout with a null customer is expected to record the literal text null in its tag.
        Localytics.logout(null);
        // The profile attribute, user id and custom dimension add no tag; they are checked through
        // their own getters at the end.
        Localytics.setUserProfileAttribute("city", "Toronto");
        Localytics.setUserId("u1");
        Localytics.customDimension(2, "rock");
        // An intent without the ll extra shows no push; only the second intent, carrying ll, adds
        // a push tag holding that extra's value.
        Localytics.showPushNotification(new Intent().putExtra("other", "x"));
        Localytics.showPushNotification(new Intent().putExtra("ll", "campaign"));

        // Tags keep call order, and shareContent and login are expected to add Android to what
        // they record.
        assertEquals(List.of("inApp welcome {tier=gold}", "screen News", "event Played {song=Aurora}",
                "shared twitter|Caption|http://127.0.0.1/a|Android", "loggedIn Android {id=u1}", "loggedOut null",
                "push campaign"), com.localytics.androidx.Localytics.getTags());
        assertEquals("Toronto", com.localytics.androidx.Localytics.getProfileAttribute("city"));
        assertEquals("u1", com.localytics.androidx.Localytics.getCustomerId());
        assertEquals("rock", com.localytics.androidx.Localytics.getCustomDimension(2));
    }
}
