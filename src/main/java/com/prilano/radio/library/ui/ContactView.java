/*
 * Shows a full-screen contact card for the current show and a column of contact actions, all
 * driven by the Bundle passed to the constructor. The constructor inflates the layout, hides
 * actions whose data or device support is missing, and wires the click handlers. It also builds a
 * staggered slide-in and slide-out animation and parks every action row one screen height below
 * its place. Attaching to a window plays the slide-in. Cancel or Chat plays the slide-out, whose
 * last step notifies the activity. Actions launch app choosers, and some fall back to loading a
 * page into an embedded WebView.
 */
package com.prilano.radio.library.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.prilano.library.util.Devices;
import com.prilano.library.util.Intents;
import com.prilano.library.util.Views;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class ContactView extends FrameLayout implements View.OnClickListener {

    /**
     * Set as this view's tag in the constructor, so the view can be found by tag.
     */
    public static final String NAME = "ContactView";
    /**
     * Bundle keys read by the constructor and onClick; all hold strings except KEY_CHAT_ENABLED,
     * which is a boolean.
     */
    public static final String KEY_PHONE = "contact_phone";
    public static final String KEY_INFO = "contact_info";
    public static final String KEY_SMS = "contact_sms";
    public static final String KEY_TWITTER = "contact_twitter";
    public static final String KEY_FACEBOOK = "contact_fb";
    public static final String KEY_REQUEST = "contact_request";
    public static final String KEY_IMG_URL = "contact_img";
    public static final String KEY_TIME = "contact_time";
    public static final String KEY_CHAT_ENABLED = "chat_enabled";
    public static final String KEY_SHOW_NAME = "show_name";
    public static final String KEY_SHOW_URL = "show_url";

    /**
     * Cast directly from the constructor's Context, so the view can only be built with an
     * ApplicationActivity; any other Context throws ClassCastException.
     */
    private ApplicationActivity activity;
    private Bundle args;
    private View root;
    /**
     * Created in the constructor and added to webViewContainer at its end; animateViewsOffScreen
     * removes it from the container again.
     */
    public WebView webView;
    public FrameLayout webViewContainer;
    /**
     * inAnims slides the rows up one after another; outAnims slides them back down in reverse
     * order and ends with translationOff.
     */
    private AnimatorSet inAnims, outAnims;
    /**
     * View ids captured in the constructor so onClick can tell which row was tapped.
     */
    private int djInfoId;
    private int textId;
    private int callId;
    private int chatId;
    private int tweetId;
    private int fbId;
    private int requestId;
    private int cancelId;


    /**
     * args must not be null, since it is read immediately; the view is meant to be added to a
     * parent that fills the screen.
     */
    public ContactView(Context context, Bundle args) {
        super(context);
        setTag(NAME);

        this.args = args;

        activity = (ApplicationActivity) context;

        // The view has no parent yet inside its constructor, so the layout is inflated detached
        // and added to this FrameLayout at the end with MATCH_PARENT params.
        root = activity.getLayoutInflater().inflate(R.layout.contactview, (ViewGroup) getParent(), false);
        webView = new WebView(activity);

        WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps link navigation inside this WebView rather than handing it
                // to another app.
                return false;
            }
        };
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(client);

        webViewContainer = (FrameLayout) root.findViewById(R.id.webViewContainer);

        TextView contactDjInfo = (TextView) root.findViewById(R.id.contactDjInfo);
        View contactCall = root.findViewById(R.id.contactCall);
        View contactText = root.findViewById(R.id.contactText);
        View contactChat = root.findViewById(R.id.contactChat);
        View contactTweet = root.findViewById(R.id.contactTweet);
        View contactFb = root.findViewById(R.id.contactFb);
        View contactRequest = root.findViewById(R.id.contactRequest);
        View contactCancel = root.findViewById(R.id.contactCancel);

        // The screen height in pixels is used as an offset large enough to push any row below the
        // visible area.
        int yTrans = Devices.screenDetails(activity).heightPixels;

        // Fades the whole card in over 500 ms while the rows are still off screen.
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(500);
        root.startAnimation(alpha);

        contactDjInfo.setOnClickListener(this);
        contactCall.setOnClickListener(this);
        contactText.setOnClickListener(this);
        contactChat.setOnClickListener(this);
        contactTweet.setOnClickListener(this);
        contactFb.setOnClickListener(this);
        contactRequest.setOnClickListener(this);
        contactCancel.setOnClickListener(this);

        djInfoId = contactDjInfo.getId();
        callId = contactCall.getId();
        textId = contactText.getId();
        chatId = contactChat.getId();
        tweetId = contactTweet.getId();
        fbId = contactFb.getId();
        requestId = contactRequest.getId();
        cancelId = contactCancel.getId();

        // The Call row needs both telephony support and a phone number; either check alone can
        // hide it.
        if (!Devices.hasTelephonySupport(activity.getApplicationContext())) {
            contactCall.setVisibility(GONE);
        }
        // Chat shows only when the Bundle enables it and the activity's station call letters equal
        // getStationCallLetters().
        if (!this.args.getBoolean(KEY_CHAT_ENABLED, false) || !activity.station.callLetters.equals(activity.getStationCallLetters())) {
            contactChat.setVisibility(GONE);
        }
        // getString with a default of "" means a missing key and an empty value both hide the row.
        if (this.args.getString(KEY_PHONE, "").equals("")) {
            contactCall.setVisibility(GONE);
        }
        if (this.args.getString(KEY_SMS, "").equals("")) {
            contactText.setVisibility(GONE);
        }
        if (this.args.getString(KEY_FACEBOOK, "").equals("")) {
            contactFb.setVisibility(GONE);
        }
        if (this.args.getString(KEY_TWITTER, "").equals("")) {
            contactTweet.setVisibility(GONE);
        }
        if (this.args.getString(KEY_REQUEST, "").equals("")) {
            contactRequest.setVisibility(GONE);
        }

        // Tapping the image, info text or time loads KEY_SHOW_URL into the web view after
        // URL-decoding it as UTF-8, so "%2F" becomes "/". A null or empty URL does nothing. Java
        // platforms always support UTF-8, so the catch is only there to satisfy the checked
        // exception.
        OnClickListener infoClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                String showUrl = args.getString(KEY_SHOW_URL);
                if (showUrl != null && !showUrl.equals("")) {
                    webViewContainer.setVisibility(VISIBLE);
                    try {
                        webView.loadUrl(URLDecoder.decode(showUrl, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        final ImageView djImage = (ImageView) root.findViewById(R.id.contactDjImage);
        // The image URL is decoded before loading, and the avatar drawable is shown both while
        // loading and when loading fails.
        Glide.with(activity.getApplicationContext())
                .load(Uri.decode(args.getString(KEY_IMG_URL)))
                .asBitmap()
                .error(R.drawable.icon_avatar)
                .placeholder(R.drawable.icon_avatar)
                .into(new BitmapImageViewTarget(djImage) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // Wraps the loaded bitmap in a circular drawable, so the image shows
                        // cropped to a circle instead of as a square.
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        djImage.setImageDrawable(circularBitmapDrawable);
                    }
                });
        contactDjInfo.setText(args.getString(KEY_INFO, ""));
        ((TextView) root.findViewById(R.id.contactDjTime)).setText(args.getString(KEY_TIME));

        djImage.setOnClickListener(infoClickListener);
        // A view holds only one click listener, so this replaces the listener set on contactDjInfo
        // earlier in the constructor.
        contactDjInfo.setOnClickListener(infoClickListener);
        root.findViewById(R.id.contactDjTime).setOnClickListener(infoClickListener);

        // Appends the station name after the row's existing label text. The span covers the whole
        // appended string, leading space included, and colours it.
        Spannable fb = new SpannableString(" " + activity.station.name);
        fb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.facebook)), 0, fb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) contactFb).append(fb);

        // Same pattern as the Facebook row, adding "@" and the show name; if the show name is
        // absent, string concatenation writes it as the text null.
        Spannable tweet = new SpannableString(" @" + args.getString(KEY_SHOW_NAME));
        tweet.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tweet)), 0, tweet.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) contactTweet).append(tweet);

        inAnims = new AnimatorSet();
        // Each row goes from yTrans back to the translationY it had before the setY calls below,
        // so these animators must be built first. Rows hidden with GONE still get their slot in
        // the sequence.
        inAnims.playSequentially(ObjectAnimator.ofFloat(contactDjInfo, View.TRANSLATION_Y, yTrans, contactDjInfo.getTranslationY()),
                ObjectAnimator.ofFloat(contactCall, View.TRANSLATION_Y, yTrans, contactCall.getTranslationY()),
                ObjectAnimator.ofFloat(contactText, View.TRANSLATION_Y, yTrans, contactText.getTranslationY()),
                ObjectAnimator.ofFloat(contactChat, View.TRANSLATION_Y, yTrans, contactChat.getTranslationY()),
                ObjectAnimator.ofFloat(contactTweet, View.TRANSLATION_Y, yTrans, contactTweet.getTranslationY()),
                ObjectAnimator.ofFloat(contactFb, View.TRANSLATION_Y, yTrans, contactFb.getTranslationY()),
                ObjectAnimator.ofFloat(contactRequest, View.TRANSLATION_Y, yTrans, contactRequest.getTranslationY()),
                ObjectAnimator.ofFloat(contactCancel, View.TRANSLATION_Y, yTrans, contactCancel.getTranslationY()));
        // AnimatorSet applies the duration and interpolator to every child. With eight rows at 50
        // ms each, the slide-in takes 400 ms after a 250 ms delay.
        inAnims.setDuration(50).setInterpolator(new AccelerateDecelerateInterpolator());
        inAnims.setStartDelay(250);

        // The info row leaves last, and the activity is told only when Views.isValid(activity)
        // returns true.
        final ObjectAnimator translationOff = ObjectAnimator.ofFloat(contactDjInfo, View.TRANSLATION_Y, contactDjInfo.getTranslationY(), yTrans);
        translationOff.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (Views.isValid(activity)) {
                    activity.onContactViewAnimationEnd();
                }
            }
        });
        outAnims = new AnimatorSet();
        // Plays in reverse order of inAnims, from Request down to the info row: 8 × 50 ms = 400 ms
        // before onContactViewAnimationEnd runs.
        outAnims.playSequentially(ObjectAnimator.ofFloat(contactRequest, View.TRANSLATION_Y, contactRequest.getTranslationY(), yTrans),
                ObjectAnimator.ofFloat(contactCancel, View.TRANSLATION_Y, contactCancel.getTranslationY(), yTrans),
                ObjectAnimator.ofFloat(contactFb, View.TRANSLATION_Y, contactFb.getTranslationY(), yTrans),
                ObjectAnimator.ofFloat(contactTweet, View.TRANSLATION_Y, contactTweet.getTranslationY(), yTrans),
                ObjectAnimator.ofFloat(contactChat, View.TRANSLATION_Y, contactChat.getTranslationY(), yTrans),
                ObjectAnimator.ofFloat(contactText, View.TRANSLATION_Y, contactText.getTranslationY(), yTrans),
                ObjectAnimator.ofFloat(contactCall, View.TRANSLATION_Y, contactCall.getTranslationY(), yTrans),
                translationOff);
        outAnims.setDuration(50).setInterpolator(new AccelerateInterpolator());

        // Before layout a view's top is 0, so setY(yTrans) gives the same offset as the
        // setTranslationY used for Cancel. Every row starts hidden until inAnims runs.
        contactDjInfo.setY(yTrans);
        contactCall.setY(yTrans);
        contactText.setY(yTrans);
        contactChat.setY(yTrans);
        contactTweet.setY(yTrans);
        contactFb.setY(yTrans);
        contactRequest.setY(yTrans);
        contactCancel.setTranslationY(yTrans);

        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webViewContainer.addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }


    @Override
    public void onClick(View view) {
        // Dispatches on the ids captured in the constructor; a tapped view matches at most one
        // branch.
        int id = view.getId();
        if (id == callId) {
            // Builds a chooser from the phone apps that can dial the number in KEY_PHONE.
            if (!args.getString(KEY_PHONE).isEmpty()) {
                activity.startActivity(Intents.chooser(activity, "Call", Intents.phoneApps(activity, args.getString(KEY_PHONE)).toArray(new Intent[1])));
            }
        } else if (id == textId) {
            // Opens an SMS chooser for the KEY_SMS number with an empty message body.
            activity.startActivity(Intents.chooser(activity, "Send Text", Intents.smsApps(activity, args.getString(KEY_SMS), "").toArray(new Intent[1])));
        } else if (id == chatId) {
            // Opens ChatFragment only if one is not already shown, so repeated taps don't stack
            // duplicates on the back stack.
            if (activity.getSupportFragmentManager().findFragmentByTag(ChatFragment.NAME) == null) {
                ChatFragment chat = ChatFragment.newInstance(null);
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.contentContainer, chat, ChatFragment.NAME)
                        .addToBackStack(ChatFragment.NAME)
                        .commit();
            }
            // The listener stays on outAnims. Every later run, including one from Cancel, also
            // collapses the player, and each Chat tap adds one more listener.
            outAnims.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    activity.playerView.collapsePlayer();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            outAnims.start();
        } else if (id == tweetId) {
            // Looks for apps matching the Twitter composer; with none, falls back to the web tweet
            // page with the KEY_TWITTER text appended as-is.
            List<Intent> tweets = Intents.socialApps(activity, "", args.getString(KEY_TWITTER), "com.twitter.android.composer");
            if (tweets != null && !tweets.isEmpty()) {
                activity.startActivity(Intents.chooser(activity, "Tweet", tweets.toArray(new Intent[1])));
            } else {
                if (!args.getString(KEY_TWITTER).isEmpty()) {
                    webViewContainer.setVisibility(VISIBLE);
                    webView.loadUrl("http://twitter.com/intent/tweet?text=" + args.getString(KEY_TWITTER));
                }
            }
        } else if (id == fbId) {
            // Looks for Facebook apps; with none, KEY_FACEBOOK itself is loaded as a URL in the
            // embedded web view.
            List<Intent> fbs = Intents.socialApps(activity, "", args.getString(KEY_FACEBOOK), "com.facebook");
            if (fbs != null && !fbs.isEmpty()) {
                activity.startActivity(Intents.chooser(activity, "Facebook", fbs.toArray(new Intent[1])));
            } else {
                if (!args.getString(KEY_FACEBOOK).isEmpty()) {
                    webViewContainer.setVisibility(VISIBLE);
                    webView.loadUrl(args.getString(KEY_FACEBOOK));
                }
            }
        } else if (id == requestId) {
            // Opens the station's requestASongUrl in whatever app handles it. KEY_REQUEST only
            // decides whether this row is shown.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(activity.station.requestASongUrl));
            activity.startActivity(i);
        } else if (id == cancelId) {
            animateViewsOffScreen();
        }
    }


    /**
     * Clears the embedded page, slides the rows out and fades the card. The 500 ms fade starts 250
     * ms in and ends at 750 ms, well after the 400 ms slide-out.
     */
    public void animateViewsOffScreen() {
        root.setVisibility(VISIBLE);
        webViewContainer.removeAllViews();
        outAnims.start();
        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        alpha.setDuration(500);
        alpha.setStartOffset(250);
        root.startAnimation(alpha);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The slide-in starts once the view is attached to a window, so the rows rise after its
        // 250 ms start delay.
        inAnims.start();
    }
}
