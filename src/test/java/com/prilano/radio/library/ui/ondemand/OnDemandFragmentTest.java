/*
 * Exercises the On Demand screen reached from the main menu: the paged video list with its
 * favourite stars, the audio tab's web page, the playlist view that plays a tapped video above the
 * player, and the pre-roll fragment that plays an ad before a video. All network traffic goes to a
 * LocalServer started once for the class. The server records each request as a method-and-path
 * line, so tests can check what was asked and how often, and asked narrows that check to requests
 * after a remembered count. Each test starts a fresh activity with start() or a controller, waits
 * for its settings, and then polls with waitUntil for background loads.
 */
package com.prilano.radio.library.ui.ondemand;

import static com.prilano.library.video.brightcove.CatalogueServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.prilano.advertising.AdvertisingManager;
import com.prilano.library.util.Devices;
import com.prilano.library.video.brightcove.BrightcoveBasePlayer;
import com.prilano.library.video.brightcove.BrightcoveExoPlayer;
import com.prilano.library.video.brightcove.CatalogueServer;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.model.station.Station;
import com.prilano.radio.library.ui.PlayerView;
import com.prilano.radio.library.ui.PreRollFragment;
import com.prilano.radio.stubs.LocalServer;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The On Demand screen from the main menu, against the local replacement's video feed and video
 * catalogue (VideoPlayer by intent: VideoPlayerTest; the playlist view's own paths:
 * VideoPlaylistViewTest). A short screen, so that a page of videos fills it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h360dp")
public class OnDemandFragmentTest {
    /**
     * Request-line prefix of a catalogue lookup; a video id is appended to form the exact line the
     * server records.
     */
    private static final String CATALOGUE = "GET /playback/v1/accounts/YOUR_BRIGHTCOVE_ACCOUNT_ID/videos/";
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static ApplicationActivity start() throws InterruptedException {
        ApplicationActivity activity = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        // Tests act only once appSettings has loaded.
        waitUntil(() -> activity.appSettings != null);
        return activity;
    }

    /** Taps "On Demand" in the main menu and waits for the first page of videos. */
    private static RecyclerView openOnDemand(ApplicationActivity activity) throws InterruptedException {
        LinearLayout menu = activity.findViewById(R.id.mainMenu);
        // The menu's fourth entry is checked to be On Demand before it is clicked, so a reordered
        // menu fails here with a clear message.
        assertEquals("On Demand", ((TextView) menu.getChildAt(3)).getText().toString());
        menu.getChildAt(3).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(OnDemandFragment.NAME) != null);
        RecyclerView list = ((OnDemandFragment) activity.getSupportFragmentManager().findFragmentByTag(OnDemandFragment.NAME)).getVideosRecyclerView();
        // The list counts as ready once an adapter is set and row 0 has a view holder.
        waitUntil(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    /** Whether the server was sent this request after its first `from` requests. */
    private static boolean asked(int from, String request) {
        // For example, with from = 12 and 15 recorded requests, only the last 3 are searched; a
        // from beyond the count throws.
        return server.requests().subList(from, server.requests().size()).contains(request);
    }

    private static int drawn(ImageView image) {
        // The resource id the drawable was created from, which lets a star be compared with
        // star_outline or star_filled.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void videoTabListsTheVideosPageByPageWithTheirStars() throws Exception {
        ApplicationActivity activity = start();
        RecyclerView list = openOnDemand(activity);
        // The first page holds 3 videos, and the second page brings the total to 5.
        assertEquals(3, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("The Maple Leaves live in studio", ((TextView) row.findViewById(R.id.videoTitle)).getText().toString());
        assertEquals("3:58  |  December 15, 2025", ((TextView) row.findViewById(R.id.timeStamp)).getText().toString());
        ImageView star = row.findViewById(R.id.videoFavourite);
        assertEquals(R.drawable.star_outline, drawn(star));
        // Tapping a row's star adds that video to the activity's favourites by title and fills the
        // star.
        star.performClick();
        assertTrue(activity.isItemAlreadyFavourited("The Maple Leaves live in studio"));
        assertEquals(R.drawable.star_filled, drawn(star));

        // Scrolling far past the end of the short screen asks for the next page.
        list.scrollBy(0, 10000);
        waitUntil(() -> list.getAdapter().getItemCount() == 5);
        assertTrue(server.requests().contains("GET /videos/feed.json?page=2"));
        // The launch progress bar is hidden again once the page has loaded.
        assertEquals(View.INVISIBLE, activity.appLaunchProgressBar.getVisibility());
        // Two pages in the feed: the end of the list asks for no third.
        list.scrollBy(0, 10000);
        waitUntil(() -> true);
        assertFalse(server.requests().contains("GET /videos/feed.json?page=3"));
    }

    @Test
    public void aSecondScrollWhileAPageLoadsAsksForItOnceAndARefreshWithNoVideosEmptiesTheList() throws Exception {
        ApplicationActivity activity = start();
        RecyclerView list = openOnDemand(activity);
        int from = server.requests().size();
        // The list is scrolled to the end, back 10 px, and to the end again while page 2 may still
        // be loading, and that page must still be requested only once.
        list.scrollBy(0, 10000);
        list.scrollBy(0, -10);
        list.scrollBy(0, 10000);
        waitUntil(() -> list.getAdapter().getItemCount() == 5 && activity.appLaunchProgressBar.getVisibility() == View.INVISIBLE);
        waitUntil(() -> true);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(1, server.requests().subList(from, server.requests().size()).stream()
                .filter("GET /videos/feed.json?page=2"::equals).count());

        // The home station is replaced by a copy of its JSON whose videos_feed_url points at an
        // empty feed, and onRefresh then reloads from it.
        activity.homeStation = new Station(new JSONObject(activity.homeStation.json.toString())
                .put("videos_feed_url", server.url("/videos/feed-empty.json")));
        ((OnDemandFragment) activity.getSupportFragmentManager().findFragmentByTag(OnDemandFragment.NAME)).onRefresh();
        // Both the adapter and the RecyclerView must end up empty, so no stale rows stay drawn.
        waitUntil(() -> list.getAdapter().getItemCount() == 0 && list.getChildCount() == 0);
    }

    @Test
    public void audioTabShowsTheStationsAudioPage() throws Exception {
        ApplicationActivity activity = start();
        RecyclerView list = openOnDemand(activity);
        // The video and audio tabs live in the toolbar under a tag, and while they show, the
        // centre app icon is gone.
        View tabs = activity.toolbar.findViewWithTag(OnDemandFragment.KEY_TABS);
        assertEquals(View.GONE, activity.toolbar.findViewWithTag("centerToolBarAppIcon").getVisibility());
        WebView webView = activity.findViewById(R.id.webView);

        // The audio tab swaps the list for the web view and loads the station's audio page from
        // the local server; the video tab swaps them back.
        tabs.findViewById(R.id.audioText).performClick();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("http://127.0.0.1:8765/pages/audio.html", shadowOf(webView).getLastLoadedUrl());
        tabs.findViewById(R.id.videoText).performClick();
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void aTappedVideoPlaysOverThePlayerAndComesBackFromTheList() throws Exception {
        ApplicationActivity activity = start();
        RecyclerView list = openOnDemand(activity);
        // Tapping row 0 adds a VideoPlaylistView, found by its tag, above the player and makes it
        // look that video up in the catalogue.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        VideoPlaylistView playlist = activity.containerAbovePlayerView.findViewWithTag(VideoPlaylistView.NAME);
        waitUntil(() -> server.requests().contains(CATALOGUE + "6300000000501"));
        TextView title = playlist.findViewById(R.id.topVideoTitle);
        assertEquals("The Maple Leaves live in studio", title.getText().toString());

        // The list's star updates the playing video's star (updateVideoFavouriteIcon).
        ImageView topStar = playlist.findViewById(R.id.topVideoFavourite);
        assertEquals(R.drawable.star_outline, drawn(topStar));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.videoFavourite).performClick();
        assertEquals(R.drawable.star_filled, drawn(topStar));

        // Minimised, a tap on another video of the list brings the same view back with it.
        playlist.findViewById(R.id.minimizeVideoButton).performClick();
        // Minimising sets viewMinimized. A tap on row 1 then restores the same view, with that
        // video's title and its own unfilled star.
        assertTrue(playlist.viewMinimized);
        waitUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertFalse(playlist.viewMinimized);
        assertEquals("Portage on the new record", title.getText().toString());
        assertEquals(R.drawable.star_outline, drawn(topStar));
        // Exactly one child, because the playlist view is reused rather than stacked.
        assertEquals(1, activity.containerAbovePlayerView.getChildCount());
        waitUntil(() -> server.requests().contains(CATALOGUE + "6300000000502"));
    }

    @Test
    public void thePlayerHandsTheServedPrerollToThePreRollFragment() throws Exception {
        ApplicationActivity activity = start();
        // The advertising feed must have loaded before the player asks for a pre-roll.
        waitUntil(() -> AdvertisingManager.INSTANCE.getFeed() != null);
        int from = server.requests().size();
        // Asking the player for a video pre-roll adds a PreRollFragment whose view is a
        // BrightcoveExoPlayer placed in containerAbovePlayerView.
        activity.playerView.getAds(PlayerView.VIDEO_PREROLL);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(PreRollFragment.NAME) != null);
        Fragment preroll = activity.getSupportFragmentManager().findFragmentByTag(PreRollFragment.NAME);
        waitUntil(() -> preroll.getView() != null && ((BrightcoveExoPlayer) preroll.getView()).getExoPlayer() != null);
        // The pre-roll must have looked up its video in the catalogue after `from`.
        assertTrue(asked(from, CATALOGUE + "6300000000000"));
        BrightcoveExoPlayer player = (BrightcoveExoPlayer) preroll.getView();
        assertEquals(activity.containerAbovePlayerView, player.getParent());
        // adsLoader is private to BrightcoveBasePlayer and is read by reflection, so renaming that
        // field makes this line throw NoSuchFieldException. The loader's settings must carry the
        // device's user id as the PPID.
        Field loader = BrightcoveBasePlayer.class.getDeclaredField("adsLoader");
        loader.setAccessible(true);
        assertEquals(Devices.getUserId(activity), ((AdsLoader) loader.get(player)).getSettings().getPpid());

        // The ad break ends (here: no answer from the ad server): the fragment goes.
        CatalogueServer.adTimeout();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(PreRollFragment.NAME) == null);
    }

    @Test
    public void preRollCallsBackWhenItsAdBreakFails() throws Exception {
        ApplicationActivity activity = start();
        // A one-element array holds the callback's result because the lambda cannot assign a
        // local; null means the callback has not run yet.
        Boolean[] done = {null};
        int from = server.requests().size();
        // The fragment is created directly with the settings' brightcoveEmptyVideoId, an empty
        // second argument and an ad unit path.
        PreRollFragment.create(activity.getSupportFragmentManager(), R.id.containerAbovePlayerView,
                activity.appSettings.brightcoveEmptyVideoId, "", "/1234567/radio/preroll", result -> done[0] = result);
        waitUntil(() -> asked(from, CATALOGUE + "6300000000000"));
        Fragment preroll = activity.getSupportFragmentManager().findFragmentByTag(PreRollFragment.NAME);
        waitUntil(() -> ((BrightcoveExoPlayer) preroll.getView()).getExoPlayer() != null);
        // Nothing is reported while the ad break is pending. Once adTimeout returns, the callback
        // must have received TRUE, and the fragment then goes.
        assertNull(done[0]);
        CatalogueServer.adTimeout();
        assertEquals(Boolean.TRUE, done[0]);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(PreRollFragment.NAME) == null);
    }

    @Test
    public void aPreRollRecreatedWithItsActivityPlaysItsVideoAgain() throws Exception {
        ActivityController<ApplicationActivity> controller = Robolectric.buildActivity(ApplicationActivity.class).setup();
        waitUntil(() -> controller.get().appSettings != null);
        int from = server.requests().size();
        PreRollFragment.create(controller.get().getSupportFragmentManager(), R.id.containerAbovePlayerView,
                controller.get().appSettings.brightcoveEmptyVideoId, "", "/1234567/radio/preroll", null);
        // Recreated before the first fragment's video has come back.
        controller.get().getSupportFragmentManager().executePendingTransactions();
        controller.recreate();
        // Two catalogue lookups after `from`: one by the first fragment and one by its recreated
        // copy.
        waitUntil(() -> server.requests().subList(from, server.requests().size()).stream()
                .filter((CATALOGUE + "6300000000000")::equals).count() == 2);
        // The fragment is fetched from the new activity's manager, since the old manager belongs
        // to the destroyed activity.
        Fragment preroll = controller.get().getSupportFragmentManager().findFragmentByTag(PreRollFragment.NAME);
        waitUntil(() -> ((BrightcoveExoPlayer) preroll.getView()).getExoPlayer() != null);
    }

    @Test
    public void aFeedThatFailsShowsTheErrorDialog() throws Exception {
        ApplicationActivity activity = start();
        // The feed address is pointed at missing.json, which the test expects to fail to load.
        activity.homeStation = new Station(new JSONObject(activity.homeStation.json.toString())
                .put("videos_feed_url", server.url("/videos/missing.json")));
        ((LinearLayout) activity.findViewById(R.id.mainMenu)).getChildAt(3).performClick();
        // The error dialog must be showing, with the generic error title and the try-again
        // message.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.message_error), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.message_try_again), shadowOf(dialog).getMessage().toString());
    }
}
