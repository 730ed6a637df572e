/*
 * Adds nothing to ExpandableGridView; its three constructors forward unchanged, so the view can be
 * built in code or inflated from XML with attributes and a style.
 */
package ata.common;

import android.content.Context;
import android.util.AttributeSet;

import ata.squid.pimd.widget.ExpandableGridView;

/**
 * The name the layouts and screens use for {@link ExpandableGridView}: a grid that measures to the
 * full height of its content, for use inside a scrolling parent.
 */
public class ExpandedGridView extends ExpandableGridView {

	public ExpandedGridView(Context context) {
		super(context);
	}

	public ExpandedGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandedGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
