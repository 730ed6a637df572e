/*
 * Connects the game to Google Play Games sign-in and achievements. Construction initializes the
 * Play Games SDK; tryAutoSignIn then checks the existing authentication once per store instance.
 * When the player is authenticated, achievement unlocks are enabled and every achievement level
 * the player already holds is pushed to Play Games. Until that happens, unlockAchievement does
 * nothing.
 */
package ata.squid.core.stores;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerAchievement;
import ata.squid.core.models.tech_tree.Achievement;
import ata.squid.core.models.tech_tree.TechTree;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.tasks.Task;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class GooglePlayGamesStore {
    /**
     * Set only by a successful authenticated sign-in check, and never cleared afterwards.
     */
    private boolean isPlayServicesAvailable = false;
    /**
     * Set before the check starts, so a failed or unauthenticated result is not retried through
     * tryAutoSignIn.
     */
    private boolean hasTriedAutoSignIn = false;

    public GooglePlayGamesStore(Context context) {
        PlayGamesSdk.initialize(context);
    }

    private void onSignInComplete(Activity activity,
                                  Task<AuthenticationResult> result) {
        // Failed task and unauthenticated result both leave unlocks disabled.
        if (!result.isSuccessful()) {
            return; // sign in failed
        }

        AuthenticationResult signInResult = result.getResult();

        if (signInResult.isAuthenticated()) {
            isPlayServicesAvailable = true;
            unlockHistoricalAchievements(activity);
        }
    }

    private void unlockAllPreviousLevelsForAchievement(Activity activity,
                                                       AchievementsClient achievementsClient,
                                                       ImmutableMap<Integer, Achievement.LevelClientData> levelClientData,
                                                       int currentLevel) {
        if (levelClientData == null) {
            return;
        }

        // retro-actively unlock all values starting from the current level down to 1
        for (int level = currentLevel; level > 0; level--) {
            Achievement.LevelClientData levelClientDatum = levelClientData.get(level);

            // there can sometimes be missing client data for a given level
            if (levelClientDatum == null) {
                continue;
            }

            String googleAchievementId = levelClientDatum.googleAchievementId;
            if (googleAchievementId == null) {
                continue;
            }

            achievementsClient.unlock(googleAchievementId);
        }
    }

    private void unlockHistoricalAchievements(Activity activity) {
        // Historical unlocks come from the account store's accolades, and each id is resolved to
        // level data through the tech tree.
        ImmutableList<PlayerAchievement> unlockedAchievements =
                SquidApplication.sharedApplication.accountStore.getAccolades().getAllAchievements();
        TechTree techTree = SquidApplication.sharedApplication.techTree;

        AchievementsClient achievementsClient = PlayGames.getAchievementsClient(activity);

        for (PlayerAchievement unlockedAchievement : unlockedAchievements) {
            Achievement achievement = techTree.getAchievement(unlockedAchievement.id);
            ImmutableMap<Integer, Achievement.LevelClientData> levelClientData =
                    achievement.levelClientData;
            int currentLevel = unlockedAchievement.level;

            unlockAllPreviousLevelsForAchievement(activity,
                    achievementsClient,
                    levelClientData,
                    currentLevel);
        }

    }


    public void tryAutoSignIn(Activity activity) {
        if (hasTriedAutoSignIn) {
            return;
        }

        hasTriedAutoSignIn = true;

        // Only asks whether the player is already authenticated; the result is handled on
        // completion through onSignInComplete.
        PlayGames.getGamesSignInClient(activity).isAuthenticated()
                .addOnCompleteListener((result) -> onSignInComplete(activity, result));
    }

    /**
     * The id is passed straight to the Play Games client; calls made before authentication is
     * confirmed are dropped, not queued.
     */
    public void unlockAchievement(String googleAchievementId, @NonNull Activity activity) {
        if (isPlayServicesAvailable) {
            PlayGames.getAchievementsClient(activity).unlock(googleAchievementId);
        }
    }
}
