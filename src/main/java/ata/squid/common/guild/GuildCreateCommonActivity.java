/*
 * Lets the user name and describe a new guild and then buy it. onLogin takes the guild cost from
 * the intent extras if present, or else fetches it behind a progress dialog that can be cancelled.
 * A fetched cost is stored back into the intent, so a later onLogin skips the request.
 * onLoadedCost then builds the form, hands the cost to the subclass and restores any text saved on
 * an earlier pause. The subclass shows the price and calls createGuild with the chosen currency.
 */
package ata.squid.common.guild;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.SearchCommonActivity;
import ata.squid.core.models.guild.GuildCost;
import ata.squid.core.models.guild.GuildProfile;

public abstract class GuildCreateCommonActivity extends BaseActivity {
	@Injector.InjectView(R.id.guild_create_name) public EditText guildName;
	@Injector.InjectView(R.id.guild_create_description) public EditText guildDescription;
	
	@Override
    public void onLogin() {
		if(getIntent().hasExtra("guildCost")) {
			onLoadedCost((GuildCost)getIntent().getExtras().getParcelable("guildCost"));
		} else {
			// Cancelling the progress dialog finishes the activity, since the form is never built
			// without a cost.
			core.purchaseManager.getGuildCost(new BaseActivity.ProgressCallback<GuildCost>(ActivityUtils.tr(R.string.guild_getting_cost), true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			}) {
				@Override
				public void onFailure(RemoteClient.Failure cause) {
					super.onFailure(cause);
					// After a failure a dialog is shown, and dismissing it closes the screen
					// instead of leaving it empty.
					ActivityUtils.showAlertDialog(GuildCreateCommonActivity.this, getString(R.string.guild_create_cost_load_fail), new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							finish();
						}
					});
				}
			
				@Override
				public void onResult(GuildCost cost) {
					getIntent().putExtra("guildCost", cost);
					onLoadedCost(cost);
				}
			});
		}
	}
	
	public void onLoadedCost(GuildCost cost) {
		// The layout is only set here, after the cost is known, so the name and description fields
		// are filled only from this point on.
		setContentView(R.layout.guild_create);
		updateGuildCostInfo(cost);
		
    	loadEditTextState(guildName, "guildName");
    	loadEditTextState(guildDescription, "guildDescription");
	}
	
	public abstract void updateGuildCostInfo(GuildCost cost);
	
	public void createGuild(boolean useSquidPoints) {
		
		CharSequence createMessage = ActivityUtils.tr(R.string.guild_creating, guildName.getText().toString());
		core.purchaseManager.buyGuild(guildName.getText().toString(), guildDescription.getText().toString(), useSquidPoints, new BaseActivity.ProgressCallbackPointsStoreFailure<GuildProfile>(createMessage) {

			@Override
            public void onResult(GuildProfile profile) throws RemoteClient.FriendlyException {
				// The new profile is pushed into the shared guild model before the activity
				// finishes.
				GuildProfile.updateGuild(profile);
				finish();
            }
		});
	}
	
    @Override
    public boolean onSearchRequested() {
    	Intent intent = ActivityUtils.appIntent(SearchCommonActivity.class);
    	intent.putExtra("context", 1);
        startActivity(intent);
        return false;
    } 
    
    /**
     * Save user input on pause.
     */
    @Override
    public void onPause() {
    	super.onPause();
    	// The text is saved under the same keys that onLoadedCost reads, so typed input survives
    	// pausing and recreating the form.
    	saveEditTextState(guildName, "guildName");
    	saveEditTextState(guildDescription, "guildDescription");
    }
	
}
