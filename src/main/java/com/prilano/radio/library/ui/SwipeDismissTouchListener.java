package com.prilano.radio.library.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.prilano.library.util.Devices;

/**
 * Slides mView sideways with the finger and fades overlay in as it goes. Release dismisses when
 * the drag passes half the view width, or on a fast horizontal fling in the drag's direction;
 * otherwise the view returns to endX.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {
	// Cached ViewConfiguration and system-wide constant values
	private int mSlop;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;
	private long mAnimationTime;

	// Fixed properties
	private View mView;
	private View overlay;
	private DismissCallbacks mCallbacks;
	private int mViewWidth = 1;

	public float endX;

	// Transient properties
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private int mSwipingSlop;
    private VelocityTracker mVelocityTracker;
    private float mTranslationX;
    private Object mToken;

	/**
	 * The callback interface used by {@link SwipeDismissTouchListener} to inform its client
	 * about a successful dismissal of the view for which it was created.
	 */
	public interface DismissCallbacks {
		/**
		 * Called to determine whether the view identified by the given token can be dismissed.
		 */
		boolean canDismiss(Object token);

		/**
		 * Called when the user has indicated they would like to dismiss the view.
		 * @param view The originating {@link View} to be dismissed.
		 * @param token The optional token passed to this object's constructor.
		 */
		void onDismiss(View view, Object token);
	}

	/**
	 * Constructs a new swipe-to-dismiss touch listener for the given view.
	 *
	 *
	 * @param view The view to make dismissable.
	 * @param overlay The view whose alpha follows the swipe progress.
	 * @param token An optional token/cookie object to be passed through to the callback.
	 * @param callbacks The callback to trigger when the user has indicated that they would like to
	 * dismiss this view.
	 */
	public SwipeDismissTouchListener(View view, View overlay, Object token, DismissCallbacks callbacks) {
		ViewConfiguration vc = ViewConfiguration.get(view.getContext());
		this.overlay = overlay;
		mSlop = vc.getScaledTouchSlop();
		// Sixteen times the system minimum, so only a fast fling dismisses without a long drag.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		mAnimationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);


	    mView = view;
		mToken = token;
		mCallbacks = callbacks;

		float horizontalMargin = Devices.dipsToPixels(15);
		// Resting translation of the view. Example: 1080 px screen, 15 dp = 45 px gives 1080 / 2 -
		// 45 = 495.
		endX = Devices.screenDetails(view.getContext()).widthPixels / 2 - horizontalMargin;
	}

    @Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		float delta = 0;
		// Offsets the event by the current drag so positions are read as if the view had not
		// moved.
		motionEvent.offsetLocation(mTranslationX, 0);

		// The width is 0 before layout, so it is re-read on each event until it is real.
		if (mViewWidth < 2) {
			mViewWidth = mView.getWidth();
		}

		switch (motionEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = motionEvent.getRawX();
				mDownY = motionEvent.getRawY();

				// A tracker exists only when the callback allows dismissal. Every later branch
				// treats a null tracker as "ignore this gesture".
				if (mCallbacks.canDismiss(mToken)) {
					mVelocityTracker = VelocityTracker.obtain();
					mVelocityTracker.addMovement(motionEvent);
				}

				// Not consuming the down lets the view keep its own click and long-click handling.
				return false;
			case MotionEvent.ACTION_UP:
				if (mVelocityTracker == null) {
					break;
				}

				delta = motionEvent.getRawX() - mDownX;
				mVelocityTracker.addMovement(motionEvent);
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocityX = mVelocityTracker.getXVelocity();
				float absVelocityX = Math.abs(velocityX);
				float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
				boolean dismiss = false;
				boolean dismissRight = false;

				// A drag past half the width dismisses regardless of speed, toward the drag
				// direction.
				if (Math.abs(delta) > mViewWidth / 2 && mSwiping) {
					dismiss = true;
					dismissRight = delta > 0;
				} else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
						&& absVelocityY < absVelocityX && mSwiping) {
					// dismiss only if flinging in the same direction as dragging
					dismiss = (velocityX < 0) == (delta < 0);
					// For a fling, the side comes from the velocity sign.
					dismissRight = mVelocityTracker.getXVelocity() > 0;
				}

				if (dismiss) {
					// dismiss
					mView.animate()
							.translationX(dismissRight ? endX * 2F : 0F)
							.setDuration(mAnimationTime)
							.setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									mView.setTranslationX(0);
									performDismiss();
								}
							});

					overlay.animate()
							.alpha(1F)
							.setDuration(mAnimationTime)
							.setListener(null);
				} else if (mSwiping) {
					// cancel
					mView.animate()
							.translationX(endX)
							.alpha(1F)
							.setDuration(mAnimationTime)
							.setListener(null);

					overlay.setAlpha(0F);
				}

				// Recycled once per tracked gesture and nulled, so the next down starts with fresh
				// state.
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				mTranslationX = 0F;
				mDownX = 0F;
				mDownY = 0F;
				mSwiping = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mVelocityTracker == null)
					break;

				mVelocityTracker.addMovement(motionEvent);

				delta = motionEvent.getRawX() - mDownX;
				float absDelta = Math.abs(delta);
				float deltaY = motionEvent.getRawY() - mDownY;
				// Swiping starts once horizontal travel exceeds slop and vertical travel stays
				// under half of it.
				if (absDelta > mSlop && Math.abs(deltaY) < Math.abs(delta) / 2) {
					mSwiping = true;
					// Slop signed like the drag and subtracted below, so the view does not jump by
					// the slop when swiping begins.
					mSwipingSlop = (delta > 0 ? mSlop : -mSlop);

					// Cancel long click
					MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
					// A cancel copy of this event stops a pending long press or click once the
					// gesture becomes a swipe.
					cancelEvent.setAction(MotionEvent.ACTION_CANCEL
							| (motionEvent.getActionIndex()
							<< MotionEvent.ACTION_POINTER_INDEX_SHIFT));
					mView.onTouchEvent(cancelEvent);
					cancelEvent.recycle();
				}

				if (mSwiping) {
					mTranslationX = delta;
					// Translation is measured from endX, the resting position.
					mView.setTranslationX(endX + delta - mSwipingSlop);

					// Alpha reaches 1 at half the width. Example: width 600, delta 150 gives 2 *
					// 150 / 600 = 0.5.
					float alpha = 0F + 2F * Math.abs(delta) / mViewWidth;
					alpha = Math.min(1F, Math.max(0F, alpha));
					overlay.setAlpha(alpha);

					// Move events are consumed only while swiping.
					return true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (mVelocityTracker == null)
					break;

				// An interrupted gesture snaps back to endX and hides the overlay.
				mView.animate()
						.translationX(endX)
						.alpha(1F)
						.setDuration(mAnimationTime)
						.setListener(null);

				overlay.setAlpha(0F);

				mVelocityTracker.recycle();
				mVelocityTracker = null;
				mTranslationX = 0F;
				mDownX = 0F;
				mDownY = 0F;
				mSwiping = false;
				break;
		}
		return false;
	}

	private void performDismiss() {
		mCallbacks.onDismiss(mView, mToken);
	}
}
