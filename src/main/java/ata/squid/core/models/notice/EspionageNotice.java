package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.user.BaseProfile;

/**
 * Base for espionage notices, giving subclasses the message as text, the attacker's avatar and a
 * profile intent. findSubType picks which subclass a notice becomes from its subtype number,
 * falling back to GeneralNotice for unknown values.
 */
public abstract class EspionageNotice extends Notice {
	protected EspionageData data;

	public static class EspionageData extends Model {
		public boolean won;
		public String message;
		/**
		 * Primitive, so 0 unless set; getIntent treats 0 as no attacker.
		 */
		@JsonModel.Optional public int attackerId;
		@JsonModel.Optional public String attackerUsername;
		@JsonModel.Optional public PlayerAvatar attackerPlayerAvatar;
	}

	public static enum EspionageSubtype {
		UNKNOWN,
		ESPIONAGE_SCOUT,
		ESPIONAGE_STEAL,
		ESPIONAGE_ASSASSINATE;

		/**
		 * Maps by ordinal; any index outside 0 to 3, negative ones included, is caught and gives
		 * UNKNOWN.
		 */
		public static EspionageSubtype fromInt(int subtypeInt) {
			try {
				return EspionageSubtype.values()[subtypeInt];
			} catch (IndexOutOfBoundsException ex) {
				return UNKNOWN;
			}
		}
	};

	/** Find the correct sub type for an espionage type notice */
	public static Class<? extends Notice> findSubType(int subtypeId) {
		// E.g. 3 gives AssassinateNotice, while 0 (UNKNOWN) or 7 falls through to GeneralNotice.
		switch (EspionageSubtype.fromInt(subtypeId)) {
			case ESPIONAGE_SCOUT:
				return ScoutNotice.class;
			case ESPIONAGE_STEAL:
				return StealNotice.class;
			case ESPIONAGE_ASSASSINATE:
				return AssassinateNotice.class;
		}
		return GeneralNotice.class;
	}

	@Override
	public String getDescription() {
		return data.message;
	}

	@Override
	public PlayerAvatar getAvatar() {
		// Optional, so this may return null.
		return data.attackerPlayerAvatar;
	}

	@Override
	public Intent getIntent(Context context) {
		if (data.attackerId != 0) {
			return BaseProfile.viewProfile(data.attackerId);
		} else {
			// With no attacker id there is no profile to open, so callers get null.
			return null;
		}
	}
}
