/*
 * Robolectric tests that drive the player view of ApplicationActivity against a LocalServer, which
 * is started once for the whole class. start() builds the activity and returns only after the
 * player's recently-played data has loaded. play() creates an AudioService, lets the activity bind
 * to that instance, registers the stream with ShadowMediaPlayer, taps play and then hands the
 * started intent to the service by hand. Background loads post their results to the main looper,
 * so the tests poll with waitFor, which sleeps and idles that looper between checks. Popup menus
 * are read from the last window the activity's window manager shows, and shares are read from the
 * chooser intent the activity starts.
 */
package com.prilano.radio.library.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilano.advertising.AdvertisingManager;
import com.prilano.library.video.brightcove.CatalogueServer;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.service.AudioService;
import com.prilano.radio.library.service.RemoteControlReceiver;
import com.prilano.radio.stubs.LocalServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/** The docked live player against the local replacement of the station's servers. */
@RunWith(RobolectricTestRunner.class)
public class PlayerViewTest {
    /**
     * One server is shared by every test in the class. It is started before the first test and
     * stopped after the last.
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
     * Checks the condition up to 200 times, 25 ms apart, which is about 5 seconds in all. The
     * final assertTrue makes a timeout fail the test instead of letting it run on with a false
     * condition.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            // Idling runs whatever the background loads have posted to the main looper since the
            // last check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static ApplicationActivity start() throws Exception {
        // Starts the activity with a default Robolectric controller.
        return start(Robolectric.buildActivity(ApplicationActivity.class));
    }

    private static ApplicationActivity start(ActivityController<ApplicationActivity> controller) throws Exception {
        // setup() takes the activity through creation, start and resume, so its player view exists
        // by the time the wait begins.
        ApplicationActivity activity = controller.setup().get();
        // The activity counts as ready only when the player exists and its adapter holds at least
        // one row, that is, once the now-playing data has been fetched.
        waitFor(() -> activity.playerView != null && !activity.playerView.recyclerViewAdapter.data.isEmpty());
        return activity;
    }

    /**
     * String.valueOf turns the TextView's CharSequence into a plain String, so it can be compared
     * with assertEquals.
     */
    private static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    /**
     * Fetches the station list from the server again on every call and returns the entry at index.
     * An index outside the array makes JSONArray throw a JSONException.
     */
    private static JSONObject station(int index) throws Exception {
        return new JSONArray(new String(new java.net.URL(server.url("/json/stations.json")).openStream().readAllBytes(), UTF_8)).getJSONObject(index);
    }

    /** Clicks the entry of the popup menu shown last that has the given title. */
    private static void clickMenuItem(ApplicationActivity activity, String title) {
        // Each popup shows in its own window, so the view added last belongs to the menu shown
        // most recently.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        ListView list = findList(windows.getViews().get(windows.getViews().size() - 1));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i).toString())) {
                // No row view is passed. The position and the id are both i.
                list.performItemClick(null, i, i);
                // Idling lets any work the menu's click handler posted run before the caller
                // checks its effect.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test with the missing title, instead of carrying on as if the item had been
        // clicked.
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Depth-first search that checks the view itself first, then each child in order, and returns
     * the first ListView it finds. It returns null for a leaf that is not a ListView or for a tree
     * that has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof test sits in the loop condition, so views that are not groups get no
        // iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /**
     * Drains every activity started so far and returns the EXTRA_TEXT of the intent wrapped in the
     * first chooser. If no chooser was started, it returns the string forms of all drained intents
     * joined together, so a failing assertEquals shows what was started instead. Draining means a
     * later call only sees activities started after this one.
     */
    private static String sharedText(ApplicationActivity activity) {
        String started = "";
        // The update clause appends an intent only after its body has run, so a chooser found in
        // the body returns before being appended.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; started += intent) {
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                return ((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            }
        }
        return started;
    }

    /**
     * Sends a down, a move to the midpoint and an up at 0, 10 and 20 ms, all at x = 100. For
     * example, fling(player, 200, 900) passes through y = 550 in 20 ms, and the test below expects
     * that to dock the player.
     */
    private static void fling(PlayerView player, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        player.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        player.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        player.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void showsNowPlayingAndRefreshesItWithTheRecentlyPlayedList() throws Exception {
        ApplicationActivity activity = start();
        AudioService service = play(activity);
        PlayerView player = activity.playerView;
        assertEquals("Northern Lights", text(player, R.id.headerTitle));
        assertEquals("The Maple Leaves", text(player, R.id.headerSubtitle));
        assertEquals("Lakeshore", player.recyclerViewAdapter.data.get(0).artist);

        // Reads the server's current now-playing body, so the replacement keeps every field the
        // app expects.
        String original = new String(new java.net.URL(server.url("/nowplaying/ckrd.json")).openStream().readAllBytes(), UTF_8);
        JSONObject next = new JSONObject(original);
        JSONObject played = next.getJSONObject("now_playing");
        // The next state has a new song, and the old now-playing entry moves to the head of
        // recently played. Only the first two old recent entries are kept, so the list ends with
        // three rows.
        next.put("now_playing", new JSONObject(played.toString()).put("song_title", "Ice Road").put("artist", "Tundra").put("started_at", "8:46 AM"));
        JSONArray recent = new JSONArray().put(played);
        for (int i = 0; i < 2; i++) {
            recent.put(next.getJSONArray("recently_played").get(i));
        }
        next.put("recently_played", recent);
        java.util.concurrent.atomic.AtomicBoolean served = new java.util.concurrent.atomic.AtomicBoolean();
        // The first request after this route gets the new state and every later one gets the
        // original, since getAndSet flips the flag only once.
        server.route("/nowplaying/ckrd.json", exchange -> LocalServer.reply(exchange, 200, "application/json",
                (served.getAndSet(true) ? original : next.toString()).getBytes(UTF_8)));
        // Moves the main looper's clock forward 30 seconds, so a refresh scheduled within that
        // time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> "Ice Road".equals(text(player, R.id.headerTitle)));
        // The song that was playing, Northern Lights by The Maple Leaves, is now the first
        // recently-played row.
        assertEquals("The Maple Leaves", player.recyclerViewAdapter.data.get(0).artist);
        assertEquals(3, player.recyclerViewAdapter.data.size());
        // The service's foreground notification takes the new title as well.
        assertEquals("Ice Road", String.valueOf(shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    @Test
    public void expandsAndCollapsesByTapAndFling() throws Exception {
        ApplicationActivity activity = start();
        PlayerView player = activity.playerView;
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Expanding the player is expected to show a pre-roll, so the test first waits until the
        // ad feed and the app settings are loaded.
        waitFor(() -> AdvertisingManager.INSTANCE.getFeed() != null && activity.appSettings != null);
        player.findViewById(R.id.headerTitleHolder).performClick();
        assertFalse(player.isDocked);
        // The pre-roll fragment is added asynchronously, so the test waits for it.
        waitFor(() -> fragments.findFragmentByTag(PreRollFragment.NAME) != null);
        fling(player, 200, 900);
        assertTrue(player.isDocked);
        fling(player, 900, 200);
        assertFalse(player.isDocked);
        shadowOf(Looper.getMainLooper()).idle();
        // Docking and expanding again by fling must not add a second pre-roll, so exactly one
        // remains.
        assertEquals(1, fragments.getFragments().stream().filter(f -> f instanceof PreRollFragment).count());
        player.findViewById(R.id.headerStartImage).performClick();
        assertTrue(player.isDocked);
        // Tapping the header's start image docks the player. The pre-roll is then removed later,
        // so the test waits for that.
        CatalogueServer.waitUntil(() -> fragments.findFragmentByTag(PreRollFragment.NAME) == null);
    }

    @Test
    public void followsTheFingerWhileDragged() throws Exception {
        PlayerView player = start().playerView;
        // The translation while docked is the player's resting offset, and the drag below is
        // measured from it.
        float docked = player.getTranslationY();
        long t = SystemClock.uptimeMillis();
        // The finger goes down 10 px below the docked offset and moves up by half of that offset.
        // If docked is 1000, the touch goes from 1010 to 510, and the translation is expected to
        // move by the same -500, to 500.
        player.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, docked + 10, 0));
        player.onTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 100, docked / 2 + 10, 0));
        assertEquals(docked / 2, player.getTranslationY(), 0.5f);
    }

    /** Starts the live stream from the docked play button; the host registers the service and the stream. */
    private static AudioService play(ApplicationActivity activity) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created by Robolectric rather than started by the system. play()
        // therefore delivers its start command itself.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // A bind to AudioService returns this instance's binder, so the activity and the test
        // share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        // ShadowMediaPlayer only prepares data sources it knows about. This registers the URL that
        // AudioService.DataInfo builds from the stream address, with a 600000 ms duration and a
        // preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(new AudioService.DataInfo(server.url("/stream/live.mp3"), "").url)), new ShadowMediaPlayer.MediaInfo(600000, 0));
        activity.playerView.findViewById(R.id.headerStartImage).performClick();
        // Robolectric only records startService calls. The recorded intent is handed to
        // onStartCommand below, with startId 1.
        Intent started = shadowOf(app).getNextStartedService();
        // The tap sends an empty string under ARGS_AKAMAI_LICENSE.
        assertEquals("", started.getStringExtra(AudioService.ARGS_AKAMAI_LICENSE));
        service.onStartCommand(started, 0, 1);
        // Playback starts once the stream is prepared, which can take more than one looper pass.
        waitFor(activity::isAudioPlaying);
        return service;
    }

    @Test
    public void playsAndPausesTheLiveStream() throws Exception {
        ApplicationActivity activity = start();
        AudioService service = play(activity);
        // The service keeps the plain stream address in url_nondecorated.
        assertEquals(server.url("/stream/live.mp3"), service.getDataInfo().url_nondecorated);
        // The same header button pauses and then resumes.
        activity.playerView.findViewById(R.id.headerStartImage).performClick();
        assertFalse(activity.isAudioPlaying());
        activity.playerView.findViewById(R.id.headerStartImage).performClick();
        assertTrue(activity.isAudioPlaying());
    }

    @Test
    public void theNotificationPausesPlaysAndExits() throws Exception {
        ApplicationActivity activity = start();
        AudioService service = play(activity);
        // The notification is read from the service's last startForeground call.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Northern Lights", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("The Maple Leaves", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Application app = RuntimeEnvironment.getApplication();
        // Inflates the big content view into real views, so its play/pause button can be clicked.
        shown.bigContentView.apply(app, null).findViewById(R.id.notificationPlayPause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isAudioPlaying());
        // The play and exit actions are sent as app-wide broadcasts. Idling lets the receivers run
        // before the checks.
        app.sendBroadcast(new Intent("com.prilano.radio.library.ACTION_PLAY"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isAudioPlaying());
        app.sendBroadcast(new Intent("com.prilano.radio.library.ACTION_EXIT"));
        shadowOf(Looper.getMainLooper()).idle();
        // The exit action finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mediaButtonsPauseAndResume() throws Exception {
        ApplicationActivity activity = start();
        AudioService service = play(activity);
        Application app = RuntimeEnvironment.getApplication();
        // Sends pause first, then play. The receiver turns each key into a service start, which is
        // delivered by hand with startId 2.
        for (int key : new int[] {KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY}) {
            new RemoteControlReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            java.util.List<Intent> started = shadowOf(app).getAllStartedServices();
            service.onStartCommand(started.get(started.size() - 1), 0, 2);
            // Audio should be playing only after the play key.
            assertEquals(key == KeyEvent.KEYCODE_MEDIA_PLAY, activity.isAudioPlaying());
        }
    }

    @Test
    public void callsFocusLossBufferingAndAFailedStreamReachThePlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without this permission the app cannot read the call state that the ringing and idle
        // changes below rely on.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        java.util.List<ShadowMediaPlayer> players = new java.util.ArrayList<>();
        // Collects every shadow player created. The last one is taken to be the one that plays the
        // stream.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> players.add(shadow));
        ApplicationActivity activity = start();
        AudioService service = play(activity);
        ShadowMediaPlayer player = players.get(players.size() - 1);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // A ringing call pauses playback, and returning to idle resumes it.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(activity.isAudioPlaying());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(activity.isAudioPlaying());

        ImageView button = activity.playerView.findViewById(R.id.headerStartImage);
        // The header button's image is checked by the drawable resource it was created from: the
        // play icon after buffering ends and the pause icon after it starts.
        player.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(R.drawable.play_button_icon, shadowOf(button.getDrawable()).getCreatedFromResId());
        player.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(R.drawable.pause_button_icon, shadowOf(button.getDrawable()).getCreatedFromResId());

        // The last audio focus request carries the app's listener. Calling it with a permanent
        // loss pauses playback, which a tap then restarts.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest()
                .listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(activity.isAudioPlaying());
        activity.playerView.findViewById(R.id.headerStartImage).performClick();
        waitFor(activity::isAudioPlaying);

        // A player error stops playback. A tap starts the same stream address again.
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(activity.isAudioPlaying());
        activity.playerView.findViewById(R.id.headerStartImage).performClick();
        waitFor(activity::isAudioPlaying);
        assertEquals(server.url("/stream/live.mp3"), service.getDataInfo().url_nondecorated);
    }

    @Test
    public void favouritesSongsAcrossARestartAndSharesOne() throws Exception {
        ApplicationActivity activity = start();
        PlayerView player = activity.playerView;
        // The header's end image favourites the song now playing.
        player.findViewById(R.id.headerEndImage).performClick();
        assertTrue(activity.isCurrentSongFavouritedItem());
        ((RecyclerView) player.findViewById(R.id.recyclerView)).measure(0, 0);
        ((RecyclerView) player.findViewById(R.id.recyclerView)).layout(0, 0, 1000, 2000);
        ((RecyclerView) player.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // The recycler view was measured and laid out by hand above, so its first row exists and a
        // click on it opens this menu.
        clickMenuItem(activity, "Add to favourites");
        assertTrue(activity.isCurrentSongFavouritedItem(player.recyclerViewAdapter.data.get(0)));

        // Favourites must outlive the activity: the restarted activity finds the same recent row
        // favourited.
        activity.finish();
        ApplicationActivity restarted = start();
        assertTrue(restarted.isCurrentSongFavouritedItem(restarted.playerView.recyclerViewAdapter.data.get(0)));
        // The header's favourite state for the current song is restored after loading, so the test
        // waits for it.
        waitFor(restarted::isCurrentSongFavouritedItem);
        restarted.playerView.findViewById(R.id.headerEndImage).performClick();
        assertFalse(restarted.isCurrentSongFavouritedItem());

        ((RecyclerView) restarted.playerView.findViewById(R.id.recyclerView)).measure(0, 0);
        ((RecyclerView) restarted.playerView.findViewById(R.id.recyclerView)).layout(0, 0, 1000, 2000);
        ((RecyclerView) restarted.playerView.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        clickMenuItem(restarted, "Share");
        // The row's share text names that row's song, artist and station, then the app page
        // address.
        assertEquals("I heard Highway 401 by Lakeshore on Radio 101.1. Get the app: " + server.url("/pages/home.html"), sharedText(restarted));
    }

    @Test
    public void footerMenuSharesAndOpensCarModeWithNearbyStations() throws Exception {
        ApplicationActivity activity = start();
        PlayerView player = activity.playerView;
        // The footer's menu button is used with the player expanded.
        player.expandPlayer();
        player.findViewById(R.id.footerEndImage).performClick();
        clickMenuItem(activity, "Share");
        assertEquals("I'm listening to Northern Lights by The Maple Leaves on Radio 101.1. Get the app: " + server.url("/pages/home.html"), sharedText(activity));

        // Car mode looks for nearby stations from this location.
        activity.location = new Location("test");
        activity.location.setLatitude(53.5);
        activity.location.setLongitude(-113.5);
        player.findViewById(R.id.footerEndImage).performClick();
        clickMenuItem(activity, "Car mode");
        assertTrue(player.carmode);
        View carMode = activity.findViewById(R.id.containerAbovePlayerView);
        assertEquals("Northern Lights", text(carMode, R.id.carModeSong));
        LinearLayout nearby = carMode.findViewById(R.id.nearbyCarModeStations);
        // The test expects two nearby stations. Tapping the second switches to it, and its current
        // show appears afterwards.
        waitFor(() -> nearby.getChildCount() == 2);
        nearby.getChildAt(1).performClick();
        assertEquals("CFNW", activity.station.callLetters);
        waitFor(() -> "Edmonton This Morning".equals(text(carMode, R.id.carModeShow)));
    }

    @Test
    public void carModePlaysAndStops() throws Exception {
        ApplicationActivity activity = start();
        AudioService service = play(activity);
        // Opens car mode directly rather than through the menu.
        activity.playerView.openCarMode();
        activity.findViewById(R.id.carModePlayPause).performClick();
        assertFalse(service.isPlaying());
        activity.findViewById(R.id.carModePlayPause).performClick();
        assertTrue(service.isPlaying());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // the schedule's rows start inside the scroll view's height
    public void goesBackHomeAndOffersAnotherStationsAppAndSurvivesSpotifyModeOnNews() throws Exception {
        ApplicationActivity activity = start();
        PlayerView player = activity.playerView;
        // Switching to the second station loads its on-air show and a two-row schedule.
        activity.changeStation(station(1));
        waitFor(() -> "Edmonton This Morning".equals(text(player, R.id.onAirTitle)));
        RecyclerView schedule = player.findViewById(R.id.recyclerView);
        waitFor(() -> schedule.getChildCount() == 2);
        android.content.pm.ResolveInfo store = new android.content.pm.ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // The download row starts a market intent for this app's package. Registering a resolver
        // lets that start happen.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())), store);
        player.findViewById(R.id.downloadContainer).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        // The header's end image goes back to the home station.
        player.findViewById(R.id.headerEndImage).performClick();
        assertEquals("CKRD", activity.station.callLetters);

        // The extra true argument is the flag this test uses to cover the case in its name. The
        // recently-played heading then ends with the station name in upper case.
        activity.changeStation(station(2), true);
        waitFor(() -> text(player, R.id.recentlyPlayedText).endsWith(" ON " + activity.station.name.toUpperCase()));
        activity.changeStation(station(1)); // its show comes with its data, not the last station's
        // The second station's header title is empty right after the switch.
        assertEquals("", text(player, R.id.headerTitle));
    }
}
