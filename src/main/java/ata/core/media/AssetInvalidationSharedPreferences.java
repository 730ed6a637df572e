/*
 * Stores one integer, the last invalidation id received, in a private preferences file reached
 * through ATAApplication.sharedApplication. Both methods open that file under the same name, and
 * the getter returns NEW_CLIENT_ASSET_INVALIDATION_ID until a value has been stored. The private
 * constructor leaves the class with static methods only.
 */
package ata.core.media;

import android.content.Context;
import android.content.SharedPreferences;

import ata.core.ATAApplication;

public class AssetInvalidationSharedPreferences {

	private static final String ASSET_INVALIDATION_PREF_KEY = "asset_invalidations";
	private static final String LAST_INVALIDATION_ID_RECEIVED_KEY = "last_invalidation_id_received";
	public static final int NEW_CLIENT_ASSET_INVALIDATION_ID = -1;
	
	public static int getLastInvalidationIdReceived() {
		SharedPreferences pref = ATAApplication.sharedApplication.getSharedPreferences(
				ASSET_INVALIDATION_PREF_KEY, Context.MODE_PRIVATE);
		// A missing key yields NEW_CLIENT_ASSET_INVALIDATION_ID.
		return pref.getInt(LAST_INVALIDATION_ID_RECEIVED_KEY, AssetInvalidationSharedPreferences.NEW_CLIENT_ASSET_INVALIDATION_ID);
	}
	
	public static void updateLastInvalidationIdReceived(int lastInvalidationReceived) {
		SharedPreferences pref = ATAApplication.sharedApplication.getSharedPreferences(
				ASSET_INVALIDATION_PREF_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(LAST_INVALIDATION_ID_RECEIVED_KEY, lastInvalidationReceived);
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a following get sees the new id.
		editor.apply();
	}
	
	private AssetInvalidationSharedPreferences() { }
}
