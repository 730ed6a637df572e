/*
 * Lists the available public chat channels with a star that marks each followed channel, and
 * toggles following when a row is tapped. The adapter is rebuilt in onResume from core.techTree's
 * channel list, so the stars re-read subscription state each time the fragment returns. bindView
 * stores the channel in a view holder and tags the row with it. The click handler reads that tag,
 * asks chatChannelSettings to flip the subscription, and shows the result through the star's
 * enabled state. A single Toast is reused across clicks and cancelled in onDestroy.
 */
package ata.squid.pimd.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.squid.common.BaseFragment;
import ata.squid.core.models.chat.ChatChannel;
import ata.squid.pimd.R;

import java.util.List;

public class ChatChannelSelectionTabFragment extends BaseFragment {

    @Injector.InjectView(R.id.chat_channel_selection_listview)
    ListView channelSelectionList;

    /**
     * A single toast is kept and reused so that rapid taps replace the message instead of stacking
     * toasts; it stays null until the first click.
     */
    private Toast toast = null;

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_channel_selection_tab, container, false);
    }

    @Override
    public void onDestroy() {
        // A toast still pending is cancelled so it does not stay on screen after the fragment is
        // gone.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();

        // A new adapter on every resume makes the stars reflect subscription changes made while
        // the fragment was away.
        ChatChannelsAdapter channelsAdapter = new ChatChannelsAdapter(core.techTree.getAvailableChatChannels());
        channelSelectionList.setAdapter(channelsAdapter);
    }


    public class ChatChannelsAdapter extends Injector.InjectorAdapter<ChatChannelViewHolder, ChatChannel> {


        public ChatChannelsAdapter(List<ChatChannel> list) {
            super(getActivity(), R.layout.chat_channel_selection_item, ChatChannelViewHolder.class, list);
        }

        private void onClick(View v) {
            ChatChannelViewHolder viewHolder = (ChatChannelViewHolder) v.getTag();
            ChatChannel chatChannel = viewHolder.chatChannel;

            // The star's enabled state is the only record of the current subscription here;
            // bindView sets it from isSubscribedToChannel.
            boolean wasChannelFollowed = viewHolder.starImageView.isEnabled();

            String message;
            // If setChannelSubscriptionStatus returns false the change was not applied, and the
            // star is forced to enabled (followed) whatever was asked for.
            if (core.publicChatStore.chatChannelSettings.setChannelSubscriptionStatus(chatChannel.chatChannelId, !wasChannelFollowed)) {
                if (wasChannelFollowed) {
                    viewHolder.starImageView.setEnabled(false);
                    message = "You stopped following " + chatChannel.name + "!";
                }
                else {
                    viewHolder.starImageView.setEnabled(true);
                    message = "You're following " + chatChannel.name + "!";
                }
            }
            else {
                viewHolder.starImageView.setEnabled(true);
                message = chatChannel.name + " is too hot not to follow!";
            }

            if (toast == null) {
                // The toast is created once with empty text; each click sets its message through
                // updatePrettyToastMessage.
                toast = ActivityUtils.makePrettyToast(getActivity(), "", Toast.LENGTH_SHORT);
            }
            toast.setDuration(Toast.LENGTH_SHORT);
            ActivityUtils.updatePrettyToastMessage(toast, message);
            toast.show();
        }

        @Override
        public void bindView(int position, ChatChannel chatChannel, View v, ViewGroup parent, ChatChannelViewHolder viewHolder) {
            viewHolder.channelTitle.setText(chatChannel.name);

            viewHolder.starImageView.setEnabled(core.publicChatStore.chatChannelSettings.isSubscribedToChannel(chatChannel.chatChannelId));

            viewHolder.chatChannel = chatChannel;
            // onClick recovers both the holder and the channel from this tag, so it must be set
            // together with the listener.
            v.setTag(viewHolder);
            v.setOnClickListener(view -> onClick(view));
        }
    }

    public static class ChatChannelViewHolder {
        @Injector.InjectView(R.id.channel_name_textview)
        TextView channelTitle;

        @Injector.InjectView(R.id.star_imageview)
        ImageView starImageView;

        ChatChannel chatChannel;
    }
}
