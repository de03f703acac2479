/*
 * Runs audio playback as a bound Android service that plays either an HLS stream through a
 * VideoPlayerView or an MP3 URL through MediaPlayer, choosing between them by the DataInfo built
 * for each item. Clients bind, take the instance from Binder.getService, and call load, pause,
 * resume and clear; load does nothing until onStartCommand has stored the AudioManager. Two
 * tri-state flags, isAkamaiPlaying and isMp3Playing (empty, false or true), tell unloaded, paused
 * and playing apart and are shared by the methods and listeners. Player, phone, audio focus, media
 * button and notification events mostly funnel into pause, resume and clear, while a main-looper
 * handler reports the position to Callbacks every second during playback.
 */
package com.prilano.radio.library.service;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.errors.ErrorType;
import com.comscore.Analytics;
import com.prilano.advertising.AdvertisingManager;
import com.prilano.library.util.Devices;
import com.prilano.library.util.Logs;
import com.prilano.radio.library.Application;
import com.prilano.radio.library.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

import java9.util.Objects;
import java9.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioService extends Service {
    /**
     * Intent extra keys read by onStartCommand; both must be present or the start command is
     * ignored.
     */
    public final static String ARGS_AKAMAI_LICENSE = "ARG_LICENSE_AKAMAI";
    public static final String ARGS_SHARED_PREF_NAME = "ARG_SHARED_PREF_ACTIVITY";

    private static final String PACKAGE = "com.prilano.radio.library";
    public static final String NAME = "AudioService";
    /**
     * Preferences key under which clear stores the JSON of the item being ended.
     */
    private final static String DATA_INFO_KEY = NAME + ".dataInfoKey";
    /**
     * One id serves both startForeground and notify, so each notify replaces the foreground
     * notification in place.
     */
    private static final int NOTIFICATION_ID = 33;
    /**
     * Broadcast actions sent by the notification buttons and handled by
     * playPauseExitBroadcastReceiver once onBind has registered it.
     */
    private static final String ACTION_PLAY = PACKAGE + ".ACTION_PLAY";
    private static final String ACTION_PAUSE = PACKAGE + ".ACTION_PAUSE";
    private static final String ACTION_EXIT = PACKAGE + ".ACTION_EXIT";
    private Callbacks callbacks;
    /**
     * Without an activity class, createNotification returns null and no notification is built.
     */
    private Class<? extends Activity> activityClass;
    protected IBinder binder;
    private String akamaiLicense = "";
    private String preferencesName = "";
    /**
     * Never null after onCreate; DataInfo.EMPTY marks that nothing is loaded.
     */
    private DataInfo dataInfo;
    private VideoPlayerContainer mVideoPlayerContainer;
    private VideoPlayerView akamaiVideoPlayer;
    private MediaPlayer mp3MediaPlayer;
    /**
     * Non-null only while progress polling runs; the runnable reposts itself only while this field
     * is set, so nulling it ends the loop.
     */
    private Handler onAudioProgressChangedHandler;
    private AkamaiHandler akamaiHandler;
    /**
     * Non-null only after startForegroundFromActivity; resume and updateNotification repost the
     * foreground notification only in that case.
     */
    private Notification notificationFromActivity;
    private boolean isReceiverRegistered;
    private String songTitle;
    private String artistName;
    private final BroadcastReceiver playPauseExitBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (ACTION_PAUSE.equals(intent.getAction())) {
                    if (isPlaying()) Analytics.notifyUxInactive();
                    // While this flag is true, pause keeps the foreground notification, so the bar
                    // stays visible and shows a Play button instead.
                    calledFromNotification = true;
                    pause();
                    Intent actionIntent = new Intent();
                    actionIntent.setAction(ACTION_PLAY);
                    // The replacement notification's button will broadcast ACTION_PLAY, which
                    // lands in the branch below.
                    final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_IMMUTABLE);
                    try {
                        final Notification notification = createNotification(R.drawable.notification_play, "Play", pendingIntent);
                        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                        if (notification != null && notificationManager.areNotificationsEnabled())
                            notificationManager.notify(NOTIFICATION_ID, notification);
                        if (callbacks != null) callbacks.onAudioPause();
                    } catch (SecurityException e) {
                        Logs.printStackTrace(e);
                    }
                    calledFromNotification = false;
                } else if (ACTION_PLAY.equals(intent.getAction())) {
                    // Cleared so that a pause from any other source later drops the foreground
                    // notification.
                    calledFromNotification = false;
                    if (!isPlaying()) Analytics.notifyUxActive();
                    // resume may already restart the foreground notification; the notify below
                    // then replaces it under the same id with an explicit Pause action.
                    resume();
                    Intent actionIntent = new Intent();
                    actionIntent.setAction(ACTION_PAUSE);
                    final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_IMMUTABLE);
                    final Notification notification = createNotification(R.drawable.material_av_pause, "Pause", pendingIntent);
                    final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                    if (notification != null && notificationManager.areNotificationsEnabled())
                        notificationManager.notify(NOTIFICATION_ID, notification);
                } else if (ACTION_EXIT.equals(intent.getAction())) {
                    if (isPlaying()) Analytics.notifyUxInactive();
                    if (callbacks != null) {
                        callbacks.onDestroy();
                    }
                    // A service that clients are still bound to keeps running after stopSelf until
                    // they unbind.
                    stopSelf();
                }
            }
        }
    };

    /**
     * A single object that onCreate registers as all four MediaPlayer listeners.
     */
    private final Mp3PlayerCallbacks mp3PlayerCallbacks = new Mp3PlayerCallbacks() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Ends polling and marks the item as ended; since load ignores an item equal to the
            // current one, resetting to EMPTY lets the same URL be loaded again.
            if (onAudioProgressChangedHandler != null) {
                onAudioProgressChangedHandler.removeCallbacksAndMessages(null);
                onAudioProgressChangedHandler = null;
            }
            if (callbacks != null) {
                callbacks.onAudioComplete();
            }
            isMp3Playing = Optional.empty();
            dataInfo = DataInfo.EMPTY;
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            // reset returns the player to its idle state, where the next setDataSource is
            // accepted. Returning true marks the error as handled, so MediaPlayer does not also
            // call onCompletion.
            Optional.ofNullable(mp3MediaPlayer).ifPresent(MediaPlayer::reset);
            isMp3Playing = Optional.empty();
            if (onAudioProgressChangedHandler != null) {
                onAudioProgressChangedHandler.removeCallbacksAndMessages(null);
                onAudioProgressChangedHandler = null;
            }
            if (callbacks != null && dataInfo != null) {
                callbacks.onAudioError(dataInfo, what, extra, null);
            }
            // The failed item is ended, so loading it again plays it.
            dataInfo = DataInfo.EMPTY;
            return true;
        }

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // The duration can only be read once the player is prepared; it falls back to 0 if the
            // player is gone.
            dataInfo.duration = Optional.ofNullable(mp3MediaPlayer).map(MediaPlayer::getDuration).orElse(0);
            // Set before resume because resume starts the MP3 player only when this flag is
            // present.
            isMp3Playing = Optional.of(true);
            isNewStream = true;
            resume();
            if (onAudioProgressChangedHandler != null)
                onAudioProgressChangedHandler.removeCallbacksAndMessages(null);
            (onAudioProgressChangedHandler = new Handler(Looper.getMainLooper())).postDelayed(onAudioProgressChangedRunnable, 1000);
        }

        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            // Only buffering start and end reach the callbacks and are reported as handled; any
            // other info code returns false.
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    if(callbacks != null) callbacks.onMp3PlayerBufferingStart();
                    return true;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    if(callbacks != null) callbacks.onMp3PlayerBufferingEnd();
                    return true;
                default:
                    return false;
            }
        }
    };
    /**
     * Empty means nothing is prepared, false means prepared but paused, and true means playing.
     */
    private Optional<Boolean> isMp3Playing = Optional.empty();
    private final VideoPlayerContainer.VideoPlayerContainerCallback akamaiVideoPlayerContainerCallback = new VideoPlayerContainer.VideoPlayerContainerCallback() {
        @Override
        public void onVideoPlayerCreated() {
            // Keeps the audio player created by the container, gives it the license taken from
            // onStartCommand, and routes its events through akamaiPlayerEventsListener.
            if (mVideoPlayerContainer != null) {
                akamaiVideoPlayer = mVideoPlayerContainer.getAudioPlayer();
                akamaiVideoPlayer.setLicense(akamaiLicense);
                akamaiVideoPlayer.setLogEnabled(false);
                akamaiVideoPlayer.addEventsListener(akamaiPlayerEventsListener);
            }
        }

        @Override
        public void onResourceReady(MediaResource mediaResource) {
            if (akamaiVideoPlayer != null) {
                Logs.w(NAME, "akamaiVideoPlayerContainerCallback.onResourceReady(mediaResource)");
                // Playback starts here, but the flag stays false until a playing event reaches
                // AkamaiHandler. Being present, it still lets resume re-prepare the stream.
                akamaiVideoPlayer.playAudio(mediaResource);
                wasPhoneCall = false;
                isAkamaiPlaying = Optional.of(false);
                isNewStream = true;
            }
        }

        @Override
        public void onResourceError(ErrorType errorType, Exception e) {
            // With the flag empty, resume skips the HLS branch and getPosition no longer asks this
            // player.
            isAkamaiPlaying = Optional.empty();
        }
    };
    private Optional<Boolean> isAkamaiPlaying = Optional.empty();
    private final IPlayerEventsListener akamaiPlayerEventsListener = new IPlayerEventsListener() {
        @Override
        public boolean onPlayerEvent(int eventType) {
            // Forwards the event type as the message code, so AkamaiHandler handles it on its own
            // looper. Events are dropped while no handler exists, which is before the first HLS
            // load and after clear.
            if (akamaiHandler != null) akamaiHandler.sendEmptyMessage(eventType);
            return true;
        }

        @Override
        public boolean onPlayerExtendedEvent(int eventType, int code, int extra) {
            return true;
        }
    };
    /**
     * True only during a pause triggered by the notification's Pause button.
     */
    private Boolean calledFromNotification = false;
    /**
     * Set when a stream is prepared or becomes ready, and cleared by the first resume that
     * follows.
     */
    private Boolean isNewStream = true;
    private AudioManager audioManager;

    /**
     * Marks that a call paused playback, so an idle call state resumes only in that case. It is
     * cleared by resume, onResourceReady and HLS playing events.
     */
    private boolean wasPhoneCall = false;
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            // Example: a ringing call pauses and sets the flag; going off-hook calls pause again,
            // which does nothing because playback is already stopped; returning to idle then
            // resumes.
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    wasPhoneCall = true;
                    pause();
                    Logs.w(NAME + ".phoneStateListener.onCallStateChanged() :: CALL_STATE_OFFHOOK or CALL_STATE_RINGING");
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Logs.w(NAME + ".phoneStateListener.onCallStateChanged() :: CALL_STATE_IDLE :" + " wasPhoneCall=" + wasPhoneCall);
                    if (wasPhoneCall) {
                        resume();
                    }

                    break;
                default:
                    break;
            }
        }
    };
    private final Runnable onAudioProgressChangedRunnable = new Runnable() {
        @Override
        public void run() {
            // Stores the position on the current item before reporting it, so
            // getDataInfo().getPosition() keeps up with playback.
            final int position = getPosition();
            if (dataInfo != null) dataInfo.position = position;
            if (callbacks != null) {
                callbacks.onAudioProgressChanged(position);
            }
            if (onAudioProgressChangedHandler != null)
                onAudioProgressChangedHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Returns this for chaining; it must be called before any notification can be built.
     */
    public AudioService setActivityClass(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
        return this;
    }

    private final AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                // Only permanent focus loss is handled. Playback pauses, the media button receiver
                // and focus are given up, and transient losses are ignored.
                case AudioManager.AUDIOFOCUS_LOSS:
                    pause();
                    // The same component that load registers after focus is granted.
                    ComponentName componentName = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
                    audioManager.unregisterMediaButtonEventReceiver(componentName);
                    audioManager.abandonAudioFocus(onAudioFocusChangeListener);
                    break;
                default:
                    // do nothing for now
                    break;
            }
        }
    };

    /**
     * Returns quietly when onStartCommand has not run yet or when the item equals the current one
     * by url and text. A null or empty item is reported through onAudioError with -1, -1.
     * Otherwise clear saves and tears down the previous item first; this also puts the MediaPlayer
     * back in its idle state, where setDataSource is allowed.
     */
    public void load(DataInfo dataInfo) {
        if (audioManager == null) return;
        if (dataInfo == null || dataInfo.isEmpty || this.dataInfo.equals(dataInfo)) {
            if (callbacks != null && (dataInfo == null || dataInfo.isEmpty)) {
                callbacks.onAudioError(dataInfo, -1, -1, null);
            }
            return;
        }
        clear();
        this.dataInfo = dataInfo;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // From Android 12 on, call state needs READ_PHONE_STATE; without it calls are not followed.
        if (telephonyManager != null && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        Logs.w(NAME + ".load() :: " + this.dataInfo.toString());
        // Media button events are routed here only when focus is actually granted.
        int result = audioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            audioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), RemoteControlReceiver.class.getName()));
        // The HLS path needs the container from onCreate and a non-empty license. Polling starts
        // at once, and playback itself begins when onResourceReady fires.
        if (this.dataInfo.isHls) {
            if (mVideoPlayerContainer == null) {
                Logs.e(NAME + ".load() :: mVideoPlayerContainer is null :: return");
                return;
            }
            if (akamaiLicense.isEmpty()) {
                Logs.e(NAME + ".load() :: akamaiLicense is empty :: return");
                return;
            }
            if (callbacks != null) callbacks.onAudioLoad();
            // The no-argument Handler binds to the calling thread's looper, so load must run on a
            // thread that has one, such as the main thread.
            if (akamaiHandler == null) akamaiHandler = new AkamaiHandler(this);
            if (onAudioProgressChangedHandler != null)
                onAudioProgressChangedHandler.removeCallbacksAndMessages(null);
            (onAudioProgressChangedHandler = new Handler(Looper.getMainLooper())).postDelayed(onAudioProgressChangedRunnable, 1000);
            mVideoPlayerContainer.prepareResource(this.dataInfo.url);
        } else {
            if (callbacks != null) callbacks.onAudioLoad();
            // prepareAsync returns immediately and onPrepared starts playback. If setting up the
            // source fails, the error is reported with a null DataInfo and the item is dropped.
            Optional.ofNullable(mp3MediaPlayer).ifPresent(player -> {
                try {
                    player.setDataSource(this, Uri.parse(this.dataInfo.url));
                    player.prepareAsync();
                } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
                    Logs.printStackTrace(e);
                    if (callbacks != null) callbacks.onAudioError(null, 0, 0, e);
                    this.dataInfo = DataInfo.EMPTY;
                }
            });
        }
    }

    /**
     * Restarts the current item only when one is loaded and its flag is present. An HLS player
     * that pause stopped is prepared again, and onResourceReady plays it; an MP3 player is simply
     * started again. Polling, the foreground notification, onAudioResume and isNewStream are
     * updated only if one of these branches ran.
     */
    public void resume() {
        boolean isResumed = false;
        // Cleared first so a later idle call state does not trigger a second resume.
        wasPhoneCall = false;
        if (!dataInfo.isEmpty) {
            if (dataInfo.isHls && akamaiVideoPlayer != null && isAkamaiPlaying.isPresent()) {
                mVideoPlayerContainer.prepareResource(dataInfo.url);
                isAkamaiPlaying = Optional.of(true);
                isResumed = true;
            } else if (isMp3Playing.isPresent()) {
                Optional.ofNullable(mp3MediaPlayer).ifPresent(mp3MediaPlayer -> {
                    mp3MediaPlayer.start();
                });
                isMp3Playing = Optional.of(true);
                isResumed = true;
            }
            if (isResumed) {
                if (onAudioProgressChangedHandler != null) {
                    onAudioProgressChangedHandler.removeCallbacksAndMessages(null);
                }
                (onAudioProgressChangedHandler = new Handler(Looper.getMainLooper())).postDelayed(onAudioProgressChangedRunnable, 1000);
                if (notificationFromActivity != null) {
                    startForegroundFromActivity();
                }
                if (callbacks != null) callbacks.onAudioResume();
                if (isNewStream) isNewStream = false;
            }
        }
    }

    public void pause() {
        // Works only while playing, and stores the position before stopping, so the item keeps the
        // point where it paused.
        if (isPlaying()) {
            if (onAudioProgressChangedHandler != null) {
                onAudioProgressChangedHandler.removeCallbacksAndMessages(null);
                onAudioProgressChangedHandler = null;
            }
            // orElse(false) means only a true flag stops that player; an empty or false flag falls
            // through to the MP3 check.
            if (akamaiVideoPlayer != null && isAkamaiPlaying.orElse(false)) {
                dataInfo.position = (int) akamaiVideoPlayer.getTimePositionMS();
                akamaiVideoPlayer.stop();
                isAkamaiPlaying = Optional.of(false);
            } else if (Objects.nonNull(mp3MediaPlayer) && isMp3Playing.orElse(false)) {
                dataInfo.position = mp3MediaPlayer.getCurrentPosition();
                mp3MediaPlayer.pause();
                isMp3Playing = Optional.of(false);
            }
            if (callbacks != null) {
                callbacks.onAudioPause();
            }
            // A pause started from the notification keeps the foreground notification; any other
            // pause removes it.
            if(!calledFromNotification){
                stopForeground(true);
                calledFromNotification = false;
            }
        }
    }

    /**
     * Returns the service to its unloaded state and can be called repeatedly. Call tracking ends,
     * the old item is saved, polling and HLS event handling stop, the HLS player is destroyed, and
     * the MediaPlayer is reset but kept for reuse.
     */
    public void clear() {
        Logs.w(NAME + ".clear");
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            wasPhoneCall = false;
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (!dataInfo.isEmpty) {
            dataInfo.position = 0;
            // Saves into the preferences file named by the onStartCommand extra, before dataInfo
            // is replaced by EMPTY.
            getSharedPreferences(preferencesName, MODE_PRIVATE).edit().putString(DATA_INFO_KEY, dataInfo.json.toString()).apply();
        }
        if (onAudioProgressChangedHandler != null) {
            onAudioProgressChangedHandler.removeCallbacksAndMessages(null);
            onAudioProgressChangedHandler = null;
        }
        if (akamaiHandler != null) {
            akamaiHandler.removeCallbacksAndMessages(null);
            akamaiHandler = null;
        }
        // The HLS player is dropped here; onVideoPlayerCreated supplies the next one.
        if (akamaiVideoPlayer != null) {
            try {
                akamaiVideoPlayer.removeEventsListener(akamaiPlayerEventsListener);
                akamaiVideoPlayer.onDestroy();
                akamaiVideoPlayer = null;
            } catch (Throwable t) {
                Logs.printStackTrace(t);
            }
        }
        isAkamaiPlaying = Optional.empty();
        if (mp3MediaPlayer != null) {
            // stop is called only while playing, whereas reset runs from any state to return the
            // player to idle. An IllegalStateException from either call is ignored.
            if (isMp3Playing.orElse(false)) try {
                mp3MediaPlayer.stop();
            } catch (IllegalStateException ignore) {
            }
            try {
                mp3MediaPlayer.reset();
            } catch (IllegalStateException ignore) {
            }
        }
        isMp3Playing = Optional.empty();
        dataInfo = DataInfo.EMPTY;
        stopForeground(true);
    }

    public boolean isPlaying() {
        // Example: an HLS player that no longer reports playing still counts as playing while its
        // flag is true, and an MP3 item counts only through its flag.
        return (akamaiVideoPlayer != null && akamaiVideoPlayer.isPlaying() && !akamaiVideoPlayer.isError()) || isAkamaiPlaying.orElse(false) || isMp3Playing.orElse(false);
    }

    public boolean isPaused() {
        // True when either flag is present and false, for example after pause or between
        // onResourceReady and the first playing event; it is false when both flags are empty.
        return ((isAkamaiPlaying.isPresent() && !isAkamaiPlaying.get()) || (isMp3Playing.isPresent() && !isMp3Playing.get()));
    }

    public DataInfo getDataInfo() {
        return dataInfo;
    }

    public int getPosition() {
        // Uses the HLS player when its flag is present and the player exists, otherwise the
        // MediaPlayer when its flag is present, and otherwise 0; both players report milliseconds.
        return (isAkamaiPlaying.isPresent() && akamaiVideoPlayer != null) ? (int) akamaiVideoPlayer.getTimePositionMS() : (isMp3Playing.isPresent() ? Optional.ofNullable(mp3MediaPlayer).map(MediaPlayer::getCurrentPosition).orElse(0) : 0);
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void startForegroundFromActivity() {
        // From API 26 on, a notification must name an existing channel, so the "audio" channel
        // used by createNotification's builder is created here with low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Optional.ofNullable(com.prilano.library.util.Devices.getNotificationManager(this, new Devices.NotificationChannelCompat("audio", getString(R.string.app_name), NotificationManagerCompat.IMPORTANCE_LOW)))
                    .ifPresent(notificationManager -> notificationManager.createNotificationChannel(new NotificationChannel("audio", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)));
        }
        // With a null action, createNotification attaches a Pause broadcast while playing. The
        // result is kept to mark that foreground mode was requested.
        startForeground(NOTIFICATION_ID, notificationFromActivity = createNotification(101, "", null));
    }

    public void stopForegroundFromActivity() {
        // Clearing the stored notification stops resume and updateNotification from restarting
        // foreground mode.
        stopForeground(true);
        notificationFromActivity = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logs.i(NAME, "Audio service created");
        // Each player is created once per service lifetime; clear only resets them, and onDestroy
        // releases the MediaPlayer.
        binder = new Binder();
        dataInfo = DataInfo.EMPTY;
        mVideoPlayerContainer = new VideoPlayerContainer(this);
        mVideoPlayerContainer.addVideoPlayerContainerCallback(akamaiVideoPlayerContainerCallback);
        mVideoPlayerContainer.setDefaultMode(5);
        mp3MediaPlayer = new MediaPlayer();
        mp3MediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp3MediaPlayer.setOnErrorListener(mp3PlayerCallbacks);
        mp3MediaPlayer.setOnPreparedListener(mp3PlayerCallbacks);
        mp3MediaPlayer.setOnCompletionListener(mp3PlayerCallbacks);
        mp3MediaPlayer.setOnInfoListener(mp3PlayerCallbacks);
        isAkamaiPlaying = Optional.empty();
        isMp3Playing = Optional.empty();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Logs.w(NAME + ".onStartCommand() :: " + intent);
        // Fetched on every start and before the extras check, so even a rejected start command
        // enables load.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (intent != null) {
            // Both extras are required. Without them the intent is ignored, media button events
            // included.
            if (intent.hasExtra(ARGS_AKAMAI_LICENSE) && intent.hasExtra(ARGS_SHARED_PREF_NAME)) {
                akamaiLicense = intent.getStringExtra(ARGS_AKAMAI_LICENSE);
                preferencesName = intent.getStringExtra(ARGS_SHARED_PREF_NAME);
            } else {
                Logs.e(NAME + ".onServiceCreated :: intent missing extra's :: return START_NOT_STICKY");
                return START_NOT_STICKY;
            }

            if (intent.getAction() != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (keyEvent != null) {
                    // Only key-down events are handled, so a single press acts once; media keys
                    // other than pause, play and stop are ignored.
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyEvent.getKeyCode()) {
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                pause();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                resume();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_STOP:
                                clear();
                                break;
                        }
                    }
                }
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logs.w(NAME + ".onBind()");
        // Registers the receiver for the notification actions. From API 33 on,
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_PLAY);
        intentFilter.addAction(ACTION_PAUSE);
        intentFilter.addAction(ACTION_EXIT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playPauseExitBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playPauseExitBroadcastReceiver, intentFilter);
        }
        // Lets onDestroy know whether there is a receiver to unregister.
        isReceiverRegistered = true;
        return binder;
    }

    @Override
    public void onDestroy() {
        Logs.w(NAME + ".onDestroy");
        // Unregistering happens first, so notification buttons no longer reach a service that is
        // shutting down.
        if (isReceiverRegistered) {
            try {
                unregisterReceiver(playPauseExitBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                Logs.printStackTrace(e);
            }
            isReceiverRegistered = false;
        }
        // clear runs while the MediaPlayer is still alive, so its stop and reset calls happen
        // before release.
        clear();
        if (mVideoPlayerContainer != null)
            mVideoPlayerContainer.removeVideoPlayerContainerCallback(akamaiVideoPlayerContainerCallback);
        if (mp3MediaPlayer != null) {
            mp3MediaPlayer.release();
        }
        super.onDestroy();
    }

    /**
     * Stores the artist and title for the next notification build, and reposts right away only
     * while playing in foreground mode.
     */
    public void updateNotification(String artistName, String songTitle) {
        this.artistName = artistName;
        this.songTitle = songTitle;
        if (isPlaying() && notificationFromActivity != null) {
            startForegroundFromActivity();
        }
    }

    /**
     * Returns null when setActivityClass was never called. Tapping the content opens that activity
     * as the launcher entry, and CLEAR_TOP with SINGLE_TOP reuses an existing instance. actionIcon
     * only has to be positive for the button to receive the action; the drawn icon depends on
     * isPlaying.
     */
    private Notification createNotification(int actionIcon, String actionText, PendingIntent action) {
        if (activityClass == null) {
            return null;
        }
        final Intent closeIntent = new Intent();
        closeIntent.setAction(ACTION_EXIT);
        final PendingIntent closePendingIntent = PendingIntent.getBroadcast(this, 0, closeIntent, PendingIntent.FLAG_IMMUTABLE);

        final Intent activityIntent = new Intent(this, activityClass);
        activityIntent.setAction(Intent.ACTION_MAIN);
        activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // From API 31 on, every PendingIntent must state its mutability, which is why each one
        // here is created with FLAG_IMMUTABLE.
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        final String notificationText;
        if (dataInfo != null && !TextUtils.isEmpty(dataInfo.text)) {
            notificationText = dataInfo.text;
        } else {
            notificationText = "";
        }
        // The cast requires the app's Application object to be this library's Application class,
        // which supplies both notification icons.
        int notificationImageRes = ((Application) getApplication()).getNotificationIcon();
        Bitmap icon = BitmapFactory.decodeResource(getResources(), notificationImageRes);
        final RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification);
        remoteViews.setImageViewBitmap(R.id.notificationImage, icon);
        // The icon reflects the playing state at build time. updateNotification stores the artist
        // and title, and posts them at once while the stream plays.
        remoteViews.setImageViewResource(R.id.notificationPlayPause, (!isPlaying()) ? R.drawable.notification_play : R.drawable.notification_stop);
        remoteViews.setImageViewResource(R.id.notificationClose, R.drawable.close_x_icon);
        remoteViews.setTextViewText(R.id.notificationArtist, artistName);
        remoteViews.setTextViewText(R.id.notificationSongName, songTitle);
        remoteViews.setOnClickPendingIntent(R.id.notificationClose, closePendingIntent);

        // By default setting the action to PAUSE
        if ((action == null) && (isPlaying())) {
            final Intent actionIntent = new Intent();
            actionIntent.setAction(ACTION_PAUSE);
            action = PendingIntent.getBroadcast(this, 0, actionIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        if (action != null && actionIcon > 0) {
            remoteViews.setOnClickPendingIntent(R.id.notificationPlayPause, action);
        }
        remoteViews.setOnClickPendingIntent(R.id.notificationClose, closePendingIntent);

        final int notificationSmallIconRes = ((Application) getApplication()).getNotificationLollipopIcon();
        // Posts to the "audio" channel; as an ongoing notification that does not auto-cancel, it
        // stays until it is removed in code.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), "audio")
                .setSmallIcon(notificationSmallIconRes)
                .setAutoCancel(false)
                .setContentTitle(songTitle)
                .setContentText(artistName)
                .setContentIntent(contentIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setCustomBigContentView(remoteViews);
        return builder.build();
    }

    /**
     * Every method has an empty default, so a client overrides only the events it needs.
     */
    public abstract static class Callbacks {
        public void onAudioLoad() {
        }

        public void onAudioProgressChanged(int position) {
        }

        public void onAudioComplete() {
        }

        /**
         * dataInfo is null for a null item and for setDataSource failures, and only those failures
         * pass an exception. what and extra are -1 for null or empty input, 0 for HLS errors, and
         * MediaPlayer codes for MP3 errors.
         */
        public void onAudioError(DataInfo dataInfo, int what, int extra, Exception e) {
        }

        public void onAudioPause() {
        }

        public void onAudioResume() {
        }

        public void onDestroy() {
        }

        public void onMp3PlayerBufferingStart(){

        }

        public void onMp3PlayerBufferingEnd(){

        }
    }

    /**
     * url, text and json are fixed at construction. duration and position are mutable and written
     * only by the enclosing service.
     */
    public static final class DataInfo {
        /**
         * Built from two nulls, so url and text are empty strings, isEmpty is true and isHls is
         * false.
         */
        public static final DataInfo EMPTY = new DataInfo(null, null);
        public final String url;
        public final String url_nondecorated;
        public final String text;
        public final boolean isEmpty;
        final boolean isHls;
        public final JSONObject json;
        private int duration;
        private int position;

        public DataInfo(String url, String text) {
            url = (url != null) ? url.trim() : "";
            this.text = (text != null) ? text.trim() : "";
            JSONObject json = new JSONObject();
            try {
                json.put("url", url);
                json.put("text", text);
            } catch (JSONException e) {
                Logs.printStackTrace(e);
                url = "";
            }
            this.json = json;
            // Decorate url
            if (AdvertisingManager.INSTANCE.getDynamicAudioAdProvider() != null && url != "" && URLUtil.isValidUrl(url)) {
                this.url_nondecorated = url;
                this.url = AdvertisingManager.INSTANCE.getDynamicAudioAdProvider().decorateAudioStreamUrl(url);
            } else {
                this.url = url;
                this.url_nondecorated = url;
            }
            isHls = (!TextUtils.isEmpty(this.url) && !this.url.contains(".mp3"));
            isEmpty = TextUtils.isEmpty(this.url);
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == null || !(obj instanceof DataInfo)) {
                return false;
            }
            // Compares only url and text, so two items with different progress are still equal;
            // hashCode uses the same two fields to stay consistent.
            return this.url.equals(((DataInfo) obj).url) && this.text.equals(((DataInfo) obj).text);
        }

        @Override
        public int hashCode() {
            return url.hashCode() ^ text.hashCode();
        }

        @Override
        public String toString() {
            return "DataInfo :: " +
                    "isEmpty:" + isEmpty + ", " +
                    "isHls:" + isHls + ", " +
                    "duration:" + duration + ", " +
                    "position:" + position + ", " +
                    "url:" + url;
        }

        public int getDuration() {
            return duration;
        }

        public int getPosition() {
            return position;
        }
    }

    public final class Binder extends android.os.Binder {
        /**
         * Hands bound clients the service instance itself, so their calls run directly on it.
         */
        public AudioService getService() {
            Logs.w(NAME + " Binder.getService()");
            return AudioService.this;
        }
    }

    /**
     * Combines the four MediaPlayer listener types so that one object can be registered for all of
     * them.
     */
    interface Mp3PlayerCallbacks extends MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener {

    }

    /**
     * Holds the service weakly, so pending messages do not keep a destroyed service reachable, and
     * each message is dropped once the service is gone.
     */
    private static final class AkamaiHandler extends Handler {
        private final WeakReference<AudioService> audioServiceWeakReference;

        AkamaiHandler(AudioService audioService) {
            super();
            audioServiceWeakReference = new WeakReference<>(audioService);
        }

        @Override
        public void handleMessage(Message msg) {
            AudioService audioService = audioServiceWeakReference.get();
            if (audioService == null) return;
            // Duration is refreshed on every event, before the per-event handling below.
            audioService.dataInfo.duration = audioService.akamaiVideoPlayer != null ? audioService.akamaiVideoPlayer.getDuration() : 0;
            switch (msg.what) {
                // Code 0 only refreshes the position. Code 21 sets the flag to false and reports a
                // pause. Codes 1 and 3 set it to true, clear wasPhoneCall and report a resume.
                // Code 2 sets it to false and reports completion only while a player exists.
                case 0:
                    audioService.dataInfo.position = audioService.akamaiVideoPlayer != null ? (int) audioService.akamaiVideoPlayer.getTimePositionMS() : 0;
                    break;
                case 21:
                    Logs.w(NAME + ".AkamaiHandler.handleMessage() :: message.what=PLAYER_EVENT_TYPE_STOP_PLAYING");
                    audioService.isAkamaiPlaying = Optional.of(false);
                    if (audioService.callbacks != null) audioService.callbacks.onAudioPause();
                    break;
                case 1:
                case 3:
                    Logs.w(NAME + ".AkamaiHandler.handleMessage() :: message.what=PLAYER_EVENT_TYPE_PLAYING");
                    audioService.wasPhoneCall = false;
                    audioService.isAkamaiPlaying = Optional.of(true);
                    if (audioService.callbacks != null) audioService.callbacks.onAudioResume();
                    break;
                case 2:
                    Logs.w(NAME + ".AkamaiHandler.handleMessage() :: message.what=PLAYER_EVENT_TYPE_FINISHED");
                    audioService.isAkamaiPlaying = Optional.of(false);
                    if (audioService.callbacks != null && audioService.akamaiVideoPlayer != null)
                        audioService.callbacks.onAudioComplete();
                    break;
                case IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR:
                    Logs.w(AudioService.NAME + ".onPlayerEvent() :: PLAYER_EVENT_TYPE_ERROR");
                    // Like the MP3 onError path, the item is dropped after reporting, so the same
                    // URL can be loaded again.
                    audioService.isAkamaiPlaying = Optional.empty();
                    if (audioService.callbacks != null) audioService.callbacks.onAudioError(audioService.dataInfo, 0, 0, null);
                    audioService.dataInfo = DataInfo.EMPTY;
                    break;
            }
        }
    }
}
