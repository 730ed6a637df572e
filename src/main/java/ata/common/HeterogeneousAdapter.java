package ata.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ata.core.activity.Injector;
import ata.core.util.DebugLog;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class HeterogeneousAdapter<ViewHolder, ContentModel> extends AmazingAdapter<ViewHolder, ContentModel> {
    public static final String TAG = AmazingAdapter.class.getCanonicalName();

    private Map<String, Integer> layoutIds;
    private Map<String, Integer> viewTypes;
    private Map<String, Injector.ViewInjector<ViewHolder>> viewInjectors;

    protected abstract Class<? extends ViewHolder> getViewType(int position);
    protected abstract void bindView(int position, ContentModel item, View view, ViewGroup parent, ViewHolder viewHolder);

    private HeterogeneousAdapter(Context context, int layoutResId, Class<ViewHolder> viewClass, List<ContentModel> items) {
        super(context, layoutResId, viewClass, items);
    }

    /**
     * Creates a HeterogeneousAdapter with a predefined list of View types.
     * @param context the Android context
     * @param layoutResIds the supported layout IDs, where the index matches the matching viewType
     * @param viewClasses the types of views, where the index matches the matching layoutResId.
     * @param items the content items to render giving each position
     */
    public HeterogeneousAdapter(Context context, int[] layoutResIds, Class<? extends ViewHolder>[] viewClasses, List<ContentModel> items) {
        // The superclass gets a placeholder layout and the first class; layouts come from the
        // per-type injectors.
        super(context, 0, (Class<ViewHolder>) viewClasses[0], items);
        layoutIds = new TreeMap<String, Integer>();
        viewTypes = new TreeMap<String, Integer>();
        viewInjectors = new TreeMap<String, Injector.ViewInjector<ViewHolder>>();

        // layoutResIds must be at least as long as viewClasses; a repeated class keeps the last
        // index.
        for (int i = 0; i < viewClasses.length; ++i) {
            String canonicalName = viewClasses[i].getCanonicalName();
            layoutIds.put(canonicalName, layoutResIds[i]);
            viewTypes.put(canonicalName, i);
            viewInjectors.put(canonicalName, new Injector.ViewInjector<ViewHolder>(context, layoutResIds[i], viewClasses[i]));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // getViewType must return one of the constructor's classes, or unboxing null throws.
        return viewTypes.get(getViewType(position).getCanonicalName());
    }

    @Override
    public int getViewTypeCount() {
        return viewInjectors.size();
    }

    /**
     * Inflates or reuses the view for the position's view type and binds it with
     * {@link #bindView(int, Object, View, ViewGroup, Object)}.
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Errors while inflating or binding are only logged; the view may then be returned null or
        // partly bound.
        try {
            String className = getViewType(position).getCanonicalName();
            Injector.ViewInjector<ViewHolder> injector = viewInjectors.get(className);
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = injector.injectView(parent);
                viewHolder = injector.viewType.newInstance();
                injector.injectMembers(convertView, viewHolder);
                convertView.setTag(viewHolder);

            }
            else {
                // Reused views carry their holder in the tag set at inflation.
                viewHolder = (ViewHolder) convertView.getTag();
            }

            bindView(position, getItem(position), convertView, parent, viewHolder);
        } catch (Exception e) {
            DebugLog.e(TAG, "Error when injecting, Reason:", e);
        }

        if (position == this.getCount() - 1 && automaticNextPageLoading) {
            // Request the next page once the last item is shown
            onNextPageRequested(page + 1);
        }
        // A position is a section header when it is the first position of its section.
        boolean sectionHeader = getPositionForSection(getSectionForPosition(position)) == position;
        if (convertView != null) {
            bindSectionHeader(convertView, position, sectionHeader);
        }
        return convertView;
    }

}
