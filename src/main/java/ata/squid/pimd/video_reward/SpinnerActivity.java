/*
 * Runs a reward wheel screen where the player spends prize tokens on one or more spins. An
 * AmazingSpinner scrolls an endless list of wheel rewards until the server's result arrives, then
 * stops on the won cell, plays a star burst (plus a gift-box animation when several rewards came
 * back) and opens a reward page. Control flows from the spin button to getWheelReward, then to the
 * spinner's end listener, doWinAnimation and finally showRewardPage. The rewards field is the
 * shared state along that path: it is set when results arrive, read by the end listener and the
 * win animation, and cleared by showRewardPage. A ticking timer drives the periodic reward
 * countdown, and the video button passes ad-preference and server checks before showing
 * VideoRewardDialog.
 */
package ata.squid.pimd.video_reward;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.common.AmazingAdapter;
import ata.common.AmazingSpinner;
import ata.common.timer.ObservableTickableTimer;
import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.video_ads.VideoAdUserPreferences;
import ata.squid.common.video_reward.GiftBoxRewardCommonActivity;
import ata.squid.core.managers.MiniTutorialStateManager;
import ata.squid.core.managers.MiniTutorialStateManager.MiniTutorial;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.tech_tree.WheelReward;
import ata.squid.core.models.video_reward.VideoRewardData;
import ata.squid.core.models.video_reward.WheelResult;
import ata.squid.pimd.R;
import ata.squid.pimd.settings.SettingsPagerActivity;
import ata.squid.pimd.tutorial.TutorialArrowHelper;
import ata.squid.pimd.tutorial.TutorialDialogueView;

import com.google.common.collect.ImmutableList;
import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Implements TickableTimerObserver so that tickableTimer calls onTick to refresh the periodic
 * reward countdown.
 */
public class SpinnerActivity extends BaseActivity implements ObservableTickableTimer.TickableTimerObserver {

    /**
     * Multiplier selected when the screen opens, meaning one spin at the base cost.
     */
    private static final int DEFAULT_SELECTED_MULTIPLIER = 1;

    /**
     * Length of the height animation that opens or closes the multiplier list.
     */
    private static final int MULTIPLIER_LIST_ANIMATION_DURATION_MILLISECONDS = 200;

    /**
     * Results of the latest spin request; non-null means rewards are still waiting to be shown,
     * and showRewardPage sets it back to null once it has launched the reward page.
     */
    List<WheelResult> rewards;
    @Injector.InjectView(R.id.spinner) AmazingSpinner spinner;
    @Injector.InjectView(R.id.periodic_reward_time) private TextView periodicRewardTime;

    @Injector.InjectView(R.id.token_count) private TextView tokenCount;
    @Injector.InjectView(R.id.spin_cost) private TextView spinCost;
    @Injector.InjectView(R.id.multiplier_button) private View multiplierButton;
    @Injector.InjectView(R.id.multiplier_button_background) private ImageView multiplierButtonBackground;
    @Injector.InjectView(R.id.multiplier_button_text) private MagicTextView multiplierButtonText;
    @Injector.InjectView(R.id.multiplier_arrow_button) private View multiplierArrowButton;
    @Injector.InjectView(R.id.multiplier_list_container) private View multiplierListContainer;
    @Injector.InjectView(R.id.multiplier_list) private RecyclerView multiplierList;
    @Injector.InjectView(R.id.spin_button) private View spinButton;
    @Injector.InjectView(R.id.video_reward_button) private Button videoRewardButton;

    @Injector.InjectView(R.id.spinner_arrow_left) private ImageView spinnerArrowLeft;
    @Injector.InjectView(R.id.spinner_arrow_right) private ImageView spinnerArrowRight;
    @Injector.InjectView(R.id.top_slider) private View topSlider;
    @Injector.InjectView(R.id.bottom_slider) private View bottomSlider;
    @Injector.InjectView(R.id.parent_view) ViewGroup parentView;

    @Injector.InjectView(R.id.tutorial_arrow) private View tutorialArrow;
    @Injector.InjectView(R.id.tutorial_dialogue_view) private TutorialDialogueView tutDialogView;

    @Injector.InjectView(R.id.home_button) private View homebutton;

    /**
     * Created near the end of onLogin, so updateSpinCostAndMultiplier checks it for null in case
     * it runs earlier.
     */
    private MultiplierListAdapter multiplierListAdapter;

    /**
     * Ticks feed onTick; onPause clears the timer.
     */
    private final ObservableTickableTimer tickableTimer = new ObservableTickableTimer();

    /**
     * Main-looper handler for the delayed steps of the win animation; onPause removes every
     * pending callback so none of them runs after the screen is paused.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Scroll position seen by the previous onScroll call, compared with the current one to tell
     * the scroll direction.
     */
    Integer oldScroll = 0;
    /**
     * True while the list is moving up, or has stopped after moving up; the arrows only tilt when
     * this is false.
     */
    boolean goingUpward = false;

    /**
     * False between onPause and onResume, which blocks showVideoRewardDialogLastChecks from
     * showing a dialog while paused.
     */
    boolean canShowFragments = true;

    /**
     * Last dialog shown; onPause and showVideoRewardDialogLastChecks dismiss it when it is
     * resumed.
     */
    private VideoRewardDialog videoRewardDialog = null;

    private boolean isMultiplierListVisible = false;
    /**
     * Open height of the list container in pixels, read from a dimension in onLogin; while it is
     * 0, opening the list animates from 0 to 0 and changes nothing.
     */
    private int multiplierListHeight = 0;
    /**
     * Number of spins bought by one tap; it multiplies wheelSpinCost in the cost shown and in the
     * token count deducted on spin.
     */
    private int selectedMultiplier = DEFAULT_SELECTED_MULTIPLIER;

    /**
     * The copied gift box grows from scale 1 to 2.5, then blinks down to 2 and back to 2.5.
     */
    private final static float GIFT_BOX_SCALE                               = 2.5f;
    private final static int   GIFT_BOX_ANIMATION_DURATION_MILLISECONDS     = 300;

    private final static float GIFT_BOX_BLINK_SCALE                         = 2f;
    private final static int   GIFT_BOX_BLINK_DURATION_MILLISECONDS         = 200;

    /**
     * Delay between the star burst and the opening of the reward page.
     */
    private final static int   REWARD_ANIMATION_DURATION_MILLISECONDS       = 800;

    /**
     * Both the multiplier button and its arrow toggle the list open or closed.
     */
    private final View.OnClickListener multiplierButtonClickListener = view ->
            animateMultiplierListVisibility(!isMultiplierListVisible);

    /**
     * Each list item carries its multiplier as an Integer tag; clicks on views with any other tag
     * are ignored.
     */
    private final View.OnClickListener multiplierItemClickListener = view -> {
        if (!(view.getTag() instanceof Integer)) { return; }
        updateSpinCostAndMultiplier((Integer) view.getTag());
    };

    /**
     * Keeps the video button current whenever videoRewardData changes.
     */
    private ObserverActivity.Observes<VideoRewardData> videoRewardObserver = new BaseActivity.BaseObserves<VideoRewardData>(){

        @Override
        public void onUpdate(VideoRewardData object, Object arg) {

            // The button stays enabled while the consent dialog is due, even when no video can be
            // shown.
            if (object.canShowVideo() || core.gdprManager.shouldShowGDPRDialog()) {
                videoRewardButton.setEnabled(true);
            } else {
                videoRewardButton.setEnabled(false);
            }

            VideoAdUserPreferences adPrefs = VideoAdUserPreferences.getInstance();
            VideoAdUserPreferences.Status adDisplayPrefs = adPrefs.getAdDisplayPrefs();
            // The background drawable level follows the player's ad display preference.
            videoRewardButton.getBackground().setLevel(adDisplayPrefs.getBackgroundLevel());
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {}
    };

    /**
     * Holds the three views of one spinner cell that bindView fills in.
     */
    public final static class ViewHolder {
        @Injector.InjectView(R.id.item_text) private TextView itemName;
        @Injector.InjectView(R.id.item_image) private ImageView itemImage;
        @Injector.InjectView(R.id.avatar_image) private ImageView avatarImage;
    }

    /**
     * Reports Integer.MAX_VALUE items and wraps each position with a modulo, so the spinner can
     * scroll without reaching an end; cell 0 can be drawn as a gift box standing for several
     * rewards.
     */
    public class SpinnerAdapter extends AmazingAdapter<ViewHolder, WheelReward> {
        public static final int BOX_REWARD_INDEX = 0;

        // if rewardCount != 0, it means that the BOX_REWARD_INDEX should be displayed as a box reward
        private int rewardCount = 0;

        /**
         * The list passed in is kept as the adapter's content, and its order sets the indexes used
         * by getIndex and the stop modulo.
         */
        public SpinnerAdapter(List<WheelReward> wheelRewards) {
            super(SpinnerActivity.this, R.layout.spinner_cell, ViewHolder.class, wheelRewards);
        }

        @Override
        public WheelReward getItem(int position) {
            // With 8 rewards, position 19 maps to 19 % 8 = 3, the fourth reward.
            return contentList.get(position % contentList.size());
        }

        /**
         * Linear search by reward id; returns the content index, or null when no reward has that
         * id, which getWheelReward treats as a reward to insert into cell 0.
         */
        public Integer getIndex(int id) {
            for (int i = 0; i < contentList.size(); i++) {
                if (contentList.get(i).id == id) {
                    return Integer.valueOf(i);
                }
            }
            return null;
        }

        /**
         * A nonzero count makes cell 0 draw as a gift box labelled with that count until
         * resetReplacedWheelReward sets it back to 0.
         */
        public void replaceWheelRewardAsBoxReward(int rewardCount) {
            this.rewardCount = rewardCount;
        }

        public void resetReplacedWheelReward() {
            this.rewardCount = 0;
        }

        /**
         * Overwrites the reward at index 0 of the content list in place with the won reward and
         * pushes the list back through updateContents, so a spin that stops at index 0 shows that
         * reward.
         */
        public void updateWithResult(WheelResult result) {
            List<WheelReward> rewardList = contentList;
            rewardList.set(BOX_REWARD_INDEX, result.reward);
            updateContents(rewardList);
        }

        @Override
        public int getCount() {
            // Effectively endless; getItem and bindView wrap positions back into the real list.
            return Integer.MAX_VALUE;
        }

        @Override
        public void bindView(int position, WheelReward wheelReward, View convertView, ViewGroup parentView, ViewHolder holder) {
            // With 8 rewards, positions 0, 8, 16 and so on are the box cells whenever a box count
            // is set.
            if (position % getContentListSize() == BOX_REWARD_INDEX && rewardCount != 0) {
                bindAsBoxReward(rewardCount, holder);
            } else {
                bindAsReward(wheelReward, holder);
            }
        }

        private void bindAsReward(WheelReward wheelReward, ViewHolder holder) {
            // A missing display name shows as empty text rather than stale text from a recycled
            // cell.
            if (wheelReward.displayName == null) { holder.itemName.setText(""); }
            else { holder.itemName.setText(wheelReward.displayName); }
            switch (WheelReward.Type.fromInt(wheelReward.rewardType)) {
                case ITEM:
                    // Avatar items are drawn in their own avatarImage view and other items in
                    // itemImage; the unused view is set INVISIBLE so it keeps its space in the
                    // cell.
                    if (core.techTree.getItem(wheelReward.rewardSubId).getType() == Item.Type.AVATAR) {
                        core.mediaStore.fetchItemImage(wheelReward.rewardSubId, false, holder.avatarImage);
                        holder.avatarImage.setVisibility(View.VISIBLE);
                        holder.itemImage.setVisibility(View.INVISIBLE);
                    } else {
                        core.mediaStore.fetchItemImage(wheelReward.rewardSubId, false, holder.itemImage);
                        holder.itemImage.setVisibility(View.VISIBLE);
                        holder.avatarImage.setVisibility(View.INVISIBLE);
                    }
                    break;
                case POINTS:
                    holder.itemImage.setImageResource(ata.squid.common.R.drawable.icon_ec_big);
                    holder.itemImage.setTag(R.string.MEDIASTORE_URL, "points");
                    holder.itemImage.setVisibility(View.VISIBLE);
                    holder.avatarImage.setVisibility(View.INVISIBLE);
                    break;
                case BALANCE:
                    holder.itemImage.setImageResource(ata.squid.common.R.drawable.icon_cash_big);
                    holder.itemImage.setTag(R.string.MEDIASTORE_URL, "cash");
                    holder.itemImage.setVisibility(View.VISIBLE);
                    holder.avatarImage.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        private void bindAsBoxReward(int rewardCount, ViewHolder holder) {
            // Label is built from the quantity_name format with the reward count, and the cell
            // image becomes the gift box drawable.
            holder.itemName.setText(getResources().getString(R.string.quantity_name, rewardCount, "REWARDS"));
            holder.avatarImage.setVisibility(View.INVISIBLE);
            holder.itemName.setVisibility(View.VISIBLE);
            holder.itemImage.setImageResource(ata.squid.common.R.drawable.gift_box);
            holder.itemImage.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Does nothing when the list is already in the requested state; otherwise it flips the flag at
     * once, so a second tap mid-animation animates back, and then resizes the container's height
     * each frame between 0 and multiplierListHeight over 200 ms.
     */
    private void animateMultiplierListVisibility(boolean shouldBeVisible) {
        if (shouldBeVisible == isMultiplierListVisible) {return;}
        isMultiplierListVisible = shouldBeVisible;

        ValueAnimator animator = ValueAnimator.ofInt(
                shouldBeVisible ? 0 : multiplierListHeight,
                shouldBeVisible ? multiplierListHeight : 0
        );
        animator.setDuration(MULTIPLIER_LIST_ANIMATION_DURATION_MILLISECONDS);
        animator.addUpdateListener(animation -> {
            int val = (Integer) animation.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = multiplierListContainer.getLayoutParams();
            layoutParams.height = val;
            multiplierListContainer.setLayoutParams(layoutParams);
        });
        animator.start();
    }

    /**
     * Asks videoRewardManager for the results of selectedMultiplier spins while the spinner is
     * already scrolling. On a failure or an empty list it cancels the spin and enables the buttons
     * again. Otherwise it chooses the index where the spinner must stop, sets the end listener and
     * stores the results in rewards.
     */
    private void getWheelReward() {
        this.core.videoRewardManager.getWheelRewards(new UICallback<ImmutableList<WheelResult>>() {
            @Override
            public void onFailure(RemoteClient.Failure error) {
                super.onFailure(error);
                spinner.cancelSpin();
                spinButton.setEnabled(true);
                multiplierButton.setEnabled(true);
            }

            @Override
            public void onResult(ImmutableList<WheelResult> wheelRewards) throws RemoteClient.FriendlyException {
                // An empty result stops the spinner and enables the buttons again, as a failure does.
                if (wheelRewards.isEmpty()) {
                    spinner.cancelSpin();
                    spinButton.setEnabled(true);
                    multiplierButton.setEnabled(true);
                    return;
                }
                final SpinnerAdapter adapter = (SpinnerAdapter) spinner.getAmazingAdapter();
                Integer stopModuloTemp = 0;

                // With a single result the spinner stops on the cell holding that reward; for
                // example, a reward id found at index 5 gives stop modulo 5.
                if (wheelRewards.size() == 1) {
                    final WheelResult wheelResult = wheelRewards.get(0);
                    stopModuloTemp = adapter.getIndex(wheelResult.reward.id);
                    if (stopModuloTemp == null) {
                        // The reward is not in the adapter: put it in the first cell and stop there.
                        if (spinner.getSpinnerState() == AmazingSpinner.State.ACCELERATING) {
                            // Apply the change to the adapter once the spin has started.
                            spinner.setStartedListener(new AmazingSpinner.SpinStartedListener() {
                                @Override
                                public void onSpinStarted() {
                                    adapter.updateWithResult(wheelResult);
                                }
                            });
                        } else {
                            adapter.updateWithResult(wheelResult);
                        }
                        // The result was written into index 0, so the spinner stops there.
                        stopModuloTemp = 0;
                    }
                } else {
                    // With several results cell 0 shows the gift box and their count;
                    // stopModuloTemp stays 0, so the spinner stops on the box.
                    adapter.replaceWheelRewardAsBoxReward(wheelRewards.size());
                }

                // When the spin ends with results still pending, the win animation plays; when
                // rewards is already null, only the cost, multiplier and buttons are refreshed.
                spinner.setEndListener(new AmazingSpinner.SpinEndListener() {
                    @Override
                    public void onSpinEnd() {
                        if (rewards != null) {
                            doWinAnimation();
                        } else {
                            updateSpinCostAndMultiplier(selectedMultiplier);
                        }
                    }
                });

                int stopModulo = stopModuloTemp.intValue();
                // The second argument is half the spinner height, the same midpoint that onScroll
                // and doWinAnimation measure from.
                spinner.setStopModulo(stopModulo, spinner.getHeight() / 2);

                // Read by the end listener, doWinAnimation and showRewardPage.
                rewards = wheelRewards;
            }
        }, selectedMultiplier);
    }

    /**
     * Builds the screen after login: it inflates the layout, fills the token count and spin cost,
     * shows any rewards still pending, wires every button, adapter and listener, starts the
     * tutorial and the timer, and finally posts the first cost refresh.
     */
    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentView(R.layout.spinner_home);

        this.core.videoRewardData.queryForVideoAd(this);

        PlayerItem prize_token = core.accountStore.getInventory().getPrizeTokenItem();
        // A player without a prize token item is shown 0 tokens.
        tokenCount.setText(prize_token == null ? "0" : Integer.toString(prize_token.getCount()));
        spinCost.setText(" " + this.core.videoRewardData.wheelSpinCost + " ");

        // Show the rewards still pending from a previous spin.
        if (rewards != null) {
            showRewardPage();
        }

        homebutton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Navigation is ignored while the spinner is not IDLE; the video and periodic
                // reward buttons use the same guard.
                if (spinner.getSpinnerState() != AmazingSpinner.State.IDLE) {return;}
                startActivity(ActivityUtils.appIntent(HomeCommonActivity.class));
            }
        });

        videoRewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (spinner.getSpinnerState() != AmazingSpinner.State.IDLE) {return;}
                VideoAdUserPreferences adDisplayPrefs = VideoAdUserPreferences.getInstance();
                // The first callback continues to the video dialog checks, and the second opens
                // the settings screen on its preferences tab.
                adDisplayPrefs.checkDisplayAdPrefs(SpinnerActivity.this,
                        ()-> showVideoRewardDialog(),
                        ()->{
                            Intent settingsIntent = new Intent(getBaseContext(), SettingsPagerActivity.class);
                            settingsIntent.putExtra("tabIndex", SettingsPagerActivity.SettingsTab.PREFERENCES.index);
                            startActivity(settingsIntent);
                        });
            }
        });
        observe(this.core.videoRewardData, videoRewardObserver);
        // Called once directly so the button gets its initial state without waiting for a change
        // notification.
        videoRewardObserver.onUpdate(this.core.videoRewardData, null);

        periodicRewardTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spinner.getSpinnerState() != AmazingSpinner.State.IDLE) {return;}
                startActivity(ActivityUtils.appIntent(GiftBoxRewardCommonActivity.class));
            }
        });

        // Copied and sorted by the rewards' natural order, so indexes stay fixed for getIndex, the
        // stop modulo and the box at index 0.
        List<WheelReward> wheelRewardList = new ArrayList<>(this.core.techTree.getActiveWheelRewards());
        Collections.sort(wheelRewardList);

        final SpinnerAdapter spinnerAdapter = new SpinnerAdapter(wheelRewardList);
        spinner.setAdapter(spinnerAdapter);

        spinner.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Cell height is null before the spinner has been measured, so arrows are left as
                // they are.
                if (spinner.getCellHeight() == null) return;
                int spinnerHeight = spinner.getHeight();
                int scrollY = spinnerHeight / 2 + spinner.getYOffset();
                int firstVisibleY = spinner.getFirstVisiblePosition() * spinner.getCellHeight();
                // Fraction of the current cell past the spinner midpoint; for example, with cell
                // height 100, first visible position 3 and scrollY 250, (300 + 250) % 100 / 100
                // gives 0.5.
                float percentageIntoCell = (float) ((firstVisibleY + scrollY) % spinner.getCellHeight()) / spinner.getCellHeight();

                float angle = 0f;
                // The arrows tilt only early in a cell and only while scrolling down, or when
                // stopped after a downward move.
                if (percentageIntoCell < spinner.STOP_OFFSET && oldScroll != null && (spinner.getCurrentScrollY() > oldScroll || (!goingUpward && spinner.getCurrentScrollY() == oldScroll.intValue()))) {
                    // Angle rises linearly to 50 degrees at STOP_OFFSET, so a fraction of half
                    // STOP_OFFSET gives 25 degrees; the zero check prevents a division by zero.
                    if (spinner.STOP_OFFSET != 0) angle = percentageIntoCell * 50 / spinner.STOP_OFFSET;
                }

                // When the position has not changed, the previous direction is kept.
                goingUpward = (spinner.getCurrentScrollY() < oldScroll) || (goingUpward && spinner.getCurrentScrollY() == oldScroll.intValue());
                oldScroll = spinner.getCurrentScrollY();

                // Opposite signs make the two arrows tilt as mirror images.
                spinnerArrowLeft.setRotation(-angle);
                spinnerArrowRight.setRotation(angle);
            }
        });

        // Runs once after the first layout. It fixes the spinner's measured size into its layout
        // params, then sizes each arrow to 40% of the spinner width with a 80:56 aspect ratio.
        spinner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) spinner.getLayoutParams();
                layoutParams.height = spinner.getHeight();
                layoutParams.width = spinner.getWidth();
                spinner.setLayoutParams(layoutParams);


                // Spinner Arrow Left
                FrameLayout.LayoutParams layoutParamsLeft = (FrameLayout.LayoutParams) spinnerArrowLeft.getLayoutParams();
                layoutParamsLeft.width = (int) (spinner.getWidth() * 0.4f);
                // For a 500 px wide spinner each arrow is 200 by 140 px.
                layoutParamsLeft.height = layoutParamsLeft.width * 56 / 80;
                spinnerArrowLeft.setLayoutParams(layoutParamsLeft);
                // Left arrow pivots 29/80 of its width from its left edge (72 px for a 200 px
                // arrow); the right arrow uses 51/80 (127 px), so both turn about mirrored points.
                spinnerArrowLeft.setPivotX(layoutParamsLeft.width * 29 / 80);
                spinnerArrowLeft.setPivotY(layoutParamsLeft.height / 2);

                // Spinner Arrow Right
                FrameLayout.LayoutParams layoutParamsRight = (FrameLayout.LayoutParams) spinnerArrowRight.getLayoutParams();
                layoutParamsRight.width = (int) (spinner.getWidth() * 0.4f);
                layoutParamsRight.height = layoutParamsRight.width * 56 / 80;
                spinnerArrowRight.setLayoutParams(layoutParamsRight);
                spinnerArrowRight.setPivotX(layoutParamsRight.width * 51 / 80);
                spinnerArrowRight.setPivotY(layoutParamsRight.height / 2);

                // Removed inside the callback so later layouts do not resize the arrows again.
                spinner.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        spinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the multiplier list, starts scrolling and disables both buttons until
                // getWheelReward's failure or empty path, or updateSpinCostAndMultiplier, enables
                // them again.
                animateMultiplierListVisibility(false);
                spinner.startScroll();
                spinButton.setEnabled(false);
                multiplierButton.setEnabled(false);
                PlayerItem prizeToken = core.accountStore.getInventory().getPrizeTokenItem();
                if (prizeToken != null) {
                    int selectedSpinsTokenCost = selectedMultiplier * core.videoRewardData.wheelSpinCost;
                    // Shows the balance left after this spin ahead of the server result; for
                    // example, 10 tokens, cost 2 and multiplier 3 show 4.
                    tokenCount.setText(Integer.toString(prizeToken.getCount() - selectedSpinsTokenCost));
                }
                getWheelReward();
                if (tutorialArrow.getVisibility() == View.VISIBLE) {
                    tutorialArrow.clearAnimation();
                    tutorialArrow.setVisibility(View.GONE);
                }
            }
        });

        VideoAdUserPreferences adPrefs = VideoAdUserPreferences.getInstance();
        VideoAdUserPreferences.Status adDisplayPrefs = adPrefs.getAdDisplayPrefs();
        videoRewardButton.getBackground().setLevel(adDisplayPrefs.getBackgroundLevel());

        // The spinner tutorial runs only while its mini tutorial is still in the ENTRY state.
        if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.SPINNER) == MiniTutorial.ENTRY) {
            enableTutorial();
        }
        tickableTimer.addObserver(this);
        tickableTimer.start(true);

        // Read here, so calls to animateMultiplierListVisibility made before this line could only
        // animate to height 0.
        multiplierListHeight = getResources().getDimensionPixelSize(R.dimen.spinner_multiplier_list_height);
        multiplierButton.setOnClickListener(multiplierButtonClickListener);
        multiplierArrowButton.setOnClickListener(multiplierButtonClickListener);
        // Receives the item click listener, the current multiplier and the maximum multiplier from
        // resources.
        multiplierListAdapter = new MultiplierListAdapter(
                multiplierItemClickListener,
                selectedMultiplier,
                core.getResources().getInteger(R.integer.spinner_maximum_multiplier)
        );
        // With no item animator, adapter updates redraw rows at once, without the default change
        // animations.
        multiplierList.setItemAnimator(null);
        multiplierList.setAdapter(multiplierListAdapter);
        // Posted to the list's message queue, so the first cost and button refresh runs after
        // onLogin returns, with the adapter already set.
        multiplierList.post(() -> updateSpinCostAndMultiplier(selectedMultiplier));
    }

    @Override
    public void onPause() {
        // Dismisses a showing video dialog, stops the timer, drops all pending win-animation steps
        // and blocks new dialogs until onResume; any results not yet shown stay in rewards.
        if (videoRewardDialog != null && videoRewardDialog.isResumed()) {
            videoRewardDialog.dismiss();
            videoRewardDialog = null;
        }
        tickableTimer.clear();
        handler.removeCallbacksAndMessages(null);
        canShowFragments = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        canShowFragments = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, including back, is consumed while the spinner is not IDLE.
        if (spinner.getSpinnerState() != AmazingSpinner.State.IDLE) { return true; }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the first spinner tutorial speech and places the tutorial arrow above the spin button.
     */
    public void enableTutorial() {
        tutDialogView.setSpeechTitle("Tess");
        tutDialogView.clearSpeechContent();
        tutDialogView.addSpeechContent(getResources().getString(R.string.tutorial_spinner_first_enter));
        tutDialogView.start();

        ImageView arrow = findViewById(R.id.tutorial_arrow);
        TutorialArrowHelper.setTutorialArrow(this, arrow, spinButton, findViewById(R.id.tutorial_arrow_space), "POSITION_TOP");
    }


    /**
     * Finds the cell that won, frames it with the top and bottom sliders, then after 150 ms starts
     * a star burst and, for several rewards, the gift-box animation, and after another 800 ms
     * opens the reward page and resets the spinner.
     */
    public void doWinAnimation() {
        int spinnerHeight = spinner.getHeight();
        int scrollY = spinnerHeight / 2 + spinner.getYOffset();
        // Picks the child at the midpoint shifted up by STOP_OFFSET cells; for example, height 600
        // and offset 0 give scrollY 300, and with cell height 100 and STOP_OFFSET 0.5 the index is
        // (300 - 50) / 100 = 2.
        View view = spinner.getChildAt(
                (scrollY - (int) (spinner.STOP_OFFSET * spinner.getCellHeight())) / spinner.getCellHeight()
        );
        Rect parentRect = new Rect();
        parentView.getGlobalVisibleRect(parentRect);
        Rect objRect = new Rect();
        view.getGlobalVisibleRect(objRect);
        // Cell edges relative to the top of parentView, used for the slider targets and the star
        // start points.
        int top = objRect.top - parentRect.top;
        int bot = objRect.bottom - parentRect.top;

        topSlider.setVisibility(View.VISIBLE);
        bottomSlider.setVisibility(View.VISIBLE);

        // Top slider moves from one parent height above its place to top/H - 1; for example, with
        // H 1000 and top 400 it ends at -0.6.
        TranslateAnimation topAnim = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, -1f, TranslateAnimation.RELATIVE_TO_PARENT, top / (float) parentView.getHeight() - 1f
        );
        topAnim.setFillAfter(true);
        topAnim.setFillBefore(true);
        topAnim.setFillEnabled(true);
        topAnim.setDuration(300L);

        topSlider.setAnimation(topAnim);

        // Bottom slider moves from one parent height below its place to bot/H, and fill-after
        // keeps both sliders in their end positions.
        TranslateAnimation bottomAnim = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 1f, TranslateAnimation.RELATIVE_TO_PARENT, bot / (float) parentView.getHeight()
        );
        bottomAnim.setFillAfter(true);
        bottomAnim.setFillBefore(true);
        bottomAnim.setFillEnabled(true);
        bottomAnim.setDuration(300L);
        bottomSlider.setAnimation(bottomAnim);

        final int finalTop = top;
        final int finalBot = bot;
        final View finalView = view;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                spinner.post(new Runnable() {
                    @Override
                    public void run() {
                        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Adds 30 star images to parentView, each flying out from an edge of the
                        // won cell.
                        for (int i = 0; i < 30; i++) {
                            final ImageView image = (ImageView) layoutInflater.inflate(R.layout.imageview, null);
                            parentView.addView(image);
                            image.setImageResource(ata.squid.common.R.drawable.star);

                            ViewGroup.LayoutParams params = image.getLayoutParams();
                            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            image.setLayoutParams(params);

                            Random rn = new Random();
                            int invert = rn.nextInt(2);
                            // Angle is 35 to 145 degrees, pointing down the screen since y grows
                            // downward, or 215 to 325 degrees, pointing up; invert also chooses
                            // which edge of the cell the star starts from.
                            float degrees = (invert == 0 ? rn.nextFloat() * 110 + 35 : rn.nextFloat() * 110 + 215);
                            float radians = degrees / 180 * (float) Math.PI;
                            // Scale ranges from 0.4 to just under 1.4.
                            final float scale = rn.nextFloat() + 0.4f;

                            // Posted so the scaled size is applied once the image is attached.
                            image.post(new Runnable() {
                                @Override
                                public void run() {
                                    ViewGroup.LayoutParams params = image.getLayoutParams();
                                    params.width = (int) (image.getDrawable().getIntrinsicWidth() * scale);
                                    params.height = (int) (image.getDrawable().getIntrinsicHeight() * scale);
                                    image.setLayoutParams(params);
                                }
                            });

                            // Centre of the cell, with x offset by half the star's natural width.
                            Point pt = new Point(
                                    parentView.getWidth() / 2 - image.getDrawable().getIntrinsicWidth() / 2,
                                    (finalTop + finalBot) / 2
                            );

                            Point pt0;
                            if (invert == 0) {
                                // Downward stars start on the cell's bottom edge, shifted sideways
                                // by cellHeight / tan(angle) / 2, so that the shift matches the
                                // star's direction.
                                pt0 = new Point(
                                        pt.x + (int) ((double) spinner.getCellHeight() / Math.tan(radians) / 2),
                                        finalBot
                                );
                            } else {
                                pt0 = new Point(
                                        pt.x - (int) ((double) spinner.getCellHeight() / Math.tan(radians) / 2),
                                        finalTop
                                );
                            }
                            // End point lies 1000/scale px along the angle, so smaller stars fly
                            // further: scale 0.5 gives 2000 px.
                            Point pt1 = new Point(
                                    pt0.x + (int) (1000 * Math.cos(radians) / scale),
                                    pt0.y + (int) (1000 * Math.sin(radians) / scale)
                            );

                            // Points become fractions of the parent size, because
                            // RELATIVE_TO_PARENT values are multiplied by the parent's width or
                            // height.
                            Animation animation = new TranslateAnimation(
                                    TranslateAnimation.RELATIVE_TO_PARENT, (float) pt0.x / (float) parentView.getWidth(),
                                    TranslateAnimation.RELATIVE_TO_PARENT, (float) pt1.x / (float) parentView.getWidth(),
                                    TranslateAnimation.RELATIVE_TO_PARENT, (float) pt0.y / (float) parentView.getHeight(),
                                    TranslateAnimation.RELATIVE_TO_PARENT, (float) pt1.y / (float) parentView.getHeight()
                            );
                            animation.setDuration(1000);
                            animation.setFillBefore(true);
                            animation.setFillAfter(true);
                            animation.setFillEnabled(true);
                            animation.setInterpolator(new DecelerateInterpolator());
                            image.startAnimation(animation);
                        }

                        // The gift-box animation runs only for multi-spin results, where cell 0
                        // holds the box.
                        if (rewards.size() > 1) {
                            startBoxAnimation(finalView);
                        }
                    }
                });

                // The reward page appears once the win animation has played.
                handler.postDelayed(new Runnable() {
                    // Runs 950 ms after doWinAnimation started: it opens the reward page, stops
                    // the spinner and turns cell 0 back into a normal reward.
                    @Override public void run() {
                        showRewardPage();
                        spinner.cancelSpin();
                        SpinnerAdapter spinnerAdapter = (SpinnerAdapter) spinner.getAmazingAdapter();
                        if (spinnerAdapter != null) {
                            spinnerAdapter.resetReplacedWheelReward();
                        }
                    }
                }, REWARD_ANIMATION_DURATION_MILLISECONDS);
            }
        }, 150L);
    }

    /**
     * Animates a copy of the cell's image in a full-screen overlay: it moves to the horizontal
     * centre of the cell while the cell fades out, grows to 2.5, blinks to 2 and back, and 300 ms
     * after the end the overlay is removed and the cell restored. Does nothing when the cell has
     * no item_image view or there is no base context.
     */
    final void startBoxAnimation(final View finalView) {
        final ImageView imageInView = finalView.findViewById(R.id.item_image);
        if (imageInView == null || getBaseContext() == null) {
            return;
        }

        // The real image is hidden while its copy animates.
        imageInView.setVisibility(View.INVISIBLE);
        final FrameLayout toAnimOverlayBox = new FrameLayout(getBaseContext());
        toAnimOverlayBox.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mContentView.addView(toAnimOverlayBox);

        toAnimOverlayBox.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // Removed first so the copy is built on one pre-draw only; returning true lets
                // that frame draw.
                toAnimOverlayBox.getViewTreeObserver().removeOnPreDrawListener(this);
                if (getBaseContext() == null) {
                    return true;
                }

                int[] boxLoc = new int[2];
                int[] imageLoc = new int[2];
                int[] nameLoc = new int[2];
                toAnimOverlayBox.getLocationOnScreen(boxLoc);
                imageInView.getLocationOnScreen(imageLoc);
                finalView.getLocationOnScreen(nameLoc);

                // Screen positions minus the overlay's position give the image's place in overlay
                // coordinates.
                float imageLocX = imageLoc[0] - boxLoc[0];
                float imageLocY = imageLoc[1] - boxLoc[1];

                ImageView toAnimImageBox = new ImageView(getBaseContext());
                toAnimImageBox.setScaleType(imageInView.getScaleType());
                toAnimImageBox.setImageDrawable(imageInView.getDrawable());
                toAnimImageBox.setLayoutParams(new FrameLayout.LayoutParams(imageInView.getWidth(), imageInView.getHeight()));
                toAnimImageBox.setX(imageLocX);
                toAnimImageBox.setY(imageLocY);
                toAnimOverlayBox.addView(toAnimImageBox);

                float nameLocX = nameLoc[0] - boxLoc[0];


                // Target x centres the copy on the cell; for example, cell at x 40 and width 400
                // with a 100 px image gives 40 + 200 - 50 = 190.
                ObjectAnimator moveX = ObjectAnimator.ofFloat(toAnimImageBox, "x", imageLocX, finalView.getWidth() / 2f + nameLocX - imageInView.getWidth() / 2f);
                ObjectAnimator fadeName = ObjectAnimator.ofFloat(finalView, "alpha", 1, 0);

                ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(toAnimImageBox, "scaleX", 1, GIFT_BOX_SCALE);
                ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(toAnimImageBox, "scaleY", 1, GIFT_BOX_SCALE);
                AnimatorSet map = new AnimatorSet();
                map.setDuration(GIFT_BOX_ANIMATION_DURATION_MILLISECONDS);
                map.playTogether(fadeName, moveX, scaleUpX, scaleUpY);

                ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(toAnimImageBox, "scaleX", GIFT_BOX_SCALE, GIFT_BOX_BLINK_SCALE);
                ObjectAnimator scaleY2 = ObjectAnimator.ofFloat(toAnimImageBox, "scaleY", GIFT_BOX_SCALE, GIFT_BOX_BLINK_SCALE);
                AnimatorSet scaleDownAnim = new AnimatorSet();
                scaleDownAnim.setDuration(GIFT_BOX_BLINK_DURATION_MILLISECONDS);
                scaleDownAnim.playTogether(scaleX2, scaleY2);

                ObjectAnimator scaleX3 = ObjectAnimator.ofFloat(toAnimImageBox, "scaleX", GIFT_BOX_BLINK_SCALE, GIFT_BOX_SCALE);
                ObjectAnimator scaleY3 = ObjectAnimator.ofFloat(toAnimImageBox, "scaleY", GIFT_BOX_BLINK_SCALE, GIFT_BOX_SCALE);
                AnimatorSet scaleUpAnim = new AnimatorSet();
                scaleUpAnim.setDuration(GIFT_BOX_BLINK_DURATION_MILLISECONDS);
                scaleUpAnim.playTogether(scaleX3, scaleY3);

                AnimatorSet set = new AnimatorSet();
                // Runs grow-and-move for 300 ms, then shrink for 200 ms and regrow for 200 ms, 700
                // ms in total.
                set.playSequentially(map, scaleDownAnim, scaleUpAnim);
                set.setInterpolator(new LinearInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        handler.postDelayed(() -> {
                            super.onAnimationEnd(animation);
                            // Skips the cleanup when the content view is already gone.
                            if (mContentView == null) {return;}
                            finalView.setAlpha(1);
                            imageInView.setVisibility(View.VISIBLE);
                            mContentView.removeView(toAnimOverlayBox);
                        }, GIFT_BOX_ANIMATION_DURATION_MILLISECONDS);
                    }
                });
                set.start();
                return true;
            }
        });
    }

    /**
     * Finishes the screen when there are no results. One result opens SpinnerRewardActivity with
     * its type, sub id and quantity; several results send the whole list to
     * SpinnerMultiSpinRewardActivity. Clearing rewards afterwards makes a later spin end refresh
     * the cost instead of animating again.
     */
    final void showRewardPage() {
        if (rewards == null || rewards.isEmpty()) {
            finish();
            return;
        }

        Intent intent;
        if (rewards.size() == 1) {
            final WheelResult wheelResultFinal = rewards.get(0);
            // Launch intent with reward to show to the user
            intent = ActivityUtils.appIntent(SpinnerRewardActivity.class);
            intent.putExtra("reward_type", wheelResultFinal.reward.rewardType);
            intent.putExtra("reward_sub_id", wheelResultFinal.reward.rewardSubId);
            intent.putExtra("quantity", wheelResultFinal.quantity);
        } else {
            // Several rewards: send the whole list.
            intent = ActivityUtils.appIntent(SpinnerMultiSpinRewardActivity.class);
            ArrayList<WheelResult> spinnerRewards = new ArrayList<>(rewards);
            intent.putParcelableArrayListExtra("rewards_list", spinnerRewards);
        }
        startActivity(intent);
        rewards = null;
    }

    /**
     * Asks the server whether another video still pays prize tokens; if not, a confirmation dialog
     * must be accepted before the same final checks run, and a failure shows nothing.
     */
    final void showVideoRewardDialog() {
        core.videoRewardManager.canGetVideoPrizeTokens(new RemoteClient.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean canGetVideoPrizeTokens) throws RemoteClient.FriendlyException {
                if (canGetVideoPrizeTokens) {
                    showVideoRewardDialogLastChecks();
                } else {
                    // They have received all available videos in the last 24 hours.
                    String message = "You’ve received all available video rewards in the last 24 hours. If you chose to continue, this next video will not reward prize tokens.";
                    View.OnClickListener listener = view -> showVideoRewardDialogLastChecks();
                    ActivityUtils.showConfirmationDialog(SpinnerActivity.this, message, listener);
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure error) {
            }
        });
    }

    /**
     * Dismisses any resumed dialog, finishes the screen when the fragment manager is destroyed,
     * and otherwise shows a new dialog only when not finishing and not paused; it also queries for
     * an ad when none can be shown yet.
     */
    public void showVideoRewardDialogLastChecks() {
        if (videoRewardDialog != null && videoRewardDialog.isResumed()) {
            videoRewardDialog.dismiss();
        }
        if (getSupportFragmentManager().isDestroyed()) {
            finish();
        } else if (!isFinishing() && canShowFragments) {
            videoRewardDialog = new VideoRewardDialog();
            videoRewardDialog.show(getSupportFragmentManager(), VideoRewardDialog.class.getName());
            if (!this.core.videoRewardData.canShowVideo()) {
                this.core.videoRewardData.queryForVideoAd(this);
            }
        }
    }

    @Override
    public void onTick() {
        // Time left until the next periodic reward; for example, next collection 1000 and server
        // time 940 leave 60.
        int periodicRewardTimeLeft = core.videoRewardData.periodicRewardNextCollectionDate - core.getCurrentServerTime();
        // Once negative, the countdown is hidden and this screen stops observing the timer; at
        // exactly 0 it is still shown.
        if (periodicRewardTimeLeft < 0) {
            periodicRewardTime.setEnabled(true);
            periodicRewardTime.setVisibility(View.GONE);
            tickableTimer.removeObserver(this);
        } else {
            periodicRewardTime.setEnabled(false);
            periodicRewardTime.setVisibility(View.VISIBLE);
            periodicRewardTime.setText(Utility.formatHHMMSS(periodicRewardTimeLeft));
        }
    }

    /**
     * Stores the multiplier and shows its label and cost, cost being wheelSpinCost times
     * multiplier, for example 5 × 3 = 15. The spin and multiplier buttons are enabled only when
     * the player has a prize token item holding at least that cost.
     */
    private void updateSpinCostAndMultiplier(int selectedMultiplier) {
        this.selectedMultiplier = selectedMultiplier;
        PlayerItem prizeToken = null;
        if ((core.videoRewardData != null) && (core.accountStore != null) ) {
            prizeToken = core.accountStore.getInventory().getPrizeTokenItem();
            int spinCostTokens = this.core.videoRewardData.wheelSpinCost * this.selectedMultiplier;

            multiplierButtonText.setText(
                    getResources().getString(R.string.spinner_multiplier_text, this.selectedMultiplier)
            );
            this.spinCost.setText(String.format(Locale.getDefault(),"%d", spinCostTokens));

            // A player with no prize token item cannot spin.
            boolean enableSpinButtons = prizeToken != null;
            if (prizeToken != null) {
                if (multiplierListAdapter != null) {
                    // Integer division gives the largest affordable multiplier; for example, 17
                    // tokens at cost 5 allow 3.
                    int maximumAvailableMultiplier = prizeToken.getCount() / this.core.videoRewardData.wheelSpinCost;
                    multiplierListAdapter.updateMaximumAvailableMultiplier(maximumAvailableMultiplier);
                }
                enableSpinButtons = spinCostTokens <= prizeToken.getCount();
            }

            multiplierButtonBackground.setEnabled(enableSpinButtons);
            int strokeColorId = enableSpinButtons ?
                    R.color.spinner_green_button_stroke :
                    R.color.spinner_green_button_disabled_stroke;
            int strokeColor = getResources().getColor(strokeColorId, null);
            multiplierButtonText.setStrokeColor(strokeColor);

            // Request a layout so the text is redrawn with the new stroke color.
            multiplierButtonText.requestLayout();
            spinButton.setEnabled(enableSpinButtons);
            return;
        }
        // Reached only when videoRewardData or accountStore is null: the cost and multiplier
        // button are disabled and the spin button is left unchanged.
        this.spinCost.setEnabled(false);
        this.multiplierButton.setEnabled(false);
    }
}
