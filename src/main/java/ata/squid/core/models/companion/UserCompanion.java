/*
 * Player-owned companion model whose helpers read the shared SquidApplication instance. canFeed
 * looks up the companion definition and its next level track in the tech tree, then checks the
 * inventory. compareInProfileTo orders companions by equipped state, birthday, pet timer,
 * feedability, level and id. Birthday helpers treat create_date as seconds, and getDisplayName
 * hides a blank nickname, or any nickname when social features are disabled.
 */
package ata.squid.core.models.companion;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.util.Utility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.TimerBox;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.pimd.content_settings.ContentSettingsUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class UserCompanion extends Model implements Serializable {
	public int companion_id;
	public int companionTypeId;
	public long create_date;
	public String nickname;
	public int level;
	public int sex;
	public int unlockedEquipmentPositions;
	public Integer position;
	public Integer skinId;
	public int skillSlotsUnlocked;
	@JsonModel.Optional
	public double attackAbsoluteBonus = 0;
	@JsonModel.Optional
	public double defenseAbsoluteBonus = 0;
	@JsonModel.Optional
	public double spyAttackAbsoluteBonus = 0;
	@JsonModel.Optional
	public double spyDefenseAbsoluteBonus = 0;
	@JsonModel.Optional
	public double attackPercentBonus = 0;
	@JsonModel.Optional
	public double defensePercentBonus = 0;
	@JsonModel.Optional
	public double spyAttackPercentBonus = 0;
	@JsonModel.Optional
	public double spyDefensePercentBonus = 0;
	
	public enum Sex{
		FEMALE(1),
		MALE(2);
		
		public int value;
		
		private Sex(int value){
			this.value = value;
		}
	}

	/**
	 * Whether the companion has a next level whose requirements are met and a feed slot is open.
	 */
	public boolean canFeed(){
		SquidApplication app = SquidApplication.sharedApplication;
		TechTree tt = app.techTree;
		Inventory inv = app.accountStore.getInventory();
		Companion c = tt.getCompanion(companion_id);
		// Asks for the track of level+1. A null result means no next level is defined, so feeding
		// is refused before any requirement is read.
		CompanionLevelTrack ct = tt.getCompanionLevelTrack(c.levelTrackId, level+1);
		if (ct == null)
			return false;
		List<CompanionRequirementTrack> rt = tt.getRequirementTrack(c.requirementTrackId);
		// The requirement check runs first and short-circuits, so openPetFeedSlots is only
		// consulted when the requirements are met.
		return inv.checkCompanionRequirementsSatisfied(ct, rt) && inv.openPetFeedSlots();
	}

	/**
	 * A negative result puts this companion before b. The order is equipped first, then birthday
	 * today, then (unless onlyEquipped) a non-null pet timer, then feedable, then higher level,
	 * then higher companion_id. With onlyEquipped true, the inventory and tech tree lookups are
	 * skipped. For example, two unequipped companions without birthdays at levels 5 and 3 give -1
	 * for the level-5 one.
	 */
	public int compareInProfileTo(UserCompanion b, boolean onlyEquipped) {
		boolean aEquipped = isEquipped();
		boolean bEquipped = b.isEquipped();
		if (aEquipped != bEquipped) {
			return aEquipped ? -1 : 1;
		}
		boolean aHasBirthday = hasBirthdayToday();
		boolean bHasBirthday = b.hasBirthdayToday();
		if (aHasBirthday != bHasBirthday) {
			return aHasBirthday ? -1 : 1;
		}

		if (!onlyEquipped) {
			Inventory inv = SquidApplication.sharedApplication.accountStore.getInventory();

			TimerBox aTimer = inv.getTimerPet(companion_id);
			TimerBox bTimer = inv.getTimerPet(b.companion_id);
			if ((aTimer != null) != (bTimer != null)) {
				return aTimer != null ? -1 : 1;
			}

			boolean aCanFeed = canFeed();
			boolean bCanFeed = b.canFeed();
			if (aCanFeed != bCanFeed) {
				return aCanFeed ? -1 : 1;
			}
		}

		if (level != b.level) {
			// Arguments are swapped so higher values sort first; the same holds for companion_id
			// below.
			return Integer.compare(b.level, level);
		}
		return Integer.compare(b.companion_id, companion_id);
	}

	/**
	 * Returns the birthday in the user's timezone.
	 */
	public String getDisplayBirthday() {
		// create_date is a long of seconds, so multiplying by 1000 cannot overflow.
		// SimpleDateFormat uses the default locale and time zone for the month text and the day.
		Date d = new Date(create_date * 1000);
		return new SimpleDateFormat("MMM dd yyyy").format(d);
	}
	public String getDisplayName(boolean defaultToCompanionName){
		if (nickname != null) {
			int len = nickname.length();
			// Steps by code point so a surrogate pair counts as one character. The first
			// non-whitespace code point decides: return the nickname, or break to the fallback
			// when social features are disabled. An empty or all-whitespace nickname also falls
			// through.
			for (int cp, i = 0; i < len; i += Character.charCount(cp)) {
				cp = nickname.codePointAt(i);
				if (!Character.isWhitespace(cp)) {
					if (ContentSettingsUtil.getSocialFeaturesDisabled())
						break;
					else
						return nickname;
				}
			}
		}
		if (defaultToCompanionName) {
			String n = SquidApplication.sharedApplication.techTree.getCompanion(companion_id).name;
			if (n != null) return n;
		}
		// Reached when no nickname is shown and there is no usable companion name, so the result
		// is never null.
		return "";
	}

	/**
	 * Returns whether the companion's birthday is the same day as the user's current day of year.
	 */
	public boolean hasBirthdayToday() {
		// Both instants go into default-zone Calendars, and only month and day are compared, so
		// the year of creation does not matter.
		Date currentDate = new Date(Utility.getLocalTime() * 1000L);
		Date dateCreated = new Date(create_date * 1000);
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		c1.setTime(currentDate);
		c2.setTime(dateCreated);

		GregorianCalendar gc = new GregorianCalendar();
		// Leap year is judged from the current year. A companion created on Feb 29 matches Feb 28
		// in a non-leap year and only Feb 29 in a leap year.
		boolean isLeapYear = gc.isLeapYear(c1.get(Calendar.YEAR));
		boolean isCreatedOnFeb29 = c2.get(Calendar.MONTH) == 1 && c2.get(Calendar.DAY_OF_MONTH) == 29;
		if (isLeapYear || !isCreatedOnFeb29){
			return (c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH));
		}
		else{
			// Not leap year + created on feb 29th -> day is feb 28th
			return c1.get(Calendar.MONTH) == 1 && c1.get(Calendar.DAY_OF_MONTH) == 28;
		}
	}

	public boolean isEquipped() {
		// Any non-null position counts as equipped, including 0.
		return position != null;
	}
}
