/*
 * Wall helper for this game that supplies a post adapter styling each row. Posts by the logged-in
 * user get a yellow bubble and others a white one, delete buttons are hidden for non-moderators,
 * and each avatar is given the sender's user id.
 */
package ata.squid.pimd.social;

import android.view.View;
import android.view.ViewGroup;

import ata.common.ModelListView;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.social.BaseWallCommon;
import ata.squid.core.models.social.WallPost;
import ata.squid.pimd.widget.AvatarImageView;

import java.util.List;

public class WallCommon extends BaseWallCommon {
    public WallCommon(int ownerUserId, int loggedInUserId, boolean isModerator, BaseActivity actx, ModelListView lv)
    {
        super(ownerUserId, loggedInUserId, isModerator, actx, lv);
    }

    @Override
    public WallPostAdapter createWallPostAdapter(List<WallPost> allMessages) {
        return new PIMDWallPostAdapter(allMessages);
    }

    public class PIMDWallPostAdapter extends WallPostAdapter {
        public PIMDWallPostAdapter(List<WallPost> wallItems) {
            super(wallItems);
        }

        @Override
        public void bindView(int position, final WallPost wpost, View convertView, ViewGroup parent, final ViewHolder holder) {
            // The base binding runs first so these settings override it; the avatar cast requires
            // the row layout to use AvatarImageView.
            super.bindView(position, wpost, convertView, parent, holder);

            if(wpost.senderId == ownUserId)
                holder.background.setBackgroundResource(R.drawable.chat_bubble_yellow);
            else
                holder.background.setBackgroundResource(R.drawable.chat_bubble_white);

            // The delete button is set to hidden but never shown again here, so rows keep whatever
            // visibility the base binding gave them for moderators.
            if(!isModerator)
                holder.deleteButton.setVisibility(View.GONE);
            ((AvatarImageView)holder.avatar).setUserId(wpost.senderId);
        }
    }
}
