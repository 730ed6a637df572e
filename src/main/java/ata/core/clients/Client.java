/*
 * Declares the calls a client offers. The JSON calls deliver a JSONObject to the callback, and the
 * binary calls deliver an InputStream. One JSON call sends post parameters as arrays of values per
 * key. The shorter overloads leave out the parameters and headers.
 */
package ata.core.clients;

import android.os.Bundle;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public interface Client {
	void performRemoteCall(String path, RemoteClient.Callback<JSONObject> callback);
	void performRemoteCall(String path, Bundle parameters, RemoteClient.Callback<JSONObject> callback);
	void performRemoteCall(String path, Bundle parameters, Map<String, String> headers, RemoteClient.Callback<JSONObject> callback);

	void performBinaryRemoteCall(String path, RemoteClient.Callback<InputStream> callback);
	void performBinaryRemoteCall(String path, Bundle parameters, RemoteClient.Callback<InputStream> callback);
	void performBinaryRemoteCall(String path, Bundle parameters, Map<String, String> headers, RemoteClient.Callback<InputStream> callback);
	void performJSONRemoteCall(String path, Map<String, String> headers, HashMap<String, Object[]> postParams, RemoteClient.Callback<JSONObject> callback);
}
