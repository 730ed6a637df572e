/*
 * Runs a remote call whose response a JsonRemoteClientDelegate parses, so the callback receives a
 * JSONObject.
 */
package ata.core.clients;

import android.content.Context;

import org.json.JSONObject;

class JsonRemoteClientTask extends RemoteClientTask<JSONObject> {
	public JsonRemoteClientTask(Context context, RemoteClient.Callback<JSONObject> callback, RemoteClient client){
		super(new JsonRemoteClientDelegate(context, callback, client));

	}
}
