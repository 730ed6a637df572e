/*
 * Holds a player's public profile loaded from JSON, and can be passed through Android parcels in
 * its string form. Instances made with create() observe the account's inventory, so avatarId and
 * superpowerExpireDate follow equip changes without a reload. Class and avatar text come from app
 * resources and the tech tree.
 */
package ata.squid.core.models.player;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class Player extends Model implements Parcelable, Observer {

	@JsonModel.NotJson
    public static final Parcelable.Creator<Player> CREATOR = new Parcelable.Creator<Player>() {

        @Override
        public Player createFromParcel(Parcel parcel) {
            // Reads back, via openParcel, the toString form that writeToParcel wrote.
            return openParcel(Player.class, parcel);
        }

        @Override
        public Player[] newArray(int size) {
            return new Player[size];
        }
    };

	public int userId;
	public int classId;
	public int avatarType;
	public int avatarId;
	public String username;

	@JsonModel.Optional
	public int guildId;

	@JsonModel.Optional
	public int warState;

	@JsonModel.Optional
    public long superpowerExpireDate;

	@JsonModel.Optional
	public long combinedStats;

	public static Player create (JSONObject json) throws ModelException {
		Player player = new Player();
		player.loadFromJSON(json);
		// Without this registration the update(Observable, Object) callback never fires for this
		// player.
		SquidApplication.sharedApplication.accountStore.getInventory().addObserver(player);
		return player;
	}
	
	public static final int DEFAULT = 1;
    public static final int PRO = 2;
    public static final int CUSTOM = 3;
    public static final int DEV = 4;
    
	public static String formatClass (int clazz) {
		final Resources res = SquidApplication.sharedApplication.getResources();
		String[] classes = res.getStringArray(R.array.player_classes);
		// Indexes the resource array by class id; an id at or past its end, such as 5 when the
		// array has 5 entries, yields the unknown-class string.
		return classes.length > clazz ? classes[clazz] : res.getString(R.string.player_unknown_class);
	}

	public String getClassDescription() {
		// The avatar item's own class description, when the tech tree has one, takes precedence
		// over the generic class name.
		Item avatarItem = SquidApplication.sharedApplication.techTree.getItem(avatarId);
		if (avatarItem != null && avatarItem.classDescription != null) {
			return avatarItem.classDescription;
		}

		return formatClass(classId);
	}

    public PlayerAvatar getPlayerAvatar() {
        return new PlayerAvatar(avatarType, avatarId, classId, superpowerExpireDate);
    }

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.toString());
	}

    @Override
    public void update(Observable observable, Object data) {
        // Update avatar info.
        if (observable instanceof Inventory) {
            Inventory inventory = (Inventory)observable;
            PlayerItem equippedAvatar = inventory.getEquippedAvatar();
            // Keeps the previous avatarId when nothing is equipped, while the superpower expiry is
            // refreshed on every inventory change.
            if (equippedAvatar != null) {
                this.avatarId = equippedAvatar.id;
            }

            this.superpowerExpireDate = inventory.getSuperPowerExpireDate();
        }
    }
}
