/*
 * Shows the prize won on the spinner wheel, using the reward type, sub-id and quantity from the
 * launching intent to fill the name, description, image and stats box for an item, cash or credits
 * reward. onLogin builds the whole screen. It sets the layout, makes the continue button finish
 * the activity, queues a pop-in scale on the item image and a looping rotation on the radium glow,
 * and may start a one-time tutorial dialogue. onPause stops the rotation that onLogin started.
 */
package ata.squid.pimd.video_reward;

import android.content.res.Resources;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.managers.MiniTutorialStateManager;
import ata.squid.core.managers.MiniTutorialStateManager.MiniTutorial;
import ata.squid.core.managers.MiniTutorialStateManager.SpinnerQuestline;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.tech_tree.WheelReward;
import ata.squid.pimd.R;
import ata.squid.pimd.tutorial.TutorialDialogueView;

public class SpinnerRewardActivity extends BaseActivity {
	/**
	 * Intent extra keys read in onLogin; each missing extra reads as 0.
	 */
	public static final String ARGS_REWARD_TYPE = "reward_type";
	public static final String ARGS_REWARD_SUB_ID = "reward_sub_id";
	public static final String ARGS_QUANTITY = "quantity";
	
	@Injector.InjectView(R.id.item_name)
	private TextView itemName;
	
	@Injector.InjectView(R.id.item_stats_attack_stat)
	private TextView itemStatsAttack;
	
	@Injector.InjectView(R.id.item_stats_spy_stat)
	private TextView itemStatsSpy;

	@Injector.InjectView(R.id.item_description)
	private TextView itemDescription;
	
	@Injector.InjectView(R.id.item_stats_box)
	private View itemStatsBox;
	
	@Injector.InjectView(R.id.item_image)
	private ImageView itemImage;
	
	@Injector.InjectView(R.id.continue_button)
	private View continueButton;
	
	@Injector.InjectView(R.id.tutorial_dialogue_view)
	private TutorialDialogueView tutorialDialogueView;
	
	@Injector.InjectView(R.id.result_radium)
	private ImageView resultRadium;
	
	@Override
	public void onLogin() throws RemoteClient.FriendlyException {
		// Set first because every view used below belongs to this layout.
		setContentView(R.layout.spinner_reward);
		
		int rewardType = getIntent().getIntExtra(ARGS_REWARD_TYPE, 0);
		int rewardSubId = getIntent().getIntExtra(ARGS_REWARD_SUB_ID, 0);
		long quantity = getIntent().getLongExtra(ARGS_QUANTITY, 0);
		
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Posted so the animations are set up on a later pass of the UI thread, after this method
		// has returned, not while the screen is still being built.
		itemImage.post(new Runnable() {
			@Override
			public void run() {
				// Scales from half to full size around the view's own centre (pivot 0.5, 0.5).
				// Fill before and after keep it at half size through the 500 ms offset and at full
				// size after the 1000 ms run. The overshoot tension of 2.0 makes it swell past
				// full size before it settles.
				Animation anim = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setFillEnabled(true);
				anim.setFillAfter(true);
				anim.setFillBefore(true);
				anim.setDuration(1000);
				anim.setStartOffset(500);
				anim.setInterpolator(new OvershootInterpolator(2.0f));
				// setAnimation only attaches the animation, so it runs when the view is next
				// drawn, unlike the startAnimation call used for the radium below.
				itemImage.setAnimation(anim);
				
				Animation rotate = AnimationUtils.loadAnimation(SpinnerRewardActivity.this, R.anim.infinite_rotation);
				resultRadium.startAnimation(rotate);
			}
		});
		
		// Only these three types are handled; any other type leaves the views as the layout
		// defines them.
		if (WheelReward.Type.fromInt(rewardType) == WheelReward.Type.ITEM) {
			Item item = core.techTree.getItem(rewardSubId);
			
			core.mediaStore.fetchItemImage(item.id, false, itemImage);
			itemName.setText(getResources().getString(R.string.quantity_name, quantity, item.name));
			itemDescription.setText(item.getDescription());

			// The stats box shows only when at least one stat is positive. Each line shows the
			// larger of a pair, so attack 5 and defense 8 give +8 STR, and isPercentage adds a %
			// sign.
			if (item.attack > 0 || item.defense > 0 || item.spyAttack > 0 || item.spyDefense > 0) {
				String suffix = item.isPercentage ? "%" : "";
				itemStatsAttack.setText("+" + TunaUtility.formatFloatDecimal(Math.max(item.attack, item.defense)) + suffix + " STR");
				itemStatsSpy.setText("+" + TunaUtility.formatFloatDecimal(Math.max(item.spyAttack, item.spyDefense)) + suffix + " INT");
				itemStatsBox.setVisibility(View.VISIBLE);
			} else
				itemStatsBox.setVisibility(View.GONE);
		}
		else if (WheelReward.Type.fromInt(rewardType) == WheelReward.Type.BALANCE) {
			itemName.setText(getResources().getString(R.string.quantity_cash, quantity));
			itemDescription.setText("Use Cash to upgrade your Dorm!");
			itemStatsBox.setVisibility(View.GONE);
			itemImage.setImageResource(ata.squid.common.R.drawable.icon_cash_big);
		}
		else if (WheelReward.Type.fromInt(rewardType) == WheelReward.Type.POINTS) {
			// The plural form is chosen from quantity cast to int, while the number shown stays
			// the full long.
			String creditText = getResources().getQuantityString(R.plurals.credit, (int)quantity);
			itemName.setText(getResources().getString(R.string.quantity_name, quantity, creditText));
			itemDescription.setText("Use Extra Credits in the Store or at the Nurse!");
			itemStatsBox.setVisibility(View.GONE);
			itemImage.setImageResource(ata.squid.common.R.drawable.icon_ec_big);
		}
		
		// If missing first win, show the spinner tutorial once
		if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.SPINNER) == MiniTutorial.ENTRY) {
			tutorialDialogueView.setSpeechTitle("Tess");
			tutorialDialogueView.clearSpeechContent();
			tutorialDialogueView.addSpeechContent(getResources().getString(R.string.tutorial_spinner_first_win));
			// The state is moved toward SPINNER_FIRST_WIN before the dialogue starts; the check
			// above matches only while the state is ENTRY.
			MiniTutorialStateManager.getInstance().incStateUpTo(MiniTutorialStateManager.SPINNER, SpinnerQuestline.SPINNER_FIRST_WIN);
			tutorialDialogueView.start();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// resultRadium is null until the view is injected, so a pause before that skips the clear.
		if(resultRadium!=null){
			resultRadium.clearAnimation();
		}
	}
}
