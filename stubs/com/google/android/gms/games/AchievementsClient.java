// Stand-in for com.google.android.gms.games.AchievementsClient (Play Games Services v2, not served):
// nothing is sent.
package com.google.android.gms.games;

public class AchievementsClient {
    public void unlock(String achievementId) {
    }
}
