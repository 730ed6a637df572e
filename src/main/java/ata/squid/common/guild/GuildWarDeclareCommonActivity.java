/*
 * Lets a guild choose a war type and a roster-lock setting, then sends a war request. When the
 * profile view updates, the activity fetches the war options from the server. The first answer
 * fills the chosen type and roster flag with the server's defaults. Every type change goes through
 * updateWarOption, which moves the selection highlight, shows the type's description, duration and
 * start delay, and resets the roster lock to that type's default. onDeclareWar sends the current
 * type index and lock flag, then closes the screen and reloads the guild profile.
 */
package ata.squid.common.guild;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.guild.GuildWarOptions;

public abstract class GuildWarDeclareCommonActivity extends BaseGuildActivity {
    @Injector.InjectView(R.id.war_type_short)
    public View warTypeShort;
    @Injector.InjectView(R.id.war_type_medium)
    public View warTypeMedium;
    @Injector.InjectView(R.id.war_type_long)
    public View warTypeLong;
    
    @Injector.InjectView(R.id.war_roster_locked)
    public View rosterLocked;
    @Injector.InjectView(R.id.war_roster_unlocked)
    public View rosterUnlocked;

    @Injector.InjectView(R.id.war_current_type_description)
    public TextView currentTypeDescription;
    @Injector.InjectView(R.id.war_current_duration)
    public TextView currentDuration;
    @Injector.InjectView(R.id.war_current_startsin)
    public TextView currentStartsIn;
    
    private GuildWarOptions guildWarOptions = null;
    private int currentWarOption = -1;
    private boolean currentRosterLocked = false;
    
    private View[] warTypeButtons = null;
    
    @Override
    public void renderContentView() {
        setContentView(R.layout.guild_war_declare);
        
        // The array order fixes each type's index: 0 short, 1 medium, 2 long. This must match
        // onChooseWarType and the indices passed to guildWarOptions.get.
        warTypeButtons = new View[]{warTypeShort, warTypeMedium, warTypeLong};
    }
    
    public void onChooseWarType(View v) {
        // A view that matches none of the three buttons falls back to index 0, the short type.
        int index = 0;
        if(v == warTypeShort) {
            index = 0;
        } else if(v == warTypeMedium) {
            index = 1;
        } else if(v == warTypeLong) {
            index = 2;
        }
        updateWarOption(index);
    }
    
    public void onLockedRoster(View v) {
        // A view that matches neither button leaves the flag unchanged, but the highlights are
        // still redrawn.
        if(v == rosterLocked) {
            currentRosterLocked = true;
        } else if(v == rosterUnlocked) {
            currentRosterLocked = false;
        }
        updateRosterLock();
    }
    
    public void onDeclareWar(View v) {
        core.guildManager.requestWar(guildId, guildId,
                currentWarOption, currentRosterLocked,
                new BaseActivity.ProgressCallback(ActivityUtils.tr(R.string.guild_war_requesting_war)) {

                    @Override
                    public void onResult(Object result) throws RemoteClient.FriendlyException {
                        // The guild profile is reloaded only on success. A failed request keeps
                        // the screen open so the user can retry.
                        finish();
                        guildProfile.loadFromServer();
                    }
                    
                });
    }
    
    @Override
    public void updateProfileView(GuildProfile guildProfile) {
        core.guildManager.getWarOptions(new BaseActivity.ProgressCallback<GuildWarOptions>(ActivityUtils.tr(R.string.guild_war_loading), true, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
            
        }) {

            @Override
            public void onResult(GuildWarOptions options) throws RemoteClient.FriendlyException {
                guildWarOptions = options;
                // -1 means no type has been chosen yet. Server defaults are applied only then, so
                // a later profile refresh keeps the war type the user picked.
                if(currentWarOption == -1) {
                    currentWarOption = guildWarOptions.defaultWarType;
                    currentRosterLocked = guildWarOptions.get(currentWarOption).defaultLockRoster;
                }
                // currentWarOption must hold a valid index before this call, because
                // updateWarOption first deselects warTypeButtons[currentWarOption].
                updateWarOption(currentWarOption);
            }
            
        });
    }
    
    public void updateRosterLock() {
        // Exactly one of the two roster buttons is shown as selected.
        rosterLocked.setSelected(currentRosterLocked);
        rosterUnlocked.setSelected(!currentRosterLocked);
    }
    
    public void updateWarOption(int option) {
        // update the view
        warTypeButtons[currentWarOption].setSelected(false);
        // Deselecting comes before selecting, so re-choosing the current type (for example 1 → 1)
        // still ends with that button selected.
        warTypeButtons[option].setSelected(true);
        
        currentWarOption = option;
        GuildWarOptions.WarOption opt = guildWarOptions.get(option);
        
        currentTypeDescription.setText(opt.description);
        currentDuration.setText(Utility.formatDuration(opt.duration));
        currentStartsIn.setText(Utility.formatDuration(opt.startTime));
        // Picking a type overwrites any earlier roster choice with that type's default, until the
        // user taps a roster button again.
        currentRosterLocked = opt.defaultLockRoster;
        
        updateRosterLock();
        
    }
}
