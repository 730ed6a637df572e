/*
 * Keeps two optional footer rows of a ListView in step with an AmazingAdapter. Every change the
 * adapter announces reaches updateFooters, which adds or removes the loading and empty rows from
 * the adapter's page flag and its count. While attached, the adapter holds this list in its
 * listView field, and the field is cleared when the adapter is replaced. The footers set records
 * which of the two views this class has added, so adds and removes stay paired in whatever order
 * the setters and data changes arrive.
 */
package ata.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * ListView for an {@link AmazingAdapter}. The loading view is shown as the last row while the
 * adapter may have more pages; the empty view is shown as the only row once the adapter is empty
 * and has no more pages. Both are views of their own (inflated without a parent).
 */
public class AmazingListView extends ListView {
    private AmazingAdapter<?, ?> adapter;
    private View loadingView;
    private View emptyView;
    // The loading and empty views currently added as footers.
    private final Set<View> footers = new HashSet<View>();

    /**
     * Both callbacks re-evaluate the footers, so a refresh or an invalidation of the adapter shows
     * or hides the rows at once.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateFooters();
        }

        @Override
        public void onInvalidated() {
            updateFooters();
        }
    };

    public AmazingListView(Context context) {
        super(context);
    }

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AmazingAdapter<?, ?> getAmazingAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            adapter.listView = null;
        }
        // Any other ListAdapter is still given to the ListView but leaves adapter null, which
        // updateFooters treats as an empty list with no more pages.
        adapter = newAdapter instanceof AmazingAdapter ? (AmazingAdapter<?, ?>) newAdapter : null;
        super.setAdapter(newAdapter);
        if (adapter != null) {
            adapter.listView = this;
            adapter.registerDataSetObserver(observer);
        }
        updateFooters();
    }

    public void setLoadingView(View view) {
        removeFooter(loadingView);
        loadingView = view;
        updateFooters();
    }

    /**
     * A view without a parent is shown as the list's only row while the list is empty; a view
     * already placed in the layout is handled as by {@link android.widget.AdapterView}.
     */
    @Override
    public void setEmptyView(View view) {
        // The previous empty view leaves the footers before the new one is looked at, so at most
        // one empty row is shown.
        removeFooter(emptyView);
        emptyView = null;
        if (view != null && view.getParent() != null) {
            super.setEmptyView(view);
            return;
        }
        emptyView = view;
        updateFooters();
    }

    /**
     * Sets the empty view with the message it shows.
     */
    public void setEmptyView(View view, CharSequence message) {
        // A ViewGroup gains a new TextView on every call, so passing the same group twice shows
        // the message twice.
        if (view instanceof TextView) {
            ((TextView) view).setText(message);
        } else if (view instanceof ViewGroup) {
            TextView text = new TextView(getContext());
            text.setText(message);
            ((ViewGroup) view).addView(text);
        }
        setEmptyView(view);
    }

    void updateFooters() {
        // Example: automaticNextPageLoading true with 0 items shows only the loading row; false
        // with 0 items shows only the empty row; items with the flag false show neither.
        boolean morePages = adapter != null && adapter.automaticNextPageLoading;
        boolean empty = adapter == null || adapter.getCount() == 0;
        showFooter(loadingView, morePages);
        showFooter(emptyView, empty && !morePages);
    }

    private void showFooter(View view, boolean show) {
        if (view == null) {
            return;
        }
        // The set check keeps a view from being added twice when updateFooters runs again with the
        // same result.
        if (show && !footers.contains(view)) {
            footers.add(view);
            addFooterView(view, null, false);
        } else if (!show) {
            removeFooter(view);
        }
    }

    private void removeFooter(View view) {
        // removeFooterView runs only for views this class added, so a view that was never added is
        // left alone.
        if (view != null && footers.remove(view)) {
            removeFooterView(view);
        }
    }
}
