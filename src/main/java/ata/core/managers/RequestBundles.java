/*
 * Holds only static helpers. The of overloads fill a fresh Bundle with one or two String pairs or
 * two int pairs, and send passes the path and params to the client with the callback wrapped.
 */
package ata.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;

/**
 * Builds request parameter Bundles for the managers, and sends a request whose reply only counts as
 * success or failure.
 */
public class RequestBundles {
    public static Bundle of(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    public static Bundle of(String key1, String value1, String key2, String value2) {
        Bundle bundle = of(key1, value1);
        bundle.putString(key2, value2);
        return bundle;
    }

    /**
     * Values come before keys here: of(3, 20, "page", "size") puts page=3 and size=20.
     */
    public static Bundle of(int value1, int value2, String key1, String key2) {
        Bundle bundle = new Bundle();
        bundle.putInt(key1, value1);
        bundle.putInt(key2, value2);
        return bundle;
    }

    public static void send(RemoteClient.Callback<Void> callback, Client client, String path, Bundle params) {
        client.performRemoteCall(path, params, new BaseRemoteManager.VoidCallback(callback));
    }
}
