package ata.core.clients;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import ata.core.ATAApplication;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Resolves a host to a shuffled address list, falling back to cached or bundled addresses when DNS
 * lookup fails.
 */
class HttpHostProviderTask implements Callable<HttpHostProviderResult> {
	private final static String IP_ADDRESS_CACHE = "remote_client_address_cache";
	private final static String IP_ADDRESS_CACHE_DELIMITER = ",";

	private final String mHost;

	public HttpHostProviderTask(final String host) {
		mHost = host;
	}



	@Override
	public HttpHostProviderResult call() throws Exception {
		try {
			if (mHost.endsWith(".xip.io")) {
				/*
				handle special xip.io subdomains:
				* strip the ".xip.io" suffix and take the last four labels
				* as the IP address, keeping the original host name.
				 */
				String subdomains = mHost.substring(0, mHost.length()-7);
				String[] split = subdomains.split("\\.");

				String ip = split[split.length-4] + '.' + split[split.length-3] + '.' + split[split.length-2] + '.' + split[split.length-1];

                InetAddress inetAddress = InetAddress.getByName(ip);

                // Keeps the original name on the address so the Host header and TLS name stay
                // correct while the literal IP is used for the connection.
                InetAddress real = InetAddress.getByAddress(mHost, inetAddress.getAddress());

                List<InetAddress> list = Collections.<InetAddress>singletonList(real);

                return new HttpHostProviderResult(list);
			}

			else {
				// otherwise, just get a list of host addresses
				List<InetAddress> list = Arrays.asList(InetAddress.getAllByName(mHost));
				// Shuffling spreads load across addresses; Arrays.asList supports this because
				// shuffle only swaps elements in place.
				Collections.shuffle(list);


				// remember the resolved addresses in the user cache
				final Iterable<String> hosts = Iterables.transform(list, new Function<InetAddress, String>() {
					@Override
					public String apply(InetAddress address) {
						if (address != null) {
							return address.getHostAddress();
						}
						else {
							return null;
						}
					}
				});

				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// store the cache in a main thread, not in an asynctask thread
						String joined = TextUtils.join(IP_ADDRESS_CACHE_DELIMITER, hosts);
						SharedPreferences ipAddresses = ATAApplication.sharedApplication.getSharedPreferences(IP_ADDRESS_CACHE, Context.MODE_PRIVATE);
						ipAddresses.edit().putString(mHost, joined).commit();
					}
				});
				return new HttpHostProviderResult(list);
			}
		} catch (UnknownHostException e) {
			// fallback to static list of addresses, in priority:
			// from our local user cache | from a resource list

			// fallback to our local user cache
			String local = ATAApplication.sharedApplication.getSharedPreferences(IP_ADDRESS_CACHE, Context.MODE_PRIVATE).getString(mHost, "");
			List<String> split;

			// The cache stores one comma-separated string per host name.
			if (!local.equals("")) {
				split = Arrays.asList(local.split(IP_ADDRESS_CACHE_DELIMITER));
			}

			// otherwise, fallback to a static list
			else {
				ATAApplication.sharedApplication.metaData.realm();

				Resources resources = ATAApplication.sharedApplication.getResources();

				// If the "ip_cache" array resource is missing, id is 0 and getStringArray throws,
				// and that exception escapes call().
				int id = resources.getIdentifier("ip_cache", "array", ATAApplication.sharedApplication.getPackageName());

				split = Arrays.asList(resources.getStringArray(id));
            }

			Collections.shuffle(split);

			// A lazy view: each address is converted on access, and a bad literal throws
			// AssertionError at that point rather than here.
			List<InetAddress> transform = Lists.transform(split, new Function<String, InetAddress>() {
				@Override
				public InetAddress apply(String address) {
					try {
						if (address != null) {
							return InetAddress.getByName(address);
						}
						else {
							return null;
						}
					} catch (UnknownHostException e) {
						throw new AssertionError(e);
					}
				}
			});

			return new HttpHostProviderResult(transform);
		}
	}
}
