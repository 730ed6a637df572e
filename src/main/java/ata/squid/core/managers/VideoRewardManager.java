/*
 * Sends the video reward and prize wheel requests to the server through the shared client, with
 * one game/video_reward endpoint per method, and hands each reply to the caller's callback. In all
 * but requestImmediateRewards the callback is wrapped in a ModelCallback, ModelListCallback,
 * RealBooleanCallback or ChainCallback that matches the expected reply type. The claim and wheel
 * calls add the compensation or cost the client currently expects. They read it from the
 * VideoRewardData passed to the constructor, so the values reflect that object's state when the
 * call is made, not when the manager was built.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.squid.core.models.video_reward.AppLovinRewardedVideoCompensation;
import ata.squid.core.models.video_reward.ClaimVideoUpdate;
import ata.squid.core.models.video_reward.PeriodicRewardUpdate;
import ata.squid.core.models.video_reward.VideoRewardData;
import ata.squid.core.models.video_reward.WheelResult;

import com.google.common.collect.ImmutableList;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoRewardManager extends BaseRemoteManager {
    /**
     * Bundle key for the placement name, shared by requestImmediateRewards and skipVideoAd.
     */
    public static final String KEY_PLACEMENT = "placement";

    final VideoRewardData videoRewardData;

    public VideoRewardManager(Client client, VideoRewardData videoRewardData) {
        super(client);

        this.videoRewardData = videoRewardData;
    }

    public void claimVideoReward(RemoteClient.Callback<ClaimVideoUpdate> callback, int videoRewardClaimResultType) {
        Bundle args = new Bundle();

        args.putInt("provider", videoRewardClaimResultType);
        // The compensation this client expects is sent with the provider code, so the server
        // receives what the client thinks it will be awarded.
        args.putLong("expected_video_reward_compensation", videoRewardData.videoRewardCompensation);

        client.performRemoteCall("game/video_reward/claim_video_reward", args, new ModelCallback<>(callback, ClaimVideoUpdate.class));
    }

    public void getLatestVideoRewardProperCompensation(RemoteClient.Callback<AppLovinRewardedVideoCompensation> callback) {
        client.performRemoteCall("game/video_reward/applovin/get_latest_video_reward_proper_compensation", null, new ModelCallback<>(callback, AppLovinRewardedVideoCompensation.class));
    }

    public void getWheelReward(RemoteClient.Callback<WheelResult> callback, String recaptchaToken) {
        Bundle extra = new Bundle();
        extra.putLong("expected_cost", videoRewardData.wheelSpinCost);

        // add the recaptcha token to the bundle
        if(recaptchaToken != null) {
            extra.putString("recaptcha_token", recaptchaToken);
        }

        client.performRemoteCall("game/video_reward/get_wheel_reward", extra, new ModelCallback<>(callback, WheelResult.class));
    }


    public void getWheelRewards(RemoteClient.Callback<ImmutableList<WheelResult>> callback, int numSpins) {
        Bundle args = new Bundle();
        args.putInt("expected_cost", videoRewardData.wheelSpinCost);
        args.putInt("num_spins", numSpins);
        // The result list is taken from the reply's rewards key through ModelListCallback rather
        // than from the reply as a whole.
        client.performRemoteCall("game/video_reward/get_wheel_rewards", args, new BaseRemoteManager.ModelListCallback<>(callback, "rewards", WheelResult.class));
    }

    public void getPeriodicReward(RemoteClient.Callback<PeriodicRewardUpdate> callback) {
        // Unlike the other calls this one sends no argument Bundle, using the overload that takes
        // only the path and the callback.
        client.performRemoteCall("game/video_reward/get_periodic_reward", new ModelCallback<>(callback, PeriodicRewardUpdate.class));
    }

    public void requestImmediateRewards(String placement, RemoteClient.Callback<JSONObject> callback) {
        Bundle extra = new Bundle();
        extra.putString(KEY_PLACEMENT, placement);
        // The caller's callback is passed through unwrapped, so it receives the reply as a
        // JSONObject rather than as a model.
        client.performRemoteCall("game/video_reward/applovin/regen/request_immediate_rewards", extra, callback);
    }

    public void skipVideoAd(RemoteClient.Callback<Boolean> callback, String placement) {
        Bundle args = new Bundle();
        args.putString(KEY_PLACEMENT, placement);
        client.performRemoteCall("game/video_reward/applovin/skip_video_ad/", args, new RealBooleanCallback(callback));
    }

    public void canGetVideoPrizeTokens(RemoteClient.Callback<Boolean> callback) {
        client.performRemoteCall("game/video_reward/applovin/can_get_video_prize_tokens", null, new ChainCallback<Boolean>(callback) {
            @Override
            public Boolean chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
                // The answer is the reply's "boolean" field; if that field is missing, or is
                // neither a boolean nor the string true or false, getBoolean throws JSONException.
                return json.getBoolean("boolean");
            }
        });
    }
}
