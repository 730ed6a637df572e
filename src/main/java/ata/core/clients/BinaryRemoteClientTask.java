/*
 * Runs a remote call whose response a BinaryRemoteClientDelegate handles, so the callback receives
 * the body as an InputStream.
 */
package ata.core.clients;

import android.content.Context;

import java.io.InputStream;

class BinaryRemoteClientTask extends RemoteClientTask<InputStream> {

	public BinaryRemoteClientTask(Context context, RemoteClient.Callback<InputStream> callback, RemoteClient client) {
		super(new BinaryRemoteClientDelegate(context, callback, client));
	}
}
