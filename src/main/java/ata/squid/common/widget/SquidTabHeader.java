/*
 * Holds a tab header view inflated from a layout, with optional text and image children. setHeader
 * shows whichever of the two is given and hides the other. The background can be changed on the
 * whole header.
 */
package ata.squid.common.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.squid.common.R;

public class SquidTabHeader {
	private Context context;
	public View headerLayout;
	public TextView headerText;
	public ImageView headerImage;
	
	public View getHeader() {
		return headerLayout;
	}
	
	public void setHeader(int resourceId) {
		setHeader(null, resourceId);
	}
	
	public void setHeader(CharSequence text) {
		setHeader(text, 0);
	}
	
	/**
	 * Null text hides the text view and a resource id of 0 hides the image; a child missing from
	 * the layout is skipped.
	 */
	public void setHeader(CharSequence text,  int resourceId) {
		if (headerText != null) {
			if (text != null) {
				headerText.setVisibility(View.VISIBLE);
				headerText.setText(text);
			} else {
				headerText.setVisibility(View.GONE);
			}
		}
		if (headerImage != null) {
			if (resourceId != 0) {
				headerImage.setVisibility(View.VISIBLE);
				// Resolves the drawable through the context kept at construction.
				headerImage.setImageDrawable(context.getResources().getDrawable(resourceId));
			} else {
				headerImage.setVisibility(View.GONE);
			}
		}
	}
	
	public void setHeaderBackground(int resourceId) {
		// headerLayout is set by both constructors, so this never sees null.
		headerLayout.setBackgroundResource(resourceId);
	}
	
	public void setHeaderBackground(Drawable drawable) {
		headerLayout.setBackgroundDrawable(drawable);
	}
	
	public SquidTabHeader(Context context) {
		this.context = context;
		LayoutInflater factory = LayoutInflater.from(context);
		headerLayout = factory.inflate(R.layout.tab_header, null);
		headerText = (TextView) headerLayout.findViewById(R.id.tab_header_text);
		headerImage = (ImageView) headerLayout.findViewById(R.id.tab_header_image);
	}
	
	/**
	 * A custom layout must use the tab_header_text and tab_header_image ids for setHeader to find
	 * those children.
	 */
	public SquidTabHeader(Context context, int layoutId) {
		this.context = context;
		LayoutInflater factory = LayoutInflater.from(context);
		headerLayout = factory.inflate(layoutId, null);
		headerText = (TextView) headerLayout.findViewById(R.id.tab_header_text);
		headerImage = (ImageView) headerLayout.findViewById(R.id.tab_header_image);
	}
}
