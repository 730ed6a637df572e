/*
 * Opens settings on the tab chosen by the "tabIndex" extra. Any index other than the account tab's
 * forwards straight to SettingsCommonActivity and finishes. Otherwise, once login completes, the
 * account page goes into the settings_page container. The other two tab buttons then open the
 * preference screen, carrying this intent's extras.
 */
package ata.squid.pimd.settings;

import android.content.Intent;
import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.squid.common.BaseActivity;
import ata.squid.common.SettingsCommonActivity;
import ata.squid.pimd.R;

/**
 * Settings opened on the tab given by the "tabIndex" extra. The account tab is the
 * SettingsAccountFragment page; the preferences and communication tabs are the preference screen
 * (SettingsCommonActivity), which is handed this intent's extras ("username" for its invite button).
 */
public class SettingsPagerActivity extends BaseActivity {

    /**
     * Only the index values are read, and only in onCreate to compare with the extra.
     */
    public enum SettingsTab {
        ACCOUNT(0),
        PREFERENCES(1),
        COMMUNICATION(2);

        public final int index;

        SettingsTab(int index) {
            this.index = index;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra defaults to the account tab, so the activity stays open. With tabIndex
        // 2, for example, the preference screen is started and this activity finishes.
        if (getIntent().getIntExtra("tabIndex", SettingsTab.ACCOUNT.index) != SettingsTab.ACCOUNT.index) {
            openPreferences();
            finish();
        }
    }

    @Override
    protected void onLogin() {
        setContentViewWithActionBarShell(R.layout.settings_pager);
        setTitle(R.string.settings_page_account_activity_title);

        findViewById(R.id.settings_tab_preferences).setOnClickListener(v -> openPreferences());
        findViewById(R.id.settings_tab_communication).setOnClickListener(v -> openPreferences());

        // The account page is added only when the container is empty, so a recreated activity
        // keeps the fragment restored by the fragment manager instead of replacing it.
        if (getSupportFragmentManager().findFragmentById(R.id.settings_page) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_page, SettingsAccountFragment.newInstance())
                    .commitAllowingStateLoss();
        }
    }

    private void openPreferences() {
        Intent intent = ActivityUtils.appIntent(SettingsCommonActivity.class);
        // Every extra of this intent, tabIndex included, is copied onto the new intent, so the
        // preference screen sees the same values.
        intent.putExtras(getIntent());
        startActivity(intent);
    }
}
