package ata.squid.common.guild;

import android.os.Bundle;
import android.view.View;

import ata.common.ActivityUtils;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.core.meta.ModelException;
import ata.core.meta.SharedModel;
import ata.squid.common.BaseActivity;
import ata.squid.common.BaseIABActivity;
import ata.squid.common.R;
import ata.squid.common.SearchCommonActivity;
import ata.squid.core.models.guild.GuildProfile;

/**
 * Base class that all guild related activities should extend
 * <p/>
 * This class simply exists to help keep guild activities consistent (in terms of behavior).
 * Not all guild activities should have a guild id in the extras.
 */
public abstract class BaseGuildActivity extends BaseIABActivity {
	protected boolean content_rendered = false;
	protected GuildProfile guildProfile = null;
	protected int guildId = 0;
	protected boolean forceReload = false;
	
	public String getTag() {
		return this.getClass().getSimpleName();
	}
	
	public void loadGuildById(int guildId) {
        try {
			// If the lookup throws, guildProfile keeps its previous value and no update is sent.
			guildProfile = SharedModel.get(GuildProfile.class, guildId);
	        guildProfileChanged.onUpdate(guildProfile, null);
        } catch (ModelException e) {
        	// The profile stays unloaded
        }
	}
	
	public abstract void updateProfileView(GuildProfile guildProfile); // Abstract method to decouple guild activities from specific rendering logic
					
    // Observe guild profile updates
    ObserverActivity.Observes<GuildProfile> guildProfileChanged = new BaseActivity.BaseObserves<GuildProfile>() {
    	@Override
    	public void onUpdate(GuildProfile guildProxy, Object original) {
    		// Reads the field, not the callback argument, so the field must be set before updates
    		// arrive.
    		if(guildProfile.isPresentable()) {
    			if(guildProfile.guild != null) {
    				updateGuildActivity();
    			} else {
    				// A presentable profile without a guild is treated like a load failure and
    				// shows the default message.
    				loadGuildProfileFailed(null);
    			}
    			
    		}
    	}
    	@Override
    	public void onFailure(RemoteClient.Failure cause) {
    		loadGuildProfileFailed(cause);
    	}
    };

    // Operations that need to be performed once the guild profile is presentable
    public void updateGuildActivity() {
    	if(guildProfile.isPresentable()) {
    		updateProfileView(guildProfile);
    	}
    }
    
    /**
     * Renders the activity, then loads the guild profile from the guild id in the intent extras,
     * reloads it from the server when needed, or shows it right away.
     * If there isn't a guild id in intent, we simply render the activity.
     */
    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
    	renderContentView();
    	if(guildProfile == null){
	        Bundle extras = getIntent().getExtras();
	        // A missing extras bundle or missing key both give 0, which means no guild to load.
	        guildId = extras != null ? extras.getInt("guild_id") : 0;
	        if(guildId != 0) {
	        	loadGuildById(guildId);
	        }
    	} else if(forceReload || !guildProfile.isPresentable()){
	        guildProfile.loadFromServer();
    	} else {
    		updateProfileView(guildProfile);
    	}
        
        // Only a loaded or preset profile is observed; with no guild id the activity stays
        // rendered without a profile.
        if(guildProfile != null)
        	observe(guildProfile, guildProfileChanged);
    }

    // Error shown when guild profile fails to load
    public void loadGuildProfileFailed(Object cause) {
    	CharSequence message;
		if(cause == null) {
			message = getString(R.string.guild_load_fail);
		} else {
			// Any non-null cause must be a RemoteClient.Failure, or this cast throws.
			message = ((RemoteClient.Failure)cause).friendlyMessage;
		}
    	ActivityUtils.showAlertDialog(this, message, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
    	});
    }
    
    // Initial load of page
    public abstract void renderContentView(); // Abstract method to decouple content render from lifecycle event
    
	@Override
	public boolean onSearchRequested() {
		startActivity(ActivityUtils.appIntent(SearchCommonActivity.class));
	    // Returning false keeps the default search UI from opening after the search activity
	    // starts.
	    return false;
	}

	
	@Override
    public void onStop() {
        super.onStop();
    }
	
	
	// Convenience functions for common guild operations
	public boolean pimdRoleHasPower(int role, int power) {
		return GuildUtility.roleHasPower(role, power);
	}
	
	public int mapPIMDRoleToClient(int role) {
		return GuildUtility.mapRoleToClientRole(role);
	}

}
