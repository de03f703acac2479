/*
 * Shows one social network's posts in a list that reloads on a downward swipe and fetches more as
 * the user scrolls near its end. The first batch of posts arrives as JSON in the fragment
 * arguments, is read back in onCreate, and the adapter is built from that feeds list. A refresh
 * asks the server for page 1 and replaces the list's contents, while scrolling asks for the next
 * page and appends to it; both then notify the adapter. The type value picks which network's posts
 * are taken from each response and how FeedAdapter shows each row's author, avatar and tap target.
 */
package com.prilano.radio.library.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prilano.library.util.Logs;
import com.prilano.library.util.Times;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.model.SocialFeed;
import com.prilano.radio.library.util.HttpTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays the Social Media Feeds, this fragment displays 1 feed depending on the type,
 * 0 = Facebook
 * 1 = Twitter
 * 2 = Instagram
 */
public class FeedFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    public static final String ARG_PAGE = "ARG_PAGE";
    public static final String ARG_FEED = "ARG_FEED";
    public static final String ARG_TYPE = "ARG_TYPE";

    /**
     * Posts shown by the adapter: filled from the arguments in onCreate, emptied and refilled by a
     * refresh, and added to by each page loaded on scroll.
     */
    private ArrayList<SocialFeed.Feed> feeds;
    private int mPage;
    /**
     * Network selector, compared against FeedAdapter.FACEBOOK and FeedAdapter.TWITTER; any other
     * value is treated as Instagram when a response is read.
     */
    private int type;
    /**
     * Set before a page request is sent and cleared in each of its callbacks, so only one page
     * load runs at a time.
     */
    private boolean loading = false;
    /**
     * Last page requested. The posts from the arguments and a refresh both count as page 1, so the
     * first scroll load asks for page 2.
     */
    private int pageNum = 1;
    /**
     * Set in onCreateView and used by the refresh, paging and adapter code for the station
     * settings, strings and dialogs.
     */
    private ApplicationActivity activity;

    /**
     * Scans the text one character at a time. A '#' or '@' marks where a tag starts, and a later
     * space, comma, full stop, '!', '?' or the last character ends it. For example, in "hi #go"
     * the '#' at index 3 starts a tag, and at index 5 (the last character) i is bumped to 6 so the
     * span covers "#go" (3 to 6). A second '#' before any end character moves the start, so "#a#b
     * " tags only "#b". A '#' or '@' as the very last character gets no span.
     */
    private static void setTags(TextView pTextView, final Spanned pInputText, final int color) {
        // Spans go on this copy; the Spanned passed in is only read.
        SpannableString spannableString = new SpannableString(pInputText);
        int pStart = -1;
        for (int i = 0; i < pInputText.length(); ++i) {
            if (pInputText.charAt(i) == '#' || pInputText.charAt(i) == '@') {
                // here, you find a hashtag or a mention, the offset is
                // marked as the start
                pStart = i;
            } else if ((pInputText.charAt(i) == ' ' || pInputText.charAt(i) == ','  || pInputText.charAt(i) == '.'  || pInputText.charAt(i) == '!'  || pInputText.charAt(i) == '?' || i >= pInputText.length() - 1) && pStart != -1) {
                // else, the offset is marked as end and the styling is
                // applied to the text
                if (i >= pInputText.length() -1)
                    i++;
                // Used only by the click log below; tapping a tag does nothing else.
                final String tag = pInputText.subSequence(pStart, i).toString();
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        Logs.d("Hash", String.format("Clicked %s!", tag));
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Tags take the same colour as the links that Linkify adds below, and no
                        // underline.
                        ds.setColor(color);
                        ds.setUnderlineText(false);
                    }
                }, pStart, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                pStart = -1;
            }
        }
        // The text has to be on the view before Linkify.addLinks runs, because that call works on
        // the view's current text. It adds links for every pattern kind in Linkify.ALL.
        pTextView.setText(spannableString);
        pTextView.setLinkTextColor(color);
        Linkify.addLinks(pTextView, Linkify.ALL);
    }

    /**
     * Bundles can't hold the list of posts directly, so it is stored as a Gson JSON string that
     * onCreate turns back into a list.
     */
    public static FeedFragment newInstance(int page, List<SocialFeed.Feed> feeds, int type) {
        FeedFragment fragment = new FeedFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        args.putString(ARG_FEED, new Gson().toJson(feeds));
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created through newInstance; without arguments, getArguments() is
        // null and these reads throw.
        mPage = getArguments().getInt(ARG_PAGE);
        type = getArguments().getInt(ARG_TYPE);
        // The TypeToken keeps the ArrayList element type, which would otherwise be lost to
        // erasure, so Gson rebuilds SocialFeed.Feed objects.
        feeds = new Gson().fromJson(getArguments().getString(ARG_FEED), new TypeToken<ArrayList<SocialFeed.Feed>>() {}.getType());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be an ApplicationActivity, or this cast throws ClassCastException.
        activity = (ApplicationActivity) getActivity();
        View view = inflater.inflate(R.layout.feedrecycler, container, false);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.socialProgressBar);
        // The colour string is the transparency_colour_append resource followed by the station's
        // accent colour. Color.parseColor throws IllegalArgumentException if the result isn't a
        // valid colour. MULTIPLY tints the spinner with it.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(getString(
                R.string.transparency_colour_append) + activity.homeStation.mobileAccentColour), PorterDuff.Mode.MULTIPLY);

        final RecyclerView recyclerView = (RecyclerView)
                view.findViewById(R.id.feedRecyclerView);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.feedRecyclerRefresh);
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor(getString(R.string.transparency_colour_append) + activity.homeStation.mobileAccentColour));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh starts paging over, so the next scroll load asks for page 2 again.
                pageNum = 1;
                // The page is added with '&', so socialFeedUrl is expected to already contain a
                // query string.
                String socialMediaUrl = activity.homeStation.socialFeedUrl +
                        "&page=" + pageNum;

                new HttpTask(socialMediaUrl) {
                    @Override
                    public void onDataReady(String httpContent) {
                        try {
                            SocialFeed socialFeed = new SocialFeed(new JSONObject(httpContent));
                            if (socialFeed.status.equals("ok")) {
                                // One response holds every network's posts; only those for this
                                // fragment's type are used.
                                List<SocialFeed.Feed> newFeeds = type == FeedAdapter.FACEBOOK ? socialFeed.data.facebook.data :
                                        type == FeedAdapter.TWITTER ? socialFeed.data.twitter.data :
                                                socialFeed.data.instagram.data;
                                // Clearing and refilling the list in place keeps the object the
                                // adapter was built from.
                                feeds.clear();
                                feeds.addAll(newFeeds);
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }
                            // The spinner stops whether or not the status was "ok"; with any other
                            // status the old posts stay on screen.
                            swipeRefreshLayout.setRefreshing(false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        activity.showDialogWithMessage(activity.getString(R.string.message_error),
                                activity.getString(R.string.message_try_again), false);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }.execute();
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new FeedAdapter(feeds, activity, type));
        // Each scroll event checks whether to load the next page early, before the user reaches
        // the bottom.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount = recyclerView.getLayoutManager().getItemCount();
                int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                // Loads when the last visible row is within five of the end, no page load is
                // running and no refresh is in progress. With 20 rows, a last visible position of
                // 15 gives 20 <= 20 and starts a load, while 14 does not.
                if (!loading && totalItemCount <= (lastVisibleItemPosition + 5) && !swipeRefreshLayout.isRefreshing()) {
                    loading = true;
                    // The page number goes up before the request is sent, so the URL asks for the
                    // next page. A page that fails takes it back down, so the next scroll asks for
                    // that page again.
                    pageNum++;
                    progressBar.setVisibility(View.VISIBLE);
                    String socialMediaUrl = activity.homeStation.socialFeedUrl +
                            "&page=" + pageNum;
                    new HttpTask(socialMediaUrl) {
                        @Override
                        public void onDataReady(String httpContent) {
                            // Hidden before parsing, so the progress bar also goes away when the
                            // JSON can't be read.
                            progressBar.setVisibility(View.GONE);
                            try {
                                SocialFeed socialFeed = new SocialFeed(new JSONObject(httpContent));
                                if (socialFeed.status.equals("ok")) {
                                    List<SocialFeed.Feed> newFeeds = type == FeedAdapter.FACEBOOK ? socialFeed.data.facebook.data :
                                            type == FeedAdapter.TWITTER ? socialFeed.data.twitter.data :
                                                    socialFeed.data.instagram.data;
                                    // New posts are appended after the ones already shown.
                                    feeds.addAll(newFeeds);
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                }
                                loading = false;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                loading = false;
                                pageNum--;
                            }
                        }

                        @Override
                        public void onError(String error) {
                            // A failed request shows a try-again dialog and clears the loading
                            // state, so a later scroll can ask again.
                            activity.showDialogWithMessage(activity.getString(R.string.message_error),
                                    activity.getString(R.string.message_try_again), false);
                            progressBar.setVisibility(View.GONE);
                            loading = false;
                            pageNum--;
                        }
                    }.execute();
                }
            }
        });
        return view;
    }

    /**
     * Binds SocialFeed.Feed items to rows. One adapter serves a single network, set by type, and
     * that network decides how the author, avatar and tap action are shown.
     */
    public static final class FeedAdapter extends BaseRecyclerAdapter<SocialFeed.Feed, BaseRecyclerAdapter.BaseViewHolder> {

        public static final int FACEBOOK = 0;
        public static final int TWITTER = 1;
        public static final int INSTAGRAM = 2;
        public ApplicationActivity activity;
        public int type;

        public FeedAdapter(ArrayList<SocialFeed.Feed> feeds, ApplicationActivity activity, int type) {
            super(feeds);
            this.activity = activity;
            this.type = type;
        }

        @Override
        public BaseRecyclerAdapter.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every network uses the same row layout, and FeedHolder looks up its views.
            return new FeedHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.feedlayout, parent, false));
        }

        @Override
        public void onBindViewHolder(final BaseRecyclerAdapter.BaseViewHolder holder, int position) {
            final FeedHolder feedHolder = (FeedHolder) holder;

            // unix_time holds seconds and the builder is given milliseconds: 1,700 s becomes
            // 1,700,000 ms. Unboxing the Long throws a NullPointerException if it is null.
            Long date = data.get(position).unix_time;
            // The builder is given a localized string for each age step and a date-time pattern
            // from resources.
            String dateStr = Times.recentTime()
                    .timestamp(date * 1000)
                    .justNow(activity.getString(R.string.feed_just_now))
                    .oneMinuteAgo(activity.getString(R.string.feed_a_minute_ago))
                    .minutesAgo(activity.getString(R.string.feed_minutes_ago))
                    .oneHourAgo(activity.getString(R.string.feed_an_hour_ago))
                    .hoursAgo(activity.getString(R.string.feed_hours_ago))
                    .yesterday(activity.getString(R.string.feed_yesterday))
                    .twoDaysAgo(activity.getString(R.string.feed_two_days_ago))
                    .threeDaysAgo(activity.getString(R.string.feed_three_days_ago))
                    .fourDaysAgo(activity.getString(R.string.feed_four_days_ago))
                    .fiveDaysAgo(activity.getString(R.string.feed_five_days_ago))
                    .sixDaysAgo(activity.getString(R.string.feed_six_days_ago))
                    .oneWeekAgo(activity.getString(R.string.feed_one_week_ago))
                    .dateTimePattern(activity.getResources().getString(R.string.feed_datetime_template))
                    .build();
            feedHolder.time.setText(dateStr);

            String message = data.get(position).message;

            // Facebook and Instagram rows show the station name. Twitter rows with an empty
            // retweeter_name show the station name and handle, and other Twitter rows show the
            // retweeted account. On Twitter, retweeter_name must not be null, because equals is
            // called on it.
            if(type != TWITTER)
                feedHolder.user.setText(activity.homeStation.name);
            else if (data.get(position).retweeter_name.equals("")) {
                String handle = activity.homeStation.twitterMobileHandle;
                String full_text = activity.homeStation.name + " " + handle;
                Spannable spannable = new SpannableString(full_text);
                // The grey span starts right after the name, so it covers the space and the
                // handle. For a name "Radio" and handle "@r", the text "Radio @r" is greyed from 5
                // to 8.
                spannable.setSpan(
                        new ForegroundColorSpan(activity.getResources().getColor(R.color.black_50_percent)),
                        activity.homeStation.name.length(), full_text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                feedHolder.user.setText(spannable, TextView.BufferType.SPANNABLE);
            }
            else {
                String handle = "@" + data.get(position).retweeter_screen_name;
                String full_text = data.get(position).retweeter_name + " " + handle;
                Spannable spannable = new SpannableString(full_text);
                spannable.setSpan(
                        new ForegroundColorSpan(activity.getResources().getColor(R.color.black_50_percent)),
                        data.get(position).retweeter_name.length(), full_text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                feedHolder.user.setText(spannable, TextView.BufferType.SPANNABLE);

                // Removes the retweet prefix, so with a screen name "abc", "RT @abc: hi" becomes "
                // hi" (the leading space is kept).
                if(message.startsWith("RT @"+data.get(position).retweeter_screen_name+":"))
                {
                    message = message.substring(("RT @" + data.get(position).retweeter_screen_name + ":").length());
                }
            }


            // HTML is turned into styled text first, so setTags scans the visible characters
            // rather than the markup. Tags get the facebook colour on every network.
            setTags(feedHolder.message, Html.fromHtml(message), activity.getResources().getColor(R.color.facebook));
            // A row with a retweeter image gets a round avatar and the retweet label. Any other
            // row gets the station logo, and the label is hidden again because row views are
            // reused.
            if(data.get(position).retweeter_profile_image_url != null && !data.get(position).retweeter_profile_image_url.equals("")) {
                Glide.with(activity.getApplicationContext())
                        .load(Uri.decode(data.get(position).retweeter_profile_image_url))
                        .asBitmap()
                        .centerCrop()
                        .into(new BitmapImageViewTarget(feedHolder.avatar) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable avatar = RoundedBitmapDrawableFactory.create(activity.getResources(), resource);
                                avatar.setCircular(true);
                                feedHolder.avatar.setImageDrawable(avatar);
                            }
                        });
                feedHolder.itemView.findViewById(R.id.feedTweeterReweet).setVisibility(View.VISIBLE);
                ((TextView)feedHolder.itemView.findViewById(R.id.feedTweeterReweet)).setText(String.format(activity.getString(R.string.social_retweet), activity.homeStation.name));
            }
            else {
                Glide.with(activity.getApplicationContext())
                        .load(Uri.decode(activity.homeStation.hiResLogoImageUrl))
                        .centerCrop()
                        .into(feedHolder.avatar);
                feedHolder.itemView.findViewById(R.id.feedTweeterReweet).setVisibility(View.GONE);
            }

            // Rows are recycled, so both branches set the image's visibility explicitly.
            String picture_url = data.get(position).picture_url;
            if (picture_url != null && !picture_url.equals("")) {
                feedHolder.image.setVisibility(View.VISIBLE);
                Glide.with(activity.getApplicationContext())
                        .load(Uri.decode(picture_url))
                        .fitCenter()
                        .error(R.drawable.img_default_placeholder)
                        .into(feedHolder.image);
            } else {
                // Cancels any load still pending on this reused view, so an image from an earlier
                // row can't show up after the view has been hidden.
                Glide.clear(feedHolder.image);
                feedHolder.image.setImageDrawable(null);
                feedHolder.image.setVisibility(View.GONE);
            }

            // The item is looked up by the holder's current adapter position when tapped, not by
            // the position captured at bind time.
            feedHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap target is chosen in this order. A Facebook post with a post_url
                    // first tries the Facebook app, and if startActivity throws it opens the URL
                    // directly. Any other post with a post_url opens that URL. Without one,
                    // Facebook opens the station's page and Twitter opens tweet_url, while
                    // Instagram does nothing.
                    if (type == FACEBOOK && data.get(holder.getAdapterPosition()).post_url != null && !data.get(holder.getAdapterPosition()).post_url.equals("")) {
                        String postUrl = data.get(holder.getAdapterPosition()).post_url;

                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + postUrl));
                            activity.startActivity(i);
                        } catch (Exception e) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(postUrl));
                            activity.startActivity(i);
                        }
                    } else if (data.get(holder.getAdapterPosition()).post_url != null && !data.get(holder.getAdapterPosition()).post_url.equals("")) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get(holder.getAdapterPosition()).post_url));
                        activity.startActivity(i);
                    } else if (type == FACEBOOK) {
                        String facebookUrl = activity.homeStation.facebookUrl;
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + facebookUrl));
                            activity.startActivity(i);
                        } catch (Exception e) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                            activity.startActivity(i);
                        }
                    }
                    else if (type == TWITTER) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get(holder.getAdapterPosition()).tweet_url));
                        activity.startActivity(i);
                    }
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            // Every row in one adapter has the same view type, the network value.
            return type;
        }

        /**
         * Looks up the row's views once when the holder is created, so binding doesn't search the
         * layout again.
         */
        public final static class FeedHolder extends BaseRecyclerAdapter.BaseViewHolder {

            public final ImageView avatar;
            public final TextView message;
            public final TextView user;
            public final TextView time;
            public final ImageView image;

            public FeedHolder(View itemView) {
                super(itemView, null);

                avatar = (ImageView) itemView.findViewById(R.id.feedIcon);
                message = (TextView) itemView.findViewById(R.id.feedText);
                user = (TextView) itemView.findViewById(R.id.feedName);
                time = (TextView) itemView.findViewById(R.id.feedTime);
                image = (ImageView) itemView.findViewById(R.id.feedImage);
            }
        }
    }
}
