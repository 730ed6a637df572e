/*
 * Adapts the shared followers screen. After login it sets a banner whose text depends on the
 * inherited reverse flag. It also supplies an adapter that adds a gifting box to each row once the
 * base class has bound it.
 */
package ata.squid.pimd.social;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.squid.common.social.FollowersCommonActivity;
import ata.core.meta.ModelException;
import ata.squid.core.models.social.Relationship;
import ata.squid.pimd.R;
import ata.squid.pimd.widget.GiftingBox;

import java.util.List;

public class FollowersActivity extends FollowersCommonActivity {
  @Injector.InjectView(R.id.followers_banner) TextView followersBanner;

  @Override
  protected void onLogin() throws ModelException {
    super.onLogin();
    // A true reverse flag means the list shows the players you follow; false means the players who
    // follow you.
    followersBanner.setText(reverse ? R.string.social_players_who_you_follow
        : R.string.social_players_who_follow_you);
  }

  @Override
  public FollowersAdapter makeFollowersAdapter(List<Relationship> difference) {
    // Overrides the base factory so rows are bound by the subclass below.
    return new FollowersPIMDAdapter(difference);
  }

  protected class FollowersPIMDAdapter extends FollowersAdapter {
    public FollowersPIMDAdapter(List<Relationship> followerList) {
      super(followerList);
    }

    @Override
    protected void bindView(int position, Relationship relationship, View view, ViewGroup parent,
        ViewHolder viewHolder) {
      // Let the base adapter do most work
      super.bindView(position, relationship, view, parent, viewHolder);

      // The row layout must contain followers_list_gift_box. It is filled with the relationship's
      // recent gifts and the other player's id and username.
      GiftingBox giftBox = view.findViewById(R.id.followers_list_gift_box);
      giftBox.setGift(relationship.recentGifts, relationship.userId, relationship.username);
    }
  }
}
