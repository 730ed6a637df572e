/*
 * Persists a ServerConfig as one entry per field in a private preferences file and rebuilds it on
 * read. Both methods must use the same key constants, since reads look entries up only by those
 * names.
 */
package ata.core.clients.server_config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * It reads and saves the values in shared preferences,
 * in which server configuration will be persisted
 */
public class ServerConfigManager {

    //the constants of keys for saving server configuration
    private static final String SERVER_CONFIG_PREF_KEY = "SERVER_CONFIG_PREF";
    private static final String SERVER_OVERRIDE_SERVER_NAME_KEY = "SERVER_NAME";
    private static final String SERVER_OVERRIDE_REALM_KEY = "REALM";
    private static final String SERVER_OVERRIDE_SERVER_URL_KEY = "SERVER_URL";
    private static final String SERVER_OVERRIDE_SERVER_PORT_KEY = "SERVER_PORT";
    private static final String SERVER_OVERRIDE_MEDIA_URL_KEY = "MEDIA_URL";
    private static final String SERVER_OVERRIDE_WEBSOCKET_SERVER_URL_KEY = "WEBSOCKET_SERVER_URL";
    private static final String SERVER_OVERRIDE_USE_SECURE = "USE_SECURE";

    //save the server configuration override
    public static void saveRemoteServerConfigOverride(Context context, ServerConfig serverConfig) {
        SharedPreferences serverConfigPreferences = context.getSharedPreferences(SERVER_CONFIG_PREF_KEY, Context.MODE_PRIVATE);
        // All seven fields are staged in one editor and applied together by commit.
        SharedPreferences.Editor editor = serverConfigPreferences.edit();
        editor.putString(SERVER_OVERRIDE_REALM_KEY, serverConfig.realm);
        // Saving a config whose serverName is null removes this entry, since putString with null
        // acts as remove, so the next read returns null even though the other fields were written.
        editor.putString(SERVER_OVERRIDE_SERVER_NAME_KEY, serverConfig.serverName);
        editor.putString(SERVER_OVERRIDE_SERVER_URL_KEY, serverConfig.serverUrl);
        editor.putInt(SERVER_OVERRIDE_SERVER_PORT_KEY, serverConfig.serverPort);
        editor.putString(SERVER_OVERRIDE_MEDIA_URL_KEY, serverConfig.mediaUrl);
        editor.putString(SERVER_OVERRIDE_WEBSOCKET_SERVER_URL_KEY, serverConfig.websocketServerUrl);
        editor.putBoolean(SERVER_OVERRIDE_USE_SECURE, serverConfig.useSecureWebsocket);
        // commit writes to disk synchronously on the calling thread and returns a success flag
        // that is not used here.
        editor.commit();
    }

    //returns null if no server name has been saved
    public static ServerConfig getSavedRemoteServerConfig(Context context) {
        SharedPreferences serverConfigPreferences = context.getSharedPreferences(SERVER_CONFIG_PREF_KEY, Context.MODE_PRIVATE);
        String realm, serverName, serverUrl, mediaServerUrl, websocketServerUrl;
        int serverPort;
        boolean useSecure;

        serverName = serverConfigPreferences.getString(SERVER_OVERRIDE_SERVER_NAME_KEY, null);
        if (serverName == null) {
            return null;
        }

        // Missing entries fall back to null for strings, 0 for the port and false for the secure
        // flag, so a partly saved file still yields a config.
        realm = serverConfigPreferences.getString(SERVER_OVERRIDE_REALM_KEY, null);
        serverUrl = serverConfigPreferences.getString(SERVER_OVERRIDE_SERVER_URL_KEY, null);
        serverPort = serverConfigPreferences.getInt(SERVER_OVERRIDE_SERVER_PORT_KEY, 0);
        mediaServerUrl = serverConfigPreferences.getString(SERVER_OVERRIDE_MEDIA_URL_KEY, null);
        websocketServerUrl = serverConfigPreferences.getString(SERVER_OVERRIDE_WEBSOCKET_SERVER_URL_KEY, null);
        useSecure = serverConfigPreferences.getBoolean(SERVER_OVERRIDE_USE_SECURE,false);
        // Argument order follows the constructor, with mediaServerUrl before websocketServerUrl.
        return new ServerConfig(realm,serverName, serverUrl, serverPort, mediaServerUrl,websocketServerUrl,useSecure);
    }


}
