/*
 * Robolectric tests that start VideoPlayer from an intent carrying a video id, title, page
 * address, ad unit and close-after-ad flag, then check its player view, its activity result and
 * its share chooser. A CatalogueServer is opened before each test and closed after it. start()
 * builds the activity and stores its controller, which tearDown needs to reach the player view, so
 * every test must call start(). The playback tests wait for an ExoPlayer before triggering the ad
 * timeout.
 */
package com.prilano.radio.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.prilano.library.video.brightcove.BrightcoveExoPlayer;
import com.prilano.library.video.brightcove.CatalogueServer;
import com.prilano.library.video.brightcove.ExtendedBrightcoveMediaController;
import com.prilano.radio.library.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** VideoPlayer started by intent: plays the video after its ads fail, returns its result, shares. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    /**
     * Created fresh for each test in setUp and closed last in tearDown, after the player view is
     * destroyed.
     */
    private CatalogueServer catalogue;
    /**
     * Set only by start(); tearDown reads it, so it is null in any test that never starts the
     * activity.
     */
    private ActivityController<VideoPlayer> controller;

    @Before
    public void setUp() throws Exception {
        catalogue = new CatalogueServer();
    }

    @After
    public void tearDown() {
        ((BrightcoveExoPlayer) controller.get().findViewById(R.id.player)).onDestroy();
        catalogue.close();
    }

    /**
     * Only CLOSE_AFTER_AD varies between tests; the title given here is what the share test
     * expects back as EXTRA_SUBJECT.
     */
    private VideoPlayer start(boolean closeAfterAd) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class)
                .putExtra(VideoPlayer.VIDEO_ID, "42")
                .putExtra(VideoPlayer.VIDEO_TITLE, "Studio session")
                .putExtra(VideoPlayer.VIDEO_URL, "http://127.0.0.1:8765/pages/article.html?video=42")
                .putExtra(VideoPlayer.AD_UNIT_ID, "/1234/video")
                .putExtra(VideoPlayer.CLOSE_AFTER_AD, closeAfterAd);
        // setup() drives the activity through create, start and resume, so the player view exists
        // when this returns.
        controller = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
        return controller.get();
    }

    @Test
    public void playsTheVideoAfterTheAdErrorAndReturnsOk() throws Exception {
        VideoPlayer activity = start(false);
        BrightcoveExoPlayer player = activity.findViewById(R.id.player);
        CatalogueServer.waitUntil(() -> player.getExoPlayer() != null);
        // The loaded item must be the source address that the catalogue server hands out.
        assertEquals(Uri.parse(catalogue.wavUrl), player.getExoPlayer().getCurrentMediaItem().playbackProperties.uri);
        // Until the ad step ends with its error, the content is loaded but not yet set to play.
        assertFalse(player.getExoPlayer().getPlayWhenReady());

        CatalogueServer.adTimeout();
        assertTrue("the content plays after the ad error", player.getExoPlayer().getPlayWhenReady());
        // With closeAfterAd false the activity finishes only later, so the test polls for it
        // before reading the result code.
        CatalogueServer.waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void closeAfterAdReturnsOkOnTheAdError() throws Exception {
        VideoPlayer activity = start(true);
        BrightcoveExoPlayer player = activity.findViewById(R.id.player);
        CatalogueServer.waitUntil(() -> player.getExoPlayer() != null);
        CatalogueServer.adTimeout();
        // Unlike the first test, no wait is needed: with closeAfterAd true the activity is already
        // finishing right after the ad error.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void shareOffersTheVideoToSocialApps() {
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android.composer";
        twitter.activityInfo.name = "com.twitter.android.composer.ComposerActivity";
        // Registered before start() so that a query for text/plain ACTION_SEND handlers finds
        // exactly this one app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        VideoPlayer activity = start(false);
        BrightcoveExoPlayer player = activity.findViewById(R.id.player);
        ExtendedBrightcoveMediaController mediaController =
                (ExtendedBrightcoveMediaController) player.getPlayer().getBrightcoveMediaController();
        // The full-screen control has no parent, so it is not shown in this activity.
        assertTrue(mediaController.fullScreen.getParent() == null);

        mediaController.share.performClick();
        // A share click hides the control bar before the chooser opens.
        assertEquals(View.GONE, mediaController.getBrightcoveControlBar().getVisibility());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps a send intent aimed at the registered package and carrying the video
        // title as its subject.
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android.composer", target.getComponent().getPackageName());
        assertEquals("Studio session", target.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
