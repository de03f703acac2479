/*
 * Every callback takes the CastManager that raised it as its first argument, so one listener can
 * tell several managers apart. None has a default body, so an implementer must define all
 * eighteen.
 */
package com.prilano.library.video.googlecast;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaStatus;

/** What a CastManager tells its listeners: device state, session and remote media events. */
public interface OnCastEvents {

    void onNoCastDevicesAvailable(CastManager castManager);

    void onCastDeviceNotConnected(CastManager castManager);

    void onCastDeviceConnected(CastManager castManager, CastDevice castDevice);

    void onSessionStarting(CastManager castManager);

    void onSessionStarted(CastManager castManager, String sessionId);

    /**
     * The failure is passed as an int error code, as are the codes of onSessionEnded and
     * onSessionResumeFailed.
     */
    void onSessionStartFailed(CastManager castManager, int error);

    void onSessionEnding(CastManager castManager);

    void onSessionEnded(CastManager castManager, int error);

    void onSessionResuming(CastManager castManager, String sessionId);

    void onSessionResumed(CastManager castManager, boolean wasSuspended);

    void onSessionResumeFailed(CastManager castManager, int error);

    void onSessionSuspended(CastManager castManager, int reason);

    /**
     * The remote media callbacks each carry the current MediaStatus. The progress callback also
     * passes the position and duration in milliseconds.
     */
    void onRemoteMediaClientOnStatusUpdated(CastManager castManager, MediaStatus mediaStatus);

    void onRemoteMediaClientOnMetadataUpdated(CastManager castManager, MediaStatus mediaStatus);

    void onRemoteMediaClientOnQueueStatusUpdated(CastManager castManager, MediaStatus mediaStatus);

    void onRemoteMediaClientOnPreloadStatusUpdated(CastManager castManager, MediaStatus mediaStatus);

    void onRemoteMediaClientOnSendingRemoteMediaRequest(CastManager castManager, MediaStatus mediaStatus);

    void onRemoteMediaClientOnProgressUpdated(CastManager castManager, MediaStatus mediaStatus, long progressMs, long durationMs);
}
