/*
 * Shows one finished group mission's results, member by member. onLogin rebuilds the
 * GroupMissionInstance from the JSON string in the "instance" intent extra and titles the screen
 * with its group name. It then asks the group mission manager for member stats, and the callback
 * installs a MemberStatsAdapter on the list. Each member row shows rank, name, avatar, plunder,
 * total successful actions, an item-dropper label and a grid of item rewards. The grid holds only
 * the types showItem accepts, sorted by type, and is driven by a MemberItemRewardAdapter that
 * shares the row's Item-to-count map. Tapping an avatar opens a profile, and tapping an item image
 * opens an item details dialog.
 */
package ata.squid.common.guild;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.common.widget.SquidListView;
import ata.squid.common.widget.UserNameTextView;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.groupmission.GroupMissionMemberStats;
import ata.squid.core.models.tech_tree.Item;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GuildHistoryGroupMissionDetailsCommonActivity extends BaseActivity {
  /**
   * Parsed from the intent in onLogin; stays null when the extra is absent, and
   * updateWithMemberStats returns early while it is null.
   */
  protected GroupMissionInstance instance = null;
  /**
   * Replaced with a new adapter each time member stats arrive.
   */
  private MemberStatsAdapter memberStatsAdapter = null;
  @Injector.InjectView(R.id.gm_avatar) public ImageView avatar;
  @Injector.InjectView(R.id.gm_result_victory) public ImageView resultVictory;
  @Injector.InjectView(R.id.gm_history_member_list) public SquidListView memberList;

  @Override
  public void onLogin() throws RemoteClient.FriendlyException {
    setContentViewWithChatShell(R.layout.guild_history_groupmission_detail);

    // A malformed JSON extra is rethrown as a FriendlyException carrying the group_mission_corrupt
    // string, with the parse error as its cause.
    if(getIntent().hasExtra("instance")) {
      String model = getIntent().getExtras().getString("instance");
      try {
        instance = Model.create(GroupMissionInstance.class, new JSONObject(model));
      } catch (JSONException e) {
        throw new RemoteClient.FriendlyException(getString(R.string.group_mission_corrupt), e);
      }
    }

    setTitle(instance.groupName.toString());
    updateWithMemberStats();
  }

  /**
   * The ATTACK, SPY_ATTACK, DEFENSE and SPY_DEFENSE types return false and are left out of the
   * reward grid; every other type returns true.
   */
  public boolean showItem(Item item) {
    if(item.getType() == Item.Type.ATTACK ||
        item.getType() == Item.Type.SPY_ATTACK ||
        item.getType() == Item.Type.DEFENSE ||
        item.getType() == Item.Type.SPY_DEFENSE
        )
      return false;
    return true;
  }

  public void updateWithMemberStats() {
    if(instance == null) {
      return;
    }
    // Stats arrive asynchronously through a UI callback, so the adapter is created and attached
    // only once the result is in; rows keep the order of the returned list.
    core.groupMissionManager.instanceGetMemberStats(instance.id, new BaseActivity.UICallback<ImmutableList<GroupMissionMemberStats>>() {
      @Override
      public void onResult(ImmutableList<GroupMissionMemberStats> allStats) throws RemoteClient.FriendlyException {
        memberStatsAdapter = new MemberStatsAdapter(allStats);
        memberList.setAdapter(memberStatsAdapter);
      }
    });
  }

  /**
   * Binds one GroupMissionMemberStats per row into a ViewHolder; a row's rank is its list
   * position, so it depends on the order the manager returned.
   */
  public class MemberStatsAdapter extends Injector.InjectorAdapter<ViewHolder, GroupMissionMemberStats> {
    public MemberStatsAdapter(List<GroupMissionMemberStats> allStats) {
      super(GuildHistoryGroupMissionDetailsCommonActivity.this, R.layout.guild_history_groupmission_detail_item,
          ViewHolder.class, allStats);
    }

    @Override
    public void bindView(int position, final GroupMissionMemberStats memberStats, View view,
                         ViewGroup parent, ViewHolder holder) {
      // Position 0 renders as "1. " followed by the username.
      holder.name.setText((position + 1) + ". " + memberStats.username);
      holder.name.setUserId(memberStats.userId);
      core.mediaStore.fetchAvatarImage(memberStats.avatarType, memberStats.avatarId, memberStats.superpowerExpireDate,
          true, holder.avatar);

      holder.plunder.setText(TunaUtility.formatDecimal(memberStats.plunder));

      View.OnClickListener avatarImgListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ViewProfileCommonActivity.startProfileActivity(GuildHistoryGroupMissionDetailsCommonActivity.this, memberStats.userId);
        }
      };
      holder.avatar.setOnClickListener(avatarImgListener);

      // The label shows the item-action count through the item_dropper_label string only when that
      // count is above zero; otherwise it is set to GONE, so both states are written on every
      // bind.
      int itemActionsWon = memberStats.itemActionsWon;
      if(itemActionsWon > 0) {
        holder.itemDropperLabel.setText(Emoji.convertImageEmojiIfNeeded(
            ActivityUtils.tr(R.string.item_dropper_label, itemActionsWon)));
        holder.itemDropperLabel.setVisibility(View.VISIBLE);
      } else {
        holder.itemDropperLabel.setVisibility(View.GONE);
      }

      // A null reward map, and a map whose entries are all filtered out, both end with the reward
      // label and grid hidden.
      if (memberStats.itemReward != null) {
        // sort the items by type
        // NOTE: Even though itemReward map is keyed by item ID,
        // we change the key to item model so that item type isn't
        // lost when the list is sorted and key/value pairs remain linked
        List<Item> sortedItems = new ArrayList<Item>();
        final HashMap<Item, Integer> rewardMap = Maps.newHashMap();
        Item item;
        // Each item ID is resolved through the tech tree; items of hidden types and IDs with a
        // count of zero or less are skipped, so the list and the map hold only displayable
        // rewards.
        for (Integer iId : memberStats.itemReward.keySet()) {
          item = core.techTree.getItem(iId);
          if(showItem(item)) {
            if(memberStats.itemReward.get(iId) > 0) {
              sortedItems.add(item);
              rewardMap.put(item, memberStats.itemReward.get(item.id));
            }
          }
        }
        // Stable sort into the order AVATAR, EQUIPMENT, ACTIVE_TRANSIENT, ASSET, then all other
        // types; types outside those four compare equal, so they keep their map iteration order at
        // the end. For example, [ASSET, AVATAR, EQUIPMENT] becomes [AVATAR, EQUIPMENT, ASSET].
        Collections.sort(sortedItems, new Comparator<Item>() {
          @Override
          public int compare(Item a, Item b) {
            Item.Type a_type = a.getType();
            Item.Type b_type = b.getType();
            if (a_type == b_type) {
              return 0;
            } else if (a_type == Item.Type.AVATAR ||
                (a_type == Item.Type.EQUIPMENT && b_type != Item.Type.AVATAR) ||
                (a_type == Item.Type.ACTIVE_TRANSIENT && b_type != Item.Type.AVATAR &&
                    b_type != Item.Type.EQUIPMENT) ||
                (a_type == Item.Type.ASSET && b_type != Item.Type.AVATAR && b_type != Item.Type.EQUIPMENT &&
                    b_type != Item.Type.ACTIVE_TRANSIENT)) {
              return -1;
            } else if (b_type == Item.Type.AVATAR ||
                (b_type == Item.Type.EQUIPMENT && a_type != Item.Type.AVATAR) ||
                (b_type == Item.Type.ACTIVE_TRANSIENT && a_type != Item.Type.AVATAR &&
                    a_type != Item.Type.EQUIPMENT) ||
                (b_type == Item.Type.ASSET && a_type != Item.Type.AVATAR && a_type != Item.Type.EQUIPMENT &&
                    a_type != Item.Type.ACTIVE_TRANSIENT)) {
              return 1;
            } else {
              return 0;
            }
          }
        });

        // display
        if (sortedItems.size() == 0) {
          holder.itemRewardLabel.setVisibility(View.GONE);
          holder.itemRewardContent.setVisibility(View.GONE);
        } else {
          holder.itemRewardLabel.setVisibility(View.VISIBLE);
          holder.itemRewardContent.setVisibility(View.VISIBLE);
          // A new grid adapter is built on every bind, carrying the sorted list, the count map and
          // the member's user ID for the details dialog.
          holder.itemRewardContent.setAdapter(
              new MemberItemRewardAdapter(sortedItems, rewardMap, memberStats.username, memberStats.userId));
        }
      } else {
        holder.itemRewardLabel.setVisibility(View.GONE);
        holder.itemRewardContent.setVisibility(View.GONE);
      }

      // Successful actions are the sum of fights, steals, scouts, assassinates and item actions
      // won; for example 3 + 2 + 0 + 1 + 4 gives 10.
      int actions = memberStats.fightsWon +
          memberStats.stealsWon +
          memberStats.scoutsWon +
          memberStats.assassinatesWon +
          memberStats.itemActionsWon;
      holder.successfulActions.setText(TunaUtility.formatDecimal(actions));
    }
  }

  /**
   * Grid adapter for one member's rewards: positions index the sorted item list, and counts are
   * looked up in the Item-keyed map, so both must come from the same bind.
   */
  public class MemberItemRewardAdapter extends BaseAdapter {
    private List<Item> items;
    private HashMap<Item, Integer> itemRewards;
    private String ownerUsername;
    private int userId;

    public MemberItemRewardAdapter(List<Item> items, HashMap<Item, Integer> itemRewards, String owner,
                                   int userId) {
      this.itemRewards = itemRewards;
      this.items = items;
      this.ownerUsername = owner;
      this.userId = userId;
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Item getItem(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A row is inflated only when the grid offers no recycled view; every field below is reset
      // on each call, so a reused view never keeps the previous item's count, image or listener.
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(R.layout.guild_history_groupmission_grid_reward_item, parent, false);
      }

      TextView countView = convertView.findViewById(R.id.groupmission_reward_item_count);
      ImageView itemImage = convertView.findViewById(R.id.groupmission_reward_item_img);
      convertView.setEnabled(true);
      final Item item = getItem(position);

      // multiple of an item
      if (itemRewards.get(item) > 1) {
        countView.setText(String.valueOf(itemRewards.get(item)));
        countView.setVisibility(View.VISIBLE);
      } else {
        countView.setVisibility(View.GONE);
      }

      // set img
      GuildHistoryGroupMissionDetailsCommonActivity.this.core.mediaStore.fetchItemImage(item.id, false, itemImage);

      // view details of item when clicking on the item pic
      itemImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // show details dialog
          ItemDetailsCommonDialog.showItemDetails(item.id, userId, itemRewards.get(item), true, getSupportFragmentManager());
        }
      });

      return convertView;
    }
  }

  /**
   * Row views for one member, bound by their InjectView resource IDs when the adapter creates a
   * row.
   */
  public static class ViewHolder {
    @Injector.InjectView(R.id.player_name) public UserNameTextView name;

    @Injector.InjectView(R.id.item_dropper_label) public TextView itemDropperLabel;

    @Injector.InjectView(R.id.guild_history_groupmission_item_reward_label) public TextView itemRewardLabel;

    @Injector.InjectView(R.id.history_player_item_reward_content) public GridView itemRewardContent;

    @Injector.InjectView(R.id.player_avatar) public ImageView avatar;
    @Injector.InjectView(R.id.history_player_plunder) public TextView plunder;
    @Injector.InjectView(R.id.history_player_actions) public TextView successfulActions;
  }
}
