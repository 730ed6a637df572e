/*
 * Lists the achievements of a user or a guild in sections, one section per achievement type.
 * onLogin picks a guild or user path from the intent extras. Either path fills userAchievements
 * with achievements of the allowed types and achievementsMap from achievement id to list index. It
 * then calls loadAdapter, which swaps the loading view for the list. AchievementsAdapter splits
 * achievements into per-type sections and flattens them into row positions. A row counts as
 * unlocked when its id is in achievementsMap; tapping it opens the details screen, with a level
 * only for unlocked rows.
 */
package ata.squid.common.profile;

import android.content.Intent;
import android.os.BaseBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.AmazingListView;
import ata.common.HeterogeneousAdapter;
import ata.core.activity.Injector;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.widget.LevelBarView;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.player.PlayerAchievement;
import ata.squid.core.models.tech_tree.Achievement;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewAchievementsCommonActivity extends BaseActivity
{

	@Injector.InjectView(value=R.id.view_achievements_list, saveState=true)
	private AmazingListView achievementslist;

	@Injector.InjectView(value=R.id.view_achievements_loading)
	private ViewGroup achievementsLoadingLayout;

	@Injector.InjectView(value=R.id.view_achievements_main)
	private ViewGroup achievementsMainLayout;

	@Injector.InjectView(R.id.view_achievements_username)
	private TextView name;

	/**
	 * Achievement id to index in userAchievements. While null, isItemUnlocked reports every row as
	 * locked.
	 */
	Map<Integer, Integer> achievementsMap = null;

	public List<PlayerAchievement> userAchievements = null;
	/**
	 * These lists both filter achievements by type and set the order of the sections. The section
	 * header string arrays are indexed in the same order.
	 */
	private final ImmutableList<Integer> guildAchievementTypes = ImmutableList.of(101,102);
	private final ImmutableList<Integer> userAchievementTypes = ImmutableList.of(1, 2, 3, 4);

	/**
	 * Must run only after userAchievements and achievementsMap are filled, because the adapter
	 * constructor reads them to build its sections.
	 */
	private void loadAdapter(ImmutableList<Integer> orderedSections, boolean ownAchievement){
		achievementsMainLayout.setVisibility(View.VISIBLE);
		achievementsLoadingLayout.setVisibility(View.GONE);
		AchievementsAdapter adapter = new AchievementsAdapter(orderedSections, ownAchievement);
		achievementslist.setAdapter(adapter);
	}

	/**
	 * If two entries share an id, the later index wins.
	 */
	private void mapUserAchievments() {
		achievementsMap = new HashMap<Integer, Integer>();

		for (int i = 0; i < userAchievements.size(); i++)
		{
			PlayerAchievement a = userAchievements.get(i);
			achievementsMap.put(a.id, i);
		}
	}

	/**
	 * Synchronous path. If the guild profile or guild is missing, the lists stay empty and the
	 * adapter is still loaded.
	 */
	private void setupGuildAchievements(int guildId, String guildname) {
		userAchievements = new ArrayList<PlayerAchievement>();
		achievementsMap = new HashMap<Integer,Integer>();
		name.setText(guildname);
		
		Guild guild = null;
		
		GuildProfile guildProfile = GuildProfile.getGuildById(guildId);
		if (guildProfile != null) guild = guildProfile.guild;
		
		if (guild != null) {
			//copy the achievements list, removing all non guild-related ones
			Achievement a;
			for (int i=0; i<guild.guildAchievements.size(); i++) {
				a = core.techTree.getAchievement(guild.guildAchievements.get(i).id);
				// Skips achievements the tech tree does not know or whose type is not a guild
				// type. The map therefore points into the filtered list, not into
				// guild.guildAchievements.
				if (a == null || !guildAchievementTypes.contains(a.type)) continue;
				userAchievements.add(guild.guildAchievements.get(i));
				// map to the position in userAchievements, which bindView indexes
				achievementsMap.put(guild.guildAchievements.get(i).id, userAchievements.size() - 1);
			}
		}
		
		loadAdapter(guildAchievementTypes, false);
	}

	private void setupUserAchievements(int userId, String username) {
		userAchievements = new ArrayList<PlayerAchievement>();

		name.setText(username);
		// Asynchronous path. onResult fills the list and map, and onComplete builds the adapter.
		// If onComplete runs without onResult, the map stays null and every row shows as locked.
		core.userManager.getUserAchievements(userId, new UICallback<ImmutableList<PlayerAchievement>>() {
			@Override
			public void onResult(ImmutableList<PlayerAchievement> userAchievementList){
				// Drops achievements that are unknown or whose type is not a user type. Later code
				// therefore never sees a null Achievement for an entry in userAchievements.
				ImmutableList<PlayerAchievement> playerAchievements = ImmutableList.copyOf(Collections2.filter(userAchievementList, new Predicate<PlayerAchievement>() {
					@Override
					public boolean apply(PlayerAchievement ach) {
						Achievement a = core.techTree.getAchievement(ach.id);
						return a != null && userAchievementTypes.contains(a.type);
					}
				}));
				userAchievements.addAll(playerAchievements);
				mapUserAchievments();
			}
			@Override
			public void onComplete()
			{
				loadAdapter(userAchievementTypes, true);
			}
		});
	}


	@Override
	public void onLogin()
	{
		this.setContentViewWithChatShell(R.layout.view_achievements);
		setTitle(R.string.achievements_title);
		BaseBundle extras = getIntent().getExtras();

		// guild_id takes precedence over user_id. With neither key present, no setup runs and no
		// adapter is ever set.
		if (extras.containsKey("guild_id")) {
			setupGuildAchievements(extras.getInt("guild_id"), extras.getString("guildname"));
		}
		else if (extras.containsKey("user_id")) {
			setupUserAchievements(extras.getInt("user_id"), extras.getString("username"));
		}

	}

	/**
	 * Rows are numbered across sections in order. Example: section sizes [3, 0, 5] give positions
	 * 0–2 in section 0 and positions 3–7 in section 2.
	 */
	public class AchievementsAdapter extends HeterogeneousAdapter<ViewHolder, Achievement>{

		public List<List<Achievement>> sections;
		int sectionHeadersId;
		public ImmutableList<String> sectionHeaders;

		/**
		 * The layout and holder-class arrays are listed in matching order: unlocked layout with
		 * unlocked holder, then locked with locked.
		 */
		public AchievementsAdapter(ImmutableList<Integer> types, boolean ownAchievment) {
			super(ViewAchievementsCommonActivity.this,
					new int[]{R.layout.view_achievements_item,
					R.layout.view_achievements_item_locked},
					new Class[]{
					AchievementsItemViewUnlocked.class,
					AchievementsItemViewlocked.class},
					Lists.<Achievement> newArrayList());

			// The boolean argument marks the user path rather than ownership. It picks the header
			// array and which identity check ownAchievement makes.
			sectionHeadersId = ownAchievment ? R.array.user_achievement_section_headers
					: R.array.guild_achievement_section_headers;
			sectionHeaders = ImmutableList.copyOf(getResources().getStringArray(sectionHeadersId));
			
			// The viewer's own list shows every active achievement of each type, plus inactive
			// ones they hold. Anyone else's list shows only the achievements they hold.
			if (ownAchievement(ownAchievment)) sections = getAllAchievmentsByType(types);
			else sections = getAchievmentsForUserByType(types);
		}

		private List<List<Achievement>> getAchievmentsForUserByType(ImmutableList<Integer> types) {
			List<List<Achievement>> achievementsList = new ArrayList<List<Achievement>>();
			HashMap<Integer, Integer> typeToSect = new HashMap<Integer, Integer>();

			// Creates one empty section per type first, so a type with no achievements still keeps
			// its place in the section order.
			for(int i = 0; i < types.size(); i++) {
				int type = types.get(i);
				achievementsList.add(new ArrayList<Achievement>());
				typeToSect.put(type, i);
			}

			for (int i = 0; i < userAchievements.size(); i++) {
				Achievement a = core.techTree.getAchievement(userAchievements.get(i).id);
				if (types.contains(a.type)){
					achievementsList.get(typeToSect.get(a.type)).add(a);	
				}
			}

			return achievementsList;
		}

		private List<List<Achievement>> getAllAchievmentsByType(ImmutableList<Integer> types) {
			List<List<Achievement>> achievementsList = new ArrayList<List<Achievement>>();

			for( int i = 0; i < types.size(); i++) {
				int type = types.get(i);

				List<Achievement> achievements = core.techTree.getAchievementsByType(type, false);
				List<Achievement> achievementsSection = new ArrayList<Achievement>();

				for (Achievement achievement : achievements){
					// An inactive achievement is kept only if it appears in userAchievements. The
					// inner scan compares ids and stops at the first match.
					if (achievement.active) achievementsSection.add(achievement);
					else {
						//check if the user has it
						for (PlayerAchievement pa : userAchievements) {
							if (core.techTree.getAchievement(pa.id).id == achievement.id) {
								achievementsSection.add(achievement);
								break;
							}
						}
					}
				}

				achievementsList.add(achievementsSection);
			}
			return achievementsList;
		}

		private boolean ownAchievement(boolean isUser) {
			// Compares the logged-in player's id with the user_id extra.
			if (isUser) return core.accountStore.getPlayer().userId == getIntent().getExtras().getInt("user_id");
			else {
				// A guild id of 0 counts as having no guild, so it never matches.
				return core.accountStore.getGuildInfo() != null && core.accountStore.getGuildInfo().guildId != 0 && 
						core.accountStore.getGuildInfo().guildId == getIntent().getExtras().getInt("guild_id");
			}
		}

		@Override
		public void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
			// The header text is taken from getSections(), which comes from the same
			// sectionHeaders list as the pinned header.
			if (displaySectionHeader) {
				view.findViewById(R.id.view_achievements_item_header).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.view_achievements_item_header)).setText("" + getSections()[getSectionForPosition(position)]);
			} else {
				view.findViewById(R.id.view_achievements_item_header).setVisibility(View.GONE);
			}
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			((TextView) header).setText(sectionHeaders.get(getSectionForPosition(position)));
			// Keeps the RGB bits of each constant and puts alpha in the top byte, assuming 0–255.
			// Example: alpha 255 gives a background of 0xFF222222.
			int background = 0x00222222;
			int color = 0x00bcd4e6;

			background |= (alpha << 24);
			color |= (alpha << 24);

			header.setBackgroundColor(background );
			((TextView) header).setTextColor(color );
		}

		@Override
		public int getCount() {
			int count = 0;
			for (Collection<? extends Achievement> c : sections) {
				count+=c.size();
			}
			return count;
		}

		@Override
		public int getPositionForSection(int section) {
			// Clamps the section into range. Example: sizes [3, 0, 5] and section 2 give 3; an
			// empty sections list gives 0.
			if (section < 0) section = 0;
			if (section >= sections.size()) section = sections.size() - 1;
			int c = 0;
			for (int i = 0; i < sections.size(); i++) {
				if (section == i) return c;
				c += sections.get(i).size();
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			int c = 0;
			for (int i = 0; i < sections.size(); i++) {
				// Sizes [3, 0, 5] and position 4 give section 2; a position past the end gives -1.
				if (position >= c && position < c + sections.get(i).size()) return i;
				c += sections.get(i).size();
			}
			return -1;
		}

		@Override
		public Object[] getSections() {
			return sectionHeaders.toArray();
		}

		@Override
		public Class<? extends ViewHolder> getViewType(int position) {

			return isItemUnlocked(position) >= 0 ? AchievementsItemViewUnlocked.class : AchievementsItemViewlocked.class;
		}

		/**
		 * Returns an index into userAchievements, not a flag; -1 means locked.
		 */
		public int isItemUnlocked(int position) {
			Achievement a = getItem(position);
			
			if (achievementsMap == null) return -1;
			
			if (achievementsMap.containsKey(a.id)) return achievementsMap.get(a.id); 
			return -1;
		}


		@Override
		public void bindView(int position, final Achievement achievement, View convertView, ViewGroup parent, ViewHolder vh) {

			if (isItemUnlocked(position) >= 0) {
				final AchievementsItemViewUnlocked ltmvh = (AchievementsItemViewUnlocked) vh;
				// The same index selects the PlayerAchievement whose level sets the image, the bar
				// and the description.
				final PlayerAchievement playerAch = userAchievements.get(isItemUnlocked(position));
				
				core.mediaStore.fetchAchievementImage(core.techTree.getAchievement(achievement.id), playerAch.level, false, ltmvh.avatar);
				ltmvh.name.setText(achievement.name);
				ltmvh.levelBar.setLevel(playerAch.level, achievement.maxLevel);
				ltmvh.description.setText(achievement.levelDescriptions.get(playerAch.level));
				ltmvh.lastUpdated.setText(TunaUtility.getRelativeTimeString(playerAch.lastUpdated));

				ltmvh.viewAchievement.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = ActivityUtils.appIntent(ViewAchievementDetailsCommonActivity.class);
						intent.putExtra("achievement_id", achievement.id);
						// Only unlocked rows pass a level. The locked branch omits it, so the
						// details screen reads 0 and shows the lock.
						intent.putExtra("level", playerAch.level);
						startActivity(intent);
					}
				});
			} else {
				final AchievementsItemViewlocked ltmvh = (AchievementsItemViewlocked) vh;
				
				ltmvh.name.setText(achievement.name);
				ltmvh.lockedDescription.setText(achievement.caption);

				ltmvh.viewAchievement.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = ActivityUtils.appIntent(ViewAchievementDetailsCommonActivity.class);
						intent.putExtra("achievement_id", achievement.id);
						startActivity(intent);
					}
				});
			}
		}

		
		@Override
		public Achievement getItem(int position) {
			int c = 0;
			for (List<Achievement> section : sections) {
				// Maps a flat position to its section and offset within it; a position outside
				// every section returns null.
				if (position >= c && position < c + section.size()) return section.get(position - c); 
				c += section.size();
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Ids are row positions, so they change whenever the section contents change.
			return position;
		}

	}

	/**
	 * Holder for locked rows. It inherits avatar and name, but bindView sets only the name and
	 * caption.
	 */
	public static class AchievementsItemViewlocked extends ViewHolder {
		@Injector.InjectView(value = R.id.view_achievements_lock_text)
		public TextView lockedDescription;

		@Injector.InjectView(value = R.id.view_achievements_item_view)
		public View viewAchievement;

		@Injector.InjectView(value = R.id.view_achievements_main_layout)
		public ViewGroup lockedMainLayout;
	}

	public static class AchievementsItemViewUnlocked extends ViewHolder {
		@Injector.InjectView(value = R.id.view_achievements_item_view)
		public View viewAchievement;

		@Injector.InjectView(value = R.id.view_achievements_item_levelbar)
		public LevelBarView levelBar;

		@Injector.InjectView(value = R.id.view_achievements_item_description)
		public TextView description;

		@Injector.InjectView(value = R.id.view_achievements_item_last_updated)
		public TextView lastUpdated;
	}

	/**
	 * Base holder for fields the two row layouts share. getViewType returns one of the subclasses.
	 */
	public static class ViewHolder {
		@Injector.InjectView(R.id.view_achievements_item_avatar)
		public ImageView avatar;

		@Injector.InjectView(R.id.view_achievements_item_name)
		public TextView name;
	}
}
