/*
 * Exercises the news and contests screens and the web fragments against a LocalServer shared by
 * the class. Besides its stock routes, the server has a /test/ route that answers from the feeds
 * map and waits on the held latch first, so a test can delay an answer. Each test builds its own
 * activity and waits for the home station; feedsAt can point that station's feed URLs at /test/
 * paths before the screens are opened from the main menu. The news and contests helpers wait for
 * their adapter, ads counts ad rows, and opensArticle checks an opened row. Some tests reach
 * private AdvertisingManager fields by reflection to make the ad feed due again or to rerun its
 * start-up.
 */
package com.prilano.radio.library.ui;

import static com.prilano.radio.library.ApplicationActivityTest.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prilano.advertising.AdvertisingManager;
import com.prilano.advertising.config.DeviceType;
import com.prilano.advertising.config.Environment;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.model.RssFeedItem;
import com.prilano.radio.library.model.station.Station;
import com.prilano.radio.stubs.LocalServer;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * News and contests: the RSS lists with their ads, the articles they open, and the plain web page.
 * The lists load real ad views; a sandbox of its own (the instrumented name only sets it apart)
 * keeps the ads SDK's state from reaching AdvertisingManagerTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.prilano.radio.library.ui.NewsContestsTest")
public class NewsContestsTest {
    /**
     * The image URL that the first row of the stock news and contests feeds must carry.
     */
    private static final String ART = "http://127.0.0.1:8765/images/art.png";
    /**
     * Maps a /test/ request path to the RSS body it returns; it is written by tests and read on
     * the server's thread, and it is never cleared, so entries last for the whole class.
     */
    private static final Map<String, String> feeds = new ConcurrentHashMap<>();
    private static LocalServer server;
    /** /test/ answers wait until this is counted down. */
    private static volatile CountDownLatch held = new CountDownLatch(0);

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer().start();
        // Waits up to 20 s for held and then answers whether or not it was counted down; a path in
        // feeds gets 200 with its body, and any other path gets 404 with an empty body.
        server.route("/test/", exchange -> {
            try {
                held.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt while waiting turns into an IOException, so that request gets no
                // answer.
                throw new java.io.IOException(e);
            }
            String feed = feeds.get(exchange.getRequestURI().getPath());
            LocalServer.reply(exchange, feed == null ? 404 : 200, "text/xml; charset=utf-8", feed == null ? new byte[0] : feed.getBytes(UTF_8));
        });
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static ApplicationActivity start() throws Exception {
        ApplicationActivity activity = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        // Only homeStation is waited for, because feedsAt and both screens read it.
        waitFor(() -> activity.homeStation != null);
        return activity;
    }

    /** The home station with its news and contests feeds at the given paths of the test server. */
    private static void feedsAt(ApplicationActivity activity, String news, String contests) throws Exception {
        // The station JSON is copied, both feed URLs are replaced with server addresses, and a new
        // Station is set; tests call this before opening a screen, so the screen reads the new
        // URLs.
        activity.homeStation = new Station(new JSONObject(activity.homeStation.json.toString())
                .put("news_feed_url", server.url(news)).put("contests_feed_url", server.url(contests)));
    }

    private static void tap(ApplicationActivity activity, String menuTitle) {
        LinearLayout menu = activity.findViewById(R.id.mainMenu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Every child whose text equals the title is clicked; each child is cast to TextView,
            // so a child of another kind would throw.
            if (((TextView) menu.getChildAt(i)).getText().toString().equals(menuTitle)) menu.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NewsFragment news(ApplicationActivity activity) throws Exception {
        tap(activity, "News");
        NewsFragment news = (NewsFragment) activity.getSupportFragmentManager().findFragmentByTag(NewsFragment.NAME);
        // Polls until the adapter exists, meaning the feed has loaded.
        waitFor(() -> news.newsAdapter != null);
        return news;
    }

    private static ContestsFragment contests(ApplicationActivity activity) throws Exception {
        tap(activity, "Contests");
        ContestsFragment contests = (ContestsFragment) activity.getSupportFragmentManager().findFragmentByTag(ContestsFragment.NAME);
        // Same as for news: the adapter appears once the contests feed has loaded.
        waitFor(() -> contests.contestsAdapter != null);
        return contests;
    }

    /** A pull on the refresh layout, to its end: the layout calls its listener once its spinner has settled. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // onRefresh is called on the private mListener after setRefreshing(true), the same
        // listener a finished pull would call; this depends on that field name inside the library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static int ads(List<RssFeedItem> rows) {
        int ads = 0;
        // A row counts as an ad when its ad field is non-null; for example, 4 articles and 2 ads
        // give 2.
        for (RssFeedItem row : rows) ads += row.ad == null ? 0 : 1;
        return ads;
    }

    /** Taps a row and checks the article it opens, with its favourite and share icons. */
    private static void opensArticle(ApplicationActivity activity, RecyclerView.ViewHolder row, String title, String link) {
        row.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebViewFragment article = (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag(WebViewFragment.NAME);
        // The article must load the row's link; the favourite icon saves it by title, and share
        // opens a chooser whose inner intent's text is the title, a space, then the link.
        assertEquals(link, shadowOf(article.webView).getLastLoadedUrl());
        activity.toolbar.findViewWithTag(WebViewFragment.TAG_FAVOURITE_ICON).performClick();
        assertTrue(activity.isItemAlreadyFavourited(title));
        activity.toolbar.findViewWithTag(WebViewFragment.TAG_SHARE_ICON).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(title + " " + link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void newsListsTheFeedWithAdsRefreshesAndOpensAnArticle() throws Exception {
        ApplicationActivity activity = start();
        NewsFragment news = news(activity);
        List<RssFeedItem> rows = news.newsAdapter.data;
        // The stock news feed gives four articles, and at least one ad row is mixed in with them.
        assertEquals(4, rows.size() - ads(rows));
        assertTrue(ads(rows) > 0);
        RecyclerView list = activity.findViewById(R.id.newsRecycler);
        NewsFragment.NewsViewHolder row = (NewsFragment.NewsViewHolder) list.findViewHolderForAdapterPosition(0);
        String title = "Transit line opens a month early";
        assertEquals(title, row.title.getText().toString());
        assertEquals(ART, rows.get(0).imageUrl);
        // The date is formatted with the app's own template in the default locale, as the screen
        // does, so the check holds in any locale.
        String date = new SimpleDateFormat(activity.getString(R.string.feed_datetime_template), Locale.getDefault()).format(rows.get(0).date);
        assertEquals(date + " • Radio 101.1 Newsroom", row.details.getText().toString());
        // Two taps on the favourite icon add the article and then remove it.
        row.newsFavourite.performClick();
        assertTrue(activity.isItemAlreadyFavourited(title));
        row.newsFavourite.performClick();
        assertFalse(activity.isItemAlreadyFavourited(title));

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        // The request count before the pull limits the search to requests the refresh itself made.
        int loads = server.requests().size();
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
        assertTrue(server.requests().subList(loads, server.requests().size()).contains("GET /rss/news.xml"));
        // After the refresh the adapter holds as many rows as the first load did.
        assertEquals(rows.size(), list.getAdapter().getItemCount());

        opensArticle(activity, list.findViewHolderForAdapterPosition(0), title, "http://127.0.0.1:8765/pages/article.html?id=1");
    }

    @Test
    public void contestsListTheFeedAndOpenAContest() throws Exception {
        ApplicationActivity activity = start();
        ContestsFragment contests = contests(activity);
        List<RssFeedItem> rows = contests.contestsAdapter.data;
        // The stock contests feed gives two rows that are not ads.
        assertEquals(2, rows.size() - ads(rows));
        RecyclerView list = activity.findViewById(R.id.contestsRecycler);
        ContestsFragment.ContestsViewHolder row = (ContestsFragment.ContestsViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("Win tickets to The Maple Leaves", row.title.getText().toString());
        // the guid that follows itunes:image keeps the image
        assertEquals(ART, rows.get(0).imageUrl);
        opensArticle(activity, row, "Win tickets to The Maple Leaves", "http://127.0.0.1:8765/pages/article.html?id=1");
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void onATabletBothListsHaveTwoColumns() throws Exception {
        ApplicationActivity activity = start();
        news(activity);
        // Under the sw800dp qualifier both lists use a grid with two spans.
        assertEquals(2, ((GridLayoutManager) ((RecyclerView) activity.findViewById(R.id.newsRecycler)).getLayoutManager()).getSpanCount());
        contests(activity);
        assertEquals(2, ((GridLayoutManager) ((RecyclerView) activity.findViewById(R.id.contestsRecycler)).getLayoutManager()).getSpanCount());
    }

    @Test
    public void listsAndPlayerGetTheirAdsWhenGetAdsSuspends() throws Exception {
        ApplicationActivity activity = start();
        waitFor(() -> AdvertisingManager.INSTANCE.getFeed() != null && activity.appSettings != null);
        Field refreshed = AdvertisingManager.class.getDeclaredField("lastRefreshedTime");
        // lastRefreshedTime is static, so the field is set with a null target.
        refreshed.setAccessible(true);
        refreshed.setLong(null, 0L); // the feed is due again: getAds fetches it and suspends
        NewsFragment news = news(activity);
        waitFor(() -> ads(news.newsAdapter.data) > 0);
        assertTrue(ads(news.newsAdapter.data) > 0);
        // The feed is made due again before each screen, so every screen and the player go through
        // the suspending fetch.
        refreshed.setLong(null, 0L);
        ContestsFragment contests = contests(activity);
        waitFor(() -> ads(contests.contestsAdapter.data) > 0);
        assertTrue(ads(contests.contestsAdapter.data) > 0);
        refreshed.setLong(null, 0L);
        // The videopreroll request ends with a PreRollFragment in the container above the player.
        activity.playerView.getAds("videopreroll");
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.containerAbovePlayerView) != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.containerAbovePlayerView) instanceof PreRollFragment);
    }

    /** The app's ad start-up run again, with the ad feed at the given address. */
    private static void adStartUp(String feedUrl) throws Exception {
        // isInitialised is reset so that initialize runs again, the production endpoint is pointed
        // at feedUrl, and runBlocking holds the calling thread until initialize has returned.
        Field initialised = AdvertisingManager.class.getDeclaredField("isInitialised");
        initialised.setAccessible(true);
        ((AtomicBoolean) initialised.get(null)).set(false);
        Environment.BaseEndPoint.PRODUCTION.setUrl(feedUrl);
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> AdvertisingManager.INSTANCE.initialize(
                RuntimeEnvironment.getApplication(), "com.prilano.radio.library", DeviceType.PHONE, continuation));
    }

    @Test
    public void contestsShowWithoutAdsAfterAFailedAdStartUp() throws Exception {
        ApplicationActivity activity = start();
        waitFor(() -> AdvertisingManager.INSTANCE.getFeed() != null); // the app's own start-up is over
        try {
            // The route has no feed for this path and answers 404, so the start-up ends without a
            // feed.
            adStartUp(server.url("/test/missing/%s"));
            assertNull(AdvertisingManager.INSTANCE.getFeed());
            List<RssFeedItem> rows = contests(activity).contestsAdapter.data;
            // Contests still show both rows, with no ad rows among them.
            assertEquals(2, rows.size());
            assertEquals(0, ads(rows));
        } finally {
            // Runs even when an assertion fails, restoring the app's own ad feed for the later
            // tests in this sandbox.
            adStartUp(activity.getString(R.string.ad_feed_url));
        }
    }

    /**
     * One RSS item with the given title and pubDate, a fixed article link, and any extra elements
     * passed in more.
     */
    private static String rss(String title, String pubDate, String more) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>T</title><item><title>" + title + "</title><link>http://127.0.0.1:8765/pages/article.html?id=9</link>"
                + "<pubDate>" + pubDate + "</pubDate>" + more + "</item></channel></rss>";
    }

    @Test
    public void relativeTimesAndUnparsedDates() throws Exception {
        // An RFC 822 style pattern in English, so the pubDate text is the same in any default
        // locale.
        SimpleDateFormat rfc = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        long now = System.currentTimeMillis();
        // 90 s old gives "A minute ago" followed by its author, 90 minutes old gives "An hour ago"
        // with no author, and "someday" cannot be parsed as a date.
        feeds.put("/test/minute.xml", rss("Minute", rfc.format(new Date(now - 90_000)), "<itunes:author>Desk</itunes:author>"));
        feeds.put("/test/hour.xml", rss("Hour", rfc.format(new Date(now - 90 * 60_000)), ""));
        feeds.put("/test/undated.xml", rss("Undated", "someday", ""));
        ApplicationActivity activity = start();
        for (String[] feed : new String[][] {{"/test/minute.xml", "A minute ago • Desk"}, {"/test/hour.xml", "An hour ago"}}) {
            // Each pass points news at one feed and opens News again, so the first row shows that
            // feed's item.
            feedsAt(activity, feed[0], "/test/undated.xml");
            news(activity);
            RecyclerView list = activity.findViewById(R.id.newsRecycler);
            assertEquals(feed[1], ((NewsFragment.NewsViewHolder) list.findViewHolderForAdapterPosition(0)).details.getText().toString());
        }
        contests(activity);
        RecyclerView list = activity.findViewById(R.id.contestsRecycler);
        ((ContestsFragment.ContestsViewHolder) list.findViewHolderForAdapterPosition(0)).contestFavourite.performClick();
        assertTrue(activity.isItemAlreadyFavourited("Undated"));
    }

    @Test
    public void aFeedThatFailsToLoadShowsTheErrorDialogAndHidesTheProgressBar() throws Exception {
        ApplicationActivity activity = start();
        // Both screens point at a path with no feed, so every load gets a 404.
        feedsAt(activity, "/test/missing.xml", "/test/missing.xml");
        for (String menu : new String[] {"News", "Contests"}) {
            // Clearing the last dialog keeps the previous screen's dialog from satisfying this
            // wait.
            ShadowAlertDialog.reset();
            tap(activity, menu);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(menu, dialog);
            assertEquals(activity.getString(R.string.message_error), shadowOf(dialog).getTitle().toString());
            // After the failure the launch progress bar is no longer visible.
            assertNotEquals(menu, View.VISIBLE, activity.appLaunchProgressBar.getVisibility());
        }
    }

    @Test
    public void aPullAfterAFailedNewsLoadStopsItsSpinnerAndContestsWithoutAFeedShowNoProgress() throws Exception {
        ApplicationActivity activity = start();
        feedsAt(activity, "/test/later.xml", "/test/later.xml");
        ShadowAlertDialog.reset();
        tap(activity, "News");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The feed is added only after the first load has failed, so the pull that follows
        // succeeds and its spinner stops.
        feeds.put("/test/later.xml", rss("Later", "someday", ""));
        NewsFragment news = (NewsFragment) activity.getSupportFragmentManager().findFragmentByTag(NewsFragment.NAME);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        pull(swipe);
        waitFor(() -> news.newsAdapter != null && !swipe.isRefreshing());
        assertFalse(swipe.isRefreshing());

        // With an empty contests URL the screen opens and leaves the progress bar INVISIBLE.
        activity.homeStation = new Station(new JSONObject(activity.homeStation.json.toString()).put("contests_feed_url", ""));
        tap(activity, "Contests");
        assertEquals(View.INVISIBLE, activity.appLaunchProgressBar.getVisibility());
    }

    @Test
    public void leavingContestsBeforeItsFeedFailsShowsTheErrorDialog() throws Exception {
        ApplicationActivity activity = start();
        feedsAt(activity, "/rss/news.xml", "/test/missing.xml");
        // A latch of one holds every /test/ answer until countDown.
        held = new CountDownLatch(1);
        int from = server.requests().size();
        tap(activity, "Contests");
        // The contests request has reached the server but has not been answered when the user
        // switches to News.
        waitFor(() -> server.requests().subList(from, server.requests().size()).contains("GET /test/missing.xml"));
        tap(activity, "News");
        // Clearing before the release means only a dialog caused by the late 404 can end the wait.
        ShadowAlertDialog.reset();
        held.countDown();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.message_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void simpleWebViewShowsItsPageAgainWhenTheUserComesBack() throws Exception {
        ActivityController<ApplicationActivity> controller = Robolectric.buildActivity(ApplicationActivity.class).setup();
        ApplicationActivity activity = controller.get();
        waitFor(() -> activity.homeStation != null);
        String url = server.url("/pages/about.html");
        Bundle args = new Bundle();
        args.putString(SimpleWebViewFragment.KEY_WEBURL, url);
        SimpleWebViewFragment page = SimpleWebViewFragment.newInstance(args);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.contentContainer, page, SimpleWebViewFragment.NAME).commitNow();
        assertEquals(url, shadowOf(page.webView).getLastLoadedUrl());
        // about:blank replaces the page, so the check after the restart shows that the page was
        // loaded again.
        page.webView.loadUrl("about:blank");
        controller.pause().stop().restart().start().resume();
        // The WebView survives the pause, stop and restart without being destroyed, and its last
        // loaded URL is the page again.
        assertFalse(shadowOf(page.webView).wasDestroyCalled());
        assertEquals(url, shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void anArticleKeepsThePageTheUserWentOnToWhenTheUserComesBack() throws Exception {
        ActivityController<ApplicationActivity> controller = Robolectric.buildActivity(ApplicationActivity.class).setup();
        ApplicationActivity activity = controller.get();
        waitFor(() -> activity.homeStation != null);
        news(activity);
        ((RecyclerView) activity.findViewById(R.id.newsRecycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebViewFragment article = (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag(WebViewFragment.NAME);
        String link = server.url("/pages/article.html?id=2");
        // The user moves on to a second article page inside the same WebView.
        article.webView.loadUrl(link);
        controller.pause().stop().restart().start().resume();
        // After the restart the WebView keeps that page and does not go back to the row's own
        // link.
        assertEquals(link, shadowOf(article.webView).getLastLoadedUrl());
    }
}
