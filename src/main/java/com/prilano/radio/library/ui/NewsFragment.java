/*
 * Downloads the home station's RSS news feed, parses each item into an RssFeedItem, merges ads
 * from AdvertisingManager into a second list, and shows that list in a RecyclerView. A load runs
 * on every onResume and on each swipe-to-refresh. Both lists are reused and cleared between loads,
 * so only one adapter is ever created. Parsing fills newsFeedItems. onComplete copies it into
 * newsFeedWithAd, which is the only list the adapter renders. News rows share one view type and
 * bind through NewsViewHolder, while each ad row uses its own position as its view type and binds
 * through AdViewHolder.
 */
package com.prilano.radio.library.ui;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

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
import com.prilano.library.util.Times;
import com.prilano.library.util.Views;
import com.prilano.library.xml.XmlParser;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.model.RssFeedItem;
import com.prilano.radio.library.util.ComScoreUtils;
import com.prilano.radio.library.util.HttpTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.Dispatchers;

public class NewsFragment extends Fragment {

  public static final String NAME = "NewsFragment";
  /**
   * Created on the first completed parse and reused by every later load, which only re-notifies
   * it.
   */
  public NewsAdapter newsAdapter;
  private static final String NEWS = "news";
  /**
   * Holds only parsed news items. It is cleared before each request and filled by the parser
   * callbacks, and populateAds checks ad positions against its size.
   */
  private List<RssFeedItem> newsFeedItems;
  /**
   * The list actually displayed: a copy of newsFeedItems with ad rows inserted. It is rebuilt only
   * when parsing completes.
   */
  private List<RssFeedItem> newsFeedWithAd;
  private RecyclerView recyclerView;
  private ApplicationActivity applicationActivity;
  private SwipeRefreshLayout swipeRefreshLayout;

  public static NewsFragment newInstance(Bundle bundle) {
    NewsFragment newsFragment = new NewsFragment();
    newsFragment.setArguments(bundle);
    return newsFragment;

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View contentView = inflater.inflate(R.layout.newsfragment, container, false);
    applicationActivity = (ApplicationActivity) getActivity();
    // The activity's progress bar stays visible until the parser completes or one of the error
    // paths hides it.
    applicationActivity.appLaunchProgressBar.setVisibility(View.VISIBLE);
    recyclerView = (RecyclerView) contentView.findViewById(R.id.newsRecycler);
    if (null != recyclerView) {
      // Tablets get a two-column grid, and other devices get a single-column list.
      if (Devices.isTabletScreen(applicationActivity.getApplicationContext())) {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this.applicationActivity, 2);
        gridLayoutManager
            .setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
              @Override
              public int getSpanSize(int position) {
                // Positions 2, 9, 16 and so on span both columns. For example, position 9 gives
                // (9-2)%7 = 0 and returns 2. Positions 0 and 1 give -2 and -1, so they take one
                // column.
                if ((position - 2) % 7 != 0) {
                  return 1;
                } else {
                  return 2;
                }
              }
            });


        recyclerView.setLayoutManager(gridLayoutManager);
      } else {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.applicationActivity);
        recyclerView.setLayoutManager(linearLayoutManager);
      }

      recyclerView.setHasFixedSize(true);
    }

    swipeRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swipeRefreshLayout);
    // A pull-to-refresh runs the same download as onResume, and the spinner is stopped by
    // onComplete or either onError.
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        downloadAndDisplayNewsFeed();
      }
    });

    return contentView;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onResume() {
    super.onResume();
    // With no home station or an empty or malformed accent colour, the refresh spinner keeps its
    // default colours.
    String accentColour = applicationActivity.homeStation == null ? "" : applicationActivity.homeStation.mobileAccentColour;
    try {
      if (!accentColour.isEmpty())
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor(getString(R.string.transparency_colour_append) + accentColour));
    } catch (IllegalArgumentException e) {
      Logs.printStackTrace(e);
    }
    // The feed is fetched again on every resume, not only on the first creation of the view.
    downloadAndDisplayNewsFeed();
  }

  /**
   * Does nothing unless the activity is valid and the home station has a non-empty feed URL. In
   * that case the progress bar shown in onCreateView is not hidden here.
   */
  private void downloadAndDisplayNewsFeed() {
    if (Activities.isValid(applicationActivity) &&
        applicationActivity.homeStation != null &&
        !TextUtils.isEmpty(applicationActivity.homeStation.newsFeedUrl))
    {
      // Only the parsed list is cleared here. newsFeedWithAd keeps its old rows until onComplete
      // rebuilds it.
      if (null == newsFeedItems) {
        newsFeedItems = new ArrayList<RssFeedItem>();
      } else {
        newsFeedItems.clear();
      }
      final HttpTask newsTask = new HttpTask(applicationActivity.homeStation.newsFeedUrl) {
        @Override
        public void onError(String message) {
          // The UI is touched only while the activity is alive and the fragment is attached,
          // because getString needs an attached fragment.
          if ((null != applicationActivity) && (false == applicationActivity.isFinishing()) && (true == isAdded())) {
            applicationActivity.appLaunchProgressBar.setVisibility(View.INVISIBLE);
            applicationActivity.showDialogWithMessage(
                getString(R.string.message_error),
                getString(R.string.message_try_again),
                false);
            if( true == swipeRefreshLayout.isRefreshing() ) swipeRefreshLayout.setRefreshing(false);
          }
        }

        @Override
        public void onDataReady(String rss) {
          ByteArrayInputStream inputStream = null;
          try {
            // Java's "UTF-16" encoder writes a byte-order mark before the big-endian code units,
            // which lets the parser detect the encoding from the bytes.
            inputStream = new ByteArrayInputStream(rss.getBytes("UTF-16"));
            new XmlParser(inputStream, false) {
              // These fields carry the current item's values across callbacks until its closing
              // tag builds the RssFeedItem.
              String title;
              String description;
              String newsUrl;
              Date date;
              String author;
              String imageUrl;

              @Override
              public void onOpenTag(String tag, int level) {
                Logs.w("");
              }

              @Override
              public void onText(String tag, int level, String text) {
                Logs.w("");
                // Items close at level 3, so level 4 text belongs to the direct children of an
                // item. Tags at any other depth, such as channel-level titles, are ignored.
                if (level == 4) {
                  if (tag.equals("title")) {
                    title = text;
                  }
                  if (tag.equals("description")) {
                    description = text;
                  }
                  if (tag.equals("link")) {
                    newsUrl = text;
                  }
                  if (tag.equals("pubDate")) {
                    try {
                      // When the fragment is detached, getString cannot run, so the date is left
                      // as it was.
                      if( true == isAdded() ) {
                        // The locale is fixed to English so that English day and month names in
                        // the feed parse whatever the device language is.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getString(R.string.feed_datetime_template), Locale.ENGLISH);
                        date = simpleDateFormat.parse(text);
                      }
                    } catch (ParseException ex) {
                      Logs.printStackTrace(ex);
                      date = null;
                    }
                  }
                  if (tag.equals("itunes:author")) {
                    author = text;
                  }
                  // Unlike the other tags, "image" is matched case-insensitively. Its text always
                  // overwrites any itunes:image value set earlier in the same item.
                  if (tag.equalsIgnoreCase("image")) {
                    imageUrl = text;
                  }
                }

                Logs.w("");
              }

              @Override
              public void onAttribute(String tag, int level, String name, String value) {
                Logs.w("");
                if (level == 4) {
                  if (tag.equals("itunes:image")) {
                    if (name.equals("href")) {
                      // An itunes:image href is used only when no image text has been seen yet for
                      // this item. The empty check works because each item resets imageUrl to "".
                      if (imageUrl == null || imageUrl.isEmpty()) {
                        imageUrl = value;
                      }
                    }
                  }
                }
              }

              @Override
              public void onCloseTag(String tag, int level) {
                Logs.w("");
                // At the end of each item, a null image becomes "" so the adapter only has to
                // check for empty. Every string field is then reset for the next item.
                if ((level == 3) && (tag.equals("item"))) {
                  if(imageUrl == null) imageUrl="";
                  final RssFeedItem feedItem = new RssFeedItem(date, author, description, imageUrl, newsUrl, title);
                  newsFeedItems.add(feedItem);
                  title = "";
                  description = "";
                  newsUrl = "";
                  author = "";
                  imageUrl = "";
                }
              }

              @Override
              public void onComplete() {
                Logs.w("");
                applicationActivity.appLaunchProgressBar.setVisibility(View.INVISIBLE);
                // If the view was not found earlier, the parser falls back to looking up the list
                // in the activity's own view tree. Without either view, nothing is shown.
                if(recyclerView == null) {
                  recyclerView = applicationActivity.findViewById(R.id.newsRecycler);
                }
                if (recyclerView != null) {
                  if (newsFeedWithAd == null)
                    newsFeedWithAd = new ArrayList<>();
                  else
                    newsFeedWithAd.clear();

                  // Ads are inserted into this copy, so newsFeedItems keeps its original indices
                  // for the position checks in populateAds.
                  newsFeedWithAd.addAll(newsFeedItems);

                  // getAds is called from Java with a hand-made continuation. When it suspends (the
                  // feed is fetched again) the cast below fails and resumeWith brings the map later.
                  Continuation<? super Map> continuation = new Continuation<Map>() {
                    @Override
                    public CoroutineContext getContext(){
                      // getContext only supplies a dispatcher for the coroutine machinery.
                      // resumeWith itself posts back through the RecyclerView, so populateAds
                      // always runs on the main thread.
                      return Dispatchers.getIO();
                    }
                    @Override
                    public void resumeWith(Object o) {
                      if (o instanceof Map) recyclerView.post(() -> populateAds((Map<Integer, Ad>) o));
                    }
                  };
                  // If getAds throws, this empty map makes the populateAds call below a no-op.
                  Map<Integer, Ad> positionAdMap = new HashMap<>();
                  // get ads
                  try {
                    positionAdMap = (Map<Integer, Ad>) AdvertisingManager.INSTANCE.getAds(NEWS, continuation);
                  }catch ( Exception e){
                    Log.e(HttpTask.NAME, "unable to get ads");
                  }
                  populateAds(positionAdMap);
                  // The adapter keeps a reference to newsFeedWithAd, so after the first load a
                  // notify is enough. The refresh spinner stops after either.
                  if( newsAdapter == null ) {
                    // The adapter is given the newsFeedWithAd list itself, so clearing and
                    // refilling that list on later loads changes what the adapter shows.
                    newsAdapter = new NewsAdapter(newsFeedWithAd, applicationActivity);
                    recyclerView.setAdapter(newsAdapter);
                    recyclerView.setHasFixedSize(true);
                  } else {
                    // If the RecyclerView has lost its adapter, for example after the view was
                    // recreated, the existing adapter is attached again rather than rebuilt.
                    if(recyclerView.getAdapter() == null) {
                      newsAdapter.notifyDataSetChanged();
                      recyclerView.setAdapter(newsAdapter);
                    } else {
                      newsAdapter.notifyDataSetChanged();
                    }
                  }
                  if( true == swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
                }
              }

              @Override
              public void onError(Exception e) {
                // The parser error dialog needs an attached fragment and a valid activity, but the
                // refresh spinner is stopped either way.
                if ((true == isAdded()) && Views.isValid(applicationActivity)) {
                  applicationActivity.appLaunchProgressBar.setVisibility(View.INVISIBLE);
                  applicationActivity.showDialogWithMessage(
                      getString(R.string.message_error),
                      getString(R.string.message_try_again),
                      false);
                }
                if( true == swipeRefreshLayout.isRefreshing() ) swipeRefreshLayout.setRefreshing(false);
              }
            }.parse();
          } catch (IOException e) {
          }
        }
      };

      // The request starts only while the fragment is attached. A detached fragment just keeps an
      // empty newsFeedItems.
      if( true == isAdded()) newsTask.execute();
    }
  }

  /**
   * Inserts one ad row per map entry at the entry's key. Each insert shifts the later rows down,
   * so keys handled afterwards land in a list that already holds the earlier ads. Because
   * newsFeedWithAd is never shorter than newsFeedItems, any key below newsFeedItems.size() is a
   * valid insert index. For example, with 10 news items, a key of 10 or more is skipped.
   */
  private void populateAds(Map<Integer, Ad> positionAdMap) {
    if (positionAdMap != null && positionAdMap.size() > 0) {
      for (Map.Entry entry : positionAdMap.entrySet()) {
        int position = (int) entry.getKey();
        Ad ad = (Ad) entry.getValue();
        if (position < newsFeedItems.size() && ad != null) {
          // Insert the ad into the list at its position
          RssFeedItem rssFeedItem = new RssFeedItem(ad);
          newsFeedWithAd.add(position, rssFeedItem);
        }

        // The adapter is notified after every entry, including skipped ones. A null or empty map
        // causes no notify at all.
        if(recyclerView != null && recyclerView.getAdapter() != null)
          recyclerView.getAdapter().notifyDataSetChanged();
      }
    }
  }

  /**
   * Holds the thumbnail, text and favourite-star views of one news row, looked up once per
   * inflated cell.
   */
  public static final class NewsViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
    public final ImageView thumbnail;
    public final TextView title;
    public final TextView subtitle;
    public final TextView details;
    public final ImageView newsFavourite;

    public NewsViewHolder(View view, BaseRecyclerAdapter.RecyclerClickListener listener) {
      super(view, listener);
      thumbnail = (ImageView) view.findViewById(R.id.newsThumbnail);
      title = (TextView) view.findViewById(R.id.newsTitle);
      subtitle = (TextView) view.findViewById(R.id.newsSubtitle);
      details = (TextView) view.findViewById(R.id.newsDetails);
      newsFavourite = (ImageView) view.findViewById(R.id.newsFavourite);
    }
  }

  public static final class NewsAdapter extends BaseRecyclerAdapter<RssFeedItem, BaseRecyclerAdapter.BaseViewHolder>
      implements BaseRecyclerAdapter.RecyclerClickListener {

    /**
     * Every news row shares this type. Each ad row instead reports its own position, which
     * onCreateViewHolder uses to read the ad back from data.
     */
    private static final int NEWS_VIEWTYPE = 101;
    private final ApplicationActivity applicationActivity;

    public NewsAdapter(List<RssFeedItem> data, ApplicationActivity applicationActivity) {
      super(data);
      this.applicationActivity = applicationActivity;
      // Stable ids come from getItemId, which simply returns the row's position.
      setHasStableIds(true);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      Logs.e(NewsFragment.NAME," onCreateViewHolder viewType "+viewType);
      if(viewType == NEWS_VIEWTYPE) {
        return new NewsViewHolder(LayoutInflater.from(parent.getContext()).
                inflate(R.layout.newsfragment_cell, parent, false), this);
      } else {
        // For ad rows, viewType is the row's position, so data.get(viewType) is the item that
        // asked for this holder.
        if(data.get(viewType).ad != null)
          return new AdViewHolder(LayoutInflater.from(parent.getContext()).
                  inflate(R.layout.screen_ad_item, parent, false), applicationActivity);
        else
          return null;
      }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
      Logs.e(NewsFragment.NAME, " onBindViewHolder position "+position);
      // The holder's context must be an ApplicationActivity, because binding reads its homeStation
      // and favourites through that cast.
      final ApplicationActivity activity = (ApplicationActivity) holder.itemView.getContext();
      if (holder instanceof NewsViewHolder) {
        final RssFeedItem rssFeedItem  = data.get(position);
        NewsViewHolder newsViewHolder = (NewsViewHolder) holder;
        newsViewHolder.title.setText(rssFeedItem.title);
        if (null != rssFeedItem.description) {
          newsViewHolder.subtitle.setText(Html.fromHtml(rssFeedItem.description));
        }

        // A missing or empty image URL shows the placeholder directly. Otherwise Glide loads the
        // URL and falls back to the same placeholder on failure.
        if( null == rssFeedItem.imageUrl || rssFeedItem.imageUrl.isEmpty()) {
          newsViewHolder.thumbnail.setImageDrawable(activity.getResources().getDrawable(R.drawable.img_default_placeholder));
        }
        else {
            Glide.with(newsViewHolder.thumbnail.getContext()).load(rssFeedItem.imageUrl).error(R.drawable.img_default_placeholder).into(newsViewHolder.thumbnail);
        }

        // Favourites are keyed by the item's title, so two items with the same title share one
        // star state.
        if(true == activity.isItemAlreadyFavourited(rssFeedItem.title)) {
          newsViewHolder.newsFavourite.setImageDrawable(activity.getResources().getDrawable(R.drawable.star_filled));
        } else {
          newsViewHolder.newsFavourite.setImageDrawable(activity.getResources().getDrawable(R.drawable.star_outline));
        }

        // Outside the "dark" theme, the star is tinted with the accent colour, prefixed with the
        // transparency string. A colour that cannot be parsed falls back to black, as does the
        // dark theme.
        if (!activity.homeStation.mobilePlayerThemeSet.equals("dark")) {
          try {
            newsViewHolder.newsFavourite.setColorFilter(Color.parseColor(activity.getResources().getString(R.string.transparency_colour_append) + activity.homeStation.mobileAccentColour));
          } catch (IllegalArgumentException e) {
            Logs.printStackTrace(e);
            newsViewHolder.newsFavourite.setColorFilter(activity.getResources().getColor(R.color.black));
          }
        }else{
          newsViewHolder.newsFavourite.setColorFilter(activity.getResources().getColor(R.color.black));
        }

        // Builds "<relative time> <separator> <author>". With no date, only the author appears.
        // With no author, only the time appears, and the separator is added only when both are
        // present.
        Resources resources = null;
        String details = "";
        if(null != rssFeedItem.date) {
           resources = newsViewHolder.details.getContext().getResources();
          details = Times.recentTime().timestamp(rssFeedItem.date.getTime())
              .justNow(resources.getString(R.string.feed_just_now))
              .oneMinuteAgo(resources.getString(R.string.feed_a_minute_ago))
              .minutesAgo(resources.getString(R.string.feed_minutes_ago))
              .oneHourAgo(resources.getString(R.string.feed_an_hour_ago))
              .hoursAgo(resources.getString(R.string.feed_hours_ago))
              .yesterday(resources.getString(R.string.feed_yesterday))
              .twoDaysAgo(resources.getString(R.string.feed_two_days_ago))
              .threeDaysAgo(resources.getString(R.string.feed_three_days_ago))
              .fourDaysAgo(resources.getString(R.string.feed_four_days_ago))
              .fiveDaysAgo(resources.getString(R.string.feed_five_days_ago))
              .sixDaysAgo(resources.getString(R.string.feed_six_days_ago))
              .oneWeekAgo(resources.getString(R.string.feed_one_week_ago))
              .dateTimePattern(resources.getString(R.string.feed_datetime_template))
              .build();

          if(rssFeedItem.author != null && false == rssFeedItem.author.equals("")) {
            details += " " +resources.getString(R.string.bullet_separator)+ " ";
          }

        }

        if(rssFeedItem.author != null && false == rssFeedItem.author.equals("")) {
          details += rssFeedItem.author;
        }

        newsViewHolder.details.setText(details);
        newsViewHolder.newsFavourite.setOnClickListener(new View.OnClickListener(){
          @Override
          public void onClick(View v) {

            // The star toggles the item's favourite state. The whole list is redrawn only when the
            // activity reports that the change took effect.
            boolean toUpdate = false;
            if(activity.isItemAlreadyFavourited(rssFeedItem.title) == true){
              toUpdate = activity.onRemoveFavouritedItem(rssFeedItem.title);
            }else{
              // The date is passed as Date.toString(), or "" when the feed gave no parsable date.
              toUpdate = activity.onFavouriteStarClicked(rssFeedItem.title,rssFeedItem.description,rssFeedItem.imageUrl,"typeNewsArticle",rssFeedItem.link,rssFeedItem.date != null ? rssFeedItem.date.toString() : "");
            }

            if(true == toUpdate){
              notifyDataSetChanged();
            }
          }
        });

      } else if (holder instanceof AdViewHolder) {
          // The container is emptied first because a recycled holder may still hold the view of a
          // previous ad.
          Ad ad = data.get(position).ad;
          ((AdViewHolder) holder).adViewContainer.removeAllViews();
          if (ad.isStandardAd(ad.adType)) {
            View adView = AdvertisingManager.INSTANCE.getStandardAdView(ad, ((AdViewHolder) holder).adListener);
            ((AdViewHolder)holder).setAdView(adView);
            if(adView != null) {
              // Standard ad views fill the container with a 20-pixel top margin. The holder keeps
              // the view so its listener can recolour it once the ad loads.
              adView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
              if(adView.getLayoutParams() instanceof  ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams)adView.getLayoutParams()).setMargins(0, 20, 0, 0);
                adView.requestLayout();
              }
              ((AdViewHolder) holder).adViewContainer.addView(adView);
            }
          } else if (ad.isInterstitialAd(ad.adType)) {
            // This call runs on every bind of this row, not just the first.
            AdvertisingManager.INSTANCE.showInterstitialAd(this.applicationActivity, ad);
          } else if (ad.isNativeAd(ad.adType)) {
            AdvertisingManager.INSTANCE.showNativeAdView(ad, ((AdViewHolder)holder).adViewContainer);
          }
      }

    }

    @Override
    public int getItemViewType(int position) {
      // News rows return 101, and ad rows return their own position.
      return (data.get(position).ad == null) ? NEWS_VIEWTYPE : position;
    }

    @Override
    public int getItemCount() {
      return data.size();
    }

    @Override
    public void onClick(View v, int position) {
      // The section change is recorded before the position check, so a click with no position
      // still records it.
      ComScoreUtils.recordComScoreSectionChanges("news:webviewtransition");
      if (position == RecyclerView.NO_POSITION) return;
      try {
        ApplicationActivity activity = (ApplicationActivity) v.getContext();
        // A click is forwarded to the activity only when the position is still inside the current
        // data list.
        if( activity != null && data.size() > position) {
          activity.onRssFeedItemClick(data.get(position), true);
        }
      } catch (ClassCastException cce) {
        Logs.printStackTrace(cce);
      }
    }

    /**
     * Ids are positions, so an item's id changes whenever ads are inserted ahead of it.
     */
    @Override
    public long getItemId(int position) {
      return position;
    }
  }

  public final static class AdViewHolder extends BaseRecyclerAdapter.BaseViewHolder {

    public LinearLayout adViewContainer;
    public ApplicationActivity activity;
    /**
     * Set by onBindViewHolder for standard ads only. The load callback does nothing while it is
     * null.
     */
    private View adView = null;

    public AdViewHolder(View view, ApplicationActivity act) {
      // A null click listener is passed, so ad rows are not routed to NewsAdapter.onClick.
      super(view, null);
      adViewContainer = view.findViewById(R.id.adViewLayout);
      this.activity = act;
      this.adView = null;
    }

    public void setAdView(View ad){
      adView = ad;
    }

    /**
     * When an ad loads, its call-to-action background and star-rating bar are coloured with the
     * station's background colour, prefixed with "#". Each view is skipped if it is absent. The
     * other callbacks do nothing.
     */
    public final AdListener adListener = new AdListener() {
      @Override
      public void onAdLoaded() {
        if( adView != null ) {
          View callToActionView = adView.findViewById(R.id.callToAction);
          if(null != callToActionView) {
            GradientDrawable gradientDrawable = ((GradientDrawable)callToActionView.getBackground());
            if(gradientDrawable != null) {
              gradientDrawable.setColor(Color.parseColor("#" + activity.homeStation.mobileBackgroundColour));
            }
          }

          RatingBar ratingBar = adView.findViewById(R.id.starRating);
          if(null != ratingBar) {
            ratingBar.getProgressDrawable().setColorFilter(Color.parseColor("#" + activity.homeStation.mobileBackgroundColour), PorterDuff.Mode.SRC_ATOP);
          }
        }
      }

      @Override
      public void onAdImpression() {

      }

      @Override
      public void onAdFailedToLoad(String reason) {

      }

      @Override
      public void onAdClosed() {

      }

      @Override
      public void onAdOpened() {

      }

      @Override
      public void onAdClicked() {

      }
    };

  }
}
