package com.obtavel.android.sdk;

import android.content.Context;
import android.view.ViewGroup;

import com.obtavel.android.sdk.internal.Rewardable;

import java.util.Map;

public abstract class ObtaVelRewardable {

    /**
     * Retrieve a new instance of obtaVelRewardable that can be used to retrieve and show rewarded video ads for your
     * app. The instance returned is based on the ad unit ID, reward context and an optional parameter object
     * passed in to help resolve the ad.
     *
     * @param activity The current activity to associate the obtaVelRewardable instance with.
     * @param adUnitId     The ad unit ID to associate with this obtaVelRewardable.
     * @param parameters A mapping containing optional parameters to help resolve the ad along with the given reward
     *                    information.
     * @return A valid obtaVelRewardable instance for retrieving and playing rewarded advertisements.
     */
    public static ObtaVelRewardable getRewardable(Context activity, String adUnitId, Map<String,String> parameters) {

        // The instance comes from the internal Rewardable factory; parameters may be null, as the
        // two-argument overloads pass.
        return Rewardable.getRewardable(activity, adUnitId, parameters);
    }

    // Loops forever without returning.
    public static ObtaVelRewardable getRewardable(ViewGroup viewGroup, String adUnitId, Map<String,String> parameters) {

        while (true) {

        }
    }

    /**
     * Retrieve a new instance of obtaVelRewardable that can be used to retrieve and show rewarded video ads for your
     * app. The instance returned is based on the ad unit ID and reward context.
     *
     * @param activity The current activity to associate the obtaVelRewardable instance with.
     * @param adUnitId     The ad unit ID to associate with this obtaVelRewardable.
     * @return A valid obtaVelRewardable instance for retrieving and playing rewarded advertisements.
     */
    public static ObtaVelRewardable getRewardable(Context activity, String adUnitId) {

        // Same as the three-argument form with no optional parameters.
        return getRewardable(activity, adUnitId, null);
    }

    /**
     * Retrieve a new instance of obtaVelRewardable for the context of the given view group.
     *
     * @param viewGroup The view group whose context is associated with the obtaVelRewardable instance.
     * @param adUnitId     The ad unit ID to associate with this obtaVelRewardable.
     * @return A valid obtaVelRewardable instance.
     */
    public static ObtaVelRewardable getRewardable(ViewGroup viewGroup, String adUnitId) {

        // Calls the Context overload through viewGroup.getContext(), so a null viewGroup throws
        // NullPointerException.
        return getRewardable(viewGroup.getContext(), adUnitId, null);
    }

    /**
     * Set the rewardable listener that this rewardable should use to notify the application.
     *
     * @param listener The rewardable listener to set for this Rewardable.
     */
    public abstract void setListener(ObtaVelRewardableListener listener);

    /**
     * Load an ad associated with a ObtaVelRewardable instance.
     */
    public abstract void loadAd();

    /**
     * Load an ad associated with a ObtaVelRewardable instance.
     *
     * @param parameters Optional parameters passed in to help resolve the ad.
     */
    public abstract void loadAd(Map<String, String> parameters);

    /**
     * Show an ad associated with a ObtaVelRewardable instance.
     */
    public abstract void showAd();

    /**
     * @return Returns whether or not there is a ObtaVelRewardable ad currently available
     * and ready to be shown.
     */
    public abstract boolean isAdReady();
}
