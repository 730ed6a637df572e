/*
 * RemoteClient that always uses POST over https and adds a bearer Authorization header, built from
 * accessToken at call time, to its Bundle and JSON calls.
 */
package ata.core.clients;

import android.os.Bundle;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class RemoteOAuthClient extends RemoteClient{

	/**
	 * Read at each call, so changing it affects later requests.
	 */
	public String accessToken;
	protected SecretKey secretKey;
	
	public RemoteOAuthClient(String serverURL, int port, String accessToken, String secretKey) {
		super(serverURL, port);
		try {
			// Stored as an HmacSHA256 key from the UTF-8 bytes; a null secretKey throws
			// NullPointerException.
			this.secretKey = new SecretKeySpec(secretKey.getBytes("utf-8"), "HmacSHA256");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		this.accessToken = accessToken;
	}

	@Override
	public void performBinaryRemoteCall(String path, Bundle params,
			Map<String, String> headers,
			final Callback<InputStream> callback) {
		// The shorter overloads in RemoteClient route through this one, so they get the header
		// too; the overloads taking a ready entity are not overridden and send no Authorization
		// header. A caller's map receives the header.
		if (headers == null)
			headers = new HashMap<String, String>();
		headers.put("Authorization", String.format(Locale.US, "Bearer %s", accessToken));
		
		super.performBinaryRemoteCall(path, params, headers, callback);
	}

	@Override
	public void performJSONRemoteCall(String path, Map<String, String> headers, HashMap<String, Object[]> params, 
			final Callback<JSONObject> callback) {
		if (headers == null)
			headers = new HashMap<String, String>();
		headers.put("Authorization", String.format(Locale.US, "Bearer %s", accessToken));
		
		super.performJSONRemoteCall(path, headers, params, callback);
	}
	
	@Override
	public void performRemoteCall(String path, Bundle params,
			Map<String, String> headers,
			final Callback<JSONObject> callback) {
		if (headers == null)
			headers = new HashMap<String, String>();
		headers.put("Authorization", String.format(Locale.US, "Bearer %s", accessToken));
		
		super.performRemoteCall(path, params, headers, callback);
	}

}
