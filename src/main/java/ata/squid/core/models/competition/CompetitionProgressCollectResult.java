/*
 * Plain models filled from the server reply. The outer object only wraps updateProfileResult,
 * which holds the reward list.
 */
package ata.squid.core.models.competition;

import ata.core.meta.Model;

import java.util.List;

/**
 * Server reply to collecting a competition's rewards: what the collect added to the profile.
 */
public class CompetitionProgressCollectResult extends Model {
    public UpdateProfileResult updateProfileResult;

    /**
     * The rewards the collect gave.
     */
    public static class UpdateProfileResult extends Model {
        public List<Reward> rewards;
    }
}
