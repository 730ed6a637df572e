package ata.helpfish.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.helpfish.R;
import ata.helpfish.data.TicketsLoader;
import ata.helpfish.data.model.Message;
import ata.helpfish.data.model.Ticket;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the user's tickets split into an active section and a closed section, each headed by a
 * title row that appears only when the section has tickets.
 */
public class TicketsListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>{
    private static final String TAG = "TicketsListFragment";

    private View mLoadingIndicator;
    private View mEmptyListLabel;
    private TicketsAdapter mAdapter;


    private TicketsListHelper mHelper;


    public static TicketsListFragment newInstance() {
        return new TicketsListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement TicketsListHelper. A parent fragment takes precedence over the
        // activity, and a host that implements neither fails here with a ClassCastException.
        Fragment parent = getParentFragment();
        if (parent != null) {
            mHelper = (TicketsListHelper) parent;
        } else {
            mHelper = (TicketsListHelper) context;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.hf_fragment_tickets_list, container, false);

        root.findViewById(R.id.button_create)
                .setOnClickListener(v -> mHelper.createTicket());
        mLoadingIndicator = root.findViewById(R.id.loadingIndicator);
        mEmptyListLabel = root.findViewById(R.id.emptyListLabel);

        RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new TicketsAdapter();
        recyclerView.setAdapter(mAdapter);
        return root;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        return new TicketsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        List<Ticket> tickets = TicketsLoader.cursorToTicketsList(cursor);
        Log.d(TAG, "onLoadFinished, tickets = \r\n\t" + TextUtils.join("\r\n\t", tickets));

        mLoadingIndicator.setVisibility(View.GONE);
        mEmptyListLabel.setVisibility(tickets.isEmpty() ? View.VISIBLE : View.GONE);

        mAdapter.setItems(tickets);

        // An empty result opens ticket creation at once, but only while resumed, so a load that
        // finishes in the background does not start that flow.
        if (tickets.isEmpty() && isResumed()) {
            mHelper.createTicket();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        Log.d(TAG, "onLoaderReset");
    }

    private void onTicketClicked(Ticket ticket) {
        Log.d(TAG, "on ticket clicked, ticket=" + ticket);
    }


    public interface TicketsListHelper {
        void createTicket();
        void openTicket(long id);
    }

    private class TicketsAdapter extends RecyclerView.Adapter<TicketsAdapter.ViewHolder> {
        final int TYPE_TICKET = 0;
        final int TYPE_CATEGORY_TITLE = 1;

        final int[] ITEM_LAYOUTS = {
                R.layout.hf_list_item_ticket,
                R.layout.hf_list_item_tickets_section_title,
        };

        /**
         * Adapter positions are laid out as [active title][active...][closed title][closed...]. A
         * title row exists only when its list is non-empty. Example: 2 active and 3 closed give
         * titles at 0 and 3 and 7 rows in all.
         */
        List<Ticket> mActiveTickets = Collections.emptyList();
        List<Ticket> mClosedTickets = Collections.emptyList();

        TicketsAdapter() {
            // Stable ids require getItemId to be unique. Section titles use the two largest long
            // values, so they cannot clash with ticket ids below those values.
            setHasStableIds(true);
        }

        @Override
        public int getItemViewType(int position) {
            if (position == getActiveTicketsSectionTitlePosition()
                    || position == getClosedTicketSectionTitlePosition()) {
                return TYPE_CATEGORY_TITLE;
            }

            return TYPE_TICKET;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The view type is used directly as an index, so TYPE_TICKET and TYPE_CATEGORY_TITLE
            // must stay in step with the order of ITEM_LAYOUTS.
            int layoutId = ITEM_LAYOUTS[viewType];
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            int viewType = getItemViewType(position);

            if (viewType == TYPE_TICKET) {
                Ticket ticket = getTicket(position);
                holder.title.setText(getString(R.string.ticket_title, ticket.id));

                Message m = ticket.lastMessage;
                holder.lastMessage.setText(m != null ? m.content : "");
                holder.timestamp.setText(m != null ?
                        DateUtils.formatSameDayTime(m.timestamp, System.currentTimeMillis(),
                                DateFormat.SHORT, DateFormat.SHORT) : "");

                if (ticket.unreadMessages > 0) {
                    holder.unreadNumber.setVisibility(View.VISIBLE);
                    // The unread badge may be any View in the layout. Only a TextView receives the
                    // count, and any other view is just shown or hidden.
                    if (holder.unreadNumber instanceof TextView) {
                        ((TextView) holder.unreadNumber).setText(Integer.toString(ticket.unreadMessages));
                    }
                } else {
                    holder.unreadNumber.setVisibility(View.GONE);
                }

                // The colour index counts tickets only, skipping title rows. Example: with 2
                // active tickets, position 1 gives index 0 and the first closed ticket at position
                // 4 gives index 2, so colours run on across both sections.
                int colorIndexForItem = position;
                if (!mActiveTickets.isEmpty()) {
                    colorIndexForItem -= 1;
                }

                if (!mClosedTickets.isEmpty() && position > getClosedTicketSectionTitlePosition()) {
                    colorIndexForItem -= 1;
                }

                int[] ticketsBgColors = getResources().getIntArray(R.array.tickets_list_bg_colors);
                if (ticketsBgColors.length > 0) {
                    // Colours cycle through the array. Example: 3 colours and index 4 give colour
                    // 1.
                    int bgColor = ticketsBgColors[colorIndexForItem % ticketsBgColors.length];
                    holder.itemView.setBackgroundColor(bgColor);
                }
                return;
            }

            //section separator
            if (position == getActiveTicketsSectionTitlePosition()) {
                holder.title.setText(R.string.active_tickets);
            } else if (position == getClosedTicketSectionTitlePosition()) {
                holder.title.setText(R.string.history);
            }
        }

        @Override
        public int getItemCount() {
            // Each section adds one title row, but only when it holds at least one ticket.
            return mActiveTickets.size() + (!mActiveTickets.isEmpty() ? 1 : 0) +
                    mClosedTickets.size() + (!mClosedTickets.isEmpty() ? 1 : 0);
        }

        @Override
        public long getItemId(int position) {
            if (position == getActiveTicketsSectionTitlePosition()) {
                return Long.MAX_VALUE - 1;
            }

            if (position == getClosedTicketSectionTitlePosition()) {
                return Long.MAX_VALUE;
            }

            return getTicket(position).id;
        }

        /**
         * A null list is treated as empty. Each call rebuilds both lists from scratch, so the
         * order of tickets within each section follows the input order.
         */
        void setItems(List<Ticket> items) {
            if (items == null) {
                items = Collections.emptyList();
            }

            mActiveTickets = new ArrayList<>();
            mClosedTickets = new ArrayList<>();
            for (Ticket t : items) {
                if (t.isActive()) {
                    mActiveTickets.add(t);
                } else {
                    mClosedTickets.add(t);
                }
            }

            notifyDataSetChanged();
        }

        int getActiveTicketsSectionTitlePosition() {
            if (mActiveTickets.isEmpty()) {
                return RecyclerView.NO_POSITION;
            }
            return 0;
        }

        int getClosedTicketSectionTitlePosition() {
            // This is also the count of rows before the closed section, so it equals the item
            // count when there are no closed tickets. It is never NO_POSITION, and callers must
            // also check that mClosedTickets is non-empty.
            return mActiveTickets.size() + (!mActiveTickets.isEmpty() ? 1 : 0);
        }

        @Nullable
        Ticket getTicket(int position) {
            int activeTicketPosition = getActiveTicketsSectionTitlePosition();
            int closedTicketSectionPosition = getClosedTicketSectionTitlePosition();
            if (position == activeTicketPosition || closedTicketSectionPosition == position) {
                return null;
            }

            if (position < getClosedTicketSectionTitlePosition()) {
                // The offset of 1 skips the active title, which always exists whenever an active
                // ticket is present.
                return mActiveTickets.get(position - 1);
            } else {
                return mClosedTickets.get(position - getClosedTicketSectionTitlePosition() - 1);
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final ImageView icon;
            final TextView title;
            final TextView lastMessage;
            final TextView timestamp;
            final View unreadNumber;

            ViewHolder(View itemView) {
                super(itemView);
                // The lambda set further down replaces this listener, because a view keeps only
                // one click listener. As a result, onClick is never invoked from here.
                itemView.setOnClickListener(this);
                icon = itemView.findViewById(R.id.icon);
                title = itemView.findViewById(R.id.text_title);
                lastMessage = itemView.findViewById(R.id.text_message);
                timestamp = itemView.findViewById(R.id.text_timestamp);
                unreadNumber = itemView.findViewById(R.id.text_unread_number);

                itemView.setOnClickListener(v -> {
                    Ticket ticket = getTicket(getAdapterPosition());
                    if (ticket != null) {
                        mHelper.openTicket(ticket.id);
                    }
                });
            }

            @Override
            public void onClick(View v) {
                int position =  getAdapterPosition();
                Ticket ticket = getTicket(position);
                onTicketClicked(ticket);
            }
        }

    }
}
