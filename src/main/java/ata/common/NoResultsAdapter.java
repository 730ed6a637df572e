/*
 * Supplies a one-row list showing the given text in the no_results layout; getView passes a null
 * convertView, so each call inflates a fresh row.
 */
package ata.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ata.squid.pimd.R;

import com.google.common.collect.ImmutableList;

public class NoResultsAdapter extends ArrayAdapter<CharSequence> {
	public NoResultsAdapter(Context context, CharSequence resourceId) {
		super(context, R.layout.no_results, ImmutableList.<CharSequence>of(resourceId));
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, null, parent);
	}
}
