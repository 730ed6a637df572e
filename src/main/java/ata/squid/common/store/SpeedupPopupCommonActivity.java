/*
 * Empty abstract base activity for a speedup popup screen.
 */
package ata.squid.common.store;

import ata.squid.common.BaseActivity;

public abstract class SpeedupPopupCommonActivity extends BaseActivity {
}
