/*
 * Forwards each incoming push intent to TunaGCMIntentService by setting its component explicitly,
 * starting it through WakefulBroadcastReceiver so the device stays awake while the service handles
 * it.
 */
package ata.squid.core.notifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class TunaGCMReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Explicitly specify that TunaGCMIntentService will handle the intent
		ComponentName comp = new ComponentName(context.getPackageName(),
				TunaGCMIntentService.class.getName());
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}
}
