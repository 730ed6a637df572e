/*
 * Drives the account tab of the settings screen. Inflating the view binds every widget and at once
 * fills the account-deletion and cross-promo sections from local core state; each updateView then
 * asks the link manager which accounts are linked before wiring the ATA and Facebook rows and,
 * when one is linked, the devices section. Facebook login goes through the SDK into
 * facebookGetSelections, whose result opens the link selection screen, and onActivityResult must
 * forward to the same callbackManager for that to work. Account deletion steps from a
 * subscriptions warning to a confirmation to a remote request, and every remote reply is written
 * to the account store before the section is redrawn.
 */
package ata.squid.pimd.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.BaseFragment;
import ata.squid.common.link.AtaAccountCommonActivity;
import ata.squid.common.link.LinkSelectionCommonActivity;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.core.managers.LinkManager;
import ata.squid.core.models.cross_promo.ActiveCrossPromoCampaign;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.user.AccountDeletionRequest;
import ata.squid.core.stores.AccountStore;
import ata.squid.pimd.R;
import ata.squid.pimd.link.connect.ConnectAccountActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.qwerjk.better_text.MagicTextView;
import com.qwerjk.better_text.SupportMagicTextView;

import java.util.Arrays;

public class SettingsAccountFragment extends BaseFragment {
    /**
     * Assigned only in setAccountManagementOnClick, so a fresh instance replaces it on each
     * updateView; facebookConnect registers its login callback here and onActivityResult feeds
     * results into it.
     */
    private CallbackManager callbackManager;
    /**
     * Set, together with fbConnected, from the link display result; if either is true, the linked
     * devices section is reloaded.
     */
    private boolean ataConnected = false;
    private boolean fbConnected = false;
    private View ataSignUp;
    private SupportMagicTextView ataTitle;
    private SupportMagicTextView ataDetails;
    private View facebookConnect;
    private SupportMagicTextView facebookTitle;
    private SupportMagicTextView facebookDetails;
    private ImageView facebookArrow;
    private View crossPromoLayout;
    private View crossPromoTitle;
    private EditText crossPromoEntry;
    private MagicTextView crossPromoButton;
    private TextView deleteAccountInfo;
    private MagicTextView deleteAccountButton;

    /**
     * Starts GONE in initViews and becomes visible only when the devices child fragment reports a
     * successful reload.
     */
    private LinearLayout devicesSectionView;
    /**
     * Found by id in the child fragment manager and left null when that lookup throws, so every
     * use checks for null and isAdded first.
     */
    private SettingsAccountDevicesFragment settingsAccountDevicesFragment;

    public SettingsAccountFragment() {
    }

    public static SettingsAccountFragment newInstance() {
        return new SettingsAccountFragment();
    }

    /**
     * Click action for the ATA row when the link result holds no ATA entry.
     */
    public void ataSignup() {
        Intent intent = ActivityUtils.appIntent(ConnectAccountActivity.class);
        startActivity(intent);
    }

    /**
     * Forces web-view-only login, then registers a callback: success hands the result to
     * facebookGetSelections, cancel does nothing and an error shows its localized message in an
     * alert.
     */
    private void facebookConnect() {
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
        LoginManager.getInstance().registerCallback(callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    facebookGetSelections(loginResult);
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException error) {
                    ActivityUtils.showAlertDialog(getBaseActivity(), error.getLocalizedMessage());
                }
            });

        // Read permissions come from a string-array resource, so the requested list is set in
        // resources rather than in code.
        String[] permissions = getResources().getStringArray(R.array.fb_read_permissions);
        // Passing the fragment makes the SDK start login from it, so the result arrives in this
        // fragment's onActivityResult, which forwards it to callbackManager.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(permissions));
    }

    /**
     * Sends only the access token string to the link manager; the reply maps integer keys to
     * player lists and is passed on as the Serializable "selections" extra, together with the
     * FACEBOOK link type, to the link selection screen.
     */
    private void facebookGetSelections(LoginResult loginResult) {
        core.linkManager.facebookGetSelections(
            loginResult.getAccessToken().getToken(),
            new ProgressCallback<ImmutableMap<Integer, ImmutableList<Player>>>(
                getBaseActivity(), getString(R.string.settings_page_account_loading_facebook)) {
                @Override
                public void onResult(
                    ImmutableMap<Integer, ImmutableList<Player>> selections)
                    throws RemoteClient.FriendlyException {
                    Intent intent = ActivityUtils.appIntent(LinkSelectionCommonActivity.class);
                    intent.putExtra("selections", selections);
                    intent.putExtra("linkType", LinkManager.FACEBOOK);
                    SettingsAccountFragment.this.startActivity(intent);
                }
            });
    }

    /**
     * Binds views only; neither section filled here makes a remote call, and the ATA and Facebook
     * rows stay unwired until updateView runs setAccountManagementOnClick.
     */
    private void initViews(View v) {
        ataSignUp =
            v.findViewById(R.id.account_management_ata_sign_up);
        ataTitle =
            (SupportMagicTextView)v.findViewById(R.id.account_management_ata_title);
        ataDetails =
            (SupportMagicTextView)v.findViewById(R.id.account_management_ata_details);

        facebookConnect =
            v.findViewById(R.id.account_management_facebook_connect);
        facebookTitle =
            (SupportMagicTextView)v.findViewById(R.id.account_management_facebook_title);
        facebookDetails =
            (SupportMagicTextView)v.findViewById(R.id.account_management_facebook_details);
        facebookArrow =
            (ImageView)v.findViewById(R.id.account_management_facebook_arrow);

        crossPromoTitle = v.findViewById(R.id.account_management_cross_promo_title);
        crossPromoLayout = v.findViewById(R.id.account_management_cross_promo_container);
        crossPromoEntry = v.findViewById(R.id.account_management_cross_promo_entry);
        crossPromoButton = v.findViewById(R.id.account_management_cross_promo_button);

        devicesSectionView = v.findViewById(R.id.settings_page_account_devices_section);
        deleteAccountButton = v.findViewById(R.id.delete_account_btn);
        deleteAccountInfo = v.findViewById(R.id.delete_account_info);

        // by default we hide this
        devicesSectionView.setVisibility(View.GONE);

        // FRAGMENT: devices
        try {
            // The lookup sits in a try because it can throw IllegalStateException; in that case
            // the field is set to null and the devices reload is skipped later.
            settingsAccountDevicesFragment = (SettingsAccountDevicesFragment)
                    getChildFragmentManager().findFragmentById(R.id.settings_page_account_devices);
        } catch (IllegalStateException ex) {
            // fragment not found
            settingsAccountDevicesFragment = null;
        }

        // Must run after every findViewById above, because both methods write straight to the
        // bound views.
        populateAccountDeletionSection();
        populateCrossPromoSection();
    }

    // A pending deletion request can be cancelled; otherwise subscriptions must be confirmed first.
    private void onAccountDeletionClick() {
        // Read from the store at click time, so it already reflects any earlier create or cancel
        // written by updateAccountDeletionState.
        final AccountDeletionRequest deletion =
                core.accountStore.getAccountDeletionRequest();
        if (deletion != null) {
            showCancelAccountDeletionFlow();
        } else {
            showCancelSubscriptionsConfirmation();
        }
    }

    /**
     * The confirmation dialog reports back through this callback; the Boolean value is ignored.
     * Both branches return early when the fragment is detached or has no view, since
     * requireActivity would throw and the bound views would be gone.
     */
    private void showCancelAccountDeletionFlow() {
        FragmentActivity activity = requireActivity();
        ActivityUtils.showCancelAccountDeletionConfirmationDialog(activity,
                new RemoteClient.Callback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean ignored)
                            throws RemoteClient.FriendlyException {
                        if (!isAdded() || getView() == null) {
                            return;
                        }
                        // Passing null clears the stored request, so the redraw hides the dates
                        // and restores the delete label.
                        updateAccountDeletionState(null);
                        ActivityUtils.showCancelAccountDeletionSuccessDialog(requireActivity());
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure failure) {
                        if (!isAdded() || getView() == null) {
                            return;
                        }
                        ActivityUtils.showCancelAccountDeletionFailureDialog(requireActivity(),
                                failure);
                    }
                });
    }

    /**
     * First of three steps: Continue opens the final confirmation, which in turn sends the
     * request, while Cancel runs a static no-op and ends the flow.
     */
    private void showCancelSubscriptionsConfirmation() {
        final CharSequence message =
                ActivityUtils.tr(R.string.account_deletion_cancel_subscriptions_message);
        final CharSequence title =
                ActivityUtils.tr(R.string.account_deletion_cancel_subscriptions_title);
        ActivityUtils.showConfirmationDialog(
                requireActivity(), message, R.string._continue, R.string._cancel,
                (clickEvent) -> showAccountDeletionConfirmationAlert(),
                SettingsAccountFragment::ignoreCancelSubscriptionsConfirmation, title
        );
    }

    /**
     * Static no-op so the dialog's cancel path needs no lambda capturing the fragment.
     */
    private static void ignoreCancelSubscriptionsConfirmation(View clickEvent) {
        // NOOP
    }

    /**
     * Second step; only the yes button reaches createAccountDeletionRequest.
     */
    private void showAccountDeletionConfirmationAlert() {
        final CharSequence message = ActivityUtils.tr(R.string.account_deletion_confirmation_message);
        final CharSequence title = ActivityUtils.tr(R.string.account_deletion_confirmation_title);
        ActivityUtils.showConfirmationDialog(
                requireActivity(), message, R.string.account_deletion_yes_button,
                R.string.account_deletion_no_button,
                (clickEvent) -> createAccountDeletionRequest(),
                SettingsAccountFragment::ignoreAccountDeletionConfirmation, title
        );
    }

    private static void ignoreAccountDeletionConfirmation(View clickEvent) {
        // NOOP
    }

    /**
     * Requires a loaded player, since userId is read from it directly; the request is sent for
     * that user only.
     */
    private void createAccountDeletionRequest() {
        final Player player = core.accountStore.getPlayer();
        final int userId = player.userId;
        core.ataAccountManager.createAccountDeletionRequest(userId,
                new RemoteClient.Callback<AccountDeletionRequest>() {
                    @Override
                    public void onSuccess(final AccountDeletionRequest deletion)
                            throws RemoteClient.FriendlyException {
                        if (!isAdded() || getView() == null) {
                            return;
                        }
                        // The store is updated before the notice opens, so the section behind the
                        // dialog already shows the dates and the cancel label.
                        updateAccountDeletionState(deletion);
                        showDeleteAccountCompletedNotice();
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure failure) {
                        if (!isAdded() || getView() == null) {
                            return;
                        }
                        // The failure case leaves store and section untouched; only the notice
                        // appears.
                        showDeleteAccountFailedNotice();
                    }
                }
        );
    }

    /**
     * Central write path for deletion state: store first, then redraw, so the section always draws
     * from the store; null means no pending request.
     */
    private void updateAccountDeletionState(final AccountDeletionRequest deletion) {
        core.accountStore.updateAccountDeletionRequest(deletion);
        populateAccountDeletionSection();
    }

    /**
     * The dialog is built with a no-op dismiss handler, and its title is set separately because
     * alertDialogInstance takes only the message.
     */
    private void showDeleteAccountFailedNotice() {
        final CharSequence message =
            ActivityUtils.tr(R.string.account_deletion_failed_message);
        final InfoAlertDialog dialog =
            ActivityUtils.alertDialogInstance(
                requireActivity(), message, SettingsAccountFragment::ignoreDeleteAccountFailedNotice
            );
        dialog.setTitleText(getString(R.string.account_deletion_failed_title));
        ActivityUtils.showDialog(requireActivity(), dialog);
    }

    private static void ignoreDeleteAccountFailedNotice(View clickEvent) {
        // NOOP
    }

    /**
     * Same construction as the failure notice, with the submitted title and message.
     */
    private void showDeleteAccountCompletedNotice() {
        final CharSequence message =
                ActivityUtils.tr(R.string.account_deletion_request_submitted_message);
        final InfoAlertDialog dialog =
                ActivityUtils.alertDialogInstance(
                        requireActivity(), message,
                        SettingsAccountFragment::ignoreDeleteAccountCompletedNotice
                );
        dialog.setTitleText(getString(R.string.account_deletion_request_submitted_title));
        ActivityUtils.showDialog(requireActivity(), dialog);
    }

    private static void ignoreDeleteAccountCompletedNotice(View clickEvent) {
        // NOOP
    }

    /**
     * A missing account store leaves the section as inflated, with no click listener set. A
     * pending request shows the info line and the cancel label; otherwise the info line is hidden
     * and the delete label shown.
     */
    private void populateAccountDeletionSection() {
        final AccountStore accountStore = core.accountStore;
        if (accountStore == null) {
            return;
        }
        final AccountDeletionRequest deletion = accountStore.getAccountDeletionRequest();
        if (deletion != null) {
            // Both dates go through Utility.dateToDateString before being put into the notice
            // text.
            final String requestDate = Utility.dateToDateString(deletion.requestDate);
            final String deletionDate = Utility.dateToDateString(deletion.deletionDate);
            deleteAccountInfo.setVisibility(View.VISIBLE);
            // deletionDate is passed before requestDate, so the resource's placeholders must
            // expect them in that order.
            deleteAccountInfo.setText(
                    ActivityUtils.tr(R.string.account_deletion_notice_message, deletionDate,
                            requestDate));
            deleteAccountButton.setText(R.string.settings_page_account_cancel_account_deletion_btn);
        } else {
            deleteAccountInfo.setVisibility(View.GONE);
            deleteAccountButton.setText(R.string.settings_page_account_delete_account_btn);
        }
        // setOnClickListener replaces any earlier listener, so redrawing after each change does
        // not stack handlers.
        deleteAccountButton.setOnClickListener((clickEvent) -> {
            onAccountDeletionClick();
        });
    }

    /**
     * Submits the typed token. A non-null reply with linked set shows success and redraws the
     * section from whatever token the manager now reports; a null or unlinked reply shows the
     * failure alert and leaves the entry editable.
     */
    private void onCrossPromoCodeSubmit(final String token) {
        core.crossPromoManager.linkToken(
            token,
            new ProgressCallback<ActiveCrossPromoCampaign>(
                getBaseActivity(), getString(R.string.settings_page_account_link_token_progress)) {
                @Override
                public void onResult(ActiveCrossPromoCampaign crossPromoCampaign) {
                    // The reply can arrive after the fragment is detached, when requireActivity
                    // and the views would no longer be usable.
                    if (!isAdded() || getView() == null) return;

                    // refresh the section so it shows the linked state
                    if (crossPromoCampaign != null && crossPromoCampaign.linked) {
                        FragmentActivity activity = requireActivity();
                        ActivityUtils.showAlertDialog(activity,
                                getString(R.string.settings_page_account_link_token_success),
                                getString(R.string.account_deletion_request_cancellation_success_title));
                        populateCrossPromoSection();
                    } else { // no campaign came back, or it was not linked
                        FragmentActivity activity = requireActivity();
                        ActivityUtils.showAlertDialog(activity,
                                getString(R.string.settings_page_account_link_token_failure),
                                getString(R.string.account_deletion_request_cancellation_failure_title));
                    }
                }
            });
    }

    /**
     * All four widgets are hidden when there is no manager or no active outgoing promo. Otherwise
     * a null or empty outgoing token leaves the entry and button enabled for submission, and a
     * non-empty token disables both and shows that token in the entry.
     */
    private void populateCrossPromoSection() {
        // Update cross promo section
        if (core.crossPromoManager == null || !core.crossPromoManager.hasActiveOutgoingCrossPromo()) {
            crossPromoLayout.setVisibility(View.GONE);
            crossPromoTitle.setVisibility(View.GONE);
            crossPromoEntry.setVisibility(View.GONE);
            crossPromoButton.setVisibility(View.GONE);
            return;
        }
        crossPromoLayout.setVisibility(View.VISIBLE);
        crossPromoTitle.setVisibility(View.VISIBLE);
        crossPromoEntry.setVisibility(View.VISIBLE);
        crossPromoButton.setVisibility(View.VISIBLE);

        final String outgoingToken = core.crossPromoManager.getOutgoingCrossPromoToken();
        if (outgoingToken == null || outgoingToken.isEmpty()) {
            crossPromoButton.setText(R.string.settings_page_account_cross_promo_button_label);
            crossPromoButton.setEnabled(true);

            crossPromoEntry.setEnabled(true);
            crossPromoButton.setOnClickListener((v) -> {
                // The entry text is read when the button is clicked, not when the listener is set,
                // so it sends what the user has typed.
                onCrossPromoCodeSubmit(crossPromoEntry.getText().toString());
            });
        } else {
            // Linked state: the button changes to its linked label and both controls are disabled,
            // so no listener is needed.
            crossPromoButton.setText(R.string.settings_page_account_cross_promo_button_label_linked);
            crossPromoButton.setEnabled(false);

            crossPromoEntry.setEnabled(false);
            crossPromoEntry.setText(outgoingToken);
        }
    }

    /**
     * Both rows are hidden until the link result arrives, so they cannot be tapped before their
     * listeners are set. If the loading dialog is cancelled, the listener given to
     * ProgressCallback finishes the host activity.
     */
    private void setAccountManagementOnClick() {
        final BaseActivity activity = getBaseActivity();
        callbackManager = CallbackManager.Factory.create();
        ataSignUp.setVisibility(View.GONE);
        facebookConnect.setVisibility(View.GONE);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.finish();
            }
        };
        core.linkManager.getLinkDisplayInfo(
            new ProgressCallback<ImmutableMap<Integer, String>>(
                activity,
                getString(R.string.settings_page_account_loading_account), true, cancelListener) {
                @Override
                public void onResult(
                    final ImmutableMap<Integer, String> result) throws RemoteClient.FriendlyException {
                    ataSignUp.setVisibility(View.VISIBLE);
                    facebookConnect.setVisibility(View.VISIBLE);

                    // With key 20 in the map, the ATA row shows the logged-in title and the mapped
                    // string, and a click opens the ATA account screen with that string as the
                    // username extra; without it, a click starts signup.
                    if (result.containsKey(20)) {
                        ataConnected = true;
                        ataTitle.setText(R.string.settings_page_account_ata_title_logged_in);
                        ataDetails.setText(result.get(20));
                        ataSignUp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent =
                                    ActivityUtils.appIntent(AtaAccountCommonActivity.class);
                                intent.putExtra("ata.squid.common.link.ATA_USERNAME",
                                    result.get(20));
                                SettingsAccountFragment.this.startActivity(intent);
                            }
                        });
                    } else {
                        ataConnected = false;
                        ataSignUp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ataSignup();
                            }
                        });
                    }
                    // With key 14 in the map, the Facebook row shows the logged-in title and
                    // mapped string, hides the arrow and gets no click listener; without it, a
                    // click starts facebookConnect.
                    if (result.containsKey(14)) {
                        fbConnected = true;
                        facebookTitle.setText(R.string
                            .settings_page_account_facebook_title_logged_in);
                        facebookDetails.setText(result.get(14));
                        facebookArrow.setVisibility(View.GONE);
                    } else {
                        fbConnected = false;
                        facebookConnect.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                facebookConnect();
                            }
                        });
                    }

                    // once we know the type of account we populate the devices section
                    if ((ataConnected || fbConnected) && settingsAccountDevicesFragment != null &&
                            settingsAccountDevicesFragment.isAdded()) {
                        // Runs only when at least one link exists and the child fragment is
                        // attached. Success shows the devices section, failure hides it, and an
                        // IllegalStateException from the reload is caught and the section is left
                        // as it was, GONE unless an earlier reload showed it.
                        try {
                            settingsAccountDevicesFragment.reloadLinkedDevicesInfo(
                                    new RemoteClient.Callback<Object>() {
                                        @Override
                                        public void onSuccess(Object ignored)
                                                throws RemoteClient.FriendlyException {
                                            devicesSectionView.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onFailure(RemoteClient.Failure failure) {
                                            devicesSectionView.setVisibility(View.GONE);
                                        }
                                    });
                        } catch (IllegalStateException ex) { }
                    }
                }
            });

    }

    /**
     * Passing false for attachToRoot lets the fragment manager attach the returned view itself;
     * initViews runs before returning so every field is bound.
     */
    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.settings_page_account_tab, container, false);
        initViews(view);
        return view;
    }

    /**
     * ViewModels made through the default factory get no extras, so they cannot read arguments or
     * the application from CreationExtras.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    /**
     * Every updateView queries the link manager again after the base update, which refreshes both
     * rows and replaces callbackManager.
     */
    @Override
    public void updateView() {
        super.updateView();
        setAccountManagementOnClick();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding here delivers the Facebook login result to the callback registered in
        // facebookConnect.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
