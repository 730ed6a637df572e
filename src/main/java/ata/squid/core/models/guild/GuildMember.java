/*
 * A guild member: a Player with a role code plus optional presence, status, title and recent-gift
 * fields. GuildMemberRole holds the role codes and static permission checks over a plain int role.
 * The PIMD and KAW code sets reuse the same numbers, and the checks compare against the PIMD
 * names. GuildMemberRolePower lists numeric power ids. Two members are equal when both userId and
 * guildId match, and the hash uses userId alone.
 */
package ata.squid.core.models.guild;

import androidx.annotation.Nullable;

import ata.core.meta.JsonModel;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.social.RecentGift;

import com.google.common.collect.ImmutableList;

public class GuildMember extends Player {

    /**
     * Owner first, then the PIMD ranks in ascending code order (1, 110, 120 … 170); ADMIN and
     * MEMBER are not in this list.
     */
    public static final int [] PIMD_ROLES =
            new int [] {GuildMemberRole.OWNER,
                        GuildMemberRole.PIMD_VICE_PRESIDENT,
                        GuildMemberRole.PIMD_EXECUTIVE,
                        GuildMemberRole.PIMD_BOUNCEFORCER,
                        GuildMemberRole.PIMD_PARTY_JOCKY,
                        GuildMemberRole.PIMD_CLUB_REP,
                        GuildMemberRole.PIMD_FULL_MEMBER,
                        GuildMemberRole.PIMD_GUEST};

    @JsonModel.Optional
    public String statusMessage;
    @JsonModel.Optional
    public boolean onlineStatus;
    @JsonModel.Optional
    public int eventType;
    @JsonModel.Optional
    public boolean silence;
    @JsonModel.Optional
    public int eventState;
    public int role;
    @JsonModel.Optional
    public boolean active;
    @JsonModel.Optional
    public long lastLogin;
    @JsonModel.Optional
    public boolean permanent;
    @JsonModel.Optional
    public String title;
    @JsonModel.Optional
    public ImmutableList<RecentGift> recentGifts;
    public static class GuildMemberRole {

        public final int role;

        /**
         * Zero is also KAW_OUTSIDER's value; isGuildMember treats 0 as not a member.
         */
        public static final int NONE_VALUE = 0;
        public GuildMemberRole(int role) {
            this.role = role;
        }

        public static final int OWNER = 1;
        public static final int ADMIN = 2;
        public static final int MEMBER = 3;
        public static final int PENDING = 4;
        public static final int OUTSIDER = 5;

        public static final int PIMD_VICE_PRESIDENT = 110;
        public static final int PIMD_EXECUTIVE = 120;
        public static final int PIMD_BOUNCEFORCER = 130;
        public static final int PIMD_PARTY_JOCKY = 140;
        public static final int PIMD_CLUB_REP = 150;
        public static final int PIMD_FULL_MEMBER = 160;
        public static final int PIMD_GUEST = 170;

        /**
         * These codes share numbers with the general and PIMD codes; e.g. KAW_WAR_CHIEF and
         * PIMD_VICE_PRESIDENT are both 110, so the checks below give both the same answer.
         */
        public static final int KAW_OUTSIDER = 0;
        public static final int KAW_OWNER = 1;
        public static final int KAW_MEMBER = 3;
        public static final int KAW_PENDING = 4;

        public static final int KAW_WAR_CHIEF = 110;
        public static final int KAW_COMMANDER = 120;
        public static final int KAW_ARMSMASTER = 130;
        public static final int KAW_CAPTAIN = 140;
        public static final int KAW_KNIGHT = 150;
        public static final int KAW_RECRUITER = 160;
        public static final int KAW_DISCIPLINER = 170;

        public static boolean isGuildMember(int role) {
            // Only PENDING (4), OUTSIDER (5) and 0 are excluded; any other int, including ADMIN
            // (2) or 170, counts as a member.
            return role != PENDING && role != OUTSIDER && role != NONE_VALUE;
        }

        public static boolean isGuildOwner(int role) {
            return role == OWNER;
        }

        public static boolean isGuildApplicant(int role) {
            return role == PENDING;
        }

        public static boolean isGuildAdmin(int role) {
            return role == OWNER || role == ADMIN;
        }

        public static boolean isPIMDAdmin(int role) {
            // True for 1, 2 and 110.
            return isGuildAdmin(role) || role == PIMD_VICE_PRESIDENT;
        }

        public static boolean canDropMember(int role) {
            // A lower code means a higher rank here. Members with code at most 110 are 1, 2, 3 and
            // 110; MEMBER (3) is excluded, and PIMD_GUEST (170) is added. So 110 is allowed, 120
            // is not, and 170 is.
            return isGuildMember(role) && (role <= PIMD_VICE_PRESIDENT || role == PIMD_GUEST) && role != MEMBER;
        }

        public static boolean canMuteMember (int role) {
            // Allows 1, 2, 110, 120, 130, 140 and 170.
            return isGuildMember(role) && (role <= PIMD_PARTY_JOCKY || role == PIMD_GUEST) && role != MEMBER;
        }

        public static boolean canChangeRole (int role) {
            // Allows 1, 2, 110, 120 and 130.
            return isGuildMember(role) && role <= PIMD_BOUNCEFORCER && role != MEMBER;
        }

        public static boolean canEditGuildInfo(int role) {
            // Allows 1, 2 and the ranks 110 through 150.
            return isGuildMember(role) && role <= PIMD_CLUB_REP && role != MEMBER;
        }

        public static boolean canRunGroupMission(int role) {
            // Has the same threshold as canEditGuildInfo, with the comparison written the other
            // way round.
            return isGuildMember(role) && PIMD_CLUB_REP >= role && role != MEMBER;
        }

        public static boolean canRunWar(int role) {
            // Allows 1, 2, 110 and 120.
            return isGuildMember(role) && role <= PIMD_EXECUTIVE && role != MEMBER;
        }

        public static boolean canRecruit(int role) {
            // && binds tighter than ||, so this reads (member, code at most 130 and not MEMBER) or
            // 160 or 170; e.g. 140 gives false and 160 gives true.
            return isGuildMember(role) && role <= PIMD_BOUNCEFORCER && role != MEMBER || PIMD_FULL_MEMBER == role || PIMD_GUEST == role;
        }
    }

    public static class GuildMemberRolePower {
            /**
             * The power ids 0 to 11 each appear once, declared out of numeric order.
             */
            public static int PIMD_DISBAND = 0;
            public static int PIMD_KICK_MEMBER = 2;
            public static int PIMD_EDIT_CLUB_NAME = 1;
            public static int PIMD_INITIATE_WAR = 3;
            public static int PIMD_AUTO_KICK = 11;
            public static int PIMD_ROLES_AND_TITLES = 4;
            public static int PIMD_CHANGE_CLUB_AVATAR = 10;
            public static int PIMD_APPLICATIONS = 5;
            public static int PIMD_JOIN_REQUESTS = 6;
            public static int PIMD_MUTING = 7;
            public static int PIMD_PARTIES = 8;
            public static int PIMD_NOTICE_INFO = 9;
        }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof GuildMember)) {
            return false;
        }
        GuildMember otherGuildMember = (GuildMember)obj;
        // Members for the same user in the same guild are equal whatever their other fields; an
        // object that is not a GuildMember never is.
        return this.userId == otherGuildMember.userId && this.guildId == otherGuildMember.guildId;
    }

    @Override
    public int hashCode() {
        // Hashing on userId alone agrees with equals, since equal members always share a userId.
        return userId;
    }
}
