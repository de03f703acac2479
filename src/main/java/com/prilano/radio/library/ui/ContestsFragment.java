/*
 * Shows a station's contest RSS feed as a scrollable list with ads mixed in, and reloads it on a
 * pull-to-refresh. onViewCreated starts getContestData, which downloads the feed through HttpTask
 * and turns each item element into an RssFeedItem. When parsing completes it hands off to
 * getAdsData; populateAds then inserts ads into a copy of the list, and updateUI binds that copy
 * to a fresh ContestsAdapter. The activity is reached through a weak reference, and the network
 * and parser callbacks check it with Activities.isValid before they touch views. onStart sets the
 * layout manager and the refresh listener on views that onViewCreated looked up.
 */
package com.prilano.radio.library.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.prilano.advertising.AdvertisingManager;
import com.prilano.advertising.feed.v1.Ad;
import com.prilano.advertising.listener.AdListener;
import com.prilano.library.util.Activities;
import com.prilano.library.util.Devices;
import com.prilano.library.util.Logs;
import com.prilano.library.xml.XmlParser;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.model.RssFeedItem;
import com.prilano.radio.library.util.HttpTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.Dispatchers;

public class ContestsFragment extends Fragment {

    /**
     * Tag used for this class's log calls.
     */
    public static final String NAME = "ContestsFragment";

    /**
     * Placement key passed to AdvertisingManager.getAds to request the ads for this screen.
     */
    public static final String CONTESTS = "contests";

    /**
     * Contests parsed from the feed, without ads. It is rebuilt on each fetch and gives the upper
     * bound for valid ad positions in populateAds.
     */
    private List<RssFeedItem> contestFeedItems;
    /**
     * Copy of contestFeedItems with ads inserted at their map positions; this is the list the
     * adapter shows.
     */
    private List<RssFeedItem> contestsFeedWithAd;

    /**
     * Held weakly so that pending network and parser callbacks don't keep the activity reachable;
     * those callbacks check it with Activities.isValid before using it.
     */
    private WeakReference<ApplicationActivity> weakApplicationActivity;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;

    /**
     * Factory that stores the given bundle as the fragment's arguments.
     */
    public static ContestsFragment newInstance(final Bundle args) {

        final ContestsFragment fragment = new ContestsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The host must be an ApplicationActivity or the cast throws. The launch progress bar
        // shown here stays visible until the feed loads or fails, or until no feed URL is found.
        weakApplicationActivity = new WeakReference<>((ApplicationActivity) getActivity());
        weakApplicationActivity.get().appLaunchProgressBar.setVisibility(View.VISIBLE);

        return inflater.inflate(R.layout.contestsfragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout = view.findViewById(R.id.contestsSwipeRefresh);
        recyclerView = view.findViewById(R.id.contestsRecycler);

        // The accent colour is appended to a prefix from a string resource to form the spinner
        // colour; Color.parseColor throws if the combined string is not a valid colour.
        int transparency_colour = Color.parseColor(getString(R.string.transparency_colour_append) + weakApplicationActivity.get().homeStation.mobileAccentColour);
        swipeRefreshLayout.setColorSchemeColors(transparency_colour);

        // Fetch on first creation, and on a restore from saved state too when this instance holds
        // no contests (the fragment was recreated, and nothing restores them).
        if (null == savedInstanceState || null == contestsAdapter) {
            getContestData();
        }
    }

    @Override
    public void onStart() {

        super.onStart();
        // Tablet screens get a two-column grid in which some rows span both columns; other screens
        // get a single-column list.
        if (Devices.isTabletScreen(weakApplicationActivity.get().getApplicationContext())) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(weakApplicationActivity.get(), 2);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                // Worked example: for positions 2, 7, 10 and 15, either (position-2)%8 or
                // (position-7)%8 is zero, so they span both columns. Position 0 gives -2 under
                // Java's remainder, so it takes one column.
                @Override
                public int getSpanSize(int position) {

                    // In each block of 8 items, positions 2 and 7 take the full row
                    if (((position - 2) % 8) == 0 || ((position - 7) % 8) == 0) {
                        return 2;
                    } else {
                        return 1;
                    }
                }
            });
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(weakApplicationActivity.get()));
        }
        // A pull-to-refresh fetches the whole feed again and rebuilds both lists.
        swipeRefreshLayout.setOnRefreshListener(() -> getContestData());
    }

    private void getContestData() {

        String url = weakApplicationActivity.get().homeStation.contestsFeedUrl;
        // No contest feed is configured for the station, so nothing is fetched and nothing spins.
        if (null == url || url.isEmpty()) {
            weakApplicationActivity.get().appLaunchProgressBar.setVisibility(View.INVISIBLE);
            swipeRefreshLayout.setRefreshing(false);
            return ;
        }
        Logs.w(NAME, "getContestData() | url=" + url);

        // A new list replaces the old one before the request, so items from an earlier fetch are
        // never kept; the adapter keeps showing contestsFeedWithAd until getAdsData replaces it.
        contestFeedItems = new ArrayList<>();

        (new HttpTask(url) {
            @Override
            public void onDataReady(String dataString) {
                try {
                    // The downloaded text is turned back into a UTF-16 encoded byte stream,
                    // because XmlParser reads from an InputStream.
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(
                            dataString.getBytes("UTF-16"));

                    new XmlParser(inputStream, false) {

                        // These fields collect the values of the item being parsed; the child tags
                        // write them, and the closing item tag reads them.
                        String title, description, contestUrl, imageUrl;
                        Date date;
                        @Override
                        public void onOpenTag(String tag, int nesting) {
                            Logs.w("");
                        }

                        @Override
                        public void onText(String tag, int nesting, String text) {
                            Logs.w("");
                            // Only text at nesting 4 is taken, which is one level below the item
                            // element that onCloseTag closes at nesting 3; tags at other depths,
                            // such as the channel's own title, are skipped.
                            if (4 == nesting) {
                                if (tag.equalsIgnoreCase("title")) {
                                    title = text;
                                } else if (tag.equalsIgnoreCase("description")) {
                                    description = text;
                                } else if (tag.equalsIgnoreCase("link")) {
                                    contestUrl = text;
                                } else if (tag.equalsIgnoreCase("pubDate")) {
                                    try {
                                        // The date pattern comes from a string resource, and
                                        // getString needs the fragment attached, so pubDate is
                                        // parsed only while isAdded() is true. Locale.ENGLISH
                                        // keeps month and day names in English whatever the device
                                        // language.
                                        if (isAdded()) {
                                            SimpleDateFormat sdf = new SimpleDateFormat(
                                                    getString(R.string.feed_datetime_template),
                                                    Locale.ENGLISH);
                                            date = sdf.parse(text);
                                        }
                                    } catch (ParseException e) {
                                        Logs.printStackTrace(e);
                                        // An unparseable date leaves the item undated instead of
                                        // dropping it.
                                        date = null;
                                    }
                                }
                            }
                        }

                        @Override
                        public void onAttribute(String tag, int nesting, String key, String value) {
                            Logs.w("");
                            // The thumbnail comes from the href attribute of an itunes:image
                            // element at the same depth as the other item fields.
                            if (4 == nesting && tag.equalsIgnoreCase("itunes:image") &&
                                    key.equalsIgnoreCase("href")) {
                                imageUrl = value;
                            }
                        }

                        @Override
                        public void onCloseTag(String tag, int nesting) {
                            Logs.w("");
                            // Each closing item tag at nesting 3 appends one RssFeedItem built
                            // from the collected fields, with null as its second argument.
                            if (3 == nesting && tag.equalsIgnoreCase("item")) {
                                contestFeedItems.add(new RssFeedItem(date, null,description, imageUrl,
                                        contestUrl, title));
                            }
                        }

                        @Override
                        public void onComplete() {
                            // Parsing can finish after the user has left the screen; this check
                            // stops view updates on an activity that is no longer valid.
                            if (!Activities.isValid(weakApplicationActivity.get())) {
                                return;
                            }
                            Logs.w("");
                            weakApplicationActivity.get().appLaunchProgressBar.setVisibility(View.INVISIBLE);
                            swipeRefreshLayout.setRefreshing(false);
                            // Ads are requested only after a successful parse, because populateAds
                            // checks ad positions against the parsed contest count.
                            getAdsData();

                        }

                        @Override
                        public void onError(Exception exception){
                            if (!Activities.isValid(weakApplicationActivity.get())) {
                                return;
                            }
                            weakApplicationActivity.get().appLaunchProgressBar.setVisibility(View.INVISIBLE);
                            // Parse failures show the same retry dialog as network failures.
                            weakApplicationActivity.get().showDialogWithMessage(
                                    weakApplicationActivity.get().getString(R.string.message_error), weakApplicationActivity.get().getString(R.string.message_try_again),
                                    false);

                            swipeRefreshLayout.setRefreshing(false);
                        };

                    }.parse();
                } catch (IOException e) {
                }
            }

            @Override
            public void onError(String error) {
                // Network failures end the same way: the progress bar is hidden, the retry dialog
                // is shown and the spinner stops.
                if (!Activities.isValid(weakApplicationActivity.get())) {
                    return;
                }
                weakApplicationActivity.get().appLaunchProgressBar.setVisibility(View.INVISIBLE);
                weakApplicationActivity.get().showDialogWithMessage(
                        weakApplicationActivity.get().getString(R.string.message_error), weakApplicationActivity.get().getString(R.string.message_try_again), false);
                swipeRefreshLayout.setRefreshing(false);
            }
        }).execute();
    }

    private void getAdsData() {
        // Ads are added to a copy, so contestFeedItems keeps the count of contests alone for the
        // bounds check in populateAds.
        contestsFeedWithAd = new ArrayList<>();
        contestsFeedWithAd.addAll(contestFeedItems);
        // Receives the result of getAds if that call suspends; the continuation reports an IO
        // dispatcher as its context.
        Continuation<Map<Integer, Ad>> callback = new Continuation<Map<Integer, Ad>>() {
            @NonNull
            @Override
            public CoroutineContext getContext() {
                return Dispatchers.getIO();
            }
            @Override
            public void resumeWith(@NonNull Object o) {
                // resumeWith is posted through the RecyclerView so that populateAds, which updates
                // views, runs on the main thread. A failure result is not a Map and is ignored.
                if (o instanceof Map) recyclerView.post(() -> populateAds((Map<Integer, Ad>) o));
            }
        };
        // When getAds suspends (the feed is fetched again) it returns no map: the contests show
        // without ads and the callback brings them.
        Object contestsAds = null;
        try {
            contestsAds = AdvertisingManager.INSTANCE.getAds(CONTESTS, callback);
        } catch (Exception e) {
            // Any exception from getAds is logged, and the contests still show without ads.
            Log.e(NAME, "unable to get ads");
        }
        Log.i(NAME, "Ads = " + contestsAds);
        // If getAds returned a map at once, the ads are inserted now; otherwise null is passed, so
        // the contest list still shows straight away.
        populateAds(contestsAds instanceof Map ? (Map<Integer, Ad>) contestsAds : null);
    }

    private void populateAds(Map<Integer, Ad> positionAdMap) {

        if (positionAdMap != null && positionAdMap.size() > 0) {
            for (Map.Entry<Integer, Ad> entry : positionAdMap.entrySet()) {
                int adPosition = entry.getKey();
                Ad ad = entry.getValue();
                // Keys are checked against the count of contests alone. With 6 contests, an ad
                // keyed 6 or more is skipped, and keys 0 to 5 are inserted at that index of the
                // growing list. Each insert shifts the items after it: if the ad keyed 2 goes in
                // first, the ad keyed 5 then lands after c0, c1, that first ad, c2 and c3. The
                // result depends on the map's iteration order.
                if(adPosition < contestFeedItems.size() && ad != null ){
                    RssFeedItem feedItem = new RssFeedItem(ad);
                    contestsFeedWithAd.add(adPosition,feedItem);
                }
            }
        }
        // The adapter is rebuilt even when no ads were inserted.
        updateUI();
    }

    private void updateUI() {

        // This can run from a posted ad callback after the activity is gone.
        if (!Activities.isValid(weakApplicationActivity.get())) {
            return;
        }

        // Each update builds a new adapter over contestsFeedWithAd and stores it in
        // contestsAdapter, which onViewCreated checks to decide whether to fetch again.
        contestsAdapter = new ContestsAdapter(contestsFeedWithAd);
        // setAdapter is used the first time; later updates call swapAdapter with false, which
        // keeps the current item views for reuse by the new adapter.
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(contestsAdapter);
        } else {
            recyclerView.swapAdapter(contestsAdapter, false);
        }

        // Tells RecyclerView that changes to its items do not change its own size.
        recyclerView.setHasFixedSize(true);
        swipeRefreshLayout.setRefreshing(false);

    }

    /**
     * Latest adapter built by updateUI. It stays null until the first load completes, so a
     * recreated fragment fetches again.
     */
    public ContestsAdapter contestsAdapter;

    /**
     * Adapter over the contests with ads mixed in: contest rows share one view type, while each ad
     * row's view type is its own position.
     */
    public final class ContestsAdapter extends BaseRecyclerAdapter<RssFeedItem, BaseRecyclerAdapter.BaseViewHolder> {

        /**
         * View type for contest rows; every other view type is the position of an ad.
         */
        private static final int CONTESTS_VIEWTYPE = 101;
        public ContestsAdapter(@Nullable List<RssFeedItem> data) {
            super(data);
            // The stable IDs are the positions themselves (see getItemId), so an item's ID changes
            // when inserted ads shift it.
            setHasStableIds(true);
        }

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            Logs.e(NAME, " onCreateViewHolder viewType " + viewType);
            // Any other view type is an ad's position, so it indexes data directly to confirm
            // there is an ad there; for example, view type 4 reads data.get(4).
            if (viewType == CONTESTS_VIEWTYPE) {
                return new ContestsViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.contestsfragment_cell, parent, false));
            } else {
                if(data.get(viewType).ad !=null){
                    return new AdViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.screen_ad_item, parent, false));
                }else {
                    return null;
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull final BaseViewHolder holder, int position) {

            Logs.e(NAME, " onBindViewHolder position " + position);

            // The holder's context is cast to ApplicationActivity, which provides the favourite
            // and item-click handling used below.
            final ApplicationActivity activity =
                    (ApplicationActivity) holder.itemView.getContext();

            if (holder instanceof ContestsViewHolder) {

                final RssFeedItem contestsFeedItem = data.get(position);
                final ContestsViewHolder contestsViewHolder = (ContestsViewHolder) holder;
                contestsViewHolder.title.setText(contestsFeedItem.title);
                // A missing or empty image URL gets the local placeholder; Glide shows the same
                // placeholder if loading fails.
                if (contestsFeedItem.imageUrl == null || contestsFeedItem.imageUrl.isEmpty() || contestsFeedItem.imageUrl.equals("")) {
                    (contestsViewHolder.thumbnail).setImageDrawable(activity.getResources().getDrawable(R.drawable.img_default_placeholder_small));
                } else {
                    Glide.with(contestsViewHolder.thumbnail.getContext())
                            .load(contestsFeedItem.imageUrl)
                            .error(R.drawable.img_default_placeholder_small)
                            .into(contestsViewHolder.thumbnail);
                }

                // Favourite state is looked up by title, so two contests with the same title share
                // it.
                if (activity.isItemAlreadyFavourited(contestsFeedItem.title)) {
                    contestsViewHolder.contestFavourite.setImageDrawable(activity.getResources().getDrawable(R.drawable.star_filled));
                } else {
                    contestsViewHolder.contestFavourite.setImageDrawable(activity.getResources().getDrawable(R.drawable.star_outline));
                }

                // Any theme other than "dark" tints the star with the station's accent colour; the
                // dark theme uses black.
                if (!activity.homeStation.mobilePlayerThemeSet.equals("dark")) {
                    contestsViewHolder.contestFavourite.setColorFilter(Color.parseColor(activity.getResources().getString(R.string.transparency_colour_append) + activity.homeStation.mobileAccentColour));
                } else {
                    contestsViewHolder.contestFavourite.setColorFilter(activity.getResources().getColor(R.color.black));
                }

                contestsViewHolder.contestFavourite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A click toggles the favourite. The list is redrawn only when the
                        // activity reports that the change succeeded, and a missing date is passed
                        // as an empty string.
                        if (activity.isItemAlreadyFavourited(contestsFeedItem.title)) {
                            if (activity.onRemoveFavouritedItem(contestsFeedItem.title)) {
                                notifyDataSetChanged();
                            }
                        } else {
                            if (activity.onFavouriteStarClicked(contestsFeedItem.title,
                                    contestsFeedItem.description, contestsFeedItem.imageUrl,
                                    "typeContest",
                                    contestsFeedItem.link,
                                    contestsFeedItem.date != null ? contestsFeedItem.date.toString() : "")) {
                                notifyDataSetChanged();
                            }
                        }
                    }
                });

                contestsViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            // The item is looked up by its adapter position at click time, not the
                            // position it was bound at.
                            RssFeedItem feedItem = data.get(contestsViewHolder.getAdapterPosition());
                            activity.onRssFeedItemClick(feedItem, false);
                        } catch (ClassCastException e) {
                            Logs.printStackTrace(e);
                        }
                    }
                });

            } else if (holder instanceof AdViewHolder) {
                Ad ad = data.get(position).ad;
                AdViewHolder adViewHolder = (AdViewHolder)holder;
                // The container is cleared first, because a reused holder may still hold an
                // earlier ad's view.
                adViewHolder.adViewContainer.removeAllViews();
                if(ad.isStandardAd(ad.adType)){
                    // Standard ads get their view from AdvertisingManager with this holder's
                    // listener; the holder keeps that view so onAdLoaded can recolour it.
                    View adView = AdvertisingManager.INSTANCE.getStandardAdView(ad, adViewHolder.adListener);
                    adViewHolder.setAdView(adView);
                    if(adView != null){
                        // The ad view fills the container with a top margin of 20, which
                        // setMargins takes in pixels.
                        adView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.MATCH_PARENT));
                        if(adView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
                            ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).setMargins(0,20,0,0);
                            adView.requestLayout();
                        }
                        adViewHolder.adViewContainer.addView(adView);
                    }
                } else if(ad.isInterstitialAd(ad.adType)){
                    // Interstitials are shown over the activity, not inside the row, so this row's
                    // container stays empty.
                    AdvertisingManager.INSTANCE.showInterstitialAd(activity, ad);
                } else if(ad.isNativeAd(ad.adType)){
                    // For native ads, AdvertisingManager fills the container itself.
                    AdvertisingManager.INSTANCE.showNativeAdView(ad, adViewHolder.adViewContainer);
                }
            }
        }

        @Override
        public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {

            // Ad items use their own position as view type
            return data.get(position).ad == null ? CONTESTS_VIEWTYPE : position;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }
    }


    /**
     * Holder for a contest row; its thumbnail, title and favourite star views are looked up once,
     * when it is created.
     */
    public static final class ContestsViewHolder extends BaseRecyclerAdapter.BaseViewHolder {

        public final ImageView thumbnail;
        public final TextView title;

        public final ImageView contestFavourite;

        public ContestsViewHolder(@NonNull View itemView) {
            super(itemView, null);
            thumbnail = itemView.findViewById(R.id.contestsThumbnail);
            title = itemView.findViewById(R.id.contestsTitle);
            contestFavourite = itemView.findViewById(R.id.contestsFavourite);
        }
    }

    /**
     * Holder for an ad row. As an inner class of the fragment, its listener can reach the
     * fragment's activity.
     */
    public final class AdViewHolder extends BaseRecyclerAdapter.BaseViewHolder {

        public LinearLayout adViewContainer;

        /**
         * Set by setAdView during binding for standard ads; for other kinds of ad it stays null,
         * so onAdLoaded skips styling.
         */
        private View adView = null;

        public AdViewHolder(@NonNull View itemView) {
            super(itemView, null);
            adViewContainer = itemView.findViewById(R.id.adViewLayout);
            adView = null;
        }

        public void setAdView(View adView) {

            this.adView = adView;
        }

        /**
         * onAdLoaded recolours the ad's call-to-action background and star rating, where present,
         * with the station's background colour; the other callbacks do nothing.
         */
        public final AdListener adListener = new AdListener() {

            @Override
            public void onAdLoaded() {

                // getActivity() here is the enclosing fragment's, so styling is skipped when the
                // fragment is detached or its host is not an ApplicationActivity.
                if (adView != null && getActivity() instanceof ApplicationActivity) {
                    ApplicationActivity activity = (ApplicationActivity) getActivity();

                    View callToActionView = adView.findViewById(R.id.callToAction);
                    if (callToActionView != null) {
                        // The background must be a GradientDrawable, or this cast throws
                        // ClassCastException.
                        GradientDrawable backgroundDrawable = (GradientDrawable) callToActionView.getBackground();
                        if (backgroundDrawable != null) {
                            backgroundDrawable.setColor(Color.parseColor("#" + activity.homeStation.mobileBackgroundColour));
                        }
                    }

                    RatingBar adStarRating = (RatingBar) adView.findViewById(R.id.starRating);
                    if (adStarRating != null) {
                        // SRC_ATOP tints only the pixels the rating stars draw, so their shape is
                        // kept.
                        adStarRating.getProgressDrawable()
                                .setColorFilter(Color.parseColor("#" + activity.homeStation.mobileBackgroundColour), PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull String errorMsg) {

            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdImpression() {

            }
        };
    }
}
