/*
 * Holds one server's connection settings. Every field is final and set once by the constructor,
 * which stores its arguments as given without checks, so null strings and any port number are
 * accepted.
 */
package ata.core.clients.server_config;

/**
 * It contains server configuration;
 * it includes name, realm, and urls information
 */
public class ServerConfig {
    public final String realm;
    public final String serverName;
    public final String serverUrl;
    public final int serverPort;
    public final String mediaUrl;
    public final String websocketServerUrl;
    public final boolean useSecureWebsocket;

    public ServerConfig(String realm, String serverName, String serverUrl,
                        int port, String mediaUrl, String websocketUrl, boolean useSecureWebsocket) {
        this.realm = realm;
        this.serverName = serverName;
        this.serverUrl = serverUrl;
        this.serverPort = port;
        this.mediaUrl = mediaUrl;
        this.websocketServerUrl = websocketUrl;
        this.useSecureWebsocket = useSecureWebsocket;
    }
}
