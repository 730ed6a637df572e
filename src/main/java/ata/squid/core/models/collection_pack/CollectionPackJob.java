/*
 * Client-side model of a collection pack job that tracks how many packs have been opened or have
 * failed. After the base Model load, loadFromJSON replaces status with a parsed enum and uses
 * UNKNOWN when the key is missing. Equality compares only jobId, status, numOpened, numFailed and
 * viewed.
 */
package ata.squid.core.models.collection_pack;

import ata.core.meta.Model;
import ata.core.meta.ModelException;

import org.json.JSONObject;

public class CollectionPackJob extends Model {
	// Immutable(ish) fields
	public long jobId;
	public int totalNumPacks;
	// Mutable fields
	public CollectionPackJobStatus status;
	public int numOpened;
	public int numFailed;
	public boolean viewed;
	// Associated fields
	public int collectionPackItemId;

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		CollectionPackJob other = (CollectionPackJob) obj;
		return jobId == other.jobId && status == other.status &&
				numOpened == other.numOpened && numFailed == other.numFailed &&
				viewed == other.viewed;
	}

	public int getTotalProcessed(){
		return numOpened + numFailed;
	}

	public boolean isProcessing() {
		// Only RUNNING and CANCEL_PENDING count as processing; COMPLETED, CANCELLED and UNKNOWN do
		// not.
		return status == CollectionPackJobStatus.RUNNING || status == CollectionPackJobStatus.CANCEL_PENDING;
	}

	@Override
	public synchronized void loadFromJSON(JSONObject obj) throws ModelException {
		super.loadFromJSON(obj);
		// A status string that is present but unrecognised makes fromString throw
		// IllegalArgumentException rather than fall back to UNKNOWN.
		status = CollectionPackJobStatus.fromString(obj.optString("status",
				CollectionPackJobStatus.UNKNOWN.getValue()));
	}
}
