/*
 * Exercises the favourites screen that ApplicationActivity shows in its content container.
 * Favourites are added through the activity callbacks that other screens use for songs, articles,
 * contests and videos. The data comes from a LocalServer shared by the class: songs from its
 * now-playing JSON, a video from its feed, and article and contest links to its pages. Rows in the
 * favourites RecyclerView are reached by scrolling and then waiting until a holder exists. Group
 * headers are plain TextViews, and item rows hold a title view chosen by view type. Dialogs and
 * popup menus are found through Robolectric shadows.
 */
package com.prilano.radio.library.ui;

import static com.prilano.radio.library.ApplicationActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.model.FavouritedItem;
import com.prilano.radio.library.model.VideoFeed;
import com.prilano.radio.library.model.song.RecentlyPlayedSong;
import com.prilano.radio.library.ui.ondemand.VideoPlaylistView;
import com.prilano.radio.stubs.LocalServer;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The favourites screen, opened from the More menu, with the app's servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesViewTest {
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
     * Fetches a server path and returns the body decoded as UTF-8.
     */
    private static String get(String path) throws Exception {
        return new String(new URL(server.url(path)).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The first view under root that shows text, or null. */
    private static View withText(View root, String text) {
        // Depth-first from root. contentEquals compares the characters of the displayed
        // CharSequence, so styled text still matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // The instanceof test sits in the loop condition, so a leaf view that is not a ViewGroup
        // ends the search here without a cast.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static ApplicationActivity start() throws Exception {
        ApplicationActivity activity = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        // Waits until the activity has its home station before the test touches it.
        waitUntil(() -> activity.homeStation != null);
        return activity;
    }

    /** Two songs, a live and a gone article, a gone contest and a video, kept as their own screens keep them. */
    private static void keepFavourites(ApplicationActivity activity) throws Exception {
        // The first two songs of the recently_played array are starred.
        JSONArray played = new JSONObject(get("/nowplaying/ckrd.json")).getJSONArray("recently_played");
        activity.onSongFavouriteClicked(new RecentlyPlayedSong(played.getJSONObject(0)));
        activity.onSongFavouriteClicked(new RecentlyPlayedSong(played.getJSONObject(1)));
        String date = new Date().toString();
        // The gone links are the ones the first test expects to bring up the expired-article and
        // expired-contest dialogs.
        activity.onFavouriteStarClicked("Live article", "", "", FavouritedItem.TYPE_NEWS_ARTICLE, server.url("/pages/article.html?id=11"), date);
        activity.onFavouriteStarClicked("Gone article", "", "", FavouritedItem.TYPE_NEWS_ARTICLE, server.url("/pages/gone.html"), date);
        activity.onFavouriteStarClicked("Gone contest", "", "", FavouritedItem.TYPE_CONTEST, server.url("/pages/gone-contest.html"), date);
        activity.onVideoFavouriteClicked(new VideoFeed(new JSONObject(get("/videos/feed.json"))).videoList.get(0));
    }

    /** Opens the favourites as the More menu's Favourites row does; the favourites list. */
    private static RecyclerView openFavourites(ApplicationActivity activity) throws Exception {
        // Child 0 of the favourites container is a RecyclerView only when there are favourites.
        // Otherwise the method returns null, which the third test relies on.
        activity.showFavourites();
        FavouritesView view = activity.contentContainer.findViewWithTag("favourites_container");
        assertNotNull(view);
        if (!(view.getChildAt(0) instanceof RecyclerView)) {
            return null;
        }
        RecyclerView list = (RecyclerView) view.getChildAt(0);
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    private static View row(RecyclerView list, int position) throws Exception {
        // Scrolls first because off-screen positions have no holder until they are laid out.
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(RecyclerView list, int position) throws Exception {
        View row = row(list, position);
        // Header rows are TextViews themselves. Video rows hold their title in videoTitle, and
        // every other row in title.
        return row instanceof TextView ? ((TextView) row).getText().toString()
                : ((TextView) row.findViewById(list.getAdapter().getItemViewType(position) == FavouritesView.FavouritesAdapter.VOD_VIDEO_VIEWTYPE
                        ? R.id.videoTitle : R.id.title)).getText().toString();
    }

    private static List<String> titles(RecyclerView list) throws Exception {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(title(list, i));
        }
        return titles;
    }

    /** The list of the popup menu shown last. */
    private static ListView popupMenu() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Follows the first child down from the popup's content view until it reaches the ListView
        // of menu items.
        while (!(content instanceof ListView)) {
            content = ((ViewGroup) content).getChildAt(0);
        }
        return (ListView) content;
    }

    private static AlertDialog dialogSaying(int message) throws Exception {
        // Waits for an appcompat AlertDialog that is showing, then asserts that its message is the
        // given string resource.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(dialog.getContext().getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void groupsTheFavouritesAndOpensALiveArticleAVideoAndOffersToRemoveAGoneOne() throws Exception {
        ApplicationActivity activity = start();
        keepFavourites(activity);
        RecyclerView list = openFavourites(activity);
        List<String> titles = titles(list);
        // The video title is read from the list itself, at the last position, index 9.
        String video = titles.get(9);
        // Each group's header precedes its items: songs, then articles, contests and videos, each
        // in the order added.
        assertEquals(List.of("Songs", titles.get(1), titles.get(2), "Articles", "Live article", "Gone article",
                "Contests", "Gone contest", "Videos", video), titles);

        // Position 5 is Gone article. Confirming the dialog removes it, so the Contests header
        // moves up to 5 and Gone contest to 6. Dismissing the contest dialog keeps the contest.
        row(list, 5).performClick();
        AlertDialog gone = dialogSaying(R.string.article_expired_message);
        gone.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isItemAlreadyFavourited("Gone article"));
        assertEquals("Contests", title(list, 5));
        row(list, 6).performClick();
        dialogSaying(R.string.contest_expired_message).dismiss();

        // After the removal, position 8 is the video. It opens in the video playlist view above
        // the player, which shows its title.
        row(list, 8).performClick();
        VideoPlaylistView player = activity.containerAbovePlayerView.findViewWithTag(VideoPlaylistView.NAME);
        assertNotNull(player);
        assertNotNull(withText(player, video));

        // The flag is false before the article opens and true once a WebViewFragment shows over
        // the favourites.
        assertFalse(activity.containerAboveFavourites);
        row(list, 4).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(WebViewFragment.NAME) != null);
        assertTrue(activity.containerAboveFavourites);
        // Back closes the page; another tap opens it again
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(WebViewFragment.NAME));
        row(list, 4).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(WebViewFragment.NAME) != null);
    }

    @Test
    public void longPressAndDeleteRemoveTheChosenRowsOnly() throws Exception {
        ApplicationActivity activity = start();
        keepFavourites(activity);
        RecyclerView list = openFavourites(activity);
        List<String> titles = titles(list);
        // Each pass deletes whatever is at position 1. After the first song goes, the second moves
        // up to that position. The remaining titles must equal the list's titles exactly.
        for (String song : new String[] {titles.get(1), titles.get(2)}) {
            row(list, 1).performLongClick();
            shadowOf(Looper.getMainLooper()).idle();
            withText(activity.getWindow().getDecorView(), "Delete").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(activity.favouritedItems.toString().contains(song));
            titles.remove(song);
            assertEquals(titles, titles(list));
        }
        // Six favourites were added and two songs deleted, leaving four.
        assertEquals(4, activity.favouritedItems.length());
    }

    @Test
    public void aSongStarredInThePlayerShowsHereAndItsMenuSharesOrRemovesIt() throws Exception {
        ApplicationActivity activity = start();
        // Null because nothing is favourited yet, so the container holds no list.
        assertEquals(null, openFavourites(activity));
        waitUntil(() -> withText(activity.playerView, "Northern Lights") != null);
        // Starring from the player's footer must show the song under Songs on the favourites
        // screen that is already open.
        activity.playerView.findViewById(R.id.footerStartImage).performClick();
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.contentContainer.findViewWithTag("favourites_container")).getChildAt(0);
        waitUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
        assertEquals(List.of("Songs", "Northern Lights"), titles(list));

        row(list, 1).findViewById(R.id.moreOptions).performClick();
        // Item 0 of the song's popup shares it. The text names the song, the artist and the
        // station, followed by the server's home page link.
        popupMenu().performItemClick(null, 0, 0);
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I heard Northern Lights by The Maple Leaves on Radio 101.1. Get the app: " + server.url("/pages/home.html"), shared.getStringExtra(Intent.EXTRA_TEXT));

        row(list, 1).findViewById(R.id.moreOptions).performClick();
        // Item 1 removes the song, and the player's star goes back to the star_outline drawable.
        popupMenu().performItemClick(null, 1, 1);
        assertFalse(activity.isCurrentSongFavouritedItem());
        assertEquals(R.drawable.star_outline, shadowOf(((android.widget.ImageView) activity.playerView.findViewById(R.id.footerStartImage))
                .getDrawable()).getCreatedFromResId());
    }
}
