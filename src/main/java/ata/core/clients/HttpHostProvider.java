/*
 * Resolves one host name to its addresses in the background and keeps one provider per name.
 * Creating or resetting a provider wraps the lookup in a FutureTask and submits it to a new
 * single-thread executor, and getResult blocks until the lookup finishes. Names that
 * InternetDomainName accepts go through HttpHostProviderTask. Any other string, such as an IP
 * literal, goes straight to InetAddress.getAllByName.
 */
package ata.core.clients;

import com.google.common.net.InternetDomainName;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class HttpHostProvider {
	protected FutureTask<HttpHostProviderResult> mHostTask;
	protected final String mHost;

	/**
	 * Keys are held weakly, so an entry can vanish once its host string is no longer strongly
	 * referenced elsewhere, and a later getInstance then builds a new provider.
	 */
	protected static WeakHashMap<String, HttpHostProvider> instanceMap = new WeakHashMap<String, HttpHostProvider>();

	public static HttpHostProvider getInstance(String host) {
		if (instanceMap.containsKey(host)) {
			return instanceMap.get(host);
		}
		else {
			HttpHostProvider provider = new HttpHostProvider(host);
			instanceMap.put(host, provider);
			return provider;
		}
	}

	/**
	 * Starts resolving the given host right away.
	 * @param host
	 */
	public HttpHostProvider(String host) {
		mHost = host;
		reset();
	}

	public HttpHostProviderResult getResult() throws ExecutionException, InterruptedException {
		// Blocks until the lookup most recently started by reset has finished. A failure inside
		// the lookup comes out as an ExecutionException.
		return mHostTask.get();
	}

	public void reset() {
		if (InternetDomainName.isValid(mHost)) {
			mHostTask = new FutureTask<HttpHostProviderResult>(new HttpHostProviderTask(mHost));
		} else {
			mHostTask = new FutureTask<HttpHostProviderResult>(new Callable<HttpHostProviderResult>() {
				@Override
				public HttpHostProviderResult call() throws Exception {
					return new HttpHostProviderResult(Arrays.asList(InetAddress.getAllByName(mHost)));
				}
			});
		}
		// Each reset starts its own executor, so an earlier lookup still running is not cancelled;
		// only its result is no longer reachable through mHostTask.
		Executors.newSingleThreadExecutor().submit(mHostTask);
	}
}
