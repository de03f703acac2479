/*
 * A deprecated FrameLayout whose fields cover paging counters, three boolean flags, a height, a
 * duration, a minimized and a fullscreen state, header text and image views, a RecyclerView and
 * orientation and swipe listeners. The only constructor passes the context to FrameLayout and sets
 * none of them.
 */
package com.prilano.radio.library.ui.ondemand;

import android.content.Context;
import android.view.GestureDetector;
import android.view.OrientationEventListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.ui.SwipeDismissTouchListener;

@Deprecated
@SuppressWarnings("Deprecation")
public class AudioPlaylistView extends FrameLayout {

    public static final String NAME = AudioPlaylistView.class.getSimpleName();

    private ApplicationActivity activity;
    private GestureDetector gestureDetector;
    private int page;
    private int maxAudioPages;
    private ViewGroup metaDataContainer;
    private boolean analytics25PercentRecorded;
    private boolean analytics50PercentRecorded;
    private boolean analytics75PercentRecorded;
    private float minimizedPlayerHeight;
    private RecyclerView recyclerView;
    private TextView topAudioTitle;
    private TextView topAudioDescription;
    private TextView durationAndPubTime;
    private ImageView minimizeAudioButton;
    private ImageView shareBtn;
    private ImageView audioFavourite;
    private ImageView audioItemThumbnail;
    /**
     * The one public field, so other classes can read or change the minimized state directly
     * without a method call.
     */
    public boolean viewMinimized;
    private boolean isFullscreen;
    private int audioDurationMillis;
    private OrientationEventListener orientationEventListener;
    private SwipeDismissTouchListener swipeDismissTouchListener;

    /**
     * Only forwards the context to FrameLayout; every field keeps its Java default (null, 0 or
     * false).
     */
    public AudioPlaylistView(Context context) {
        super(context);
    }
}
