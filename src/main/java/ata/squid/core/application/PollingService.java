/*
 * A Service used only through binding. Android creates it on the first bind, which calls
 * startPolling. It destroys it after the last unbind, which calls pausePolling.
 */
package ata.squid.core.application;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Keeps the logged-in session polling the server while any screen is bound to it: the first
 * bind starts polling, and when the last screen unbinds (the app goes to the background) polling
 * pauses and the session is closed, to be resumed by the next screen.
 */
public class PollingService extends Service {
    /**
     * A plain Binder with no methods; clients bind only to keep the service alive, not to call it.
     */
    private final IBinder binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        SquidApplication.sharedApplication.startPolling();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        SquidApplication.sharedApplication.pausePolling();
        super.onDestroy();
    }
}
