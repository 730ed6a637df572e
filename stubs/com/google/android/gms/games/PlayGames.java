// Stand-in for com.google.android.gms.games.PlayGames (Play Games Services v2, not served): hands out the
// stand-in sign-in and achievements clients.
package com.google.android.gms.games;

import android.app.Activity;

public class PlayGames {
    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }
}
