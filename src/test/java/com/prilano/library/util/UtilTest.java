/*
 * Tests three helpers. Timer runs on a pool thread and delivers ticks to its listeners through the
 * main looper. Times.recentTime is a builder that turns a past timestamp into one of the given
 * phrases or a formatted date. Intents queries the package manager for activities matching phone,
 * SMS, share, email and store intents and wraps them in a chooser. install registers fake
 * activities and filters with Robolectric's package manager so those queries find something, and
 * the Timer tests idle the main looper repeatedly because ticks reach listeners only when its
 * posted messages run.
 */
package com.prilano.library.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/** The helpers: Timer's ticks, Times' relative strings and the intents that Intents builds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the helpers alone: nothing else posts to the main looper
public class UtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void timerTicksUntilDestroyed() throws Exception {
        List<Integer> ticks = new ArrayList<>();
        Timer.OnTimeListener listener = ticks::add;
        // Timer(1, 1) delivers 1 as its first tick value, as the assertion below shows.
        Timer timer = new Timer(1, 1);
        timer.addListener(listener);
        // Polls up to 200 times at 10 ms, about two seconds, idling the main looper each time so a
        // tick posted from the pool thread runs; it stops as soon as one arrives.
        for (int i = 0; i < 200 && ticks.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one tick is expected, because idling stops once the first one is delivered.
        assertEquals(List.of(1), ticks);

        // A second timer whose first tick is already posted delivers nothing once destroyed.
        List<Integer> late = new ArrayList<>();
        Timer.OnTimeListener lateListener = late::add;
        Timer destroyed = new Timer(1, 1);
        destroyed.addListener(lateListener);
        // Sleeping first lets the pool thread post the tick before destroy, so the idle afterwards
        // runs a posted message that must deliver nothing.
        Thread.sleep(300); // the pool thread posts the first tick at once
        destroyed.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(destroyed.isDestroyed());
        assertTrue(late.isEmpty());
        // Stops the first timer so it does not keep ticking after the test.
        timer.destroy();
    }

    @Test
    public void timerListenersMayLeaveOnTheirTick() throws Exception {
        List<Integer> ticks = new ArrayList<>();
        Timer timer = new Timer(1, 1);
        // Each listener removes itself inside onTime, so the timer has to cope with its listener
        // list changing while it delivers a tick.
        class Once implements Timer.OnTimeListener {
            @Override
            public void onTime(Integer total) {
                ticks.add(total);
                timer.removeListener(this);
            }
        }
        Once first = new Once();
        Once second = new Once();
        timer.addListener(first);
        timer.addListener(second);
        for (int i = 0; i < 200 && ticks.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both listeners got tick 1: the first one leaving did not make the timer skip the second.
        assertEquals(List.of(1, 1), ticks);
        timer.destroy();
    }

    @Test
    public void recentTimeSaysHowLongAgo() {
        long now = System.currentTimeMillis();
        long minute = 60_000L;
        // Worked thresholds: 20 s back is just now, 90 s is one minute, and 5 min 1 s fills the %d
        // pattern with 5.
        assertEquals("now", recent(now - 20_000));
        assertEquals("a minute", recent(now - 90_000));
        assertEquals("5 minutes", recent(now - 5 * minute - 1000));
        assertEquals("an hour", recent(now - 61 * minute));
        assertEquals("3 hours", recent(now - 3 * 60 * minute - 1000));
        // 25 hours back is yesterday; 4 days and 1 s picks the four-days phrase; 7 days and 1 s
        // picks the week phrase.
        assertEquals("yesterday", recent(now - 25 * 60 * minute));
        assertEquals("4 days", recent(now - 4 * 24 * 60 * minute - 1000));
        assertEquals("a week", recent(now - 7 * 24 * 60 * minute - 1000));
        // 30 days back is past every phrase, so the date is formatted with the given pattern in
        // the default locale.
        long old = now - 30 * 24 * 60 * minute;
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(old)), recent(old));
    }

    private static String recent(long timestamp) {
        // Every phrase is set before build, although the checks above reach only some of them.
        return Times.recentTime().timestamp(timestamp).justNow("now").oneMinuteAgo("a minute").minutesAgo("%d minutes")
                .oneHourAgo("an hour").hoursAgo("%d hours").yesterday("yesterday").twoDaysAgo("2 days")
                .threeDaysAgo("3 days").fourDaysAgo("4 days").fiveDaysAgo("5 days").sixDaysAgo("6 days")
                .oneWeekAgo("a week").dateTimePattern("yyyy-MM-dd").build();
    }

    @Test
    public void phoneAndSmsAppsGoIntoAChooser() {
        install("com.dialer", "com.dialer.Dial", Intent.ACTION_DIAL, "tel", null);
        install("com.texter", "com.texter.Compose", Intent.ACTION_SENDTO, "smsto", null);

        // Only the dialer's tel filter matches, so one intent comes back, aimed at its component
        // with a tel: URI of the number.
        List<Intent> phones = Intents.phoneApps(context, "5551234");
        assertEquals(1, phones.size());
        assertEquals(new ComponentName("com.dialer", "com.dialer.Dial"), phones.get(0).getComponent());
        assertEquals("tel:5551234", phones.get(0).getDataString());

        // phones holds one intent, so it fills the one-slot array exactly.
        Intent chooser = Intents.chooser(context, "Call", phones.toArray(new Intent[1]));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Call", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        // The first intent becomes the chooser's EXTRA_INTENT.
        assertEquals(phones.get(0), chooser.getParcelableExtra(Intent.EXTRA_INTENT));

        List<Intent> texts = Intents.smsApps(context, "5551234", "hello");
        assertEquals("com.texter", texts.get(0).getComponent().getPackageName());
        // The SMS text travels in the sms_body extra.
        assertEquals("hello", texts.get(0).getStringExtra("sms_body"));

        // No app found: ContactView hands over new Intent[1], which holds only null.
        assertNull(Intents.chooser(context, "Mail", new ArrayList<Intent>().toArray(new Intent[1])));
    }

    @Test
    public void socialAndEmailAppsArePickedByName() {
        install("com.twitter.android", "com.twitter.android.composer.ComposerActivity", Intent.ACTION_SEND, null, "text/plain");
        install("com.facebook.katana", "com.facebook.Share", Intent.ACTION_SEND, null, "text/plain");
        install("com.other.notes", "com.other.notes.Note", Intent.ACTION_SEND, null, "text/plain");
        install("com.google.android.gm", "com.google.android.gm.Compose", Intent.ACTION_SEND, null, "message/rfc822");

        // The trailing strings are matched against each app's package or activity name: the
        // Twitter composer and the Facebook app match, and the notes app matches neither and is
        // left out.
        List<Intent> social = Intents.socialApps(context, "Title", "Listen", "com.twitter.android.composer", "com.facebook");
        List<String> packages = new ArrayList<>();
        for (Intent intent : social) {
            packages.add(intent.getComponent().getPackageName());
            assertEquals("Listen", intent.getStringExtra(Intent.EXTRA_TEXT));
        }
        // Sorted so the check does not depend on the order the query returns.
        packages.sort(null);
        assertEquals(List.of("com.facebook.katana", "com.twitter.android"), packages);

        // Only the message/rfc822 app whose name contains android.gm is kept.
        List<Intent> mail = Intents.emailApps(context, "Subject", "Body", new String[]{"dj@station.test"}, null, "android.gm");
        assertEquals(1, mail.size());
        assertEquals("Subject", mail.get(0).getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[]{"dj@station.test"}, mail.get(0).getStringArrayExtra(Intent.EXTRA_EMAIL));

        social.addAll(mail);
        // The first intent becomes the main one and the rest go to EXTRA_INITIAL_INTENTS, so three
        // intents give two extras, with the mail intent last.
        Intent chooser = Intents.chooser(context, "Share", social.toArray(new Intent[0]));
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(2, others.length);
        assertEquals(mail.get(0), others[1]);
    }

    @Test
    public void playStoreOpensTheStoreAppElseTheWebPageElseNothing() {
        // With no store app and no browser installed, nothing can open the page, so the result is
        // null.
        assertNull(Intents.playStore(context, Intents.PlayStorePlace.APP_PAGE, ""));

        install("com.browser", "com.browser.Main", Intent.ACTION_VIEW, "https", null);
        // With only a browser, the https page is used, and an empty package name falls back to
        // this app's own package.
        assertEquals("https://play.google.com/store/apps/details?id=" + context.getPackageName(),
                Intents.playStore(context, Intents.PlayStorePlace.APP_PAGE, "").getDataString());

        install("com.android.vending", "com.android.vending.Store", Intent.ACTION_VIEW, "market", null);
        // Once the store app handles market:, it is preferred, and the given package goes into the
        // id.
        assertEquals("market://details?id=com.other.app",
                Intents.playStore(context, Intents.PlayStorePlace.APP_PAGE, "com.other.app").getDataString());
    }

    /**
     * Registers an activity with one filter for the action and CATEGORY_DEFAULT, adding a scheme
     * and a MIME type only when they are non-null.
     */
    private void install(String packageName, String activity, String action, String scheme, String type) {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        ComponentName component = new ComponentName(packageName, activity);
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // Activities started by implicit intents must declare CATEGORY_DEFAULT to be matched.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        if (type != null) {
            try {
                filter.addDataType(type);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                // A bad MIME type is an error in the test itself, so it is rethrown unchecked.
                throw new AssertionError(e);
            }
        }
        try {
            packageManager.addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
