/*
 * Collapsible menu that wraps an external RecyclerView adapter behind an internal proxy adapter.
 * When collapsed, only the item at primaryItemIndex is shown. When expanded, all items are shown,
 * and the arrow button toggles between the two. Every data change in the external adapter triggers
 * reload, which recomputes visibility, rebinds and snaps the height. setExpanded rotates the arrow
 * and animates the list height between its measured sizes. isAnimating keeps the full item count
 * until a height animation ends.
 */
package ata.squid.pimd.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.squid.pimd.R;

public class ExpandableMenuButtonView extends LinearLayout
{
    private final int ANIMATION_DURATION_MS = 200;

    private final RecyclerView      recyclerView;
    private final FrameLayout       arrowButtonContainer;
    private final ImageButton       arrowButton;
    /**
     * Proxy set on the RecyclerView. It decides how many rows exist and which external index each
     * row binds.
     */
    private final InternalAdapter   internalAdapter = new InternalAdapter();

    private RecyclerView.Adapter externalAdapter;

    private OnMenuEventListener eventListener;
    private boolean             expanded = false;
    /**
     * While true, the proxy reports every external item, even when collapsed. The animation end
     * handler clears it and rebinds.
     */
    private boolean             isAnimating = false;
    private ValueAnimator       animator = null;

    /**
     * Any change in the external adapter leads to a full reload rather than a targeted update.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver()
    {
        @Override
        public void onChanged()
        {
            reload();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount)
        {
            reload();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload)
        {
            reload();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount)
        {
            reload();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount)
        {
            reload();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount)
        {
            reload();
        }
    };

    /**
     * External index shown when collapsed. Negative values are clamped to 0, and out-of-range
     * values reset to 0 on the next reload.
     */
    private int primaryItemIndex = 0;

    public ExpandableMenuButtonView(Context context)
    {
        this(context, null);
    }

    public ExpandableMenuButtonView(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ExpandableMenuButtonView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        if (getChildCount() == 0)
            LayoutInflater.from(context).inflate(R.layout.view_expandable_menu_button, this, true);

        recyclerView        = findViewById(R.id.expandable_menu_recycler_view);
        arrowButtonContainer= findViewById(R.id.expandable_menu_arrow_btn_container);
        arrowButton         = findViewById(R.id.expandable_menu_arrow_btn);

        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(internalAdapter);

        arrowButton.setOnClickListener    ( this::onArrowButtonClicked );

        // The arrow stays hidden until an adapter with more than one item is set.
        arrowButtonContainer.setVisibility(GONE);
        updateArrowRotation(false);
    }

    public void setAdapter(@Nullable RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter)
    {
        // The observer is removed from the previous adapter first, so its later changes no longer
        // reload this view.
        if (externalAdapter != null)
            externalAdapter.unregisterAdapterDataObserver(dataObserver);

        externalAdapter = adapter;

        if (externalAdapter != null)
            externalAdapter.registerAdapterDataObserver(dataObserver);

        reload();
    }

    public void setOnMenuEventListener(@Nullable OnMenuEventListener eventListener)
    {
        this.eventListener = eventListener;
    }

    public void setPrimaryItemIndex(int index)
    {
        primaryItemIndex = Math.max(0, index);
        reload();
    }

    /**
     * State is updated before notifying, so the proxy reports the new count when it rebinds. The
     * height is then set without animation.
     */
    public void reload()
    {
        updateStateForItemCount();
        internalAdapter.notifyDataSetChanged();
        updateArrowRotation(false);
        updateHeight(false);
    }

    public void setExpanded(boolean expanded, boolean animated)
    {
        // Returns early when nothing changes, so the listener fires only on real transitions.
        if (this.expanded == expanded)
            return;

        this.expanded = expanded;
        // Rebinding happens before the height is measured, so the measurement uses the new row
        // count.
        internalAdapter.notifyDataSetChanged();

        updateArrowRotation(animated);

        if (eventListener != null)
            eventListener.onMenuExpandedChanged(this.expanded);

        updateHeight(animated);
    }

    /**
     * Reaches only the view holders currently attached to the RecyclerView, not every adapter
     * item.
     */
    public void updateVisibleItems(ItemUpdater updater)
    {
        var childCount = recyclerView.getChildCount();
        for (var i = 0; i < childCount; i++)
        {
            var vh = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            updater.update(vh);
        }
    }



    private int getExternalItemCount()
    {
        // A negative count from the external adapter counts as zero, and so does a missing
        // adapter.
        return externalAdapter != null ? Math.max(0, externalAdapter.getItemCount()) : 0;
    }

    private int getVisibleItemCount()
    {
        var numItems = getExternalItemCount();

        if (numItems <= 0)
            return 0;

        // With 5 items: collapsed and idle gives 1, while expanded or mid-animation gives 5. No
        // items always gives 0.
        return !expanded && !isAnimating ? 1 : numItems;
    }

    private void onArrowButtonClicked(View v)
    {
        setExpanded(!expanded, true);
    }

    private void updateStateForItemCount()
    {
        var numItems = getExternalItemCount();

        // The whole view is hidden when the external adapter is empty.
        setVisibility       (numItems == 0 ? GONE : VISIBLE);
        arrowButtonContainer.setVisibility(numItems > 1 ? VISIBLE : GONE);

        if ((numItems > 0) && (primaryItemIndex >= numItems))
            primaryItemIndex = 0;
    }

    private int mapVisiblePositionToExternalIndex(int visiblePosition)
    {
        // When collapsed, every row binds the primary item. When expanded, row positions map
        // one-to-one onto external indices.
        return !expanded ? primaryItemIndex : visiblePosition;
    }

    private void updateArrowRotation(boolean animated)
    {
        var targetRotation = expanded ? 180f : 0f;

        if (!animated)
        {
            arrowButton.setRotation(targetRotation);
            return;
        }

        arrowButton.animate()
                .rotation(targetRotation)
                .setDuration(200)
                .start();
    }

    private void updateHeight(boolean animated)
    {
        final var listView = recyclerView;
        // Before any rows are laid out there is nothing to measure, so the height is left
        // unchanged.
        if (listView.getChildCount() == 0)
            return;

        // A running animation is stopped before a new one starts, so two animators never write
        // lp.height at once.
        if (animator != null)
        {
            animator.cancel();
            isAnimating = false;
            animator = null;
        }

        // Measures at the current width with unbounded height, which gives the content's natural
        // height.
        final var fixedWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
        final var unspecifiedHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        listView.measure(fixedWidth, unspecifiedHeight);

        final var targetHeight = listView.getMeasuredHeight();
        final var currentHeight = listView.getHeight();

        final var lp = listView.getLayoutParams();

        if (!animated)
        {
            lp.height = targetHeight;
            listView.setLayoutParams(lp);
            return;
        }

        // Animates from the height on screen to the measured target, for example 120 to 600 when
        // expanding.
        animator = ValueAnimator.ofInt(currentHeight, targetHeight);
        animator.setDuration(200);
        animator.addUpdateListener(animation -> {
            var value = (int)animation.getAnimatedValue();
            lp.height = value;
            listView.setLayoutParams(lp);
        });
        // Once the animation finishes, isAnimating is cleared and rows are rebound, so a collapsed
        // list drops to its single primary row.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
                internalAdapter.notifyDataSetChanged();
            }
        });
        animator.start();
        // Set after start, so only the count reported from here on includes every item.
        isAnimating = true;
    }

    public interface ItemUpdater
    {
        void update(RecyclerView.ViewHolder vh);
    }

    public interface OnMenuEventListener
    {
        void onMenuItemSelected(int position);
        void onMenuExpandedChanged(boolean isExpanded);
    }

    public final class InternalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private InternalAdapter()
        {
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            // Only reached when the count is above zero, which requires a non-null external
            // adapter.
            return externalAdapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            var externalIndex = mapVisiblePositionToExternalIndex(position);

            externalAdapter.onBindViewHolder(holder, externalIndex);
            // The click handler captures the external index, not the row position, so the listener
            // receives adapter indices.
            holder.itemView.setOnClickListener( v -> handleItemClick( externalIndex, v ) );
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder)
        {
            super.onViewRecycled(holder);
            // Removes the click handler so a recycled view cannot report a stale index.
            holder.itemView.setOnClickListener(null);
        }

        @Override
        public int getItemViewType(int position)
        {
            var externalIndex = mapVisiblePositionToExternalIndex(position);
            return externalAdapter.getItemViewType(externalIndex);
        }

        @Override
        public int getItemCount()
        {
            return getVisibleItemCount();
        }

        /**
         * Reports the selection first, then collapses an expanded menu with animation.
         */
        private void handleItemClick(int index, View v)
        {
            if (eventListener != null)
                eventListener.onMenuItemSelected(index);

            if (expanded)
                setExpanded(false, true);
        }
    }
}
