/*
 * Supplies this game's fragments: makePimdFragmentFactory puts an instance of this class into the
 * shared FragmentFactory slot, so the overridden createItemDetailsFragment hands back the game's
 * item-details fragment, while the other methods each wrap one fragment's own instance factory.
 */
package ata.squid.pimd;

import android.os.Bundle;

import ata.squid.common.widget.ItemDetailsCommonFragment;
import ata.squid.pimd.widget.GuildProfilePartyPopUpFragment;
import ata.squid.pimd.widget.ItemDetailsFragment;
import ata.squid.pimd.party.PartyDetailsFragment;
import ata.squid.pimd.widget.PlayerStatsBankBar;
import ata.squid.util.FragmentFactory;

public class PimdFragmentFactory extends  FragmentFactory {

    public static GuildProfilePartyPopUpFragment createGuildProfilePartyFragment(Bundle arguments) {
        return GuildProfilePartyPopUpFragment.instance(arguments);
    }

    /**
     * Called from the application's onCreate, so fragments built afterwards through sharedInstance
     * come from this class.
     */
    public static void makePimdFragmentFactory() {
        sharedInstance = new PimdFragmentFactory();
    }

    public PlayerStatsBankBar createBankBarFragment(Bundle arguments) {
        return PlayerStatsBankBar.instance(arguments);
    }

    @Override
    public ItemDetailsCommonFragment createItemDetailsFragment(Bundle arguments) {
        return ItemDetailsFragment.instance(arguments);
    }

    public static PartyDetailsFragment createPartyDetailsFragment(Bundle arguments){
        return PartyDetailsFragment.instance(arguments);
    }
}
