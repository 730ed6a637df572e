/*
 * Hosts a list view that shows a supplied adapter and an empty-state message. The adapter and
 * message are held in fields set by newInstance or setAdapter, not in arguments. The list is bound
 * either right away by setAdapter once the view exists, or by updateView, which also hides the
 * loading indicator.
 */
package ata.squid.pimd.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.squid.common.BaseFragment;
import ata.squid.common.widget.SquidListView;
import ata.squid.pimd.R;

public class ListViewFragment extends BaseFragment {
	public BaseAdapter adapter;
	private SquidListView listView;
	private String emptyMessage;

	public static ListViewFragment newInstance(BaseAdapter adapter, String emptyMessage) {
		ListViewFragment f = new ListViewFragment();
		f.adapter = adapter;
		f.emptyMessage = emptyMessage;
		return f;
	}

	@NonNull
	@Override
	public CreationExtras getDefaultViewModelCreationExtras() {
		return CreationExtras.Empty.INSTANCE;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.list_view_fragment, container, false);
		listView = root.findViewById(R.id.list_view_fragment_list_view);
		listView.setEmptyMessage(emptyMessage, -1);
		return root;
	}

	public void onPause() {
		super.onPause();
	}

	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;

		// Before the view exists the adapter is only stored; updateView attaches it later.
		if (listView != null) {
			listView.setAdapter(adapter);
		}
	}

	@Override
	public void updateView() {
		super.updateView();
		// Assumes onCreateView has already run, since listView is only set there.
		listView.setAdapter(adapter);
		listView.hideLoading();
	}
}
