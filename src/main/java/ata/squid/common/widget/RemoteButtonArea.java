/*
 * Frame layout that forwards its own touches to a target view named by a styled attribute, so a
 * larger area can act as that view's touch region.
 */
package ata.squid.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import ata.squid.common.R;

public class RemoteButtonArea extends FrameLayout {
	public RemoteButtonArea(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RemoteButtonArea);
		final int targetID = a.getResourceId(0, 0);

		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The target is looked up among this layout's descendants on every touch.
				View targetView = findViewById(targetID);
				if (targetView != null && targetView.getVisibility() != View.INVISIBLE && targetView.getVisibility() != View.GONE) {
					// Scales the coordinates by the size ratio: on a 200x100 area with a 50x40
					// target, a touch at (100, 50) becomes (25, 20).
					event.setLocation(event.getX() * targetView.getWidth() / getWidth(),
									  event.getY() * targetView.getHeight() / getHeight());
					targetView.onTouchEvent(event);
					return true;
				}
				// Invisible or gone targets leave the touch unhandled here.
				return false;
			}
		});
	}
}
