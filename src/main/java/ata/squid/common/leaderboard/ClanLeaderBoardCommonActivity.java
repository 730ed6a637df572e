/*
 * Shows paged guild leaderboards in tabs, one ranking per tab: wars won, war plunder, rating and
 * strongest. Subclasses supply the type-to-tab map, the initial content and the tab setup, and
 * onLogin calls them in that order. Each LeaderboardConfig requests one page of 20 guilds and
 * names the value shown in each row. The adapter's callback appends each page and stores the
 * user's guild rank for that tab. It refreshes the rank label when that tab is the one showing.
 */
package ata.squid.common.leaderboard;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.AmazingAdapter;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.leaderboard.GuildLeaderBoard;
import ata.squid.core.models.leaderboard.LeaderboardGuild;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

public abstract class ClanLeaderBoardCommonActivity  extends BaseActivity {
	
	/**
	 * Maps a result's leaderboard type to a tab index. Every type the server returns must be a
	 * key, because the callback unboxes the looked-up value to compare it with the current tab.
	 */
	public abstract ImmutableMap<Integer,Integer> getTabIdTypeMap();
	
	@Injector.InjectView(android.R.id.tabhost)
	public TabHost tabHost;

	@Injector.InjectView(R.id.leaderboard_clan_rank)
	public TextView userRank;
	
	@Injector.InjectView(R.id.leaderboard_clan_rank_label)
	public TextView userRankLabel;
	
	/**
	 * Page n starts at offset n × 20. For example, page 2 requests entries 40 to 59.
	 */
	protected static final int CLAN_LEADERBOARD_PAGE_LENGTH = 20;
	
	/**
	 * Keyed by tab index, the value is the user's guild rank. 0 means unranked, because a null
	 * rank from the server is stored as 0.
	 */
	protected Map<Integer,Integer> userRankMap = new HashMap<Integer, Integer>();
	
	/**
	 * A config picks which leaderboard request a page triggers and which label is shown before
	 * each row's value. A null label hides the value column.
	 */
	public interface LeaderboardConfig {
		void onNextPageRequested(int page, BaseActivity.UICallback<GuildLeaderBoard> callback);
		String getValueString();
	}
	
	public class WarLeaderboardConfig implements LeaderboardConfig {
        @Override
        public void onNextPageRequested(int page, BaseActivity.UICallback<GuildLeaderBoard> callback) {
            core.leaderboardManager.getGuildWarsWon(page * CLAN_LEADERBOARD_PAGE_LENGTH,
                    CLAN_LEADERBOARD_PAGE_LENGTH, callback);
        }
        @Override
        public String getValueString() {
            return getResources().getString(R.string.leaderboard_clans_war_type);
        }
    }
	
	public class CashLeaderboardConfig implements LeaderboardConfig {
		@Override
		public void onNextPageRequested(int page, BaseActivity.UICallback<GuildLeaderBoard> callback) {
			core.leaderboardManager.getGuildWarPlunder(page * CLAN_LEADERBOARD_PAGE_LENGTH,
                    CLAN_LEADERBOARD_PAGE_LENGTH, callback);
		}
		@Override
		public String getValueString() {
			// Null here hides the value column for plunder rows; the strongest config below does
			// the same.
			return null;
		}
	}
	
	public class PrestigeLeaderboardConfig implements LeaderboardConfig {
        @Override
        public void onNextPageRequested(int page, BaseActivity.UICallback<GuildLeaderBoard> callback) {
            core.leaderboardManager.getGuildRating(page * CLAN_LEADERBOARD_PAGE_LENGTH,
                    CLAN_LEADERBOARD_PAGE_LENGTH, callback);
        }
        @Override
        public String getValueString() {
        	Object prestige = ActivityUtils.tr(R.string.leaderboard_clans_prestige_type);
            return prestige.toString();
        }
    }
	
	public class StrongestLeaderboardConfig implements LeaderboardConfig {
		@Override
		public void onNextPageRequested(int page, BaseActivity.UICallback<GuildLeaderBoard> callback) {
			core.leaderboardManager.getGuildStrongest(page * CLAN_LEADERBOARD_PAGE_LENGTH,
                    CLAN_LEADERBOARD_PAGE_LENGTH, callback);
		}
		@Override
		public String getValueString() {
			return null;
		}
	}
	
	/**
	 * Holds the row views of the leaderboard_item layout. The adapter is given this class to build
	 * one holder per row.
	 */
	public static class GuildLeaderBoardItemViewHolder {
        @Injector.InjectView(R.id.leaderboard_item_rank)
        public TextView rank;
        @Injector.InjectView(R.id.leaderboard_item_type)
        public TextView type;
        @Injector.InjectView(R.id.leaderboard_item_name)
        public TextView username;
        @Injector.InjectView(R.id.leaderboard_item_value)
        public TextView value;
        @Injector.InjectView(R.id.leaderboard_item_avatar)
        public ImageView avatar;
        @Injector.InjectView(R.id.leaderboard_item_clan_avatar)
        public ImageView clanAvatar;
        @Injector.InjectView(R.id.leaderboard_item_type_container)
        public View typeContainer;
        @Injector.InjectView(R.id.leaderboard_item_view_button)
        public View viewButton;
        @Injector.InjectView(R.id.leaderboard_item_star)
        public ImageView star;
    }
	
	public class GuildLeaderboardAdapter extends AmazingAdapter<GuildLeaderBoardItemViewHolder, LeaderboardGuild> {
        protected LeaderboardConfig config;
        
        /**
         * Starts with the guilds already in the given board. A null config stops any further page
         * requests.
         */
        public GuildLeaderboardAdapter(GuildLeaderBoard board, LeaderboardConfig config) {
            super(ClanLeaderBoardCommonActivity.this, R.layout.leaderboard_item, GuildLeaderBoardItemViewHolder.class, board.leaderboardGuilds);
            this.config = config;
        }
        
        @Override
        public void onNextPageRequested(int page) {
            if(config != null) {
                config.onNextPageRequested(page, new GuildLeaderboardCallback());
            }
        }
        
        @Override
        public void bindView(int position, final LeaderboardGuild item, View convertView, ViewGroup parent, GuildLeaderBoardItemViewHolder view) {
            bindItemView(item, view, config.getValueString());
        }
        
        public class GuildLeaderboardCallback extends BaseActivity.UICallback <GuildLeaderBoard> {
            public void onResult(GuildLeaderBoard result) {
                
                // Rows are appended and the rank stored before nextPage advances the page counter.
                // notifyDataSetChanged then redraws the list with the new rows.
                contentList.addAll(result.leaderboardGuilds);
                userRankMap.put(
                		tabIdTypeMap.get(result.type)
                		, result.guildRank==null?0:result.guildRank);
                // Only the visible tab's label is refreshed. For example, a result that maps to
                // tab 2 while tab 0 is showing is only stored in userRankMap.
                if (tabIdTypeMap.get(result.type)==tabHost.getCurrentTab()){
                    updateUserRank(tabIdTypeMap.get(result.type));
                }
                nextPage();
                notifyDataSetChanged();
                
                // An empty page ends paging. A failed request also ends paging, after the base
                // failure handling.
                if(result.leaderboardGuilds.size() > 0) {
                    notifyMayHaveMorePages();
                } else {
                    notifyNoMorePages();
                }
            }
            
            @Override
            public void onFailure(RemoteClient.Failure error) {
                super.onFailure(error);
                notifyNoMorePages();
            }
        }
    }
	
	public abstract void setupTab();

	@Override
	public void onLogin() throws RemoteClient.FriendlyException {
		// Set before the subclass hooks run, because the page callbacks look up result types in
		// this map.
		tabIdTypeMap = getTabIdTypeMap();
		
		setLeaderboardContent();
		setupTab();
		
		setTitle(R.string.leaderboard_clans_title);
	}
	
	public abstract void setLeaderboardContent();
	
	/**
	 * Does nothing for a tab with no stored rank yet. The rank views start hidden only until the
	 * first known rank is shown.
	 */
	public void updateUserRank(Integer type) {
		if(userRankMap.containsKey(type)){
			if (userRank.getVisibility() == View.GONE) {
				userRank.setVisibility(View.VISIBLE);
				userRankLabel.setVisibility(View.VISIBLE);				
			}
			// A rank of 0 shows the unranked text. Otherwise the text is "#" plus the formatted
			// rank, for example 1234 gives "#" + formatDecimal(1234).
			CharSequence userRankText = userRankMap.get(type)!=0
					? ("#" + TunaUtility.formatDecimal(userRankMap.get(type)))
					: ActivityUtils.tr(R.string.leaderboard_user_rank_unranked);
			
			userRank.setText(userRankText);
		}
	}
	
	/**
	 * Rows always show the clan avatar and hide the user avatar. The value is narrowed to int
	 * before formatting. The view button opens the guild profile with the row's guild id under
	 * "guild_id".
	 */
	public void bindItemView(final LeaderboardGuild guild, GuildLeaderBoardItemViewHolder view, String valueType) {
        view.rank.setText(Integer.toString(guild.rank) + ".");
        view.username.setText(guild.groupName);
        view.clanAvatar.setVisibility(View.VISIBLE);
        view.avatar.setVisibility(View.GONE);
        
        if(valueType != null) {
        	view.type.setText(valueType + ":");
            view.value.setText(TunaUtility.formatDecimal(guild.value.intValue()));            
            view.typeContainer.setVisibility(View.VISIBLE);
        } else {
            view.typeContainer.setVisibility(View.GONE);
        }
        
        View.OnClickListener listener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // REORDER_TO_FRONT brings an existing profile screen forward instead of stacking
                // another copy.
                Intent intent = ActivityUtils.appIntent(GuildProfileCommonActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("guild_id", guild.groupId);
                startActivity(intent);
            }
        };
        
        view.viewButton.setOnClickListener(listener);
    }
	/**
	 * Opens the group mission record screen from a button in the layout.
	 */
	public void viewEpicBattleRecords(View v) {
		startActivity(ActivityUtils.appIntent(
				GroupMissionRecordCommonActivity.class) );
	}
	
	/**
	 * Package-private. It is null until onLogin assigns it.
	 */
	ImmutableMap<Integer,Integer> tabIdTypeMap ;
	
}
