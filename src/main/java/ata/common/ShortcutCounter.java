/*
 * Asks the user through a confirmation dialog whether to add a home-screen shortcut, reporting the
 * answer to the Counter base class via success() or failure(). On confirm it reads the launch
 * activity named in the app's manifest meta-data. It then broadcasts a launcher install request
 * for a shortcut that starts that activity.
 */
package ata.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;

import ata.squid.core.application.SquidApplication;
import ata.squid.pimd.R;

public class ShortcutCounter extends Counter {
	private static final int SHORTCUT_COUNT = 3;

	public ShortcutCounter(SquidApplication core) {
		super(core, SHORTCUT_COUNT);
	}

	@Override
	public void fire(final Activity activity) {
		
		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ApplicationInfo coreInfo;
				
				// Called before the lookup, so the confirmation counts as a success even if the
				// code below throws.
				success();
				try {
					coreInfo = core.getPackageManager().getApplicationInfo(core.getPackageName(),
							PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
				} catch (PackageManager.NameNotFoundException e) {
					throw new IllegalStateException("core.getPackageName() doesn't exist!?");
				}
					    	 
				// Intent to launch back into this app
				Intent shortcutIntent = Intent.makeMainActivity(
						new ComponentName(activity.getPackageName(), 
										   coreInfo.metaData.getString("ata.squid.launch_activity")));
					    	 
				// Intent to hand off to Launcher
				Intent intent = new Intent();
				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, ActivityUtils.tr(R.string.app_name).toString());
				intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(core, ata.squid.common.R.drawable.icon));
				// Launchers handling this action read the name, target intent and icon extras to
				// create the shortcut.
				intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				core.sendBroadcast(intent);
			}
		};
		
		final View.OnClickListener cancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A cancel reports failure() and sends nothing.
				failure();
			}
		};
		
		ActivityUtils.showConfirmationDialog(
				activity,
				activity.getString(R.string.message_add_shortcut),
				listener,
				cancelListener);
	}
}
