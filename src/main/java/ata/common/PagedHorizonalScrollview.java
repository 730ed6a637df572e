/*
 * Horizontal scroll view that settles on whole pages, each as wide as the view itself. One
 * GestureDetector gets events from both onInterceptTouchEvent and the touch listener. A fling
 * steps one page forward or back, clamped to 0 through numPages - 1. Without a fling, lifting or
 * cancelling the touch snaps to the page nearest the scroll offset.
 */
package ata.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

// Scrollview that snaps to whole pages

public class PagedHorizonalScrollview extends HorizontalScrollView {

	/**
	 * Index of the page the view last settled on; the snap and fling paths both read and update
	 * it, so a fling steps from wherever the last snap left off.
	 */
	int mActiveFeature = 0;
	int numPages;
	int pageWidth;
	private static final int SWIPE_MIN_DISTANCE = 5;
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;


	public PagedHorizonalScrollview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Field initializers for scrollListener and gestureDetector run right after super(), so
		// the listener already exists here; the same holds in the other two constructors.
		this.setOnTouchListener(scrollListener);
	}

	public PagedHorizonalScrollview(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnTouchListener(scrollListener);
	}

	public PagedHorizonalScrollview(Context context) {
		super(context);
		this.setOnTouchListener(scrollListener);
	}

	GestureDetector gestureDetector = new GestureDetector(getContext(), new PagingGestureDetector());

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);
		return super.onInterceptTouchEvent(ev);
	}

	public void setPageWidth(int pageWidth) {
		this.pageWidth = pageWidth;
	}

	public void setNumPages(int numPages) {
		this.numPages = numPages;
	}

	OnTouchListener scrollListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(gestureDetector.onTouchEvent(event))
				return true;
			else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
				int scrollX = getScrollX();
				int featureWidth = v.getMeasuredWidth();
				// Rounds to the nearest page: with width 1000, scrollX 1400 gives (1400 + 500) /
				// 1000 = 1, and scrollX 1600 gives 2.
				mActiveFeature = ((scrollX + (featureWidth / 2)) / featureWidth);
				int scrollTo = mActiveFeature * featureWidth;
				smoothScrollTo(scrollTo, 0);
				return true;
			}
			else{
				return false;
			}
		}
	};

	class PagingGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	            float velocityY) {
	        try {
	            // A drop in x of more than 5 pixels from e1 to e2 means the finger moved left, so
	            // the next page is shown; a speed of 300 or less is not treated as a page fling.
	            if ((e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE)
	                    && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
	                // right to left swipe
	      			int featureWidth = getMeasuredWidth();
	      			mActiveFeature = (mActiveFeature < (numPages - 1)) ? mActiveFeature + 1 : numPages -1;
	      			smoothScrollTo(mActiveFeature * featureWidth, 0);
	                return true;
	            }  else if ((e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE)
	                    && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
	                // left to right swipe
	            	int featureWidth = getMeasuredWidth();
	      			mActiveFeature = (mActiveFeature > 0) ? mActiveFeature - 1 : 0 ;
	      			smoothScrollTo(mActiveFeature * featureWidth, 0);
	                return true;
	            }
	        } catch (Exception e) {
	            // Any exception is logged and the fling is reported as unhandled, leaving the
	            // release to the touch listener's up/cancel snap.
	            Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
	        }
	        return false;
	    }

	    @Override
	    public boolean onDown(MotionEvent e) {
	      // Claiming the down makes the detector report ACTION_DOWN as handled, so the touch
	      // listener consumes it.
	      return true;
	    }
	}
}
