/*
 * Implements the app's sliding player panel, a FrameLayout that rests docked at the bottom with
 * only its header showing and slides up to full height when the header is tapped, flung or
 * dragged. The constructor inflates the first layout. updatePlayer and updatePlayerOnError later
 * throw it away and inflate a fresh one, re-find the header and footer views, rebind their
 * listeners and then call setIcons to paint titles, stars and playback images for the current
 * docked or expanded state. State is shared through fields: data holds the last feed JSON from
 * setData, isDocked and isCollapsed track position and analytics, and showTitle, showTime and
 * spotifyMode are set from outside and read on every refresh. Audio service callbacks swap the
 * play/pause images, a nested adapter lists recent songs or schedule shows, and a car-mode overlay
 * is inflated into the activity's container above the player.
 */
package com.prilano.radio.library.ui;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.comscore.streaming.StreamingAnalytics;
import com.prilano.advertising.AdvertisingManager;
import com.prilano.advertising.feed.v1.Ad;
import com.prilano.library.util.Activities;
import com.prilano.library.util.Devices;
import com.prilano.library.util.Intents;
import com.prilano.library.util.Logs;
import com.prilano.radio.library.AppAnalytics;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.model.FavouritedItem;
import com.prilano.radio.library.model.Show;
import com.prilano.radio.library.model.song.NowPlayingSong;
import com.prilano.radio.library.model.song.RecentlyPlayedSong;
import com.prilano.radio.library.model.station.Station;
import com.prilano.radio.library.service.AudioService;
import com.prilano.radio.library.ui.stationselector.GenreFragment;
import com.prilano.radio.library.ui.stationselector.SelectorFragment;
import com.prilano.radio.library.util.ComScoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.Dispatchers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on its own header and footer parts and receives nearby-station results
 * through UpdateCarModeView, which updateCarMode implements for the car-mode overlay.
 */
public class PlayerView extends FrameLayout implements View.OnClickListener, UpdateCarModeView {

    public static final String NAME = "PlayerView";
    private static final String TAG = "PlayerView";
    /**
     * Static, so every constructor call replaces the one instance shared by all PlayerView
     * objects.
     */
    private static StreamingAnalytics streamingAnalytics;
    /**
     * Public and reassigned whenever updatePlayer or updatePlayerOnError inflates a new layout, so
     * a reference kept by outside code points at a detached view after any rebuild.
     */
    public ViewGroup header;
    public ViewGroup footer;

    /**
     * Latest feed JSON passed to setData. Music stations read its now_playing object and other
     * stations its on_air object. A null value sends setIcons and updatePlayer down their no-feed
     * paths, which show the station name or the error layout.
     */
    private JSONObject data;
    private AppAnalytics appAnalytics;
    private GestureDetector gestureDetector;
    /**
     * Set once the collapse analytics event has fired for the current expansion, so that event is
     * sent at most once per expand. expandPlayer clears it, and collapsePlayerEvenDocked sets it
     * to suppress the event.
     */
    private boolean isCollapsed = false;
    /**
     * True while the panel sits at bottomY with only the header visible. setIcons, onClick,
     * togglePlayPauseButtonImage and the ad requests all branch on it.
     */
    public boolean isDocked;
    /**
     * carModeView is assigned only by openCarMode, so code that reads carModeView must run only
     * while this flag is true.
     */
    public boolean carmode;
    private View carModeView;
    /**
     * Translation bounds in pixels. topY is the fully expanded position, and bottomY leaves
     * dockHeight of the panel showing at the bottom of the usable window. For example,
     * windowHeight 1800 and dockHeight 150 give bottomY 1650.
     */
    private int topY, bottomY, windowHeight;
    /**
     * Assigned by outside code and only read here. These values fill the header when expanded or
     * for non-music stations, the on-air cell when there is no feed, and the car-mode labels.
     */
    public String showTitle;
    public String showTime;
    public String hiResShowImageUrl;
    /**
     * Fixed in the constructor. When true, the panel never collapses, expands without animation,
     * hides both start images and drops the favourite entry from the song menus.
     */
    public boolean displayOnlyPlayerView;
    /**
     * When true, the panel uses the alternative colour scheme, a centre header image and a
     * different back-to-station handling instead of the station theme colours and favourites.
     */
    public boolean spotifyMode;
    /**
     * Registered in onAttachedToWindow and unregistered in onDetachedFromWindow, so its lifetime
     * matches the view's attachment to a window.
     */
    private BroadcastReceiver volumeBroadcastReceiver;
    private ApplicationActivity activity;
    public static final String VIDEO_PREROLL = "videopreroll";

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Every other constructor funnels into this one. It inflates the portrait layout and wires its
     * views, then parks the panel at the docked position.
     */
    public PlayerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        // The context must be an ApplicationActivity, otherwise this cast throws
        // ClassCastException. Almost every method reads that activity's station, playback and
        // favourites state.
        this.activity = (ApplicationActivity) context;
        LayoutInflater inflater = this.activity.getLayoutInflater();
        // Passing this view as root with attachToRoot true places the layout's content directly
        // inside this FrameLayout.
        inflater.inflate(R.layout.playerview_, this, true);
        // Derived from whether the lower-cased package name contains a fixed substring, so the
        // flag is the same for every PlayerView in one app build.
        displayOnlyPlayerView = activity.getPackageName().toLowerCase().contains("chtt");

        streamingAnalytics = new StreamingAnalytics();

        carmode = false;
        header = (ViewGroup) findViewById(R.id.header);
        footer = (ViewGroup) findViewById(R.id.footer);
        footerEndImage = (ImageView) footer.findViewById(R.id.footerEndImage);
        footerPlayPause = (ImageView) footer.findViewById(R.id.footerPlayPause);
        footerStartImage = (ImageView) footer.findViewById(R.id.footerStartImage);
        headerEndImage = (ImageView) header.findViewById(R.id.headerEndImage);
        headerStartImage = (ImageView) header.findViewById(R.id.headerStartImage);

        // Each of these views is routed to this class's onClick, which tells them apart by view
        // id.
        footer.setOnClickListener(this);
        footerEndImage.setOnClickListener(this);
        footerPlayPause.setOnClickListener(this);
        footerStartImage.setOnClickListener(this);
        headerEndImage.setOnClickListener(this);
        headerStartImage.setOnClickListener(this);
        header.findViewById(R.id.headerTitleHolder).setOnClickListener(this);

        if (displayOnlyPlayerView) {
            headerStartImage.setVisibility(INVISIBLE);
            footerStartImage.setVisibility(INVISIBLE);
        }

        // Created once and kept across rebuilds; updatePlayer attaches this same adapter to every
        // new RecyclerView, so the list survives layout changes.
        recyclerViewAdapter = new PlayerAdapter(new ArrayList<>(), activity, displayOnlyPlayerView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // This layout manager allows vertical scrolling only in landscape.
        recyclerView.setLayoutManager(new CustomLinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                // The divider drawable and padding are fetched on every draw pass rather than
                // cached.
                Drawable horizontalDivider = getResources().getDrawable(R.drawable.divider);
                int dividerPadding = (int) getResources().getDimension(R.dimen.dividerPadding);
                int left = parent.getPaddingLeft() + dividerPadding;
                int right = parent.getWidth() - parent.getPaddingRight() - dividerPadding;

                //not drawing divider for last item
                for (int i = 0; i < parent.getChildCount() - 1; i++) {
                    // The loop stops one child early, so the bottom visible row gets no divider.
                    // With 4 children, dividers go under children 0, 1 and 2. The type check
                    // always passes because PlayerAdapter reports VIEW_RECENT_ITEM for every
                    // position.
                    View child = parent.getChildAt(i);
                    if (parent.getChildViewHolder(child).getItemViewType() == PlayerAdapter.VIEW_RECENT_ITEM) {
                        // The divider is drawn just below the child, starting at its bottom edge
                        // and as tall as the drawable's intrinsic height.
                        int top = child.getBottom();
                        int bottom = top + horizontalDivider.getIntrinsicHeight();
                        horizontalDivider.setBounds(left, top, right, bottom);
                        horizontalDivider.draw(c);
                    }
                }
            }
        });

        final AudioManager audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volumeControl = (SeekBar) findViewById(R.id.footerVolume);
        // The bar's range matches the music stream's own volume steps, so progress values map one
        // to one onto stream volume indexes.
        volumeControl.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeControl.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are written to the stream. Progress set in code, for example by
                // setVolume after a volume broadcast, is not sent back to the AudioManager.
                if (fromUser) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Fired for each volume-change broadcast once onAttachedToWindow has registered it. It
        // keeps the bar in step with hardware-button changes.
        volumeBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setVolume();
            }
        };

        // The navigation bar is subtracted only when the screen reports it as part of the screen
        // area.
        Devices.ScreenDetails screen = Devices.screenDetails(context);
        int navigationBarHeight = 0;
        if (screen.isNavigationBarInScreen) {
            navigationBarHeight = screen.navigationBarHeightPixels;
        }
        // Usable height in pixels. For example, a 1920 screen with a 60 status bar and a 120
        // on-screen navigation bar gives 1740.
        windowHeight = screen.heightPixels - screen.statusBarHeightPixels - navigationBarHeight;
        topY = 0;
        bottomY = windowHeight - getResources().getDimensionPixelSize(R.dimen.dockHeight);

        // The panel starts docked, shifted down so only its top dockHeight pixels are visible.
        setTranslationY(bottomY);
        isDocked = true;

        // Fed from onTouchEvent. The listener drags the panel with the finger, toggles on a header
        // tap and settles on a fling.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            private float offset;

            @Override
            public boolean onDown(MotionEvent event) {
                // Stores how far below the panel's top edge the finger landed, so onScroll can
                // keep that gap while dragging. Returning true lets the detector receive the rest
                // of the gesture.
                offset = event.getRawY() - getY();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                // Raw screen coordinates are compared with the header's on-screen rectangle, so
                // taps on the body of an expanded panel do not toggle it.
                float x = event.getRawX();
                float y = event.getRawY();
                Rect hitRect = new Rect();
                header.getGlobalVisibleRect(hitRect);
                // The rectangle is half-open: a tap exactly on the right or bottom edge counts as
                // outside.
                if (x >= hitRect.left && x < hitRect.right && y >= hitRect.top && y < hitRect.bottom) {
                    if (isDocked) {
                        expandPlayer();
                    } else {
                        collapsePlayer();
                    }
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The view follows the finger between topY and bottomY; positions outside are
                // pinned to the nearer bound.
                float newY = e2.getRawY() - offset;
                // For example, with topY 0 and bottomY 1650, a computed 1700 gives a translation
                // of 1650, -40 gives 0, and 900 is used as is.
                if (newY < topY) {
                    setTranslationY(topY);
                } else if (newY > bottomY) {
                    setTranslationY(bottomY);
                } else {
                    setTranslationY(newY);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A positive velocity means the finger moved down the screen. A velocity of
                // exactly zero takes the expand branch.
                if (velocityY > 0) { // fling down
                    collapsePlayer();
                } else { // fling up
                    expandPlayer();
                }
                return true;
            }
        });
    }


    /**
     * Only stores the object. Nothing is redrawn until updatePlayer, setIcons or updateCarModeInfo
     * is called.
     */
    public void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * Reads the current music-stream volume into the bar. It is called from the volume broadcast
     * receiver.
     */
    public void setVolume() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volumeControl = findViewById(R.id.footerVolume);
        volumeControl.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Repaints texts, images and tints of the current layout without inflating anything. The
     * branch taken depends first on isDocked, then on whether data is present and whether the
     * selected station's call letters match the activity's own station.
     */
    public void setIcons() {
        // Each colour is a prefix string resource joined to the station's colour value and then
        // parsed. Color.parseColor throws IllegalArgumentException if the joined string is not a
        // valid colour.
        if (!spotifyMode) {
            ((TextView) findViewById(R.id.headerTitle)).setTextColor(Color.parseColor(activity.getString(R.string.transparency_colour_append) + activity.station.mobileHighlightTextColour));
            ((TextView) findViewById(R.id.headerSubtitle)).setTextColor(Color.parseColor(activity.getString(R.string.transparency_colour_append) + activity.station.mobileMenuHighlightColour));
        }

        // The dark player theme tints the footer controls black. Any other theme, or spotifyMode,
        // clears those filters.
        if (!spotifyMode && activity.station.mobilePlayerThemeSet.equals("dark")) {
            footerEndImage.setColorFilter(getResources().getColor(R.color.black));
            ((ImageView) findViewById(R.id.footerSpeakerFull)).setColorFilter(getResources().getColor(R.color.black));
            ((ImageView) findViewById(R.id.footerSpeakerMute)).setColorFilter(getResources().getColor(R.color.black));
            ((SeekBar) findViewById(R.id.footerVolume)).getProgressDrawable().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
            (((SeekBar) findViewById(R.id.footerVolume))).getThumb().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
        } else {
            ((ImageView) findViewById(R.id.footerSpeakerFull)).clearColorFilter();
            ((ImageView) findViewById(R.id.footerSpeakerMute)).clearColorFilter();
            (((SeekBar) findViewById(R.id.footerVolume))).getProgressDrawable().clearColorFilter();
            ((SeekBar) findViewById(R.id.footerVolume)).getThumb().clearColorFilter();

        }
        if (isDocked) {

            // Makes the header title, separator and subtitle visible, and gives the subtitle the
            // fixed spotify colour resource.
            if (spotifyMode) {
                findViewById(R.id.headerSeparator).setVisibility(View.VISIBLE);
                findViewById(R.id.headerTitle).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.headerSubtitle)).setTextColor(getResources().getColor(R.color.spotify));
                findViewById(R.id.headerSubtitle).setVisibility(View.VISIBLE);
                findViewById(R.id.headerSeparator).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.headerCenterImage).setVisibility(View.GONE);
            // A music station without feed data shows only its own name and an empty subtitle.
            if (data == null && activity.station.stationType.equals("Music")) {
                ((TextView) findViewById(R.id.headerTitle)).setText(activity.station.name);
                ((TextView) findViewById(R.id.headerSubtitle)).setText("");
                // setSelected(true) lets a TextView scroll its text when its layout uses marquee
                // ellipsizing.
                findViewById(R.id.headerTitle).setSelected(true);
                findViewById(R.id.headerSubtitle).setSelected(true);
            } else if (activity.station.stationType.equals("Music")) {
                // optJSONObject returns null if now_playing is absent, and that null is passed
                // straight to NowPlayingSong.
                NowPlayingSong nowPlayingSong = new NowPlayingSong(data.optJSONObject("now_playing"));
                ((TextView) findViewById(R.id.headerTitle)).setText(nowPlayingSong.songTitle);
                ((TextView) findViewById(R.id.headerSubtitle)).setText(nowPlayingSong.artist);
                findViewById(R.id.headerTitle).setSelected(true);
                findViewById(R.id.headerSubtitle).setSelected(true);
            } else {
                ((TextView) findViewById(R.id.headerTitle)).setText(showTitle);
                ((TextView) findViewById(R.id.headerSubtitle)).setText(showTime);
                // Non-music stations always take their header text from showTitle and showTime,
                // whatever the feed holds.
                findViewById(R.id.headerTitle).setSelected(true);
                findViewById(R.id.headerSubtitle).setSelected(true);
            }
            // While docked, the header start image doubles as the play/stop button; onClick
            // toggles playback when it is tapped in this state.
            headerStartImage.setImageDrawable(activity.getPlaybackDrawable(activity.isAudioPlaying(), false));
            // On the activity's own station with no feed, both star slots are blanked with a
            // transparent drawable, since there is no song to favourite.
            if (data == null && activity.station.callLetters.equals(activity.getStationCallLetters())) {
                if (!spotifyMode)
                    headerEndImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                footerStartImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            } else if (activity.station.callLetters.equals(activity.getStationCallLetters())) {
                // The filled or outline star mirrors whether the activity reports the current song
                // as a favourite.
                if (activity.isCurrentSongFavouritedItem()) {
                    if (!spotifyMode)
                        headerEndImage.setImageDrawable(getResources().getDrawable(R.drawable.star_filled));
                    footerStartImage.setImageDrawable(getResources().getDrawable(R.drawable.star_filled));
                } else {
                    if (!spotifyMode)
                        headerEndImage.setImageDrawable(getResources().getDrawable(R.drawable.star_outline));
                    footerStartImage.setImageDrawable(getResources().getDrawable(R.drawable.star_outline));
                }
                if (activity.station.mobilePlayerThemeSet.equals("dark")) {
                    if (!spotifyMode) {
                        if (!spotifyMode)
                            headerEndImage.setColorFilter(getResources().getColor(R.color.black));
                        footerStartImage.setColorFilter(getResources().getColor(R.color.black));
                    }
                }
            } else {
                // The selected station differs from the home station. The header end image becomes
                // the home station's logo with a back arrow, and onClick treats a tap on it as a
                // switch back home.
                if (!spotifyMode) {
                    // The light theme uses the inverted logo so it contrasts with a light
                    // background.
                    String stationHiResImageUrl = activity.station.mobilePlayerThemeSet.equals("light") ? activity.homeStation.invertedHiResLogoImageUrl : activity.homeStation.hiResLogoImageUrl;
                    // Glide loads the logo asynchronously, so the header keeps its previous image
                    // until setResource runs.
                    Glide.with(activity.getApplicationContext()).load(stationHiResImageUrl).asBitmap().into(new BitmapImageViewTarget(headerEndImage) {
                        @Override

                        protected void setResource(Bitmap resource) {

                            Drawable[] layers = new Drawable[2];

                            // The logo is scaled to 36dp square and the arrow to 20dp, both with
                            // filtering.
                            Bitmap scaledStationBitmap = Bitmap.createScaledBitmap(resource, Devices.dipsToPixels(36), Devices.dipsToPixels(36), true);

                            layers[0] = new BitmapDrawable(getResources(), scaledStationBitmap);

                            Bitmap largeArrowStation = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon_backarrow)).getBitmap();
                            Bitmap scaledArrowStation = Bitmap.createScaledBitmap(largeArrowStation, Devices.dipsToPixels(20), Devices.dipsToPixels(20), true);

                            layers[1] = new BitmapDrawable(getResources(), scaledArrowStation);

                            LayerDrawable logoWithArrow = new LayerDrawable(layers);
                            // The insets push the logo left and the arrow right. The combined
                            // intrinsic width is the larger of 36+18 and 28+20, which is 54dp.
                            logoWithArrow.setLayerInset(0, 0, 0, Devices.dipsToPixels(18), 0);
                            logoWithArrow.setLayerInset(1, Devices.dipsToPixels(28), 0, 0, 0);

                            headerEndImage.setImageDrawable(logoWithArrow);
                        }
                    });
                }
            }
        } else {


            // With no feed, the on-air cell built by updatePlayerOnError shows showTitle and
            // showTime instead of the station name it was inflated with.
            if (data == null && !spotifyMode) {

                // The on-air views exist only when an on-air cell is inflated, which the music
                // layout path does not do, hence the null checks.
                if (findViewById(R.id.onAirTitle) != null && findViewById(R.id.onAirSubtitle) != null) {
                    ((TextView) findViewById(R.id.onAirTitle)).setText(showTitle);
                    ((TextView) findViewById(R.id.onAirSubtitle)).setText(showTime);
                }
            }


            // Expanded in spotifyMode, the title block is hidden and only the centre image shows
            // in the header.
            if (spotifyMode) {
                findViewById(R.id.headerSeparator).setVisibility(View.GONE);
                findViewById(R.id.headerTitle).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.headerSubtitle)).setTextColor(getResources().getColor(R.color.spotify));
                findViewById(R.id.headerSubtitle).setVisibility(View.GONE);
                findViewById(R.id.headerCenterImage).setVisibility(View.VISIBLE);
                findViewById(R.id.headerSeparator).setVisibility(View.GONE);
            } else {
                findViewById(R.id.headerCenterImage).setVisibility(View.GONE);
            }


            ((TextView) findViewById(R.id.headerTitle)).setText(showTitle);
            ((TextView) findViewById(R.id.headerSubtitle)).setText(showTime);
            findViewById(R.id.headerTitle).setSelected(true);
            findViewById(R.id.headerSubtitle).setSelected(true);

            // Expanded, the start image becomes a 36dp down arrow, and onClick turns a tap on it
            // into a collapse.
            Bitmap largeIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.down_arrow)).getBitmap();
            Bitmap scaledIcon = Bitmap.createScaledBitmap(largeIcon, Devices.dipsToPixels(36), Devices.dipsToPixels(36), true);
            BitmapDrawable downArrowIcon = new BitmapDrawable(getResources(), scaledIcon);
            headerStartImage.setImageDrawable(downArrowIcon);


            // Clears any black tint from the docked dark-theme branch before a photo or logo is
            // drawn here.
            headerEndImage.clearColorFilter();
            // On the home station, the header end image is the show's picture cropped into a
            // circle. A 36dp avatar stands in while it loads or if the load fails.
            if (!spotifyMode && activity.station.callLetters.equals(activity.getStationCallLetters())) {
                // Uri.decode turns percent-escapes in the stored URL back into plain characters
                // before Glide requests it.
                Glide.with(activity.getApplicationContext()).load(Uri.decode(hiResShowImageUrl)).asBitmap().centerCrop().error(R.drawable.icon_avatar_small).placeholder(R.drawable.icon_avatar_small)
                        .override(Devices.dipsToPixels(36), Devices.dipsToPixels(36)).into(new BitmapImageViewTarget(headerEndImage) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        headerEndImage.setImageDrawable(circularBitmapDrawable);
                        // Switches this image view to software rendering.
                        headerEndImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                });
            } else {
                // Other stations get the same logo-with-back-arrow image as the docked branch.
                if (!spotifyMode) {
                    String stationHiResImageUrl = activity.station.mobilePlayerThemeSet.equals("light") ? activity.homeStation.invertedHiResLogoImageUrl : activity.homeStation.hiResLogoImageUrl;
                    Glide.with(activity.getApplicationContext()).load(stationHiResImageUrl).asBitmap().into(new BitmapImageViewTarget(headerEndImage) {
                        @Override

                        protected void setResource(Bitmap resource) {

                            Drawable[] layers = new Drawable[2];

                            Bitmap scaledStationBitmap = Bitmap.createScaledBitmap(resource, Devices.dipsToPixels(36), Devices.dipsToPixels(36), true);

                            layers[0] = new BitmapDrawable(getResources(), scaledStationBitmap);

                            Bitmap largeArrowStation = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon_backarrow)).getBitmap();
                            Bitmap scaledArrowStation = Bitmap.createScaledBitmap(largeArrowStation, Devices.dipsToPixels(20), Devices.dipsToPixels(20), true);

                            layers[1] = new BitmapDrawable(getResources(), scaledArrowStation);

                            LayerDrawable logoWithArrow = new LayerDrawable(layers);
                            logoWithArrow.setLayerInset(0, 0, 0, Devices.dipsToPixels(18), 0);
                            logoWithArrow.setLayerInset(1, Devices.dipsToPixels(28), 0, 0, 0);

                            headerEndImage.setImageDrawable(logoWithArrow);
                        }
                    });
                }
            }

            // This first check protects the later branches, which dereference activity.station.
            if (data == null && activity.station == null) {
                footerStartImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            } else if (data == null && activity.station.callLetters.equals(activity.getStationCallLetters())) {
                // The home station with no feed blanks the footer star, matching the docked
                // branch.
                footerStartImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            } else if (activity.station.callLetters.equals(activity.getStationCallLetters())) {
                if (activity.isCurrentSongFavouritedItem()) {
                    footerStartImage.setImageDrawable(getResources().getDrawable(R.drawable.star_filled));
                } else {
                    footerStartImage.setImageDrawable(getResources().getDrawable(R.drawable.star_outline));

                }
                if (activity.station.mobilePlayerThemeSet.equals("dark") && !spotifyMode) {
                    footerStartImage.setColorFilter(getResources().getColor(R.color.black));
                }

            } else {
                // The outline star is copied and mutated so that changing its alpha does not
                // change the shared drawable used elsewhere. An alpha of 0x19 is 25 out of 255,
                // about 10 percent opacity, which shows favouriting as unavailable on a station
                // that is not the home station.
                Drawable star_outline = getResources().getDrawable(R.drawable.star_outline).getConstantState().newDrawable().mutate();
                star_outline.setAlpha(0x19);
                footerStartImage.setImageDrawable(star_outline);
                if (activity.station.mobilePlayerThemeSet.equals("dark") && !spotifyMode) {
                    footerStartImage.setColorFilter(getResources().getColor(R.color.black));
                    // In the dark theme the ImageView's own alpha is lowered too, because the
                    // black tint replaces the faded drawable's colour.
                    footerStartImage.setAlpha(0x19);
                }
            }

            // This is called with false here, while updatePlayer and togglePlayPauseButtonImage
            // call it with true for the same footer button.
            footerPlayPause.setImageDrawable(activity.getPlaybackDrawable(activity.isAudioPlaying(), false));

        }

        // The car-mode labels are refreshed on every call while the overlay is open.
        if (carmode) {
            ((TextView) carModeView.findViewById(R.id.carModeShow)).setText(showTitle);
            ((TextView) carModeView.findViewById(R.id.carModeTime)).setText(showTime);
        }
    }

    /*
     * Collapse the player view even if the player is docked
     */
    public void collapsePlayerEvenDocked() {
        // collapsePlayer does nothing while isDocked is true, so clearing it first makes the
        // animation and setIcons run again. Setting isCollapsed to true keeps the collapse
        // analytics event from firing for this forced collapse.
        if (displayOnlyPlayerView)
            return;
        //skip the docked check
        isDocked = false;
        // In player-only mode the method returned earlier, so the panel stays where it is.
        isCollapsed = true;
        collapsePlayer();
    }

    /*
     * Collapse the player view without animation
     */
    public void collapsePlayerNoAnimation() {
        // Same state change as collapsePlayer, but the move has zero duration. The analytics
        // event, the ComScoreUtils record and the scroll reset are all skipped.
        if (!isDocked && !displayOnlyPlayerView) {
            isDocked = true;
            animate().y(bottomY).setDuration(0).start();
            setIcons();
        }
    }

    /*
     * Used for when the player view header/ player icon is clicked
     */
    public void collapsePlayer() {
        // Recorded on every call, even when the panel is already docked or in player-only mode and
        // nothing moves.
        ComScoreUtils.recordComScoreSectionChanges("player:collapse");
        if (!isDocked && !displayOnlyPlayerView) {
            isDocked = true;
            // Moves the panel so its Y equals bottomY over 150 ms. isDocked is set before the
            // animation starts, so setIcons draws the docked state straight away.
            animate().y(bottomY).setDuration(150).setInterpolator(new AccelerateDecelerateInterpolator()).start();
            setIcons();

            // The scroll view exists only in some layouts. Resetting it makes the next expand
            // start at the top of the list.
            ScrollView scrollView = (ScrollView) findViewById(R.id.playlistScrollView);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }

            // isCollapsed makes the collapse event fire once per expand; expandPlayer and a
            // header start tap clear it. appAnalytics is assigned only in expandPlayer, so nothing
            // is tracked before the first expand.
            if (appAnalytics != null && !isCollapsed) {
                // Under the same conditions as the existing note above, this fires at most once
                // per expansion.
                appAnalytics.trackPagePlayerCollapse();
            }
            isCollapsed = true;
        }
    }

    /**
     * Only works from the docked state. It moves the panel to topY, clears both state flags,
     * redraws the icons, sends page analytics and may request a preroll.
     */
    public void expandPlayer() {

        // Like the collapse record, this is sent before the docked check, so it is also recorded
        // when the panel is already expanded.
        ComScoreUtils.recordComScoreSectionChanges("player:expand");

        if (!isDocked) {
            return;
        }
        // A new AppAnalytics is made on every expand and stored. collapsePlayer and the footer
        // menu handler use this stored instance.
        appAnalytics = new AppAnalytics(this.activity, this.activity.getApplicationName(), this.getContext());
        // Player-only mode jumps straight to the top. The normal panel slides there over 300 ms.
        if (displayOnlyPlayerView) {
            animate().y(topY).setDuration(0).start();
        } else {
            animate().y(topY).setDuration(300).start();
        }

        isCollapsed = false;
        isDocked = false;

        // In portrait only, the playlist container plays a 1.5 second bounce-in after the expand
        // starts.
        if (Devices.isPortrait(activity.getApplicationContext()))
        {
            View list = findViewById(R.id.playlistContainer);
            TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f,list.getY()+250,list.getY());
            animation.setDuration(1500);
            animation.setInterpolator(new BounceInterpolator());
            list.startAnimation(animation);
        }
        // Runs after isDocked is cleared, so the expanded branch of setIcons is used.
        setIcons();

        appAnalytics.trackPageAndSection("section", "live player", null, null, null, null, null, null);

        HashMap map = new HashMap();
        map.put("AudioType", "listen live");
        map.put("AudioPlayer", activity.station.name + " player");
        map.put("AudioContent", showTitle == null ? "" : activity.station.name + "|" + showTitle.toLowerCase());

        map.put("RadioStationGenre", activity.station == null ? "" : activity.station.genre.toLowerCase());
        map.put("RadioStationCallLetters", activity.station == null ? "" : activity.station.callLetters.toLowerCase());

        // On the home station outside spotifyMode, the ad or download slot is cleared and a video
        // preroll is requested.
        if (activity.station.callLetters.equals(activity.getStationCallLetters()) && !spotifyMode) {
            ((RelativeLayout) findViewById(R.id.AdDownloadContainer)).removeAllViews();
            getAds(VIDEO_PREROLL);
        }

    }

    /**
     * Without a known location the nearby-station row and its label are hidden. Otherwise a
     * StationTask fetches all stations and reports back to updateCarMode, since this view is
     * passed in as the UpdateCarModeView.
     */
    public void addCarModeNearbyStations() {
        if (activity.location == null) {
            carModeView.findViewById(R.id.nearbyCarModeStations).setVisibility(View.GONE);
            carModeView.findViewById(R.id.nearbyCarModeStationsText).setVisibility(View.GONE);
        } else {
            StationTask stationTask = new StationTask(getResources().getString(R.string.all_stations_json_url), activity,this);
            stationTask.execute();
        }
    }

    /**
     * Fills the car-mode row with nearby stations once StationTask finishes. A failed fetch hides
     * the row instead.
     */
    @Override
    public void updateCarMode(Boolean success, ArrayList<Station> stations) {
        if (success) {
            // The station list is sorted in place with DistanceComparator before the first entries
            // are taken.
            Collections.sort(stations, new DistanceComparator() {});
            // The home station's icon is added first and kept hidden. It is shown only when the
            // current station is among the listed ones, so the row always offers a way back.
            ImageView originalStationIcon = createStationIconForStation(activity.homeStation);
            originalStationIcon.setVisibility(View.GONE);
            ((LinearLayout) carModeView.findViewById(R.id.nearbyCarModeStations)).addView(originalStationIcon);
            int count = 0;
            for (Station station : stations) {
                // count is tested before it is increased, so values 0, 1 and 2 pass and at most
                // three stations get icons. The loop still runs over the rest of the list without
                // adding anything.
                if (count <= 2) {
                    count++;
                    ImageView stationIcon = createStationIconForStation(station);
                    ((LinearLayout) carModeView.findViewById(R.id.nearbyCarModeStations)).addView(stationIcon);
                    // The icon of the station already playing is hidden and replaced by the home
                    // station's icon.
                    if (activity.station.callLetters.equals(station.callLetters)) {
                        stationIcon.setVisibility(View.GONE);
                        originalStationIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            carModeView.findViewById(R.id.nearbyCarModeStations).setVisibility(View.GONE);
        }
    }

    /**
     * Default refresh that also rewrites the artist and song lines from data.
     */
    public void updateCarModeInfo() {
        updateCarModeInfo(false);
    }

    /**
     * With reset true, or when data is null, the artist and song lines keep their old text and
     * only the time, show and button are refreshed. updatePlayerOnError passes true.
     */
    public void updateCarModeInfo(boolean reset) {
        // Music stations read artist and song title from now_playing. Other stations put the
        // on_air show's personality and name into the same two labels.
        if (activity.station.stationType.equals("Music")) {
            if (reset == false && data != null) {
                NowPlayingSong nowPlayingSong = new NowPlayingSong(data.optJSONObject("now_playing"));
                ((TextView) carModeView.findViewById(R.id.carModeArtist)).setText(nowPlayingSong.artist);
                ((TextView) carModeView.findViewById(R.id.carModeSong)).setText(nowPlayingSong.songTitle);
            }
            ((TextView) carModeView.findViewById(R.id.carModeTime)).setText(showTime);
            ((TextView) carModeView.findViewById(R.id.carModeShow)).setText(showTitle);
        } else {
            if (reset == false && data != null) {
                Show show = new Show(data.optJSONObject("on_air"));
                ((TextView) carModeView.findViewById(R.id.carModeArtist)).setText(show.personality);
                ((TextView) carModeView.findViewById(R.id.carModeSong)).setText(show.name);
            }
            ((TextView) carModeView.findViewById(R.id.carModeTime)).setText(showTime);
            ((TextView) carModeView.findViewById(R.id.carModeShow)).setText(showTitle);
        }
        // The play button is two layers: a circle tinted with the station's accent colour, with a
        // stop or play glyph on top chosen by isAudioPlaying.
        Drawable[] layers = new Drawable[2];
        Drawable circle = getResources().getDrawable(R.drawable.circle_56);
        circle.setColorFilter(Color.parseColor(activity.getString(R.string.transparency_colour_append) + activity.station.mobileAccentColour), PorterDuff.Mode.MULTIPLY);
        layers[0] = circle;
        layers[1] = getResources().getDrawable(activity.isAudioPlaying() ? R.drawable.stop_nocircle_56 : R.drawable.play_nocircle_56);

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        ((ImageView) carModeView.findViewById(R.id.carModePlayPause)).setImageDrawable(layerDrawable);

        // Both listeners are set again on every refresh, replacing the previous ones.
        carModeView.findViewById(R.id.carModePlayPause).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                activity.togglePlayback(false);
            }
        });

        carModeView.findViewById(R.id.exitCarMode).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared at once so other refreshes stop touching the overlay while
                // it fades. animateOutCarMode clears it again when the fade ends.
                carmode = false;
                animateOutCarMode();
            }
        });

    }

    /**
     * Clears the container above the player, inflates the car-mode layout into it, fades it in
     * over 500 ms, fills its labels and then starts the nearby-station lookup.
     */
    public void openCarMode() {
        activity.resetContainerAbovePlayerView();
        // LayoutInflater.inflate with a non-null root attaches the layout and returns the root, so
        // carModeView is the container FrameLayout itself. That is why animateOutCarMode can cast
        // it and remove its children.
        carModeView = activity.getLayoutInflater().inflate(R.layout.carmode, (FrameLayout) activity.findViewById(R.id.containerAbovePlayerView));
        carmode = true;
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        carModeView.startAnimation(anim);
        updateCarModeInfo();
        addCarModeNearbyStations();
    }

    /**
     * Fades the overlay out over 500 ms. When the fade ends, the inflated children are removed and
     * the now-empty container is left in place.
     */
    public void animateOutCarMode() {
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ((FrameLayout) carModeView).removeAllViews();
                carmode = false;
            }
        });
        carModeView.startAnimation(anim);
    }

    /**
     * Rebuilds the panel from scratch. It picks a landscape or portrait layout, re-finds and
     * rewires every view, reattaches the shared adapter, recomputes the dock position and fills
     * the now-playing or on-air cell from data. It then re-docks and repaints the icons.
     */
    public void updatePlayer() {
        Logs.d(NAME + " : updatePlayer()");
        // Removing all children drops every view that the cached fields point to, so all of them
        // are looked up again below.
        this.removeAllViews();

        Devices.ScreenDetails screen = Devices.screenDetails(activity);
        // This height subtracts only the status bar. windowHeight, computed further down, also
        // subtracts an on-screen navigation bar.
        int height = screen.heightPixels-screen.statusBarHeightPixels;
        int width = screen.widthPixels;
            // The parent must give this view RelativeLayout.LayoutParams, or this cast throws
            // ClassCastException.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
            params.height = height;
            params.width = width;
            setLayoutParams(params);


        // The landscape layout is used only when the list has items. An empty list falls back to
        // the portrait layout even in landscape.
        if (!Devices.isPortrait(activity.getApplicationContext())&& !recyclerViewAdapter.data.isEmpty()) {

            // In spotifyMode, the background tint layer is recoloured to charcoal before the
            // layout is inflated over it.
            if (spotifyMode) {
                LayerDrawable gradientDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.playerbackground);
                GradientDrawable tint = (GradientDrawable) gradientDrawable.findDrawableByLayerId(R.id.playerBackgroundTint);
                tint.setColor(getResources().getColor(R.color.black_charcoal));
                setBackground(gradientDrawable);
            }
            activity.getLayoutInflater().inflate(R.layout.playerview_land, this, true);
        } else {

            if (spotifyMode) {
                LayerDrawable gradientDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.playerbackground);
                GradientDrawable tint = (GradientDrawable) gradientDrawable.findDrawableByLayerId(R.id.playerBackgroundTint);
                tint.setColor(getResources().getColor(R.color.black_charcoal));
                setBackground(gradientDrawable);
            }
            activity.getLayoutInflater().inflate(R.layout.playerview_, this, true);
        }



        // The same lookups and listener wiring as in the constructor, now repeated against the
        // freshly inflated views.
        header = (ViewGroup) findViewById(R.id.header);
        footer = (ViewGroup) findViewById(R.id.footer);
        footerEndImage = (ImageView) footer.findViewById(R.id.footerEndImage);
        footerPlayPause = (ImageView) footer.findViewById(R.id.footerPlayPause);
        footerStartImage = (ImageView) footer.findViewById(R.id.footerStartImage);
        headerEndImage = (ImageView) header.findViewById(R.id.headerEndImage);
        headerStartImage = (ImageView) header.findViewById(R.id.headerStartImage);

        footer.setOnClickListener(this);
        footerEndImage.setOnClickListener(this);
        footerPlayPause.setOnClickListener(this);
        footerStartImage.setOnClickListener(this);
        headerEndImage.setOnClickListener(this);
        headerStartImage.setOnClickListener(this);
        header.findViewById(R.id.headerTitleHolder).setOnClickListener(this);

        if (displayOnlyPlayerView) {
            headerStartImage.setVisibility(INVISIBLE);
            footerStartImage.setVisibility(INVISIBLE);
        }

        // A new RecyclerView from the new layout gets the existing adapter, so the items already
        // loaded reappear without a new swap.
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new CustomLinearLayoutManager(this.activity, RecyclerView.VERTICAL, false));

        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                Drawable horizontalDivider = getResources().getDrawable(R.drawable.divider);
                // This divider, unlike the constructor's, is tinted black in the dark theme.
                if (activity.station.mobilePlayerThemeSet.equals("dark") && !spotifyMode)
                    horizontalDivider.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
                int dividerPadding = (int) getResources().getDimension(R.dimen.dividerPadding);
                int left = parent.getPaddingLeft() + dividerPadding;
                int right = parent.getWidth() - parent.getPaddingRight() - dividerPadding;

                //not drawing divider for last item
                for (int i = 0; i < parent.getChildCount() - 1; i++) {
                    // As in the constructor, the loop skips the last visible child.
                    View child = parent.getChildAt(i);
                    if (parent.getChildViewHolder(child).getItemViewType() == PlayerAdapter.VIEW_RECENT_ITEM) {
                        int top = child.getBottom();
                        int bottom = top + horizontalDivider.getIntrinsicHeight();
                        horizontalDivider.setBounds(left, top, right, bottom);
                        horizontalDivider.draw(c);
                    }
                }
            }
        });

        final AudioManager audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volumeControl = (SeekBar) findViewById(R.id.footerVolume);
        volumeControl.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeControl.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Recomputed because a rotation changes the screen size. topY stays 0, so only the docked
        // offset moves.
        Devices.ScreenDetails screen2 = Devices.screenDetails(getContext());
        int navigationBarHeight = 0;
        if (screen2.isNavigationBarInScreen) {
            navigationBarHeight = screen2.navigationBarHeightPixels;
        }
        windowHeight = screen2.heightPixels - screen2.statusBarHeightPixels - navigationBarHeight;
        bottomY = windowHeight - getResources().getDimensionPixelSize(R.dimen.dockHeight);

        // With no feed, updatePlayerOnError reinflates the portrait layout itself. Execution then
        // continues to the shared play/pause, re-dock and setIcons steps at the end of this
        // method.
        if (this.data == null) {
            updatePlayerOnError();
        } else if (this.activity.station.stationType.equals("Music")) {
            NowPlayingSong nowPlayingSong = new NowPlayingSong(data.optJSONObject("now_playing"));
            RelativeLayout nowPlayingContainer = (RelativeLayout) findViewById(R.id.nowPlayingContainer);
            nowPlayingContainer.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(this.activity.getApplicationContext());
            // inflate with a root returns that root, so child here is the container. The
            // findViewById calls on it still reach the inflated cell's views.
            View child = inflater.inflate(R.layout.playerview_cellnowplaying, nowPlayingContainer);
            Glide.with(child.findViewById(R.id.nowPlayingAlbum).getContext())
                    .load(Uri.decode(nowPlayingSong.highResArtUrl))
                    .placeholder(R.drawable.defaultalbumimage)
                    .error(R.drawable.defaultalbumimage)
                    .into(((ImageView) child.findViewById(R.id.nowPlayingAlbum)));
            ((TextView) child.findViewById(R.id.nowPlayingArtist)).setText(nowPlayingSong.artist);
            ((TextView) child.findViewById(R.id.nowPlayingSong)).setText(nowPlayingSong.songTitle);
            if (!spotifyMode) {
                ((TextView) child.findViewById(R.id.nowPlayingArtist)).setTextColor(Color.parseColor(activity.getString(R.string.transparency_colour_append) + activity.station.mobileMenuHighlightColour));
                ((TextView) child.findViewById(R.id.nowPlayingSong)).setTextColor(Color.parseColor(activity.getString(R.string.transparency_colour_append) + activity.station.mobileHighlightTextColour));
                ((TextView) findViewById(R.id.recentlyPlayedText)).setTextColor(Color.parseColor(activity.getString(R.string.transparency_colour_append) + activity.station.mobileMenuHighlightColour));
            }
            if (spotifyMode) {
                ((TextView) child.findViewById(R.id.nowPlayingArtist)).setTextColor(getResources().getColor(R.color.spotify));
                ((TextView) findViewById(R.id.recentlyPlayedText)).setText(((TextView) findViewById(R.id.recentlyPlayedText)).getText() + " ON " + activity.station.name.toUpperCase());
            }

            ((RelativeLayout) findViewById(R.id.AdDownloadContainer)).removeAllViews();
            if (!spotifyMode) {
                // A download cell appears only for a station that is not the home station and has
                // a non-empty Android download URL. Otherwise an expanded panel asks for a preroll
                // instead.
                if (!activity.station.callLetters.equals(activity.getStationCallLetters()) && activity.station.androidAppDownloadUrl != null && !activity.station.androidAppDownloadUrl.equals("")) {
                    child = inflater.inflate(R.layout.playerview_celldownload, (RelativeLayout) findViewById(R.id.AdDownloadContainer));
                    ((TextView) child.findViewById(R.id.downloadContainerText)).setText(String.format(activity.getResources().getString(R.string.download_app), activity.station.name));

                    // Station names containing one fixed word, in either of two casings, show that
                    // word in capitals instead of the full station name.
                    if (activity.station.name.contains("Sportsnet") || activity.station.name.contains("SPORTSNET")) {
                        ((TextView) child.findViewById(R.id.downloadContainerText)).setText(String.format(activity.getResources().getString(R.string.download_app), "SPORTSNET"));
                    }

                    child.findViewById(R.id.downloadContainer).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The app id is a fixed prefix plus the lower-cased call letters. If
                            // no activity handles the store-app link, ActivityNotFoundException
                            // triggers the web-page link for the same id.
                            String appPackageName = "com.prilano.radio." + activity.station.callLetters.toLowerCase();
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        }
                    });
                } else {
                    // Prerolls are requested only while expanded. A docked rebuild leaves the slot
                    // empty.
                    if (!isDocked){
                       getAds(VIDEO_PREROLL);
                    }

                }
            }
            if (carmode)
                updateCarModeInfo();
        } else if (this.activity.station.stationType.equals("News") || this.activity.station.stationType.equals("Sports")) {
            // News and Sports stations show the on_air show's name and personality in both the
            // header and the on-air cell.
            Show show = new Show(data.optJSONObject("on_air"));

            ((TextView) findViewById(R.id.headerTitle)).setText(show.name);
            ((TextView) findViewById(R.id.headerSubtitle)).setText(show.personality);
            findViewById(R.id.headerTitle).setSelected(true);
            findViewById(R.id.headerSubtitle).setSelected(true);
            // An empty list hides its label. Otherwise the label is replaced with the schedule
            // string, because the list holds shows converted by the second swap.
            if (recyclerViewAdapter.data.isEmpty()) {
                findViewById(R.id.recentlyPlayedText).setVisibility(View.GONE);
            } else {
                ((TextView) findViewById(R.id.recentlyPlayedText)).setText(activity.getString(R.string.schedule));
            }

            RelativeLayout nowPlayingContainer = (RelativeLayout) findViewById(R.id.nowPlayingContainer);
            nowPlayingContainer.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(this.activity.getApplicationContext());
            View child = inflater.inflate(R.layout.playerview_cellonair, nowPlayingContainer);
            Glide.with(child.findViewById(R.id.onAirImage).getContext())
                    .load(Uri.decode(show.hiResShowImageUrl))
                    .placeholder(R.drawable.defaultalbumimage)
                    .error(R.drawable.defaultalbumimage)
                    .into(((ImageView) child.findViewById(R.id.onAirImage)));
            ((TextView) child.findViewById(R.id.onAirTitle)).setText(show.name);
            ((TextView) child.findViewById(R.id.onAirSubtitle)).setText(show.personality);
            // The dark theme uses fixed black and 25 percent black text instead of the station's
            // own colours.
            if (activity.station.mobilePlayerThemeSet.equals("dark") && !spotifyMode) {
                ((TextView) child.findViewById(R.id.onAirSubtitle)).setTextColor(getResources().getColor(R.color.black_25_percent));
                ((TextView) child.findViewById(R.id.onAirTitle)).setTextColor(getResources().getColor(R.color.black));
                ((TextView) findViewById(R.id.recentlyPlayedText)).setTextColor(getResources().getColor(R.color.black_25_percent));
            }

            if (spotifyMode) {
                ((TextView) child.findViewById(R.id.onAirSubtitle)).setTextColor(getResources().getColor(R.color.spotify));
                ((TextView) findViewById(R.id.recentlyPlayedText)).setText(((TextView) findViewById(R.id.recentlyPlayedText)).getText() + " ON " + activity.station.name.toUpperCase());

            }

            RelativeLayout downloadContainer = (RelativeLayout) findViewById(R.id.AdDownloadContainer);
            // For these stations the download cell depends only on the URL, not on whether the
            // station is the home station. Its click goes through Intents.playStore and a chooser.
            if (!spotifyMode)
                if (activity.station.androidAppDownloadUrl != null && !activity.station.androidAppDownloadUrl.equals("")) {
                    downloadContainer.removeAllViews();
                    child = inflater.inflate(R.layout.playerview_celldownload, downloadContainer);
                    ((TextView) child.findViewById(R.id.downloadContainerText)).setText(String.format(activity.getResources().getString(R.string.download_app), activity.station.name));

                    if (activity.station.name.contains("Sportsnet") || activity.station.name.contains("SPORTSNET")) {
                        ((TextView) child.findViewById(R.id.downloadContainerText)).setText(String.format(activity.getResources().getString(R.string.download_app), "SPORTSNET"));
                    }

                    child.findViewById(R.id.downloadContainer).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent playStoreIntent = Intents.playStore(activity, Intents.PlayStorePlace.APP_PAGE, "");
                            // When Intents.playStore returns null the tap does nothing.
                            if (playStoreIntent != null)
                                activity.startActivity(Intents.chooser(activity.getApplicationContext(), "Download", playStoreIntent));
                        }
                    });
                } else {
                    // The container is cleared before the preroll request so no earlier content
                    // remains.
                    if (!isDocked) {
                        ((RelativeLayout) findViewById(R.id.AdDownloadContainer)).removeAllViews();
                        getAds(VIDEO_PREROLL);
                    }
                }
            if (carmode)
                updateCarModeInfo();
        }

        // The flag passed is true here, unlike the docked header image, which uses false.
        footerPlayPause.setImageDrawable(activity.getPlaybackDrawable(activity.isAudioPlaying(), true));


        // The new layout appeared at the constructor's position. Forcing a collapse moves it back
        // to the recomputed bottomY and sets the docked icons. It does nothing in player-only
        // mode.
        if (isDocked) {
            collapsePlayerEvenDocked();
        }

        setIcons();
    }


    /**
     * Fallback rebuild used when there is no feed or the audio service reports an error. It always
     * inflates the portrait layout and fills an on-air cell with a default image and the station
     * name. Then it shows either a download cell or, when expanded, a preroll.
     */
    public void updatePlayerOnError() {
        Logs.d(NAME + " : updatePlayerOnError()");
        this.removeAllViews();

        Devices.ScreenDetails screen = Devices.screenDetails(activity);
        int height = screen.heightPixels - screen.statusBarHeightPixels;
        int width = screen.widthPixels;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.height = height;
        params.width = width;
        setLayoutParams(params);

        activity.getLayoutInflater().inflate(R.layout.playerview_, this, true);

        header = (ViewGroup) findViewById(R.id.header);
        footer = (ViewGroup) findViewById(R.id.footer);
        footerEndImage = (ImageView) footer.findViewById(R.id.footerEndImage);
        footerPlayPause = (ImageView) footer.findViewById(R.id.footerPlayPause);
        footerStartImage = (ImageView) footer.findViewById(R.id.footerStartImage);
        headerEndImage = (ImageView) header.findViewById(R.id.headerEndImage);
        headerStartImage = (ImageView) header.findViewById(R.id.headerStartImage);

        footer.setOnClickListener(this);
        footerEndImage.setOnClickListener(this);
        footerPlayPause.setOnClickListener(this);
        footerStartImage.setOnClickListener(this);
        headerEndImage.setOnClickListener(this);
        headerStartImage.setOnClickListener(this);
        header.findViewById(R.id.headerTitleHolder).setOnClickListener(this);

        if (displayOnlyPlayerView) {
            headerStartImage.setVisibility(INVISIBLE);
            footerStartImage.setVisibility(INVISIBLE);
        }

        // There is no list to label in the fallback layout, so the label is hidden.
        findViewById(R.id.recentlyPlayedText).setVisibility(View.GONE);
        RelativeLayout nowPlayingContainer = (RelativeLayout) findViewById(R.id.nowPlayingContainer);
        nowPlayingContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this.activity.getApplicationContext());
        View child = inflater.inflate(R.layout.playerview_cellonair, nowPlayingContainer);
        ((ImageView) child.findViewById(R.id.onAirImage)).setImageDrawable(getResources().getDrawable(R.drawable.defaultalbumimage));
        ((TextView) child.findViewById(R.id.onAirTitle)).setText(activity.station.name);
        ((TextView) child.findViewById(R.id.onAirSubtitle)).setText("");
        if (activity.station.mobilePlayerThemeSet.equals("dark") && !spotifyMode) {
            ((TextView) child.findViewById(R.id.onAirSubtitle)).setTextColor(getResources().getColor(R.color.black_25_percent));
            ((TextView) child.findViewById(R.id.onAirTitle)).setTextColor(getResources().getColor(R.color.black));
        }
        if (spotifyMode) {
            ((TextView) child.findViewById(R.id.onAirSubtitle)).setTextColor(getResources().getColor(R.color.spotify));
        }

        RelativeLayout downloadContainer = (RelativeLayout) findViewById(R.id.AdDownloadContainer);
        downloadContainer.removeAllViews();
        if (!spotifyMode) {
            // The same rule as the music path: a download cell only for a station that is not the
            // home station and has a non-empty URL.
            if (!activity.station.callLetters.equals(activity.getStationCallLetters()) && activity.station.androidAppDownloadUrl != null && !activity.station.androidAppDownloadUrl.equals("")) {
                child = inflater.inflate(R.layout.playerview_celldownload, downloadContainer);
                ((TextView) child.findViewById(R.id.downloadContainerText)).setText(String.format(activity.getResources().getString(R.string.download_app), activity.station.name));

                if (activity.station.name.contains("Sportsnet") || activity.station.name.contains("SPORTSNET")) {
                    ((TextView) child.findViewById(R.id.downloadContainerText)).setText(String.format(activity.getResources().getString(R.string.download_app), "SPORTSNET"));
                }

                child.findViewById(R.id.downloadContainer).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent playStoreIntent = Intents.playStore(activity, Intents.PlayStorePlace.APP_PAGE, "");
                        if (playStoreIntent != null)
                            activity.startActivity(Intents.chooser(activity.getApplicationContext(), "Download", playStoreIntent));
                    }
                });
                // Car mode and setIcons are refreshed only on this branch. When called from
                // updatePlayer, setIcons runs again at the end of that method anyway.
                if (carmode)
                    updateCarModeInfo(true);
                setIcons();
            } else {
                if (!isDocked) {
                    getAds(VIDEO_PREROLL);
                }
            }
        }
    }

    /**
     * Updates every play/pause image for the given state: the footer always, the header only while
     * docked, and the car-mode button while that overlay is open. spotifyMode leaves all of them
     * unchanged.
     */
    public void togglePlayPauseButtonImage(boolean isPlaying) {
        if (spotifyMode)
            return;
        footerPlayPause.setImageDrawable(activity.getPlaybackDrawable(isPlaying, true));
        if (isDocked) {
            headerStartImage.setImageDrawable(activity.getPlaybackDrawable(isPlaying, false));
        }
        if (carmode) {
            // Rebuilt as in updateCarModeInfo, but the glyph layer comes from getPlaybackDrawable
            // instead of the no-circle play and stop resources.
            Drawable[] layers = new Drawable[2];
            Drawable circle = getResources().getDrawable(R.drawable.circle_56);
            circle.setColorFilter(Color.parseColor(activity.getString(R.string.transparency_colour_append) + activity.station.mobileAccentColour), PorterDuff.Mode.MULTIPLY);
            layers[0] = circle;
            layers[1] = activity.getPlaybackDrawable(isPlaying, true);

            LayerDrawable layerDrawable = new LayerDrawable(layers);
            ((ImageView) carModeView.findViewById(R.id.carModePlayPause)).setImageDrawable(layerDrawable);

        }

    }

    /**
     * Hands the shared callback object to whoever registers with AudioService. The same instance
     * is returned on every call.
     */
    public AudioService.Callbacks getAudioCallbacks() {
        return audioCallbacks;
    }

    /**
     * Each override calls the base behaviour first, then mirrors the playback state into the
     * images.
     */
    private final AudioService.Callbacks audioCallbacks = new AudioService.Callbacks() {

        @Override
        public void onAudioLoad() {
            super.onAudioLoad();
        }

        @Override
        public void onAudioResume() {
            super.onAudioResume();

            //resume audio, set button to stop
            togglePlayPauseButtonImage(true);
        }

        @Override
        public void onAudioPause() {
            super.onAudioPause();
            //pause audio, set button to play
            togglePlayPauseButtonImage(false);
        }

        @Override
        public void onAudioComplete() {
            super.onAudioComplete();

            //pause audio, set button to play
            togglePlayPauseButtonImage(false);
        }

        @Override
        public void onAudioProgressChanged(int progress) {
            super.onAudioProgressChanged(progress);
        }


        // The hosting activity is finished and its task removed when the service is destroyed,
        // provided Activities.isValid accepts it.
        @Override
        public void onDestroy() {
            if (Activities.isValid(activity))
                activity.finishAndRemoveTask();
            super.onDestroy();
        }

        @Override
        public void onMp3PlayerBufferingStart() {
            super.onMp3PlayerBufferingStart();

            // Buffering start shows the playing image and buffering end the paused one, the same
            // as resume and pause.
            togglePlayPauseButtonImage(true);
        }

        @Override
        public void onMp3PlayerBufferingEnd() {
            super.onMp3PlayerBufferingEnd();

            togglePlayPauseButtonImage(false);
        }

        @Override
        public void onAudioError(AudioService.DataInfo dataInfo, int errorCode, int extra, Exception exception) {
            super.onAudioError(dataInfo, errorCode, extra, exception);

            // An audio error rebuilds the panel with the fallback layout.
            updatePlayerOnError();
        }
    };

    /**
     * Dispatches on the clicked view's id. The same control can mean different actions depending
     * on isDocked, spotifyMode and whether the selected station is the home station.
     */
    @Override
    public void onClick(View v) {


        // Docked, the start image toggles playback. Expanded, it collapses the player, and
        // isCollapsed is cleared first so the collapse event is tracked.
        if (v.getId() == headerStartImage.getId()) {  //header start image
            if (isDocked) {
                //do audio play/pause
                activity.togglePlayback(false);
            } else {
                isCollapsed = false;
                collapsePlayer();
            }
        } else if (v.getId() == headerEndImage.getId()) {
            // Docked on the home station outside spotifyMode, the end image is a favourite star.
            // The image flips only when the activity reports that the add or remove succeeded.
            if (isDocked) {
                if (activity.station.callLetters.equals(activity.getStationCallLetters()) && !spotifyMode) {
                    if (activity.isCurrentSongFavouritedItem()) {
                        if (activity.onRemoveFavouritedSong()) {
                            headerEndImage.setImageDrawable(getResources().getDrawable(R.drawable.star_outline));
                        }
                    } else {
                        if (activity.onSongFavouriteClicked()) {
                            headerEndImage.setImageDrawable(getResources().getDrawable(R.drawable.star_filled));
                        }
                    }
                } else {
                    if (!spotifyMode) {
                        // Otherwise the end image carries the home station's logo and a back
                        // arrow, so a tap switches back to the home station. In spotifyMode it
                        // switches to the current station's JSON.
                        activity.changeStation(activity.homeStation.json, false);
                    } else {
                        activity.changeStation(activity.station.json, false);
                    }
                    HashMap map = new HashMap();
                    if (spotifyMode) {
                        map.put("AudioType", "Spotify");
                    } else {
                        map.put("AudioType", "listen live");
                    }
                    map.put("AudioPlayer", activity.station.name + " player");
                    map.put("AudioContent", showTitle == null ? "" : activity.station.name + "|" + showTitle.toLowerCase());
                    if (activity.station == null) {
                        map.put("RadioStationGenre", "");
                        map.put("RadioStationCallLetters", "");
                        map.put("RadioStationCity", "");
                    } else {
                        map.put("RadioStationGenre", activity.station.genre.toLowerCase());
                        map.put("RadioStationCallLetters", activity.station.callLetters.toLowerCase());
                        map.put("RadioStationCity", activity.station.city.toLowerCase());
                    }
                    if (spotifyMode) {
                        map.put("BackToLivePlayer", "BackToLivePlayer");
                    }

                }
            } else {//header end image while expanded
                // Expanded: spotifyMode switches to the current station, the home station opens
                // the contact action, and any other station switches back home.
                if (spotifyMode) {
                    activity.changeStation(activity.station.json, false);

                    HashMap map = new HashMap();
                    map.put("AudioType", "Spotify");
                    map.put("AudioPlayer", activity.station.name + " player");
                    map.put("AudioContent", showTitle == null ? "" : activity.station.name + "|" + showTitle.toLowerCase());
                    if (activity.station == null) {
                        map.put("RadioStationGenre", "");
                        map.put("RadioStationCallLetters", "");
                        map.put("RadioStationCity", "");
                    } else {
                        map.put("RadioStationGenre", activity.station.genre.toLowerCase());
                        map.put("RadioStationCallLetters", activity.station.callLetters.toLowerCase());
                        map.put("RadioStationCity", activity.station.city.toLowerCase());
                    }
                    map.put("BackToLivePlayer", "BackToLivePlayer");

                } else if (activity.station.callLetters.equals(activity.getStationCallLetters())) {
                    activity.onContactDjClicked();
                } else {
                    activity.changeStation(activity.homeStation.json, false);

                    HashMap map = new HashMap();
                    map.put("AudioType", "listen live");
                    map.put("AudioPlayer", activity.station.name + " player");
                    map.put("AudioContent", showTitle == null ? "" : activity.station.name + "|" + showTitle.toLowerCase());
                    if (activity.station == null) {
                        map.put("RadioStationGenre", "");
                        map.put("RadioStationCallLetters", "");
                        map.put("RadioStationCity", "");
                    } else {
                        map.put("RadioStationGenre", activity.station.genre.toLowerCase());
                        map.put("RadioStationCallLetters", activity.station.callLetters.toLowerCase());
                        map.put("RadioStationCity", activity.station.city.toLowerCase());
                    }

                }
            }
        } else if (v.getId() == footerEndImage.getId()) { // end image
            // Builds the footer's overflow menu from the shared menu resource. The favourite entry
            // is always removed here, because the footer star handles favourites.
            PopupMenu popupMenu = new PopupMenu(activity, v);
            popupMenu.getMenuInflater().inflate(R.menu.menudropdown, popupMenu.getMenu());
            popupMenu.getMenu().removeItem(R.id.favourite);

            NowPlayingSong nowPlayingSong = null;
            if (data != null) {
                nowPlayingSong = new NowPlayingSong(data.optJSONObject("now_playing"));
            }

            // Both streaming-service entries are removed unless this is a music station whose
            // now-playing song has a non-empty spotifyKey and the activity has the menu option
            // enabled.
            if (!activity.station.stationType.equals("Music") || nowPlayingSong == null || nowPlayingSong.spotifyKey == null || nowPlayingSong.spotifyKey.isEmpty() || !activity.spotifyMenuItemEnabled) {
                popupMenu.getMenu().removeItem(R.id.listenonspotify);
                popupMenu.getMenu().removeItem(R.id.addtospotify);
            }

            // Sharing is offered only for a music station that is the home station.
            if (!activity.station.callLetters.equals(activity.getStationCallLetters()) || !activity.station.stationType.equals("Music")) {
                popupMenu.getMenu().removeItem(R.id.share);
            }
            // The song is copied into a final local so the anonymous listener can read it.
            final NowPlayingSong finalNowPlayingSong = nowPlayingSong;
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    appAnalytics.trackPageAndSection("section", "liveplayer", item.toString(), null, null, null, null, null);

                    int itemId = item.getItemId();
                    if (itemId == R.id.share) {
                        // Passing "%s" leaves a placeholder in the formatted text. Doubling each %
                        // in the URL means a further String.format over that text brings the URL
                        // back unchanged; for example a%20b becomes a%%20b here.
                        if (finalNowPlayingSong != null)
                            activity.onShareClicked(String.format(getResources().getString(R.string.share_text), finalNowPlayingSong.songTitle, finalNowPlayingSong.artist, "%s", activity.station.androidAppDownloadUrl.replaceAll("%", "%%")));
                        // Share consumes the click. Car mode opens the overlay but returns false,
                        // as do all other items.
                        return true;
                    } else if (itemId == R.id.carmode) {
                        openCarMode();
                    }
                    return false;
                }
            });
            popupMenu.show();
        } else if (v.getId() == footerPlayPause.getId()) {  //play pause
            // Play/pause in the footer always toggles playback, whatever the dock state.
            activity.togglePlayback(false);
        } else if (v.getId() == footerStartImage.getId()) {
            if (activity.station.callLetters.equals(activity.getStationCallLetters())) {
                if (activity.isCurrentSongFavouritedItem()) {
                    if (activity.onRemoveFavouritedSong()) {
                        footerStartImage.setImageDrawable(getResources().getDrawable(R.drawable.star_outline));
                    }
                } else {
                    if (activity.onSongFavouriteClicked()) {
                        footerStartImage.setImageDrawable(getResources().getDrawable(R.drawable.star_filled));
                    }
                }
                // If a favourites screen is showing, its list is rebuilt from the activity's
                // favourites JSON array so it reflects the change just made.
                View favouritesContainer = activity.contentContainer.findViewWithTag("favourites_container");
                if (favouritesContainer != null) {
                    List<FavouritedItem> favourites = new ArrayList<FavouritedItem>();
                    if (activity.favouritedItems != null) {

                        // Entries that fail to parse are logged and skipped, so one bad item does
                        // not empty the list.
                        for (int i = 0; i < activity.favouritedItems.length(); i++) {
                            try {
                                JSONObject favouritedItemJson = activity.favouritedItems.getJSONObject(i);
                                FavouritedItem favouritedItem = new FavouritedItem(favouritedItemJson);
                                favourites.add(favouritedItem);
                            } catch (JSONException ex) {
                                Logs.printStackTrace(ex);
                            }
                        }

                    }

                    ((FavouritesView) favouritesContainer).populateFavouritesList(favourites);
                }
            }
        } else if (v.getId() == R.id.headerTitleHolder) {
            // The title area opens the contact action when expanded on the home station outside
            // spotifyMode. In every other case it toggles between docked and expanded.
            if (!spotifyMode && !isDocked && activity.station.callLetters.equals(activity.getStationCallLetters())) {
                activity.onContactDjClicked();
            } else if (!isDocked) {
                collapsePlayer();
            } else {
                expandPlayer();
            }
        }
    }



    /**
     * Every touch on the panel goes to the gesture detector. Because onDown returns true, the
     * detector receives each full gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Sets the height to the usable window height computed in the constructor or the last
        // updatePlayer, then requests a new layout pass.
        getLayoutParams().height = windowHeight;
        requestLayout();
        invalidate();

        // Listens for the platform's volume-change broadcast action so the bar follows hardware
        // volume keys while attached.
        activity.registerReceiver(volumeBroadcastReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Unregistering here pairs with the registration on attach. Detaching without a matching
        // attach would make unregisterReceiver throw IllegalArgumentException.
        activity.unregisterReceiver(volumeBroadcastReceiver);
    }

    private ImageView footerEndImage;
    private ImageView footerPlayPause;
    private ImageView footerStartImage;
    private ImageView headerEndImage;
    private ImageView headerStartImage;
    private RecyclerView recyclerView;
    /**
     * Shared with outside code, which feeds it through the swap methods. It lives as long as this
     * view, across layout rebuilds.
     */
    public PlayerAdapter recyclerViewAdapter;

    /**
     * Allows vertical scrolling only in landscape. In portrait the list cannot scroll on its own.
     * The orientation is checked on each call, not fixed at creation.
     */
    public class CustomLinearLayoutManager extends LinearLayoutManager {
        public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }
        @Override
        public boolean canScrollVertically() {
            return !Devices.isPortrait(activity.getApplicationContext());
        }
    }

    /**
     * Lists recently played songs, or schedule shows converted into song rows, using one row
     * layout. Only VIEW_RECENT_ITEM is ever returned as a view type.
     */
    public static final class PlayerAdapter extends BaseRecyclerAdapter<RecentlyPlayedSong, BaseRecyclerAdapter.BaseViewHolder> implements BaseRecyclerAdapter.RecyclerClickListener {

        public static final int VIEW_NOW_PLAYING_ITEM = 0;
        public static final int VIEW_AD_ITEM = 1;
        public static final int VIEW_RECENT_ITEM = 2;
        public static final int VIEW_ON_AIR_ITEM = 3;
        public static final int VIEW_DOWNLOAD_ITEM = 4;
        public NowPlayingSong currentSong;
        public Show onAirNow;
        public ApplicationActivity activity;
        private boolean displayOnlyPlayerView;

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row inflates the recently-played cell, whatever viewType is passed.
            return new RecentlyPlayedSongViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.playerview_cellrecentlyplayed, parent, false), this);
        }

        @Override
        public void onBindViewHolder(BaseRecyclerAdapter.BaseViewHolder holder, int position) {
            holder.getItemViewType();

            // Colours come from the station theme, including a half-transparency prefix for the
            // time text, unless the player is in spotifyMode. Reading activity.playerView requires
            // the activity to hold this panel.
            if (!activity.playerView.spotifyMode) {
                ((ImageView) (((RecentlyPlayedSongViewHolder) holder).itemView.findViewById(R.id.recentlyPlayedMore))).setColorFilter(Color.parseColor(activity.getString(R.string.transparency_colour_append) + activity.station.mobileMenuHighlightColour));
                ((RecentlyPlayedSongViewHolder) holder).song.setTextColor(Color.parseColor(activity.getString(R.string.transparency_colour_append) + activity.station.mobileHighlightTextColour));
                ((RecentlyPlayedSongViewHolder) holder).artist.setTextColor(Color.parseColor(activity.getString(R.string.transparency_colour_append) + activity.station.mobileMenuHighlightColour));
                ((RecentlyPlayedSongViewHolder) holder).songTime.setTextColor(Color.parseColor(activity.getString(R.string.transparency_50_colour_append) + activity.station.mobileMenuHighlightColour));
            } else {
                ((ImageView) (((RecentlyPlayedSongViewHolder) holder).itemView.findViewById(R.id.recentlyPlayedMore))).setColorFilter(activity.getResources().getColor(R.color.spotify));
                ((RecentlyPlayedSongViewHolder) holder).artist.setTextColor(activity.getResources().getColor(R.color.spotify));

            }
            // The visibility set here is always overwritten by the second check further down,
            // which runs on every bind.
            if(!activity.station.stationType.equals("Music"))
            {
                ((RecentlyPlayedSongViewHolder) holder).itemView.findViewById(R.id.recentlyPlayedMore).setVisibility(View.INVISIBLE);
            } else {
                ((RecentlyPlayedSongViewHolder) holder).itemView.findViewById(R.id.recentlyPlayedMore).setVisibility(View.VISIBLE);
            }


            // Row text and album art come from the song at this position. The art is loaded
            // through Glide with a default album image as placeholder and on error.
            RecentlyPlayedSong song = this.data.get(position);

            ((RecentlyPlayedSongViewHolder) holder).artist.setText(song.artist);
            ((RecentlyPlayedSongViewHolder) holder).song.setText(song.songTitle);
            Glide.with(((RecentlyPlayedSongViewHolder) holder).album.getContext())
                    .load(Uri.decode(song.artUrl))
                    .placeholder(R.drawable.defaultalbumimage)
                    .error(R.drawable.defaultalbumimage)
                    .into(((RecentlyPlayedSongViewHolder) holder).album);
            activity.getResources();
            ((RecentlyPlayedSongViewHolder) holder).songTime.setText(song.startedAt);

            // The more button is hidden only for a station that is not the home station and whose
            // song cannot use the streaming-service options. On the home station it always stays
            // visible.
            if (!activity.station.callLetters.equals(activity.getStationCallLetters()) && (!activity.station.stationType.equals("Music") || this.data.get(position).spotifyKey == null || this.data.get(position).spotifyKey.isEmpty() || !activity.spotifyMenuItemEnabled)) {
                ((RecentlyPlayedSongViewHolder) holder).itemView.findViewById(R.id.recentlyPlayedMore).setVisibility(View.INVISIBLE);
            } else {
                ((RecentlyPlayedSongViewHolder) holder).itemView.findViewById(R.id.recentlyPlayedMore).setVisibility(View.VISIBLE);
            }

            ((RecentlyPlayedSongViewHolder) holder).itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is built at click time, so its items reflect favourites and
                    // settings as they are then, for the song at the position captured in this
                    // bind.
                    PopupMenu popupMenu = new PopupMenu(activity, v);
                    popupMenu.getMenuInflater().inflate(R.menu.menudropdown, popupMenu.getMenu());
                    if (activity.isCurrentSongFavouritedItem(data.get(position))) {
                        popupMenu.getMenu().findItem(R.id.favourite).setTitle(R.string.remove_from_favourites);
                    }
                    // Share and favourite are removed for songs from a station that is not the
                    // home station.
                    if (!activity.station.callLetters.equals(activity.getStationCallLetters())) {
                        popupMenu.getMenu().removeItem(R.id.share);
                        popupMenu.getMenu().removeItem(R.id.favourite);
                    }

                    if(!activity.station.stationType.equals("Music") || data.get(position).spotifyKey == null || data.get(position).spotifyKey.isEmpty() || !activity.spotifyMenuItemEnabled )
                    {
                        popupMenu.getMenu().removeItem(R.id.listenonspotify);
                        popupMenu.getMenu().removeItem(R.id.addtospotify);
                    }

                    if (displayOnlyPlayerView)
                        popupMenu.getMenu().removeItem(R.id.favourite);

                    // Car mode is reachable only from the footer menu, never from a list row.
                    popupMenu.getMenu().removeItem(R.id.carmode);

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            if (itemId == R.id.share) {
                                RecentlyPlayedSong song = data.get(position);
                                // Uses the past-tense share text with the same placeholder and
                                // %-doubling scheme as the footer share.
                                activity.onShareClicked(String.format(activity.getResources().getString(R.string.share_text_past), song.songTitle, song.artist, "%s", activity.station.androidAppDownloadUrl.replaceAll("%", "%%")));

                                return true;
                            } else if (itemId == R.id.favourite) {
                                // The toast is shown before the activity call, and the click's
                                // return value is whatever that add or remove call returns.
                                if (activity.isCurrentSongFavouritedItem(data.get(position)) == false) {
                                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.added_favourites), Toast.LENGTH_SHORT).show();
                                    return activity.onSongFavouriteClicked(PlayerAdapter.this.data.get(position));
                                } else {
                                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.removed_favourites), Toast.LENGTH_SHORT).show();
                                    return activity.onRemoveFavouritedSong(PlayerAdapter.this.data.get(position));
                                }
                            }
                            return false;
                        }
                    });
                    popupMenu.show();
                }
            });
        }

        /**
         * Passes the given list to the base adapter. Both swap methods later clear and refill it
         * in place.
         */
        public PlayerAdapter(List<RecentlyPlayedSong> data, ApplicationActivity activity) {
            super(data);
            this.activity = activity;
        }

        public PlayerAdapter(List<RecentlyPlayedSong> data, ApplicationActivity activity, boolean displayOnlyPlayerView) {
            this(data, activity);
            this.displayOnlyPlayerView = displayOnlyPlayerView;
        }

        /**
         * Row clicks are handled by the listener set in onBindViewHolder, not here.
         */
        @Override
        public void onClick(View view, int position) {
            //just to satisfy recycler view click listener interface
        }

        @Override
        public int getItemViewType(int position) {
            return VIEW_RECENT_ITEM;
        }

        /**
         * Replaces the rows and current song only when the incoming list holds an item not already
         * present, as judged by RecentlyPlayedSong's equals. For example, with [A, B, C] shown,
         * [B, C] changes nothing, while [D, A, B] replaces everything.
         */
        public void swap(List<RecentlyPlayedSong> data, NowPlayingSong nowPlayingSong) {
            if (!this.data.containsAll(data)) {
                this.currentSong = nowPlayingSong;
                this.data.clear();
                this.data.addAll(data);
                notifyDataSetChanged();
            }
        }

        /**
         * Always replaces the rows. Each show is turned into a RecentlyPlayedSong built from the
         * station name, the show's personality, name and image URL, so schedule entries reuse the
         * song row layout.
         */
        public void swap(List<Show> data, Show onAirNow) {
            List<RecentlyPlayedSong> songs = new ArrayList<RecentlyPlayedSong>();
            for (int i = 0; i < data.size(); i++) {
                Show show = data.get(i);
                RecentlyPlayedSong newSong = new RecentlyPlayedSong(activity.station.name, show.personality, show.name, show.hiResShowImageUrl);
                songs.add(newSong);
            }
            this.onAirNow = onAirNow;
            this.data.clear();
            this.data.addAll(songs);
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up the four row views once per holder so onBindViewHolder does not search the row
     * again.
     */
    public static final class RecentlyPlayedSongViewHolder extends BaseRecyclerAdapter.BaseViewHolder {

        public final ImageView album;
        public final TextView artist;
        public final TextView song;
        public final TextView songTime;

        public RecentlyPlayedSongViewHolder(View itemView, BaseRecyclerAdapter.RecyclerClickListener listener) {
            super(itemView, listener);

            this.album = (ImageView) itemView.findViewById(R.id.recentlyPlayedAlbum);
            this.artist = (TextView) itemView.findViewById(R.id.recentlyPlayedArtist);
            this.song = (TextView) itemView.findViewById(R.id.recentlyPlayedSong);
            this.songTime = (TextView) itemView.findViewById(R.id.recentlyPlayedSongTime);
        }
    }

    /**
     * This will add the station json right after the first entry of the recent stations list and store it in shared preferences
     *
     * @param station - JSONObject - station to be added to recent station list
     */
    private void addStationToRecentList(JSONObject station) {
        // A station whose call letters match the home station is never added.
        try {
            if (station.optString("call_letters").equals(activity.getStationCallLetters())) {
                return;
            }
            SharedPreferences preferences = activity.getSharedPreferences("appSharedPreferences", Context.MODE_PRIVATE);
            JSONArray newData = new JSONArray();
            JSONArray recentArray = new JSONArray();
            // The list comes from the activity's in-memory copy, or else from shared preferences.
            // If neither exists, it starts as a single entry holding the current station.
            if (activity.recentStationList == null) {
                String recentList = preferences.getString(GenreFragment.KEY_RECENT_LIST, null);
                if (recentList == null) {
                    recentArray.put(activity.station.json);
                } else {
                    try {
                        recentArray = new JSONArray(recentList);
                    } catch (JSONException e) {
                        Logs.printStackTrace(e);
                        recentArray = new JSONArray();
                    }
                }
            } else {
                recentArray = activity.recentStationList;
            }
            // Entries from index 1 on with the new station's call letters are removed. Index 0 is
            // never removed here.
            for (int i = 1; i < recentArray.length(); i++) {
                JSONObject oldStation = recentArray.getJSONObject(i);
                String oldCallLetter = oldStation.optString("call_letters");
                String newCallLetter = station.optString("call_letters");
                if (oldCallLetter.equals(newCallLetter)) {
                    recentArray.remove(i);

                }
            }

            //first 10 stations
            if (recentArray.length() == 10) {
                // A list of exactly 10 loses its last entry before the insert, so it is 10 again
                // afterwards: 10, then 9, then 10.
                recentArray.remove(recentArray.length() - 1);
            }

            String newCallLetter = new Station(station).callLetters;
            if (!newCallLetter.equals(activity.getStationCallLetters())) {
                // The new station goes in at index 1, right after the entry that stays first, and
                // the remaining entries follow in their old order.
                newData.put(recentArray.get(0));
                newData.put(station);
                for (int i = 1; i < recentArray.length(); i++) {
                    newData.put(recentArray.get(i));
                }
                // The activity's in-memory list is replaced only if it was the source. Otherwise
                // only the stored preference changes.
                if (activity.recentStationList != null) {
                    activity.recentStationList = newData;
                }
                recentArray = newData;
            }

            // apply writes the preference asynchronously. The list is stored as a JSON string
            // under the genre screen's key.
            preferences.edit().putString(GenreFragment.KEY_RECENT_LIST, recentArray.toString()).apply();
        } catch (JSONException ex) {
            Logs.printStackTrace(ex);
        }
    }

    /**
     * Builds one tappable 100dp station logo for the car-mode row. The station's JSON is stored as
     * the view's tag so the click handler can recover the station.
     */
    private ImageView createStationIconForStation(Station station) {
        // Inflating with a null root discards the layout's own layout params, which is why fixed
        // 100dp params with 4dp side margins are set below.
        ImageView imageView = (ImageView) activity.getLayoutInflater().inflate(R.layout.selectorfragment_cellstation, null);
        imageView.setBackgroundColor(activity.getResources().getColor(R.color.white));

        int horizontalMargin = Devices.dipsToPixels(4);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Devices.dipsToPixels(100), Devices.dipsToPixels(100));
        layoutParams.setMargins(horizontalMargin, 0, horizontalMargin, 0);
        imageView.setLayoutParams(layoutParams);


        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject station = (JSONObject) v.getTag();

                // Need to set the recent list on Genre Fragment if it is open, otherwise selector fragment
                if (activity.getSupportFragmentManager().findFragmentByTag(GenreFragment.NAME) != null) {
                    ((GenreFragment) activity.getSupportFragmentManager().findFragmentByTag(GenreFragment.NAME)).updateRecentList(station);
                } else if (activity.getSupportFragmentManager().findFragmentByTag(SelectorFragment.NAME) != null) {
                    ((SelectorFragment) activity.getSupportFragmentManager().findFragmentByTag(SelectorFragment.NAME)).addStationToRecentList(station);
                } else {
                    addStationToRecentList(station);
                }
                // All siblings are shown and the tapped icon hidden, so the row never offers the
                // station that was just chosen.
                LinearLayout recentStationLayout = (LinearLayout) v.getParent();
                for (int i = 0; i < recentStationLayout.getChildCount(); i++) {
                    recentStationLayout.getChildAt(i).setVisibility(View.VISIBLE);
                }
                v.setVisibility(View.GONE);
                // The switch happens after the recent list is updated through whichever of the
                // three handlers applies.
                activity.changeStation(station);
            }
        });

        Glide.with(activity)
                .load(station.hiResLogoImageUrl)
                .into(imageView);

        // The tag set here is what the click handler reads back as the station JSON.
        imageView.setTag(station.json);

        return imageView;
    }


    /**
     * Asks AdvertisingManager for the ads of one screen and sets the entry under key 0 as the
     * activity's preroll. The result arrives either directly or later through the continuation.
     */
    public void getAds(String screenName) {

        // A value that getAds returns directly is used below; when it suspends (the feed is
        // fetched again) the cast fails and resumeWith delivers the map later.
        Continuation<Map> continuation = new Continuation<Map>() {
            @Override
            public CoroutineContext getContext() {
                // The continuation reports the IO dispatcher as its context.
                return Dispatchers.getIO();
            }

            @Override
            public void resumeWith(Object result) {
                // Map.get(0) looks up the key Integer 0, not the first entry in iteration order.
                // post moves setPreroll onto the view's UI thread.
                if (result instanceof Map && ((Map) result).size() > 0) post(() -> activity.setPreroll((Ad) ((Map) result).get(0)));
            }
        };

        // Starts as an empty map so a failed call below leaves nothing to set.
        Map ads = new HashMap();

        try {

            // Any exception from the call or from the cast to Map is logged below and leaves
            // ads as the empty map, so no preroll is set here.
            ads = (Map) AdvertisingManager.INSTANCE.getAds(screenName, continuation);

        } catch (Exception ex) {
            Log.e(NAME, "failed to get ads");
        }

        Log.i(NAME, "Feed Ads = " + ads);
        // On the direct path, setPreroll runs on the caller's thread without going through post.
        if ( ads != null && ads.size() > 0) {
            activity.setPreroll((Ad) ads.get(0));
        }
    }
}
