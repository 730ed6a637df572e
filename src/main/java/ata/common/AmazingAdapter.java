/*
 * Holds the paging state that the list view and the subclass share. page counts the pages loaded,
 * automaticNextPageLoading tells the list whether to show its loading footer, and pageRequested
 * keeps at most one request outstanding. getView sends requests as rows are drawn. The notify
 * methods reset the request flag and refresh the footer through listView. The section-indexer
 * methods default to a single section that starts at row 0.
 */
package ata.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import ata.core.activity.Injector;

import java.util.List;

/**
 * Injector adapter for an {@link AmazingListView}: rows may be split into sections (a header is
 * bound on the first row of each section), and rows may come in pages. While more pages may
 * follow, the list shows its loading view, and reaching the last row (or showing the loading view
 * of an empty list) asks the subclass for the next page with {@link #onNextPageRequested(int)}.
 * The subclass appends the page to contentList, calls {@link #nextPage()}, and then either
 * {@link #notifyMayHaveMorePages()} or {@link #notifyNoMorePages()}.
 */
public abstract class AmazingAdapter<ViewHolder, ContentModel> extends Injector.InjectorAdapter<ViewHolder, ContentModel> implements SectionIndexer {
    /**
     * The last page loaded; -1 until the first page arrives, so the first request is for page 0.
     */
    protected int page = -1;

    /**
     * True while more pages may follow: the loading view shows and the next page is requested.
     */
    protected boolean automaticNextPageLoading = false;

    // Set once a page is requested, so the request is not repeated before its result arrives.
    private boolean pageRequested = false;

    /**
     * Left null here; while it is null, the notify methods change state but update no footer.
     */
    AmazingListView listView;

    public AmazingAdapter(Context context, int layoutResId, Class<ViewHolder> viewClass, List<ContentModel> items) {
        super(context, layoutResId, viewClass, items);
    }

    /**
     * Called when the next page should be loaded; page is the 0-based number of that page.
     */
    public void onNextPageRequested(int page) {
    }

    /**
     * Binds the section header of a row; displaySectionHeader is true on the first row of a
     * section.
     */
    public void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
    }

    /**
     * Configures a pinned header for the section of position; alpha runs from 0 to 255.
     */
    public void configurePinnedHeader(View header, int position, int alpha) {
    }

    @Override
    public int getPositionForSection(int section) {
        // With these defaults every row is in section 0 and section 0 starts at row 0, so only row
        // 0 gets a section header.
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    public void nextPage() {
        // Call after appending a page: the first call takes page from -1 to 0, so the following
        // request asks for page 1.
        page++;
    }

    public void notifyMayHaveMorePages() {
        automaticNextPageLoading = true;
        // Clearing the flag lets the next request through; the flag had been blocking requests
        // since the last page was asked for.
        pageRequested = false;
        if (listView != null) {
            listView.updateFooters();
        }
        // With no rows there is no last row to reach, so the first page is asked for now.
        if (getCount() == 0) {
            requestNextPage();
        }
    }

    public void notifyNoMorePages() {
        automaticNextPageLoading = false;
        // Cleared here as well, so a later notifyMayHaveMorePages starts with no request
        // outstanding.
        pageRequested = false;
        if (listView != null) {
            listView.updateFooters();
        }
    }

    private void requestNextPage() {
        // No request goes out after notifyNoMorePages, and none goes out again while one is
        // outstanding, since the last row can be drawn many times while scrolling.
        if (automaticNextPageLoading && !pageRequested) {
            pageRequested = true;
            onNextPageRequested(page + 1);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Only the last row sends a request; e.g. with 20 rows, drawing position 19 asks for page
        // + 1.
        if (position == getCount() - 1) {
            requestNextPage();
        }
        // A row starts a section when its section's first position is the row itself; e.g. rows 0
        // to 4 in section 0 and rows from 5 in section 1 give headers on rows 0 and 5.
        boolean sectionHeader = getPositionForSection(getSectionForPosition(position)) == position;
        // Binding is skipped when the parent adapter returns no view.
        if (view != null) {
            bindSectionHeader(view, position, sectionHeader);
        }
        return view;
    }
}
