package com.prilano.radio.library.ui.ondemand;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilano.library.util.Devices;
import com.prilano.library.video.brightcove.BrightcoveExoPlayer;
import com.prilano.library.video.brightcove.ExtendedBrightcoveMediaController;
import com.prilano.library.video.brightcove.Parameters;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.model.VideoFeed;
import com.prilano.radio.library.ui.SwipeDismissTouchListener;

import java.util.List;

/**
 * The on-demand video player, laid over the live player: it plays a video of the station's video
 * feed through the Brightcove wrapper and shows its title, duration, date and excerpt with
 * favourite, share and minimise buttons, and under them the feed's videos as a playlist
 * (OnDemandFragment.VideosAdapter in its playlist form, whose rows play their video here).
 * Minimised, it shrinks to a small player at the bottom: a tap restores it, a sideways swipe
 * closes it.
 */
public class VideoPlaylistView extends FrameLayout implements GestureDetector.OnGestureListener {

    public static final String NAME = VideoPlaylistView.class.getSimpleName();

    private final ApplicationActivity activity;
    private final GestureDetector gestureDetector;
    private final BrightcoveExoPlayer videoPlayer;
    private final ExtendedBrightcoveMediaController mediaController;
    private final View videoPlayerContainer;
    private final ViewGroup metaDataContainer;
    private final RecyclerView recyclerView;
    private final TextView topVideoTitle;
    private final TextView topVideoDescription;
    private final TextView durationAndPubTime;
    private final ImageView minimizeVideoButton;
    private final ImageView shareBtn;
    private final ImageView videoFavourite;
    private final SwipeDismissTouchListener swipeDismissTouchListener;
    /** Minimised, the player is half the screen wide, 16:9. */
    private final int minimizedPlayerWidth;
    private final int minimizedPlayerHeight;
    private VideoFeed.Video video;
    public boolean viewMinimized;

    public VideoPlaylistView(ApplicationActivity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater.from(activity).inflate(R.layout.videoplaylistview, this, true);
        videoPlayerContainer = findViewById(R.id.videoPlayerContainer);
        videoPlayer = (BrightcoveExoPlayer) findViewById(R.id.videoPlaylistPlayer);
        metaDataContainer = (ViewGroup) findViewById(R.id.metaDataContainer);
        recyclerView = (RecyclerView) findViewById(R.id.videoPlaylistRecyclerView);
        topVideoTitle = (TextView) findViewById(R.id.topVideoTitle);
        topVideoDescription = (TextView) findViewById(R.id.topVideoDescription);
        durationAndPubTime = (TextView) findViewById(R.id.durationAndPubTime);
        minimizeVideoButton = (ImageView) findViewById(R.id.minimizeVideoButton);
        shareBtn = (ImageView) findViewById(R.id.shareVideoButton);
        videoFavourite = (ImageView) findViewById(R.id.topVideoFavourite);

        mediaController = new ExtendedBrightcoveMediaController.Builder(videoPlayer.getPlayer(), 0).hideFullScreen().build();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        videoFavourite.setColorFilter(Color.parseColor(activity.getString(R.string.transparency_colour_append) + activity.homeStation.mobileAccentColour));

        minimizedPlayerWidth = Devices.screenDetails(activity).widthPixels / 2;
        minimizedPlayerHeight = minimizedPlayerWidth * 9 / 16;
        gestureDetector = new GestureDetector(activity, this);
        // Runs before onTouchEvent; it only acts while minimised (canDismiss), and its cancel of a
        // swipe reaches onTouchEvent, so that a swipe is never taken for a tap.
        swipeDismissTouchListener = new SwipeDismissTouchListener(this, findViewById(R.id.minimizedOverlay), null,
                new SwipeDismissTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(Object token) {
                        return viewMinimized;
                    }

                    @Override
                    public void onDismiss(View view, Object token) {
                        ((ViewGroup) getParent()).removeView(VideoPlaylistView.this);
                    }
                });
        setOnTouchListener(swipeDismissTouchListener);

        minimizeVideoButton.setOnClickListener(v -> minimize());
        shareBtn.setOnClickListener(v -> activity.onShareClicked(video.title + " " + video.webUrl));
        videoFavourite.setOnClickListener(v -> onFavouriteClicked());
    }

    /**
     * Plays video and shows its details; playlist (null: none shown) is the list it came from,
     * with the feed's page count and total for the playlist's adapter.
     */
    public void setupVideoPlayer(VideoFeed.Video video, List<VideoFeed.Video> playlist, int maxVideoPages, int totalVideos) {
        this.video = video;
        topVideoTitle.setText(video.title);
        topVideoDescription.setText(video.rawExcerpt);
        durationAndPubTime.setText(video.duration + "  |  " + video.date.displayDate);

        if (playlist == null) {
            recyclerView.setAdapter(null);
        } else {
            int nowPlayingPosition = playlist.indexOf(video);
            recyclerView.setAdapter(new OnDemandFragment.VideosAdapter(activity, playlist, maxVideoPages, totalVideos, nowPlayingPosition));
            recyclerView.scrollToPosition(Math.max(0, nowPlayingPosition));
        }
        recyclerView.setVisibility(playlist == null || viewMinimized ? GONE : VISIBLE);
        updateVideoFavouriteIcon(video.title);

        videoPlayer.playId(String.valueOf(video.bcid), "YOUR_BRIGHTCOVE_ACCOUNT_ID", "YOUR_BRIGHTCOVE_POLICY_KEY",
                new Parameters().mediaController(mediaController));
    }

    /** Shows whether the playing video is a favourite when videoTitle is its title, and refreshes the playlist's stars. */
    public void updateVideoFavouriteIcon(String videoTitle) {
        if (video != null && TextUtils.equals(video.title, videoTitle)) {
            videoFavourite.setImageResource(activity.isItemAlreadyFavourited(videoTitle) ? R.drawable.star_filled : R.drawable.star_outline);
        }
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void onFavouriteClicked() {
        // The activity keeps the video, or lets it go when it is kept already.
        activity.onVideoFavouriteClicked(video);
        updateVideoFavouriteIcon(video.title);

        // The on-demand list shows the same stars.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(OnDemandFragment.NAME);
        RecyclerView videos = fragment == null ? null : ((OnDemandFragment) fragment).getVideosRecyclerView();
        if (videos != null && videos.getAdapter() != null) {
            videos.getAdapter().notifyDataSetChanged();
        }
    }

    /** Shrinks to the player alone, at the bottom, at rest where the swipe listener keeps it. */
    private void minimize() {
        viewMinimized = true;
        metaDataContainer.setVisibility(GONE);
        recyclerView.setVisibility(GONE);
        videoPlayerContainer.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        setLayoutParams(new LayoutParams(minimizedPlayerWidth, minimizedPlayerHeight, Gravity.BOTTOM));
        setTranslationX(swipeDismissTouchListener.endX);
    }

    /** Restores a minimised player (the callers pass null). */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (!viewMinimized) {
            return false;
        }
        viewMinimized = false;
        setTranslationX(0);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        videoPlayerContainer.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.vpv_player_height);
        metaDataContainer.setVisibility(VISIBLE);
        recyclerView.setVisibility(recyclerView.getAdapter() == null ? GONE : VISIBLE);
        return true;
    }

    /** Minimised, the player is one target: its controls get no touches. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return viewMinimized;
    }

    /** Touches never reach the screens under this view. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (viewMinimized) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        videoPlayer.onDestroy();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
