/*
 * Shows the shared inbox model as a list. onResume fetches that one InboxList, builds an adapter
 * over a sorted copy of its previews and wires taps to openConversation. It then registers
 * inboxChanged and runs it once by hand. Each later change re-sorts the previews and switches the
 * list between the inbox adapter and an empty-state adapter. onTabAppear asks the model to reload
 * from the server. Subclasses can supply their own adapter through getInboxAdapter.
 */
package ata.squid.common.social.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.Emoji;
import ata.common.ModelListView;
import ata.common.NoResultsAdapter;
import ata.core.activity.Injector.InjectView;
import ata.core.activity.Injector.InjectorAdapter;
import ata.core.activity.ObserverFragment;
import ata.core.meta.ModelException;
import ata.core.meta.SharedModel;
import ata.core.util.Utility;
import ata.squid.common.R;
import ata.squid.common.social.GroupChatCommonActivity;
import ata.squid.common.social.PrivateChatCommonActivity;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.social.InboxList;
import ata.squid.core.models.social.InboxPreview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Inbox tab of the social hub: the latest message of each private and group conversation,
 * newest first. A tap opens the conversation.
 */
public abstract class InboxCommonFragment extends BaseSocialFragment {

    @InjectView(R.id.inbox_list_view)
    protected ModelListView inboxListView;

    /**
     * Set on every onResume; onTabAppear and inboxChanged dereference it, so onResume must have
     * run before either is called.
     */
    protected InboxList inbox;
    protected InboxAdapter inboxAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.social_inbox_fragment, container, false);
    }

    /**
     * Called on every resume with a freshly sorted list, so a subclass may return its own
     * InboxAdapter subclass and it replaces the previous adapter each time.
     */
    public InboxAdapter getInboxAdapter(List<InboxPreview> list) {
        return new InboxAdapter(list);
    }

    @Override
    public void onResume() {
        try {
            // A ModelException is rethrown unchecked, so a failed lookup ends the resume with a
            // crash instead of leaving inbox null for the code below.
            inbox = SharedModel.get(InboxList.class, InboxList.COMMON_ID);
        } catch (ModelException e) {
            throw new RuntimeException(e);
        }
        // The adapter gets a sorted copy, never the model's own list; the order comes from
        // InboxPreview's natural ordering.
        inboxAdapter = getInboxAdapter(sortedPreviews(inbox));
        inboxListView.setAdapter(inboxAdapter);
        inboxListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from whatever adapter is attached at that moment; the instanceof
                // test ignores rows whose item isn't an InboxPreview, as inboxChanged can swap in
                // a NoResultsAdapter.
                Object item = parent.getItemAtPosition(position);
                if (item instanceof InboxPreview) {
                    openConversation((InboxPreview) item);
                }
            }
        });

        // observe() ignores a paused fragment: it comes after super.onResume()
        super.onResume();

        // Registering only follows later changes; the direct onUpdate call with a null arg draws
        // the data already loaded without waiting for one.
        observe(inbox, inboxChanged);
        inboxChanged.onUpdate(inbox, null);
    }

    @Override
    public void onTabAppear() {
        super.onTabAppear();
        if (actionBar != null) {
            actionBar.removeAllActions();
        }
        // Skips the request while one is already running, so switching tabs quickly doesn't stack
        // loads; otherwise every appearance refreshes the inbox.
        if (!inbox.isLoading()) {
            inbox.loadFromServer();
        }
    }

    protected void openConversation(InboxPreview preview) {
        // isGroupChat is a Boolean and may be null; null counts as a private chat here, in
        // displayName and in bindView alike.
        if (preview.isGroupChat != null && preview.isGroupChat) {
            startActivity(GroupChatCommonActivity.chat(new ArrayList<Integer>(), preview.preview.groupId,
                    preview.groupName, ""));
        } else {
            // The other participant is found relative to the logged-in player's id, so the chat
            // opens with whichever side of the preview is not the current user.
            int otherUserId = preview.otherUserId(core.accountStore.getPlayer().userId);
            startActivity(PrivateChatCommonActivity.chat(otherUserId, displayName(preview), preview.fromUserData, null));
        }
    }

    protected static String displayName(InboxPreview preview) {
        if (preview.isGroupChat != null && preview.isGroupChat) {
            return preview.groupName;
        }
        // The preview's own username wins; the nested message's username is only the fallback when
        // it is null.
        return preview.username != null ? preview.username : preview.preview.username;
    }

    private static List<InboxPreview> sortedPreviews(InboxList inbox) {
        List<InboxPreview> previews = new ArrayList<InboxPreview>(inbox.previews);
        Collections.sort(previews);
        return previews;
    }

    /**
     * updateContents always runs, even while the placeholder is shown, so the inbox adapter is
     * current when it is put back. The placeholder appears only once the model is presentable and
     * empty, so an inbox still loading keeps the (empty) inbox adapter. The identity check
     * re-attaches inboxAdapter only when another adapter is in place, not on every update.
     */
    protected ObserverFragment.Observes<InboxList> inboxChanged = new BaseObserves<InboxList>() {
        @Override
        public void onUpdate(InboxList inboxList, Object arg) {
            inboxAdapter.updateContents(sortedPreviews(inboxList));
            if (inboxList.isPresentable() && inboxList.previews.isEmpty()) {
                inboxListView.setAdapter(new NoResultsAdapter(getActivity(), getString(R.string.social_inbox_empty)));
            } else if (inboxListView.getAdapter() != inboxAdapter) {
                inboxListView.setAdapter(inboxAdapter);
            }
            inboxListView.update(inboxList);
        }
    };

    public class InboxAdapter extends InjectorAdapter<InboxAdapter.PreviewHolder, InboxPreview> {
        public InboxAdapter(List<InboxPreview> previews) {
            super(getActivity(), R.layout.inbox_item, PreviewHolder.class, previews);
        }

        @Override
        public void bindView(int position, InboxPreview preview, View view, ViewGroup parent, PreviewHolder holder) {
            holder.username.setText(displayName(preview));
            holder.message.setText(preview.preview.message != null
                    ? Emoji.convertImageEmojiIfNeeded(preview.preview.message) : "");
            // Age is measured against the server clock, the same clock the message timestamp comes
            // from, so a wrong device clock doesn't change it.
            holder.date.setText(Utility.formatFuzzyDuration(core.getCurrentServerTime() - preview.preview.timestamp));

            // The badge shows only for a positive count; zero hides it and frees its space through
            // GONE.
            if (preview.unreadMessagesCount > 0) {
                holder.unread.setVisibility(View.VISIBLE);
                holder.unread.setText(Integer.toString(preview.unreadMessagesCount));
            } else {
                holder.unread.setVisibility(View.GONE);
            }

            // Reset first because a row view can be reused: a group row, or one without avatar
            // data, never fetches an image and would otherwise keep the previous row's picture.
            holder.avatar.setImageResource(R.drawable.avatar_unknown_thumbnail);
            PlayerAvatar avatar = preview.fromUserData;
            if (avatar != null && (preview.isGroupChat == null || !preview.isGroupChat)) {
                core.mediaStore.fetchAvatarImage(avatar, true, holder.avatar);
            }
        }

        /**
         * Views of the inbox_item layout, bound by their InjectView ids when the adapter creates a
         * row.
         */
        public static class PreviewHolder {
            @InjectView(R.id.inbox_item_avatar) public ImageView avatar;
            @InjectView(R.id.inbox_item_username) public TextView username;
            @InjectView(R.id.inbox_item_message) public TextView message;
            @InjectView(R.id.inbox_item_date) public TextView date;
            @InjectView(R.id.inbox_item_unread) public TextView unread;
        }
    }
}
