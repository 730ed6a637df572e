/*
 * Dialog confirming that the player whose userId is in the arguments is dropped from the user's
 * clan. updateView loads the profile, shows the user's attack and spy attack with the profile's
 * clan bonus as the change, and asks the purchase manager for the refund amount. The unhire button
 * drops the member, shows a toast and reloads the profile.
 */
package ata.squid.pimd.profile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.meta.ModelException;
import ata.squid.common.BaseDialogFragment;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.user.Profile;
import ata.squid.pimd.R;

import java.util.Objects;

public class UnhireConfirmationFragment extends BaseDialogFragment {
    Profile profile;
    private TextView cancelButton;
    private TextView unhireButton;
    private TextView refund;
    private TextView strengthText;
    private TextView intelligenceText;
    private TextView strengthChangeText;
    private TextView intelligenceChangeText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.unhire_confirmation, container, false);

        cancelButton = (TextView) rootView.findViewById(R.id.bt_cancel);
        unhireButton = (TextView) rootView.findViewById(R.id.bt_unhire);
        refund = (TextView) rootView.findViewById(R.id.unhire_cost_text);
        strengthText = (TextView) rootView.findViewById(R.id.strength_text);
        intelligenceText = (TextView) rootView.findViewById(R.id.intelligence_text);
        intelligenceChangeText = (TextView) rootView.findViewById(R.id.intelligence_change_text);
        strengthChangeText = (TextView) rootView.findViewById(R.id.strength_change_text);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.Theme_Panel_BackgroundDim);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    protected void updateView() {
        // Cleared first so a failed lookup leaves no earlier profile behind.
        profile = null;
        try {
            // If the lookup throws, the dialog is closed since there is no profile to show.
            profile = Profile.get(Profile.class, getArguments().getInt("userId"));
        } catch (ModelException e) {
            e.printStackTrace();
            dismiss();
            return;
        }

        // Own stats come from the account store, while the change lines use this profile's clan
        // bonus.
        strengthText.setText(TunaUtility.formatDecimal(core.accountStore.getAttack()));
        intelligenceText.setText(TunaUtility.formatDecimal(core.accountStore.getSpyAttack()));
        intelligenceChangeText.setText(TunaUtility.formatDecimal(profile.clanBonus.spyAttack));
        strengthChangeText.setText(TunaUtility.formatDecimal(profile.clanBonus.attack));

        // The refund amount comes back through a plain UI callback with no progress label, so it
        // is set only when that callback's onResult runs.
        core.purchaseManager.refundForDropClanMember(
            profile.userId,
            Objects.requireNonNull(getBaseActivity()).new UICallback<Long>() {
              @Override
              protected void onResult(Long result) throws RemoteClient.FriendlyException {
                // Until this runs, the refund view keeps whatever text the layout gave it.
                refund.setText(TunaUtility.formatDecimal(result));
              }
            });

        cancelButton.setOnClickListener( (v) -> {
            dismiss();
        });

        unhireButton.setOnClickListener( (v) -> {

            // The drop request runs with a progress label; on success a long toast names the
            // dropped player, then the profile is reloaded from the server, and requireNonNull
            // throws when no base activity is attached.
            core.purchaseManager.dropClanMember(profile.userId, Objects.requireNonNull(getBaseActivity()).new ProgressCallback<Long>(ActivityUtils.tr(R.string.allies_dropping)) {
                @Override
                protected void onResult(Long result) throws RemoteClient.FriendlyException {
                    ActivityUtils.makeToast(getActivity(), ActivityUtils.tr(R.string.allies_dropped_success, profile.username), Toast.LENGTH_LONG).show();
                    profile.loadFromServer();
                }
            });
        });
    }
}
