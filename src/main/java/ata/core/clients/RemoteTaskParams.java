/*
 * Mutable holder carrying one request's path, body entity and headers from RemoteClient to
 * RemoteClientDelegate.doWork.
 */
package ata.core.clients;

import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

class RemoteTaskParams {
	public RemoteClient.Callback<JSONObject> callback;
	public String path;
	public HttpEntity entity;
	public Map<String,String> headers;

	public RemoteTaskParams(){}
}
