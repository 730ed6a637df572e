/*
 * Runs a gift-box reward screen: the box bounces on a timer until it is tapped (a video reward
 * starts at once), then shakes while the server is asked for the token amount, and explodes into a
 * prize view. The explosion needs both the 800 ms shake delay and the server amount. The fields
 * hasShakenEnough, wonTokens and didExplosion are shared between the delayed shake callback and
 * the server callbacks, so whichever finishes second calls doBoxExplosion, and didExplosion stops
 * it running twice. showPrize then splits the total into base and bonus and rains animated coins
 * over the prize background, while onPause stops the timer and drops pending handler posts.
 */
package ata.squid.pimd.video_reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.common.timer.ObservableTickableTimer;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.video_reward.GiftBoxRewardCommonActivity;
import ata.squid.core.models.video_reward.AppLovinRewardedVideoCompensation;
import ata.squid.core.models.video_reward.PeriodicRewardUpdate;
import ata.squid.pimd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class GiftBoxRewardActivity extends GiftBoxRewardCommonActivity implements ObservableTickableTimer.TickableTimerObserver {
    @Injector.InjectView(R.id.tap_to_open) public Button tapToOpen;
    @Injector.InjectView(R.id.box_radium) public ImageView boxRadium;
    @Injector.InjectView(R.id.prize_radium) public ImageView prizeRadium;
    @Injector.InjectView(R.id.gift_background) public ViewGroup giftBackground;
    @Injector.InjectView(R.id.prize_background) public ViewGroup prizeBackground;
    @Injector.InjectView(R.id.prize_tokens_bottom_text) public TextView prizeTokenBottomText;
    @Injector.InjectView(R.id.prize_box) public ImageView prizeBox;
    @Injector.InjectView(R.id.prize_box_shadow) public ImageView prizeBoxShadow;
    @Injector.InjectView(R.id.continue_button) public View continueButton;
    @Injector.InjectView(R.id.overlay) public ImageView overlay;

    @Injector.InjectView(R.id.token_win_label) public ImageView tokenWinLabel;
    @Injector.InjectView(R.id.prize_token_label) public TextView prizeTokenLabel;
    @Injector.InjectView(R.id.prize_token_bonus_label) public TextView prizeBonusTokenTextView;
    @Injector.InjectView(R.id.prize_token_bonus_layout) public RelativeLayout prizeBonusTokenLayout;

    /**
     * Null until the server amount arrives; the back key handler and onLogin both read this to
     * know whether a result is held yet.
     */
    Integer wonTokens;
    int baseWonTokens = 0;

    private final ObservableTickableTimer tickableTimer = new ObservableTickableTimer();
    private int numTimerTicks = 0;
    private final int BOX_SHAKE_SECONDS = 3;

    /**
     * Main-looper handler used for the shake delay and the prize reveal, so onPause can cancel
     * both with one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    boolean hasShakenEnough;
    boolean isVideoReward;
    boolean didExplosion;

    private Animation boxJump;

    /**
     * Runs 800 ms after the shake starts; explodes only if the amount is already here, otherwise
     * the server callback explodes when it lands because hasShakenEnough is now true.
     */
    private void prepareForResult() {
        hasShakenEnough = true;
        if (null != wonTokens && !didExplosion) {
            doBoxExplosion(wonTokens, baseWonTokens);
        }
    }

    /**
     * Stops the bounce timer and removes the background click listener so further taps on the
     * background do nothing while a request is pending, then resets both flags before the new
     * shake and request begin.
     */
    public void initiateServerCall() {
        tapToOpen.setVisibility(View.INVISIBLE);
        tickableTimer.clear();
        prizeBox.clearAnimation();

        // Shake box for effect
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.box_shake);
        anim.setStartOffset(0);
        prizeBox.startAnimation(anim);
        prizeBoxShadow.startAnimation(anim);
        giftBackground.setOnClickListener(null);
        hasShakenEnough = false;
        didExplosion = false;
        // Guarantees a minimum shake time of 800 ms even when the server answers faster.
        handler.postDelayed(this::prepareForResult, 800);

        if (isVideoReward) {
            core.videoRewardManager.getLatestVideoRewardProperCompensation(new RemoteClient.Callback<AppLovinRewardedVideoCompensation>() {
                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    // A failed video reward request closes the screen with no prize shown.
                    finish();
                    return;
                }

                @Override
                public void onSuccess(AppLovinRewardedVideoCompensation result) throws RemoteClient.FriendlyException {
                    wonTokens = result.totalCompensation;
                    baseWonTokens = result.baseCompensation;
                    // Explodes here only if the shake delay already ran; otherwise
                    // prepareForResult will explode with the stored amounts.
                    if (hasShakenEnough && !didExplosion) {
                        doBoxExplosion(result.totalCompensation, result.baseCompensation);
                    }
                }
            });
        } else {
            core.videoRewardManager.getPeriodicReward(new BaseActivity.UICallback<PeriodicRewardUpdate>() {
                @Override
                public void onResult(PeriodicRewardUpdate result) throws RemoteClient.FriendlyException {
                    wonTokens = result.rewardAmount;
                    baseWonTokens = result.baseRewardAmount;
                    // Same ordering rule as the video branch: the later of the two events triggers
                    // the explosion.
                    if (hasShakenEnough && !didExplosion) {
                        doBoxExplosion(result.rewardAmount, result.baseRewardAmount);
                    }
                }
                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    super.onFailure(failure);
                    finish();
                }
            });
        }
    }

    /**
     * Swallows the back key while a video reward amount is still pending; every other key, and
     * back at any other time, takes the default path.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isVideoReward && null == wonTokens) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentView(R.layout.token_win);

        tapToOpen.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                initiateServerCall();
            }
        });

        // Must be read before the branch below, which picks the flow from it; a missing extra
        // means the periodic reward flow.
        isVideoReward = getIntent().getBooleanExtra("is_video_reward", false);

        // Posted so the background has been measured; the box side is half the smaller dimension,
        // e.g. 1080x1600 gives 540, and the shadow becomes 324 high and 432 wide with a top margin
        // of -281 so it tucks up under the box.
        giftBackground.post(new Runnable() {
            @Override public void run() {
                int height = giftBackground.getHeight();
                int width = giftBackground.getWidth();
                int size = Math.min(height / 2, width / 2);

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) prizeBox.getLayoutParams();
                lp.height = size;
                lp.width = size;
                prizeBox.setLayoutParams(lp);

                lp = (RelativeLayout.LayoutParams) prizeBoxShadow.getLayoutParams();
                lp.height = (int) (size * .6d);
                lp.width = (int) (size * .8d);
                lp.topMargin = (int) -((double)lp.height / 1.15d);
                prizeBoxShadow.setLayoutParams(lp);

                Animation anim = AnimationUtils.loadAnimation(GiftBoxRewardActivity.this, R.anim.infinite_rotation);
                boxRadium.startAnimation(anim);
            }
        });

        tokenWinLabel.setImageResource(ata.squid.common.R.drawable.you_won);

        // With an amount already held, goes straight to the explosion instead of asking the server
        // again.
        if (null != wonTokens) {
            doBoxExplosion(wonTokens, baseWonTokens);
        } else {
            if (isVideoReward) {
                initiateServerCall();
            } else {
                // The periodic reward waits for a tap on the background (or on tapToOpen) before
                // requesting.
                giftBackground.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        initiateServerCall();
                    }
                });

                if (null == boxJump) {
                    boxJump = AnimationUtils.loadAnimation(this, R.anim.prize_box_bounce);
                }

                // Each timer tick calls onTick, which drives the idle bounce.
                tickableTimer.addObserver(this);
                tickableTimer.start(true);
            }
        }

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Clearing all handler posts also drops a pending prepareForResult or prize reveal, so a pause
     * inside those windows can leave the box unexploded.
     */
    @Override
    public void onPause() {
        super.onPause();
        tickableTimer.clear();
        handler.removeCallbacksAndMessages(null);
        if (null != boxRadium) {
            boxRadium.clearAnimation();
        }
        if (null != prizeRadium) {
            prizeRadium.clearAnimation();
        }
    }

    /**
     * Bounces on ticks 0, 3, 6 and so on, giving the box a rest between jumps.
     */
    @Override
    public void onTick() {
        if (0 == numTimerTicks%3) {
            boxJump.setStartOffset(0);
            prizeBox.startAnimation(boxJump);
        }

        ++numTimerTicks;
    }

    /**
     * Sets didExplosion first so any later server or shake callback skips a second explosion, and
     * stops the bounce and shake before starting the explode and flash animations.
     */
    public void doBoxExplosion(final int wonTokens, final int baseWonTokens) {
        didExplosion = true;
        prizeBox.clearAnimation();
        prizeBoxShadow.clearAnimation();
        tickableTimer.clear();
        // Show the prize once the flash has played
        handler.postDelayed(
            () -> {
                // Runs 350 ms later, after the flash, and clears the box and overlay animations
                // left over from the explosion.
                showPrize(wonTokens, baseWonTokens);
                prizeBox.clearAnimation();
                prizeBoxShadow.clearAnimation();
                overlay.clearAnimation();
            }, 350L
        );

        // box explodes
        Animation anim = AnimationUtils.loadAnimation(GiftBoxRewardActivity.this, R.anim.box_explode);
        anim.setStartOffset(0);
        prizeBox.startAnimation(anim);
        prizeBoxShadow.startAnimation(anim);

        anim = AnimationUtils.loadAnimation(GiftBoxRewardActivity.this, R.anim.box_flash);
        anim.setStartOffset(0);
        overlay.startAnimation(anim);
        overlay.setVisibility(View.VISIBLE);
    }

    /**
     * Splits the total into base and bonus only when the base is between 1 and the total: a total
     * of 15 with base 10 shows 10 and +5, while a base of 0 or above the total shows the total
     * with no bonus row.
     */
    public void showPrize(int params, int baseTokens) {
        Integer bonusTokensTextWon = 0;
        Integer tokensToShow;
        if (0 < baseTokens && baseTokens <= params) {
            tokensToShow = baseTokens;
            bonusTokensTextWon = params - baseTokens;
        } else {
            tokensToShow = params;
        }
        prizeTokenLabel.setText(String.format(Locale.US, "%d", tokensToShow));
        if (0 < bonusTokensTextWon) {
            prizeBonusTokenLayout.setVisibility(View.VISIBLE);
            prizeBonusTokenTextView.setText("+" + bonusTokensTextWon);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) prizeTokenBottomText.getLayoutParams();
            // Extra space under the token text when the bonus row is shown; layout params are in
            // pixels.
            lp.topMargin = 30;
            prizeTokenBottomText.setLayoutParams(lp);
        } else {
            prizeBonusTokenLayout.setVisibility(View.GONE);
        }

        prizeBackground.setVisibility(View.VISIBLE);
        giftBackground.setVisibility(View.GONE);
        boxRadium.clearAnimation();

        // Posted so the prize background has been laid out after becoming visible before the coin
        // animations use its size.
        prizeBackground.post(new Runnable() {
            @Override public void run() {
                Animation anim = AnimationUtils.loadAnimation(GiftBoxRewardActivity.this, R.anim.infinite_rotation);
                prizeRadium.startAnimation(anim);

                int coinsToDraw = 25;
                List<ImageView> coins = new ArrayList<>();

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for (int i = 0; i < coinsToDraw; i++) {
                    // Inflated without a parent, so the coin gets its layout params from addView
                    // below.
                    ImageView coin = (ImageView) inflater.inflate(R.layout.imageview, null);
                    coins.add(coin);
                    prizeBackground.addView(coin);

                    Random random = new Random();
                    // Start x lies in [-0.05, 0.95) of the parent width and stays fixed, so each
                    // coin falls straight down from 0.15 above the top to the bottom edge.
                    float fromX = random.nextFloat() - .05f;
                    float toX = fromX;
                    float offsetY = -.15f;

                    anim = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                        Animation.RELATIVE_TO_PARENT, offsetY, Animation.RELATIVE_TO_PARENT, 1.0f
                    );
                    anim.setDuration(3000);
                    anim.setFillBefore(true);
                    anim.setFillAfter(true);
                    anim.setFillEnabled(true);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setRepeatCount(Animation.INFINITE);
                    anim.setRepeatMode(Animation.RESTART);
                    // Each 3000 ms fall repeats forever; a random start offset of 0 to 2999 ms
                    // staggers the 25 coins so they do not fall in step.
                    anim.setStartOffset(random.nextInt(3000));
                    coin.startAnimation(anim);

                    // Chooses one of the three coin drawables with equal chance.
                    int coinSelector = random.nextInt(3);
                    switch (coinSelector) {
                        case 0: {
                            coin.setImageResource(ata.squid.common.R.drawable.coins_a);
                            break;
                        }
                        case 1: {
                            coin.setImageResource(ata.squid.common.R.drawable.coins_b);
                            break;
                        }
                        case 2: {
                            coin.setImageResource(ata.squid.common.R.drawable.coins_c);
                            break;
                        }
                    }
                }
            }
        });
    }
}
