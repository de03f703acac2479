/*
 * Shows a news article or contest page in a WebView inside the host ApplicationActivity and slides
 * that activity's shared toolbar in and out as the page scrolls. onCreateView builds the
 * scroll-reactive WebView. onViewCreated and onResume then lift webContentContainer out of its
 * BELOW-toolbar layout rule and position it by Y, load the URL once, and add favourite and share
 * icons to the toolbar. onStop removes those icons and restores the rule. onClick toggles the
 * favourite through the activity and refreshes whichever news, contest or favourites lists are
 * present.
 */
package com.prilano.radio.library.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.prilano.library.util.Devices;
import com.prilano.library.util.Logs;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.model.FavouritedItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends Fragment implements View.OnClickListener {
    public static final String NAME = "WebViewFragment";

    /**
     * Keys of the argument Bundle; KEY_NEWS_TITLE also identifies the item when the activity
     * checks, adds or removes favourites, and KEY_ISNEWSARTICLE picks the item type stored with a
     * favourite.
     */
    public static final String KEY_WEBURL = "webUrl";
    public static final String KEY_NEWS_TITLE = "keyNewsTitle";
    public static final String KEY_NEWS_DESCRIPTION = "keyNewsDescription";
    public static final String KEY_NEWS_IMAGE_LINK = "keyNewsImage";
    /**
     * Tags on the icons this fragment adds to the activity's toolbar, used to avoid adding
     * duplicates in onResume and to find them again in onStop.
     */
    public static final String TAG_FAVOURITE_ICON = "favouriteIcon";
    public static final String TAG_SHARE_ICON = "shareIcon";
    public static final String KEY_ISNEWSARTICLE = "isNewsArticle";
    public static final String KEY_DATE = "keyDate";

    /**
     * Host activity, cast in onCreateView; every later callback reads its toolbar and containers,
     * so the fragment must be attached to an ApplicationActivity.
     */
    private ApplicationActivity activity;

    /**
     * scrollTimestamp of 0 means no scroll sample is open; scrollStartY is the scroll Y recorded
     * when one was opened.
     */
    private int scrollStartY;
    private long scrollTimestamp;
    private int toolbarHeight;
    private int minScrollDifference;
    private int minScrollTime;

    private String newsTitle;
    private String newsDescription;
    private String newsImageLink;
    /**
     * Mirrors whether the activity holds this title as a favourite; read in onStart and flipped in
     * onClick only when the activity reports success.
     */
    private boolean newsFavourited;

    public WebView webView;

    /**
     * The bundle must be non-null and carry the KEY_ constants above, since every lifecycle method
     * calls getArguments() directly.
     */
    public static WebViewFragment newInstance(Bundle bundle) {
        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.setArguments(bundle);
        return webViewFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout webViewLayout = (LinearLayout) inflater.inflate(R.layout.webview_container, container, false);
        activity = (ApplicationActivity) getActivity();
        toolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbarHeight);

        minScrollDifference = Devices.dipsToPixels(8);
        minScrollTime = 200;

        // Both branches read the same arguments and install the same scroll handling.
        if (getArguments().getBoolean(KEY_ISNEWSARTICLE)) {
            newsTitle = getArguments().getString(KEY_NEWS_TITLE);
            newsDescription = getArguments().getString(KEY_NEWS_DESCRIPTION);
            newsImageLink = getArguments().getString(KEY_NEWS_IMAGE_LINK);
            webView = new WebView(activity) {
                @Override
                protected void onScrollChanged(int x, int y, int oldX, int oldY) {
                    super.onScrollChanged(x, y, oldX, oldY);
                    // Scroll events are taken in pairs: the first stores a time and Y, the next
                    // compares against them. For example, with minScrollDifference at 16 px, a
                    // move from y=500 to y=460 gives moved=40, so a fully hidden toolbar slides
                    // back to 0 and the container drops by toolbarHeight; moving down gives a
                    // negative value and hides a toolbar resting at 0.
                    if (scrollTimestamp == 0) {
                        scrollTimestamp = System.currentTimeMillis();
                        scrollStartY = y;
                    } else if (scrollTimestamp > minScrollTime) {
                        int moved = scrollStartY - y;
                        if (moved > minScrollDifference || moved < -minScrollDifference) {
                            float translationY = activity.toolbar.getTranslationY();
                            // Requiring the toolbar to be fully hidden or exactly at 0 means no
                            // new animation starts while one is still partway.
                            if (moved > minScrollDifference && translationY <= -toolbarHeight) {
                                activity.toolbar.animate().translationY(0).start();
                                activity.webContentContainer.animate().translationY(toolbarHeight).start();
                            } else if (moved < -minScrollDifference && translationY == 0) {
                                activity.toolbar.animate().translationY(-toolbarHeight).start();
                                activity.webContentContainer.animate().translationY(0).start();
                            }
                        }
                        // The sample is reset whether or not the threshold was passed, so the next
                        // scroll event opens a fresh one.
                        scrollTimestamp = 0;
                        scrollStartY = y;
                    }
                }
            };
        } else {
            newsTitle = getArguments().getString(KEY_NEWS_TITLE);
            newsDescription = getArguments().getString(KEY_NEWS_DESCRIPTION);
            newsImageLink = getArguments().getString(KEY_NEWS_IMAGE_LINK);
            webView = new WebView(activity) {
                @Override
                protected void onScrollChanged(int x, int y, int oldX, int oldY) {
                    super.onScrollChanged(x, y, oldX, oldY);
                    if (scrollTimestamp == 0) {
                        scrollTimestamp = System.currentTimeMillis();
                        scrollStartY = y;
                    } else if (scrollTimestamp > minScrollTime) {
                        int moved = scrollStartY - y;
                        if (moved > minScrollDifference || moved < -minScrollDifference) {
                            float translationY = activity.toolbar.getTranslationY();
                            if (moved > minScrollDifference && translationY <= -toolbarHeight) {
                                activity.toolbar.animate().translationY(0).start();
                                activity.webContentContainer.animate().translationY(toolbarHeight).start();
                            } else if (moved < -minScrollDifference && translationY == 0) {
                                activity.toolbar.animate().translationY(-toolbarHeight).start();
                                activity.webContentContainer.animate().translationY(0).start();
                            }
                        }
                        scrollTimestamp = 0;
                        scrollStartY = y;
                    }
                }
            };
        }

        // Any link navigation reveals the toolbar and pushes the content back down; returning
        // false lets the WebView load the URL itself.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                activity.toolbar.animate().translationY(0).start();
                activity.webContentContainer.animate().translationY(toolbarHeight).start();
                return false;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webViewLayout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        setHasOptionsMenu(true);

        return webViewLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Place the web content below the toolbar
        int toolbarOffsetHeight = getResources().getDimensionPixelOffset(R.dimen.toolbarHeight);
        activity.webContentContainer.setY(toolbarOffsetHeight);
    }

    @Override
    public void onStart() {
        super.onStart();
        newsFavourited = activity.isItemAlreadyFavourited(getArguments().getString(KEY_NEWS_TITLE));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The BELOW rule is dropped so the container can sit at an explicit Y and be translated up
        // under the toolbar; onStop adds the rule back so other screens lay out normally.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.webContentContainer.getLayoutParams();
        params.removeRule(RelativeLayout.BELOW);
        activity.webContentContainer.setLayoutParams(params);

        int toolbarOffsetHeight = getResources().getDimensionPixelOffset(R.dimen.toolbarHeight);
        activity.webContentContainer.setY(toolbarOffsetHeight);

        // The page loads once per view, so a later resume keeps the page the user went on to.
        if (webView.getUrl() == null) {
            loadWeblink();
        }
        // The toolbar outlives this fragment, so the tag check keeps repeated resumes from
        // stacking icons.
        if (activity.toolbar.findViewWithTag(TAG_FAVOURITE_ICON) == null) {

            // Toggles the favourite state of this item
            ImageView imageView = new ImageView(activity);
            Toolbar.LayoutParams layoutParam = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
            layoutParam.gravity = Gravity.END;
            // The share icon gets a margin of 40 against 20 here; sizes and margins are raw
            // pixels, unlike the share bitmap, which is scaled by dips.
            layoutParam.setMarginEnd(20);
            imageView.setAdjustViewBounds(true);
            imageView.setMaxHeight(160);
            imageView.setMaxWidth(160);
            imageView.setMinimumHeight(160);
            imageView.setMinimumWidth(160);
            // newsFavourited was set in onStart, which runs before onResume, so the star matches
            // the stored state.
            if (newsFavourited) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.star_filled));
            } else {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.star_outline));
            }
            imageView.setTag(TAG_FAVOURITE_ICON);
            imageView.setOnClickListener(this);
            activity.toolbar.addView(imageView, layoutParam);
        }
        if (activity.toolbar.findViewWithTag(TAG_SHARE_ICON) == null) {
            ImageView imageView = new ImageView(activity);
            Toolbar.LayoutParams layoutParam = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
            layoutParam.gravity = Gravity.END;
            layoutParam.setMarginEnd(40);
            imageView.setAdjustViewBounds(true);
            imageView.setMaxHeight(160);
            imageView.setMaxWidth(160);
            imageView.setMinimumHeight(160);
            imageView.setMinimumWidth(160);
            // The drawable is assumed to be a BitmapDrawable so its bitmap can be rescaled to 24
            // dips square.
            Drawable sourceDrawable = getResources().getDrawable(R.drawable.ic_share_white);
            Bitmap bitmap = ((BitmapDrawable) sourceDrawable).getBitmap();
            Drawable shareWhite = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, Devices.dipsToPixels(24), Devices.dipsToPixels(24), true));
            imageView.setImageDrawable(shareWhite);

            imageView.setTag(TAG_SHARE_ICON);
            imageView.setOnClickListener(this);
            activity.toolbar.addView(imageView, layoutParam);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes onResume: removes both icons, returns toolbar and container translations to 0 and
        // restores the BELOW rule.
        if (activity.toolbar.findViewWithTag(TAG_FAVOURITE_ICON) != null) {
            activity.toolbar.removeView(activity.toolbar.findViewWithTag(TAG_FAVOURITE_ICON));
        }
        if (activity.toolbar.findViewWithTag(TAG_SHARE_ICON) != null) {
            activity.toolbar.removeView(activity.toolbar.findViewWithTag(TAG_SHARE_ICON));
        }
        activity.toolbar.animate().translationY(0).start();
        activity.webContentContainer.animate().translationY(0).start();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.webContentContainer.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, R.id.toolbar);
        activity.webContentContainer.setLayoutParams(params);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the activity's flag and destroys the WebView, which is rebuilt by the next
        // onCreateView.
        activity.containerAboveFavourites = false;
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two tagged toolbar icons route clicks here; tags are compared with equals
        // against the constants.
        if (v instanceof ImageView) {
            if (v.getTag().equals(TAG_FAVOURITE_ICON)) {
                // Local state and icon change only when the activity call returns true, so a
                // failed add or removal leaves the star as it was.
                if (newsFavourited) {
                    if (activity.onRemoveFavouritedItem(newsTitle)) {
                        newsFavourited = false;
                        ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.star_outline));
                    }
                } else {
                    // News items store their date, while contests store an empty string.
                    if (getArguments().getBoolean(KEY_ISNEWSARTICLE)) {
                        if (activity.onFavouriteStarClicked(newsTitle, newsDescription, newsImageLink, "typeNewsArticle", getArguments().getString(KEY_WEBURL), getArguments().getString(KEY_DATE))) {
                            newsFavourited = true;
                            ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.star_filled));
                        }
                    } else {
                        if (activity.onFavouriteStarClicked(newsTitle, newsDescription, newsImageLink, "typeContest", getArguments().getString(KEY_WEBURL), "")) {
                            newsFavourited = true;
                            ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.star_filled));
                        }
                    }
                }
                // After a toggle, every visible list that shows favourite state is refreshed: the
                // news and contest adapters if their fragments are in the manager, and the
                // favourites view rebuilt from the activity's JSON array.
                Fragment newsFragment = activity.getSupportFragmentManager().findFragmentByTag(NewsFragment.NAME);
                if (newsFragment != null) {
                    ((NewsFragment) newsFragment).newsAdapter.notifyDataSetChanged();
                }
                Fragment contestsFragment = activity.getSupportFragmentManager().findFragmentByTag(ContestsFragment.NAME);
                if (contestsFragment != null) {
                    ((ContestsFragment) contestsFragment).contestsAdapter.notifyDataSetChanged();
                }
                View favouritesView = activity.contentContainer.findViewWithTag("favourites_container");
                if (favouritesView != null) {
                    List<FavouritedItem> favouritedItemList = new ArrayList<>();
                    if (activity.favouritedItems != null) {
                        // Each JSON entry becomes a FavouritedItem; an entry that fails to parse
                        // is logged and skipped, so the list can be shorter than the array.
                        for (int i = 0; i < activity.favouritedItems.length(); i++) {
                            try {
                                JSONObject favouriteItem = activity.favouritedItems.getJSONObject(i);
                                FavouritedItem favouritedItem = new FavouritedItem(favouriteItem);
                                favouritedItemList.add(favouritedItem);
                            } catch (JSONException e) {
                                Logs.printStackTrace(e);
                            }
                        }
                    }
                    ((FavouritesView) favouritesView).populateFavouritesList(favouritedItemList);
                }
            }
            if (v.getTag().equals(TAG_SHARE_ICON)) {
                // The share text is the title, a space, then the page URL.
                activity.onShareClicked(newsTitle + " " + getArguments().getString(KEY_WEBURL));
            }
        }
    }

    /**
     * Only a non-null, non-empty URL is loaded; otherwise the WebView stays blank, getUrl() stays
     * null and each resume tries again.
     */
    private void loadWeblink() {
        String webUrl = getArguments().getString(KEY_WEBURL);
        if (webUrl != null && !webUrl.isEmpty()) {
            if (webView != null) {
                webView.loadUrl(webUrl);
            }
        }
    }
}
