/*
 * Runs a scripted party mini-game in the tutorial. On login it loads the layout and the saved
 * tutorial stats. Once the background image is laid out, it places two meter fragments and two
 * Lottie animations at positions scaled from fractions of the background size. A "stage" intent
 * extra picks the flow: without it, attack-bar taps drain the beer pong meter, then become failed
 * pool shots until JD's dialogue points home; with it, taps drain the pool meter to a completion
 * dialog. Hits change the strength, intelligence and gold fields, and leaving saves them through
 * TutorialStats before starting the home activity.
 */
package ata.squid.pimd.tutorial;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;

import ata.common.ActionBar;
import ata.common.ActivityUtils;
import ata.core.activity.Injector.InjectView;
import ata.core.clients.RemoteClient;
import ata.squid.common.tutorial.TutorialActivity;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.core.models.groupmission.GroupMissionTarget.TargetMeter;
import ata.squid.core.models.groupmission.LocationParams;
import ata.squid.pimd.LottieAnimatedView;
import ata.squid.pimd.R;
import ata.squid.pimd.party.PartyTaskFragment;

import com.qwerjk.better_text.MagicTextView;

public class TutorialPartyActivity extends TutorialActivity {
	@InjectView(R.id.tutorial_party_background)
	ImageView partyBgImg;

	@InjectView(R.id.tutorial_party_scroll_view)
	HorizontalScrollView scrollView;

	@InjectView(R.id.tutorial_party_task_container)
	RelativeLayout partyTaskContainer;

	@InjectView(R.id.tutorial_party_action_bar_container)
	private FrameLayout actionBarContainer;

	@InjectView(R.id.tutorial_party_action_bar)
	MagicTextView attackBar;

	@InjectView(R.id.player_stats_full_avatar)
	private ImageView avatarThumb;

	@InjectView(R.id.tutorial_party_dialogue_view)
	TutorialDialogueView dialogueView;

	@InjectView(R.id.tutorial_party_arrow_bar)
	ImageView actionBarArrow;

	@InjectView(R.id.tutorial_party_arrow_home)
	ImageView homeArrow;

	@InjectView(R.id.tutorial_party_cash_gain)
	LinearLayout cashGainFrame;

	/**
	 * Slides up in place of the cash-gain frame once failPool is set, so failed pool shots show
	 * this text instead of a gold gain.
	 */
	@InjectView(R.id.tutorial_party_failed)
    MagicTextView partyFailedText;

	// top area stats
	@InjectView(R.id.spies_amount)
	MagicTextView intAmountText;
	@InjectView(R.id.soldiers_amount)
	MagicTextView strengthText;
	@InjectView(R.id.gold_amount)
	MagicTextView goldText;
	@InjectView(R.id.spies_progress)
	ProgressBar intProgressBar;
	@InjectView(R.id.soldiers_progress)
	ProgressBar strengthProgressBar;
	/**
	 * Shows the gold gained per hit: set to STAGE_1_GOLD in the beer pong flow and to "900" on
	 * each pool shot.
	 */
	@InjectView(R.id.gold_gain_text) MagicTextView goldGainAmount;
	/**
	 * Both fragments are created in onGlobalLayout, so they stay null until the first layout pass
	 * has run.
	 */
	PartyTaskFragment beerPongFragment;
	PartyTaskFragment poolFragment;
    TargetMeter beerPongTargetMeter;
    TargetMeter poolTargetMeter;
	/**
	 * Live meter values, each starting at its max in onLogin and dropping by the matching damage
	 * per hit; the TargetMeter copies are updated from these before each setMeter call.
	 */
	int beerPongMeterCurrent;
	int poolMeterCurrent;
	/**
	 * True while no slide-up animation is running. The slide-up listener clears it on start and
	 * sets it on end, so repeated taps do not restart an animation that is already playing.
	 */
	boolean startAnimation;
	/**
	 * Set one second after the beer pong meter empties. From then on, taps in the beer pong flow
	 * count as failed pool shots and no longer change stats.
	 */
	boolean failPool;
	/**
	 * Counts failed pool shots; on the second one the attack bar fades away and JD's dialogue
	 * starts.
	 */
	int failPoolCount;
    /**
     * With a max of 800 and 100 per hit, each meter empties after exactly 8 hits.
     */
    private final int BEER_PONG_MAX = 800;
    private final int BEER_PONG_DAMAGE = 100;
    private final int POOL_MAX = 800;
    private final int POOL_DAMAGE = 100;
    /**
     * Per-hit stat changes. Eight beer pong hits cost 200 strength and 80 intelligence and add
     * 2400 gold; eight pool shots cost the same stats and add 7200 gold.
     */
    private final int STAGE_1_STR_DAMAGE = 25;
    private final int STAGE_1_INT_DAMAGE = 10;
    private final int STAGE_1_GOLD = 300;
    private final int STAGE_2_STR_DAMAGE = 25;
    private final int STAGE_2_INT_DAMAGE = 10;
    private final int STAGE_2_GOLD = 900;
    private final int STAGE_2_FINAL_GOLD = 12600;
    /**
     * Running stat values, loaded from TutorialStats in onLogin, changed by each hit, and written
     * back only when the player leaves through the home action or the reward dialog.
     */
    int strengthAmount;
    int intAmount;
    int goldAmount;

	// calculate scroll position for the specified view:
	// scroll all the way to the left if the view is close to the left edge,
	// all the way to the right if the view is close to the right edge,
	// or as close to ideal scroll position (center the view in the screen) as possible.
	final int calculateScrollAmount(PartyTaskFragment frag) {
		// The fragment has no view until its transaction has run, so 0 (the left edge) is returned
		// instead.
		View fragView = frag.getView();
		if (fragView == null)
			return 0;
		int viewLeft = fragView.getLeft();
		int viewRight = fragView.getRight();
		int viewWidth = scrollView.getMeasuredWidth();
		// Example: a view spanning 900 to 1200 has middle 1050; with a scroll view 1000 wide and
		// content 2000 wide, the ideal is 1050 - 500 = 550, within 0..1000, so 550 is returned. A
		// middle of 200 gives -300, which is clamped to 0.
		int viewpricemiddle = (viewLeft + viewRight) / 2;
		// A scroll view with no child counts as zero content width.
		int scrollWidth = scrollView.getChildAt(0) == null ? 0 : scrollView.getChildAt(0).getMeasuredWidth();
		return Math.min(scrollWidth - viewWidth, Math.max(viewpricemiddle - viewWidth / 2, 0));
	}
	
	@Override
	public void onLogin() throws RemoteClient.FriendlyException {
		super.onLogin();
		// The content view must be set first, so the injected views and this.actionBar exist
		// before anything below touches them.
		setContentViewWithBareActionBarShell(R.layout.activity_tutorial_party);

		// beer pong props
		beerPongMeterCurrent = BEER_PONG_MAX;
		poolMeterCurrent = POOL_MAX;
		failPool = false;
		failPoolCount = 0;

		startAnimation = true;
		// These three animations are shared by every listener below. slideUp gets its listener
		// only inside onGlobalLayout, so the fade-out chaining works only after layout.
		final Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.tutorial_party_cash);
		final Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.tutorial_party_cash_fade);
		final Animation bounceUpDown = AnimationUtils.loadAnimation(this, R.anim.tutorial_button_up_down);

		// beer pong task props
		final LocationParams bpAnimParam = new LocationParams();
        bpAnimParam.relativeToLeft = 0.253;
		bpAnimParam.relativeToTop = 0.427;
        bpAnimParam.relativeWidth = 0.163;
        bpAnimParam.relativeHeight = 0.262;
		bpAnimParam.repeatInterval = 3000;
		bpAnimParam.animName = "beerpong";

		// pool task props
		final LocationParams pnAnimParam = new LocationParams();
        pnAnimParam.relativeToLeft = 0.799;
	    pnAnimParam.relativeToTop = 0.269;
        pnAnimParam.relativeWidth = 0.163;
        pnAnimParam.relativeHeight = 0.262;
        pnAnimParam.animName = "ballroll";

		// background animation props
		final LocationParams animParam = new LocationParams();
		animParam.relativeToLeft = 0.485;
		animParam.relativeToTop = 0.242;
		animParam.relativeWidth = 0.163;
		animParam.relativeHeight = 0.262;
		animParam.animName = "arcadelights";

		// string light props
		final LocationParams stringLightsAnimParam = new LocationParams();
		stringLightsAnimParam.relativeToLeft = 0.002;
		stringLightsAnimParam.relativeToTop = 0.080;
		stringLightsAnimParam.relativeWidth = 0.372;
		stringLightsAnimParam.relativeHeight = 0.225;
		stringLightsAnimParam.animName = "stringlights";

		// pool task meter props
		final LocationParams poolMeterProps = new LocationParams();
		poolMeterProps.relativeToLeft = 0.733;
		poolMeterProps.relativeToTop = 0.141;
		poolMeterProps.relativeWidth = 0.165;
		poolMeterProps.relativeHeight = 0.213;

		// beer pong task meter props
		final LocationParams beerPongMeterProps = new LocationParams();
		beerPongMeterProps.relativeToLeft = 0.295;
		beerPongMeterProps.relativeToTop = 0.295;
		beerPongMeterProps.relativeWidth = 0.165;
		beerPongMeterProps.relativeHeight = 0.205;

		final TargetMeter beerPongMeter = new TargetMeter();
		beerPongTargetMeter = beerPongMeter;
		beerPongMeter.name = "Play BEER PONG with skill!";
		beerPongMeter.changed = BEER_PONG_DAMAGE;
		beerPongMeter.current = beerPongMeterCurrent;
		beerPongMeter.max = BEER_PONG_MAX;
		// type, actionType and layer are passed through to PartyTaskFragment as given.
		beerPongMeter.type = 2;
		beerPongMeter.actionType = 2;
		beerPongMeter.hint = "Play BEER PONG with skill!";
		beerPongMeter.properties = beerPongMeterProps;
		beerPongMeter.layer = 1;

		final TargetMeter poolMeter = new TargetMeter();
		poolTargetMeter = poolMeter;
		poolMeter.name = "SHOOT POOL! Shark attack!";
		poolMeter.changed = POOL_DAMAGE;
		poolMeter.current = poolMeterCurrent;
		poolMeter.max = POOL_MAX;
		poolMeter.type = 2;
		poolMeter.actionType = 2;
		poolMeter.hint = "Shoot pool";
		poolMeter.properties = poolMeterProps;

		//Modifies ActionBar accordingly to fit the tutorial
		ActionBar actionBar = this.actionBar;
		if (actionBar != null)
			actionBar.setTitle("JD's Party!");

		// This home action does nothing. The beer pong flow replaces it below with one that saves
		// stats and goes home, while the pool-only flow keeps this one.
		actionBar.setHomeAction(new ActionBar.AbstractAction(ata.squid.common.R.drawable.actionbar_home_enabled) {
			@Override
			public void performAction(View target) {
			}
		});
		// Falls back to a fixed default avatar id when the preference was never stored.
		int avatarId = getSharedPreferences("home_screen_prefs", 0).getInt("tutorial_avatar", 12333);
		core.mediaStore.fetchAvatarImage(3, avatarId, 0L, true, avatarThumb);

		final Intent home = new Intent(this, TutorialRevampHomeActivity.class);

		// The same "stage" check is repeated in onGlobalLayout. Here it only picks which home
		// screen variant the home intent asks for.
		if (getIntent().getIntExtra("stage", -1) != -1) {
			home.putExtra("home_type", "quest_complete");
		} else {
			home.putExtra("home_type", "dorm");
		}

		strengthAmount = TutorialStats.getStrength(this);
        intAmount = TutorialStats.getIntelligence(this);
        goldAmount = TutorialStats.getGold(this);

		strengthText.setText(strengthAmount + "");
		intAmountText.setText(intAmount + "");
		goldText.setText(goldAmount + "");

		// The progress bars are set again after setMax inside onGlobalLayout, since a progress
		// above the default max would have been clamped.
		strengthProgressBar.setProgress(strengthAmount);
		intProgressBar.setProgress(intAmount);

		// observer to detect when UI elements are in place
		partyBgImg.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				private void showFoundDialog(final InfoAlertDialog alertDialog, Intent home, View view) {
					alertDialog.dismiss();
					InfoAlertDialog congratsDialog = ActivityUtils.alertDialogInstance(TutorialPartyActivity.this, "", "OKAY", (v) -> claimRewardAndLeave(home, v) , "You Found");
					congratsDialog.setCancelable(false);
					congratsDialog.setTopImage(ata.squid.common.R.drawable.tutorial_shelf);
					congratsDialog.show();
                }

                private void claimRewardAndLeave(Intent home, View view) {
                    TutorialStats.updateStrength(strengthAmount, TutorialPartyActivity.this);
                    TutorialStats.updateIntelligence(intAmount, TutorialPartyActivity.this);
                    // The gold is saved as a fixed 12600 rather than the running goldAmount, while
                    // strength and intelligence keep the values reduced by the hits.
                    TutorialStats.updateGold(12600, TutorialPartyActivity.this);

                    // open the home activity
                    TutorialPartyActivity.startActivitySafely(TutorialPartyActivity.this, home);
                }

				// called when the layout of the Party activity is complete
				@Override
				public void onGlobalLayout() {
                    // Only the beer pong and pool animations are added here; the other
                    // LocationParams built above are not used in this method.
                    LottieAnimatedView lottieParty = new LottieAnimatedView(TutorialPartyActivity.this.getBaseContext(), bpAnimParam, LottieAnimatedView.NougatVersions);
                    lottieParty.addToView(partyTaskContainer);
                    lottieParty.setVisible(true);

                    LottieAnimatedView lottiePool = new LottieAnimatedView(TutorialPartyActivity.this.getBaseContext(), pnAnimParam, LottieAnimatedView.NougatVersions);
                    lottiePool.addToView(partyTaskContainer);
                    lottiePool.setVisible(true);

					// we use the background layout dimensions to get the relative dimensions and position
					int bgHeight = partyBgImg.getHeight();
					int bgWidth = partyBgImg.getWidth();
					// Example: a 2000x1000 background gives a 326x262 task (0.163 and 0.262 of
					// each side), and the beer pong meter props put its top-left at 590, 295.
					int taskHeight = (int)(bpAnimParam.relativeHeight * bgHeight);
					int taskWidth = (int)(bpAnimParam.relativeWidth * bgWidth);
					int taskHeightPool = (int)(pnAnimParam.relativeHeight * bgHeight);
					int taskWidthPool = (int)(pnAnimParam.relativeWidth * bgWidth);
					RelativeLayout.LayoutParams bpParam = new RelativeLayout.LayoutParams(taskWidth, taskHeight);
					bpParam.leftMargin = (int)(beerPongMeter.properties.relativeToLeft * bgWidth);
					bpParam.topMargin = (int)(beerPongMeter.properties.relativeToTop * bgHeight);
					beerPongFragment = PartyTaskFragment.tutorialInstance(beerPongMeter, null, bpParam, null);
					FragmentTransaction beerPongTransaction = getSupportFragmentManager().beginTransaction();
					beerPongTransaction.add(partyTaskContainer.getId(), beerPongFragment, beerPongTargetMeter.identity());
					// commitNow runs the add synchronously, so the fragment exists before
					// setIsFocused, setMeter or calculateScrollAmount touch it below.
					beerPongTransaction.commitNow();

					RelativeLayout.LayoutParams poolParam = new RelativeLayout.LayoutParams(taskWidthPool, taskHeightPool);
					poolParam.leftMargin = (int)(poolMeter.properties.relativeToLeft * bgWidth);
					poolParam.topMargin = (int)(poolMeter.properties.relativeToTop * bgHeight);
					poolFragment = PartyTaskFragment.tutorialInstance(poolMeter, null, poolParam, null);
					FragmentTransaction poolTransaction = getSupportFragmentManager().beginTransaction();
					poolTransaction.add(partyTaskContainer.getId(), poolFragment, poolTargetMeter.identity());
					poolTransaction.commitNow();
					// Pool starts unfocused, so beer pong is the active task in the first flow.
					poolFragment.setIsFocused(false);
					actionBarArrow.startAnimation(bounceUpDown);

					slideUp.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							startAnimation = false;
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The fade-out goes to whichever view slid up: the failed text after
							// failPool is set, otherwise the cash-gain frame.
							if (!failPool) {
								cashGainFrame.startAnimation(fadeOut);
							} else {
								partyFailedText.startAnimation(fadeOut);
							}
							startAnimation = true;
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});

					strengthProgressBar.setMax(TutorialStats.getMaxStrength(TutorialPartyActivity.this));
					intProgressBar.setMax(TutorialStats.getMaxIntelligence(TutorialPartyActivity.this));
					strengthProgressBar.setProgress(strengthAmount);
					intProgressBar.setProgress(intAmount);

					// Pool-only flow. The beer pong meter is shown empty and unfocused, and each
					// tap goes to onPoolShot.
					if (getIntent().getIntExtra("stage", -1) != -1) {
						// The posted scroll runs after the pending layout and repeats the direct
						// scroll below, which may still see unmeasured widths.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								int amount = calculateScrollAmount(poolFragment);
								scrollView.smoothScrollTo(amount, 0);
							}
						});
						beerPongMeter.current = 0;
						beerPongFragment.setMeter(beerPongMeter);
						beerPongFragment.setIsFocused(false);
						int amount = calculateScrollAmount(poolFragment);
						scrollView.smoothScrollTo(amount, 0);
						attackBar.setText("SHOOT POOL!");
						startAnimation = true;
						attackBar.setOnClickListener((v) -> onPoolShot(slideUp, home, v));
					} else {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								int amount = calculateScrollAmount(beerPongFragment);
								scrollView.smoothScrollTo(amount, 0);
							}
						});

						// Leaving from the beer pong flow saves a fixed 4400 gold and the current
						// strength and intelligence.
						actionBar.setHomeAction(new ActionBar.AbstractAction(ata.squid.common.R.drawable.actionbar_home_enabled) {
							@Override
							public void performAction(View target) {
								TutorialStats.updateStrength(strengthAmount, TutorialPartyActivity.this);
								TutorialStats.updateGold(4400, TutorialPartyActivity.this);
								TutorialStats.updateIntelligence(intAmount, TutorialPartyActivity.this);
								startActivitySafely(TutorialPartyActivity.this, home);
							}
						});

						strengthProgressBar.setProgress(strengthAmount);
						intProgressBar.setProgress(intAmount);
						goldGainAmount.setText(STAGE_1_GOLD + "");

						attackBar.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Failed pool shots change no stats or meters. The bar is faded
								// away on the second one, and the dialogue starts and the home
								// arrow bounces only when that fade ends.
								if (failPool) {
									if (startAnimation)
										partyFailedText.startAnimation(slideUp);
									failPoolCount++;
									if (failPoolCount == 2) {
										attackBar.animate().alpha(0f).translationY(400f).setDuration(800)
												.setListener(new Animator.AnimatorListener() {
													@Override
													public void onAnimationStart(Animator animation) {

													}

													@Override
													public void onAnimationEnd(Animator animation) {
														dialogueView.setAvatar(ata.squid.common.R.drawable.npc_jd_tuto_stroke);
														dialogueView.setSpeechTitle("JD");
														dialogueView.addSpeechContent("Dude! You're not wiped already, are you, ha ha! Don't worry! I know just the guy who can help you!");
														dialogueView.start();
														homeArrow.setVisibility(View.VISIBLE);
														homeArrow.startAnimation(bounceUpDown);
													}

													@Override
													public void onAnimationCancel(Animator animation) {

													}

													@Override
													public void onAnimationRepeat(Animator animation) {

													}
												});
									}
									return;
								}
								// Stats change only while the meter has not gone below zero. Taps
								// after it is empty still replay the cash animation but leave
								// stats alone.
								beerPongTargetMeter.current = beerPongMeterCurrent - BEER_PONG_DAMAGE;
								beerPongMeterCurrent -= BEER_PONG_DAMAGE;
								if (beerPongMeterCurrent >= 0) {
									beerPongFragment.setMeter(beerPongTargetMeter);
									strengthAmount -= STAGE_1_STR_DAMAGE;
									strengthText.setText(strengthAmount + "");
									strengthProgressBar.setProgress(strengthAmount);
									intAmount -= STAGE_1_INT_DAMAGE;
									intProgressBar.setProgress(intAmount);
									intAmountText.setText(intAmount + "");
									goldAmount += STAGE_1_GOLD;
									goldText.setText(goldAmount + "");
								}
								if (startAnimation) {
									cashGainFrame.startAnimation(slideUp);
								}
								// The pool switch waits 1000 ms, giving the last cash animation
								// time to play before the scroll and the failPool flag.
								if (beerPongTargetMeter.current <= 0) {
									beerPongFragment.setIsFocused(false);

									// The Handler is created in a click callback on the main
									// thread, so the delayed runnable runs there as well.
									Handler handler = new Handler();
									Runnable r = new Runnable() {
										public void run() {
											int amount = calculateScrollAmount(poolFragment);
											scrollView.smoothScrollTo(amount, 0);
											runOnUiThread(new Runnable() {
												public void run() {
													cashGainFrame.clearAnimation();
													actionBarArrow.clearAnimation();
												}
											});
											actionBarArrow.setVisibility(View.GONE);
											attackBar.setText("SHOOT POOL!");
											failPool = true;
											cashGainFrame.clearAnimation();
										}
									};
									handler.postDelayed(r, 1000);
								}
							}
						});
					}

					// remove the observer
					scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

                // Each shot drains 100 of the 800 pool meter, so the eighth shot empties it and
                // opens the completion dialog.
                private void onPoolShot(Animation slideUp, Intent home, View view) {
                    goldAmount += STAGE_2_GOLD;
					goldText.setText(goldAmount + "");
                    goldGainAmount.setText("900");
                    poolTargetMeter.current = poolMeterCurrent - 100;
                    poolMeterCurrent -= 100;
                    poolFragment.setMeter(poolTargetMeter);
                    strengthAmount -= STAGE_2_STR_DAMAGE;
                    strengthText.setText(strengthAmount + "");
                    strengthProgressBar.setProgress(strengthAmount);
                    intAmount -= STAGE_2_INT_DAMAGE;
                    intAmountText.setText(intAmount + "");
                    intProgressBar.setProgress(intAmount);
                    if (startAnimation) {
                        cashGainFrame.startAnimation(slideUp);
                    }
                    if (poolTargetMeter.current <= 0) {
                        poolFragment.setIsFocused(false);
                        final InfoAlertDialog completedDialog = new InfoAlertDialog(TutorialPartyActivity.this);
                        completedDialog.setTitleText("Party Completed");
                        completedDialog.setMessage("Well done! You gained: $5,000 cash!");
                        completedDialog.setCancelable(false);
                        // The completion dialog chains to showFoundDialog, whose OKAY button saves
                        // stats and opens home. Neither dialog can be cancelled, so that button is
                        // the only way out of the chain.
                        completedDialog.setOkButton("Okay", (v) -> showFoundDialog(completedDialog, home, v));
                        completedDialog.show();
                        // The bar fades and slides down, and disabling it stops further shots
                        // while the dialogs are open.
                        attackBar.animate().alpha(0f).translationY(400f).setDuration(800);
                        attackBar.setEnabled(false);
                        runOnUiThread(new Runnable() {
                            public void run() { cashGainFrame.clearAnimation();
                                actionBarArrow.clearAnimation();
                            }
                        });
                        actionBarArrow.setVisibility(View.GONE);

                    }
                }
			}
		);
	}

	/**
	 * Does nothing for a null intent; otherwise starts the activity from the given context.
	 */
	public static void startActivitySafely(Context ctx, Intent intent) {
		if (intent == null) {
			return;
		} else {
			ctx.startActivity(intent);
		}
	}

	/**
	 * Returns true for every back press, whatever flow or dialog is active.
	 */
	@Override
	public boolean handleBackPress() {
		return true;
	}
}
