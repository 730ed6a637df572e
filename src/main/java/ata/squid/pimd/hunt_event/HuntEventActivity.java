/*
 * Shows one hunt event, either guild or global, looked up by the id passed in the launching
 * intent. The screen holds the event's NPC dialogue, background, type badge, a countdown, and two
 * switchable tabs: a leaderboard and a list of reward tiers. onLogin builds everything, closing
 * the activity if the event or its collection item cannot be found, and then either fetches fresh
 * leaderboards or reuses the copy cached in the event manager. The countdown comes from an
 * ObservableTickableTimer whose onTick callback rewrites the timer label, and the timer is cleared
 * on pause and stop. Both inner adapters read huntEventInfo and the activity's collection item
 * while drawing rows, so their rows only work after onLogin has set those fields.
 */
package ata.squid.pimd.hunt_event;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.ExpandedGridView;
import ata.common.timer.ObservableTickableTimer;
import ata.common.timer.ObservableTickableTimer.TickableTimerObserver;
import ata.core.activity.Injector.InjectView;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.util.Utility;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.common.hunt_event.HuntEventCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.widget.SquidListView;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.hunt_event.HuntEventInfo;
import ata.squid.core.models.hunt_event.HuntEventLeaderboardType;
import ata.squid.core.models.hunt_event.HuntEventReward;
import ata.squid.core.models.hunt_event.HuntEventRewardInfo;
import ata.squid.core.models.leaderboard.EventLeaderboard;
import ata.squid.core.models.leaderboard.EventLeaderboardItem;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.quest.QuestRewardsAdapter;
import ata.squid.pimd.widget.AvatarImageView;

import com.google.common.collect.ImmutableList;
import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.List;

/* 
 * This class can be used for guild events as well as global events.
 * In each case, you can get all the data you need from `huntEventInfo`
 */
public class HuntEventActivity extends HuntEventCommonActivity implements ActivityNavigator,
    TickableTimerObserver {
  @InjectView(R.id.npc_message)
  private TextView dialogueMessage;
  /**
   * Set in onLogin from the account store's events; it is null until then, which is why onTick
   * checks it before use.
   */
  private HuntEventInfo huntEventInfo;

  @InjectView(R.id.hunt_reward_tires)
  private SquidListView hunt_reward_tires;
  @InjectView(R.id.quest_tasks_tab_header)
  private MagicTextView leaderboard_header;
  @InjectView(R.id.quest_rewards_tab_header)
  private MagicTextView hunt_rewards_header;
  /**
   * Starts true so the leaderboard tab is shown first; the two header click listeners flip it and
   * then call updateTabs.
   */
  private boolean leaderboardTabSelected = true;

  @InjectView(R.id.hunt_leaderboard)
  private SquidListView leaderboard;
  /**
   * Tech-tree item collected in this event. Its image is drawn on every leaderboard row, where its
   * id is read through HuntEventActivity.this because the row code shadows the name.
   */
  private Item collectionItem;
  @InjectView(R.id.quest_background_image)
  private ImageView background;

  @InjectView(R.id.quest_type_label)
  private TextView eventTypeLabel;
  @InjectView(R.id.event_type_icon)
  private ImageView eventTypeIcon;

  @InjectView(R.id.quest_details_timer)
  private TextView timerLabel;
  /**
   * Created with the activity. onLogin subscribes to it only while the event is still running, and
   * onPause and onStop clear it.
   */
  private final ObservableTickableTimer tickableTimer = new ObservableTickableTimer();

  @InjectView(R.id.quest_npc_name)
  private TextView npcName;
  @InjectView(R.id.quest_npc_portrait)
  private ImageView npc_portrait;

  @Override
  public void onLogin() {
    setContentViewWithChatShell(R.layout.activity_quest);
    leaderboard_header.setText("Leaderboard");
    hunt_rewards_header.setText("Rewards");

    // Size the scrollview filler to a third of the screen height
    Space scrollViewFiller = findViewById(R.id.scrollview_filler);
    ActivityUtils.getDisplayContentHeightPixels(getResources()
        .getDisplayMetrics(), mContentView);
    // Worked example: on a display 1920 pixels tall the filler gets 1920 / 3 = 640 pixels, with
    // integer division dropping any remainder.
    scrollViewFiller.getLayoutParams().height =
        getApplicationContext().getResources().getDisplayMetrics().heightPixels / 3;

    // A launch without the extra falls back to -1; whenever the lookup yields no event, the
    // activity closes before any view is filled.
    int huntEventId = getIntent().getIntExtra("hunt_event_id", -1);
    huntEventInfo = core.accountStore.getEvents().events.get(huntEventId);

    if (huntEventInfo == null) {
      finish();
      return;
    }

    // Checked before any view work because both the leaderboard rows and the reward titles depend
    // on this item; if the helper reports it invalid, the activity closes.
    collectionItem = core.techTree.getItem(huntEventInfo.itemId);
    if (ActivityUtils.promptRestartIfItemInvalid(this, collectionItem)) {
      finish();
      return;
    }

    // A network fetch happens only when the event has at least one leaderboard type and the event
    // manager reports its copy as needing a refresh. Otherwise a cached leaderboard is shown, and
    // if there is neither, the list is left without an adapter.
    if (huntEventInfo.leaderboardTypes.size() > 0
        && core.eventManager.needToRefreshLeaderboard(huntEventInfo.id)) {
      // Only the numeric ids of the leaderboard types are sent with the request.
      ArrayList<Integer> leaderboardTypes = new ArrayList<Integer>();
      for (HuntEventLeaderboardType type : huntEventInfo.leaderboardTypes) {
        leaderboardTypes.add(type.id);
      }

      core.eventManager.getLeaderboards(huntEventInfo.id, leaderboardTypes,
          new Callback<EventLeaderboard>() {
            @Override
            public void onFailure(Failure failure) {
              ActivityUtils.showAlertDialog(HuntEventActivity.this, failure.friendlyMessage);
            }

            @Override
            public void onSuccess(EventLeaderboard result) throws FriendlyException {
              // Caching the result and stamping lastUpdatedTime lets later openings reuse it
              // without a fetch, and that stamp is the time the leaderboard's header row displays.
              core.eventManager.leaderboardMap.put(huntEventInfo.id, result);
              core.eventManager.lastUpdatedTime = Utility.getLocalTime();
              leaderboard.setAdapter(new LeaderboardAdapter(HuntEventActivity.this, result));
            }
          });
    } else if (core.eventManager.leaderboardMap.get(huntEventInfo.id) != null) {
      leaderboard.setAdapter(new LeaderboardAdapter(HuntEventActivity.this,
          core.eventManager.leaderboardMap.get(huntEventInfo.id)));
    }

    dialogueMessage.setText(huntEventInfo.details);

    core.mediaStore.fetchQuestBackground(huntEventInfo.assetId, background);
    npcName.setText(core.techTree.getNpcName(huntEventInfo.npcAvatarId));
    core.mediaStore.fetchQuestNPCPortrait(huntEventInfo.npcAvatarId, npc_portrait);

    // Guild and global events differ here only in label text, label colour and icon; the icon is
    // made visible after either branch.
    if (huntEventInfo.isGuildEvent) {
      eventTypeLabel.setText(R.string.event_type_club_title);
      eventTypeLabel.setTextColor(Color.argb(255, 81, 172, 44));
      eventTypeIcon.setImageResource(ata.squid.common.R.drawable.hunt_event_icon_club);
    } else {
      eventTypeLabel.setText(R.string.event_type_hunt_title);
      eventTypeLabel.setTextColor(Color.argb(255, 232, 128, 36));
      eventTypeIcon.setImageResource(ata.squid.common.R.drawable.hunt_event_icon_trophy);
    }
    eventTypeIcon.setVisibility(View.VISIBLE);

    // The rewards adapter is handed the event's reward list directly, so its row count follows
    // that list.
    hunt_reward_tires.setAdapter(new HuntEventRewardsAdapter(this, R.layout.hunt_reward_tire,
        huntEventInfo.rewards));
    leaderboard_header.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        leaderboardTabSelected = true;
        updateTabs();
      }
    });

    hunt_rewards_header.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        leaderboardTabSelected = false;
        updateTabs();
      }
    });

    // There are three timer cases. A claimable reward shows the collect button and a fixed ended
    // label without starting the timer. An event whose end date is already before the server time
    // shows the ended label. Otherwise this activity subscribes to ticks and starts the timer.
    if (huntEventInfo.progress.isPresentable() && huntEventInfo.progress.rewardAvailable) {
      FrameLayout frameLayout = findViewById(R.id.hunt_event_collect_button);
      frameLayout.setVisibility(View.VISIBLE);

      View imageView = findViewById(R.id.hunt_completed_icon);
      imageView.setVisibility(View.VISIBLE);

      // Scales from five times full size down to normal around the view's own centre over 600 ms;
      // the overshoot interpolator carries it slightly past the target before it settles.
      ScaleAnimation completedAnimation = new ScaleAnimation(5f, 1f, 5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      completedAnimation.setDuration(600);
      completedAnimation.setInterpolator(new OvershootInterpolator(1f));
      imageView.startAnimation(completedAnimation);

      frameLayout.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          core.eventManager.collectRewards(huntEventInfo.id, new Callback<HuntEventReward>() {
            @Override
            public void onFailure(Failure failure) {
              ActivityUtils.showAlertDialog(HuntEventActivity.this, failure.friendlyMessage);
            }

            @Override
            public void onSuccess(HuntEventReward result) throws FriendlyException {
              huntEventInfo.progress.loadFromServer();
              finish();
            }
          });
        }
      });

      timerLabel.setText(ActivityUtils.tr(R.string.timer_ended));
    } else if (huntEventInfo.endDate < core.getCurrentServerTime()) {
      timerLabel.setText(ActivityUtils.tr(R.string.timer_ended));
    } else {
      tickableTimer.addObserver(this);
      tickableTimer.start(true);
    }

    // Applies leaderboardTabSelected, so on first display the leaderboard list is visible and the
    // rewards list is hidden.
    updateTabs();
  }

  @Override
  public void onPause() {
    super.onPause();
    if (tickableTimer != null) {
      tickableTimer.clear();
    }
  }

  public void onPetsButtonClicked(View view) {
    hamburgerMenuButtonClickEffect(view);
    showOwnPets(this);
  }

  public void onRoomButtonClicked(View view) {
    hamburgerMenuButtonClickEffect(view);
    showRoom(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    if (tickableTimer != null) {
      tickableTimer.clear();
    }
  }

  @Override
  public void onTick() {
    // Remaining seconds are the end date minus the current server time; with no event loaded the
    // value is 0, so the label reads ended. For example, 90061 seconds left is 1 day, 1 hour, 1
    // minute and 1 second, which formatDHHMMSS renders. Once the value reaches zero, the timer is
    // cleared so ticks stop.
    long secondsToEnd = huntEventInfo != null ? huntEventInfo.endDate - core.getCurrentServerTime()
        : 0;
    if (secondsToEnd > 0) {
      timerLabel.setText(Utility.formatDHHMMSS(secondsToEnd));
    } else {
      timerLabel.setText(ActivityUtils.tr(R.string.timer_ended));
      tickableTimer.clear();
    }
  }
  
  /**
   * Shows exactly one of the two lists and marks its header selected with black text. The other
   * header turns white, and its list is set to GONE so it takes no layout space.
   */
  public void updateTabs() {
    if (leaderboardTabSelected) {
      leaderboard_header.setSelected(true);
      leaderboard.setVisibility(View.VISIBLE);
      leaderboard_header.setTextColor(Color.BLACK);

      hunt_rewards_header.setSelected(false);
      hunt_reward_tires.setVisibility(View.GONE);
      hunt_rewards_header.setTextColor(Color.WHITE);
    } else {
      hunt_rewards_header.setSelected(true);
      hunt_reward_tires.setVisibility(View.VISIBLE);
      hunt_rewards_header.setTextColor(Color.BLACK);

      leaderboard_header.setSelected(false);
      leaderboard.setVisibility(View.GONE);
      leaderboard_header.setTextColor(Color.WHITE);
    }
  }

  /**
   * Wraps a fetched leaderboard and shifts every entry down by one position, so position 0 can
   * hold a header row showing the last update time.
   */
  public class LeaderboardAdapter extends ArrayAdapter<EventLeaderboardItem> {
    EventLeaderboard leaderboard;
    public ImmutableList<EventLeaderboardItem> leaderboardItems;
    /**
     * These are the values returned by getItemViewType; getViewTypeCount reports 2, so the list
     * recycles header rows and entry rows separately.
     */
    private final int ITEM_TYPE = 0;
    private final int HEADER_TYPE = 1;

    public LeaderboardAdapter(Context context, EventLeaderboard leaderboard) {
      // The base adapter is given no backing list; getCount and getItem are overridden to read
      // leaderboardItems instead.
      super(context, R.layout.hunt_leaderboard_item);
      this.leaderboard = leaderboard;
      leaderboardItems = this.leaderboard.leaderboard;
    }

    @Override
    public int getCount() {
      // One extra row for the header: three entries give a count of 4.
      return leaderboardItems.size() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // The header row is built anew on every call, and convertView is ignored for it.
      if (getItemViewType(position) == HEADER_TYPE) {
        TextView header = new TextView(getContext());
        header.setGravity(Gravity.CENTER);
        header.setTextColor(Color.DKGRAY);
        header.setText(ActivityUtils.tr(R.string.last_updated_time, 
            TunaUtility.getAbsoluteTimeString(core.eventManager.lastUpdatedTime)));
        return header;
      }
      // Entry rows reuse convertView, so the branches below reset the visibility, click listener
      // and colours that a previous entry may have set.
      if (convertView == null) {
        convertView =
            getLayoutInflater().inflate(R.layout.hunt_leaderboard_item, parent, false);
      }
      MagicTextView rank = convertView.findViewById(R.id.player_rank);
      AvatarImageView playerAvatar =
          (AvatarImageView) convertView.findViewById(R.id.leaderboard_player_avatar);
      ImageView guildAvatar =
          (ImageView) convertView.findViewById(R.id.leaderboard_guild_avatar);
      MagicTextView playerUsername = convertView.findViewById(R.id.player_username);
      MagicTextView itemsCollected = convertView.findViewById(R.id.items_collected);
      ImageView collectionItem =
          (ImageView) convertView.findViewById(R.id.hunt_collection_item);
      LinearLayout leaderboardItemContainer =
          (LinearLayout) convertView.findViewById(R.id.leaderboard_item_container);
      final EventLeaderboardItem leaderboardItem = getItem(position);

      // Ranks of four digits or more use the smaller default size: 1000 gets the default size,
      // while 999 keeps the extra-large size.
      if (leaderboardItem.rank > 999) {
        rank.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size_fixed));
      } else {
        rank.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.xl_text_size_fixed));
      }
      rank.setText(String.valueOf(leaderboardItem.rank));
      Player user = leaderboardItem.user;
      if (user != null) {
        playerAvatar.setUserId(user.userId);
      }
      playerUsername.setText(leaderboardItem.title);
      // These defaults assume a player row; the guild branch swaps the two avatars.
      playerAvatar.setVisibility(View.VISIBLE);
      guildAvatar.setVisibility(View.GONE);
      // An entry is treated as a player if it has a user, otherwise as a guild if it has a guild,
      // and otherwise as an anonymous row with no tap action and no collection count.
      if (leaderboardItem.user != null) {
        core.mediaStore.fetchAvatarImage(leaderboardItem.user.avatarType,
            leaderboardItem.user.avatarId,
            leaderboardItem.user.superpowerExpireDate,
            true,
            playerAvatar);
        leaderboardItemContainer.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            ViewProfileCommonActivity.startProfileActivity(HuntEventActivity.this,
                leaderboardItem.user.userId);
          }
        });
        collectionItem.setVisibility(View.VISIBLE);
        itemsCollected.setVisibility(View.VISIBLE);
      } else if (leaderboardItem.guild != null) {
        core.mediaStore.fetchGroupAvatarImage(leaderboardItem.guild.groupAvatarId,
            ata.squid.common.R.drawable.placeholder_clubavatar, guildAvatar);
        leaderboardItemContainer.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent guildPageIntent = ActivityUtils.appIntent(GuildProfileCommonActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            guildPageIntent.putExtra("guild_id", leaderboardItem.guild.id);
            startActivity(guildPageIntent);
          }
        });
        collectionItem.setVisibility(View.VISIBLE);
        itemsCollected.setVisibility(View.VISIBLE);
        playerAvatar.setVisibility(View.GONE);
        guildAvatar.setVisibility(View.VISIBLE);
      } else {
        // Clearing the listener keeps a recycled row from opening the profile or guild of the
        // entry it last showed.
        leaderboardItemContainer.setOnClickListener(null);
        playerAvatar.setImageResource(ata.squid.common.R.drawable.avatar_unknown_thumbnail);
        collectionItem.setVisibility(View.GONE);
        itemsCollected.setVisibility(View.GONE);
      }
      itemsCollected.setText(leaderboardItem.description);
      // The outer activity's item id is named explicitly because the local ImageView called
      // collectionItem shadows the field.
      SquidApplication.sharedApplication.mediaStore.fetchItemImage(HuntEventActivity.this.collectionItem.id,
          true, collectionItem);

      // FANCY and FANCY_GUILD cells get the highlighted background with white text on a black
      // stroke. Every other cell type gets the plain background with black text on a white stroke.
      if (EventLeaderboardItem.CellType.fromInt(leaderboardItem.cellType) != 
              EventLeaderboardItem.CellType.FANCY && 
          EventLeaderboardItem.CellType.fromInt(leaderboardItem.cellType) != 
              EventLeaderboardItem.CellType.FANCY_GUILD) {
        leaderboardItemContainer.setBackgroundResource(R.drawable.hunt_leaderboard_background);
        itemsCollected.setTextColor(Color.BLACK);
        playerUsername.setTextColor(Color.BLACK);
        playerUsername.setStrokeColor(Color.WHITE);
      } else {
        leaderboardItemContainer.setBackgroundResource(R.drawable.hunt_leaderboard_background_own);
        itemsCollected.setTextColor(Color.WHITE);
        playerUsername.setTextColor(Color.WHITE);
        playerUsername.setStrokeColor(Color.BLACK);
      }
      return convertView;
    }

    @Override
    public EventLeaderboardItem getItem(int position) {
      // Adapter position 1 maps to list index 0 because position 0 is the header.
      return leaderboardItems.get(position - 1);
    }

    @Override
    public int getItemViewType(int position) {
      // Only position 0 is the header; every later position is an entry.
      return position == 0 ? HEADER_TYPE : ITEM_TYPE;
    }

    @Override
    public int getViewTypeCount() {
      return 2;
    }
  }

  /**
   * Lists the event's reward tiers, one row each, with a grid of showcase rewards and a banner on
   * the tier that the event's progress currently points to.
   */
  public class HuntEventRewardsAdapter extends ArrayAdapter<HuntEventRewardInfo> {
    List<HuntEventRewardInfo> huntEventRewardInfos;

    public HuntEventRewardsAdapter(Context context, int resource, List<HuntEventRewardInfo> objects) {
      super(context, resource, objects);
      huntEventRewardInfos = objects;
    }

    @Override
    public int getCount() {
      return huntEventRewardInfos.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.hunt_reward_tire, parent, false);
      }

      final HuntEventRewardInfo huntEventRewardInfo = getItem(position);

      TextView tireNumber = (MagicTextView) convertView.findViewById(R.id.hunt_event_tire_number);
      TextView tireRequirements = convertView.findViewById(R.id.hunt_tire_requirements);
      ExpandedGridView rewardShowcase =
          (ExpandedGridView) convertView.findViewById(R.id.hunt_event_rewards);
      ImageView playerTireBanner = convertView.findViewById(R.id.player_tire_banner);
      ImageView guildTireBanner = convertView.findViewById(R.id.guild_tire_banner);

      tireNumber.setText(huntEventRewardInfo.name);

      // The collection item's name is looked up for each row and passed to getRewardTitle to build
      // the requirement text.
      String itemName =
          core.techTree.getItem(huntEventInfo.itemId).name;
      tireRequirements.setText(huntEventRewardInfo.getRewardTitle(itemName));

      QuestRewardsAdapter questRewardsAdapter =
          new QuestRewardsAdapter(getContext(), huntEventRewardInfo.getRewardShowcaseItems());
      rewardShowcase.setAdapter(questRewardsAdapter);

      // The player banner shows only for a non-guild event whose progress is presentable and whose
      // current tier id is non-null and equals this row's id. The guild banner below uses the same
      // test for guild events, so at most one banner is visible per row. Both are set on every
      // call, which keeps recycled rows correct.
      if (huntEventInfo.isGuildEvent
          || !huntEventInfo.progress.isPresentable()
          || huntEventInfo.progress.currentRewardTierId == null
          || !huntEventRewardInfo.id.equals(huntEventInfo.progress.currentRewardTierId)) {
        playerTireBanner.setVisibility(View.GONE);
      } else {
        playerTireBanner.setVisibility(View.VISIBLE);
      }
      if (!huntEventInfo.isGuildEvent
          || !huntEventInfo.progress.isPresentable()
          || huntEventInfo.progress.currentRewardTierId == null
          || !huntEventRewardInfo.id.equals(huntEventInfo.progress.currentRewardTierId)) {
        guildTireBanner.setVisibility(View.GONE);
      } else {
        guildTireBanner.setVisibility(View.VISIBLE);
      }

      return convertView;
    }

    @Override
    public HuntEventRewardInfo getItem(int position) {
      return huntEventRewardInfos.get(position);
    }
  }
}
