/*
 * Robolectric tests for the Social screen, opened from the main menu, against a LocalServer shared
 * by the class. Before any test, the server's three social feed pages are read once and a /test/
 * route is added. That route can hand back a body a test queued in once, or hold its reply until a
 * latch in held is released. Both maps are filled on the test thread and emptied on the server's
 * thread, so each entry applies to a single request. openSocial can point the home station's feed
 * at that route, page() waits for a tab's first row, and pull() starts a refresh as a finished
 * pull would.
 */
package com.prilano.radio.library.ui;

import static com.prilano.radio.library.ApplicationActivityTest.waitUntil;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.model.station.Station;
import com.prilano.radio.stubs.LocalServer;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Social screen from the main menu, against the local replacement's social feed. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    /**
     * One server serves every test in the class. It is started before the first test and stopped
     * after the last.
     */
    private static LocalServer server;
    /** Bodies that /test/feed.json gives once, by query, in place of the local feed's page. */
    private static final Map<String, String> once = new ConcurrentHashMap<>();
    /** Latches that the /test/ answer to their query waits for, once. */
    private static final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer().start();
        // Pages 1 to 3 of the local feed are read once. The /test/ route serves them when nothing
        // is queued.
        String[] pages = new String[3];
        for (int i = 0; i < 3; i++) {
            pages[i] = new String(new URL(server.url("/social/feed.json?page=" + (i + 1))).openStream().readAllBytes(), UTF_8);
        }
        server.route("/test/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Removing the latch and the body means each applies to one request for that exact
            // query. A held reply waits at most 10 seconds.
            CountDownLatch latch = held.remove(query);
            try {
                if (latch != null) latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt becomes an IOException, which is the only checked exception the
                // handler can throw.
                throw new IOException(e);
            }
            String body = once.remove(query);
            // The page is the number after the last "page=", and a query without one counts as
            // page 1. For example, "station=ckrd&page=2" gives 2, and Math.min serves page 3 for
            // any page above 3.
            int page = query.contains("page=") ? Integer.parseInt(query.replaceAll(".*page=", "")) : 1;
            // An empty queued body is sent as zero bytes with status 200.
            LocalServer.reply(exchange, 200, "application/json", (body != null ? body : pages[Math.min(page, 3) - 1]).getBytes(UTF_8));
        });
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The started app, its home station's feed address replaced when feedPath is given, on the Social tab. */
    private static ApplicationActivity openSocial(String feedPath) throws Exception {
        // setup() takes the activity through creation and resume.
        ApplicationActivity activity = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        waitUntil(() -> activity.homeStation != null);
        if (feedPath != null) {
            // The home station is rebuilt from a copy of its JSON with only social_feed_url
            // changed. It is set before the tap, so the screen opens with that address.
            activity.homeStation = new Station(new JSONObject(activity.homeStation.json.toString())
                    .put("social_feed_url", server.url(feedPath)));
        }
        tap(activity, "Social");
        return activity;
    }

    /**
     * Clicks every menu entry whose text equals title. Each child is cast to TextView.
     */
    private static void tap(ApplicationActivity activity, String title) {
        LinearLayout menu = activity.findViewById(R.id.mainMenu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (title.contentEquals(((TextView) menu.getChildAt(i)).getText())) {
                menu.getChildAt(i).performClick();
            }
        }
    }

    private static RecyclerView page(ApplicationActivity activity, int position) throws Exception {
        waitUntil(() -> activity.findViewById(R.id.socialPager) != null
                && ((ViewPager) activity.findViewById(R.id.socialPager)).getAdapter() != null);
        ViewPager pager = activity.findViewById(R.id.socialPager);
        // instantiateItem gives the fragment for that tab position. The wait that follows needs
        // its view and a bound first row.
        Fragment feed = (Fragment) pager.getAdapter().instantiateItem(pager, position);
        waitUntil(() -> feed.getView() != null && ((RecyclerView) feed.getView().findViewById(R.id.feedRecyclerView))
                .findViewHolderForAdapterPosition(0) != null);
        return feed.getView().findViewById(R.id.feedRecyclerView);
    }

    /** A pull on the list's refresh layout, to its end: the layout calls its listener once its spinner has settled. */
    private static SwipeRefreshLayout pull(RecyclerView list) throws Exception {
        // The list's parent is the refresh layout that owns the spinner.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        // The listener is only reachable through the private field mListener.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is set showing first, as after a real pull, so the test can wait for the app
        // to clear it.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        return refresh;
    }

    /**
     * Looks only at requests recorded at index from or later, each as "GET path?query".
     */
    private static boolean asked(int from, String request) {
        return server.requests().subList(from, server.requests().size()).contains(request);
    }

    private static String text(RecyclerView list, int position) {
        // Reads the post text of the row bound at position.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.feedText)).getText().toString();
    }

    @Test
    public void tabsAreTwitterThenInstagramEachWithItsOwnPostsAndATapOpensThePost() throws Exception {
        ApplicationActivity activity = openSocial(null);
        RecyclerView twitter = page(activity, 0);
        TabLayout tabs = activity.findViewById(R.id.socialTabs);
        assertEquals(2, tabs.getTabCount());
        // The tab titles begin with three spaces.
        assertEquals("   TWITTER", tabs.getTabAt(0).getText().toString());
        assertEquals("   INSTAGRAM", tabs.getTabAt(1).getText().toString());
        assertTrue(text(twitter, 0), text(twitter, 0).startsWith("The Morning Drive"));
        assertTrue(text(page(activity, 1), 0).startsWith("Backstage with The Maple Leaves."));

        // Tapping the first post opens its article address with ACTION_VIEW.
        twitter.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.url("/pages/article.html?id=21"), opened.getDataString());
    }

    @Test
    public void tagsAndMentionsAreColoured() throws Exception {
        ApplicationActivity activity = openSocial(null);
        TextView message = page(activity, 0).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.feedText);
        Spanned text = (Spanned) message.getText();
        ClickableSpan[] tags = text.getSpans(0, text.length(), ClickableSpan.class);
        // The first post has two clickable spans, the mention and then the hashtag. The hashtag is
        // drawn in R.color.facebook.
        assertEquals(2, tags.length);
        assertEquals("@ckrd", text.subSequence(text.getSpanStart(tags[0]), text.getSpanEnd(tags[0])).toString());
        assertEquals("#MorningDrive", text.subSequence(text.getSpanStart(tags[1]), text.getSpanEnd(tags[1])).toString());
        TextPaint paint = new TextPaint();
        tags[1].updateDrawState(paint);
        assertEquals(activity.getResources().getColor(R.color.facebook), paint.getColor());
    }

    @Test
    public void scrollingLoadsTheNextPageAndPullingRefreshesFromTheFirst() throws Exception {
        ApplicationActivity activity = openSocial(null);
        RecyclerView twitter = page(activity, 0);
        // A small scroll is enough to ask for page 2. The test then expects three items.
        twitter.scrollBy(0, 10);
        waitUntil(() -> twitter.getAdapter().getItemCount() == 3);
        assertTrue(server.requests().contains("GET /social/feed.json?station=ckrd&page=2"));
        twitter.scrollToPosition(2);
        waitUntil(() -> twitter.findViewHolderForAdapterPosition(2) != null);
        assertTrue(text(twitter, 2).startsWith("Snow squall warning"));

        // Only requests made after this point count as the refresh's request.
        int pages = server.requests().size();
        twitter.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // A pull reloads the feed from page 1, and its first post returns to the top.
        SwipeRefreshLayout refresh = pull(twitter);
        waitUntil(() -> asked(pages, "GET /social/feed.json?station=ckrd&page=1"));
        waitUntil(() -> !refresh.isRefreshing());
        assertTrue(text(twitter, 0).startsWith("The Morning Drive"));
    }

    @Test
    public void aPageThatFailsIsAskedForAgainAndARefreshThatFailsStopsItsSpinner() throws Exception {
        // Queued before the screen opens, so the first request for page 2 gets an empty body.
        once.put("station=ckrd&page=2", "");
        ShadowAlertDialog.reset();
        ApplicationActivity activity = openSocial("/test/feed.json?station=ckrd");
        RecyclerView twitter = page(activity, 0);
        // The progress bar sits two parents above the list.
        View progress = ((View) twitter.getParent().getParent()).findViewById(R.id.socialProgressBar);
        // Page 2 comes with no body (an error), then with a body that is not JSON, then as it is
        twitter.scrollBy(0, 10);
        // The first failed page shows an alert dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The second pass queues a body that is not JSON. The third queues nothing, so the real
        // page 2 is served.
        for (String answer : new String[] {"not json", null}) {
            if (answer != null) once.put("station=ckrd&page=2", answer);
            int from = server.requests().size();
            // Scrolling back and then forward asks for the page again.
            twitter.scrollBy(0, -10);
            twitter.scrollBy(0, 10);
            // Each pass ends once the new request is seen and the progress bar is gone.
            waitUntil(() -> asked(from, "GET /test/feed.json?station=ckrd&page=2") && progress.getVisibility() == View.GONE);
        }
        waitUntil(() -> twitter.getAdapter().getItemCount() == 3);
        twitter.scrollToPosition(2);
        waitUntil(() -> twitter.findViewHolderForAdapterPosition(2) != null);
        assertTrue(text(twitter, 2).startsWith("Snow squall warning"));

        // A refresh that gets a body that is not JSON must still stop its spinner.
        once.put("station=ckrd&page=1", "not json");
        twitter.scrollToPosition(0);
        SwipeRefreshLayout refresh = pull(twitter);
        // The queued body is removed when served, which shows the refresh request has been
        // answered.
        waitUntil(() -> !once.containsKey("station=ckrd&page=1"));
        waitUntil(() -> !refresh.isRefreshing());
    }

    @Test
    public void leavingTheScreenBeforeItsFeedOrARefreshAnswersIsHarmless() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // The screen's first feed request is held, so the test can leave the screen before it is
        // answered.
        held.put("station=ckrd", answer);
        int first = server.requests().size();
        ApplicationActivity activity = openSocial("/test/feed.json?station=ckrd");
        waitUntil(() -> asked(first, "GET /test/feed.json?station=ckrd"));
        // The test leaves for More, releases the reply, then comes back to Social.
        tap(activity, "More");
        answer.countDown();
        tap(activity, "Social");
        RecyclerView twitter = page(activity, 0);

        CountDownLatch failure = new CountDownLatch(1);
        // The refresh's page 1 request is held and will be answered with an empty body.
        held.put("station=ckrd&page=1", failure);
        once.put("station=ckrd&page=1", "");
        int from = server.requests().size();
        pull(twitter);
        waitUntil(() -> asked(from, "GET /test/feed.json?station=ckrd&page=1"));
        tap(activity, "More");
        // Dialogs are cleared just before the failure is released, so the dialog counted below
        // comes from that failure.
        ShadowAlertDialog.reset();
        failure.countDown();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The failed refresh shows the error dialog even though the screen was left.
        assertEquals(activity.getString(R.string.message_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aFeedThatFailsShowsTheErrorDialog() throws Exception {
        // The feed address points at /social/missing.json.
        ApplicationActivity activity = openSocial("/social/missing.json?station=ckrd");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the error title and the try-again message, and the pager gets no
        // adapter.
        assertEquals(activity.getString(R.string.message_error), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.message_try_again), shadowOf(dialog).getMessage().toString());
        assertFalse(((ViewPager) activity.findViewById(R.id.socialPager)).getAdapter() != null);
    }
}
