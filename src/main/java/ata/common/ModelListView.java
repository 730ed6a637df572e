/*
 * Shows a model-backed list whose loading spinner is a separate ProgressBar found by id in the
 * host Activity. The id comes from XML attributes at construction. The first update() call
 * resolves the id, and every later update() sets the spinner to indeterminate and applies the
 * visibility the SharedModel reports.
 */
package ata.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import ata.core.meta.SharedModel;
import ata.squid.common.R;

public class ModelListView extends ListView {
	public ProgressBar progressBar = null;
	int spinnerViewId = 0;
	
	public ModelListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public ModelListView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init(context, attrs);
	}

	public ModelListView(Context context) {
	    // Skips init, so a view built in code has no spinner id and keeps the default over-scroll
	    // mode.
	    super(context);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ModelListView);
		// first styleable attribute holds the id of the progress bar view
		spinnerViewId = a.getResourceId(0, 0);
		setOverScrollMode(OVER_SCROLL_NEVER);
		a.recycle();
	}
	
	public void update(SharedModel model) {
		// lazy init
		if(progressBar == null && spinnerViewId != 0) {
			Context context = getContext();
			if(context instanceof Activity) {
				View v = ((Activity)context).findViewById(spinnerViewId);
				if(v != null)
					progressBar = (ProgressBar)v;
			}
			// Cleared even when the lookup fails, so the Activity is searched at most once.
			spinnerViewId = 0;
		}
		
		if(progressBar != null) {
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(model.progressBarVisibility());
		}
	}
}
