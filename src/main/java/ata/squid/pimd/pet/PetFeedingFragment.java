/*
 * Shows one pet's feeding screen, with its current attack and spy bonuses and the gain at the next
 * level. Depending on that level's track it shows one of four states: a max-level view, an instant
 * level-up paid in items, a timed feed paid in items, or a feed in progress with a speed-up or
 * level-up button. updateView reads the pet and its timer box from the inventory using the
 * companionId argument, then rebuilds every widget bound in onCreateView, so it needs the view to
 * exist. While a feed is still running, a repeating timer drives onTick, which updates the
 * countdown text and calls updateView again once the box is ready. The timer and both looping
 * animations are stopped on pause and teardown.
 */
package ata.squid.pimd.pet;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.common.timer.ObservableTickableTimer;
import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseFragment;
import ata.squid.core.managers.MiniTutorialStateManager;
import ata.squid.core.managers.MiniTutorialStateManager.MiniTutorial;
import ata.squid.core.managers.MiniTutorialStateManager.PetCareQuestline;
import ata.squid.core.models.companion.Companion;
import ata.squid.core.models.companion.CompanionLevelTrack;
import ata.squid.core.models.companion.CompanionRequirementTrack;
import ata.squid.core.models.companion.UserCompanion;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.player.TimerBox;
import ata.squid.core.models.quest.ShowcaseItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.quest.QuestRewardsAdapter;
import ata.squid.pimd.store.SpeedupPopupActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the timer observer interface so that startTimer can register this fragment and
 * receive onTick callbacks from its own timer.
 */
public class PetFeedingFragment extends BaseFragment implements ObservableTickableTimer.TickableTimerObserver {

    /**
     * Only startTimer starts this timer, and it clears it first. It is also cleared when a feed
     * completes and on pause, view destruction and destruction.
     */
    private ObservableTickableTimer timer = new ObservableTickableTimer();

    protected GridView costsGrid;

    // the upgrade button text is different depending on whether we're using time or items to feed the molly
    // the left text is always shown, the right text and image only when feeding takes time
    protected ImageButton upgradeButton;
    protected ImageView upgradeButtonImage;
    protected MagicTextView upgradeButtonLeftText;
    protected MagicTextView upgradeButtonRightText;

    protected MagicTextView strengthCurrentValue;
    protected MagicTextView strengthIncreasedValue;
    protected ImageView strengthIncreaseArrow;
    protected MagicTextView intCurrentValue;
    protected MagicTextView intIncreasedValue;
    protected ImageView intIncreaseArrow;
    protected MagicTextView baseLevelText;
    protected MagicTextView upgradeLevelText;

    protected RelativeLayout timerLengthTextContainer;
    protected MagicTextView timerLengthText;
    protected MagicTextView requirementGridTitle;
    protected ImageView greaterThanArrow;

    protected LinearLayout feedContainer;
    protected FrameLayout maxLevelExtras;

    protected LottieAnimationView feedingAnimation;
    protected LottieAnimationView radiateAnimation;

    protected ImageView tutorialArrow;

    /**
     * Both fields are reloaded from the inventory on each updateView. A null timerPet means no
     * feed is running for this pet.
     */
    protected UserCompanion userCompanion;
    protected TimerBox timerPet;

    /**
     * The id goes into the arguments bundle so it survives fragment recreation. updateView reads
     * it back under the same "companionId" key, so the two keys must stay identical.
     */
    public static PetFeedingFragment newInstance(int id) {
        Bundle args = new Bundle();
        args.putInt("companionId", id);
        PetFeedingFragment fragment = new PetFeedingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called before each restart, after a feed completes, and from the pause and destroy hooks.
     */
    public void clearTimer() {
        timer.clear();
    }

    /**
     * Runs whenever updateView finds the pet-care tutorial at ENTRY. The feed callback hides the
     * arrow again and clears its animation once the tutorial moves on.
     */
    public void enableTutorial() {
        tutorialArrow.setVisibility(View.VISIBLE);
        Animation upAndDown = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_button_up_down);
        tutorialArrow.startAnimation(upAndDown);
    }

    /**
     * Returns the empty extras, so view models built through the default factory receive neither
     * this fragment's arguments nor the application from it.
     */
    @NonNull
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    /**
     * Reflects the inventory as of the last updateView, not a live query, so it can be stale until
     * the next refresh.
     */
    public boolean isBeingFed() {
        return timerPet != null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_feeding_pet, container, false);

        costsGrid = (GridView) view.findViewById(R.id.pet_feeding_grid);
        upgradeButton = (ImageButton) view.findViewById(R.id.pet_feeding_upgrade_button);
        upgradeButtonImage = (ImageView) view.findViewById(R.id.pet_feeding_upgrade_button_image);
        upgradeButtonLeftText = (MagicTextView) view.findViewById(R.id.pet_feeding_feed_button_left_text);
        upgradeButtonRightText = (MagicTextView) view.findViewById(R.id.pet_feeding_feed_button_right_text);
        strengthCurrentValue = (MagicTextView) view.findViewById(R.id.pet_feeding_strength_current_value);
        strengthIncreasedValue = (MagicTextView) view.findViewById(R.id.pet_feeding_strength_increased_value);
        strengthIncreaseArrow = (ImageView) view.findViewById(R.id.pet_feeding_strength_increase_arrow);
        intCurrentValue = (MagicTextView) view.findViewById(R.id.pet_feeding_intelligence_current_value);
        intIncreasedValue = (MagicTextView) view.findViewById(R.id.pet_feeding_intelligence_increased_value);
        intIncreaseArrow = (ImageView) view.findViewById(R.id.pet_feeding_int_increase_arrow);
        baseLevelText = (MagicTextView) view.findViewById(R.id.pet_feeding_base_level);
        upgradeLevelText = (MagicTextView) view.findViewById(R.id.pet_feeding_upgrade_level);
        timerLengthTextContainer = (RelativeLayout) view.findViewById(R.id.pet_feeding_timer_text_container);
        timerLengthText = (MagicTextView) view.findViewById(R.id.pet_feeding_timer_length);
        requirementGridTitle = (MagicTextView) view.findViewById(R.id.pet_feeding_requirement_grid_title);

        greaterThanArrow = (ImageView) view.findViewById(R.id.pet_feeding_greater_than);

        feedContainer = (LinearLayout) view.findViewById(R.id.pet_feeding_feed_container);
        maxLevelExtras = (FrameLayout) view.findViewById(R.id.max_level_extras);

        feedingAnimation = (LottieAnimationView) view.findViewById(R.id.pet_feeding_animation);
        radiateAnimation = (LottieAnimationView) view.findViewById(R.id.pet_feeding_radiate_animation);

        tutorialArrow = (ImageView) view.findViewById(R.id.tutorial_arrow);

        return view;
    }

    /**
     * onPause, onDestroyView and onDestroy all stop ticking and cancel the looping animations.
     * Only updateView calls startTimer, so the countdown resumes after a pause only when
     * updateView runs again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        clearTimer();
        feedingAnimation.cancelAnimation();
        radiateAnimation.cancelAnimation();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearTimer();
        feedingAnimation.cancelAnimation();
        radiateAnimation.cancelAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        clearTimer();
        feedingAnimation.cancelAnimation();
        radiateAnimation.cancelAnimation();
    }

    @Override
    public void onTick() {
        if (timerPet != null) {
            // clearTimer comes before updateView so that ticks stop. The ready branch of
            // updateView does not restart the timer, so no further ticks follow.
            if (timerPet.isReadyToOpen()) {
                clearTimer();
                updateView();
            } else {
                timerLengthText.setText(timerPet.getFormattedRemainingTime());
            }
        }
    }

    /**
     * Builds the cost grid from item requirements only; other requirement types are skipped. The
     * sufficiency flag starts true, so a null or empty map, or a map with no item entries, leaves
     * the button enabled and the grid empty. Example: required 3, held 2 sets the flag false,
     * giving the pressed drawable and a disabled button.
     */
    public void setUpCostGrid(Map<CompanionRequirementTrack, Integer> requirementValues) {
        ArrayList<ShowcaseItem> items = new ArrayList<ShowcaseItem>();
        boolean hasSufficientResources = true;

        if (requirementValues != null && requirementValues.size() > 0) {

            for (Map.Entry<CompanionRequirementTrack, Integer> entry : requirementValues.entrySet()) {
                // Requirement types are stored as the enum ordinal plus one, so the ordinal is
                // offset before comparing.
                if (entry.getKey().requirementType == CompanionRequirementTrack.RequirementType.ITEM.ordinal() + 1) {
                    Item item = core.techTree.getItem(entry.getKey().unit_id);
                    // If this returns true the method exits early, leaving the button state and
                    // grid adapter as they were before the call.
                    if (ActivityUtils.promptRestartIfItemInvalid(getActivity(), item)) {
                        return;
                    }
                    int requiredCount = entry.getValue();
                    int heldCount = 0;
                    // An item missing from the inventory counts as zero held. For example, with 5
                    // required and none held, the grid shows 0 of 5 and the button is disabled.
                    PlayerItem playerItem = core.accountStore.getInventory().getItem(item.id);
                    if (playerItem != null) {
                        heldCount = playerItem.getCount();
                    }
                    items.add(new ShowcaseItem(item, heldCount, requiredCount));
                    if (heldCount < requiredCount) {
                        hasSufficientResources = false;
                    }
                }
            }
        }

        if (hasSufficientResources) {
            // The background and the enabled flag are both set from the same flag, so they always
            // agree at the end of this method.
            upgradeButton.setBackgroundResource(R.drawable.bt_green_selector);
        } else {
            upgradeButton.setBackgroundResource(ata.squid.common.R.drawable.bt_green_pressed);
        }

        upgradeButton.setEnabled(hasSufficientResources);
        // The adapter gets the application context rather than the activity, so it does not depend
        // on this fragment staying attached.
        QuestRewardsAdapter adapter = new QuestRewardsAdapter(ATAApplication.sharedApplication.getApplicationContext(), items);
        costsGrid.setAdapter(adapter);
    }

    /**
     * Clearing first means a repeated call from updateView restarts the single shared timer rather
     * than starting it again on top of a running one.
     */
    public void startTimer(){
        clearTimer();

        timer.addObserver(this);
        timer.start(true);
    }

    @Override
    public void updateView() {
        int id = getArguments().getInt("companionId");
        userCompanion = core.accountStore.getInventory().getPet(id);
        timerPet = core.accountStore.getInventory().getTimerPet(id);

        Companion companion = core.techTree.getCompanion(userCompanion.companion_id);
        // The track requested is the one for the next level; for example, a pet at level 4 looks
        // up level 5. A null track means no next level exists, which selects the max-level branch.
        CompanionLevelTrack track = core.techTree.getCompanionLevelTrack(companion.levelTrackId, userCompanion.level + 1);

        // The feeding animation is reset on every call. Only the in-progress branch shows it
        // again, so the other states never keep a stale loop running.
        feedingAnimation.cancelAnimation();
        feedingAnimation.setVisibility(View.GONE);

        // Max level: only current bonuses and the level are shown, the feed controls are hidden,
        // and the radiating animation loops instead.
        if (track == null) {
            strengthCurrentValue.setText("+" + userCompanion.attackPercentBonus + "%");
            intCurrentValue.setText("+" + userCompanion.spyAttackPercentBonus + "%");
            intIncreasedValue.setVisibility(View.INVISIBLE);
            strengthIncreasedValue.setVisibility(View.INVISIBLE);
            intIncreaseArrow.setVisibility(View.INVISIBLE);
            strengthIncreaseArrow.setVisibility(View.INVISIBLE);
            costsGrid.setVisibility(View.INVISIBLE);
            baseLevelText.setText(ActivityUtils.tr(R.string.pet_feeding_level, userCompanion.level));
            upgradeLevelText.setText("");
            greaterThanArrow.setVisibility(View.INVISIBLE);

            feedContainer.setVisibility(View.GONE);
            maxLevelExtras.setVisibility(View.VISIBLE);
            radiateAnimation.playAnimation();
            radiateAnimation.loop(true);
        } else {
            maxLevelExtras.setVisibility(View.GONE);
            timerLengthTextContainer.setVisibility(View.VISIBLE);
            baseLevelText.setText(ActivityUtils.tr(R.string.pet_feeding_level, userCompanion.level));
            upgradeLevelText.setText(ActivityUtils.tr(R.string.pet_feeding_level, userCompanion.level + 1));
            strengthCurrentValue.setText("+" + userCompanion.attackPercentBonus + "%");
            // Shows the gain, not the new total. For example, a next-level bonus of 15 against a
            // current 10 displays "+5%".
            strengthIncreasedValue.setText("+" + (track.attackPercentBonus - userCompanion.attackPercentBonus) + "%");
            intCurrentValue.setText("+" + userCompanion.spyAttackPercentBonus + "%");
            intIncreasedValue.setText("+" + (track.spyAttackPercentBonus - userCompanion.spyAttackPercentBonus) + "%");

            // if the state is
            // no duration -- display cost grid and level up directly
            // not being fed -- display cost grid and feed button
            // being fed -- display animation and speed up / level up button
            if (track.duration == 0) {
                // Requirement values come from the companion's requirement track combined with
                // this level track. setUpCostGrid then decides whether the button is enabled.
                Map<CompanionRequirementTrack, Integer> grids = track.getActualRequirementValues(
                        core.techTree.getRequirementTrack(companion.requirementTrackId));

                requirementGridTitle.setVisibility(View.VISIBLE);
                requirementGridTitle.setText("Items required for next level");
                setUpCostGrid(grids);

                costsGrid.setVisibility(View.VISIBLE);

                timerLengthTextContainer.setVisibility(View.INVISIBLE);

                upgradeButtonLeftText.setText("Level Up Now!");
                upgradeButtonRightText.setVisibility(View.GONE);
                upgradeButtonImage.setVisibility(View.GONE);
                upgradeButton.setBackgroundResource(R.drawable.bt_green_selector);
                upgradeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This call passes no timer box position or slot, unlike the timed
                        // level-up below.
                        core.companionManager.levelUpPet(userCompanion.companion_id, new ProgressCallback<JSONObject>(getBaseActivity()) {
                            @Override
                            public void onResult(JSONObject result) throws RemoteClient.FriendlyException {
                                Toast toast = ActivityUtils.makeFragmentToast(
                                        getBaseActivity(),
                                        ATAApplication.sharedApplication.getApplicationContext(),
                                        "Leveled Up!",
                                        Toast.LENGTH_LONG);
                                toast.show();
                                // Reloads the pet at its new level, so the screen moves on to the
                                // next track, or to the max-level view.
                                updateView();

                                // The activity is null-checked, as in the timed level-up callback
                                // below, since the fragment may no longer be attached.
                                PetActivity petActivity = ((PetActivity) getActivity());
                                if(petActivity != null && petActivity.petStyleFragment != null) {
                                    petActivity.petStyleFragment.updateView();
                                }
                            }
                        });
                    }
                });

            } else if (!isBeingFed()) {
                Map<CompanionRequirementTrack, Integer> grids = track.getActualRequirementValues(
                        core.techTree.getRequirementTrack(companion.requirementTrackId));

                requirementGridTitle.setText("Food required for next level");
                // The countdown text starts at the full feed duration, because no timer box exists
                // yet in this state.
                timerLengthText.setText(Utility.formatDuration(track.duration, 4, true));

                upgradeButtonLeftText.setText("Feed");
                upgradeButtonImage.setImageResource(ata.squid.common.R.drawable.icon_clock_b_purple);
                upgradeButtonLeftText.setVisibility(View.VISIBLE);
                upgradeButtonImage.setVisibility(View.VISIBLE);
                upgradeButtonRightText.setVisibility(View.VISIBLE);

                // The background is set before setUpCostGrid runs, so if items are missing, the
                // pressed drawable that method chooses is what stays visible.
                upgradeButton.setBackgroundResource(R.drawable.bt_green_selector);
                upgradeButtonRightText.setText(Utility.formatDuration(track.duration));

                requirementGridTitle.setVisibility(View.VISIBLE);
                setUpCostGrid(grids);

                costsGrid.setVisibility(View.VISIBLE);

                upgradeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On success, updateView reloads the timer box. If one now exists for this
                        // pet, the in-progress branch is shown.
                        core.companionManager.feedPet(userCompanion.companion_id, new ProgressCallback<JSONObject>(getBaseActivity()) {
                            @Override
                            public void onResult(JSONObject result) throws RemoteClient.FriendlyException {
                                // UI work only runs while the fragment is still added, because the
                                // result can arrive after the user has left.
                                if(isAdded()) {

                                    Toast toast = ActivityUtils.makeFragmentToast(
                                            getBaseActivity(),
                                            ATAApplication.sharedApplication.getApplicationContext(),
                                            "Started Feeding!",
                                            Toast.LENGTH_LONG);
                                    toast.show();
                                    updateView();
                                }
                                // Advances the pet-care tutorial only from ENTRY, and only up to
                                // PET_FED, so feeding again later does not move the tutorial
                                // state.
                                if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PET_CARE) == MiniTutorial.ENTRY) {
                                    MiniTutorialStateManager.getInstance().incStateUpTo(MiniTutorialStateManager.PET_CARE, PetCareQuestline.PET_FED);
                                    tutorialArrow.clearAnimation();
                                    tutorialArrow.setVisibility(View.GONE);
                                    PetActivity activity = (PetActivity) getActivity();
                                    if (activity != null) {
                                        activity.playMollySpeechAfterFeed();
                                    }

                                }
                            }
                        });
                    }
                });

            } else {
                // Feed in progress: the cost grid is hidden and the feeding animation loops until
                // the next updateView resets it.
                costsGrid.setVisibility(View.GONE);
                feedingAnimation.setVisibility(View.VISIBLE);
                feedingAnimation.playAnimation();
                feedingAnimation.loop(true);

                // A box that is already ready skips the countdown entirely and offers the
                // level-up, with its position and slot, straight away.
                if(timerPet.isReadyToOpen()){
                    timerLengthTextContainer.setVisibility(View.INVISIBLE);
                    requirementGridTitle.setVisibility(View.GONE);

                    upgradeButtonLeftText.setText("Level Up Now!");
                    upgradeButtonRightText.setVisibility(View.GONE);
                    upgradeButtonImage.setVisibility(View.GONE);
                    upgradeButton.setBackgroundResource(R.drawable.bt_green_selector);
                    upgradeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes the timer box's position and slot so the level-up is tied to
                            // this specific running feed.
                            core.companionManager.levelUpPet(userCompanion.companion_id,
                                    timerPet.position, timerPet.slotNumber, true, new ProgressCallback<JSONObject>(getBaseActivity()) {
                                        @Override
                                        public void onResult(JSONObject result) throws RemoteClient.FriendlyException {
                                            // The toast needs an activity and is skipped when none
                                            // exists. The refresh below still runs.
                                            if(getBaseActivity() != null) {
                                                Toast toast = ActivityUtils.makeFragmentToast(
                                                        getBaseActivity(),
                                                        ATAApplication.sharedApplication.getApplicationContext(),
                                                        "Leveled Up!",
                                                        Toast.LENGTH_LONG);
                                                toast.show();
                                            }
                                            // Stops the countdown before updateView reloads the
                                            // inventory, since that timer box no longer applies.
                                            clearTimer();
                                            updateView();

                                            // The style fragment shows the pet too, so it is
                                            // refreshed with the new level when the activity and
                                            // that fragment are present.
                                            PetActivity petActivity = ((PetActivity) getActivity());
                                            if(petActivity != null && petActivity.petStyleFragment != null) {
                                                petActivity.petStyleFragment.updateView();
                                            }
                                        }
                                    });
                        }
                    });
                } else {
                    // Not ready yet: the button opens the speed-up popup, and the timer is started
                    // so onTick can update the countdown and detect completion.
                    upgradeButtonLeftText.setText("SPEED UP");
                    upgradeButtonRightText.setVisibility(View.GONE);
                    upgradeButtonImage.setVisibility(View.GONE);

                    upgradeButton.setBackgroundResource(R.drawable.bt_green_selector);

                    // Built once per updateView with the box's item id, position and slot, then
                    // captured by the listener. A later refresh replaces it with the current box's
                    // values.
                    final Intent speedupActivity = new Intent(ATAApplication.sharedApplication.getApplicationContext(), SpeedupPopupActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putInt("item_id", timerPet.timerBoxItemId);
                    bundle.putInt("position", timerPet.position);
                    bundle.putInt("slot_number", timerPet.slotNumber);
                    speedupActivity.putExtras(bundle);

                    upgradeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(speedupActivity);
                        }
                    });

                    // start the timer
                    startTimer();
                }

            }
        }

        // Without a context the fragment is detached, so the tutorial arrow and padding, which
        // need resources, are skipped.
        if (getContext() != null) {
            if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PET_CARE) == MiniTutorial.ENTRY) {
                enableTutorial();
            }
            int dpAmount = 25;
            float scale = getResources().getDisplayMetrics().density;
            // Converts dp to pixels, rounding to nearest. For example, 25 dp at density 2.0 gives
            // 50.5, truncated to 50 pixels; at density 1.5 it gives 38.
            int pixelAmount = (int) (dpAmount * scale + 0.5f);
            // Padding is reapplied on every refresh, giving the same vertical padding whichever
            // button state was chosen above.
            upgradeButton.setPadding(0, pixelAmount, 0, pixelAmount);
        }
    }
}
