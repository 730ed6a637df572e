/*
 * Reads configuration values from the application's manifest meta-data, using keys taken from
 * string resources rather than literals. The constructor loads the ApplicationInfo with meta-data
 * once. It then builds one ServerConfig from the server-related keys, and the server getters later
 * return parts of that config. The remaining getters look up their key in the same meta-data
 * bundle on every call. If the package cannot be found, the NameNotFoundException becomes an
 * IllegalStateException, so no instance exists without info and serverConfig set.
 */
package ata.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import ata.core.clients.server_config.ServerConfig;

/**
 * Unified access to the configuration values stored as meta-data in the application's manifest.
 */
public class MetaData {

    /**
     * Holds the meta-data bundle used by every lookup. It is assigned in the constructor before
     * serverConfig, because getCurrentServerConfig reads info.metaData.
     */
    ApplicationInfo info;
    private final ServerConfig serverConfig;
    private final Resources res;

    public MetaData(Context context) {
        // res is set before the try block because getCurrentServerConfig resolves every key
        // through it.
        res = context.getResources();
        try {
            info =
                context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            serverConfig = getCurrentServerConfig(context);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("core.getPackageName() doesn't exist!?");
        }
    }

    private ServerConfig getCurrentServerConfig(Context context){
        // Bundle.getString returns null for an absent key. Absent keys therefore give null strings
        // here, 0 for the port and false for the secure-websocket flag.
        String realm = info.metaData.getString(res.getString(R.string.tag_realm));
        String serverName = info.metaData.getString(res.getString(R.string.tag_server_name));
        String serverUrl = info.metaData.getString(res.getString(R.string.tag_server_url));
        int serverPort = info.metaData.getInt(res.getString(R.string.tag_server_port));
        String mediaUrl = info.metaData.getString(res.getString(R.string.tag_media_url));
        String websocketServerUrl = info.metaData.getString(res.getString(R.string.tag_websocket_server_url));
        boolean useSecureWebsocket = info.metaData.getBoolean(res.getString(R.string.tag_use_secure_websocket));

        return new ServerConfig(
            realm,
            serverName,
            serverUrl,
            serverPort,
            mediaUrl,
            websocketServerUrl,
            useSecureWebsocket
        );
    }

    /**
     * Each call resolves the key resource again and returns null if the manifest lacks the entry.
     */
    public String appLovinSdkKey() {
        return info.metaData.getString(res.getString(R.string.tag_applovin_sdk_key));
    }

    public String crashlyticsApiKey() {
        return info.metaData.getString(res.getString(R.string.tag_crashlytics_api_key));
    }

    public String facebookAppId() {
        return info.metaData.getString(res.getString(R.string.tag_facebook_app_id));
    }

    public String gPlayKey() {
        return info.metaData.getString(res.getString(R.string.tag_gplay_key));
    }

    public String gcmSenderId() {
        return info.metaData.getString(res.getString(R.string.tag_gcm_sender_id));
    }

    /**
     * Comes from the config captured in the constructor, so it reflects the meta-data as read at
     * construction time.
     */
    public String mediaUrl() {
        return serverConfig.mediaUrl;
    }

    public String realm() {
        return serverConfig.realm;
    }

    public ServerConfig remoteServerConfig() {
        return serverConfig;
    }

    public int serverPort() {
        return serverConfig.serverPort;
    }

    public String serverUrl() {
        return serverConfig.serverUrl;
    }

    public String techtreeVersion() {
        return info.metaData.getString(res.getString(R.string.tag_techtree_version));
    }

    public boolean useTechTreeDatabase() {
        // An absent key reads as false.
        return info.metaData.getBoolean(res.getString(R.string.tag_use_techtree_db));
    }
}
