/*
 * Shows the home screen's options dialog, whose buttons open the forum, the help FAQ, three
 * settings tabs or the cross-promotion screen, and each of those then dismisses the dialog. When
 * the help service is enabled, the fragment observes the unread message count from onCreate and
 * reflects it in a badge. The badge views are found only in onViewCreated. The layout is shared,
 * so onViewCreated also hides the entries this dialog does not use and fills the build version
 * label.
 */
package ata.squid.pimd.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.squid.common.BaseDialogFragment;
import ata.squid.common.crosspromo.CrossPromoActivity;
import ata.squid.common.debug.RealmSwitcherActivity;
import ata.squid.common.social.ForumUtils;
import ata.squid.pimd.R;
import ata.squid.pimd.settings.SettingsPagerActivity;

public class HomeOptionsDialogFragment
    extends BaseDialogFragment {

    /**
     * Holds the last unread count received, while the badge views stay null until onViewCreated
     * finds them.
     */
    private int messageCount;
    private TextView feedbackBadge;
    private View feedbackBadgeContainer;

    private void openForumFromView(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, ForumUtils.getForumUri()));
        dismiss();
    }

    private void showFaqFromView(View view) {
        core.helpshiftManager.showFAQ(getActivity());
        dismiss();
    }

    /**
     * The settings handlers open the same pager activity and choose the tab through the tabIndex
     * extra. Only the preferences tab also receives the player's username.
     */
    private void openAccountSettingsFromView(View view) {
        Intent accountSettingsIntent = new Intent(getContext(), SettingsPagerActivity.class);
        accountSettingsIntent.putExtra("tabIndex", SettingsPagerActivity.SettingsTab.ACCOUNT.index);
        startActivity(accountSettingsIntent);
        dismiss();
    }

    private void openPreferencesSettingsFromView(View view) {
        Intent settingsIntent = new Intent(getContext(), SettingsPagerActivity.class);
        settingsIntent.putExtra("tabIndex", SettingsPagerActivity.SettingsTab.PREFERENCES.index);
        settingsIntent.putExtra("username", core.accountStore.getPlayer().username);
        startActivity(settingsIntent);
        dismiss();
    }

    private void openCommunicationSettingsFromView(View view) {
        Intent commSettingsIntent = new Intent(getContext(), SettingsPagerActivity.class);
        commSettingsIntent.putExtra("tabIndex", SettingsPagerActivity.SettingsTab.COMMUNICATION.index);
        startActivity(commSettingsIntent);
        dismiss();
    }

    /**
     * keepLoginOnNextActivitySwitch is called on the hosting base activity before startActivity,
     * so it is in place when the switch to the cross-promotion screen happens.
     */
    private void openCrossPromoFromView(View view) {
        Intent intent = ActivityUtils.appIntent(CrossPromoActivity.class);
        getBaseActivity().keepLoginOnNextActivitySwitch();
        startActivity(intent);
        dismiss();
    }

    private void onRealmSwitcherClicked(View rsc) {
        Intent realmSwitcherIntent = new Intent(getContext(), RealmSwitcherActivity.class);
        startActivity(realmSwitcherIntent);
    }

    /**
     * No arguments are set, so the fragment holds no state beyond what it gathers after creation.
     */
    public static HomeOptionsDialogFragment newInstance() {
        return new HomeOptionsDialogFragment();
    }

    /**
     * Returning the empty extras means view models created through this fragment get none of the
     * default extras, such as its arguments bundle.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    /**
     * The style is set here, before the dialog is built, so the no-title ItemDialog style applies
     * to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ItemDialog);
        // With the help service disabled no observer is registered, and the badge keeps whatever
        // visibility the layout gives it.
        if (core.helpshiftEnabled) {
            Observer<Integer> observer = new Observer<Integer>() {
                @Override
                public void onChanged(@Nullable final Integer newNumber) {
                    onNewMessagesNumberChanged(newNumber);
                }
            };
            // The fragment is passed as the owner together with the observer, and each new count
            // is routed through onNewMessagesNumberChanged.
            core.helpshiftStore.observeUnreadMessageCount(this, observer);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.home_hamburger_dialog, container, false);

        // Touches on the dialog content are consumed; taps outside it dismiss the dialog
        view.findViewById(R.id.container).setOnTouchListener((touchedView, event) -> true);
        view.setOnClickListener(clickedView -> dismiss());
        return view;
    }

    public void onNewMessagesNumberChanged(final int num) {
        messageCount = num;
        // A count that arrives before onViewCreated is only stored in messageCount, because the
        // badge views are still null.
        if (feedbackBadgeContainer != null && feedbackBadge != null) {
            // A positive count shows the container with the number as its text, while zero or a
            // negative count hides the container.
            if (messageCount > 0) {
                feedbackBadgeContainer.setVisibility(View.VISIBLE);
                feedbackBadge.setText(Integer.toString(messageCount));
            } else {
                feedbackBadgeContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState ) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.hamburger_forum_btn).setOnClickListener(v -> openForumFromView(v));
        view.findViewById(R.id.hamburger_feedback_btn).setOnClickListener(v -> showFaqFromView(v));
        view.findViewById(R.id.mtv_settings_menu_account).setOnClickListener(v -> openAccountSettingsFromView(v));
        view.findViewById(R.id.mtv_settings_menu_preferences).setOnClickListener(v -> openPreferencesSettingsFromView(v));
        view.findViewById(R.id.mtv_settings_menu_communication).setOnClickListener(v -> openCommunicationSettingsFromView(v));
        view.findViewById(R.id.hamburger_more_games_btn).setOnClickListener(v -> openCrossPromoFromView(v));

        // The debug entry is always hidden in this dialog, and so are the entries of the shared
        // layout that only HomeHamburgerDialogFragment wires.
        view.findViewById(R.id.hamburger_debug_btn).setVisibility(View.GONE);
        view.findViewById(R.id.hamburger_account_btn).setVisibility(View.GONE);
        view.findViewById(R.id.hamburger_help_btn).setVisibility(View.GONE);
        view.findViewById(R.id.hamburger_settings_btn).setVisibility(View.GONE);

        // Finding the badge views here lets later counts reach the badge update in
        // onNewMessagesNumberChanged. The version label below is formatted from fixed literals
        // through build_version_format.
        feedbackBadgeContainer = view.findViewById(R.id.feedback_badge_container);
        feedbackBadge = (TextView) view.findViewById(R.id.feedback_badge);

        // Build version
        ((TextView) view.findViewById(R.id.versionLabel)).setText(ActivityUtils.tr(R.string.build_version_format,
                "7.59",
                Integer.valueOf(618),
                "c7f6c77ac"));
    }
}
