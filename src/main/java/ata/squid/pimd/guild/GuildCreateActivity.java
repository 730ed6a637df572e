/*
 * Builds the club creation screen once the creation cost is loaded, then submits the purchase.
 * onLoadedCost fills the layout, shows the cash and points prices, restores the typed name and
 * description, and sets up an avatar picker and two paginated selectors, one for join policy and
 * one for minimum combined stats. The pickers store the chosen avatar id, policy and minimum in
 * activity fields. The gold or points button then sends those fields and the typed text to the
 * purchase manager. On success the guild profile is updated and the screen closes.
 */
package ata.squid.pimd.guild;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.view.HorizontalListView;
import ata.squid.common.BaseActivity;
import ata.squid.common.guild.GuildCreateCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildCost;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GuildCreateActivity extends GuildCreateCommonActivity implements ActivityNavigator {
    /**
     * Choices in pager order; page 0 is the zero entry, which the adapter labels as no minimum.
     */
    private final static List<Integer> minCSChoices = Arrays.asList(0, 1000, 10000, 50000, 100000, 500000, 1000000);
    /**
     * Join policies in pager order, so page 0 is on-request and the last page is closed.
     */
    private final static List<Integer> joinPolicyList = Arrays.asList(Guild.JOIN_POLICY_ON_REQUEST, Guild.JOIN_POLICY_AUTO_JOIN,
            Guild.JOIN_POLICY_INVITE_ONLY, Guild.JOIN_POLICY_CLOSED);
    /**
     * These are the values sent by createGuild; joinPolicy and minCombinedStats start null and
     * only the page listeners assign them.
     */
    private Integer guildAvatarId = null;
    private Integer joinPolicy = null;
    private Integer minCombinedStats = null;
    /**
     * Last page index reported by each pager; the arrow buttons step from these. Both start at 0,
     * matching the setPage(0) calls.
     */
    private int mincombinedStatsPage;
    private int joinPolicyPage;

    @Injector.InjectView(R.id.guild_create_join_policy_left_arrow)
    private Button joinPolicyLeftArrow;

    @Injector.InjectView(R.id.guild_create_join_policy_right_arrow)
    private Button joinPolicyRightArrow;

    @Injector.InjectView(R.id.guild_create_join_policy_recycle)
    private HorizontalListView joinPolicyRecycle;

    @Injector.InjectView(R.id.guild_create_min_combined_stats_left_arrow)
    private Button minCombinedStatsLeftArrow;

    @Injector.InjectView(R.id.guild_create_min_combined_stats_right_arrow)
    private Button minCombinedStatsRightArrow;

    @Injector.InjectView(R.id.guild_create_min_combined_stats_recycle)
    private HorizontalListView minCombinedStatsRecycle;

    @Injector.InjectView(R.id.guild_create_avatar_list_view)
    private HorizontalListView avatarListView;

    @Injector.InjectView(R.id.guild_create_cash_cost)
    private TextView cashCost;

    @Injector.InjectView(R.id.guild_create_points_cost)
    private TextView pointCost;

    @Injector.InjectView(R.id.guild_create_button_gold)
    private Button goldButton;

    @Injector.InjectView(R.id.guild_create_button_points)
    private Button pointsButton;

    @Injector.InjectView(R.id.guild_create_frame)
    private ScrollView guildCreateFrame;
    /**
     * All screen setup happens here; the layout is inflated first, before any injected view is
     * used.
     */
    @Override
    public void onLoadedCost(GuildCost guildCost) {
        setContentViewWithChatShell(R.layout.guild_create);
        updateGuildCostInfo(guildCost);
        setTitle("Create Club");

        loadEditTextState(guildName, "guildName");
        loadEditTextState(guildDescription, "guildDescription");

        // The first default avatar is preselected, so a purchase has an avatar id even if the user
        // never taps one.
        guildAvatarId = Guild.DEFAULT_GUILD_AVATAR_LIST.get(0);
        List<Item> itemsForItemIds = new ArrayList<>(core.techTree.getItemsForItemIds(Guild.DEFAULT_GUILD_AVATAR_LIST));
        avatarListView.setAdapter(new GuildAvatarAdapter(itemsForItemIds));

        // Paginated mode shows one option per page; the adapters widen each row to the list width
        // to fill the page.
        joinPolicyRecycle.setPaginated(true);
        minCombinedStatsRecycle.setPaginated(true);
        joinPolicyRecycle.setAdapter(new JoinPolicyAdapter());
        minCombinedStatsRecycle.setAdapter(new MinCombinedStatsAdapter(minCSChoices));
        // These setPage(0) calls come before the page listeners below are attached.
        joinPolicyRecycle.setPage(0);
        minCombinedStatsRecycle.setPage(0);

        joinPolicyRecycle.setDisableVerticalScroll(true);
        minCombinedStatsRecycle.setDisableVerticalScroll(true);
        joinPolicyRecycle.setOnPageChangedListener(joinPolicyRecycle.new OnPageChangeListener() {
            @Override
            public void onPageChanged(int page, int prevPage) {
                // Keeps both the option value, which createGuild sends, and its page index, which
                // the arrow buttons use.
                joinPolicy = (Integer) joinPolicyRecycle.getItemAtPosition(page);
                joinPolicyPage = page;
            }
        });

        minCombinedStatsRecycle.setOnPageChangedListener(minCombinedStatsRecycle.new OnPageChangeListener() {
            @Override
            public void onPageChanged(int page, int prevPage) {
                minCombinedStats = (Integer) minCombinedStatsRecycle.getItemAtPosition(page);
                mincombinedStatsPage = page;
            }
        });

        // The left arrow wraps: with four join policies, page 0 minus one is -1, which becomes
        // page 3.
        joinPolicyLeftArrow.setOnClickListener(v -> {
            int pagePosition = joinPolicyPage - 1;
            if(pagePosition < 0) pagePosition = joinPolicyRecycle.getAdapter().getCount() - 1;
            joinPolicyRecycle.setPage(pagePosition);
        });

        // The right arrow wraps: from page 3 of four, 4 is out of range and becomes 0.
        joinPolicyRightArrow.setOnClickListener(v -> {
            int pagePosition = joinPolicyPage + 1;
            if(pagePosition >= joinPolicyRecycle.getAdapter().getCount()) pagePosition = 0;
            joinPolicyRecycle.setPage(pagePosition);
        });

        minCombinedStatsLeftArrow.setOnClickListener(v -> {
            int pagePosition = mincombinedStatsPage - 1;
            if(pagePosition < 0) pagePosition = minCombinedStatsRecycle.getAdapter().getCount() - 1;
            minCombinedStatsRecycle.setPage(pagePosition);
        });

        // With seven choices, page 6 steps to 7, which wraps to page 0.
        minCombinedStatsRightArrow.setOnClickListener(v -> {
            int pagePosition = mincombinedStatsPage + 1;
            if(pagePosition >= minCombinedStatsRecycle.getAdapter().getCount()) pagePosition = 0;
            minCombinedStatsRecycle.setPage(pagePosition);
        });

        // A touch on the form hides the soft keyboard when it is taking input, then passes the
        // event on to the view's own handling so scrolling still works.
        guildCreateFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isAcceptingText()){
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                return view.onTouchEvent(event);
            }
        });
    }

    @Override
    public void updateGuildCostInfo(GuildCost guildCost) {
        cashCost.setText(TunaUtility.formatDecimal(guildCost.balance));
        pointCost.setText(TunaUtility.formatDecimal(guildCost.points));
    }

    /**
     * Button handlers: gold passes pointPurchase false and points passes true.
     */
    public void createGuildGold(View v) {
        createGuild(false);
    }

    public void createGuildPoints(View v) {
        createGuild(true);
    }

    @Override
    public void createGuild(boolean pointPurchase) {
        // The progress text includes the typed guild name while the purchase runs.
        CharSequence progressMessage = ActivityUtils.tr(R.string.guild_creating, guildName.getText().toString());

        core.purchaseManager.buyGuild(guildName.getText().toString(), guildDescription.getText().toString(),
                pointPurchase, guildAvatarId, joinPolicy, minCombinedStats, new BaseActivity.ProgressCallbackPointsStoreFailure<GuildProfile>(progressMessage) {
                    @Override
                    protected void onResult(GuildProfile result) throws RemoteClient.FriendlyException {
                        // The returned profile is stored through updateGuild before the activity
                        // finishes.
                        GuildProfile.updateGuild(result);
                        GuildCreateActivity.this.finish();
                    }
        });
    }

    /**
     * Menu handlers play the hamburger click effect before opening the room or the own-pets
     * screen.
     */
    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }

    public void onPetsButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }

    /**
     * View holders whose fields are bound by view id through the Injector annotations.
     */
    public static class GuildAvatarViewHolder {
        @Injector.InjectView(R.id.marketplace_item_background)
        private RelativeLayout background;

        @Injector.InjectView(R.id.marketplace_item_image)
        private ImageView image;

        @Injector.InjectView(R.id.marketplace_item_status)
        private ImageView status;
    }

    public static class SettingRecycleViewHolder {
        @Injector.InjectView(R.id.guild_create_recycle_description)
        private TextView description;
    }

    public class GuildAvatarAdapter extends Injector.InjectorAdapter<GuildAvatarViewHolder, Item> {

        public GuildAvatarAdapter(List<Item> items) {
            super(GuildCreateActivity.this, R.layout.guild_create_avatar_item, GuildAvatarViewHolder.class, items);
        }

        @Override
        protected void bindView(int position, Item item, View v, ViewGroup parent, GuildAvatarViewHolder holder) {
            // The image is fetched by item id, with the club avatar placeholder passed along.
            core.mediaStore.fetchGroupAvatarImage(item.id, R.drawable.placeholder_clubavatar, holder.image);

            // Only the selected avatar gets the in-use background and icon. The else branch resets
            // both, so a reused row does not keep the in-use look.
            if (item.id == guildAvatarId) {
                holder.background.setBackgroundResource(R.drawable.bt_item_inuse);
                holder.status.setImageResource(R.drawable.icon_inuse);
                holder.status.setVisibility(View.VISIBLE);
            } else {
                holder.background.setBackgroundResource(R.drawable.bt_item);
                holder.status.setVisibility(View.GONE);
            }

            // A tap selects the avatar and notifies the adapter, so the visible rows rebind and
            // the highlight moves.
            holder.background.setOnClickListener(v1 -> {
                guildAvatarId = item.id;
                GuildAvatarAdapter.this.notifyDataSetChanged();
            });
        }
    }

    public class JoinPolicyAdapter extends Injector.InjectorAdapter<SettingRecycleViewHolder, Integer> {

        public JoinPolicyAdapter() {
            super(GuildCreateActivity.this, R.layout.guild_create_recycle, SettingRecycleViewHolder.class, joinPolicyList);
        }

        @Override
        protected void bindView(int position, Integer policy, View v, ViewGroup parent, SettingRecycleViewHolder holder) {
            // Each row is as wide as the list, so one policy fills a page of the paginated view.
            v.getLayoutParams().width = parent.getWidth();
            // The label is chosen by the policy constant, not by the row position.
            switch (policy) {
                case Guild.JOIN_POLICY_CLOSED:
                    holder.description.setText(R.string.guild_closed_label);
                    return;
                case Guild.JOIN_POLICY_ON_REQUEST:
                    holder.description.setText(R.string.guild_on_request_label);
                    return;
                case Guild.JOIN_POLICY_INVITE_ONLY:
                    holder.description.setText(R.string.guild_invite_only_label);
                    return;
                case Guild.JOIN_POLICY_AUTO_JOIN:
                    holder.description.setText(R.string.guild_create_auto_join);
                    return;
            }
        }
    }

    public class MinCombinedStatsAdapter extends Injector.InjectorAdapter<SettingRecycleViewHolder, Integer> {

        public MinCombinedStatsAdapter(List<Integer> stats) {
            super(GuildCreateActivity.this, R.layout.guild_create_recycle, SettingRecycleViewHolder.class, stats);
        }

        @Override
        protected void bindView(int position, Integer minStat, View v, ViewGroup parent, SettingRecycleViewHolder holder) {
            // Same full-width row as the join policy pager, so one threshold fills a page.
            v.getLayoutParams().width = parent.getWidth();
            // Zero means no stat requirement and gets its own label instead of a formatted number.
            if(minStat == 0) {
                holder.description.setText("No Minimum");
                return;
            }

            holder.description.setText(TunaUtility.formatDecimal(minStat, true));
        }
    }
}
