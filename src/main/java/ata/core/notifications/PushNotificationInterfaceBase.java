/*
 * Base for push-registration strategies: it holds the Context and PushNotificationManager that a
 * subclass's register() uses, as PushNotificationRegister does with the stored token.
 */
package ata.core.notifications;

import android.content.Context;

import ata.core.managers.PushNotificationManager;

public abstract class PushNotificationInterfaceBase {
    public static String TAG = PushNotificationInterfaceBase.class.getSimpleName();

    protected final Context context;
    protected final PushNotificationManager pushNotificationManager;

    public PushNotificationInterfaceBase(Context context, PushNotificationManager pushNotificationManager) {
        this.context = context;
        this.pushNotificationManager = pushNotificationManager;
    }

    /**
     * Each subclass decides whether to call the manager; PushNotificationRegister skips the call
     * when no token is stored.
     */
    public abstract void register();
}
