/*
 * Shows one tab's list of notices in a RecyclerView, filtered by the notice types that newInstance
 * puts into the fragment arguments. onResume creates a NoticeAdapter or reuses the existing one,
 * reloads it from the news store, and subscribes to store changes. Each change reloads the list,
 * refreshes the last-read id and shows or hides the empty message. The adapter puts pinned notices
 * first and builds each row's look, left image, age, expiry and accept/ignore buttons. Tapping a
 * row starts the notice's intent. Category icons are memoized in a map that all instances share.
 */
package ata.squid.pimd.notice;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.core.activity.ObserverFragment;
import ata.core.util.Utility;
import ata.squid.common.BaseFragment;
import ata.squid.common.notice.NoticesTabCommonFragment;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.notice.Notice;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.tech_tree.Achievement;
import ata.squid.core.stores.NewsStore;
import ata.squid.pimd.R;

import com.google.common.collect.ImmutableList;
import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class NoticesFragment extends NoticesTabCommonFragment {

    /**
     * Static cache shared by all instances, keyed by Notice; it is cleared when a fragment is
     * destroyed.
     */
    static HashMap<Notice, Integer> categoryMemo = new HashMap<>();

    protected NoticeAdapter adapter;
    protected RecyclerView recyclerView;
    protected LinearLayout loadingView;
    protected MagicTextView emptyNoticeText;
    /**
     * Rows for notices whose id is greater than this value get the white background and no icon
     * backdrop. It is set by updateNotices and again by the store observer.
     */
    protected int lastReadId = 0;

    /**
     * Stores each type's toString() in a string list under "types". Example: newInstance(ATTACK,
     * ESPIONAGE) stores two names, and newInstance() stores an empty list.
     */
    public static NoticesFragment newInstance(Notice.Type... types) {

        Bundle args = new Bundle();
        ArrayList<String> typeNames = new ArrayList<>();

        for(Notice.Type t : types) {

            typeNames.add(t.toString());
        }

        args.putStringArrayList("types", typeNames);
        NoticesFragment f = new NoticesFragment();
        f.setArguments(args);

        return f;
    }

    /**
     * Runs on each news store update and is also called directly from onResume. It hides the empty
     * message, reloads the adapter's snapshot, tells the RecyclerView to rebind and reads the
     * last-read id. It then shows the empty message only if the new list has no notices.
     */
    protected ObserverFragment.Observes<NewsStore> newsChanged = new BaseFragment.BaseObserves<NewsStore>() {
        @Override
        public void onUpdate(NewsStore store, Object eventData) {

            emptyNoticeText.setVisibility(View.INVISIBLE);
            if(adapter != null) {

                loadingView.setVisibility(View.VISIBLE);
                adapter.updateNotices();
                adapter.notifyDataSetChanged();
                // The rebind requested by notifyDataSetChanged happens on the next layout pass, so
                // the rows are bound with the id read here.
                lastReadId = store.getLastReadNoticeId();
                loadingView.setVisibility(View.INVISIBLE);
            }

            if(adapter.notices.isEmpty()) {

                emptyNoticeText.setVisibility(View.VISIBLE);
            } else {
                emptyNoticeText.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Checks the memo first. Otherwise it maps the notice's type to a drawable, uses the
     * announcement icon for any type not listed, and stores the result. Example: ATTACK and
     * PARTY_ESPIONAGE both give the fight icon. Because the memo is keyed by Notice and not by
     * type, each distinct notice gets its own entry until an onDestroy clears the map.
     */
    public int getCategoryIcon(Notice n) {

        int icon;
        if(categoryMemo.containsKey(n)) {

            icon = categoryMemo.get(n);
        } else {

            switch(n.getType()) {

                case NEW_FRIEND:
                case NEW_FOLLOWER:
                case NEW_COMMENT:
                    icon = R.drawable.icon_notif_friend;
                    break;
                case ATTACK:
                case ESPIONAGE:
                case PARTY_ATTACK:
                case PARTY_ESPIONAGE:
                    icon = R.drawable.icon_notif_fight;
                    break;
                case GIFT_ACCEPT:
                case GIFT_REJECT:
                case TRADE_COMPLETED:
                    icon = R.drawable.icon_notif_trade;
                    break;
                case CLAN_MEMBER_BOUGHT:
                case CLAN_MEMBER_REWARD:
                    icon = R.drawable.icon_notif_hire;
                    break;
                case CLAN_MEMBER_SOLD:
                case CLAN_MEMBER_DROPPED:
                case CLAN_MEMBER_REFUND:
                    icon = R.drawable.icon_notif_unhire;
                    break;
                case ACHIEVEMENT:
                case REWARD:
                case REWARD_INBOX:
                case ITEMS_COMBINED:
                case GROUP_MISSION_REWARD:
                case SPINNER_REWARD:
                case GROUP_REWARD:
                    icon = R.drawable.icon_notif_reward;
                    break;
                case EVENT:
                case PARTY_MEMBER_JOIN:
                case PARTY_MEMBER_LEAVE:
                case PARTY_MEMBER_KICKED:
                case GROUP_MISSION_ALERT:
                case GROUP_MISSION_MESSAGE:
                    icon = R.drawable.icon_notif_party;
                    break;
                case GUILD_ALERT:
                case GUILD_EVENT_ALERT:
                case GUILD_MESSAGE:
                case GROUP_INVITATION:
                    icon = R.drawable.icon_notif_club;
                    break;
                case TIMER_ITEM_UNLOCKED:
                case PET_FEEDING_COMPLETE:
                    // The timer icon comes from the shared common module's resources, not from
                    // this app's R.
                    icon = ata.squid.common.R.drawable.icon_notification_timer;
                    break;
                case RELATIONSHIP_BREAKUP:
                case RELATIONSHIP_REQUEST:
                case RELATIONSHIP_RESPONSE:
                case RELATIONSHIP_START_DATE:
                case RELATIONSHIP_RECEIVE_EC:
                    icon = R.drawable.icon_notif_ask_out;
                    break;
                default:
                    icon = R.drawable.icon_notif_announcement;
                    break;
            }

            categoryMemo.put(n, icon);
        }

        return icon;
    }

    /**
     * Holds an immutable snapshot of the tab's visible notices. Only updateNotices replaces it, so
     * any caller must notify the adapter afterwards for the rows to change.
     */
    public class NoticeAdapter extends RecyclerView.Adapter<NoticeAdapter.ViewHolder> {

        private ImmutableList<Notice> notices;
        private Notice.Type[] types;

        public NoticeAdapter(Notice.Type[] types) {

            this.types = types;
            updateNotices();
        }

        /**
         * Fetches the notices matching the types, drops hidden ones and splits the rest into
         * pinned and unpinned lists, keeping the store's order within each list. Example: with
         * store order A (unpinned), B (pinned), C (hidden), D (pinned), the result is B, D, A.
         */
        private void updateNotices() {

            // This also updates the enclosing fragment's lastReadId, so the adapter and the row
            // styling read the same value.
            lastReadId = core.newsStore.getLastReadNoticeId();
            ImmutableList<Notice> filtered = core.newsStore.getNotices(types, false);

            ImmutableList.Builder<Notice> unpinned = ImmutableList.builder();
            ImmutableList.Builder<Notice> pinned = ImmutableList.builder();

            for (Notice n : filtered) {
                if (!n.hidden()) {
                    if (n.isPinned()) {
                        pinned.add(n);
                    } else {
                        unpinned.add(n);
                    }
                }
            }

            // pinned notices come first
            notices = pinned.addAll(unpinned.build()).build();
        }

        @Override
        public int getItemCount() {

            return notices.size();
        }

        /**
         * Looks up every row subview once per inflated row, so rebinding a recycled row does no
         * further view lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView description;
            public TextView title;
            public MagicTextView timestamp;
            public ImageView categoryIcon;
            public ImageView circleLeftImage;
            public ImageView nonCircleLeftImage;
            public ImageView categoryIconBg;

            public LinearLayout actionButtonsFrame;

            public LinearLayout expireFrame;
            public MagicTextView expirePrompt;
            public MagicTextView expire;
            public ImageView clockIcon;

            public MagicTextView acceptButton;
            public MagicTextView ignoreButton;

            public View view;

            public ViewHolder(View view) {
                super(view);

                description = (TextView) view.findViewById(R.id.notices_item_description);
                title = (TextView) view.findViewById(R.id.notices_item_title);
                timestamp = (MagicTextView) view.findViewById(R.id.notices_item_timestamp);
                categoryIcon = (ImageView) view.findViewById(R.id.notices_item_category_icon);
                circleLeftImage = (ImageView) view.findViewById(R.id.notices_item_circle_icon);
                nonCircleLeftImage = (ImageView) view.findViewById(R.id.notices_item_left_image);
                categoryIconBg = (ImageView) view.findViewById(R.id.notices_item_icon_bg);

                actionButtonsFrame = (LinearLayout) view.findViewById(R.id.notices_item_action_buttons_frame);

                expireFrame = (LinearLayout) view.findViewById(R.id.notices_item_expire_frame);
                expirePrompt = (MagicTextView) view.findViewById(R.id.notices_item_expire_prompt);
                expire = (MagicTextView) view.findViewById(R.id.notices_item_expire);
                clockIcon = (ImageView) view.findViewById(R.id.notices_item_clock_icon);

                acceptButton = (MagicTextView) view.findViewById(R.id.notices_item_accept_button);
                ignoreButton = (MagicTextView) view.findViewById(R.id.notices_item_ignore_button);

                this.view = view;
            }
        }

        @Override
        public NoticeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // attachToRoot is false because the RecyclerView adds the row to the parent itself.
            // Passing the parent still lets the layout params be applied.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.notices_item, parent, false);

            return new ViewHolder(view);
        }

        /**
         * Holders are recycled, so most properties are set in both branches of each check;
         * otherwise a row would keep the previous notice's visibility, listeners or text.
         */
        @Override
        public void onBindViewHolder(final NoticeAdapter.ViewHolder holder, int position) {

            Notice n = notices.get(position);
            // The padding is saved because setBackgroundResource can replace a view's padding with
            // the drawable's. It is restored after the background has been chosen.
            int paddingLeft = holder.view.getPaddingLeft();
            int paddingTop = holder.view.getPaddingTop();
            int paddingRight = holder.view.getPaddingRight();
            int paddingBottom = holder.view.getPaddingBottom();

            // This is true when the notice's id is above lastReadId. Example: with lastReadId 40,
            // notice 41 gives true and gets the white background with the icon backdrop hidden;
            // notice 40 gives false and gets the other background with the backdrop shown.
            boolean isRead =  n.id > lastReadId;

            // Important notices ignore the read state. They get the purple background, no category
            // icon or backdrop, and lighter title and expiry colors.
            if(n.isImportant()) {

                holder.view.setBackgroundResource(ata.squid.common.R.drawable.bg_popupmodule_purple);

                holder.categoryIconBg.setVisibility(View.INVISIBLE);
                holder.categoryIcon.setVisibility(View.INVISIBLE);

                holder.title.setTextColor(getResources().getColor(R.color.box_key_light_purple));
                holder.description.setTextColor(getResources().getColor(R.color.more_light_gray_transparent));
                holder.expirePrompt.setTextColor(getResources().getColor(R.color.box_key_light_purple));
                holder.expire.setTextColor(getResources().getColor(R.color.box_key_light_purple));
            } else {

                holder.categoryIcon.setVisibility(View.VISIBLE);

                // Set the text styles
                holder.title.setTextColor(getResources().getColor(R.color.purple));
                holder.description.setTextColor(getResources().getColor(R.color.text_color_secondary));

                if(isRead) {

                    holder.view.setBackgroundResource(ata.squid.common.R.drawable.bg_popupmodulel_white);
                    holder.categoryIconBg.setVisibility(View.INVISIBLE);
                } else {

                    holder.view.setBackgroundResource(ata.squid.common.R.drawable.bg_popupmodulel);
                    holder.categoryIconBg.setVisibility(View.VISIBLE);
                }
                holder.categoryIcon.setImageResource(getCategoryIcon(n));
            }

            holder.view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

            holder.title.setText(n.getTitle().toString().toUpperCase());
            holder.description.setText(n.getDescription());

            // The age is current server time minus the notice timestamp. Example: now 5000 and
            // timestamp 4700 pass 300 to the fuzzy formatter.
            long timeDifference = core.getCurrentServerTime() - n.timestamp;
            holder.timestamp.setText(Utility.formatShortFuzzyTime(timeDifference));

            // attempt to load avatars
            PlayerAvatar avatar = n.getAvatar();
            Integer groupMissionId = n.getGroupMissionId();

            // With no avatar and no group mission, the square image is chosen by the first match
            // in this order: money, points, gold pass, guild avatar, item, achievement, and the
            // megaphone as the fallback. Otherwise the circular image shows the avatar, or the
            // group mission background if there is no avatar.
            if(avatar == null && groupMissionId == null) {

                holder.nonCircleLeftImage.setVisibility(View.VISIBLE);
                holder.circleLeftImage.setVisibility(View.INVISIBLE);

                Boolean isMoney = n.isMoney();
                Boolean isPoints = n.isPoints();
                Integer guildAvatarId = n.getGuildAvatarId();
                Integer itemId = n.getItemId();
                Integer achievementId = n.getAchievementId();

                if(isMoney != null && isMoney) {

                    holder.nonCircleLeftImage.setImageResource(ata.squid.common.R.drawable.icon_cash_small);
                } else if(isPoints != null && isPoints) {

                    holder.nonCircleLeftImage.setImageResource(ata.squid.common.R.drawable.icon_ec_small);
                } else if(n.isGoldPass()) {

                    holder.nonCircleLeftImage.setImageResource(ata.squid.common.R.drawable.gold_pass_club_big);
                } else if(guildAvatarId != null) {

                    core.mediaStore.fetchGroupAvatarImage(guildAvatarId, 0, holder.nonCircleLeftImage);
                } else if(itemId != null) {

                    core.mediaStore.fetchItemImage(itemId, true, holder.nonCircleLeftImage);
                } else if(achievementId != null) {

                    Achievement achievement = SquidApplication.sharedApplication.techTree.getAchievement(achievementId);
                    core.mediaStore.fetchAchievementImage(achievement, true, holder.nonCircleLeftImage);
                } else {

                    holder.nonCircleLeftImage.setImageResource(R.drawable.icon_megaphone);
                }
            } else {

                holder.nonCircleLeftImage.setVisibility(View.INVISIBLE);
                holder.circleLeftImage.setVisibility(View.VISIBLE);

                if(avatar != null) {

                    core.mediaStore.fetchAvatarImage(avatar, true, holder.circleLeftImage);
                } else if(groupMissionId != null) {

                    core.mediaStore.fetchGroupMissionBackgroundImage(
                            groupMissionId,
                            holder.circleLeftImage
                    );
                }
            }

            // The intent is built once per bind and captured by the listener. If it is null, a tap
            // does nothing.
            final Intent intent = n.getIntent(getActivity());

            holder.view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if(intent != null) {
                        String action = intent.getAction();
                        // incrementActivityCount("RemoteProfile") is only called when the action
                        // contains "ViewProfile", because && short-circuits. When that call
                        // returns true, the count is reset, home is started and the count is
                        // incremented again before the profile intent is launched.
                        if(action != null && action.contains("ViewProfile")
                                && core.incrementActivityCount("RemoteProfile")) {

                            core.resetActivityCount();
                            getBaseActivity().startHomeActivity();
                            core.incrementActivityCount("RemoteProfile");
                        } else if(action != null && action.contains("ViewOwnProfile")) {

                            core.resetActivityCount();
                            getBaseActivity().startHomeActivity();
                        }

                        startActivity(intent);
                    }
                }
            });

            // With no expire date the expiry frame is hidden. An expired notice shows "Expired"
            // without the clock or the time. Otherwise the remaining time is the expire date minus
            // server time. Example: expire 1000 and now 400 pass 600 to formatApproxTime.
            if(n.getExpireDate() != null) {

                holder.expireFrame.setVisibility(View.VISIBLE);

                if(n.expired()) {

                    holder.expirePrompt.setText("Expired");
                    holder.clockIcon.setVisibility(View.GONE);
                    holder.expire.setVisibility(View.GONE);
                } else {

                    holder.expire.setVisibility(View.VISIBLE);
                    long timeRemaining = n.getExpireDate() - core.getCurrentServerTime();
                    holder.expire.setText(Utility.formatApproxTime(timeRemaining));

                    holder.expirePrompt.setText("Expires in");
                    holder.clockIcon.setVisibility(View.VISIBLE);
                }
            } else {

                holder.expireFrame.setVisibility(View.GONE);
            }

            // The buttons appear only for notices that have not expired and have an accept
            // listener. The notice is given this fragment's activity before its listeners are
            // attached.
            if(!n.expired() && n.getAcceptOnClickListener() != null) {

                holder.actionButtonsFrame.setVisibility(View.VISIBLE);

                n.baseActivity = getBaseActivity();

                // add action buttons
                holder.acceptButton.setOnClickListener(n.getAcceptOnClickListener());

                // Without an ignore listener, the recycled holder's ignore listener is removed.
                if(n.getIgnoreOnClickListener() != null) {

                    holder.ignoreButton.setOnClickListener(n.getIgnoreOnClickListener());
                } else {

                    holder.ignoreButton.setOnClickListener(null);
                }
                holder.acceptButton.setText(n.getAcceptButtonText());
                holder.ignoreButton.setText(n.getIgnoreButtonText());
            } else {

                holder.actionButtonsFrame.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns empty extras instead of the fragment's default ones, so view models created from
     * these extras receive no application, arguments or saved-state owner.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.notices_list, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.notices_list);
        loadingView = (LinearLayout) rootView.findViewById(R.id.list_loading_view);
        emptyNoticeText = (MagicTextView) rootView.findViewById(R.id.notices_empty_message);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter may still be null when the view is first created. onResume creates it and
        // attaches it again.
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onDestroy() {

        // Clearing the shared map when any instance is destroyed makes the other tabs recompute
        // their icons on the next bind.
        categoryMemo.clear();
        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();

        loadingView.setVisibility(View.VISIBLE);
        // The adapter is created once per fragment instance but attached on every resume, because
        // the RecyclerView may have been recreated since the last attach.
        if(adapter == null) {

            adapter = new NoticeAdapter(types);
        }
        recyclerView.setAdapter(adapter);
        adapter.updateNotices();
        loadingView.setVisibility(View.INVISIBLE);

        // After subscribing, the observer is run once so that the empty message and lastReadId
        // match the store right away, without waiting for the next update.
        observe(core.newsStore, newsChanged);
        newsChanged.onUpdate(core.newsStore, null);
    }
}
