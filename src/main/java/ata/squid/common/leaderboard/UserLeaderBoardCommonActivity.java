/*
 * Shows four user leaderboards, one per tab, each with its own list view and adapter that fetches
 * the whole board from the leaderboard manager the first time the list asks for a page. Each
 * adapter's callback appends the returned players and stores the viewer's own rank in userRankMap
 * under the tab index derived from the result's type. The rank header is refreshed at once only if
 * that tab is visible. Otherwise it is refreshed when the user switches to that tab. onLogin runs
 * the subclass's setLeaderboardContent before setupTab, which then uses the tab host and the list
 * views.
 */
package ata.squid.common.leaderboard;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.AmazingAdapter;
import ata.common.AmazingListView;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.leaderboard.LeaderboardPlayer;
import ata.squid.core.models.leaderboard.UserLeaderBoard;

import com.google.common.collect.ImmutableMap;
import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public abstract class UserLeaderBoardCommonActivity extends BaseActivity {

    @Injector.InjectView(R.id.leaderboard_user_overall)
    private AmazingListView overallLeaderboard;
    @Injector.InjectView(R.id.leaderboard_user_battles)
    private AmazingListView battlesLeaderboard;
    @Injector.InjectView(R.id.leaderboard_user_allies)
    private AmazingListView alliesLeaderboard;
    @Injector.InjectView(R.id.leaderboard_user_valuable)
    private AmazingListView valuableLeaderboard;
    @Injector.InjectView(R.id.leaderboard_users_top_clans_button)
    private View topClansButton;
    @Injector.InjectView(R.id.user_rank)
    private TextView userRank;
    @Injector.InjectView(R.id.user_rank_label)
    private TextView userRankLabel;

    // Maps a leaderboard type returned by the server to its tab index
    ImmutableMap<Integer, Integer> tadIdTypeMap = new ImmutableMap.Builder<Integer, Integer>()
            .put(7, 0)
            .put(2, 1)
            .put(5, 2)
            .put(4, 3)
            .build();

    /**
     * Viewer's rank per tab index (0 to 3), filled only as each board's result arrives; a stored
     * rank of 0 is shown as the unranked label.
     */
    Map<Integer, Integer> userRankMap = new HashMap<Integer, Integer>();

    @Injector.InjectView(android.R.id.tabhost)
    private TabHost tabHost;

    OverallLeaderboardAdapter overallAdapter;
    BattlesLeaderboardAdapter battlesAdapter;
    AlliesLeaderboardAdapter alliesAdapter;
    ValuableLeaderboardAdapter valuableAdapter;

    /**
     * Does nothing while no rank is stored for the tab, so the header keeps whatever it showed
     * before. It stays hidden, or keeps the previous tab's rank, until this tab's data arrives.
     */
    private void updateUserRank(Integer tabId) {
        if (userRankMap.containsKey(tabId)) {
            // The rank and its label are revealed only together, the first time any rank is known.
            if (userRank.getVisibility() == View.GONE) {
                userRank.setVisibility(View.VISIBLE);
                userRankLabel.setVisibility(View.VISIBLE);
            }

            // Example: a stored rank of 1234 becomes "#" plus formatDecimal(1234), while 0 shows
            // the translated unranked text instead.
            userRank.setText(userRankMap.get(tabId) != 0 ?
                    "#" + TunaUtility.formatDecimal(userRankMap.get(tabId)) :
                    ActivityUtils.tr(R.string.leaderboard_user_rank_unranked));
        }
    }

    /**
     * Shared adapter for all four boards: rows are bound through bindItemView with the label from
     * getValueString.
     */
    public class LeaderboardAdapter extends AmazingAdapter<UserLeaderBoardCommonActivity.ViewHolder, LeaderboardPlayer> {
        public LeaderboardAdapter(UserLeaderBoard userLeaderBoard) {
            super(UserLeaderBoardCommonActivity.this, R.layout.leaderboard_item,
                    ViewHolder.class, userLeaderBoard.leaderboardUsers);
        }

        @Override
        public void bindView(int position, final LeaderboardPlayer player, View view, ViewGroup viewGroup,
                             UserLeaderBoardCommonActivity.ViewHolder holder) {
            bindItemView(player, holder, getValueString());
        }

        /**
         * Null means "no value column": bindItemView then hides the type container, as the overall
         * and allies boards do.
         */
        public String getValueString() {
            return null;
        }

        public class LeaderboardCallback extends UICallback<UserLeaderBoard> {

            @Override
            public void onFailure(RemoteClient.Failure error) {
                super.onFailure(error);
                // After a failed load the adapter is marked as having no more pages.
                notifyNoMorePages();
            }

            @Override
            public void onResult(UserLeaderBoard result) {
                // A result with no player list is dropped without storing a rank or marking the
                // adapter as finished.
                if (result.leaderboardUsers == null) {
                    return;
                }

                contentList.addAll(result.leaderboardUsers);
                // The server's type is turned into a tab index before storing the rank, e.g. type
                // 2 becomes tab 1 and type 7 becomes tab 0.
                userRankMap.put(tadIdTypeMap.get(result.type), result.userRank);

                // Only the visible tab's header is refreshed here; ranks for hidden tabs are shown
                // later by the tab-change listener.
                if (tadIdTypeMap.get(result.type).intValue() == tabHost.getCurrentTab()) {
                    updateUserRank(tadIdTypeMap.get(result.type));
                }
                notifyDataSetChanged();
                // Every successful result also ends paging, so each board is fetched at most once.
                notifyNoMorePages();
            }
        }
    }

    public class OverallLeaderboardAdapter extends LeaderboardAdapter {
        public OverallLeaderboardAdapter(UserLeaderBoard userLeaderBoard) {
            super(userLeaderBoard);
        }

        @Override
        public void onNextPageRequested(int page) {
            // The page number is ignored; the request always returns the single full list.
            core.leaderboardManager.getUserStrongest(new LeaderboardCallback());
        }
    }

    public class BattlesLeaderboardAdapter extends LeaderboardAdapter {
        public BattlesLeaderboardAdapter(UserLeaderBoard userLeaderBoard) {
            super(userLeaderBoard);
        }

        @Override
        public void onNextPageRequested(int page) {
            core.leaderboardManager.getUserMostFightsWon(new LeaderboardCallback());
        }

        @Override
        public String getValueString() {
            // This label is shown in each row as "label:" before the player's formatted value.
            return ActivityUtils.tr(R.string.leaderboard_users_battles_type).toString();
        }
    }

    public class AlliesLeaderboardAdapter extends LeaderboardAdapter {
        public AlliesLeaderboardAdapter(UserLeaderBoard userLeaderBoard) {
            super(userLeaderBoard);
        }

        @Override
        public void onNextPageRequested(int page) {
            core.leaderboardManager.getUserLargestClan(new LeaderboardCallback());
        }
    }

    public class ValuableLeaderboardAdapter extends LeaderboardAdapter {
        public ValuableLeaderboardAdapter(UserLeaderBoard userLeaderBoard) {
            super(userLeaderBoard);
        }

        @Override
        public void onNextPageRequested(int page) {
            core.leaderboardManager.getUserMostExpensive(new LeaderboardCallback());
        }

        @Override
        public String getValueString() {
            return ActivityUtils.tr(R.string.leaderboard_users_valuable_type).toString();
        }
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        // Content must be in place before setupTab touches the tab host and the injected list
        // views.
        setLeaderboardContent();
        setupTab();
        setTitle(R.string.leaderboard_users_title);

        // The top-clans button opens the clan leaderboard screen.
        topClansButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityLogged(UserLeaderBoardCommonActivity.this,ActivityUtils.appIntent(ClanLeaderBoardCommonActivity.class));
            }

            // Logs a fixed debug line and then starts the activity; a null intent is skipped
            // without error.
            public static void startActivityLogged(Context context, Intent intent) {
                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
                if(intent == null)
                    return;
                context.startActivity(intent);
            }
        });
    }

    public abstract void setLeaderboardContent();

    public void setupTab() {
        // Also keeps a repeated onLogin from creating new adapters and sending the four requests
        // again.
        if (tabHost.getTabContentView() != null) {
            // already setup
            return;
        }

        // setup() has to run before setUpTabHeaders adds tab specs to this TabHost.
        tabHost.setup();

        setUpTabHeaders(tabHost);

        // Each list inflates its own empty and loading views, because one view cannot be attached
        // to two lists.
        overallLeaderboard.setEmptyView(getLayoutInflater().inflate(R.layout.leaderboard_empty, null));
        overallLeaderboard.setLoadingView(getLayoutInflater().inflate(R.layout.loading_view, null));
        overallAdapter = new OverallLeaderboardAdapter(new UserLeaderBoard());
        overallLeaderboard.setAdapter(overallAdapter);
        // Marking the adapter as possibly having more pages is what lets the list request its
        // first page, which calls onNextPageRequested.
        overallAdapter.notifyMayHaveMorePages();

        battlesLeaderboard.setEmptyView(getLayoutInflater().inflate(R.layout.leaderboard_empty, null));
        battlesLeaderboard.setLoadingView(getLayoutInflater().inflate(R.layout.loading_view, null));
        battlesAdapter = new BattlesLeaderboardAdapter(new UserLeaderBoard());
        battlesLeaderboard.setAdapter(battlesAdapter);
        battlesAdapter.notifyMayHaveMorePages();

        alliesLeaderboard.setEmptyView(getLayoutInflater().inflate(R.layout.leaderboard_empty, null));
        alliesLeaderboard.setLoadingView(getLayoutInflater().inflate(R.layout.loading_view, null));
        alliesAdapter = new AlliesLeaderboardAdapter(new UserLeaderBoard());
        alliesLeaderboard.setAdapter(alliesAdapter);
        alliesAdapter.notifyMayHaveMorePages();

        valuableLeaderboard.setEmptyView(getLayoutInflater().inflate(R.layout.leaderboard_empty, null));
        valuableLeaderboard.setLoadingView(getLayoutInflater().inflate(R.layout.loading_view, null));
        valuableAdapter = new ValuableLeaderboardAdapter(new UserLeaderBoard());
        valuableLeaderboard.setAdapter(valuableAdapter);
        valuableAdapter.notifyMayHaveMorePages();

        // On first setup the map is still empty, so this usually does nothing; tab 0's rank
        // appears once the overall callback stores it.
        updateUserRank(0);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // The numeric current-tab index is used rather than the tabId string, because
                // userRankMap is keyed by index.
                updateUserRank(tabHost.getCurrentTab());
            }
        });
    }

    public static class ViewHolder {
        @Injector.InjectView(R.id.leaderboard_item_rank) public TextView rank;
        @Injector.InjectView(R.id.leaderboard_item_avatar) public ImageView userAvatar;
        @Injector.InjectView(R.id.leaderboard_item_clan_avatar) public ImageView clanAvatar;
        @Injector.InjectView(R.id.leaderboard_item_name) public TextView username;
        @Injector.InjectView(R.id.leaderboard_item_type) public TextView type;
        @Injector.InjectView(R.id.leaderboard_item_value) public TextView value;
        @Injector.InjectView(R.id.leaderboard_item_view_button) public View viewButton;
        @Injector.InjectView(R.id.leaderboard_item_type_container) public View typeContainer;
        @Injector.InjectView(R.id.leaderboard_item_star) public ImageView star;
    }

    /**
     * Rows are reused, so every visibility and listener is set on each bind rather than only when
     * the branch changes.
     */
    public void bindItemView(final LeaderboardPlayer player, ViewHolder holder, String valueType) {
        core.mediaStore.fetchAvatarImage(
                player.avatarType,
                player.avatarId,
                player.superpowerExpireDate,
                true,
                holder.userAvatar);

        // Row ranks are shown unformatted, e.g. 12 becomes "#12", unlike the header, which uses
        // formatDecimal.
        holder.rank.setText("#" + Integer.toString(player.rank));
        holder.username.setText(player.username);

        holder.userAvatar.setVisibility(View.VISIBLE);
        // User boards never show a clan avatar, so it is kept invisible but still occupies its
        // space.
        holder.clanAvatar.setVisibility(View.INVISIBLE);

        // Example: the battles label becomes the type text followed by ":", and the player's value
        // is formatted as a decimal.
        if (valueType != null) {
            holder.type.setText(valueType + ":");
            holder.value.setText(TunaUtility.formatDecimal(player.value));
            holder.typeContainer.setVisibility(View.VISIBLE);
        } else {
            holder.typeContainer.setVisibility(View.GONE);
        }

        // The listener is replaced on each bind so that a recycled row opens the profile of the
        // player it now shows.
        holder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewProfileCommonActivity.startProfileActivity(UserLeaderBoardCommonActivity.this, player.userId);
            }
        });
    }

    /**
     * Tab headers must be added in the order the indices from tadIdTypeMap assume, since those
     * indices are compared with getCurrentTab.
     */
    public abstract void setUpTabHeaders(TabHost tabHost);

}
