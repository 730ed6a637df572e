/*
 * Search screen with one box for a guild name and one for a player name, where an int "context"
 * extra can hide the box that doesn't apply. A guild search resolves the name to a guild profile
 * and opens that profile above the home screen. A player search opens the current user's own
 * profile directly, and looks up any other name first.
 */
package ata.squid.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.user.Profile;

public class SearchCommonActivity extends BaseActivity {
    @Injector.InjectView(R.id.search_guild_layout)     public ViewGroup searchGuildLayout;
    @Injector.InjectView(R.id.search_player_layout)    public ViewGroup searchPlayerLayout;
    @Injector.InjectView(R.id.search_guild_key)        public TextView searchGuildText;
    @Injector.InjectView(R.id.search_player_key)       public TextView searchPlayerText;

    /**
     * Values of the "context" extra; any other value, including the default -1, leaves both boxes
     * shown.
     */
    public static final int fromPlayerContext = 0;
    public static final int fromGuildContext = 1;
    public static final int fromGeneralContext = -1;

    @Override
    public void onLogin() {
        setContentViewWithActionBarShell(R.layout.search);
        setTitle(R.string.search_title);

        // The whole extras bundle may be absent, so the general context is the fallback.
        Bundle b = getIntent().getExtras();
        int context = fromGeneralContext;
        if (b != null) {
            context = b.getInt("context", fromGeneralContext);
        }

        // Hide search boxes if from player or guild
        if (context == fromPlayerContext) {
            searchGuildLayout.setVisibility(View.GONE);
        }
        else if (context == fromGuildContext) {
            searchPlayerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning true reports the search key as handled without opening the system search UI.
        return true;
    }

    public void onSearchGuild(View v) {
        // Launch search guild
        String key = searchGuildText.getText().toString();
        // The name is sent exactly as typed, with no trimming.
        core.guildManager.getGuildByName(key, new ProgressCallback<GuildProfile>(
            ActivityUtils.tr(R.string.search_loading_guild), true) {
            @Override
            public void onResult(GuildProfile guild) throws RemoteClient.FriendlyException {
                Intent intent = ActivityUtils.appIntent(GuildProfileCommonActivity.class);
                intent.putExtra("guild_id", guild.guild.id);
                // Home is started first so the guild profile opens on top of it.
                startHomeActivity();
                startActivity(intent);
            }
        });
    }

    public void onSearchPlayer(View v) {
        // Launch search player
        String key = searchPlayerText.getText().toString();

        // Check if this is the current user's profile
        if (key.equals(core.accountStore.getPlayer().username)) {
            ViewProfileCommonActivity.startProfileActivity(
                SearchCommonActivity.this,
                core.accountStore.getPlayer().userId);
        }
        else {
            // Find the requested user's profile
            Profile.getByUsername(key,
                new ProgressCallback<Profile>(ActivityUtils.tr(R.string.search_loading_player),
                    true) {

                @Override
                public void onResult(Profile user) {
                    ViewProfileCommonActivity.startProfileActivity(SearchCommonActivity.this,
                        user.userId);
                }
            });
        }
    }

}
