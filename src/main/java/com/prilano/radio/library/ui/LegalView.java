/*
 * Builds a full-screen legal and contact panel that slides up from below the screen when attached
 * and slides back down, then removes itself, when cancel is tapped. The constructor inflates the
 * layout, stores the link and e-mail values from the Bundle as view tags, and saves that Bundle in
 * a static field. One click handler reads those tags to open a mail composer or a browser. A run
 * of quick taps on the logo view opens a debug fragment, filled from the saved Bundle and from
 * package information.
 */
package com.prilano.radio.library.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.prilano.advertising.AdvertisingManager;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;

/**
 * Acts as the single click listener for every tappable child and branches on the view id.
 */
public class LegalView extends FrameLayout implements View.OnClickListener {

    /**
     * Besides naming the view, this is sent to the debug fragment as its "invoke_source" value.
     */
    public static final String NAME = "LegalView";
    /**
     * Keys the caller uses in the Bundle passed to the constructor; the URL keys become view tags.
     */
    public static final String NOW_PLAYING_KEY = "nowPlayingKey";
    public static final String TIME_KEY = "timeKey";
    public static final String APP_LOGO_URL_KEY = "appLogoKey";
    public static final String EMAIL_URL_KEY = "emailUrlKey";
    public static final String FACEBOOK_URL_KEY = "facebookUrlKey";
    public static final String TWITTER_URL_KEY = "twitterUrlKey";
    public static final String PRIVACY_URL_KEY = "privacyUrlKey";
    public static final String POLITICAL_AD_URL_KEY = "politicalAdUrlKey";
    public static final String TERMS_CONDITION_URL_KEY = "termsAndConditionUrlKey";

    // Stream URLs passed on to the debug fragment
    public static final String URL_DECORATED = "keyURL_DECORATED";
    public static final String URL_NONDECORATED = "keyURL_NONDECORATED";

    /**
     * Field initializers run after super(context), so this casts the constructor's context, which
     * must be an ApplicationActivity or construction fails with a ClassCastException.
     */
    private ApplicationActivity activity = (ApplicationActivity) getContext();
    /**
     * Used both as the starting offset below the screen and as the exit target of the slide-down
     * animation.
     */
    private int screenHeight;

    /**
     * Tap-sequence state for the debug gesture, kept per instance, so a new panel starts counting
     * from zero.
     */
    private int clickCount = 0;
    private long lastClickedTime = 0;

    // Debug menu constants -- "secret # of pings" and also # of milliseconds between each ping.
    private static int DEBUG_MENU_PRESSES = 7;
    /**
     * Together these require seven taps, each less than 500 ms after the previous counted tap.
     */
    private static int DEBUG_MENU_PRESS_TIMEOUT = 500;

    public static Bundle lastArgs = null;


    /**
     * Args may be null; then no tags are set, so the link views ignore taps and the fallback logo
     * is shown.
     */
    public LegalView(Context context, Bundle args) {
        super(context);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Full display height in pixels, read before layout so the offset is known at once.
        screenHeight = displayMetrics.heightPixels;

        // The view has no parent yet, so the parent argument is null and attachToRoot is false;
        // the inflated tree is added explicitly below.
        View layout = activity.getLayoutInflater().inflate(R.layout.legal_view,
                (ViewGroup) getParent(), false);
        ImageView appLogo = layout.findViewById(R.id.appLogo);
        TextView cancelTextView = layout.findViewById(R.id.cancelTextView);
        TextView emailUsTextView = layout.findViewById(R.id.emailUsTextView);
        TextView privacyPolicyTextView = layout.findViewById(R.id.privacyPolicyTextView);
        TextView politicalAdTextView = layout.findViewById(R.id.politicalAdTextView);
        TextView termsTextView = layout.findViewById(R.id.termsTextView);
        ImageView facebookLogo = layout.findViewById(R.id.facebookLogo);
        ImageView twitterLogo = layout.findViewById(R.id.twitterLogo);
        ImageView rogersLogoImageView = (ImageView) layout.findViewById(R.id.rogersLogoImageView);

        cancelTextView.setOnClickListener(this);
        emailUsTextView.setOnClickListener(this);
        privacyPolicyTextView.setOnClickListener(this);
        politicalAdTextView.setOnClickListener(this);
        termsTextView.setOnClickListener(this);
        rogersLogoImageView.setOnClickListener(this);
        facebookLogo.setOnClickListener(this);
        twitterLogo.setOnClickListener(this);
        addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Set initial position so the legal view stays below screen
        setY(screenHeight);

        if(args != null) {
            emailUsTextView.setTag(args.getString(EMAIL_URL_KEY));
            facebookLogo.setTag(args.getString(FACEBOOK_URL_KEY));
            twitterLogo.setTag(args.getString(TWITTER_URL_KEY));
            privacyPolicyTextView.setTag(args.getString(PRIVACY_URL_KEY));
            politicalAdTextView.setTag(args.getString(POLITICAL_AD_URL_KEY));
            termsTextView.setTag(args.getString(TERMS_CONDITION_URL_KEY));

            ((TextView) layout.findViewById(R.id.nowPlayingTextView))
                    .setText(args.getString(NOW_PLAYING_KEY, ""));
            ((TextView) layout.findViewById(R.id.timeTextView))
                    .setText(args.getString(TIME_KEY, ""));

            // The "" default makes a missing key behave like an empty URL, so both show the
            // bundled fallback drawable.
            if (args.getString(APP_LOGO_URL_KEY, "").isEmpty()) {
                appLogo.setImageResource(R.drawable.ic_chtt_fallback);
            } else {
                // Glide loads asynchronously and shows the same fallback drawable if loading
                // fails.
                Glide.with(activity)
                        .load(args.getString(APP_LOGO_URL_KEY))
                        .error(R.drawable.ic_chtt_fallback)
                        .into(appLogo);
            }

        } else {
            appLogo.setImageResource(R.drawable.ic_chtt_fallback);
        }

        // The static field always holds the args of the most recently built LegalView (an empty
        // bundle for null), and the debug menu reads it from there.
        LegalView.lastArgs = args != null ? args : new Bundle(); // stash the last args we got, so the debug menu can read them.

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Before layout the top is 0, so the earlier setY leaves translationY at screenHeight;
        // animating it to 0 over 500 ms slides the panel into place.
        ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(this, "translationY", 0);
        translateAnimator.setDuration(500);
        translateAnimator.start();

    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.cancelTextView) {
            // Captured before the animation so removal can still reach the parent when the
            // animation ends.
            final ViewGroup parent = (ViewGroup) getParent();

            ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(this, "translationY", screenHeight);
            translateAnimator.setDuration(500);
            translateAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Removal waits for the slide-out to finish, so the panel stays visible while
                    // it moves off screen.
                    parent.removeView(LegalView.this);
                }
            });
            translateAnimator.start();
        } else if (v.getId() == R.id.emailUsTextView) {
            // The tag holds the address from EMAIL_URL_KEY and is null when args or that key were
            // absent.
            if (v.getTag() == null) {
                return;
            }

            Intent intent = new Intent(Intent.ACTION_SENDTO);
            // The bare mailto: URI limits the chooser to e-mail apps; the address goes in
            // EXTRA_EMAIL as a one-element array.
            intent.setData(Uri.parse("mailto:"));

            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{v.getTag().toString()});

            // Starting only when some activity resolves the intent avoids
            // ActivityNotFoundException on devices without a mail app.
            if(intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
        }
        else if (v.getId() == R.id.rogersLogoImageView) {
            // Trace: the first tap sets the count to 1; each later tap within 500 ms adds one. A
            // slower tap resets to 0 without counting, so the next tap starts again at 1. The
            // seventh quick tap reaches 7 and opens the debug screen.
            if(clickCount == 0) {
                ++clickCount;
                lastClickedTime = System.currentTimeMillis();
            } else {
                long timeCurrent = System.currentTimeMillis();

                if ((timeCurrent - lastClickedTime) < DEBUG_MENU_PRESS_TIMEOUT) {
                    ++clickCount;
                    lastClickedTime = timeCurrent;
                } else {
                    // reset to start, ignoring this latest click attempt:
                    clickCount = 0;
                }
                // The count is reset before the fragment opens, so returning to this panel needs a
                // fresh run of seven taps.
                if(clickCount == DEBUG_MENU_PRESSES) {
                    // secret rogers logo pinged enough! Screen transition to new fragment:
                    this.clickCount = 0;

                    Sideset_Auth authFragment = Sideset_Auth.newInstance();
                    Bundle debugArgs = new Bundle();
                    // Reads the static lastArgs, which may come from a later panel than this one,
                    // and is an empty Bundle if the last panel got null args.
                    debugArgs.putString("logo_image_url", LegalView.lastArgs.getString(APP_LOGO_URL_KEY));
                    debugArgs.putString("adswizz_enabled_flag", (AdvertisingManager.INSTANCE.isAdswizzEnabled() ? "Enabled!" : "Disabled!"));

                    if(TextUtils.equals(LegalView.lastArgs.getString(URL_DECORATED), LegalView.lastArgs.getString(URL_NONDECORATED))) {
                        debugArgs.putString("url_nondecorated", LegalView.lastArgs.getString(URL_NONDECORATED));
                        debugArgs.putString("url_decorated", LegalView.lastArgs.getString(URL_DECORATED));
                    }
                    else {
                        debugArgs.putString("url_decorated", LegalView.lastArgs.getString(URL_DECORATED));
                        debugArgs.putString("url_nondecorated", LegalView.lastArgs.getString(URL_NONDECORATED));
                    }

                    String runTime_appname;
                    String runTime_verName_verCode;

                    // Fixed placeholder; no channel id is looked up here.
                    debugArgs.putString("uairship_channelid", "presently n/a");

                    String.valueOf(activity.getApplicationContext().getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
                    // Uses the application label when it is non-empty, otherwise the "presently
                    // n/a" placeholder.
                    if (!activity.getApplicationContext().getApplicationInfo().loadLabel(activity.getPackageManager()).toString().isEmpty()) {
                        runTime_appname = activity.getApplicationContext().getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
                        debugArgs.putString("appname", runTime_appname);
                    } else
                        debugArgs.putString("appname", "presently n/a");

                    // Builds "versionName-versionCode", for example "2.1" and 45 give "2.1-45"; a
                    // null or empty version name gives the placeholder.
                    try {
                        final PackageInfo packageInfo = activity.getApplicationContext().getPackageManager().getPackageInfo(activity.getApplicationContext().getPackageName(), 0);
                        if (packageInfo.versionName != null && !packageInfo.versionName.isEmpty()) {
                            String.valueOf(packageInfo.versionCode);
                            if (!String.valueOf(packageInfo.versionCode).isEmpty()) {
                                runTime_verName_verCode = packageInfo.versionName + "-" + String.valueOf(packageInfo.versionCode);
                                debugArgs.putString("version_name_code", runTime_verName_verCode);
                            } else
                                debugArgs.putString("version_name_code", packageInfo.versionName);
                        } else
                            debugArgs.putString("version_name_code", "presently n/a");
                    } catch (PackageManager.NameNotFoundException e) {
                        // If the package cannot be found, the "version_name_code" key is left
                        // unset and the fragment still opens.
                        e.printStackTrace();
                    }

                    // The package name fills "bundleid", with the placeholder if it is null or
                    // empty.
                    if (activity.getPackageName() != null && !activity.getPackageName().isEmpty())
                        debugArgs.putString("bundleid", activity.getPackageName());
                    else
                        debugArgs.putString("bundleid", "presently n/a");


                    // for the debug data
                    debugArgs.putString("invoke_source", LegalView.NAME);

                    // The fragment replaces whatever is in the R.id.flo_legal_view container,
                    // under the tag "SIDESET_AUTH".
                    authFragment.setArguments(debugArgs);
                    FragmentTransaction tran = activity.getSupportFragmentManager().beginTransaction();

                    getId();
                    getRootView().getId();
                    tran.replace(R.id.flo_legal_view, authFragment, "SIDESET_AUTH");
                    // Adding to the back stack lets the back button pop the debug fragment and
                    // restore the previous content.
                    tran.addToBackStack(null); // for "back"

                    // commit & wrap up:
                    tran.commit();
                }
            }
        } else {
            // Remaining views (privacy, political ad, terms, social logos) carry URL tags from the
            // constructor; a null tag means no link was supplied.
            if (v.getTag() == null) {
                return;
            }

            startBrowserWithUrl(v.getTag().toString());
        }
    }

    /**
     * Null or empty URLs are ignored, so views without a link do nothing.
     */
    private void startBrowserWithUrl(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        // Only strings matching the platform's WEB_URL pattern open in a browser; anything else is
        // silently ignored.
        if (Patterns.WEB_URL.matcher(url).matches()) {
            Intent startBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(startBrowser);
        }
    }

}
