/*
 * Extends the platform media controller with a rebuilt button row and overridable hooks. When an
 * anchor view is set, the base class's private play/pause, progress, current-time and end-time
 * views are read by reflection; the play/pause button's parent is then cleared and refilled with
 * closed-caption, share, play/pause, cast and a subclass-supplied extra button, in that order.
 * show, hide and setAnchorView each call their matching hook after the base behavior, and the
 * getters expose the views found or made, which stay null until an anchor is set or when a lookup
 * fails.
 */
package com.prilano.library.video.brightcove;

import android.app.Activity;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;

import com.prilano.library.video.R;

import java.lang.reflect.Field;

/**
 * Sample usage:
 * 1) Create a class that inherits from this class
 * 2) Create a mediaController instance variable
 * 3) Create the listener events and implement the onEmptyButtonClick, onSetAnchorView, onShow, onHide, onShareClick, etc...
 */
public abstract class ExtendedMediaController extends MediaController {
    public final static String NAME = "ExtendedMediaController";

    /**
     * Names of private fields in the platform MediaController, read by reflection in
     * setAnchorView; a name that is not found leaves its view null.
     */
    private final static String PLAY_PAUSE_BUTTON_NAME = "mPauseButton";
    private final static String PROGRESS_BAR_NAME = "mProgress";
    private final static String CURRENT_TIME_NAME = "mCurrentTime";
    private final static String TOTAL_TIME_NAME = "mEndTime";

    private ViewGroup buttonContainer;
    private ImageButton playPauseButton;
    private ImageButton closedCaptionButton;
    private ImageButton shareButton;
    private MediaRouteButton castButton;
    private View emptyButton;

    private ProgressBar progressBar;
    private ViewGroup progressContainer;

    private TextView currentTime;
    private TextView totalTime;

    private boolean isLightTheme; // Light theme means that the color of the buttons is dark

    public ExtendedMediaController(final Context context, final boolean useFastForward, final boolean isLightTheme) {
        super(context, useFastForward);
        this.isLightTheme = isLightTheme;
    }

    /**
     * Called during setAnchorView; return the view for the last slot of the row, or null to keep
     * an invisible placeholder there.
     */
    public abstract View applyEmptyButton();

    @Override
    public void show() {
        super.show();
        onShow();
    }

    @Override
    public void hide() {
        super.hide();
        onHide();
    }

    @Override
    public void setAnchorView(final View view) {
        super.setAnchorView(view);

        // The controller's context must be an Activity, or this cast throws ClassCastException; a
        // finishing or destroyed activity returns here, before onSetAnchorView runs.
        final Activity activity = (Activity) getContext();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        try {
            // Each lookup is tried on its own, so one missing field leaves only its own view null.
            final Field fieldPlayPause = MediaController.class.getDeclaredField(PLAY_PAUSE_BUTTON_NAME);
            fieldPlayPause.setAccessible(true);
            playPauseButton = (ImageButton) fieldPlayPause.get(this);
        } catch (final NoSuchFieldException | IllegalArgumentException | IllegalAccessException ignored) {
            playPauseButton = null;
        }

        try {
            final Field fieldProgressBar = MediaController.class.getDeclaredField(PROGRESS_BAR_NAME);
            fieldProgressBar.setAccessible(true);
            progressBar = (ProgressBar) fieldProgressBar.get(this);
        } catch (final NoSuchFieldException | IllegalArgumentException | IllegalAccessException ignored) {
            progressBar = null;
        }

        try {
            final Field fieldCurrentTime = MediaController.class.getDeclaredField(CURRENT_TIME_NAME);
            fieldCurrentTime.setAccessible(true);
            currentTime = (TextView) fieldCurrentTime.get(this);
        } catch (final NoSuchFieldException | IllegalArgumentException | IllegalAccessException ignored) {
            currentTime = null;
        }

        try {
            final Field fieldTotalTime = MediaController.class.getDeclaredField(TOTAL_TIME_NAME);
            fieldTotalTime.setAccessible(true);
            totalTime = (TextView) fieldTotalTime.get(this);
        } catch (final NoSuchFieldException | IllegalArgumentException | IllegalAccessException ignored) {
            totalTime = null;
        }

        // The row is rebuilt only when the play/pause button was found and has a ViewGroup parent;
        // otherwise no buttons are added.
        final ViewParent viewParent = playPauseButton != null ? playPauseButton.getParent() : null;
        if (viewParent != null && viewParent instanceof ViewGroup) {
            buttonContainer = (ViewGroup) viewParent;
            if (playPauseButton != null) {
                // Clears every view in the row, including any platform buttons besides play/pause,
                // so only the views added below remain and a repeat call rebuilds the row rather
                // than stacking buttons.
                buttonContainer.removeAllViews();
                // The cast requires the row to use LinearLayout params, else ClassCastException is
                // thrown.
                final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) playPauseButton.getLayoutParams();
                // Ten density-independent pixels rounded up to whole pixels: at density 2.75 this
                // is 27.5, so 28.
                final int padding = (int) Math.ceil(getResources().getDisplayMetrics().density * 10);

                closedCaptionButton = new ImageButton(activity);
                closedCaptionButton.setAdjustViewBounds(true);
                closedCaptionButton.setImageResource(isLightTheme ? R.drawable.ic_closed_caption_black : R.drawable.ic_closed_caption_white);
                closedCaptionButton.setBackground(null);
                closedCaptionButton.setPadding(padding, padding, padding, padding);
                closedCaptionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClosedCaptionClick();
                    }
                });
                // Each new button copies play/pause's size and margins, then its gravity and
                // weight, which the margin-based copy constructor leaves out, so all slots share
                // the same layout.
                final LinearLayout.LayoutParams closedCaptionLayoutParameters = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) layoutParams);
                closedCaptionLayoutParameters.gravity = layoutParams.gravity;
                closedCaptionLayoutParameters.weight = layoutParams.weight;
                buttonContainer.addView(closedCaptionButton, closedCaptionLayoutParameters);

                shareButton = new ImageButton(activity);
                shareButton.setAdjustViewBounds(true);
                shareButton.setImageResource(isLightTheme ? R.drawable.ic_share_black : R.drawable.ic_share_white);
                shareButton.setBackground(null);
                shareButton.setPadding(padding, padding, padding, padding);
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onShareClick();
                    }
                });
                final LinearLayout.LayoutParams shareLayoutParameters = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) layoutParams);
                shareLayoutParameters.gravity = layoutParams.gravity;
                shareLayoutParameters.weight = layoutParams.weight;
                buttonContainer.addView(shareButton, shareLayoutParameters);

                // Play/pause is re-added between share and cast with its original params.
                buttonContainer.addView(playPauseButton, layoutParams);

                castButton = new MediaRouteButton(new ContextThemeWrapper(activity, isLightTheme ? android.R.style.Theme_Holo : android.R.style.Theme_Holo_Light));
                castButton = new MediaRouteButton(activity);
                castButton.setPadding(padding, padding, padding, padding);
                final LinearLayout.LayoutParams castLayoutParameters = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) layoutParams);
                castLayoutParameters.gravity = layoutParams.gravity;
                castLayoutParameters.weight = layoutParams.weight;
                buttonContainer.addView(castButton, castLayoutParameters);

                final LinearLayout.LayoutParams emptyButtonLayoutParameters = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) layoutParams);
                emptyButtonLayoutParameters.gravity = layoutParams.gravity;
                emptyButtonLayoutParameters.weight = layoutParams.weight;
                emptyButton = applyEmptyButton();
                // Visibility is fixed before any placeholder is made: a null from applyEmptyButton
                // gives INVISIBLE, which hides the slot's content but keeps its space in the row.
                final int emptyButtonVisibility =  emptyButton != null ? View.VISIBLE : View.INVISIBLE;

                if (emptyButton == null) {
                    emptyButton = new View(activity);
                }

                // A view can have only one parent, so a returned view still attached elsewhere is
                // detached first; addView would otherwise throw IllegalStateException.
                final ViewParent emptyButtonParent = emptyButton.getParent();
                if (emptyButtonParent != null && emptyButtonParent instanceof ViewGroup) {
                    ((ViewGroup) emptyButtonParent).removeView(emptyButton);
                }

                emptyButton.setVisibility(emptyButtonVisibility);
                emptyButton.setPadding(padding, padding, padding, padding);
                emptyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onEmptyButtonClick();
                    }
                });
                buttonContainer.addView(emptyButton, emptyButtonLayoutParameters);
            }
        }

        // progressContainer is set only when the progress bar was found with a ViewGroup parent;
        // otherwise it keeps any earlier value.
        final ViewParent progressViewParent = progressBar != null ?  progressBar.getParent() : null;
        if (progressViewParent != null && progressViewParent instanceof ViewGroup) {
            progressContainer = (ViewGroup) progressViewParent;
        }

        // Runs after all lookups and the row rebuild, so an override can use the getters.
        onSetAnchorView();
    }

    /**
     * The hooks below do nothing by default; subclasses override those they need.
     */
    public void onShow() {
    }

    public void onHide() {
    }

    public void onShareClick() {
    }

    public void onClosedCaptionClick() {
    }

    public void onEmptyButtonClick() {
    }

    public void onSetAnchorView() {
    }

    /**
     * Getters return null until setAnchorView has done its lookups, and whenever a lookup failed.
     */
    public ViewGroup getButtonContainer() {
        return buttonContainer;
    }

    public ImageButton getPlayPauseButton() {
        return playPauseButton;
    }

    public ImageButton getClosedCaptionButton() {
        return closedCaptionButton;
    }

    public ImageButton getShareButton() {
        return shareButton;
    }

    public MediaRouteButton getCastButton() {
        return castButton;
    }

    public ViewGroup getProgressContainer() {
        return progressContainer;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public TextView getCurrentTime() {
        return currentTime;
    }

    public TextView getTotalTime() {
        return totalTime;
    }
}
