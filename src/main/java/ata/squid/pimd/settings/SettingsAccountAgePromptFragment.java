/*
 * Shows the account's age-verification status on a settings page and lets the user start or
 * restart age verification. updateViews reads the stored content settings to pick a status message
 * and to show at most one of the verify or reverify panels. Both buttons end in an
 * AgePromptDialog; the reverify path first asks the content-settings manager for a new age prompt.
 * The buttons are disabled while a prompt is pending, and are enabled again when the dialog's
 * "AgePromptDialog.dismissed" result arrives or when updateView refreshes the page.
 */
package ata.squid.pimd.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseFragment;
import ata.squid.core.models.content_settings.UserContentSettings;
import ata.squid.pimd.R;
import ata.squid.pimd.content_settings.AgePromptDialog;
import ata.squid.pimd.content_settings.ContentSettingsUtil;

import com.qwerjk.better_text.MagicTextView;

public class SettingsAccountAgePromptFragment extends BaseFragment {
    private MagicTextView statusText;
    private View verifyView;
    private View verifyButton;
    private View reverifyView;
    private View reverifyButton;

    private void initViews(View parentView) {
        statusText = (MagicTextView) parentView.findViewById(R.id.settings_page_account_status);

        verifyView = parentView.findViewById(R.id.settings_page_account_verify);
        verifyButton = parentView.findViewById(R.id.settings_page_account_verify_button);

        reverifyView = parentView.findViewById(R.id.settings_page_account_reverify);
        reverifyButton = parentView.findViewById(R.id.settings_page_account_reverify_button);

        verifyButton.setOnClickListener(v -> verify(v));
        reverifyButton.setOnClickListener(v -> reverify(v));

        // Starts enabled. Each click disables both buttons until a dismissal result or a refresh
        // enables them again.
        setButtonsEnabled(true);
    }

    /**
     * Asks the server for a fresh age prompt and opens the dialog only after it succeeds. On
     * failure a failure dialog is shown instead.
     */
    private void reverify(View v) {
        setButtonsEnabled(false);
        core.contentSettingsManager.requestAgePrompt(new RemoteClient.Callback<UserContentSettings>() {
            @Override
            public void onFailure(RemoteClient.Failure why) {
                ActivityUtils.showFailureDialog(getActivity(), why);
            }

            @Override
            public void onSuccess(UserContentSettings data) {
                verify(v);
            }
        });
    }

    private void setButtonsEnabled(boolean isEnabled) {
        verifyButton.setEnabled(isEnabled);
        reverifyButton.setEnabled(isEnabled);
    }

    private void updateViews() {
        UserContentSettings settings = core.contentSettingsStore.getUserContentSettings();

        CharSequence featuresDisabledMessage = ContentSettingsUtil.getMessageIfSocialFeaturesDisabled();
        if (featuresDisabledMessage != null) {
            statusText.setText(featuresDisabledMessage);
        } else {
            statusText.setText(R.string.settings_page_account_all_features);
        }

        // Both panels are hidden first, so at most one ends up visible. showAgePrompt wins over
        // the reverify case. For example, with adult content disabled and 0 requests remaining,
        // neither panel is shown.
        verifyView.setVisibility(View.GONE);
        reverifyView.setVisibility(View.GONE);
        if (settings.showAgePrompt) {
            verifyView.setVisibility(View.VISIBLE);
        } else if (!settings.viewAdultContentEnabled && settings.numAgePromptRequestsRemaining > 0) {
            reverifyView.setVisibility(View.VISIBLE);
        }
    }

    private void verify(View v) {
        setButtonsEnabled(false);
        AgePromptDialog dialog = new AgePromptDialog();
        // The tag is the Class's toString, for example "class
        // ata.squid.pimd.content_settings.AgePromptDialog". The dialog goes on the parent fragment
        // manager, which is the same manager the result listener is registered on.
        dialog.show(getParentFragmentManager(), AgePromptDialog.class.toString());
    }

    /**
     * Ignores the key and bundle. Any dismissal simply reloads the status and re-enables the
     * buttons.
     */
    private void onAgePromptDismissed(String requestKey, Bundle result) {
        updateViews();
        setButtonsEnabled(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_page_account_age_prompt, container, false);
        initViews(v);
        return v;
    }

    /**
     * Supplies no creation extras to view models built through this fragment's default factory.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The key must match the one AgePromptDialog posts when dismissed. Passing this fragment
        // as lifecycle owner means results are delivered only while it is started, and the
        // listener is dropped when it is destroyed.
        getParentFragmentManager().setFragmentResultListener("AgePromptDialog.dismissed", this,
                (requestKey, result) -> onAgePromptDismissed(requestKey, result));
    }

    @Override
    public void updateView() {
        super.updateView();

        updateViews();
        setButtonsEnabled(true);
    }
}
