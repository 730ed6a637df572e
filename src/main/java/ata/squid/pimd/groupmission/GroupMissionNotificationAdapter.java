/*
 * Holds a mixed list of group-mission notices (battle logs, fight results and stories) and binds
 * each one to its own cell type. Index 0 is the top of the list. setResult and addStory put their
 * notice there. addBattleLog inserts new logs just below a top notice that either has a priority
 * above zero or is a story still inside its five-second exclusive window. addStory waits five
 * seconds before adding a story while the top story is still exclusive. getViewType and bindView
 * pair notices with cells through instance checks.
 */
package ata.squid.pimd.groupmission;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.HeterogeneousAdapter;
import ata.core.activity.Injector;
import ata.core.util.Utility;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.groupmission.GroupMissionBattleLog;
import ata.squid.core.models.groupmission.GroupMissionFightResult;
import ata.squid.core.models.groupmission.GroupMissionTarget;
import ata.squid.pimd.R;

import com.google.common.collect.ImmutableList;

public class GroupMissionNotificationAdapter
    extends HeterogeneousAdapter<GroupMissionNotificationAdapter.NotificationCell,
                                 GroupMissionNotificationAdapter.Notice> {

    /**
     * A base notice has priority 0 and exclusive expiry 0, so it neither keeps new logs beneath it
     * nor delays a new story.
     */
    public abstract static class Notice {

        public long getExclusiveExpiry() {
	    return 0;
	}

	public int getPriority() {
	    return 0;
	}
    }
    
    public static class LogNotice extends Notice {
        private GroupMissionBattleLog log;
        
        public LogNotice(GroupMissionBattleLog log) {
            this.log = log;
        }
        public void bind(LogCell cell) {
            SquidApplication.sharedApplication.mediaStore.fetchAvatarImage(log.userAvatar, true, cell.avatar);
            cell.header.setText(ActivityUtils.tr(R.string.gm_battle_log_header, log.username));
            // The age is computed once at bind time as the current server time minus the log
            // timestamp.
            cell.timer.setText(Utility.formatFuzzyDuration(SquidApplication.sharedApplication.getCurrentServerTime() - log.timestamp));
            cell.story.setText(log.message);
        }
    }
    
    /**
     * Turns one fight result into display values in the constructor; bind only shows them.
     */
    public static class ResultNotice extends Notice {

	private int resultResId;
	private int iconId;
	private boolean firstView;
	private String message;

	/**
	 * -1 marks a value as absent; bind hides both the label and the text of any field still
	 * holding -1.
	 */
	private long cashWon = -1L;
	private int damage = -1;
	private long attackLost = -1L;
	private long spyAttackLost = -1L;

	public ResultNotice(GroupMissionFightResult result, GroupMissionTarget.CustomAction customAction) 
        {
	    iconId = customAction.iconId;
	    
	    if (result.actionPerformed)
	    {
		// The total starts at 0 only when at least one winnings value exists. With winnings 100
		// and clanWinnings null the total is 100; with both null it stays -1 and is hidden.
		if (result.winnings != null || result.clanWinnings != null) { cashWon = 0; }
		if (result.winnings != null) { cashWon += result.winnings; }
		if (result.clanWinnings != null) { cashWon += result.clanWinnings; }
		attackLost = result.unitAttackLost;
		spyAttackLost = result.unitSpyAttackLost;

		// Damage is summed only when an action was performed; otherwise it stays -1.
		damage = 0;
		for (GroupMissionTarget.TargetMeter meter : result.instanceTargetPacket.allMeters())
		{
		    // meters changing by -3 and -2 sum to -5; bind() shows the negation, 5.
		    damage += meter.changed;
		}
	    }

	    // won is checked first, so a won result shows the victory image and the action's success
	    // message even if actionPerformed is false. Otherwise the server story is shown with the
	    // no-effect or defeat image.
	    if (result.won) {
		resultResId = ata.squid.common.R.drawable.quest_result_victory;
		message = customAction.successMessage;
	    }
	    else if (!result.actionPerformed)
	    {
		resultResId = ata.squid.common.R.drawable.quest_result_no_effect;
		message = result.story;
	    }
	    else{
		resultResId = ata.squid.common.R.drawable.quest_result_defeat;
		message = result.story;
	    }

	    // Both bind animations depend on this flag and play only on the first bind.
	    firstView = true;
	}

        public void bind(ResultCell cell) {
	    // Compared against the -1 sentinel rather than zero, so a total of exactly 0 is still
	    // shown.
	    if (cashWon != -1) 
	    { 
		cell.cashWon.setText("$" + TunaUtility.formatDecimal(cashWon));
		cell.cashWonLabel.setVisibility(View.VISIBLE);
		cell.cashWon.setVisibility(View.VISIBLE);

		if (firstView)
		{
		    Animation blinkText = AnimationUtils.loadAnimation(SquidApplication.sharedApplication.getBaseContext(), R.anim.blink_text);
		    cell.cashWon.setAnimation(blinkText);
		}
	    } 
	    else { 
		cell.cashWonLabel.setVisibility(View.GONE);
		cell.cashWon.setVisibility(View.GONE);
	    }

	    if (damage != -1) 
	    { 
		cell.damage.setText("" + -damage);
		cell.damageLabel.setVisibility(View.VISIBLE);
		cell.damage.setVisibility(View.VISIBLE);
	    } 
	    else { 
		cell.damageLabel.setVisibility(View.GONE);
		cell.damage.setVisibility(View.GONE);
	    }

	    if (attackLost != -1) 
	    { 
		cell.attackLost.setText("" + TunaUtility.formatDecimal(attackLost));
		cell.attackLabel.setVisibility(View.VISIBLE);
		cell.attackLost.setVisibility(View.VISIBLE);
	    } 
	    else { 
		cell.attackLabel.setVisibility(View.GONE);
		cell.attackLost.setVisibility(View.GONE);
	    }

	    if (attackLost != -1) 
	    { 
		cell.spyAttackLost.setText("" + TunaUtility.formatDecimal(spyAttackLost));
		cell.spyAttackLabel.setVisibility(View.VISIBLE);
		cell.spyAttackLost.setVisibility(View.VISIBLE);
	    } 
	    else { 
		cell.spyAttackLabel.setVisibility(View.GONE);
		cell.spyAttackLost.setVisibility(View.GONE);
	    }

	    if (firstView)
	    {
		Animation aminPop = AnimationUtils.loadAnimation(SquidApplication.sharedApplication.getBaseContext(), R.anim.pop);
		cell.container.setAnimation(aminPop);

		// Later binds of the same notice skip both the blink and the pop.
		firstView = false;
	    }

	    cell.message.setText(message);
	    cell.resultImage.setImageResource(resultResId);

	    // Clear the previous icon before fetching the small action image
	    cell.attackIconImage.setImageResource(0);
	    SquidApplication.sharedApplication.mediaStore.fetchGroupMissionCustomActionSmallImage(iconId, cell.attackIconImage);
        }
        
	/**
	 * Priority 1 makes addBattleLog insert new logs below this result instead of above it.
	 */
	public int getPriority() { return 1; }

    }
    
    /**
     * A header and story that stay exclusive at the top of the list until their expiry.
     */
    public static class StoryNotice extends Notice {
        private CharSequence header;
        private CharSequence story;
        private long expiry;
        
        public StoryNotice(CharSequence header, CharSequence story) {
            this.header = header;
            this.story = story;
            // Uses the local clock, the same clock that addBattleLog and addStory compare against.
            this.expiry = Utility.getLocalTime() + 5000; // 5 second expiration
        }
        public void bind(StoryCell cell) {
            cell.header.setText(this.header);
            cell.story.setText(this.story);
        }
	public long getExclusiveExpiry() { return this.expiry; }
    }
    
    /**
     * Base for the view holders; each subclass holds the injected views of the layout paired with
     * it in the constructor.
     */
    public abstract static class NotificationCell {

    }
    
    public static class StoryCell extends NotificationCell {
        @Injector.InjectView(R.id.group_mission_notice_header)
        private TextView header;
        
        @Injector.InjectView(R.id.group_mission_notice_story)
        private TextView story;
    }
    
    public static class ResultCell extends NotificationCell {

	@Injector.InjectView(R.id.group_mission_notice_container)
	private View container;

	@Injector.InjectView(R.id.group_mission_notice_cash_won_label)
	private View cashWonLabel;

	@Injector.InjectView(R.id.group_mission_notice_damage_label)
	private View damageLabel;

	@Injector.InjectView(R.id.group_mission_notice_attack_lost_label)
	private View attackLabel;

	@Injector.InjectView(R.id.group_mission_notice_spy_attack_lost_label)
	private View spyAttackLabel;

	@Injector.InjectView(R.id.group_mission_notice_cash_won)
	private TextView cashWon;

	@Injector.InjectView(R.id.group_mission_notice_damage)
	private TextView damage;

	@Injector.InjectView(R.id.group_mission_notice_attack_lost)
	private TextView attackLost;

	@Injector.InjectView(R.id.group_mission_notice_spy_attack_lost)
	private TextView spyAttackLost;

	@Injector.InjectView(R.id.group_mission_notice_result_image)
	private ImageView resultImage;
        
	@Injector.InjectView(R.id.group_mission_notice_type_image)
	private ImageView attackIconImage;
        
	@Injector.InjectView(R.id.group_mission_notice_message)
	private TextView message;
    }
    
    public static class LogCell extends NotificationCell {
        @Injector.InjectView(R.id.chat_item_avatar)
        private ImageView avatar;
        
        @Injector.InjectView(R.id.group_mission_notice_header)
        private TextView header;
        
        @Injector.InjectView(R.id.group_mission_notice_story)
        private TextView story;
        
        @Injector.InjectView(R.id.group_mission_notice_time)
        private TextView timer;
    }
    
    /**
     * The single result notice now in the list, or null; kept so that setResult and addStory can
     * remove it by reference.
     */
    private ResultNotice result;

    public GroupMissionNotificationAdapter(Context ctx) {
        // Layouts and cell classes are paired by position: battle log layout with LogCell, story
        // layout with StoryCell, expanded results layout with ResultCell.
        super(ctx, new int[]{ R.layout.group_mission_notice_battle_log,
                              R.layout.group_mission_notice_story,
                              R.layout.group_mission_notice_expanded_results
                },
                new Class[]{ LogCell.class, StoryCell.class, ResultCell.class },
                null
        );
    }

    /**
     * Removes any earlier result, then puts a new one at the top; passing null only removes the
     * current one. It notifies the view in either case.
     */
    public void setResult(GroupMissionFightResult result, GroupMissionTarget.CustomAction customAction) {
        if (this.result != null) {
            this.contentList.remove(this.result);
        }
        if (result != null) {
            this.result = new ResultNotice(result, customAction);
            this.contentList.add(0, this.result);
        } else {
            this.result = null;
        }
        notifyDataSetChanged();
    }
    
    public void addBattleLog(ImmutableList<GroupMissionBattleLog> logs) {
        if (logs.size() > 0) {
	    // The first LogNotice in the list gives the latest seen id. With none found it stays -1,
	    // so every log with a nonzero userId is added.
	    int latestSeenLog = -1;
	    for (Notice notice : contentList) {
		if (notice instanceof LogNotice) 
		{
		    latestSeenLog = ((LogNotice)notice).log.id;
		    break;
		}
	    }
	    
	    long timeNow = Utility.getLocalTime();
	    // Keep a prioritized or still exclusive notice on top
	    int idx = !contentList.isEmpty() && (contentList.get(0).getPriority() > 0 || contentList.get(0).getExclusiveExpiry() > timeNow) ? 1 : 0;
	    
	    for (GroupMissionBattleLog log : logs) {
		// Logs with userId 0, or with an id not above the latest seen, are skipped. Each kept log
		// is inserted at the same index, so a batch with ids 5 then 6 ends with 6 above 5, and the
		// next call reads 6 as the latest seen.
		if (log.userId != 0 && log.id > latestSeenLog)
		{
		    contentList.add(idx, new LogNotice(log));
		}
	    }
	    
	    // The view is notified only when the batch was not empty.
	    notifyDataSetChanged();
        }
    }
    
    public void addStartStory(GroupMissionTarget target) {
        // The target's status becomes the header and its hint becomes the story text.
        addStory(target.status, target.hint);
    }
    
    public void addEndStory(String hint) {
        // Uses the fixed gm_notice_story_header text as the header.
        addStory(ActivityUtils.tr(R.string.gm_notice_story_header), hint);
    }

    /**
     * Either way, the current result notice, if any, is removed as the story goes in, so the story
     * takes the result's place at the top.
     */
    private void addStory(final CharSequence header, final CharSequence story) {
        
        // While the top notice is still exclusive, post the story after a delay
        if (contentList.isEmpty() || contentList.get(0).getExclusiveExpiry() <= Utility.getLocalTime()) {
            
            if (this.result != null) {
                this.contentList.remove(this.result);
            }
            this.contentList.add(0, new StoryNotice(header, story));
            notifyDataSetChanged();
            
        } else {
            // The delayed task does not check the expiry again; its 5000 ms matches a story's
            // exclusive window. It reads this.result when it runs, so it removes whichever result
            // is current at that moment.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    if (GroupMissionNotificationAdapter.this.result != null) {
                        GroupMissionNotificationAdapter.this.contentList.remove(GroupMissionNotificationAdapter.this.result);
                    }
                    GroupMissionNotificationAdapter.this.contentList.add(0, new StoryNotice(header, story));
                    
                    notifyDataSetChanged();
                }
            }, 5000);
        }
    }
    
    @Override
    public Class<? extends NotificationCell> getViewType(int index) {
        Notice notice = contentList.get(index);
        if (notice instanceof LogNotice) {
            return LogCell.class;
        }
	if (notice instanceof ResultNotice) {
	    return ResultCell.class;
	}
        if (notice instanceof StoryNotice) {
            return StoryCell.class;
        }
        // Any other notice type gets no cell class.
        return null;
    }
    
    public void bindView(int index, Notice notice, View view, ViewGroup parent,
            NotificationCell holder) {
        // Notice and holder must match by type; any other pairing throws IllegalArgumentException
        // naming both classes.
        if (notice instanceof LogNotice && holder instanceof LogCell) {
	    ((LogNotice)notice).bind((LogCell)holder);
        } else if (notice instanceof ResultNotice && holder instanceof ResultCell) {
	    ((ResultNotice)notice).bind((ResultCell)holder);
        } else if (notice instanceof StoryNotice && holder instanceof StoryCell) {
            ((StoryNotice)notice).bind((StoryCell)holder);
        } else {
            throw new IllegalArgumentException("Invalid bindView call. Model="+ notice.getClass() + ", Holder=" + holder.getClass());
        }
    }
}
