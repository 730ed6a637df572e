/*
 * Makes a horizontal scroll view snap to fixed-width pages. A GestureDetector sees touches through
 * both the touch listener and onInterceptTouchEvent. A fast fling moves by a page, and otherwise
 * lifting the finger snaps to the nearest page. Callers must set pageWidth and numPages, which
 * nothing here derives.
 */
package ata.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class PagedHorizontalScrollView extends HorizontalScrollView {
	private static final int SWIPE_MIN_DISTANCE = 5;
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;

	int pageWidth;
	int numPages;
	int mActiveFeature = 0;

	GestureDetector gestureDetector = new GestureDetector(getContext(), new PagingGestureDetector());
	View.OnTouchListener scrollListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (gestureDetector.onTouchEvent(event))
				return true;
			else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				int scrollX = getScrollX();
				// Rounds to the nearest page: scrollX 250 with pageWidth 200 gives (250 + 100) /
				// 200 = 1, settling at 200; pageWidth must be set above zero first.
				mActiveFeature = ((scrollX + (pageWidth / 2)) / pageWidth);
				smoothScrollTo(mActiveFeature * pageWidth, 0);
				return true;
			} else
				return false;

		}
	};

	public PagedHorizontalScrollView(Context context) {
		super(context);
		setOnTouchListener(scrollListener);
	}

	public PagedHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnTouchListener(scrollListener);
	}

	public PagedHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(scrollListener);
	}

	public int getNumPages() {
		return numPages;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
		// Also fed here so flings starting over a child view are seen; interception itself stays
		// with the superclass.
		gestureDetector.onTouchEvent(motionEvent);
		return super.onInterceptTouchEvent(motionEvent);
	}

	public void scrollToPage(int pageIdx) {
		// Clamped into 0..numPages-1, e.g. index 7 with 5 pages scrolls to 4 * pageWidth.
		pageIdx = Math.max(0, pageIdx);
		pageIdx = Math.min(numPages - 1, pageIdx);
		scrollTo(pageIdx * pageWidth, 0);
	}

	public void setNumPages(int numPages) {
		this.numPages = numPages;
	}

	public void setPageWidth(int currPageWidth) {
		pageWidth = currPageWidth;
	}

	public void smoothScrollToPage(int pageIdx) {
		pageIdx = Math.max(0, pageIdx);
		pageIdx = Math.min(numPages - 1, pageIdx);
		smoothScrollTo(pageIdx * pageWidth, 0);
	}

	public class PagingGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Claiming the down event lets the detector follow the gesture far enough to report a
			// fling.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Leftward fling: page under the left edge plus one, capped at the last page,
					// e.g. scrollX 450, pageWidth 200 gives 3.
					mActiveFeature = Math.min(numPages - 1, (getScrollX() / pageWidth) + 1);
					smoothScrollTo(mActiveFeature * pageWidth, 0);
					return true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Rightward fling: the page under the left edge, e.g. 450 / 200 = 2.
					mActiveFeature = Math.max(0, getScrollX() / pageWidth);
					smoothScrollTo(mActiveFeature * pageWidth, 0);
					return true;
				}
			} catch (Exception e) {
				Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
			}
			return false;
		}
	}

}
