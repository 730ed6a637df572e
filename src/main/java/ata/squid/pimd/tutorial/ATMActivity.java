/*
 * Runs the final ATM step of the tutorial. After login it shows the ATM layout with a blinking
 * glow, keeps focus off both amount fields and makes the withdraw field read-only. Tapping
 * withdraw shows a progress dialog and asks the registration manager to complete the tutorial,
 * using the building and avatar ids from the launching intent. On success it processes the login
 * packet and opens the home screen, going through a startup notice screen when the response or the
 * intent extras carry a notice. On failure it shows the server's friendly message.
 */
package ata.squid.pimd.tutorial;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import ata.common.ActivityUtils;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.StartupNoticeCommonActivity;
import ata.squid.common.tutorial.TutorialActivity;
import ata.squid.common.widget.SkinnedAlertDialog;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.application.SquidApplication;
import ata.core.clients.RemoteClient;
import ata.squid.core.managers.RegistrationManager;
import ata.core.meta.ModelException;
import ata.squid.core.models.StartupNotice;
import ata.squid.pimd.R;

import org.acra.ErrorReporter;
import org.json.JSONException;
import org.json.JSONObject;

public class ATMActivity extends TutorialActivity {
	@Override
	public void onLogin() throws RemoteClient.FriendlyException {
		super.onLogin();

		setContentView(R.layout.tutorial_atm);
		
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.blink_tutorial);		
		findViewById(R.id.tutorial_atm_glow).setAnimation(anim);
		
		findViewById(R.id.atm_deposit_amount).clearFocus();
		findViewById(R.id.atm_withdraw_amount).clearFocus();
		// Focus moves to dummy_layout so that neither amount field starts out focused.
		findViewById(R.id.dummy_layout).requestFocus();
		
		metricsManager.pingEventOnce("tutorial-c_13-atm");
		
		EditText withdrawAmount = findViewById(R.id.atm_withdraw_amount);
		// A null key listener stops typing in the withdraw field, but the field still shows its
		// amount.
		withdrawAmount.setKeyListener(null);
	}
		
	public void withdrawClick(View button) {
		final SquidApplication core = SquidApplication.sharedApplication;
		RegistrationManager regMan = core.registrationManager;

		final SkinnedProgressDialog progress = ActivityUtils.showProgressDialog(this, getString(R.string.tutorial_completing));
		// The dialog can't be cancelled, so the user can't dismiss it while the request is still
		// pending.
		progress.setCancelable(false);

		metricsManager.pingEventOnce("tutorial-c_12-complete");

		// Without a registration manager the problem is reported silently, and the alert's button
		// closes this activity.
		if (regMan == null) {
			NullPointerException e = new NullPointerException("ATM Tutorial, registration manager is null");
			ErrorReporter.getInstance().handleSilentException(e);

			final SkinnedAlertDialog dialog = new SkinnedAlertDialog(this);
			dialog.setMessage("Could not complete tutorial. Please try again.");
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.addButton(ActivityUtils.tr(R.string._ok),
					new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						finish();
					}
			});

			dialog.show();

		} else {
			// If the intent has no extras, building defaults to 38 and avatar to 2.
			regMan.completeTutorial(core.getRefreshToken(), 1, getIntent().getIntExtra("building", 38), getIntent().getIntExtra("avatar", 2), new RemoteClient.Callback<JSONObject>() {
				@Override
				public void onSuccess(JSONObject response)
						throws RemoteClient.FriendlyException {
					core.processLoginPacket(response);
					StartupNotice startupNotice = null;

					// A notice in the response wins over one in the intent extras. If parsing
					// fails, startupNotice stays null and the code goes straight home without
					// checking the extras.
					if (! response.isNull("startup_notice")) {
						try {
							startupNotice = StartupNotice.create(StartupNotice.class, response.getJSONObject("startup_notice"));
						} catch (ModelException e) {
						} catch (JSONException e) {
						}
					} else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("startup_notice")) {
						startupNotice = (StartupNotice)getIntent().getExtras().get("startup_notice");
					}

					if (startupNotice != null) {
						Intent intent = ActivityUtils.appIntent(StartupNoticeCommonActivity.class);
						intent.putExtra("startup_notice", startupNotice);
						intent.putExtra("next_activity", HomeCommonActivity.class);
						// NEW_TASK with CLEAR_TOP starts the next screen and clears the activities
						// above it in the task.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else {
						Intent intent = ActivityUtils.appIntent(HomeCommonActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						ActivityUtils.hideProgressDialog(progress);
					}
				}
				
				@Override
				public void onFailure(RemoteClient.Failure e) {
					// The activity stays open after the alert is dismissed, so the user can tap
					// withdraw again.
					ActivityUtils.hideProgressDialog(progress);

					new AlertDialog.Builder(ATMActivity.this)
					.setMessage(e.friendlyMessage)
					.setIcon(android.R.drawable.ic_dialog_alert)	
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}        			
					})
					.create()
					.show();
				}
			});
		}
	}
}
