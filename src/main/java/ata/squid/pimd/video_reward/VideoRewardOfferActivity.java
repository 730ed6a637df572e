/*
 * Shows one rolled reward offer under the "fomo" key and lets the player reroll it, watch a
 * rewarded video (or skip it, when allowed) to claim it, subscribe, or pass. onLogin inflates the
 * layout and reads canSkipAd. It then fills in the reroll cost, the reward and the footer, records
 * the reward image's scale and starts looping background animations. canSkipAd decides which of
 * two footer panels is shown, and which panel's cost views and reroll button are updated. Reroll
 * and watch both run through asynchronous store callbacks, and the four primary buttons are
 * disabled while either request is pending.
 */
package ata.squid.pimd.video_reward;

import android.content.Intent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;
import ata.squid.common.BaseActivity;
import ata.squid.common.profile.BoxOpenCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.collection_pack.CollectionPackRewardRoll;
import ata.squid.core.models.collection_pack.RolledCollectionPackConfig;
import ata.squid.core.models.companion.Companion;
import ata.squid.core.models.companion.CompanionSkin;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.store.MarketplaceUtils;
import ata.squid.pimd.store.subscriptions.SubscriptionsTabActivity;

import com.qwerjk.better_text.MagicTextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoRewardOfferActivity extends BaseActivity {

    /**
     * Set once in onLogin from the rewarded video store's canSkip("fomo"). True selects the
     * subscriber footer and its cost views; false selects the non-subscriber ones.
     */
    private boolean canSkipAd = false;

    // Non-subscriber panel
    @Injector.InjectView(R.id.footer_layout_nonsubscriber)
    private View nonsubscriberFooter;

    @Injector.InjectView(R.id.nonsubscriber_reroll_cost_icon)
    private ImageView nonsubscriberRerollCostIcon;

    @Injector.InjectView(R.id.nonsubscriber_reroll_cost_label)
    private MagicTextView nonsubscriberRerollCostLabel;

    @Injector.InjectView(R.id.nonsubscriber_reroll_button)
    private View nonsubscriberReRollButton;

    @Injector.InjectView(R.id.nonsubscriber_watch_button)
    private View nonsubscriberWatchButton;

    // Subscriber panel
    @Injector.InjectView(R.id.footer_layout_subscriber)
    private View subscriberFooter;

    @Injector.InjectView(R.id.subscriber_reroll_cost_icon)
    private ImageView subscriberRerollCostIcon;

    @Injector.InjectView(R.id.subscriber_reroll_cost_label)
    private MagicTextView subscriberRerollCostLabel;

    @Injector.InjectView(R.id.subscriber_reroll_button)
    private View subscriberReRollButton;

    @Injector.InjectView(R.id.subscriber_watch_button)
    private View subscriberWatchButton;

    // Content panel
    @Injector.InjectView(R.id.video_offer_reward_item_name_label)
    private MagicTextView videoOfferRewardItemNameLabel;

    @Injector.InjectView(R.id.video_offer_reward_image)
    private ImageView videoOfferRewardImage;

    @Injector.InjectView(R.id.video_offer_reward_item_description_label)
    private MagicTextView videoOfferRewardItemDescriptionLabel;

    @Injector.InjectView(R.id.video_offer_reward_item_quantity_label)
    private MagicTextView videoOfferRewardItemQuantityLabel;

    @Injector.InjectView(R.id.video_offer_radium_image)
    private ImageView radiumAnimationImage;

    @Injector.InjectView(R.id.video_offer_glow_image)
    private ImageView glowAnimationImage;

    /**
     * Filled in onLogin from the reward image's scaleX and scaleY. The reroll animation shrinks
     * from these values and grows back to them, so it does not assume a scale of 1.
     */
    private float rewardImageStartScaleX = 1f;
    private float getRewardImageStartScaleY = 1f;

    /**
     * Shown when a points-priced reroll costs more than the player holds. Confirming opens the EC
     * purchase path through MarketplaceUtils; cancelling finishes this activity.
     */
    private void outOfEcFlow() {
        ActivityUtils.showConfirmationDialog(
                VideoRewardOfferActivity.this,
                getBaseContext().getResources().getString(R.string.marketplace_no_ec_message),
                R.string.marketplace_no_ec_ok,
                R.string.marketplace_no_ec_cancel,
                v -> {
                    MarketplaceUtils.openEC(VideoRewardOfferActivity.this);
                },
                v -> {
                    finish();
                });
    }

    /**
     * Runs two 250 ms scale animations about the image's center. The first shrinks the image to
     * zero; in its end listener, setupRewardItem swaps in the newly rolled reward and the second
     * grows the image back to the recorded scale. Putting the swap in the end listener means the
     * new picture only appears once the old one has shrunk away; the name, description and
     * quantity labels change at that same midpoint.
     */
    private void performRerollVisuals() {
        Animation closingAnimation = new ScaleAnimation(
                rewardImageStartScaleX, 0f,
                getRewardImageStartScaleY, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        closingAnimation.setInterpolator(new AccelerateInterpolator());
        closingAnimation.setDuration(250);
        closingAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation openingAnimation = new ScaleAnimation(
                        0f, rewardImageStartScaleX,
                        0f, getRewardImageStartScaleY,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);

                openingAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                openingAnimation.setDuration(250);

                setupRewardItem();
                videoOfferRewardImage.startAnimation(openingAnimation);
            }
        });

        videoOfferRewardImage.startAnimation(closingAnimation);
    }

    /**
     * Both panels' buttons are set, including those in the hidden footer, so neither a reroll nor
     * a watch can start while a request is pending.
     */
    private void setPrimaryButtonsEnabled(boolean enabled) {
        nonsubscriberReRollButton.setEnabled(enabled);
        subscriberReRollButton.setEnabled(enabled);
        nonsubscriberWatchButton.setEnabled(enabled);
        subscriberWatchButton.setEnabled(enabled);
    }

    private void setupFooter() {
        subscriberFooter.setVisibility(canSkipAd ? View.VISIBLE : View.GONE);
        nonsubscriberFooter.setVisibility(!canSkipAd ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the reroll price from the "fomo" rolled pack config, picks the cost views of the
     * visible panel, sets the icon for the currency type and compares the player's holdings with
     * rerollCostAmount. For example, a BALANCE cost of 50 against a balance of 30 dims the button
     * to 0.7 alpha and disables it. A POINTS cost of 50 against 30 points leaves it enabled. An
     * unknown type logs and returns before the label and button are touched, so they keep their
     * previous state.
     */
    private void setupRerollCost() {
        RolledCollectionPackConfig rolledPackConfig = core.collectionPackStore.getRolledCollectionPackConfig("fomo");

        ImageView rerollCostIcon = canSkipAd ? subscriberRerollCostIcon : nonsubscriberRerollCostIcon;
        TextView rerollCostLabel = canSkipAd ? subscriberRerollCostLabel : nonsubscriberRerollCostLabel;
        View rerollButton = canSkipAd ? subscriberReRollButton : nonsubscriberReRollButton;

        boolean hasEnoughCurrency;
        switch (rolledPackConfig.rerollCostType) {
            case ITEM:
                // For ITEM costs, rerollCostId is a tech tree item id; that item's image becomes
                // the icon, and its inventory count is what gets compared.
                Item rerollCostItem = SquidApplication.sharedApplication.techTree.getItem((int) rolledPackConfig.rerollCostId);
                core.mediaStore.fetchItemImage(rerollCostItem.id, false, rerollCostIcon);
                hasEnoughCurrency = core.accountStore.getInventory().getItem(rerollCostItem.id).getCount() >= rolledPackConfig.rerollCostAmount;
                break;
            case POINTS:
                rerollCostIcon.setImageResource(ata.squid.common.R.drawable.icon_ec_medium);
                hasEnoughCurrency = core.accountStore.getBankAccount().getPoints() >= rolledPackConfig.rerollCostAmount;
                break;
            case BALANCE:
                rerollCostIcon.setImageResource(ata.squid.common.R.drawable.icon_cash_medium);
                hasEnoughCurrency = core.accountStore.getBankAccount().getBalance() >= rolledPackConfig.rerollCostAmount;
                break;
            default:
                DebugLog.e("Could not set icon for cost type: " + rolledPackConfig.rerollCostType);
                return;
        }
        rerollCostLabel.setText(String.valueOf(rolledPackConfig.rerollCostAmount));

        // Points are not blocked here; a shortfall leads to the out-of-EC dialog on click
        if (!hasEnoughCurrency && rolledPackConfig.rerollCostType != RolledCollectionPackConfig.RerollCostType.POINTS) {
            rerollButton.setAlpha(0.7f);
            rerollButton.setEnabled(false);
        } else {
            rerollButton.setAlpha(1f);
            rerollButton.setEnabled(true);
        }
    }

    /**
     * Shows the reward currently held by the video reward offer store. A null roll only logs,
     * leaving the views as they were. EVENT_PROGRESS falls through to the ITEM branch, so its
     * rewardId is looked up as a tech tree item. PET shows the companion's default skin image,
     * while PET_SKIN shows the skin's own image. An unknown type returns before the quantity label
     * is set, so the old quantity stays visible.
     */
    private void setupRewardItem() {
        CollectionPackRewardRoll rewardRoll = core.videoRewardOfferStore.getRolledReward();
        if (rewardRoll == null) {
            DebugLog.e("Reward roll is null. Cannot set reward item.");
            return;
        }

        switch (rewardRoll.rewardType) {
            case EVENT_PROGRESS:
            case ITEM:
                Item rewardItem = SquidApplication.sharedApplication.techTree.getItem((int) rewardRoll.rewardId);
                core.mediaStore.fetchItemImage(rewardItem.id, false, videoOfferRewardImage);
                videoOfferRewardItemNameLabel.setText(rewardItem.name);
                videoOfferRewardItemDescriptionLabel.setText(rewardItem.getDescription());
                break;
            case PET:
                Companion rewardCompanion = SquidApplication.sharedApplication.techTree.getCompanion((int) rewardRoll.rewardId);
                core.mediaStore.fetchPetSkinImage(rewardCompanion.default_skin_id, false, videoOfferRewardImage);
                videoOfferRewardItemNameLabel.setText(rewardCompanion.name);
                videoOfferRewardItemDescriptionLabel.setText(rewardCompanion.description);
                break;
            case PET_SKIN:
                CompanionSkin rewardSkin = SquidApplication.sharedApplication.techTree.getCompanionSkin((int) rewardRoll.rewardId);
                core.mediaStore.fetchPetSkinImage(rewardSkin.skinId, false, videoOfferRewardImage);
                videoOfferRewardItemNameLabel.setText(rewardSkin.name);
                videoOfferRewardItemDescriptionLabel.setText(rewardSkin.description);
                break;
            default:
                DebugLog.e("Could not set icon for reward type: " + rewardRoll.rewardType + " with id: " + rewardRoll.rewardId);
                return;
        }

        // The amount is formatted through the video_offer_item_quantity string resource rather
        // than shown as a bare number.
        videoOfferRewardItemQuantityLabel.setText(ActivityUtils.tr(R.string.video_offer_item_quantity, rewardRoll.amount));
    }

    /**
     * The radium image turns a full 360 degrees every 14 seconds, forever, at constant speed
     * because of the linear interpolator. The glow scales from 0.8 to 1.2 times its current scale
     * values over 2 seconds, then reverses, and repeats without end. With a glow scale of 1.0 that
     * gives 0.8 to 1.2 and back every 4 seconds.
     */
    private void startDisplayAnimations() {
        RotateAnimation animation = new RotateAnimation(
                0f,
                360f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);

        animation.setDuration(14000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);

        radiumAnimationImage.startAnimation(animation);

        float startScaleX = glowAnimationImage.getScaleX();
        float startScaleY = glowAnimationImage.getScaleY();
        ScaleAnimation growAnimation = new ScaleAnimation(
                startScaleX * 0.8f, startScaleX * 1.2f,
                startScaleY * 0.8f, startScaleY * 1.2f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);

        growAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        growAnimation.setRepeatMode(Animation.REVERSE);
        growAnimation.setRepeatCount(Animation.INFINITE);
        growAnimation.setDuration(2000);

        glowAnimationImage.startAnimation(growAnimation);
    }

    /**
     * The order matters. canSkipAd must be read before setupRerollCost and setupFooter, because
     * both use it to choose a panel. The image scale is recorded once setup is done, so it becomes
     * the base the reroll animation returns to.
     */
    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentView(R.layout.video_reward_offer);

        canSkipAd = core.rewardedVideoStore.canSkip("fomo");

        setupRerollCost();
        setupRewardItem();
        setupFooter();

        rewardImageStartScaleX = videoOfferRewardImage.getScaleX();
        getRewardImageStartScaleY = videoOfferRewardImage.getScaleY();

        View headerLayout = findViewById(R.id.video_offer_header_layout);
        // bringToFront raises the header above its sibling views in the parent, so the animated
        // images underneath do not draw over it.
        headerLayout.bringToFront();

        startDisplayAnimations();
    }

    /**
     * Passing closes the offer directly; no confirmation dialog is shown from here.
     */
    public void onPassClicked(View v) {
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    /**
     * A points-priced reroll the player cannot afford goes to the out-of-EC dialog without
     * contacting the server. Other currencies are already blocked by setupRerollCost disabling the
     * button. The list the reroll returns is ignored; the new reward is read back from the store
     * by setupRewardItem partway through the animation.
     */
    public void onRerollClicked(View v) {
        RolledCollectionPackConfig config = core.collectionPackStore.getRolledCollectionPackConfig("fomo");

        if (config.rerollCostType == RolledCollectionPackConfig.RerollCostType.POINTS) {
            if (core.accountStore.getBankAccount().getPoints() < config.rerollCostAmount) {
                outOfEcFlow();
                return;
            }
        }

        setPrimaryButtonsEnabled(false);

        core.videoRewardOfferStore.rerollCollectionPack(new RemoteClient.Callback<List<CollectionPackRewardRoll>>() {
            @Override
            public void onSuccess(List<CollectionPackRewardRoll> value) {
                // Re-enabling every button first and then calling setupRerollCost lets the
                // affordability check disable the reroll button again if the reroll spent the
                // player's last currency.
                setPrimaryButtonsEnabled(true);
                setupRerollCost();
                performRerollVisuals();
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                // On failure the shown reward and cost are left unchanged; only the buttons are
                // restored and the server's friendly message is toasted.
                setPrimaryButtonsEnabled(true);
                DebugLog.e("Could not re-roll rewards");
                ActivityUtils.makePrettyToast(VideoRewardOfferActivity.this, failure.friendlyMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens the subscriptions screen and closes this offer so that back navigation does not return
     * to it.
     */
    public void onSubscribeClicked(View v) {
        startActivity(new Intent(this, SubscriptionsTabActivity.class));
        finish();
    }

    /**
     * Watches, or skips, the video for "fomo", sending {"context": "fomo"} as callback data. On
     * success it builds a BoxOpenCommonActivity intent: the box id comes from the pack config, and
     * the reward items and companions go in as JSON strings. Companion skins are added only when
     * that field is present and non-empty. It then applies player_updates to the account, starts
     * the box-open screen, marks the offer complete and finishes.
     */
    public void onWatchOrSkipClicked(View v) {
        setPrimaryButtonsEnabled(false);

        Map<String, String> callbackData = new HashMap<>();
        callbackData.put("context", "fomo");
        core.rewardedVideoStore.watch("fomo", new JSONObject(callbackData), new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject value) {
                setPrimaryButtonsEnabled(true);
                // We got a reward!
                Intent intent = ActivityUtils.appIntent(BoxOpenCommonActivity.class);

                RolledCollectionPackConfig packConfig = core.collectionPackStore.getRolledCollectionPackConfig("fomo");
                int collectionPackItemId = (int) packConfig.collectionPackItemId;

                intent.putExtra("box_id", collectionPackItemId);
                try {
                    JSONObject packResponse = value.getJSONObject("collection_pack_open_response");
                    intent.putExtra("reward_items", packResponse.getJSONArray("reward_items").toString());
                    intent.putExtra("reward_companions", packResponse.getJSONArray("reward_companions").toString());
                    if (!packResponse.isNull("reward_companion_skins") &&  packResponse.getJSONArray("reward_companion_skins").length()>0)
                        intent.putExtra("reward_companion_skins", packResponse.getJSONArray("reward_companion_skins").toString());
                    JSONObject playerUpdates = packResponse.getJSONObject("player_updates");
                    core.accountStore.update(playerUpdates);
                } catch (JSONException | RemoteClient.FriendlyException e) {
                    // A malformed response, or an account update that throws, goes through the
                    // same onFailure path with the INVALID_RESPONSE message. The early return
                    // means no box screen opens and the offer is not completed.
                    onFailure(new RemoteClient.Failure(ErrorMessage.INVALID_RESPONSE.getMessage(), e));
                    return;
                }
                VideoRewardOfferActivity.this.startActivity(intent);
                VideoRewardOfferActivity.this.core.videoRewardOfferStore.completeOffer();

                finish();
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                setPrimaryButtonsEnabled(true);
                DebugLog.e("Could not watch video: " + failure.friendlyMessage);
                ActivityUtils.makePrettyToast(VideoRewardOfferActivity.this, failure.friendlyMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
