/*
 * Shows one of two lists in a tab: the stories tab lists active hunt events followed by the
 * player's showable quests, and the history tab lists quest history grouped under date header
 * rows. onResume picks the list from the is_stories_tab argument, builds a fresh adapter from the
 * current core data, shows an empty-state message when there are no rows, and starts a timer. Each
 * timer tick runs the countdown callback held by every visible story row, so time-limited rows
 * update in place. onPause and onDestroyView call timer.clear(), and onResume adds this fragment
 * as an observer again and restarts the timer.
 */
package ata.squid.pimd.quest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.common.CropStartImageView;
import ata.common.timer.ObservableTickableTimer;
import ata.core.meta.Model;
import ata.core.util.Utility;
import ata.squid.common.BaseFragment;
import ata.squid.common.quest.QuestResultCommonActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.hunt_event.HuntEventInfo;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.quest.Quest;
import ata.squid.core.models.quest.QuestData;
import ata.squid.core.models.quest.ShowcaseItem;
import ata.squid.core.models.quest.UserQuest;
import ata.squid.core.models.quest.UserQuestHistory;
import ata.squid.pimd.R;
import ata.squid.pimd.hunt_event.HuntEventActivity;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.qwerjk.better_text.MagicTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Receives timer ticks through onTick, which forwards them to the visible story rows.
 */
public class QuestsTabFragment extends BaseFragment implements ObservableTickableTimer.TickableTimerObserver {

    /**
     * One timer per fragment drives the countdown text of the story rows. It is cleared on pause
     * and when the view is destroyed, and started again in onResume.
     */
    private final ObservableTickableTimer timer = new ObservableTickableTimer();
    /**
     * Both lists come from the same layout, and only the one matching the tab kind is made
     * visible.
     */
    private RecyclerView quests_list, quest_history_list;

    private RelativeLayout no_story;
    private TextView no_story_text;

    /**
     * True for the stories tab (active events and quests) and false for the history tab. onResume
     * reads it back from the arguments before building a list.
     */
    private boolean is_stories_tab;

    /**
     * The tab kind is stored on the field and in the fragment arguments, so it survives
     * recreation. onResume reads it to decide which list to build.
     */
    public static QuestsTabFragment newInstance(boolean is_stories_tab) {
        QuestsTabFragment fragment = new QuestsTabFragment();
        fragment.is_stories_tab = is_stories_tab;
        Bundle args = new Bundle();
        args.putBoolean("is_stories_tab", is_stories_tab);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * The row list is filled once in the constructor and never changed, so new data only appears
     * when onResume builds a new adapter.
     */
    public class QuestAdapter extends RecyclerView.Adapter<QuestAdapter.ViewHolder> {
        private final SpringSystem springSystem = SpringSystem.create();
        /**
         * Holds HuntEventInfo and UserQuest objects side by side under their common Model type.
         * onBindViewHolder tells them apart with instanceof.
         */
        private final List<Model> items = new ArrayList<>();

        public QuestAdapter() {
            // Active events are added first, so they always sit above the quests.
            items.addAll(core.accountStore.getEvents().getActiveEvents());
            items.addAll(core.questData.getShowableUserQuests());
        }

        @Override
        @NonNull
        public QuestAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.quests_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull QuestAdapter.ViewHolder holder, int position) {
            // Dispatches on the runtime type of the row to the matching bind method.
            if (items.get(position) instanceof UserQuest)
                holder.bindUserQuest((UserQuest) items.get(position));
            else if (items.get(position) instanceof HuntEventInfo)
                holder.bindHuntEventInfo((HuntEventInfo) items.get(position));
            // Runs the countdown once at bind time, so the timer text is filled in before the next
            // timer tick arrives.
            if (holder.doOnTick != null)
                holder.doOnTick.run();
        }

        @Override
        public void onViewRecycled(@NonNull ViewHolder holder) {
            // Restores the shared visibility defaults before the holder is reused for another row.
            holder.reset();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * One holder serves both row kinds, so each bind method first calls reset and then sets
         * the views its state needs.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private final View view;
            private final MagicTextView npc_name, quest_summary, quest_status_text;
            private final ImageView event_type_icon, quest_status_icon, npc_image, speech_bubble;
            private final TextView quest_timer;
            private final View status_bar;
            private final Spring spring;
            /**
             * Countdown step for this row. A bind method sets it, and it runs from
             * onBindViewHolder and from the fragment on each tick. Once its deadline has passed,
             * the step sets this field to null itself, which stops further ticks for this row.
             */
            public Runnable doOnTick;

            public ViewHolder(View view) {
                super(view);
                this.view = view;
                npc_name = (MagicTextView) view.findViewById(R.id.quest_item_npc_name);
                event_type_icon = (ImageView) view.findViewById(R.id.event_type_icon);
                quest_summary = (MagicTextView) view.findViewById(R.id.quest_description);
                status_bar = view.findViewById(R.id.quest_status_bar);
                quest_status_icon = (ImageView) view.findViewById(R.id.quest_status_icon);
                quest_status_text = (MagicTextView) view.findViewById(R.id.quest_status);
                quest_timer = (TextView) view.findViewById(R.id.quest_timer);
                npc_image = (ImageView) view.findViewById(R.id.quest_npc_image);
                speech_bubble = (ImageView) view.findViewById(R.id.quest_speech_bubble);
                spring = springSystem.createSpring();
            }

            public void bindHuntEventInfo(HuntEventInfo eventInfo) {
                // Clears state left by a previous bind of either kind.
                reset();

                event_type_icon.setVisibility(View.VISIBLE);
                // Guild events get the club icon, and all other events get the trophy icon.
                if (eventInfo.isGuildEvent)
                    event_type_icon.setImageResource(ata.squid.common.R.drawable.hunt_event_icon_club);
                else
                    event_type_icon.setImageResource(ata.squid.common.R.drawable.hunt_event_icon_trophy);

                // An ended event with presentable progress shows a reward state. Everything else
                // goes to the countdown branch below, including an ended event whose progress is
                // not presentable.
                if (eventInfo.endDate < core.getCurrentServerTime() && eventInfo.progress.isPresentable()) {
                    // Covers an ended event whose reward window has not opened yet, where a tier
                    // was reached but no reward is available. The row counts down to
                    // startRewardDate. Example: startRewardDate 5000 and server time 4700 give
                    // delta_t 300, which is formatted into the timer text. Once delta_t drops to
                    // zero, the timer hides and the step clears itself.
                    if (eventInfo.startRewardDate > core.getCurrentServerTime() &&
                            !eventInfo.progress.rewardAvailable && eventInfo.progress.currentRewardTierId != null) {
                        doOnTick = () -> {
                            long delta_t = eventInfo.startRewardDate - core.getCurrentServerTime();
                            if (delta_t > 0)
                                quest_timer.setText(ActivityUtils.tr(R.string.quest_collectible_in, Utility.formatApproxTime(delta_t)));
                            else {
                                quest_timer.setVisibility(View.GONE);
                                doOnTick = null;
                            }
                        };
                        quest_status_icon.setImageResource(ata.squid.common.R.drawable.quest_status_clock);
                        quest_timer.setVisibility(View.VISIBLE);
                        status_bar.setBackgroundResource(ata.squid.common.R.drawable.quest_statusbar_in_progress);
                        speech_bubble.setVisibility(View.GONE);
                        quest_status_text.setVisibility(View.GONE);
                    } else if (eventInfo.progress.rewardAvailable) {
                        quest_status_text.setText(ActivityUtils.tr(R.string.quest_completed));
                        quest_status_text.setVisibility(View.VISIBLE);
                        quest_timer.setVisibility(View.GONE);
                        quest_status_icon.setImageResource(ata.squid.common.R.drawable.quest_status_giftbox);
                        quest_status_icon.setVisibility(View.VISIBLE);
                        status_bar.setBackgroundResource(ata.squid.common.R.drawable.quest_statusbar_completed);
                        speech_bubble.setVisibility(View.VISIBLE);
                    } else if (eventInfo.progress.currentRewardTierId == null || eventInfo.progress.rewardCollected) {
                        if (eventInfo.progress.rewardCollected)
                            quest_status_text.setText(ActivityUtils.tr(R.string.quest_rewards_collected));
                        else
                            quest_status_text.setText(ActivityUtils.tr(R.string.quest_ended));
                        quest_status_text.setVisibility(View.VISIBLE);
                        quest_timer.setVisibility(View.GONE);
                        status_bar.setBackgroundResource(ata.squid.common.R.drawable.quest_statusbar_failed);
                    }
                } else {
                    // Counts down to endDate. If this branch was reached because progress is not
                    // presentable after the end, the first run already sees delta_t of zero or
                    // less and hides the timer at once.
                    doOnTick = () -> {
                        long delta_t = eventInfo.endDate - core.getCurrentServerTime();
                        if (delta_t > 0)
                            quest_timer.setText(ActivityUtils.tr(R.string.quest_ends_in, Utility.formatApproxTime(delta_t)));
                        else {
                            quest_timer.setVisibility(View.GONE);
                            doOnTick = null;
                        }
                    };
                    quest_status_icon.setImageResource(ata.squid.common.R.drawable.quest_status_clock);
                    quest_status_icon.setVisibility(View.VISIBLE);
                    quest_timer.setVisibility(View.VISIBLE);
                    status_bar.setBackgroundResource(ata.squid.common.R.drawable.quest_statusbar_in_progress);
                    speech_bubble.setVisibility(View.GONE);
                    quest_status_text.setVisibility(View.GONE);
                }

                // The NPC name and thumbnail are both keyed by the event's npcAvatarId.
                npc_name.setText(core.techTree.getNpcName(eventInfo.npcAvatarId));
                quest_summary.setText(eventInfo.name);
                core.mediaStore.fetchQuestNPCThumbnail(eventInfo.npcAvatarId, npc_image, true);

                // A tap opens the hunt event screen, passing the event id under hunt_event_id.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Open Hunt Event Activity
                        Intent intent = ActivityUtils.appIntent(HuntEventActivity.class);
                        intent.putExtra("hunt_event_id", eventInfo.id);
                        startActivity(intent);
                    }
                });
            }

            public void bindUserQuest(UserQuest userQuest) {
                reset();

                // Looks up the static quest definition by quest_id. The summary comes from it, and
                // the NPC name and thumbnail are keyed by its category.
                final Quest quest = QuestData.questMap.get(userQuest.quest_id);

                npc_name.setText(core.techTree.getNpcName(quest.category));
                quest_summary.setText(quest.summary);
                core.mediaStore.fetchQuestNPCThumbnail(quest.category, npc_image, true);

                event_type_icon.setVisibility(View.GONE);

                // Called before the isFailed, isCompletedNotCollected and isInProgress checks
                // below, which pick the row's look.
                userQuest.updateStatus();

                // The checks run in the order failed, completed-not-collected, in progress. A
                // quest matching none of them keeps the defaults from reset.
                if (userQuest.isFailed()) {
                    quest_status_text.setText(ActivityUtils.tr(R.string.quest_failed));
                    quest_status_text.setVisibility(View.VISIBLE);
                    quest_timer.setVisibility(View.GONE);
                    quest_status_icon.setVisibility(View.GONE);
                    status_bar.setBackgroundResource(ata.squid.common.R.drawable.quest_statusbar_failed);
                    speech_bubble.setVisibility(View.VISIBLE);
                } else if (userQuest.isCompletedNotCollected()) {
                    quest_status_text.setText(ActivityUtils.tr(R.string.quest_completed));
                    quest_status_text.setVisibility(View.VISIBLE);
                    quest_timer.setVisibility(View.GONE);
                    quest_status_icon.setImageResource(ata.squid.common.R.drawable.quest_status_giftbox);
                    quest_status_icon.setVisibility(View.VISIBLE);
                    status_bar.setBackgroundResource(ata.squid.common.R.drawable.quest_statusbar_completed);
                    speech_bubble.setVisibility(View.VISIBLE);
                } else if (userQuest.isInProgress()) {
                    quest_status_icon.setImageResource(ata.squid.common.R.drawable.quest_status_clock);
                    status_bar.setBackgroundResource(ata.squid.common.R.drawable.quest_statusbar_in_progress);
                    // An end time of zero or less means the quest has no deadline. In that case
                    // the timer, clock icon and status bar are hidden, and reset shows the bar
                    // again on the next bind of this holder.
                    final int endTime = userQuest.getUserQuestEndTime();
                    if(endTime > 0) {
                        doOnTick = () -> {
                            long delta_t = endTime - core.getCurrentServerTime();
                            if (delta_t > 0)
                                quest_timer.setText(ActivityUtils.tr(R.string.quest_ends_in, Utility.formatApproxTime(delta_t)));
                            else {
                                quest_timer.setVisibility(View.GONE);
                                doOnTick = null;
                            }
                        };
                        quest_timer.setVisibility(View.VISIBLE);
                        quest_status_icon.setVisibility(View.VISIBLE);
                        status_bar.setVisibility(View.VISIBLE);
                    }else{
                        quest_timer.setVisibility(View.GONE);
                        quest_status_icon.setVisibility(View.GONE);
                        status_bar.setVisibility(View.GONE);
                    }
                    quest_status_text.setVisibility(View.GONE);
                    speech_bubble.setVisibility(View.GONE);
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The status is checked again at tap time, so the destination follows the
                        // quest's state when tapped rather than when bound.
                        userQuest.updateStatus();

                        // Starts the spring at 0.1 and lets it settle at 0, the same tap bounce
                        // that the history rows use.
                        spring.setCurrentValue(0.1);
                        spring.setEndValue(0);

                        // If user tapped an active quest, take them to it
                        if (userQuest.isInProgress()) {
                            Intent intent = ActivityUtils.appIntent(QuestActivity.class);
                            intent.putExtra("user_quest_id", userQuest.id);
                            startActivity(intent);
                        }
                        else if (userQuest.isCompletedNotCollected() || userQuest.isFailed()) {
                            // Failed and completed-not-collected quests open the shared result
                            // screen, with an extra that carries whether the quest failed.
                            Intent intent = ActivityUtils.appIntent(QuestResultCommonActivity.class);
                            intent.putExtra("isFailed", userQuest.isFailed());
                            intent.putExtra("user_quest_id", userQuest.id);
                            // Starts the activity through the host activity, and only while the
                            // fragment is still attached.
                            if(getActivity() != null && isAdded()) {
                                getActivity().startActivity(intent);
                            }
                        }
                    }
                });
            }

            /**
             * Restores the parts one bind may show but another does not set. At present the
             * speech bubble and the status bar need this.
             */
            public void reset() {
                speech_bubble.setVisibility(View.GONE);
                status_bar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Two row kinds share one list: date header rows, which are UserQuestHistory objects built
     * from only a date string, and real history rows.
     */
    public class QuestHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_DATE = 0;
        private final int VIEW_TYPE_QUEST = 1;

        private Context mContext;
        private SpringSystem springSystem = SpringSystem.create();
        private List<UserQuestHistory> userQuestHistories;
        /**
         * Adapter positions of the rows the user has expanded. Binding reads it, so a recycled
         * view shows the right open or closed state. The positions stay valid because the row list
         * never changes after construction.
         */
        private ArrayList<Integer> expanded_list = new ArrayList<>();

        public QuestHistoryAdapter(Context context){
            mContext = context;
            userQuestHistories = getUserQuestHistoriesWithDummies();
        }

        @Override
        public int getItemViewType(int position) {
            // A non-null date_string marks a header row.
            if(userQuestHistories.get(position).date_string != null)
                return VIEW_TYPE_DATE;
            else
                return VIEW_TYPE_QUEST;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Quest rows reuse the quests_item layout of the stories tab, which is why
            // configureQuestHistoryViewHolder hides the parts only the stories tab uses.
            RecyclerView.ViewHolder viewHolder = null;
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view;
            switch(viewType){
                case VIEW_TYPE_DATE:
                    view = inflater.inflate(R.layout.quest_history_date, parent, false);
                    viewHolder = new DateViewHolder(view);
                    break;
                case VIEW_TYPE_QUEST:
                    view = inflater.inflate(R.layout.quests_item, parent, false);
                    viewHolder = new QuestHistoryViewHolder(view);
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            UserQuestHistory userQuestHistory = userQuestHistories.get(position);
            switch (holder.getItemViewType()) {
                case VIEW_TYPE_DATE:
                    configureDateViewHolder((DateViewHolder) holder, position);
                    break;
                case VIEW_TYPE_QUEST:
                    configureQuestHistoryViewHolder((QuestHistoryViewHolder) holder, position);
                    break;
            }
        }

        private void configureDateViewHolder(DateViewHolder viewHolder, final int position) {
            UserQuestHistory userQuestHistory = userQuestHistories.get(position);
            viewHolder.dateText.setText(userQuestHistory.date_string);
        }

        private void configureQuestHistoryViewHolder(QuestHistoryViewHolder viewHolder, final int position) {
            final UserQuestHistory userQuestHistory = userQuestHistories.get(position);

            // Hide the elements specific to Quest list and not quest history
            viewHolder.quest_timer.setVisibility(View.GONE);
            viewHolder.speech_bubble.setVisibility(View.GONE);
            viewHolder.status_icon.setVisibility(View.GONE);
            viewHolder.quest_status_text.setVisibility(View.VISIBLE); // To show Choice Made, Completed, Failed statuses

            viewHolder.npc_name.setText(core.techTree.getNpcName(userQuestHistory.quest_category));
            viewHolder.quest_summary.setText(userQuestHistory.summary);
            core.mediaStore.fetchQuestNPCThumbnail(userQuestHistory.quest_category, viewHolder.npc_image, true);

            // Both expandable boxes start hidden, and one reopens below only if this position is
            // in expanded_list.
            viewHolder.choice_box.setVisibility(View.GONE);
            viewHolder.rewards_box.setVisibility(View.GONE);

            // Completed rows get a reward grid, and the label shows the count. For example, three
            // rewards give REWARDS (3).
            if(userQuestHistory.completed){ // Display Rewards
                viewHolder.rewards_count.setText(String.format("REWARDS (%d)", userQuestHistory.rewards.size()));
                viewHolder.quest_rewards.setAdapter(new QuestRewardsAdapter(mContext,
                        ShowcaseItem.transformQuestItemList(userQuestHistory.rewards)));
                viewHolder.quest_rewards.setVisibility(View.VISIBLE);

                if(expanded_list.contains(position))
                    viewHolder.rewards_box.setVisibility(View.VISIBLE);
            }else{
                // Rows that are not completed but have a chosen link show the player's avatar next
                // to the choice text and its cost.
                if(userQuestHistory.selected_questlink != null){ // Display the chosen dialog
                    Player player = core.accountStore.getPlayer();
                    core.mediaStore.fetchAvatarImage(player.getPlayerAvatar() ,
                            false, viewHolder.crop_avatar_image);

                    if(expanded_list.contains(position))
                        viewHolder.choice_box.setVisibility(View.VISIBLE);

                    // Handle the cost here
                    viewHolder.choice_cost_layout.setVisibility(View.VISIBLE);
                    viewHolder.choice_cost_label.setVisibility(View.VISIBLE);

                    viewHolder.choice_text.setText(userQuestHistory.selected_questlink.choice_text);

                    if(userQuestHistory.selected_questlink.cost_type == 1){ // no cost
                        viewHolder.choice_cost_layout.setVisibility(View.GONE);
                        viewHolder.choice_cost_label.setVisibility(View.GONE);
                    }else if(userQuestHistory.selected_questlink.cost_type == 2){ // cash
                        viewHolder.choice_cost_image.setImageResource(ata.squid.common.R.drawable.icon_cash_big);
                        viewHolder.choice_cost_text.setText(TunaUtility.formatDecimal(userQuestHistory.selected_questlink.cost));
                    }else if(userQuestHistory.selected_questlink.cost_type == 3){ // EC
                        viewHolder.choice_cost_image.setImageResource(ata.squid.common.R.drawable.icon_ec_big);
                        viewHolder.choice_cost_text.setText(TunaUtility.formatDecimal(userQuestHistory.selected_questlink.cost));
                    }else if(userQuestHistory.selected_questlink.cost_type == 4){ // item
                        core.mediaStore.fetchItemImage(userQuestHistory.selected_questlink.cost_id, false, viewHolder.choice_cost_image);
                        // The item image stands in for a currency icon, so the amount is written
                        // as a multiplier. Tapping the cost opens that item's details.
                        viewHolder.choice_cost_text.setText(" x " + TunaUtility.formatDecimal(userQuestHistory.selected_questlink.cost));

                        viewHolder.choice_cost_layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ItemDetailsCommonDialog.showItemDetails(userQuestHistory.selected_questlink.cost_id, userQuestHistory.selected_questlink.cost, true, false, getFragmentManager());
                            }
                        });
                    }

                    // Swallow taps inside the choice box
                    viewHolder.choice_box.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });

                }
            }

            // The status label follows the same order as the expansion logic: completed first,
            // then choice made, and otherwise failed.
            if(userQuestHistory.completed){
                viewHolder.quest_status_text.setText("Completed");
                viewHolder.status_bar.setBackgroundResource(ata.squid.common.R.drawable.quest_statusbar_completed);
            }else if(userQuestHistory.selected_questlink != null) {
                viewHolder.quest_status_text.setText("Choice Made");
                viewHolder.status_bar.setBackgroundResource(ata.squid.common.R.drawable.quest_statusbar_in_progress);
            }else{
                viewHolder.quest_status_text.setText("Failed");
                viewHolder.status_bar.setBackgroundResource(ata.squid.common.R.drawable.quest_statusbar_failed);
            }

        }

        /**
         * Used by the click handler to read the row behind the holder's adapter position.
         */
        private UserQuestHistory getItem(int position){
            return userQuestHistories.get(position);
        }

        @Override
        public int getItemCount() {
            return userQuestHistories.size();
        }

        /**
         * The holder is its own click listener: a tap toggles the row's expandable box and plays
         * the bounce.
         */
        public class QuestHistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            public MagicTextView npc_name, quest_summary, quest_status_text;
            public ImageView event_type_icon, npc_image, speech_bubble, status_icon;
            public TextView quest_timer;
            public LinearLayout status_bar, choice_box, choice_cost_layout;
            private final Spring spring;
            public GridView quest_rewards;
            public MagicTextView rewards_count;
            public FrameLayout rewards_box;

            // Choice history views
            public TextView choice_text, choice_cost_text, choice_cost_label;
            public ImageView choice_cost_image;
            public CropStartImageView crop_avatar_image;

            public QuestHistoryViewHolder(View itemView) {
                super(itemView);
                npc_name = (MagicTextView) itemView.findViewById(R.id.quest_item_npc_name);
                event_type_icon = (ImageView) itemView.findViewById(R.id.event_type_icon);
                quest_summary = (MagicTextView) itemView.findViewById(R.id.quest_description);
                quest_status_text = (MagicTextView) itemView.findViewById(R.id.quest_status);
                npc_image = (ImageView) itemView.findViewById(R.id.quest_npc_image);
                status_bar = (LinearLayout) itemView.findViewById(R.id.quest_status_bar);
                speech_bubble = (ImageView) itemView.findViewById(R.id.quest_speech_bubble);
                status_icon = (ImageView) itemView.findViewById(R.id.quest_status_icon);
                quest_timer = (TextView) itemView.findViewById(R.id.quest_timer);

                quest_rewards = (GridView) itemView.findViewById(R.id.quest_history_rewards);
                rewards_box = (FrameLayout) itemView.findViewById(R.id.quest_history_rewards_box);
                rewards_count = (MagicTextView) itemView.findViewById(R.id.quest_history_rewards_count);
                choice_box = (LinearLayout) itemView.findViewById(R.id.quest_choice_history_box);
                choice_text = (TextView) itemView.findViewById(R.id.quest_choice_history_description);
                choice_cost_layout = (LinearLayout) itemView.findViewById(R.id.quest_history_choice_cost_layout);
                choice_cost_image = (ImageView) itemView.findViewById(R.id.quest_history_choice_cost_image);
                choice_cost_text = (TextView) itemView.findViewById(R.id.quest_history_choice_cost_text);
                choice_cost_label = (TextView) itemView.findViewById(R.id.quest_choice_cost_label);
                crop_avatar_image = (CropStartImageView) itemView.findViewById(R.id.quest_choice_avatar_cropview);

                itemView.setOnClickListener(this);

                spring = springSystem.createSpring();
                // Scales the row by 1 minus 0.25 times the spring value. A tap starts the value at
                // 0.1, which shrinks the row to 0.975, and the row grows back to full size as the
                // spring settles at 0.
                spring.addListener(new SimpleSpringListener() {
                    @Override
                    public void onSpringUpdate(Spring spring) {
                        float value = (float) spring.getCurrentValue();
                        float scale = 1.0F - (value * 0.25F);
                        itemView.setScaleX(scale);
                        itemView.setScaleY(scale);
                    }
                });
            }

            @Override
            public void onClick(View view) {
                // The adapter position is also the key that is stored in expanded_list.
                final int position = getAdapterPosition();
                // Completed rows toggle the rewards box and always close the choice box. Rows with
                // a chosen link toggle the choice box and close the rewards box. All other rows
                // only bounce.
                if(getItem(position).completed){ // Toggle the rewards list
                    choice_box.setVisibility(View.GONE);
                    if(expanded_list.contains(position)){
                        // Removes by the index that indexOf finds, because remove(position) on
                        // this Integer list would treat position as an index rather than a stored
                        // value.
                        expanded_list.remove(expanded_list.indexOf(position));
                        rewards_box.setVisibility(View.GONE);
                    }else{
                        expanded_list.add(position);
                        rewards_box.setVisibility(View.VISIBLE);
                    }
                }else if(getItem(position).selected_questlink != null){ // Toggle the choice view
                    rewards_box.setVisibility(View.GONE);

                    if(expanded_list.contains(position)){
                        expanded_list.remove(expanded_list.indexOf(position));
                        choice_box.setVisibility(View.GONE);
                    }else{
                        expanded_list.add(position);
                        choice_box.setVisibility(View.VISIBLE);
                    }
                }

                spring.setCurrentValue(0.1);
                spring.setEndValue(0);
            }
        }

        public class DateViewHolder extends RecyclerView.ViewHolder {
            MagicTextView dateText;
            public DateViewHolder(View itemView) {
                super(itemView);
                dateText = (MagicTextView) itemView.findViewById(R.id.quest_history_date_text);
            }
        }

        /**
         * Builds the flat list by adding a header row whenever a history's local collect day
         * differs from the previous header day. temp_date_string starts as today, so the first
         * branch adds a TODAY header only when the very first history is from today. Example:
         * histories from today, today and yesterday give TODAY, h1, h2, then a header with
         * yesterday's formatted string, then h3.
         */
        private List<UserQuestHistory> getUserQuestHistoriesWithDummies(){
            List<UserQuestHistory> userQuestHistoryList = new ArrayList<>();

            // Both dates use the same pattern, so comparing the formatted strings compares
            // calendar days.
            String today_date_string = new SimpleDateFormat("EEEE, MMMM dd, yyyy").format(new Date(System.currentTimeMillis()));

            String temp_date_string = today_date_string;
            for(UserQuestHistory history : core.questData.getUserQuestHistory()){

                // Here we insert dummy rows that have the date strings to group the quests together by date
                long history_local_time_millis = SquidApplication.sharedApplication.getLocalTimeFromServerTime(history.collect_date) * 1000L;
                String test_date_string = new SimpleDateFormat("EEEE, MMMM dd, yyyy").format(new Date(history_local_time_millis));
                if(userQuestHistoryList.size() == 0 && test_date_string.equals(today_date_string)){
                    userQuestHistoryList.add(new UserQuestHistory("TODAY"));
                }else if(!test_date_string.equals(temp_date_string)){
                    userQuestHistoryList.add(new UserQuestHistory(test_date_string));
                    temp_date_string = test_date_string; // update the temp date string
                }

                // Here we add the actual history for the dated group
                userQuestHistoryList.add(history);
            }
            return userQuestHistoryList;
        }
    }

    /**
     * Returns the empty extras object, so view models requested through this fragment receive no
     * default creation extras.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    /**
     * Only looks up views here; the adapters are attached in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.quests_list, container, false);

        quests_list = (RecyclerView) view.findViewById(R.id.quests_list);
        quest_history_list = (RecyclerView) view.findViewById(R.id.quest_history_list);

        // Initialize the no story views
        no_story = (RelativeLayout) view.findViewById(R.id.quest_no_story);
        no_story_text = (TextView) view.findViewById(R.id.quest_no_story_text);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        timer.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        timer.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored argument wins over the field, and the field is the fallback when the key is
        // absent.
        if (getArguments() != null)
            is_stories_tab = getArguments().getBoolean("is_stories_tab", is_stories_tab);

        //Initialize the list for tabs
        int count = 0;

        // Each resume builds a new adapter from the current data, which also drops any expanded
        // history rows.
        if(is_stories_tab){
            QuestAdapter questAdapter = new QuestAdapter();
            quests_list.setAdapter(questAdapter);
            quests_list.setVisibility(View.VISIBLE);

            quest_history_list.setVisibility(View.GONE);

            count = questAdapter.getItemCount();
        }else{
            QuestHistoryAdapter historyAdapter = new QuestHistoryAdapter(getContext());
            quest_history_list.setAdapter(historyAdapter);
            quests_list.setVisibility(View.GONE);

            // The history list gets its layout manager here, and each resume replaces the previous
            // one.
            quest_history_list.setLayoutManager(new LinearLayoutManager(getContext()));
            quest_history_list.setVisibility(View.VISIBLE);

            // Header rows are only added next to a history entry, so this count is zero exactly
            // when there is no history at all.
            count = historyAdapter.getItemCount();
        }

        // Hide the no story views until we know the list is empty
        no_story.setVisibility(View.GONE);

        // The empty-state message depends on the tab kind.
        if(count == 0){
            if (is_stories_tab){
                no_story_text.setText(ActivityUtils.tr(R.string.no_story_history));
            }else{
                no_story_text.setText(ActivityUtils.tr(R.string.no_quest_history));
            }

            no_story.setVisibility(View.VISIBLE);
        }

        //Start Ticking
        timer.addObserver(this);
        timer.start(true);
    }

    /**
     * Only visible children are ticked; off-screen rows run their countdown when they are bound.
     * On the history tab quests_list never gets an adapter, so it has no children and the loop
     * does nothing.
     */
    private void tickQuestViewHolders() {
        for (int i = 0; i < quests_list.getChildCount(); i++) {
            // The cast holds because QuestAdapter is the only adapter ever set on quests_list.
            final QuestAdapter.ViewHolder viewHolder = (QuestAdapter.ViewHolder) quests_list.getChildViewHolder(quests_list.getChildAt(i));
            if (viewHolder.doOnTick != null) {
                viewHolder.doOnTick.run();
            }
        }
    }

    @Override
    public void onTick() {
        tickQuestViewHolders();
    }
}
