/*
 * Connects the app to the Helpshift support SDK and keeps the SDK's unread-message count in
 * HelpshiftStore. The constructor installs the SDK only when both an API id and a domain name are
 * given, and records the outcome in initialized. initializeConfig and initializeContext then fill
 * helpshiftConfig and helpshiftContext from server JSON, and getConfig merges the two, plus the
 * guild id, into the map passed with every conversation or FAQ screen. When the SDK is not
 * installed, both screens fall back to a confirmation dialog that opens webPage in an external
 * viewer, but only if webPage is non-empty.
 */
package ata.squid.core.managers;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;

import ata.common.ActivityUtils;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.Player;
import ata.squid.core.stores.HelpshiftStore;
import ata.squid.pimd.R;

import com.helpshift.Helpshift;
import com.helpshift.HelpshiftAuthenticationFailureReason;
import com.helpshift.HelpshiftEventsListener;
import com.helpshift.UnsupportedOSVersionException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpshiftManager {
    /**
     * Stays false when the SDK is not installed, whether because the id or domain was missing or
     * because install threw UnsupportedOSVersionException; every SDK screen and the poll loop
     * check it.
     */
    public boolean initialized;

    /**
     * Delay in milliseconds between unread-count requests, so one request every 60 seconds.
     */
    private final long POLLING_INTERVAL = 60000;

    private Handler handler;
    private HelpshiftStore helpshiftStore;
    /**
     * Custom issue fields keyed by field name, each a map holding "type" and "value"; empty until
     * initializeContext finds server data.
     */
    private Map<String, Map<String, Object>> helpshiftContext;
    private Map<String, Object> helpshiftConfig;

    private String webPage;
    private String realm;

    public HelpshiftManager(HelpshiftStore store, Application application, String apiId, String domainName, String webPage, String realm) {
        helpshiftStore = store;
        helpshiftConfig = new HashMap<>();
        helpshiftContext = new HashMap<>();

        this.webPage = webPage;
        this.realm = realm;

        //Only setup Helpshift if it is enabled
        if (apiId != null && !apiId.isEmpty() && domainName != null && !domainName.isEmpty()) {
            Map<String, Object> config = new HashMap<>();
            config.put("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            config.put("enableInAppNotification", false);
            try {
                // On success initialized becomes true; the config fixes screens to portrait and
                // turns off the SDK's in-app notifications.
                Helpshift.install(application, apiId, domainName, config);
                initialized = true;
            } catch (UnsupportedOSVersionException exception) {
                initialized = false;
            }
        }
    }

    public void initializeConfig(JSONObject config) throws JSONException {
        // A missing or null "helpshift_config" keeps the current map, empty by default; a value
        // that is not an object makes getJSONObject throw JSONException.
        if (!config.isNull("helpshift_config")) {
            helpshiftConfig = jsonConfigToMap(config.getJSONObject("helpshift_config"));
        }
    }

    public void initializeContext(Player player, JSONObject config, String pushToken) throws JSONException {
        if (!config.isNull("helpshift_context")) {
            // The realm given to the constructor is always added as a field, even when the server
            // sends no context.
            helpshiftContext = jsonContextToMap(config.getJSONObject("helpshift_context"), this.realm);
        }

        //Update helpshift with user information from the player and register their notification token
        updatePlayerContext(player, pushToken);
    }

    public void updatePlayerContext(Player player, String notificationToken) {
        //Log the player into Helpshift with their id & name, and register their notification token
        login(player);
        // A null token skips registration, but login still happens.
        if (notificationToken != null) {
            Helpshift.registerPushToken(notificationToken);
        }
    }

    /**
     * Each call installs the listener again and starts another self-reposting loop on the main
     * thread.
     */
    public void initilizeUnreadCountPolling() {
        if (initialized) {
            //Track the unread message count and reset it when the widget is closed
            Helpshift.setHelpshiftEventsListener(new HelpshiftEventsListener() {
                @Override
                public void onEventOccurred(@NonNull String eventName, Map<String, Object> data) {
                    switch (eventName) {
                        // The count arrives boxed, so the cast unboxes it; the store is written
                        // only when the value changes.
                        case "receivedUnreadMessageCount":
                            int unreadCount = (int) data.get("count");
                            if (unreadCount != helpshiftStore.getUnreadMessageCount()) {
                                helpshiftStore.setUnreadMessageCount(unreadCount);
                            }
                            break;
                        case "widgetToggle":
                            boolean visible = (boolean) data.get("visible");
                            // Hiding the widget resets the count to zero; events other than these
                            // two are ignored.
                            if (!visible) {
                                helpshiftStore.setUnreadMessageCount(0);
                            }
                            break;
                    }
                }

                @Override
                public void onUserAuthenticationFailure(final HelpshiftAuthenticationFailureReason reason) {
                }
            });

            handler = new Handler(Looper.getMainLooper());
            // The first request runs as soon as the main looper reaches it, then the runnable
            // reposts itself every POLLING_INTERVAL, with nothing shown here that stops it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (initialized) {
                        Helpshift.requestUnreadMessageCount(true);
                    }
                    handler.postDelayed(this, POLLING_INTERVAL);
                }
            });
        }
    }

    public void logout() {
        Helpshift.logout();
    }

    public void showConversation(Activity activity, Player player, int guildId) {
        if (initialized) {
            // Logs in before each screen so the SDK has the current player, even if the player
            // changed since initializeContext.
            login(player);
            Helpshift.showConversation(activity, getConfig(guildId));
        } else {
            // With no SDK and no web page, nothing is shown.
            if (this.webPage != null && this.webPage.length() > 0) {
                showFallbackWebportal(activity);
            }
        }
    }

    public void showConversation(Activity activity) {
        // Guild id 0 is sent when the account has no guild info.
        int guildId = 0;
        if (SquidApplication.sharedApplication.accountStore.getGuildInfo() != null) {
            guildId = SquidApplication.sharedApplication.accountStore.getGuildInfo().guildId;
        }

        showConversation(activity, SquidApplication.sharedApplication.accountStore.getPlayer(), guildId);
    }

    public void showFAQ(Activity activity, Player player, int guildId) {
        if (initialized) {
            login(player);
            Helpshift.showFAQs(activity, getConfig(guildId));
        } else {
            if (this.webPage != null && this.webPage.length() > 0) {
                showFallbackWebportal(activity);
            }
        }
    }

    public void showFAQ(Activity activity) {
        int guildId = 0;
        if (SquidApplication.sharedApplication.accountStore.getGuildInfo() != null) {
            guildId = SquidApplication.sharedApplication.accountStore.getGuildInfo().guildId;
        }

        showFAQ(activity, SquidApplication.sharedApplication.accountStore.getPlayer(), guildId);
    }

    public void incrementUnreadMessageCount() {
        // Read-then-write on the store, so each call adds exactly one to whatever is stored.
        int count = helpshiftStore.getUnreadMessageCount();
        helpshiftStore.setUnreadMessageCount(count + 1);
    }

    private Map<String, Object> jsonConfigToMap(JSONObject config) throws JSONException {
        Map<String, Object> convertedConfig = new HashMap<>();
        Iterator<String> iterator = config.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Values are copied as returned by JSONObject.get, so nested objects stay JSONObject
            // instances.
            convertedConfig.put(key, config.get(key));
        }
        return convertedConfig;
    }

    private Map<String, Map<String, Object>> jsonContextToMap(JSONObject config, String realm) throws JSONException {
        Map<String, Map<String, Object>> convertedConfig = new HashMap<>();
        Iterator<String> iterator = config.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Every top-level value must be a JSON object, or getJSONObject throws JSONException
            // and the whole context is lost.
            JSONObject item = config.getJSONObject(key);
            // Entries lacking either "value" or "type" are dropped silently.
            if (item.has("value") && item.has("type")) {
                Map<String, Object> convertedItem = new HashMap<>();
                convertedItem.put("value", item.get("value"));
                convertedItem.put("type", item.getString("type"));
                convertedConfig.put(key, convertedItem);
            }
        }
        Map<String, Object> convertedItem = new HashMap<>();
        convertedItem.put("type", "singleline");
        convertedItem.put("value", realm);
        // Added after the loop, so it replaces any "realm" field the server sent.
        convertedConfig.put("realm", convertedItem);
        return convertedConfig;
    }

    private Map<String, Object> getConfig(int guildId) {
        //Add guild id to custom data map
        Map<String, Map<String, Object>> contextItems = new HashMap<>(helpshiftContext);
        Map<String, Object> guildContext = new HashMap<>();
        guildContext.put("type", "number");
        // The number goes in as a string, e.g. guild 42 becomes {"type": "number", "value": "42"}.
        guildContext.put("value", String.valueOf(guildId));
        contextItems.put("group_id", guildContext);

        //Create config map
        Map<String, Object> config = new HashMap<>(helpshiftConfig);
        // Overrides any "customIssueFields" key that came from the server config.
        config.put("customIssueFields", contextItems);
        return config;
    }

    private void login(Player player) {
        //Log the player into Helpshift with their id & name
        Map<String, String> playerContext = new HashMap<>();
        // The numeric user id is sent as its decimal string.
        playerContext.put("userId", String.valueOf(player.userId));
        playerContext.put("userName", player.username);
        Helpshift.login(playerContext);
    }

    private void openWebPortal(Activity activity, View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.webPage));
        activity.startActivity(intent);
    }

    private void showFallbackWebportal(Activity activity) {
        // Shows a translated confirmation prompt and passes openWebPortal as the dialog's action.
        ActivityUtils.showConfirmationDialog(activity,
            ActivityUtils.tr(R.string.helpshift_external_confirmation),
            (v) -> openWebPortal(activity, v)
        );
    }
}
