/*
 * List view that swaps itself for an accessory view showing a loading or an empty message.
 * Attributes can name an accessory layout, the two messages and their color. When an accessory is
 * set, a standard layout is inflated and added to the list's parent on the next updateView.
 * updateView shows the accessory and hides the list while loading, or when the adapter is empty
 * and the empty view is enabled. Data changes, loading toggles and setShowEmptyView all trigger
 * it.
 */
package ata.squid.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ata.squid.common.R;

public class SquidListView extends ListView {
	
	// Views for various states
	private View accessoryView = null;
	private View loadingView = null;
	private View emptyView = null;
	
	// Empty view can be disabled
	private boolean showEmptyView = true;
	
	public SquidListView(Context context) {
		super(context);
	}
	
	public SquidListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
	
	public SquidListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	private void init(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SquidListView);
		
		// Add accessory view
		int id = a.getResourceId(0, 0);
		if (id != 0)
			setAccessoryView(View.inflate(getContext(), id, null));
		
		// Text color for both messages, white by default.
		int color = a.getColor(3, Color.WHITE);
		
		// Loading message
		setLoadingMessage(a.getString(2), color);
		
		// Empty message
		setEmptyMessage(a.getString(1), color);
		
		a.recycle();
	}
	
	/**** List view ****/
	@Override
	public void handleDataChanged() {
		super.handleDataChanged();
		updateView();
	}
	
	/**
	 * A list with no adapter counts as empty.
	 */
	public boolean isEmpty() {
		Adapter a = getAdapter();
		return (a == null || a.isEmpty());
	}
	
	/**** Accessory view ****/
	public void setAccessoryView(View accessoryLayout) {
		accessoryView = accessoryLayout;
		if (accessoryView != null) {
			// replace it with the standard accessory layout
			accessoryLayout = View.inflate(getContext(), R.layout.squid_list_accessory_view, null);
			accessoryView = accessoryLayout;
			// load loading and empty views
			loadingView = accessoryLayout.findViewById(R.id.list_loading_view);
			emptyView = accessoryLayout.findViewById(R.id.list_empty_view);
			loadingView.setVisibility(GONE);
			emptyView.setVisibility(GONE);
		}
	}
	
	/**** Loading view ****/
	public void setLoadingMessage(String message, int color) {
		if (message != null && accessoryView != null) {
			TextView messageView = accessoryView.findViewById(R.id.list_loading_message);
			messageView.setText(message);
			messageView.setTextColor(color);
		}
	}
	
	/**
	 * Needs an accessory view; without one, loadingView is null.
	 */
	public void showLoading() {
		loadingView.setVisibility(VISIBLE);
		updateView();
	}
	
	public void hideLoading() {
		loadingView.setVisibility(GONE);
		updateView();
	}
	
	/**** Empty view ****/
	public void setEmptyMessage(String message, int color) {
		if (message != null && accessoryView != null) {
			TextView messageView = accessoryView.findViewById(R.id.list_empty_message);
			messageView.setText(message);
			messageView.setTextColor(color);
		}
	}
	
	public void setShowEmptyView(boolean enabled) {
		this.showEmptyView = enabled;
		updateView();
	}
	
	/**** View management ****/
	public void updateView() {
		if (accessoryView == null)
			return;
		
		// Added lazily because the list may have no parent during construction; once attached, it
		// is not added again.
		if (accessoryView.getParent() == null && getParent() != null)
			((ViewGroup)getParent()).addView(accessoryView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		// Update empty view
		if (loadingView.getVisibility() == GONE && isEmpty() && showEmptyView)
			emptyView.setVisibility(VISIBLE);
		else
			emptyView.setVisibility(GONE);
		
		// Update list views
		if (loadingView.getVisibility() == VISIBLE || emptyView.getVisibility() == VISIBLE) {
			accessoryView.setVisibility(VISIBLE);
			setVisibility(GONE);
		} else {
			accessoryView.setVisibility(GONE);
			setVisibility(VISIBLE);
		}
	}
}
