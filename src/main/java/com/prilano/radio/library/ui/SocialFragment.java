/*
 * Shows a station's social feeds in a tab bar above a view pager. When the view is created, a
 * request goes to the home station's social feed URL. Its JSON response fills the three feed lists
 * held in fields and decides which tabs exist. The inner pager adapter builds one page per shown
 * network, giving each page a copy of the matching list, and draws each tab title as an icon plus
 * a name. Selecting a tab sends an analytics event named after that tab's title.
 */
package com.prilano.radio.library.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.prilano.library.util.Devices;
import com.prilano.library.util.Logs;
import com.prilano.radio.library.AppAnalytics;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.model.SocialFeed;
import com.prilano.radio.library.util.HttpTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialFragment extends Fragment {
    public static final String NAME = "SocialFragment";
    /**
     * Filled from the response in onDataReady and read by the adapter's getItem when pages are
     * built. Each is null until a response with status "ok" arrives, and the list it receives may
     * itself be null or empty.
     */
    public List<SocialFeed.Feed> facebookFeeds;
    public List<SocialFeed.Feed> twitterFeeds;
    public List<SocialFeed.Feed> instagramFeeds;
    private ViewPager viewPager;


    private ApplicationActivity activity;

    public static SocialFragment newInstance(Bundle args) {
        SocialFragment fragment = new SocialFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The field keeps the activity for later use. The anonymous callbacks below capture the
        // local copy made on the next line, which shadows the field.
        activity = ((ApplicationActivity) getActivity());
        ApplicationActivity activity = this.activity;
        // Created once per view and captured by the tab listener, so every tab event from this
        // view goes through the same instance.
        AppAnalytics appAnalytics = new AppAnalytics(activity, activity.getApplicationName(), getContext());
        final View view = inflater.inflate(R.layout.sociallayout, container, false);

        // The pager and tabs in the returned view get their adapter only inside onDataReady. On
        // onError they stay empty and a try-again dialog is shown.
        new HttpTask(this.activity.homeStation.socialFeedUrl) {
            @Override
            public void onDataReady(String response) {
                // The launch progress bar is hidden before parsing, so it goes away even when the
                // status is not "ok" or the JSON is malformed.
                activity.appLaunchProgressBar.setVisibility(View.GONE);
                try {
                    SocialFeed socialFeed = new SocialFeed(new JSONObject(response));
                    // Any status other than "ok" leaves the pager without an adapter and the tab
                    // bar empty, as does a screen the user has left meanwhile.
                    if (socialFeed.status.equals("ok") && isAdded()) {
                        facebookFeeds = socialFeed.data.facebook.data;
                        twitterFeeds = socialFeed.data.twitter.data;
                        instagramFeeds = socialFeed.data.instagram.data;

                        final TabLayout social_tabs = (TabLayout) view.findViewById(R.id.socialTabs);
                                viewPager =  view.findViewById(R.id.socialPager);
                        // Instagram is shown only when its list has items and the application name
                        // differs from one fixed name. Twitter is shown only when its list has
                        // items. For example, an empty Twitter list and three Instagram items give
                        // a single INSTAGRAM tab.
                        boolean showInstagram = !Objects.equals(activity.getApplicationName(), "JACK 96.9 Calgary") && (instagramFeeds != null && !instagramFeeds.isEmpty());
                        boolean showTwitter = twitterFeeds != null && !twitterFeeds.isEmpty() ;
                        boolean showFacebook = facebookFeeds != null && !facebookFeeds.isEmpty();

                        // The Facebook tab is always hidden
                        viewPager.setAdapter(new SocialFragmentPagerAdapter(getChildFragmentManager(), activity.getApplicationContext(),
                                showInstagram, showTwitter, false));

                        // Builds one tab per adapter page and takes each tab's text from
                        // getPageTitle, so the icon span shows up in the tab bar.
                        social_tabs.setupWithViewPager(viewPager);
                        social_tabs.setSelectedTabIndicatorColor(activity.getResources().getColor(R.color.textMediumGrey));
                        social_tabs.setSelectedTabIndicatorHeight(Devices.dipsToPixels(3));
                        // Registered after setupWithViewPager, so the tab selected during setup is
                        // not reported. Only later tab changes send an event, and reselecting the
                        // current tab sends none.
                        social_tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                            @Override
                            public void onTabSelected(TabLayout.Tab tab) {
                                // The section label is the page title as plain text, so it keeps
                                // the three leading spaces added in getPageTitle, e.g. "
                                // TWITTER".
                                appAnalytics.trackPageAndSection("section", "social",
                                        tab.getText().toString(), null, null, null, null, null);
                            }

                            @Override
                            public void onTabUnselected(TabLayout.Tab tab) {}

                            @Override
                            public void onTabReselected(TabLayout.Tab tab) {}
                        });

                    }

                } catch (JSONException e) {
                    // A malformed response is only logged, and the pager stays without an adapter.
                    Logs.printStackTrace(e);
                }
            }

            @Override
            public void onError(String message) {
                // The message passed to onError is not shown. The user sees a fixed error title
                // and try-again text.
                activity.showDialogWithMessage(activity.getString(R.string.message_error),
                        activity.getString(R.string.message_try_again), false);
            }
        }.execute();

        return view;
    }


    /**
     * Tab titles and icon ids are kept in two parallel lists, filled in the fixed order Facebook,
     * Twitter, Instagram, so index i of each list describes page i.
     */
    public class SocialFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<String> tabTitles;
        private ArrayList<Integer> imageResId;
        final boolean hasFacebook;
        final boolean hasInstagram;
        final boolean hasTwitter;
        private Context context;

        public SocialFragmentPagerAdapter(FragmentManager fm, Context context, boolean hasInstagram, boolean hasTwitter, boolean hasFacebook) {
            super(fm);
            tabTitles = new ArrayList<>();
            imageResId = new ArrayList<>();
            this.context = context;
            this.hasFacebook = hasFacebook;
            this.hasInstagram = hasInstagram;
            this.hasTwitter = hasTwitter;

            if (hasFacebook) {
                tabTitles.add("FACEBOOK");
                imageResId.add(R.drawable.icon_facebook);
            }
            if (hasTwitter) {
                tabTitles.add("TWITTER");
                imageResId.add(R.drawable.icon_twitter);
            }
            if (hasInstagram) {
                tabTitles.add("INSTAGRAM");
                imageResId.add(R.drawable.icon_instagram);
            }
        }

        @Override
        public int getCount() {
            // Counts the true flags, which matches the number of titles added in the constructor.
            // With Instagram and Twitter shown and Facebook hidden, the count is 2.
            int count = hasInstagram ? 1 : 0;
            if (hasTwitter) {
                count++;
            }
            return hasFacebook ? count + 1 : count;
        }

        /**
         * The page's list follows the flags, as the titles do. Position 0 takes the first shown of
         * Facebook, Twitter, Instagram. Position 1 takes Twitter only when Facebook is also shown.
         */
        @Override
        public Fragment getItem(int position) {
            // Feed type: 0 = Facebook, 1 = Twitter, 2 = Instagram
            int type = FeedFragment.FeedAdapter.FACEBOOK;
            // Each page gets its own list copied from the field. The type is changed only inside
            // the copy loops, so an empty source list leaves it at FACEBOOK.
            List<SocialFeed.Feed> feeds = new ArrayList<>();

            if (position == 0) {
                if (hasFacebook) {
                    for (SocialFeed.Feed f : facebookFeeds) {
                        feeds.add(f);
                    }
                } else if (twitterFeeds != null && !twitterFeeds.isEmpty()) {
                    for (SocialFeed.Feed f : twitterFeeds) {
                        feeds.add(f);
                        type = FeedFragment.FeedAdapter.TWITTER;
                    }
                } else {
                    for (SocialFeed.Feed f : instagramFeeds) {
                        feeds.add(f);
                        type = FeedFragment.FeedAdapter.INSTAGRAM;
                    }
                }
            } else if (position == 1) {
                if (hasFacebook && twitterFeeds!=null && !twitterFeeds.isEmpty() ) {
                        for (SocialFeed.Feed f : twitterFeeds) {
                            feeds.add(f);
                            type = FeedFragment.FeedAdapter.TWITTER;
                        }
                } else {
                    for (SocialFeed.Feed f : instagramFeeds) {
                        feeds.add(f);
                        type = FeedFragment.FeedAdapter.INSTAGRAM;
                    }
                }
            } else if (position == 2) {
                for (SocialFeed.Feed f : instagramFeeds) {
                    feeds.add(f);
                    type = FeedFragment.FeedAdapter.INSTAGRAM;
                }
            }
            return FeedFragment.newInstance(3, feeds, type);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Looks up the icon at the same position as the title, so the position must be below
            // getCount. The bounds are set to the drawable's own size because an ImageSpan draws
            // using the drawable's bounds.
            Drawable image = context.getResources().getDrawable(imageResId.get(position));
            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
            // Three spaces are prepended, and the span set below replaces only the first one with
            // the icon. That leaves two spaces between icon and name, so "   TWITTER" shows as the
            // icon, two spaces, then TWITTER.
            SpannableString sb = new SpannableString("   " + tabTitles.get(position));
            ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
