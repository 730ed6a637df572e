package stubs.driver;

import android.content.ContentProvider;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import ata.squid.pimd.PimdApplication;

/**
 * Stand-in for the host's part of starting the app (not the app's code): a device creates the
 * content providers of the manifest before Application.onCreate, and Firebase starts from one of
 * them (FirebaseInitProvider). Robolectric, the host here, skips that step, so this application
 * does it and then runs PimdApplication as the manifest names it. robolectric.properties points
 * the tests and the start driver at it.
 *
 * More things a device does that Robolectric doesn't by default:
 * - bindService creates the manifest's service (onCreate, onBind) and hands its binder to the
 *   connection, and the last unbind destroys it (Robolectric's robolectric.bindRealServices,
 *   set here); bindService to a service that the manifest does not declare fails (returns false,
 *   no connection), where Robolectric would connect it anyway with a null binder.
 * - a thread's uncaught exception ends the app's process (the runtime's default handler prints
 *   "FATAL EXCEPTION" and kills it); Robolectric sets no default handler, and Crashlytics, which
 *   hands on to it, calls System.exit itself without saying why.
 */
public class HostApplication extends PimdApplication {
	@Override
	public void onCreate() {
		System.setProperty("robolectric.bindRealServices", "true");
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			System.out.println("[host] FATAL EXCEPTION in thread " + thread.getName() + ": the app's process ends");
			e.printStackTrace(System.out);
			System.out.flush();
			System.exit(10);
		});
		try {
			ProviderInfo[] providers = getPackageManager()
					.getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
			if (providers != null) {
				// All providers are attached, in the order getPackageInfo lists them, and
				// initOrder is not read. A device installs only the providers of the app's own
				// process, sorted by initOrder with the highest first.
				for (ProviderInfo info : providers) {
					ContentProvider provider = (ContentProvider) Class.forName(info.name).newInstance();
					provider.attachInfo(this, info);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		super.onCreate();
	}

	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		if (getPackageManager().resolveService(service, 0) == null) {
			return false;
		}
		return super.bindService(service, conn, flags);
	}
}
