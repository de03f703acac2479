/*
 * Shows an on-demand screen with two toolbar tabs: a video list loaded from the station's JSON
 * video feed and paged as the user scrolls, and an audio section shown in a WebView. On start the
 * fragment swaps the toolbar's center icon for an inflated tab strip and requests the first video
 * page, and on stop it puts the icon back. onVideosDownloaded fills a list that the VideosAdapter
 * also holds, and a scroll listener appends later pages to that same list. Tab clicks switch which
 * of the list and the WebView is visible, enable swipe-to-refresh only for videos, and report the
 * section to analytics. The nested adapters and view holders build each row, with an accent-tinted
 * play icon and optional now-playing or next-up labels.
 */
package com.prilano.radio.library.ui.ondemand;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.prilano.library.util.Logs;
import com.prilano.library.util.Views;
import com.prilano.radio.library.AppAnalytics;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.model.AudioFeed;
import com.prilano.radio.library.model.VideoFeed;
import com.prilano.radio.library.ui.BaseRecyclerAdapter;
import com.prilano.radio.library.util.HttpTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on the two tabs it inflates into the activity's toolbar, and for
 * pull-to-refresh on its root SwipeRefreshLayout.
 */
public class OnDemandFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Used as a log prefix, and VideosAdapter looks this fragment up in the fragment manager under
     * this same string as its tag.
     */
    public static final String NAME = "OnDemandFragment";
    /**
     * Tag set on the inflated tab strip; toggleToolBarAppIconVisibility searches the toolbar for
     * it so the strip is added at most once and can be removed later.
     */
    public static final String KEY_TABS = "tabs";

    private static final String TAG = "OnDemandFragment";

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The host activity supplies the shared state used throughout: homeStation feed URLs and
     * accent colour, the toolbar, and appLaunchProgressBar.
     */
    private ApplicationActivity activity;
    /**
     * Both tab fields are assigned only when the tab strip is inflated in
     * toggleToolBarAppIconVisibility, so they are null until the first onStart adds it.
     */
    private TextView videoTab;
    private TextView audioTab;
    private WebView webView;
    private RecyclerView videosRecyclerView, audiosRecyclerView;
    /**
     * The VideosAdapter holds this same list instance, so the clear and addAll calls in this class
     * change what the adapter shows; after the adapter exists, it has to be refilled in place
     * rather than replaced.
     */
    private List<VideoFeed.Video> videos;
    /**
     * page is the number of the next page the scroll listener will request; maxVideoPages is the
     * page count reported by the latest first-page download.
     */
    private int page, maxVideoPages;
    /**
     * True while a paging request is in flight, so further bottom-of-list scroll events do not
     * start a second request for the same page.
     */
    private boolean loadingPage;
    private AppAnalytics appAnalytics;
    private List<AudioFeed.Audio> audios;

    /**
     * The bundle is stored as the fragment's arguments; nothing in this class reads it back.
     */
    public static OnDemandFragment newInstance(Bundle args) {
        OnDemandFragment fragment = new OnDemandFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Casting requires the host to be an ApplicationActivity; any other host throws
        // ClassCastException here.
        activity = (ApplicationActivity) getActivity();
        // The inflated root is itself the SwipeRefreshLayout; attachToRoot is false because the
        // fragment manager attaches the returned view.
        swipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.ondemandfragment, container, false);
        videosRecyclerView = (RecyclerView) swipeRefreshLayout.findViewById(R.id.videosRecyclerView);
        audiosRecyclerView = (RecyclerView) swipeRefreshLayout.findViewById(R.id.audiosRecyclerView);
        webView = (WebView) swipeRefreshLayout.findViewById(R.id.webView);
        // Page loads reuse the activity's progress bar, unless the swipe spinner is already
        // showing progress, so only one indicator is visible at a time.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (!swipeRefreshLayout.isRefreshing()) {
                    activity.appLaunchProgressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link inside this WebView instead of handing the URL
                // to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!swipeRefreshLayout.isRefreshing()) {
                    activity.appLaunchProgressBar.setVisibility(View.INVISIBLE);
                }
                else {
                    // A load that ran during a pull-to-refresh ends by stopping the swipe spinner
                    // instead of hiding the activity bar.
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        String stationAccentColour = activity.homeStation.mobileAccentColour;
        // The colour string is a string resource prefixed to the station's accent colour;
        // Color.parseColor throws IllegalArgumentException if the combined text is not a valid
        // colour.
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor(getString(R.string.transparency_colour_append) + stationAccentColour));
        swipeRefreshLayout.setOnRefreshListener(this);
        // JavaScript and DOM storage are turned on for the audio web page loaded on the audio tab.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // New empty lists on each view creation; the new RecyclerViews have no adapter yet, so the
        // first download builds one around these instances.
        videos = new ArrayList<>();
        audios = new ArrayList<>();
        return swipeRefreshLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start swaps in the tabs and refetches the first video page, which resets paging in
        // onVideosDownloaded; onStop restores the center icon.
        toggleToolBarAppIconVisibility(false);
        fetchVideos();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        toggleToolBarAppIconVisibility(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // A new AppAnalytics is built on every tab click and used for the single tracking call
        // below.
        appAnalytics = new AppAnalytics(activity, activity.getApplicationName(), getActivity().getApplicationContext());
        // The clicked view is matched by identity against the two tab TextViews inflated into the
        // toolbar.
        if (v == videoTab) {
            Log.d(TAG, "onClick: pressed videotab");
            // Pull-to-refresh is enabled only on the video tab, since onRefresh only refetches
            // videos.
            swipeRefreshLayout.setEnabled(true);
            videosRecyclerView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            // The inactive tab is drawn grey and the active one white; the audio branch below
            // swaps the two colours.
            audioTab.setTextColor(Color.parseColor("#959CA7"));
            videoTab.setTextColor(Color.parseColor("#FFFFFF"));
            audiosRecyclerView.setVisibility(View.GONE);
            appAnalytics.trackPageAndSection("video hub", "on demand", "video", null, null, null, null, null);
        } else if (v == audioTab) {
            Log.d(TAG, "onClick: pressed audiotab ");
            swipeRefreshLayout.setEnabled(false);
            videosRecyclerView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            audioTab.setTextColor(Color.parseColor("#FFFFFF"));
            videoTab.setTextColor(Color.parseColor("#959CA7"));
            String audioFeed = activity.homeStation.audioWebviewUrl;
            if (audioFeed != null && !audioFeed.isEmpty()) {
                // The audio page is loaded only when the WebView has no URL yet, so switching back
                // to the audio tab keeps the page already open instead of reloading it.
                if (webView.getUrl() == null || webView.getUrl().isEmpty()) {
                    webView.loadUrl(audioFeed);
                }
            }
            // Both tabs report the "on demand" section; the video tab uses page name "video hub"
            // and the audio tab "section".
            appAnalytics.trackPageAndSection("section", "on demand", "audio", null, null, null, null, null);
        }
    }


    @Override
    public void onRefresh() {
        // Refetches only while the video list is on screen; isShown also checks that every
        // ancestor is visible, and the WebView must be hidden.
        if (videosRecyclerView != null && videosRecyclerView.isShown() && !webView.isShown()) {
            fetchVideos();
        }
    }

    /**
     * Read by VideosAdapter's favourite handler so it can refresh this fragment's list as well as
     * its own.
     */
    public RecyclerView getVideosRecyclerView() {
        return videosRecyclerView;
    }

    private void onVideosDownloaded(VideoFeed videoFeed) {
        // The base feed URL fetched by fetchVideos counts as page 1, so the next scroll-to-bottom
        // request asks for page 2.
        page = 2;
        maxVideoPages = videoFeed.maxPages;
        // Cleared and refilled in place so the existing adapter keeps pointing at the current
        // data.
        videos.clear();
        videos.addAll(videoFeed.videoList);

        // The adapter is created on the first non-empty download; later downloads, empty ones too,
        // refill the same list it was given and only notify it.
        if (videos != null && !videos.isEmpty()) {
            // A new LinearLayoutManager is set on every non-empty download, including refreshes.
            videosRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
            if (videosRecyclerView.getAdapter() == null) {
                VideosAdapter adapter = new VideosAdapter(activity, videos, maxVideoPages, videoFeed.total);
                videosRecyclerView.setAdapter(adapter);
            } else {
                videosRecyclerView.getAdapter().notifyDataSetChanged();
            }
            // Earlier listeners are removed first; otherwise each refresh or restart would add
            // another listener, and one scroll would fire several page requests.
            videosRecyclerView.clearOnScrollListeners();
            videosRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                    Logs.d(NAME + " dx and dy is " + dx + " " + dy);
                    // dy > 0 means the user scrolled down, and canScrollVertically(dy) returning
                    // false means the list cannot move further that way, so the last row is in
                    // view.
                    if (dy > 0 && !recyclerView.canScrollVertically(dy)) {
                        //at bottom
                        Logs.d(NAME + " cannot scroll anymore");
                        // page is advanced only after a page parses, so a failed or unparsable
                        // page is asked for again the next time the list reaches the bottom.
                        // Example: with maxPages 3, pages 2 and 3 load on later scrolls, then page
                        // becomes 4 and loading stops.
                        // A page still on its way is not asked for again.
                        if (page <= maxVideoPages && !loadingPage) {
                            loadingPage = true;
                            //loadmore
                            Logs.d(NAME + " loading more videos");
                            // The shared activity progress bar shows while the next page loads;
                            // onDataReady hides it.
                            activity.appLaunchProgressBar.setVisibility(View.VISIBLE);
                            // The page number is appended as a query parameter, so page 2 becomes
                            // the feed URL followed by "?page=2".
                            HttpTask task = new HttpTask(String.format(activity.homeStation.videosFeedUrl + "?page=%s", page)) {
                                @Override
                                public void onDataReady(String data) {
                                    // The flag is cleared before parsing, so a response that fails
                                    // to parse still allows a new request on the next scroll to
                                    // the bottom.
                                    loadingPage = false;
                                    activity.appLaunchProgressBar.setVisibility(View.INVISIBLE);
                                    try {
                                        JSONObject object = new JSONObject(data);
                                        VideoFeed feed = new VideoFeed(object);
                                        // New items are appended after the ones already shown, and
                                        // notifyDataSetChanged rebinds every visible row.
                                        videos.addAll(feed.videoList);
                                        recyclerView.getAdapter().notifyDataSetChanged();
                                        page++;
                                    } catch (JSONException e) {
                                        Logs.printStackTrace(e);
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                    // Clearing the flag lets the same page be requested again on
                                    // the next scroll; the user sees a generic try-again dialog.
                                    loadingPage = false;
                                    activity.showDialogWithMessage(activity.getString(R.string.message_error),
                                            activity.getString(R.string.message_try_again),
                                            false);
                                }
                            };
                            Logs.d(NAME + " , now loading videos from page " + page);
                            task.execute();
                        }
                    }
                }
            });
        } else if (videosRecyclerView.getAdapter() != null) {
            // An empty download still clears the shared list, so an existing adapter is notified
            // and shows no rows.
            videosRecyclerView.getAdapter().notifyDataSetChanged();
        }
        // Always stops the swipe spinner once a download has been handled, whether or not it
        // contained videos.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * visible=true shows the toolbar's center app icon and removes the tab strip; false hides the
     * icon and adds the strip. Nothing changes if the activity is not valid or the toolbar has no
     * view tagged "centerToolBarAppIcon".
     */
    private void toggleToolBarAppIconVisibility(boolean visible) {
        if (Views.isValid(activity)) {
            View centerToolBarAppIcon = activity.toolbar.findViewWithTag("centerToolBarAppIcon");
            if (centerToolBarAppIcon != null) {
                if (visible) {
                    centerToolBarAppIcon.setVisibility(View.VISIBLE);
                    if (activity.toolbar.findViewWithTag(KEY_TABS) != null) {
                        activity.toolbar.removeView(activity.toolbar.findViewWithTag(KEY_TABS));
                    }
                } else {
                    centerToolBarAppIcon.setVisibility(View.GONE);
                    // The strip is inflated only if none is present, so repeated onStart calls do
                    // not stack several tab strips in the toolbar.
                    if (activity.toolbar.findViewWithTag(KEY_TABS) == null) {
                        //inflate the tabs in and add them
                        View tabsView = LayoutInflater.from(activity).inflate(R.layout.ondemand_tabs, activity.toolbar, false);
                        videoTab = (TextView) tabsView.findViewById(R.id.videoText);
                        audioTab = (TextView) tabsView.findViewById(R.id.audioText);
                        tabsView.setTag(KEY_TABS);
                        // The video tab starts highlighted because the video list is the section
                        // shown first; the audio tab keeps its layout colour until the first tab
                        // click.
                        videoTab.setTextColor(Color.parseColor("#FFFFFF"));
                        videoTab.setOnClickListener(this);
                        audioTab.setOnClickListener(this);
                        // The strip is centred in the toolbar, wrapping its width and filling the
                        // toolbar's height.
                        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT);
                        layoutParams.gravity = Gravity.CENTER;
                        activity.toolbar.addView(tabsView, layoutParams);
                    }
                }
            }
        }
    }

    /**
     * Requests the unpaged feed URL and passes the parsed VideoFeed to onVideosDownloaded, which
     * resets paging; a JSON error is only logged, and a network error shows the try-again dialog.
     */
    private void fetchVideos() {
        String videoFeed = activity.homeStation.videosFeedUrl;
        HttpTask task = new HttpTask(videoFeed) {
            @Override
            public void onDataReady(String data) {
                // Hides the shared progress bar before parsing, so it is hidden even when the JSON
                // turns out to be invalid.
                activity.appLaunchProgressBar.setVisibility(View.INVISIBLE);
                try {
                    JSONObject object = new JSONObject(data);
                    VideoFeed feed = new VideoFeed(object);
                    onVideosDownloaded(feed);
                } catch (JSONException e) {
                    Logs.printStackTrace(e);
                }
            }

            @Override
            public void onError(String error) {
                activity.showDialogWithMessage(activity.getString(R.string.message_error),
                        activity.getString(R.string.message_try_again),
                        false);
            }
        };
        task.execute();
    }


    /**
     * Follows the same request, parse and hand-off pattern as fetchVideos, using the station's
     * audio feed URL and onAudioDataDownloaded.
     */
    private void fetchAudios() {
        String audioFeed = activity.homeStation.audioFeedUrl;
        HttpTask task = new HttpTask(audioFeed) {
            @Override
            public void onDataReady(String data) {
                activity.appLaunchProgressBar.setVisibility(View.INVISIBLE);
                try {
                    JSONObject object = new JSONObject(data);
                    AudioFeed feed = new AudioFeed(object);
                    onAudioDataDownloaded(feed);
                } catch (JSONException e) {
                    Logs.printStackTrace(e);
                }
            }

            @Override
            public void onError(String error) {
                activity.showDialogWithMessage(activity.getString(R.string.message_error),
                        activity.getString(R.string.message_try_again),
                        false);
            }
        };
        task.execute();
    }

    /**
     * Refills the shared audios list in place and creates the AudiosAdapter on the first non-empty
     * result; later results only notify the existing adapter.
     */
    private void onAudioDataDownloaded(AudioFeed feed) {
        audios.clear();
        audios.addAll(feed.audioList);
        if (audios != null && !audios.isEmpty()) {
            audiosRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
            if (audiosRecyclerView.getAdapter() == null) {
                AudiosAdapter adapter = new AudiosAdapter(activity, audios, maxVideoPages, feed.total);
                audiosRecyclerView.setAdapter(adapter);
            } else {
                audiosRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Serves video rows in two modes: a plain list where every row is VIDEO_CELL, and a playlist
     * mode, chosen by the five-argument constructor, that marks a now-playing row and the row
     * after it. All three view types inflate the same video_cell layout and differ only in how
     * they are bound.
     */
    public final static class VideosAdapter extends BaseRecyclerAdapter<VideoFeed.Video, BaseRecyclerAdapter.BaseViewHolder> {

        public static final int VIDEO_CELL = 100;
        public static final int NOW_PLAYING_VIDEO_CELL = 200;
        public static final int NEXT_UP_CELL = 300;
        private static final String TAG = "VideosAdapter";

        private ApplicationActivity activity;
        private int maxVideoPages;
        private int totalVideos;
        private boolean isThisVideoPlaylistView;
        /**
         * Only read when isThisVideoPlaylistView is true; plain-list adapters leave it at 0.
         */
        private int nowPlayingPosition;

        public VideosAdapter(ApplicationActivity activity, List<VideoFeed.Video> videos, int maxVideoPages, int total) {
            super(videos);
            this.activity = activity;
            this.maxVideoPages = maxVideoPages;
            totalVideos = total;
            isThisVideoPlaylistView = false;

            // Stable ids come from getItemId, which returns the position, so an id follows a row's
            // place in the list rather than the video in it.
            setHasStableIds(true);
        }

        public VideosAdapter(ApplicationActivity activity, List<VideoFeed.Video> videos, int maxVideoPages, int total,
                             int nowPlayingPosition) {
            // Delegates the shared setup to the four-argument constructor, then switches to
            // playlist mode with the given now-playing position.
            this(activity, videos, maxVideoPages, total);
            isThisVideoPlaylistView = true;
            this.nowPlayingPosition = nowPlayingPosition;

            setHasStableIds(true);
        }


        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // getItemViewType only ever returns the three known types, so the null default is
            // never returned for types this adapter produces.
            BaseViewHolder viewHolder = null;
            switch (viewType) {
                case VIDEO_CELL:
                case NOW_PLAYING_VIDEO_CELL:
                case NEXT_UP_CELL: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_cell, parent, false);
                    viewHolder = new VideoCellViewHolder(view);
                }
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // The video is read by position from the adapter's list, which the fragment's paging
            // appends to as new pages arrive.
            final VideoFeed.Video video = data.get(position);
            int type = holder.getItemViewType();

            switch (type) {
                case VIDEO_CELL:
                case NOW_PLAYING_VIDEO_CELL:
                case NEXT_UP_CELL: {
                    final VideoCellViewHolder videoViewHolder = (VideoCellViewHolder) holder;

                    videoViewHolder.title.setText(video.title);
                    // Joins duration and date with a spaced bar; for example, duration "3:20"
                    // gives "3:20  |  " followed by the display date.
                    videoViewHolder.timestamp.setText(video.duration + "  |  " + video.date.displayDate);

                    // The star is tinted with the same prefixed accent colour used for the swipe
                    // spinner.
                    videoViewHolder.videoFavourite.setColorFilter(Color.parseColor(activity.getResources().getString(R.string.transparency_colour_append) + activity.homeStation.mobileAccentColour));
                    // Favourite state is looked up by the video's title, both here and in the
                    // click handler below.
                    if (activity.isItemAlreadyFavourited(video.title)) {
                        videoViewHolder.videoFavourite.setImageDrawable(activity.getResources().getDrawable(R.drawable.star_filled));
                    } else {
                        videoViewHolder.videoFavourite.setImageDrawable(activity.getResources().getDrawable(R.drawable.star_outline));
                    }
                    videoViewHolder.videoFavourite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.d(TAG, "onClick: videoFavourite");
                            // Toggles the favourite; the star icon only changes when the activity
                            // reports that the add or remove succeeded.
                            if (activity.isItemAlreadyFavourited(video.title)) {
                                if (activity.onRemoveFavouritedItem(video.title)) {
                                    videoViewHolder.videoFavourite.setImageDrawable(activity.getResources().getDrawable(R.drawable.star_outline));
                                }
                            } else {
                                if (activity.onVideoFavouriteClicked(video)) {
                                    videoViewHolder.videoFavourite.setImageDrawable(activity.getResources().getDrawable(R.drawable.star_filled));
                                }
                            }

                            // If the playlist overlay is open, its copy of this video's star is
                            // updated too.
                            VideoPlaylistView playlist = (VideoPlaylistView) activity.containerAbovePlayerView.findViewWithTag(VideoPlaylistView.NAME);
                            if (playlist != null) {
                                playlist.updateVideoFavouriteIcon(video.title);
                            }
                            // Rebinds this adapter's rows, then does the same for the fragment's
                            // video list, whose adapter can be a different instance, such as when
                            // this one belongs to the playlist.
                            notifyDataSetChanged();

                            // Casting assumes the fragment stored under NAME is an
                            // OnDemandFragment.
                            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(OnDemandFragment.NAME);
                            if (fragment != null) {
                                OnDemandFragment onDemandFragment = ((OnDemandFragment) fragment);

                                if (onDemandFragment.getVideosRecyclerView() != null) {
                                    //notify this too
                                    onDemandFragment.getVideosRecyclerView().getAdapter().notifyDataSetChanged();
                                }
                            }

                        }
                    });

                    // The thumbnail URL is percent-decoded before loading; if the load fails, the
                    // default album image is shown.
                    Glide.with(activity).
                            load(Uri.decode(video.thumbnail.src)).
                            error(R.drawable.defaultalbumimage).
                            into(videoViewHolder.thumbnail);


                    // Tapping a row pauses any playing audio, then opens the video in the playlist
                    // overlay, passing the whole list and paging totals along with the chosen
                    // video.
                    videoViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.d(TAG, "onClick: itemView");
                            if (activity.isAudioPlaying()) {
                                activity.togglePlayback(false);
                            }

                            if (activity.containerAbovePlayerView.findViewWithTag(VideoPlaylistView.NAME) != null) {
                                VideoPlaylistView playlist = (VideoPlaylistView) activity.containerAbovePlayerView.findViewWithTag(VideoPlaylistView.NAME);
                                // An overlay already open but minimized gets its tap handler
                                // called with no event before the new video is set up.
                                if (playlist.viewMinimized) {
                                    playlist.onSingleTapUp(null);
                                }
                                playlist.setupVideoPlayer(video, data, maxVideoPages, totalVideos);
                            } else {
                                // With no overlay yet, a new one is created, tagged with
                                // VideoPlaylistView.NAME so later taps find it, and added
                                // full-size over the activity's container.
                                VideoPlaylistView videoPlaylistView = new VideoPlaylistView(activity);
                                videoPlaylistView.setupVideoPlayer(video, data, maxVideoPages, totalVideos);
                                videoPlaylistView.setTag(VideoPlaylistView.NAME);
                                activity.containerAbovePlayerView.addView(videoPlaylistView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                            }
                        }
                    });

                    // Labels are set only for the two playlist types; plain VIDEO_CELL rows leave
                    // the label as the layout defines it.
                    if (holder.getItemViewType() == NOW_PLAYING_VIDEO_CELL) {
                        videoViewHolder.nowPlayingNextUpText.setText(activity.getString(R.string.now_playing));
                        videoViewHolder.nowPlayingNextUpText.setVisibility(View.VISIBLE);
                        // The now-playing overlay uses the accent colour with only a "#" prefix,
                        // not the transparency string used for the star tint.
                        videoViewHolder.itemView.findViewById(R.id.nowPlayingNextUpOverlay).setBackgroundColor(Color.parseColor("#" + activity.homeStation.mobileAccentColour));
                    } else if (holder.getItemViewType() == NEXT_UP_CELL) {
                        videoViewHolder.nowPlayingNextUpText.setText(activity.getString(R.string.next_up));
                        // Next-up rows override the accent background that the view holder gives
                        // the label, using dark grey for both the label and the overlay.
                        videoViewHolder.nowPlayingNextUpText.setBackgroundColor(activity.getResources().getColor(R.color.textDarkGrey));
                        videoViewHolder.nowPlayingNextUpText.setVisibility(View.VISIBLE);
                        videoViewHolder.itemView.findViewById(R.id.nowPlayingNextUpOverlay).setBackgroundColor(activity.getResources().getColor(R.color.textDarkGrey));
                    }

                }

            }
        }

        @Override
        public int getItemViewType(int position) {
            // Example with nowPlayingPosition 3 and 10 items: position 3 is
            // NOW_PLAYING_VIDEO_CELL, 4 is NEXT_UP_CELL, and the rest are VIDEO_CELL. If the
            // now-playing item is the last one (position 9), the size check means no row is marked
            // next-up.
            if (isThisVideoPlaylistView) {
                if (position == nowPlayingPosition) {
                    return NOW_PLAYING_VIDEO_CELL;
                } else if ((position == nowPlayingPosition + 1) && (nowPlayingPosition + 1 < data.size())) {
                    return NEXT_UP_CELL;
                } else {
                    return VIDEO_CELL;
                }
            } else {
                return VIDEO_CELL;
            }

        }

        @Override
        public int getItemCount() {
            return super.getItemCount();
        }

        @Override
        public long getItemId(int position) {
            // The position itself is the id, which keeps ids unique for any list size.
            return position;
        }
    }

    /**
     * Holds one row's views and, each time a holder is created, builds the play icon drawn over
     * the thumbnail.
     */
    public final static class VideoCellViewHolder extends BaseRecyclerAdapter.BaseViewHolder {

        private static final String TAG = "VideoCellViewHolder";

        private ImageView thumbnail;
        private TextView title;
        private TextView timestamp;
        private ImageView videoFavourite;
        private ImageView playIcon;
        private TextView nowPlayingNextUpText;


        public VideoCellViewHolder(View customView) {
            super(customView, null);

            thumbnail = (ImageView) customView.findViewById(R.id.videoThumbnail);
            title = (TextView) customView.findViewById(R.id.videoTitle);
            videoFavourite = (ImageView) customView.findViewById(R.id.videoFavourite);
            playIcon = (ImageView) customView.findViewById(R.id.playIcon);
            timestamp = (TextView) customView.findViewById(R.id.timeStamp);
            nowPlayingNextUpText = (TextView) customView.findViewById(R.id.nowPlayingNextUpText);

            // Decodes the play icon and creates a same-sized ARGB canvas bitmap to draw the tinted
            // version onto.
            Bitmap play_circle_bitmap = BitmapFactory.decodeResource(customView.getResources(), R.drawable.icon_play_thumbnails);
            Bitmap play_circle_bitmap_bg = Bitmap.createBitmap(play_circle_bitmap.getWidth(), play_circle_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas playIconCanvas = new Canvas(play_circle_bitmap_bg);
            // Casting the view's context requires rows to be inflated with an ApplicationActivity
            // context, which parent.getContext() supplies when the RecyclerView lives in that
            // activity.
            int accentColour = Color.parseColor("#" + ((ApplicationActivity) customView.getContext()).homeStation.mobileAccentColour);

            Paint paint = new Paint();
            Rect rectBitmap = new Rect(0, 0, play_circle_bitmap.getWidth(), play_circle_bitmap.getHeight());

            paint.setColor(accentColour);
            // Draws an accent-coloured filled circle behind the icon, centred with a radius of
            // half the height; for a 96×96 icon the centre is (48,48) and the radius 48, using
            // integer division.
            playIconCanvas.drawCircle(play_circle_bitmap.getWidth() / 2, play_circle_bitmap.getHeight() / 2, play_circle_bitmap.getHeight() / 2, paint);
            // The icon is drawn on top of the circle, with source and destination rectangles
            // equal, so it is not scaled.
            playIconCanvas.drawBitmap(play_circle_bitmap, rectBitmap, rectBitmap, paint);

            playIcon.setImageBitmap(play_circle_bitmap_bg);
            // The now-playing/next-up label defaults to the accent background; next-up binding
            // overrides it with grey.
            nowPlayingNextUpText.setBackgroundColor(accentColour);
        }
    }

    /**
     * Builds audio rows from audio_cell in the same two modes as VideosAdapter, reusing the same
     * view-type names and values for audio items.
     */
    public final static class AudiosAdapter extends BaseRecyclerAdapter<AudioFeed.Audio, BaseRecyclerAdapter.BaseViewHolder> {

        public static final int VIDEO_CELL = 100;
        public static final int NOW_PLAYING_VIDEO_CELL = 200;
        public static final int NEXT_UP_CELL = 300;
        private static final String TAG = "AudiosAdapter";

        private ApplicationActivity activity;
        private int maxAudioPages;
        private int totalAudios;
        private boolean isThisAudioPlaylistView;
        /**
         * As in VideosAdapter, only read in playlist mode.
         */
        private int nowPlayingPosition;

        public AudiosAdapter(ApplicationActivity activity, List<AudioFeed.Audio> audios, int maxAudioPages, int total) {
            super(audios);
            this.activity = activity;
            this.maxAudioPages = maxAudioPages;
            totalAudios = total;
            isThisAudioPlaylistView = false;

            setHasStableIds(true);
        }

        public AudiosAdapter(ApplicationActivity activity, List<AudioFeed.Audio> audios, int maxAudioPages, int total,
                             int nowPlayingPosition) {
            // Shares setup with the four-argument constructor, then enables playlist mode at the
            // given position.
            this(activity, audios, maxAudioPages, total);
            isThisAudioPlaylistView = true;
            this.nowPlayingPosition = nowPlayingPosition;

            setHasStableIds(true);
        }


        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every type this adapter returns is one of the three cases, so all inflate
            // audio_cell.
            BaseViewHolder viewHolder = null;
            switch (viewType) {
                case VIDEO_CELL:
                case NOW_PLAYING_VIDEO_CELL:
                case NEXT_UP_CELL: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_cell, parent, false);
                    viewHolder = new AudioCellViewHolder(view);
                }
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // The audio item is looked up by position from the list passed in at construction.
            final AudioFeed.Audio audio = data.get(position);
            int type = holder.getItemViewType();

            switch (type) {
                case VIDEO_CELL:
                case NOW_PLAYING_VIDEO_CELL:
                case NEXT_UP_CELL: {
                    final AudioCellViewHolder audioViewHolder = (AudioCellViewHolder) holder;

                    audioViewHolder.title.setText(audio.title);
                    // Uses the same duration-and-date format as the video rows.
                    audioViewHolder.timestamp.setText(audio.duration + "  |  " + audio.date.displayDate);

                    audioViewHolder.videoFavourite.setColorFilter(Color.parseColor(activity.getResources().getString(R.string.transparency_colour_append) + activity.homeStation.mobileAccentColour));
                    // Favourite state for audio rows is also looked up by title; the star only
                    // shows that state.
                    if (activity.isItemAlreadyFavourited(audio.title)) {
                        audioViewHolder.videoFavourite.setImageDrawable(activity.getResources().getDrawable(R.drawable.star_filled));
                    } else {
                        audioViewHolder.videoFavourite.setImageDrawable(activity.getResources().getDrawable(R.drawable.star_outline));
                    }

                    // The star's click listener is cleared on every bind, so a reused holder
                    // carries no handler and the audio star cannot be tapped to change anything.
                    audioViewHolder.videoFavourite.setOnClickListener(null);


                    // Audio rows load the thumbnail's fullImage field, percent-decoded, with the
                    // same fallback image as the video rows.
                    Glide.with(activity).
                            load(Uri.decode(audio.thumbnail.fullImage)).
                            error(R.drawable.defaultalbumimage).
                            into(audioViewHolder.thumbnail);


                    // Tapping an audio row pauses the live audio if it is playing; it does not
                    // open anything.
                    audioViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.d(TAG, "onClick: itemView");
                            if (activity.isAudioPlaying()) {
                                activity.togglePlayback(false);
                            }
                        }
                    });

                    // Same label rules as the video rows: accent overlay for now-playing, dark
                    // grey for next-up.
                    if (holder.getItemViewType() == NOW_PLAYING_VIDEO_CELL) {
                        audioViewHolder.nowPlayingNextUpText.setText(activity.getString(R.string.now_playing));
                        audioViewHolder.nowPlayingNextUpText.setVisibility(View.VISIBLE);
                        audioViewHolder.itemView.findViewById(R.id.nowPlayingNextUpOverlay).setBackgroundColor(Color.parseColor("#" + activity.homeStation.mobileAccentColour));
                    } else if (holder.getItemViewType() == NEXT_UP_CELL) {
                        audioViewHolder.nowPlayingNextUpText.setText(activity.getString(R.string.next_up));
                        audioViewHolder.nowPlayingNextUpText.setBackgroundColor(activity.getResources().getColor(R.color.textDarkGrey));
                        audioViewHolder.nowPlayingNextUpText.setVisibility(View.VISIBLE);
                        audioViewHolder.itemView.findViewById(R.id.nowPlayingNextUpOverlay).setBackgroundColor(activity.getResources().getColor(R.color.textDarkGrey));
                    }

                }

            }
        }

        @Override
        public int getItemViewType(int position) {
            // Same selection as VideosAdapter: now-playing at nowPlayingPosition, next-up at the
            // following position if it exists, plain cells everywhere else.
            if (isThisAudioPlaylistView) {
                if (position == nowPlayingPosition) {
                    return NOW_PLAYING_VIDEO_CELL;
                } else if ((position == nowPlayingPosition + 1) && (nowPlayingPosition + 1 < data.size())) {
                    return NEXT_UP_CELL;
                } else {
                    return VIDEO_CELL;
                }
            } else {
                return VIDEO_CELL;
            }

        }

        @Override
        public int getItemCount() {
            return super.getItemCount();
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, matching the stable-id setting in the constructors.
            return position;
        }
    }

    /**
     * Audio version of VideoCellViewHolder; audio_cell is read with the same view ids, including
     * the video-named ones.
     */
    public final static class AudioCellViewHolder extends BaseRecyclerAdapter.BaseViewHolder {

        private ImageView thumbnail;
        private TextView title;
        private TextView timestamp;
        private ImageView videoFavourite;
        private ImageView playIcon;
        private TextView nowPlayingNextUpText;


        public AudioCellViewHolder(View customView) {
            super(customView, null);

            thumbnail = (ImageView) customView.findViewById(R.id.videoThumbnail);
            title = (TextView) customView.findViewById(R.id.videoTitle);
            videoFavourite = (ImageView) customView.findViewById(R.id.videoFavourite);
            playIcon = (ImageView) customView.findViewById(R.id.playIcon);
            timestamp = (TextView) customView.findViewById(R.id.timeStamp);
            nowPlayingNextUpText = (TextView) customView.findViewById(R.id.nowPlayingNextUpText);

            // Builds the same accent-circle play icon as the video holder: the circle is drawn
            // first, then the unscaled icon on top.
            Bitmap play_circle_bitmap = BitmapFactory.decodeResource(customView.getResources(), R.drawable.icon_play_thumbnails);
            Bitmap play_circle_bitmap_bg = Bitmap.createBitmap(play_circle_bitmap.getWidth(), play_circle_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas playIconCanvas = new Canvas(play_circle_bitmap_bg);
            int accentColour = Color.parseColor("#" + ((ApplicationActivity) customView.getContext()).homeStation.mobileAccentColour);

            Paint paint = new Paint();
            Rect rectBitmap = new Rect(0, 0, play_circle_bitmap.getWidth(), play_circle_bitmap.getHeight());

            paint.setColor(accentColour);
            playIconCanvas.drawCircle(play_circle_bitmap.getWidth() / 2, play_circle_bitmap.getHeight() / 2, play_circle_bitmap.getHeight() / 2, paint);
            playIconCanvas.drawBitmap(play_circle_bitmap, rectBitmap, rectBitmap, paint);

            playIcon.setImageBitmap(play_circle_bitmap_bg);
            // The label background starts as the accent colour; binding turns it grey for next-up
            // rows.
            nowPlayingNextUpText.setBackgroundColor(accentColour);
        }
    }
}
