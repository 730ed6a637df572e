/*
 * Fills seven form fields from the current server configuration. The Save button then parses the
 * port and builds a ServerConfig from the trimmed text. It stores that as the override and closes
 * the screen. If the port does not parse, only a toast is shown: nothing is saved and the screen
 * stays open.
 */
package ata.squid.common.debug;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import ata.core.ATAApplication;
import ata.core.clients.server_config.ServerConfig;
import ata.core.clients.server_config.ServerConfigManager;
import ata.squid.common.R;

/**
 * Debug screen to edit the server configuration override kept by ServerConfigManager. The form
 * starts from the saved override, or from the manifest's configuration when none is saved.
 */
public class RealmSwitcherActivity extends FragmentActivity {
    private EditText realmEntry;
    private EditText serverNameEntry;
    private EditText serverUrlEntry;
    private EditText serverPortEntry;
    private EditText mediaUrlEntry;
    private EditText websocketUrlEntry;
    private CheckBox secureWebsocketCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.realm_switcher);

        realmEntry = (EditText) findViewById(R.id.realm_switcher_realm);
        serverNameEntry = (EditText) findViewById(R.id.realm_switcher_server_name);
        serverUrlEntry = (EditText) findViewById(R.id.realm_switcher_server_url);
        serverPortEntry = (EditText) findViewById(R.id.realm_switcher_server_port);
        mediaUrlEntry = (EditText) findViewById(R.id.realm_switcher_media_url);
        websocketUrlEntry = (EditText) findViewById(R.id.realm_switcher_websocket_url);
        secureWebsocketCheck = (CheckBox) findViewById(R.id.realm_switcher_secure_websocket);

        // A saved override is preferred; null means none has been saved yet.
        ServerConfig config = ServerConfigManager.getSavedRemoteServerConfig(this);
        if (config == null) {
            // This fallback relies on ATAApplication.sharedApplication and its metaData being
            // available.
            config = ATAApplication.sharedApplication.metaData.remoteServerConfig();
        }
        realmEntry.setText(config.realm);
        serverNameEntry.setText(config.serverName);
        serverUrlEntry.setText(config.serverUrl);
        // The int port is shown as decimal text so that save() can parse it back.
        serverPortEntry.setText(Integer.toString(config.serverPort));
        mediaUrlEntry.setText(config.mediaUrl);
        websocketUrlEntry.setText(config.websocketServerUrl);
        secureWebsocketCheck.setChecked(config.useSecureWebsocket);

        findViewById(R.id.realm_switcher_save).setOnClickListener(v -> save());
    }

    private void save() {
        int port;
        try {
            // Trimming lets "8080 " parse, while empty or non-numeric text throws. Any int is
            // accepted, including 0 or negative values, since no range check follows.
            port = Integer.parseInt(serverPortEntry.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Invalid port", Toast.LENGTH_SHORT).show();
            return;
        }
        // The constructor arguments are positional and their order must match ServerConfig's
        // constructor; empty text fields are saved as empty strings.
        ServerConfigManager.saveRemoteServerConfigOverride(this, new ServerConfig(
                realmEntry.getText().toString().trim(),
                serverNameEntry.getText().toString().trim(),
                serverUrlEntry.getText().toString().trim(),
                port,
                mediaUrlEntry.getText().toString().trim(),
                websocketUrlEntry.getText().toString().trim(),
                secureWebsocketCheck.isChecked()));
        Toast.makeText(this, "Server configuration saved", Toast.LENGTH_SHORT).show();
        finish();
    }
}
