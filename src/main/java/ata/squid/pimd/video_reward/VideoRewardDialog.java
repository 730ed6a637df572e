/*
 * Dialog fragment that offers a rewarded video in exchange for prize tokens. It shows how many
 * tokens one video pays, plus a bonus while the player's VIP lounge time has not run out, and how
 * many tokens the player holds now. onCreate reads and clears a one-time flag in shared
 * preferences, and onViewCreated uses that flag to open a warning dialog the first time. When ads
 * are disabled or Wi-Fi only, the watch button opens the preferences tab of settings; otherwise it
 * dismisses the dialog and runs showVideoAd. showVideoAd asks the video reward manager for an ad,
 * plays it and, on success, opens the gift box reward screen.
 */
package ata.squid.pimd.video_reward;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.squid.common.BaseActivity;
import ata.squid.common.BaseDialogFragment;
import ata.squid.common.video_ads.AppLovinVideoManager;
import ata.squid.common.video_ads.VideoAdUserPreferences;
import ata.squid.common.video_reward.GiftBoxRewardCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.settings.SettingsPagerActivity;

import com.safedk.android.utils.Logger;

public class VideoRewardDialog extends BaseDialogFragment {

    /**
     * Set in onCreate from the stored flag and read at the end of onViewCreated; it is true only
     * while the flag has never been written.
     */
    private boolean showWarning = false;
    /**
     * Name of the private preferences file that holds the show_warning flag.
     */
    private static final String VIDEO_PREF = "video_reward_prefs";

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Supplies no extras to view-model factories.
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Translucent, title-less theme, so the layout's own modal background is what covers the
        // screen.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);

        SharedPreferences pref = getActivity().getSharedPreferences(VIDEO_PREF, Context.MODE_PRIVATE);
        // get a value from pref, return true if not exist
        // true, for only display the warning the first time
        boolean showAdddedWarning = pref.getBoolean("show_warning", true);
        // mark preference as false, so next time we won't show warnings
        pref.edit().putBoolean("show_warning", false).commit();
        // The flag is committed as false before this line runs, so any later dialog reads false,
        // even if this one never reaches onViewCreated.
        showWarning = showAdddedWarning;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.watch_video_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView prizeTokenText = view.findViewById(R.id.prize_tokens_quantity_text);
        // if player has vipLounge perks => show bonus sign
        Integer prizeTokenBonus = null;
        ImageView bonusIcon = view.findViewById(R.id.video_reward_dialog_bonus_icon);
        Long expireDate = core.accountStore.getVipLoungeExpireDate();
        // The bonus applies only while the expiry is strictly later than server time; a null
        // expiry means no bonus.
        if (expireDate != null && expireDate - core.getCurrentServerTime() > 0) {
            // VIP lounge item
            Item bonus = core.techTree.getItem(22486);
            // A null or zero percentage leaves prizeTokenBonus null, so only the base count is
            // shown.
            if (bonus.prizeRewardTokenBonusPercentage != null && bonus.prizeRewardTokenBonusPercentage != 0) {
                int prizeToken = SquidApplication.sharedApplication.videoRewardData.videoRewardCompensation;
                // The bonus is that percentage of the base compensation, truncated toward zero by
                // the int cast. For example, 25 percent of 10 tokens is 2.5, shown as 2.
                double dTemp = (bonus.prizeRewardTokenBonusPercentage * prizeToken / 100d);
                prizeTokenBonus = (Integer) (int) dTemp;
            }
        }
        String text;
        // With a bonus, the string carries both the base and the bonus counts and the bonus icon
        // is shown. Without one, only the base count appears and the icon is hidden.
        if (prizeTokenBonus != null) {
            text = ActivityUtils.tr(R.string.video_reward_dialog_quantity_string,
                    Integer.toString(SquidApplication.sharedApplication.videoRewardData.videoRewardCompensation),
                    Integer.toString(prizeTokenBonus)).toString();
            bonusIcon.setVisibility(View.VISIBLE);
        } else {
            text = Integer.toString(SquidApplication.sharedApplication.videoRewardData.videoRewardCompensation);
            bonusIcon.setVisibility(View.GONE);
        }
        prizeTokenText.setText(getString(R.string.spinner_video_reward_token, text));

        PlayerItem prizeTokenItem = SquidApplication.sharedApplication.accountStore.getInventory().getPrizeTokenItem();

        // Stays 0 when the inventory has no prize-token item.
        String currentPrizeTokenCount = "0";
        if (prizeTokenItem != null) {
            currentPrizeTokenCount = Integer.toString(prizeTokenItem.getCount());
        }

        TextView currentPrizeTokensText = view.findViewById(R.id.current_prize_tokens_text);
        currentPrizeTokensText.setText(ActivityUtils.tr(R.string.video_reward_dialog_current_prize_token_string, currentPrizeTokenCount));

        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        // A tap on the dimmed area outside the dialog closes it.
        view.findViewById(R.id.dialog_modal_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // An empty listener on the dialog body consumes taps, so they do not reach the background
        // view that dismisses.
        view.findViewById(R.id.dialog_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });

        VideoAdUserPreferences.Status preference = VideoAdUserPreferences.getInstance().getAdDisplayPrefs();
        View watchButton = view.findViewById(R.id.watch_button);
        TextView watchButtonText = view.findViewById(R.id.watch_button_text);
        TextView watchButtonTextNoVideo = view.findViewById(R.id.watch_button_text_no_video);
        TextView watchButtonTextDisabled = view.findViewById(R.id.watch_button_text_disabled);
        TextView watchButtonTextDisabled1 = view.findViewById(R.id.watch_button_text_disabled1);

        // In both disabled states the watch button becomes a link to settings, and a status label
        // replaces the watch text.
        if(preference == VideoAdUserPreferences.Status.ADS_DISABLED ||
                preference == VideoAdUserPreferences.Status.DATA_DISABLED){
            watchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent settings = new Intent(getContext(),SettingsPagerActivity.class);
                    // tabIndex selects the preferences tab when the settings screen opens.
                    settings.putExtra("tabIndex", SettingsPagerActivity.SettingsTab.PREFERENCES.index);
                    // Goes through the helper below, which skips a null intent.
                    startActivityLogged(VideoRewardDialog.this, settings);
                    dismiss();
                }
            });
            watchButtonText.setVisibility(View.GONE);
            watchButtonTextNoVideo.setVisibility(View.GONE);
            watchButtonTextDisabled.setVisibility(View.VISIBLE);
            watchButtonTextDisabled1.setVisibility(View.VISIBLE);
            if(preference == VideoAdUserPreferences.Status.ADS_DISABLED){
                watchButtonTextDisabled.setText("DISABLED");
            }else{
                watchButtonTextDisabled.setText("WiFi ONLY");
            }
        }else {
            // Both watch texts start out visible; the availability check below hides one of them.
            watchButtonText.setVisibility(View.VISIBLE);
            watchButtonTextNoVideo.setVisibility(View.VISIBLE);
            watchButtonTextDisabled.setVisibility(View.GONE);
            watchButtonTextDisabled1.setVisibility(View.GONE);

            watchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs in this order: dismiss, keep the login across the next activity switch,
                    // log the event, then start the ad flow.
                    dismiss();
                    getBaseActivity().keepLoginOnNextActivitySwitch();
                    core.metricsManager.pingEvent("android-other_video_watch");
                    showVideoAd();
                }
            });

            // When no video can be shown, the button is disabled and only the no-video text stays.
            // Otherwise only the watch text stays.
            if (SquidApplication.sharedApplication.videoRewardData.canShowVideo()) {
                watchButtonTextNoVideo.setVisibility(View.GONE);
                watchButton.setEnabled(true);
            } else {
                watchButtonText.setVisibility(View.GONE);
                watchButton.setEnabled(false);
            }
        }

        // now show the warning dialog if this is the first time
        if (showWarning) {
            // show the warning dialog
            VideoRewardWarningDialog dialog = new VideoRewardWarningDialog();
            // Shown through the activity's fragment manager rather than as a child of this dialog.
            dialog.show(getActivity().getSupportFragmentManager(), VideoRewardWarningDialog.class.getName());
        }

        View xCloseButton = view.findViewById(R.id.x_close_button);
        xCloseButton.setOnClickListener((v)-> {
            dismiss();
        });
    }
    /**
     * Asks the video reward manager for an ad, with a progress dialog reading Loading Video...,
     * then passes the boolean result to watchVideoReward under the reward_wheel tag. A successful
     * watch starts the gift box reward activity, marked as a video reward, through
     * startPostAdActivity. A failed watch does nothing here.
     */
    private void showVideoAd() {
        final BaseActivity activity = getBaseActivity();
        core.videoRewardManager.skipVideoAd(new BaseDialogFragment.ProgressCallback<Boolean>(activity, "Loading Video...") {
            @Override
            public void onResult(Boolean isEventIdNone) {
                // The activity was captured in a local before the asynchronous call, so these
                // callbacks use it rather than looking it up from this fragment again.
                core.videoRewardData.watchVideoReward(activity, isEventIdNone, "reward_wheel", new AppLovinVideoManager.AdWatchedCallback() {
                    @Override
                    public void onAdWatchSuccess() {
                        Intent i = ActivityUtils.appIntent(GiftBoxRewardCommonActivity.class);
                        i.putExtra("is_video_reward", true);
                        // Android requires NEW_TASK when an activity is started from a context
                        // that is not an activity.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        core.videoRewardData.startPostAdActivity(i);
                    }
                    @Override
                    public void onAdWatchFailure() {
                    }
                });
            }
        }, "reward_wheel");
    }

    /**
     * Logs the call, then starts the intent from the fragment; a null intent is logged but never
     * started.
     */
    public static void startActivityLogged(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }
}
