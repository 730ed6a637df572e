// Stands in for a class missing from the project's partial copy of the obtaVel ad SDK (src/main/java/com/obtavel):
// the events internal.Rewardable reports and ObtaVelStore handles.
package com.obtavel.android.sdk;

public interface ObtaVelRewardableListener {
    void onRewardableLoaded(ObtaVelRewardable rewardable);

    void onRewardableFailed(ObtaVelRewardable rewardable);

    void onRewardableShow(ObtaVelRewardable rewardable);

    void onRewardableShown(ObtaVelRewardable rewardable);

    void onRewardableDismiss(ObtaVelRewardable rewardable);

    void onRewardableDismissed(ObtaVelRewardable rewardable);

    void onRewardableRewardUser(ObtaVelRewardable rewardable, ObtaVelReward reward);
}
