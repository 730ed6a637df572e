/*
 * RecyclerView adapter that shows a list of header strings, one of which is highlighted with
 * purple text and a visible indicator while the rest are grey with no indicator. Callers replace
 * the strings with updateHeaders and move the highlight with setSelectedItem, and both rebind
 * every row. Taps on a row go to the listener with the row's adapter position. onClick calls the
 * listener without checking it, so setClickListener has to come before the first tap.
 */
package ata.squid.pimd.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ata.squid.pimd.R;

import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a row of headers with one selected item
 */
public class GenericHeaderAdapter
        extends RecyclerView.Adapter<GenericHeaderAdapter.ViewHolder> {
    /**
     * Owned by the adapter: updateHeaders copies the caller's entries in, so later edits to the
     * caller's list don't show until the next update.
     */
    private ArrayList<String> headers = new ArrayList<>();
    private OnItemClickListener itemClickListener;

    private LayoutInflater mInflater;
    /**
     * Index into headers, 0 at start so the first header is highlighted; a value outside 0..size-1
     * highlights no row.
     */
    private int selectedItem;
    private int ui_light_grey;

    public GenericHeaderAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
        // The grey is resolved once here rather than on every bind.
        this.ui_light_grey = ContextCompat.getColor(context, R.color.ui_light_grey);
        selectedItem = 0;
    }

    public GenericHeaderAdapter(LayoutInflater mInflater) {
        this.mInflater = mInflater;
        // Same as the Context constructor, taking the colour from the inflater's own context.
        this.ui_light_grey = ContextCompat.getColor(mInflater.getContext(), R.color.ui_light_grey);
        selectedItem = 0;
    }

    // inflates the row layout from xml when needed
    @Override
    public GenericHeaderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.generic_pager_header_item, parent, false);
        return new GenericHeaderAdapter.ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(GenericHeaderAdapter.ViewHolder holder, int position) {
        // Both branches set colour and visibility, so a recycled row that was highlighted before
        // is reset when it is bound to another position.
        if (position == selectedItem) {
            holder.title.setTextColor(Color.parseColor("#79569e"));
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            holder.title.setTextColor(ui_light_grey);
            holder.indicator.setVisibility(View.GONE);
        }

        holder.title.setText(headers.get(position));
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return headers.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        MagicTextView title;
        ImageView indicator;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (MagicTextView) itemView.findViewById(R.id.series_title);
            indicator = (ImageView) itemView.findViewById(R.id.indicator_ball);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
            // removed, and it is passed on unchanged.
            itemClickListener
                    .onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setSelectedItem(int position) {
        selectedItem = position;
        // A full rebind is needed so the old highlighted row turns grey as well as the new one
        // turning purple.
        notifyDataSetChanged();
    }

    public void updateHeaders(List<String> headerList) {
        this.headers.clear();
        // Clearing first makes this a replacement, not an append; an empty list leaves zero rows.
        this.headers.addAll(headerList);
        notifyDataSetChanged();
    }
}
