/*
 * Outcome of one mission attempt: mastery change, winnings and bonuses, units lost, story text and
 * an optional dropped item. It travels between Android components as a parcel holding a single
 * string, which is rebuilt through Model.openParcel.
 */
package ata.squid.core.models.mission;

import android.os.Parcel;
import android.os.Parcelable;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.util.DebugLog;
import ata.squid.core.models.player.PlayerItem;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class MissionResult extends Model implements Parcelable {
	public int missionId;
	public int mastery;
	@JsonModel.Optional public int previousMastery;
	@JsonModel.Optional public long winnings;
	@JsonModel.Optional public int masteryWinningsBonus;
	/**
	 * Starts as null, as do the other optional object fields, so readers should check them before
	 * use.
	 */
	@JsonModel.Optional public ImmutableList<PlayerItem> masteryItemsBonus = null;
	public long unitsLost;
	public long unitAttackLost;
	public long unitSpyAttackLost;
	public String story;
	@JsonModel.Optional public String missionUnlockMessage = null;
	@JsonModel.Optional public int droppedItemId;
	@JsonModel.Optional public ImmutableMap<Integer, Boolean> transientItemMap = null;
	public boolean won;

	@JsonModel.NotJson
	public static final Parcelable.Creator<MissionResult> CREATOR = new Parcelable.Creator<MissionResult>() {
		public MissionResult createFromParcel(Parcel in) {
			// Reads back the one string written by writeToParcel, so the two must stay in step.
			return Model.openParcel(MissionResult.class, in);
		}

		public MissionResult[] newArray(int size) {
			return new MissionResult[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		DebugLog.v("MissionResult.writeToParcel", this.toString());
		// Writes toString as the whole parcel body, so any state that must survive the trip has to
		// appear in it.
		out.writeString(this.toString());
	}
}
