/*
 * Ties a Brightcove video view to the video catalogue and to IMA ads. Each playId begins with
 * stop(), which drops the listeners, ad timeout and IMA objects of the previous call, then
 * registers new listeners and looks the video up asynchronously. The catalogue answer either
 * starts the content or opens an ad break. A break ends through onAdFailed or endAdBreak; both are
 * guarded by adBreakOver, so a late error or timeout does nothing. The subclass must set player
 * before any public method is called.
 */
package com.prilano.library.video.brightcove;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brightcove.player.display.VideoDisplayComponent;
import com.brightcove.player.edge.Catalog;
import com.brightcove.player.edge.VideoListener;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.EventType;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.prilano.library.util.Logs;
import com.prilano.library.video.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import java9.util.function.Consumer;

/**
 * A Brightcove video view (inflated by the subclass into {@link #player}) with a message text and
 * a loading spinner above it. playId finds the video in the video catalogue (its base address is
 * the video_catalogue_url setting), plays its ads first through IMA when ads are asked for, then
 * the video, and reports both through the OnEventCallbacks.
 * <p>
 * Ads: the ad tag (at the ad_tag_url setting) goes to IMA. An IMA error, or no answer within
 * {@link #AD_REQUEST_TIMEOUT_MS}, ends the ad break with onAdError; the ad break's end
 * (onAdBreakCompleted) always starts the video.
 */
public abstract class BrightcoveBasePlayer<T extends BaseVideoView> extends RelativeLayout {
    public static final String NAME = "BrightcoveBasePlayer";
    /**
     * Milliseconds the ad loader has, counted from requestAds, before adTimeout ends the ad break.
     */
    public static final int AD_REQUEST_TIMEOUT_MS = 8000;

    /** The video catalogue's base address; null means the video_catalogue_url setting. */
    public static String catalogueUrl;

    protected T player;
    /** Shows why a video cannot play. */
    protected final TextView textView;
    /** Turns while the video is looked up. */
    protected final ProgressBar progressBar;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Token to event type of the listeners that this player added to the video view. */
    private final Map<Integer, String> listeners = new LinkedHashMap<>();
    /**
     * Reports a missing ad answer as an ad failure. It is removed again when ads load, when they
     * fail, or when the player stops.
     */
    private final Runnable adTimeout = () -> onAdFailed("no answer from the ad server");
    private boolean loggingEnabled;
    private boolean eventLoggingEnabled;
    /**
     * The parameters of the latest playId; the ad callbacks read onEventCallbacks from here.
     */
    private Parameters parameters = new Parameters();
    /**
     * The video found by the catalogue. Both videoInfo and the ad progress provider read it, so
     * both need a found video.
     */
    private Video video;
    private AdsLoader adsLoader;
    private AdsManager adsManager;
    /**
     * True whenever no ad break is running. It is false only from requestAds until the break ends
     * or stop() runs.
     */
    private boolean adBreakOver = true;

    public BrightcoveBasePlayer(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final LayoutParams centered = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        centered.addRule(CENTER_IN_PARENT);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setVisibility(GONE);
        addView(textView, centered);
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(centered));
    }

    public T getPlayer() {
        return player;
    }

    public VideoDisplayComponent getVideoDisplayComponent() {
        return player.getVideoDisplay();
    }

    /** Logs this player's steps and errors, and (second switch) every event it hears. */
    public void setLoggingEnabled(final boolean loggingEnabled, final boolean eventLoggingEnabled) {
        this.loggingEnabled = loggingEnabled;
        this.eventLoggingEnabled = eventLoggingEnabled;
    }

    public void seekToAndStart(final int positionMs) {
        player.seekTo(positionMs);
        player.start();
    }

    public void playId(final String videoId, final String accountId, final String policyKey,
                       final Consumer<Parameters> parameters) {
        // The consumer fills a fresh Parameters that starts with defaults, so it sets only what it
        // needs.
        final Parameters given = new Parameters();
        parameters.accept(given);
        playId(videoId, accountId, policyKey, given);
    }

    public void playId(final String videoId, final String accountId, final String policyKey,
                       final Parameters parameters) {
        // Without this, each call would add three more emitter listeners, and an earlier ad
        // timeout could still fire.
        stop();
        this.parameters = parameters;
        if (parameters.mediaController != null) {
            player.setMediaController(parameters.mediaController);
        }
        // These lambdas use the parameters passed to this call, not the field. The next stop()
        // removes them.
        listen(EventType.PROGRESS, event -> parameters.onEventCallbacks.onProgress(videoInfo(event)));
        listen(EventType.COMPLETED, event -> parameters.onEventCallbacks.onComplete(videoInfo(event)));
        listen(EventType.ERROR, event -> log("playback error " + event.properties.get("error")));

        textView.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
        final String baseUrl = catalogueUrl != null ? catalogueUrl : getResources().getString(R.string.video_catalogue_url);
        log("playId " + videoId);
        new Catalog(baseUrl, accountId, policyKey).findVideoByID(videoId, new VideoListener() {
            @Override
            public void onVideo(final Video found) {
                progressBar.setVisibility(GONE);
                video = found;
                player.add(found);
                // A null tag comes from having no ad parameters, or no ad unit or zone in them; in
                // that case the content starts at once.
                final String adTagUrl = parameters.adParameters == null ? null
                        : parameters.adParameters.adTagUrl(getResources().getString(R.string.ad_tag_url), videoId);
                if (adTagUrl == null) {
                    player.start();
                } else {
                    requestAds(adTagUrl, parameters.adParameters);
                }
            }

            @Override
            public void onError(final String error) {
                log(error);
                progressBar.setVisibility(GONE);
                textView.setText(error);
                textView.setVisibility(VISIBLE);
            }
        });
    }

    /** Stops the ads and stops hearing the video view; subclasses release the player before this. */
    public void onDestroy() {
        stop();
    }

    private void stop() {
        // Cancels the pending timeout first, so it cannot fire against the next video.
        handler.removeCallbacks(adTimeout);
        adBreakOver = true;
        // Each listener is removed by its event type and the token that on() returned.
        for (final Map.Entry<Integer, String> listener : listeners.entrySet()) {
            player.getEventEmitter().off(listener.getValue(), listener.getKey());
        }
        listeners.clear();
        if (adsManager != null) {
            adsManager.destroy();
            adsManager = null;
        }
        if (adsLoader != null) {
            adsLoader.release();
            adsLoader = null;
        }
    }

    /**
     * Builds an IMA loader on this view, asks it for the ads at adTagUrl and starts the timeout.
     * The answer arrives in the loaded listener or the error listener.
     */
    private void requestAds(final String adTagUrl, final AdParameters adParameters) {
        log("ads " + adTagUrl);
        final ImaSdkFactory factory = ImaSdkFactory.getInstance();
        final ImaSdkSettings settings = factory.createImaSdkSettings();
        adParameters.imaSdkSettings.accept(settings);
        final AdDisplayContainer container = ImaSdkFactory.createAdDisplayContainer(player,
                ImaSdkFactory.createSdkOwnedPlayer(getContext(), player));
        adsLoader = factory.createAdsLoader(getContext(), settings, container);
        adsLoader.addAdErrorListener(errorEvent -> onAdFailed(errorEvent.getError().getMessage()));
        // The ads arrived in time: the timeout is cancelled and the manager is wired and
        // initialised with the caller's rendering settings. ADS_MANAGER_LOADED then carries the
        // manager under "adsManager".
        adsLoader.addAdsLoadedListener(loadedEvent -> {
            handler.removeCallbacks(adTimeout);
            adsManager = loadedEvent.getAdsManager();
            adsManager.addAdErrorListener(errorEvent -> onAdFailed(errorEvent.getError().getMessage()));
            adsManager.addAdEventListener(this::onAdEvent);
            final AdsRenderingSettings renderingSettings = factory.createAdsRenderingSettings();
            adParameters.adsRenderingSettings.accept(renderingSettings);
            adsManager.init(renderingSettings);
            emit(EventType.ADS_MANAGER_LOADED, "adsManager", adsManager);
        });
        final AdsRequest request = factory.createAdsRequest();
        request.setAdTagUrl(adTagUrl);
        // IMA sees the content's position against its duration, or "not ready" while the duration
        // is zero or less.
        request.setContentProgressProvider(() -> video.getDuration() > 0
                ? new VideoProgressUpdate(player.getCurrentPosition(), video.getDuration())
                : VideoProgressUpdate.VIDEO_TIME_NOT_READY);
        // Set before the timeout is posted and the request sent, so the guards do not drop a
        // failure from either step.
        adBreakOver = false;
        handler.postDelayed(adTimeout, AD_REQUEST_TIMEOUT_MS);
        adsLoader.requestAds(request);
    }

    private void onAdEvent(final AdEvent adEvent) {
        if (eventLoggingEnabled) {
            Logs.d(NAME, "ad event " + adEvent.getType());
        }
        switch (adEvent.getType()) {
            // LOADED starts the ads and CONTENT_PAUSE_REQUESTED pauses the content.
            // CONTENT_RESUME_REQUESTED ends the break, which starts the content. Other types are
            // only logged, and only when event logging is on.
            case LOADED:
                adsManager.start();
                break;
            case CONTENT_PAUSE_REQUESTED:
                player.pause();
                break;
            case CONTENT_RESUME_REQUESTED:
                endAdBreak();
                break;
            case COMPLETED:
                // The emitted AD_COMPLETED event, holding the IMA event under "adEvent", is handed
                // to the callback along with the ad.
                parameters.onEventCallbacks.onAdComplete(adEvent.getAd(), adEvent,
                        emit(EventType.AD_COMPLETED, "adEvent", adEvent));
                break;
            default:
                break;
        }
    }

    private void onAdFailed(final String message) {
        // Once the break has ended, a second error or the timeout is ignored, so onAdError fires
        // at most once per break.
        if (adBreakOver) {
            return;
        }
        handler.removeCallbacks(adTimeout);
        log("ad error " + message);
        // A current ad exists only once a manager has loaded. The IMA event is always passed as
        // null.
        parameters.onEventCallbacks.onAdError(adsManager != null ? adsManager.getCurrentAd() : null, null,
                emit(EventType.AD_ERROR, "error", message));
        endAdBreak();
    }

    private void endAdBreak() {
        if (adBreakOver) {
            return;
        }
        adBreakOver = true;
        // AD_BREAK_COMPLETED is emitted with an empty property map, and its Event goes to the
        // callback before the content starts.
        parameters.onEventCallbacks.onAdBreakCompleted(emit(EventType.AD_BREAK_COMPLETED, null, null));
        player.start();
    }

    private void listen(final String eventType, final EventListener listener) {
        // Registers through the view's emitter and keeps the returned token so stop() can remove
        // the listener. When event logging is on, the wrapper logs each event first.
        listeners.put(player.getEventEmitter().on(eventType, event -> {
            if (eventLoggingEnabled) {
                Logs.d(NAME, event.getType() + " " + event.properties);
            }
            listener.processEvent(event);
        }), eventType);
    }

    /**
     * Returns the Event the emitter produced, so callers can pass it to callbacks. A null key
     * sends an empty property map.
     */
    private Event emit(final String eventType, final String key, final Object value) {
        final Map<String, Object> properties = new HashMap<>();
        if (key != null) {
            properties.put(key, value);
        }
        return player.getEventEmitter().emit(eventType, properties);
    }

    /**
     * The position is read when the event is handled, not taken from the event.
     */
    private VideoInfo videoInfo(final Event event) {
        return new VideoInfo(video, event, player.getCurrentPosition());
    }

    private void log(final String message) {
        if (loggingEnabled) {
            Logs.d(NAME, message);
        }
    }
}
