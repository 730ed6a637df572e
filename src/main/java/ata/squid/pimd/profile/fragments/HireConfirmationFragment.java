/*
 * Dialog confirming the hire, as a clan member, of the player whose userId is in the arguments.
 * updateView loads the profile and shows its value as the price and its clan bonus as the stat
 * change, next to the user's own clan stats and balance. The hire button opens the marketplace
 * when the balance is below the price, or else buys the member and reloads the profile.
 */
package ata.squid.pimd.profile.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.meta.ModelException;
import ata.squid.common.BaseDialogFragment;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.user.Profile;
import ata.squid.pimd.R;
import ata.squid.pimd.store.MarketplacePopUpActivity;

import java.util.Objects;

public class HireConfirmationFragment extends BaseDialogFragment {
    Profile profile;
    private TextView cancelButton;
    private TextView hireButton;
    private TextView availableBalanceText;
    private TextView hireText;
    private TextView hireValue;
    private TextView strengthText;
    private TextView intelligenceText;
    private TextView strengthChangeText;
    private TextView intelligenceChangeText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.hire_confirmation, container, false);

        cancelButton = (TextView) rootView.findViewById(R.id.bt_cancel);
        // In this layout the hire button, the price and the message views use the askout ids.
        hireButton = (TextView) rootView.findViewById(R.id.bt_askout);
        hireValue = (TextView) rootView.findViewById(R.id.ask_out_cost_text);
        hireText = (TextView) rootView.findViewById(R.id.askout_text);
        strengthText = (TextView) rootView.findViewById(R.id.strength_text);
        intelligenceText = (TextView) rootView.findViewById(R.id.intelligence_text);
        intelligenceChangeText = (TextView) rootView.findViewById(R.id.intelligence_change_text);
        strengthChangeText = (TextView) rootView.findViewById(R.id.strength_change_text);
        availableBalanceText = (TextView) rootView.findViewById(R.id.available_balance_text);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.Theme_Panel_BackgroundDim);
    }

    @Override
    public void updateView() {
        // Cleared before the lookup so a failed lookup leaves no profile from an earlier call.
        profile = null;
        try {
            // If the lookup throws, the dialog closes, as there is no profile to show.
            profile = Profile.get(Profile.class, getArguments().getInt("userId"));
            hireValue.setText(TunaUtility.formatDecimal(profile.value));
            // A profile with no clan bonus shows zero for both changes rather than reading from a
            // null bonus.
            if (profile.clanBonus == null) {
                intelligenceChangeText.setText("0");
                strengthChangeText.setText("0");
            } else {
                intelligenceChangeText.setText(TunaUtility.formatDecimal(profile.clanBonus.spyAttack));
                strengthChangeText.setText(TunaUtility.formatDecimal(profile.clanBonus.attack));
            }
        } catch (ModelException e) {
            e.printStackTrace();
            dismiss();
            return;
        }

        // The hire message is the string resource formatted with the profile's username.
        hireText.setText(ActivityUtils.tr(R.string.allies_hire_message,profile.username));
        // Current figures come from the user's own clan stats, while the change lines above show
        // the profile's clan bonus.
        strengthText.setText(TunaUtility.formatDecimal(core.accountStore.getClanStats().getAttackBonus()));
        intelligenceText.setText(TunaUtility.formatDecimal(core.accountStore.getClanStats().getSpyAttackBonus()));
        availableBalanceText.setText(TunaUtility.formatDecimal(core.accountStore.getBankAccount().getBalance()));

        cancelButton.setOnClickListener( (v) -> {
            dismiss();
        });

        hireButton.setOnClickListener( (v) -> {
            // A balance below the profile's value opens the marketplace with the mr_cash flag; an
            // equal balance is enough to hire.
            if (core.accountStore.getBankAccount().getBalance() < profile.value) {
                Intent intent = new Intent(getContext(), MarketplacePopUpActivity.class);
                intent.putExtra("mr_cash", true);
                startActivity(intent);
            } else {
                // The userId is read again from the arguments; requireNonNull throws when no base
                // activity is attached, and on success the profile is reloaded before a long toast
                // reports the hire.
                core.purchaseManager.buyClanMember(getArguments().getInt("userId"), Objects.requireNonNull(getBaseActivity()).new ProgressCallbackPointsStoreFailure<Void>(ActivityUtils.tr(R.string.allies_hiring)) {
                    @Override
                    protected void onResult(Void result) throws ModelException {
                        profile.loadFromServer();
                        ActivityUtils.makeToast(getActivity(), ActivityUtils.tr(R.string.allies_hired_success), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
