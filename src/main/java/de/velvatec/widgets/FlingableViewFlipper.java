/*
 * A ViewFlipper that turns horizontal swipes into page flips. A drag of more than 130 px sideways
 * that stays within 80 px vertically flips to the next view when moving left and to the previous
 * view when moving right, with matching slide animations. onInterceptTouchEvent records the start
 * of the touch on ACTION_DOWN and takes the gesture away from child views once it is clearly
 * horizontal. onTouchEvent then does the flip.
 */
package de.velvatec.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import de.velvatec.calc.R;

public class FlingableViewFlipper extends ViewFlipper {

	public FlingableViewFlipper(Context context) {
		super(context);
	}

	public FlingableViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private MotionEvent touchStart;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean handled = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// A copy is made with obtain, because the framework may reuse the event object it
			// passed in.
			touchStart = MotionEvent.obtain(ev);
			break;

		}
		case MotionEvent.ACTION_MOVE: {
			if (touchStart != null)  {
				float deltaY = ev.getY()-touchStart.getY();
				float deltaX = ev.getX()-touchStart.getX();
				// Moving more than 80 px vertically drops the swipe for the rest of the gesture,
				// until the next ACTION_DOWN.
				if (Math.abs(deltaY) > FLING_MAX_OFF_PATH) touchStart = null;
				else if (Math.abs(deltaX) > FLING_MIN_DISTANCE) handled = true;
			}
			break;
		}
		}

		// Returning true sends the rest of the gesture's events to onTouchEvent.
		return handled ? true : super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchStart != null && Math.abs(event.getX()-touchStart.getX()) > FLING_MIN_DISTANCE) {
			// isFlipping is true while automatic flipping runs; during it the swipe is used up
			// without a flip.
			if (! isFlipping()) {
				float deltaX = event.getX()-touchStart.getX(); 
				// Example: a touch that starts at x=300 and moves to x=150 gives deltaX=-150,
				// which is past 130 and negative, so showNext runs.
				if (deltaX < 0) {
					this.setInAnimation(AnimationUtils.loadAnimation(this.getContext(), R.anim.push_right_in));
					this.setOutAnimation(AnimationUtils.loadAnimation(this.getContext(), R.anim.push_left_out));
					this.showNext();
				} else {
					this.setInAnimation(AnimationUtils.loadAnimation(this.getContext(), R.anim.push_left_in));
					this.setOutAnimation(AnimationUtils.loadAnimation(this.getContext(), R.anim.push_right_out));
					this.showPrevious();
				}
			}
			// One flip per swipe past FLING_MIN_DISTANCE (not on a tap): the rest of this gesture
			// is ignored.
			touchStart = null;
		}

		return super.onTouchEvent(event);
	}

	private static final int FLING_MAX_OFF_PATH = 80;
	private static final int FLING_MIN_DISTANCE = 130;
	
	@Override
	protected void onDetachedFromWindow() {
		// ViewFlipper may throw IllegalArgumentException on detach; stop flipping in that case.
		try
		{
			super.onDetachedFromWindow();
		}
		catch (IllegalArgumentException e)
		{
			stopFlipping();
		}
	}

}
