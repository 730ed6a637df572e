/*
 * Dialog asking the user to confirm a relationship request to the profile whose userId is passed
 * in the arguments. updateView loads that profile, shows its clan attack and spy attack bonuses
 * with a two percent change figure, and builds the cost message. The ask-out button opens the
 * marketplace when points fall short, or else sends the request and reloads the profile.
 */
package ata.squid.pimd.profile.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.meta.ModelException;
import ata.squid.common.BaseDialogFragment;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.user.Profile;
import ata.squid.pimd.R;
import ata.squid.pimd.store.MarketplacePopUpActivity;

import java.util.Objects;

public class AskOutConfirmationFragment extends BaseDialogFragment {
    Profile profile;
    private TextView cancelButton;
    private TextView askoutButton;
    private TextView askoutText;
    private TextView askoutPriceText;
    private TextView strengthText;
    private TextView intelligenceText;
    private TextView strengthChangeText;
    private TextView intelligenceChangeText;
    /**
     * Set at the end of updateView and read by the ask-out listener, which can only fire after
     * updateView has returned.
     */
    private int nextRequestCost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it, because the dialog fragment adds the returned
        // view itself.
        View rootView = inflater.inflate(R.layout.ask_out_confirmation, container, false);

        askoutButton = (TextView) rootView.findViewById(R.id.bt_askout);
        cancelButton = (TextView) rootView.findViewById(R.id.bt_cancel);
        askoutText = (TextView) rootView.findViewById(R.id.askout_text);
        askoutPriceText = (TextView) rootView.findViewById(R.id.ask_out_cost_text);
        strengthText = (TextView) rootView.findViewById(R.id.strength_text);
        intelligenceText = (TextView) rootView.findViewById(R.id.intelligence_text);
        intelligenceChangeText = (TextView) rootView.findViewById(R.id.intelligence_change_text);
        strengthChangeText = (TextView) rootView.findViewById(R.id.strength_change_text);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frameless style over a dimmed background; setStyle has to run in onCreate, before the
        // dialog is built.
        setStyle(STYLE_NO_FRAME, R.style.Theme_Panel_BackgroundDim);
    }

    @Override
    protected void updateView() {
        // If the lookup throws, there is no profile to show, so the dialog is closed.
        profile = null;
        try {
            profile = Profile.get(Profile.class, getArguments().getInt("userId"));
        } catch (ModelException e) {
            e.printStackTrace();
            dismiss();
            return;
        }

        strengthText.setText(TunaUtility.formatDecimal(profile.clanBonus.attack));
        intelligenceText.setText(TunaUtility.formatDecimal(profile.clanBonus.spyAttack));

        // The change is two percent of the stat, with the left shift doubling it before the
        // integer division: 1,500 gives 3,000 / 100 = 30, while 49 gives 98 / 100 = 0.
        intelligenceChangeText.setText(TunaUtility.formatDecimal((profile.clanBonus.spyAttack << 1) / 100L));
        strengthChangeText.setText(TunaUtility.formatDecimal((profile.clanBonus.attack << 1) / 100L));

        cancelButton.setOnClickListener( (v) -> {
            dismiss();
        });

        askoutButton.setOnClickListener( (v) -> {
            // Points below the cost open the marketplace with the extra_credits flag instead of
            // sending a request.
            if (core.accountStore.getBankAccount().getPoints() < nextRequestCost) {
                Intent intent = new Intent(getContext(), MarketplacePopUpActivity.class);
                intent.putExtra("extra_credits", true);
                startActivity(intent);
            } else {
                // requireNonNull throws if the fragment has no base activity; on success the
                // profile is reloaded from the server and an alert confirms the request.
                core.coupleManager.requestRelationship(profile.userId, Objects.requireNonNull(getBaseActivity()).new ProgressCallback<Void>("Asking out player") {
                    @Override
                    protected void onResult(Void result) {
                        profile.loadFromServer();
                        ActivityUtils.showAlertDialog(getActivity(), "Your relationship request was sent! Good luck!");
                    }
                });
            }
        });

        nextRequestCost = core.coupleManager.getNextRequestCost();
        String message;
        // A cost of zero switches to the free first relationship wording; either message then gets
        // the same refund note appended.
        if (nextRequestCost == 0) {
            message = "Ask out " + profile.username + "? " + "Your first relationship is FREE!";
        } else {
            message = "Ask out " + profile.username + " for " + nextRequestCost + " ECs?";
        }
        message += " You will increase your stats. If rejected or canceled, you will be refunded";

        askoutText.setText(message);
        askoutPriceText.setText(String.valueOf(nextRequestCost));
    }
}
