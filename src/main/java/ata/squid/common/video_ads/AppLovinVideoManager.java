/*
 * Wraps the AppLovin MAX SDK for rewarded video. It sets up the SDK once per process with the
 * privacy-flow settings and the user id, then loads a rewarded ad and reports how it went.
 * initializeMediation runs a small state machine guarded by stateLock. Callers' success runnables
 * wait in a concurrent queue and are drained on the main thread once the state allows.
 * startLoadingAd must run before showAd or isAdReady can see an ad, and showAd stores a one-shot
 * AdWatchedCallback that onUserRewarded or onAdDisplayFailed fires and then clears.
 */
package ata.squid.common.video_ads;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ata.core.util.DebugLog;
import ata.squid.common.R;
import ata.squid.core.application.SquidApplication;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AppLovinVideoManager implements MaxRewardedAdListener {

    private static final String LOG_TAG = "applovin_video_manager";

    /**
     * Drains the queue on the main looper in one posted task, polling until it is empty so
     * runnables added meanwhile also run; queued callbacks therefore never run on the caller's
     * thread.
     */
    private void ExecuteAppLovinCallbackQueue() {
        new Handler(Looper.getMainLooper()).post(() -> {
            while (true) {
                Runnable next = appLovinCallbackQueue.poll();
                if (next == null) {
                    return;
                }
                next.run();
            }
        });
    }

    /**
     * USER_CHANGED is transient: initializeMediation sets it and returns to INITIALIZED within the
     * same locked block.
     */
    public enum AppLovinInitState {
        NOT_STARTED,
        INITIALIZING,
        INITIALIZED,
        USER_CHANGED,
    }

    // keeps track of current user id in applovin
    private int userId;
    // volatile keyword used so we can read this variable and see
    // updated values if in another thread. only checking whether we have started a
    // an init operation.
    private volatile AppLovinInitState appLovinState = AppLovinInitState.NOT_STARTED;

    /**
     * Holds pending success runnables; concurrent because items are added outside stateLock and
     * polled on the main thread.
     */
    private final Queue<Runnable> appLovinCallbackQueue = new ConcurrentLinkedQueue<>();
    private final Object stateLock = new Object();

    public interface AdWatchedCallback {
        void onAdWatchSuccess();

        void onAdWatchFailure();
    }

    /**
     * Set by startLoadingAd; null until then.
     */
    private MaxRewardedAd rewardedAd;
    /**
     * One-shot listener for the current showAd call, cleared after it fires.
     */
    private AdWatchedCallback onAdWatchedCallback;

    /**
     * Points the terms and privacy-policy flow at the project's URLs, sets the user id, then
     * starts SDK initialization; success, if given, runs from the SDK's completion callback.
     */
    public void initializeAppLovin(Context context, int userId, Runnable success) {
        Log.v(LOG_TAG, "created new app lovin video manager");
        AppLovinSdkSettings settings = AppLovinSdk.getInstance(context).getSettings();
        settings.getTermsAndPrivacyPolicyFlowSettings().setEnabled(true);
        settings.getTermsAndPrivacyPolicyFlowSettings().setPrivacyPolicyUri(Uri.parse(context.getString(R.string.project_privacy_url)));
        settings.getTermsAndPrivacyPolicyFlowSettings().setTermsOfServiceUri(Uri.parse(context.getString(R.string.project_tos_url)));
        settings.getTermsAndPrivacyPolicyFlowSettings().setShowTermsAndPrivacyPolicyAlertInGdpr( true );
        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration
                .builder(SquidApplication.sharedApplication.metaData.appLovinSdkKey(), context)
                .setMediationProvider("max")
                .build();
        settings.setUserIdentifier(String.valueOf(userId));
        AppLovinSdk.getInstance(context).initialize(initConfig, sdk -> {

            if (success != null) {
                success.run();
            }

        });
    }

    /**
     * Queues success before taking the lock, so a caller arriving while INITIALIZING is still
     * served when the pending init completes.
     */
    public void initializeMediation(Context context, int userId, Runnable success) {

        if (success != null) {
            appLovinCallbackQueue.add(success);
        }

        synchronized (stateLock) {

            // handle case where we are already initialized and userId updates
            if (appLovinState == AppLovinInitState.INITIALIZED &&
                    userId != this.userId) {
                appLovinState = AppLovinInitState.USER_CHANGED;
            }

            switch (appLovinState) {
                case USER_CHANGED:
                    // we have been initialized but we had an updated user
                    AppLovinSdk.getInstance(context).getSettings().setUserIdentifier(String.valueOf(userId));
                    this.userId = userId;
                    appLovinState = AppLovinInitState.INITIALIZED;

                    ExecuteAppLovinCallbackQueue();
                    break;
                case NOT_STARTED:
                    // we have not been initialized, or the first user logged in
                    appLovinState = AppLovinInitState.INITIALIZING;

                    try {
                        // Only synchronous exceptions reach the catch; userId and INITIALIZED are
                        // set later, inside the SDK's completion callback.
                        initializeAppLovin(context, userId, () -> {

                            this.userId = userId;
                            appLovinState = AppLovinInitState.INITIALIZED;
                            ExecuteAppLovinCallbackQueue();

                        });
                    } catch (final Exception e) {
                        // only need to check if not successful
                        if (appLovinState != AppLovinInitState.INITIALIZED) {
                            // we failed to initialize so reset state
                            appLovinState = AppLovinInitState.NOT_STARTED;

                            ExecuteAppLovinCallbackQueue();
                        }
                        DebugLog.e(LOG_TAG, e.getLocalizedMessage(), e);
                    }
                    break;
                case INITIALIZING:
                    // we must be initializing so we already added to the queue
                    // and will be notified later once initialized
                    break;
                case INITIALIZED:
                    ExecuteAppLovinCallbackQueue();
                    break;
            }

        }

    }

    public boolean isAdReady() {
        if (rewardedAd == null) return false;
        return rewardedAd.isReady();
    }

    /**
     * Tells the app's reward data and rewarded-video store that an ad is available.
     */
    @Override
    public void onAdLoaded(MaxAd ad) {
        Log.v(LOG_TAG, "Ad is loaded");
        SquidApplication.sharedApplication.videoRewardData.requestAdSuccess();
        SquidApplication.sharedApplication.rewardedVideoStore.onAdLoaded();

    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        Log.v(LOG_TAG, "Ad is loaded");
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onAdHidden(MaxAd ad) {

    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // After one firing the field is null, so a repeated event only logs.
        if (onAdWatchedCallback == null) {
            Log.e(LOG_TAG, "Ad display failed and no onAdWatchedCallback for placement: " + ad.getPlacement());
            return;
        }
        onAdWatchedCallback.onAdWatchFailure();
        onAdWatchedCallback = null;
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        Log.v(LOG_TAG, "USER SHOULD BE REWARDED");
        if (onAdWatchedCallback == null) {
            Log.e(LOG_TAG, "Ad display succeeded and no onAdWatchedCallback for placement: " + ad.getPlacement());
            return;
        }
        onAdWatchedCallback.onAdWatchSuccess();
        onAdWatchedCallback = null;
    }

    public void setHasUserConsent(boolean hasUserConsent, Context context){
        AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, context);
    }

    /**
     * Requires startLoadingAd first, since rewardedAd is null before that; replaces any callback
     * still pending from an earlier call.
     */
    public void showAd(String placement, AdWatchedCallback onAdWatchedCallback) {
        this.onAdWatchedCallback = onAdWatchedCallback;
        rewardedAd.showAd(placement);
    }

    /**
     * Fetches the rewarded ad for the configured unit id and registers this manager as its
     * listener, so load and reward events arrive here, then starts loading.
     */
    public void startLoadingAd(Activity activity) {

        rewardedAd = MaxRewardedAd.getInstance(activity.getResources().getString(R.string.max_ad_unit_id), activity);
        rewardedAd.setListener(this);
        rewardedAd.loadAd();

    }
}
