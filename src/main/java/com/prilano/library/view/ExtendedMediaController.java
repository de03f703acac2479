/*
 * Abstract MediaController that, each time it is anchored, reads the platform controller's private
 * child views through reflection. It caches those views along with the parents of the next button
 * and progress bar, then calls onSetAnchorView so subclasses can restyle them. Each lookup is
 * independent: a failure logs the exception and leaves only that view null. The getters return the
 * cached references, which are null before the first setAnchorView.
 */
package com.prilano.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prilano.library.util.Logs;

import java.lang.reflect.Field;

public abstract class ExtendedMediaController
        extends MediaController {
    public static final String NAME = "ExtendedMediaController";
    // Names of the private MediaController fields read through reflection
    private static final String CURRENT_TIME_NAME = "mCurrentTime";
    private static final String TOTAL_TIME_NAME = "mEndTime";
    private static final String PROGRESS_BAR_NAME = "mProgress";
    private static final String PLAY_PAUSE_BUTTON_NAME = "mPauseButton";
    private static final String NEXT_BUTTON_NAME = "mNextButton";
    private static final String PREVIOUS_BUTTON_NAME = "mPrevButton";
    private static final String FAST_FORWARD_BUTTON_NAME = "mFfwdButton";
    private static final String REWIND_BUTTON_NAME = "mRewButton";

    /**
     * All view fields are null until setAnchorView runs and are refreshed on every call.
     */
    private TextView currentTime;
    private TextView totalTime;
    private ProgressBar progressBar;
    private ImageButton playPauseButton;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private ImageButton fastForwardButton;
    private ImageButton rewindButton;
    /**
     * Unlike the views, the containers are not cleared at the start of setAnchorView, so a failed
     * lookup keeps the container found by an earlier call.
     */
    private ViewGroup buttonContainer;
    private ViewGroup progressContainer;

    public ExtendedMediaController(final Context context) {
        // Defaults to the platform's fast-forward and rewind option set to true.
        this(context,
                true);
    }

    public ExtendedMediaController(final Context context,
                                   final boolean useFastForward) {
        // The flag is passed straight to the platform controller.
        super(context,
                useFastForward);
    }

    public ExtendedMediaController(final Context context,
                                   final AttributeSet attrs) {
        super(context,
                attrs);
    }

    @Override
    public void setAnchorView(final View view) {
        // super runs first so the reflective reads below see the views the platform controller
        // holds after anchoring.
        super.setAnchorView(view);

        // Clearing before the lookup means a failure leaves null rather than a view from an
        // earlier anchor.
        playPauseButton = null;
        try {
            // Looked up on MediaController.class because getDeclaredField searches only the class
            // it is called on, and these fields are private to the platform class.
            final Field mPauseButtonField = MediaController.class.getDeclaredField(PLAY_PAUSE_BUTTON_NAME);

            // Required to read a private field.
            mPauseButtonField.setAccessible(true);

            playPauseButton = (ImageButton) mPauseButtonField.get(this);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException exception) {
            // Logging instead of rethrowing lets the remaining lookups and the hook still run.
            Logs.printStackTrace(exception);
        }

        nextButton = null;
        try {
            final Field mNextButtonField = MediaController.class.getDeclaredField(NEXT_BUTTON_NAME);

            mNextButtonField.setAccessible(true);

            nextButton = (ImageButton) mNextButtonField.get(this);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException exception) {
            Logs.printStackTrace(exception);
        }

        previousButton = null;
        try {
            final Field mPreviousButtonField = MediaController.class.getDeclaredField(PREVIOUS_BUTTON_NAME);

            mPreviousButtonField.setAccessible(true);

            previousButton = (ImageButton) mPreviousButtonField.get(this);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException exception) {
            Logs.printStackTrace(exception);
        }

        fastForwardButton = null;
        try {
            final Field mFastForwardButtonField = MediaController.class.getDeclaredField(FAST_FORWARD_BUTTON_NAME);

            mFastForwardButtonField.setAccessible(true);

            fastForwardButton = (ImageButton) mFastForwardButtonField.get(this);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException exception) {
            Logs.printStackTrace(exception);
        }

        rewindButton = null;
        try {
            final Field mRewButtonField = MediaController.class.getDeclaredField(REWIND_BUTTON_NAME);

            mRewButtonField.setAccessible(true);

            rewindButton = (ImageButton) mRewButtonField.get(this);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException exception) {
            Logs.printStackTrace(exception);
        }

        // Typed as ProgressBar, so the cast also accepts any subclass the platform stores.
        progressBar = null;
        try {
            final Field mProgressBarField = MediaController.class.getDeclaredField(PROGRESS_BAR_NAME);

            mProgressBarField.setAccessible(true);

            progressBar = (ProgressBar) mProgressBarField.get(this);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException exception) {
            Logs.printStackTrace(exception);
        }

        // The two time fields follow the same pattern and receive the platform's text views.
        currentTime = null;
        try {
            final Field mCurrentTimeField = MediaController.class.getDeclaredField(CURRENT_TIME_NAME);

            mCurrentTimeField.setAccessible(true);

            currentTime = (TextView) mCurrentTimeField.get(this);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException exception) {
            Logs.printStackTrace(exception);
        }

        totalTime = null;
        try {
            final Field mTotalTimeField = MediaController.class.getDeclaredField(TOTAL_TIME_NAME);

            mTotalTimeField.setAccessible(true);

            totalTime = (TextView) mTotalTimeField.get(this);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException exception) {
            Logs.printStackTrace(exception);
        }

        // The button container is the parent of the next button and is found only when that button
        // was read.
        final ViewParent buttonParent = nextButton != null ? nextButton.getParent() : null;

        // Only parents that are a ViewGroup are kept.
        if (buttonParent != null && buttonParent instanceof ViewGroup) {

            buttonContainer = (ViewGroup) buttonParent;
        }

        // The progress container is derived the same way from the progress bar.
        final ViewParent progressParent = progressBar != null ? progressBar.getParent() : null;

        if (progressParent != null && progressParent instanceof ViewGroup) {

            progressContainer = (ViewGroup) progressParent;
        }

        // Called last, so the subclass sees every field and container from this call.
        onSetAnchorView();
    }

    /**
     * May return a container from an earlier anchor.
     */
    public ViewGroup getButtonContainer() {

        return buttonContainer;
    }

    public ImageButton getPlayPauseButton() {

        return playPauseButton;
    }

    public ImageButton getNextButton() {

        return nextButton;
    }

    public ImageButton getPreviousButton() {

        return previousButton;
    }

    public ImageButton getFastForwardButton() {

        return fastForwardButton;
    }

    public ImageButton getRewindButton() {

        return rewindButton;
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

    /**
     * Subclass hook run at the end of every setAnchorView; any getter may return null inside it if
     * its lookup failed.
     */
    public abstract void onSetAnchorView();
}
