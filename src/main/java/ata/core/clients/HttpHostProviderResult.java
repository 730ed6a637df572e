/*
 * Holds a set of resolved addresses along with a cursor into them. The current address moves on
 * only when a caller passes in null or the address it still holds, so several callers that fail on
 * the same address advance the cursor just once.
 */
package ata.core.clients;

import ata.core.util.DebugLog;

import java.net.InetAddress;
import java.util.Iterator;

class HttpHostProviderResult {
	private static final String TAG = "HttpHostProviderResult";
	final Iterable<InetAddress> mHosts;
	Iterator<InetAddress> mCurrentHost;
	InetAddress mHost;

	/**
	 * Walks through the given addresses, starting with the first one.
	 */
	public HttpHostProviderResult(Iterable<InetAddress> hosts) {
		DebugLog.d(TAG, "generated host server result.");
		mHosts = hosts;
		mCurrentHost = hosts.iterator();
		mHost = nextHost(null);
	}

	public InetAddress getHost() {
		return mHost;
	}

	public boolean hasNextHost() {
		return mCurrentHost.hasNext();
	}

	public synchronized InetAddress nextHost(InetAddress prevHost) {
		// Example: the current address is A and two callers report A. The first moves to B; the
		// second passes A, which no longer matches, and also gets B. Once every address is used
		// up, the current address becomes null.
		if (prevHost == null || prevHost == getHost()) {
			if (mCurrentHost.hasNext()) {
				mHost = mCurrentHost.next();
				DebugLog.d(TAG, "choosing new server: " + mHost);
			}
			else mHost = null;
		}
		return mHost;
	}
}
