package stubs.driver;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import ata.squid.pimd.PimdApplication;

/**
 * Stand-in for the host's part of starting the app (not the app's code): a device creates the
 * content providers of the manifest before Application.onCreate, and Firebase starts from one of
 * them (FirebaseInitProvider). Robolectric, the host here, skips that step, so this application
 * does it and then runs PimdApplication as the manifest names it. robolectric.properties points
 * the tests and the start driver at it.
 */
public class HostApplication extends PimdApplication {
	@Override
	public void onCreate() {
		try {
			ProviderInfo[] providers = getPackageManager()
					.getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
			if (providers != null) {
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
}
