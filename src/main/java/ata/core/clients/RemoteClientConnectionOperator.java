/*
 * Replaces only the host lookup of the default connection operator; opening the sockets is left to
 * DefaultClientConnectionOperator. The lookup reads the shared per-host provider and turns its
 * result into an ordered address array.
 */
package ata.core.clients;

import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Opens the client's connections with host names resolved by {@link HttpHostProvider}, which
 * resolves each host once (and keeps its addresses) instead of on every request. The address the
 * provider currently uses is tried first, then the others in its order.
 */
public class RemoteClientConnectionOperator extends DefaultClientConnectionOperator {

	public RemoteClientConnectionOperator(SchemeRegistry schemes) {
		super(schemes);
	}

	@Override
	protected InetAddress[] resolveHostname(String host) throws UnknownHostException {
		HttpHostProvider provider = HttpHostProvider.getInstance(host);
		HttpHostProviderResult result;
		try {
			result = provider.getResult();
		} catch (ExecutionException e) {
			// The next request resolves the host again.
			provider.reset();
			// A failed lookup surfaces as UnknownHostException, the type the connection code
			// expects, with the lookup's own cause attached.
			UnknownHostException failure = new UnknownHostException(host);
			failure.initCause(e.getCause());
			throw failure;
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching the exception cleared, so callers further
			// up can still see it.
			Thread.currentThread().interrupt();
			throw new UnknownHostException(host);
		}

		List<InetAddress> addresses = new ArrayList<InetAddress>();
		// Example: current address B and mHosts [A, B, null, C] give [B, A, C]; the duplicate B
		// and the null are skipped.
		InetAddress current = result.getHost();
		if (current != null) {
			addresses.add(current);
		}
		for (InetAddress address : result.mHosts) {
			if (address != null && !address.equals(current)) {
				addresses.add(address);
			}
		}
		if (addresses.isEmpty()) {
			throw new UnknownHostException(host);
		}
		return addresses.toArray(new InetAddress[addresses.size()]);
	}
}
