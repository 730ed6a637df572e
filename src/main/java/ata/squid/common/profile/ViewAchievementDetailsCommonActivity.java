/*
 * Shows one achievement at one level and works out the stat bonus that achievement gives the
 * player. onLogin reads the achievement id and level from the launching intent and fills the name,
 * description, level text and either the level bar or the lock icon. It then calls
 * populateStatValues, which fills the protected stat fields from the achievement's level rewards
 * that the player's inventory holds. The inner grid adapter renders a private copy of a
 * player-item list, showing each item's image and count, and opens the item details dialog on tap.
 */
package ata.squid.common.profile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.common.widget.LevelBarView;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Achievement;
import ata.squid.core.models.tech_tree.Item;

import java.util.ArrayList;
import java.util.List;

public class ViewAchievementDetailsCommonActivity extends BaseActivity {
	@Injector.InjectView(value = R.id.view_achievement_details_name)
	public TextView name;
	
	@Injector.InjectView(value = R.id.view_achievement_details_description)
	public TextView description;
	
	@Injector.InjectView(value = R.id.view_achievement_details_avatar)
	public ImageView avatar;
	
	@Injector.InjectView(value = R.id.view_achievement_lock_icon)
	public ImageView lockIcon;
	
	@Injector.InjectView(value = R.id.view_achievement_details_levelbar)
	public LevelBarView levelBar;
	
	@Injector.InjectView(value = R.id.view_achievement_details_level_description)
	public TextView levelDescription;

	protected int achievementId;
	protected int level;
	protected Achievement achievement;
	
	/**
	 * Result fields of populateStatValues. Each call resets them, then fills them with one reward
	 * item's values or with the sum over several levels.
	 */
	protected double attack = 0, defense = 0, spyAttack = 0, spyDefense=0, plunder=0, pvePlunder=0, pvpPlunder=0;
	protected String percent = "", requirement="";
	protected boolean hasBonus = false;
	
	@Override
	public void onLogin() {
		
		this.setContentViewWithChatShell(R.layout.view_achievement_details);
		setTitle(R.string.achievement_details_title);
		// Bundle.getInt returns 0 for a missing key, so a launch without "level" (the locked rows
		// of the list screen) takes the level-0 branch below.
		achievementId = getIntent().getExtras().getInt("achievement_id");
		level = getIntent().getExtras().getInt("level");
		achievement = core.techTree.getAchievement(achievementId);
		// Level 0 means not yet earned: no image is fetched, the level bar is hidden and the lock
		// icon is shown.
		if (level != 0) {
			core.mediaStore.fetchAchievementImage(achievement, level, false, avatar);
			levelBar.setLevel(level, achievement.maxLevel);
		}
		else {
			levelBar.setVisibility(View.GONE);
			lockIcon.setVisibility(View.VISIBLE);
		}
		name.setText(achievement.name);
		// levelDescriptions is keyed by level number; at level 0 the level-1 text is shown as the
		// goal, so that entry must exist.
		levelDescription.setText(level != 0 ? achievement.levelDescriptions.get(level) : ActivityUtils.tr(R.string.achievement_to_achieve_text, achievement.levelDescriptions.get(1)));
		description.setText(achievement.description);
		
		populateStatValues();
	}

	/** Adapter for displaying items in all the grid views */
	public class PlayerItemCommonGridAdapter extends BaseAdapter {

		protected final List<PlayerItem> items;

		public PlayerItemCommonGridAdapter(List<PlayerItem> items) {
			// Copied, so later changes to the caller's list do not change what the grid shows.
			this.items = new ArrayList<PlayerItem>(items);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_select_item, parent, false);
			}
			final PlayerItem item = getItem(position);
			Item cachedItem = core.techTree.getItem(item.id);
			core.mediaStore.fetchItemImage(cachedItem.id, !getResources().getBoolean(R.bool.screen_xhdpi), (ImageView)convertView.findViewById(R.id.item_select_item_img));
			
			// Only non-permanent items show an "x<count>" badge; the view is hidden otherwise,
			// because a recycled convertView may still show a badge from another row.
			if (cachedItem.getType() != Item.Type.PERMANENT) {
				convertView.findViewById(R.id.item_select_item_count).setVisibility(View.VISIBLE);
				
				((TextView)(convertView.findViewById(R.id.item_select_item_count))).setText("x" + TunaUtility.formatDecimal(item.getCount()));
			}
			else {
				convertView.findViewById(R.id.item_select_item_count).setVisibility(View.GONE);
			}
			
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ItemDetailsCommonDialog.showItemDetails(item.id, false, false, getSupportFragmentManager());
				}
			});

			return convertView;
		}
		
		@Override
		public PlayerItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so row ids cannot tell items apart.
			return 0;
		}

	}
	
	/**
	 * Two paths fill the fields. First, if the reward for exactly this level is held and has an
	 * achievement group, its values are copied alone. Otherwise each held reward from level 0 up
	 * to this level is summed.
	 */
	private void populateStatValues(){
		attack = 0;
		defense = 0;
		spyAttack = 0;
		spyDefense = 0;
		plunder=0;
		pvePlunder=0;
		pvpPlunder=0;
		percent="";
		requirement="";
		hasBonus = false;
		
		Inventory inv = core.accountStore.getInventory();
		// With no inventory, every field keeps its reset value and hasBonus stays false.
		if (inv == null) return;
		Item item;
		Integer itemId = achievement.levelRewards.get(level);
		if (itemId != null  
				&& (item = core.techTree.getItem(itemId)) != null
				&& inv.hasItem(item.id)
				&& item.achievementGroupId != null) {
			hasBonus = true;
			requirement = achievement.levelDescriptions.get(level);
			percent = item.isPercentage ? "%" : "";
			attack = item.attack;
			defense = item.defense;
			spyAttack = item.spyAttack;
			spyDefense = item.spyDefense;
			plunder = item.plunder;
			pvePlunder = item.pvePlunder;
			pvpPlunder = item.pvpPlunder;
			return;
		}
		
		// Example: rewards at levels 1 and 3 with attack 5 and 10, both held, level 3, and the
		// level-3 item has no group. The first branch fails, so attack becomes 5 + 10 = 15.
		for (int levelReq = 0; levelReq <= level; levelReq++) {
			if (achievement.levelRewards.containsKey(levelReq)) {
				item = core.techTree.getItem(achievement.levelRewards.get(levelReq));
				if (item != null && inv.getItem(item.id) != null) {
					hasBonus = true;
					// requirement and percent are overwritten on each match, so the highest held
					// level below or at this one decides them.
					requirement = achievement.levelDescriptions.get(levelReq);
					percent = item.isPercentage ? "%" : "";
					attack += item.attack;
					defense += item.defense;
					spyAttack += item.spyAttack;
					spyDefense += item.spyDefense;
					plunder += item.plunder;
					pvePlunder += item.pvePlunder;
					pvpPlunder += item.pvpPlunder;
				}
			}
		}
	}
	
}
