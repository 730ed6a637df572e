/*
 * Builds the settings screen on the shared settings base: an invite button shares a message
 * containing the username from the launching intent, and two listeners watch the default shared
 * preferences. The first shows a notice dialog the first time either ad setting changes. The
 * second sends marketing-consent changes to the login manager and the account store. The consent
 * part needs an email extra; without one the email category is removed and no consent listener is
 * registered.
 */
package ata.squid.pimd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.SettingsCommonActivity;
import ata.squid.core.application.SquidApplication;

import java.io.InputStream;

/**
 * Settings menu. Just a simple preference activity
 */
public class SettingActivity extends SettingsCommonActivity {

	private SquidApplication core;
	/**
	 * Cleared once the dialog has been shown, so later ad-setting changes in the same activity
	 * instance show nothing.
	 */
	private boolean firstChange = true;
	private String enableAds = "enable_video_rewards";
	private String enableData = "enable_mobile_data_ads";
	private String marketingConsent = "marketing_consent";
	SharedPreferences defaultPrefs;

	SharedPreferences.OnSharedPreferenceChangeListener videoRewardListener;
	SharedPreferences.OnSharedPreferenceChangeListener marketingConsentListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		core = (SquidApplication)getApplication();
		this.setTheme(R.style.Setting_Theme);
		PreferenceScreen ps = (PreferenceScreen)findPreference("");

		View buttonView = findViewById(R.id.prefs_invite);

		buttonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The username is read from the intent extras on every click, not cached at
				// creation.
				String message = ActivityUtils.tr(R.string.invite_sms_message, getIntent().getExtras().getString("username")).toString();
				Intent sharingIntent = new Intent(Intent.ACTION_VIEW);
				sharingIntent.putExtra("sms_body",message);
				sharingIntent.setType("vnd.android-dir/mms-sms");

				// See if there is an SMS app that can handle SMS intents
				if (sharingIntent.resolveActivity(getPackageManager()) != null) {
					startActivity(sharingIntent);
				} else {
					// No SMS app available, so fall back to a plain send intent
					Intent alternateSharingIntent = new Intent(Intent.ACTION_SEND);
					alternateSharingIntent.putExtra(Intent.EXTRA_TEXT,message);
					alternateSharingIntent.setType("text/plain");
					startActivity(Intent.createChooser(alternateSharingIntent, "Invite friends..."));
				}
			}
		});

		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		videoRewardListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if(!firstChange) {
					return;
				}
				// Only the two ad keys show the dialog; any other key, including marketing
				// consent, leaves firstChange set.
				if(key.equals(enableAds) || key.equals(enableData)) {
					LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View dialogView = mInflater.inflate(R.layout.setting_change_dialog, null, false);
					SettingChangeDialog settingChangeDialog = new SettingChangeDialog(SettingActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
					settingChangeDialog.setContentView(dialogView);
					ActivityUtils.showDialog(SettingActivity.this, settingChangeDialog);
					firstChange = false;
				}
			}
		};

		defaultPrefs.registerOnSharedPreferenceChangeListener(videoRewardListener);

		final String email = getIntent().getExtras().getString("email");
		// getBoolean gives false when the extra is absent, so the checkbox then starts unchecked.
		Boolean marketingConsentStatus = getIntent().getExtras().getBoolean("marketing_consent");
		// A missing or empty email ends onCreate here, so the consent checkbox is never synced and
		// its listener is never registered.
		if(email == null || email.length() == 0) {
			PreferenceCategory emailCategory = (PreferenceCategory)findPreference("email_prefs");
			ps.removePreference(emailCategory);
			return;
		}
		((CheckBoxPreference)findPreference(marketingConsent)).setChecked(marketingConsentStatus);

		marketingConsentListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if(key.equals(marketingConsent)) {
					// The default of true applies only when the key is absent from the
					// preferences.
					Boolean value = sharedPreferences.getBoolean(marketingConsent, true);
					// The callback bodies are empty, so nothing here reacts to the remote result;
					// the account store is set on the next line in every case.
					core.loginManager.updateMarketingConsent(email, value, new RemoteClient.ProcessingCallback<Void>() {
						@Override
						public void process(InputStream response) {

						}

						@Override
						public void onSuccess(Void result) {

						}

						@Override
						public void onFailure(RemoteClient.Failure error) {

						}
					});
					core.accountStore.setMarketingConsent(value);
				}
			}
		};
		defaultPrefs.registerOnSharedPreferenceChangeListener(marketingConsentListener);
	}

}
