/*
 * Abstract base for notices: each subclass supplies a title, description, icon and tap Intent, and
 * may override the optional hooks, whose defaults here return null, false or fixed button labels.
 * findType turns a numeric type code, plus a subtype for espionage, into the concrete subclass to
 * instantiate, and codes with no case of their own fall back to GeneralNotice. Notices are
 * identified only by id, so equality, hashing and ordering all ignore the subclass, timestamp and
 * payload, and sorting puts the highest id first.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.common.BaseActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerAvatar;

import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;

/**
 * Comparable and equals agree: two notices compare as 0 exactly when their ids match.
 */
public abstract class Notice extends Model implements Comparable<Notice> {
    public static final String TAG = Notice.class.getCanonicalName();
    @JsonModel.NotJson
    public final SquidApplication core = SquidApplication.sharedApplication;
    public int id;
    public long timestamp;
    /**
     * Raw numeric code kept private; read it through getType, which maps any value with no enum
     * position to UNKNOWN.
     */
    private int type;

    @JsonModel.NotJson
    public BaseActivity baseActivity;

    /**
     * Resolves the code with Type.fromInt and switches on the result; spType matters only for
     * ESPIONAGE, where EspionageNotice.findSubType picks the class. Example: 13 is NEW_FOLLOWER
     * and gives NewFollowerNotice, while 99 or -1 become UNKNOWN and reach the default
     * GeneralNotice, as does any value without its own case, such as MISCELLANEOUS or the PARTY_
     * values.
     */
    public static Class<? extends Notice> findType(int type, int spType) {
        Type t = Type.fromInt(type);

        switch (t) {
            case ATTACK:
                return AttackNotice.class;
            case ACHIEVEMENT:
                return AchievementNotice.class;
            case ESPIONAGE:
                return EspionageNotice.findSubType(spType);
            case NEW_FOLLOWER:
                return NewFollowerNotice.class;
            case NEW_COMMENT:
                return NewCommentNotice.class;
            case NEW_FRIEND:
                return NewFriendNotice.class;
            case CLAN_MEMBER_BOUGHT:
                return ClanMemberBoughtNotice.class;
            case CLAN_MEMBER_REFUND:
                return ClanMemberRefundNotice.class;
            case CLAN_MEMBER_SOLD:
                return ClanMemberSoldNotice.class;
            case GROUP_MISSION_MESSAGE:
                return GroupMissionMessageNotice.class;
            case GROUP_MISSION_ALERT:
                return GroupMissionAlertNotice.class;
            case GROUP_INVITATION:
                return GuildInvitationNotice.class;
            case GUILD_MESSAGE:
                return GuildMessageNotice.class;
            case GUILD_ALERT:
                return GuildAlertNotice.class;
            case GUILD_EVENT_ALERT:
                return GuildEventAlertNotice.class;
            case CLAN_MEMBER_REWARD:
                return ClanMemberRewardNotice.class;
            case GIFT_ACCEPT:
                return GiftAcceptNotice.class;
            case REWARD:
                return RewardNotice.class;
            case RELATIONSHIP_REQUEST:
                return RelationshipRequestNotice.class;
            case RELATIONSHIP_RESPONSE:
                return RelationshipResponseNotice.class;
            case RELATIONSHIP_BREAKUP:
                return RelationshipBreakupNotice.class;
            case RELATIONSHIP_RECEIVE_EC:
                return RelationshipReceiveEcNotice.class;
            case RELATIONSHIP_START_DATE:
                return RelationshipStartDateNotice.class;
            case EVENT:
                return EventNotice.class;
            case TRADE_COMPLETED:
                return TradeCompleteNotice.class;
            case GIFT_REJECT:
                return GiftRejectNotice.class;
            case MOD_ALERT:
                return ModAlertNotice.class;
            case SPINNER_REWARD:
                return SpinnerRewardNotice.class;
            case ITEMS_COMBINED:
                return ItemCombinedNotice.class;
            case GROUP_MISSION_REWARD:
                return GroupMissionAlertNotice.class;
            case CLAN_MEMBER_DROPPED:
                return ClanMemberDroppedNotice.class;
            case REWARD_INBOX:
                return RewardInboxNotice.class;
            case TIMER_ITEM_UNLOCKED:
                return TimerItemUnlockedNotice.class;
            case PET_FEEDING_COMPLETE:
                return PetFeedingCompleteNotice.class;
            case GROUP_KICK:
                return GroupKickNotice.class;
            case GROUP_REWARD:
                return GroupRewardNotice.class;
            default:
                return GeneralNotice.class;
        }
    }

    /**
     * Hashes only id, matching equals, so hashed collections treat notices with the same id as one
     * entry regardless of subclass.
     */
    public int hashCode() {
        return Objects.hashCode(id);
    }

    /**
     * Equal to any other Notice with the same id, even one of another subclass; null and
     * non-Notice objects fail the instanceof test and are never equal.
     */
    public boolean equals(Object obj) {
        if (obj instanceof Notice) {
            Notice other = (Notice) obj;

            return Objects.equal(id, other.id);
        } else {
            return false;
        }
    }

    /**
     * The arguments are swapped to give descending order: for this.id 5 and args.id 9 the chain
     * compares 9 with 5, gets a positive value, and this notice sorts after the one with the
     * higher id.
     */
    public int compareTo(Notice args) {
        return ComparisonChain.start().compare(args.id, this.id).result();
    }

    public Type getType() {
        return Type.fromInt(type);
    }

    public abstract String getDescription();

    public abstract int getIcon();

    public abstract Intent getIntent(Context ctx);

    public abstract CharSequence getTitle();

    /**
     * The hooks from here down are optional: subclasses override the ones their payload supports,
     * and callers must treat null as absent.
     */
    public PlayerAvatar getAvatar() {
        return null;
    }

    public Long getExpireDate() {
        return null;
    }

    public boolean isImportant() {
        return false;
    }

    public View.OnClickListener getIgnoreOnClickListener() {
        return null;
    }

    public View.OnClickListener getAcceptOnClickListener() {
        return null;
    }

    /**
     * Default button labels are fixed English strings rather than localized resources.
     */
    public String getAcceptButtonText() {
        return "Accept";
    }

    public String getIgnoreButtonText() {
        return "Ignore";
    }

    public boolean isGoldPass() {
        return false;
    }

    public Integer getGuildAvatarId() { return null; }

    public boolean expired() {
        return false;
    }

    public boolean hidden() {
        return false;
    }

    public Integer getItemId() {
        return null;
    }

    /**
     * Boxed so there are three states: null when the notice carries no such flag, otherwise the
     * flag's value; isPoints follows the same rule.
     */
    public Boolean isMoney() {
        return null;
    }

    public Boolean isPoints() {
        return null;
    }

    public boolean isPinned() {
        return false;
    }

    public Integer getGroupMissionId() {
        return null;
    }

    public Integer getAchievementId() {
        return null;
    }

    /**
     * Each constant's declaration position is its numeric code, as the trailing comments mark
     * (MISCELLANEOUS 1, GIFT_REJECT 40, GROUP_REWARD 56). PLACEHOLDER_ constants only hold
     * positions so that later codes line up, and inserting, removing or reordering any constant
     * shifts every code after it.
     */
    public enum Type {
        UNKNOWN,
        MISCELLANEOUS, // 1
        ATTACK,
        ESPIONAGE,
        CLAN_MEMBER_SOLD,
        CLAN_MEMBER_BOUGHT,         // 5
        CLAN_MEMBER_REFUND,
        NEW_COMMENT,
        REFERRAL_CODE_USED,  // from someone who used my code
        GUILD_MESSAGE,
        GUILD_ALERT,              // 10
        ACHIEVEMENT,              // 11
        NEW_FRIEND,
        NEW_FOLLOWER,
        GROUP_MISSION_MESSAGE,
        GROUP_MISSION_ALERT,  // 15
        REWARD,
        GROUP_INVITATION,
        GIFT_ACCEPT,
        CLAN_MEMBER_REWARD,
        PARTY_ATTACK,
        PARTY_ESPIONAGE,
        PARTY_MEMBER_JOIN,
        PARTY_MEMBER_LEAVE,
        PARTY_MEMBER_KICKED,
        GUILD_EVENT_ALERT,  // 25
        PLACEHOLDER_26,
        PLACEHOLDER_27,
        PLACEHOLDER_28,
        PLACEHOLDER_29,
        PLACEHOLDER_30,
        PLACEHOLDER_31,
        PLACEHOLDER_32,
        RELATIONSHIP_REQUEST,
        RELATIONSHIP_RESPONSE,
        RELATIONSHIP_BREAKUP, // 35
        RELATIONSHIP_START_DATE,
        RELATIONSHIP_RECEIVE_EC,
        EVENT,
        TRADE_COMPLETED,
        GIFT_REJECT,  // 40
        REWARD_INBOX,  // 41
        SPINNER_REWARD,
        MOD_ALERT,
        ITEMS_COMBINED,
        GROUP_MISSION_REWARD,
        CLAN_MEMBER_DROPPED,
        TIMER_ITEM_UNLOCKED,
        PET_FEEDING_COMPLETE,
        GROUP_KICK,
        PLACEHOLDER_50,
        PLACEHOLDER_51,
        PLACEHOLDER_52,
        PLACEHOLDER_53,
        PLACEHOLDER_54,
        PLACEHOLDER_55,
        GROUP_REWARD
        ;

        /**
         * Indexes the values array directly; a negative or too large value throws
         * ArrayIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException, which is caught
         * and turned into UNKNOWN.
         */
        public static Type fromInt(int value) {
            try {
                return Type.values()[value];
            } catch (IndexOutOfBoundsException e) {
                return UNKNOWN;
            }
        }
    }

    /**
     * Same position-equals-code scheme as Type: 1 and 2 are the two instance kinds, while 0 and
     * any out-of-range value give UNKNOWN.
     */
    public enum InstanceSubtype {
        UNKNOWN,
        INSTANCE_GUILD,
        INSTANCE_PARTY;

        public static InstanceSubtype fromInt(int value) {
            try {
                return InstanceSubtype.values()[value];
            } catch (IndexOutOfBoundsException e) {
                return UNKNOWN;
            }
        }
    }
}
