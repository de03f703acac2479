/*
 * Loads the station list over HTTP, keeps the entry whose call_letters match a string resource as
 * both home and current station, inserts a PlayerView, then loads the app settings and plays any
 * alarm the launch intent carried. changeStation rebuilds the main menu tabs and starts
 * now-playing polling every 30 seconds, and responses that arrive after a later station change are
 * dropped. Playback goes through AudioService, which is started and bound on the first
 * togglePlayback; once connected, it runs togglePlayback again. Favourites, the voice-note count
 * and the alarms all live in one shared-preferences file, and favourites are rewritten there after
 * each change.
 */
package com.prilano.radio.library;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prilano.advertising.feed.v1.Ad;
import com.prilano.radio.library.model.Alarm;
import com.prilano.radio.library.model.AppSettings;
import com.prilano.radio.library.model.FavouritedItem;
import com.prilano.radio.library.model.NavMenuItem;
import com.prilano.radio.library.model.RssFeedItem;
import com.prilano.radio.library.model.Schedule;
import com.prilano.radio.library.model.Show;
import com.prilano.radio.library.model.VideoFeed;
import com.prilano.radio.library.model.song.NowPlayingSong;
import com.prilano.radio.library.model.song.RecentlyPlayedSong;
import com.prilano.radio.library.model.station.Station;
import com.prilano.radio.library.service.AudioService;
import com.prilano.radio.library.ui.AlarmFragment;
import com.prilano.radio.library.ui.ChatFragment;
import com.prilano.radio.library.ui.ContactView;
import com.prilano.radio.library.ui.LegalView;
import com.prilano.radio.library.ui.ContestsFragment;
import com.prilano.radio.library.ui.FavouritesView;
import com.prilano.radio.library.ui.MoreFragment;
import com.prilano.radio.library.ui.NewAlarmFragment;
import com.prilano.radio.library.ui.NewsFragment;
import com.prilano.radio.library.ui.PlayerView;
import com.prilano.radio.library.ui.PreRollFragment;
import com.prilano.radio.library.ui.RecordMessageFragment;
import com.prilano.radio.library.ui.SocialFragment;
import com.prilano.radio.library.ui.SubmitRecordingFragment;
import com.prilano.radio.library.ui.WebViewFragment;
import com.prilano.radio.library.ui.ondemand.OnDemandFragment;
import com.prilano.radio.library.util.HttpTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one activity and the host of every screen: it loads the station list, takes the app's
 * own station as home, loads the app settings and shows the main menu of the current station.
 */
public class ApplicationActivity extends AppCompatActivity {
    public Toolbar toolbar;
    /**
     * Set when the station list loads and null until then; onNewIntent checks that before it
     * handles an alarm, and onAlarm always switches back to this station.
     */
    public Station homeStation;
    /**
     * Replaced by every changeStation; loadNowPlaying compares against it by identity to tell a
     * stale response from a current one.
     */
    public Station station;
    public View appLaunchProgressBar;
    /**
     * Null until the settings response parses; setPreroll and showLegalView read it.
     */
    public AppSettings appSettings;
    public ViewGroup contentContainer;
    /**
     * The player is inserted at this container's index, so the container comes after it among the
     * root's children; the contact card and the preroll go here.
     */
    public ViewGroup containerAbovePlayerView;
    public View webContentContainer;
    /**
     * Created only when the home station is found, before the first changeStation, which needs it.
     */
    public PlayerView playerView;
    /**
     * When the storage permission result arrives, this fragment refreshes its avatar; while it is
     * null, that step is skipped.
     */
    public ChatFragment chatFragment;
    /** Favourites of every type, each an object with FavouritedItem's keys; kept in preferences. */
    public JSONArray favouritedItems;
    public JSONArray recentStationList;
    public Location location;
    public boolean containerAboveFavourites;
    public boolean disableNewsNotification;
    public boolean recordPermissionEnabled = true;
    public boolean spotifyMenuItemEnabled;
    public String category_url;
    public String audio_upload_to_server_url;

    /**
     * One file holds favourites, the submission count, the alarms and disableNewsNotification, and
     * its name is handed to AudioService as an extra.
     */
    static final String PREFERENCES = "appSharedPreferences";
    static final String KEY_FAVOURITES = "favourites";
    static final String KEY_SUBMISSIONS = "voice_note_submissions";
    /**
     * Marks the FavouritesView inside contentContainer, so it can be found again for reuse or
     * removal.
     */
    static final String FAVOURITES_TAG = "favourites_container";

    /**
     * Null until the service connects and after it disconnects; togglePlayback takes null as the
     * sign to start and bind the service.
     */
    private AudioService audioService;
    /** The latest now-playing and on-air JSON of the current station, as the player reads it. */
    private JSONObject nowPlayingData;
    /**
     * Comes from the launch intent and is held until the home station exists, because onAlarm
     * switches to it; onAlarm clears it.
     */
    private Alarm pendingAlarm;
    /** Fetches now playing again every 30 seconds while the app runs. */
    private final Runnable nowPlayingRefresh = this::loadNowPlaying;

    /**
     * On connect, the service gets the activity class and the player's callbacks, then
     * togglePlayback runs again; with audioService now set, it takes the pause or play branch.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = ((AudioService.Binder) binder).getService();
            audioService.setActivityClass(getApplicationActivityClass());
            audioService.setCallbacks(playerView.getAudioCallbacks());
            togglePlayback(false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.application_activity);
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        try {
            // With nothing stored, the default "[]" gives an empty list; stored text that won't
            // parse also falls back to an empty list, which the next save writes over.
            favouritedItems = new JSONArray(preferences.getString(KEY_FAVOURITES, "[]"));
        } catch (JSONException e) {
            favouritedItems = new JSONArray();
        }
        disableNewsNotification = preferences.getBoolean("disableNewsNotification", false);
        category_url = getString(R.string.voice_note_category_url);
        audio_upload_to_server_url = getString(R.string.voice_note_upload_url);
        // Only read here; it is acted on once the stations have loaded.
        pendingAlarm = alarmOf(getIntent());
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appLaunchProgressBar = findViewById(R.id.appLaunchProgressBar);
        contentContainer = findViewById(R.id.contentContainer);
        containerAbovePlayerView = findViewById(R.id.containerAbovePlayerView);
        webContentContainer = findViewById(R.id.webContentContainer);
        // Must come after the views are found, since its callbacks use appLaunchProgressBar,
        // containerAbovePlayerView and the root.
        loadStations();
    }

    /** Loads the station list, then takes the app's own station as the home and current station. */
    private void loadStations() {
        appLaunchProgressBar.setVisibility(View.VISIBLE);
        new HttpTask(getString(R.string.all_stations_json_url)) {
            @Override
            public void onDataReady(String data) {
                appLaunchProgressBar.setVisibility(View.GONE);
                try {
                    JSONArray stations = new JSONArray(data);
                    for (int i = 0; i < stations.length(); i++) {
                        JSONObject json = stations.getJSONObject(i);
                        // The first entry whose call_letters equals the station_call_letters
                        // resource wins; if none matches, the loop ends and the station_not_found
                        // error is shown.
                        if (getStationCallLetters().equals(json.optString("call_letters"))) {
                            homeStation = new Station(json);
                            playerView = new PlayerView(ApplicationActivity.this);
                            ViewGroup root = findViewById(R.id.root);
                            // Adding at the container's current index moves the container one
                            // place later, so it stays above the player, which fills its parent.
                            root.addView(playerView, root.indexOfChild(containerAbovePlayerView),
                                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            // changeStation needs the player built above, and onAlarm needs
                            // homeStation, so this order matters.
                            changeStation(json);
                            loadAppSettings();
                            if (pendingAlarm != null) {
                                onAlarm(pendingAlarm);
                            }
                            // Stops at the first match; later entries with the same call letters
                            // are not looked at.
                            return;
                        }
                    }
                    onError(getString(R.string.station_not_found));
                } catch (JSONException e) {
                    // Malformed JSON goes to the same dialog as a network failure.
                    onError(e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                appLaunchProgressBar.setVisibility(View.GONE);
                // exitOnDismiss is false, so the app stays open on this dialog with no station
                // loaded.
                showDialogWithMessage(getString(R.string.load_error_title), error, false);
            }
        }.execute();
    }

    private void loadAppSettings() {
        new HttpTask(getString(R.string.app_settings_url)) {
            @Override
            public void onDataReady(String data) {
                try {
                    appSettings = new AppSettings(new JSONObject(data));
                } catch (JSONException e) {
                    // On a parse failure, appSettings keeps its earlier value, null at startup,
                    // and the same error dialog is shown.
                    onError(e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                showDialogWithMessage(getString(R.string.load_error_title), error, false);
            }
        }.execute();
    }

    public void changeStation(JSONObject stationJson) {
        // The player's mode defaults to false.
        changeStation(stationJson, false);
    }

    /** Makes the given station the current one and builds its main menu; spotifyMode is the player's mode. */
    public void changeStation(JSONObject stationJson, boolean spotifyMode) {
        station = new Station(stationJson);
        toolbar.setTitle(station.name);
        buildMainMenu();
        // The colour field is expected as bare hex: "1A2B3C" becomes "#1A2B3C"; Color.parseColor
        // throws IllegalArgumentException on any other form.
        playerView.setBackgroundColor(Color.parseColor("#" + station.mobileBackgroundColour));
        playerView.spotifyMode = spotifyMode;
        // Old data is cleared first, so the player shows no stale song or show until the new
        // response arrives.
        nowPlayingData = null;
        playerView.setData(null);
        playerView.showTitle = playerView.showTime = playerView.hiResShowImageUrl = null;
        playerView.updatePlayer();
        // Also restarts the 30-second timer for the new station.
        loadNowPlaying();
        // A switch while playing moves the stream to the new station; when nothing plays, nothing
        // starts.
        if (audioService != null && audioService.isPlaying()) {
            playStation();
        }
    }

    /** Fetches the current station's now playing (music) or on-air schedule (news, sports) for the player, and again every 30 seconds. */
    public void loadNowPlaying() {
        // Removing any pending run first keeps exactly one timer; each call, including the timed
        // one, schedules the next 30 000 ms later, so polling goes on after errors too.
        playerView.removeCallbacks(nowPlayingRefresh);
        playerView.postDelayed(nowPlayingRefresh, 30000);
        // The station at request time; the callbacks compare it with the field to spot a station
        // change made while the request was running.
        final Station loading = station;
        // Music stations fetch now playing and recently played; every other type fetches the
        // on-air and coming-up schedule.
        boolean music = Station.MUSIC.equals(station.stationType);
        new HttpTask(music ? station.nowPlayingAndRecentlyPlayedJsonUrl : station.onAirAndComingUpOnAirJsonUrl) {
            @Override
            public void onDataReady(String data) {
                // If the user switched stations meanwhile, this response belongs to the old one
                // and is dropped.
                if (loading != station) {
                    return;
                }
                try {
                    nowPlayingData = new JSONObject(data);
                } catch (JSONException e) {
                    // On a parse failure, nowPlayingData keeps its earlier value, null after a
                    // station change.
                    onError(e.getMessage());
                    return;
                }
                handSongToNotification();
                // The on-air show is read from the same JSON for both kinds of station.
                Show onAir = new Schedule(nowPlayingData).onAirNow;
                playerView.showTitle = onAir.name;
                // An empty start time gives an empty line; otherwise the line reads start and end
                // joined by " - ", such as "06:00 - 10:00".
                playerView.showTime = onAir.startTime.isEmpty() ? "" : onAir.startTime + " - " + onAir.endTime;
                playerView.hiResShowImageUrl = onAir.hiResShowImageUrl;
                playerView.setData(nowPlayingData);
                playerView.updatePlayer();
                if (music) {
                    List<RecentlyPlayedSong> songs = new ArrayList<>();
                    JSONArray played = nowPlayingData.optJSONArray("recently_played");
                    // A missing recently_played array gives an empty list.
                    for (int i = 0; played != null && i < played.length(); i++) {
                        songs.add(new RecentlyPlayedSong(played.optJSONObject(i)));
                    }
                    playerView.recyclerViewAdapter.swap(songs, new NowPlayingSong(nowPlayingData.optJSONObject("now_playing")));
                } else {
                    Schedule schedule = new Schedule(nowPlayingData);
                    // When the schedule has no coming-up list, the adapter is left as it was.
                    if (schedule.comingUpOnAir != null) {
                        playerView.recyclerViewAdapter.swap(schedule.comingUpOnAir, schedule.onAirNow);
                    }
                }
            }

            @Override
            public void onError(String error) {
                // Errors for an old station are ignored, just as its data is.
                if (loading == station) {
                    playerView.updatePlayerOnError();
                }
            }
        }.execute();
    }

    /** The station's "main" menu items, in order_rank, each a tab that opens its screen. */
    private void buildMainMenu() {
        List<NavMenuItem> items = new ArrayList<>();
        // A station with no menu items gets no tabs.
        for (int i = 0; station.menuItems != null && i < station.menuItems.length(); i++) {
            NavMenuItem item = new NavMenuItem(station.menuItems.optJSONObject(i));
            if (NavMenuItem.TYPE_MAIN.equals(item.menuType)) {
                items.add(item);
            }
        }
        // Ascending by orderRank; Collections.sort is stable, so equal ranks keep their JSON
        // order.
        Collections.sort(items, (a, b) -> Integer.compare(a.orderRank, b.orderRank));
        LinearLayout mainMenu = findViewById(R.id.mainMenu);
        // Clears the previous station's tabs before adding new ones.
        mainMenu.removeAllViews();
        for (NavMenuItem item : items) {
            TextView tab = (TextView) getLayoutInflater().inflate(R.layout.main_menu_item, mainMenu, false);
            tab.setText(item.title);
            tab.setOnClickListener(v -> openMenuItem(item));
            mainMenu.addView(tab);
        }
    }

    /** Opens the screen that a main menu item names, in place of the one shown. */
    void openMenuItem(NavMenuItem item) {
        Bundle args = new Bundle();
        Fragment fragment;
        String tag;
        // Each type listed here opens its own screen; any other type falls to default and opens
        // the More screen with the station's whole menu JSON.
        switch (item.menuItemtype) {
            case NavMenuItem.TYPE_NEWS:
                fragment = NewsFragment.newInstance(args);
                tag = NewsFragment.NAME;
                break;
            case NavMenuItem.TYPE_CONTESTS:
                fragment = ContestsFragment.newInstance(args);
                tag = ContestsFragment.NAME;
                break;
            case NavMenuItem.TYPE_SOCIAL:
                fragment = SocialFragment.newInstance(args);
                tag = SocialFragment.NAME;
                break;
            case NavMenuItem.TYPE_MEDIA:
                fragment = OnDemandFragment.newInstance(args);
                tag = OnDemandFragment.NAME;
                break;
            case NavMenuItem.TYPE_FAVOURITES:
                // Favourites are a view laid over the content, not a fragment, so showScreen is
                // skipped.
                showFavourites();
                return;
            case NavMenuItem.TYPE_WEBVIEW:
                args.putString(WebViewFragment.KEY_WEBURL, item.content);
                fragment = WebViewFragment.newInstance(args);
                tag = WebViewFragment.NAME;
                break;
            default:
                args.putString(MoreFragment.KEY_MENU_ITEMS, station.menuItems.toString());
                fragment = MoreFragment.newInstance(args);
                tag = MoreFragment.NAME;
        }
        showScreen(fragment, tag);
    }

    private void showScreen(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Clears the whole back stack, so each menu screen starts a fresh base with nothing to go
        // back to.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The favourites overlay sits in the same container, on top, and would otherwise hide the
        // new screen.
        View favourites = contentContainer.findViewWithTag(FAVOURITES_TAG);
        if (favourites != null) {
            contentContainer.removeView(favourites);
        }
        fragmentManager.beginTransaction().replace(R.id.contentContainer, fragment, tag).commit();
    }

    // Playback through AudioService

    private Intent audioServiceIntent() {
        // A new intent per call; the service gets the stream licence and the preferences file
        // name.
        return new Intent(this, AudioService.class)
                .putExtra(AudioService.ARGS_AKAMAI_LICENSE, getString(R.string.stream_licence))
                .putExtra(AudioService.ARGS_SHARED_PREF_NAME, PREFERENCES);
    }

    /** Plays the current station, or pauses it when it plays; the service is started and bound on first use. */
    public void togglePlayback(boolean flag) {
        // The first call only starts and binds the service, in that order; playback begins when
        // the connection callback calls this method again.
        if (audioService == null) {
            startService(audioServiceIntent());
            bindService(audioServiceIntent(), audioConnection, Context.BIND_AUTO_CREATE);
        } else if (audioService.isPlaying()) {
            audioService.pause();
        } else {
            playStation();
        }
    }

    private void playStation() {
        handSongToNotification();
        AudioService.DataInfo dataInfo = new AudioService.DataInfo(
                station.androidStreamUrl.isEmpty() ? station.streamUrl : station.androidStreamUrl, station.name);
        // The same stream that is paused resumes in place; any other stream, or a stopped one, is
        // loaded afresh.
        if (dataInfo.url_nondecorated.equals(audioService.getDataInfo().url_nondecorated) && audioService.isPaused()) {
            audioService.resume();
        } else {
            audioService.load(dataInfo);
        }
        // Runs after both resume and load, so the service goes to the foreground on every play.
        audioService.startForegroundFromActivity();
    }

    public boolean isAudioPlaying() {
        return audioService != null && audioService.isPlaying();
    }

    /** The play or stop image for the player's buttons; large for the footer and car mode. */
    public Drawable getPlaybackDrawable(boolean isPlaying, boolean large) {
        // large gives stop or play; small gives pause or play; for example, large and playing
        // gives stop_nocircle_56.
        int drawable = large ? (isPlaying ? R.drawable.stop_nocircle_56 : R.drawable.play_nocircle_56)
                : (isPlaying ? R.drawable.pause_button_icon : R.drawable.play_button_icon);
        return getResources().getDrawable(drawable);
    }

    /** Plays the preroll, unless one plays already (its end pops every entry under its tag). */
    public void setPreroll(Ad ad) {
        // While a preroll fragment is still under its tag, a second ad is ignored.
        if (getSupportFragmentManager().findFragmentByTag(PreRollFragment.NAME) == null) {
            PreRollFragment.create(getSupportFragmentManager(), R.id.containerAbovePlayerView, appSettings.brightcoveEmptyVideoId,
                    station.liveStreamMobileCmsId, ad.adUnitId, null);
        }
    }

    // Favourites

    private void saveFavourites() {
        // The whole array is written back as one string on each change; apply saves it in the
        // background.
        getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putString(KEY_FAVOURITES, favouritedItems.toString()).apply();
    }

    /**
     * Linear scan that returns the first index whose value under key equals value, or -1; entries
     * without the key read as "" through optString.
     */
    private int indexOfFavourite(String key, String value) {
        for (int i = 0; i < favouritedItems.length(); i++) {
            if (value.equals(favouritedItems.optJSONObject(i).optString(key))) {
                return i;
            }
        }
        return -1;
    }

    private boolean addFavourite(JSONObject item) {
        // Appends without looking for an existing entry and saves; it always returns true, so
        // callers see false only when building the JSON throws.
        favouritedItems.put(item);
        saveFavourites();
        return true;
    }

    private boolean removeFavourite(String key, String value) {
        int index = indexOfFavourite(key, value);
        if (index < 0) {
            return false;
        }
        // Removes only the first match.
        favouritedItems.remove(index);
        saveFavourites();
        return true;
    }

    public boolean isItemAlreadyFavourited(String title) {
        // Matches by title across every favourite type, songs included.
        return indexOfFavourite(FavouritedItem.KEY_TITLE, title) >= 0;
    }

    /** Keeps an article or contest (type FavouritedItem.TYPE_NEWS_ARTICLE or TYPE_CONTEST). */
    public boolean onFavouriteStarClicked(String title, String description, String imageUrl, String type, String webUrl, String pubDate) {
        try {
            return addFavourite(new JSONObject().put(FavouritedItem.KEY_TITLE, title).put(FavouritedItem.KEY_DESCRIPTION, description)
                    .put(FavouritedItem.KEY_IMAGE_URL, imageUrl).put(FavouritedItem.KEY_TYPE, type)
                    .put(FavouritedItem.KEY_ITEM_WEB_LINK, webUrl).put(FavouritedItem.KEY_PUB_DATE, pubDate));
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean onRemoveFavouritedItem(String title) {
        return removeFavourite(FavouritedItem.KEY_TITLE, title);
    }

    /** Keeps a video, or lets it go when it is kept already; true when it is kept now. */
    public boolean onVideoFavouriteClicked(VideoFeed.Video video) {
        // Works as a toggle: when a kept video with this title is removed, the result is false,
        // meaning no longer kept; otherwise it is added and the result is true.
        if (onRemoveFavouritedItem(video.title)) {
            return false;
        }
        try {
            return addFavourite(new JSONObject().put(FavouritedItem.KEY_TITLE, video.title).put(FavouritedItem.KEY_DESCRIPTION, video.rawExcerpt)
                    .put(FavouritedItem.KEY_IMAGE_URL, video.thumbnail.src).put(FavouritedItem.KEY_TYPE, FavouritedItem.TYPE_VOD)
                    .put(FavouritedItem.KEY_ITEM_WEB_LINK, video.webUrl).put(FavouritedItem.KEY_DURATION, video.duration)
                    .put(FavouritedItem.KEY_PUB_DATE, video.date.displayDate).put(FavouritedItem.KEY_BCID, video.bcid));
        } catch (JSONException e) {
            return false;
        }
    }

    private RecentlyPlayedSong currentSong() {
        // Null before the first now-playing response and after each station change.
        return nowPlayingData == null ? null : new NowPlayingSong(nowPlayingData.optJSONObject("now_playing"));
    }

    /** Hands the song now playing to the stream's notification. */
    private void handSongToNotification() {
        // Does nothing before the service binds or before any now-playing data arrives.
        RecentlyPlayedSong song = currentSong();
        if (audioService != null && song != null) {
            audioService.updateNotification(song.artist, song.songTitle);
        }
    }

    private static String songKey(RecentlyPlayedSong song) {
        // Artist and title joined by " - ", such as "Artist - Title"; songs are matched by this
        // key, not by title.
        return song.artist + " - " + song.songTitle;
    }

    public boolean isCurrentSongFavouritedItem() {
        RecentlyPlayedSong song = currentSong();
        return song != null && isCurrentSongFavouritedItem(song);
    }

    public boolean isCurrentSongFavouritedItem(RecentlyPlayedSong song) {
        // Only song entries carry FavouritedItem.KEY, so other types never match here.
        return indexOfFavourite(FavouritedItem.KEY, songKey(song)) >= 0;
    }

    public boolean onSongFavouriteClicked() {
        RecentlyPlayedSong song = currentSong();
        return song != null && onSongFavouriteClicked(song);
    }

    public boolean onSongFavouriteClicked(RecentlyPlayedSong song) {
        try {
            // Stores the current station's name as the description, and the song key so the song
            // can be found again.
            return addFavourite(new JSONObject().put(FavouritedItem.KEY_TITLE, song.songTitle).put(FavouritedItem.KEY_ARTIST, song.artist)
                    .put(FavouritedItem.KEY_IMAGE_URL, song.artUrl).put(FavouritedItem.KEY_TYPE, FavouritedItem.TYPE_SONG)
                    .put(FavouritedItem.KEY_SPOTIFY, song.spotifyKey).put(FavouritedItem.KEY_DESCRIPTION, station.name)
                    .put(FavouritedItem.KEY, songKey(song)));
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean onRemoveFavouritedSong() {
        RecentlyPlayedSong song = currentSong();
        return song != null && onRemoveFavouritedSong(song);
    }

    public boolean onRemoveFavouritedSong(RecentlyPlayedSong song) {
        return onRemoveFavouritedSong(songKey(song));
    }

    /**
     * Removes the first favourite whose key equals uniqueKey.
     */
    public boolean onRemoveFavouritedSong(String uniqueKey) {
        return removeFavourite(FavouritedItem.KEY, uniqueKey);
    }

    /** Shows the favourites over the current screen. */
    public void showFavourites() {
        List<FavouritedItem> items = new ArrayList<>();
        // Rebuilt from the stored array on every call, so the list shows the latest adds and
        // removals.
        for (int i = 0; i < favouritedItems.length(); i++) {
            items.add(new FavouritedItem(favouritedItems.optJSONObject(i)));
        }
        FavouritesView favouritesView = contentContainer.findViewWithTag(FAVOURITES_TAG);
        // An existing overlay is reused, so opening it again does not stack views.
        if (favouritesView == null) {
            favouritesView = new FavouritesView(this);
            favouritesView.setTag(FAVOURITES_TAG);
            contentContainer.addView(favouritesView);
        }
        favouritesView.populateFavouritesList(items);
    }

    public void onRssFeedItemClick(RssFeedItem item, boolean isNewsArticle) {
        Bundle args = new Bundle();
        args.putString(WebViewFragment.KEY_WEBURL, item.link);
        args.putString(WebViewFragment.KEY_NEWS_TITLE, item.title);
        args.putString(WebViewFragment.KEY_NEWS_DESCRIPTION, item.description);
        args.putString(WebViewFragment.KEY_NEWS_IMAGE_LINK, item.imageUrl);
        args.putBoolean(WebViewFragment.KEY_ISNEWSARTICLE, isNewsArticle);
        args.putString(WebViewFragment.KEY_DATE, String.valueOf(item.date));
        // Added over the current screen with its own back-stack entry, so Back returns to the list
        // below it.
        getSupportFragmentManager().beginTransaction().add(R.id.contentContainer, WebViewFragment.newInstance(args), WebViewFragment.NAME)
                .addToBackStack(WebViewFragment.NAME).commit();
    }

    /** A song's share text holds "%s" for the station's name (and each % of its URL doubled), filled here; other text goes as it is. */
    public void onShareClicked(String text) {
        // A share text with "%s" is filled by String.format, so "On %s now" with the station "Hits
        // 99" becomes "On Hits 99 now", and a doubled %% in its URL becomes a single %; text
        // without "%s" goes out as it is, so no % in it is ever read as a format.
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text.contains("%s") ? String.format(text, station.name) : text), getString(R.string.share)));
    }

    // The DJ and the overlays above the player

    public void resetContainerAbovePlayerView() {
        // Clears every overlay above the player at once.
        containerAbovePlayerView.removeAllViews();
    }

    /** Opens the contact card of the show on air on the app's own station. */
    public void onContactDjClicked() {
        // With no data, or data without an "on_air" key, the card shows the station's own name,
        // logo, contact URL and handle.
        Show show = nowPlayingData == null || !nowPlayingData.has("on_air") ? null : new Schedule(nowPlayingData).onAirNow;
        Bundle args = new Bundle();
        args.putString(ContactView.KEY_PHONE, station.phoneNumber);
        args.putString(ContactView.KEY_SMS, station.phoneNumber);
        args.putString(ContactView.KEY_INFO, show == null ? station.name : show.name + " - " + show.personality);
        args.putString(ContactView.KEY_TIME, show == null ? "" : show.startTime + " - " + show.endTime);
        // The show's handle is used unless it is empty, in which case the station's mobile handle
        // is.
        args.putString(ContactView.KEY_TWITTER, show == null || show.twitterHandle.isEmpty() ? station.twitterMobileHandle : show.twitterHandle);
        args.putString(ContactView.KEY_FACEBOOK, station.facebookMobileLink);
        args.putString(ContactView.KEY_REQUEST, station.requestASongUrl);
        args.putString(ContactView.KEY_IMG_URL, show == null ? station.hiResLogoImageUrl : show.hiResShowImageUrl);
        args.putString(ContactView.KEY_SHOW_NAME, show == null ? station.name : show.name);
        args.putString(ContactView.KEY_SHOW_URL, show == null ? station.contactUsUrl : show.showUrl);
        // Chat is offered only when the station has a non-empty scribbleLiveId.
        args.putBoolean(ContactView.KEY_CHAT_ENABLED, !station.scribbleLiveId.isEmpty());
        // Cleared first, so only one card is ever shown.
        resetContainerAbovePlayerView();
        containerAbovePlayerView.addView(new ContactView(this, args));
    }

    /** Opens the legal panel (mail, privacy, terms, social links) over the screens; the More menu's footer opens it. */
    public void showLegalView() {
        // Null before the service binds; in that case, or when the service holds empty data, both
        // URLs fall back to the station's stream, chosen as in playStation.
        AudioService.DataInfo playing = audioService == null ? null : audioService.getDataInfo();
        String stream = station.androidStreamUrl.isEmpty() ? station.streamUrl : station.androidStreamUrl;
        Bundle args = new Bundle();
        args.putString(LegalView.NOW_PLAYING_KEY, playerView.showTitle);
        args.putString(LegalView.TIME_KEY, playerView.showTime);
        args.putString(LegalView.APP_LOGO_URL_KEY, station.hiResLogoImageUrl);
        args.putString(LegalView.EMAIL_URL_KEY, station.email);
        args.putString(LegalView.FACEBOOK_URL_KEY, station.facebookUrl);
        args.putString(LegalView.TWITTER_URL_KEY, station.twitterUrl);
        args.putString(LegalView.PRIVACY_URL_KEY, appSettings.privacyUrl);
        args.putString(LegalView.TERMS_CONDITION_URL_KEY, appSettings.termsUrl);
        args.putString(LegalView.URL_DECORATED, playing == null || playing.isEmpty ? stream : playing.url);
        args.putString(LegalView.URL_NONDECORATED, playing == null || playing.isEmpty ? stream : playing.url_nondecorated);
        ((ViewGroup) findViewById(R.id.flo_legal_view)).addView(new LegalView(this, args));
    }

    public void onContactViewAnimationEnd() {
        // Found by its tag, so the call does nothing once the card is gone.
        View contactView = containerAbovePlayerView.findViewWithTag(ContactView.NAME);
        if (contactView != null) {
            containerAbovePlayerView.removeView(contactView);
        }
    }

    public String getScribbleLiveToken() {
        return getString(R.string.chat_token);
    }

    public String getScribbleLiveAuth() {
        return getString(R.string.chat_auth);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the chat's storage request is handled; other request codes just reach the
        // superclass.
        if (requestCode == ChatFragment.MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE && chatFragment != null) {
            chatFragment.setAvatar();
        }
    }

    // Voice notes

    public void inflateRecordAMessageFragment(Bundle args) {
        // A null args becomes an empty Bundle; the screen replaces the current one and gets a
        // back-stack entry.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contentContainer, RecordMessageFragment.newInstance(args != null ? args : new Bundle()), RecordMessageFragment.class.getSimpleName())
                .addToBackStack(RecordMessageFragment.class.getSimpleName()).commit();
    }

    public void inflateSubmitRecordingFragment(String audioFilePath) {
        Bundle args = new Bundle();
        args.putString(RecordMessageFragment.AUDIO_FILE_URL_KEY, audioFilePath);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contentContainer, SubmitRecordingFragment.newInstance(args), SubmitRecordingFragment.NAME)
                .addToBackStack(SubmitRecordingFragment.NAME).commit();
    }

    /** Back to the screen with that tag: its back-stack entry, else (a screen shown at the base, as the menus are) all entries go. */
    public void popBackStackUntilTag(String fragmentTag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            if (fragmentTag.equals(fragmentManager.getBackStackEntryAt(i).getName())) {
                fragmentManager.popBackStack(fragmentTag, 0);
                return;
            }
        }
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void incrementSubmissionCount() {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        // Read, add one, write back; the count starts at 0.
        preferences.edit().putInt(KEY_SUBMISSIONS, preferences.getInt(KEY_SUBMISSIONS, 0) + 1).apply();
    }

    /** Offers to send the recording again, or to go back to the More menu. */
    public void displayTryRecordingAgainDialog(String title, String message, String audioFilePath) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.try_again, (dialog, which) -> {
                    // Pops first, then pushes the submit screen, so Back from it lands on More.
                    popBackStackUntilTag(MoreFragment.NAME);
                    inflateSubmitRecordingFragment(audioFilePath);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> popBackStackUntilTag(MoreFragment.NAME))
                .show();
    }

    // Alarms

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Alarm alarm = alarmOf(intent);
        // Single-top alarm intents arrive here; one is acted on only once the home station is
        // loaded.
        if (alarm != null && homeStation != null) {
            onAlarm(alarm);
        }
    }

    private static Alarm alarmOf(Intent intent) {
        // The alarm comes as Gson JSON under TAG_ALARM_INFO; no extra gives null.
        String alarm = intent == null ? null : intent.getStringExtra(AlarmFragment.TAG_ALARM_INFO);
        return alarm == null ? null : new Gson().fromJson(alarm, Alarm.class);
    }

    /** An alarm went off: the home station plays; a repeating alarm is set for its next time, another is turned off. */
    void onAlarm(Alarm alarm) {
        // Cleared first, so an alarm from the launch intent is not played twice.
        pendingAlarm = null;
        changeStation(homeStation.json);
        // togglePlayback pauses when audio plays, so it is called only when nothing plays.
        if (!isAudioPlaying()) {
            togglePlayback(false);
        }
        boolean repeats = false;
        // The alarm repeats if any day flag is set; with every flag false it is a one-shot.
        for (boolean day : alarm.repeat) {
            repeats |= day;
        }
        if (repeats) {
            // Same activity class, single top and the alarm's requestCode, so FLAG_UPDATE_CURRENT
            // replaces the old pending intent rather than adding a second one.
            Intent intent = new Intent(getApplicationContext(), getApplicationActivityClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(AlarmFragment.TAG_ALARM_INFO, new Gson().toJson(alarm));
            PendingIntent alarmIntent = PendingIntent.getActivity(getApplicationContext(), alarm.requestCode,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.RTC_WAKEUP, NewAlarmFragment.calculateNextAlarmTime(alarm), alarmIntent);
        } else {
            SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
            List<Alarm> alarms = new Gson().fromJson(preferences.getString("alarms_array", "[]"), new TypeToken<List<Alarm>>() { }.getType());
            for (Alarm stored : alarms) {
                // Turns off only the stored alarm with the same requestCode; for example, with
                // codes 3 and 5 stored and code 5 going off, 3 keeps its state and 5 is set off.
                stored.on &= stored.requestCode != alarm.requestCode;
            }
            preferences.edit().putString("alarms_array", new Gson().toJson(alarms)).apply();
        }
    }

    @Override
    protected void onDestroy() {
        if (playerView != null) {
            // Stops the 30-second polling; the player exists only if the stations loaded.
            playerView.removeCallbacks(nowPlayingRefresh);
        }
        if (audioService != null) {
            // Unbinds only when connected; the service was also started, so unbinding alone does
            // not end it.
            unbindService(audioConnection);
        }
        super.onDestroy();
    }

    public String getStationCallLetters() {
        return getString(R.string.station_call_letters);
    }

    public String getApplicationName() {
        return getString(R.string.app_name);
    }

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string when the package info can't be found.
            return "";
        }
    }

    public Class<? extends Activity> getApplicationActivityClass() {
        // getClass, so a subclass names itself for the service's notification and for alarm
        // intents.
        return getClass();
    }

    /** Shows a message with an OK button; with exitOnDismiss the app closes when it is dismissed. */
    public void showDialogWithMessage(String title, String message, boolean exitOnDismiss) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The app closes only when OK is pressed with exitOnDismiss set; closing the
                    // dialog any other way leaves it open.
                    if (exitOnDismiss) {
                        finish();
                    }
                })
                .show();
    }
}
