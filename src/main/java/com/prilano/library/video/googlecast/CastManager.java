/*
 * Wraps the Cast framework's shared context in one object that screens can create, register route
 * buttons with, and subscribe to for cast events. The constructor asks Play services whether it is
 * available. If it is not, or obtaining the context throws, isEnabled stays false, a notification
 * is posted, and it is posted again whenever an activity is created. When enabled, an
 * app-visibility listener attaches the cast-state, session and remote-media listeners when the app
 * comes to the foreground and detaches them when it goes to the background. The cast-state
 * listener stores the latest state in castDeviceState, which drives button visibility and
 * getRemoteMediaClient, and passes changes to every live OnCastEvents subscriber. localMediaStart
 * turns a MediaDetails into a MediaInfo and loads it on the connected session.
 */
package com.prilano.library.video.googlecast;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.AppVisibilityListener;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CastManager {

    /**
     * Log tag; also the prefix of every FUNCTION_TAG, so each log line names the listener and
     * callback that wrote it.
     */
    public static final String NAME = "CastManager";

    /**
     * Fixed in the constructor: true exactly when a CastContext was obtained. Every listener and
     * most public methods return early or do nothing when it is false.
     */
    public final boolean isEnabled;
    /**
     * Null exactly when isEnabled is false, so the castContext null checks beside isEnabled always
     * agree with it.
     */
    private final CastContext castContext;
    /**
     * Held weakly so a registered button does not keep its view and activity alive. Cleared
     * references are dropped the next time updateMediaRouteButtonsVisibility or
     * unregisterMediaRouteButton walks the list.
     */
    private final List<WeakReference<MediaRouteButton>> mediaRouteButtons;
    /**
     * Subscribers, held weakly. Each dispatch loop removes cleared entries through its iterator. A
     * subscriber must not call addOnCastEvents or removeOnCastEvents from inside a callback,
     * because the ArrayList iterator would then throw ConcurrentModificationException on its next
     * step.
     */
    private List<WeakReference<OnCastEvents>> onCastEventsList;
    private IntroductoryOverlay introductoryOverlay;

    /**
     * Details last passed to localMediaStart. They are stored even when that call returns early,
     * and reset to null once a session ends.
     */
    private MediaDetails mediaDetails;
    /**
     * Last CastState value this class saw; it starts as NO_DEVICES_AVAILABLE. getRemoteMediaClient
     * returns a client only while this equals CONNECTED, so every read of the client depends on
     * when this field was last updated.
     */
    private int castDeviceState;

    /**
     * Attaches the other listeners while the app is visible and detaches them while it is hidden,
     * so no cast callbacks reach subscribers in the background.
     */
    private final AppVisibilityListener appVisibilityListener = new AppVisibilityListener() {

        private final String FUNCTION_TAG = NAME + ".appVisibilityListener";

        @Override
        public void onAppEnteredForeground() {

            // Both checks are needed because this listener is a field initialised before the
            // constructor body runs, although it is only registered once castContext is known to
            // be non-null.
            if (!isEnabled || castContext == null) {
                return;
            }

            final CastSession currentCastSession = getCurrentCastSession();
            final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();

            log(NAME, FUNCTION_TAG + ".onAppEnteredForeground() :: castDeviceState=" + castDeviceState +
                    " : currentCastSession=" + currentCastSession +
                    " : remoteMediaClient=" + remoteMediaClient);

            // Removes before adding, so foregrounding several times still leaves exactly one
            // registration of each listener instead of duplicate callbacks.
            castContext.removeCastStateListener(castStateListener);
            castContext.getSessionManager()
                    .removeSessionManagerListener(sessionManagerListener, CastSession.class);
            if (remoteMediaClient != null) {
                remoteMediaClient.removeListener(remoteMediaClientListener);
                remoteMediaClient.removeProgressListener(remoteMediaClientProgressListener);
            }

            castContext.addCastStateListener(castStateListener);
            castContext.getSessionManager()
                    .addSessionManagerListener(sessionManagerListener, CastSession.class);
            if (remoteMediaClient != null) {
                remoteMediaClient.addListener(remoteMediaClientListener);
                // The second argument is the progress period in milliseconds, so subscribers get
                // onRemoteMediaClientOnProgressUpdated about every ten seconds while media plays.
                remoteMediaClient.addProgressListener(remoteMediaClientProgressListener, 10000L);
            }

            // If no cast state has been recorded yet, the state is derived from the live session,
            // so buttons show for a session that already exists. For example, a connected session
            // gives CONNECTED and the buttons become VISIBLE. remoteMediaClient was read before
            // this step while the state was still NO_DEVICES_AVAILABLE, so it was null and no
            // media listeners were attached above.
            if (castDeviceState == CastState.NO_DEVICES_AVAILABLE) {
                if (currentCastSession != null) {
                    castDeviceState = currentCastSession.isConnecting() ? CastState.CONNECTING :
                            (currentCastSession.isConnected() ? CastState.CONNECTED : CastState.NOT_CONNECTED);
                }
            }
            updateMediaRouteButtonsVisibility();
        }

        @Override
        public void onAppEnteredBackground() {

            if (!isEnabled || castContext == null) {
                return;
            }

            log(NAME, FUNCTION_TAG + ".onAppEnteredBackground() :: castDeviceState=" + castDeviceState +
                    " : currentCastSession=" + getCurrentCastSession() +
                    " : remoteMediaClient=" + getRemoteMediaClient());

            // Mirrors the removal half of onAppEnteredForeground. Each getRemoteMediaClient call
            // re-reads the session and castDeviceState, so this only detaches media listeners when
            // the state is CONNECTED.
            castContext.removeCastStateListener(castStateListener);
            castContext.getSessionManager()
                    .removeSessionManagerListener(sessionManagerListener, CastSession.class);
            if (getRemoteMediaClient() != null) {
                getRemoteMediaClient().removeListener(remoteMediaClientListener);
                getRemoteMediaClient().removeProgressListener(remoteMediaClientProgressListener);
            }
        }
    };
    /**
     * Reacts to each framework cast-state change. It records the state, updates button visibility,
     * notifies subscribers when the state really changed, and attaches or detaches the session and
     * media listeners to match.
     */
    private final CastStateListener castStateListener = new CastStateListener() {

        private final String FUNCTION_TAG = NAME + ".castStateListener";

        @Override
        public void onCastStateChanged(int castState) {

            if (!isEnabled || castContext == null) {
                return;
            }

            final CastSession currentCastSession = getCurrentCastSession();
            final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();

            log(NAME, FUNCTION_TAG + ".onCastStateChanged() :: castDeviceState=" + castState +
                    " : currentCastSession=" + currentCastSession +
                    " : remoteMediaClient=" + remoteMediaClient);

            // The previous value is kept so subscribers are only notified on a real change. The
            // framework can report the same state again, and each repeat still refreshes the
            // buttons.
            final int previousCastDeviceState = castDeviceState;
            castDeviceState = castState;

            updateMediaRouteButtonsVisibility();

            showIntroductoryOverlay();

            // CONNECTING, CONNECTED and any value not named in the switch all go to
            // onCastDeviceConnected. The device passed is null when there is no current session.
            if (castDeviceState != previousCastDeviceState) {
                final Iterator<WeakReference<OnCastEvents>> iterator =
                        onCastEventsList.iterator();
                while (iterator.hasNext()) {
                    final OnCastEvents onCastEvents = iterator.next().get();
                    if (onCastEvents != null) {
                        switch (castState) {
                            case CastState.NO_DEVICES_AVAILABLE:
                                onCastEvents.onNoCastDevicesAvailable(CastManager.this);
                                break;
                            case CastState.NOT_CONNECTED:
                                onCastEvents.onCastDeviceNotConnected(CastManager.this);
                                break;
                            case CastState.CONNECTING:
                            case CastState.CONNECTED:
                            default:
                                final CastDevice castDevice = currentCastSession != null ?
                                        currentCastSession.getCastDevice() : null;
                                onCastEvents.onCastDeviceConnected(CastManager.this, castDevice);
                                break;
                        }
                    } else {
                        iterator.remove();
                    }
                }
            }

            // The client used here was read at the top, before castDeviceState was overwritten, so
            // it reflects the previous state. Going from CONNECTED to NOT_CONNECTED detaches the
            // old client's listeners. Going from CONNECTING to CONNECTED finds a null client, so
            // media listeners are attached later by localMediaStart or onAppEnteredForeground.
            castContext.getSessionManager()
                    .removeSessionManagerListener(sessionManagerListener, CastSession.class);
            if (remoteMediaClient != null) {
                remoteMediaClient.removeListener(remoteMediaClientListener);
                remoteMediaClient.removeProgressListener(remoteMediaClientProgressListener);
            }

            // The session listener stays attached only while connecting or connected, and it is
            // removed first so it is never registered twice.
            if (castDeviceState == CastState.CONNECTED ||
                    castDeviceState == CastState.CONNECTING) {
                castContext.getSessionManager()
                        .addSessionManagerListener(sessionManagerListener, CastSession.class);
                if (remoteMediaClient != null) {
                    remoteMediaClient.addListener(remoteMediaClientListener);
                    remoteMediaClient.addProgressListener(remoteMediaClientProgressListener, 10000L);
                }
            }
        }
    };
    /**
     * Each callback logs the session, the cast state and the client, then forwards the event
     * unchanged to every live subscriber and prunes cleared ones. Only onSessionEnded also changes
     * this class's own state.
     */
    private final SessionManagerListener<CastSession> sessionManagerListener = new SessionManagerListener<CastSession>() {

        private static final String FUNCTION_TAG = NAME + ".sessionManagerListener";

        @Override
        public void onSessionStarting(CastSession castSession) {

            final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();

            log(NAME, FUNCTION_TAG + ".onSessionStarting :: session=" + castSession +
                    " : castDeviceState=" + castDeviceState +
                    " : currentCastSession=" + getCurrentCastSession() +
                    " : remoteMediaClient=" + remoteMediaClient);

            // Same weak-reference dispatch as every other callback: call live subscribers and
            // remove cleared references in the same pass.
            final Iterator<WeakReference<OnCastEvents>> iterator = onCastEventsList.iterator();
            while (iterator.hasNext()) {
                final OnCastEvents onCastEvents = iterator.next().get();
                if (onCastEvents != null) {
                    onCastEvents.onSessionStarting(CastManager.this);
                } else {
                    iterator.remove();
                }
            }
        }

        @Override
        public void onSessionStarted(CastSession castSession, String sessionId) {

            final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();

            log(NAME, FUNCTION_TAG + ".onSessionStarted :: castSession=" + castSession +
                    " : sessionId=" + sessionId +
                    " : castDeviceState=" + castDeviceState +
                    " : currentCastSession=" + getCurrentCastSession() +
                    " : remoteMediaClient=" + remoteMediaClient);

            final Iterator<WeakReference<OnCastEvents>> iterator = onCastEventsList.iterator();
            while (iterator.hasNext()) {
                final OnCastEvents onCastEvents = iterator.next().get();
                if (onCastEvents != null) {
                    onCastEvents.onSessionStarted(CastManager.this, sessionId);
                } else {
                    iterator.remove();
                }
            }
        }

        @Override
        public void onSessionStartFailed(CastSession castSession, int error) {

            final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();

            log(NAME, FUNCTION_TAG + ".onSessionStartFailed :: castSession=" + castSession +
                    " : error=" + error +
                    " : castDeviceState=" + castDeviceState +
                    " : currentCastSession=" + getCurrentCastSession() +
                    " : remoteMediaClient=" + remoteMediaClient);

            final Iterator<WeakReference<OnCastEvents>> iterator = onCastEventsList.iterator();
            while (iterator.hasNext()) {
                final OnCastEvents onCastEvents = iterator.next().get();
                if (onCastEvents != null) {
                    onCastEvents.onSessionStartFailed(CastManager.this, error);
                } else {
                    iterator.remove();
                }
            }
        }

        @Override
        public void onSessionEnding(CastSession castSession) {

            final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();

            log(NAME, FUNCTION_TAG + ".onSessionEnding :: castSession=" + castSession +
                    " : castDeviceState=" + castDeviceState +
                    " : currentCastSession=" + getCurrentCastSession() +
                    " : remoteMediaClient=" + remoteMediaClient);

            final Iterator<WeakReference<OnCastEvents>> iterator = onCastEventsList.iterator();
            while (iterator.hasNext()) {
                final OnCastEvents onCastEvents = iterator.next().get();
                if (onCastEvents != null) {
                    onCastEvents.onSessionEnding(CastManager.this);
                } else {
                    iterator.remove();
                }
            }
        }

        @Override
        public void onSessionEnded(CastSession castSession, int error) {

            final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();

            log(NAME, FUNCTION_TAG + ".onSessionEnnded :: castSession=" + castSession +
                    " : error=" + error +
                    " : castDeviceState=" + castDeviceState +
                    " : currentCastSession=" + getCurrentCastSession() +
                    " : remoteMediaClient=" + remoteMediaClient);

            final Iterator<WeakReference<OnCastEvents>> iterator = onCastEventsList.iterator();
            while (iterator.hasNext()) {
                final OnCastEvents onCastEvents = iterator.next().get();
                if (onCastEvents != null) {
                    onCastEvents.onSessionEnded(CastManager.this, error);
                } else {
                    iterator.remove();
                }
            }

            // Cleared after subscribers are notified. From here on, mediaDetails is null until the
            // next localMediaStart call stores new details.
            mediaDetails = null;
        }

        @Override
        public void onSessionResuming(CastSession castSession, String sessionId) {

            final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();

            log(NAME, FUNCTION_TAG + ".onSessionResuming :: castSession=" + castSession +
                    " : sessionId=" + sessionId +
                    " : castDeviceState=" + castDeviceState +
                    " : currentCastSession=" + getCurrentCastSession() +
                    " : remoteMediaClient=" + remoteMediaClient);

            final Iterator<WeakReference<OnCastEvents>> iterator = onCastEventsList.iterator();
            while (iterator.hasNext()) {
                final OnCastEvents onCastEvents = iterator.next().get();
                if (onCastEvents != null) {
                    onCastEvents.onSessionResuming(CastManager.this, sessionId);
                } else {
                    iterator.remove();
                }
            }
        }

        @Override
        public void onSessionResumed(CastSession castSession, boolean wasSuspended) {

            final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();

            log(NAME, FUNCTION_TAG + ".onSessionResumed :: castSession=" + castSession +
                    " : wasSuspended=" + wasSuspended +
                    " : castDeviceState=" + castDeviceState +
                    " : currentCastSession=" + getCurrentCastSession() +
                    " : remoteMediaClient=" + remoteMediaClient);

            final Iterator<WeakReference<OnCastEvents>> iterator = onCastEventsList.iterator();
            while (iterator.hasNext()) {
                final OnCastEvents onCastEvents = iterator.next().get();
                if (onCastEvents != null) {
                    onCastEvents.onSessionResumed(CastManager.this, wasSuspended);
                } else {
                    iterator.remove();
                }
            }
        }

        @Override
        public void onSessionResumeFailed(CastSession castSession, int error) {

            final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();

            log(NAME, FUNCTION_TAG + ".onSessionResumeFailed:: castSession=" + castSession +
                    " : error=" + error +
                    " : castDeviceState=" + castDeviceState +
                    " : currentCastSession=" + getCurrentCastSession() +
                    " : remoteMediaClient=" + remoteMediaClient);

            final Iterator<WeakReference<OnCastEvents>> iterator = onCastEventsList.iterator();
            while (iterator.hasNext()) {
                final OnCastEvents onCastEvents = iterator.next().get();
                if (onCastEvents != null) {
                    onCastEvents.onSessionResumeFailed(CastManager.this, error);
                } else {
                    iterator.remove();
                }
            }
        }

        @Override
        public void onSessionSuspended(CastSession castSession, int reason) {

            final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();

            log(NAME, FUNCTION_TAG + ".onSessionSuspended :: castSession=" + castSession +
                    " : reason=" + reason +
                    " : castDeviceState=" + castDeviceState +
                    " : currentCastSession=" + getCurrentCastSession() +
                    " : remoteMediaClient=" + remoteMediaClient);

            final Iterator<WeakReference<OnCastEvents>> iterator = onCastEventsList.iterator();
            while (iterator.hasNext()) {
                final OnCastEvents onCastEvents = iterator.next().get();
                if (onCastEvents != null) {
                    onCastEvents.onSessionSuspended(CastManager.this, reason);
                } else {
                    iterator.remove();
                }
            }
        }
    };
    /**
     * Passes media status events from the connected receiver to subscribers. Each callback
     * re-fetches the client instead of using the one it was registered on, so the status comes
     * from whatever session is current.
     */
    private final RemoteMediaClient.Listener remoteMediaClientListener = new RemoteMediaClient.Listener() {

        private final String FUNCTION_TAG = NAME + ".remoteMediaClientListener";

        @Override
        public void onStatusUpdated() {

            final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
            final CastSession currentCastSession = getCurrentCastSession();

            log(NAME, FUNCTION_TAG + ".onStatusUpdated :: castDeviceState=" + castDeviceState +
                    " : currentCastSession=" + currentCastSession +
                    " : remoteMediaClient=" + remoteMediaClient);

            // Null whenever getRemoteMediaClient returns null, that is, whenever no session exists
            // or the state is not CONNECTED. Subscribers must accept a null MediaStatus.
            final MediaStatus mediaStatus = remoteMediaClient != null ? remoteMediaClient.getMediaStatus() : null;

            final Iterator<WeakReference<OnCastEvents>> iterator = onCastEventsList.iterator();
            while (iterator.hasNext()) {
                final OnCastEvents onCastEvents = iterator.next().get();
                if (onCastEvents != null) {
                    onCastEvents.onRemoteMediaClientOnStatusUpdated(
                            CastManager.this, mediaStatus);
                } else {
                    iterator.remove();
                }
            }
        }

        @Override
        public void onMetadataUpdated() {

            final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
            final CastSession currentCastSession = getCurrentCastSession();

            log(NAME, FUNCTION_TAG + ".onMetadataUpdated :: castDeviceState=" + castDeviceState +
                    " : currentCastSession=" + currentCastSession +
                    " : remoteMediaClient=" + remoteMediaClient);

            final MediaStatus mediaStatus = remoteMediaClient != null ? remoteMediaClient.getMediaStatus() : null;

            final Iterator<WeakReference<OnCastEvents>> iterator = onCastEventsList.iterator();
            while (iterator.hasNext()) {
                final OnCastEvents onCastEvents = iterator.next().get();
                if (onCastEvents != null) {
                    onCastEvents.onRemoteMediaClientOnMetadataUpdated(
                            CastManager.this, mediaStatus);
                } else {
                    iterator.remove();
                }
            }
        }

        @Override
        public void onQueueStatusUpdated() {

            final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
            final CastSession currentCastSession = getCurrentCastSession();

            log(NAME, FUNCTION_TAG + ".onQueueStatusUpdated :: castDeviceState=" + castDeviceState +
                    " : currentCastSession=" + currentCastSession +
                    " : remoteMediaClient=" + remoteMediaClient);

            final MediaStatus mediaStatus = remoteMediaClient != null ? remoteMediaClient.getMediaStatus() : null;

            final Iterator<WeakReference<OnCastEvents>> iterator = onCastEventsList.iterator();
            while (iterator.hasNext()) {
                final OnCastEvents onCastEvents = iterator.next().get();
                if (onCastEvents != null) {
                    onCastEvents.onRemoteMediaClientOnQueueStatusUpdated(
                            CastManager.this, mediaStatus);
                } else {
                    iterator.remove();
                }
            }
        }

        @Override
        public void onPreloadStatusUpdated() {

            final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
            final CastSession currentCastSession = getCurrentCastSession();

            log(NAME, FUNCTION_TAG + ".onPreloadStatusUpdated :: castDeviceState=" + castDeviceState +
                    " : currentCastSession=" + currentCastSession +
                    " : remoteMediaClient=" + remoteMediaClient);

            final MediaStatus mediaStatus = remoteMediaClient != null ? remoteMediaClient.getMediaStatus() : null;

            final Iterator<WeakReference<OnCastEvents>> iterator = onCastEventsList.iterator();
            while (iterator.hasNext()) {
                final OnCastEvents onCastEvents = iterator.next().get();
                if (onCastEvents != null) {
                    onCastEvents.onRemoteMediaClientOnPreloadStatusUpdated(
                            CastManager.this, mediaStatus);
                } else {
                    iterator.remove();
                }
            }
        }

        @Override
        public void onSendingRemoteMediaRequest() {

            final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
            final CastSession currentCastSession = getCurrentCastSession();

            log(NAME, FUNCTION_TAG + ".onSendingRemoteMediaRequest :: castDeviceState=" + castDeviceState +
                    " : currentCastSession=" + currentCastSession +
                    " : remoteMediaClient=" + remoteMediaClient);

            final MediaStatus mediaStatus = remoteMediaClient != null ? remoteMediaClient.getMediaStatus() : null;

            final Iterator<WeakReference<OnCastEvents>> iterator = onCastEventsList.iterator();
            while (iterator.hasNext()) {
                final OnCastEvents onCastEvents = iterator.next().get();
                if (onCastEvents != null) {
                    onCastEvents.onRemoteMediaClientOnSendingRemoteMediaRequest(
                            CastManager.this, mediaStatus);
                } else {
                    iterator.remove();
                }
            }
        }

        // Ad-break status is not passed to subscribers.
        @Override
        public void onAdBreakStatusUpdated() {
            /*No-op*/
        }
    };
    /**
     * Called at the ten-second period given to addProgressListener. It passes position and
     * duration in milliseconds, plus the current MediaStatus, which may be null.
     */
    private final RemoteMediaClient.ProgressListener remoteMediaClientProgressListener = new RemoteMediaClient.ProgressListener() {

        private final String FUNCTION_TAG = NAME + ".remoteMediaClientProgressListener";

        @Override
        public void onProgressUpdated(long progressMs, long durationMs) {

            final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
            final CastSession currentCastSession = getCurrentCastSession();
            final MediaStatus mediaStatus = remoteMediaClient != null ? remoteMediaClient.getMediaStatus() : null;

            log(NAME, FUNCTION_TAG + ".onProgressUpdated :: progressMs=" + progressMs +
                    " : durationMs=" + durationMs +
                    " : castDeviceState=" + castDeviceState +
                    " : currentCastSession=" + currentCastSession +
                    " : remoteMediaClient=" + remoteMediaClient);

            final Iterator<WeakReference<OnCastEvents>> iterator = onCastEventsList.iterator();
            while (iterator.hasNext()) {
                final OnCastEvents onCastEvents = iterator.next().get();
                if (onCastEvents != null) {
                    onCastEvents.onRemoteMediaClientOnProgressUpdated(
                            CastManager.this, mediaStatus, progressMs, durationMs);
                } else {
                    iterator.remove();
                }
            }
        }
    };
    /**
     * Only onActivityCreated acts. When casting is disabled, each new activity posts the
     * notification again, and because the id is fixed it replaces the earlier one instead of
     * adding another.
     */
    private final Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (!isEnabled) {
                if (activity != null) {
                    showNotification(activity);
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            /*No-op*/
        }

        @Override
        public void onActivityResumed(Activity activity) {
            /*No-op*/
        }

        @Override
        public void onActivityPaused(Activity activity) {
            /*No-op*/
        }

        @Override
        public void onActivityStopped(Activity activity) {
            /*No-op*/
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            /*No-op*/
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            /*No-op*/
        }
    };

    /**
     * The context's getApplicationContext() must be an Application, or the cast below throws
     * ClassCastException. Lifecycle callbacks are registered whether or not casting is enabled, so
     * destroy must be called to remove them.
     */
    public CastManager(Context context) {

        CastContext localCastContext = null;
        // Any exception from the availability check or from getSharedInstance is swallowed. It
        // leaves localCastContext null, which turns the whole manager into a disabled no-op
        // instead of crashing.
        try {
            final int statusCode = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(context);
            // Only a SUCCESS result gets a context. Any other status, for example one saying Play
            // services needs an update, leaves casting disabled.
            if (statusCode == ConnectionResult.SUCCESS) {
                localCastContext = CastContext.getSharedInstance(
                        context.getApplicationContext());
            }
        } catch (Exception ignored) {
        }

        castContext = localCastContext;

        isEnabled = castContext != null;

        // The notification is posted once here and again for each activity created afterwards,
        // through activityLifecycleCallbacks.
        if (!isEnabled) {
            showNotification(context);
        }

        ((Application) context.getApplicationContext())
                .registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

        mediaRouteButtons = new ArrayList<>();
        onCastEventsList = new ArrayList<>();
        castDeviceState = CastState.NO_DEVICES_AVAILABLE;

        // The visibility listener is added last, after the lists and castDeviceState exist,
        // because its callbacks read all three.
        if (isEnabled) {
            castContext.addAppVisibilityListener(appVisibilityListener);
        }
    }

    /**
     * Starts remote playback. It needs isEnabled, non-null details, a connected session and a
     * non-null client; otherwise it logs and returns without loading. It takes the client straight
     * from the session instead of calling getRemoteMediaClient, so loading works even before
     * castDeviceState has reached CONNECTED.
     */
    public void localMediaStart(MediaDetails mediaDetails) {

        if (!isEnabled) {
            return;
        }

        this.mediaDetails = mediaDetails;

        final CastSession currentSession = getCurrentCastSession();

        if (this.mediaDetails == null) {
            Log.e(NAME, NAME + ".localMediaStart() :: 'mediaDetails' is null");
            return;
        }

        if (currentSession == null || !currentSession.isConnected()) {
            Log.e(NAME, NAME + ".localMediaStart() :: 'currentSession' is null or not connected");
            return;
        }

        final RemoteMediaClient remoteMediaClient = currentSession.getRemoteMediaClient();

        if (remoteMediaClient == null) {
            Log.e(NAME, NAME + ".localMediaStart() :: 'remoteMediaClient' is null");
            return;
        }

        // mediaType is used directly as the MediaMetadata type constant, and the title and
        // description fill its title and subtitle keys.
        final int mediaType = mediaDetails.mediaType;
        final MediaMetadata movieMetadata = new MediaMetadata(mediaType);

        movieMetadata.putString(MediaMetadata.KEY_TITLE, mediaDetails.title);
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, mediaDetails.description);

        // Each image is in its own try block, so a bad or null URL only skips that image; the
        // other image and the load still go ahead. The image from imageUrl is added before the one
        // from coverUrl, so the receiver sees them in that order.
        try {
            final Uri uri = Uri.parse(mediaDetails.imageUrl);
            final WebImage image = new WebImage(uri);
            movieMetadata.addImage(image);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            final Uri uri = Uri.parse(mediaDetails.coverUrl);
            final WebImage image = new WebImage(uri);
            movieMetadata.addImage(image);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // mediaDetails.url becomes the content id. streamType and mimeType are passed through
        // unchecked, and customData reaches the receiver as given.
        final MediaInfo mediaInfo = new MediaInfo.Builder(mediaDetails.url)
                .setStreamType(mediaDetails.streamType)
                .setContentType(mediaDetails.mimeType)
                .setMetadata(movieMetadata)
                .setCustomData(mediaDetails.customData)
                .setStreamDuration(0)
                .build();

        // Removes before adding so that calling localMediaStart again on the same client leaves
        // one registration of each listener. This is also the point where media listeners get
        // attached after a CONNECTING-to-CONNECTED change.
        remoteMediaClient.removeListener(remoteMediaClientListener);
        remoteMediaClient.removeProgressListener(remoteMediaClientProgressListener);

        remoteMediaClient.addListener(remoteMediaClientListener);
        remoteMediaClient.addProgressListener(remoteMediaClientProgressListener, 10000L);

        // Loads with autoplay on, starting at position 0 milliseconds.
        remoteMediaClient.load(mediaInfo, true, 0);
    }

    /**
     * Sets up a route item in the given menu. Menu items are not added to mediaRouteButtons, so
     * the visibility update here and later cast-state changes only affect buttons registered
     * through registerMediaRouteButton.
     */
    public void registerMediaRouteActionProvider(Context context, Menu menu, int menuResId) {

        log(NAME, NAME + ".registerMediaRouteActionProvider() :: castDeviceState=" + castDeviceState);

        if (isEnabled) {
            CastButtonFactory.setUpMediaRouteButton(context, menu, menuResId);
            updateMediaRouteButtonsVisibility();
        }
    }

    /**
     * The button is set up by the framework and then tracked weakly for visibility updates. Its
     * visibility is applied at once, so a button registered while no devices are found starts out
     * GONE. Registering the same button twice stores two references, and
     * unregisterMediaRouteButton removes both.
     */
    public void registerMediaRouteButton(Context context, MediaRouteButton mediaRouteButton) {

        log(NAME, NAME + ".registerMediaRouteButton() :: castDeviceState=" + castDeviceState);

        if (isEnabled) {
            CastButtonFactory.setUpMediaRouteButton(context, mediaRouteButton);
            mediaRouteButtons.add(new WeakReference<>(mediaRouteButton));
            updateMediaRouteButtonsVisibility();
        }
    }

    /**
     * Removes every reference to this button and every cleared reference in one pass.
     * mediaRouteButton must be non-null, because equals is called on it once a live entry is
     * found.
     */
    public void unregisterMediaRouteButton(MediaRouteButton mediaRouteButton) {

        log(NAME, NAME + ".unregisterMediaRouteButton() :: castDeviceState=" + castDeviceState);

        if (isEnabled) {
            Iterator<WeakReference<MediaRouteButton>> iterator = mediaRouteButtons.iterator();
            while (iterator.hasNext()) {
                MediaRouteButton registered = null;
                final WeakReference<MediaRouteButton> reference = iterator.next();
                if (reference != null) {
                    registered = reference.get();
                }
                if (registered == null || mediaRouteButton.equals(registered)) {
                    iterator.remove();
                }
            }
            updateMediaRouteButtonsVisibility();
        }
    }

    /**
     * Stops tracking buttons without changing their current visibility.
     */
    public void unregisterAllMediaRouteButtons() {
        if (isEnabled) {
            mediaRouteButtons.clear();
        }
    }

    /**
     * Null is ignored. Adding the same subscriber twice makes it receive each event twice, until
     * removeOnCastEvents drops every copy.
     */
    public void addOnCastEvents(OnCastEvents onCastEvents) {
        if (onCastEvents != null) {
            onCastEventsList.add(new WeakReference<>(onCastEvents));
        }
    }

    /**
     * Removes all entries equal to the argument, along with any cleared references met on the way.
     */
    public void removeOnCastEvents(OnCastEvents onCastEvents) {
        if (onCastEvents != null) {
            OnCastEvents registered;
            final Iterator<WeakReference<OnCastEvents>> iterator = onCastEventsList.iterator();
            while (iterator.hasNext()) {
                registered = iterator.next().get();
                if (registered == null || onCastEvents.equals(registered)) {
                    iterator.remove();
                }
            }
        }
    }

    public void removeAllOnCastEvents() {
        onCastEventsList.clear();
    }

    /**
     * Clears subscribers and buttons and unregisters the lifecycle callbacks. The context must
     * resolve to the same Application used in the constructor for the unregister to match.
     */
    public void destroy(Context context) {
        removeAllOnCastEvents();
        unregisterAllMediaRouteButtons();
        ((Application) context.getApplicationContext())
                .unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    /**
     * Returns null when disabled, when there is no session, or when the session manager throws
     * IllegalStateException, which is printed and swallowed.
     */
    public CastSession getCurrentCastSession() {

        CastSession session = null;
        if (isEnabled && castContext != null) {
            try {
                session = castContext.getSessionManager().getCurrentCastSession();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        return session;
    }

    public int getCastDeviceState() {
        return castDeviceState;
    }

    /**
     * Returns a client only when a session exists and castDeviceState is CONNECTED. During
     * CONNECTING, or before the cast-state listener has fired, it returns null even if the session
     * already has a client.
     */
    public RemoteMediaClient getRemoteMediaClient() {

        final CastSession currentCastSession = getCurrentCastSession();
        final RemoteMediaClient remoteMediaClient;

        if (currentCastSession != null &&
                CastState.CONNECTED == getCastDeviceState()) {
            remoteMediaClient = currentCastSession.getRemoteMediaClient();
        } else {
            remoteMediaClient = null;
        }

        return remoteMediaClient;
    }

    /**
     * Never returns null: it gives an empty string when disabled, when there are no cast options,
     * or when the configured receiver id is null or empty.
     */
    public String getReceiverAppId() {

        String receiverAppId = "";

        if (isEnabled && castContext != null) {
            final CastOptions castOptions = castContext.getCastOptions();
            if (castOptions != null) {
                receiverAppId = castOptions.getReceiverApplicationId();
                if (TextUtils.isEmpty(receiverAppId)) {
                    receiverAppId = "";
                }
            }
        }

        return receiverAppId;
    }

    /**
     * Any state other than NO_DEVICES_AVAILABLE shows the buttons. For example, NOT_CONNECTED
     * gives VISIBLE and NO_DEVICES_AVAILABLE gives GONE. Buttons that have been garbage-collected
     * are pruned as the list is walked.
     */
    private void updateMediaRouteButtonsVisibility() {

        final int visibility = castDeviceState != CastState.NO_DEVICES_AVAILABLE ? View.VISIBLE : View.GONE;

        final Iterator<WeakReference<MediaRouteButton>> iterator = mediaRouteButtons.iterator();

        while (iterator.hasNext()) {
            final MediaRouteButton mediaRouteButton = iterator.next().get();
            if (mediaRouteButton != null) {
                mediaRouteButton.setVisibility(visibility);
            } else {
                iterator.remove();
            }
        }
    }

    private void showIntroductoryOverlay() {
    }

    /**
     * Writes at ASSERT priority, the highest, so these lines appear whatever priority filter
     * logcat uses.
     */
    private void log(String tag, String msg) {
        Log.println(Log.ASSERT, tag, msg);
    }

    /**
     * Flattens session, application and device fields into newline-separated key=value pairs. A
     * HashMap holds them, so the line order is not fixed. Disabled or a null session gives an
     * empty string.
     */
    private String castSessionDetailsFrom(CastSession castSession) {

        if (!isEnabled || castSession == null) {
            return "";
        }

        final Map<String, String> map =  new HashMap<>();

        map.put("activeInputState", castSession.getActiveInputState() + "");

        if (castSession.getApplicationMetadata() != null) {
            final ApplicationMetadata applicationMetadata = castSession.getApplicationMetadata();
            map.put("senderAppIdentifier", applicationMetadata.getSenderAppIdentifier());
            map.put("appId", applicationMetadata.getApplicationId());
            map.put("appName", applicationMetadata.getName());
        }

        if (castSession.getApplicationConnectionResult() != null) {
            final Cast.ApplicationConnectionResult applicationConnectionResult =
                    castSession.getApplicationConnectionResult();
            map.put("appStatus", applicationConnectionResult.getApplicationStatus());
            map.put("appSessionId", applicationConnectionResult.getSessionId());
            map.put("appWasLaunchedRecently", "" + applicationConnectionResult.getWasLaunched());
            if (applicationConnectionResult.getStatus() != null) {
                Status status = applicationConnectionResult.getStatus();
                map.put("appConnectionStatus",
                        "isSuccess:" + status.isSuccess() +
                        ", isCanceled:" + status.isCanceled() +
                        ", isInterrupted:" + status.isInterrupted() +
                        "code:" + status.getStatusCode() +
                        ", message:" + status.getStatusMessage());
            }
        }

        map.put("appStatus", castSession.getApplicationStatus());

        map.put("sessionRemainingTimeMs", "" + castSession.getSessionRemainingTimeMs());
        map.put("sessionCategory", castSession.getCategory());
        map.put("sessionId", castSession.getSessionId());

        // Device fields are merged with putAll, so their keys sit beside the session keys in the
        // same output.
        if (castSession.getCastDevice() != null) {
            map.putAll(castDeviceDetailsFrom(castSession.getCastDevice()));
        }

        map.put("castDeviceStandByState", castSession.getStandbyState() + "");
        map.put("castDeviceVolume", castSession.getVolume() + "");
        map.put("castDeviceIsMute", "" + castSession.isMute());

        return mapToString(map, "=", "\n");
    }

    /**
     * Same key=value format for the client's playback state. Numbers and booleans are turned into
     * strings by concatenating them with an empty string.
     */
    private String remoteMediaClientDetailsFrom(RemoteMediaClient remoteMediaClient) {

        if (!isEnabled || castContext == null || remoteMediaClient == null) {
            return "";
        }

        final Map<String, String> map =  new HashMap<>();

        map.put("remoteMediaClientApproximateStreamPosition", "" + remoteMediaClient.getApproximateStreamPosition());
        map.put("remoteMediaClientIdleReason", "" + remoteMediaClient.getIdleReason());
        map.put("remoteMediaClientPlayerState", "" + remoteMediaClient.getPlayerState());
        map.put("remoteMediaClientStreamDuration", "" + remoteMediaClient.getStreamDuration());
        map.put("remoteMediaClientHasMediaSession", "" + remoteMediaClient.hasMediaSession());
        map.put("remoteMediaClientIsBuffering", "" + remoteMediaClient.isBuffering());
        map.put("remoteMediaClientIsLiveStream", "" + remoteMediaClient.isLiveStream());
        map.put("remoteMediaClientIsLoadingNextItem", "" + remoteMediaClient.isLoadingNextItem());
        map.put("remoteMediaClientIsPaused", "" + remoteMediaClient.isPaused());
        map.put("remoteMediaClientIsPlaying", "" + remoteMediaClient.isPlaying());
        map.put("remoteMediaClient.isPlayingAd", "" + remoteMediaClient.isPlayingAd());

        return mapToString(map, "=", "\n");
    }

    /**
     * A null device gives an immutable empty map, which putAll in castSessionDetailsFrom can merge
     * without any special case.
     */
    private Map<String, String> castDeviceDetailsFrom(CastDevice castDevice) {

        if (castDevice == null) {
            return Collections.emptyMap();
        }

        final Map<String, String> map =  new HashMap<>();

        map.put("castDeviceId", castDevice.getDeviceId());
        map.put("castDeviceName", castDevice.getFriendlyName());
        map.put("castDeviceVersion", castDevice.getDeviceVersion());
        map.put("castDeviceModelName", castDevice.getModelName());
        map.put("castDeviceIpAddress", castDevice.getIpAddress() + "");
        map.put("castDeviceIsOnLocalNetwork", castDevice.isOnLocalNetwork() + "");
        map.put("hasIcons", castDevice.hasIcons() + "");

        return map;
    }

    /**
     * Every key gets the prefix, so prefix "next" gives keys such as "nextItemId". A null prefix
     * is treated as empty, leaving plain keys like "ItemId".
     */
    private Map<String, String> mediaQueueItemDetailsFrom(MediaQueueItem mediaQueueItem, String prefix) {

        if (mediaQueueItem == null) {
            return Collections.emptyMap();
        }
        if (prefix == null) {
            prefix = "";
        }

        final Map<String, String> map =  new HashMap<>();

        map.put(prefix + "ActiveTrackIds", Arrays.toString(mediaQueueItem.getActiveTrackIds()));
        map.put(prefix + "IsAutoplay", mediaQueueItem.getAutoplay() + "");
        map.put(prefix + "CustomData", mediaQueueItem.getCustomData() + "");
        map.put(prefix + "ItemId", mediaQueueItem.getItemId() + "");
        map.put(prefix + "PlaybackDuration", mediaQueueItem.getPlaybackDuration() + "");
        map.put(prefix + "PreloadTime", mediaQueueItem.getPreloadTime() + "");
        map.put(prefix + "StartTime", mediaQueueItem.getStartTime() + "");

        return map;
    }

    private Map<String, String> mediaInfoDetailsFrom(MediaInfo mediaInfo) {

        if (mediaInfo == null) {
            return Collections.emptyMap();
        }

        final Map<String, String> map =  new HashMap<>();

        return map;
    }

    /**
     * Joins entries with the pair separator between them and none at the end. For example, {a=1,
     * b=2} with "=" and "\n" gives "a=1\nb=2", in the map's iteration order. Null or empty
     * separators fall back to "=" and ", ", and a null map gives an empty string.
     */
    private String mapToString(Map<?, ?> map, String keyValueSeparator, String keyPairsSeparator) {

        if (map == null) {
            return "";
        }

        final StringBuilder builder = new StringBuilder();
        if (TextUtils.isEmpty(keyValueSeparator)) {
            keyValueSeparator = "=";
        }
        if (TextUtils.isEmpty(keyPairsSeparator)) {
            keyPairsSeparator = ", ";
        }
        final Iterator<?> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
            if (entry != null) {
                builder.append(entry.getKey()).append(keyValueSeparator).append(entry.getValue());
            }
            // Decided per entry, so a null entry still gets a separator after it when more entries
            // follow.
            if (iterator.hasNext()) {
                builder.append(keyPairsSeparator);
            }
        }

        return builder.toString();
    }

    /**
     * Builds a notification that opens a view intent on the parsed URI when tapped and removes
     * itself once tapped. FLAG_CANCEL_CURRENT drops any earlier pending intent made with request
     * code 0 before a new one is created.
     */
    private void showNotification(Context context) {

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.google.android.gms"));
        final Notification notification = new NotificationCompat.Builder(context)
                .setTicker("Google Play Services required")
                .setContentTitle("Google Play Services Update")
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentText("Update Google Play Services for ability to cast the games")
                .setContentIntent(PendingIntent.getActivity(context,
                        0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT))
                .setAutoCancel(true)
                .build();
        final Object systemService = context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The instanceof check also covers a null service, in which case nothing is posted.
        if (systemService instanceof NotificationManager) {
            final NotificationManager notificationManager = (NotificationManager) systemService;
            // A fixed id means repeated calls, one per created activity while disabled, replace a
            // single notification instead of stacking new ones.
            notificationManager.notify(101, notification);
        }
    }
}
