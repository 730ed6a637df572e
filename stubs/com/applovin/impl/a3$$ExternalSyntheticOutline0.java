// Stands in for com.applovin.impl.a3$$ExternalSyntheticOutline0, a helper class name left by code
// shrinking (no library has it), written from its callers in AtaAccountManager: sends a request
// whose reply only counts as success or failure.
package com.applovin.impl;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;

public class a3$$ExternalSyntheticOutline0 {
    public static void m(RemoteClient.Callback<Void> callback, Client client, String path, Bundle params) {
        client.performRemoteCall(path, params, new BaseRemoteManager.VoidCallback(callback));
    }
}
