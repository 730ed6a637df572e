/*
 * Base adapter for a draggable list that wraps a subclass-supplied content layout in a shared row
 * with a drag handle. Subclasses give the layout id and bind the content through getContentView.
 * The movable flag, or an override of canMoveItemAtPosition, decides per row whether the handle is
 * shown.
 */
package ata.squid.pimd.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import ata.squid.pimd.R;

import com.woxthebox.draglistview.DragItemAdapter;

import java.util.List;

public abstract class GenericDraggableItemAdapter<T> extends DragItemAdapter<T, GenericDraggableItemAdapter<T>.GenericDraggableViewHolder> {

    private boolean mMovable = true;
    private int mContentLayoutId;

    public GenericDraggableItemAdapter(List<T> mItemArray, int contentLayoutId) {
        mContentLayoutId = contentLayoutId;
        setItemList(mItemArray);
    }

    /**
     * Default applies the single movable flag to every row. Subclasses can override it to lock
     * particular positions.
     */
    public boolean canMoveItemAtPosition(int position) {
        return mMovable;
    }

    @Override
    public GenericDraggableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The shared row layout provides both the content container and the drag handle.
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.draggable_list_item, parent, false);
        var contentContainer = (FrameLayout) row.findViewById(R.id.di_child_view_container);
        var contentView = LayoutInflater.from(parent.getContext())
                .inflate(mContentLayoutId, contentContainer, false);

        contentContainer.addView(contentView);

        return new GenericDraggableViewHolder(row, contentView);
    }

    public void setMovable(boolean movable) {
        // Skips the full rebind when the flag is unchanged.
        if (movable == mMovable) {
            return;
        }
        mMovable = movable;
        // Rebinds every row so each handle's visibility follows the new flag.
        notifyDataSetChanged();
    }

    @Override
    @CallSuper
    public void onBindViewHolder(@NonNull GenericDraggableViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // A hidden handle takes no space, so a locked row shows only its content.
        holder.mDragHandleView.setVisibility(canMoveItemAtPosition(position) ? View.VISIBLE : View.GONE);
    }

    public class GenericDraggableViewHolder extends DragItemAdapter.ViewHolder {
        private View mContentView;
        private View mDragHandleView;

        public GenericDraggableViewHolder(View itemView, View contentView) {
            // The handle view id is passed to the library, which uses it as the drag handle for
            // the row.
            super(itemView, R.id.di_drag_image, false);

            mContentView = contentView;
            mDragHandleView = itemView.findViewById(R.id.di_drag_image);
        }

        public View getContentView() {
            return mContentView;
        }
    }

}
