/*
 * Drives the on-demand video view inside a running activity. The test reads the video feed from
 * the local server, builds the view for the second video and attaches it above the player. It then
 * checks the playback lookup, the stream handed to the player, the title and the now-playing row.
 * After that it exercises the favourite star, sharing, minimising and restoring, and choosing
 * another row of the playlist. The server's request log is how the test sees which video was
 * looked up.
 */
package com.prilano.radio.library.ui.ondemand;

import static com.prilano.radio.library.ApplicationActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilano.library.video.brightcove.BrightcoveExoPlayer;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.model.VideoFeed;
import com.prilano.radio.stubs.LocalServer;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The on-demand video player view over the live player, with the app's servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlaylistViewTest {
    /**
     * Started before and stopped after the class; the test reads its request log to learn which
     * playback lookups the view made.
     */
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Sends a down and an up at the same point (10, 10), 50 ms apart, so the view's gesture
     * handling sees a short single tap rather than a performClick.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void playsTheChosenVideoAndItsPlaylistFavouritesSharesMinimisesAndComesBack() throws Exception {
        // setup() takes the activity through create, start and resume, but the home station
        // arrives later, hence the wait before the view is built.
        ApplicationActivity activity = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        waitUntil(() -> activity.homeStation != null);
        // The feed comes over HTTP from the same server the app uses, so the test and the view
        // share one list; index 1 is the chosen video.
        List<VideoFeed.Video> videos = new VideoFeed(new JSONObject(new String(
                new URL(server.url("/videos/feed.json")).openStream().readAllBytes(), StandardCharsets.UTF_8))).videoList;
        VideoFeed.Video video = videos.get(1);

        VideoPlaylistView view = new VideoPlaylistView(activity);
        view.setupVideoPlayer(video, videos, 2, 5);
        view.setTag(VideoPlaylistView.NAME);
        activity.containerAbovePlayerView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        BrightcoveExoPlayer player = view.findViewById(R.id.videoPlaylistPlayer);
        // The player object appears asynchronously, so the lookup and media-item assertions can
        // only run once getExoPlayer() is non-null.
        waitUntil(() -> player.getExoPlayer() != null);
        assertTrue(server.requests().contains("GET /playback/v1/accounts/YOUR_BRIGHTCOVE_ACCOUNT_ID/videos/6300000000502"));
        // The player's current item must point at the server's /stream/live.mp3, and the player
        // must be set to start playing.
        assertEquals(Uri.parse(server.url("/stream/live.mp3")), player.getExoPlayer().getCurrentMediaItem().playbackProperties.uri);
        assertTrue(player.getExoPlayer().getPlayWhenReady());
        assertEquals(video.title, ((TextView) view.findViewById(R.id.topVideoTitle)).getText().toString());
        RecyclerView playlist = view.findViewById(R.id.videoPlaylistRecyclerView);
        // Row 1 of the playlist matches index 1 of the feed, so the chosen video's row must be
        // drawn as the now-playing cell.
        assertEquals(OnDemandFragment.VideosAdapter.NOW_PLAYING_VIDEO_CELL, playlist.getAdapter().getItemViewType(1));

        ImageView star = view.findViewById(R.id.topVideoFavourite);
        // Each click toggles: the first adds the title to the favourites and fills the star, the
        // second removes it and restores the outline. The drawable is identified by the resource
        // it was created from.
        star.performClick();
        assertTrue(activity.isItemAlreadyFavourited(video.title));
        assertEquals(R.drawable.star_filled, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertFalse(activity.isItemAlreadyFavourited(video.title));
        assertEquals(R.drawable.star_outline, shadowOf(star.getDrawable()).getCreatedFromResId());

        view.findViewById(R.id.shareVideoButton).performClick();
        // The share button starts a chooser whose wrapped EXTRA_INTENT carries the title and the
        // web URL joined by one space.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(video.title + " " + video.webUrl, shared.getStringExtra(Intent.EXTRA_TEXT));

        View details = view.findViewById(R.id.metaDataContainer);
        // Minimising hides the details and the playlist; the tap below must bring both back and
        // clear viewMinimized.
        view.findViewById(R.id.minimizeVideoButton).performClick();
        assertTrue(view.viewMinimized);
        assertEquals(View.GONE, details.getVisibility());
        assertEquals(View.GONE, playlist.getVisibility());
        tap(view);
        assertFalse(view.viewMinimized);
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals(View.VISIBLE, playlist.getVisibility());
        view.findViewById(R.id.minimizeVideoButton).performClick();
        // A null event passed to onSingleTapUp must also restore a minimised view and report the
        // tap as handled.
        assertTrue(view.onSingleTapUp(null));
        assertFalse(view.viewMinimized);

        // A row of the playlist plays its video in this view.
        playlist.scrollToPosition(2);
        // The scrolled-to row is laid out through the main looper, so its holder can be null until
        // it is bound.
        waitUntil(() -> playlist.findViewHolderForAdapterPosition(2) != null);
        playlist.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(videos.get(2).title, ((TextView) view.findViewById(R.id.topVideoTitle)).getText().toString());
        // The title changes with the click itself, but the new lookup is made asynchronously, so
        // it is waited for.
        waitUntil(() -> server.requests().contains("GET /playback/v1/accounts/YOUR_BRIGHTCOVE_ACCOUNT_ID/videos/6300000000503"));
        // After the new choice, the now-playing cell has moved to row 2.
        assertEquals(OnDemandFragment.VideosAdapter.NOW_PLAYING_VIDEO_CELL, playlist.getAdapter().getItemViewType(2));
    }
}
