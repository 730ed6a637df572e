/*
 * Shows one ticket's conversation and lets the user reply, resend failed messages and mark
 * messages as read. Two cursor loaders keyed by the ticket id feed it: the ticket loader sets
 * mTicket, which decides whether the reply box and keyboard appear, and the messages loader
 * refills MessagesAdapter and reports the newest read-worthy timestamp to HelpfishService.
 * Sending, resending and deleting also go to HelpfishService; the list changes only when the
 * messages loader delivers again. The adapter may put a greeting item before the real messages,
 * shifting every index by one.
 */
package ata.helpfish.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.helpfish.HelpfishService;
import ata.helpfish.R;
import ata.helpfish.data.MessagesLoader;
import ata.helpfish.data.TicketLoader;
import ata.helpfish.data.model.Message;
import ata.helpfish.data.model.Ticket;

import com.annimon.stream.Stream;
import com.annimon.stream.function.BinaryOperator;

import java.text.DateFormat;
import java.util.List;

public class TicketFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = TicketFragment.class.getSimpleName();

    private static final String ARGS_TICKET_ID = "ticket_id";

    /**
     * Distinct ids let onCreateLoader and onLoadFinished tell the two loaders apart.
     */
    private static final int TICKET_LOADER_ID = 1;

    private static final int MESSAGES_LOADER_ID = 2;

    /**
     * The fragment must be created through newInstance, as onCreate reads this id from the
     * arguments with no null check.
     */
    private long mTicketId;

    private RecyclerView mMessagesListView;

    private View mMessageViewContainer;

    private EditText mMessageView;

    private MessagesAdapter mAdapter;

    /**
     * Null until the ticket loader delivers; updateKeyboardState treats null as an inactive ticket
     * and hides the reply box.
     */
    private Ticket mTicket;

    public static TicketFragment newInstance(long ticketId) {
        TicketFragment fragment = new TicketFragment();
        Bundle args = new Bundle();
        args.putLong(ARGS_TICKET_ID, ticketId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTicketId = getArguments().getLong(ARGS_TICKET_ID);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started here, after onCreateView, so the loader callbacks find the adapter and views
        // already set up; initLoader reuses an existing loader and may deliver its data at once.
        LoaderManager loaderManager = getLoaderManager();
        loaderManager.initLoader(TICKET_LOADER_ID, null, this);
        loaderManager.initLoader(MESSAGES_LOADER_ID, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hf_fragment_ticket, container, false);

        mMessagesListView = (RecyclerView) view.findViewById(R.id.list_messages);
        mMessagesListView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Stacks items from the bottom, so a short conversation sits at the bottom like a chat.
        layoutManager.setStackFromEnd(true);
        mMessagesListView.setLayoutManager(layoutManager);
        mAdapter = new MessagesAdapter();
        mMessagesListView.setAdapter(mAdapter);

        mMessageViewContainer = view.findViewById(R.id.new_message_container);
        mMessageView = (EditText) mMessageViewContainer.findViewById(R.id.text_message);
        mMessageView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendTypedInMessage();
                return true;
            } else {
                return false;
            }
        });
        view.findViewById(R.id.button_send).setOnClickListener(v -> sendTypedInMessage());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume, since onLoadFinished applies it only while resumed.
        updateKeyboardState();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case TICKET_LOADER_ID:
                return new TicketLoader(getActivity(), mTicketId);

            case MESSAGES_LOADER_ID:
                return new MessagesLoader(getActivity(), mTicketId);

            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case TICKET_LOADER_ID:
                // When not resumed, the update waits for onResume, so the keyboard is only shown
                // to a resumed screen.
                mTicket = TicketLoader.cursorToTicket(cursor);
                if (isResumed()) {
                    updateKeyboardState();
                }
                break;

            case MESSAGES_LOADER_ID:
                List<Message> messages = MessagesLoader.cursorToMessagesList(cursor);
                Log.d(TAG, "onLoadFinished, messages = " + "\r\n\t" + TextUtils.join("\r\n\t", messages));

                // Takes the latest timestamp among agent, system and sent messages: an agent
                // message at 100, a sent one at 200 and one whose isSent is false at 300 give 200.
                // When no message qualifies, nothing is sent.
                Stream.of(messages)
                        .filter(message -> (message.isAgentMessage() || message.isSystemMessage() || message.isSent()))
                        .map(message -> message.timestamp)
                        .reduce(BinaryOperator.Util.maxBy(Long::compareTo))
                        .ifPresent(timestamp ->
                                HelpfishService.updateLastReadTimestamp(TicketFragment.this.getActivity(), mTicketId, timestamp));

                // Replaces the whole list and redraws it.
                mAdapter.setItems(messages);

                // Scrolls to the last item, counting the greeting, so the newest message shows.
                mMessagesListView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Trims the input and ignores it if empty; the field is cleared only after the message is
     * handed to the service.
     */
    private void sendTypedInMessage() {
        String message = mMessageView.getText().toString().trim();
        if (message.isEmpty()) {
            Log.d(TAG, "Message is empty");
            return;
        }
        sendMessage(message);
        mMessageView.setText("");
    }

    private void sendMessage(String message) {
        Log.d(TAG, "Send message: " + message);
        HelpfishService.sendMessage(getActivity(), mTicketId, message);
    }

    /**
     * Used by resend to drop the failed message before its text is sent again.
     */
    private void deleteMessage(long messageId) {
        Log.d(TAG, "delete message, message id=" + messageId);
        HelpfishService.deleteMessage(getActivity(), mTicketId, messageId);
    }

    /**
     * The reply box and keyboard appear only for an active ticket; a null or inactive ticket hides
     * both.
     */
    private void updateKeyboardState() {
        if (mTicket != null && mTicket.isActive()) {
            mMessageViewContainer.setVisibility(View.VISIBLE);
            Utils.showKeyboardTo(mMessageView);
        } else {
            mMessageViewContainer.setVisibility(View.GONE);
            Utils.hideKeyboard(getActivity());
        }
    }

    /**
     * Lists the messages, with a greeting shown in the agent layout at position 0 whenever the
     * greeting string is not blank.
     */
    private class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {

        /**
         * View types are the layout ids themselves, so onCreateViewHolder inflates the view type
         * directly.
         */
        final int TYPE_MESSAGE_USER = R.layout.hf_list_item_message_user;

        final int TYPE_MESSAGE_FAILED = R.layout.hf_list_item_message_failed;

        final int TYPE_MESSAGE_AGENT = R.layout.hf_list_item_message_agent;

        final int TYPE_MESSAGE_SYSTEM = R.layout.hf_list_item_message_system;

        /**
         * Null until the first setItems; getItemCount reports zero until then, even with a
         * greeting.
         */
        List<Message> mMessages;

        MessagesAdapter() {
            // Stable ids come from getItemId: the message ids, and -1 for the greeting.
            setHasStableIds(true);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(viewType, parent, false);
            ViewHolder holder = new ViewHolder(view);
            // Layouts other than the failed one may still hold a resend button; it is made
            // invisible, keeping its space, so only failed messages offer resend.
            if (holder.mResendButton != null && viewType != TYPE_MESSAGE_FAILED) {
                holder.mResendButton.setVisibility(View.INVISIBLE);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (position == 0 && hasMockGreetingMessage()) {
                holder.mMessage.setText(getMockGreetingMessage());
                holder.mTimestamp.setVisibility(View.GONE);
            } else {
                // The holder may be recycled from the greeting item, which hides the timestamp
                holder.mTimestamp.setVisibility(View.VISIBLE);
                // Positions after the greeting map to messages through getItem's offset.
                Message message = getItem(position);
                holder.mMessage.setText(message.content);
                // && binds tighter than ||: agent messages and sent user messages show a time,
                // which formatSameDayTime gives as a time for today and a date otherwise.
                if (message.isAgentMessage() || message.isUserMessage() && message.isSent()) {
                    holder.mTimestamp.setText(DateUtils.formatSameDayTime(
                            message.timestamp, System.currentTimeMillis(),
                            DateFormat.SHORT, DateFormat.SHORT));

                } else if (message.isUserMessage() && message.isSending()) {
                    holder.mTimestamp.setText(R.string.sending);

                } else if (message.isUserMessage() && message.isFailed()) {
                    holder.mTimestamp.setText(R.string.failed);
                    // Shows resend and stores the message in the tag, where the click listener set
                    // in ViewHolder reads it.
                    holder.mResendButton.setVisibility(View.VISIBLE);
                    holder.mResendButton.setTag(message);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The greeting uses the agent layout; failed user messages are checked before other
            // user messages so they get the resend layout.
            if (position == 0 && hasMockGreetingMessage()) {
                return TYPE_MESSAGE_AGENT;
            } else {
                Message msg = getItem(position);
                if (msg.isUserMessage() && msg.isFailed()) {
                    return TYPE_MESSAGE_FAILED;
                } else if (msg.isUserMessage()) {
                    return TYPE_MESSAGE_USER;
                } else if (msg.isAgentMessage()) {
                    return TYPE_MESSAGE_AGENT;
                } else if (msg.isSystemMessage()) {
                    return TYPE_MESSAGE_SYSTEM;
                } else {
                    return -1;
                }
            }
        }

        @Override
        public int getItemCount() {
            // Adds one slot for the greeting: three messages plus a greeting give 4.
            return mMessages != null ? mMessages.size() + (hasMockGreetingMessage() ? 1 : 0) : 0;
        }

        @Override
        public long getItemId(int position) {
            if (position == 0 && hasMockGreetingMessage()) {
                return -1;
            } else {
                // Shifts past the greeting: with a greeting, position 1 reads message 0.
                return mMessages.get(position - (hasMockGreetingMessage() ? 1 : 0)).id;
            }
        }

        /**
         * Must not be called for the greeting position, which would read index -1.
         */
        Message getItem(int position) {
            return mMessages.get(position - (hasMockGreetingMessage() ? 1 : 0));
        }

        void setItems(List<Message> messages) {
            mMessages = messages;
            notifyDataSetChanged();
        }

        boolean hasMockGreetingMessage() {
            // Reads the string resource on every call, so a blank greeting turns the extra item
            // off for every count, id and type lookup.
            String greeting = TicketFragment.this.getString(R.string.greeting_ca_message).trim();
            return !greeting.isEmpty();
        }

        String getMockGreetingMessage() {
            String greeting = TicketFragment.this.getString(R.string.greeting_ca_message);
            // Returns the untrimmed greeting, or null when it is blank; it is only called when
            // hasMockGreetingMessage holds, so it is non-null there.
            return greeting.trim().isEmpty() ? null : greeting;
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            TextView mMessage;
            TextView mTimestamp;
            View mResendButton;

            ViewHolder(View itemView) {
                super(itemView);
                // Every item layout needs text_message and text_timestamp; button_resend is
                // optional and may be null.
                mMessage = (TextView) itemView.findViewById(R.id.text_message);
                mTimestamp = (TextView) itemView.findViewById(R.id.text_timestamp);
                mResendButton = itemView.findViewById(R.id.button_resend);

                // Turns web URLs and email addresses in the text into clickable links.
                mMessage.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                mMessage.setLinksClickable(true);
                if (mResendButton != null) {
                    // Resend deletes the failed message, then sends its text as a new one, using
                    // the message that onBindViewHolder stored in the tag.
                    mResendButton.setOnClickListener(v -> {
                        Message message = (Message) v.getTag();
                        deleteMessage(message.id);
                        sendMessage(message.content);
                    });
                }
            }

        }
    }

}
