/*
 * Adds the stored session id as a SESSION_ID header to every call, then passes path, params and
 * headers on to RemoteClient.
 */
package ata.squid.core.clients;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class RemoteSessionClient extends RemoteClient {
    protected String sessionId;

    public RemoteSessionClient(String serverURL, String sessionId, SecurityLevel level) {
        super(serverURL, level);
        this.sessionId = sessionId;
    }

    @Override
    public void performRemoteCall(String path, @Nullable Map<String, ? extends Object> params, @Nullable Map<String, String> headers, Callback<JSONObject> callback) {
        // Null headers get a new map, while a caller-supplied map is changed in place.
        if (headers == null) headers = new HashMap<String, String>();

        headers.put("SESSION_ID", sessionId);

        super.performRemoteCall(path, params, headers, callback);
    }
}
