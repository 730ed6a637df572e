package ata.squid.common.party;

import ata.squid.common.guild.BaseGuildActivity;

public abstract class PartySelectionCommonActivity extends BaseGuildActivity {
    /**
     * Starts a party with the given stage count, level count and title.
     */
    public abstract void startParty(int stages, int levels, String partyTitle);
}
