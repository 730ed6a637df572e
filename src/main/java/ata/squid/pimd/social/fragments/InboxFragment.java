/*
 * Adapts the shared inbox screen. Its adapter colours each conversation preview by whether the
 * current player sent the latest message, and points the avatar at the other participant. On each
 * resume the new-conversation button is wired to open NewConversationActivity. View model creation
 * is given empty extras.
 */
package ata.squid.pimd.social.fragments;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.viewmodel.CreationExtras;

import ata.core.activity.Injector;
import ata.core.util.DebugLog;
import ata.squid.common.social.fragments.InboxCommonFragment;
import ata.squid.core.models.social.InboxPreview;
import ata.squid.pimd.R;
import ata.squid.pimd.social.NewConversationActivity;
import ata.squid.pimd.widget.AvatarImageView;

import java.util.List;

public class InboxFragment extends InboxCommonFragment {
	@Injector.InjectView(R.id.new_conversation_button)
	FrameLayout newConversationButton;
	
	@Override
	public CreationExtras getDefaultViewModelCreationExtras() {
		// View models built through the default factory receive no creation extras.
		return CreationExtras.Empty.INSTANCE;
	}
	
	public InboxAdapter getInboxAdapter(List<InboxPreview> list) {
		return new PIMDInboxAdapter(list);
	}
	
	public class PIMDInboxAdapter extends InboxAdapter {
		public PIMDInboxAdapter(List<InboxPreview> previews) {
			super(previews);
		}
		
		@Override
		public void bindView(int position, InboxPreview preview,
				View view, ViewGroup parent, PreviewHolder holder) {
			super.bindView(position, preview, view, parent, holder);
			
			// Group chats identify the sender through preview.preview.userId and one-to-one chats
			// through fromUserId; a match with the player's id marks the message as the player's
			// own.
			int userId = core.accountStore.getPlayer().userId;
			boolean fromUserId = false;
			if (preview.isGroupChat) {
				if (preview.preview.userId == userId) {
					fromUserId = true;
				}
			} else if (preview.preview.fromUserId == userId) {
				fromUserId = true;
			}

			
			// The player's own messages get the yellow bubble and all others the white one; each
			// branch sets the background explicitly.
			if (fromUserId) {
				 view.findViewById(R.id.inbox_item_background).setBackgroundResource(ata.squid.common.R.drawable.chat_bubble_yellow);
			} else {
				view.findViewById(R.id.inbox_item_background).setBackgroundResource(ata.squid.common.R.drawable.chat_bubble_white);
			}
			
			((AvatarImageView) holder.avatar).setUserId(preview.otherUserId(userId));
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The listener is set again on every resume and replaces the previous one.
		newConversationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A failure to start the activity is only logged with its message; the click then
				// does nothing.
				try {
					Intent intent = new Intent(getActivity(), NewConversationActivity.class);
					InboxFragment.this.startActivity(intent);
				} catch (Exception e) {
					DebugLog.e("Can't start new conversation activity", e.getLocalizedMessage());
				}
			}
		});
	}
}
