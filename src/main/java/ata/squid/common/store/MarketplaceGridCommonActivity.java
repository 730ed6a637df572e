/*
 * Empty abstract base for a marketplace grid screen with in-app billing.
 */
package ata.squid.common.store;

import ata.squid.common.BaseIABActivity;

public abstract class MarketplaceGridCommonActivity extends BaseIABActivity {
}
