/*
 * Full-screen activity that plays one Brightcove video by id with IMA ads, configured entirely
 * from the launching Intent's extras. onCreate reads the extras into fields and builds an optional
 * media controller with a share button. It then wires playback and ad callbacks that can end the
 * activity with a result, and starts playback. Callers get RESULT_OK when the video completes
 * after progress was seen, or when an ad ends or fails and closeAfterAd is set, and
 * RESULT_CANCELED on back. onDestroy restores the initial orientation extra.
 */
package com.prilano.radio.library.util;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.brightcove.player.event.Event;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.prilano.library.util.Activities;
import com.prilano.library.util.Devices;
import com.prilano.library.util.Intents;
import com.prilano.library.video.brightcove.AdParameters;
import com.prilano.library.video.brightcove.BrightcoveExoPlayer;
import com.prilano.library.video.brightcove.ExtendedBrightcoveMediaController;
import com.prilano.library.video.brightcove.OnEventCallbacks;
import com.prilano.library.video.brightcove.Parameters;
import com.prilano.library.video.brightcove.VideoInfo;
import com.prilano.radio.library.R;

import java.util.List;

import java9.util.Optional;

/**
 * Plays videos.
 */

public class VideoPlayer extends AppCompatActivity {
    private static final String TAG = VideoPlayer.class.getSimpleName();
    /**
     * These are the keys of the Intent extras read in onCreate; launchers must use these names.
     */
    public static final String STATION_NAME = "stationName";
    public static final String VIDEO_ID = "videoId";
    public static final String VIDEO_TITLE = "VIDEO_TITLE";
    public static final String AD_UNIT_ID = "adUnitId";
    public static final String AD_ZONE = "adZone";
    public static final String CMS_ID = "cmsId";
    public static final String DESCRIPTION_URL = "descriptionUrl";
    public static final String CLOSE_AFTER_AD = "closeAfterAd";
    public static final String INITIAL_ORIENTATION = "initial_orientation";
    public static final String ACCOUNT_TOKEN = "accountToken";
    public static final String VIDEO_URL = "videoUrl";

    /** this extra value holds the position of the selected video in the list */
    public static final String POSITION_IN_LIST = "positionInList";

    public static final String WITH_MEDIA_CONTROLLER = "withMediaController";

    private String mAdDescriptionUrl;
    private String adUnitId;
    private boolean mCloseAfterAd;
    private int mInitialOrientation;
    private String mStationName;
    private String mVideoTitle = "";
    private String mVideoId = "";
    private boolean withMediaController = true;
    private int mPositionInList = 0;
    private String adZone = "";
    /**
     * onProgress sets this once playback has moved, and nothing clears it. onComplete uses it to
     * tell a real end from an early completion event.
     */
    private boolean playbackStarted = false;
    private String mLink  = "";
    private boolean videoStart = false;
    private String applicationName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);
        Devices.toFullScreen(this, true, true, true, true);
        // Spaces are stripped, so an app named My Radio App appears as MyRadioApp in the share
        // message.
        applicationName = Devices.getAppName(this).replace(" ", "");
        String cmsId;
        mStationName = getIntent().getStringExtra(STATION_NAME);
        mVideoId = getIntent().getStringExtra(VIDEO_ID);
        mVideoTitle = getIntent().getStringExtra(VIDEO_TITLE);
        getIntent().getStringExtra(ACCOUNT_TOKEN);

        adZone = getIntent().getStringExtra(AD_ZONE);
        cmsId = getIntent().getStringExtra(CMS_ID);
        // Without a video url extra, the shared link falls back to the app's store listing, built
        // from the package name.
        mLink = (!TextUtils.isEmpty(getIntent().getStringExtra(VIDEO_URL))) ? getIntent().getStringExtra(VIDEO_URL) : "https://play.google.com/store/apps/details?id=" + getPackageName();

        mCloseAfterAd = getIntent().getBooleanExtra(CLOSE_AFTER_AD, false);
        withMediaController = getIntent().getBooleanExtra(WITH_MEDIA_CONTROLLER, true);
        // 0 is the default and means there is no orientation to restore in onDestroy.
        mInitialOrientation = getIntent().getIntExtra(INITIAL_ORIENTATION, 0);
        mPositionInList = getIntent().getIntExtra(POSITION_IN_LIST, 0);

        mAdDescriptionUrl = getIntent().getStringExtra(DESCRIPTION_URL);
        adUnitId = getIntent().getStringExtra(AD_UNIT_ID);

        final BrightcoveExoPlayer player = (BrightcoveExoPlayer) findViewById(R.id.player);
        player.setLoggingEnabled(false, false);

        final ExtendedBrightcoveMediaController mediaController;
        // The controller is built only when the view has an inner player and the extra allows it;
        // otherwise Parameters gets no controller.
        if (player.getPlayer() != null && withMediaController) {
            mediaController = new ExtendedBrightcoveMediaController.Builder(player.getPlayer(), 0).withShareButton(view -> {
                        // The share action does nothing once the activity is no longer valid;
                        // otherwise the controls are hidden before the chooser opens.
                        if (!Activities.isValid(VideoPlayer.this)) {
                            return;
                        } else {
                            player.getPlayer().getBrightcoveMediaController().hide();
                        }
                        // The share text is the message, then the title, then the link, one per
                        // line.
                        String shareMessage = String.format("I saw this story via the %s app:", applicationName);
                        String shareSubject = mVideoTitle;
                        String shareText = shareMessage + "\n" + mVideoTitle + "\n" + mLink;
                        String postContent = mVideoTitle;

                        // Targets come from social apps picked by the given package names,
                        // followed by email apps, and all are merged into one chooser.
                        List<Intent> mainIntents =
                                Intents.socialApps(
                                        VideoPlayer.this,
                                        postContent,
                                        shareMessage,
                                        "com.twitter.android.composer",
                                        "com.facebook");

                        mainIntents.addAll(
                                Intents.emailApps(
                                        VideoPlayer.this,
                                        shareSubject,
                                        shareText,
                                        null,
                                        null,
                                        "android.gm",
                                        "android.apps.inbox",
                                        "android.email"));

                        Intent mainIntent = Intents.chooser(
                                VideoPlayer.this,
                                getString(R.string.ua_share_dialog_title),
                                mainIntents.toArray(new Intent[mainIntents.size()]));

                        // A null chooser means no matching app was offered, so nothing is started.
                        if (mainIntent != null) {
                            startActivity(mainIntent);
                        }
                    }).build();
        } else {
            mediaController = null;
        }

        // the full screen button is not used here
        Optional.ofNullable(mediaController)
                .map(c -> c.fullScreen.getParent())
                .filter(p -> p instanceof ViewGroup)
                .ifPresent(p -> ((ViewGroup) p).removeView(mediaController.fullScreen));

        OnEventCallbacks eventCallbacks = new OnEventCallbacks() {

            @Override
            public void onComplete(VideoInfo videoInfo) {
                // A completion that arrives before any progress restarts the video from 0 instead
                // of closing. After progress, only an event of type completed, in any letter case,
                // sets RESULT_OK and finishes.
                if(playbackStarted) {
                    String eventType = videoInfo.getCurrentEvent().getType();
                    if (eventType.equalsIgnoreCase("completed")) {
                        setResult(RESULT_OK);
                        finish();
                    }
                } else {
                    player.seekToAndStart(0);
                }

            }

            @Override
            public void onProgress(VideoInfo videoInfo) {
                int duration = videoInfo.getVideo().getDuration();
                long currentPosition = videoInfo.getCurrentPosition();
                // Both a positive duration and a nonzero position are needed, so a progress report
                // at position 0 does not count as started.
                if(duration>0 && currentPosition != 0) {
                    playbackStarted = true;
                    if(!videoStart)
                    {
                        videoStart = true;
                    }
                }
            }

            @Override
            public void onAdComplete(Ad ad, AdEvent adEvent, Event event) {
                // finish() does not return from this method, so the seek to 0 below also runs when
                // the activity closes after the ad.
                if (mCloseAfterAd) {
                    setResult(RESULT_OK);
                    finish();
                }
                player.seekToAndStart(0);
            }


            @Override
            public void onAdError(Ad ad, AdEvent adEvent, Event event) {
                // Without closeAfterAd, an ad error leaves playback as it is.
                if (mCloseAfterAd) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        };

        Parameters parameters = new Parameters();
        if (mediaController!= null)
        parameters.mediaController(mediaController);
        parameters.onEventCallbacks(eventCallbacks);

        // A missing cmsId is passed on as empty, while adZone and adUnitId go through as read and
        // may be null.
        if (cmsId == null){
            cmsId = "";
        }


        AdParameters adParameters = new AdParameters(adZone, cmsId, adUnitId);
        // Tablets get the larger ads-rendering value: 3500, against 2000 on other screens.
        final int timeOut = (Devices.isTabletScreen(this)) ? 3500 : 2000;
        adParameters.descriptionUrl(mAdDescriptionUrl)
                .imaSdkSettings("")
                .adsRenderingSettings(timeOut);
        parameters.withAds(adZone, cmsId, adParameters);


        // Playback starts only here, after the controller, callbacks and ad settings are all in
        // Parameters.
        player.playId(mVideoId, "YOUR_BRIGHTCOVE_ACCOUNT_ID", "YOUR_BRIGHTCOVE_POLICY_KEY",parameters);

    }

    @Override
    protected void onDestroy() {
        // Only a nonzero extra is applied, so a launch without one leaves the orientation
        // untouched.
        if (mInitialOrientation != 0) {
            setRequestedOrientation(mInitialOrientation);

        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_CANCELED, even after the video or an ad has played.
        setResult(RESULT_CANCELED);
        finish();
    }

}
