/*
 * Shows the outcome of a finished or failed quest and collects its rewards from the server.
 * onCreate reads the user quest id and failure flag from the intent, looks up the user quest and
 * its quest, and finishes at once if the user quest is missing or not loadable. onLogin then
 * builds the screen from that quest. The button checks inventory capacity against item rewards and
 * asks for confirmation through a WarningDialog when any would overflow. It then calls
 * finishCollectUserQuest, whose server callback records follow-up state, opens the next queued
 * quest if there is one, and closes this screen.
 */
package ata.squid.pimd.quest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.squid.common.quest.QuestResultCommonActivity;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.managers.MiniTutorialStateManager;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.quest.Quest;
import ata.squid.core.models.quest.QuestData;
import ata.squid.core.models.quest.QuestItem;
import ata.squid.core.models.quest.ShowcaseItem;
import ata.squid.core.models.quest.UserQuest;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.widget.WarningDialog;

import org.json.JSONObject;

public class QuestResultActivity extends QuestResultCommonActivity implements
		WarningDialog.WarningDialogCallback,
		ActivityNavigator {

	/**
	 * Created in finishCollectUserQuest and kept so onDestroy can dismiss it if the activity goes
	 * away while the collect request is still open.
	 */
	SkinnedProgressDialog progressDialog;
	private int userQuestId;
	private UserQuest userQuest;
	private Quest quest;
	/**
	 * True when the intent marks the quest as failed; onLogin uses it to choose between the
	 * failure message and the rewards view.
	 */
	private boolean isFailed;
	private static final String FIREBASE_QUEST_COMPLETED = "ANDROID_QUEST_COMPLETED";

	public static void start(Context context){
		context.startActivity(new Intent(context, QuestResultCommonActivity.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		// A missing extra gives false and 0. An id of 0 is passed to the lookup as is, and a null
		// result ends the activity below.
		isFailed = i.getBooleanExtra("isFailed", false);
		userQuestId = i.getIntExtra("user_quest_id", 0);

		userQuest = QuestData.getUserQuest(userQuestId);
		if(userQuest == null || !userQuest.loadable()) {
			finish();
			return;
		}
		quest = userQuest.getQuest();

		// make sure we don't have stale rewards hanging around.
		core.questData.rewardItems = null;
		// Refresh the active user quests.
		core.questManager.getActiveUserQuests(null);
	}

	@Override
	public void onDestroy() {
		if(progressDialog != null){
			progressDialog.dismiss();
		}

		super.onDestroy();
	}



	/**
	 * Shows a progress dialog and asks the quest manager to collect this user quest. force is
	 * false on the direct button path and true after the user accepts the capacity warning in
	 * onOkClicked. Both failure and success end the activity.
	 */
	public void finishCollectUserQuest(boolean force)
			throws FriendlyException {
		progressDialog = new SkinnedProgressDialog(this, false, null);
		progressDialog.setMessage("Collecting rewards");
		ActivityUtils.showDialog(this, progressDialog);

		RemoteClient.Callback callback = new RemoteClient.Callback<JSONObject>() {
			@Override
			public void onFailure(RemoteClient.Failure failure) {
				finish();
			}

			@Override
			public void onSuccess(JSONObject result) throws FriendlyException {
				final SharedPreferences sharedPrefs = QuestResultActivity.this.getSharedPreferences("home_screen_prefs", Context.MODE_PRIVATE);
				final SharedPreferences.Editor editor = sharedPrefs.edit();
				boolean showReviewPrompt = false;

				// A missing or non-boolean show_review_prompt makes getBoolean throw, which leaves
				// the flag false.
				try {
					showReviewPrompt = result.getBoolean("show_review_prompt");
				} catch (Exception e) {
					// Not a problem!
				}

				// The review dialog flag is stored only for questlines with version 0, in the
				// home_screen_prefs file for another screen to read.
				if(userQuest.getQuestline().version == 0 && showReviewPrompt) {
					editor.putBoolean("shouldShowReviewDialog", true).apply();
				}

				// Only quest ids of 5000000 and above log a completion event, with the id appended
				// to the event name, e.g. ANDROID_QUEST_COMPLETED_5000012.
				if(userQuest.quest_id >= 5000000) {
					core.firebaseAnalytics.logEvent(FIREBASE_QUEST_COMPLETED + "_" + userQuest.quest_id, new Bundle());
				}

				// Runs before finish, so the next quest screen is launched while this one closes.
				goToNextUserQuestIfExists();

				// Completing the quest whose id matches the tutorial_equip_furniture_quest_trigger
				// resource sets and then completes mini tutorial 5 in the tutorial state manager.
				if (quest.id == getResources().getInteger(R.integer.tutorial_equip_furniture_quest_trigger)) {
					MiniTutorialStateManager.getInstance().setState(
							5, 1000);
					MiniTutorialStateManager.getInstance().completeTutorial(
							5,
							core.accountStore, null);
				}
				finish();
			}
		};
		core.questManager.collect_user_quest(userQuest.quest_id, userQuest.id, force, callback);
	}

	/**
	 * nextUserQuestId lives in the shared QuestData. A positive value is consumed here and reset
	 * to -1 so the same quest is not opened twice, and leftover reward items are cleared with it.
	 */
	private void goToNextUserQuestIfExists() {
		QuestData qd = core.questData;

		int nextUserQuestId = qd.nextUserQuestId;

		if (nextUserQuestId > 0) {
			qd.nextUserQuestId = -1;
			qd.rewardItems = null;

			Intent i = ActivityUtils.appIntent(QuestActivity.class);
			i.putExtra("user_quest_id", nextUserQuestId);
			startActivity(i);
		}
	}

	@Override
	public void onLogin() throws FriendlyException {
        setContentViewWithChatShell(R.layout.activity_quest_result);

		core.mediaStore.fetchQuestNPCPortrait(quest.category, (ImageView) findViewById(R.id.quest_result_npc_portrait));
		core.mediaStore.fetchQuestBackground(quest.asset_id, findImageViewById(R.id.background));
		final TextView collectButton = findTextViewById(R.id.button);
		String npcName = core.techTree.getNpcName(quest.category);
		final TextView npcNameLabel = findTextViewById(R.id.quest_npc_name);
		npcNameLabel.setVisibility(View.VISIBLE);
		npcNameLabel.setText(npcName);
		ImageView iv = findImageViewById(R.id.quest_type_icon);
		if (iv != null) iv.setImageResource(R.drawable.quest_type_individual);

		// The filler below the scrolling content is one third of the screen height, e.g. 640 px on
		// a 1920 px tall display.
		final int height = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
		final Space scrollviewFillerSpace = findViewById(R.id.scrollview_filler);
		final ViewGroup.LayoutParams spaceLayout = scrollviewFillerSpace.getLayoutParams();
		spaceLayout.height = height/3;

		View animateView;
		// animateView gets whichever icon matches the outcome, so the same zoom animation below
		// plays in both cases.
		if (isFailed) {
			final TextView failedMessage = findTextViewById(R.id.failed_message);
			failedMessage.setText(quest.failure_message);
			failedMessage.setVisibility(View.VISIBLE);
			animateView = findViewById(R.id.failed_icon);
			collectButton.setText("See you... :-(");
		} else {
			final TextView completedMessage = findTextViewById(R.id.completed_message);
			completedMessage.setText(quest.success_message);
			animateView = findImageViewById(R.id.completed_icon);
			findViewById(R.id.completed_container).setVisibility(View.VISIBLE);
			findTextViewById(R.id.rewards_title).setText("REWARDS (" + quest.rewards.size() + ")");
			((GridView) findViewById(R.id.rewards)).setAdapter(new QuestRewardsAdapter(this, ShowcaseItem.transformQuestItemList(quest.rewards)));
			collectButton.setText("Collect Rewards");
		}

		collectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Inventory inv = core.accountStore.getInventory();
				boolean inventoryWarning = false;
				String warningMessage = "You don't have room to hold the following rewards: \n";
				// Only rewards of type ITEM that are already held are checked. Overflow is the
				// held count plus the reward count minus maxCount: 8 held, 5 rewarded and a max of
				// 10 gives 3 listed. A maxCount of 0 skips the check, and items not yet held are
				// never flagged.
				for (QuestItem item : quest.rewards) {
					if (item.item_type != ShowcaseItem.RewardType.ITEM.toInteger())
						continue;
					if (inv.hasItem(item.item_id)) {
						int slotCount = inv.getItem(item.item_id).getCount();
						int maxItemCount = core.techTree.getItem(item.item_id).maxCount;
						if (maxItemCount!= 0) {
							int remaining = slotCount + item.item_count - maxItemCount;
							if (remaining > 0) {
								inventoryWarning = true;
								warningMessage = warningMessage + ("\n" + remaining + " " + core.techTree.getItem(item.item_id).name);
							}
						}
					}
				}
				if (inventoryWarning) {
					WarningDialog.instance("Hold up!", warningMessage + "\n \n Would you like to continue without collecting them?", true, new Bundle()).show(getSupportFragmentManager(), "Inventory Capacity Warning");
				} else {
					// With no overflow the rewards are collected directly, without forcing.
					try {
						finishCollectUserQuest(false);
					} catch (FriendlyException e) {
					}
				}
			}
		});

		npcNameLabel.setText(core.techTree.getNpcName(quest.category));

		animateView.setVisibility(View.VISIBLE);
		// The icon shrinks from five times its size to normal around its centre over 600 ms, with
		// a slight overshoot.
		ScaleAnimation zoomIn = new ScaleAnimation(5f, 1f, 5f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
		zoomIn.setDuration(600);
		zoomIn.setInterpolator(new OvershootInterpolator(1f));
		animateView.startAnimation(zoomIn);

		AlphaAnimation fadeInNpcInfo = new AlphaAnimation(0, 1);
		// The start offset equals the zoom duration, so the button fades in only after the icon
		// has settled.
		fadeInNpcInfo.setStartOffset(600);
		fadeInNpcInfo.setDuration(600);
		collectButton.startAnimation(fadeInNpcInfo);
	}

	@Override
	public boolean onOkClicked(Bundle args) {
		try {
			finishCollectUserQuest(true);
		} catch (Throwable e) {}

		return true;
	}

	/**
	 * Menu handlers play the hamburger button effect and then open the player's pets or room
	 * through ActivityNavigator.
	 */
	public void onPetsButtonClicked(final View view){
		hamburgerMenuButtonClickEffect(view);
		showOwnPets(this);
	}

	public void onRoomButtonClicked(final View view){
		hamburgerMenuButtonClickEffect(view);
		showRoom(this);
	}
}
