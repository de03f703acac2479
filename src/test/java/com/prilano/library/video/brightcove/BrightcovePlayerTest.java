/*
 * Tests the Brightcove player views against a local CatalogueServer. playId fetches the video from
 * the catalogue and sets up an ExoPlayer that waits for the ad break, then starts the content once
 * the ads fail or finish. The callbacks object records what each test hears, and setUp builds a
 * fresh activity and server for each test, closed again in tearDown. One test checks only how
 * AdParameters builds the ad tag URL, and the last checks the layout that
 * ExtendedBrightcoveMediaController.Builder produces.
 */
package com.prilano.library.video.brightcove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventType;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.ExoPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Brightcove wrapper: finding and playing a video after its ads, and the extended controller. */
@RunWith(RobolectricTestRunner.class)
public class BrightcovePlayerTest {
    /**
     * Event names in arrival order; a run of progress callbacks is kept as a single entry.
     */
    private final List<String> heard = new ArrayList<>();
    private final OnEventCallbacks callbacks = new OnEventCallbacks() {
        @Override
        public void onProgress(VideoInfo videoInfo) {
            // Adds progress only when the last entry is something else, so any number of progress
            // events in a row shows as one entry.
            if (heard.isEmpty() || !heard.get(heard.size() - 1).equals("progress")) {
                heard.add("progress");
            }
        }

        @Override
        public void onComplete(VideoInfo videoInfo) {
            // Records the event type and the video id, for example complete completed 42.
            heard.add("complete " + videoInfo.getCurrentEvent().getType() + " " + videoInfo.getVideo().getId());
        }

        @Override
        public void onAdError(Ad ad, AdEvent adEvent, Event event) {
            heard.add(event.getType());
        }

        @Override
        public void onAdBreakCompleted(Event event) {
            heard.add(event.getType());
        }
    };
    private Activity activity;
    private CatalogueServer catalogue;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The players are built in this activity after setUp, so they get the AppCompat theme.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        // A fresh server for each test, so requests holds only that test's calls.
        catalogue = new CatalogueServer();
    }

    @After
    public void tearDown() {
        catalogue.close();
    }

    @Test
    public void texturePlayerPlaysTheVideoWhenTheAdsFail() throws Exception {
        BrightcoveTextureExoPlayer player = new BrightcoveTextureExoPlayer(activity);
        activity.setContentView(player);
        // Ads are set up with IMA settings, and the progress bar shows as soon as playId starts.
        player.playId("42", "acct", "pk1", parameters -> parameters
                .withAds("zone", "cms", ads -> ads.imaSdkSettings(settings -> settings.setPpid("user"))
                        .adsRenderingSettings(settings -> settings.setBitrateKbps(2000)))
                .onEventCallbacks(callbacks));
        assertEquals(View.VISIBLE, player.progressBar.getVisibility());

        // playId returns before the catalogue answers, so the test waits until the ExoPlayer
        // exists.
        CatalogueServer.waitUntil(() -> player.getExoPlayer() != null);
        // The first request names the account and the video; the server records the policy key
        // alongside the accepted type.
        assertEquals("/playback/v1/accounts/acct/videos/42 application/json;pk=pk1", catalogue.requests.get(0));
        ExoPlayer exoPlayer = player.getExoPlayer();
        assertEquals(Uri.parse(catalogue.wavUrl), exoPlayer.getCurrentMediaItem().playbackProperties.uri);
        assertFalse("the content waits for the ads", exoPlayer.getPlayWhenReady());

        // Forcing the ad timeout yields an ad error and then a completed break, after which the
        // content is set to play.
        CatalogueServer.adTimeout();
        assertEquals(List.of(EventType.AD_ERROR, EventType.AD_BREAK_COMPLETED), heard.subList(0, 2));
        assertTrue(exoPlayer.getPlayWhenReady());
        CatalogueServer.waitUntil(() -> heard.contains("complete completed 42"));
        // The full sequence: ad error, break completed, progress once, completion.
        assertEquals(List.of(EventType.AD_ERROR, EventType.AD_BREAK_COMPLETED, "progress", "complete completed 42"), heard);
        // The progress bar is hidden once playback has completed.
        assertEquals(View.GONE, player.progressBar.getVisibility());
        player.onDestroy();
    }

    @Test
    public void aVideoTheCatalogueLacksShowsWhyAndAsksNoAds() throws Exception {
        BrightcoveExoPlayer player = new BrightcoveExoPlayer(activity);
        activity.setContentView(player);
        // A blank cms id is passed, while the ad parameters name a unit.
        player.playId("7", "acct", "pk1", new Parameters().onEventCallbacks(callbacks)
                .withAds("zone", "", new AdParameters("zone", "", "unit")));
        // The catalogue lacks video 7: the text view shows why, no ExoPlayer is built and no
        // callback fires.
        CatalogueServer.waitUntil(() -> player.textView.getVisibility() == View.VISIBLE);
        assertTrue(player.textView.getText().toString().contains("Video 7 not found"));
        assertEquals(View.GONE, player.progressBar.getVisibility());
        assertNull(player.getExoPlayer());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void adTagNamesTheAdUnitElseTheZone() {
        AdParameters unit = new AdParameters("zone", "cms9", "/1/unit").descriptionUrl("http://127.0.0.1/v");
        // With a unit, iu carries it, and the cms id, video id and description URL each go into
        // their own parameter.
        Uri tag = Uri.parse(unit.adTagUrl("http://127.0.0.1:8765/gampad/ads", "42"));
        assertEquals("/1/unit", tag.getQueryParameter("iu"));
        assertEquals("cms9", tag.getQueryParameter("cmsid"));
        assertEquals("42", tag.getQueryParameter("vid"));
        assertEquals("http://127.0.0.1/v", tag.getQueryParameter("description_url"));
        // Without a unit, iu falls back to the zone, and an empty cms id adds no cmsid.
        Uri zone = Uri.parse(new AdParameters("zone", "", null).adTagUrl("http://127.0.0.1:8765/gampad/ads", "42"));
        assertEquals("zone", zone.getQueryParameter("iu"));
        assertNull(zone.getQueryParameter("cmsid"));
        // No zone and an empty unit give no tag at all, so the result is null.
        assertNull(new AdParameters(null, "cms9", "").adTagUrl("http://127.0.0.1:8765/gampad/ads", "42"));
    }

    @Test
    public void extendedControllerBuildsItsControls() {
        BrightcoveExoPlayer player = new BrightcoveExoPlayer(activity);
        activity.setContentView(player);
        List<View> shared = new ArrayList<>();
        // Rewind and full screen are hidden, and alignBottom(false) is expected to put the seek
        // bar in the top container.
        ExtendedBrightcoveMediaController controller = new ExtendedBrightcoveMediaController.Builder(player.getPlayer(), 0)
                .withShareButton(shared::add)
                .withCastButton(0)
                .hideRewind()
                .hideFullScreen()
                .alignBottom(false)
                .build();

        // Play, cast and share sit in one row, in that order.
        ViewGroup row = (ViewGroup) controller.play.getParent();
        assertEquals(0, row.indexOfChild(controller.play));
        assertEquals(1, row.indexOfChild(controller.cast));
        assertEquals(2, row.indexOfChild(controller.share));
        // The cast button is in the row but stays hidden here.
        assertEquals(View.GONE, controller.cast.getVisibility());
        // Hidden controls are taken out of the layout, not just made invisible.
        assertNull(controller.rewind.getParent());
        assertNull(controller.fullScreen.getParent());
        assertEquals(controller.seekBar.getParent(), controller.topContainer);
        assertEquals(row, controller.bottomContainer);
        // The share listener receives the share view itself.
        controller.share.performClick();
        assertEquals(List.of(controller.share), shared);
    }
}
