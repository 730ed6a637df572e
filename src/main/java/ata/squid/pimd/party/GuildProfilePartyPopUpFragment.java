/*
 * Fills the pop-up's body and wires its two buttons. Both buttons open PartySelectionActivity for
 * the club id in the arguments, under the extra "guild_id", and then dismiss the host dialog. The
 * host must call setDialog before any button is clicked, as GuildProfilePartyPopUpDialog does in
 * onViewCreated, or the dismiss call has no dialog to reach.
 */
package ata.squid.pimd.party;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.squid.common.BaseFragment;
import ata.squid.pimd.R;

public class GuildProfilePartyPopUpFragment extends BaseFragment {
    /**
     * Same key the dialog writes; getInt returns 0 when the key is missing.
     */
    public static final String ARGS_CLUB_ID = "club_id";
    GuildProfilePartyPopUpDialog dialog;

    public static GuildProfilePartyPopUpFragment instance(Bundle args) {
        GuildProfilePartyPopUpFragment fragment = new GuildProfilePartyPopUpFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void fetchItemImage(int itemId, ImageView imageView) {
        core.mediaStore.fetchItemImage(itemId, false, imageView);
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.guild_profile_party_popup_fragment, container, false);
        Bundle args = getArguments();

        v.findViewById(R.id.original_party_list_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent partyActivityIntent = ActivityUtils.appIntent(PartySelectionActivity.class);
                partyActivityIntent.putExtra("guild_id", args.getInt(ARGS_CLUB_ID));
                startActivity(partyActivityIntent);
                // Dismissed after startActivity so the pop-up is gone when the user comes back
                // from the party list.
                dialog.dismiss();
            }
        });
        // Does exactly what the other button does; both lead to the same activity with the same
        // extra.
        v.findViewById(R.id.new_party_list_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent partyActivityIntent = ActivityUtils.appIntent(PartySelectionActivity.class);
                partyActivityIntent.putExtra("guild_id", args.getInt(ARGS_CLUB_ID));
                startActivity(partyActivityIntent);
                dialog.dismiss();
            }
        });
        return v;
    }

    public void setDialog(GuildProfilePartyPopUpDialog dialog) {
        this.dialog = dialog;
    }
}
