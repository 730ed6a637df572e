package ata.squid.common.party;

import ata.squid.common.BaseIABActivity;

/**
 * Party screens share the BaseIABActivity base through this type.
 */
public abstract class PartyCommonActivity extends BaseIABActivity {
}
