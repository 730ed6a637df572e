package ata.core.accounts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A bound Service that instantiates the authenticator
 * when bound.
 */
public class AuthenticationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // A new authenticator is created per bind, so no authenticator state outlives one binding.
        AccountAuthenticator authenticator = new AccountAuthenticator(this);
        return authenticator.getIBinder();
    }
}
