/*
 * Defines the result code a building-purchase screen returns after a buy.
 */
package ata.squid.common.kingdom;

import ata.squid.common.BaseActivity;

public abstract class KingdomBuyBuildingCommonActivity extends BaseActivity {
	public static final int RESULT_BOUGHT = RESULT_FIRST_USER;
}
