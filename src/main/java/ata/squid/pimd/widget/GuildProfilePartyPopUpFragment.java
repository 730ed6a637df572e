/*
 * Subclass of the party package's fragment of the same name that adds a factory taking arguments
 * and returns empty creation extras. ViewModels made through the default factory therefore get no
 * extras, such as the fragment's arguments.
 */
package ata.squid.pimd.widget;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.viewmodel.CreationExtras;

public class GuildProfilePartyPopUpFragment extends ata.squid.pimd.party.GuildProfilePartyPopUpFragment {

    public static GuildProfilePartyPopUpFragment instance(Bundle args) {
        GuildProfilePartyPopUpFragment frag = new GuildProfilePartyPopUpFragment();
        frag.setArguments(args);
        return frag;
    }

    @NonNull
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }
}
