/*
 * Polls the regen endpoint, writes each result into the account store and schedules the next poll
 * for when the current regen interval should end. Each poll also records the last regen time and
 * the device's clock drift, which nextRegen uses.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.PollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.util.Utility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.stores.AccountStore;

import org.json.JSONException;
import org.json.JSONObject;

public class RegenManager extends BaseRemoteManager {

    /**
     * Server time of the last regen; the poll writes it while holding the manager's lock.
     */
    private long lastRegen;

    private final AccountStore accountStore;

    public RegenManager(Client client, AccountStore accountStore) {
        super(client);
        this.accountStore = accountStore;
    }

    public PollingConnection makePoll() {
        return new PollingConnection(client, null, 2, accountStore.getRegenInterval()) {
            @Override
            public String getRemotePath() {
                return "game/poll/regen/";
            }

            @Override
            public Bundle updateParameters(Bundle params, JSONObject result) throws JSONException {
                return null;
            }

            @Override
            public void onPollResult(JSONObject result) throws RemoteClient.FriendlyException, JSONException {
                accountStore.update(result);
            }

            @Override
            public long getNextPollingTime(JSONObject result) throws JSONException {
                // Example: with regen interval 300, server_time 1000 and last_regen 900, diff is
                // 100 and the next poll comes after 200.
                long server_time = result.getLong("server_time");
                synchronized (RegenManager.this) {
                    lastRegen = result.getLong("last_regen");
                    long diff = server_time-lastRegen;
                    // Stored as local time minus server time.
                    SquidApplication.sharedApplication.clockDrift = Utility.getLocalTime()-server_time;
                    // Floored at 1, so a regen that is overdue (diff at least the interval) still
                    // schedules a prompt poll instead of zero or a negative delay.
                    return Math.max(accountStore.getRegenInterval()-diff, 1);
                }
            }
        };
    }

    public long nextRegen() {
        // The interval minus the time elapsed since lastRegen, with negative elapsed time clamped
        // to zero. The result can go negative: interval 300, now 1250 and lastRegen 900 give -50.
        return accountStore.getRegenInterval()-Math.max(0,SquidApplication.sharedApplication.getCurrentServerTime()-lastRegen);
    }

}
