/*
 * Adapter for a list of sections, where each row shows a header string and a GridView driven by
 * its own InjectorAdapter. Each row is built once per position, then cached and reused. Header
 * text comes from the headers array by position. The header is hidden whenever the section's
 * adapter is empty, both when the row is built and on each notifyDataSetChanged.
 */
package ata.squid.common.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.squid.common.R;

import java.util.List;

public class GridListAdapter extends BaseAdapter {
    public static class ViewHolder {
        @Injector.InjectView(R.id.grid_list_item_header)
        TextView header;
        @Injector.InjectView(R.id.grid_list_item_grid)
        GridView grid;
    }

    private final String[] headers;
    private final List<? extends Injector.InjectorAdapter> contents;
    /**
     * One cached row view per section, sized from contents at construction; a later larger
     * contents list would index past this array.
     */
    private final View[] views;
    private final Injector.ViewInjector<ViewHolder> injector;
    private final Activity activity;

    public GridListAdapter(Activity activity, String[] headers, List<? extends Injector.InjectorAdapter> contents) {
        this.headers = headers;
        this.contents = contents;
        views = new View[contents.size()];
        this.activity = activity;
        injector = new Injector.ViewInjector<ViewHolder>(activity, R.layout.grid_list_item, ViewHolder.class);
    }

    @Override
    public int getCount() {
        return contents.size();
    }

    public Injector.InjectorAdapter getItem(int position) {
        return contents.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored. Each position keeps its own row for the adapter's lifetime, so
        // every section keeps its own GridView.
        if (views[position] == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.grid_list_item, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            // Fills the holder's annotated fields, header and grid, from the inflated row.
            injector.injectMembers(convertView, viewHolder);
            Injector.InjectorAdapter adapter = getItem(position);
            viewHolder.header.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
            viewHolder.header.setText(headers[position]);
            viewHolder.grid.setAdapter(adapter);
            views[position] = convertView;
        }

        return views[position];
    }

    public void notifyDataSetChanged() {
        // Refreshes the list first, then each section adapter, then fixes header visibility on
        // rows that were already built; rows not yet built set it when getView creates them.
        super.notifyDataSetChanged();

        for (Injector.InjectorAdapter adapter : contents) {
            adapter.notifyDataSetChanged();
        }

        // Hide the headers of empty sections so that they don't take up space.
        for (int i = 0; i < views.length; i++) {
            View view = views[i];
            if (view != null) {
                Injector.InjectorAdapter adapter = getItem(i);
                View header = view.findViewById(R.id.grid_list_item_header);

                if (header != null && adapter != null) {
                    header.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
                }
            }
        }
    }
}
