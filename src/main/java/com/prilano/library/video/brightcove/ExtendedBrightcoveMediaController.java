/*
 * Builds a Brightcove media controller whose control bar is customized from Builder options: the
 * private constructor runs the base controller with the chosen layout, looks up the standard
 * controls, then adds optional share and cast buttons, hooks ad cue point markers onto the seek
 * bar and finally removes the controls the builder asked to hide. Callers set up a Builder through
 * its chained setters and call build; each setter only stores a value, and every change to the
 * views happens in the constructor. Controls are exposed as public final fields, with share and
 * cast left null when not requested.
 */
package com.prilano.library.video.brightcove;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;

import com.brightcove.player.mediacontroller.BrightcoveControlBar;
import com.brightcove.player.mediacontroller.BrightcoveMediaController;
import com.brightcove.player.mediacontroller.BrightcoveSeekBar;
import com.brightcove.player.view.BaseVideoView;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.prilano.library.video.R;

import java.util.ArrayList;
import java.util.List;

import java9.util.Optional;

public class ExtendedBrightcoveMediaController extends BrightcoveMediaController {
    public static final String NAME = "ExtendedBrightcoveMediaController";

    /**
     * Every control field keeps its reference even when the builder removed that view, so a hidden
     * control is still non-null but detached.
     */
    public final Button live;
    public final Button captions;
    public final Button fullScreen;

    public final ViewGroup bottomContainer;

    public final Button play;
    public final Button rewind;
    public final TextView currentTime;
    public final BrightcoveSeekBar seekBar;
    public final TextView endTime;
    public final ViewGroup topContainer;

    /**
     * share is null without a share listener, and cast is null unless withCastButton was called.
     */
    public final ImageButton share;
    public final MediaRouteButton cast;

    private ExtendedBrightcoveMediaController(final Builder builder) {
        super(builder.baseVideoView, builder.layoutId);

        // Initialize the default references
        final BrightcoveControlBar brightcoveControlBar = getBrightcoveControlBar();
        removeListener("configurationChanged");
        play = brightcoveControlBar.findViewById(R.id.play);
        rewind = brightcoveControlBar.findViewById(R.id.rewind);
        currentTime = brightcoveControlBar.findViewById(R.id.current_time);
        endTime = brightcoveControlBar.findViewById(R.id.end_time);
        seekBar = brightcoveControlBar.findViewById(R.id.seek_bar);
        // The top and bottom containers are the parents of the seek bar and the live button, read
        // before any view is removed below.
        topContainer = (ViewGroup) seekBar.getParent();

        live = brightcoveControlBar.findViewById(R.id.live);
        captions = brightcoveControlBar.findViewById(R.id.captions);
        fullScreen = brightcoveControlBar.findViewById(R.id.full_screen);
        // Bottom alignment unless alignBottom(false) was called on the builder.
        brightcoveControlBar.setAlign(builder.alignBottom);
        bottomContainer = (ViewGroup) live.getParent();

        // share and cast buttons are placed right after the rewind button
        final Context context = brightcoveControlBar.getContext();
        final ViewGroup parent = (ViewGroup) play.getParent();
        final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) play.getLayoutParams();
        // The index comes from rewind within the play button's parent; if rewind sits elsewhere,
        // indexOfChild gives -1 and new buttons go in at index 0. Share and cast both insert at
        // this same index, so cast, added second, lands before share: with rewind at 1, share goes
        // to 2, then cast takes 2 and pushes share to 3.
        final int addToIndex = parent.indexOfChild(rewind) + 1;

        // Add the share button
        if (builder.shareOnClickListener != null) {
            // Copies the play button's size and margins, then stretches the height to the full
            // row.
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(marginLayoutParams);
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

            share = new ImageButton(context);
            share.setBackground(null);
            share.setImageResource(R.drawable.ic_share_white);
            share.setAdjustViewBounds(true);
            share.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            share.setOnClickListener(builder.shareOnClickListener);

            parent.addView(share, addToIndex, layoutParams);
        } else {
            share = null;
        }

        // Add the ad markers once the ads manager is loaded
        if (builder.adMarkersWidth > 0 && builder.adMarkersHeight > 0) {
            // Each adsManagerLoaded event is checked step by step: a null event, missing
            // properties, no adsManager entry or a value that is not an AdsManager ends the chain
            // without error.
            addListener("adsManagerLoaded", event -> Optional.ofNullable(event)
                    .map(loadedEvent -> loadedEvent.properties)
                    .map(eventMap -> eventMap.get("adsManager"))
                    .filter(eventAdsManager -> eventAdsManager instanceof AdsManager)
                    .map(eventAdsManager -> ((AdsManager) eventAdsManager).getAdCuePoints())
                    .ifPresent(adMarkerValues -> {
                        // Marker style is reapplied on every matching event, and the markers are
                        // added again each time.
                        seekBar.setMarkerColor(builder.adMarkersColor);
                        seekBar.setMarkerWidth(builder.adMarkersWidth);
                        seekBar.setMarkerHeight(builder.adMarkersHeight);

                        // Cue points are in seconds and the seek bar in milliseconds, so 12.5
                        // becomes 12500; null entries are skipped.
                        for (final Float adMarkerValue : adMarkerValues) {
                            Optional.ofNullable(adMarkerValue)
                                    .ifPresent(adMarker -> {
                                                // a negative cue point is a post-roll and goes at the end
                                                final int progress = adMarker < 0
                                                        ? seekBar.getMax()
                                                        : (int) (adMarker * 1000);
                                                seekBar.addMarker(progress);
                                            }
                                    );
                        }
                    }));
        }

        // Add the cast button
        if (builder.withCast) {
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(marginLayoutParams);
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

            cast = (MediaRouteButton) LayoutInflater.from(context)
                    .inflate(R.layout.mediaroutebutton, parent, false);
            // Starts hidden, taking no space in the row.
            cast.setVisibility(View.GONE);

            parent.addView(cast, addToIndex, layoutParams);

            // A drawable id of 0 or less, or missing resources, keeps the button's default remote
            // indicator.
            if (builder.castRemoteIndicatorDrawableId > 0 && context.getResources() != null) {
                cast.setRemoteIndicatorDrawable(context.getResources().getDrawable(builder.castRemoteIndicatorDrawableId));
            }
        } else {
            cast = null;
        }

        // Remove the unneeded buttons
        if (builder.hideFullScreen) {
            ((ViewGroup) fullScreen.getParent()).removeView(fullScreen);
        }

        // Hidden controls are detached from whatever parent holds them; this runs after the
        // insertions above, so addToIndex was computed with rewind still in place.
        if (builder.hideRewind) {
            ((ViewGroup) rewind.getParent()).removeView(rewind);
        }

        if (builder.hideSeekBar) {
            ((ViewGroup) seekBar.getParent()).removeView(seekBar);
        }

        if (builder.hideCurrentTime) {
            ((ViewGroup) currentTime.getParent()).removeView(currentTime);
        }

        if (builder.hideEndTime) {
            ((ViewGroup) endTime.getParent()).removeView(endTime);
        }
    }

    /**
     * Collects options for the controller; every setter returns this for chaining, and build makes
     * a new controller from the current settings.
     */
    public static final class Builder {
        private final BaseVideoView baseVideoView;
        private final int layoutId;
        private final List<Float> adMarkers;
        private int adMarkersColor;
        private float adMarkersWidth;
        private int adMarkersHeight;
        private View.OnClickListener shareOnClickListener;
        private int castRemoteIndicatorDrawableId;
        private boolean hideFullScreen;
        private boolean hideRewind;
        private boolean hideSeekBar;
        private boolean hideCurrentTime;
        private boolean hideEndTime;
        private boolean withCast;
        private boolean alignBottom = true;

        public Builder(final BaseVideoView baseVideoView, final int layoutId) {
            this.baseVideoView = baseVideoView;
            // A layoutId of 0 or less falls back to the library's own controller layout.
            this.layoutId = layoutId > 0
                    ? layoutId
                    : R.layout.extendedbrightcovemediacontroller_;
            adMarkers = new ArrayList<>();
        }

        public Builder hideFullScreen() {
            hideFullScreen = true;
            return this;
        }

        public Builder hideRewind() {
            hideRewind = true;
            return this;
        }

        public Builder hideSeekBar() {
            hideSeekBar = true;
            return this;
        }

        public Builder hideCurrentTime() {
            hideCurrentTime = true;
            return this;
        }

        public Builder hideEndTime() {
            hideEndTime = true;
            return this;
        }

        /**
         * Markers stay off unless both the width and the height passed here are above zero.
         */
        public Builder showAdMarkers(final int adMarkersColor,
                                     final float adMarkersWidth,
                                     final int adMarkersHeight) {
            this.adMarkersColor = adMarkersColor;
            this.adMarkersWidth = adMarkersWidth;
            this.adMarkersHeight = adMarkersHeight;
            return this;
        }

        public Builder withShareButton(final View.OnClickListener shareOnClickListener) {
            this.shareOnClickListener = shareOnClickListener;
            return this;
        }

        /**
         * Enables the cast button; an id of 0 or less keeps its default remote indicator.
         */
        public Builder withCastButton(final int castRemoteIndicatorDrawableId) {
            withCast = true;
            this.castRemoteIndicatorDrawableId = castRemoteIndicatorDrawableId;
            return this;
        }

        public Builder alignBottom(final boolean alignBottom) {
            this.alignBottom = alignBottom;
            return this;
        }

        public ExtendedBrightcoveMediaController build() {
            return new ExtendedBrightcoveMediaController(this);
        }
    }
}
