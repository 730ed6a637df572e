/*
 * Abstract activity base, built on BaseIABActivity, that must also handle mission results and
 * dismissals.
 */
package ata.squid.common.mission;

import ata.squid.common.BaseIABActivity;

abstract public class MissionCommonActivity extends BaseIABActivity implements MissionResultListener {
}
